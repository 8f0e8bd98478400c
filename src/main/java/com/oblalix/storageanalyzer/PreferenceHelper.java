package com.oblalix.storageanalyzer;

import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;

/**
 * Static helpers for notifications and preferences.
 */
public abstract class PreferenceHelper {
    /**
     * Every builder passed here gets the same fixed string, so any code that relies on that value
     * must use it unchanged.
     */
    public static void applyChannel(NotificationCompat.Builder builder) {
        builder.setChannelId("_notification_channel_mod");
    }

    /**
     * Gets the parent group of the specified preference.
     * @param preference the preference whose parent we want
     * @return the parent group
     */
    public static PreferenceGroup getParentGroup(Preference preference) {
        return preference.getParent();
    }
}
