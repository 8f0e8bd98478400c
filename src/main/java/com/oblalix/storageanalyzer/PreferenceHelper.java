package com.oblalix.storageanalyzer;

import android.support.e.b;
import android.support.v4.app.y;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;

/**
 * Static helpers for notifications and preferences.
 */
public abstract class PreferenceHelper extends b {
    /**
     * Every builder passed here gets the same fixed string, so any code that relies on that value
     * must use it unchanged.
     */
    public static void applyChannel(y.c builder) {
        builder.a("_notification_channel_mod");
    }

    /**
     * Gets the parent group of the specified preference.
     * @param preference the preference whose parent we want
     * @return the parent group
     */
    public static PreferenceGroup getParentGroup(Preference preference) {
        return preference.O();
    }
}
