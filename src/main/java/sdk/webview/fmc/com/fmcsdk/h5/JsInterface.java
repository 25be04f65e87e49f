/*
 * Exposes a fixed set of native actions to JavaScript running in a WebView. Each public method
 * carries @JavascriptInterface and forwards its string arguments unchanged to the HtmlInterface
 * given at construction, so all behaviour lives in that implementation. The WebView invokes these
 * methods on its own background thread rather than the UI thread, so an implementation must post
 * any UI work to the main thread. HtmlInterface mirrors the bridge one-to-one, including six
 * takePhoto overloads that differ only in how many trailing arguments they accept.
 */
package sdk.webview.fmc.com.fmcsdk.h5;

import android.content.Context;
import android.webkit.JavascriptInterface;

import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * Only annotated public methods are visible to the page. A method added to HtmlInterface therefore
 * also needs a matching annotated method here, or JavaScript cannot reach it.
 */
public class JsInterface {
    private final Context context;
    /**
     * Receives every call. It is set only in the constructor, and a null value there makes every
     * bridge method throw NullPointerException on the bridge thread.
     */
    private HtmlInterface htmlInterface;

    public JsInterface(Context context, HtmlInterface htmlInterface) {
        this.context = context;
        this.htmlInterface = htmlInterface;

    }


    /**
     * Callback-name parameters such as takePicCallback or backFunc are plain strings from the
     * page. This layer neither checks nor rewrites them, so their format is agreed between the
     * page and the implementation.
     */
    public interface HtmlInterface {
        /**
         * The takePhoto overloads take 6, 7, 8, 9, 10 and 12 arguments. The 10-argument form ends
         * with isMeterPhoto, while the 12-argument form instead adds three video parameters after
         * openAlbum.
         */
        void takePhoto(String type, String max, String ownerObject, String ownerType,
                       String ownerId, String takePicCallback);

        void takePhoto(String type, String max, String ownerObject, String ownerType,
                       String ownerId, String takePicCallback, String offlineIsUploadImage);

        void takePhoto(String type, String max, String ownerObject, String ownerType,
                       String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback);

        void takePhoto(String type, String max, String ownerObject, String ownerType,
                       String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum);

        void takePhoto(String type, String max, String ownerObject, String ownerType,
                       String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum, String isMeterPhoto);

        void takePhoto(String type, String max, String ownerObject, String ownerType,
                       String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum, String recordVideoCallback, String openRecordVideo, String openVideoAlbum);

        void openScan(String scanCallback);

        void gotoIndex();

        void gotoLogin();

        void getAccessToken(String getAccessTokenCallback);

        void callPhone(String phone);

        void back();

        void downloadFile(String downloadName, String downloadUrl, String downloadByte);

        void delPhoto(String id);

        void getBasePicture(String ownerObject, String ownerId, String ownerType, String base64);

        void uploadedOfflineData(String judge);

        void saveH5DebugLog(String level, String logs);

        void saveH5DataToLocal(String dataName, String dataValue, String saveH5DataToLocalCallBack);

        void deleteH5DataForLocal(String dataName);

        void getH5DataForLocal(String dataName, String uuid, String getH5DataForLocalCallback);

        void getNativeCurrentLanguage(String currentLanguageCallback);

        void getWorkStatus();

        void reloadWebview();

        void openPresionInfoActivity();

        void getLongAndLat(String gpsCallback);

        void gpsAnomalyAlert(String gpsExcCallback);

        void setNetworkMode(String networkMode);

        void initCallback(String result);

        void openNfc(String scanCallback);

        void openRtmpVideoActivity(String rtmpId, String rtmpName, String rtmpType, String rtmpAddress, String rtmpStatus, String rtmpUrl);

        void openSmallVideo(String url);

        void setAvatarAuth(String isShowAvatar);

        void getWifiStatus(String wifiCallback);

        void isHaveOfflineApi(String backFunc);

        void getOfflineLocations(String projId, String parentId, String description, String backFunc);

        void getOfflineDevices(String projId, String locationId, String description, String backFunc);
    }

    /**
     * The WebView bridge picks among same-named methods by argument count, so each takePhoto
     * overload answers a JavaScript call with exactly that many arguments.
     */
    @JavascriptInterface
    public void takePhoto(String type, String max, String ownerObject, String ownerType,
                          String ownerId, String takePicCallback) {
        htmlInterface.takePhoto(type, max, ownerObject, ownerType,
                ownerId, takePicCallback);
    }

    /**
     * Seven arguments: offlineIsUploadImage is added after the callback name.
     */
    @JavascriptInterface
    public void takePhoto(String type, String max, String ownerObject, String ownerType,
                          String ownerId, String takePicCallback, String offlineIsUploadImage) {
        htmlInterface.takePhoto(type, max, ownerObject, ownerType,
                ownerId, takePicCallback, offlineIsUploadImage);
    }

    /**
     * Eight arguments: takePhotoOkCallback is added after offlineIsUploadImage.
     */
    @JavascriptInterface
    public void takePhoto(String type, String max, String ownerObject, String ownerType,
                          String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback) {
        htmlInterface.takePhoto(type, max, ownerObject, ownerType,
                ownerId, takePicCallback, offlineIsUploadImage, takePhotoOkCallback);
    }

    /**
     * Nine arguments: openAlbum is added last.
     */
    @JavascriptInterface
    public void takePhoto(String type, String max, String ownerObject, String ownerType,
                          String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum) {
        htmlInterface.takePhoto(type, max, ownerObject, ownerType,
                ownerId, takePicCallback, offlineIsUploadImage, takePhotoOkCallback, openAlbum);
    }

    /**
     * Ten arguments, with isMeterPhoto last. Its count differs from the video form, so the two
     * never compete for the same call.
     */
    @JavascriptInterface
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum, String isMeterPhoto) {
        htmlInterface.takePhoto(type, max, ownerObject, ownerType, ownerId, takePicCallback, offlineIsUploadImage, takePhotoOkCallback, openAlbum, isMeterPhoto);

    }

    /**
     * Twelve arguments: this is the only form carrying video options. No overload takes 11
     * arguments, so a JavaScript call with 11 matches none of these.
     */
    @JavascriptInterface
    public void takePhoto(String type, String max, String ownerObject, String ownerType, String ownerId, String takePicCallback, String offlineIsUploadImage, String takePhotoOkCallback, String openAlbum, String recordVideoCallback, String openRecordVideo, String openVideoAlbum) {
        htmlInterface.takePhoto(type, max, ownerObject, ownerType, ownerId, takePicCallback, offlineIsUploadImage, takePhotoOkCallback, openAlbum, recordVideoCallback, openRecordVideo, openVideoAlbum);

    }

    @JavascriptInterface
    public void openScan(String scanCallback) {
        htmlInterface.openScan(scanCallback);
    }

    @JavascriptInterface
    public void gotoIndex() {
        htmlInterface.gotoIndex();
    }

    @JavascriptInterface
    public void gotoLogin() {
        htmlInterface.gotoLogin();
    }

    /**
     * The method returns nothing to JavaScript, so a token can only come back through the named
     * callback.
     */
    @JavascriptInterface
    public void getAccessToken(String getAccessTokenCallback) {
        htmlInterface.getAccessToken(getAccessTokenCallback);
    }

    @JavascriptInterface
    public void callPhone(String phone) {
        htmlInterface.callPhone(phone);
    }

    @JavascriptInterface
    public void back() {
        htmlInterface.back();
    }

    @JavascriptInterface
    public void downloadFile(String downloadName, String downloadUrl, String downloadByte) {
        // downloadByte arrives as a string like every other argument; any number conversion
        // happens in the implementation.
        htmlInterface.downloadFile(downloadName, downloadUrl, downloadByte);
    }
    //删除图片

    @JavascriptInterface
    public void delPhoto(String id) {


        // The id is forwarded as given; no lookup or check happens on this side.
        htmlInterface.delPhoto(id);
    }

    @JavascriptInterface
    public void getBasePicture(String ownerObject, String ownerId, String ownerType, String base64) {

        // base64 is one string argument, so a whole encoded image crosses the bridge in a single
        // call.
        htmlInterface.getBasePicture(ownerObject, ownerId, ownerType, base64);
    }
    //上传离线数据

    @JavascriptInterface
    public void uploadedOfflineData(String judge) {

        htmlInterface.uploadedOfflineData(judge);
    }

    // h5日志管理
    @JavascriptInterface
    public void saveH5DebugLog(String level, String logs) {
        // level is not validated here; the implementation decides what each value means.
        htmlInterface.saveH5DebugLog(level, logs);
    }

    //h5数据保存
    @JavascriptInterface
    public void saveH5DataToLocal(String dataName, String dataValue, String saveH5DataToLocalCallBack) {
        htmlInterface.saveH5DataToLocal(dataName, dataValue, saveH5DataToLocalCallBack);
    }

    //h5删除数据
    @JavascriptInterface
    public void deleteH5DataForLocal(String dataName) {
        htmlInterface.deleteH5DataForLocal(dataName);
    }

    @JavascriptInterface
    public void getH5DataForLocal(String dataName, String uuid, String getH5DataForLocalCallback) {
        // uuid is forwarded unchanged next to the callback name. The bridge itself returns
        // undefined to the page.
        htmlInterface.getH5DataForLocal(dataName, uuid, getH5DataForLocalCallback);
    }

    //获取当前语言
    @JavascriptInterface
    public void getNativeCurrentLanguage(String currentLanguageCallback) {
        htmlInterface.getNativeCurrentLanguage(currentLanguageCallback);
    }

    //开工状态
    @JavascriptInterface
    public void getWorkStatus() {
        htmlInterface.getWorkStatus();
    }

    @JavascriptInterface
    public void reloadWebview() {
        htmlInterface.reloadWebview();

    }

    @JavascriptInterface
    public void openPresionInfoActivity() {
        htmlInterface.openPresionInfoActivity();
    }

    @JavascriptInterface
    public void getLongAndLat(String gpsCallback) {
        // The debug line is written before forwarding, so it appears even when the implementation
        // fails.
        XLog.d("fmcdebug", "getLongAndLat:1 ");
        htmlInterface.getLongAndLat(gpsCallback);
    }

    @JavascriptInterface
    public void gpsAnomalyAlert(String gpsExcCallback) {

        XLog.d("fmcdebug", "gpsAnomalyAlert: 1");
        htmlInterface.gpsAnomalyAlert(gpsExcCallback);
    }

    @JavascriptInterface
    public void setNetworkMode(String networkMode) {
        // networkMode is passed through as text; no mode is stored in this class.
        htmlInterface.setNetworkMode(networkMode);
    }

    @JavascriptInterface
    public void initCallback(String result) {
        htmlInterface.initCallback(result);
    }

    @JavascriptInterface
    public void openNfc(String scanCallback) {
        htmlInterface.openNfc(scanCallback);
    }

    @JavascriptInterface
    public void openRtmpVideoActivity(String rtmpId, String rtmpName, String rtmpType, String rtmpAddress, String rtmpStatus, String rtmpUrl) {
        // All six stream fields are Strings passed in arrival order. Swapping two parameters here
        // would still compile and would silently exchange their values.
        htmlInterface.openRtmpVideoActivity(rtmpId, rtmpName, rtmpType, rtmpAddress, rtmpStatus, rtmpUrl);
    }

    @JavascriptInterface
    public void openSmallVideo(String url) {
        htmlInterface.openSmallVideo(url);
    }

    @JavascriptInterface
    public void setAvatarAuth(String isShowAvatar) {
        htmlInterface.setAvatarAuth(isShowAvatar);
    }

    @JavascriptInterface
    public void getWifiStatus(String wifiCallback) {
        htmlInterface.getWifiStatus(wifiCallback);
    }

    @JavascriptInterface
    public void isHaveOfflineApi(String backFunc){
        // Like every method here, this returns void, so any answer reaches the page only through
        // the implementation's use of backFunc.
        htmlInterface.isHaveOfflineApi(backFunc);
    }

    @JavascriptInterface
    public void getOfflineLocations(String projId, String parentId, String description, String backFunc){
        // The argument order must stay identical to HtmlInterface: projId first, backFunc last,
        // with parentId in the second slot.
        htmlInterface.getOfflineLocations(projId,parentId,description,backFunc);
    }

    @JavascriptInterface
    public void getOfflineDevices(String projId, String locationId, String description, String backFunc){
        // locationId takes the second slot that parentId holds in getOfflineLocations; the other
        // three arguments keep the same positions.
        htmlInterface.getOfflineDevices(projId,locationId,description,backFunc);
    }
}
