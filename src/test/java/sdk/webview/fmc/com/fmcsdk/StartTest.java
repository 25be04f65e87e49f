/*
 * Checks the app's first screen under Robolectric. It starts the stub server, resolves the
 * package's launch intent and builds the activity that intent names. It then waits for the
 * privacy-content request and checks the seeded preferences and that the login and
 * change-connection texts are on screen. The server field is shared with tearDown, so the server
 * is stopped even when an assertion fails midway.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: Android launches the manifest's launcher activity; the login screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private StubServer server;

    @After
    public void tearDown() {
        // Null when the test failed before startServer returned, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        // Started first so base_address_url is already in the preferences when the activity is
        // built.
        server = TestSupport.startServer();
        Intent launch = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // The result arrives from another thread, so the main looper is polled for up to 20 s
        // instead of idled once.
        TestSupport.waitFor(() -> server.requests().contains("GET /sys/settings/privacyContent"), 20000);
        TestSupport.idle();
        // the start seeded the prefs from the manifest meta-data
        assertTrue(TestSupport.prefs().getBoolean("standard", false));
        assertEquals("20191021165201", TestSupport.prefs().getString("FMC_VERSION_TIME", ""));
        System.out.println("screenshot: " + TestSupport.screenshot(activity, "start").getAbsolutePath());
        List<String> texts = TestSupport.visibleTexts(activity.getWindow().getDecorView());
        System.out.println("visible texts: " + texts);
        android.widget.TextView login = activity.findViewById(R.id.login_btn);
        // Compared against the view's own text rather than a literal, so the check holds whatever
        // strings the resources give.
        assertTrue(texts.contains(login.getText().toString()));
        assertTrue(texts.contains(((android.widget.TextView) activity.findViewById(R.id.login_changeconnect)).getText().toString()));
    }
}
