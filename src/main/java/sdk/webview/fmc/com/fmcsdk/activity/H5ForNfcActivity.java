/*
 * Waits for an NFC tag while the screen is in the foreground and passes its content to the rest of
 * the app over RxBus. setNFCAdapter builds the pending intent, filter and tech list for foreground
 * dispatch, then checks whether NFC exists and is switched on. onResume enables that dispatch and
 * onPause disables it. A read tag arrives in onNewIntent. It extracts the value between "id=" and
 * "&ver=" when both are present and URL-decodes it. It then posts an NFCResult carrying the
 * launching intent's scanToOpenNfc flag and closes the screen.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.TextView;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.bean.NFCResult;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.util.URLEncodeUtils;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.util.nfc.ParsedNFCRecord;
import sdk.webview.fmc.com.fmcsdk.util.retrofit2.subscriber.RxBus;
import sdk.webview.fmc.com.fmcsdk.view.GifView;

public class H5ForNfcActivity extends BaseActivity {
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;

    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    public static final String SCAN_RESULT = "scan_result";

    TitleBar titlebar;
    TextView tvFlag;
    private boolean scanToOpenNfc;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_h5_for_nfc;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        tvFlag = (TextView) findViewById(R.id.tv_flag);
        GifView gifImageView = (GifView) findViewById(R.id.iv_gif);
        gifImageView.setGifResource(R.drawable.nfc);

        titlebar.setTitle(getString(R.string.nfc_scan));
        scanToOpenNfc = getIntent().getBooleanExtra("scanToOpenNfc", false);
        setNFCAdapter();

    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }


    /**
     * 设置NFCAdapter
     */
    private void setNFCAdapter() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The pending intent targets this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a
        // dispatched tag reaches onNewIntent on the running instance instead of starting a new
        // one.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        mFilters = new IntentFilter[]{
                ndef,
        };
        // Together with the ACTION_TECH_DISCOVERED filter, this limits foreground dispatch to tags
        // that offer the NfcA technology.
        mTechLists = new String[][]{new String[]{NfcA.class.getName()}};
        checkNFCFunction();
    }

    /**
     * 检查NFC功能是否打开
     */
    private void checkNFCFunction() {
        // A null adapter means the device has no NFC, so only a message is shown. With NFC
        // switched off, a dialog offers the system NFC settings, and Cancel just closes the
        // dialog.
        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.remind));
                builder.setMessage(getString(R.string.want_to_nfc));
                builder.setPositiveButton(android.R.string.ok, new OkClick());
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        } else {
            tvFlag.setText(getString(R.string.device_cnot_supported_nfc));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch may only be active while the activity is resumed, so it is turned on
        // here and off again in onPause.
        enableForegroundDispatch();
    }

    private void enableForegroundDispatch() {
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        disableForegroundDispatch();
    }

    private void disableForegroundDispatch() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // An intent without NDEF messages leaves the screen open and waiting; only the first
        // message is read.
        if (rawMsgs != null && rawMsgs.length > 0) {
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            String result = ParsedNFCRecord.readTag(msg);
            XLog.i(result);
            // The index comparison keeps the substring range from going negative. For example,
            // "...?id=A%20B&ver=2" yields "A%20B", which decodes to "A B". Text lacking either
            // marker is sent unchanged.
            if (result.contains("id=") && result.contains("ver=") && result.lastIndexOf("&ver=") >= result.indexOf("id=") + 3) {
                result = (result.substring(result.indexOf("id=") + 3, (result.lastIndexOf("&ver="))));
                result = URLEncodeUtils.decoder(result);
            }
            NFCResult nfcResult = new NFCResult();
            nfcResult.setCode(result);
            nfcResult.setScanToOpenNfc(scanToOpenNfc);
            // After posting, finish follows, so a single tag read ends the screen.
            RxBus.getDefault().send(nfcResult);
            finish();
        }
    }

    // 打开系统NFC设置
    private class OkClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the system NFC settings; when the user comes back, onResume runs and registers
            // foreground dispatch again.
            dialog.dismiss();
            H5ForNfcActivity.this.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    }

}
