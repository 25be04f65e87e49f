/*
 * Fragment that inflates the xiaomi_fragment layout and plays the xiaomi_lock animated GIF in its
 * GifView. Its other overrides report view creation to DotFragmentManager, along with visibility
 * changes from both the lifecycle and the user-visible hint. Pause and resume are reported only
 * while the hint is set. Hint changes are reported only while resumed.
 */
package sdk.webview.fmc.com.fmcsdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tendcloud.dot.DotFragmentManager;

import sdk.webview.fmc.com.fmcsdk.R;
import sdk.webview.fmc.com.fmcsdk.view.GifView;

public class XiaomiFragment extends Fragment {
    int _talking_data_codeless_plugin_modified;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept only in this local, unlike HuaweiFragment, which holds it in a field.
        View rootView = inflater.inflate(R.layout.xiaomi_fragment, container, false);

        GifView gifImageView = (GifView) rootView.findViewById(R.id.iv_gif);
        gifImageView.setGifResource(R.drawable.xiaomi_lock);

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hidden is reported on pause only when the user-visible hint is set.
        if (getUserVisibleHint()) {
            DotFragmentManager.onVisibilityChangedToUser(this, false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            DotFragmentManager.onVisibilityChangedToUser(this, true, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DotFragmentManager.onViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The true flag marks a hint-driven change; reports made from onResume and onPause pass
        // false.
        if (isResumed()) {
            DotFragmentManager.onVisibilityChangedToUser(this, isVisibleToUser, true);
        }
    }
}
