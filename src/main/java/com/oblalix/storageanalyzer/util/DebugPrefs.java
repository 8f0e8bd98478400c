/*
 * Declares named debug flags as typed settings, and reads or writes them in the app's default
 * shared preferences, logging every access under the preferences tag. Each setting holds its key
 * and a default value, and building one registers it in a static map keyed by that key. The typed
 * getters and putters take the setting object instead of a raw key, so the value type matches the
 * setting's default.
 */
package com.oblalix.storageanalyzer.util;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class DebugPrefs {

    /**
     * Must stay declared above the setting constants. Static fields initialise in source order,
     * and each Setting constructor writes into this map, so a map declared later would still be
     * null when the first constant is built.
     */
    private static final Map<String, Setting> settingsByKey = new HashMap<>();

    static final BooleanSetting debugMusic = new BooleanSetting("debug_music");

    static final BooleanSetting debugSu = new BooleanSetting("debug_su");

    static final BooleanSetting debugSlowDel = new BooleanSetting("debug_slow_del");
    /**
     * Reads as 0 until a value is stored under its key.
     */
    static final IntSetting debugSimulateDel = new IntSetting("debug_simulate_del", 0);
    static final BooleanSetting debugSystem = new BooleanSetting("debug_system");
    static final BooleanSetting debugWait = new BooleanSetting("debug_wait");
    static final BooleanSetting debugShell = new BooleanSetting("debug_shell");

    public static int getInt(Context context, IntSetting setting) {
        // Falls back to the setting's own default when the key is absent. A value stored under the
        // key with another type makes SharedPreferences throw ClassCastException.
        int result = PreferenceManager.getDefaultSharedPreferences(context).getInt(setting.key, setting.getDefault());
        DebugLog.logDebug(DebugLog.preferencesTag, "Get Int: " + setting.key + ": " + result);
        return result;
    }

    public static boolean getBoolean(Context context, BooleanSetting setting) {
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(setting.key, setting.getDefault());
        DebugLog.logDebug(DebugLog.preferencesTag, "Get Boolean: " + setting.key + ": " + result);
        return result;
    }

    public static void putInt(Context context, IntSetting setting, int value) {
        DebugLog.logDebug(DebugLog.preferencesTag, "Put Int: " + setting.key + ": " + value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getInt already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(setting.key, value).apply();
    }

    public static void putBoolean(Context context, BooleanSetting setting, boolean value) {
        DebugLog.logDebug(DebugLog.preferencesTag, "Put Boolean: " + setting.key + ": " + value);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(setting.key, value).apply();
    }

    public static class Setting {
        final String key;
        final Object defaultValue;
        int readCount;

        private Setting(String key, Object defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.readCount = 0;
            // A later setting with the same key replaces the earlier entry in the map.
            settingsByKey.put(key, this);
        }
    }

    static class BooleanSetting extends Setting {
        private BooleanSetting(String key) {
            this(key, false);
        }

        private BooleanSetting(String key, boolean defaultValue) {
            super(key, defaultValue);
        }

        private boolean getDefault() {
            // This unboxing cast works because both constructors pass a boolean, which is
            // autoboxed to Boolean.
            return (boolean) defaultValue;
        }
    }

    static class IntSetting extends Setting {
        private IntSetting(String key, int defaultValue) {
            super(key, defaultValue);
        }

        private int getDefault() {
            return (int) defaultValue;
        }
    }
}
