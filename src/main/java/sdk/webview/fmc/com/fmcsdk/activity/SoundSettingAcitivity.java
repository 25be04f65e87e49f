/*
 * Lets the user pick the sound for one of three kinds, chosen by the "type" extra: "new", "grab",
 * or anything else for the message sound. It reads the saved URI and name from that kind's
 * sharedPrefs keys, lists the device ringtones from RingtoneManager, and previews a choice through
 * one shared MediaPlayer. Tapping a list row or the default row updates curUrl and musicName, and
 * the confirm button writes them back under the same keys and returns the name as the activity
 * result. curUrl decides both the default row's check image and each list row's check image, so
 * every change is followed by notifyDataSetChanged. The preview pauses in onPause and during phone
 * calls, and the call listener and player are released in onDestroy.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tendcloud.dot.DotOnItemClickListener;
import com.tendcloud.dot.DotOnclickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.CommonAdapter;
import sdk.webview.fmc.com.fmcsdk.base.ViewHolder;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.view.FrameStyleColorButton;

/**
 * 声音设置界面.
 */
public class SoundSettingAcitivity extends BaseActivity implements View.OnClickListener {
    int _talking_data_codeless_plugin_modified;
    /**
     * 标题栏.
     */
    TitleBar titlebar;
    /**
     * 当前使用的铃声.
     */
    private String curUrl = "";
    /**
     * Display name saved and returned together with curUrl; it falls back to the default sound
     * string when nothing was saved.
     */
    private String musicName;
    /**
     * Created lazily by startPlay, shared by all previews, and set back to null by destoyPlay.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Position recorded by pausePlay; -1 means nothing was paused, and rePlay then does nothing.
     */
    private int curPosition = -1;
    private PhoneListener phoneListener;

    /**
     * 已选中view.
     */
    ImageView soundItemSelectImageview;
    /**
     * 铃声列表.
     */
    ListView soundRingtoneListview;
    /**
     * 默认铃声.
     */
    LinearLayout soundItemRl;
    /**
     * 确认按钮.
     */
    FrameStyleColorButton soundSureButton;
    /**
     * 铃声列表适配器.
     */
    private RingListAdapter adapter;
    /**
     * Raw "type" extra, compared ignoring case; null or any value other than "new" or "grab"
     * selects the message sound keys, both here and in onClick.
     */
    private String type;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sound_setting_acitivity;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        soundItemSelectImageview = (ImageView) findViewById(R.id.sound_item_select_imageview);
        soundRingtoneListview = (ListView) findViewById(R.id.sound_ringtone_listview);
        soundItemRl = (LinearLayout) findViewById(R.id.sound_item_rl);
        soundItemRl.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        soundSureButton = (FrameStyleColorButton) findViewById(R.id.sound_sure_button);
        soundSureButton.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));

        type = getIntent().getStringExtra("type");
        if ("new".equalsIgnoreCase(type)) {
            titlebar.setTitle(getString(R.string.sound_setting_new));
            curUrl = sharedPrefs.getString("sound_new_url", "");
            musicName = sharedPrefs.getString("sound_new_name", getString(R.string.sound_default));
        } else if ("grab".equalsIgnoreCase(type)) {
            titlebar.setTitle(getString(R.string.sound_setting_grab));
            curUrl = sharedPrefs.getString("sound_grab_url", "");
            musicName = sharedPrefs.getString("sound_grab_name", getString(R.string.sound_default));
        } else {
            titlebar.setTitle(getString(R.string.sound_setting_message));
            curUrl = sharedPrefs.getString("sound_message_url", "");
            musicName = sharedPrefs.getString("sound_message_name", getString(R.string.sound_default));
        }
        // 重建时恢复未确认的选择（在读取已保存的铃声之后）
        if (savedInstanceState != null) {
            // Restored values override the ones just read from prefs, so a selection not yet
            // confirmed survives recreation; each key falls back if onSaveInstanceState did not
            // store it.
            curPosition = savedInstanceState.getInt("curposition", -1);
            curUrl = savedInstanceState.getString("cururl", "");
            musicName = savedInstanceState.getString("musicname", musicName);
        }

        // The default row is checked when curUrl is empty or an android.resource URI, which is the
        // form onClick builds for the bundled sounds; any other URI, such as one picked from the
        // ringtone list, unchecks it.
        if (!TextUtils.isEmpty(curUrl) && !curUrl.startsWith("android.resource")) {
            soundItemSelectImageview.setImageResource(R.mipmap.item_normal);
        } else {
            soundItemSelectImageview.setImageResource(R.mipmap.item_selected);
        }

        // The adapter reads curUrl each time a row is bound, so it must be set before this point.
        adapter = new RingListAdapter(context, getRingList(), R.layout.sound_item);
        soundRingtoneListview.setAdapter(adapter);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneListener = new PhoneListener();
        // Call-state events go to PhoneListener, which pauses and resumes the preview around
        // calls.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        soundRingtoneListview.setOnItemClickListener(DotOnItemClickListener.getDotOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Record record = (Record) parent.getItemAtPosition(position);
                curUrl = record.getString("uri");
                musicName = record.getString("title");
                startPlay(curUrl, -1);
                // Choosing a ringtone clears the default row's check, and the refresh re-runs
                // convert so only the row whose uri matches the new curUrl shows as selected.
                soundItemSelectImageview.setImageResource(R.mipmap.item_normal);
                adapter.notifyDataSetChanged();
            }
        }));

    }

    /**
     * Binds each Record's title and shows the selected image on the row whose uri equals curUrl.
     */
    public class RingListAdapter extends CommonAdapter<Record> {

        public RingListAdapter(Context context, List<Record> datas, int layoutId) {
            super(context, datas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, Record record, int position) {
            TextView title_tv = (TextView) holder.getView(R.id.sound_item_name_textview);
            title_tv.setText(record.getString("title"));
            ImageView select_iv = (ImageView) holder.getView(R.id.sound_item_select_imageview);
            // The match ignores case, so an empty curUrl matches no row that has a non-empty uri.
            if (record.getString("uri").equalsIgnoreCase(curUrl)) {
                select_iv.setImageResource(R.mipmap.item_selected);
            } else {
                select_iv.setImageResource(R.mipmap.item_normal);
            }
        }
    }

    /**
     * Builds one Record per TYPE_RINGTONE entry with its title and its URI as a string. Any
     * exception stops the loop and returns the rows read so far, possibly none, and the cursor is
     * closed in every case.
     */
    public List<Record> getRingList() {
        List<Record> list = new ArrayList<>();
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = null;
        try {
            cursor = manager.getCursor();
            while (cursor.moveToNext()) {
                Record record = new Record(null);
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // getRingtoneUri takes the cursor's current position, so it must be called while
                // the cursor is still on this row.
                String uri = manager.getRingtoneUri(cursor.getPosition()).toString();
                record.setValue("title", title);
                record.setValue("uri", uri);
                list.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("SoundSettingActivity", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Parses the string and delegates; a position of -1 means no seek.
     */
    private void startPlay(String url, int position) {
        final Uri uri = Uri.parse(url);
        startPlay(uri, position);
    }

    /**
     * Reuses the single player for each preview. An IOException from setting the source or
     * preparing is logged and the method returns.
     */
    private void startPlay(Uri uri, int position) {
        if (uri == null) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            // reset returns the player to its idle state so that a new data source can be set on a
            // player that already had one.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            // seekTo 只能在 prepare 之后
            if (position != -1) {
                mediaPlayer.seekTo(position);
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            logger.warn("SoundSettingActivity", e);
        }
    }

    /**
     * Acts only while playing, saving the position so rePlay or a recreated activity can pick it
     * up; pausing at 3.2 seconds, for example, stores 3200.
     */
    private void pausePlay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            curPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
    }

    /**
     * Needs both a recorded position and a URL. A live player is resumed in place, and startPlay
     * with the saved position is used only when the player has been released.
     */
    private void rePlay() {
        if (curPosition != -1 && !TextUtils.isEmpty(curUrl)) {
            if (mediaPlayer == null) {
                startPlay(curUrl, curPosition);
            } else {
                mediaPlayer.start();
            }
        }
    }

    /**
     * Unregisters the call listener with LISTEN_NONE and stops and releases the player; nulling
     * both makes a second call do nothing.
     */
    private void destoyPlay() {
        if (phoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 电话状态监听器.
     */
    public class PhoneListener extends PhoneStateListener {
        /**
         * Ringing or off-hook pauses the preview; a return to idle resumes it through rePlay,
         * which does nothing when no position was recorded.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    pausePlay();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    rePlay();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sound_sure_button) {
            // Each kind writes the same pair of keys that init reads for it.
            if ("new".equalsIgnoreCase(type)) {
                sharedPrefs.edit().putString("sound_new_url", curUrl).apply();
                sharedPrefs.edit().putString("sound_new_name", musicName).apply();
            } else if ("grab".equalsIgnoreCase(type)) {
                sharedPrefs.edit().putString("sound_grab_url", curUrl).apply();
                sharedPrefs.edit().putString("sound_grab_name", musicName).apply();
            } else {//msg
                sharedPrefs.edit().putString("sound_message_url", curUrl).apply();
                sharedPrefs.edit().putString("sound_message_name", musicName).apply();
            }

            Intent intent = new Intent();
            intent.putExtra("name", musicName);
            // The result carries only the display name; the URL is passed on only through
            // sharedPrefs.
            setResult(RESULT_OK, intent);
            finish();

        } else if (v.getId() == R.id.sound_item_rl) {
            // A stored "lang" of 2 selects the _cht variants for grab and new; the message sound
            // has a single variant.
            int language = sharedPrefs.getInt("lang", 0);
            if ("grab".equalsIgnoreCase(type)) {
                if (language == 2) {
                    curUrl = "android.resource://" + context.getPackageName() + "/" + R.raw.newgrab_cht;
                } else {
                    curUrl = "android.resource://" + context.getPackageName() + "/" + R.raw.newgrab;
                }
            } else if ("new".equalsIgnoreCase(type)) {
                if (language == 2) {
                    curUrl = "android.resource://" + context.getPackageName() + "/" + R.raw.newtask_cht;
                } else {
                    curUrl = "android.resource://" + context.getPackageName() + "/" + R.raw.newtask;
                }
            } else {//msg
                curUrl = "android.resource://" + context.getPackageName() + "/" + R.raw.msgnotify;
            }
            musicName = getString(R.string.sound_default);
            startPlay(Uri.parse(curUrl), -1);
            soundItemSelectImageview.setImageResource(R.mipmap.item_selected);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only values that were set are stored, and init's fallbacks cover the missing keys.
        if (curPosition != -1) {
            outState.putInt("curposition", curPosition);
        }
        if (!TextUtils.isEmpty(curUrl)) {
            outState.putString("cururl", curUrl);
            outState.putString("musicname", musicName);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Continues a preview that onPause paused, using the position saved by pausePlay.
        rePlay();
    }

    @Override
    protected void onDestroy() {
        // Player and call listener are released before the base class tears the activity down.
        destoyPlay();
        super.onDestroy();
    }

    @Override
    protected BasePresenter createPresenter() {
        // This screen uses no presenter.
        return null;
    }
}
