/*
 * Retrofit service for two shared calls. One fetches the agreement from a full URL; the other
 * posts feedback text as a query parameter with the accessToken header. Each request is sent only
 * when its Observable is subscribed.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;

/**
 * 公共接口（协议、意见反馈）
 */
public interface CommonApi {

    @GET
    Observable<AgreementBean> getAgreement(@Url String url);

    @POST
    Observable<BaseData> submitFeedBack(@Url String url, @Header("accessToken") String token,
                                        @Query("content") String content);
}
