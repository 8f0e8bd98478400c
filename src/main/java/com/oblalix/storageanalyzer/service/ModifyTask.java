/*
 * Tracks one file operation (delete, cut, copy, rename, new folder or scan) started from a storage
 * view: its counters, status, notification text and progress-dialog arguments. Work is reported
 * back through the increment and add methods and through the storageAccess helpers. Blocking
 * methods such as requestVolumeAccess, requestFolderAccess, checkFreeSpace and getRenameChoice set
 * status to waiting, raise a dialog bit in statusFlags and ask the host to refresh. They then poll
 * until the dialog side calls markRunning, setVolumeUri or markFailed. status holds one plain
 * STATUS_ value, while statusFlags is a bit set of error codes, dialog requests and SD-card match
 * results; setModifyListener moves the task to running.
 */
package com.oblalix.storageanalyzer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.oblalix.storageanalyzer.ApplicationMain;
import com.oblalix.storageanalyzer.NotificationHandler;
import com.oblalix.storageanalyzer.PreferenceHelper;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.core.AdManager;
import com.oblalix.storageanalyzer.core.MountInfo;
import com.oblalix.storageanalyzer.core.RootAccess;
import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageFile;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.DebugLog;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyTask {
    /**
     * Operation codes passed to the constructors; they select titles, messages, permission checks
     * and which counters the progress dialog shows.
     */
    public static final int OPERATION_DELETE = 1;
    public static final int OPERATION_CUT = 2;
    public static final int OPERATION_COPY = 3;
    public static final int OPERATION_RENAME = 4;
    public static final int OPERATION_NEW_FOLDER = 5;
    public static final int OPERATION_SCAN = 6;

    /**
     * Values of renameChoice; RENAME_ASK makes getRenameChoice raise a dialog and block until the
     * user decides.
     */
    private static final int RENAME_ASK = 0;
    private static final int RENAME_YES = 1;
    private static final int RENAME_NO = 2;
    private static final int RENAME_CANCEL = 3;

    /**
     * Results of folderSelectionState, which only computes them before the task has started.
     */
    public static final int SELECTION_NOTHING = 0;
    public static final int SELECTION_SELECTED_ITEM = 1;
    public static final int SELECTION_INSIDE_MODIFY_ROOT = 2;

    /**
     * Dialog kinds that showDialog writes under the "_type" key for ModifyDialogFragment.
     */
    static final int DIALOG_ALERT_SD = 1;
    static final int DIALOG_ALERT_ACCESS = 2;
    static final int DIALOG_ALERT_VOLUME = 3;
    static final int DIALOG_ALERT_SPACE = 4;
    static final int DIALOG_ALERT_RENAME = 5;

    /**
     * Poll interval in milliseconds used by waitForDialog while status is
     * STATUS_WAITING_FOR_INPUT.
     */
    private static final int DIALOG_WAIT_TIME = 10;

    private static final int STATUS_FLAG_FAILED = 0x40;
    private static final int STATUS_WAITING_FOR_DIALOG = 0x80;
    private static final int DIALOG_SHOW_SD_HELP = 0x80;
    private static final int DIALOG_REQUEST_SD = 0x100;
    private static final int DIALOG_DOC_FILE_MISMATCH = 0x200;
    private static final int STATE_MOUNTED_WITH_ACCESS = 0x200;
    private static final int SD_RESULT_NO_URI = 0x400;
    static final int SD_RESULT_MATCH = 0x800;
    static final int SD_RESULT_MISMATCH = 0x1000;
    /**
     * Covers the three SD_RESULT_ bits (0x400 | 0x800 | 0x1000); checkVolumeAccess clears this
     * range before setting exactly one of them.
     */
    private static final int SD_RESULT_MASK = 0x1c00;
    private static final int DIALOG_SHOW_WARNING = 0x2000;
    private static final int DIALOG_OUT_OF_SPACE = 0x4000;
    private static final int DIALOG_REQUEST_RENAME = 0x8000;
    /**
     * Clears bits 0x80, 0x100, 0x200, 0x2000, 0x4000 and 0x8000, so each dialog request keeps only
     * its own newly ORed bit among them and showDialog sees a single request.
     */
    private static final int DIALOG_FLAG_MASK = ~0xe380;
    /**
     * Selects bits 0x2 through 0x20, the same codes applyStatusCode treats as errors;
     * getErrorFlags returns exactly these.
     */
    private static final int ERROR_MASK = 0x3e;
    /**
     * Plain states stored in status, not in statusFlags; STATUS_FAILED stays private and is
     * reached only through markFailed.
     */
    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_RUNNING = 1;
    private static final int STATUS_FAILED = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_WAITING_FOR_INPUT = 4;
    /**
     * Upper bound on logLines; addLogLine drops the oldest line once it is exceeded.
     */
    private static final int LOG_LINE_COUNT = 100;
    private final int operation;
    private final StorageLocation destinationFolder;
    /**
     * The folder the operation works from: the renamed node's parent for a rename, the
     * destination's current node for the other single-node and list constructors, and null for the
     * byte-count constructor.
     */
    private final FolderItem sourceNode;
    private final int totalFiles;
    private final RootAccess storageAccess;
    private final StorageNode parentItem;
    private final String sourceName;
    private final String targetName;
    /**
     * The task's own list of nodes, filled only by the list constructor; the other constructors
     * leave it empty.
     */
    private final Collection<StorageNode> modifyItems = new ArrayList<>();
    /**
     * Holds a STATUS_ value; waitForDialog polls it in a loop while the dialog side changes it.
     */
    private final AtomicInteger status = new AtomicInteger(0);
    /**
     * When true, the next volume or folder access request first shows the SD-card help dialog;
     * both request methods set it back to true after each document-tree request.
     */
    private final AtomicBoolean sdCardHelpPending = new AtomicBoolean(true);
    private final AtomicInteger filesDone = new AtomicInteger(0);
    private final AtomicInteger filesDeleted = new AtomicInteger(0);
    private final AtomicLong bytesDone = new AtomicLong(0);
    private final Queue<String> logLines = new ArrayDeque<>();
    private final StorageFragment host;
    private long totalBytes;
    private ModifyFiles.ModifyListener modifyListener;
    /**
     * Created lazily by buildNotification; updateNotification and completeNotification reuse it,
     * so the title and icon chosen at creation persist.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Tree URI reported through setVolumeUri; checkVolumeAccess clears it after checking, so the
     * next pass asks for the tree again.
     */
    private Uri volumeUri = null;
    private boolean accessDenied = false;
    private boolean quickMove = false;
    private String scanPath = null;
    /**
     * Set by setSourceFolder; copy and cut read it for titles, free space, permission checks and
     * start messages, so it must be set before any of those run for them.
     */
    private StorageLocation sourceFolder;
    private FolderItem pendingFolder = null;
    /**
     * Filled by loadMountPoints; isPathReadWrite iterates it, so loadMountPoints must be called
     * first.
     */
    private ArrayList<MountInfo> mountPoints;
    private boolean autoReset = false;
    private int renameChoice = RENAME_ASK;
    /**
     * The current node of sourceFolder, captured when setSourceFolder is called.
     */
    private FolderItem targetNode;
    private long blockSize;
    /**
     * Bit set of status codes, dialog requests and SD results; a plain int, unlike the atomic
     * status and counters.
     */
    private int statusFlags = 0;

    /**
     * Builds a task that knows only a byte total: no items, no source node and zero files.
     */
    public ModifyTask(StorageFragment host, int operation, StorageLocation destinationFolder, long bytes) {
        this.operation = operation;
        this.host = host;
        this.destinationFolder = destinationFolder;
        this.sourceNode = null;
        this.totalFiles = 0;
        this.totalBytes = bytes;
        Context context = host.getContext();
        // Without a context storageAccess stays null, and every root helper below then returns
        // false or null instead of calling it.
        this.storageAccess = context != null ? ((ApplicationMain) context.getApplicationContext()).getRootAccess() : null;
        this.parentItem = null;
        this.sourceName = null;
        this.targetName = null;
        loadPreferences(host);
    }

    public ModifyTask(StorageFragment host, int operation, StorageLocation destinationFolder, StorageNode storageNode, String targetName) {
        this.operation = operation;
        this.destinationFolder = destinationFolder;
        // For a rename the node's parent becomes the source, so storageNode must be non-null here;
        // only sourceName tolerates null.
        if (operation == OPERATION_RENAME)
            this.sourceNode = storageNode.getParent();
        else
            this.sourceNode = destinationFolder.getCurrentNode();
        // A single-node task counts one file, and its bytes start at zero.
        this.totalFiles = 1;
        this.totalBytes = 0;
        this.parentItem = storageNode;
        this.sourceName = (storageNode != null) ? storageNode.getName() : null;
        this.targetName = targetName;
        this.host = host;
        Context context = host.getContext();
        this.storageAccess = context != null ? ((ApplicationMain) context.getApplicationContext()).getRootAccess() : null;
        loadPreferences(host);
    }

    public ModifyTask(StorageFragment host, int operation, StorageLocation destinationFolder, Collection<StorageNode> modifyItems, int totalFiles, long totalBytes) {
        this.operation = operation;
        this.destinationFolder = destinationFolder;
        this.sourceNode = destinationFolder.getCurrentNode();
        this.totalFiles = totalFiles;
        this.totalBytes = totalBytes;
        this.host = host;
        this.parentItem = null;
        this.sourceName = null;
        this.targetName = null;
        Context context = host.getContext();
        this.storageAccess = context != null ? ((ApplicationMain) context.getApplicationContext()).getRootAccess() : null;
        // addAll copies the elements, so later changes to the caller's collection do not alter the
        // task's item list.
        this.modifyItems.addAll(modifyItems);
        loadPreferences(host);
    }

    /**
     * Maps the stored rename setting onto renameChoice by comparing it with three resource
     * strings; the ask value or any unknown value leaves renameChoice as it was. Without a context
     * only the autoReset step runs, and that step arms autoReset for copy and cut on every call.
     */
    private void loadPreferences(StorageFragment host) {
        Context context = host.getContext();
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Resources res = host.getResources();
            String rename = preferences.getString(res.getString(R.string.settings_key_rename), res.getString(R.string.settings_rename_ask));
            if (res.getString(R.string.settings_rename_rename).equals(rename)) {
                this.renameChoice = RENAME_YES;
            } else if (res.getString(R.string.settings_rename_skip).equals(rename)) {
                this.renameChoice = RENAME_NO;
            } else if (res.getString(R.string.settings_rename_cancel).equals(rename)) {
                this.renameChoice = RENAME_CANCEL;
            }
        }
        if (this.operation == OPERATION_COPY || this.operation == OPERATION_CUT)
            this.autoReset = true;
    }

    public Iterable<StorageNode> getModifyItems() {
        return modifyItems;
    }

    FolderItem getSourceNode() {
        return sourceNode;
    }

    FolderItem getTargetNode() {
        return targetNode;
    }

    void incrementFilesDone() {
        filesDone.incrementAndGet();
    }

    void incrementFilesDeleted() {
        filesDeleted.incrementAndGet();
    }

    public void addBytesDone(long n) {
        bytesDone.addAndGet(n);
    }

    /**
     * Attaching the listener is what moves status to STATUS_RUNNING, which the can and exists
     * helpers require.
     */
    void setModifyListener(ModifyFiles.ModifyListener modifyListener) {
        this.modifyListener = modifyListener;
        this.status.set(STATUS_RUNNING);
    }

    void markFinished() {
        this.status.set(STATUS_FINISHED);
    }

    /**
     * Always sets the failed bit in statusFlags, but keeps STATUS_FINISHED; any other state
     * becomes STATUS_FAILED, which also ends a waitForDialog loop.
     */
    public void markFailed() {
        this.statusFlags |= STATUS_FLAG_FAILED;
        if (this.status.get() != STATUS_FINISHED)
            this.status.set(STATUS_FAILED);
    }

    /**
     * Ends a waitForDialog wait, since that loop only spins while status is
     * STATUS_WAITING_FOR_INPUT.
     */
    public void markRunning() {
        if (this.status.get() != STATUS_RUNNING)
            this.status.set(STATUS_RUNNING);
    }

    /**
     * Stores the dialog result and resumes the blocked request method; logVolumeAccess and
     * checkVolumeAccess read the URI on its next step.
     */
    public void setVolumeUri(Uri volumeUri, boolean accessDenied) {
        this.volumeUri = volumeUri;
        this.accessDenied = accessDenied;
        markRunning();
    }

    private String getCopyingTitle(Resources res) {
        return String.format(res.getString(R.string.dialog_copying_title), totalFiles, AppUtils.formatSize(res, totalBytes));
    }

    private String getDeletingTitle(Resources res) {
        return String.format(res.getString(R.string.dialog_deleting_title), totalFiles);
    }

    /**
     * A cut reports copy progress until filesDone reaches totalFiles and delete progress after
     * that. For example, with totalFiles 4, filesDone 3 shows the copy text and filesDone 4 shows
     * the delete text built from filesDeleted. Rename and new-folder tasks get null.
     */
    private CharSequence getNotificationMessage(Resources res) {
        if (operation == OPERATION_COPY ||
                (operation == OPERATION_CUT && filesDone.get() < totalFiles)) {
            return String.format(res.getString(R.string.dialog_notification_copy),
                    filesDone.get(), totalFiles, AppUtils.formatSize(res, bytesDone.get()), AppUtils.formatSize(res, totalBytes));
        } else if (operation == OPERATION_DELETE ||
                (operation == OPERATION_CUT && filesDone.get() >= totalFiles)) {
            return String.format(res.getString(R.string.dialog_notification_delete),
                    filesDeleted.get(), totalFiles);
        } else if (operation == OPERATION_SCAN) {
            return String.format(res.getString(R.string.scan_notification_message), scanPath);
        }
        return null;
    }

    private String getFilesProgressMessage(Resources res) {
        return String.format(res.getString(R.string.dialog_progress_message_files), filesDone.get(), totalFiles);
    }

    private String getBytesProgressMessage(Resources res) {
        return String.format(res.getString(R.string.dialog_progress_message_bytes),
                AppUtils.formatSize(res, bytesDone.get()), AppUtils.formatSize(res, totalBytes));
    }

    private String getDeleteProgressMessage(Resources res) {
        return String.format(res.getString(R.string.dialog_progress_message_files), filesDeleted.get(), totalFiles);
    }

    /**
     * Copy and cut read sourceFolder, so setSourceFolder must come before the first notification
     * for them; an unrecognised operation gives a null title.
     */
    private CharSequence getProgressTitle(Context context) {
        CharSequence title = null;
        switch (operation) {
            case OPERATION_RENAME:
                title = String.format(context.getString(R.string.rename_progress), sourceName, targetName);
                break;
            case OPERATION_SCAN:
                title = String.format(context.getString(R.string.scan_notification_title), destinationFolder.getLabel());
                break;
            case OPERATION_NEW_FOLDER:
                title = context.getString(R.string.new_folder_progress);
                break;
            case OPERATION_DELETE:
                title = String.format(context.getString(R.string.deleting_progress), destinationFolder.getLabel());
                break;
            case OPERATION_COPY:
                title = String.format(context.getString(R.string.copy_progress),
                        destinationFolder.getLabel(), sourceFolder.getLabel());
                break;
            case OPERATION_CUT:
                title = String.format(context.getString(R.string.move_progress),
                        destinationFolder.getLabel(), sourceFolder.getLabel());
                break;
        }
        return title;
    }

    public boolean isRunning() {
        return status.get() == STATUS_RUNNING;
    }

    boolean hasNoNotification() {
        return notificationBuilder == null;
    }

    /**
     * Creates the ongoing notification and keeps its builder. Tapping a scan notification starts
     * NotificationHandler with the open-folder action; every other operation sends the cancel
     * broadcast instead.
     */
    Notification buildNotification(Context context) {
        PendingIntent contentIntent;
        if (operation == OPERATION_SCAN) {
            Intent resultIntent = new Intent(context, NotificationHandler.class);
            resultIntent.setAction("com.example.storageanalyzer.OPEN_FOLDER");
            contentIntent = PendingIntent.getService(context, 0,
                    resultIntent, PendingIntent.FLAG_ONE_SHOT);
        } else {
            Intent cancelIntent = new Intent("com.example.storageanalyzer.modify_cancel");
            contentIntent = PendingIntent.getBroadcast(context, 1, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getProgressTitle(context))
                .setContentText("")
                .setOngoing(true)
                .setContentIntent(contentIntent);
        // Replaces the empty text from the builder chain with the current progress message.
        notificationBuilder.setContentText(getNotificationMessage(context.getResources()));
        // On Android O and later the low-importance channel is created before the builder is bound
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "_notification_channel_mod";
            String name = context.getString(R.string.notification_channel_mod_name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);
            PreferenceHelper.applyChannel(notificationBuilder);
        }
        return notificationBuilder.build();
    }

    /**
     * Later updates change only the text; the title set at creation stays.
     */
    Notification updateNotification(Context context) {
        if (notificationBuilder == null) {
            return buildNotification(context);
        }
        notificationBuilder.setContentText(getNotificationMessage(context.getResources()));
        return notificationBuilder.build();
    }

    /**
     * Swaps the text for the completion message and makes a tap open the destination folder,
     * passed by its unique key. FLAG_UPDATE_CURRENT lets this extra replace the one in an existing
     * pending intent with request code 0, the code the scan notification also uses.
     */
    Notification completeNotification(Context context) {
        if (notificationBuilder == null) {
            buildNotification(context);
        }
        notificationBuilder.setContentText(context.getString(R.string.modify_complete));
        Intent resultIntent = new Intent(context, NotificationHandler.class);
        resultIntent.setAction("com.example.storageanalyzer.OPEN_FOLDER");
        resultIntent.putExtra("folder", destinationFolder.getUniqueKey());
        PendingIntent intent = PendingIntent.getService(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(intent);
        return notificationBuilder.build();
    }

    public void allowQuickMove() {
        this.quickMove = true;
    }

    public int getStatus() {
        return status.get();
    }

    public boolean isIdle() {
        return status.get() == STATUS_NOT_STARTED || status.get() == STATUS_FINISHED;
    }

    /**
     * Replaces every flag, including error and failed bits, with STATE_MOUNTED_WITH_ACCESS, which
     * needsPermission checks for a cut.
     */
    void reset() {
        this.statusFlags = STATE_MOUNTED_WITH_ACCESS;
    }

    /**
     * Always ORs the code into statusFlags. Codes 1 and 256 need nothing more. Codes 2 through 32,
     * the ERROR_MASK bits, also mark the task as waiting for a dialog. Any other value is logged
     * and fails the task; for example, applyStatusCode(64) sets bit 0x40 and then calls
     * markFailed.
     */
    public void applyStatusCode(int code) {
        this.statusFlags |= code;
        switch (code) {
            case 1:
            case 256:
                break;
            case 2:
            case 4:
            case 8:
            case 16:
            case 32:
                // error conditions
                this.statusFlags |= STATUS_WAITING_FOR_DIALOG;
                break;
            default:
                DebugLog.logError(DebugLog.miscTag, "This should never occur: status: " + code);
                this.markFailed();
        }
    }

    boolean isWaitingForDialog() {
        return hasFlags(STATUS_WAITING_FOR_DIALOG);
    }

    /**
     * True only when every bit of check is set: hasFlags(0x3) needs both 1 and 2, and hasFlags(0)
     * is always true.
     */
    public boolean hasFlags(int check) {
        return (statusFlags & check) == check;
    }

    public int getErrorFlags() {
        return statusFlags & ERROR_MASK;
    }

    public boolean isRootWriteEnabled() {
        return storageAccess != null && storageAccess.isRootWriteEnabled();
    }

    public boolean isRootReadEnabled() {
        return storageAccess != null && storageAccess.isRootReadEnabled();
    }

    /**
     * Prefers the mounts reported by storageAccess and falls back to parsing /proc/mounts when
     * there is no access object or it reports nothing.
     */
    void loadMountPoints() {
        ArrayList<MountInfo> mounts = null;
        if (storageAccess != null) {
            mounts = storageAccess.getMounts();
        }
        if (mounts == null || mounts.isEmpty()) {
            mounts = new ArrayList<>();
            List<String> mountLines = AppUtils.readLines("/proc/mounts");
            // Captures the device, the mount point and the ro or rw option that opens the option
            // list. For example, "/dev/block/sda1 /data ext4 rw,seclabel 0 0" yields group 1
            // /dev/block/sda1, group 2 /data and group 3 rw.
            Pattern mountParse = Pattern.compile("(\\S*)\\s*(\\S*)\\s*\\S*\\s*(ro|rw),");
            for (String mountLine : mountLines) {
                Matcher matcher = mountParse.matcher(mountLine);
                if (matcher.find()) {
                    // Passes the mount point first and the device second; the flag is true only
                    // for rw.
                    mounts.add(new MountInfo(matcher.group(2), matcher.group(1), matcher.group(3).equals("rw")));
                }
            }
        }
        this.mountPoints = mounts;
    }

    public MountInfo findMountPoint(StorageFile path) {
        return storageAccess != null ? storageAccess.findMount(path) : null;
    }

    public void remountPoint(MountInfo mountPoint) {
        if (storageAccess != null) {
            storageAccess.remount(mountPoint);
        }
    }

    /**
     * Performs the delete through storageAccess rather than only testing it, and only while the
     * task is running. With no root access object, or a task that is not running, it returns false
     * without calling it.
     */
    public boolean canDelete(StorageFile path) {
        return storageAccess != null && isRunning() && storageAccess.deletePath(path);
    }

    /**
     * Uses the same gating as canDelete: movePath is issued only while running, and its result is
     * returned.
     */
    public boolean canMove(StorageFile from, StorageFile to) {
        return storageAccess != null && isRunning() && storageAccess.movePath(from, to);
    }

    public boolean canMakeDirectory(StorageFile path) {
        return storageAccess != null && isRunning() && storageAccess.makeDirectory(path);
    }

    public boolean canCopy(StorageFile from, StorageFile to) {
        return storageAccess != null && isRunning() && storageAccess.copyPath(from, to);
    }

    public boolean pathExists(StorageFile path) {
        return storageAccess != null && isRunning() && storageAccess.exists(path);
    }

    /**
     * Blocks until the volume's document tree can be resolved or the user stops. On Android N and
     * later it first launches the volume's access intent once. Without a URI it may show the
     * warning, the help and then the tree picker, each through waitForDialog. A resolved
     * permission is returned. Otherwise a mismatch dialog is shown with the checkVolumeAccess
     * result, and the loop repeats while status is running.
     */
    DocumentFile requestVolumeAccess(StorageVolume volume, final Context context) {
        DocumentFile target = null;
        boolean requestedAccess = false;
        boolean requestedWarn = false;
        do {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !requestedAccess && volume != null) {
                Intent intent = volume.createAccessIntent(null);
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - about to show the dialog for a specific volume");
                // A missing intent counts as denied, so the code falls through to the
                // document-tree picker.
                if (intent == null) {
                    this.accessDenied = true;
                } else {
                    status.set(STATUS_WAITING_FOR_INPUT);
                    statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_REQUEST_SD);
                    host.launchIntent(intent);
                    waitForDialog();
                    DebugLog.logDebug(DebugLog.sdCardTag, "main process - request returned");
                    requestedAccess = true;
                }
                // Reached after the access intent ran, or was found missing (which sets
                // accessDenied); if accessDenied is still false, the method ends with null.
                if (!this.accessDenied)
                    return null;
            }
            if (volumeUri == null) {
                // Shows the volume warning at most once per call, and only after the access intent
                // was tried; leaving it with any status other than running ends the method.
                if (requestedAccess && !requestedWarn) {
                    DebugLog.logDebug(DebugLog.sdCardTag, "main process - about the show volume warning dialog");
                    status.set(STATUS_WAITING_FOR_INPUT);
                    statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_SHOW_WARNING);
                    host.refreshProgress();
                    waitForDialog();
                    DebugLog.logDebug(DebugLog.sdCardTag, "main process - returned from repeat dialog: " + status.get());
                    if (status.get() != STATUS_RUNNING)
                        return null;
                    requestedWarn = true;
                }
                if (sdCardHelpPending.get()) {
                    DebugLog.logDebug(DebugLog.sdCardTag, "main process - about the show SD card help dialog");
                    status.set(STATUS_WAITING_FOR_INPUT);
                    statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_SHOW_SD_HELP);
                    host.refreshProgress();
                    waitForDialog();
                }
                // Re-armed after every pass, so the help dialog appears again next time unless the
                // dialog side calls setSdCardHelpPending(false).
                sdCardHelpPending.set(true);
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - about to perform the external request");
                status.set(STATUS_WAITING_FOR_INPUT);
                statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_REQUEST_SD);
                host.openDocumentTree();
                waitForDialog();
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - request returned");
            }
            // Persists the granted URI when it matches the expected root, or logs the mismatch,
            // before the permission is resolved.
            logVolumeAccess(context);
            target = destinationFolder.resolvePermission(context);
            if (target != null) {
                return target;
            } else {
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - about the show SD card repeat dialog");
                status.set(STATUS_WAITING_FOR_INPUT);
                statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_DOC_FILE_MISMATCH);
                // Records which SD_RESULT_ bit describes the failure for the access dialog and
                // clears volumeUri, so the next pass requests the tree again.
                checkVolumeAccess(context);
                host.refreshProgress();
                waitForDialog();
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - returned from repeat dialog: " + status.get());
            }
        } while (status.get() == STATUS_RUNNING);
        return null;
    }

    /**
     * Returns a DocumentFile for source and asks for access only when none can be loaded. A
     * permission already granted on the destination root is first attached to the folder and its
     * root node. If the root resolves but the child still does not, null is returned without any
     * dialog. The loop then mirrors requestVolumeAccess and, on success, attaches the new root
     * document and reloads source.
     */
    DocumentFile requestFolderAccess(StorageNode source, final Context context) {
        DocumentFile target = source.loadDocument();
        if (target == null) {
            DocumentFile destinationDocument;
            DebugLog.logDebug(DebugLog.sdCardTag, "Checking for existing permission to access folder");
            destinationDocument = destinationFolder.resolvePermission(context);
            if (destinationDocument != null) {
                destinationFolder.setDocumentFile(destinationDocument);
                destinationFolder.getRootNode().setDocument(destinationDocument);
            }
            target = source.loadDocument();
            if (destinationDocument != null && target == null) {
                DebugLog.logDebug(DebugLog.sdCardTag, "Root permission found, but not for the child");
                return null;
            }
        }

        boolean requestedAccess = false;
        boolean requestedWarn = false;
        // target is not reassigned inside the loop, so the loop ends only through a return or the
        // break below, after which the final return gives null.
        while (target == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !requestedAccess) {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                if (sm != null) {
                    // Looks the volume up from the source's own file path, whereas
                    // requestVolumeAccess receives it as an argument.
                    StorageVolume volume = sm.getStorageVolume(source.toFile().toJavaFile());
                    if (volume != null) {
                        Intent intent = volume.createAccessIntent(null);
                        if (intent != null) {
                            DebugLog.logDebug(DebugLog.sdCardTag, "main process - about to show the dialog for a specific volume");
                            status.set(STATUS_WAITING_FOR_INPUT);
                            statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_REQUEST_SD);
                            host.launchIntent(intent);
                            waitForDialog();
                            DebugLog.logDebug(DebugLog.sdCardTag, "main process - request returned");
                            // Unlike in requestVolumeAccess, this check runs only after an intent
                            // was actually launched.
                            if (!this.accessDenied)
                                return null;
                            requestedAccess = true;
                        } else {
                            this.accessDenied = true;
                        }
                    }
                }
            }
            if (volumeUri == null) {
                if (requestedAccess && !requestedWarn) {
                    DebugLog.logDebug(DebugLog.sdCardTag, "main process - about the show volume warning dialog");
                    status.set(STATUS_WAITING_FOR_INPUT);
                    statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_SHOW_WARNING);
                    host.refreshProgress();
                    waitForDialog();
                    DebugLog.logDebug(DebugLog.sdCardTag, "main process - returned from repeat dialog: " + status.get());
                    if (status.get() != STATUS_RUNNING)
                        return null;
                    requestedWarn = true;
                }
                if (sdCardHelpPending.get()) {
                    DebugLog.logDebug(DebugLog.sdCardTag, "main process - about the show SD card help dialog");
                    status.set(STATUS_WAITING_FOR_INPUT);
                    statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_SHOW_SD_HELP);
                    host.refreshProgress();
                    waitForDialog();
                }
                sdCardHelpPending.set(true);
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - about to perform the external request");
                status.set(STATUS_WAITING_FOR_INPUT);
                statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_REQUEST_SD);
                host.openDocumentTree();
                waitForDialog();
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - request returned");
            }
            logVolumeAccess(context);
            DocumentFile granted = destinationFolder.resolvePermission(context);
            if (granted != null) {
                destinationFolder.setDocumentFile(granted);
                destinationFolder.getRootNode().setDocument(granted);
                // loadDocument can still yield null when the grant does not cover source, and that
                // null is returned as is.
                return source.loadDocument();
            } else {
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - about the show SD card repeat dialog");
                status.set(STATUS_WAITING_FOR_INPUT);
                statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_DOC_FILE_MISMATCH);
                checkVolumeAccess(context);
                host.refreshProgress();
                waitForDialog();
                DebugLog.logDebug(DebugLog.sdCardTag, "main process - returned from repeat dialog: " + status.get());
                // Closing the mismatch dialog with any status other than running leaves the loop.
                if (status.get() != STATUS_RUNNING)
                    break;
            }
        }
        return target;
    }

    /**
     * On KitKat and later with a pending URI, checks whether the picked tree is the expected root.
     * For a volume on N and later, the tree name must equal the volume UUID, or its URI path must
     * contain a non-empty UUID. Otherwise the root file's name, lastModified and length must all
     * equal the tree's. A match takes persistable read and write permission; a mismatch logs event
     * 4003 with details of both sides.
     */
    private void logVolumeAccess(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && volumeUri != null) {
            DocumentFile test = DocumentFile.fromTreeUri(context, volumeUri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    destinationFolder.isVolume()) {
                if (test.getName().equals(destinationFolder.getStorageVolume().getUuid())
                        || (!TextUtils.isEmpty(destinationFolder.getStorageVolume().getUuid())
                        && test.getUri().getPath().contains(destinationFolder.getStorageVolume().getUuid()))) {
                    context.getApplicationContext().getContentResolver().takePersistableUriPermission(volumeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    JsonObject params = new JsonObject();
                    // If reading a value throws while the event is assembled, the properties
                    // already added are kept and the event is still logged.
                    try {
                        params.addProperty("volume_access", true);
                        params.addProperty("df_name", test.getName());
                        params.addProperty("df_uri", test.getUri().getPath());
                        params.addProperty("df", test.toString());
                        params.addProperty("volume_uuid", destinationFolder.getStorageVolume().getUuid());
                        params.addProperty("volume", destinationFolder.getStorageVolume().toString());
                    } catch (Exception ignore) {
                    }

                    AdManager.logEvent(context, 4003, params);
                }
            } else {
                File f = destinationFolder.getRootNode().asFile();
                // Copy and cut compare against the source folder's root instead of the
                // destination's.
                if (operation == OPERATION_COPY || operation == OPERATION_CUT)
                    f = sourceFolder.getRootNode().asFile();
                if (f.getName().equals(test.getName())
                        && test.lastModified() == f.lastModified()
                        && test.length() == f.length()) {
                    context.getApplicationContext().getContentResolver().takePersistableUriPermission(volumeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    JsonObject params = new JsonObject();
                    try {
                        params.addProperty("volume_access", false);
                        params.addProperty("df_name", test.getName());
                        params.addProperty("df_last_modified", test.lastModified());
                        params.addProperty("df_length", test.length());
                        params.addProperty("df_uri", test.getUri().getPath());
                        params.addProperty("df", test.toString());
                        params.addProperty("file_path", f.getAbsolutePath());
                        params.addProperty("file", f.toString());
                    } catch (Exception ignore) {
                    }

                    AdManager.logEvent(context, 4003, params);
                }
            }
        }
    }

    /**
     * Sets exactly one SD_RESULT_ bit for the access dialog. With no URI it is the no-URI bit. A
     * volume destination on N and later is always reported as a mismatch. Otherwise the same
     * three-way name, date and length test as logVolumeAccess runs, against sourceNode, or for
     * copy and cut against targetNode captured by setSourceFolder.
     */
    private void checkVolumeAccess(final Context context) {
        if (volumeUri == null) {
            statusFlags = ((statusFlags & ~SD_RESULT_MASK) | SD_RESULT_NO_URI);
        } else {
            DocumentFile test = DocumentFile.fromTreeUri(context, volumeUri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    destinationFolder.isVolume()) {
                statusFlags = ((statusFlags & ~SD_RESULT_MASK) | SD_RESULT_MISMATCH);
            } else {
                File f = sourceNode.asFile();
                if (operation == OPERATION_COPY || operation == OPERATION_CUT)
                    f = targetNode.asFile();

                DebugLog.logDebug(DebugLog.modifyTag, String.format(Locale.US, "name: %s, %s", test.getName(), f.getName()));
                DebugLog.logDebug(DebugLog.modifyTag, String.format(Locale.US, "last modified: %d, %d", test.lastModified(), f.lastModified()));
                DebugLog.logDebug(DebugLog.modifyTag, String.format(Locale.US, "length: %d, %d", test.length(), f.length()));

                if (f.getName().equals(test.getName())
                        && test.lastModified() == f.lastModified()
                        && test.length() == f.length()) {
                    statusFlags = ((statusFlags & ~SD_RESULT_MASK) | SD_RESULT_MATCH);
                } else {
                    statusFlags = ((statusFlags & ~SD_RESULT_MASK) | SD_RESULT_MISMATCH);
                }
            }

            // The URI is used up once checked; the request methods then see null and open the
            // picker again.
            volumeUri = null;
        }
    }

    /**
     * Blocks the caller, polling every 10 ms until status leaves STATUS_WAITING_FOR_INPUT, which
     * another thread must do, for example through markRunning, setVolumeUri or markFailed. Calling
     * it on the thread that has to answer the dialog would never return. Every wait ends with an
     * extra 100 ms pause, and interrupts are swallowed rather than ending it.
     */
    private void waitForDialog() {
        while (status.get() == STATUS_WAITING_FOR_INPUT) {
            try {
                Thread.sleep(DIALOG_WAIT_TIME);
            } catch (InterruptedException ignore) {
            }
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Turns the pending dialog bit into arguments for ModifyDialogFragment, checking the bits in
     * this order: volume warning, SD help, access mismatch, out of space, rename. Nothing happens
     * unless status is waiting for input and one of these bits is set.
     */
    public void showDialog() {
        Bundle args = new Bundle();

        if (status.get() == STATUS_WAITING_FOR_INPUT) {
            if ((statusFlags & DIALOG_SHOW_WARNING) != 0) {
                args.putInt("_type", DIALOG_ALERT_VOLUME);
            } else if ((statusFlags & DIALOG_SHOW_SD_HELP) != 0) {
                args.putInt("_type", DIALOG_ALERT_SD);
            } else {
                if ((statusFlags & DIALOG_DOC_FILE_MISMATCH) != 0) {
                    args.putInt("_type", DIALOG_ALERT_ACCESS);
                    // Passes the SD_RESULT_ bit from checkVolumeAccess, and asks for write access
                    // for every operation except a scan.
                    args.putInt("_sd_result", statusFlags & SD_RESULT_MASK);
                    args.putBoolean("_sd_write", operation != OPERATION_SCAN);
                } else if ((statusFlags & DIALOG_OUT_OF_SPACE) != 0) {
                    args.putInt("_type", DIALOG_ALERT_SPACE);
                } else if ((statusFlags & DIALOG_REQUEST_RENAME) != 0) {
                    args.putInt("_type", DIALOG_ALERT_RENAME);
                }
            }
        }
        if (!args.isEmpty()) {
            // Without a host or a fragment manager the task fails, which also releases a blocked
            // waitForDialog.
            if (host == null) {
                DebugLog.logDebug(DebugLog.sdCardTag, "creating dialog");
                markFailed();
            } else {
                FragmentManager fragmentManager = host.getFragmentManager();
                if (fragmentManager != null) {
                    ModifyDialogFragment dialog = (ModifyDialogFragment) fragmentManager.findFragmentByTag("_dialog_fragment");
                    // An existing fragment with this tag is left in place, so repeated calls while
                    // a dialog is up add no second one.
                    if (dialog == null) {
                        dialog = new ModifyDialogFragment();
                        dialog.setArguments(args);

                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(dialog, "_dialog_fragment");
                        ft.commitAllowingStateLoss();
                        // Runs the add at once, so a call right after this finds the fragment by
                        // its tag.
                        fragmentManager.executePendingTransactions();
                    } else {
                        DebugLog.logDebug(DebugLog.sdCardTag, "dialog already exists");
                    }
                } else {
                    markFailed();
                }
            }
        }
    }

    public void setSdCardHelpPending(boolean sdCardHelpPending) {
        this.sdCardHelpPending.set(sdCardHelpPending);
    }

    public int getOperation() {
        return operation;
    }

    private int getTotalFiles() {
        return totalFiles;
    }

    private int getFilesDone() {
        return filesDone.get();
    }

    private int getFilesDeleted() {
        return filesDeleted.get();
    }

    /**
     * Walks from file up through its parents and uses the first exact mount-point match, so the
     * nearest mount wins. For example, /data/media/0 with mounts / (ro) and /data (rw) stops at
     * /data and returns true. No match all the way to the root gives false.
     */
    boolean isPathReadWrite(StorageFile file) {
        while (file != null) {
            for (MountInfo mount : mountPoints) {
                if (mount.getMountPoint().equals(file.getPath()))
                    return mount.isReadWrite();
            }
            file = file.getParentNode();
        }
        return false;
    }

    /**
     * Also captures the folder's current node as targetNode, which checkVolumeAccess and
     * getTargetNode use later.
     */
    public void setSourceFolder(StorageLocation folder) {
        sourceFolder = folder;
        targetNode = sourceFolder.getCurrentNode();
    }

    boolean isQuickMove() {
        return quickMove;
    }

    private long getTotalBytes() {
        return totalBytes;
    }

    private long getBytesDone() {
        return bytesDone.get();
    }

    /**
     * Fills the progress dialog's bundle. With showDialog it also writes the maxima, titles and
     * dialog type for the operation; the counters and messages are written on every call.
     */
    void saveProgressState(Bundle args, boolean showDialog, Resources res) {
        if (showDialog) {
            long maxBytes = getTotalBytes();
            int sizeRatio = 1; // needed to get a bytes per unit value that won't overflow
            // Divides by 2, 3 and so on until the byte maximum fits in an int. For example,
            // 5,000,000,000 bytes gives 2,500,000,000 at ratio 2, still above 2,147,483,647, and
            // then 1,666,666,666 at ratio 3.
            while (maxBytes > Integer.MAX_VALUE) {
                maxBytes = getTotalBytes() / ++sizeRatio;
            }
            args.putInt("_copy_progress_bytes_max", (int) maxBytes);
            args.putInt("_size_ratio", sizeRatio);

            switch (getOperation()) {
                case OPERATION_DELETE:
                    args.putInt("_type", 1);
                    args.putString("_title", res.getString(R.string.delete_progress_title));
                    args.putString("_delete_title", getDeletingTitle(res));
                    args.putInt("_delete_progress_max", getTotalFiles());
                    break;
                case OPERATION_COPY:
                    args.putInt("_type", 2);
                    args.putString("_title", res.getString(R.string.copy_progress_title));
                    args.putString("_copy_title", getCopyingTitle(res));
                    args.putInt("_copy_progress_max", getTotalFiles());
                    break;
                case OPERATION_RENAME:
                    args.putInt("_type", 5);
                    args.putString("_title", res.getString(R.string.rename_progress_title));
                    break;
                case OPERATION_NEW_FOLDER:
                    args.putInt("_type", 4);
                    args.putString("_title", res.getString(R.string.new_folder_progress_title));
                    break;
                // A move fills both the copy and the delete sections, matching the
                // copy-then-delete reporting in getNotificationMessage.
                case OPERATION_CUT:
                    args.putInt("_type", 3);
                    args.putString("_title", res.getString(R.string.move_progress_title));
                    args.putString("_copy_title", getCopyingTitle(res));
                    args.putString("_delete_title", getDeletingTitle(res));
                    args.putInt("_copy_progress_max", getTotalFiles());
                    args.putInt("_delete_progress_max", getTotalFiles());
                    break;
            }
        }

        args.putString("_message_copy", getFilesProgressMessage(res));
        args.putString("_message_copy_bytes", getBytesProgressMessage(res));
        args.putString("_delete_message", getDeleteProgressMessage(res));
        args.putInt("_copy_progress", getFilesDone());
        // Scales bytes done by the stored ratio so they match the scaled maximum; the ratio is
        // read back from args, so the bundle must already hold it from a call with showDialog
        // true.
        args.putInt("_copy_progress_bytes", (int) (getBytesDone() / args.getInt("_size_ratio")));
        args.putInt("_delete_progress", getFilesDeleted());
    }

    public StorageNode getParentItem() {
        return parentItem;
    }

    String getTargetName() {
        return targetName;
    }

    public StorageLocation getDestinationFolder() {
        return destinationFolder;
    }

    /**
     * Does nothing until setModifyListener has attached a listener.
     */
    public void notifyStateChanged(boolean force) {
        if (modifyListener != null)
            modifyListener.onStateChanged(force);
    }

    public RootAccess getStorageAccess() {
        return storageAccess;
    }

    public CharSequence getScanPath() {
        return scanPath;
    }

    public void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }

    public FolderItem getPendingFolder() {
        return pendingFolder;
    }

    void setPendingFolder(FolderItem pendingFolder) {
        this.pendingFolder = pendingFolder;
    }

    /**
     * Returns progress in hundredths of a percent, from 0 to 10000: 250 of 1000 bytes gives 2500.
     * A done count above the total is clamped to 10000 by raising the total, and a zero total
     * becomes 1 so the division is always defined.
     */
    public int getProgressPercent() {
        long current = bytesDone.get();
        long total = totalBytes < current ? current : totalBytes;
        if (total == 0) total = 1;
        return (int)((double) current / total * 10000);
    }

    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Checks only copy and cut: the item sizes are summed and compared with the free bytes of
     * sourceFolder. Equal counts as too little, so 3 GB of items against 3 GB free raises the
     * out-of-space dialog. After that dialog the result is false only when the dialog left status
     * at STATUS_FAILED; every other case returns true.
     */
    boolean checkFreeSpace() {
        if (operation == OPERATION_COPY || operation == OPERATION_CUT) {
            long freeSpace = sourceFolder.getFreeBytes();
            long itemSize = 0;
            for (StorageNode node : this.modifyItems) {
                itemSize += node.getTotalSize();
            }
            if (itemSize >= freeSpace) {
                this.status.set(STATUS_WAITING_FOR_INPUT);
                this.statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_OUT_OF_SPACE);
                this.host.refreshProgress();
                waitForDialog();
                return this.status.get() != STATUS_FAILED;
            }
        }
        return true;
    }

    /**
     * While the choice is still ask, blocks on the rename dialog. The answer arrives through
     * setRenameChoice and stays until loadPreferences replaces it, so later name clashes do not
     * ask again. If the dialog ends without a choice, RENAME_ASK is returned.
     */
    public int getRenameChoice() {
        if (renameChoice == RENAME_ASK) {
            this.status.set(STATUS_WAITING_FOR_INPUT);
            this.statusFlags = ((statusFlags & DIALOG_FLAG_MASK) | DIALOG_REQUEST_RENAME);
            this.host.refreshProgress();
            waitForDialog();
        }
        return renameChoice;
    }

    public void setRenameChoice(boolean userValue) {
        if (userValue) {
            renameChoice = RENAME_YES;
        } else {
            renameChoice = RENAME_NO;
        }
    }

    /**
     * Reports how target relates to the items being copied or moved, and only before the task
     * starts. A cut onto its own source folder gives nothing. Otherwise target and its ancestors
     * are checked against modifyItems. A hit, such as a folder inside a selected folder, gives
     * SELECTION_SELECTED_ITEM; no hit gives SELECTION_INSIDE_MODIFY_ROOT. Other operations give
     * SELECTION_NOTHING.
     */
    public int folderSelectionState(FolderItem target) {
        int check = SELECTION_NOTHING;
        if (status.get() != STATUS_NOT_STARTED)
            return SELECTION_NOTHING;
        if (operation == OPERATION_COPY ||
                operation == OPERATION_CUT) {
            if (operation == OPERATION_CUT && sourceNode == target) {
                return SELECTION_NOTHING;
            }
            while (target != null) {
                if (modifyItems.contains(target)) {
                    check = SELECTION_SELECTED_ITEM;
                    break;
                }
                target = target.getParent();
            }
            if (check != SELECTION_SELECTED_ITEM) {
                check = SELECTION_INSIDE_MODIFY_ROOT;
            }
        }
        return check;
    }

    /**
     * Once status code 1 has been applied, turns off autoReset so that resetIfAutoReset keeps this
     * task's state.
     */
    void clearPendingReset() {
        if (hasFlags(1))
            autoReset = false;
    }

    /**
     * For tasks with autoReset set, clears the flags and counters and returns to not started, so
     * the same items can be run again; totals and items stay. The loadPreferences call re-arms
     * autoReset for copy and cut.
     */
    public void resetIfAutoReset(StorageFragment host) {
        if (autoReset) {
            statusFlags = 0;
            loadPreferences(host);
            bytesDone.set(0L);
            filesDone.set(0);
            filesDeleted.set(0);
            status.set(STATUS_NOT_STARTED);
        }
    }

    /**
     * Only copy and cut have a start message; other operations get an empty string.
     */
    public String getStartMessage(Resources resources) {
        switch (operation) {
            case OPERATION_COPY:
                return String.format(resources.getString(R.string.modify_start_copy),
                        AppUtils.formatSize(resources, totalBytes),
                        totalFiles,
                        sourceFolder.getLabel());
            case OPERATION_CUT:
                return String.format(resources.getString(R.string.modify_start_move),
                        AppUtils.formatSize(resources, totalBytes),
                        totalFiles,
                        destinationFolder.getLabel(),
                        sourceFolder.getLabel());
        }
        return "";
    }

    /**
     * Chooses which folder's isInternal result decides the permission need. Delete, rename and new
     * folder use the destination, and copy uses sourceFolder. A cut uses the destination once
     * reset has set STATE_MOUNTED_WITH_ACCESS, and sourceFolder otherwise. A scan gives false.
     */
    boolean needsPermission() {
        switch (operation) {
            case OPERATION_DELETE:
            case OPERATION_RENAME:
            case OPERATION_NEW_FOLDER:
                return destinationFolder.isInternal();
            case OPERATION_COPY:
                return sourceFolder.isInternal();
            case OPERATION_CUT:
                if (hasFlags(STATE_MOUNTED_WITH_ACCESS))
                    return destinationFolder.isInternal();
                else
                    return sourceFolder.isInternal();
        }
        return false;
    }

    /**
     * Ignores null or empty lines and keeps only the newest 100, dropping the oldest line one at a
     * time.
     */
    public void addLogLine(String line) {
        if (!TextUtils.isEmpty(line)) {
            logLines.add(line);
            if (logLines.size() > LOG_LINE_COUNT) {
                logLines.poll();
            }
        }
    }

    /**
     * Drains logLines in arrival order into keys line_000, line_001 and so on, alongside
     * top_folder, so a second call sends only lines added since the first.
     */
    public void sendLog() {
        Map<String, String> params = new HashMap<>();

        params.put("top_folder", destinationFolder.getPathOrLabel());

        int lineNum = 0;
        while (!logLines.isEmpty()) {
            params.put(String.format(Locale.US, "line_%03d", lineNum++), logLines.poll());
        }

        AdManager.logEvent(AdManager.eventName, params);
    }
}
