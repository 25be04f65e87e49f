/*
 * Lets the user scan a text with the scan screen and write it to an NFC tag held to the device.
 * The scanned text lands in tvScanContent through onActivityResult. While the activity is resumed,
 * foreground dispatch sends NfcA tag discoveries back to this same instance through onNewIntent,
 * which writes the text with ParsedNFCRecord and reports the outcome. setNFCAdapter must run first
 * so that the adapter, pending intent, filters and tech list exist before onResume uses them.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.util.Utility;
import sdk.webview.fmc.com.fmcsdk.util.nfc.ParsedNFCRecord;
import sdk.webview.fmc.com.fmcsdk.view.GifView;

public class NFCActivity extends BaseActivity {


    TitleBar titlebar;
    TextView tvNfcMessage;
    ImageView ivScan;
    TextView tvScanContent;
    TextView tvWrite;
    /**
     * Built once in setNFCAdapter. Together with mFilters and mTechLists it is passed to
     * enableForegroundDispatch on every resume.
     */
    private PendingIntent mPendingIntent;
    /**
     * Null when the device has no NFC hardware, and every use below is guarded on that.
     */
    private NfcAdapter mNfcAdapter;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private static final int REQUEST_CODE = 12;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nfc;
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        titlebar = findViewById(R.id.titlebar);
        GifView gifImageView = findViewById(R.id.iv_gif);
        gifImageView.setGifResource(R.drawable.nfc);
        tvNfcMessage = findViewById(R.id.tv_nfc_message);
        ivScan = findViewById(R.id.iv_scan);
        tvScanContent = findViewById(R.id.tv_scan_content);
        tvWrite = findViewById(R.id.tv_write);
        titlebar.setTitle(getString(R.string.nfc_setting));
        ivScan.setOnClickListener(DotOnclickListener.getDotOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.startScanActivity(NFCActivity.this, REQUEST_CODE);
            }
        }));
        setNFCAdapter();
    }

    private void setNFCAdapter() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mPendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            // Accepts any MIME type so the filter does not reject tags by data type; the NfcA tech
            // list below narrows which tags are dispatched.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        mFilters = new IntentFilter[]{
                ndef,
        };
        mTechLists = new String[][]{new String[]{NfcA.class.getName()}};
        checkNFCFunction();
    }

    /**
     * With no adapter, shows the no-NFC message. With NFC present but switched off, offers a
     * dialog: OK opens the system NFC settings and Cancel only closes it.
     */
    private void checkNFCFunction() {
        if (mNfcAdapter != null) {
            tvNfcMessage.setVisibility(View.GONE);
            if (!mNfcAdapter.isEnabled()) {// NFC功能未打开
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.remind));
                builder.setMessage(getString(R.string.want_to_nfc));

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //点击去设置,进入NFC设置界面
                                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        } else {
            tvNfcMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // There is nothing to write yet, so the tag is left untouched. This includes the case
        // where onActivityResult cleared the text and only set a hint.
        if (TextUtils.isEmpty(getText(tvScanContent))) {
            Toast.makeText(this, getString(R.string.scan_content_is_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The write happens before any read. On failure the method returns, so tvWrite is only
            // updated after a successful write.
            if (ParsedNFCRecord.writeTag(tag, getText(tvScanContent))) {
                ToastMessage(R.string.write_success);
            } else {
                ToastMessage(R.string.write_failure);
                return;
            }
            // These messages come from the intent extras, not from a fresh read of the tag. They
            // only decide between the success text and the empty-label toast.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null && rawMsgs.length > 0) {
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                String content = ParsedNFCRecord.readTag(msg);
                if (!TextUtils.isEmpty(content)) {
                    SpannableString spannableString = new SpannableString("\u5199\u5165\u6210\u529f," + getText(tvScanContent));
                    // Colours characters 0 to 4, which are the four escaped characters plus the
                    // comma. Only that prefix is tinted, and the scanned text keeps the default
                    // colour.
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF47b879")), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvWrite.setText(spannableString);
                } else {
                    ToastMessage(R.string.label_is_empty);
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for REQUEST_CODE changes the text; any other result passes to
        // super unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                String result = data.getStringExtra("scan_result");
                if (TextUtils.isEmpty(result)) {
                    // 提示只作hint显示,不当作要写入标签的内容
                    tvScanContent.setText("");
                    tvScanContent.setHint(R.string.scan_content_is_empty);
                } else {
                    tvScanContent.setText(result);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableForegroundDispatch();
    }

    /**
     * Called from onResume because foreground dispatch may only be active while the activity is in
     * the foreground. It is skipped when there is no NFC hardware.
     */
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

    /**
     * Paired with enableForegroundDispatch and must run in onPause, before the activity leaves the
     * foreground.
     */
    private void disableForegroundDispatch() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }
}
