/*
 * Supplies the caller's fragments to a ViewPager through FragmentPagerAdapter, which keeps each
 * created page fragment in the FragmentManager.
 */
package sdk.webview.fmc.com.fmcsdk.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的页面适配器：第 i 页即 fragments 的第 i 个
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the manager has no fragment for this position yet, so reordering the
        // list after pages exist leaves stale pages shown.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
