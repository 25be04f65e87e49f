// Stand-in for TalkingData's codeless tracking (com.tendcloud.dot.DotOnItemClickListener), which no
// registry serves: hands back the listener it is given.
package com.tendcloud.dot;

import android.widget.AdapterView;

public class DotOnItemClickListener {
    public static AdapterView.OnItemClickListener getDotOnItemClickListener(AdapterView.OnItemClickListener listener) {
        return listener;
    }
}
