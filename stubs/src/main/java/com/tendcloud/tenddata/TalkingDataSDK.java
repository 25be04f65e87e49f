// Stand-in for TalkingData's analytics SDK (com.tendcloud.tenddata.TalkingDataSDK), which no registry
// serves: events are accepted and record nothing.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.Map;

public class TalkingDataSDK {
    public static void onEvent(Context context, String eventId, Map<String, Object> params) {
    }
}
