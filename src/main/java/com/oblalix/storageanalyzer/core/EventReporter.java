package com.oblalix.storageanalyzer.core;

import android.content.Context;

import com.oblalix.storageanalyzer.util.DebugLog;

/**
 * Stand-in for the analytics service, which is not rebuilt: events are only logged.
 */
public class EventReporter {

    public static void report(Context context, int event) {
        DebugLog.logDebug(DebugLog.analyticsTag, "event: " + event);
    }
}
