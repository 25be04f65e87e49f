/*
 * Robolectric tests, with native graphics and a fixed 360x640dp xhdpi screen, for the settings
 * screen and the screens it opens: sound pickers, notification guide, feedback, about and log
 * upload. Each test runs against a stub server started before it and stopped after it.
 * openSettings signs in and then waits until the new screen has asked the server for permissions
 * and the language list. Outcomes are read from shared preferences, the stub server's stored
 * state, toasts, dialogs and the queue of started activities. Ringtones answers MediaStore queries
 * so the sound picker has a system ringtone to list.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sdk.webview.fmc.com.fmcsdk.activity.AboutActivity;
import sdk.webview.fmc.com.fmcsdk.activity.FeedBackActivity;
import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.NotifySettingActivity;
import sdk.webview.fmc.com.fmcsdk.activity.SettingActivity;
import sdk.webview.fmc.com.fmcsdk.activity.SoundSettingAcitivity;
import sdk.webview.fmc.com.fmcsdk.activity.UploadLogActivity;
import sdk.webview.fmc.com.fmcsdk.bean.CacheDeviceResultShowDialog;
import sdk.webview.fmc.com.fmcsdk.bean.DDTypeBean;
import sdk.webview.fmc.com.fmcsdk.bean.User;
import sdk.webview.fmc.com.fmcsdk.fragment.HuaweiFragment;
import sdk.webview.fmc.com.fmcsdk.util.FMCLog;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsEvent;
import sdk.webview.fmc.com.fmcsdk.view.GetGpsExcDialog;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the screens it opens: switches, language, offline row, cache, sounds, guide, feedback, about, logs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /**
     * Started in setUp and stopped in tearDown, one per test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SettingActivity openSettings(String loginId) {
        TestSupport.signIn(server, loginId);
        // Only requests made after this count is taken are checked, so calls made during sign-in
        // cannot satisfy the wait.
        final int before = server.requests().size();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Waits up to 5 s until both the permission request and the language-dictionary request
        // have been sent by the new screen.
        TestSupport.waitFor(() -> server.requests().subList(before, server.requests().size())
                .containsAll(Arrays.asList("GET /uc/user/getPermissions", "GET /sys/dict/lang")), 5000);
        // Lets the screen apply the answers before the caller reads its views.
        TestSupport.idle();
        return a;
    }

    private static Intent nextStarted() {
        // Removes and returns the next activity started anywhere in the app, or null if none was
        // started.
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesPersistAcrossReopen() {
        TestSupport.signIn(server, "demo");
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        // Each of the four switches is tapped once; they pair by position with the preference keys
        // below, so open_uplaod_log stores open_start_mode.
        for (int id : new int[]{R.id.more_sound, R.id.more_vibrate, R.id.more_wifi_up, R.id.open_uplaod_log}) {
            c.get().findViewById(id).performClick();
        }
        // A single tap from the off state stores true under each key.
        for (String k : new String[]{"sound", "vibrate", "wifi_up", "open_start_mode"}) {
            assertTrue(k, TestSupport.prefs().getBoolean(k, false));
        }
        // The screen is fully destroyed, so the reopened one has to read its state back from
        // preferences.
        c.pause().stop().destroy();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // shown as left (on): a tap now turns it off
        again.findViewById(R.id.more_sound).performClick();
        // A second tap on this reopened switch also turns it off.
        again.findViewById(R.id.open_uplaod_log).performClick();
        assertFalse(TestSupport.prefs().getBoolean("sound", true));
        assertFalse(TestSupport.prefs().getBoolean("open_start_mode", true));
        // Vibrate was not tapped again and keeps its stored true, which shows the reopen read the
        // saved values.
        assertTrue(TestSupport.prefs().getBoolean("vibrate", false));
    }

    private static ListView pickLanguage(SettingActivity a) {
        // The language row opens a dialog; the list is the ListView inside the most recently shown
        // dialog.
        a.findViewById(R.id.setting_switch_language_ll).performClick();
        TestSupport.idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.listview);
    }

    @Test
    @Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
    public void languageChangeEndToEnd() {
        SettingActivity a = openSettings("demo");
        // The three language entries from the dictionary request are cached in preferences.
        assertEquals(3, PreferencesHelper.getData(DDTypeBean.class).getRecords().size());
        assertEquals("简体中文", text(a, R.id.tv_lang_hint));
        ListView list = pickLanguage(a);
        assertEquals("[简体中文, English, 繁體中文]", TestSupport.visibleTexts(list).toString());
        // Row 1 is English in the order checked just above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The switch completes asynchronously; lang holds the row index, here 1.
        TestSupport.waitFor(() -> TestSupport.prefs().getInt("lang", 0) == 1, 20000);
        // The new language is saved on the server's user record as well as locally.
        assertEquals("EN-US", server.user("demo").get("defaultLang").getAsString());
        assertEquals("EN-US", TestSupport.prefs().getString("lang_code", ""));
        // After a successful switch the H5 home is started again with the usual statusBarHeight=0
        // URL.
        Intent home = nextStarted();
        assertEquals(H5Activity.class.getName(), home.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/h5/index.html?statusBarHeight=0", home.getStringExtra("h5_url"));
        // a native screen now speaks English (the device is Chinese): layout labels and code-set texts
        SettingActivity en = openSettings("demo");
        // Every text visible in the reopened screen's window is collected, so layout labels and
        // dictionary names are checked together.
        List<String> texts = TestSupport.visibleTexts(en.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("Settings", "Language", "English", "Default", "Feedback")));

        // refused (stale token): network_error, nothing switched
        User u = UserHelper.getSavedUser();
        u.getRecord().setAccessToken("stale");
        // A stale access token is saved, so the server refuses the next change.
        UserHelper.saveUser(u);
        list = pickLanguage(en);
        // Picks row 2, the third language.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The refusal shows up only as a network_error toast, so the test waits for it.
        TestSupport.waitFor(() -> en.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The stored index stays 1, the server keeps EN-US and no home screen is started.
        assertEquals(1, TestSupport.prefs().getInt("lang", 0));
        assertEquals("EN-US", server.user("demo").get("defaultLang").getAsString());
        assertNull(nextStarted());
    }

    @Test
    public void offlineRowOnlyWithPermission() {
        SettingActivity demo = openSettings("demo");
        // demo holds the offline permission, and the row appears once the permission answer has
        // been applied.
        TestSupport.waitFor(() -> demo.findViewById(R.id.rl_download_offline).getVisibility() == View.VISIBLE, 5000);
        SettingActivity tom = openSettings("tom");
        // openSettings has already waited for tom's permission request, so the hidden row reflects
        // that answer.
        assertEquals(View.GONE, tom.findViewById(R.id.rl_download_offline).getVisibility());
    }

    @Test
    public void clearCacheEmptiesFoldersAndTellsThePage() throws Exception {
        // 3000 bytes in a subfolder of the internal cache and 2000 in the external cache.
        write(new File(TestSupport.app().getCacheDir(), "a/b.bin"), 3000);
        write(new File(TestSupport.app().getExternalCacheDir(), "c.bin"), 2000);
        SettingActivity a = openSettings("demo");
        // The two caches together hold 5000 bytes, and 5000 / 1024 ≈ 4.88, shown as "4.9KB".
        assertEquals("4.9KB", text(a, R.id.tv_data));
        a.findViewById(R.id.rl_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Clearing runs asynchronously, so the test waits for the success toast.
        TestSupport.waitFor(() -> a.getString(R.string.clean_success).equals(ShadowToast.getTextOfLatestToast()), 20000);
        // After clearing, the size label reads "0K".
        assertEquals("0K", text(a, R.id.tv_data));
        // The subfolder a is removed as well, not just emptied.
        assertEquals(0, TestSupport.app().getCacheDir().list().length);
        assertEquals(0, TestSupport.app().getExternalCacheDir().list().length);
        // the H5 home reopens; its page is told once
        Intent home = nextStarted();
        assertEquals(H5Activity.class.getName(), home.getComponent().getClassName());
        // Clearing reopens the H5 home, and the test builds it from that intent.
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, home).setup().get();
        // The X5 WebView is the first child of the web frame layout; its Android view carries the
        // shadow.
        android.webkit.WebView web = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView)
                ((android.view.ViewGroup) h5.findViewById(R.id.web_framlayout)).getChildAt(0)).getView();
        ShadowWebView shadow = shadowOf(web);
        // A finished page load makes the screen call the page's clearCacheForApp once.
        shadow.getWebViewClient().onPageFinished(web, web.getUrl());
        TestSupport.idle();
        assertEquals("javascript:clearCacheForApp()", shadow.getLastLoadedUrl());
        web.loadUrl(server.baseUrl() + "/h5/next.html");
        // On the next finished load the last URL stays next.html, so the clear notice was not sent
        // a second time.
        shadow.getWebViewClient().onPageFinished(web, web.getUrl());
        TestSupport.idle();
        assertEquals(server.baseUrl() + "/h5/next.html", shadow.getLastLoadedUrl());
    }

    @Test
    public void leftScreenGetsNoMoreWork() throws Exception {
        // IS_GPS is turned on in the server settings and saved locally, so GPS events have a
        // handler to reach.
        server.settings().addProperty("IS_GPS", "1");
        TestSupport.saveSettings(server);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected instead of ending the run; the old handler is
        // put back once the wait is over.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        TestSupport.signIn(server, "demo");
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        // cache clear confirmed, then the screen is left within its second
        c.get().findViewById(R.id.rl_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The screen is destroyed right after the clear is confirmed, while the clear may still be
        // in progress.
        c.pause().stop().destroy();
        // Long enough for delayed work from the clear to run after the screen is gone.
        Thread.sleep(3000);
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertEquals("[]", crashes.toString());
        // later bus events reach nothing of the closed screen
        RxBus.getDefault().send(new CacheDeviceResultShowDialog());
        // No log under the RxBusSubscriber tag means the bus event reached no subscriber left by
        // the destroyed screen.
        assertTrue(ShadowLog.getLogsForTag("RxBusSubscriber").isEmpty());
        RxBus.getDefault().send(new GetGpsEvent());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // Fails if a GPS dialog opened on the destroyed settings screen; the dialog's context
            // wraps the activity it was shown from.
            assertFalse(d instanceof GetGpsExcDialog && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == c.get());
        }
    }

    /**
     * Writes n zero bytes, creating any missing parent folders first.
     */
    private static void write(File f, int n) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[n]);
        out.close();
    }

    /** The system ringtone list (MediaStore) as a device would answer it: one internal ringtone. */
    public static class Ringtones extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor returns exactly the columns that were asked for.
            MatrixCursor c = new MatrixCursor(projection);
            // Only internal-storage URIs return the one row; external queries return an empty
            // cursor.
            if (uri.toString().contains("internal")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // The _id column gets 7 and every other column "Bell", so the ringtone's URI
                    // ends in /internal/audio/media/7.
                    row[i] = "_id".equals(projection[i]) ? (Object) 7 : "Bell";
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void soundPickPreviewAndConfirm() {
        Robolectric.setupContentProvider(Ringtones.class, "media");
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports 800 ms of audio and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // Players are kept in creation order, so index 0 is the first screen's player and index 1
        // the recreated screen's.
        ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer sp) -> {
            sp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
            players.add(sp);
        });
        SettingActivity a = openSettings("demo");
        a.findViewById(R.id.rl_new_task_sound).performClick();
        Intent pick = nextStarted();
        assertEquals("new", pick.getStringExtra("type"));
        ActivityController<SoundSettingAcitivity> sc = Robolectric.buildActivity(SoundSettingAcitivity.class, pick).setup();
        SoundSettingAcitivity s = sc.get();
        ImageView defaultMark = s.findViewById(R.id.sound_item_select_imageview);
        // the default row: the bundled sound, previewed and marked
        s.findViewById(R.id.sound_item_rl).performClick();
        // The default row plays the bundled newtask sound through an android.resource URI.
        String bundled = "android.resource://" + a.getPackageName() + "/" + R.raw.newtask;
        assertEquals(DataSource.toDataSource(s, Uri.parse(bundled)), players.get(0).getDataSource());
        // The default row's mark is drawn from item_selected while it is the pick.
        assertEquals(R.mipmap.item_selected, shadowOf(defaultMark.getDrawable()).getCreatedFromResId());
        // a system ringtone: listed, previewed (started once prepared) and marked instead
        ListView list = s.findViewById(R.id.sound_ringtone_listview);
        assertEquals("[Bell]", TestSupport.visibleTexts(list).toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.idle();
        Uri bell = Uri.parse("content://media/internal/audio/media/7");
        // The same first player is loaded with the ringtone, so previews reuse one player.
        assertEquals(DataSource.toDataSource(s, bell), players.get(0).getDataSource());
        // Preparation is finished by hand here; playback starts only from the prepared callback.
        players.get(0).invokePreparedListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Picking the ringtone switches the default row's mark back to item_normal.
        assertEquals(R.mipmap.item_normal, shadowOf(defaultMark.getDrawable()).getCreatedFromResId());
        ImageView rowMark = list.getChildAt(0).findViewById(R.id.sound_item_select_imageview);
        assertEquals(R.mipmap.item_selected, shadowOf(rowMark.getDrawable()).getCreatedFromResId());
        // turned before confirming: the pick stays and plays on
        s = sc.recreate().get();
        // The recreated screen makes a new player that still holds the ringtone picked before.
        assertEquals(DataSource.toDataSource(s, bell), players.get(1).getDataSource());
        s.findViewById(R.id.sound_sure_button).performClick();
        assertTrue(s.isFinishing());
        // Confirming saves the ringtone's URI and name under the new type's keys.
        assertEquals(bell.toString(), TestSupport.prefs().getString("sound_new_url", ""));
        assertEquals("Bell", TestSupport.prefs().getString("sound_new_name", ""));
        // The picker's result goes back to settings, which updates the row's label.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("Bell", text(a, R.id.tv_new_sound));
    }

    @Test
    public void defaultSoundsFollowTheLanguage() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // Language 2 is set, with a default name stored in English.
        TestSupport.prefs().edit().putInt("lang", 2).putString("sound_new_name", "Default").commit();
        SettingActivity a = openSettings("demo");
        // a default named in another language shows as this language's default
        assertEquals("默認", text(a, R.id.tv_new_sound));
        assertEquals("繁體中文", text(a, R.id.tv_lang_hint));
        // Each row gives the row id, the type extra the picker gets and the bundled resource
        // expected as its default; the grab default is the _cht resource here.
        Object[][] rows = {{R.id.rl_grab_task_sound, "grab", R.raw.newgrab_cht}, {R.id.rl_message_notice_sound, "message", R.raw.msgnotify}};
        for (Object[] r : rows) {
            a.findViewById((Integer) r[0]).performClick();
            Intent pick = nextStarted();
            assertEquals(r[1], pick.getStringExtra("type"));
            SoundSettingAcitivity s = Robolectric.buildActivity(SoundSettingAcitivity.class, pick).setup().get();
            s.findViewById(R.id.sound_item_rl).performClick();
            s.findViewById(R.id.sound_sure_button).performClick();
            // The preference key is built from the type, such as sound_grab_url.
            assertEquals("android.resource://" + s.getPackageName() + "/" + r[2], TestSupport.prefs().getString("sound_" + r[1] + "_url", ""));
        }
        // Confirming a default stores the current language's default name, not the English one.
        assertEquals("默認", TestSupport.prefs().getString("sound_grab_name", ""));
    }

    @Test
    public void notifyGuideTabsAndSwipe() {
        NotifySettingActivity a = Robolectric.buildActivity(NotifySettingActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.vpager);
        // Two guide pages, the first of them a HuaweiFragment.
        assertEquals(2, pager.getAdapter().getCount());
        android.support.v4.app.Fragment first = a.getSupportFragmentManager().getFragments().get(0);
        assertTrue(first instanceof HuaweiFragment);
        // A width above zero shows the page's image view was laid out, which the native graphics
        // mode allows.
        assertTrue(first.getView().findViewById(R.id.iv_gif).getWidth() > 0);
        a.findViewById(R.id.tv_xiaomi).performClick();
        TestSupport.idle();
        assertEquals(1, pager.getCurrentItem());
        // Each tab has its own indicator view; only the current page's one is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.view_1).getVisibility());
        assertTrue(a.findViewById(R.id.tv_xiaomi).isSelected());
        // swipe back to the first page: the indicator follows
        pager.beginFakeDrag();
        // Dragging right by 80% of the width moves back to the previous page.
        pager.fakeDragBy(pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        TestSupport.idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.view_2).getVisibility());
        assertTrue(a.findViewById(R.id.tv_huawei).isSelected());
        // The settings button opens the system settings screen.
        a.findViewById(R.id.tv_setting).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void feedbackEmptyThenStored() {
        TestSupport.signIn(server, "demo");
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // An empty submit only shows a toast asking for text.
        a.findViewById(R.id.submit).performClick();
        assertEquals(a.getString(R.string.input_feed_back), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.text)).setText("门禁坏了");
        a.findViewById(R.id.submit).performClick();
        // The screen closes after the server has taken the feedback, so the test waits for it.
        TestSupport.waitFor(() -> a.isFinishing(), 20000);
        assertEquals("门禁坏了", server.feedback().get(0).get("content").getAsString());
        // The server stores the signed-in user's login id with the content.
        assertEquals("demo", server.feedback().get(0).get("loginId").getAsString());
        assertEquals(a.getString(R.string.submit_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionAndImage() {
        // the about image as sign-in downloads it
        ImageUtils.downloadImage(TestSupport.app(), server.baseUrl() + "/files/about.png", "about_AboutBG", TestSupport.prefs());
        // The wait ends once the downloaded image is saved under AboutBG in preferences.
        TestSupport.waitFor(() -> TestSupport.prefs().contains("AboutBG"), 20000);
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Version name and build number in the format the device language gives.
        assertEquals("版本 1.0 (20191021165201)", text(a, R.id.about_version));
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_about)).getDrawable();
        // The about image is the 8-pixel-wide picture the stub server serves.
        assertEquals(8, d.getBitmap().getWidth());
    }

    @Test
    public void logFilesListedUploadedAndRemoved() throws Exception {
        TestSupport.signIn(server, "demo");
        // Three writes: two go to the day's main log and one to the day's H5 log.
        XLog.i("hello log", TestSupport.app());
        FMCLog.getInstance(TestSupport.app()).info("Tag", "second line");
        XLog.H5Log("e", "page log", TestSupport.app());
        File dir = new File(Environment.getExternalStorageDirectory(), "fmc/fmsdk/log");
        // Log files are named after the current day, formatted as yyyyMMdd.
        String day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
        assertEquals(new java.util.HashSet<>(Arrays.asList(day + ".log", day + "_h5.log")),
                new java.util.HashSet<>(Arrays.asList(dir.list())));
        // A file without the day-based name; it is not among the rows the upload screen lists.
        write(new File(dir, "notes.log"), 10);
        UploadLogActivity a = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // Only the two dated log files are listed.
        assertEquals(2, list.getAdapter().getCount());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cb)).performClick();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.cb)).performClick();
        // Uploads the two checked files.
        a.findViewById(R.id.floating).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0, 20000);
        assertEquals(a.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        // Uploaded files are deleted, so only notes.log is left in the folder.
        assertEquals(Arrays.asList("notes.log"), Arrays.asList(dir.list()));
        java.util.Map<String, String> stored = new java.util.HashMap<>();
        for (StubServer.StoredFile f : server.files().values()) {
            // Every stored file was sent as an uploadLog upload.
            assertEquals("uploadLog", f.kind);
            stored.put(f.fileName, new String(f.bytes));
        }
        // Each log line carries a level letter and a tag, such as I/FMC for XLog.i and E/H5 for
        // the page log.
        assertTrue(stored.get(day + ".log").contains("I/FMC: hello log"));
        assertTrue(stored.get(day + ".log").contains("I/Tag: second line"));
        assertTrue(stored.get(day + "_h5.log").contains("E/H5: page log"));
        // answers in list order, each with its file and first index: each removes its own row
        write(new File(dir, "1.log"), 1);
        write(new File(dir, "2.log"), 1);
        // A new upload screen lists the files written since.
        UploadLogActivity b = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        android.widget.Adapter rows = ((ListView) b.findViewById(R.id.listview)).getAdapter();
        // n is read once. Each call passes the file of the current first row together with the
        // loop index, so from the second call on the index no longer points at that row's
        // position; a final count of zero shows each answer still removed its row.
        for (int i = 0, n = rows.getCount(); i < n; i++) {
            b.uploadLogSuccess(new File(dir, (String) ((java.util.Map) rows.getItem(0)).get("filename")), i);
        }
        assertEquals(0, rows.getCount());
    }
}
