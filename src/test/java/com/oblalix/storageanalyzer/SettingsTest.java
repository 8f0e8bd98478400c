/*
 * Opens the settings fragment from the main menu and checks the root preferences. Root read
 * enables or disables the root write and test entries, and turning it off also unchecks write. The
 * test entry runs the shell and reports success both in a toast and in its summary.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen's root options. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityMain activity;
    private SettingsFragment settings;

    /**
     * Preference keys are string resources, so each lookup goes through getString.
     */
    private Preference preference(int key) {
        return settings.findPreference(activity.getString(key));
    }

    private void openSettings() {
        activity = Host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.settle();
        // The cast fails if the fragment tagged "_frag_settings" is not a SettingsFragment.
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("_frag_settings");
    }

    @Test
    public void rootReadEnablesRootWriteAndItsTestAndOffUnchecksRootWrite() {
        openSettings();
        CheckBoxPreference read = (CheckBoxPreference) preference(R.string.settings_key_root_read);
        CheckBoxPreference write = (CheckBoxPreference) preference(R.string.settings_key_root_write);
        // Before root read is checked, write and test are both disabled.
        assertFalse(write.isEnabled());
        assertFalse(preference(R.string.settings_key_root_test).isEnabled());

        read.performClick();
        assertTrue(write.isEnabled());
        assertTrue(preference(R.string.settings_key_root_test).isEnabled());
        write.performClick();
        assertTrue(write.isChecked());

        // The second click turns root read off. Write must then be unchecked and disabled, and the
        // app's root access must agree.
        read.performClick();
        assertFalse(write.isChecked());
        assertFalse(write.isEnabled());
        assertFalse(((ApplicationMain) activity.getApplication()).getRootAccess().isRootWriteEnabled());
    }

    @Test
    public void testingRootRunsTheShellAndReportsIt() {
        openSettings();
        preference(R.string.settings_key_root_read).performClick();
        Preference test = preference(R.string.settings_key_root_test);

        test.performClick();
        // The first toast appears at once. The success summary and toast only follow the shell
        // run, hence the wait.
        assertEquals(activity.getString(R.string.settings_root_test_toast), ShadowToast.getTextOfLatestToast());
        Host.settleUntil(() -> test.getSummary().toString().equals(activity.getString(R.string.settings_root_test_success_summary)));

        assertEquals(activity.getString(R.string.settings_root_test_success_summary), test.getSummary().toString());
        assertEquals(activity.getString(R.string.settings_root_test_success_toast), ShadowToast.getTextOfLatestToast());
    }
}
