/*
 * A Button whose background is built once in its constructor from the color in SystemSetting, read
 * through PreferencesHelper. A color saved later shows only on buttons created afterwards, and
 * PreferencesHelper.init must have run before inflation. makeBackground pairs the normal color
 * with a darker pressed variant in a StateListDrawable. It and DEFAULT_COLOR are package-visible.
 */
package sdk.webview.fmc.com.fmcsdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import sdk.webview.fmc.com.fmcsdk.bean.SystemSetting;
import sdk.webview.fmc.com.fmcsdk.util.PreferencesHelper;

/**
 * 主题色按钮：圆角底色取系统设置 MOBILE_FONT_COLOR（没有时用默认蓝色），白色文字，按下时颜色变深。
 */
public class FrameStyleColorButton extends Button {

    static final int DEFAULT_COLOR = Color.parseColor("#3B8CF5");

    public FrameStyleColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setBackgroundDrawable(makeBackground(context, themeColor()));
    }

    /**
     * 系统设置里的主题色，没有保存或格式不对时为默认蓝色
     */
    private static int themeColor() {
        SystemSetting systemSetting = PreferencesHelper.getData(SystemSetting.class);
        if (systemSetting != null && systemSetting.getRecord() != null) {
            String mobile_font_color = systemSetting.getRecord().getMOBILE_FONT_COLOR();
            if (!TextUtils.isEmpty(mobile_font_color)) {
                try {
                    // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Anything else
                    // throws and falls back to the default.
                    return Color.parseColor(mobile_font_color);
                } catch (IllegalArgumentException e) {
                    return DEFAULT_COLOR;
                }
            }
        }
        return DEFAULT_COLOR;
    }

    /**
     * 圆角背景：普通状态为 color，按下状态为更深的 color
     */
    static Drawable makeBackground(Context context, int color) {
        // The corner radius is 5 dp converted to pixels, for example 15 px at density 3.0.
        float radius = 5 * context.getResources().getDisplayMetrics().density;
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(color);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setCornerRadius(radius);
        pressed.setColor(darker(color));
        StateListDrawable states = new StateListDrawable();
        // The pressed entry comes first because StateListDrawable uses the first match, and the
        // empty state set matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    private static int darker(int color) {
        // Each RGB channel is scaled to 80 percent and truncated, with alpha kept. For example,
        // #3B8CF5 (59, 140, 245) becomes (47, 112, 196).
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f),
                (int) (Color.green(color) * 0.8f), (int) (Color.blue(color) * 0.8f));
    }
}
