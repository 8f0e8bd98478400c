/*
 * Lists storage roots for the user to pick and mirrors scan progress, passing results on to the
 * hosting MainActivity. onAttach insists on a MainActivity and starts listening to preference
 * changes. onCreateView registers the fragment with StorageRoot, gives the ad view to the activity
 * and shows the overlays on first run only. onResume rebuilds the adapter from
 * StorageRoot.getRoots and registers a media receiver the first time, and onDestroy unregisters
 * both listeners. StorageRoot reports progress back: while a root is SCANNING, its path and
 * progress are shown, and otherwise the bar is hidden and the list and the activity's folder view
 * are refreshed.
 */
package com.oblalix.storageanalyzer;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class FragmentChooseFolder extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnKeyListener {
			
	/**
	 * Set to the root last seen SCANNING, so that only that root leaving the SCANNING state hides
	 * the progress bar.
	 */
	private StorageRoot scanTarget = null;
	private MainActivity activity;
	FolderAdapter adapter;
	private MediaReceiver receiver;
    private AdView adView;
	
	private void populateList() {
				
		StorageRoot.setInternalStorageName(getResources().getString(R.string.internal_storage));
		
		ArrayList<StorageRoot> roots = StorageRoot.getRoots(this);
		
		// populateList runs on every resume and on some preference changes, but the receiver is
		// created and registered only once per fragment instance.
		if (receiver == null) {
		
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			// Media broadcasts carry file: URIs, and without this data scheme the filter would
			// match none of them.
			filter.addDataScheme("file");
									            
			
			receiver  = new MediaReceiver(this);
			getActivity().registerReceiver(receiver, filter);
		
		}
		
		View container = getActivity().findViewById(R.id.fragment_container);
		
		// The last argument is true when the activity's layout has no fragment_container.
		adapter = new FolderAdapter(getActivity(), roots, (container == null));
		
		setListAdapter(adapter);
	}

	public void refreshAdapter() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void showOverlay(View overlay)
	{
		if(getView()!= null) {
			ViewGroup.LayoutParams params = overlay.getLayoutParams();
			// Makes the overlay as large as this fragment's view, and the bottom padding keeps its
			// content above the ad.
			params.height = getView().getHeight();
			params.width = getView().getWidth();

			View adView = getView().findViewById(R.id.adView);

			if (adView != null)
				overlay.setPadding(0, 0, 0, adView.getHeight());

			overlay.findViewById(R.id.overlay_choose_main).setOnClickListener(activity);
			overlay.requestLayout();

			overlay.setVisibility(View.VISIBLE);
		}

	}
	
	public void onScanComplete(StorageRoot root) {
		root.clearResults();
		
		if (adapter != null)
			adapter.notifyDataSetChanged();
		activity.showFolder(root);
	}

	public void onScanProgress(StorageRoot root, boolean isFinished) {
		View parent = getView();
		
		if (parent != null) {
			LinearLayout progressLayout;
			
			if (root.getState() == ScanState.SCANNING) {
				scanTarget = root;

				
				progressLayout = (LinearLayout) parent.findViewById(R.id.scan_progress);
				progressLayout.setVisibility(View.VISIBLE);
				TextView dirView = (TextView)parent.findViewById(R.id.scan_directory);
				ProgressBar progressBar = (ProgressBar)parent.findViewById(R.id.scan_progress_bar);

				
				dirView.setText(root.getCurrentPath());	
				// The cast truncates the scaled value, so a progress of 0.2567 sets the bar to
				// 256.
				progressBar.setProgress((int)(root.getProgress() * 1000));
				
				
			} else {

				// This is a reference comparison, so another root finishing leaves the bar showing
				// for the root still being scanned.
				if (root == scanTarget ) {
					progressLayout = (LinearLayout) parent.findViewById(R.id.scan_progress);
					progressLayout.setVisibility(View.GONE);
				}
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
				activity.refreshFolder(root, isFinished);
			}
		}
	}
	
	public void onDoneClicked() {
		activity.navigateHome();
	}
	
	public FragmentChooseFolder() {

	}
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Later callbacks call MainActivity methods, so any other host fails here at attach time.
		if (act instanceof MainActivity ) {
			activity = (MainActivity) act;
		} else throw new ClassCastException(act.toString() + " must be a MainActivity");
		
		PreferenceManager.getDefaultSharedPreferences(act).registerOnSharedPreferenceChangeListener(this);
	
	}

	@Override public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.activity_choose_folder, container, false);

		View list = fragmentView.findViewById(android.R.id.list);

		list.setOnKeyListener(this);

		StorageRoot.registerListener(this);

		// Look up the AdView as a resource and hand it to the activity.
		adView = (AdView) fragmentView.findViewById(R.id.adView);

		if (adView != null) {
			activity.setAdView(adView);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The flag is set right after the overlays are shown, so they appear only the first time
		// this view is created.
		if (!prefs.getBoolean("settings_key_shown_choose_folder", false)) {
			activity.showOverlays(true, false);

			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean("settings_key_shown_choose_folder", true);

			// apply saves asynchronously, so view creation does not wait on disk.
			editor.apply();
		}

		return fragmentView;
	}
	
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}

		if (receiver != null) {
			try {
				getActivity().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// receiver was not registered; nothing to do
			}
		}
		
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// if key is the enter key, imitate a regular click on the list view
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// getSelectedView is null when no row is selected, and then Enter does nothing.
				View selected = ((ListView)v).getSelectedView();
				if (selected != null) {
					selected.performClick();
				}
			}
		}
		
		// Returning false lets the list still handle every key itself, including Enter.
		return false;
	}
	
	@Override
	public void onPause() {
		// Pause the AdView.
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		populateList();

		// Resume the AdView.
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// A change to the read setting reloads the roots and rebuilds the list, while a change to
		// the write setting is only passed to the activity.
		if (key.equals(getResources().getString(R.string.settings_key_root_read))) {
			activity.onSharedPreferenceChanged(preferences, key);
			StorageRoot.reloadRoots();
			populateList();
		}
		if (key.equals(getResources().getString(R.string.settings_key_root_write))) {
			activity.onSharedPreferenceChanged(preferences, key);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MainActivity activity = (MainActivity) getActivity();
		
		// getActivity can be null once the fragment is detached, so both the activity and its
		// action bar are checked.
		if (activity != null && activity.getActionBar() != null) {
			activity.getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

}
