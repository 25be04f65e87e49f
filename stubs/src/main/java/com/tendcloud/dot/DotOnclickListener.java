// Stand-in for TalkingData's codeless tracking (com.tendcloud.dot.DotOnclickListener), which no registry
// serves: hands back the listener it is given.
package com.tendcloud.dot;

import android.view.View;

public class DotOnclickListener {
    public static View.OnClickListener getDotOnclickListener(View.OnClickListener listener) {
        return listener;
    }
}
