/*
 * Lets the user type or scan the server base address and stores it in the shared preferences under
 * "base_address_url". init fills the field from that key. When the intent carries isScan=true,
 * init opens CaptureActivity at once. The scan returns through onActivityResult, where
 * getCharacterPosition cuts the text down to scheme and host before it goes into the field.
 * onClick saves the typed text only when it passes all three checks, then closes the screen.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.view.LoginFrameStyleColorButton;

public class ConnectSettingActivity extends BaseActivity implements View.OnClickListener {

    EditText address;
    TextView tv_title;
    ImageView ivBack;
    LoginFrameStyleColorButton ok_btn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_setting;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        address = (EditText) findViewById(R.id.address);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ok_btn = (LoginFrameStyleColorButton) findViewById(R.id.connect_ok);

        // With isScan set, the scanner starts before the stored address is filled in, so an
        // accepted scan result later overwrites that prefilled value.
        boolean isScan = getIntent().getBooleanExtra("isScan", false);
        if (isScan) {
            Intent intent = new Intent(context, CaptureActivity.class);
            intent.putExtra("bletooth", "0");
            startActivityForResult(intent, SCAN_CODE);
        }
        tv_title.setText(getString(R.string.address_setting));
        if (!TextUtils.isEmpty(sharedPrefs.getString("base_address_url", ""))) {
            address.setText(sharedPrefs.getString("base_address_url", ""));
        }
        ok_btn.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        ivBack.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * Request code used by both scanner launches; onActivityResult ignores results that carry any
     * other code.
     */
    final int SCAN_CODE = 0;

    @Override
    public void onClick(View v) {
        if (v == ok_btn) {
            if (getText(address).isEmpty()) {
                ToastMessage(R.string.address_not_null);
            } else if (getText(address).length() < 15) {
                ToastMessage(R.string.input_ok_adderss);
            } else {
                if (!(getText(address).substring(0, 7).equalsIgnoreCase("http://") || getText(address).substring(0, 8).equalsIgnoreCase("https://"))) {
                    ToastMessage(R.string.input_ok_adderss);
                    return;
                }
                String text = getText(address);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if ((text.substring(text.length() - 1)).equals("/")) {
                    //如果输入的地址后含有/，将其截取
                    editor.putString("base_address_url", text.substring(0, text.length() - 1));
                } else {
                    editor.putString("base_address_url", text.substring(0, text.length()));
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so finish need not wait for it.
                editor.apply();
                finish();
            }
        } else if (v == ivBack) {
            finish();
        }
    }

    /**
     * Opens the same scanner with the same extra and request code as init, so both launches share
     * the result handling below.
     */
    public void scanaddress(View view) {
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.putExtra("bletooth", "0");
        startActivityForResult(intent, SCAN_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan, or any result code other than RESULT_OK, leaves the field unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SCAN_CODE) {
                String result = data.getStringExtra("scan_result");
                // 截取到第三个/之前，只保留协议和主机部分
                if (!result.startsWith("http")) {
                    ToastMessage(R.string.please_scan);
                } else {
                    int characterPosition = getCharacterPosition(result);
                    if (characterPosition < 2) {
                        //如果小于2也说明改地址不为可用地址
                        ToastMessage(R.string.please_scan);
                    } else if (characterPosition == 2) {
                        //如果等于2，说明以http:开始，且并没有/，将整串链接输出
                        address.setText(result);
                    } else {
                        //如果大于2，可按上面步骤进行截取处理
                        address.setText(result.substring(0, characterPosition));
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获得字符串中指定字符第三次出现在第几个位置（http:// 后面的字符串）
     *
     * @param string 字符串
     * @return 字符串中指定字符第三次出现的位置
     */
    public static int getCharacterPosition(String string) {
        //这里是获取"/"符号的位置
        Matcher slashMatcher = Pattern.compile("/").matcher(string);
        // Counts slashes and stops at the third, so that slashMatcher.start() afterwards gives
        // that match's index. With fewer than three slashes, the count itself (0, 1 or 2) is
        // returned instead.
        int mIdx = 0;
        while (slashMatcher.find()) {
            mIdx++;
            //当"/"符号第三次出现的位置
            if (mIdx == 3) {
                break;
            }
        }
        //如果字符串没有/或只有一个/，返回小于2的值
        //如果有两个以上/符号，则返回第三次出现的位置
        return mIdx < 3 ? mIdx : slashMatcher.start();
    }
}
