/*
 * Shows two notification-setting pages in a ViewPager, with a tab row above it and a button that
 * opens the system settings screen. Tab clicks move the pager. Page changes, from a click or a
 * swipe, update the tab selection and the two indicator views through MyOnPageChangeListener. The
 * child order in llCategory, the indicator pair view1/view2 and the order of fragmentList must all
 * match: index 0 is the first fragment and index 1 the second.
 */
package sdk.webview.fmc.com.fmcsdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.dot.DotOnPageChangeListener;
import com.tendcloud.dot.DotOnclickListener;

import java.util.ArrayList;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.base.BaseActivity;
import sdk.webview.fmc.com.fmcsdk.base.BasePresenter;
import sdk.webview.fmc.com.fmcsdk.base.MyFragmentPagerAdapter;
import sdk.webview.fmc.com.fmcsdk.fragment.HuaweiFragment;
import sdk.webview.fmc.com.fmcsdk.fragment.XiaomiFragment;
import sdk.webview.fmc.com.fmcsdk.util.TitleBar;
import sdk.webview.fmc.com.fmcsdk.view.FrameStyleColorButton;

public class NotifySettingActivity extends BaseActivity implements View.OnClickListener {

    TitleBar titlebar;
    TextView tvHuawei;
    TextView tvXiaomi;
    LinearLayout llCategory;
    ViewPager vPager;
    View view1;
    View view2;
    /**
     * Index order here is the page order. onPageSelected also uses its size to walk the children
     * of llCategory.
     */
    private ArrayList<Fragment> fragmentList;
    FrameStyleColorButton tvSetting;

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notify_setting;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        titlebar = findViewById(R.id.titlebar);
        tvHuawei = findViewById(R.id.tv_huawei);
        tvXiaomi = findViewById(R.id.tv_xiaomi);
        llCategory = findViewById(R.id.ll_category);
        vPager = findViewById(R.id.vpager);
        view1 = findViewById(R.id.view_1);
        view2 = findViewById(R.id.view_2);
        tvSetting = findViewById(R.id.tv_setting);
        titlebar.setTitle(getString(R.string.message_setting));
        // The initial state is set by hand because the page-change listener is attached only after
        // setCurrentItem(0), so no callback fires for the first page.
        llCategory.getChildAt(0).setSelected(true);
        view1.setVisibility(View.VISIBLE);
        tvHuawei.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        tvXiaomi.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        tvSetting.setOnClickListener(DotOnclickListener.getDotOnclickListener(this));
        initViewPager();
    }

    private void initViewPager() {
        fragmentList = new ArrayList<>();
        Fragment hwfragment = new HuaweiFragment();
        Fragment xmfragment = new XiaomiFragment();
        fragmentList.add(hwfragment);
        fragmentList.add(xmfragment);
        vPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
        vPager.setCurrentItem(0);
        vPager.setOnPageChangeListener(DotOnPageChangeListener.getDotOnPageChangeListener(vPager, new MyOnPageChangeListener()));
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_setting) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        } else if (view.getId() == R.id.tv_huawei) {
            // Tab selection is not set here. setCurrentItem triggers onPageSelected, which marks
            // the tab, and the indicator lines repeat what that callback does.
            vPager.setCurrentItem(0);
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.GONE);
        } else if (view.getId() == R.id.tv_xiaomi) {
            vPager.setCurrentItem(1);
            view2.setVisibility(View.VISIBLE);
            view1.setVisibility(View.GONE);
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // Assumes llCategory has at least as many children as fragmentList has entries; a
            // shorter row would give a null child here. For position 1, child 0 is deselected and
            // child 1 is selected.
            for (int i = 0; i < fragmentList.size(); i++) {
                llCategory.getChildAt(i).setSelected(i == position);
            }
            // Any position other than 0 shows view2, which holds only because there are exactly
            // two pages.
            if (position == 0) {
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.GONE);
            } else {
                view2.setVisibility(View.VISIBLE);
                view1.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }
}
