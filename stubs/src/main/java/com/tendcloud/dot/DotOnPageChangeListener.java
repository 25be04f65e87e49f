// Stand-in for TalkingData's codeless tracking (com.tendcloud.dot.DotOnPageChangeListener), which no
// registry serves: hands back the ViewPager listener it is given (typed generically so that this file
// needs no support library).
package com.tendcloud.dot;

public class DotOnPageChangeListener {
    public static <T> T getDotOnPageChangeListener(Object viewPager, T listener) {
        return listener;
    }
}
