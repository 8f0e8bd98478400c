/*
 * Shows one folder of a scanned storage tree as either a pie chart or a list with a bar chart,
 * lets the user select entries by tap, drag or long press, and drives deletion of the selection.
 * updateView is the central refresh: it sorts the current folder, fills the info texts, feeds the
 * chart and the list adapter, then calls setDisplayMode and updateSelectionUi. updateSelectionUi
 * keeps selectedNodes, the checked list rows, the chart highlight and the action mode in step.
 * Deletion is a state machine: lifecycle callbacks, dialog choices, folder-access results and
 * delete-task outcomes all arrive as a DeleteEvent through onDeleteEvent, which dispatches on the
 * static deleteState to one handler per state. deleteState, deleteMode and pauseDepth are static,
 * so they outlive a recreated fragment, while the rest of the delete context travels through the
 * saved-instance Bundle.
 */
package com.oblalix.storageanalyzer;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.oblalix.storageanalyzer.tree.FileNode;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageFolderTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wired as the pie chart's touch and long-click listener and the root view's click listener in
 * onCreateView, the list's item and long-item listener in onStart, and a preference listener
 * between onCreateView and onDestroyView. onTouch also handles any ViewBarGraphLinearLayout whose
 * tag holds its row's node, which is how list rows feed the double-tap detection read by
 * onItemClick.
 */
public class FragmentShowFolder extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Counts onPause calls not yet matched by onResume. Because it is static it survives the
     * fragment being recreated, so only the outermost pause and the final matching resume reach
     * the delete state machine.
     */
    private static int pauseDepth;
    /**
     * Current state of the delete flow. Being static, it carries an in-progress delete across
     * recreation; onCreate resets it to NOTHING only when there is no saved state.
     */
    private static DeleteState deleteState = DeleteState.NOTHING;
    /**
     * NORMAL for a first attempt, ALTERNATIVE when Deleter.startDelete was given a DocumentFile
     * parent from findPersistedUri, and POST_ALTERNATIVE after the user cancelled the repeat
     * folder request. It decides the error text for mode 128 and whether SU_SHELL_START pauses or
     * cancels the delete.
     */
    private static DeleteMode deleteMode = DeleteMode.NORMAL;

    /**
     * True while the flipper shows child 1 (the list), false for child 0 (the pie chart);
     * setDisplayMode and toggleDisplayMode keep it matched to the flipper.
     */
    boolean listLayout = false;
    FolderItem currentFolder = null;
    private DeleteDialogType deleteDialogType = DeleteDialogType.CONFIRM;
    private StorageRoot rootFolder = null;
    /**
     * Set by navigateUp so the next updateSelectionUi does not start the action mode for the
     * folder preselected after going up; every branch of updateSelectionUi clears it again.
     */
    private boolean suppressRefresh = false;
    /**
     * Started by openSelectedNode when the single selected node is a FileNode and this is
     * non-null.
     */
    Intent pendingIntent = null;
    /**
     * defaultSortOrder mirrors the sort preference; currentSortOrder is what the view sorts by and
     * is reset to the default whenever updateView runs with resetSortOrder.
     */
    private String defaultSortOrder = null;
    private String currentSortOrder = null;
    /**
     * When true, the sort toggle in onOptionsItemSelected is also written back to preferences and
     * becomes the new default.
     */
    private boolean rememberSortOrder = false;
    /**
     * savedDisplayMode mirrors the display preference and currentDisplayMode is what updateView
     * shows; the pair works like the sort order fields above.
     */
    private String savedDisplayMode = null;
    private int deleteTotalFiles = 0;
    private String currentDisplayMode = null;
    private boolean rememberDisplayMode = false;
    /**
     * Raised around this fragment's own preference writes so onSharedPreferenceChanged returns at
     * once instead of rebuilding the view for a change it made itself.
     */
    private boolean updatingPreference = false;
    /**
     * Delete context captured on DELETE_CLICK: the folder and root on screen at that moment plus a
     * copy of the selection, so the targets stay fixed if the user navigates elsewhere before the
     * delete ends. onSaveInstanceState stores them and onCreateView rebuilds them.
     */
    private FolderItem deleteNode = null;
    private StorageRoot deleteRoot = null;
    private ArrayList<StorageFolderTag> deleteFiles;
    private String deleteDialogTitle;
    private String deleteDialogMessage;
    private DeleteDialogFragment deleteDialog;
    private MainActivity mainActivity;
    /**
     * Posted to the view after every display switch so the update runs only once the new layout
     * has been laid out.
     */
    private final Runnable updateRunnable = new UpdateViewRunnable(this);
    /**
     * selectedNodes is the live selection. selectedBeforeLongPress is a copy taken when
     * multi-select starts on the pie or a multi-select touch begins, and pieSelectionSnapshot is
     * refilled with the pie items swept by the current drag.
     */
    private final SelectionList selectedBeforeLongPress = new SelectionList(1);
    private final SelectionList pieSelectionSnapshot = new SelectionList(2);
    final SelectionList selectedNodes = new SelectionList(0);
    boolean multiSelectMode = false;
    private boolean pieDragged = false;
    private boolean selectInverse = false;
    private boolean touchActive = false;
    /**
     * pendingOpenNode marks a second tap that will open the node if the finger lifts on it;
     * pendingSelectNode marks a touch on the sole selected node that will finish the action mode
     * on lift. Moving onto another node drops either one.
     */
    private StorageFolderTag pendingOpenNode = null;
    private StorageFolderTag pendingSelectNode = null;
    private StorageFolderTag lastTouchedNode = null;
    ActionMode actionMode = null;
    private final ActionMode.Callback actionModeCallback = new ActionModeCallback(this);
    /**
     * A long press on a list row is followed by an item click for the same row; this flag swallows
     * that click so it does not undo the selection just made.
     */
    private boolean ignoreNextItemClick = false;
    /**
     * Detail code of the last delete event. onResume hands it back with RESUME, which is how the
     * code from SD_REQUEST_COMPLETE_ERROR reaches handleRepeatDialogEvent; it is also saved in the
     * Bundle.
     */
    private int deleteInfo;
    /**
     * Child list last handed to the list adapter; item positions index into it, and onTouch walks
     * it to rebuild a multi-selection.
     */
    private List currentItems;
    private View overlayView = null;
    private DeleteSdDialogFragment deleteSdDialog;
    /**
     * Where the current pie touch went down, its start angle, the last angle seen and the signed
     * rotation summed since the down event.
     */
    private float touchDownX;
    private float touchDownY;
    private double startAngle;
    private double lastAngle;
    private double totalRotation;
    /**
     * Tap timing state; doubleTapTimeout is read from ViewConfiguration in onCreate, and the bar
     * graph fields record the last row tapped and when.
     */
    private long lastTapTime;
    private int doubleTapTimeout;
    private boolean barGraphDoubleTap;
    private StorageFolderTag lastClickedNode;
    private long lastItemClickTime;

    /**
     * Used for delete results, which can arrive while the fragment is detached; catching
     * IllegalStateException lets that case pass without a toast.
     */
    private void showToast(int resourceId) {
        try {
            Toast.makeText(getActivity(), getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException ignored) {
            // the fragment may no longer be attached
        }
    }

    /**
     * Rebuilds everything shown for currentFolder. The reset flags restore the default sort order
     * and display mode, and resetSelection replaces the selection with just sf (or nothing when sf
     * is null). When currentFolder is null it shows flipper child 0 and returns before any folder
     * field is read. currentSortOrder and currentDisplayMode must be non-null, which onCreate
     * ensures before any view exists.
     */
    private void updateView(View v, StorageFolderTag sf, boolean resetSortOrder, boolean resetDisplayMode, boolean resetSelection) {
        if (v == null) return;

        // check if folder is null and set flipper
        ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.empty_flipper);
        if (flipper != null) {
            if (currentFolder == null) {
                flipper.setDisplayedChild(0);
                getActivity().invalidateOptionsMenu();
                return;
            } else {
                flipper.setDisplayedChild(1);
            }
        }

        // show the help overlay the first time
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!s.getBoolean("settings_key_shown_show_folder", false)) {
            mainActivity.showOverlays(false, true);
        }
        SharedPreferences.Editor e = s.edit();
        e.putBoolean("settings_key_shown_show_folder", true);
        e.apply();

        // reset to the default sort order if required
        if (resetSortOrder) {
            currentSortOrder = defaultSortOrder;
        }

        // reset to the default display setting if required
        if (resetDisplayMode) {
            currentDisplayMode = savedDisplayMode;
        }

        // sort the files
        if (currentSortOrder.equals(getResources().getString(R.string.settings_sort_order_name))) {
            currentFolder.sortByName();
        } else {
            currentFolder.sortBySize();
        }

        // set the text info fields
        TextView t1 = (TextView) v.findViewById(R.id.text_sf_info_root_name);
        // The top of the tree has no parent, so the root's display name is shown instead of the
        // folder's own name.
        if (currentFolder.getParent() == null) {
            t1.setText(rootFolder.getDisplayName());
        } else {
            t1.setText(currentFolder.getName());
        }
        t1 = (TextView) v.findViewById(R.id.text_sf_info_path);
        t1.setText(currentFolder.getPath());

        t1 = (TextView) v.findViewById(R.id.text_sf_info_total);
        TextView t2 = (TextView) v.findViewById(R.id.text_sf_info_available);
        TextView t3 = (TextView) v.findViewById(R.id.text_sf_info_root);
        TextView t4 = (TextView) v.findViewById(R.id.text_sf_info_node);

        t1.setText(String.format(getResources().getString(R.string.show_folder_used_text), MainActivity.formatSize(rootFolder.getUsedBytes()), rootFolder.getDisplayName()));
        // Free space is total minus used bytes of the root, e.g. 64 GB total and 40 GB used prints
        // 24 GB free of 64 GB.
        t2.setText(String.format(getResources().getString(R.string.show_folder_free_text), MainActivity.formatSize(rootFolder.getTotalBytes() - rootFolder.getUsedBytes()), MainActivity.formatSize(rootFolder.getTotalBytes())));
        // Readable size is the sum of readable and extra readable bytes, the same value passed to
        // the bar chart below.
        t3.setText(String.format(getResources().getString(R.string.show_folder_readable_text), MainActivity.formatSize(rootFolder.getReadableBytes() + rootFolder.getReadableExtraBytes())));
        t4.setText(String.format(getResources().getString(R.string.show_folder_current_text), MainActivity.formatSize(currentFolder.getTotalSize())));

        PieChart pc = (PieChart) v.findViewById(R.id.pie_chart);

        // read the mix setting and build the item lists
        boolean mix = s.getBoolean(getResources().getString(R.string.settings_key_mix), getResources().getBoolean(R.bool.settings_default_key_mix));

        // The list gets getChildren with true when sorting by name; the pie chart always gets
        // getChildren with false, so the chart order does not follow the name sort.
        currentItems = currentFolder.getChildren(currentSortOrder.equals(getResources().getString(R.string.settings_sort_order_name)), mix);
        ArrayList<StorageFolderTag> all = currentFolder.getChildren(false, mix);
        pc.setData(currentFolder, rootFolder, all, mix);

        // A new adapter is built on every refresh, so the list always reflects the freshly sorted
        // currentItems.
        setListAdapter(new FolderListAdapter(getActivity(), currentItems, currentFolder, this));

        // set values on the barchart
        ViewBarChart vc = (ViewBarChart) v.findViewById(R.id.barchart);
        vc.setValues(currentFolder.getTotalSize(), currentFolder.getDirectSize(), rootFolder.getReadableBytes() + rootFolder.getReadableExtraBytes(), rootFolder.getUsedBytes(), rootFolder.getTotalBytes());

        // Without resetSelection the previous selection is kept as it is, which is how a sort or
        // preference change keeps the user's selection.
        if (resetSelection) {
            // clear selection
            selectedNodes.clear();
            if (sf != null) {
                selectedNodes.addNode(sf);
            }
        }

        // update the layout mode
        if (currentDisplayMode.equals(getResources().getString(R.string.settings_display_list))) {
            setDisplayMode(true, v);
        } else {
            setDisplayMode(false, v);
        }

        // refresh the selection display
        updateSelectionUi(v);

        // set the action bar title to the root
        mainActivity.setActionBarTitle(rootFolder.getDisplayName());
        // The options menu depends on rootFolder, currentFolder and listLayout, so it is rebuilt
        // after each refresh.
        getActivity().invalidateOptionsMenu();
    }

    // store the delete dialog contents without showing it
    private void setDeleteDialogState(DeleteDialogType deleteDialogType, String deleteDialogTitle, String deleteDialogMessage) {
        this.deleteDialogType = deleteDialogType;
        this.deleteDialogTitle = deleteDialogTitle;
        this.deleteDialogMessage = deleteDialogMessage;
    }

    /**
     * Handler for DIALOG_SD_HELP, where the SD help dialog is up. RESUME re-shows it, OK launches
     * the folder-access request and waits in TRANSITION_SD_REQUEST, and every other event abandons
     * the delete.
     */
    private void handleSdRequestEvent(DeleteEvent event) {
        switch (event) {
            case RESUME:
                // show the dialog again if it isn't showing
                showDeleteSdDialog();
                break;
            case OK:
                dismissDeleteSdDialog();
                // The first delete target's location tells requestFolderAccess which folder the
                // access is needed for; deleteNode is the fallback.
                StorageFolderTag node = deleteFiles.get(0);
                if (node == null) {
                    node = deleteNode;
                }
                MainActivity.requestFolderAccess(new File(deleteRoot.getPath()), node.getLocation(), this);
                deleteState = DeleteState.TRANSITION_SD_REQUEST;
                break;
            case CANCEL:
            case HELP:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
                clearDeleteState();
                break;
        }
    }

    // update normal / pie chart display mode
    private void setDisplayMode(boolean showList, View v) {
        ViewFlipper f = (ViewFlipper) v.findViewById(R.id.flipper);
        // Child 1 is the list. Child 0 is the pie chart.
        if (showList) {
            f.setDisplayedChild(1);
            listLayout = true;
        } else {
            f.setDisplayedChild(0);
            listLayout = false;
        }

        // update the icon
        getActivity().invalidateOptionsMenu();

        // update context menu
        if (actionMode != null) {
            actionMode.invalidate();
        }

        // run the update once the view has been laid out
        v.post(updateRunnable);
    }

    /**
     * Recomputes the selected total and pushes the selection to every widget. In multi-select the
     * action mode stays open even with nothing selected; in single-select it is open only while
     * exactly one node is selected and finished otherwise.
     */
    private void updateSelectionUi(View v) {
        long totalSelected = 0L;
        if (multiSelectMode) {
            if (!suppressRefresh) {
                startSelectionActionMode();
            }
            suppressRefresh = false;
            for (StorageFolderTag i : (Iterable<StorageFolderTag>) selectedNodes) {
                totalSelected += i.getSize();
            }
        } else {
            if (selectedNodes.size() == 1) {
                totalSelected = ((StorageFolderTag) selectedNodes.get(0)).getSize();
                if (!suppressRefresh) {
                    startSelectionActionMode();
                }
                suppressRefresh = false;
            } else {
                finishActionMode();
                suppressRefresh = false;
            }
        }

        LinearLayout l = (LinearLayout) v.findViewById(R.id.layout_selected);
        TextView t = (TextView) v.findViewById(R.id.text_sf_info_selected);
        // Some layouts wrap the selected text in layout_selected; without that wrapper the text
        // itself is made INVISIBLE, keeping its space.
        if (selectedNodes.size() == 0) {
            if (l != null) {
                l.setVisibility(View.GONE);
            } else {
                t.setVisibility(View.INVISIBLE);
            }
        } else {
            if (l != null) {
                l.setVisibility(View.VISIBLE);
            } else {
                t.setVisibility(View.VISIBLE);
            }
            // The selected total is formatted into the resource string after a leading space, e.g.
            // three selected nodes of 1, 2 and 3 MB show 6 MB.
            t.setText(String.format(" " + getResources().getString(R.string.show_folder_selected_text), MainActivity.formatSize(totalSelected)));
        }

        // Only the visible mode's widgets are updated; the other mode picks the selection up when
        // toggleDisplayMode calls this method again.
        if (!listLayout) {
            // update the chart selection
            PieChart pc = (PieChart) v.findViewById(R.id.pie_chart);
            if (currentFolder != null) {
                pc.setSelection(selectedNodes, totalSelected, multiSelectMode);
            }
        } else {
            // update the bar chart selection
            ViewBarChart bv = (ViewBarChart) v.findViewById(R.id.barchart);
            bv.setSelection(totalSelected, multiSelectMode);

            ListView l2 = (ListView) v.findViewById(android.R.id.list);
            // In multi-select each row's checked state is copied from flag 0 of its node, so rows
            // and chart agree on what is selected.
            if (multiSelectMode) {
                l2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                for (int i = 0; i < currentItems.size(); i++) {
                    StorageFolderTag n = (StorageFolderTag) currentItems.get(i);
                    l2.setItemChecked(i, n.hasFlag(0));
                }
            } else {
                l2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (selectedNodes.size() == 1) {
                    l2.setItemChecked(currentItems.indexOf(selectedNodes.get(0)), true);
                } else {
                    // this is the terrible hack required to remove an item from a non-multi selecting list
                    l2.setItemChecked(0, true);
                    l2.setItemChecked(0, false);
                }
            }
        }
    }

    /**
     * Stores the contents and then shows the dialog; the stored contents are also what
     * onSaveInstanceState saves so the dialog text survives recreation.
     */
    private void showDeleteDialog(DeleteDialogType ddt, String title, String message) {
        deleteDialogType = ddt;
        deleteDialogTitle = title;
        deleteDialogMessage = message;
        showDeleteDialog();
    }

    /**
     * Handler for DIALOG_SD_REPEAT, shown after a folder-access request failed. OK asks for access
     * again, CANCEL retries the delete with no DocumentFile parent and marks the mode
     * POST_ALTERNATIVE, and HELP swaps to the SD help dialog.
     */
    private void handleRepeatSdEvent(DeleteEvent event) {
        switch (event) {
            case RESUME:
                // show the dialog again if it isn't showing
                showDeleteDialog();
                break;
            case OK:
                // user should try to select the correct folder from the dialog
                dismissDeleteDialog();
                StorageFolderTag node = deleteFiles.get(0);
                if (node == null) {
                    node = deleteNode;
                }
                MainActivity.requestFolderAccess(new File(deleteRoot.getPath()), node.getLocation(), this);
                deleteState = DeleteState.TRANSITION_SD_REQUEST;
                break;
            case CANCEL:
                dismissDeleteDialog();
                Deleter.startDelete(this, deleteTotalFiles, deleteNode, deleteFiles, null, false);
                deleteState = DeleteState.DELETING;
                deleteMode = DeleteMode.POST_ALTERNATIVE;
                break;
            case HELP:
                dismissDeleteDialog();
                showDeleteSdDialog();
                deleteState = DeleteState.DIALOG_SD_HELP;
                break;
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
                clearDeleteState();
                break;
        }
    }

    /**
     * Handler for TRANSITION_SD_REQUEST_WAITING_FOR_RESUME. On RESUME, other is deleteInfo, the
     * code from SD_REQUEST_COMPLETE_ERROR, and its bits pick which repeat dialog text is shown
     * before moving to DIALOG_SD_REPEAT.
     */
    private void handleRepeatDialogEvent(DeleteEvent event, Integer other) {
        switch (event) {
            case RESUME:
                // ask the user to repeat the folder request
                if ((other & 0x200) == 0x200) {
                    showDeleteDialog(DeleteDialogType.REPEATSD,
                            getResources().getString(R.string.del_sd_canc_title),
                            getResources().getString(R.string.del_sd_canc_message));
                } else if ((other & 0x400) == 0x400) {
                    showDeleteDialog(DeleteDialogType.REPEATSD,
                            getResources().getString(R.string.del_sd_wf_title),
                            getResources().getString(R.string.del_sd_wf_message));
                } else {
                    showDeleteDialog(DeleteDialogType.REPEATSD,
                            getResources().getString(R.string.del_sd_error_title),
                            getResources().getString(R.string.del_sd_error_message));
                }
                deleteState = DeleteState.DIALOG_SD_REPEAT;
                break;
            case OK:
            case PAUSED_CONFIG_CHANGE:
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case HELP:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
            case CANCEL:
                clearDeleteState();
                break;
        }
    }

    /**
     * Handler for TRANSITION_SD_REQUEST_OK_WAITING_FOR_RESUME: once the fragment resumes after
     * access was granted, the delete restarts through the persisted document tree for deleteRoot
     * in ALTERNATIVE mode.
     */
    private void handleAlternativeDeleteEvent(DeleteEvent event) {
        switch (event) {
            case RESUME:
                DocumentFile parent = MainActivity.findPersistedUri(new File(deleteRoot.getPath()));
                Deleter.startDelete(this, deleteTotalFiles, deleteNode, deleteFiles, parent, false);
                deleteState = DeleteState.DELETING;
                deleteMode = DeleteMode.ALTERNATIVE;
                break;
            case OK:
            case PAUSED_CONFIG_CHANGE:
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case HELP:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
            case CANCEL:
                clearDeleteState();
                break;
        }
    }

    /**
     * Handler for PAUSED_CONFIG_CHANGING, entered while the activity is recreated mid-delete.
     * RESUME reattaches the fragment to Deleter, and results that arrive meanwhile are turned into
     * toasts or stored dialog contents rather than shown dialogs.
     */
    private void handlePausedConfigChangeEvent(DeleteEvent event, Integer other) {
        switch (event) {
            case PAUSED_CONFIG_CHANGE:
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
                clearDeleteState();
                break;
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
                clearDeleteState();
                break;
            case OK:
            case HELP:
            case CANCEL:
            case DELETE_CLICK:
            case SU_SHELL_FINISH:
                clearDeleteState();
                break;
            case RESUME:
                Deleter.attach(this);
                deleteState = DeleteState.DELETING;
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
                // Bit 1 is tested before bit 2, so other = 3 gives the del_canc_auto text and
                // neither bit gives the del_canc_error text.
                if ((other & 1) == 1) {
                    showToast(R.string.del_canc_auto_nfd);
                } else if ((other & 2) == 2) {
                    showToast(R.string.del_canc_user_nfd);
                } else {
                    showToast(R.string.del_canc_error_nfd);
                }
                Deleter.reset();
                deleteState = DeleteState.NOTHING;
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
                if ((other & 1) == 1) {
                    setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_auto_sfd_title),
                            getResources().getString(R.string.del_canc_auto_sfd_message));
                } else if ((other & 2) == 2) {
                    setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_user_sfd_title),
                            getResources().getString(R.string.del_canc_user_sfd_message));
                } else {
                    setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_error_sfd_title),
                            getResources().getString(R.string.del_canc_error_sfd_message));
                }
                // The stored failure dialog is shown on the next RESUME by
                // handleFailedDialogEvent, which is the state set just below.
                clearSelectionAndRefresh();
                deleteState = DeleteState.DIALOG_FAILED_OR_CANCELLED;
                break;
            case DELETE_TASK_COMPLETE_NO_ERRORS:
                showToast(R.string.del_fin_afd);
                clearSelectionAndRefresh();
                deleteState = DeleteState.NOTHING;
                break;
            // Unlike the DELETING handler, a recoverable error here does not start the
            // folder-access flow; it only reports it and resets.
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
                showToast(R.string.delete_recoverable_while_paused);
                Deleter.reset();
                deleteState = DeleteState.NOTHING;
                break;
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
                // build the error message
                String s;
                // Bit 0x1000 picks the sfd text over nfd, and other & 0xf0 picks the cause. For
                // other = 0x1030, mode is 48, which matches no single value and is non-zero, so
                // the text ends with del_error_multiple.
                if ((other & 0x1000) == 0) {
                    s = getResources().getString(R.string.del_error_nfd);
                } else {
                    s = getResources().getString(R.string.del_error_sfd);
                }
                int mode = other & 0xf0;
                if (mode == 16) {
                    s += getResources().getString(R.string.del_error_nowriteaccess);
                } else if (mode == 32) {
                    s += getResources().getString(R.string.del_error_rootaccess);
                } else if (mode == 64) {
                    s += getResources().getString(R.string.del_error_kitkat);
                } else if (mode == 128 && deleteMode == DeleteMode.POST_ALTERNATIVE) {
                    s += getResources().getString(R.string.del_error_nosdaccess);
                } else if (mode != 128 && mode != 0) {
                    s += getResources().getString(R.string.del_error_multiple);
                } else {
                    s += getResources().getString(R.string.del_error_unknown);
                }
                setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_error_title), s);
                clearSelectionAndRefresh();
                deleteState = DeleteState.DIALOG_FAILED_OR_CANCELLED;
                break;
            case DELETE_TASK_COMPLETE_UNKNOWN:
                Deleter.reset();
                deleteState = DeleteState.NOTHING;
                break;
            case SU_SHELL_START:
                // Only a NORMAL delete may wait for the root shell; a delete already using a
                // document tree is cancelled instead.
                if (deleteMode == DeleteMode.NORMAL) {
                    Deleter.pause(RootAccessMode.ROOT_ACCESS);
                    deleteState = DeleteState.PAUSED_WAITING_FOR_ROOT_ACCESS;
                } else {
                    Deleter.cancel();
                    Deleter.reset();
                    deleteState = DeleteState.NOTHING;
                }
                break;
        }
    }

    /**
     * Handler for TRANSITION_SD_REQUEST, entered just after the folder-access request is launched.
     * The request is expected to pause the fragment, and only that pause event keeps the flow
     * going by moving to PAUSED_SD_REQUEST.
     */
    private void handlePausedSdRequestEvent(DeleteEvent event) {
        switch (event) {
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
                deleteState = DeleteState.PAUSED_SD_REQUEST;
                break;
            case RESUME:
            case OK:
            case HELP:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
            case CANCEL:
            case SD_REQUEST_COMPLETE_ERROR:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case PAUSED_CONFIG_CHANGE:
                clearDeleteState();
                break;
        }
    }

    /**
     * Handler for DELETING_WAITING_FOR_ROOT_ACCESS, where Deleter is paused while a root shell
     * runs. Pausing the fragment moves to the paused twin state, and SU_SHELL_FINISH reattaches
     * and resumes DELETING.
     */
    private void handleDeletingRootWaitEvent(DeleteEvent event, Integer other) {
        switch (event) {
            case OK:
            case RESUME:
            case HELP:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_CLICK:
            case CANCEL:
                clearDeleteState();
                break;
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
            case PAUSED_CONFIG_CHANGE:
                deleteState = DeleteState.PAUSED_WAITING_FOR_ROOT_ACCESS;
                break;
            case SU_SHELL_FINISH:
                // shell has finished, reattach
                Deleter.attach(this);
                deleteState = DeleteState.DELETING;
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
                // let the deleting state handle the result
                deleteState = DeleteState.DELETING;
                onDeleteEvent(event, other);
                break;
        }
    }

    /**
     * Sums sizes and item counts over the selection and builds the confirm text. It also sets
     * deleteTotalFiles, which every later Deleter.startDelete call reads, so this must run before
     * the delete is confirmed. For a folder reporting 3 folders and 10 files plus 2 plain files,
     * the totals are 3 and 12 and deleteTotalFiles is 15.
     */
    private String buildDeleteConfirmMessage() {
        long totalSelected = 0L;
        int totalFolders = 0;
        int totalFiles = 0;
        for (StorageFolderTag i : (Iterable<StorageFolderTag>) selectedNodes) {
            totalSelected += i.getSize();
            if (i instanceof FolderItem) {
                totalFolders += ((FolderItem) i).getFolderCount();
                totalFiles += ((FolderItem) i).getFileCount();
            } else {
                totalFiles++;
            }
        }

        // total number of items to delete
        deleteTotalFiles = totalFolders + totalFiles;

        String filesFolders;
        // The text variant follows the counts; with no folders it uses the files-only text even
        // when the file count is 0.
        if (totalFolders > 0 && totalFiles > 0) {
            filesFolders = String.format(getResources().getString(R.string.delete_confirm_message_files_and_folders), totalFolders, totalFiles);
        } else if (totalFolders > 0) {
            filesFolders = String.format(getResources().getString(R.string.delete_confirm_message_folders_only), totalFolders);
        } else {
            filesFolders = String.format(getResources().getString(R.string.delete_confirm_message_files_only), totalFiles);
        }

        return String.format(getResources().getString(R.string.delete_confirm_message), filesFolders, MainActivity.formatSize(totalSelected));
    }

    /**
     * Handler for PAUSED_WHILE_VISIBLE, where Deleter was paused because the fragment paused
     * without a configuration change. Outcomes are recorded with setDeleteDialogState rather than
     * shown, and RESUME reattaches and continues deleting.
     */
    private void handlePausedVisibleEvent(DeleteEvent event, Integer other) {
        switch (event) {
            case RESUME:
                deleteState = DeleteState.DELETING;
                Deleter.attach(this);
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
                if ((other & 1) == 1) {
                    showToast(R.string.del_canc_auto_nfd);
                } else if ((other & 2) == 2) {
                    showToast(R.string.del_canc_user_nfd);
                } else {
                    showToast(R.string.del_canc_error_nfd);
                }
                Deleter.reset();
                deleteState = DeleteState.NOTHING;
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
                if ((other & 1) == 1) {
                    setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_auto_sfd_title),
                            getResources().getString(R.string.del_canc_auto_sfd_message));
                } else if ((other & 2) == 2) {
                    setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_user_sfd_title),
                            getResources().getString(R.string.del_canc_user_sfd_message));
                } else {
                    setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_error_sfd_title),
                            getResources().getString(R.string.del_canc_error_sfd_message));
                }
                clearSelectionAndRefresh();
                deleteState = DeleteState.DIALOG_FAILED_OR_CANCELLED;
                break;
            case DELETE_TASK_COMPLETE_NO_ERRORS:
                showToast(R.string.del_fin_afd);
                clearSelectionAndRefresh();
                deleteState = DeleteState.NOTHING;
                break;
            // Without a persisted tree the state moves to DIALOG_SD_HELP without showing anything;
            // that state's RESUME branch shows the SD help dialog once the fragment is back.
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
                // start the SD access dialog flow
                DocumentFile parent = MainActivity.findPersistedUri(new File(deleteRoot.getPath()));
                if (parent == null) {
                    deleteState = DeleteState.DIALOG_SD_HELP;
                } else {
                    // With a persisted tree the delete restarts through it but is paused straight
                    // away, since the fragment is not resumed yet; RESUME then reattaches it.
                    Deleter.startDelete(this, deleteTotalFiles, deleteNode, deleteFiles, parent, false);
                    Deleter.pause(RootAccessMode.UNKNOWN);
                    deleteState = DeleteState.PAUSED_WHILE_VISIBLE;
                    deleteMode = DeleteMode.ALTERNATIVE;
                }
                break;
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
                // build the error message
                String s;
                if ((other & 0x1000) == 0) {
                    s = getResources().getString(R.string.del_error_nfd);
                } else {
                    s = getResources().getString(R.string.del_error_sfd);
                }
                int mode = other & 0xf0;
                if (mode == 16) {
                    s += getResources().getString(R.string.del_error_nowriteaccess);
                } else if (mode == 32) {
                    s += getResources().getString(R.string.del_error_rootaccess);
                } else if (mode == 64) {
                    s += getResources().getString(R.string.del_error_kitkat);
                } else if (mode == 128 && deleteMode == DeleteMode.POST_ALTERNATIVE) {
                    s += getResources().getString(R.string.del_error_nosdaccess);
                } else if (mode != 128 && mode != 0) {
                    s += getResources().getString(R.string.del_error_multiple);
                } else {
                    s += getResources().getString(R.string.del_error_unknown);
                }
                setDeleteDialogState(DeleteDialogType.FAILED, getResources().getString(R.string.del_error_title), s);
                clearSelectionAndRefresh();
                deleteState = DeleteState.DIALOG_FAILED_OR_CANCELLED;
                break;
            // Pause and dialog events are ignored here, so a second pause or a stray button does
            // not cancel a delete that is only waiting.
            case PAUSED_CONFIG_CHANGE:
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
            case OK:
            case CANCEL:
            case DELETE_CLICK:
                break;
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case HELP:
            case SD_REQUEST_COMPLETE_ERROR:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
                clearDeleteState();
                break;
        }
    }

    /**
     * Handler for PAUSED_WAITING_FOR_ROOT_ACCESS. RESUME goes back to waiting for the shell while
     * visible, and completion results are forwarded through the DELETING handler.
     */
    private void handleRootWaitEvent(DeleteEvent event, Integer other) {
        switch (event) {
            case RESUME:
                deleteState = DeleteState.DELETING_WAITING_FOR_ROOT_ACCESS;
                break;
            case OK:
            case PAUSED_CONFIG_CHANGE:
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
            case DELETE_CLICK:
            case CANCEL:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case SD_REQUEST_COMPLETE_ERROR:
            case HELP:
            case SU_SHELL_START:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
                clearDeleteState();
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_UNKNOWN:
                // let the deleting state handle the result
                deleteState = DeleteState.DELETING;
                onDeleteEvent(event, other);
                break;
            // The shell finished while paused; moving to PAUSED_CONFIG_CHANGING makes the coming
            // RESUME reattach to Deleter and continue in DELETING.
            case SU_SHELL_FINISH:
                deleteState = DeleteState.PAUSED_CONFIG_CHANGING;
                break;
        }
    }

    /**
     * Common exit for any event a state does not expect: closes both dialogs, cancels and resets
     * Deleter and returns the machine to NOTHING.
     */
    private void clearDeleteState() {
        dismissDeleteDialog();
        dismissDeleteSdDialog();
        Deleter.cancel();
        Deleter.reset();
        deleteState = DeleteState.NOTHING;
    }

    /**
     * Handler for DIALOG_FAILED_OR_CANCELLED. RESUME shows the stored failure dialog if it is not
     * already up, and OK acknowledges it and returns to NOTHING.
     */
    private void handleFailedDialogEvent(DeleteEvent event) {
        switch (event) {
            case OK:
                deleteState = DeleteState.NOTHING;
                Deleter.reset();
                dismissDeleteDialog();
                break;
            case RESUME:
                // show the dialog again if it isn't showing
                showDeleteDialog();
                break;
            case HELP:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
            case CANCEL:
                clearDeleteState();
                break;
        }
    }

    /**
     * Handler for NOTHING. Most events are ignored; RESUME resets Deleter, and DELETE_CLICK
     * captures the delete context and opens the confirm dialog.
     */
    private void handleIdleEvent(DeleteEvent event) {
        switch (event) {
            case OK:
            case HELP:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case CANCEL:
                break;
            case RESUME:
                Deleter.reset();
                break;
            case DELETE_CLICK:
                // a potential delete has been requested
                deleteNode = currentFolder;
                deleteRoot = rootFolder;
                deleteFiles.clear();
                deleteFiles.addAll(selectedNodes);
                deleteState = DeleteState.DIALOG_CONFIRM;
                showDeleteDialog(DeleteDialogType.CONFIRM, getResources().getString(R.string.delete_confirm_title),
                        buildDeleteConfirmMessage());
                // Starting a fresh delete clears any pause count left over from earlier lifecycle
                // events.
                pauseDepth = 0;
                break;
        }
    }

    /**
     * Looks for a dialog under the tag before creating one, so a dialog the fragment manager
     * restored after recreation is reused instead of duplicated. Contents are only set on a newly
     * created dialog, and a show after the state was saved is dropped.
     */
    private void showDeleteDialog() {
        // get a reference to the fragment manager
        FragmentManager fm = getFragmentManager();

        // see if the delete dialog already exists
        if (deleteDialog == null) {
            deleteDialog = (DeleteDialogFragment) fm.findFragmentByTag("DELETEDIALOG");
        }

        // if the fragment doesn't exist, create it
        if (deleteDialog == null) {
            deleteDialog = new DeleteDialogFragment();
            deleteDialog.setContent(deleteDialogType, deleteDialogTitle, deleteDialogMessage);
            try {
                deleteDialog.show(getFragmentManager(), "DELETEDIALOG");
            } catch (IllegalStateException e) {
                // ignore if the state has already been saved
            }
        }
    }

    /**
     * Same lookup-then-create pattern as showDeleteDialog, under its own tag.
     */
    private void showDeleteSdDialog() {
        // get a reference to the fragment manager
        FragmentManager fm = getFragmentManager();

        // see if the delete dialog already exists
        if (deleteSdDialog == null) {
            deleteSdDialog = (DeleteSdDialogFragment) fm.findFragmentByTag("DELETESDDIALOG");
        }
        // if the fragment doesn't exist, create it
        if (deleteSdDialog == null) {
            deleteSdDialog = new DeleteSdDialogFragment();
            deleteSdDialog.show(getFragmentManager(), "DELETESDDIALOG");
        }
    }

    /**
     * Handler for DIALOG_CONFIRM. OK starts the delete, CANCEL just closes the dialog and returns
     * to NOTHING, RESUME re-shows it, and other events abandon the delete.
     */
    private void handleConfirmDialogEvent(DeleteEvent event) {
        switch (event) {
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
            case HELP:
                clearDeleteState();
                break;
            case RESUME:
                // show the dialog again if it isn't showing
                showDeleteDialog();
                break;
            case OK:
                // user confirmed delete, start deleting
                dismissDeleteDialog();
                // The first attempt passes no DocumentFile parent; the last argument is the
                // negation of MainActivity.isRootWrite.
                Deleter.startDelete(this, deleteTotalFiles, deleteNode, deleteFiles, null, !MainActivity.isRootWrite());
                deleteState = DeleteState.DELETING;
                deleteMode = DeleteMode.NORMAL;
                break;
            case CANCEL:
                // dialog cancelled, exit
                dismissDeleteDialog();
                deleteState = DeleteState.NOTHING;
                break;
        }
    }

    /**
     * Clearing the reference lets the next showDeleteSdDialog look the dialog up or create it
     * anew.
     */
    private void dismissDeleteSdDialog() {
        // stop the dialog and set reference to null, check for NPE
        if (deleteSdDialog != null) {
            deleteSdDialog.dismiss();
            deleteSdDialog = null;
        }
    }

    /**
     * Handler for DELETING, the state in which Deleter reports directly to this visible fragment.
     * Completion results show toasts or failure dialogs at once, pauses pause Deleter and move to
     * a paused state, and a root shell start moves to the root-wait state.
     */
    private void handleDeleteInProgressEvent(DeleteEvent event, Integer other) {
        switch (event) {
            case RESUME:
                Deleter.attach(this);
                break;
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
                Deleter.pause(RootAccessMode.UNKNOWN);
                deleteState = DeleteState.PAUSED_WHILE_VISIBLE;
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
                if ((other & 1) == 1) {
                    showToast(R.string.del_canc_auto_nfd);
                } else if ((other & 2) == 2) {
                    showToast(R.string.del_canc_user_nfd);
                } else {
                    showToast(R.string.del_canc_error_nfd);
                }
                Deleter.reset();
                deleteState = DeleteState.NOTHING;
                break;
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
                if ((other & 1) == 1) {
                    showDeleteDialog(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_auto_sfd_title),
                            getResources().getString(R.string.del_canc_auto_sfd_message));
                } else if ((other & 2) == 2) {
                    showDeleteDialog(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_user_sfd_title),
                            getResources().getString(R.string.del_canc_user_sfd_message));
                } else {
                    showDeleteDialog(DeleteDialogType.FAILED, getResources().getString(R.string.del_canc_error_sfd_title),
                            getResources().getString(R.string.del_canc_error_sfd_message));
                }
                clearSelectionAndRefresh();
                deleteState = DeleteState.DIALOG_FAILED_OR_CANCELLED;
                break;
            case DELETE_TASK_COMPLETE_NO_ERRORS:
                showToast(R.string.del_fin_afd);
                clearSelectionAndRefresh();
                deleteState = DeleteState.NOTHING;
                break;
            // A recoverable error retries through a persisted document tree for deleteRoot if one
            // exists; otherwise the SD help dialog asks the user to grant access first.
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
                // start the SD access dialog flow
                DocumentFile parent = MainActivity.findPersistedUri(new File(deleteRoot.getPath()));
                if (parent == null) {
                    showDeleteSdDialog();
                    deleteState = DeleteState.DIALOG_SD_HELP;
                } else {
                    Deleter.startDelete(this, deleteTotalFiles, deleteNode, deleteFiles, parent, false);
                    deleteState = DeleteState.DELETING;
                    deleteMode = DeleteMode.ALTERNATIVE;
                }
                break;
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
                // build the error message
                String s;
                if ((other & 0x1000) == 0) {
                    s = getResources().getString(R.string.del_error_nfd);
                } else {
                    s = getResources().getString(R.string.del_error_sfd);
                }
                int mode = other & 0xf0;
                if (mode == 16) {
                    s += getResources().getString(R.string.del_error_nowriteaccess);
                } else if (mode == 32) {
                    s += getResources().getString(R.string.del_error_rootaccess);
                } else if (mode == 64) {
                    s += getResources().getString(R.string.del_error_kitkat);
                } else if (mode == 128 && deleteMode == DeleteMode.POST_ALTERNATIVE) {
                    s += getResources().getString(R.string.del_error_nosdaccess);
                } else if (mode != 128 && mode != 0) {
                    s += getResources().getString(R.string.del_error_multiple);
                } else {
                    s += getResources().getString(R.string.del_error_unknown);
                }
                showDeleteDialog(DeleteDialogType.FAILED, getResources().getString(R.string.del_error_title), s);
                clearSelectionAndRefresh();
                deleteState = DeleteState.DIALOG_FAILED_OR_CANCELLED;
                break;
            case OK:
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
            case SD_REQUEST_COMPLETE_ERROR:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case CANCEL:
            case DELETE_CLICK:
            case HELP:
            case SU_SHELL_FINISH:
                clearDeleteState();
                break;
            // A configuration change pauses Deleter with CONFIG_CHANGING; the handler for the new
            // state reattaches on the RESUME that follows recreation.
            case PAUSED_CONFIG_CHANGE:
                Deleter.pause(RootAccessMode.CONFIG_CHANGING);
                deleteState = DeleteState.PAUSED_CONFIG_CHANGING;
                break;
            case SU_SHELL_START:
                if (deleteMode == DeleteMode.NORMAL) {
                    Deleter.pause(RootAccessMode.ROOT_ACCESS);
                    deleteState = DeleteState.DELETING_WAITING_FOR_ROOT_ACCESS;
                } else {
                    Deleter.cancel();
                    Deleter.reset();
                    deleteState = DeleteState.NOTHING;
                }
                break;
        }
    }

    /**
     * Handler for PAUSED_SD_REQUEST, where the folder picker is up. The request result must arrive
     * before the fragment resumes; it only records success or failure, and the matching waiting
     * state acts on the following RESUME.
     */
    private void handleSdRequestResultEvent(DeleteEvent event) {
        switch (event) {
            case SD_REQUEST_COMPLETE_ERROR:
                deleteState = DeleteState.TRANSITION_SD_REQUEST_WAITING_FOR_RESUME;
                break;
            case SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE:
                deleteState = DeleteState.TRANSITION_SD_REQUEST_OK_WAITING_FOR_RESUME;
                break;
            case OK:
            case RESUME:
            case HELP:
            case PAUSED_CONFIG_CHANGE:
            case PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST:
            case SU_SHELL_START:
            case SU_SHELL_FINISH:
            case DELETE_TASK_COMPLETE_UNKNOWN:
            case DELETE_TASK_COMPLETE_RECOVERABLE_ERROR:
            case DELETE_TASK_COMPLETE_UNRECOVERABLE_ERRORS:
            case DELETE_TASK_COMPLETE_CANCELLED_SOME_FILES_DELETED:
            case DELETE_TASK_COMPLETE_CANCELLED_NO_FILES_DELETED:
            case DELETE_TASK_COMPLETE_NO_ERRORS:
            case DELETE_CLICK:
            case CANCEL:
                clearDeleteState();
                break;
        }
    }

    /**
     * Clearing the reference lets showDeleteDialog create the next dialog with fresh contents.
     */
    private void dismissDeleteDialog() {
        // stop the dialog and set reference to null, check for NPE
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Refreshes deleteRoot, which need not be the root on screen. The selection and delete list
     * are emptied and the view rebuilt with resetSelection and no node, so nothing stays selected.
     */
    private void clearSelectionAndRefresh() {
        // The root being deleted from is refreshed, not the one on screen. Selection and delete
        // list are emptied, and the view is rebuilt with resetSelection set and no node, so
        // nothing stays selected.
        Deleter.reset();
        deleteRoot.refresh();
        multiSelectMode = false;
        deleteFiles.clear();
        selectedNodes.clear();
        updateView(getView(), null, false, false, true);
    }

    // start the context menu
    private void startSelectionActionMode() {
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    // close the selection action mode
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    // open the selected node
    final void openSelectedNode() {
        StorageFolderTag nextNode = null;
        if (selectedNodes.size() == 1) {
            nextNode = (StorageFolderTag) selectedNodes.get(0);
        }
        if (nextNode instanceof FolderItem) {
            currentFolder = (FolderItem) nextNode;
            updateView(getView(), null, true, true, true);
        } else if (nextNode instanceof FileNode && pendingIntent != null) {
            startActivity(pendingIntent);
        }
    }

    // update the stats overlay
    final void updateOverlayVisibility() {
        if (overlayView != null) {
            if (currentFolder != null) {
                if (listLayout) {
                    overlayView.findViewById(R.id.overlay_list).setVisibility(View.VISIBLE);
                    overlayView.findViewById(R.id.overlay_chart).setVisibility(View.INVISIBLE);
                } else {
                    overlayView.findViewById(R.id.overlay_chart).setVisibility(View.VISIBLE);
                    overlayView.findViewById(R.id.overlay_list).setVisibility(View.INVISIBLE);
                }
            } else {
                overlayView.findViewById(R.id.overlay_list).setVisibility(View.INVISIBLE);
                overlayView.findViewById(R.id.overlay_chart).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Flips between list and pie and, when the remember setting is on, writes the new mode to
     * preferences as the new default. The write is wrapped in updatingPreference so
     * onSharedPreferenceChanged does not rebuild the view in response.
     */
    final void toggleDisplayMode() {
        if (getView() == null) return;

        // get a reference to the flipper
        ViewFlipper f = (ViewFlipper) getView().findViewById(R.id.flipper);

        // check state, change state and change view
        if (!listLayout) {
            listLayout = true;
            currentDisplayMode = getResources().getString(R.string.settings_display_list);
            f.setDisplayedChild(1);
        } else {
            listLayout = false;
            currentDisplayMode = getResources().getString(R.string.settings_display_pie);
            f.setDisplayedChild(0);
        }

        // store the value if required
        if (rememberDisplayMode) {
            updatingPreference = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor spe = sp.edit();
            if (listLayout) {
                spe.putString(getResources().getString(R.string.settings_key_display), getResources().getString(R.string.settings_display_list));
            } else {
                spe.putString(getResources().getString(R.string.settings_key_display), getResources().getString(R.string.settings_display_pie));
            }
            spe.apply();
            updatingPreference = false;
            savedDisplayMode = currentDisplayMode;
        }

        // update the icon
        getActivity().invalidateOptionsMenu();

        // update context menu
        if (actionMode != null) {
            actionMode.invalidate();
        }

        // update the view
        updateSelectionUi(getView());

        // run the update once the view has been laid out
        getView().post(updateRunnable);
    }

    /**
     * Lets the activity abandon any delete in progress through the same path the state machine
     * uses.
     */
    public void resetState() {
        clearDeleteState();
    }

    /**
     * Sizes the overlay to the fragment view and places its hint regions over the chart. In a
     * vertical layout with parent height 1000, flipper top 200 and flipper 600 by 500, innerSize
     * is 500, so the main graph hint gets top 200 and bottom 1000 - 250 - 200 = 550, and the small
     * graph hint starts at 250 + 200 = 450.
     */
    public void layoutOverlay(View overlay) {
        if (getView() == null) return;
        overlayView = overlay;

        // resize the overlay
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        rlp.height = getView().getHeight();
        rlp.width = getView().getWidth();
        rlp.leftMargin = getView().getLeft();
        View vc = overlay.findViewById(R.id.overlay_chart);
        View vl = overlay.findViewById(R.id.overlay_list);
        View df = getView().findViewById(R.id.flipper);
        LinearLayout pcp = (LinearLayout) getView().findViewById(R.id.pie_chart_parent);

        View vc1 = vc.findViewById(R.id.overlay_main_graph);
        View vc2 = vc.findViewById(R.id.overlay_small_graph);
        View vc3 = vc.findViewById(R.id.overlay_show_folder_main);

        View vl1 = vl.findViewById(R.id.overlay_main_list);
        View vl2 = vl.findViewById(R.id.overlay_small_graph);
        View vl3 = vl.findViewById(R.id.overlay_show_folder_main);

        // Taps on the hint regions go to the activity, which owns showing and hiding the overlays.
        vc.findViewById(R.id.overlay_main_graph_child).setOnClickListener(mainActivity);
        vc.findViewById(R.id.overlay_small_graph_child).setOnClickListener(mainActivity);
        vc.findViewById(R.id.overlay_show_folder_main_child).setOnClickListener(mainActivity);
        vl.findViewById(R.id.overlay_main_list_child).setOnClickListener(mainActivity);
        vl.findViewById(R.id.overlay_small_graph_child).setOnClickListener(mainActivity);
        vl.findViewById(R.id.overlay_show_folder_main_child).setOnClickListener(mainActivity);

        // the smaller side of the flipper
        int innerSize = Math.min(df.getWidth(), df.getHeight());

        // A horizontal layout offsets the hints from the left by the parent width minus the chart
        // side, e.g. width 1200 and innerSize 600 gives leftMargin 600 and a 600-wide folder hint.
        if (pcp.getOrientation() == LinearLayout.VERTICAL) {
            // need to calculate the margins from top and bottom
            RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) vc3.getLayoutParams();
            rlp2.bottomMargin = pcp.getHeight() - df.getTop();
            RelativeLayout.LayoutParams rlp3 = (RelativeLayout.LayoutParams) vl3.getLayoutParams();
            rlp3.bottomMargin = pcp.getHeight() - df.getTop();
            rlp2 = (RelativeLayout.LayoutParams) vc1.getLayoutParams();
            rlp2.topMargin = df.getTop();
            rlp2.bottomMargin = (int) (pcp.getHeight() - (innerSize / 2.0f) - df.getTop());
            rlp3 = (RelativeLayout.LayoutParams) vc2.getLayoutParams();
            rlp3.topMargin = (int) (innerSize / 2.0f) + df.getTop();
            RelativeLayout.LayoutParams rlp4 = (RelativeLayout.LayoutParams) vl1.getLayoutParams();
            rlp4.topMargin = df.getTop();
            rlp4.bottomMargin = (int) (pcp.getHeight() - (innerSize / 2.0f) - df.getTop());
            rlp3 = (RelativeLayout.LayoutParams) vl2.getLayoutParams();
            rlp3.topMargin = (int) (innerSize / 2.0f) + df.getTop();
        } else {
            // need to calculate the margins from left and top
            RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) vc1.getLayoutParams();
            rlp2.leftMargin = pcp.getWidth() - innerSize;
            rlp2.bottomMargin = (int) (pcp.getHeight() - (innerSize / 2.0f));
            rlp2 = (RelativeLayout.LayoutParams) vc2.getLayoutParams();
            rlp2.topMargin = (int) (innerSize / 2.0f) + df.getTop();
            rlp2.leftMargin = pcp.getWidth() - innerSize;
            rlp2 = (RelativeLayout.LayoutParams) vc3.getLayoutParams();
            rlp2.width = pcp.getWidth() - innerSize;
            RelativeLayout.LayoutParams rlp3 = (RelativeLayout.LayoutParams) vl1.getLayoutParams();
            rlp3.leftMargin = pcp.getWidth() - innerSize;
            rlp3.bottomMargin = (int) (pcp.getHeight() - (innerSize / 2.0f) + df.getTop());
            rlp3 = (RelativeLayout.LayoutParams) vl2.getLayoutParams();
            rlp3.leftMargin = pcp.getWidth() - innerSize;
            rlp3.topMargin = (int) (innerSize / 2.0f);
            rlp3 = (RelativeLayout.LayoutParams) vl3.getLayoutParams();
            rlp3.width = pcp.getWidth() - innerSize;
        }

        updateOverlayVisibility();

        // make the overlay visible
        overlay.setVisibility(View.VISIBLE);
        overlay.requestLayout();
    }

    /**
     * The current folder is the node in the root's tree at the root's own path, so switching roots
     * always starts at its top; a null root clears both.
     */
    public void setRootFolder(StorageRoot rootFolder) {
        if (rootFolder == null) {
            this.rootFolder = null;
            currentFolder = null;
        } else {
            this.rootFolder = rootFolder;
            currentFolder = FolderItem.findFolder(rootFolder.getPath(), this.rootFolder.getTree());
        }
        if (getView() != null) {
            updateView(getView(), null, true, true, true);
        }
    }

    /**
     * Entry point of the delete state machine: remembers the event's detail code in deleteInfo and
     * passes the event to the handler for the current state. Handlers change deleteState
     * themselves, and some re-enter this method with the same event after switching state.
     */
    public void onDeleteEvent(DeleteEvent event, Integer other) {
        deleteInfo = other;
        switch (deleteState) {
            case NOTHING:
                handleIdleEvent(event);
                break;
            case DIALOG_CONFIRM:
                handleConfirmDialogEvent(event);
                break;
            case DELETING:
                handleDeleteInProgressEvent(event, other);
                break;
            case DELETING_WAITING_FOR_ROOT_ACCESS:
                handleDeletingRootWaitEvent(event, other);
                break;
            case PAUSED_WHILE_VISIBLE:
                handlePausedVisibleEvent(event, other);
                break;
            case PAUSED_WAITING_FOR_ROOT_ACCESS:
                handleRootWaitEvent(event, other);
                break;
            case DIALOG_FAILED_OR_CANCELLED:
                handleFailedDialogEvent(event);
                break;
            case PAUSED_CONFIG_CHANGING:
                handlePausedConfigChangeEvent(event, other);
                break;
            case TRANSITION_SD_REQUEST:
                handlePausedSdRequestEvent(event);
                break;
            case PAUSED_SD_REQUEST:
                handleSdRequestResultEvent(event);
                break;
            case DIALOG_SD_REPEAT:
                handleRepeatSdEvent(event);
                break;
            case DIALOG_SD_HELP:
                handleSdRequestEvent(event);
                break;
            case TRANSITION_SD_REQUEST_OK_WAITING_FOR_RESUME:
                handleAlternativeDeleteEvent(event);
                break;
            case TRANSITION_SD_REQUEST_WAITING_FOR_RESUME:
                handleRepeatDialogEvent(event, other);
                break;
        }
    }

    public StorageRoot getRootFolder() {
        return rootFolder;
    }

    /**
     * Returns false when there is no folder or it is already the root. The folder just left is
     * passed to updateView as the node to select, and suppressRefresh keeps that selection from
     * opening the action mode.
     */
    public boolean navigateUp() {
        boolean retVal = true;
        if (currentFolder == null) {
            retVal = false;
        } else {
            FolderItem parent = currentFolder.getParent();
            if (parent != null) {
                FolderItem oldFolder = currentFolder;
                suppressRefresh = true;
                currentFolder = parent;
                updateView(getView(), oldFolder, true, true, true);
            } else {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Finishes the action mode and drops the reference, so the next selection starts a new action
     * mode.
     */
    public void clearSelection() {
        selectedNodes.clear();
        multiSelectMode = false;
        finishActionMode();
        actionMode = null;
    }

    /**
     * The fragment calls many MainActivity methods, so any other host activity is rejected at
     * attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement ShowFolderContainer");
        }
    }

    /**
     * A tap on the background outside the chart clears the selection and leaves multi-select.
     */
    @Override
    public void onClick(View v) {
        touchActive = false;
        multiSelectMode = false;
        selectedNodes.clear();
        updateSelectionUi(getView());
    }

    /**
     * Registers the fragment with MainActivity, reads sort and display preferences, and either
     * restores delete dialog fields from the saved state or, on a fresh start, resets the static
     * delete state and cancels any leftover delete task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        MainActivity.setDetailsFragment(this);

        // get double tap timeout
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

        // get the default sort order
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity());
        defaultSortOrder = s.getString(getResources().getString(R.string.settings_key_sort_order), getResources().getString(R.string.settings_default_key_sort_order));
        currentSortOrder = defaultSortOrder;
        rememberSortOrder = s.getBoolean(getResources().getString(R.string.settings_key_remember_sort_order),
                getResources().getBoolean(R.bool.settings_default_key_remember_sort_order));
        savedDisplayMode = s.getString(getResources().getString(R.string.settings_key_display), getResources().getString(R.string.settings_default_key_display));
        currentDisplayMode = savedDisplayMode;
        rememberDisplayMode = s.getBoolean(getResources().getString(R.string.settings_key_remember_display),
                getResources().getBoolean(R.bool.settings_default_key_remember_display));
        if (savedInstanceState != null) {
            multiSelectMode = savedInstanceState.getBoolean("frag_selected_type");
            // The dialog type is stored as an enum ordinal by onSaveInstanceState and mapped back
            // here.
            deleteDialogType = DeleteDialogType.values()[savedInstanceState.getInt("DELETEDIALOGTYPE")];
            deleteDialogTitle = savedInstanceState.getString("DELETEDIALOGTITLE");
            deleteDialogMessage = savedInstanceState.getString("DELETEDIALOGMESSAGE");
            deleteTotalFiles = savedInstanceState.getInt("DELETETOTALFILES");
            deleteInfo = savedInstanceState.getInt("DELETEINFO");
        } else {
            deleteState = DeleteState.NOTHING;
            deleteMode = DeleteMode.NORMAL;
            pauseDepth = 0;
            // reset any previous delete task
            Deleter.cancel();
        }
    }

    /**
     * Builds no menu until a root is set. navigate_up is shown only when the current folder has a
     * parent, and the sort item appears only in list layout.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        if (rootFolder == null) return;

        // create the options menu
        menuInflater.inflate(R.menu.show_folder, menu);

        MenuItem mi = menu.findItem(R.id.navigate_up);
        if (mi != null) {
            mi.setEnabled(currentFolder != null && currentFolder.getParent() != null);
            mi.setVisible(currentFolder != null && currentFolder.getParent() != null);
        }

        // get sort order menu item
        mi = menu.findItem(R.id.sort_order);

        // set the title based on the sort order
        if (currentSortOrder != null && currentSortOrder.equals(getResources().getString(R.string.settings_sort_order_size))) {
            mi.setTitle(getResources().getString(R.string.sort_by_name));
        } else if (currentSortOrder != null) {
            mi.setTitle(getResources().getString(R.string.sort_by_size));
        }

        // get the pie chart switch menu item
        mi = menu.findItem(R.id.switch_layout);
        if (listLayout) {
            mi.setTitle(getResources().getString(R.string.context_pie));
            mi.setIcon(getResources().getDrawable(R.drawable.iconmonstr_pie_chart_3_icon));
            mi = menu.findItem(R.id.sort_order);
            mi.setEnabled(true);
            mi.setVisible(true);
        } else {
            mi = menu.findItem(R.id.sort_order);
            mi.setEnabled(false);
            mi.setVisible(false);
        }
    }

    /**
     * Inflates the layout, restores or reads the folder to show, and restores the delete context
     * and selection by name from saved state. When no root can be built the activity is sent home.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.pie_chart, container, false);
        String currentFolderPath = null;
        ArrayList<String> selectedList = null;
        String rootFolderPath = null;
        // A new delete list is made with each view, before saved names are resolved into it.
        deleteFiles = new ArrayList<>();

        if (savedInstanceState != null) {
            // The root is built from rootFolderPath and the current folder is looked up by
            // currentFolderPath. From the arguments, both take the same "_folder" path.
            currentFolderPath = savedInstanceState.getString("_folder");
            rootFolderPath = savedInstanceState.getString("_root_folder");
            selectedList = savedInstanceState.getStringArrayList("frag_selected");
            // Each level is rebuilt only if the one above resolved: delete names are looked up as
            // children of deleteNode, and names no longer in the tree are dropped.
            if (savedInstanceState.containsKey("DELETEROOT")) {
                deleteRoot = StorageRoot.fromPath(savedInstanceState.getString("DELETEROOT"));
                if (deleteRoot != null) {
                    if (savedInstanceState.containsKey("DELETENODE")) {
                        deleteNode = FolderItem.findFolder(savedInstanceState.getString("DELETENODE"), deleteRoot.getTree());
                        if (deleteNode != null) {
                            if (savedInstanceState.containsKey("DELETEFILES")) {
                                List<String> deleteFileNames = savedInstanceState.getStringArrayList("DELETEFILES");
                                for (String s : deleteFileNames) {
                                    StorageFolderTag n = deleteNode.getChild(s);
                                    if (n != null) {
                                        deleteFiles.add(n);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Without saved state the arguments give a single "_folder" path that serves as both the
        // root and the current folder.
        if (currentFolderPath == null) {
            Bundle b = getArguments();
            if (b != null) {
                currentFolderPath = b.getString("_folder");
                rootFolderPath = currentFolderPath;
            }
        }

        if (currentFolderPath != null) {
            rootFolder = StorageRoot.fromPath(rootFolderPath);
        }

        if (rootFolder == null) {
            // navigate to home screen
            mainActivity.navigateHome();
        } else {
            currentFolder = FolderItem.findFolder(currentFolderPath, rootFolder.getTree());
            updateView(v, null, true, true, true);
            // Saved selection names are resolved as children of the restored folder and reapplied
            // after updateView, which has just cleared the selection.
            if (currentFolder != null && selectedList != null) {
                // re-select items
                for (String s : selectedList) {
                    StorageFolderTag n = currentFolder.getChild(s);
                    if (n != null) {
                        selectedNodes.addNode(n);
                    }
                }
                updateSelectionUi(v);
            }
        }

        // get a reference to the pie chart
        PieChart pc = (PieChart) v.findViewById(R.id.pie_chart);

        // set up the view
        pc.setLongClickable(true);
        pc.setOnTouchListener(this);
        pc.setOnLongClickListener(this);

        v.setOnClickListener(this);

        // register this fragment as a listener for preference changes
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity());
        s.registerOnSharedPreferenceChangeListener(this);

        // check for a cancelled delete
        if (savedInstanceState != null) {
            // A saved "delete_cancelled" flag produces a toast once the view is recreated.
            boolean delCancelled = savedInstanceState.getBoolean("delete_cancelled");
            if (delCancelled) {
                Toast.makeText(getActivity(), getResources().getString(R.string.delete_cancelled_toast), Toast.LENGTH_SHORT).show();
            }
        }

        return v;
    }

    /**
     * The preference listener is removed together with the view, and all three selection lists are
     * emptied so no stale nodes outlive the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        selectedNodes.clear();
        pieSelectionSnapshot.clear();
        selectedBeforeLongPress.clear();
    }

    /**
     * Handles list row clicks. In single-select a click on the only selected row deselects it and
     * any other row replaces the selection; in multi-select the row's checked state adds or
     * removes it, and emptying the selection leaves multi-select.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // implement a double tap for the list if we aren't in multi select mode
        if (!barGraphDoubleTap && !multiSelectMode) {
            lastClickedNode = (StorageFolderTag) currentItems.get(position);
            lastItemClickTime = System.currentTimeMillis();
        }

        // A double tap flagged by onTouch opens the row only when it is the same node as the first
        // tap, selecting it first if needed.
        if (barGraphDoubleTap) {
            StorageFolderTag sf = (StorageFolderTag) currentItems.get(position);
            if (sf == lastClickedNode) {
                if (selectedNodes.size() == 0 || selectedNodes.get(0) != sf) {
                    selectedNodes.clear();
                    selectedNodes.addNode(sf);
                    updateSelectionUi(getView());
                }
                openSelectedNode();
            }
        } else {
            if (ignoreNextItemClick) {
                ignoreNextItemClick = false;
                updateSelectionUi(getView());
                return;
            }
            if (getListView().isItemChecked(position)) {
                if (!multiSelectMode) {
                    if (selectedNodes.size() == 1 && currentItems.get(position) == selectedNodes.get(0)) {
                        selectedNodes.clear();
                    } else {
                        selectedNodes.clear();
                        selectedNodes.addNode((StorageFolderTag) currentItems.get(position));
                    }
                } else {
                    if (!selectedNodes.contains(currentItems.get(position))) {
                        selectedNodes.addNode((StorageFolderTag) currentItems.get(position));
                    }
                }
            } else {
                selectedNodes.remove(currentItems.get(position));
                if (selectedNodes.size() == 0) {
                    multiSelectMode = false;
                }
            }
        }

        updateSelectionUi(getView());
    }

    /**
     * A long press enters multi-select with the pressed row added. Returning false lets the click
     * that follows reach onItemClick, where ignoreNextItemClick swallows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        if (!multiSelectMode) {
            multiSelectMode = true;
            if (!selectedNodes.contains(currentItems.get(position))) {
                selectedNodes.addNode((StorageFolderTag) currentItems.get(position));
            }
            updateSelectionUi(getView());
            ignoreNextItemClick = true;
        }
        return false;
    }

    /**
     * Multi-select on the pie starts only from a still press on an item: the touch must be active,
     * not dragged and not already in multi-select. The prior selection is snapshotted and the
     * pending single-select is dropped so the lift does not finish the action mode.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.pie_chart && touchActive && !pieDragged && !multiSelectMode) {
            multiSelectMode = true;
            selectedBeforeLongPress.clear();
            selectedBeforeLongPress.addAll(selectedNodes);
            selectInverse = true;
            pendingSelectNode = null;
            updateSelectionUi(getView());
        }
        return true;
    }

    /**
     * The sort item flips between name and size and rebuilds the view without resetting anything;
     * when the remember setting is on, the new order is also saved and becomes the default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.sort_order:
                // switch between sorting by name and size
                if (currentSortOrder.equals(getResources().getString(R.string.settings_sort_order_size))) {
                    currentSortOrder = getResources().getString(R.string.settings_sort_order_name);
                } else {
                    currentSortOrder = getResources().getString(R.string.settings_sort_order_size);
                }

                // store the value if required
                if (rememberSortOrder) {
                    updatingPreference = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putString(getResources().getString(R.string.settings_key_sort_order), currentSortOrder);
                    spe.apply();
                    updatingPreference = false;
                    defaultSortOrder = currentSortOrder;
                }

                updateView(getView(), null, false, false, false);
                result = true;
                break;
            case R.id.switch_layout:
                toggleDisplayMode();
                result = true;
                break;
            case R.id.navigate_up:
                navigateUp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Only the first pause sends an event, chosen by whether the activity is changing
     * configuration. For two onPause calls in a row, depth goes 0 to 1 with one event, then 1 to 2
     * with none.
     */
    @Override
    public void onPause() {
        super.onPause();
        // if the pause depth is zero, it's a new pause event
        // resume is only sent once the same number of resume events as pause events has been received
        if (pauseDepth == 0) {
            pauseDepth++;
            if (getActivity().isChangingConfigurations()) {
                onDeleteEvent(DeleteEvent.PAUSED_CONFIG_CHANGE, 0);
            } else {
                onDeleteEvent(DeleteEvent.PAUSED_HOME_APP_SETTINGS_BACK_SDACCESSREQUEST, 0);
            }
        } else {
            pauseDepth++;
        }
    }

    /**
     * RESUME is sent only when the pause depth is back to 1 or less. From depth 2 a resume drops
     * it to 1 silently, and the next resume resets it to 0 and sends RESUME with deleteInfo.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pauseDepth <= 1) {
            pauseDepth = 0;
            onDeleteEvent(DeleteEvent.RESUME, deleteInfo);
        } else {
            pauseDepth--;
        }
    }

    /**
     * Saves only while a folder is shown. Folders are saved by path and selected or delete nodes
     * by name, matching how onCreateView resolves them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // if there is a directory selected, save its name
        if (currentFolder != null) {
            savedInstanceState.putString("_folder", currentFolder.getPath());
            if (deleteRoot != null) {
                savedInstanceState.putString("DELETEROOT", deleteRoot.getPath());
            }
            if (deleteNode != null) {
                savedInstanceState.putString("DELETENODE", deleteNode.getPath());
            }
            ArrayList<String> deleteNames = new ArrayList<>();
            for (StorageFolderTag n : deleteFiles) {
                if (n != null) {
                    deleteNames.add(n.getName());
                }
            }
            savedInstanceState.putStringArrayList("DELETEFILES", deleteNames);
            savedInstanceState.putString("_root_folder", rootFolder.getPath());
            savedInstanceState.putBoolean("frag_selected_type", multiSelectMode);
            ArrayList<String> al = new ArrayList<>();
            if (selectedNodes != null) {
                for (StorageFolderTag n : (Iterable<StorageFolderTag>) selectedNodes) {
                    if (n != null) {
                        al.add(n.getName());
                    }
                }
            }
            savedInstanceState.putStringArrayList("frag_selected", al);
            savedInstanceState.putInt("DELETEDIALOGTYPE", deleteDialogType.ordinal());
            savedInstanceState.putString("DELETEDIALOGTITLE", deleteDialogTitle);
            savedInstanceState.putString("DELETEDIALOGMESSAGE", deleteDialogMessage);
            savedInstanceState.putInt("DELETETOTALFILES", deleteTotalFiles);
            savedInstanceState.putInt("DELETEINFO", deleteInfo);
        }
    }

    /**
     * Reacts to preference changes made elsewhere: remember flags update silently, while sort
     * order, display and mix changes reset the current value to the new default and rebuild the
     * view without resetting the selection.
     */
    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // don't update if we are saving a preference change
        if (updatingPreference) return;

        // get a reference to the shared preferences
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // check for display update settings
        if (key.equals(getResources().getString(R.string.settings_key_remember_display))) {
            // display setting update
            rememberDisplayMode = s.getBoolean(getResources().getString(R.string.settings_key_remember_display),
                    getResources().getBoolean(R.bool.settings_default_key_remember_display));
        }

        // check for sort order update settings
        if (key.equals(getResources().getString(R.string.settings_key_remember_sort_order))) {
            // sort order setting update
            rememberSortOrder = s.getBoolean(getResources().getString(R.string.settings_key_remember_sort_order),
                    getResources().getBoolean(R.bool.settings_default_key_remember_sort_order));
        }
        if (key.equals(getResources().getString(R.string.settings_key_sort_order))) {
            defaultSortOrder = s.getString(getResources().getString(R.string.settings_key_sort_order), getResources().getString(R.string.settings_default_key_sort_order));
            currentSortOrder = defaultSortOrder;
            updateView(getView(), null, false, false, false);
        }
        if (key.equals(getResources().getString(R.string.settings_key_display))) {
            // display setting update
            savedDisplayMode = s.getString(getResources().getString(R.string.settings_key_display),
                    getResources().getString(R.string.settings_default_key_display));
            currentDisplayMode = savedDisplayMode;
            updateView(getView(), null, false, false, false);
        }

        // check for details mix setting
        if (key.equals(getResources().getString(R.string.settings_key_mix))) {
            updateView(getView(), null, false, false, false);
        }
    }

    /**
     * Enables the action bar up arrow only when the activity layout contains fragment_container.
     */
    @Override
    public void onStart() {
        super.onStart();
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(activity.findViewById(R.id.fragment_container) != null);
        }
    }

    /**
     * Handles touches on the pie chart and on bar graph rows and always returns false, so the
     * views' own click and long-click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // treat a cancel or the first pointer going up as an up event
        int actionCode = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // A cancel, or the first pointer lifting while others stay down, ends the gesture like an
        // up event.
        if (actionCode == MotionEvent.ACTION_CANCEL || actionCode == MotionEvent.ACTION_UP ||
                (actionCode == MotionEvent.ACTION_POINTER_UP && actionIndex == 0)) {
            actionCode = MotionEvent.ACTION_UP;
        }
        if (v.getId() == R.id.pie_chart) {
            if (getView() == null) return false;
            PieChart p = (PieChart) getView().findViewById(R.id.pie_chart);
            // The node under the first pointer; null means the point is outside every slice.
            StorageFolderTag sf = p.itemAt(event.getX(0), event.getY(0));
            if (actionCode == MotionEvent.ACTION_DOWN) {
                // Touching down outside the chart clears the selection and ends multi-select.
                if (sf == null) {
                    // not a landing zone, return
                    touchActive = false;
                    multiSelectMode = false;
                    selectedNodes.clear();
                    updateSelectionUi(getView());
                    return false;
                }
                touchDownX = event.getX(0);
                touchDownY = event.getY(0);
                // Angle in degrees about the point (w/2, w/2), using the width for both
                // coordinates. With width 400: a touch right of centre gives 0, below 90, left 180
                // and above 270.
                startAngle = (Math.toDegrees(Math.atan2(-touchDownX + p.getWidth() / 2.0f,
                        touchDownY - (p.getWidth() / 2.0f))) + 90.0 + 360) % 360;
                lastAngle = startAngle;
                totalRotation = 0;
                touchActive = true;
                // if it's potentially a double tap, open it on up
                // if it isn't, just check for a selection, deselection
                if (!multiSelectMode && System.currentTimeMillis() - lastTapTime < doubleTapTimeout &&
                        lastTouchedNode != null) {
                    pendingOpenNode = lastTouchedNode;
                } else if (!multiSelectMode && selectedNodes.size() == 1) {
                    pendingSelectNode = (StorageFolderTag) selectedNodes.get(0);
                    pieDragged = false;
                } else {
                    pendingOpenNode = null;
                    pendingSelectNode = null;
                    pieDragged = false;
                }
                // In multi-select the sweep either adds or removes, chosen by whether the node
                // touched first lacks flag 0; the selection before the sweep is kept.
                if (multiSelectMode) {
                    selectInverse = !sf.hasFlag(0);
                    selectedBeforeLongPress.clear();
                    selectedBeforeLongPress.addAll(selectedNodes);
                }
            }
            if (multiSelectMode) {
                if (actionCode == MotionEvent.ACTION_MOVE) {
                    double newAngle = (Math.toDegrees(Math.atan2(-event.getX(0) + p.getWidth() / 2.0f,
                            event.getY(0) - (p.getWidth() / 2.0f))) + 90 + 360) % 360;
                    // The step is folded into the range above -180 and up to 180 so crossing zero
                    // does not jump. From 350 to 10 the raw step of -340 becomes 20; from 10 to
                    // 350, 340 becomes -20.
                    double lastAngleDelta = newAngle - lastAngle;
                    if (lastAngleDelta < 0) {
                        lastAngleDelta += 360.0;
                    }
                    if (lastAngleDelta > 180.0) {
                        lastAngleDelta -= 360.0;
                    }
                    totalRotation += lastAngleDelta;
                    lastAngle = newAngle;
                }
                if (actionCode == MotionEvent.ACTION_MOVE || actionCode == MotionEvent.ACTION_DOWN) {
                    pieSelectionSnapshot.clear();
                    pieSelectionSnapshot.addAll(p.itemsInRange(startAngle, totalRotation));
                    // rebuild the selection from the item flags
                    selectedNodes.clear();
                    for (StorageFolderTag n : (List<StorageFolderTag>) currentItems) {
                        if (selectInverse) {
                            if (n.hasFlag(1) || n.hasFlag(2)) {
                                selectedNodes.addNode(n);
                            }
                        } else {
                            if (n.hasFlag(1) && !n.hasFlag(2)) {
                                selectedNodes.addNode(n);
                            }
                        }
                    }
                }
            }
            if (actionCode == MotionEvent.ACTION_MOVE && !pieDragged) {
                if (sf != lastTouchedNode) {
                    // moved onto a different item
                    pieDragged = true;
                }
                // Moving more than 20 pixels from the down point marks a drag, e.g. 15 and 15
                // pixels gives 450, over 400.
                if (Math.pow(event.getX(0) - touchDownX, 2) +
                        Math.pow(event.getY(0) - touchDownY, 2) > 20 * 20) {
                    // if the finger has moved too far away, it can't be a double tap
                    pieDragged = true;
                }
            }
            if ((actionCode == MotionEvent.ACTION_MOVE || actionCode == MotionEvent.ACTION_DOWN)
                    && touchActive) {
                // Leaving the node a pending open or select was armed for cancels it.
                if (pendingOpenNode != null && pendingOpenNode != sf) {
                    pendingOpenNode = null;
                }
                if (pendingSelectNode != null && pendingSelectNode != sf) {
                    pendingSelectNode = null;
                }
                // Outside multi-select the selection follows the finger, so dragging across slices
                // moves a single selection.
                if (!multiSelectMode) {
                    selectedNodes.clear();
                    if (sf != null) {
                        selectedNodes.addNode(sf);
                    }
                }
                updateSelectionUi(getView());
            }
            // The lift time starts the next double-tap window; a pending open opens the node, a
            // pending select finishes the action mode, and an empty multi-selection ends it too.
            if (actionCode == MotionEvent.ACTION_UP) {
                touchActive = false;
                lastTapTime = System.currentTimeMillis();
                if (pendingOpenNode != null) {
                    pendingOpenNode = null;
                    openSelectedNode();
                }
                if (pendingSelectNode != null) {
                    pendingSelectNode = null;
                    finishActionMode();
                }
                if (multiSelectMode && selectedNodes.size() == 0) {
                    finishActionMode();
                }
            }
            if (sf != null) {
                lastTouchedNode = sf;
            }
        } else if (v instanceof ViewBarGraphLinearLayout) {
            // if this is a multi-select, we don't use a double tap. we also don't handle a single tap for the same reason
            StorageFolderTag sf = (StorageFolderTag) v.getTag();
            if (!multiSelectMode) {
                // On a row, a lift records the node and time; a down on the same node within the
                // timeout flags a double tap for onItemClick; any other down starts a new first
                // tap. The next event after a flagged double tap clears the flag and forgets the
                // node.
                if (!barGraphDoubleTap && actionCode == MotionEvent.ACTION_UP) {
                    // lifting a finger is potentially a valid single click
                    lastClickedNode = sf;
                    lastItemClickTime = System.currentTimeMillis();
                } else if (!barGraphDoubleTap && actionCode == MotionEvent.ACTION_DOWN &&
                        System.currentTimeMillis() - lastItemClickTime < doubleTapTimeout && sf == lastClickedNode) {
                    // need to handle a double tap event and discount future interaction
                    barGraphDoubleTap = true;
                } else if (!barGraphDoubleTap && actionCode == MotionEvent.ACTION_DOWN) {
                    // need to handle a first-tap event
                    lastClickedNode = sf;
                    lastItemClickTime = System.currentTimeMillis();
                } else {
                    // reset the double tap state
                    barGraphDoubleTap = false;
                    lastClickedNode = null;
                }
            }
        }
        return false;
    }
}
