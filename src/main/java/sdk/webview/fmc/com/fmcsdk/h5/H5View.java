/*
 * Callbacks a presenter reports back to the page screen, covering password change, client image
 * upload, access token fetch and video upload, each split into success and error.
 */
package sdk.webview.fmc.com.fmcsdk.h5;

import sdk.webview.fmc.com.fmcsdk.base.BaseView;
import sdk.webview.fmc.com.fmcsdk.bean.UploadImage;

public interface H5View extends BaseView {
    void modifyPasswordSuccess();

    void uploadImgForClientSuccess(UploadImage baseData, String thumburl);

    void uploadImgForClientOnError(int code);

    void getAccessTokenSuccess(String cookieToken);

    void getAccessTokenOnError();

    void uploadVideoSuccess(String url, String localUrl, String id);

    void uploadVideoError(String localUrl);
}
