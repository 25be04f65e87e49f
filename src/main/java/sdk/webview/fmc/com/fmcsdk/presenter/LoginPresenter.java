/*
 * Runs login as a chain of asynchronous requests, each started from the success callback of the
 * one before it: credentials are posted, the user record is fetched with the returned access
 * token, agreement acceptance may be checked or recorded, and setUserInfo then saves the user and
 * starts the password level, password enforcement and system settings requests. Only the system
 * settings success calls loginSuccess. Steps share state through method arguments, the
 * AgreementBean stored in PreferencesHelper and shared preference keys such as LOOK_AGREEMENT.
 * getAgreement separately turns the server's privacy settings records into an AgreementBean for
 * the view.
 */
package sdk.webview.fmc.com.fmcsdk.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseData;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.CommonApi;
import sdk.webview.fmc.com.fmcsdk.base.UserApi;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementBean;
import sdk.webview.fmc.com.fmcsdk.bean.AgreementEntity;
import sdk.webview.fmc.com.fmcsdk.bean.IconBean;
import sdk.webview.fmc.com.fmcsdk.bean.LoginInfo;
import sdk.webview.fmc.com.fmcsdk.bean.LoginParamBean;
import sdk.webview.fmc.com.fmcsdk.bean.ModfiyPassword;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.bean.User;
import sdk.webview.fmc.com.fmcsdk.bean.UserAgreement;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.interfaces.LoginView;
import sdk.webview.fmc.com.fmcsdk.util.DESCoder;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.observer.ResponseTransformer;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.ResponseSubscriber;

public class LoginPresenter extends BasePresenter<LoginView> {

    /**
     * Device identifier sent in the login attachment; login replaces it on each call, falling back
     * to the username plus the suffix pad when no IMEI is available.
     */
    private String imei = "";//设备id
    private String username;//帐号
    private String password;//密码
    private String ciphertext;//编码后

    /**
     * Validates the input, builds the multipart login request and, on success, continues with
     * getUserInfo using the returned access token; a validation failure toasts a message and
     * returns before loading is shown.
     */
    public void login(final Context context, final String username, final String passwords) {
        if (TextUtils.isEmpty(username)) {
            view.ToastMessage(R.string.msg_login_usernameisnull);
            return;
        }
        if(TextUtils.isEmpty(passwords)){
            view.ToastMessage(R.string.msg_login_psdisnull);
            return;
        }
        this.username = username;
        this.password = new String(DESCoder.encodeToBase64(passwords));

        view.showLoading();
        // Example: with an empty IMEI and username u1 the identifier becomes u1pad; otherwise the
        // IMEI is read a second time and used as it is.
        if (TextUtils.isEmpty(Utility.getIMEI(view.getViewContext()))) {
            imei = username + "pad";
        } else {
            imei = Utility.getIMEI(view.getViewContext());
        }
        // The device details travel as one JSON string in a single attachment part beside the
        // username and password; clientType and version are fixed values.
        Map<String, String> map = new HashMap<>();
        LoginParamBean loginParamBean = new LoginParamBean();
        loginParamBean.setClientType("1");
        loginParamBean.setImei(imei);
        loginParamBean.setBrand(Build.BRAND);
        loginParamBean.setOs("android");
        loginParamBean.setOsVersion(android.os.Build.VERSION.RELEASE);
        loginParamBean.setVersion("1.0");
        Gson gson = new Gson();
        String attachment = gson.toJson(loginParamBean);
        map.put("username", username); //用户名
        map.put("password", passwords); //密码
        map.put("attachment", attachment);
        Map<String, RequestBody> requestBodyMap = new HashMap<>();
        // Each map entry becomes its own form-data part keyed by its name, and a null value is
        // sent as an empty part rather than left out.
        for (String key : map.keySet()) {
            RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), map.get(key) == null ? "" : map.get(key));
            requestBodyMap.put(key, body);
        }
        UserApi api = getApi(UserApi.class);
        Log.e("userLogin2",getDefaultAddress() + "/uc/login");
        api.userLogin2(getDefaultAddress() + "/uc/login", "XMLHttpRequest","1",requestBodyMap)
                .compose(new ResponseTransformer<LoginInfo>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<LoginInfo>() {
                    @Override
                    public void success(LoginInfo loginInfo) {
                        // Passes the password argument on so that it can be stored on the user
                        // record.
                        getUserInfo(context, loginInfo.getRecord().getAccessToken(), passwords);
                    }

                    @Override
                    public void onRequestAgain() {
                    }

                    @Override
                    public boolean operationError(LoginInfo loginInfo, String code, String msg) {
                        // The server's message is shown directly and loading is hidden, which ends
                        // the flow at this step.
                        Toast.makeText(view.getViewContext(), msg, Toast.LENGTH_SHORT).show();
                        view.hideLoading();
                        Log.d("userLogin2", "operationError: "+msg);
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.connentError();
                        view.hideLoading();
                        super.onError(e);
                        Log.d("userLogin2", "onError: "+e.getMessage());
                    }
                });

    }

    /*****
     * 获取个人信息
     * @param context
     * @param token
     */
    public void getUserInfo(final Context context, final String token, final String passwords) {
        // Fetches the user record with the access token; the result decides whether login must
        // first pass through the agreement acceptance check.
        UserApi api = getApi(UserApi.class);
        api.getUserInfo(getDefaultAddress() + "/uc/user/getUserInfo", "XMLHttpRequest",token)
                .compose(new ResponseTransformer<User>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<User>() {
                    @Override
                    public void success(User baseData) {
                        // The record keeps the password the user typed, so it is saved along with
                        // the user in setUserInfo.
                        baseData.getRecord().setPassword(passwords);
                        AgreementBean agreementBean = PreferencesHelper.getData(AgreementBean.class);
                        // isCustom 1 is the value getAgreement assigns when the server returns
                        // several privacy records, and only then is the user's acceptance checked;
                        // with no stored agreement or any other isCustom value, login goes
                        // straight on.
                        if(agreementBean != null){
                            if(agreementBean.getIsCustom() == 1){
                                getUserAgreement(context, token, passwords, baseData);
                            }else{
                                setUserInfo(context, baseData, token);
                            }
                        }else{
                            setUserInfo(context, baseData, token);
                        }
                    }

                    @Override
                    public void onRequestAgain() {
                        // Retries with the same token and password.
                        getUserInfo(context, token, passwords);
                    }

                    @Override
                    public boolean operationError(User user, String code, String msg) {
                        Toast.makeText(view.getViewContext(), msg, Toast.LENGTH_SHORT).show();
                        view.hideLoading();
                        Log.d("getUserInfo", "operationError: "+msg);
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.connentError();
                        view.hideLoading();
                        super.onError(e);
                        Log.d("getUserInfo", "onError: "+e.getMessage());
                    }
                });
    }

    /**
     * Finishes the user side of login: saves the user with its token, starts three follow-up
     * requests and applies the user's default language, while a background thread clears offline
     * caches when a different user logs in.
     */
    private void setUserInfo(final Context context, final User baseData, final String token){
        // 如果是登陆的时候清除离线缓存
        if (baseData != null) {
            // The cache clearing runs on its own thread, so it can still be in progress while the
            // code below saves the user and sends requests.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();

                    User.Record record = baseData.getRecord();
                    if (record != null) {
                        String userId = record.getLoginId();
                        if (!TextUtils.isEmpty(userId)) {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                            String oldUserId = sharedPrefs.getString("last_login_name", "");
                            // No clearing happens when no earlier login name is stored; only a
                            // non-empty name that differs from this user's loginId triggers it.
                            if (!TextUtils.isEmpty(oldUserId)) {
                                // 如果不相等，说明是两个不同的人登陆  清除数据
                                if (!userId.equals(oldUserId)) {
                                    try {
                                        // Null selection arguments delete every row of both
                                        // tables; any exception from the deletes or the preference
                                        // edits is printed and the thread goes on to its timing
                                        // log.
                                        DBManager.getDBManager(context).delete("device", null, null);
                                        DBManager.getDBManager(context).delete("location", null, null);

                                        sharedPrefs.edit().remove("last_cache_device_time").apply();
                                        sharedPrefs.edit().putInt("is_can_cache", 1).apply();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }

                    // Logs how many milliseconds the check and any clearing took.
                    Log.d("bingbing", "run:clear " + (System.currentTimeMillis() - time));
                }
            }).start();
        }
        // The access token is put on the record before saving, so the stored user carries it.
        baseData.getRecord().setAccessToken(token);
        Log.d("LoginPresenter", "setUserInfo:accessToken set");
        //保存用户信息
        UserHelper.saveUser(baseData);
        // These three requests run independently and in no fixed order; only getSystemSettingInfo
        // reports loginSuccess, while the other two only store preferences.
        getPwdLevel(token);
        getpwdEnforced(token, baseData.getRecord().getUserId());
        getSystemSettingInfo(token);

        String defaultLang = baseData.getRecord().getDefaultLang();
        if (!TextUtils.isEmpty(defaultLang)) {
            XLog.i(defaultLang);
            // The default language is matched case-insensitively against the multi_language_code
            // array, and both its index and its code are stored; for an array a, b and a default
            // language B, lang becomes 1 and lang_code becomes b, and with no match nothing is
            // written.
            String[] multi_language_code = view.getViewContext().getResources().getStringArray(R.array.multi_language_code);
            for (int i = 0; i < multi_language_code.length; i++) {
                if (multi_language_code[i].equalsIgnoreCase(defaultLang)) {
                    getSharedPrefs().edit().putInt("lang", i).apply();
                    getSharedPrefs().edit().putString("lang_code", multi_language_code[i]).apply();
                }
            }
        }
    }

    /**
     * 获取声明函
     */
    private void getUserAgreement(final Context context,final String token, final String passwords, final User baseData){
        // Looks up the user's last operation log entry of type 1 by numeric user id; its remark is
        // the field compared below, which insertArgeement fills with the stored agreement version.
        UserApi api = getApi(UserApi.class);
        api.getUserAgreement(getDefaultAddress() + "/pa/staff/findLastOperateLog", "XMLHttpRequest", token, Long.parseLong(baseData.getRecord().getUserId()), 1)
                .compose(new ResponseTransformer<UserAgreement>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<UserAgreement>() {
                    @Override
                    public void success(UserAgreement userAgreement) {
                        AgreementBean agreementBean = PreferencesHelper.getData(AgreementBean.class);
                        if(agreementBean != null){
                            // With no agreement content stored there is nothing to accept, so
                            // login continues.
                            if(TextUtils.isEmpty(agreementBean.getContent())){
                                setUserInfo(context, baseData, token);
                            }else{
                                // LOOK_AGREEMENT decides the outcome when acceptance is needed:
                                // when true, the current version is recorded and login continues,
                                // and when false, the view is told through AgreementDiffer.
                                boolean ISLOOK = getSharedPrefs().getBoolean("LOOK_AGREEMENT", false);
                                // No log entry is handled the same way as a version mismatch.
                                if(userAgreement.getRecord() == null){
                                    if(ISLOOK){
                                        insertArgeement(context, token, baseData,  0);
                                    }else{
                                        view.AgreementDiffer();
                                    }
                                }else{
                                    // A matching version continues login. Example: stored version
                                    // 2 with log remark 2 continues, while remark 1 goes to the
                                    // LOOK_AGREEMENT branch.
                                    if(agreementBean.getVersion().equals(userAgreement.getRecord().getRemark())){
                                        setUserInfo(context, baseData, token);
                                    }else {
                                        if(ISLOOK){
                                            insertArgeement(context, token, baseData, 0);
                                        }else {
                                            view.AgreementDiffer();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onRequestAgain() {

                    }

                    @Override
                    public boolean operationError(UserAgreement user, String code, String msg) {
                        // Errors here only hide loading; no message is shown.
                        view.hideLoading();
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        super.onError(e);
                    }
                });
    }

    /**
     * Records that the user accepted the stored agreement version, then either continues login or
     * tells the view through AgreementDiffer depending on firstInsert; every call in this class
     * passes 0, which continues login.
     */
    private void insertArgeement(final Context context, final String token, final User user, final int firstInsert){
        Gson gson = new Gson();
        AgreementBean agreementBean = PreferencesHelper.getData(AgreementBean.class);
        AgreementEntity agreementEntity = new AgreementEntity();
        agreementEntity.setRemark(agreementBean.getVersion());
        agreementEntity.setModifyContent("AGREEMENT");
        agreementEntity.setStaffId(Long.parseLong(user.getRecord().getUserId()));
        agreementEntity.setId(0);
        agreementEntity.setOrgId(0);
        agreementEntity.setModifyBy(1);
        String entityJson = gson.toJson(agreementEntity);
        // The entity JSON is wrapped under an entity key, and the application/json value is passed
        // as a separate argument beside the body.
        String entity = "{\"entity\":" + entityJson +"}";
        RequestBody body = RequestBody.create(MediaType.parse("raw"), entity);
        UserApi api = getApi(UserApi.class);
        api.insertArgeement(getDefaultAddress() + "/pa/staff/addStaffOperationLog", "XMLHttpRequest", token, "application/json", body)
                .compose(new ResponseTransformer<BaseData>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<BaseData>() {
                    @Override
                    public void success(BaseData baseData) {
                        if(firstInsert == 0){
                            setUserInfo(context, user, token);
                        }else{
                            view.AgreementDiffer();
                        }
                        // Loading is hidden after setUserInfo returns, by which point its
                        // follow-up requests have been sent.
                        view.hideLoading();
                    }

                    @Override
                    public void onRequestAgain() {

                    }

                    @Override
                    public boolean operationError(BaseData user, String code, String msg) {
                        view.hideLoading();
                        return true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideLoading();
                        super.onError(e);
                    }
                });
    }

    /*****
     * 获取系统设置信息
     */
    private void getSystemSettingInfo(final String token) {
        // Loads system settings; on success it downloads the start page and about page images when
        // they are configured, stores the settings and login flags, and then reports loginSuccess.
        UserApi api = getApi(UserApi.class);
        api.getSystemSettingInfo(getDefaultAddress() + "/uc/mobile/sett", "XMLHttpRequest",token)
                .compose(new ResponseTransformer<SystemSetting>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<SystemSetting>() {
                    @Override
                    public void success(SystemSetting baseData) {
                        String app_start_page_img = baseData.getRecord().getAPP_START_PAGE_IMG();
                        String about_page_img = baseData.getRecord().getABOUT_PAGE_IMG();
                        try {

                            if (!TextUtils.isEmpty(app_start_page_img)) {
                                // Each image setting is a JSON string whose url field names the
                                // image. Example: the url /img/a/logo.png gives startStr logo.png,
                                // res[0] logo and the saved name logo_StartBG, and since it does
                                // not start with http the default address is put in front.
                                JSONObject jsonObject = new JSONObject(app_start_page_img);
                                String startUrl = jsonObject.optString("url");
                                if (!TextUtils.isEmpty(startUrl)) {
                                    String startStr = startUrl.substring(startUrl.lastIndexOf("/") + 1);
                                    String[] res = startStr.split("\\.");

                                    if (!startUrl.startsWith("http")) {
                                        startUrl = getDefaultAddress() + startUrl;
                                    }
                                    ImageUtils.downloadImage(view.getViewContext(), startUrl, res[0] + "_StartBG", getSharedPrefs());
                                }
                            }

                            // The about page image follows the same steps with the suffix
                            // _AboutBG.
                            if (!TextUtils.isEmpty(about_page_img)) {
                                JSONObject jsonObject = new JSONObject(about_page_img);
                                String imgUrl = jsonObject.optString("url");
                                if (!TextUtils.isEmpty(imgUrl)) {
                                    String startStr = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
                                    String[] res = startStr.split("\\.");
                                    if (!imgUrl.startsWith("http")) {
                                        imgUrl = getDefaultAddress() + imgUrl;
                                    }
                                    ImageUtils.downloadImage(view.getViewContext(), imgUrl, res[0] + "_AboutBG", getSharedPrefs());
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed image setting only skips the remaining image work; the
                            // settings are still saved and login still completes.
                            e.printStackTrace();
                        }

                        // Settings are saved before loginSuccess. The flags below mark that the
                        // app has been opened and that a user is logged in, and image_size keeps
                        // the server's compression size.
                        PreferencesHelper.saveData(baseData);
                        getSharedPrefs().edit().putString("firstOpen", "noFirstOpen").apply();
                        getSharedPrefs().edit().putBoolean("fmc_islogin", true).apply();
                        getSharedPrefs().edit().putString("image_size", baseData.getRecord().getCOMPRESSION_SIZE()).apply();
                        view.loginSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.connentError();
                        view.hideLoading();
                        super.onError(e);
                    }

                    @Override
                    public void onRequestAgain() {
                        // Retries with the same token.
                        getSystemSettingInfo(token);
                    }

                    @Override
                    public boolean operationError(SystemSetting systemSetting, String code, String msg) {
                        // Server-reported errors are shown as toasts and end the login flow with
                        // loading hidden.
                        Toast.makeText(view.getViewContext(), msg, Toast.LENGTH_SHORT).show();
                        view.hideLoading();
                        return true;
                    }
                });
    }

    /**
     * 是否强制修改初始密码
     */
    private void getpwdEnforced(final String token, String userid) {
        // Fetches whether the user must change the initial password and stores the answer under
        // PSD_MODIFIY; errors go only to the base subscriber and do not stop login.
        UserApi api = getApi(UserApi.class);
        api.getpwdEnforced(getDefaultAddress() + "/pa/common/staff/pwdEnforced", "XMLHttpRequest", token, Long.parseLong(userid))
                .compose(new ResponseTransformer<ModfiyPassword>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<ModfiyPassword>() {
                    @Override
                    public void success(ModfiyPassword baseData) {
                        XLog.i("getpwdEnforced--"+baseData.getRecord().getPwdEnforced());
                        getSharedPrefs().edit().putString("PSD_MODIFIY", baseData.getRecord().getPwdEnforced()).apply();
                    }

                    @Override
                    public void onRequestAgain() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                    }
                });
    }

    private void getPwdLevel(String token){
        // Fetches the password strength level and stores the record string under psd_level; like
        // getpwdEnforced, it has no effect on whether login completes.
        UserApi api = getApi(UserApi.class);
        api.getPwdLevel(getDefaultAddress() + "/pa/common/staff/getPwdLevel", "XMLHttpRequest", token)
                .compose(new ResponseTransformer<IconBean>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<IconBean>() {
                    @Override
                    public void success(IconBean baseData) {
                        XLog.i("getPwdLevel--"+baseData.toString());
                        getSharedPrefs().edit().putString("psd_level", baseData.getRecord()).apply();
                    }

                    @Override
                    public void onRequestAgain() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        super.onError(e);
                    }
                });
    }

    /**
     * 获取声明函
     */
    public void getAgreement(){
        // Builds an AgreementBean from the privacy settings records and hands it to the view;
        // unlike the other requests in this class, it shows no loading.
        CommonApi api = getApi(CommonApi.class);
        api.getAgreement(getDefaultAddress()+"/sys/settings/privacyContent")
                .compose(new ResponseTransformer<AgreementBean>(bindToLifeCycle()))
                .subscribe(new ResponseSubscriber<AgreementBean>(view) {
                    @Override
                    public void success(AgreementBean baseData) {
                        // Null or empty records end the callback without calling the view.
                        if(baseData.getRecords() == null || baseData.getRecords().size() == 0){
                           return;
                        }else if(baseData.getRecords().size() > 1){
                            // Several records mean a custom agreement: isCustom is set to 1 and
                            // each record is placed by its code, while records with other codes
                            // are skipped. Example: the codes PRIVACY_CONTENT and PRIVACY_VERSION
                            // fill content and version and leave the titles unset.
                            baseData.setIsCustom(1);
                            for (AgreementBean.RecordsBean recordsBean : baseData.getRecords()) {
                                if(recordsBean.getCode().equals("PRIVACY_CONTENT")){
                                    baseData.setContent(recordsBean.getValue());
                                }else if(recordsBean.getCode().equals("PRIVACY_VERSION")){
                                    baseData.setVersion(recordsBean.getValue());
                                }else if(recordsBean.getCode().equals("PRIVACY_NAME")){
                                    baseData.setTitle(recordsBean.getValue());
                                }else if(recordsBean.getCode().equals("PRIVACY_NAME_EN")){
                                    baseData.setTitle_en(recordsBean.getValue());
                                }else if(recordsBean.getCode().equals("PRIVACY_NAME_OTH")){
                                    baseData.setTitle_ch(recordsBean.getValue());
                                }
                            }
                        }else {
                            // A single record becomes the content, with isCustom set to 2 and
                            // fixed titles in three languages; with isCustom 2, getUserInfo skips
                            // the acceptance check.
                            baseData.setIsCustom(2);
                            baseData.setContent(baseData.getRecords().get(0).getValue());
                            baseData.setTitle("用户隐私协议");
                            baseData.setTitle_ch("用戶隱私協定");
                            baseData.setTitle_en("the user privacy agreement");
                        }
                        view.agreementContent(baseData);
                    }

                    @Override
                    public void onRequestAgain() {

                    }
                });
    }
}
