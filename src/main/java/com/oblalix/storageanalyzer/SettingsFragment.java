package com.oblalix.storageanalyzer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.oblalix.storageanalyzer.core.AdManager;
import com.oblalix.storageanalyzer.core.RootAccess;
import com.oblalix.storageanalyzer.core.TaskFragment;

/**
 * Keeps the root write and root test preferences following the root read setting.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        if (n() != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(n());

            Preference cbPref = findPreference(q().getString(R.string.settings_key_root_write));
            boolean rootRead = sharedPrefs.getBoolean(q().getString(R.string.settings_key_root_read), false);
            // Both dependent preferences take the stored root read value, which defaults to false
            // when unset.
            cbPref.a(rootRead);

            Preference testPref = findPreference(a(R.string.settings_key_root_test));
            testPref.a(sharedPrefs.getBoolean(a(R.string.settings_key_root_read), false));

            findPreference(q().getString(R.string.settings_key_root_read)).setOnPreferenceChangeListener(this);
            testPref.setOnPreferenceClickListener(this);

            Preference proPref = findPreference(a(R.string.settings_key_pro));
            Preference gdprPref = findPreference(a(R.string.settings_key_gdpr));
            if (proPref != null) {
                AdManager.setupPreferences(proPref, gdprPref);
            }
        }
    }

    @Override
    public void y() {
        super.y();

        if (p() != null) {
            ((ActivityMain) p()).updateTitle(false, a(R.string.title_settings));
        }
    }

    @Override
    public void h() {
        AdManager.release(n());
        super.h();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(q().getString(R.string.settings_key_root_write));
        Preference testPref = findPreference(a(R.string.settings_key_root_test));

        // Only registered on the root read preference, so newValue is always a Boolean here.
        boolean state = (Boolean) newValue;
        // Turning root read off also clears root write before both dependants are updated.
        // Returning true accepts the change.
        if (!state) {
            cbPref.f(false);
        }

        cbPref.a(state);
        testPref.a(state);

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.C().equals(a(R.string.settings_key_root_test))) {
            // The test is queued under the tag "_frag_settings". The toast only confirms that it
            // started; the outcome arrives in RootTestCallback.deliver.
            TaskFragment.enqueue(p(), "_frag_settings", new RootTestCallback(this), null);

            Toast.makeText(n(),R.string.settings_root_test_toast, Toast.LENGTH_SHORT).show();

            return true;
        } else {
            return false;
        }
    }

    private static class RootTestCallback implements TaskFragment.TaskCallback {
        private final RootAccess rootChecker;

        /**
         * Root access is taken from the application once, at construction. Without a context it
         * stays null, and process then reports false.
         */
        private RootTestCallback(SettingsFragment frag) {
            if (frag.n() != null) {
                rootChecker = ((ApplicationMain) frag.n().getApplicationContext()).getRootAccess();
            } else {
                rootChecker = null;
            }
        }

        @Override
        public Object process(Object object) {
            return rootChecker != null && rootChecker.runCommand(null, -1, false, null, null, false);
        }

        @Override
        public void deliver(Fragment frag, Object result) {
            Preference pref = ((SettingsFragment) frag).findPreference(frag.a(R.string.settings_key_root_test));

            // Only success shows a toast. A failure just replaces the summary text.
            if ((Boolean) result) {
                Toast.makeText(frag.n(), R.string.settings_root_test_success_toast, Toast.LENGTH_SHORT).show();
                pref.e(R.string.settings_root_test_success_summary);
            } else {
                pref.e(R.string.settings_root_test_failed_summary);
            }
        }
    }
}
