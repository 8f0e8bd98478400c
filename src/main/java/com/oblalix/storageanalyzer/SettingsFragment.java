/*
 * Shows the app's preference screen and keeps the root-write and root-test options enabled only
 * while root read is on. Turning root read off also unchecks root write. Tapping the test option
 * queues a root check through TaskFragment, whose Boolean result sets the option's summary and, on
 * success, shows a toast. Ad and consent preferences are set up through AdManager and released in
 * onDestroyView.
 */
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

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        if (getContext() != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            // The initial enabled state comes from the stored root-read flag, defaulting to false
            // when it was never set.
            Preference cbPref = findPreference(getResources().getString(R.string.settings_key_root_write));
            boolean rootRead = sharedPrefs.getBoolean(getResources().getString(R.string.settings_key_root_read), false);
            cbPref.setEnabled(rootRead);

            Preference testPref = findPreference(getString(R.string.settings_key_root_test));
            testPref.setEnabled(sharedPrefs.getBoolean(getString(R.string.settings_key_root_read), false));

            // Only the root-read option gets this listener, so onPreferenceChange can assume a
            // Boolean value for that key.
            findPreference(getResources().getString(R.string.settings_key_root_read)).setOnPreferenceChangeListener(this);
            testPref.setOnPreferenceClickListener(this);

            Preference proPref = findPreference(getString(R.string.settings_key_pro));
            Preference gdprPref = findPreference(getString(R.string.settings_key_gdpr));
            // The consent preference may be null; only the pro preference is required before
            // handing both to AdManager.
            if (proPref != null) {
                AdManager.setupPreferences(proPref, gdprPref);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ((ActivityMain) getActivity()).updateTitle(false, getString(R.string.title_settings));
        }
    }

    @Override
    public void onDestroyView() {
        AdManager.release(getContext());
        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.settings_key_root_write));
        Preference testPref = findPreference(getString(R.string.settings_key_root_test));

        boolean state = (Boolean) newValue;
        // Unchecking here means root write is never left checked while root read is off; turning
        // read back on does not re-check it.
        if (!state) {
            cbPref.setChecked(false);
        }

        cbPref.setEnabled(state);
        testPref.setEnabled(state);

        // Returning true lets the new root-read value be saved.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(getString(R.string.settings_key_root_test))) {
            // Tagged "_frag_settings" with no input object; the toast below shows right away,
            // before any result arrives.
            TaskFragment.enqueue(getActivity(), "_frag_settings", new RootTestCallback(this), null);

            Toast.makeText(getContext(),R.string.settings_root_test_toast, Toast.LENGTH_SHORT).show();

            return true;
        } else {
            return false;
        }
    }

    /**
     * A static nested class keeps no reference to the fragment; deliver receives the fragment as
     * an argument instead.
     */
    private static class RootTestCallback implements TaskFragment.TaskCallback {
        private final RootAccess rootChecker;

        private RootTestCallback(SettingsFragment frag) {
            // With no context the checker stays null, and process then reports failure.
            if (frag.getContext() != null) {
                rootChecker = ((ApplicationMain) frag.getContext().getApplicationContext()).getRootAccess();
            } else {
                rootChecker = null;
            }
        }

        @Override
        public Object process(Object object) {
            // The result is boxed to a Boolean, which deliver unboxes.
            return rootChecker != null && rootChecker.runCommand(null, -1, false, null, null, false);
        }

        @Override
        public void deliver(Fragment frag, Object result) {
            Preference pref = ((SettingsFragment) frag).findPreference(frag.getString(R.string.settings_key_root_test));

            // A failed test only changes the summary; it shows no toast.
            if ((Boolean) result) {
                Toast.makeText(frag.getContext(), R.string.settings_root_test_success_toast, Toast.LENGTH_SHORT).show();
                pref.setSummary(R.string.settings_root_test_success_summary);
            } else {
                pref.setSummary(R.string.settings_root_test_failed_summary);
            }
        }
    }
}
