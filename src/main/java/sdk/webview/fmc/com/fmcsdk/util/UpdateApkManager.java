/*
 * Downloads an APK on a background thread and, once the file is ready, asks the user through a
 * dialog whether to install it. downloadApk stores the activity, URL and version id, then starts
 * mdownApkRunnable. The runnable builds file paths from preferences, then reuses, deletes or
 * fetches the file and reports the outcome through mHandler. The handler either runs installApk or
 * shows a toast. The path fields are written on the download thread and read later on the
 * handler's thread.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.app.AppManager;
import sdk.webview.fmc.com.fmcsdk.view.GPSCustomDialog;

/**
 * 下载apk.
 */
public class UpdateApkManager {
	private String apkUrl = "";
	private String versionId = "";
	/**
	 * Message codes sent from the download thread to mHandler; DOWN_OVER also covers offering an
	 * APK that was already downloaded.
	 */
	private final int DOWN_NOSDCARD = 0;
	private final int DOWN_OVER = 2;
	private String versionName = "";
	private String savePath = "";
	private String apkFilePath = "";
	private String tmpFilePath = "";
	File apkfile;
	private Activity mContext;

	private Thread downLoadThread;

	public UpdateApkManager() {

	}

	/**
	 * 下载apk
	 *
	 * @param url
	 * @param versionId*/
	public void downloadApk(Activity context, String url, String versionId) {
		mContext = context;
		this.apkUrl = url;
		this.versionId = versionId;
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装apk.
	 */
	private void installApk() {
		// When the activity is already finishing, no install prompt is shown.
		if (!mContext.isFinishing()) {
			final GPSCustomDialog customDialog = new GPSCustomDialog(mContext,mContext.getString(R.string.update_message));
			// Not cancelable, so the user leaves the dialog only through confirm, which launches
			// the installer, or cancel, which closes every activity.
			customDialog.setCancelable(false);
			customDialog.show();
			customDialog.setClicklistener(new GPSCustomDialog.ClickListenerInterface() {
				@Override
				public void doConfirm() {
					apkfile = new File(apkFilePath);
					if (!apkfile.exists()) {
						return;
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Intent providerIntent = new Intent();
						providerIntent.setAction(Intent.ACTION_VIEW);
						providerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						providerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						XLog.i("package:" + mContext.getApplication().getPackageName());
						Uri contentUri = FileProvider.getUriForFile(mContext
								, mContext.getApplication().getPackageName() + ".fileprovider", apkfile);
						providerIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
						mContext.startActivity(providerIntent);
					} else {
						i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
								"application/vnd.android.package-archive");
						mContext.startActivity(i);
					}
					// Finishes the host activity after handing the file to the installer.
					mContext.finish();
				}

				@Override
				public void doCancel() {
					AppManager.getAppManager().finishAllActivity();
				}
			});
		}
	}

	/**
	 * 下载文件线程.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				String fmcTimestamp = PreferenceManager.getDefaultSharedPreferences(mContext).getString("FMC_VERSION_TIME", "");
				String apkFileName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("APP_NAME", "fmc") + "_" + versionId + ".apk";
				String tmpFileName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("APP_NAME", "fmc") + "_" + versionId + ".tmp";
				// The paths are set only when external storage is mounted; the directory is
				// <storage>/fmc/<APP_NAME>/apk and is created if it does not exist.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fmc/" + PreferenceManager.getDefaultSharedPreferences(mContext).getString("APP_NAME", "fmsdk");
					savePath = sdpath + "/apk";
					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					apkFilePath = savePath + "/" + apkFileName;
					tmpFilePath = savePath + "/" + tmpFileName;
				}
				// When storage was not mounted, the path keeps its initial empty value, and the
				// user is told the download cannot happen.
				if (apkFilePath == null || apkFilePath == "") {
					mHandler.sendEmptyMessage(DOWN_NOSDCARD);
					return;
				}
				File ApkFile = new File(apkFilePath);
				// A file already under the final name is handled by date. With no stored
				// FMC_VERSION_TIME the run stops without a prompt. If that time converts through
				// DateUtil.dateToStamp to an earlier stamp than versionId, the existing file is
				// offered for install without downloading; otherwise it is deleted and fetched
				// again.
				if (ApkFile.exists()) {
					if (TextUtils.isEmpty(fmcTimestamp)) {
						return;
					} else if (DateUtil.dateToStamp(fmcTimestamp) < DateUtil.dateToStamp(versionId)) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						return;
					} else {
						ApkFile.delete();
					}
				}
				File tmpFile = new File(tmpFilePath);
				FileOutputStream fos = new FileOutputStream(tmpFile);
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// HttpsManager configures the connection only for https URLs whose APP_NAME
				// meta-data is "baq" or whose IS_HTTPS_TEST meta-data is "fmc_true".
				if (apkUrl.startsWith("https")) {
					String appname = (String) Utility.getMetaData(mContext, "APP_NAME");
					String isHttpsTest = (String) Utility.getMetaData(mContext, "IS_HTTPS_TEST");
					if ("baq".equals(appname)||isHttpsTest.equals("fmc_true")) {
						HttpsManager.setHttpsConnection(conn, mContext);
					}
				}
				// Asks the server for an uncompressed body, so the bytes written are the APK
				// itself.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				conn.getContentLength();
				InputStream is = conn.getInputStream();
				int count = 0;
				byte buf[] = new byte[1024];
				// Copies 1024-byte chunks until read returns -1 at end of stream. The data goes to
				// the .tmp file and is renamed to the .apk name only at the end, so the existence
				// check above does not pick up a partial download.
				do {
					int numread = is.read(buf);
					count += numread;
					if (numread <= 0) {
						// The install prompt is posted only when the rename succeeds.
						if (tmpFile.renameTo(ApkFile)) {
							mHandler.sendEmptyMessage(DOWN_OVER);
						}
						break;
					}
					fos.write(buf, 0, numread);
				} while (true);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				XLog.i("APK下载失败" + e);
			}

		}
	};

	/**
	 * 下载结果处理.
	 */
	private Handler mHandler = new Handler() {
		// mHandler has no explicit Looper, so it runs on the thread that created the manager; the
		// toast and dialog need that thread to be the UI thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_NOSDCARD:
					Toast.makeText(mContext, R.string.msg_not_download_apk, Toast.LENGTH_SHORT).show();
					break;
				case DOWN_OVER:
					installApk();
					break;
				default:
					break;
			}
		}
	};

}
