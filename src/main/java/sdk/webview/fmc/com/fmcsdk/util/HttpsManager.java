/*
 * Sets up an https connection to use a TLS socket factory built from the platform's default key
 * and trust managers, plus the default hostname verifier. Plain http connections pass through
 * unchanged.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * https 下载连接：使用系统信任库的 TLS 套接字工厂和默认的主机名校验
 */
public class HttpsManager {

    public static void setHttpsConnection(HttpURLConnection conn, Context context) {
        if (!(conn instanceof HttpsURLConnection)) {
            return;
        }
        HttpsURLConnection https = (HttpsURLConnection) conn;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null managers and a null SecureRandom select the platform defaults.
            sslContext.init(null, null, null);
            https.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // On failure the connection keeps its existing socket factory, and the hostname
            // verifier below is still set.
            XLog.i("HttpsManager: TLS init failed " + e, context);
        }
        https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
