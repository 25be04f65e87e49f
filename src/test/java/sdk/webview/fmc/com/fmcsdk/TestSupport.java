/*
 * Helpers the Robolectric tests share. startServer starts the stub server and writes its base URL
 * into the default shared preferences. signIn and saveSettings save a user and system settings
 * built from the server's own records, wrapped in the response shape the app's beans are read
 * from. waitFor and idle drive the paused main looper so work posted from other threads gets run,
 * while screenshot and visibleTexts read what a window shows.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sdk.webview.fmc.com.fmcsdk.bean.User;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;
import sdk.webview.fmc.com.fmcsdk.util.UserHelper;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared test plumbing: the stub server on an ephemeral port, a signed-in user, looper polling, screenshots. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Starts the stub server and points base_address_url at it. */
    public static StubServer startServer() {
        // Port 0 lets the system choose, so the address actually used is read back through
        // baseUrl().
        StubServer server = StubServer.start(0);
        // commit writes synchronously, so the value is stored before the caller goes on to build
        // an activity.
        prefs().edit().putString("base_address_url", server.baseUrl()).commit();
        return server;
    }

    /** Saves a signed-in user as LoginPresenter does (token from the server, password kept). */
    public static User signIn(StubServer server, String loginId) {
        // the user as /uc/user/getUserInfo gives it, with the token and password LoginPresenter adds
        com.google.gson.JsonObject record = server.user(loginId).deepCopy();
        // Putting the record under a "record" key gives the JSON shape User maps from, so Gson
        // fills user.getRecord().
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.add("record", record);
        User user = new com.google.gson.Gson().fromJson(body, User.class);
        // The token is issued by the server for this login, so it is one the server itself handed
        // out.
        user.getRecord().setAccessToken(server.issueToken(loginId));
        user.getRecord().setPassword(record.get("password").getAsString());
        UserHelper.saveUser(user);
        return user;
    }

    /** Saves the system settings as LoginPresenter does from /uc/mobile/sett. */
    public static void saveSettings(StubServer server) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        // Same wrapping as signIn: the settings record under "record" so Gson maps it to
        // SystemSetting.
        body.add("record", server.settings().deepCopy());
        PreferencesHelper.saveData(new com.google.gson.Gson().fromJson(body, sdk.webview.fmc.com.fmcsdk.bean.SystemSetting.class));
    }

    /** Runs the main looper until the condition holds (network results arrive from io threads). */
    public static void waitFor(Callable<Boolean> condition, long millis) {
        // Deadline in wall-clock time, since the paused looper's clock only moves when the test
        // advances it.
        long end = System.currentTimeMillis() + millis;
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        try {
            // The condition is checked before each poll, so one that already holds returns without
            // running the looper.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in " + millis + " ms");
                }
                // poll waits up to 50 ms for a message posted from another thread, and idle then
                // runs what is due; when nothing arrives, a 20000 ms limit means about 400 rounds
                // before the AssertionError.
                looper.poll(50);
                looper.idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into target/screenshots/<name>.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and createBitmap needs positive dimensions, so
        // 720x1280 is used then.
        int w = root.getWidth() > 0 ? root.getWidth() : 720;
        int h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the test run's working directory.
        File file = new File("target/screenshots/" + name + ".png");
        // mkdirs' result is ignored, so an already existing directory is fine.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The texts of the visible TextViews (and hints of empty fields) under a view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text falls back to the hint; an empty text with a null or empty hint adds
            // nothing.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so texts come out depth-first in child order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void clearSavedData() {
        PreferencesHelper.remove(User.class);
    }
}
