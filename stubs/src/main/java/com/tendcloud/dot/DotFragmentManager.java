// Stand-in for TalkingData's codeless tracking (com.tendcloud.dot.DotFragmentManager), which no registry
// serves: fragment page reports are accepted and record nothing.
package com.tendcloud.dot;

import android.os.Bundle;
import android.view.View;

public class DotFragmentManager {
    public static void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {
    }

    public static void onVisibilityChangedToUser(Object fragment, boolean isVisibleToUser, boolean isHintChange) {
    }
}
