package com.oblalix.storageanalyzer.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.oblalix.storageanalyzer.ActivityMain;
import com.oblalix.storageanalyzer.ApplicationMain;
import com.oblalix.storageanalyzer.ConfirmDialog;
import com.oblalix.storageanalyzer.MainListAdapter;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.dialog.TreeAdapter;
import com.oblalix.storageanalyzer.service.ModifyFiles;
import com.oblalix.storageanalyzer.service.ModifyServiceConnection;
import com.oblalix.storageanalyzer.service.ModifyTask;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageFile;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.DebugLog;
import com.oblalix.storageanalyzer.util.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains the storage locations and file operations used by the storage analyzer.
 */
public class StorageFragment extends Fragment implements ConfirmDialog.DialogResultListener, ModifyFiles.Listener {

    private final Collection<ItemListener> listeners = new ArrayList<>();

    public interface ItemListener {
        void onItemAdded(StorageLocation item, int count);
        void onItemRemoved(StorageLocation item, int count);
        void onItemCountChanged(int count);
    }

    public void addListener(ItemListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A new listener is told the current count at once. Adding the same listener twice has
            // no effect.
            listener.onItemCountChanged(items.size());
        }
    }

    public void removeListener(ItemListener listener) {
        listeners.remove(listener);
    }

    private void notifyItemRemoved(StorageLocation item) {
        // Runs after the item has left the list, so the count passed on is the new size.
        for (ItemListener l : listeners) {
            l.onItemRemoved(item, items.size());
        }
    }

    private boolean addItem(StorageLocation item) {
        // Volume items are matched by volume and others by path or key. A duplicate returns false
        // and is not added.
        StorageLocation existing = item.isVolume() ? findItemForVolume(item.getStorageVolume()) : findItemByPath(item.getPathOrLabel());
        if (existing == null) {
            DebugLog.logDebug(DebugLog.topFolderListTag, "Adding item: " + item.getUniqueKey());
            items.add(item);
            // Each newly added item gets a background size refresh. It is already in items when
            // listeners are notified.
            new ItemSizeTask(item).execute();
            for (ItemListener l : listeners) {
                l.onItemAdded(item, items.size());
            }
            return true;
        }
        return false;
    }

    /** The list of folder items */
    private final ArrayList<StorageLocation> items = new ArrayList<>();

    public boolean hasScanningItem() {
        for (StorageLocation item : items) {
            if (item.getState() == 2) {
                return true;
            }
        }
        return false;
    }

    /** True if permission needed to be requested prior to startup */
    private boolean permissionRequested = false;

    /**
     * Sets up the fragment and indicates allowed menu commands
     */
    public StorageFragment() {
        super();

        // enable the option menu for this fragment
        setHasOptionsMenu(true);
    }

    /**
     * Cancel the operation previously requested on this fragment
     */
    public void cancelOperation() {
        // Only cancel the current operation if it is not already finished
        if (operation != null) {
            // Status 0 or 3 drops the task, and 1 or 4 marks it failed. Any other status leaves it
            // untouched.
            switch (operation.getStatus()) {
                case ModifyTask.STATUS_NOT_STARTED:
                case ModifyTask.STATUS_FINISHED:
                    operation = null;
                    break;

                case ModifyTask.STATUS_RUNNING:
                case ModifyTask.STATUS_WAITING_FOR_INPUT:
                    operation.markFailed();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Clears the completed operation to allow for a new one to start
     */
    public void clearFinishedOperation() {
        if (operation != null) {
            // Unlike cancelOperation, status 4 resumes the task here instead of failing it.
            switch (operation.getStatus()) {

                case ModifyTask.STATUS_NOT_STARTED:
                case ModifyTask.STATUS_FINISHED:
                    operation = null;
                    break;

                case ModifyTask.STATUS_WAITING_FOR_INPUT:
                    operation.markRunning();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Resolves an ongoing paste issue
     * @param resolution true if use rename is selected, false if skip is selected
     */
    public void resolveOperation(boolean resolution) {
        if (operation != null) {
            operation.setRenameChoice(resolution);
            // The rename choice must be set before clearFinishedOperation, so a resumed task
            // already has it.
            clearFinishedOperation();
        }
    }

    /**
     * Continues the file operation with the appropriate choice
     * @param askLater true if you wish to ask later, false to proceed with SD card help now
     */
    public void continueOperation(boolean askLater) {
        // Requires operation to be set, as it is dereferenced without a check.
        operation.setSdCardHelpPending(askLater);
        clearFinishedOperation();
    }

    /**
     * Executes the SD card access request
     */
    public void openDocumentTree() {
        // The launch is posted so it runs after the current call returns. The activity is checked
        // again at run time in case the fragment detached in between.
        handler.post(new Runnable() {  // launch the intent asynchronously
            @SuppressWarnings("UnsafeImplicitIntentLaunch")
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // Request code 10002 is started from the fragment, so its result comes back
                    // through onActivityResult below.
                    startActivityForResult(intent, 10002);
                }
            }
        });
    }

    /**
     * Launches an intent for a result from the activity.
     */
    public void launchIntent(final Intent intent) {
        // use a handler to call this asynchronously
        handler.post(new Runnable() {
            @SuppressWarnings("UnsafeImplicitIntentLaunch")
            @Override
            public void run() {
                if (getActivity() != null) {
                    // Started from the activity, so the activity must pass the 10003 result on to
                    // handleActivityResult.
                    getActivity().startActivityForResult(intent, 10003);
                }
            }
        });
    }

    /**
     * Handle activity results coming through from the ActivityMain.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug(DebugLog.miscTag, String.format(Locale.US, "onActivityResult(%d,%d,%s)", requestCode, resultCode, data));

        boolean itemHandled = false;

        if (requestCode == 10002 && !itemHandled) {
            itemHandled = true;
            DebugLog.logDebug(DebugLog.modifyTag, "result of activity");

            Uri volumeUri = null;
            // A cancelled or failed pick still reaches the task, with a null Uri. Only 10003
            // passes true, and only on RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                volumeUri = data.getData();
            }

            if (operation != null) {
                operation.setVolumeUri(volumeUri, false);
            }
        }

        if (requestCode == 10003 && !itemHandled) {
            itemHandled = true;
            DebugLog.logDebug(DebugLog.modifyTag, "result of activity: " + resultCode);

            Uri volumeUri = null;
            if (resultCode == Activity.RESULT_OK) {
                volumeUri = data.getData();
            }

            if (operation != null) {
                operation.setVolumeUri(volumeUri, resultCode == Activity.RESULT_OK);
            }
        }

        return itemHandled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than 10002 and 10003 go to the default handling.
        if (!handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The listener which tracks progress and the completion/failure of the modification action */
    private ModifyTask operation = null;

    /**
     * Initiates a copy to clipboard action
     * @param item the location the items are copied from
     * @param selectedItems the list of items selected to copy
     */
    public void copySelection(StorageLocation item, NodeList selectedItems) {
        DebugLog.logDebug(DebugLog.modifyPasteTag, "initiating copy (just saving the selected files)");

        // Clipboard setup is refused while a non-idle operation exists. Otherwise it replaces
        // whatever idle task was held, including earlier clipboard contents.
        if (operation != null && !operation.isIdle()) {
            return;
        }

        // determine total size / file count
        long totalSize = 0;
        int fileCount = 0;
        int folderCount = 0;
        for (StorageNode node : selectedItems) {
            totalSize += node.getTotalSize();
            if (node instanceof FolderItem) {
                FolderItem folder = (FolderItem)node;
                // A folder counts itself plus getFolderCount(), plus getFileCount(), and a plain
                // node counts 1. One folder holding 2 subfolders and 5 files, plus one loose file,
                // gives 3 + 5 + 1 = 9 items for the task.
                folderCount += folder.getFolderCount() + 1;
                fileCount += folder.getFileCount();
            } else {
                fileCount++;
            }
        }
        // Only the sum of the two counters reaches the task, as its item count.
        DebugLog.logDebug(DebugLog.modifyPasteTag, String.format(Locale.US, "preparing copy: total size: %d, folders: %d, files: %d", totalSize, folderCount, fileCount));

        // create copy task
        operation = new ModifyTask(this, ModifyTask.OPERATION_COPY, item, selectedItems, fileCount + folderCount, totalSize);
    }

    /**
     * Initiates a Cut to clipboard action
     */
    public void cutSelection(StorageLocation item, NodeList selectedItems) {
        DebugLog.logDebug(DebugLog.modifyPasteTag, "initiating cut (just saving the selected files)");

        if (operation != null && !operation.isIdle()) {
            return;
        }

        // determine total size / file count
        long totalSize = 0;
        int fileCount = 0;
        int folderCount = 0;
        for (StorageNode node : selectedItems) {
            totalSize += node.getTotalSize();
            if (node instanceof FolderItem) {
                FolderItem folder = (FolderItem)node;
                folderCount += folder.getFolderCount() + 1;
                fileCount += folder.getFileCount();
            } else {
                fileCount++;
            }
        }
        DebugLog.logDebug(DebugLog.modifyPasteTag, String.format(Locale.US, "preparing cut: total size: %d, folders: %d, files: %d", totalSize, folderCount, fileCount));

        // create cut task
        operation = new ModifyTask(this, ModifyTask.OPERATION_CUT, item, selectedItems, fileCount + folderCount, totalSize);
    }

    /**
     * Checks whether or not paste is ready to be used on the clipboard
     * @param destination The destination to paste to
     * @return zero if paste is not able to happen, 1 if it cannot happen there, 2 if it is ready
     */
    public int getPasteStatus(FolderItem destination) {

        if (operation != null) {
            DebugLog.logDebug(DebugLog.modifyPasteTag, String.format(Locale.US, "action: %d, state: %d", operation.getOperation(), operation.getStatus()));
        } else {
            DebugLog.logDebug(DebugLog.modifyPasteTag, "Paste is not ready - no cut or copy action started");
        }

        if (operation == null) {
            return ModifyTask.SELECTION_NOTHING;
        }

        return operation.folderSelectionState(destination);
    }

    /**
     * Pastes the clipboard into the specified location
     * @param target The target location to paste to
     */
    public void pasteInto(StorageLocation target, ConfirmDialog.DialogResultListener listener) {
        DebugLog.logDebug(DebugLog.modifyPasteTag, "initiating paste");

        int status = getPasteStatus(target.getCurrentNode());

        // Status 2 opens the confirm dialog and status 1 shows a toast. Status 0, or no context,
        // does nothing.
        if (status == ModifyTask.SELECTION_INSIDE_MODIFY_ROOT) {
            DebugLog.logDebug(DebugLog.modifyPasteTag, "paste is ready - creating dialog");

            // The target is stored before the dialog, so the paste queued after confirmation uses
            // this location.
            operation.setSourceFolder(target);

            Bundle data = new Bundle();
            // The quick-move checkbox is offered only for operation 2, the one cutSelection
            // creates. The tag "_paste" lets the listener tell this result apart.
            if (operation.getOperation() == ModifyTask.OPERATION_CUT) {
                DebugLog.logDebug(DebugLog.modifyPasteTag, "quick move is allowed");
                data.putString("checkbox", getString(R.string.message_action_start_move_quick));
            }

            // ready, proceed with paste
            ConfirmDialog.showDialog(getFragmentManager(),
                    listener,
                    (operation.getOperation() == ModifyTask.OPERATION_CUT) ? getString(R.string.message_action_start_move_title) : getString(R.string.message_action_start_copy_title),
                    operation.getStartMessage(getResources()),
                    getString(R.string.message_action_start_paste_button_positive),
                    getString(R.string.message_action_start_paste_button_negative),
                    null,
                    true,
                    true,
                    "_paste",
                    data);
        } else if (status == ModifyTask.SELECTION_SELECTED_ITEM && getContext() != null) {
            if (operation.getOperation() == ModifyTask.OPERATION_COPY) {
                Toast.makeText(getContext(), R.string.paste_into_target_copy, Toast.LENGTH_LONG).show();
            } else if (operation.getOperation() == ModifyTask.OPERATION_CUT) {
                Toast.makeText(getContext(), R.string.paste_into_target_move, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Executes the paste
     */
    public void executePaste(boolean includeQuick) {
        DebugLog.logDebug(DebugLog.modifyPasteTag, String.format(Locale.US, "starting paste. quick: %b", includeQuick));
        if (includeQuick) {
            operation.allowQuickMove();
        }

        // submit for operating
        modifier.queueTask(operation);
    }

    /**
     * Prepares a delete operation and gets the confirm message
     */
    public String getDeleteConfirmMessage(StorageLocation item, NodeList selectedNodes) {
        // A non-null return means operation now holds the delete task that deleteSelected queues.
        // null means another operation is still busy and nothing was prepared.
        if (operation == null || operation.isIdle()) {

            // determine total size / file count
            long totalSize = 0;
            int fileCount = 0;
            int folderCount = 0;
            for (StorageNode node : selectedNodes) {
                totalSize += node.getTotalSize();
                if (node instanceof FolderItem) {
                    FolderItem folder = (FolderItem) node;
                    // The same counts, split for the message. One folder with 2 subfolders and 5
                    // files, plus one loose file, gives folderCount 3, fileCount 6 and 9 items in
                    // total. The task gets 0 as its size, while the message shows totalSize.
                    folderCount += folder.getFolderCount() + 1;
                    fileCount += folder.getFileCount();
                } else {
                    fileCount++;
                }
            }

            // create delete operation
            operation = new ModifyTask(this,
                    ModifyTask.OPERATION_DELETE,
                    item,
                    selectedNodes,
                    fileCount + folderCount,
                    0);

            String fileCountStr;
            // When both counts are zero, the files-only plural is used with 0.
            if (folderCount > 0 && fileCount > 0) {
                // deleting files and folders
                fileCountStr = String.format(getResources().getString(R.string.delete_confirm_message_files_and_folders),
                        getResources().getQuantityString(R.plurals.delete_confirm_message_files_only, fileCount, fileCount),
                        getResources().getQuantityString(R.plurals.delete_confirm_message_folders_only, folderCount, folderCount));
            } else if (folderCount > 0) {
                fileCountStr = getResources().getQuantityString(R.plurals.delete_confirm_message_folders_only, folderCount, folderCount);
            } else {
                fileCountStr = getResources().getQuantityString(R.plurals.delete_confirm_message_files_only, fileCount, fileCount);
            }

            return String.format(getResources().getString(R.string.delete_confirm_message),
                    fileCountStr,
                    AppUtils.formatSize(getResources(), totalSize));
        }
        return null;
    }

    /**
     * Begins the delete action on a separate thread to avoid freezing screens
     * Should be called after getDeleteConfirmMessage returned a non-null value
     */
    public void deleteSelected() {
        DebugLog.logDebug(DebugLog.modifyDeleteTag, "deleting (fragmentdata");

        // submit for operating
        modifier.queueTask(operation);
    }

    /**
     * Begins the rename action on a separate thread to avoid freezing screens
     * @param location the storage location of the item
     * @param source The item to rename
     * @param newName The new folder name
     */
    public void renameItem(StorageLocation location, StorageNode source, String newName) {
        // check if operation is okay
        if (operation == null || operation.isIdle()) {
            // folder rename operation
            operation = new ModifyTask(this,
                    ModifyTask.OPERATION_RENAME,
                    location,
                    source,
                    newName);
        }

        // submit for operating
        modifier.queueTask(operation);
    }

    /**
     * Begins the folder creation action on a separate thread to avoid freezing screens
     * @param creationPath the parent folder
     * @param newName The new folder name
     */
    public void createFolder(StorageLocation creationPath, String newName) {
        // check if operation is okay
        if (operation == null || operation.isIdle()) {
            // folder creation operation
            operation = new ModifyTask(this,
                    ModifyTask.OPERATION_NEW_FOLDER,
                    creationPath,
                    null,
                    newName);
        }

        // submit for operating
        modifier.queueTask(operation);
    }

    /**
     * Called when the task stops to wait for input: publishes its progress, so the listeners see
     * the waiting status and show its dialog
     */
    public void refreshProgress() {
        modifier.refreshProgress();
    }

    /** The adapater used to provide filesystem data */
    private TreeAdapter fileListing = null;

    /**
     * Gets the file listing adapater to be used for selecting files
     * @param itemsOfInterest The mount points of interest
     * @return The folder tree adapter
     */
    public TreeAdapter getFileListing(Set<String> itemsOfInterest) {
        if (fileListing == null) {
            assert getActivity() != null;

            // get hidden list
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ArrayList<String> hiddenItems = AppUtils.getStringList(settings, getString(R.string.path_type_manual_hide));
            // The adapter is cached until resetFileListing. itemsOfInterest and the hidden list
            // are read only on the first build, and later calls ignore their argument.
            fileListing = new TreeAdapter(getActivity(), itemsOfInterest, new HashSet<>(hiddenItems));
        }
        return fileListing;
    }

    /**
     * Discards the file listing so it is rebuilt when requested again.
     */
    public void resetFileListing() {
        fileListing = null;
    }

    /**
     * Dumps the cached scan data of all items
     */
    public void dumpAllScans() {
        // Dump scan results for all items
        for (StorageLocation item : items) {
            item.dumpScanTree();
        }
    }

    private MediaReceiver mediaReceiver;
    private final ModifyServiceConnection modifier = new ModifyServiceConnection(this);

    /** List of mount loading tasks */
    private final Collection<MountScanTask> mountTasks = new ArrayList<>();

    /** Handler for queueing actions in the main/UI thread */
    private final Handler handler = new Handler();

    private void cancelMountTasksFor(StorageFile folder) {
        for (MountScanTask task : mountTasks) {
            // Tasks are matched by path and only flagged. A flagged task still runs, but it
            // returns null so nothing is added.
            if (task.rootFolder.getPath().equals(folder.getPath())) {
                task.cancelled = true;
            }
        }
    }

    /**
     * Sorts the list in the various different modes
     */
    private void sortItems(int originalCount, boolean changed) {
        // While the adapter is shown it sorts and is given the old count and change flag.
        // Otherwise the backing list is sorted directly.
        if (listView != null) {
            listView.sortFolders(originalCount, changed);
        } else {
            Collections.sort(items, new StorageLocation.LocationComparator());
        }
    }

    /**
     * Broadcast receiver which is called when cancellation of the action is requested
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.example.storageanalyzer.modify_cancel":
                        // cancel the task and prompt to return back to the main activity
                        DebugLog.logDebug(DebugLog.modifyTag, "Cancelling modification through notification");
                        cancelOperation();

                        Intent mainIntent = new Intent(getContext(), ActivityMain.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                        break;
                }
            }
        }
    };

    /**
     * Adds or removes folders when media is mounted or unmounted
     */
    private class MediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without data are ignored. Any action other than MOUNTED, such as unmounted,
            // bad removal or removed, removes the folder and everything below it.
            if (intent.getData() != null) {
                String action = intent.getAction();
                StorageFile volume = new StorageFile(intent.getData().getPath());

                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    scanFolder(volume, 0);
                } else {
                    removeFolder(volume, 0);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActivityMain activity = (ActivityMain)getActivity();
        if (activity == null) {
            return;
        }

        // setup cancel intentreceiver
        IntentFilter bf = new IntentFilter();
        bf.addAction("com.example.storageanalyzer.modify_cancel");
        bf.addAction("com.example.storageanalyzer.scan_complete");
        // Registered on the application context, so it must be unregistered on the application
        // context too, as onDestroy does.
        activity.getApplicationContext().registerReceiver(cancelReceiver, bf);

        // check for permission
        requestStoragePermission();

        // perform initial scan
        scanStorageLocations();

        // add a listener for changes in volume states
        if (mediaReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry a file: Uri of the mount point, and without this scheme the
            // filter would match none of them.
            intentFilter.addDataScheme("file");

            mediaReceiver = new MediaReceiver();

            // Register receiver to catch media changes
            activity.getApplicationContext().registerReceiver(mediaReceiver, intentFilter);
        }

        // enable listener
        modifier.bind(activity.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister from broadcast
        Context context = getContext();
        if (context != null && getActivity() != null) {
            context.getApplicationContext().unregisterReceiver(cancelReceiver);

            if (mediaReceiver != null) {

                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered.
                    getActivity().getApplicationContext().unregisterReceiver(mediaReceiver);
                } catch (IllegalArgumentException exc) {
                    // ignore me
                }
            }

            // disable listener
            modifier.unbind(getActivity().getApplicationContext());

            // cancel any ongoing operation
            cancelOperation();
        }
    }

    /**
     * Creates the list adapter showing the scan results
     */
    public MainListAdapter showListView() {
        // The list is pruned and rescanned before the adapter is built, so the adapter starts from
        // the current items.
        removeMissingItems();
        listView = new MainListAdapter(items);
        return listView;
    }

    /**
     * Releases the list adapter showing the scan results
     */
    public void hideListView() {
        listView = null;
    }

    /** Item created to show the scan results list */
    private MainListAdapter listView;

    /**
     * Given a path, will determine if it is in the list of items
     * @return null if not found, otherwise the child item
     */
    public StorageLocation findItemByPath(String path) {
        for (StorageLocation item : items) {
            // A path matches either the display path or label or the unique key. The first match
            // in list order is returned.
            if (item.getPathOrLabel().equals(path) || item.getUniqueKey().equals(path)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Given a volume, will determine if it is in the list of items
     * @return null if not found, otherwise the child item
     */
    private StorageLocation findItemForVolume(StorageVolume volume) {
        for (StorageLocation item : items) {
            if (item.matchesVolume(volume)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Scans the individual folder and updates list display
     */
    public void scanItem(StorageLocation item) {
        // change the status of the item to scanning
        if (operation != null && operation.getOperation() == ModifyTask.OPERATION_SCAN
                && operation.isRunning()) {

            // cancel the current operation and run the new one
            cancelOperation();

            // create the new operation
            operation = new ModifyTask(this, ModifyTask.OPERATION_SCAN, item, item.getTotalBytes());
            // A running scan (operation 6) is cancelled and replaced. Any other busy operation
            // blocks the scan with a toast.
            modifier.queueTask(operation);
            pendingItem = null;
        } else if (operation != null && !operation.isIdle()) {

            AdManager.showAd(getContext(), 4002);

            Toast.makeText(getContext(), R.string.message_scan_start_wait_for_operation_to_complete, Toast.LENGTH_SHORT).show();
        } else {

            // create the new operation
            operation = new ModifyTask(this, ModifyTask.OPERATION_SCAN, item, item.getTotalBytes());
            modifier.queueTask(operation);
            pendingItem = null;
        }
    }

    /**
     * Handles when a given list item is selected. If it is scannable, it will begin scanning. Otherwise, it will show the items in it.
     */
    public void onItemSelected(StorageLocation item) {

        // State 3 opens the location, and states 0 and 1 start a scan. In any other state, such as
        // state 2 that hasScanningItem looks for, the item is only remembered so it opens when its
        // scan finishes.
        if (item.getState() == 3) {

            if (getActivity() != null) {
                // open it in the activity
                ((ActivityMain)getActivity()).openLocation(item);
            }

        } else {
            if (item.getState() == 0
                    || item.getState() == 1) {

                // new scan task
                scanItem(item);
            }
            // This must come after scanItem, because scanItem sets pendingItem to null when it
            // queues a scan. Swapping the two lines would stop onFinished from opening the item
            // once its scan ends.
            pendingItem = item;
        }
    }

    /**
     * Handlers when a given list item is opened. It will perform the default action: open, scan, etc.
     * @param item the item to be opened
     */
    public void onItemOpened(StorageLocation item) {

        // Unlike onItemSelected, this never sets pendingItem, so a scan started here does not open
        // the location when it ends.
        if (item.getState() == 3) {

            // open it in the activity
            if (getActivity() != null) {
                ((ActivityMain)getActivity()).openLocation(item);
            }

        } else if (item.getState() == 0
                || item.getState() == 1) {

            // new scan task
            scanItem(item);
        }
    }

    /**
     * Returns true if the permission was requested at startup.
     */
    public boolean isPermissionRequested() {
        return permissionRequested;
    }

    /** Marks permission as requested so the dialog does not show on resume */
    public void markPermissionRequested() {
        permissionRequested = true;
    }

    /**
     * Requests the storage permission
     */
    private void requestStoragePermission() {
        // check for the storage permission
        if (getActivity() == null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // show a dialog before requesting the permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // show the permission explanation confirm dialog
            ConfirmDialog.showDialog(getFragmentManager(),
                    this,
                    getString(R.string.permission_read_title),
                    getString(R.string.permission_read_message),
                    getString(R.string.permission_read_button),
                    null,
                    null,
                    false,
                    false,
                    "_permission_read",
                    null);

            // This is set only when the rationale dialog is shown, not when the system dialog is
            // requested directly.
            permissionRequested = true;
        } else {

            // immediately show the system permission request dialog
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }

    /** Handles dialog clicks */
    @Override
    public void onDialogResult(int which, String tag, Bundle data) {
        if (getActivity() != null) {
            // Dialog tags pick the permission. Request code 1 is for storage and 2 for package
            // size.
            if (tag.equals("_permission_read")) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else if (tag.equals("_permission_package_size")) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_PACKAGE_SIZE}, 2);
            }
        }
    }

    /**
     * Removes items whose folders can no longer be read and rescans the storage locations.
     */
    public void removeMissingItems() {
        // The count is taken before removals so sortItems can compare old and new sizes.
        int originalCount = items.size();

        // remove items which no longer exist
        boolean changed = false;
        Iterator<StorageLocation> i = items.iterator();
        while (i.hasNext()) {
            StorageLocation item = i.next();
            if (!item.isVolume()) {
                StorageFile folder = item.getFile();
                // A missing folder is always removed. Without full access, a non-directory or
                // unreadable folder is removed too. Volume items are left to scanStorageVolumes.
                if (!folder.exists() || (!hasFullAccess() && (!folder.isDirectory() || !folder.canRead()))) {
                    changed = true;
                    DebugLog.logDebug(DebugLog.topFolderListTag, "Removing item: " + item.getUniqueKey());
                    i.remove();
                    notifyItemRemoved(item);
                }
            }
        }

        // check for any possible updates to lists
        scanStorageLocations();
        scanStorageVolumes();

        // force a sort of the list
        sortItems(originalCount, changed);
    }

    /**
     * Scans for content on external storage and mounted folders
     */
    private void scanStorageLocations() {

        // don't check if the fragment is not attached
        if (getContext() == null) {
            return;
        }

        boolean changed = false;
        int originalCount = items.size();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // build hidden list
        ArrayList<String> hiddenItems = AppUtils.getStringList(settings, getString(R.string.path_type_manual_hide));

        // load the stored path lists
        ArrayList<String> automatic = AppUtils.getStringList(settings, getString(R.string.path_type_auto));
        ArrayList<String> manual = AppUtils.getStringList(settings, getString(R.string.path_type_manual_show));
        ArrayList<String> mountedPaths = AppUtils.getStringList(settings, getString(R.string.path_type_auto_mounted));
        ArrayList<String> duplicatePaths = AppUtils.getStringList(settings, getString(R.string.path_type_auto_duplicate));

        // this tracks the automatic items collected
        final Collection<String> parsedMounts = new ArrayList<>(automatic);
        final Collection<String> parsedDupes = new ArrayList<>(duplicatePaths);

        // add primary external view if it does not exist
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (findItemByPath(externalRoot) == null) {
            StorageFile extRoot = new StorageFile(externalRoot);
            // && binds tighter than ||, so the root is added when it exists and full access is
            // granted, or whenever it can be read.
            if (extRoot.exists() && hasFullAccess() || extRoot.canRead()) {
                StorageLocation extLocation = new StorageLocation(extRoot,
                        !Environment.isExternalStorageRemovable(),
                        2,
                        getContext(),
                        true);

                if (!hiddenItems.contains(extLocation.getPathOrLabel())) {
                    // The single | is not short-circuit, so addItem always runs even when changed
                    // is already true. With || a second new item would never be added.
                    changed = addItem(extLocation) | changed;
                    parsedMounts.add(extLocation.getPathOrLabel());
                }
            }
        }

        // parse mount points from /proc/mounts
        List<String> procMounts = AppUtils.readLines("/proc/mounts");
        Collection<StorageLocation> mounts = new ArrayList<>(parseMountLines(procMounts, hiddenItems));

        // update automatic list to add the new explicitly found mounts
        for (StorageLocation item : mounts) {
            if (!parsedMounts.contains(item.getPathOrLabel())) {
                parsedMounts.add(item.getPathOrLabel());
            }
        }
        // The saved automatic list only grows: earlier entries stay and new mount paths are
        // appended.
        AppUtils.putStringList(settings, getString(R.string.path_type_auto), parsedMounts);

        // add from the automounted paths which weren't already added
        for (String path : mountedPaths) {
            if (findItemByPath(path) == null) {
                StorageFile f = new StorageFile(path);
                if (f.exists() && f.isDirectory() && f.canRead() &&
                        !hiddenItems.contains(path)) {
                    // Saved auto-mounted paths go into mounts, not items, so they pass the
                    // duplicate checks below before being added.
                    mounts.add(new StorageLocation(f, false, 0, getContext()));
                }
            }
        }

        // strip entries which are already in the duplicates list or are currently in existing items
        final Collection<String> foundDupes = new ArrayList<>();
        Iterator<StorageLocation> mountIterator = mounts.iterator();
        while (mountIterator.hasNext()) {
            StorageLocation mount = mountIterator.next();

            // check current parsedDupes to see if the mount has been previously declared as a duplicate
            boolean result = false;
            // A path marked as a duplicate on an earlier run is dropped without being checked
            // again.
            for (String pathToCheck : parsedDupes) {
                if (mount.getPathOrLabel().equals(pathToCheck)) {
                    foundDupes.add(mount.getPathOrLabel());
                    mountIterator.remove();
                    result = true;
                    break;
                }
            }

            // check each of the items to see if they represent something we already have
            if (!result) {
                for (StorageLocation item : items) {
                    // compare path
                    if (mount.getUniqueKey().equals(item.getUniqueKey())) {
                        foundDupes.add(mount.getPathOrLabel());
                        mountIterator.remove();
                        break;
                    }

                    // compare the root folders of external storage
                    else if (item.isExternal()) {

                        StorageFile f1 = item.getFile();
                        StorageFile f2 = mount.getFile();

                        // don't bother checking duplicates because we physically cannot read it
                        if (f1 == null || f2 == null || !f1.exists() || !f2.exists()) {
                            // If either side does not exist, this item is skipped and the next one
                            // is compared.
                            continue;
                        }

                        // start with size and modification time
                        else if (f1.length() == f2.length() && f1.lastModified() == f2.lastModified()) {

                            // check number of files in top level
                            File[] fa1 = f1.listFiles();
                            File[] fa2 = f2.listFiles();
                            if (fa1 == null && fa2 == null) {
                                AdManager.showAd(getContext(), 4001);
                            } else if (fa1 != null && fa2 != null) {
                                if (fa1.length != fa2.length) {
                                    foundDupes.add(mount.getPathOrLabel());
                                    mountIterator.remove();
                                    break;
                                }

                                // sort the two arrays alphabetically by name
                                List<File> l1 = new ArrayList<>(Arrays.asList(fa1));
                                List<File> l2 = new ArrayList<>(Arrays.asList(fa2));
                                Comparator<File> c = new Comparator<File>() {
                                    @Override
                                    public int compare(File file1, File file2) {
                                        return file1.getName().compareTo(file2.getName());
                                    }
                                };
                                // Both listings are sorted by name so they can be compared
                                // position by position. Their lengths are equal at this point, so
                                // l2.get(j) stays in range.
                                Collections.sort(l1, c);
                                Collections.sort(l2, c);

                                // compare
                                boolean different = false;
                                for (int j = 0; j < l1.size(); j++) {
                                    if (!l1.get(j).getName().equals(l2.get(j).getName())) {
                                        different = true;
                                        break;
                                    }
                                }

                                if (!different) {
                                    foundDupes.add(mount.getPathOrLabel());
                                    mountIterator.remove();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // update parsedDupes if any were added to it
        boolean dupesAdded = false;
        // The duplicate list is written back only when it gained a path, and it never shrinks
        // here.
        for (String pathToCheck : foundDupes) {
            if (!parsedDupes.contains(pathToCheck)) {
                parsedDupes.add(pathToCheck);
                dupesAdded = true;
            }
        }
        if (dupesAdded) {
            AppUtils.putStringList(settings, getString(R.string.path_type_auto_duplicate), parsedDupes);
        }

        // add mount not in the list being ignored
        for (StorageLocation item : mounts) {
            changed = addItem(item) | changed;
        }

        // scan for inner paths
        for (StorageLocation item : items) {
            for (StorageLocation item2 : items) {
                // This is a plain string prefix test. "/mnt/sd" is treated as containing
                // "/mnt/sd2" as well as "/mnt/sd/inner". Every nested item calls setScanPath on
                // the outer one, and what is kept is up to StorageLocation.
                if (!item.isVolume() && !item2.isVolume() && item != item2 && item2.getPathOrLabel().startsWith(item.getPathOrLabel())) {
                    item.setScanPath(item2.getPathOrLabel());
                }
            }
        }

        // add items from the manual scanning array which were not already added
        for (String path : manual) {
            if (findItemByPath(path) == null) {
                StorageFile f = new StorageFile(path);
                if (f.exists()) {
                    // Read as hasFullAccess() || (isDirectory && canRead). With full access, any
                    // existing path from the manual list is added.
                    if (hasFullAccess() || f.isDirectory() && f.canRead()) {
                        changed = addItem(new StorageLocation(f, false, 1, getContext())) | changed;
                    }
                }
            }
        }

        // add system root if debug and setting enabled
        if (DebugLog.DEBUG_ENABLED && DebugLog.isIncludeSystem()) {
            // /system is listed only when debug logging and its include setting are both on.
            if (findItemByPath("/system") == null) {
                StorageFile system = new StorageFile("/system");
                if (system.exists() && system.isDirectory() && system.canRead()) {
                    changed = addItem(new StorageLocation(system, false, 1, getContext())) | changed;
                }
            }
        }

        // add volumes to the list
        scanStorageVolumes();

        // sort using the sorting technique selected
        sortItems(originalCount, changed);
    }

    /**
     * Scans for storage volumes
     */
    private void scanStorageVolumes() {
        final Collection<StorageLocation> volumes = new ArrayList<>();
        final Collection<StorageLocation> newVolumes = new ArrayList<>();

        // check storage volumes on Nougat+
        if (Build.VERSION.SDK_INT >= 24 && getContext() != null) {
            // getStorageVolumes needs API 24, so older devices add no volume items.
            final int originalCount = items.size();
            boolean changed = false;

            StorageManager sm = (StorageManager)getContext().getSystemService(Context.STORAGE_SERVICE);

            if (sm != null) {
                for (StorageVolume sv : sm.getStorageVolumes()) {
                    // Only mounted volumes, read-write or read-only, are kept. The rest are
                    // dropped by the removal loop below.
                    if ("mounted".equals(sv.getState()) || "mounted_ro".equals(sv.getState())) {
                        StorageLocation sl = findItemForVolume(sv);
                        if (sl == null) {
                            sl = new StorageLocation(sv, false,  getContext());
                            // A volume becomes a new item only if it offers an access intent and
                            // no path item already covers its directory.
                            if (sv.createAccessIntent(null) != null && !isVolumeAlreadyAdded(sv)) {
                                newVolumes.add(sl);
                            }
                        }
                        volumes.add(sl);
                    }
                }
            }

            // remove any entries which no longer exist
            for (Iterator<StorageLocation> i = items.iterator(); i.hasNext(); ) {
                StorageLocation item = i.next();
                // A volume item is dropped once it is no longer mounted, or once a plain path item
                // covers the same directory, so the same storage never shows twice.
                if (item.isVolume() && (!StorageLocation.containsLocation(volumes, item) || isVolumeAlreadyAdded(item.getStorageVolume()))) {
                    DebugLog.logDebug(DebugLog.topFolderListTag, "Removing item: " + item.getUniqueKey());
                    i.remove();
                    notifyItemRemoved(item);
                    changed = true;
                }
            }

            // remove any new entries that are not warranted
            for (Iterator<StorageLocation> i = newVolumes.iterator(); i.hasNext(); ) {
                StorageLocation item = i.next();
                // New volumes already in items, or covered by a path item, are dropped before
                // adding.
                if (item.isVolume() && (StorageLocation.containsLocation(items, item) || isVolumeAlreadyAdded(item.getStorageVolume()))) {
                    DebugLog.logDebug(DebugLog.topFolderListTag, "Removing item: " + item.getUniqueKey());
                    i.remove();
                    notifyItemRemoved(item);
                    changed = true;
                }
            }

            // add volumes if not in list
            for (StorageLocation item : newVolumes) {
                changed = addItem(item) | changed;
            }

            // validate and sort the list
            sortItems(originalCount, changed);
        }
    }

    /**
     * Determines if the target volume already has an entry in the item list
     * @param sv the volume to check for
     * @return true if the volume's data is already represented in an item, false if not represented
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean isVolumeAlreadyAdded(StorageVolume sv) {
        boolean result = false;
        try {
            // This reads the hidden mPath field by reflection. If the field is missing,
            // inaccessible or not a File, the exception is logged and the method returns false, so
            // the volume counts as not covered.
            Field f = StorageVolume.class.getDeclaredField("mPath");
            f.setAccessible(true);
            File storage = (File)f.get(sv);

            // check all items and see if the reflected path is in there
            if (storage != null) {
                for (StorageLocation item : items) {
                    if (!item.isVolume() && storage.getPath().equals(item.getPathOrLabel())) {
                        result = true;
                    }
                }
            }

        } catch (IllegalAccessException | NoSuchFieldException | ClassCastException exc) {
            DebugLog.logDebug(DebugLog.miscTag, "Error retrieving path from volume");
        }
        return result;
    }

    /**
     * @return true if the permission is enabled to allow access to all files on the app
     */
    private boolean hasFullAccess() {
        if (getContext() != null) {
            // Requires the application class to be ApplicationMain. A detached fragment reports no
            // full access.
            ApplicationMain appMain = (ApplicationMain)getContext().getApplicationContext();
            return appMain.hasFullStorageAccess();
        } else {
            return false;
        }
    }

    /**
     * Scans a folder. This can be a removable folder or internal mount.
     * @param newFolder the folder to scan
     * @param addType whether or not it is being manually added, or natively added
     */
    @SuppressLint("ObsoleteSdkInt")
    public void scanFolder(StorageFile newFolder, int addType) {

        // ignore it if it is no longer a drive
        if (!newFolder.exists() || !hasFullAccess() && !newFolder.canRead()) {
            return;
        }

        if (findItemByPath(newFolder.getAbsolutePath()) == null) {

            MountScanTask task = new MountScanTask(addType == 0, newFolder);
            // executeOnExecutor runs the task in parallel. Plain execute() on these API levels
            // uses the serial executor, where the two-second sleep would hold up every queued
            // ItemSizeTask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    /**
     * Removes any mount folder matching the os file path
     * @param folderToRemove the folder that was unmounted/removed from the system
     * @param removeType 0 to remove every item below the folder, 1 to remove only the folder itself
     */
    public void removeFolder(StorageFile folderToRemove, int removeType) {
        int originalCount = items.size();

        // cancel mount points loading this area
        cancelMountTasksFor(folderToRemove);

        // remove any folder starting with the mount point
        Collection<StorageLocation> removeList = new ArrayList<>();
        for (StorageLocation item : items) {
            // Type 0 removes every item whose path starts with the folder, using a string prefix.
            // Type 1 removes only an exact match.
            if ((removeType == 0 && item.getPathOrLabel().startsWith(folderToRemove.getAbsolutePath()))
                    || (removeType == 1 && item.getPathOrLabel().equals(folderToRemove.getAbsolutePath()))) {

                // If the location being removed is open, it is closed first.
                if (getActivity() != null && item == ((ActivityMain)getActivity()).getOpenLocation()) {
                    ((ActivityMain)getActivity()).openLocation(null);
                }
                if (item.getState() == 2) {
                    operation.markFailed();
                }

                if (item.getRootNode() != null) {
                    item.getRootNode().clear();
                }

                // Items are collected first and removed after the loop, because removing from
                // items while iterating it would throw.
                removeList.add(item);
            }
        }

        // remove the items and clear their scan paths
        boolean changed = false;
        for (StorageLocation item : removeList) {
            for (StorageLocation item2 : items) {
                // Every remaining item drops any scan path that points at the removed one.
                item2.clearScanPath(item.getPathOrLabel());
            }
            if (items.remove(item)) {
                DebugLog.logDebug(DebugLog.topFolderListTag, "Removing item: " + item.getUniqueKey());
                notifyItemRemoved(item);
            }
            changed = true;
        }

        // reorder the items on the list view
        sortItems(originalCount, changed);
    }

    /**
     * Loads mount points in the background. This task will not run if the storage fragment is unloaded
     */
    @SuppressLint("StaticFieldLeak")
    private class MountScanTask extends AsyncTask<Void,Integer,ArrayList<StorageFile>> {

        private final boolean includeSubfolders;
        private final StorageFile rootFolder;
        private boolean cancelled = false;

        MountScanTask(boolean includeSubfolders, StorageFile folder) {
            this.includeSubfolders = includeSubfolders;
            rootFolder = folder;
            // The task registers itself when it is built, so removeFolder can flag it before it
            // finishes.
            mountTasks.add(this);
        }

        /**
         * This executes on a background thread.
         *
         * @return list of mountpoints added
         */
        @Override
        protected ArrayList<StorageFile> doInBackground(Void... params) {

            if (getContext() == null) {
                return null;
            }

            final ArrayList<StorageFile> mounts = new ArrayList<>();

            ArrayList<StorageFile> procMounts;
            if (includeSubfolders) {
                // wait two seconds before looking at the mounts to get the removable storage
                try {
                    // An interruption only ends the wait early, and the mount file is still read.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // ignore
                }

                // include subfolders
                procMounts = readMountsBelow(rootFolder);
            } else {

                // do not look into the folder
                procMounts = new ArrayList<>();
                procMounts.add(rootFolder);
            }

            // sort through the mount points to add ones not already added
            for (StorageFile folder : procMounts) {
                // build hidden list
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                ArrayList<String> hiddenItems = AppUtils.getStringList(settings, getString(R.string.path_type_manual_hide));

                // add if not excluded
                if (!hiddenItems.contains(folder.getAbsolutePath())) {
                    mounts.add(folder);
                }
            }

            // if cancelled, don't propagate it
            if (cancelled) {
                return null;
            }

            return mounts;
        }

        /**
         * Reads the mount points below the root folder from /proc/mounts
         * @param root the root folder to look in
         * @return list of mount points
         */
        private ArrayList<StorageFile> readMountsBelow(StorageFile root) {

            // read mounts from /proc/mounts
            ArrayList<StorageFile> mounts = new ArrayList<>();
            BufferedReader r = null;
            try {
                r = new BufferedReader(new InputStreamReader(new FileInputStream(new StorageFile("/proc/mounts"))));

                // Match lines with a device, a mount point below the root folder and a filesystem
                Pattern pattern = Pattern.compile(String.format(Locale.US, "\\S* (%s\\S+) (\\S*) .*", root.getAbsolutePath()));

                // read each line in the file and parse it for the device and mount point
                String line;
                while ((line = r.readLine()) != null) {
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        StorageFile file = new StorageFile(m.group(1));
                        if (file.canRead() && file.isDirectory()) {
                            // Only paths whose absolute form equals their canonical form are kept,
                            // so a symlinked mount point and its target are not both added.
                            if (file.getAbsolutePath().equals(file.getCanonicalPath())) {
                                mounts.add(file);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(DebugLog.miscTag, "Error reading vold file", e);
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (Exception e) {
                        DebugLog.logError(DebugLog.miscTag, "Error closing vold file", e);
                    }
                }
            }

            // if there isn't any mounts, use the parent folder
            if (mounts.isEmpty()) {
                // If no mount point below root is found, root itself is used.
                mounts.add(root);
            }

            return mounts;
        }

        /**
         * This runs after completion on the main thread
         *
         * @param mounts the list of mount points found
         */
        @Override
        protected void onPostExecute(ArrayList<StorageFile> mounts) {
            super.onPostExecute(mounts);

            // nothing to do if cancelled or the fragment is detached
            if (mounts == null || getContext() == null) {
                return;
            }

            // add any mount not in the list being ignored
            for (StorageFile f : mounts) {
                // The new item is never put into items here. The path is saved to the auto-mounted
                // list, and removeMissingItems then reruns scanStorageLocations, which reads that
                // list and adds the path. Only subfolder scans are saved, so a task with
                // includeSubfolders false adds nothing through this step.
                if (findItemByPath(f.getPath()) == null) {

                    // create the item
                    StorageLocation item = new StorageLocation(f,
                            f.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()),
                            includeSubfolders ? 0 : 1,
                            getContext());

                    // save this onto the list so it doesn't ask again
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                    ArrayList<String> automounted = AppUtils.getStringList(settings, getString(R.string.path_type_auto_mounted));
                    if (includeSubfolders && !automounted.contains(item.getPathOrLabel())) {
                        automounted.add(item.getPathOrLabel());
                        AppUtils.putStringList(settings, getString(R.string.path_type_auto_mounted), automounted);
                    }

                    // Runs once for each new mount found.
                    removeMissingItems();
                }
            }
        }
    }

    /**
     * Parses a list of lines from the mount file
     * @param lines the lines of the mount file
     * @param excluded the list of locations to exclude by mount points
     * @return the list of mount items to be added
     */
    private List<StorageLocation> parseMountLines(Iterable<String> lines, Collection<String> excluded) {

        // if no lines found, assume context is gone
        if (lines == null || getContext() == null) {
            return new ArrayList<>();
        }

        // Build a list of mount items in addition to the configured direct file paths
        final List<StorageLocation> mounts = new ArrayList<>();
        final Collection<String> parsedLocations = new ArrayList<>();
        final Collection<String> unreadableMounts = new ArrayList<>();

        // first pass - read /dev/block/vold or /dev/fuse lines
        for (String line : lines) {

            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;

            // Match lines starting with device (\S*), mount point (/\S+), filesystem (\S*)
            Pattern voldPattern = Pattern.compile("/dev/block/vold\\S* (/\\S+) (\\S*) .*");
            Pattern fusePattern = Pattern.compile("/dev/fuse\\S* (/\\S+) (\\S*) .*");

            // find vold mounts, then fuse mounts
            Matcher m = voldPattern.matcher(line);
            // The vold pattern is tried first and the fuse pattern only when it fails. "/dev/fuse
            // /storage/emulated fuse rw 0 0" gives path "/storage/emulated" with fuse true.
            boolean found = m.find();
            boolean fuse;
            if (!found) {
                m = fusePattern.matcher(line);
                found = m.find();
                fuse = true;
            } else {
                fuse = false;
            }

            StorageLocation vl = null;
            if (found) {

                // found the mount
                String path = m.group(1);
                StorageFile file = new StorageFile(path);

                // make sure we are reading the canonical form in case of spaces
                try {
                    // Canonical form is used where it can be had. On IOException the raw path from
                    // the line is kept.
                    path = file.getCanonicalPath();
                    file = new StorageFile(path);
                } catch (IOException exc) {
                    DebugLog.logWarning(DebugLog.miscTag, "Error fetching root path of folder", exc);
                }

                if (!file.exists() || !file.isDirectory() || !file.canRead()) {
                    // This entry is collected for the second pass, and the line is skipped here.
                    unreadableMounts.add(file.getPath());
                    continue;
                }

                // fuse mounts must be in one of the known storage locations
                if (fuse) {
                    boolean correctLabel = false;
                    for (String location : getResources().getStringArray(R.array.storage_locations)) {
                        // A fuse mount is kept only if its path is exactly a configured location
                        // followed by its own last name. For example, location "/storage/" accepts
                        // "/storage/ABCD". The array entries therefore need a trailing separator.
                        if (path.equals(location + file.getName())) {
                            correctLabel = true;
                            break;
                        }
                    }
                    if (!correctLabel) {
                        continue;
                    }
                }

                boolean primary = path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
                boolean nonRemovable = !Environment.isExternalStorageRemovable();
                if (findItemByPath(path) == null) {
                    vl = new StorageLocation(new StorageFile(path).duplicate(), primary && nonRemovable, 2, getContext());
                }
            }

            // find the primary external storage mount
            else {
                // This branch runs only for lines matching neither device pattern. It picks up the
                // line whose mount point is exactly the primary external storage directory.
                final Pattern sdcardPattern = Pattern.compile(String.format("\\S* (%s) (\\S*) .*", Environment.getExternalStorageDirectory().getAbsolutePath()));
                m = sdcardPattern.matcher(line);
                if (m.find()) {
                    StorageFile file = new StorageFile(m.group(1)).duplicate();

                    if (file.exists() && file.isDirectory() && file.canRead() && findItemByPath(file.getAbsolutePath()) == null) {
                        vl = new StorageLocation(file, !Environment.isExternalStorageRemovable(), 2, getContext());
                    }
                }
            }

            // add if not excluded and not already found
            if (vl != null && !excluded.contains(vl.getPathOrLabel()) && !parsedLocations.contains(vl.getPathOrLabel())) {
                mounts.add(vl);
                parsedLocations.add(vl.getPathOrLabel());
            }
        }

        // 2nd pass - read once more for any mounts of the unreadable vold devices
        for (String line : lines) {

            if (line.isEmpty() || line.startsWith("#")) continue;

            Pattern mountLinePattern = Pattern.compile("(\\S+) (/\\S+) (\\S+) .*");

            Matcher m = mountLinePattern.matcher(line);
            if (m.find()) {
                StorageLocation vl = null;
                // The second pass looks only at lines whose device field is one of the entries
                // recorded as unreadable in the first pass.
                if (unreadableMounts.contains(m.group(1))) {

                    // found the mount
                    String path = m.group(2);
                    StorageFile file = new StorageFile(path);

                    // make sure we are reading the canonical form in case of spaces
                    try {
                        path = file.getCanonicalPath();
                        file = new StorageFile(path);
                    } catch (IOException e) {
                        DebugLog.logWarning(DebugLog.miscTag, "error checking vold path", e);
                    }

                    if (!file.exists() || !file.isDirectory() || !file.canRead()) {
                        continue;
                    }

                    boolean correctLabel = false;
                    for (String location : getResources().getStringArray(R.array.storage_locations)) {
                        if (path.equals(location + file.getName())) {
                            correctLabel = true;
                            break;
                        }
                    }
                    if (!correctLabel) {
                        continue;
                    }

                    boolean primary = path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
                    boolean nonRemovable = !Environment.isExternalStorageRemovable();
                    if (findItemByPath(path) == null) {
                        vl = new StorageLocation(new StorageFile(path).duplicate(), primary && nonRemovable, 2, getContext());
                    }
                }

                // add if not excluded and not already found
                if (vl != null && !excluded.contains(vl.getPathOrLabel()) && !parsedLocations.contains(vl.getPathOrLabel())) {
                    mounts.add(vl);
                    parsedLocations.add(vl.getPathOrLabel());
                }
            }
        }

        // last pass - find known locations of SD Card that are readable and convertable to canonical name
        for (String path : getResources().getStringArray(R.array.sd_card_locations)) {
            File f = new File(path);
            if (f.exists()) {

                // check for canonical path
                StorageFile file;
                try {
                    path = f.getCanonicalPath();
                    file = new StorageFile(path);
                } catch (IOException exc) {
                    continue;
                }

                if (file.exists() && file.isDirectory() && file.canRead()) {
                    boolean primary = path.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
                    boolean nonRemovable = !Environment.isExternalStorageRemovable();
                    StorageLocation vl = null;
                    if (findItemByPath(path) == null) {
                        vl = new StorageLocation(new StorageFile(path).duplicate(), primary && nonRemovable, 2, getContext());
                    }

                    // add if not excluded and not already found
                    if (vl != null && !excluded.contains(vl.getPathOrLabel()) && !parsedLocations.contains(vl.getPathOrLabel())) {
                        mounts.add(vl);
                        parsedLocations.add(vl.getPathOrLabel());
                    }
                }
            }
        }

        return mounts;
    }

    /** Handles when a modify operation is started */
    @Override
    public void onStarted(final ModifyTask task) {
        // When a scan starts, its folder row is refreshed so it shows as scanning.
        if (task.getOperation() == ModifyTask.OPERATION_SCAN
                && listView != null) {
            listView.updateFolder(task.getDestinationFolder());
        }
    }

    /** Handles when a modify operation is finished */
    @Override
    public void onFinished(final ModifyTask task) {
        if (task == null) {
            return;
        }

        if (task.getOperation() == ModifyTask.OPERATION_SCAN) {

            // run on ui thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StorageLocation location = task.getDestinationFolder();

                    // fire the finished notifier
                    if (listView != null) {
                        listView.notifyFolderChanged(location);
                    }

                    // navigate to it if we clicked on an item
                    if (pendingItem == location) {
                        if (getActivity() != null && location.getRootNode() != null) {
                            ((ActivityMain)getActivity()).openLocation(location);
                        } else {
                            pendingItem = null;
                        }
                    }
                }
            });
        } else if (task.getOperation() == ModifyTask.OPERATION_CUT
                || task.getOperation() == ModifyTask.OPERATION_COPY) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // After a cut or copy finishes, the task is reset on the UI thread so it can be
                    // pasted again.
                    operation.resetIfAutoReset(StorageFragment.this);
                }
            });
        }
    }

    /**
     * Scans a folder and updates scansize values
     */
    @SuppressLint("StaticFieldLeak")
    private class ItemSizeTask extends AsyncTask<Void,Void,Void> {

        /** The item to be scanned */
        private final StorageLocation item;

        /** The state of the item when scanning started */
        private int itemState;
        private Context context;

        /**
         * Creates a new item scan for the specified folder
         * @param item the item to be scanned
         */
        private ItemSizeTask(StorageLocation item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // State and context are captured on the UI thread before the background work starts. A
            // null context, meaning the fragment was detached, skips the refresh.
            itemState = item.getState();
            context = getContext();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (context != null) {
                // scan the item and return the result
                item.refresh(itemState, context);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The row is refreshed only while the list adapter is shown.
            if (listView != null) {
                listView.notifyFolderChanged(item);
            }
        }
    }

    /** The task representing the item to be scanned */
    private StorageLocation pendingItem;
}
