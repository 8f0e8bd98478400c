/*
 * Shows the preference screen and keeps the root write and root test entries usable only while
 * root read is on. The stored root read value sets their enabled state when the screen opens, and
 * the change listener keeps it in step afterwards. Clicking root test starts a RootTestTask and
 * shows a toast.
 */
package com.oblalix.storageanalyzer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.addPreferencesFromResource(R.xml.preferences);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// set the enabled state from the stored root read setting
		Preference rootWritePref = this.findPreference(this.getResources().getString(R.string.settings_key_root_write));
		// Defaults to false, so both dependent entries start disabled when root read was never
		// stored.
		rootWritePref.setEnabled(preferences.getBoolean(this.getResources().getString(R.string.settings_key_root_read),
				false));

		Preference rootTestPref = this.findPreference(this.getString(R.string.settings_key_root_test));
		rootTestPref.setEnabled(preferences.getBoolean(this.getString(R.string.settings_key_root_read), false));

		this.findPreference(this.getResources().getString(R.string.settings_key_root_read)).setOnPreferenceChangeListener(
				this);
		rootTestPref.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// preference was changed, update enabled state
		CheckBoxPreference writePreference = (CheckBoxPreference) this.findPreference(this.getResources().getString(
				R.string.settings_key_root_write));
		Preference testPreference = this.findPreference(this.getString(R.string.settings_key_root_test));

		// The cast assumes root read stores a Boolean; turning it off also unchecks root write so
		// it cannot stay on while disabled.
		if (!((Boolean) newValue)) {
			writePreference.setChecked(false);
		}

		writePreference.setEnabled(((Boolean) newValue));
		testPreference.setEnabled(((Boolean) newValue));
		// Returning true lets the new root read value be saved.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		new RootTestTask(this).execute();
		Toast.makeText(this, R.string.settings_root_test_toast, Toast.LENGTH_SHORT).show();
		// Returning false leaves the click to the framework's default handling after the task and
		// toast have started.
		return false;
	}

}
