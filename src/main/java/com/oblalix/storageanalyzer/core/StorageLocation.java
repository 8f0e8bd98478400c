/*
 * Models one storage root to analyse, either a filesystem path or, on API 24+, a StorageVolume,
 * and tracks its space figures, scanned folder tree and currently shown node. refresh fills total,
 * used and block size through root stat, fstatvfs or java.io.File, then sets the scan state, which
 * setRootNode and markStale also change. The tree's sizes and the reserved folder feed
 * getUnaccountedBytes. Navigation stays inside that tree through getCurrentNode, setCurrentNode
 * and moveToParentNode. Locations are identified by getUniqueKey and ordered by compareLocations,
 * and a persisted document-tree grant found at construction is kept as documentFile.
 */
package com.oblalix.storageanalyzer.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageVolume;
import android.support.v4.provider.DocumentFile;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import com.oblalix.storageanalyzer.ApplicationMain;
import com.oblalix.storageanalyzer.MainListAdapter;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.SortedFolder;
import com.oblalix.storageanalyzer.tree.StorageFile;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.DebugLog;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StorageLocation {
    public MainListAdapter.TopFolderViewHolder getListener() {
        return listener;
    }

    public void setListener(MainListAdapter.TopFolderViewHolder listener) {
        this.listener = listener;
    }

    private MainListAdapter.TopFolderViewHolder listener;

    /**
     * Raw Comparator that casts both arguments, so it only works on collections of
     * StorageLocation.
     */
    static class LocationComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareLocations((StorageLocation) o1, (StorageLocation) o2);
        }

        public int compareLocations(StorageLocation lhs, StorageLocation rhs) {
            return StorageLocation.compareLocations(lhs, rhs);
        }
    }

    private final String label;
    private final String path;
    private final boolean internal;
    private final StorageVolume volume;
    private final boolean external;

    /**
     * Grant from resolvePermission, or one set later. It is handed to the scan root and used by
     * refresh to open a descriptor for fstatvfs.
     */
    private DocumentFile documentFile;
    private SortedFolder reserved;

    /**
     * 0 before any refresh, 1 with no scan result to show, 2 after markStale, 3 when a tree exists
     * or no scan is pending.
     */
    private int state = 0;
    /**
     * Set to -1, together with usedBytes, when the filesystem reported a total of 0.
     */
    private long totalBytes;
    private long usedBytes;
    private long blockSize = 1;

    private FolderItem scanRoot;
    /**
     * Null stands for the scan root; see getCurrentNode.
     */
    private FolderItem currentNode;

    private String scanPath;

    /**
     * Falls back to the scan root, which is also where setRootNode sends navigation after a new
     * tree arrives.
     */
    public FolderItem getCurrentNode() {
        if (currentNode == null) {
            currentNode = scanRoot;
        }
        return currentNode;
    }

    /**
     * Accepts only the reserved folder or a node for which isChildOf the current node holds; null
     * and any other node leave the position unchanged.
     */
    public void setCurrentNode(FolderItem currentNode) {
        if (currentNode != null) {
            if ((currentNode == this.reserved) || currentNode.isChildOf(this.currentNode)) {
                this.currentNode = currentNode;
            }
        }
    }

    /**
     * Returns the node that was left, or null when there is no parent. It reads the field
     * directly, so a position not yet resolved through getCurrentNode also gives null and stays
     * put.
     */
    public StorageNode moveToParentNode() {
        StorageNode oldNode = currentNode;
        if ((oldNode != null) && (oldNode.getParent() != null)) {
            currentNode = oldNode.getParent();
            return oldNode;
        } else {
            return null;
        }
    }

    /**
     * Internal locations come first, then volume locations (null path) before path ones, then
     * paths in string order; labels are compared only when both paths are null. For example,
     * /storage/A sorts before /storage/B, and a volume sorts ahead of both.
     */
    public static int compareLocations(StorageLocation lhs, StorageLocation rhs) {
        if (lhs.internal && !rhs.internal) {
            return -1;
        }
        if (rhs.internal && !lhs.internal) {
            return 1;
        }
        if ((lhs.path == null) && (rhs.path != null)) {
            return -1;
        }
        if ((rhs.path == null) && (lhs.path != null)) {
            return 1;
        }
        if (lhs.path != null) {
            return lhs.path.compareTo(rhs.path);
        }
        return lhs.label.compareTo(rhs.label);
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isVolume() {
        return volume != null;
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    /**
     * Searches the persisted URI grants for one that covers this location. Returns null below API
     * 19 or when none match. On API 24+ a volume matches by its UUID, either through its name or
     * inside the URI path. Otherwise the document's name, lastModified and length must equal the
     * folder's.
     */
    public DocumentFile resolvePermission(Context context) {
        // Persisted URI permissions exist from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            List<UriPermission> perms = context.getApplicationContext().getContentResolver().getPersistedUriPermissions();
            for (UriPermission perm : perms) {
                DebugLog.logDebug(DebugLog.sdCardTag, "Checking permission: " + perm.toString());
                DocumentFile df = DocumentFile.fromTreeUri(context, perm.getUri());
                if (Build.VERSION.SDK_INT >= 24 && isVolume()) {
                    if (((df.getName() != null) && df.getName().equals(volume.getUuid())) ||
                            (!TextUtils.isEmpty(volume.getUuid()) && df.getUri().getPath().contains(volume.getUuid()))) {
                        DebugLog.logDebug(DebugLog.sdCardTag, "Found Permission to access Volume: " + volume.getUuid());
                        return df;
                    }
                } else {
                    File f = new File(path);
                    if ((df != null) && (df.getName() != null) && df.getName().equals(f.getName()) && (df.lastModified() == f.lastModified()) && (df.length() == f.length())) {
                        DebugLog.logDebug(DebugLog.sdCardTag, "Found permission to access via old method");
                        return df;
                    }
                }
            }
        }
        DebugLog.logDebug(DebugLog.sdCardTag, "No permission found for this folder");
        return null;
    }

    public StorageVolume getStorageVolume() {
        return volume;
    }

    public void setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }

    /**
     * False below API 24, for path-based locations, and when the given volume has no UUID.
     */
    boolean matchesVolume(StorageVolume volume) {
        return (Build.VERSION.SDK_INT >= 24) && isVolume() && (volume.getUuid() != null) && (volume.getUuid().equals(this.volume.getUuid()));
    }

    /**
     * Compares by unique key, so two separate objects for the same path or volume count as equal.
     */
    public static boolean containsLocation(Iterable<StorageLocation> list, StorageLocation item) {
        for (StorageLocation other : list) {
            if (item.getUniqueKey().equals(other.getUniqueKey())) {
                return true;
            }
        }
        return false;
    }

    public boolean isExternal() {
        return external;
    }

    /**
     * Path-based location that is not marked external.
     */
    StorageLocation(StorageFile file, boolean internal, int state, Context c) {
        this(file, internal, state, c, false);
    }

    /**
     * path and volume are assigned before resolvePermission, which reads both through isVolume and
     * new File(path). Internal locations take the localized internal label, and others use the
     * folder name.
     */
    StorageLocation(StorageFile file, boolean internal, int state, Context c, boolean external) {
        this.internal = internal;
        this.path = file.getAbsolutePath();
        if (this.internal) {
            this.label = c.getResources().getString(R.string.topfolder_name_internal);
        } else {
            this.label = file.getName();
        }
        this.volume = null;
        this.documentFile = resolvePermission(c);
        this.external = external;
    }

    /**
     * path stays null, so getFile returns null and the volume description takes the path's place
     * in sorting and in the unique key.
     */
    @TargetApi(24)
    public StorageLocation(StorageVolume volume, boolean internal, Context context) {
        this.path = null;
        this.label = volume.getDescription(context);
        this.internal = internal;
        this.volume = volume;
        this.documentFile = resolvePermission(context);
        this.external = false;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    /**
     * -1 passes through as unknown; otherwise it is total minus used, e.g. 4096000 total and
     * 3276800 used give 819200.
     */
    public long getFreeBytes() {
        if (totalBytes == -1)
            return -1;

        return totalBytes - usedBytes;
    }

    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Builds a new StorageFile on each call; returns null for volume locations.
     */
    public StorageFile getFile() {
        if (path != null) {
            return new StorageFile(path);
        }
        return null;
    }

    /**
     * The prefix is the volume UUID on API 24+ when present, else volume, or normal for path-based
     * locations, followed by a dot and the path or label; /mnt/media gives normal./mnt/media.
     */
    public String getUniqueKey() {
        StringBuilder str = new StringBuilder();
        if (volume != null) {
            if ((Build.VERSION.SDK_INT >= 24) && !TextUtils.isEmpty(volume.getUuid())) {
                str.append(volume.getUuid());
            } else {
                str.append("volume");
            }
        } else {
            str.append("normal");
        }
        str.append(".");
        str.append(getPathOrLabel());
        return str.toString();
    }

    public String getPathOrLabel() {
        if (path != null) {
            return path;
        }
        return label;
    }

    public String getLabel() {
        return label;
    }

    public FolderItem getRootNode() {
        return scanRoot;
    }

    /**
     * A real tree replaces the root, receives the current documentFile and resets navigation to
     * itself. A null or empty result never discards an earlier tree.
     */
    public void setRootNode(FolderItem rootNode) {
        if ((rootNode == null) || (rootNode == FolderItem.EMPTY_FOLDER)) {
            if (scanRoot == null) {
                this.state = 1; // we have no valid node, treat this as a first scan
            } else {
                this.state = 3; // we already have a valid node, just keep it as is since we did not find anything to replace it
            }
        } else {
            this.state = 3; // have a valid node
            this.scanRoot = rootNode;
            scanRoot.setDocument(documentFile);
            this.currentNode = null;
        }
    }

    void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }

    /**
     * Clears only when the given path equals the stored one; any other path leaves it set.
     */
    void clearScanPath(String scanPath) {
        if ((this.scanPath != null) && this.scanPath.equals(scanPath)) {
            this.scanPath = null;
        }
    }

    public void markStale() {
        this.state = 2;
    }

    public int getState() {
        return state;
    }

    /**
     * startScanState picks the state afterwards: 0 gives 1, 2 leaves the state as it is, and
     * anything else gives 3. Exceptions from the fstatvfs path are logged and lead into the
     * fallback.
     */
    public void refresh(int startScanState, Context c) {
        boolean worked = false;
        RootAccess rootAccess = ((ApplicationMain) c.getApplicationContext()).getRootAccess();
        long freeBytes = 0;

        // With root read on, only path-based locations use the root stat, and a total of 0 counts
        // as failure so the fallback runs.
        if (rootAccess.isRootReadEnabled() && !TextUtils.isEmpty(path)) {
            RootAccess.FsStats fsStats = rootAccess.getFsStats(new StorageFile(path));

            totalBytes = fsStats.totalBytes;
            usedBytes = totalBytes - fsStats.freeBytes;
            blockSize = fsStats.blockSize;
            worked = fsStats.totalBytes > 0;
        } else if (!rootAccess.isRootReadEnabled() && Build.VERSION.SDK_INT >= 21) {
            ParcelFileDescriptor pfd = null;
            try {
                if (documentFile != null) {
                    Uri uri = documentFile.getUri();
                    pfd = c.getContentResolver().openFileDescriptor(uri, "r");
                } else if (!TextUtils.isEmpty(path)) {
                    pfd = ParcelFileDescriptor.open(new StorageFile(path), ParcelFileDescriptor.MODE_READ_ONLY);
                }
                if (pfd != null) {
                    StructStatVfs statVfs = Os.fstatvfs(pfd.getFileDescriptor());
                    // f_bavail is only logged; used space below is counted from f_bfree, so blocks
                    // reserved for privileged use count as free rather than used.
                    freeBytes = statVfs.f_bavail * statVfs.f_bsize;
                    DebugLog.logDebug(DebugLog.scanTag, String.format(Locale.US, "block_size=%d, number of free blocks=%d", statVfs.f_bsize, statVfs.f_bavail));
                    DebugLog.logDebug(DebugLog.scanTag, String.format(Locale.US, "total num of blocks=%d", statVfs.f_blocks));
                    DebugLog.logDebug(DebugLog.scanTag, String.format(Locale.US, "free space in bytes:%d", freeBytes));

                    // For example, f_blocks 1000, f_bsize 4096 and f_bfree 200 give a total of
                    // 4096000 and used 3276800.
                    totalBytes = statVfs.f_blocks * statVfs.f_bsize;
                    usedBytes = totalBytes - (statVfs.f_bfree * statVfs.f_bsize);
                    blockSize = statVfs.f_bsize;

                    pfd.close();
                    worked = true;
                }
            } catch (Exception e) {
                DebugLog.logDebug(DebugLog.scanTag, "error getting file information", e);
            }
        }
        if (!worked) {
            // fall back to the java.io.File sizes and a shell stat for the block size
            if (!TextUtils.isEmpty(path)) {
                StorageFile file = new StorageFile(path);

                totalBytes = file.getTotalSpace();
                freeBytes = file.getFreeSpace();
                usedBytes = totalBytes - freeBytes;

                AppUtils.ShellResult result = AppUtils.runShell(new String[]{String.format("stat -f -c %%s \"%s\"", file.getPath())});

                // worked becomes true only when stat prints a block size, even though the sizes
                // above were already taken from the file.
                if (result.success && !result.output.isEmpty()) {
                    blockSize = Long.valueOf(result.output);
                    worked = true;
                }
            }
        }

        // a total size of 0 means the FS is not real, so mark the sizes as unknown
        if (totalBytes == 0) {
            totalBytes = -1;
            usedBytes = -1;
        }

        // Reports one of two event codes depending on whether any method produced figures.
        if (worked) {
            EventReporter.report(c, 3011);
        } else {
            EventReporter.report(c, 3012);
        }

        switch (startScanState) {
            case 0:
                // don't start deep scan --> back to initial state
                state = 1;
                break;
            case 2:
                // are starting a scan --> leave state
                break;
            default:
                // not running a scan --> jump to done
                state = 3;
                break;
        }
    }

    /**
     * 0 before any scan result exists.
     */
    public long getScannedBytes() {
        if (scanRoot == null) {
            return 0;
        } else {
            return scanRoot.getSize();
        }
    }

    public long getScannedOverhead() {
        if (scanRoot == null) {
            return 0;
        } else {
            return scanRoot.getOverhead();
        }
    }

    /**
     * For example, usedBytes 10000 with getScannedBytes 6000, getScannedOverhead 500 and reserved
     * 1000 leaves 2500. The result can be negative.
     */
    public long getUnaccountedBytes() {
        return usedBytes - getScannedBytes() - getScannedOverhead() - getReservedBytes();
    }

    /**
     * 0 while no reserved folder is set.
     */
    public long getReservedBytes() {
        if (reserved != null) {
            return reserved.getSize();
        } else {
            return 0;
        }
    }

    /**
     * Logs the scan tree from depth 0 between two marker lines, or a note when no scan has run.
     */
    void dumpScanTree() {

        DebugLog.logDebug(DebugLog.miscTag, "=======================================================================");
        DebugLog.logDebug(DebugLog.miscTag, "STARTING DUMP OF " + getUniqueKey());
        if (scanRoot != null) {
            scanRoot.printTree(0);
        } else {
            DebugLog.logDebug(DebugLog.miscTag, "    no scan performed");
        }
        DebugLog.logDebug(DebugLog.miscTag, "FINISHED DUMP OF " + getUniqueKey());
        DebugLog.logDebug(DebugLog.miscTag, "=======================================================================");
    }
}
