package com.oblalix.storageanalyzer.core;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.view.View;

import com.google.gson.JsonObject;
import com.oblalix.storageanalyzer.util.DebugLog;

import java.util.Map;

/**
 * Stand-in for the ad, purchase and analytics services, which are not rebuilt: no ad is loaded or
 * shown, nothing is bought, and events are only logged.
 */
public class AdManager {

    public static final String EVENT_MISSING_NAME = "missing_name";
    public static final String missingNameEvent = EVENT_MISSING_NAME;
    public static final String eventName = "scan_log";

    public static void loadAd(View adView) {
        DebugLog.logDebug(DebugLog.adsTag, "ads are not shown");
    }

    public static void showAd(Context context, int placement) {
        DebugLog.logDebug(DebugLog.adsTag, "ad not shown: " + placement);
    }

    public static void pause(Context context) {
    }

    public static void resume(Context context) {
    }

    public static void destroy(Context context) {
    }

    public static void release(Context context) {
    }

    public static void setupPreferences(Preference proPreference, Preference consentPreference) {
    }

    public static void consumePurchases(Context context) {
        DebugLog.logDebug(DebugLog.billingTag, "no purchases to consume");
    }

    public static void reportPath(String path, boolean loaded) {
        DebugLog.logDebug(DebugLog.analyticsTag, "path: " + path + ", loaded: " + loaded);
    }

    public static void logEvent(Context context, int event, JsonObject params) {
        DebugLog.logDebug(DebugLog.analyticsTag, "event " + event + ": " + params);
    }

    public static void logEvent(String event, Map<String, ?> params) {
        DebugLog.logDebug(DebugLog.analyticsTag, "event " + event + ": " + params);
    }

    public static void reportEvent(String event, Map<String, ?> params) {
        logEvent(event, params);
    }
}
