/*
 * Shows a loading dialog with a GIF animation and an optional message below it. The message and
 * its visibility are kept in fields, so values set before creation are applied by initView. After
 * creation the setters also update the TextView directly. onKeyDown consumes every key and closes
 * the dialog on back only when the message is blank.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import sdk.webview.fmc.com.fmcsdk.R;

public class FMCProgressDialog extends Dialog {

	private String msg = "";
	private Context context;

	/**
	 * Visibility constant applied to the message view. It is GONE unless a message was supplied.
	 */
	private int textViewVisible;

	public FMCProgressDialog(Context context) { // 默认使用GIF动画的对话框
		super(context, R.style.loadingDialogStyle);
		this.context = context;
		textViewVisible = View.GONE;
	}

	public FMCProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		textViewVisible = View.GONE;
	}

	public FMCProgressDialog(Context context, String message) {
		super(context, R.style.loadingDialogStyle);
		this.msg = message;
		this.context = context;
		textViewVisible = View.VISIBLE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		initView();
	}

	private void initView() {
		TextView textView = (TextView) findViewById(R.id.tv);
		GifView loading_gifview = (GifView) findViewById(R.id.loading_gifview);
		loading_gifview.setGifResource(R.drawable.loading);
		textView.setText(msg);
		textView.setVisibility(textViewVisible);
		setCanceledOnTouchOutside(true);// 默认点击dialog以外区域dialog消失
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// An alpha of 0.9 makes the whole window slightly see-through.
		params.alpha = 0.9f;
		getWindow().setAttributes(params);
		// Coming last, this leaves the dialog non-cancelable; back presses are handled in
		// onKeyDown instead.
		setCancelable(false);// 不可取消

	}

	//dialog中按返回键dlg消失
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed by returning true. Back closes the dialog only with a blank
		// message, so a dialog showing "Loading" ignores back. A message of only spaces counts as
		// blank here.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.isShowing() && TextUtils.isEmpty(msg.trim())) {
			dismiss();
		}
		return true;
	}

	/**
	 * 设置显示的内容
	 * 
	 */
	public void setText(String message) {
		// Null or "" hides the text, but " " counts as a message and is shown.
		if (message != null && !message.equals("")) {
			msg = message;
			textViewVisible = View.VISIBLE;
		} else {
			msg = "";
			textViewVisible = View.GONE;
		}
		// The view is null before onCreate; in that case the fields alone carry the values into
		// initView.
		TextView textView = (TextView) findViewById(R.id.tv);
		if (textView != null) {
			textView.setText(msg);
			textView.setVisibility(textViewVisible);
		}
	}

	/**
	 * 设置显示的内容
	 * @param resid
	 */
	public void setText(int resid) {
		// A resource message is always made visible, even if the string it resolves to is empty.
		msg = context.getString(resid);
		textViewVisible = View.VISIBLE;
		TextView textView = (TextView) findViewById(R.id.tv);
		if (textView != null) {
			textView.setText(msg);
			textView.setVisibility(textViewVisible);
		}
	}

	/**
	 * 设置显示的内容
	 * 
	 */
	public void setMessage(String message) {
		setText(message);
	}

	/**
	 * 设置显示的内容
	 * @param resid
	 */
	public void setMessage(int resid) {
		setText(resid);
	}

	/**
	 * 设置显示Text是否显示
	 * @param visiable
	 */
	public void setTextVisibility(int visiable) {
		// Values other than the three visibility constants are ignored. Only the field is stored,
		// so this takes effect when initView runs, and any later setText overwrites it.
		if (visiable == View.VISIBLE || visiable == View.INVISIBLE
				|| View.GONE == visiable) {
			textViewVisible = visiable;
		}
	}

}
