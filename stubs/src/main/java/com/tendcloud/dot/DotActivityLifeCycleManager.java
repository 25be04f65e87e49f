// Stand-in for TalkingData's codeless tracking (com.tendcloud.dot.DotActivityLifeCycleManager), which no
// registry serves: activity lifecycle reports are accepted and record nothing.
package com.tendcloud.dot;

import android.app.Activity;
import android.os.Bundle;

public class DotActivityLifeCycleManager {
    private static final DotActivityLifeCycleManager INSTANCE = new DotActivityLifeCycleManager();

    public static DotActivityLifeCycleManager getInstance() {
        return INSTANCE;
    }

    public void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void dispatchActivityStarted(Activity activity) {
    }

    public void dispatchActivityResumed(Activity activity) {
    }

    public void dispatchActivityPaused(Activity activity) {
    }

    public void dispatchActivityStopped(Activity activity) {
    }

    public void dispatchActivityDestroyed(Activity activity) {
    }
}
