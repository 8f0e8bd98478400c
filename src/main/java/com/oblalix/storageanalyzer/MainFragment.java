/*
 * Shows either the list of storage locations or one selected location's folder view, switching a
 * ViewSwitcher whose child 0 is the list and child 1 is the folder view. The selected location
 * lives in selectedFolder. onCreate restores it from a saved unique key. Every change of selection
 * goes through updateView, which flips the switcher, creates the child FolderFragment if it is
 * absent, hands it the folder and updates the activity title. onCreateView wires the
 * StorageFragment adapter, the empty-view listener, a preference listener, ads and a scan-service
 * binding, and onDestroyView undoes them. The onStarted and onFinished callbacks drive the
 * scanning progress panel.
 */
package com.oblalix.storageanalyzer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.oblalix.storageanalyzer.core.AdManager;
import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.service.ModifyFiles;
import com.oblalix.storageanalyzer.service.ModifyServiceConnection;
import com.oblalix.storageanalyzer.service.ModifyTask;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.DebugLog;

import java.util.Locale;

public class MainFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, ModifyFiles.Listener {
    /**
     * Null means the location list is shown; non-null means that location's folder view is shown
     * in the switcher's second child.
     */
    private StorageLocation selectedFolder;
    /**
     * Assigned in onCreateView; storageListener dereferences it, so the listener must not be
     * registered before this is set.
     */
    private View emptyView;

    /**
     * Keeps the empty placeholder in step with the number of locations held by StorageFragment;
     * added in onCreateView and removed in onDestroyView.
     */
    private final StorageFragment.ItemListener storageListener = new StorageFragment.ItemListener() {
        @Override
        public void onItemAdded(StorageLocation item, int count) {
            // An addition always leaves at least one item, so the placeholder is hidden without
            // checking count.
            emptyView.setVisibility(View.GONE);
        }

        @Override
        public void onItemRemoved(StorageLocation item, int count) {
            // count is the number of items left, so 0 means the list is now empty.
            if (count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemCountChanged(int itemCount) {
            if (itemCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Bound in onCreateView and unbound in onDestroyView.
     */
    private final ModifyServiceConnection scanObserver = new ModifyServiceConnection(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The host is cast to ActivityMain here and throughout, so this fragment only works inside
        // that activity.
        if (savedInstanceState != null && getActivity() != null) {
            StorageFragment frag = ((ActivityMain) getActivity()).getStorageFragment();

            // The saved value is the location's unique key written in onSaveInstanceState, which
            // need not be a file path.
            String path = savedInstanceState.getString("_path");

            // look the saved path up again, it may no longer be in the list of locations
            if (path != null) {
                selectedFolder = frag.findItemByPath(path);

                // a location without a current node is dropped as well
                if (selectedFolder != null && selectedFolder.getCurrentNode() == null) {
                    selectedFolder = null;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_main, menu);

        // let the folder fragment add its items when a folder is selected
        FolderFragment frag = (FolderFragment) getChildFragmentManager().findFragmentById(R.id.folder_list_fragment);
        // Folder-specific menu items are added only while a folder is selected, so the list view
        // shows just menu_main.
        if (frag != null && selectedFolder != null) {
            frag.populateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        FolderFragment frag = (FolderFragment) getChildFragmentManager().findFragmentById(R.id.folder_list_fragment);
        if (frag != null) {
            handled = frag.handleOptionsItem(item);
        }

        // The child folder fragment gets the first chance at every item, even with no folder
        // selected; only unhandled items fall through to the default handling.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedFolder != null) {
            // The key is only written when a folder is selected, so onCreate reads a null path and
            // leaves the list shown otherwise.
            outState.putString("_path", selectedFolder.getUniqueKey());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

        // Without a host the layout is returned unpopulated, with no adapter, listeners or scan
        // binding. onDestroyView guards its own teardown on the same check.
        if (getActivity() == null) {
            return rootView;
        }

        StorageFragment frag = ((ActivityMain) getActivity()).getStorageFragment();
        ((ActivityMain) getActivity()).showHintOnce("settings_key_shown_choose_folder");

        RecyclerView recyclerView = rootView.findViewById(R.id.main_list);

        int columns = getResources().getInteger(R.integer.main_list_columns);

        // The adapter comes from the shared StorageFragment; the matching hideListView call is in
        // onDestroyView.
        MainListAdapter adapter = frag.showListView();
        if (columns <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            // The column count is a resource, so it can differ by screen configuration; one column
            // uses a plain linear list instead.
            GridLayoutManager manager = new GridLayoutManager(getActivity(), columns);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    DebugLog.logDebug(DebugLog.bugItemNumberTag, String.format(Locale.US, "Position: %d. Count: %d", position, adapter.getItemCount()));
                    // A lone item spans two columns so it is not left half width. For example,
                    // with 2 columns and 1 item it fills the row; with 3 or more items each takes
                    // one column.
                    if (adapter.getItemCount() == 1) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(manager);
        }


        recyclerView.setAdapter(adapter);

        emptyView = rootView.findViewById(R.id.main_list_empty);

        // Registered only after emptyView is assigned on the line above, since every callback
        // writes to it.
        frag.addListener(storageListener);

        // register for settings changes
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        DebugLog.logDebug(DebugLog.billingTag, "register change listener");
        // Paired with the unregister call in onDestroyView.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        View adView = rootView.findViewById(R.id.adView);
        AdManager.loadAd(adView);

        ((ProgressBar) rootView.findViewById(R.id.main_scanning_progress)).setMax(10000);

        // Bound here and unbound first thing in onDestroyView; scan callbacks can arrive while the
        // view exists.
        scanObserver.bind(getContext());

        // The root view is passed explicitly because getView() is still null until onCreateView
        // returns.
        updateView(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unbinding runs even without a host, unlike the teardown below.
        scanObserver.unbind(getActivity());

        AdManager.destroy(getContext());

        // Mirrors the early return in onCreateView: with no host, nothing below was registered
        // there either.
        if (getActivity() != null) {
            // unregister from settings changes
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            DebugLog.logDebug(DebugLog.billingTag, "unregister change listener");
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

            StorageFragment frag = ((ActivityMain) getActivity()).getStorageFragment();
            if (frag != null) {
                frag.hideListView();
                frag.removeListener(storageListener);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdManager.pause(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        AdManager.resume(getContext());

        if (getActivity() != null) {
            ((ActivityMain) getActivity()).updateTitle(selectedFolder == null, selectedFolder == null ? getString(R.string.app_name) : selectedFolder.getLabel());

            ((ActivityMain) getActivity()).getStorageFragment().removeMissingItems();
        }
    }

    /**
     * A null rootView means "use the current view"; if the fragment has no view yet, nothing is
     * updated.
     */
    private void updateView(View rootView) {
        if (rootView == null) {
            // fall back to the fragment's own view
            rootView = getView();
        }

        if (rootView == null) {
            return;
        }

        // the layout holds either the single pane or the two pane switcher
        ViewSwitcher switcher = rootView.findViewById(R.id.main_switcher_single_pane);
        if (switcher == null) {
            switcher = rootView.findViewById(R.id.main_switcher_two_pane);
        }

        // Returning to the list invalidates the menu so the folder items added in
        // onCreateOptionsMenu go away.
        if (selectedFolder == null) {
            switcher.setDisplayedChild(0);
            if (getActivity() != null) {
                ((ActivityMain) getActivity()).supportInvalidateOptionsMenu();
            }
        } else {
            switcher.setDisplayedChild(1);
        }

        // add the folder fragment if it is missing
        FolderFragment frag = (FolderFragment) getChildFragmentManager().findFragmentById(R.id.folder_list_fragment);
        // The child fragment is created once and committed synchronously with
        // executePendingTransactions, so setFolder below acts on an attached fragment rather than
        // one still queued.
        if (frag == null) {
            frag = new FolderFragment();

            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(R.id.folder_list_fragment, frag, "_frag_folder");
            trans.commit();

            getChildFragmentManager().executePendingTransactions();
        }

        // Also called with null, which lets the folder fragment clear its state when the list is
        // shown.
        frag.setFolder(selectedFolder);

        ((ActivityMain) getActivity()).updateTitle(selectedFolder == null, selectedFolder == null ? getString(R.string.app_name) : selectedFolder.getLabel());
    }

    /**
     * The folder fragment gets the back press first. Otherwise, only in single-pane layout with a
     * folder selected, back returns to the list. In two-pane layout the press is left to the
     * caller by returning false.
     */
    public boolean handleBack(boolean isConsuming) {
        FolderFragment frag = (FolderFragment) getChildFragmentManager().findFragmentById(R.id.folder_list_fragment);
        if (frag != null && frag.handleBackPress(isConsuming)) {
            return true;
        } else if (getView() != null) {
            ViewSwitcher switcher = getView().findViewById(R.id.main_switcher_single_pane);
            if (switcher != null && selectedFolder != null) {
                selectedFolder = null;
                updateView(null);

                return true;
            }
        }

        return false;
    }

    /**
     * Passing null returns to the location list.
     */
    public void setFolder(StorageLocation folder) {
        selectedFolder = folder;
        updateView(null);
    }

    public StorageLocation getFolder() {
        return selectedFolder;
    }

    /**
     * Bit 1 means the location list is visible; the folder fragment's layout type is ORed in when
     * the folder pane shows. Single pane on the list gives 1; single pane on a folder gives just
     * the layout type; two pane with a folder gives 1 | layout type; no view gives 0.
     */
    public int getPaneState() {
        int state = 0;

        if (getView() != null) {
            ViewSwitcher switcher = getView().findViewById(R.id.main_switcher_single_pane);
            if (switcher == null) {
                // two pane mode, the main list is always shown
                switcher = getView().findViewById(R.id.main_switcher_two_pane);
                state = 1;

                if (switcher.getDisplayedChild() != 0) {
                    FolderFragment frag = (FolderFragment) getChildFragmentManager().findFragmentById(R.id.folder_list_fragment);

                    if (frag != null) {
                        state |= frag.getLayoutType();
                    }
                }
            } else {
                if (switcher.getDisplayedChild() == 0) {
                    state = 1;
                } else {
                    FolderFragment frag = (FolderFragment) getChildFragmentManager().findFragmentById(R.id.folder_list_fragment);
                    if (frag != null) {
                        state = frag.getLayoutType();
                    }
                }
            }
        }

        return state;
    }

    /**
     * State 1 sizes and places the overlay over the main list using its offset from the root view;
     * any other state is positioned by the folder fragment. The overlay must carry RelativeLayout
     * parameters.
     */
    public void animateLayout(final View overlay, int state) {
        if (getView() == null) {
            return;
        }

        View folderView;
        int[] offset;
        RelativeLayout.LayoutParams layoutParams;
        if (state == 1) {
            folderView = getView().findViewById(R.id.main_list);

            offset = new int[2];
            AppUtils.getOffsetFromRoot(folderView, offset);

            layoutParams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
            layoutParams.width = folderView.getWidth();
            layoutParams.height = folderView.getHeight();
            layoutParams.leftMargin = offset[0];
            layoutParams.topMargin = offset[1];

            overlay.requestLayout();

            // if initial width was zero then re-run since the main list
            // is likely being laid out in this pass.
            if (folderView.getWidth() == 0) {
                // The retry is posted to the main loop and repeats each pass until the list has a
                // nonzero width.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animateLayout(overlay, 1);
                    }
                });
            }
        } else {
            // The folder fragment is assumed to exist here, which updateView guarantees once the
            // view is built.
            FolderFragment frag = (FolderFragment) getChildFragmentManager().findFragmentById(R.id.folder_list_fragment);

            frag.positionOverlay(overlay, state);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the root-read setting triggers pruning of locations.
        if (key.equals(getResources().getString(R.string.settings_key_root_read))) {
            // run on the next pass of the application main loop
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((ActivityMain) getActivity()).getStorageFragment().removeMissingItems();
                    }
                }
            });
        }
    }

    /**
     * Also called from onFinished to refresh the panel, so it must cope with finished tasks.
     */
    @Override
    public void onStarted(ModifyTask task) {
        // operation 6 is the scan
        if (task.getOperation() == ModifyTask.OPERATION_SCAN && getView() != null) {
            View scanningView = getView().findViewById(R.id.main_scanning);
            TextView scanPathView = getView().findViewById(R.id.main_scanning_directory);
            ProgressBar progress = getView().findViewById(R.id.main_scanning_progress);

            // if pending folder is null then it is still scanning
            if (task.getPendingFolder() == null) {
                scanningView.setVisibility(View.VISIBLE);

                scanPathView.setText(task.getScanPath());
                progress.setProgress(task.getProgressPercent());
            } else {
                scanningView.setVisibility(View.GONE);

                scanPathView.setText(null);
                progress.setProgress(0);
            }
        }
    }

    @Override
    public void onFinished(ModifyTask task) {
        // merge the pending folder into the destination, then update the UI from the task's state
        if (task != null && task.getOperation() == ModifyTask.OPERATION_SCAN) {
            // setRootNode receives whatever the task holds as its pending folder; onStarted then
            // hides the panel and resets progress when that folder is non-null.
            task.getDestinationFolder().setRootNode(task.getPendingFolder());
            onStarted(task);
        }
    }
}
