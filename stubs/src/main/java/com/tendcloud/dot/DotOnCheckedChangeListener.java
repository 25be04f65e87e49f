// Stand-in for TalkingData's codeless tracking (com.tendcloud.dot.DotOnCheckedChangeListener), which no
// registry serves: hands back the listener it is given.
package com.tendcloud.dot;

import android.widget.CompoundButton;

public class DotOnCheckedChangeListener {
    public static CompoundButton.OnCheckedChangeListener getOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        return listener;
    }
}
