/*
 * Shows an about screen. On init it loads an optional background image named by the shared
 * preference "AboutBG", sets the title bar, and fills a version label from the package's version
 * name plus an update stamp. The stamp comes from the manifest meta-data "FMC_VERSION_TIME" unless
 * the default preferences flag "IS_SDK" is true, in which case a fixed string is used. No
 * presenter is created, so all of the work happens in init.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.util.Utility;

public class AboutActivity extends BaseActivity{

    ImageView ivAbout;
    TextView aboutVersion;
    private String version;
    TitleBar titlebar;
    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        titlebar=(TitleBar)findViewById(R.id.titlebar);
        this.aboutVersion = (TextView)findViewById(R.id.about_version);
        ivAbout=(ImageView)findViewById(R.id.iv_about);
        String aboutBG = sharedPrefs.getString("AboutBG", "");
        Bitmap aboutBitmap= BitmapFactory.decodeFile(ImageUtils.getImagePath(aboutBG,this));
        // decodeFile returns null when the path cannot be decoded as an image, and in that case
        // the layout's default image stays in place.
        if(aboutBitmap!=null){
            ivAbout.setImageBitmap(aboutBitmap);
        }
        titlebar.setTitle(getString(R.string.about));
        PackageInfo info = null;
        try {
            info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.info("AboutActivity", e.getMessage());
        }
        version = info.versionName;//版本名
        boolean isSdk=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IS_SDK",false);
        if (!isSdk){
            String fmc_version = (String) Utility.getMetaData(context, "FMC_VERSION_TIME");//得到SDK版本更新时间
            if (!TextUtils.isEmpty(fmc_version)){
                // Only the second underscore-separated piece is shown. For example, "a_b" splits
                // into ["a","b"], and "b" fills the second slot of the version format.
                String[] date=fmc_version.split("_");
                aboutVersion.setText(String.format(getString(R.string.version),version,date[1]));

            }

        }else{
            String fmc_version = "20191021165201";//SDK版本更新时间
            aboutVersion.setText(String.format(getString(R.string.version),version,fmc_version));
        }

    }






}
