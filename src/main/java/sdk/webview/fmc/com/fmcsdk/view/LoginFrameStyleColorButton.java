/*
 * Sets the text and background colours once, at construction, and builds the background through
 * FrameStyleColorButton.makeBackground from a single constant colour.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 登录侧页面（协议、连接设置、日志上传）用的按钮：固定蓝色圆角底色，白色文字，按下时颜色变深。
 * 这些页面在拿到系统设置之前显示，所以不用主题色。
 */
public class LoginFrameStyleColorButton extends Button {

    private static final int LOGIN_COLOR = Color.parseColor("#1E7EEB");

    public LoginFrameStyleColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        // This runs after the super constructor has applied the layout attributes, so any
        // background given in XML is replaced.
        setBackgroundDrawable(FrameStyleColorButton.makeBackground(context, LOGIN_COLOR));
    }
}
