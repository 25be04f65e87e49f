/*
 * Lets the user draw on a stored photo and writes the marked result back to the same file.
 * initData loads the image at reduced size and rotates it by the angle ImageUtils reads for that
 * file. It then switches on the watermark flag in FMSdk and hands the bitmap to PaintView.
 * complete either just compresses the untouched file or first saves the drawn bitmap over it, then
 * returns result code 10. The back key returns RESULT_CANCELED.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.manager.FMSdk;
import sdk.webview.fmc.com.fmcsdk.util.ImageUtils;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.util.XLog;
import sdk.webview.fmc.com.fmcsdk.view.PaintView;

public class ImageEditActivity extends BaseActivity {


    TitleBar titlebar;
    PaintView paintView;
    Button clear_btn;
    Button ok_btn;
    private String iamgeName;
    Bitmap bitmap;

    @Override
    protected int getLayoutId() {
        return R.layout.imageedit;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        paintView = (PaintView) findViewById(R.id.paintview);
        clear_btn = (Button) findViewById(R.id.clear_btn);
        ok_btn = (Button) findViewById(R.id.ok_btn);
        initData();
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    public void initData() {
        titlebar.setTitle(getString(R.string.iamge_edit));
        paintView.setPaintColor(Color.RED);
        iamgeName = getIntent().getStringExtra("imageName");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500, a quarter of
        // the pixels.
        opts.inSampleSize = 2; //先缩放1/2
        Bitmap cbitmap = BitmapFactory.decodeFile(ImageUtils.getH5ImagePath(iamgeName, this), opts);
        // The angle comes from the file on disk, so the decoded bitmap is turned to match it
        // before the user draws on it.
        int degree = ImageUtils.readPictureDegree(ImageUtils.getH5ImagePath(iamgeName, this));
        if (degree != 0) {
            cbitmap = ImageUtils.rotaingImageView(degree, cbitmap);
        }
        // If decoding fails, the paint view gets no bitmap and the flag below is not set.
        if (cbitmap != null) {
            // The flag is static state in FMSdk that ImageSureActivity reads; nothing here resets
            // it to false.
            FMSdk.setIsAddWaterMark(true);
            paintView.setBitmap(cbitmap, FMSdk.isIsAddWaterMark());
        }

    }

    public void clear(View v) {
        paintView.clear();

    }

    public void complete(View v) {
        XLog.d("bingbing:ImageEdit", String.valueOf(paintView.isMark()));
        // When nothing was drawn, the file is only compressed, so the half-size rotated bitmap is
        // not written back.
        if (!paintView.isMark()) {
            ImageUtils.compressIamge(this, iamgeName);
        } else {
            bitmap = paintView.getCachebBitmap();
            File file = new File(ImageUtils.getH5ImagePath(iamgeName, this));
            // Written to a temporary file first, which replaces the old file only when the write
            // worked. On a failure the old file stays, a toast shows it and the screen stays open.
            File temp = new File(file.getPath() + ".tmp");
            boolean written;
            try (FileOutputStream out = new FileOutputStream(temp)) {
                // JPEG at quality 100; compress returns false when encoding fails, which counts as
                // a failed write below.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                written = false;
            }
            if (!written || !temp.renameTo(file)) {
                temp.delete();
                Toast.makeText(this, R.string.write_failure, Toast.LENGTH_SHORT).show();
                return;
            }
            ImageUtils.compressIamge(this, iamgeName);

        }

        // Result code 10 tells the caller the edit finished; ImageSureActivity uses 11 for its own
        // completion and 12 for a retake.
        setResult(10, new Intent());
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
