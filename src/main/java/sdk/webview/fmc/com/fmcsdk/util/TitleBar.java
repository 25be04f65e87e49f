/*
 * Custom title bar that inflates view_title into itself and offers setters for a title, a back
 * arrow, a right-hand text and two right-hand images. init caches the child views once in the
 * constructor, and every setter relies on those cached references. Each click listener is wrapped
 * by DotOnclickListener.getDotOnclickListener before it is set. The back arrow uses the bar itself
 * as its listener and closes the host activity.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tendcloud.dot.DotOnclickListener;

import sdk.webview.fmc.com.fmcsdk.R;

public class TitleBar extends FrameLayout implements View.OnClickListener {
	private Context context;
	TextView tvTitle;
	ImageView ivBack;
	ImageView ivRight;
	TextView tvRight;
	ImageView ivRightTwo;
	RelativeLayout rlTitlebar;
	private int[] colors;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_title, this);
		ivBack = (ImageView) findViewById(R.id.iv_back);

		ivRight = (ImageView) findViewById(R.id.iv_right);
		ivRightTwo = (ImageView) findViewById(R.id.iv_right_two);
		tvRight = (TextView) findViewById(R.id.tv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		rlTitlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
		// The back arrow is visible and wired by default; callers hide it with hideBack.
		showBack();
	}

	public void setTitle(String title) {
		tvTitle.setVisibility(VISIBLE);
		tvTitle.setText(title);
	}

	public void showBack() {
		ivBack.setVisibility(VISIBLE);
		ivBack.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
	}

	public void hideBack(){
		ivBack.setVisibility(GONE);
	}

	/**
	 * Casts the view's context to Activity, so the bar must be inflated with an Activity context
	 * or a back click throws ClassCastException.
	 */
	@Override
	public void onClick(View v) {

		((Activity) getContext()).finish();
	}

	/**
	 * color is a resolved colour int, not a resource id, since it goes straight to setTextColor.
	 */
	public void setRightContent(String content, int color) {
		tvRight.setVisibility(VISIBLE);
		tvRight.setTextColor(color);
		tvRight.setText(content);
	}

	public void setRightContent(String content) {
		tvRight.setVisibility(VISIBLE);
		tvRight.setText(content);
	}
	public String getRightContent() {
		return tvRight.getText().toString();
	}
	public void setRightOnClick(OnClickListener onclick) {
		tvRight.setOnClickListener(DotOnclickListener.getDotOnclickListener(onclick));
	}

	/**
	 * Only makes visible whatever image the layout already sets; the overload below also replaces
	 * that image.
	 */
	public void setRightImage() {
		ivRight.setVisibility(VISIBLE);
	}
	public void setRightImage(int resId) {
		ivRight.setVisibility(VISIBLE);
		ivRight.setImageResource(resId);
	}

	public void setRightImgOnClick(OnClickListener onclick) {
		ivRight.setOnClickListener(DotOnclickListener.getDotOnclickListener(onclick));
	}


	public void setRightImageTwo() {
		ivRightTwo.setVisibility(VISIBLE);
	}
	public void setRightImageTwo(int resId) {
		ivRightTwo.setVisibility(VISIBLE);
		ivRightTwo.setImageResource(resId);
	}
	public void setRightImgOnClickTwo(OnClickListener onclick) {
		ivRightTwo.setOnClickListener(DotOnclickListener.getDotOnclickListener(onclick));
	}
}
