/*
 * Builds an in-memory tree of folders and files with running byte, overhead and count totals, and
 * mirrors folder creation, file copy and move on storage into that tree. A scan starts at scanPath
 * or scanDocument. It is either a depth-first walk of java.io or DocumentFile listings, where
 * addChild collects entries and aggregateChildren sums each subtree after its children finish, or
 * one recursive root ls whose lines ListingParser turns into nodes. Later edits go through
 * attachChild and detachChild, which adjust this folder and every ancestor at once and drop the
 * cached sorted lists. The static excludedPaths list and skipping flag are shared by all
 * instances, and only roots store a path.
 */
package com.oblalix.storageanalyzer.tree;

import android.content.ContentResolver;
import android.support.v4.provider.DocumentFile;

import com.oblalix.storageanalyzer.core.AdManager;
import com.oblalix.storageanalyzer.core.RootAccess;
import com.oblalix.storageanalyzer.service.ModifyFiles;
import com.oblalix.storageanalyzer.service.ModifyTask;
import com.oblalix.storageanalyzer.util.DebugLog;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance is one folder node: size sums file sizes in the subtree, overhead starts at the
 * folder's own length and adds every descendant's overhead, and thisSize keeps only the folder's
 * own length.
 */
public class FolderItem extends StorageNode {

    /**
     * Shared placeholder with zero totals, no parent and no stored path.
     */
    public static final FolderItem EMPTY_FOLDER = new FolderItem();
    /**
     * Each pattern parses one ls -l line: group 1 is the type letter, group 2 the size, and group
     * 3 plus group 4 form the name.
     */
    private static final Collection<Pattern> LISTING_PATTERNS = new ArrayList<>();
    /**
     * Matches the header ls -R prints before each directory's entries, such as /sdcard/DCIM:, and
     * captures the path without the colon.
     */
    private static final Pattern DIRECTORY_HEADER = Pattern.compile("(/.*):");

    static {
        // These three patterns expect no link-count column and the last three expect one; all
        // require a date as four-two-two digits and a time as HH:MM.
        LISTING_PATTERNS.add(Pattern.compile("(-)[rwxXsStT\\-]{9}\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\d\\d\\d\\d-\\d\\d-\\d\\d\\s*\\d\\d:\\d\\d\\s(\\s*)(\\S.*)"));
        // For directories in this layout group 2 captures only the whitespace before the date, so
        // parsing it as a number fails and callers fall back to size 0.
        LISTING_PATTERNS.add(Pattern.compile("(d)[rwxXsStT\\-]{9}\\s+\\S+\\s+\\S+(\\s+)\\d\\d\\d\\d-\\d\\d-\\d\\d\\s*\\d\\d:\\d\\d\\s(\\s*)(\\S.*)"));
        // Symbolic link lines end the name before the arrow, and since their type letter is not d
        // they are treated as files.
        LISTING_PATTERNS.add(Pattern.compile("(l)[rwxXsStT\\-]{9}\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\d\\d\\d\\d-\\d\\d-\\d\\d\\s*\\d\\d:\\d\\d\\s(\\s*)(\\S.+)\\s+->\\S.*"));

        // Group 3 keeps whitespace beyond the single separator after the time, so a name that
        // starts with spaces is rebuilt intact from group 3 plus group 4.
        LISTING_PATTERNS.add(Pattern.compile("(-)[rwxXsStT\\-]{9}\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\d\\d\\d\\d-\\d\\d-\\d\\d\\s*\\d\\d:\\d\\d\\s(\\s*)(\\S.*)"));
        LISTING_PATTERNS.add(Pattern.compile("(d)[rwxXsStT\\-]{9}\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\d\\d\\d\\d-\\d\\d-\\d\\d\\s*\\d\\d:\\d\\d\\s(\\s*)(\\S.*)"));
        LISTING_PATTERNS.add(Pattern.compile("(l)[rwxXsStT\\-]{9}\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\d\\d\\d\\d-\\d\\d-\\d\\d\\s*\\d\\d:\\d\\d\\s(\\s*)(\\S.*)\\s+->\\s+\\S.*"));
    }

    /**
     * Set by ListingParser while lines under an excluded or unknown directory header must be
     * ignored; it stays set until the next header.
     */
    private static boolean skipping;
    /**
     * Path prefixes whose listings are skipped; each scan replaces it with an empty list.
     */
    private static List<String> excludedPaths;
    /**
     * Chooses whether scanChildren lists children through the DocumentFile or through java.io.
     */
    private final boolean fromDocument;
    // Contents
    private final List<FolderItem> subFolders = new ArrayList<>();
    private final List<DocumentEntry> files = new ArrayList<>();
    // Sizes
    private long folderCount = 0, fileCount = 0, subFolderSize = 0, thisSize = 0;
    /**
     * Cached child lists for getSortedChildren; null means the list must be rebuilt on the next
     * request.
     */
    private ArrayList<StorageNode> sortedBySize = null;
    private ArrayList<StorageNode> sortedByName = null;
    /**
     * When set, it is appended to both sorted lists and counted by getListedSize.
     */
    private SortedFolder extraEntry = null;
    /**
     * Only set on a tree root; getPath derives every other path from parent names.
     */
    private String path = null;
    /**
     * Stays -1 until assigned on the root or copied from a parent by getBlockSize.
     */
    private long blockSize = -1;
    /**
     * While true, clear leaves this subtree in place.
     */
    private boolean locked = false;
    /**
     * Mix flag the cached name list was last sorted with; null before any sort, which forces a
     * sort.
     */
    private Boolean lastNameSortOrder = null;
    private Boolean lastSizeSortOrder = null;

    private FolderItem() {
        fromDocument = false;
    }

    /**
     * Builds a node from a storage access framework document; its own length seeds both overhead
     * and thisSize.
     */
    private FolderItem(DocumentFile file, FolderItem parent) {
        this.parent = parent;
        overhead = file.length();
        thisSize = file.length();
        name = file.getName();
        // A document without a name is kept under an empty name and reported through AdManager
        // with its URI.
        if (name == null) {
            name = "";
            Map<String, Object> params = new HashMap<>();
            params.put("file", file.getUri().toString());
            AdManager.logEvent(AdManager.EVENT_MISSING_NAME, params);
        }
        document = file;
        fromDocument = true;
        if (parent == null)
            path = name;
    }

    /**
     * The size is passed in so root listings can supply the ls-measured folder size instead of
     * File.length.
     */
    private FolderItem(StorageFile file, FolderItem parent, long size) {
        this.parent = parent;
        overhead = size;
        thisSize = size;
        name = file.getName();
        fromDocument = false;
        if (parent == null)
            path = file.getPath();
    }

    FolderItem(StorageFile file, FolderItem parent) {
        this(file, parent, file.length());
    }

    @Override
    public String toString(){
        return String.format(Locale.US, "Path: %s, Name: %s, folder: %d, files: %d, size: %d, overhead: %d, sub folder size: %d, this size: %d", getPath(), name, folderCount, fileCount, size, overhead, subFolderSize, thisSize);
    }

    /**
     * Resolves an absolute path to an already-loaded subfolder by climbing from the path up to
     * currentFolder, then walking back down by name. For /a/b/c under root /a, the stack holds c,
     * b, /a; popping /a leaves b and then c to match. Returns null when any segment has no
     * matching subfolder.
     */
    private static FolderItem findFolder(String pathSpec, FolderItem currentFolder) {
        StorageFile file = new StorageFile(pathSpec);
        Stack<StorageFile> path = new Stack<>();
        path.add(file);
        while (file != null && !currentFolder.getPath().equals(file.getPath())) {
            file = file.getParentNode();
            path.add(file);
        }
        // Drops currentFolder itself so the walk starts with its first child segment.
        path.pop();
        FolderItem folder = currentFolder;
        boolean found;
        while (!path.empty()) {
            found = false;
            StorageFile part = path.pop();
            for (FolderItem entry : folder.subFolders) {
                if (entry.name.equals(part.getName())) {
                    folder = entry;
                    found = true;
                    break;
                }
            }
            if (!found)
                return null;

        }
        return folder;
    }

    /**
     * Root read measures through ls. Otherwise the size comes from the document or from the
     * file.
     */
    public long getSizeFor(ModifyTask task) {
        // The result becomes the folder's own size argument wherever callers pass it to
        // attachChild or detachChild.
        if (task.isRootReadEnabled()) {
            return measureWithLs(task, toFile());
        } else if (fromDocument) {
            return document.length();
        } else {
            return toFile().length();
        }
    }

    /**
     * Files update counts and totals at once; folders are only listed, because their totals are
     * unknown until their own scan ends and aggregateChildren adds them.
     */
    private void addChild(StorageNode node) {
        if (node instanceof DocumentEntry) {
            files.add((DocumentEntry) node);
            fileCount++;
            size += node.size;
            overhead += node.overhead;
        } else {
            subFolders.add((FolderItem) node);
        }
    }

    /**
     * Must run once, after every subfolder has aggregated its own children; a second call would
     * count each subfolder again. folderCount adds one per direct subfolder plus that subfolder's
     * nested count.
     */
    private void aggregateChildren() {
        for (FolderItem subFolder : subFolders) {
            size += subFolder.size;
            overhead += subFolder.overhead;
            folderCount += subFolder.folderCount + 1;
            fileCount += subFolder.fileCount;
            subFolderSize += subFolder.size + subFolder.overhead;
        }
    }

    /**
     * Adds a new node and pushes its counts and bytes up through every ancestor. targetOverhead is
     * this folder's own size after the change, and ancestors see its growth in subFolderSize.
     * Example: thisSize 4096 and target 8192 with a 100-byte file of 3996 overhead give
     * addThisSize 100 + 3996 + 4096 = 8192.
     */
    private void attachChild(StorageNode newChild, long targetOverhead) {
        long newSize = newChild.getSize();
        long newOverhead = newChild.getOverhead();
        long addSubFolderSize = 0;
        long addFolderCount = 0;
        long addFileCount = 1;
        FolderItem addFolder = null;
        boolean isFolder = newChild instanceof FolderItem;
        if (isFolder) {
            addFolder = (FolderItem) newChild;
            addSubFolderSize = newSize + newOverhead;
            addFileCount = addFolder.getFileCount();
            // A new folder counts as one folder plus the folders it already contains.
            addFolderCount = addFolder.getFolderCount() + 1;
        }
        long currentThis = thisSize;
        // -1 keeps this folder's own size unchanged
        if (targetOverhead == -1)
            targetOverhead = currentThis;
        // Ancestors' subFolderSize also absorbs the growth of this folder's own entry, while this
        // folder's own subFolderSize grows only for a subfolder.
        long addThisSize = newSize + newOverhead + (targetOverhead - currentThis);

        thisSize = targetOverhead;
        folderCount += addFolderCount;
        fileCount += addFileCount;
        size += newSize;
        overhead += newOverhead;
        subFolderSize += addSubFolderSize;
        FolderItem currentAncestor = getParent();
        while (currentAncestor != null) {
            currentAncestor.folderCount += addFolderCount;
            currentAncestor.fileCount += addFileCount;
            currentAncestor.size += newSize;
            currentAncestor.overhead += newOverhead;
            currentAncestor.subFolderSize += addThisSize;
            currentAncestor = currentAncestor.getParent();
        }
        if (isFolder)
            subFolders.add(addFolder);
        else if (newChild instanceof DocumentEntry)
            files.add((DocumentEntry) newChild);
        // The sorted caches no longer match the children, so the next getSortedChildren rebuilds
        // them.
        sortedByName = null;
        sortedBySize = null;
    }

    /**
     * Mirror of attachChild: subtracts the node's counts and bytes here and in every ancestor, and
     * sets this folder's own size to newOverhead. Example: with thisSize 8192 and newOverhead
     * 4096, removing a 100-byte file with 3996 overhead takes 8192 from each ancestor's
     * subFolderSize. With recycle, a removed folder's subtree is also cleared.
     */
    public void detachChild(StorageNode node, long newOverhead, boolean recycle) {
        long addSubFolderSize = 0;
        long addFolderCount = 0;
        long addFileCount = 1;
        FolderItem removeFolder = null;
        boolean isFolder = node instanceof FolderItem;
        if (isFolder) {
            removeFolder = (FolderItem) node;
            addFileCount = removeFolder.getFileCount();
            addFolderCount = removeFolder.getFolderCount() + 1;
            addSubFolderSize = node.getSize() + node.getOverhead();
        }
        long newSize = node.getSize();
        long decreaseOverhead = node.getOverhead();
        long currentThis = thisSize;
        long addThisSize = newSize + decreaseOverhead + (currentThis - newOverhead);

        thisSize = newOverhead;
        folderCount -= addFolderCount;
        fileCount -= addFileCount;
        size -= newSize;
        overhead -= decreaseOverhead;
        subFolderSize -= addSubFolderSize;
        FolderItem currentAncestor = getParent();
        while (currentAncestor != null) {
            currentAncestor.folderCount -= addFolderCount;
            currentAncestor.fileCount -= addFileCount;
            currentAncestor.size -= newSize;
            currentAncestor.overhead -= decreaseOverhead;
            currentAncestor.subFolderSize -= addThisSize;
            currentAncestor = currentAncestor.getParent();
        }

        if (isFolder)
            subFolders.remove(node);
        else if (node instanceof DocumentEntry)
            files.remove(node);
        if (recycle && isFolder)
            ((FolderItem) node).clear();
        sortedByName = null;
        sortedBySize = null;
    }

    /**
     * Empties the child lists depth-first but leaves counts and totals as they are; a locked
     * folder keeps its whole subtree.
     */
    public void clear() {
        if (!locked) {
            for (FolderItem entry : subFolders) {
                entry.clear();
            }
            subFolders.clear();
            files.clear();
        }
    }

    /**
     * Returns name if it is free. When it is taken, returns null unless the rename choice is 1, in
     * which case it tries name (1), name (2) and so on until one does not exist.
     */
    private String uniqueFileName(ModifyTask task, StorageFile parent, String name) {
        StorageFile candidate = new StorageFile(parent, name);
        if (candidate.existsChecked(task)) {
            if (task.getRenameChoice() != 1) {
                return null;
            }
            int i = 1;
            String numbered;
            do {
                numbered = numberedName(name, i++);
                candidate = new StorageFile(parent, numbered);
            } while (candidate.existsChecked(task));
            return numbered;
        }
        return name;
    }

    /**
     * Same rule as uniqueFileName, checked against the document's children with findFile.
     */
    private String uniqueDocumentName(ModifyTask task, DocumentFile file, String name) {
        if (file.findFile(name) != null) {
            if (task.getRenameChoice() != 1) {
                return null;
            }
            int i = 1;
            String numbered;
            do {
                numbered = numberedName(name, i++);
            } while (file.findFile(numbered) != null);
            return numbered;
        }
        return name;
    }

    /**
     * Inserts the number before the last extension: photo.jpg with 2 gives photo (2).jpg,
     * archive.tar.gz with 1 gives archive.tar (1).gz, and notes with 1 gives notes (1).
     */
    private String numberedName(String name, int number) {
        String ext = "";
        if (name.contains(".")) {
            int dotIndex = name.lastIndexOf(".");
            String title = name.substring(0, dotIndex);
            ext = "." + name.substring(dotIndex + 1);
            name = title;
        }
        return name + " (" + number + ")" + ext;
    }

    /**
     * Tries a direct mkdir first and falls back to creating the directory through the document;
     * the new node is attached with this folder's re-measured own size. Returns null if the task
     * is not running, the name conflicts without rename, or both attempts fail.
     */
    public FolderItem createFolder(String name, ModifyTask task) {
        DebugLog.logDebug(DebugLog.modifyTag, String.format(Locale.US, "creating new folder: %s", name));
        if (!task.isRunning())
            return null;

        FolderItem newChild = null;
        StorageFile file = toFile();
        name = uniqueFileName(task, file, name);
        if (name == null)
            return null;
        StorageFile newDir = new StorageFile(file, name);
        DocumentFile docFile = null;
        boolean success = newDir.makeDirectoryChecked(task);
        DebugLog.logDebug(DebugLog.modifyTag, String.format(Locale.US, "attempted to create folder: %b", success));
        if (!success) {
            // The document is loaded only after the direct attempt fails, and the result replaces
            // this folder's document field.
            document = loadDocument();
            if (document != null) {
                // The document's own children are checked again, which can produce a different
                // numbered name.
                name = uniqueDocumentName(task, document, name);
                if (name == null)
                    return null;
                docFile = document.createDirectory(name);
                if (docFile != null)
                    success = true;
            }
        }
        if (success) {
            // In root mode the new folder is measured with ls, matching how root scans size
            // folders.
            long size = task.isRootReadEnabled() ? measureWithLs(task, newDir) : newDir.length();
            newChild = new FolderItem(newDir, this, size);
            newChild.document = docFile;
            // getSizeFor re-reads this folder's own size so the growth from the new entry reaches
            // the ancestors.
            attachChild(newChild, getSizeFor(task));
        }

        return newChild;
    }

    public FolderItem createFolderIn(FolderItem existing, ModifyTask task) {
        return createFolder(existing.getName(), task);
    }

    /**
     * Places a copy or move of existing in this folder and attaches the result. A moveChecked
     * result of 1 counts as done, 3 triggers a byte copy, and other results leave success false.
     * Progress reported here adds up to existing's size: copied bytes are reported as read, and
     * the remainder is added at the end.
     */
    public boolean createFile(DocumentEntry existing, ModifyTask task, ModifyFiles.ModifyListener progress, ContentResolver contentResolver) {
        DebugLog.logDebug(DebugLog.modifyPasteTag, String.format(Locale.US, "creating file: %s", existing.getName()));
        if (!task.isRunning())
            return false;

        long size;

        StorageFile dir = toFile();
        StorageFile source = existing.toFile();
        String name = uniqueFileName(task, dir, existing.getName());
        StorageFile dest = null;
        if (name != null)
            dest = new StorageFile(dir, name);

        int result = source.moveChecked(dest, task);
        size = existing.getSize();
        boolean success = false;
        // set when the copy goes through the storage access framework
        boolean copiedToDocument = false;
        if (dest != null) {
            if (result == 1) {
                success = true;
            } else if (result == 3) {
                OutputStream output = null;
                InputStream input = null;
                DocumentFile destDoc = null;
                try {
                    FileNotFoundException openError = null;
                    try {
                        // A plain file stream is tried first; when it cannot open, a document with
                        // the same name is created and written through the resolver instead.
                        output = new FileOutputStream(dest);
                    } catch (FileNotFoundException e) {
                        openError = e;
                    }
                    if (output == null && document != null && contentResolver != null) {
                        destDoc = document.createFile("*/*", dest.getName());
                        if (destDoc != null) {
                            output = contentResolver.openOutputStream(destDoc.getUri());
                            copiedToDocument = true;
                        }
                    }
                    // Neither route gave a stream, so the original open error is rethrown into the
                    // IOException handler.
                    if (output == null)
                        throw openError;

                    try {
                        // Reading the source also falls back to the content resolver when the
                        // source node holds a document.
                        input = new FileInputStream(existing.toFile());
                    } catch (FileNotFoundException e) {
                        if (existing.document != null && contentResolver != null)
                            input = contentResolver.openInputStream(existing.document.getUri());
                        if (input == null)
                            throw e;
                    }
                    // Copies in 10240-byte blocks until end of stream or the task stops, while
                    // size keeps the bytes not yet reported. Example: a 25000-byte file reports
                    // 10240, 10240 and 4520, leaving 0.
                    byte[] buffer = new byte[10240];
                    int read = 0;
                    while (task.isRunning() && (read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        progress.addProgress(read);
                        size -= read;
                    }
                    output.close();
                    input.close();
                    // A stopped task leaves a partial copy, so the destination document or file is
                    // deleted.
                    if (!task.isRunning()) {
                        if (destDoc != null)
                            destDoc.delete();
                        else
                            dest.delete();
                    } else {
                        success = true;
                    }
                    DebugLog.logDebug(DebugLog.modifyPasteTag, "successfully created file");
                } catch (IOException e) {
                    DebugLog.logWarning(DebugLog.modifyPasteTag, "error copying file", e);
                    if (input != null)
                        try {
                            input.close();
                        } catch (IOException e2) {
                            DebugLog.logError(DebugLog.modifyPasteTag, "error cleaning up after copying file", e2);
                        }
                    if (output != null)
                        try {
                            output.close();
                        } catch (IOException e2) {
                            DebugLog.logError(DebugLog.modifyPasteTag, "error cleaning up after copying file", e2);
                        }
                }
            }
        }
        DocumentEntry newChild;
        // A node is added only if the destination now exists; this branch re-measures the file,
        // with ls in root mode.
        if (dest != null && !copiedToDocument && dest.existsChecked(task)) {
            long length = dest.length();
            if (task.isRootReadEnabled())
                length = measureWithLs(task, dest);
            // Overhead is the slack to the next block boundary: 5000 bytes with 4096-byte blocks
            // gives 5000 % 4096 = 904 and overhead 3192, so the entry occupies 8192. Exact
            // multiples, including 0, get none.
            long overhead = length % getBlockSize();
            if (overhead == 0)
                overhead = 0;
            else
                overhead = getBlockSize() - overhead;
            newChild = new DocumentEntry(name, length, overhead, this);
            attachChild(newChild, getSizeFor(task));
        } else if (dest != null && copiedToDocument && document.findFile(dest.getName()) != null) {
            DocumentFile destDoc = document.findFile(dest.getName());
            long length = destDoc.length();
            long overhead = length % getBlockSize();
            if (overhead == 0)
                overhead = 0;
            else
                overhead = getBlockSize() - overhead;
            newChild = new DocumentEntry(destDoc, length, overhead, this);
            attachChild(newChild, getSizeFor(task));
        }
        // Reports the bytes the copy loop did not, so a skipped or stopped copy still completes
        // the progress for this file.
        progress.addProgress(size);
        return success;
    }

    /**
     * Moves by rename only. On success the node leaves its old parent, takes the target and the
     * possibly numbered name, and joins the target, with both folders' own sizes re-read so their
     * ancestors stay balanced. Returns false when the name conflicts without rename or the rename
     * fails.
     */
    public boolean moveNode(StorageNode node, FolderItem target, ModifyTask task) {
        StorageFile source = node.toFile();
        String name = source.getName();
        name = uniqueFileName(task, target.toFile(), name);
        if (name == null)
            return false;
        StorageFile dest = new StorageFile(target.toFile(), name);

        boolean success = source.renameChecked(dest, task);
        DebugLog.logDebug(DebugLog.modifyPasteTag, String.format(Locale.US, "attempted fast move of %s from %s to %s: %b", node.getName(), node.getParent().getPath(), target.getPath(), success));
        if (!success)
            return false;

        task.applyStatusCode(1);
        if (node.getParent() != null) {
            node.getParent().detachChild(node, node.getParent().getSizeFor(task), false);
            // Changing parent and name also changes the computed path of every descendant, since
            // only roots store a path.
            node.parent = target;
            node.name = name;
            target.attachChild(node, target.getSizeFor(task));
        }

        return success;
    }

    /**
     * Scans a document tree from documentFile. If the task is still running, the destination
     * folder's current root tree is cleared and the new root returned; if it stopped, the partial
     * tree is cleared and null returned.
     */
    public static FolderItem scanDocument(DocumentFile documentFile, ModifyTask task) {
        FolderItem root = new FolderItem(documentFile, null);
        root.blockSize = task.getBlockSize();
        task.addBytesDone(root.getOverhead());
        excludedPaths = new ArrayList<>();
        root.scanChildren(task);
        if (task.isRunning()) {
            if (task.getDestinationFolder().getRootNode() != null)
                task.getDestinationFolder().getRootNode().clear();
        } else {
            root.clear();
            root = null;
        }
        return root;
    }

    /**
     * Same contract as scanDocument for a filesystem path; root mode reads the whole tree from one
     * recursive ls instead of walking it.
     */
    public static FolderItem scanPath(StorageFile rootPath, ModifyTask task) {
        FolderItem root = new FolderItem(rootPath, null);
        root.blockSize = task.getBlockSize();
        task.addBytesDone(root.getThisSize());
        excludedPaths = new ArrayList<>();
        if (task.isRootReadEnabled()) {
            root.listRecursive(task);
        } else {
            root.scanChildren(task);
        }
        if (task.isRunning()) {
            if (task.getDestinationFolder().getRootNode() != null)
                task.getDestinationFolder().getRootNode().clear();
        } else {
            root.clear();
            root = null;
        }
        return root;
    }

    // Wraps a path in single quotes so the shell takes it as one literal argument
    private static String shellQuote(String path) {
        // For it's the result is 'it'\''s': the quote closes, an escaped quote follows, and the
        // quote reopens.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Runs ls -l -d on one path as root and waits for the session, so the callback has written the
     * result before it is returned. The AtomicLong is a final holder the callback can write into,
     * and it stays 0 when no pattern matches.
     */
    private static long measureWithLs(ModifyTask task, StorageFile file) {
        RootAccess access = task.getStorageAccess();
        final AtomicLong result = new AtomicLong();
        access.runCommand(String.format("ls -l -d %s", shellQuote(file.getPath())), 12, false, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                String line = output.get(0);
                // Every pattern is tried without a break, so a later match overwrites an earlier
                // one.
                for (Pattern patt : LISTING_PATTERNS) {
                    Matcher m = patt.matcher(line);
                    if (m.matches()) {
                        if (line.startsWith("d")) {
                            long size = 0;
                            try {
                                size = Long.parseLong(m.group(2).trim());
                            } catch (NumberFormatException ex) {
                            }
                            result.set(size);
                        } else {
                            long size = Long.parseLong(m.group(2).trim());
                            result.set(size);
                        }
                    }
                }

            }
        }, null, true);
        access.waitForSession();
        return result.get();
    }

    /**
     * Streams a recursive root listing line by line into ListingParser, then waits for the session
     * so the tree is filled in on return.
     */
    private void listRecursive(ModifyTask task) {
        ListingParser parser = new ListingParser(task, this);
        RootAccess access = task.getStorageAccess();
        access.runCommand(String.format("ls -a -l -R %s", shellQuote(getPath())), 1, false, null, parser, true);
        access.waitForSession();
    }

    /**
     * Lists this folder's direct children, then recurses into subfolders in name order while the
     * task runs. Aggregation comes last, so each folder sums subfolders whose own scans have
     * finished.
     */
    private void scanChildren(ModifyTask task) {
        task.setScanPath(getPath());
        task.notifyStateChanged(false);
        FolderItem newChild = null;
        DocumentEntry newDoc = null;
        if (!fromDocument) {
            StorageFile file = new StorageFile(getPath());
            File[] list = file.listFiles();
            if (list != null) {
                for (File child : list) {
                    if (!task.isRunning())
                        break;
                    try {
                        // Only a directory whose absolute and canonical paths agree is added as a
                        // folder; any other entry, including a directory reached through a
                        // symbolic link, falls to the else branch and is counted as a file of its
                        // reported length. An IOException from getCanonicalPath drops the child.
                        if (child.isDirectory() && (child.getAbsolutePath().equals(child.getCanonicalPath()))) {
                            // Excluded folders are neither added nor descended.
                            if (!excludedPaths.contains(child.getPath())) {
                                file = new StorageFile(child.getPath());
                                newChild = new FolderItem(file, this);
                                addChild(newChild);
                                // Folders report only their own entry size here; their contents
                                // are reported as their own scan finds them.
                                task.addBytesDone(newChild.getThisSize());
                            }
                        } else {
                            task.setScanPath(getPath() + "/" + child.getName());
                            task.notifyStateChanged(false);
                            long size = child.length();
                            long overhead = size % task.getBlockSize();
                            if (overhead == 0)
                                overhead = 0;
                            else
                                overhead = task.getBlockSize() - overhead;
                            newDoc = new DocumentEntry(child.getName(), size, overhead, this);
                            addChild(newDoc);
                            task.addBytesDone(size + overhead);
                        }
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // Document listings have no exclusion or canonical-path check.
            DocumentFile[] array = document.listFiles();
            if (array != null) {
                for (DocumentFile child : array) {
                    if (!task.isRunning())
                        break;
                    if (child.isDirectory()) {
                        newChild = new FolderItem(child, this);
                        addChild(newChild);
                        task.addBytesDone(newChild.getThisSize());
                    } else {
                        task.setScanPath(getPath() + "/" + child.getName());
                        task.notifyStateChanged(false);
                        long size = child.length();
                        long overhead = size % task.getBlockSize();
                        if (overhead == 0)
                            overhead = 0;
                        else
                            overhead = task.getBlockSize() - overhead;
                        newDoc = new DocumentEntry(child, size, overhead, this);
                        addChild(newDoc);
                        task.addBytesDone(size + overhead);
                    }
                }
            }
        }
        // Sorting only matters while the task runs, since a stopped task skips the recursion
        // below.
        if (task.isRunning())
            Collections.sort(subFolders, new NameComparator(true));
        for (FolderItem folder : subFolders) {
            if (!task.isRunning())
                break;
            folder.scanChildren(task);
        }
        // Runs even after a stop, so a partly scanned folder still totals what was found.
        aggregateChildren();
    }

    /**
     * Folders come before files in a newly built list.
     */
    public Iterable<StorageNode> getChildren() {
        Collection<StorageNode> children = new ArrayList<>();
        children.addAll(subFolders);
        children.addAll(files);
        return children;
    }

    private long getThisSize() {
        return thisSize;
    }

    public void setDocument(DocumentFile doc) {
        document = doc;
    }

    /**
     * Folders are searched first, so a folder and a file with the same name yield the folder;
     * names compare case-sensitively.
     */
    public StorageNode findChild(String name) {
        for (StorageNode entry : subFolders) {
            if (name.equals(entry.getName())) {
                return entry;
            }
        }
        for (StorageNode entry : files) {
            if (name.equals(entry.getName())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Cached lists are rebuilt only after attachChild, detachChild or a sort clears them. A change
     * of the mix flag re-sorts the cached list in place, and callers receive that same list.
     */
    public ArrayList<StorageNode> getSortedChildren(boolean byName, boolean mix) {
        if (byName) {
            if (sortedByName == null) {
                sortedByName = new ArrayList<>();
                sortedByName.addAll(subFolders);
                sortedByName.addAll(files);
                if (extraEntry != null)
                    sortedByName.add(extraEntry);
                Collections.sort(sortedByName, new NameComparator(mix));
                lastNameSortOrder = mix;
            } else if (lastNameSortOrder == null || lastNameSortOrder != mix) {
                Collections.sort(sortedByName, new NameComparator(mix));
                lastNameSortOrder = mix;
            }
            return sortedByName;
        } else {
            if (sortedBySize == null) {
                sortedBySize = new ArrayList<>();
                sortedBySize.addAll(subFolders);
                sortedBySize.addAll(files);
                if (extraEntry != null)
                    sortedBySize.add(extraEntry);
                Collections.sort(sortedBySize, new SizeComparator(mix));
                lastSizeSortOrder = mix;
            } else if (lastSizeSortOrder == null || lastSizeSortOrder != mix) {
                Collections.sort(sortedBySize, new SizeComparator(mix));
                lastSizeSortOrder = mix;
            }
            return sortedBySize;
        }
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getFolderCount() {
        return folderCount;
    }

    /**
     * Share of this folder's content held in subfolders, such as 3000 of 4000 bytes giving 0.75;
     * empty content gives 0.
     */
    public float getSubFolderRatio() {
        if (getContentSize() > 0)
            return (float) subFolderSize / (float) getContentSize();
        else
            return 0;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * Roots return their stored path; others join the parent's path and their own name, recursing
     * up to the root.
     */
    public String getPath() {
        if (path == null)
            return parent.getPath() + "/" + name;
        return path;
    }

    /**
     * Inherits and caches the nearest ancestor's block size; a tree whose root has none uses 1,
     * which makes overhead computed with it 0.
     */
    private long getBlockSize() {
        if (blockSize > 0)
            return blockSize;
        else if (parent != null) {
            blockSize = parent.getBlockSize();
            return blockSize;
        } else
            return 1;
    }

    /**
     * Subtracts the folder's own entry size from its total.
     */
    public long getContentSize() {
        return getTotalSize() - thisSize;
    }

    /**
     * Only folders and documents are looked up; any other node type gives false.
     */
    public boolean containsChild(StorageNode node) {
        if (node instanceof FolderItem)
            return subFolders.contains(node);
        else if (node instanceof DocumentEntry)
            return files.contains(node);
        else
            return false;
    }

    public long getListedSize() {
        if (extraEntry != null) {
            return getContentSize() + extraEntry.getSize();
        } else {
            return getContentSize();
        }
    }

    /**
     * Sorts the underlying lists by name ascending, keeping folders and files separate, and drops
     * both caches.
     */
    public void sortByName() {
        Collections.sort(subFolders, new NameComparator(true));
        Collections.sort(files, new NameComparator(true));

        sortedByName = null;
        sortedBySize = null;
    }

    /**
     * Orders largest first within folders and within files.
     */
    public void sortBySize() {
        Collections.sort(subFolders, new SizeComparator(true));
        Collections.sort(files, new SizeComparator(true));

        sortedByName = null;
        sortedBySize = null;
    }

    public File asFile() {
        return new File(getPath());
    }

    @Override
    public StorageFile toFile() {
        return new StorageFile(getPath());
    }

    /**
     * Turns ls -a -l -R output into nodes: a line starting with / switches current to that
     * already-loaded folder, and the entry lines that follow attach under it. The first header,
     * the root path itself, resolves to the root, and ls lists a directory before its
     * subdirectories' headers, so each header names a folder attached earlier. attachChild with -1
     * keeps each folder's own size and updates ancestors at once, so no aggregation pass follows.
     */
    private static class ListingParser implements Shell.OnCommandLineListener {
        private final ModifyTask scanTask;
        private final FolderItem parent;
        private FolderItem current;

        private ListingParser(ModifyTask scanTask, FolderItem parent) {
            this.scanTask = scanTask;
            this.parent = parent;
            this.current = null;
        }

        @Override
        public void onCommandResult(int commandCode, int exitCode) {

        }

        @Override
        public void onLine(String line) {
            if (!scanTask.isRunning())
                return;

            scanTask.addLogLine(line);
            if (line.startsWith("d"))
                DebugLog.logDebug(DebugLog.scanTag, line);
            else
                DebugLog.logDebug(DebugLog.scanExtraTag, line);
            if (line.endsWith("0"))
                DebugLog.logDebug(DebugLog.rootTag, "Found 0");
            if (line.startsWith("/")) {
                Matcher m = DIRECTORY_HEADER.matcher(line);
                if (m.find()) {
                    // A header under any excluded prefix turns skipping on until the next header.
                    for (String s : excludedPaths) {
                        if (m.group(1).startsWith(s)) {
                            skipping = true;
                            return;
                        }
                    }
                    skipping = false;
                    FolderItem lastFolder = findFolder(m.group(1), parent);
                    // A header with no loaded folder sends the collected log and skips its
                    // entries.
                    if (lastFolder == null) {
                        scanTask.sendLog();
                        skipping = true;
                        return;
                    }
                    current = lastFolder;
                }
            } else if (!skipping && current != null) {
                // Lines that match no pattern, such as the total line, add nothing.
                for (Pattern patt : LISTING_PATTERNS) {
                    Matcher m = patt.matcher(line);
                    if (m.matches()) {
                        FolderItem newChild;
                        DocumentEntry newDoc;
                        if (line.startsWith("d")) {
                            // Skips the . and .. entries that -a adds.
                            if (!".".equals(m.group(4)) && !"..".equals(m.group(4))) {
                                long size = 0;
                                try {
                                    size = Long.parseLong(m.group(2).trim());
                                } catch (NumberFormatException ex) {
                                }
                                StorageFile file = new StorageFile(current.getPath() + "/" + m.group(3) + m.group(4));
                                newChild = new FolderItem(file, current, size);
                                scanTask.addBytesDone(newChild.getThisSize());
                                scanTask.setScanPath(newChild.getPath());
                                current.attachChild(newChild, -1);
                            }
                        } else {
                            long size = Long.parseLong(m.group(2).trim());
                            long overhead = size % scanTask.getBlockSize();
                            if (overhead == 0)
                                overhead = 0;
                            else
                                overhead = scanTask.getBlockSize() - overhead;
                            // Symbolic links and every other non-directory type land here as file
                            // entries.
                            newDoc = new DocumentEntry(m.group(3) + m.group(4), size, overhead, current);
                            current.attachChild(newDoc, -1);
                            scanTask.addBytesDone(size + overhead);
                            scanTask.setScanPath(newDoc.getPath());
                        }
                    }
                }
            }
            // Fires for every line the running task receives, including skipped ones.
            scanTask.notifyStateChanged(false);
        }
    }

    /**
     * Orders names case-insensitively in the default locale; without mix, folders precede files. A
     * SortedFolder on either side is placed before the other node.
     */
    private class NameComparator implements Comparator {
        private final boolean mix;

        private NameComparator(boolean mix) {
            this.mix = mix;
        }

        @Override
        public int compare(Object a, Object b) {
            return compareNodes((StorageNode) a, (StorageNode) b);
        }

        public int compareNodes(StorageNode a, StorageNode b) {
            if (b instanceof SortedFolder)
                return 1;
            else if (a instanceof SortedFolder)
                return -1;
            if (!mix && a instanceof FolderItem && b instanceof DocumentEntry)
                return -1;
            else if (!mix && a instanceof DocumentEntry && b instanceof FolderItem)
                return 1;
            else
                return a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Orders by descending total size, using only the sign of the difference; without mix, folders
     * precede files. A SortedFolder is placed after the other node.
     */
    private class SizeComparator implements Comparator {
        private final boolean mix;

        private SizeComparator(boolean mix) {
            this.mix = mix;
        }

        @Override
        public int compare(Object a, Object b) {
            return compareNodes((StorageNode) a, (StorageNode) b);
        }

        public int compareNodes(StorageNode a, StorageNode b) {
            if (a instanceof SortedFolder)
                return 1;
            else if (b instanceof SortedFolder)
                return -1;
            if (!mix && a instanceof FolderItem && b instanceof DocumentEntry)
                return -1;
            else if (!mix && a instanceof DocumentEntry && b instanceof FolderItem)
                return 1;
            else
                return ((int) Math.signum(b.getTotalSize() - a.getTotalSize()));
        }
    }
}
