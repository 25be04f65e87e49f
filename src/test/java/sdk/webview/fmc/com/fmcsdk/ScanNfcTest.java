/*
 * Robolectric tests for the QR scanner and the NFC screens, each run against a stub HTTP server
 * that is started before the test and stopped after it. QR codes are drawn with zxing into NV21
 * camera preview frames. The frames are fed to the scanner screen until it finishes, and its
 * result is then handed back to whichever screen asked for it. NFC tags come in as mock
 * foreground-dispatch intents, and ShadowNdef records any write in a static field that setUp
 * clears. The page tests call the H5 page's JavaScript interface directly and then read the last
 * javascript: URL the WebView loaded.
 */
package sdk.webview.fmc.com.fmcsdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import sdk.webview.fmc.com.fmcsdk.activity.CaptureActivity;
import sdk.webview.fmc.com.fmcsdk.activity.ConnectSettingActivity;
import sdk.webview.fmc.com.fmcsdk.activity.H5Activity;
import sdk.webview.fmc.com.fmcsdk.activity.H5ForNfcActivity;
import sdk.webview.fmc.com.fmcsdk.activity.LoginActivity;
import sdk.webview.fmc.com.fmcsdk.activity.NFCActivity;
import sdk.webview.fmc.com.fmcsdk.db.DBManager;
import sdk.webview.fmc.com.fmcsdk.db.Record;
import sdk.webview.fmc.com.fmcsdk.h5.JsInterface;
import sdk.webview.fmc.com.fmcsdk.util.nfc.ParsedNFCRecord;
import sdk.webview.fmc.com.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR scanning (camera preview frames through zxing) and NFC tag write/read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanNfcTest.ShadowNdef.class)
public class ScanNfcTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so every test talks to its own server.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The scanner opens the camera when it is created, so the permission is granted up front;
        // serverAddressByScanFillsFieldAndSavesOnOk denies it again to test the request path.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        // The field is static and so outlives a test; clearing it here keeps a write from an
        // earlier test from defeating the assertNull checks on written.
        ShadowNdef.written = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scannerDecodesPreviewFrameAndBackReturnsNothing() throws Exception {
        Intent intent = new Intent(TestSupport.app(), CaptureActivity.class).putExtra("bletooth", "0");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // The camera is a private field of the scanner, read by reflection so the test can drive
        // its preview callback.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // One preview frame is width*height*3/2 bytes in NV21; for a 640x480 preview that comes to
        // 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // a frame without a code keeps the scanner open
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // The pause and the idle give any decode work started by the blank frame time to finish
        // before the test checks that the screen is still open.
        Thread.sleep(300);
        TestSupport.idle();
        assertFalse(capture.isFinishing());
        // show keeps feeding frames of the code until the scanner finishes, so the result code and
        // intent can be read straight after it returns.
        show(capture, "EQ-1001 泵房");
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("EQ-1001 泵房", shadowOf(capture).getResultIntent().getStringExtra("scan_result"));

        // A second scanner is built from the same intent, so the back button is tested on a screen
        // that has not decoded anything.
        CaptureActivity back = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        back.findViewById(R.id.iv_back).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        // A cancelled scan leaves no result intent, so a caller gets no scan_result extra at all.
        assertNull(shadowOf(back).getResultIntent());
    }

    @Test
    public void serverAddressByScanFillsFieldAndSavesOnOk() throws Exception {
        // Denied first so the tap on the scan row has to ask for the permission rather than open
        // anything.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_changeconnect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rl_scan).performClick();
        // no camera permission yet: it is asked for and nothing opens
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Robolectric records the permission request as a started activity, and
        // getNextStartedActivity removes it from the queue; that is why the next call returns the
        // address screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        dialog.findViewById(R.id.rl_scan).performClick();
        // Once the permission is granted, the tap closes the server dialog before it starts the
        // address screen.
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(login).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("isScan", false));

        // the address screen opens the scanner at once
        ConnectSettingActivity connect = Robolectric.buildActivity(ConnectSettingActivity.class, started).setup().get();
        scan(connect, "http://10.0.0.5:8080/fmc/h5/index.html?from=qr");
        EditText address = connect.findViewById(R.id.address);
        assertEquals("http://10.0.0.5:8080", address.getText().toString());
        // The stored base address still holds the old server until the address is confirmed; the
        // scan alone changes only the field.
        assertEquals(server.baseUrl(), TestSupport.prefs().getString("base_address_url", ""));
        connect.findViewById(R.id.connect_ok).performClick();
        // Only the OK button writes the new address into base_address_url.
        assertEquals("http://10.0.0.5:8080", TestSupport.prefs().getString("base_address_url", ""));
        assertTrue(connect.isFinishing());
    }

    @Test
    public void scanAddressButtonTakesOnlyHttpAddresses() throws Exception {
        ConnectSettingActivity connect = Robolectric.buildActivity(ConnectSettingActivity.class).setup().get();
        // Without the isScan extra, opening the address screen starts no scanner.
        assertNull(shadowOf(connect).getNextStartedActivityForResult());
        EditText address = connect.findViewById(R.id.address);
        connect.findViewById(R.id.tv_scan_address).performClick();
        // Plain text that is not an HTTP address is refused with a toast, and the field keeps the
        // server URL it showed before.
        scan(connect, "EQ-1001");
        assertEquals(connect.getString(R.string.please_scan), ShadowToast.getTextOfLatestToast());
        assertEquals(server.baseUrl(), address.getText().toString());
        // a scanned address without a path is taken whole
        connect.findViewById(R.id.tv_scan_address).performClick();
        scan(connect, "https://fmc.example.com:8443");
        // The port is kept together with the https scheme.
        assertEquals("https://fmc.example.com:8443", address.getText().toString());
    }

    @Test
    public void pageScanGetsAssetCodeWithCachedDevice() throws Exception {
        // A device row cached in the local database under id EQ-1001; its json is what the page
        // gets back as assetInfo.
        Record device = new Record("device");
        device.setValue("id", "EQ-1001");
        device.setValue("json", "{\"id\":\"EQ-1001\",\"description\":\"Pump 1\"}");
        DBManager.getDBManager(TestSupport.app()).insert(device);
        H5Activity h5 = openPage();
        page(h5).openScan("onScan");
        ShadowActivity.IntentForResult started = shadowOf(h5).peekNextStartedActivityForResult();
        // The page scanner passes "1" for this extra; the plain scanner test above passes "0".
        assertEquals("1", started.intent.getStringExtra("bletooth"));
        // The id query parameter is percent-decoded, so EQ%2D1001 becomes EQ-1001, and ver is
        // dropped; that id then finds the cached device.
        scan(h5, "http://qr.example.com/asset?id=EQ%2D1001&ver=2");
        // The callback reaches the page asynchronously, so the test polls for up to 20 s until the
        // URL appears.
        TestSupport.waitFor(() -> lastUrl(h5).startsWith("javascript:onScan"), 20000);
        // The page gets one string argument of the form code?assetInfo=json, here with the cached
        // row's json.
        assertEquals("javascript:onScan('EQ-1001?assetInfo={\"id\":\"EQ-1001\",\"description\":\"Pump 1\"}')", lastUrl(h5));
        // quote and backslash reach the page as scanned
        page(h5).openScan("onScan");
        // The Java literal is O'Neil\1. It has no id parameter, so the whole text is the code, and
        // no device matches it, so assetInfo is empty.
        scan(h5, "O'Neil\\1");
        // The wait looks for "Neil" because the onScan prefix already matches the URL left by the
        // first scan.
        TestSupport.waitFor(() -> lastUrl(h5).contains("Neil"), 20000);
        // Inside the single-quoted JavaScript argument the quote becomes \' and the backslash is
        // doubled, so the page reads back exactly O'Neil\1.
        assertEquals("javascript:onScan('O\\'Neil\\\\1?assetInfo=')", lastUrl(h5));
    }

    @Test
    public void pageScannerHandsOverToNfcTag() throws Exception {
        nfcHardware(true);
        H5Activity h5 = openPage();
        page(h5).openScan("onScan");
        // The intent the page used to start the scanner, so the scanner built next carries the
        // page's extras.
        Intent scanIntent = shadowOf(h5).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
        View nfcScan = capture.findViewById(R.id.tv_nfc_scan);
        // With NFC hardware present and this intent, the scanner shows a button for reading a tag
        // instead.
        assertEquals(View.VISIBLE, nfcScan.getVisibility());
        nfcScan.performClick();
        assertTrue(capture.isFinishing());
        Intent nfcIntent = shadowOf(capture).getNextStartedActivity();
        assertTrue(nfcIntent.getBooleanExtra("scanToOpenNfc", false));
        ActivityController<H5ForNfcActivity> nfc = Robolectric.buildActivity(H5ForNfcActivity.class, nfcIntent).setup();
        // newIntent delivers the tag the way foreground dispatch would while the screen is in
        // front.
        nfc.newIntent(tagIntent(text("http://qr.example.com/asset?id=EQ-2002&ver=1"), true));
        assertTrue(nfc.get().isFinishing());
        // the device is not cached: empty asset info
        TestSupport.waitFor(() -> lastUrl(h5).startsWith("javascript:onScan"), 20000);
        // EQ-2002 comes from the tag text's id parameter, and it is answered through onScan rather
        // than an NFC callback.
        assertEquals("javascript:onScan('EQ-2002?assetInfo=')", lastUrl(h5));
    }

    @Test
    public void nfcWriteWritesScannedContentToTag() throws Exception {
        nfcHardware(true);
        ActivityController<NFCActivity> controller = Robolectric.buildActivity(NFCActivity.class).setup();
        NFCActivity nfc = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(nfc);
        // The write screen enables foreground dispatch for itself, so tags go to it while it is
        // shown.
        assertEquals(nfc, shadowOf(adapter).getEnabledActivity());
        // The no-NFC notice stays hidden while hardware exists.
        assertEquals(View.GONE, nfc.findViewById(R.id.tv_nfc_message).getVisibility());
        nfc.findViewById(R.id.iv_scan).performClick();
        // The scan button starts the scanner for a result with request code 12.
        assertEquals(12, shadowOf(nfc).peekNextStartedActivityForResult().requestCode);
        scan(nfc, "EQ-3003");
        assertEquals("EQ-3003", ((TextView) nfc.findViewById(R.id.tv_scan_content)).getText().toString());

        // The tag already holds the text "old" and is writable; the write replaces that content.
        controller.newIntent(tagIntent(text("old"), true));
        assertEquals(nfc.getString(R.string.write_success), ShadowToast.getTextOfLatestToast());
        // readTag turns the recorded message back into its text, which shows that exactly the
        // scanned content was written.
        assertEquals("EQ-3003", ParsedNFCRecord.readTag(ShadowNdef.written));
        // After a write, the label shows a fixed prefix joined to the written content by a comma.
        assertEquals("\u5199\u5165\u6210\u529f,EQ-3003", ((TextView) nfc.findViewById(R.id.tv_write)).getText().toString());
    }

    @Test
    public void nfcWriteNeedsContentWritableTagAndNfc() throws Exception {
        nfcHardware(true);
        ActivityController<NFCActivity> controller = Robolectric.buildActivity(NFCActivity.class).setup();
        // nothing scanned: the tag is left alone
        controller.newIntent(tagIntent(text("old"), true));
        // A tag that arrives before anything was scanned gets a toast, and writeNdefMessage is
        // never reached.
        assertEquals(controller.get().getString(R.string.scan_content_is_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowNdef.written);
        // an empty scan: the notice shows as a hint and is not written
        controller.get().findViewById(R.id.iv_scan).performClick();
        Intent scanned = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Feeds the screen an empty scan_result directly, without running the scanner.
        shadowOf(controller.get()).receiveResult(scanned, Activity.RESULT_OK, new Intent().putExtra("scan_result", ""));
        TextView content = controller.get().findViewById(R.id.tv_scan_content);
        // The empty-content notice goes into the hint, and the text itself stays empty.
        assertEquals(controller.get().getString(R.string.scan_content_is_empty), content.getHint().toString());
        controller.newIntent(tagIntent(text("old"), true));
        // With empty content, a writable tag is still left unwritten.
        assertNull(ShadowNdef.written);
        // a read-only tag is not written
        controller.get().findViewById(R.id.iv_scan).performClick();
        scan(controller.get(), "EQ-3003");
        // The same content offered to a read-only tag gives a write failure toast and no recorded
        // write.
        controller.newIntent(tagIntent(text("old"), false));
        assertEquals(controller.get().getString(R.string.write_failure), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowNdef.written);

        // NFC switched off: the dialog leads to the system NFC settings
        shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).setEnabled(false);
        // A new screen is built with the adapter switched off; it asks about enabling NFC as soon
        // as it is created.
        NFCActivity off = Robolectric.buildActivity(NFCActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(off.getString(R.string.want_to_nfc), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's handler may post its work, so the looper is drained before the started
        // intent is read.
        TestSupport.idle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());

        // no NFC hardware: the notice shows
        nfcHardware(false);
        // With hardware removed from both the adapter shadow and the package manager, the screen
        // shows its notice instead of working.
        NFCActivity noNfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        assertEquals(View.VISIBLE, noNfc.findViewById(R.id.tv_nfc_message).getVisibility());
    }

    @Test
    public void pageNfcReadGivesDecodedCode() throws Exception {
        nfcHardware(true);
        H5Activity h5 = openPage();
        page(h5).openNfc("onNfc");
        Intent started = shadowOf(h5).getNextStartedActivity();
        // The default of true in the lookup makes the assert prove that the extra is present and
        // set to false.
        assertFalse(started.getBooleanExtra("scanToOpenNfc", true));
        ActivityController<H5ForNfcActivity> nfc = Robolectric.buildActivity(H5ForNfcActivity.class, started).setup();
        // a tag without an NDEF message is ignored
        nfc.newIntent(tagIntent(null, true));
        // A tag intent without an NDEF message leaves the screen open and waiting for another tag.
        assertFalse(nfc.get().isFinishing());
        // The id parameter B%201%2F2 decodes to "B 1/2", and ver=3 is dropped.
        nfc.newIntent(tagIntent(text("https://qr.example.com/a?id=B%201%2F2&ver=3"), true));
        assertTrue(nfc.get().isFinishing());
        TestSupport.waitFor(() -> lastUrl(h5).startsWith("javascript:onNfc"), 20000);
        assertEquals("javascript:onNfc('B 1/2')", lastUrl(h5));
        // the version first: the text is given whole, its quote as read
        page(h5).openNfc("onNfc");
        nfc = Robolectric.buildActivity(H5ForNfcActivity.class, shadowOf(h5).getNextStartedActivity()).setup();
        nfc.newIntent(tagIntent(text("ver=3&id=B'7"), true));
        assertTrue(nfc.get().isFinishing());
        // The wait keys on "ver=3" because the first read already left an onNfc URL.
        TestSupport.waitFor(() -> lastUrl(h5).contains("ver=3"), 20000);
        // This text has no id parameter in the place the first one did, and it reaches the page
        // undecoded with only its quote escaped.
        assertEquals("javascript:onNfc('ver=3&id=B\\'7')", lastUrl(h5));
    }

    /** Runs the scanner the caller started for a result on a code of text, and hands back its result. */
    private static void scan(Activity caller, String text) throws Exception {
        // Removes the pending start from the caller's queue, so each scan consumes exactly one
        // request.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is built from the caller's own intent, so its extras shape the result just
        // as in the app.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        show(capture, text);
        // Hands the scanner's code and intent to the caller as its onActivityResult would receive
        // them.
        shadowOf(caller).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // Lets any work the caller posts while handling the result run before the test asserts.
        TestSupport.idle();
    }

    /** Holds a QR code of text before the scanner's camera: NV21 preview frames (luminance + neutral chroma) until it closes. */
    private static void show(CaptureActivity capture, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        int width = camera.getParameters().getPreviewSize().width;
        int height = camera.getParameters().getPreviewSize().height;
        // The code fills the whole preview size so it lines up pixel for pixel with the frame; the
        // UTF-8 hint lets non-ASCII text such as 泵房 encode and decode unchanged.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The first width*height bytes are the luminance plane: dark modules become 0 and
                // light ones 255, and pixel (x, y) sits at y*width+x.
                frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // The rest of the buffer is the interleaved chroma plane, where 128 means no colour, so
        // the frame is plain grey-scale.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // The frame is offered again until the scanner finishes, for up to 10 s, so a frame that
        // yields no decode does not end the helper early.
        TestSupport.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return capture.isFinishing();
        }, 10000);
    }

    /**
     * Sets both the adapter shadow and the package-manager feature, so the screen gets the same
     * answer whichever check it uses.
     */
    private static void nfcHardware(boolean exists) {
        ShadowNfcAdapter.setNfcHardwareExists(exists);
        shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, exists);
    }

    private static NdefMessage text(String text) {
        // One NDEF text record with language code "en".
        return new NdefMessage(NdefRecord.createTextRecord("en", text));
    }

    /**
     * What NFC foreground dispatch hands the screen for a tag (NfcA + NDEF, writable or read-only) holding
     * message: it matches the screen's NfcA tech list.
     */
    private static Intent tagIntent(NdefMessage message, boolean writable) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // Capacity 137 bytes, room enough for the short texts these tests write.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        // The card state is what makes the Ndef technology report the tag as writable or
        // read-only.
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The extras bundles pair with the tech list by position, so the NDEF bundle goes with the
        // second entry.
        Tag tag = Tag.createMockTag(new byte[]{4, 1, 2, 3}, new int[]{1, 6}, new Bundle[]{new Bundle(), ndef}, 1L);
        // Sent as a tech-discovered intent with the tag attached, the form foreground dispatch
        // uses for a tech-list match.
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // A null message leaves out the NDEF messages extra, giving a tag with nothing on it.
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        return intent;
    }

    /** The tag side of a write: Robolectric's connect() only sets a flag, so the real write would find no connection. */
    @Implements(Ndef.class)
    public static class ShadowNdef extends ShadowBasicTagTechnology {
        /**
         * Static, because Robolectric makes a fresh shadow for each Ndef; setUp clears it before
         * every test.
         */
        static NdefMessage written;
        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            // Fails the test if the screen writes without having called connect() first.
            assertTrue(isConnected());
            written = message;
        }
    }

    /** The H5 home page as the app opens it after login. */
    private H5Activity openPage() {
        // The page needs a signed-in user, so the stub server signs in demo before the page opens.
        TestSupport.signIn(server, "demo");
        Intent intent = new Intent(TestSupport.app(), H5Activity.class)
                .putExtra("h5_url", server.baseUrl() + "/h5/index.html?statusBarHeight=0")
                .putExtra("h5_title", "")
                .putExtra("hideH5Header", false);
        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        // Lets the page load and its start-up work run before the test calls into it.
        TestSupport.idle();
        return h5;
    }

    private static ShadowWebView web(H5Activity h5) {
        // The screen holds a Tencent X5 WebView; getView returns the Android WebView underneath,
        // whose shadow records loads and registered interfaces.
        com.tencent.smtt.sdk.WebView webView = ReflectionHelpers.getField(h5, "webView");
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    private static JsInterface page(H5Activity h5) {
        // The interface the screen registers under the name "android", called here as the page's
        // script would call it.
        return (JsInterface) web(h5).getJavascriptInterface("android");
    }

    private static String lastUrl(H5Activity h5) {
        String url = web(h5).getLastLoadedUrl();
        // Gives "" before any load, so the startsWith and contains checks in the waits cannot
        // throw.
        return url == null ? "" : url;
    }
}
