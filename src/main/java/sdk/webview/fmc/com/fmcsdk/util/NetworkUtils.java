package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.adapter.rxjava.HttpException;

/**
 * 网络状态类
 */
public class NetworkUtils {
    /**
     * Check the net work is available.
     *
     * @param context the context
     * @return if the network is available,return true,else return false.
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager mConnMan = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnMan.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    /**
     * Checks whether the network is wifi or not.
     *
     * @param context the context
     * @return true,is wifi connected,else return false.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager mConnMan = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnMan.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    //产生的异常
    public static void exceptionToast(Context context, Throwable e) {
        if (e instanceof HttpException) {
            Toast.makeText(context, "服务器连接异常,请检查IP地址", Toast.LENGTH_SHORT).show();
        } else if (e instanceof ConnectException) {
            Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
        } else if (e instanceof SocketTimeoutException) {
            Toast.makeText(context, "连接超时，请重试", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
        }
    }

}
