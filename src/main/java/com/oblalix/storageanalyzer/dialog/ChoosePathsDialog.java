/*
 * A dialog lets the user tick which storage folders are analysed. It builds an opening tick set
 * from stored preference lists and passes it to the data fragment, which returns the list adapter.
 * On save it compares the adapter's ticks with that opening set. The difference is written back as
 * manual show and hide lists and applied to the activity's file tree. Shown paths that are not
 * system mounts are then reported. The opening set is kept in the saved state, so a recreated
 * dialog compares against the same baseline.
 */
package com.oblalix.storageanalyzer.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.oblalix.storageanalyzer.ActivityMain;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.core.AdManager;
import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.tree.StorageFile;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChoosePathsDialog extends DialogFragment implements View.OnClickListener {

	private TreeAdapter adapter;
	/**
	 * Ticks as they stood when the dialog opened. saveSelectedPaths treats any difference from
	 * this set as a user change.
	 */
	private Set<String> tickedPaths;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		assert getActivity() != null;
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_choose_paths, null);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (getActivity() != null)
			((ActivityMain)getActivity()).markShown("settings_key_shown_choose_paths");

		List<String> hide = AppUtils.getStringList(preferences, getString(R.string.path_type_manual_hide));
		List<String> auto = AppUtils.getStringList(preferences, getString(R.string.path_type_auto));
		List<String> show = AppUtils.getStringList(preferences, getString(R.string.path_type_manual_show));
		List<String> autoMounted = AppUtils.getStringList(preferences, getString(R.string.path_type_auto_mounted));
		List<String> autoDuplicate = AppUtils.getStringList(preferences, getString(R.string.path_type_auto_duplicate));

		// The order gives later lists priority. Duplicates are dropped after the auto lists are
		// added, manual shows are added after that, and manual hides are removed last. So a path
		// in both auto and hide starts unticked, and a path in autoDuplicate and show starts
		// ticked.
		tickedPaths = new HashSet<>();
		if (savedInstanceState == null)
		{
			tickedPaths.addAll(auto);
			tickedPaths.addAll(autoMounted);
			tickedPaths.removeAll(autoDuplicate);
			tickedPaths.addAll(show);
			tickedPaths.removeAll(hide);
		}
		else
		{
			// On recreation the saved opening tick set replaces the preference-derived one. The
			// unsaved ticks survive in the data fragment's cached adapter, and saving compares
			// them with this set.
			List<String> list = savedInstanceState.getStringArrayList("_ticklist");
			if (list != null) tickedPaths.addAll(list);
		}

		RecyclerView list = view.findViewById(R.id.list_choose_paths);
		list.setLayoutManager(new LinearLayoutManager(list.getContext(), LinearLayoutManager.VERTICAL, false));

		if (getFragmentManager() != null)
		{
			// The adapter comes from the data fragment tagged "_frag_data", which builds the
			// listing with the opening ticks.
			StorageFragment frag = (StorageFragment) getFragmentManager().findFragmentByTag("_frag_data");
			if (frag != null)
				adapter = frag.getFileListing(tickedPaths);
			list.setAdapter(adapter);
		}


		view.findViewById(R.id.list_choose_save).setOnClickListener(this);
		view.findViewById(R.id.list_choose_help).setOnClickListener(this);
		view.findViewById(R.id.list_choose_cancel).setOnClickListener(this);

		((ActivityMain)getActivity()).attachOverlay(view.findViewById(R.id.choose_paths_overlay));

		dialog.setView(view);
		dialog.setTitle(R.string.choose_folder_title);
		return dialog.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the opening set is saved here, not the current ticks.
		outState.putStringArrayList("_ticklist", new ArrayList<>(tickedPaths));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.list_choose_help:
				if (getActivity() != null) ((ActivityMain)getActivity()).showHelp();
				break;
			// Preferences and the tree are updated before the dialog closes.
			case R.id.list_choose_save:
				saveSelectedPaths();
				dismiss();
				break;
			case R.id.list_choose_cancel:
				dismiss();
				break;
		}
	}

	private void saveSelectedPaths() {
		if (getActivity() == null) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		List<String> hidden = AppUtils.getStringList(preferences, getString(R.string.path_type_manual_hide));
		List<String> shown = AppUtils.getStringList(preferences, getString(R.string.path_type_manual_show));
		List<String> ticked = adapter.getSelectedPaths();
		boolean changed = false;

		List<String> newShown = new ArrayList<>(shown);
		List<String> newHidden = new ArrayList<>(hidden);

		// A newly ticked path that was manually hidden just loses its hide entry. Any other newly
		// ticked path becomes a manual show. Example: ticking a hidden path leaves both lists
		// without it, so the automatic rules decide again.
		for (String path : ticked)
		{
			if (!tickedPaths.contains(path))
			{
				// Newly ticked
				if (hidden.contains(path))
					newHidden.remove(path);
				else
					newShown.add(path);
				changed = true;
            }
		}

		// This mirrors the loop above. A newly unticked path that was manually shown loses its
		// show entry, and any other becomes a manual hide.
		for (String path : tickedPaths)
		{
			if (!ticked.contains(path))
			{
				// Newly unticked
				if (shown.contains(path))
					newShown.remove(path);
				else
					newHidden.add(path);
				changed = true;
			}
		}

		// The preferences are written only when at least one tick differs from the opening set.
		if (changed)
		{
			AppUtils.putStringList(preferences, getString(R.string.path_type_manual_show), newShown);
			AppUtils.putStringList(preferences, getString(R.string.path_type_manual_hide), newHidden);
		}

		// The tree gets the same changes: newly ticked paths are added and newly unticked ones
		// removed.
		for (String path : ticked)
			if (!tickedPaths.contains(path))
				((ActivityMain) getActivity()).getFileTree().addPath(new StorageFile(path), 1);

		for (String path: tickedPaths)
			if (!ticked.contains(path))
				((ActivityMain) getActivity()).getFileTree().removePath(new StorageFile(path), 1);

		// Each path in newShown is reported unless it is in the system_mounts array, including
		// paths that were already shown before this save.
		List<String> systemPaths = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.system_mounts)));
		for (String path : newShown)
			if (!systemPaths.contains(path))
			{
				DebugLog.logDebug(DebugLog.choosePathsTag, "New reportable path found - sending: " + path);
				AdManager.reportPath(path, adapter.isPathLoaded(path));
			}
	}
}
