/*
 * Runs one file job at a time in a bound Android service: copy, cut, delete, rename, new folder or
 * storage scan. Each job runs on an AsyncTask worker, which reports progress to registered
 * listeners and to a foreground notification. Clients bind, add listeners through LocalBinder,
 * then hand it a ModifyTask. Starting a new job marks any unfinished worker's job as failed. The
 * worker runs the operation steps in doInBackground. When plain file access fails, it falls back
 * to a DocumentFile obtained through getDocumentFile. The service's listeners collection and task
 * field are shared by the binder and the worker, and the worker clears task through notifyFinished
 * when it completes.
 */
package com.oblalix.storageanalyzer.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.provider.DocumentFile;

import com.crashlytics.android.Crashlytics;
import com.oblalix.storageanalyzer.ApplicationMain;
import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.tree.DocumentEntry;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageFile;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import static com.oblalix.storageanalyzer.util.DebugLog.isWaitAfterMod;
import static com.oblalix.storageanalyzer.util.DebugLog.logDebug;
import static com.oblalix.storageanalyzer.util.DebugLog.modifyDeleteTag;
import static com.oblalix.storageanalyzer.util.DebugLog.modifyPasteTag;
import static com.oblalix.storageanalyzer.util.DebugLog.modifyTag;

public class ModifyFiles extends Service
{
    /**
     * BIND_AUTO_CREATE creates the service if it isn't running; the connection then receives the
     * LocalBinder returned by onBind.
     */
    public static void bind(Context context, ServiceConnection connection)
    {
        Intent i = new Intent(context, ModifyFiles.class);
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that isn't bound, for example
     * on a second unbind. It is logged instead of crashing the caller.
     */
    public static void unbind(Context context, ServiceConnection connection)
    {
        try
        {
            context.unbindService(connection);
        }
        catch (IllegalArgumentException ex)
        {
            Crashlytics.logException(ex);
        }
    }

    /**
     * In-process clients reach this binder by casting the IBinder from onBind. Its methods act
     * only on the outer service's task and listeners fields.
     */
    class LocalBinder extends Binder
    {
        /**
         * Forces a publish, which ends in updateNotification on the main thread and so also
         * re-notifies every listener through notifyStarted.
         */
        void refreshProgress()
        {
            if (task != null)
            {
                task.publishUpdate(true);
            }
        }

        /**
         * A new listener learns the current state at once. With a worker present,
         * updateNotification calls onStarted on every listener. Without one, onFinished(null) goes
         * to every listener.
         */
        void addListener(Listener listener)
        {
            listeners.add(listener);
            if (task != null)
            {
                task.updateNotification();
            }
            else
            {
                notifyFinished(null);
            }
        }

        /**
         * ArrayList.remove drops only the first matching entry, so a listener added twice must be
         * removed twice.
         */
        void removeListener(Listener listener)
        {
            listeners.remove(listener);
        }

        /**
         * abort only marks the old job failed; that AsyncTask is not cancelled and runs on until
         * its own code stops. Its later notifyFinished won't clear task, because task then holds
         * this new worker with a different job.
         */
        void startModification(ModifyTask mod)
        {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
            {
                task.abort();
            }

            logDebug(modifyTag, "Starting modification");

            // AsyncTask.execute uses the serial executor on current API levels, so this worker's
            // background work starts only after an earlier worker's doInBackground has returned.
            task = new ModifyWorker(mod);
            task.execute();
        }
    }

    /**
     * The worker is an inner class so it can reach the service's context, notification calls and
     * listener list. As the job's ModifyListener, it receives byte counts and state changes from
     * the job.
     */
    @SuppressLint("StaticFieldLeak")
    public class ModifyWorker extends AsyncTask<Void, Void, Void> implements ModifyListener
    {
        private final ModifyTask job;
        /**
         * Wall-clock time of the last throttled publish. Starting at 0 makes the first non-forced
         * update publish.
         */
        private long lastProgressTime = 0;

        private ModifyWorker(ModifyTask job)
        {
            this.job = job;
            // Registers this worker so the job's file operations report back through addProgress
            // and onStateChanged.
            job.setModifyListener(this);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Logs the selected items and the source folder's ancestor chain, to compare with the
            // chain logged after the modification in onPostExecute.
            logDebug(modifyTag, "BEFORE MODIFICATION");
            FolderItem folder = job.getSourceNode();
            if (folder != null)
            {
                for (StorageNode node : job.getModifyItems())
                {
                    logDebug(modifyTag, node.toString());
                }

                while (folder != null)
                {
                    logDebug(modifyTag, folder.toString());
                    folder = folder.getParent();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The first publish triggers updateNotification, so the foreground notification
            // appears before any file work starts.
            publishProgress();

            // load mount points before we begin
            job.loadMountPoints();

            // Quick move is tried only for a cut with isQuickMove set. fastMove drops each moved
            // node through the iterator of the iterable it is given. On any failure it returns
            // false, and the copy and delete steps below run with getModifyItems again.
            if (job.getOperation() == ModifyTask.OPERATION_CUT && job.isQuickMove())
            {
                logDebug(modifyPasteTag, "attempting fast move");
                FolderItem fromNode = job.getSourceNode();
                FolderItem toNode = job.getTargetNode();
                boolean fastMove = fastMove(fromNode, job.getModifyItems(), toNode);
                if (fastMove)
                {
                    logDebug(modifyPasteTag, "fast move was successful");
                    // Returning here skips the final forced publish and the debug wait, but
                    // onPostExecute still runs.
                    return null;
                }
            }

            // now we need to deal with "real" file operations.
            // first, if it's a cut or copy, perform a copy
            if (job.getOperation() == ModifyTask.OPERATION_CUT || job.getOperation() == ModifyTask.OPERATION_COPY)
            {
                logDebug(modifyPasteTag, "attempting normal copy");
                FolderItem fromFile = job.getSourceNode();
                FolderItem toFile = job.getTargetNode();
                // When checkFreeSpace returns false nothing is copied; whether a cut then deletes
                // depends on the isRunning check below.
                if (job.checkFreeSpace())
                {
                    copyTree(fromFile, job.getModifyItems(), toFile);
                }
            }

            if (job.getOperation() == ModifyTask.OPERATION_CUT)
            {
                // A pending dialog after the copy sets status 256. abort then marks the job failed
                // before the isRunning check that guards the delete step.
                if (job.isWaitingForDialog())
                {
                    job.applyStatusCode(256);
                    abort();
                }
                else
                {
                    // Otherwise reset is called before deletion. The delete step then calls
                    // clearPendingReset.
                    job.reset();
                }
            }

            // Deletion runs for a delete, and for a cut after its copy, but only while the job is
            // still running.
            if ((job.getOperation() == ModifyTask.OPERATION_CUT || job.getOperation() == ModifyTask.OPERATION_DELETE) && job.isRunning())
            {
                // delete the source items (for a cut, once they have been copied)
                logDebug(modifyDeleteTag, "attempting normal delete");
                deleteFiles(job.getSourceNode(), job.getModifyItems());

                job.clearPendingReset();
            }

            if (job.getOperation() == ModifyTask.OPERATION_RENAME)
            {
                logDebug(modifyTag, "attempting to rename");
                // For a rename, the node being renamed comes from getParentItem and its new name
                // from getTargetName.
                renameFile(job.getParentItem(), job.getTargetName());
            }

            if (job.getOperation() == ModifyTask.OPERATION_NEW_FOLDER)
            {
                logDebug(modifyTag, "attempting to create new folder");
                createFolder(job.getSourceNode(), job.getTargetName());
            }

            if (job.getOperation() == ModifyTask.OPERATION_SCAN)
            {
                logDebug(modifyTag, "attempting to scan folder");
                scanStorage(job.getDestinationFolder());
            }

            // A forced publish bypasses the 100 ms throttle, so the notification shows the final
            // counts.
            publishUpdate(true);

            if (isWaitAfterMod())
            {
                // pause for up to ten seconds, if applicable
                long startedWaitIndicator = System.currentTimeMillis();
                // The debug pause checks the job once a second and ends at 10000 ms or within
                // about a second after the job stops running. Interrupts are ignored and the loop
                // continues.
                while (System.currentTimeMillis() < startedWaitIndicator + 10000 && job.isRunning())
                {
                    logDebug(modifyTag, "Waiting... " + (System.currentTimeMillis() - startedWaitIndicator));
                    try
                    {
                        //noinspection BusyWait
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
            }

            logDebug(modifyTag, "Cancelled?: " + !job.isRunning());

            return null;
        }

        /**
         * Marks the location stale and builds a fresh tree, which is handed to the job through
         * setPendingFolder. A volume needs a DocumentFile root, tried in order: the cached one,
         * resolvePermission, then asking the user through requestVolumeAccess. Without any root
         * the result is FolderItem.EMPTY_FOLDER.
         */
        private void scanStorage(StorageLocation source)
        {
            source.markStale();

            FolderItem scanned;
            if (source.isVolume())
            {
                logDebug(DebugLog.scanTag, "starting scan of volume based storage");
                DocumentFile doc = source.getDocumentFile();
                if (doc == null)
                {
                    doc = source.resolvePermission(getBaseContext());
                    if (doc != null)
                    {
                        source.setDocumentFile(doc);
                    }
                }

                if (doc == null)
                {
                    // need to request access
                    doc = job.requestVolumeAccess(source.getStorageVolume(), ModifyFiles.this);
                    // The outcome of the access request is stored even when it is null.
                    source.setDocumentFile(doc);
                }

                if (doc != null)
                {
                    // The location is refreshed before its total bytes and block size are copied
                    // to the job, so the scan uses current figures.
                    source.refresh(source.getState(), ModifyFiles.this);
                    job.setTotalBytes(source.getTotalBytes());
                    job.setBlockSize(source.getBlockSize());

                    scanned = FolderItem.scanDocument(doc, job);
                } else
                {
                    // no access to the storage
                    scanned = FolderItem.EMPTY_FOLDER;
                }
            }
            else
            {
                // scanning a standard folder
                StorageFile file = source.getFile();
                // A plain path needs no document access; refresh and size setup happen before
                // scanPath just as in the volume branch.
                source.refresh(source.getState(), ModifyFiles.this);
                job.setTotalBytes(source.getTotalBytes());
                job.setBlockSize(source.getBlockSize());

                scanned = FolderItem.scanPath(file, job);
            }

            job.setPendingFolder(scanned);
        }

        /**
         * Tries a direct file rename through renameChecked first, then DocumentFile.renameTo. If
         * the document rename fails, getDocumentFile with askUser true only applies a status code
         * and returns null. filesDone is incremented whether or not the rename worked.
         */
        private void renameFile(StorageNode storageNode, String targetName)
        {
            boolean renamed = false;
            StorageFile toRename = storageNode.toFile();
            StorageFile newFile = new StorageFile(toRename.getParent(), targetName);
            boolean success = toRename.renameChecked(newFile, job);
            if (success)
            {
                renamed = true;
            }

            if (!renamed)
            {
                DocumentFile targetDocument = getDocumentFile(storageNode, false);
                if (targetDocument != null)
                {
                    // try via Document Entry
                    renamed = targetDocument.renameTo(targetName);
                    if (!renamed)
                    {
                        // record the failure reason
                        getDocumentFile(storageNode, true);
                    }
                }
            }

            if (renamed)
            {
                job.applyStatusCode(1);
                // The in-memory node is renamed only after a successful rename on disk.
                storageNode.setName(targetName);
            }
            job.incrementFilesDone();
        }

        /**
         * Returns true only when every node moved, and also for an empty iterable. With three
         * nodes where the second fails, the first and third are removed through the iterator,
         * status 1 is applied twice, and false is returned.
         */
        private boolean fastMove(FolderItem fromNode, Iterable<StorageNode> nodes, FolderItem toFolder)
        {
            logDebug(modifyPasteTag, String.format(Locale.US, "attempting fast move from %s to %s", fromNode.getPath(), toFolder.getPath()));
            boolean success = true;

            for (final Iterator<StorageNode> iterator = nodes.iterator(); iterator.hasNext(); )
            {
                StorageNode node = iterator.next();
                logDebug(modifyPasteTag, String.format(Locale.US, "attempting fast move of %s", node.getName()));
                boolean fastMoveResult = fromNode.moveNode(node, toFolder, job);
                if (fastMoveResult)
                {
                    job.applyStatusCode(1);
                    iterator.remove();
                }
                else
                {
                    success = false;
                }
            }

            return success;
        }

        /**
         * Returns a DocumentFile only on API 21 or later, with the job running, askUser false,
         * needsPermission false and a non-null result from requestFolderAccess. Every other path
         * applies one status code and returns null. The checks run in order: app read-only state,
         * writability, KitKat (API 19), then API 21+. API 20, versions below 19 and a stopped job
         * on 21+ all end at status 16. Callers pass askUser true after a failed retry, so that a
         * reason is recorded without another request.
         */
        private DocumentFile getDocumentFile(StorageNode node, boolean askUser)
        {
            DocumentFile documentFile = null;
            StorageFile f = node.toFile();
            // loadDocument is called before any branch, including the read-only one.
            DocumentFile entry = node.loadDocument();

            if (((ApplicationMain) getApplicationContext()).getAppState().isReadOnly())
            {
                job.applyStatusCode(2);
            }
            else if (!f.canWrite()
                    && !job.isPathReadWrite(f)
                    && (entry == null
                    || !entry.canWrite()))
            {
                // filesystem doesn't think it's writable
                job.applyStatusCode(4);
            }
            else if (Build.VERSION.SDK_INT == 19)
            {
                // KitKat
                job.applyStatusCode(8);
            }
            else if (Build.VERSION.SDK_INT >= 21 && job.isRunning())
            {
                if (askUser || job.needsPermission())
                {
                    // already tried to get permission; failed
                    logDebug(DebugLog.sdCardTag, "Already tried to get Document File, giving up");
                    job.applyStatusCode(16);
                }
                else
                {
                    logDebug(DebugLog.sdCardTag, "Trying to write via Document File method (either method)");
                    documentFile = job.requestFolderAccess(node, ModifyFiles.this);
                    if (documentFile != null)
                    {
                        logDebug(DebugLog.sdCardTag, "Document File discovered");
                    }
                    else
                    {
                        logDebug(DebugLog.sdCardTag, "No Document File returned, giving up");
                        job.applyStatusCode(32);
                        // A refused request marks the whole job failed, which stops later
                        // isRunning-guarded steps.
                        job.markFailed();
                    }
                }
            }
            else
            {
                job.applyStatusCode(16);
            }

            return documentFile;
        }

        /**
         * The DocumentFile from getDocumentFile is only checked for null. The retry calls the same
         * target.createFolder, so it succeeds only if obtaining access changed what createFolder
         * can do.
         */
        private void createFolder(FolderItem target, String name)
        {
            logDebug(modifyTag, String.format(Locale.US, "attempting to create folder %s in %s", name, target.getPath()));
            FolderItem newFolder = target.createFolder(name, job);
            if (newFolder != null)
            {
                job.applyStatusCode(1);
                logDebug(modifyTag, String.format(Locale.US, "successfully created folder %s", newFolder.getPath()));
            }
            else
            {
                // retry once document access has been obtained
                logDebug(modifyTag, "failed to create new folder");
                DocumentFile rootSdFolder = getDocumentFile(target, false);
                if (rootSdFolder != null)
                {
                    newFolder = target.createFolder(name, job);
                    if (newFolder != null)
                    {
                        job.applyStatusCode(1);
                        logDebug(modifyTag, String.format(Locale.US, "successfully created folder %s", newFolder.getPath()));
                    }
                    else
                    {
                        // record the failure reason
                        getDocumentFile(target, true);
                    }
                }
            }
        }

        /**
         * Copies depth-first: each folder is created in the target and then its children are
         * copied into the new folder. If a folder can't be created even after the retry, its
         * children are neither copied nor counted. Each node at this level adds one to filesDone,
         * folders included, and a node that is neither FolderItem nor DocumentEntry is only
         * counted.
         */
        private void copyTree(FolderItem source, Iterable<StorageNode> sourceNodes, FolderItem targetNode)
        {
            logDebug(modifyPasteTag, String.format(Locale.US, "attempting copy from %s to %s", source.getPath(), targetNode.getPath()));
            for (final StorageNode sourceNode : sourceNodes)
            {
                if (sourceNode instanceof FolderItem)
                {
                    logDebug(modifyPasteTag, String.format(Locale.US, "copying folder %s", sourceNode.getName()));
                    final FolderItem sourceFolder = (FolderItem) sourceNode;

                    FolderItem newFolder = targetNode.createFolderIn(sourceFolder, job);
                    if (newFolder != null)
                    {
                        job.applyStatusCode(1);
                        logDebug(modifyPasteTag, String.format(Locale.US, "successfully created folder %s", newFolder.getPath()));
                        copyTree(sourceFolder, sourceFolder.getChildren(), newFolder);
                    }
                    else
                    {
                        // retry once document access has been obtained
                        logDebug(modifyPasteTag, "failed to create new folder");
                        DocumentFile rootSdFolder = getDocumentFile(targetNode, false);
                        if (rootSdFolder != null)
                        {
                            newFolder = targetNode.createFolderIn(sourceFolder, job);
                            if (newFolder != null)
                            {
                                job.applyStatusCode(1);
                                logDebug(modifyPasteTag, String.format(Locale.US, "successfully created folder %s", newFolder.getPath()));
                                copyTree(sourceFolder, sourceFolder.getChildren(), newFolder);
                            }
                            else
                            {
                                // record the failure reason
                                getDocumentFile(targetNode, true);
                            }
                        }
                    }
                }
                else if (sourceNode instanceof DocumentEntry)
                {
                    // copy the file object
                    DocumentEntry documentEntry = (DocumentEntry) sourceNode;
                    // Passing this worker lets createFile report bytes through addProgress while
                    // the file is being copied.
                    boolean success = targetNode.createFile(documentEntry, job, this, getContentResolver());
                    logDebug(modifyPasteTag, String.format(Locale.US, "copied file %s: %b", sourceNode.getName(), success));
                    if (!success)
                    {
                        logDebug(modifyPasteTag, "failed to create new file");
                        // retry once document access has been obtained
                        DocumentFile rootSdFolder = getDocumentFile(targetNode, false);
                        if (rootSdFolder != null)
                        {
                            success = targetNode.createFile(documentEntry, job, this, getContentResolver());
                            logDebug(modifyPasteTag, String.format(Locale.US, "copied file %s: %b using documentfile", sourceNode.getName(), success));
                            if (!success)
                            {
                                // record the failure reason
                                getDocumentFile(targetNode, true);
                            }
                        }
                    }

                    if (success)
                    {
                        job.applyStatusCode(1);
                    }
                }
                job.incrementFilesDone();
                publishUpdate(false);
            }
        }

        /**
         * Bytes accumulate on the job on every call, but the publish is throttled, so many small
         * reports cost at most one update per 100 ms.
         */
        @Override
        public void addProgress(long byteTotal)
        {
            job.addBytesDone(byteTotal);
            publishUpdate(false);
        }

        /**
         * Deletes post-order: a folder's children are deleted first, so the folder is empty when
         * its own delete is attempted. A node that is deleted is detached from its parent in the
         * tree. A failed node stays attached but is still counted in filesDeleted.
         */
        private void deleteFiles(FolderItem source, Iterable<StorageNode> sourceNodes)
        {
            for (final StorageNode sourceNode : sourceNodes)
            {
                boolean success;

                if (sourceNode instanceof FolderItem)
                {
                    // delete the folder's contents first
                    FolderItem sourceFolder = (FolderItem) sourceNode;
                    deleteFiles(sourceFolder, sourceFolder.getChildren());
                }

                success = sourceNode.toFile().deleteChecked(job);
                if (success)
                {
                    job.applyStatusCode(1);
                }
                else
                {
                    DocumentFile targetDocument = getDocumentFile(sourceNode, false);
                    if (targetDocument != null)
                    {
                        // In simulation mode DebugLog decides the outcome and the document is
                        // never deleted.
                        if (DebugLog.isSimulatingDeletion())
                        {
                            // only simulating
                            success = DebugLog.shouldDeleteSimulated();
                        }
                        else
                        {
                            // delete only if not simulating
                            success = targetDocument.delete();
                        }
                        if (success)
                        {
                            job.applyStatusCode(1);
                        }
                        else
                        {
                            // Records the failure reason only; with askUser true no access is
                            // requested again.
                            getDocumentFile(sourceNode, true);
                        }
                    }
                }

                if (success)
                {
                    // remove it from the source tree
                    source.detachChild(sourceNode, source.getSizeFor(job), true);
                }

                job.incrementFilesDeleted();
                publishUpdate(false);
            }
        }

        @Override
        public void onStateChanged(boolean force)
        {
            // A forced change skips the throttle; otherwise the same 100 ms rule applies as for
            // byte progress.
            publishUpdate(force);
        }

        /**
         * Publishes when forced, or when more than 100 ms have passed since the last throttled
         * publish. With lastProgressTime at 1000, a call at 1050 (diff 50) is dropped and a call
         * at 1101 (diff 101) publishes and stores 1101. Forced publishes leave lastProgressTime
         * unchanged.
         */
        void publishUpdate(boolean force)
        {
            if (force)
            {
                publishProgress();
            }
            else
            {
                long time = System.currentTimeMillis();
                long diff = time - lastProgressTime;

                if (diff > 100)
                {
                    publishProgress();
                    lastProgressTime = time;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);

            // onProgressUpdate runs on the main thread, so notification and listener calls happen
            // there.
            updateNotification();
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // A scan that finishes while the app is in the background leaves a completion
            // notification. Every other case removes the foreground notification.
            if (job.getOperation() == ModifyTask.OPERATION_SCAN && !((ApplicationMain) getApplicationContext()).isInForeground())
            {
                // we finished a storage scan while not in the foreground.  Send a notification
                NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notifyMgr != null)
                {
                    // send a notification for the result
                    Notification completedNotification = job.completeNotification(ModifyFiles.this);
                    // Uses id 2, the same id as the foreground notification, so the completion
                    // notice replaces the progress notice.
                    notifyMgr.notify(2, completedNotification);
                }

                // leave the notification in place
                if (Build.VERSION.SDK_INT >= 24)
                {
                    // STOP_FOREGROUND_DETACH needs API 24. Older versions use
                    // stopForeground(false), which also keeps the notification shown.
                    stopForeground(STOP_FOREGROUND_DETACH);
                }
                else
                {
                    //noinspection deprecation
                    stopForeground(false);
                }
            }
            else
            {
                stopForeground(true);
            }

            // notifyFinished also clears task while it is still this worker.
            job.markFinished();
            notifyFinished(job);

            logDebug(modifyTag, "AFTER MODIFICATION");
            FolderItem folder = job.getSourceNode();
            while (folder != null)
            {
                logDebug(modifyTag, folder.toString());
                folder = folder.getParent();
            }

            logDebug(modifyTag, "-------------");
        }

        /**
         * The first call, while the job has no notification, promotes the service to the
         * foreground under id 2. Later calls re-post under the same id. Each call also sends
         * onStarted to every listener, so listeners get onStarted repeatedly as progress
         * publishes.
         */
        void updateNotification()
        {
            if (job.hasNoNotification())
            {
                // start foreground
                Notification notification = job.buildNotification(ModifyFiles.this);
                startForeground(2, notification);
            }
            else
            {
                NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notifyMgr != null)
                {
                    Notification updateNotification = job.updateNotification(ModifyFiles.this);
                    notifyMgr.notify(2, updateNotification);
                }
            }

            notifyStarted(job);
        }

        /**
         * Only marks the job failed; the AsyncTask isn't cancelled. Loops stop through the job's
         * isRunning state.
         */
        void abort()
        {
            job.markFailed();
        }
    }

    /**
     * onBind returns this same instance for every bind.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    private final Collection<Listener> listeners = new ArrayList<>();
    /**
     * The current worker, or null. It is set by startModification and cleared by notifyFinished
     * once that worker's own job finishes.
     */
    private ModifyWorker task;

    private void notifyStarted(ModifyTask job)
    {
        for (Listener l : listeners)
        {
            l.onStarted(job);
        }
    }

    /**
     * addListener passes null only when task is null, so the clearing check below never matches in
     * that case.
     */
    private void notifyFinished(ModifyTask job)
    {
        for (Listener l : listeners)
        {
            l.onFinished(job);
        }
        // Clearing compares the job by identity, so an aborted older worker that finishes late
        // leaves a newer worker in place.
        if (task != null && task.job == job)
            task = null;
    }

    /**
     * Receives a running job's progress: bytes done and state changes worth a notification update.
     */
    public interface ModifyListener
    {
        void addProgress(long byteTotal);
        void onStateChanged(boolean force);
    }

    /**
     * onStarted can arrive many times per job, once per notification update. onFinished can arrive
     * with null when a listener is added while nothing is running.
     */
    public interface Listener
    {
        void onStarted(ModifyTask mod);
        void onFinished(ModifyTask mod);
    }

    /**
     * Every client gets the same LocalBinder, so all bound clients share one task and one listener
     * list.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

}
