/*
 * Shows the signed-in user's profile from saved preferences and lets the user edit phone or email,
 * change the password, replace the avatar and log out. Each edit is handed to
 * PresionInfoPresenter, which reports back through the PresionInfoView callbacks here, such as
 * modifyUserInfoSuccess, getIconUrlSuccess and uploadDBImgsuccess. The avatar flow goes from
 * camera or album (request codes 2 and 1) to a crop (code 3), then setPicToView rewrites
 * tempsrcavatar.jpg and asks the presenter to upload it. Logout first uploads any pending h5_image
 * records, counting successes in uploadedNum against recordList, and only then calls
 * presenter.logout and logoutSuccess.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.dot.DotOnclickListener;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.app.AppManager;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.bean.H5UploadImage;
import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.bean.User;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.interfaces.PresionInfoView;
import sdk.webview.fmc.com.fmcsdk.presenter.PresionInfoPresenter;
import sdk.webview.fmc.com.fmcsdk.service.CacheDeviceService;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.view.AvatarSelectDialog;
import sdk.webview.fmc.com.fmcsdk.view.ChangePasswordDialog;
import sdk.webview.fmc.com.fmcsdk.view.CircleImageView;
import sdk.webview.fmc.com.fmcsdk.view.EditTextDialog;
import sdk.webview.fmc.com.fmcsdk.view.MarqueeTextView;
import sdk.webview.fmc.com.fmcsdk.view.UploadIamgeDialog;

public class PresionInfoActivity extends BaseActivity<PresionInfoView, PresionInfoPresenter>
        implements PresionInfoView, View.OnClickListener {
    TextView tvPhone;
    RelativeLayout rlPhone;
    TextView tvEmail;
    RelativeLayout rlEmail;
    RelativeLayout rlModifyPassword;
    CircleImageView myAvatar;
    TextView tvFullname;
    TextView tvAccount;
    TextView tvPost;
    MarqueeTextView tvDepartment;
    TextView tvPhoneFlag;
    ImageView ivPhoneArrow;
    TextView tvEmailFlag;
    TextView tvLogout;
    TitleBar titlebar;
    RelativeLayout testUrl;
    RelativeLayout rlDepartmentFlag;
    /**
     * Pending h5_image records, loaded when logout is confirmed; uploadDBImgsuccess compares its
     * size with the success count to spot the last upload.
     */
    private List<Record> recordList;
    /**
     * Progress dialog for the pre-logout image upload. It is created only in showUploadDialog, and
     * both DB-upload callbacks read it.
     */
    private UploadIamgeDialog iamgeDialog;
    /**
     * Count of successful DB image uploads; starts at 0 and nothing shown resets it.
     */
    private int uploadedNum;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_presion_info;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Reset the VM policy so file:// URIs can be handed to the camera and crop activities
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Must run before the titlebar calls below, because findView is what assigns titlebar and
        // every other view field.
        findView();
        titlebar.setTitle(getString(R.string.presion_setting));
        titlebar.setRightImage(R.mipmap.setting);
        titlebar.setRightImgOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkingDataSDK.onEvent(PresionInfoActivity.this, "个人设置-系统设置", null);
                startActivity(new Intent(getViewContext(),SettingActivity.class));
            }
        });
        // A null User means nothing is saved yet, so the profile rows keep their layout text and
        // no avatar fetch is started.
        User user = PreferencesHelper.getData(User.class);
        if (user != null) {
            setUserInfo(user.getRecord());
        }
        SystemSetting systemSetting = PreferencesHelper.getData(SystemSetting.class);
        // With no saved SystemSetting the colour is null and the logout text keeps its layout
        // colour. Otherwise Color.parseColor takes forms such as "#RRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse.
        String tvTxtColor = systemSetting == null ? null : systemSetting.getRecord().getMOBILE_FONT_COLOR();
        if (!TextUtils.isEmpty(tvTxtColor)) {
            tvLogout.setTextColor(Color.parseColor(tvTxtColor));
        }
    }

    private void findView() {
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        rlPhone = (RelativeLayout) findViewById(R.id.rl_phone);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        rlEmail = (RelativeLayout) findViewById(R.id.rl_email);
        rlModifyPassword = (RelativeLayout) findViewById(R.id.rl_modify_password);
        myAvatar = (CircleImageView) findViewById(R.id.my_avatar);
        tvFullname = (TextView) findViewById(R.id.tv_fullname);
        tvAccount = (TextView) findViewById(R.id.tv_account);
        tvPost = (TextView) findViewById(R.id.tv_post);
        tvDepartment = (MarqueeTextView) findViewById(R.id.tv_department);
        tvPhoneFlag = (TextView) findViewById(R.id.tv_phone_flag);
        ivPhoneArrow = (ImageView) findViewById(R.id.iv_phone_arrow);
        tvEmailFlag = (TextView) findViewById(R.id.tv_email_flag);
        tvLogout = (TextView) findViewById(R.id.tv_logout);
        testUrl = (RelativeLayout) findViewById(R.id.test_url);
        rlDepartmentFlag = (RelativeLayout) findViewById(R.id.rl_department_flag);
        RelativeLayout rl_post_flag = (RelativeLayout) findViewById(R.id.rl_post_flag);
        RelativeLayout rl_name = (RelativeLayout) findViewById(R.id.rl_name);
        RelativeLayout rl_icon = (RelativeLayout) findViewById(R.id.rl_icon);
        // Every row is wrapped by DotOnclickListener and routes to this activity's onClick, which
        // tells them apart by view id.
        rlPhone.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlEmail.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlModifyPassword.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        tvPhone.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        testUrl.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        tvLogout.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rlDepartmentFlag.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rl_post_flag.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rl_name.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        rl_icon.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        /**********icon的开关*************/
        String isShowAvatar = sharedPrefs.getString("ISSHOWAVATAR", "0");
        // A missing key defaults to "0", which hides the avatar row; any other stored value shows
        // it.
        if (isShowAvatar.equals("0")) {
            rl_icon.setVisibility(View.GONE);
        } else {
            rl_icon.setVisibility(View.VISIBLE);
        }
        /************SDK进入，登出不可用******************/
        boolean isSdk = sharedPrefs.getBoolean("IS_SDK", false);
        if (isSdk) {
            // INVISIBLE rather than GONE, so the hidden logout text still takes its space in the
            // layout.
            tvLogout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected PresionInfoPresenter createPresenter() {
        return new PresionInfoPresenter();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. The three flag rows only bump the tap counters, and
        // the rest open dialogs or start activities.
        int rlId = view.getId();
        if (rlId == R.id.rl_department_flag) {
            departmentTaps++;
            // Checked only on a department tap, and only while exactly one post tap has been made.
            // For example, post once, name 16 times, then department 16 times reveals the row. A
            // second post tap makes postTaps 2, and the row can no longer appear.
            if (postTaps == 1 && departmentTaps > 15 && nameTaps > 15) {
                testUrl.setVisibility(View.VISIBLE);
            }

        } else if (rlId == R.id.rl_post_flag) {
            postTaps++;
        } else if (rlId == R.id.rl_name) {
            nameTaps++;
        }
        else if (rlId == R.id.tv_phone || rlId == R.id.rl_phone) { // 电话
            // The dialog stays open after a rejected entry so the user can correct it; it closes
            // only once the presenter has been called.
            final EditTextDialog editTextDialog=new EditTextDialog(this, getString(R.string.phone), getString(R.string.hint_setting_phone));
            editTextDialog.show();
            editTextDialog.setClicklistener(new EditTextDialog.ClickListenerInterface() {
                @Override
                public void doConfirm(String inputTxt) {
                    if (TextUtils.isEmpty(inputTxt)) {
                        Toast.makeText(PresionInfoActivity.this, context.getString(R.string.wrongful_phone), Toast.LENGTH_SHORT).show();
                    } else {
                        // Only length is checked. For example "1234" (4 chars) is rejected and
                        // "12345" is sent to the presenter under the key "phone".
                        if (inputTxt.length() <= 4) {
                            Toast.makeText(PresionInfoActivity.this, getString(R.string.wrongful_phone), Toast.LENGTH_SHORT).show();
                        } else {
                            presenter.modifyUserInfo("phone", inputTxt);
                            editTextDialog.dismiss();
                        }
                    }
                }

                @Override
                public void doCancel() {
                    editTextDialog.dismiss();
                }

            });
        } else if (rlId == R.id.rl_email) { // 邮箱
            final EditTextDialog editTextDialog=new EditTextDialog(this, getString(R.string.email), getString(R.string.hint_setting_email));
            editTextDialog.show();
            editTextDialog.setClicklistener(new EditTextDialog.ClickListenerInterface(){
                @Override
                public void doConfirm(String inputTxt) {
                    if (TextUtils.isEmpty(inputTxt)) {
                        Toast.makeText(PresionInfoActivity.this, getString(R.string.wrongful_email), Toast.LENGTH_SHORT).show();
                    } else {
                            if (!inputTxt.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                                Toast.makeText(PresionInfoActivity.this, getString(R.string.wrongful_email), Toast.LENGTH_SHORT).show();
                            } else {
                                // The key "email" must match the branch in modifyUserInfoSuccess,
                                // or the screen and saved user are not updated.
                                presenter.modifyUserInfo("email", inputTxt);
                                editTextDialog.dismiss();
                            }
                    }
                }

                @Override
                public void doCancel() {
                    editTextDialog.dismiss();
                }

            });
        } else if (rlId == R.id.rl_modify_password) { // 修改密码
            TalkingDataSDK.onEvent(this, "个人设置-修改密码", null);
            final ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(this);
            changePasswordDialog.show();
            changePasswordDialog.setClicklistener(new ChangePasswordDialog.ClickListenerInterface(){

                @Override
                public void doConfirm(String oldPwd, String newPwd, String confirmPwd) {
                    // No checks are made here: the three strings go to the presenter unchanged,
                    // and the dialog closes whatever the outcome.
                    presenter.modifyPassword(oldPwd,newPwd,confirmPwd);
                    changePasswordDialog.dismiss();
                }

                @Override
                public void doCancel() {
                    changePasswordDialog.dismiss();
                }
            });
        } else if (rlId == R.id.rl_icon) {
            showAvatarDialog();
        } else if (rlId == R.id.test_url) {
            // Opens the H5 page with its header hidden. This row is visible only after the tap
            // sequence above.
            Intent intent = new Intent(this, H5Activity.class);
            intent.putExtra("h5_title", "输入测试地址");
            intent.putExtra("hideH5Header", true);
            startActivity(intent);
        } else if (rlId == R.id.tv_logout) { // 登出
            String message = getString(R.string.is_logout);
            // A stored "1" swaps in the unsubmitted-task warning. logoutSuccess writes "0" back,
            // so the warning clears after a completed logout.
            if (sharedPrefs.getString("uploadedOfflineData", "0").equals("1")) {
                message = getString(R.string.unsubmitted_task_message);
            }
            showLogoutDialog(message);
        }
    }

    private void showUploadDialog(List<Record> recordList) { // 上传dialog
        // The dialog is shown before any upload starts, so the callbacks can rely on it being set
        // when they close it.
        iamgeDialog = new UploadIamgeDialog(this, getString(R.string.uploading_the_picture));
        iamgeDialog.show();
        for (int i = 0; i < recordList.size(); i++) {
            // All uploads start at once. The success callback counts them to find the last one.
            presenter.uploadDBImg(recordList.get(i), i);
        }
    }

    private void showLogoutDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_prompt);
        builder.setMessage(message);
        // Not cancelable, so back or an outside tap cannot close it; the user must choose OK or
        // Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Read at confirm time, so images added since the screen opened are included. The
                // list is kept in the field for the success callback's count.
                recordList = DBManager.getDBManager(PresionInfoActivity.this).getRecords("h5_image", null);
                if (recordList.size() > 0) {
                    // Logout is deferred to the upload callbacks. On success it waits for all
                    // records, and on an error it runs at once.
                    showUploadDialog(recordList);
                } else {
                    // Nothing is pending, so local logout cleanup runs straight after the
                    // presenter call without waiting for its result.
                    presenter.logout();
                    logoutSuccess();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showAvatarDialog() {
        final AvatarSelectDialog avatarSelectDialog = new AvatarSelectDialog(this);
        avatarSelectDialog.show();
        avatarSelectDialog.setClicklistener(new AvatarSelectDialog.ClickListenerInterface() {
            @Override
            public void takePhoto() {
                // On devices whose Build.BRAND is "samsung" (any case) the in-app CameraActivity
                // is used, and elsewhere Utility.startPhotoActivity. Both use request code 2 and
                // the file name tempsrcavatar.jpg, which onActivityResult case 2 reads back.
                if (Build.BRAND.equalsIgnoreCase("samsung")) {
                    Intent intent = new Intent(PresionInfoActivity.this, CameraActivity.class);
                    intent.putExtra("imagename", "tempsrcavatar.jpg");
                    startActivityForResult(intent, 2);
                }else {
                    Utility.startPhotoActivity(PresionInfoActivity.this, 2, "tempsrcavatar.jpg");
                }
                avatarSelectDialog.dismiss();
            }

            @Override
            public void selectAlubm() {
                // Picks from the shared image store. The chosen item's URI comes back as
                // data.getData() under request code 1.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 1);
                avatarSelectDialog.dismiss();
            }
        });
    }

    private void setUserInfo(User.Record record) {
        // Starts the avatar fetch first; the result arrives later in getIconUrlSuccess or
        // getIconUrlError.
        presenter.getIconUrl();
        //设置value
        tvFullname.setText(record.getUserName());
        tvAccount.setText(record.getLoginId());
        // Phone and email are only overwritten when non-empty, so the layout's hint text stays for
        // missing values. Post and department are always set, even when empty.
        if (!TextUtils.isEmpty(record.getPhone())) {
            tvPhone.setText(record.getPhone());
        }
        if (!TextUtils.isEmpty(record.getEmail())) {
            tvEmail.setText(record.getEmail());
        }
        tvPost.setText(record.getEmployeeType());
        tvDepartment.setText(record.getDepartment());
    }

    @Override
    public void modifyUserInfoSuccess(String key, String newinfo) {
        // Updates both the visible text and the saved User, so the new value survives reopening
        // the screen. Any other key re-saves the user unchanged.
        User user = UserHelper.getSavedUser();
        User.Record record = user.getRecord();
        if (key.equals("phone")) {
            tvPhone.setText(newinfo);
            record.setPhone(newinfo);
        } else if (key.equals("email")) {
            tvEmail.setText(newinfo);
            record.setEmail(newinfo);
        }
        user.setRecord(record);
        UserHelper.saveUser(user);
    }

    /**
     * 修改成功后的回调，刷新头像
     */
    @Override
    public void uploadImgForClientSuccess() {
        // Reads the file that setPicToView has just rewritten. If it is missing the avatar is left
        // as it was, and if it cannot be decoded the default icon is shown.
        File tempFile = new File(ImageUtils.getImagePath("tempsrcavatar.jpg", PresionInfoActivity.this));
        if (tempFile.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(tempFile.getPath());
            if (bm != null) {
                myAvatar.setImageBitmap(bm);
            } else {
                myAvatar.setImageResource(R.mipmap.icon_default_avatar);
            }
        }
    }

    @Override
    public void uploadImgForClientOnError() {
        ToastMessage(R.string.iamge_upload_failure);
        // The default icon replaces whatever avatar was shown, even a valid earlier one.
        myAvatar.setImageResource(R.mipmap.icon_default_avatar);
    }

    @Override
    public void uploadDBImgOnError() {
        // On any failed record the logout still goes ahead. Records are removed only in the
        // success callback, so images that failed to upload are not deleted here.
        if (iamgeDialog.isShowing()) {
            iamgeDialog.dismiss();
        }
        ToastMessage(R.string.iamge_upload_failure);
        presenter.logout();
        logoutSuccess();
    }

    @Override
    public void uploadDBImgsuccess(Record record, int i) {
        // Uploads finish in any order: the logout waits until every record has succeeded.
        if (recordList.size() == ++uploadedNum) {
            if (iamgeDialog.isShowing()) {
                iamgeDialog.dismiss();
            }
            presenter.logout();
            logoutSuccess();
        }
        // Runs after the last-upload check, so the final record is deleted after logoutSuccess has
        // already started. The index argument is not used here.
        Utility.deleteH5Image(PresionInfoActivity.this, record);
    }

    /**
     * 初始化头像
     * */
    @Override
    public void getIconUrlSuccess(String iconUrl) {
        // Hands iconUrl and the srcavatar.jpg path to ImageUtils.base64ToBitmap, then loads
        // whatever file exists at that path. A missing file leaves the current avatar unchanged.
        ImageUtils.base64ToBitmap(iconUrl, ImageUtils.getImagePath("srcavatar.jpg", PresionInfoActivity.this));
        String outPath = ImageUtils.getImagePath("srcavatar.jpg", PresionInfoActivity.this);
        File headFIle = new File(outPath);
        if (headFIle.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(outPath);
            if (bitmap == null) {
                myAvatar.setImageResource(R.mipmap.icon_default_avatar);
            } else {
                myAvatar.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void getIconUrlError() {
        // Falls back to tempsrcavatar.jpg, the last locally cropped avatar, rather than the
        // srcavatar.jpg file used on success.
        String outPath = ImageUtils.getImagePath("tempsrcavatar.jpg", PresionInfoActivity.this);
        File headFIle = new File(outPath);
        if (headFIle.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(outPath);
            if (bitmap == null) {
                myAvatar.setImageResource(R.mipmap.icon_default_avatar);
            } else {
                myAvatar.setImageBitmap(bitmap);
            }
        }
    }

    /***************************************************************
     * 拍照 / 从相册获取
     ***************************************************************/

    private Uri uritempFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so backing out of the camera, album or crop
        // leaves the avatar unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:  // 拍照
                    // The camera was told to write tempsrcavatar.jpg, so the crop input is rebuilt
                    // from that path instead of from the returned intent.
                    File temp = new File(ImageUtils.getImagePath("tempsrcavatar.jpg", PresionInfoActivity.this));
                    startPhotoZoom(Uri.fromFile(temp));
                    break;
                case 1:   // 系统相册
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                    break;
                case 3:     // 裁剪
                    // The crop result is read from uritempFile, not from the intent's extras; the
                    // null check only skips results that come with no intent at all.
                    if (data != null) {
                        setPicToView(data);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Used by every logout path. It resets the offline-data flag so the next logout prompt is the
     * plain one, and stops CacheDeviceService only when its static isStart flag says it runs.
     */
    public void logoutSuccess() {
        hideLoading();
        sharedPrefs.edit().putString("uploadedOfflineData","0").apply();
        if (CacheDeviceService.isStart) {
            stopService(new Intent(this, CacheDeviceService.class));
            CacheDeviceService.isStart = false;
        }
        H5UploadImage h5UploadImage = new H5UploadImage();
        // Sent through RxBus so the listeners for the LOGOUT_CLOSE_GPS type can react before the
        // activities are finished.
        h5UploadImage.setUploadImageType("LOGOUT_CLOSE_GPS");
        RxBus.getDefault().send(h5UploadImage);
        // All activities are finished before the login or clear step starts, so this screen does
        // not stay in the back stack.
        AppManager.getAppManager().finishAllActivity();
        Utility.startLoginActivityOrClearData(context);
    }

    /**
     * 裁剪
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The grant flags let the crop activity read the source URI and write its output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        // 执行裁剪
        intent.putExtra("crop", "true");
        // 设置裁剪比例 1 : 1
        intent.putExtra("aspectX", 1);
        // A 1:1 ratio with a 150×150 output gives a square avatar, which suits the circular
        // CircleImageView.
        intent.putExtra("aspectY", 1);
        //输出图片大小
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        //图片存储路径
        uritempFile = Uri.parse("file://" + ImageUtils.getImagePath("tempsrcavatar.jpg", PresionInfoActivity.this));
        intent.putExtra("output", uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 3);
    }

    /**
     * 保存裁剪之后的图片数据
     */
    private void setPicToView(Intent picdata) {
        FileOutputStream fos = null;

        Bitmap bitmap;
        try {
            // Reads the crop output back from uritempFile; the picdata intent itself is not read.
            InputStream in = getContentResolver().openInputStream(uritempFile);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            XLog.i("uritempFile" + uritempFile);
            XLog.i("picdata" + bitmap);
            // 裁剪没有写出可解码的图片：同没有输出文件
            if (bitmap == null) throw new FileNotFoundException(uritempFile.toString());
            //创建内存图片输出流
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            //压缩文件，可选择jpeg、png等格式保存
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            //转换为字节数组
            byte[] byteArray = outStream.toByteArray();
            // Re-encodes at JPEG quality 100 and overwrites the same file it was read from, so the
            // upload and uploadImgForClientSuccess see the same bytes.
            File tempFile = new File(ImageUtils.getImagePath("tempsrcavatar.jpg", PresionInfoActivity.this));
            if (tempFile.exists()) tempFile.delete();
            //将字节数组写入头像临时文件
            fos = new FileOutputStream(tempFile);
            fos.write(byteArray);
        } catch (FileNotFoundException e) {
            // Covers both a missing crop output and a null decode (turned into this exception
            // above). It returns, so no upload starts.
            ToastMessage("没有输出文件");
            return;
        } catch (IOException ie) {
            // Any other read or write error also returns before the upload, after showing the
            // upload-failure toast.
            ToastMessage(R.string.iamge_upload_failure);
            return;
        } finally {
            try {
                // The output stream is closed on every path, including the early returns; a close
                // error is ignored.
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {

            }
        }
        // Reached only when the read and write above succeeded.
        presenter.uploadImgForClient();
    }

    /**
     * 从相册获取
     */
    private void updateToIcon(String path) {
        FileOutputStream fos = null;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(
                    getContentResolver().openInputStream(Uri.parse("file://" + path)));
            //创建内存图片输出流
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            //压缩文件，可选择jpeg、png等格式保存
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            //转换为字节数组
            byte[] byteArray = outStream.toByteArray();
            File tempFile = new File(ImageUtils.getImagePath("tempsrcavatar.jpg", PresionInfoActivity.this));
            if (tempFile.exists()) tempFile.delete();
            //将字节数组写入头像临时文件
            fos = new FileOutputStream(tempFile);
            fos.write(byteArray);
        } catch (FileNotFoundException e) {
            ToastMessage("没有输出文件");
        } catch (IOException ie) {

        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {

            }
        }
        // Neither catch block returns, so this upload request follows a caught read or write error
        // as well as a successful write.
        presenter.uploadImgForClient();
    }

    /**
     * Tap counters for the hidden test_url row. Nothing shown resets them, so they only grow.
     */
    int departmentTaps = 0, postTaps = 0, nameTaps = 0;
}
