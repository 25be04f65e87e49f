/*
 * A location-failure dialog built on GPSCustomDialog. The constructor passes the message text and
 * installs a listener, and onCreate relabels the confirm button. Confirm tries to open the system
 * location settings screen and then dismisses. Cancel only dismisses.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.util.XLog;

/**
 * 定位失败（超时）提示框：确定打开系统定位设置，取消关闭。调用方把它设为不可取消，
 * 所以两个按钮都会关闭它。
 */
public class GetGpsExcDialog extends GPSCustomDialog {

    private Context context;

    public GetGpsExcDialog(Context context) {
        super(context, context.getString(R.string.gps_exc_message));
        this.context = context;
        setClicklistener(new ClickListenerInterface() {
            @Override
            public void doConfirm() {
                openLocationSettings();
                dismiss();
            }

            @Override
            public void doCancel() {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setConfirmText(context.getString(R.string.gps_exc_go_setting));
    }

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Without an Activity context, the settings screen needs FLAG_ACTIVITY_NEW_TASK to start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            XLog.d("GetGpsExcDialog", "no location settings: " + e.getMessage());
        }
    }
}
