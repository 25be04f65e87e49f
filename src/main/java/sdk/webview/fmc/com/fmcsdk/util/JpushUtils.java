/*
 * Registers the device with JPush, using the current user's id as alias and a tag set built from
 * saved preferences. startPush must run first, because it sets the context, preferences and logger
 * that the later steps read. initJPush then starts or resumes the service, creates the result
 * callback and posts a MSG_SET_ALIAS message. The handler turns that message's bundle into an
 * alias and tags and calls JPushInterface.setAliasAndTags. On a 6002 timeout the callback posts a
 * new message 20 seconds later with a newly built bundle, so each timeout schedules another
 * attempt.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.HashSet;
import java.util.Set;

public class JpushUtils {
    public static final int MSG_SET_ALIAS = 3;

    private Context context;
    private FMCLog logger;

    public SharedPreferences sharedPrefs;
    StringBuffer sb_ = new StringBuffer();

    /**
     * with what will share some preferences at here.
     *
     * @param context
     */
    public void startPush(Context context) {
        this.context = context;
        // Set before initJPush runs, because getJPushBundle reads from these preferences.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        logger = FMCLog.getInstance(context);
        initJPush();
    }

    /**
     * @description Access the JPush platform.
     */
    private void initJPush() {
        //initialize JPush Service
        JPushInterface.init(context);
        //If JPush Service has been Shutdown, then start it
        if (JPushInterface.isPushStopped(context.getApplicationContext())) {
            JPushInterface.resumePush(context.getApplicationContext());
        }
        // Assigned before the first MSG_SET_ALIAS message is posted, so the handler has a callback
        // to pass to setAliasAndTags.
        callback = new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                String logs;
                switch (code) {
                    case 0:
                        logs = "Set tag and alias success";
                        logger.info("MainActivity", logs);
                        // 建议这里往 SharedPreferences 里写一个成功设置的状态。成功设置一次后，以后不必再次设置了。
                        break;
                    case 6002:
                        logs = "Failed to set alias and tags due to timeout. Try again after 20s.";
                        logger.info("MainActivity", logs);
                        // 延迟 20 秒来调用 Handler 设置别名
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, getJPushBundle()), 20 * 1000);
                        break;
                    default:
                        logs = "Failed with errorCode = " + code;
                        break;
                }
                logger.info("MainActivity", logs);
                XLog.i("-------------JPUSH CODE = " + code, context);
            }
        };
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, getJPushBundle()));
    }

    private TagAliasCallback callback;
    /**
     * Packs the user id as alias, the base address and the value stored under "buid" (placed under
     * the key "build") for the handler to read back.
     */
    private Bundle getJPushBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("alias", UserHelper.getUserId());
        XLog.i("地址" + sharedPrefs.getString("base_address_url", ""));
        bundle.putString("address", sharedPrefs.getString("base_address_url", ""));
        bundle.putString("build", sharedPrefs.getString("buid", ""));
        return bundle;
    }


    /**
     * Created with no explicit Looper, so it handles messages on the thread that constructed this
     * instance.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Bundle bundle = (Bundle) msg.obj;
                    String alias = bundle.getString("alias");
                    String address = bundle.getString("address");
                    String buid = bundle.getString("build");
                    Set<String> set = new HashSet<String>();
                    if (!TextUtils.isEmpty(address)) {
                        if (address.length() < 40) {
                            address = address.replace("/", "|").replace(":", "=");
                            set.add(address);
                        }
                    }
                    // Hyphens become underscores, so "a-b" is tagged "a_b"; other values are added
                    // unchanged.
                    if (buid.contains("-")) {
                        String buidStr = buid.replace("-", "_");
                        set.add(buidStr);
                    } else {
                        set.add(buid);
                    }
                    //调用 JPush 接口来设置别名和标签。
                    XLog.i("Set alias in handler.alias=" + alias+ "账号:" + UserHelper.getUserName() + ",tag = " + set.toString(), context);
                    JPushInterface.setAliasAndTags(context.getApplicationContext(), alias, set, callback);
                    break;
                default:
                    break;
            }
        }
    };

}
