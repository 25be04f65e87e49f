/*
 * Builds one Retrofit instance per process with a shared OkHttp client, Gson conversion and RxJava
 * 1 call adapters. It caches each service proxy, so repeated create calls for the same interface
 * return the same object. Both the singleton and the cache are guarded by synchronized methods.
 */
package sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 接口工厂。每个请求都带完整地址（@Url），所以 baseUrl 只是占位
 */
public class ApiFactory {
    private static final String PLACEHOLDER_BASE_URL = "http://127.0.0.1/";
    private static ApiFactory factory;
    private final Retrofit retrofit;
    private final Map<Class<?>, Object> services = new HashMap<>();

    private ApiFactory() {
        // Connecting times out after 15 seconds. Reads and writes each time out after 60 seconds
        // without progress.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(PLACEHOLDER_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    public static synchronized ApiFactory getFactory() {
        if (factory == null) {
            factory = new ApiFactory();
        }
        return factory;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T create(Class<T> service) {
        // The cache is keyed by interface class. retrofit.create builds a new dynamic proxy on
        // every call, and the map keeps one per interface.
        Object api = services.get(service);
        if (api == null) {
            api = retrofit.create(service);
            services.put(service, api);
        }
        return (T) api;
    }
}
