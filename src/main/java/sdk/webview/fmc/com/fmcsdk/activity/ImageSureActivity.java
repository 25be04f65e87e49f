package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

/**
 * Previews the H5 image. OK returns 11, retake returns 12, and back returns 0.
 */
public class ImageSureActivity extends BaseActivity {
    TitleBar titlebar;
    ImageView imageView;
    Button again_btn;
    Button ok_btn;
    private String iamgeName;
    Bitmap bitmap;

    @Override
    protected int getLayoutId() {
        return R.layout.imagesure;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        titlebar = (TitleBar) findViewById(R.id.titlebar);
        imageView = (ImageView) findViewById(R.id.imageView);
        again_btn = (Button) findViewById(R.id.again_btn);
        ok_btn = (Button) findViewById(R.id.ok_btn);

        initData();
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }


    public void initData() {
        titlebar.setTitle(getString(R.string.imageSure));
        iamgeName = getIntent().getStringExtra("imageName");

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decoded at full size, unlike the half-size decode in ImageEditActivity.
        Bitmap cbitmap = BitmapFactory.decodeFile(ImageUtils.getH5ImagePath(iamgeName, this));
        int degree = ImageUtils.readPictureDegree(ImageUtils.getH5ImagePath(iamgeName, this));
        //处理特殊情况特殊情况
        if (degree != 0) {
            cbitmap = ImageUtils.rotaingImageView(degree, cbitmap);
        }
        if (cbitmap != null) {
            imageView.setImageBitmap(cbitmap);
        }

    }

    public void clickAgain(View v) {
        // 12 asks the caller to take the photo again.
        setResult(12, new Intent());
        finish();
    }

    public void complete(View v) {
        XLog.d("bingbing:ImageSure", String.valueOf(FMSdk.isIsAddWaterMark()));
        // This flag is static state in FMSdk. ImageEditActivity sets it to true, and nothing here
        // resets it.
        // Without a bitmap shown by initData there is nothing to re-encode, so the file is only
        // compressed.
        if (!FMSdk.isIsAddWaterMark() || imageView.getDrawable() == null) {
            ImageUtils.compressIamge(this, iamgeName);
        } else {
            // Re-encoding the displayed bitmap writes the rotation applied in initData into the
            // file. It is written to a temporary file first, which replaces the old file only when
            // the write worked; on a failure the old file stays and the screen stays open.
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            File file = new File(ImageUtils.getH5ImagePath(iamgeName, this));
            File temp = new File(file.getPath() + ".tmp");
            boolean written;
            try (FileOutputStream out = new FileOutputStream(temp)) {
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

        setResult(11, new Intent());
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
