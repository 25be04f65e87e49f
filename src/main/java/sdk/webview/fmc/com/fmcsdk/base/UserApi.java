/*
 * Retrofit interface for the server calls behind login, profile, settings, password, version,
 * uploads, organisation, project, device, location and logs. Every method takes its address
 * through @Url, which, when absolute, replaces the Retrofit base URL for that call. Retrofit drops
 * a @Header or @Query whose value is null, while primitive arguments are always sent. Each method
 * returns an Rx Observable that performs the HTTP request only once subscribed, and non-2xx
 * statuses arrive as errors rather than as parsed beans.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;
import sdk.webview.fmc.com.fmcsdk.bean.DDTypeBean;
import sdk.webview.fmc.com.fmcsdk.bean.DeviceBean;
import sdk.webview.fmc.com.fmcsdk.bean.GroupBean;
import sdk.webview.fmc.com.fmcsdk.bean.GroupUseBean;
import sdk.webview.fmc.com.fmcsdk.bean.IconBean;
import sdk.webview.fmc.com.fmcsdk.bean.LoginInfo;
import sdk.webview.fmc.com.fmcsdk.bean.ModfiyPassword;
import sdk.webview.fmc.com.fmcsdk.bean.NewVervion;
import sdk.webview.fmc.com.fmcsdk.bean.ProjectBean;
import sdk.webview.fmc.com.fmcsdk.bean.ReportSelectLocBean;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.bean.UploadImage;
import sdk.webview.fmc.com.fmcsdk.bean.UploadVideoBean;
import sdk.webview.fmc.com.fmcsdk.bean.User;
import sdk.webview.fmc.com.fmcsdk.bean.UserAgreement;

/**
 * 用户相关接口。第一个参数都是完整地址（服务器地址 + 路径），
 * xrw 为 X-Requested-With 头，token 走 accessToken 头。
 */
public interface UserApi {

    /**
     * Emits the unparsed ResponseBody, so any 2xx reply succeeds whatever its content; the
     * subscriber owns the body and should close it.
     */
    @GET
    Observable<ResponseBody> pinglink(@Url String url);

    /**
     * Each PartMap entry becomes a form-data part named by its map key. clientType goes in the
     * query string, and no accessToken header is declared.
     */
    @Multipart
    @POST
    Observable<LoginInfo> userLogin2(@Url String url, @Header("X-Requested-With") String xrw,
                                     @Query("clientType") String clientType,
                                     @PartMap Map<String, RequestBody> params);

    @GET
    Observable<User> getUserInfo(@Url String url, @Header("X-Requested-With") String xrw,
                                 @Header("accessToken") String token);

    /**
     * staffId and type are primitives, so both are always in the query; a value of 0 is sent as
     * "0", not omitted.
     */
    @GET
    Observable<UserAgreement> getUserAgreement(@Url String url, @Header("X-Requested-With") String xrw,
                                               @Header("accessToken") String token,
                                               @Query("staffId") long staffId, @Query("type") int type);

    /**
     * In Retrofit an explicit Content-Type header overrides the RequestBody's own media type, so
     * the string passed here decides what the server is told.
     */
    @POST
    Observable<BaseData> insertArgeement(@Url String url, @Header("X-Requested-With") String xrw,
                                         @Header("accessToken") String token,
                                         @Header("Content-Type") String contentType, @Body RequestBody body);

    @GET
    Observable<SystemSetting> getSystemSettingInfo(@Url String url, @Header("X-Requested-With") String xrw,
                                                   @Header("accessToken") String token);

    /**
     * userId is a primitive long, so it is always sent.
     */
    @GET
    Observable<ModfiyPassword> getpwdEnforced(@Url String url, @Header("X-Requested-With") String xrw,
                                              @Header("accessToken") String token, @Query("userId") long userId);

    @GET
    Observable<IconBean> getPwdLevel(@Url String url, @Header("X-Requested-With") String xrw,
                                     @Header("accessToken") String token);

    /**
     * Declares only X-Requested-With; no accessToken header is sent.
     */
    @GET
    Observable<BaseData> getCrcSize(@Url String url, @Header("X-Requested-With") String xrw);

    /**
     * Retrofit builds the part header from this name, giving Content-Disposition: form-data;
     * name="file"; filename="image.jpg", so the server sees image.jpg whatever file the body
     * holds.
     */
    @Multipart
    @POST
    Observable<UploadImage> uploadImgForClient(@Url String url, @Header("X-Requested-With") String xrw,
                                               @Header("accessToken") String token,
                                               @Part("file\"; filename=\"image.jpg") RequestBody file);

    /**
     * type is a String, so a null value drops the query parameter entirely.
     */
    @GET
    Observable<NewVervion> checkNewVersion(@Url String url, @Header("X-Requested-With") String xrw,
                                           @Header("accessToken") String token, @Query("type") String type);

    /**
     * Same part-name form as the image upload, here fixing the file name to video.mp4.
     */
    @Multipart
    @POST
    Observable<UploadVideoBean> uploadVideo(@Url String url, @Header("X-Requested-With") String xrw,
                                            @Header("accessToken") String token,
                                            @Part("file\"; filename=\"video.mp4") RequestBody file);

    /**
     * 注意：token 在 xrw 之前
     */
    @POST
    Observable<BaseData> dailyLoginTime(@Url String url, @Header("accessToken") String token,
                                        @Header("X-Requested-With") String xrw,
                                        @Query("userId") String userId, @Query("clientType") String clientType,
                                        @Query("accessToken") String accessToken, @Query("loginType") String loginType,
                                        @Query("imei") String imei, @Query("brand") String brand,
                                        @Query("os") String os, @Query("osVersion") String osVersion,
                                        @Query("version") String version, @Query("isApp") String isApp,
                                        @Query("remark") String remark);

    /**
     * Both passwords go in the query string; the POST declares no body.
     */
    @POST
    Observable<BaseData> modifyPassword(@Url String url, @Header("X-Requested-With") String xrw,
                                        @Header("accessToken") String token,
                                        @Query("oldPassword") String oldPassword,
                                        @Query("newPassword") String newPassword);

    /**
     * Sends only the accessToken header, without X-Requested-With.
     */
    @GET
    Observable<GroupBean> getStaffIdList(@Url String url, @Header("accessToken") String token);

    /**
     * pageNum and pageSize are primitives and always sent; groupId is dropped when null.
     */
    @GET
    Observable<GroupUseBean> getProList(@Url String url, @Header("accessToken") String token,
                                        @Query("groupId") String groupId, @Query("pageNum") int pageNum,
                                        @Query("pageSize") int pageSize);

    @GET
    Observable<ProjectBean> getUserProjectList(@Url String url, @Header("X-Requested-With") String xrw,
                                               @Header("accessToken") String token);

    /**
     * projId is a boxed Long, so null removes it from the query, while isPage is always sent as
     * "true" or "false".
     */
    @GET
    Observable<DeviceBean> getDeviceList(@Url String url, @Header("X-Requested-With") String xrw,
                                         @Header("accessToken") String token, @Query("projId") Long projId,
                                         @Query("pageNum") int pageNum, @Query("pageSize") int pageSize,
                                         @Query("isPage") boolean isPage);

    /**
     * Differs from getDeviceList in taking projId as a String and sending no isPage parameter.
     */
    @GET
    Observable<DeviceBean> getDeviceListNew(@Url String url, @Header("X-Requested-With") String xrw,
                                            @Header("accessToken") String token, @Query("projId") String projId,
                                            @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * parentId is a primitive long and always sent; description, isActive and projId are dropped
     * when null.
     */
    @GET
    Observable<ReportSelectLocBean> projLocTreeApi(@Url String url, @Header("X-Requested-With") String xrw,
                                                   @Header("accessToken") String token,
                                                   @Query("description") String description,
                                                   @Query("isActive") String isActive,
                                                   @Query("projId") String projId,
                                                   @Query("parentId") long parentId);

    /**
     * isActive is an int here and always sent, whereas the tree query takes it as a nullable
     * String.
     */
    @GET
    Observable<ReportSelectLocBean> projLocListApi(@Url String url, @Header("X-Requested-With") String xrw,
                                                   @Header("accessToken") String token,
                                                   @Query("isActive") int isActive, @Query("projId") String projId,
                                                   @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /*********************** 个人信息 / 设置 / 日志 ***********************/

    /**
     * 头像，record 为 base64 的 jpeg
     */
    @GET
    Observable<IconBean> getIcon(@Url String url, @Header("X-Requested-With") String xrw,
                                 @Header("accessToken") String token);

    /**
     * The part name fixes the uploaded file name to avatar.jpg.
     */
    @Multipart
    @POST
    Observable<BaseData> uploadIcon(@Url String url, @Header("X-Requested-With") String xrw,
                                    @Header("accessToken") String token,
                                    @Part("file\"; filename=\"avatar.jpg") RequestBody file);

    /**
     * Sends a single key/value pair per call as query parameters.
     */
    @POST
    Observable<BaseData> modifyUserInfo(@Url String url, @Header("X-Requested-With") String xrw,
                                        @Header("accessToken") String token,
                                        @Query("key") String key, @Query("value") String value);

    /**
     * The owner fields go in the query string. The file is the only multipart part, named file
     * with the file name image.jpg.
     */
    @Multipart
    @POST
    Observable<UploadImage> uploadImgWithOwner(@Url String url, @Header("X-Requested-With") String xrw,
                                               @Header("accessToken") String token,
                                               @Query("ownerId") String ownerId,
                                               @Query("ownerObject") String ownerObject,
                                               @Query("ownerType") String ownerType,
                                               @Part("file\"; filename=\"image.jpg") RequestBody file);

    @POST
    Observable<BaseData> logout(@Url String url, @Header("X-Requested-With") String xrw,
                                @Header("accessToken") String token);

    @GET
    Observable<DDTypeBean> getLang(@Url String url, @Header("X-Requested-With") String xrw,
                                   @Header("accessToken") String token);

    /**
     * lang is dropped from the query when null.
     */
    @POST
    Observable<BaseData> setLang(@Url String url, @Header("X-Requested-With") String xrw,
                                 @Header("accessToken") String token, @Query("lang") String lang);

    @GET
    Observable<DDTypeBean> getPermissions(@Url String url, @Header("X-Requested-With") String xrw,
                                          @Header("accessToken") String token);

    /**
     * Takes a prebuilt MultipartBody.Part, so the caller chooses the part name, file name and
     * media type, unlike the fixed-name uploads above.
     */
    @Multipart
    @POST
    Observable<BaseData> uploadLog(@Url String url, @Header("X-Requested-With") String xrw,
                                   @Header("accessToken") String token, @Part MultipartBody.Part file);
}
