/*
 * Stand-in for the Adjust SDK, an ad-measurement service that these machines can't reach. Tracked
 * events are logged and kept in trackedEvents instead of being sent.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", String.format("event %s: %s %s, order %s", event.eventToken, event.revenue, event.currency, event.orderId));
        trackedEvents.add(event);
    }
}
