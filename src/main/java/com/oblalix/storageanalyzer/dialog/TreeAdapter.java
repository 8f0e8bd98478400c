/*
 * Shows the device's directory tree from the filesystem root as a RecyclerView list whose rows can
 * be expanded and checked, and reports which directories the user ticked. Each TreeNode keeps a
 * flattened list of itself and its visible descendants. The root's list is the adapter's row list,
 * and expand and collapse splice child lists into or out of every ancestor's list. ChildLoadTask
 * loads children off the UI thread, either by running ls through a root shell or by listing the
 * directory directly, and moves a node from new through scanning or wait to loaded or empty. On
 * the first load it records include, exclude and mount paths as PathMarks, creates their nodes,
 * checks the included ones and opens their ancestors, while checked nodes are kept in one
 * adapter-wide collection.
 */
package com.oblalix.storageanalyzer.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblalix.storageanalyzer.ApplicationMain;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.core.RootAccess;
import com.oblalix.storageanalyzer.tree.StorageFile;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.DebugLog;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Item positions index the root node's visible list, so position 0 is always the root row itself.
 */
public class TreeAdapter extends RecyclerView.Adapter<TreeAdapter.TreeItemHolder> {

    /**
     * Matches a directory line of ls -l output: nine permission characters, any columns, then a
     * date and an HH:MM time. It captures the rest of the line as the entry name, so names
     * containing spaces stay whole.
     */
    private static final Pattern LS_LINE_PATTERN = Pattern.compile("[drwxXst\\-]{9}.*\\d\\d\\d\\d-\\d\\d-\\d\\d\\s*\\d\\d:\\d\\d\\s+(\\S.*)");

    /**
     * Root shell wrapper from the application. When it reports root read enabled, listings and
     * mount reads go through it and every new node counts as readable.
     */
    private final RootAccess shell;
    /**
     * Source of node ids: each TreeNode takes the next value, so ids are unique within one adapter
     * and serve as item ids.
     */
    private long nodeCounter = 0;
    private TreeNode rootNode;
    /**
     * Shared by all adapters and captured from the first bound row's text view; -1 means not yet
     * captured.
     */
    private static int defaultTextColor = -1;
    /**
     * Indent per depth level in pixels, taken from the collapsed icon's intrinsic width; stays 0
     * if that drawable is missing.
     */
    private int indentWidth;
    /**
     * Adapter-wide collection of ticked nodes in the order they were checked; setChecked keeps it
     * free of duplicates.
     */
    private final Collection<TreeNode> checkedNodes = new ArrayList<>();
    /**
     * Per-path include, exclude and mount flags, rebuilt on each load run and keyed by the exact
     * path string, so two spellings of one path get separate marks.
     */
    private Dictionary<String, PathMark> markedPaths = new Hashtable<>();

    public TreeAdapter(Context context, Set<String> includePaths, Set<String> excludePaths) {
        shell = ((ApplicationMain)context.getApplicationContext()).getRootAccess();

        if (rootNode == null) {
            rootNode = new TreeNode(new StorageFile("/"), null);
            clearChecked();
        }
        // The root starts in NODE_NEW, so this launches a ChildLoadTask that loads two levels and
        // applies the marks; until it finishes only the root row is listed.
        rootNode.expand(includePaths, excludePaths);
        Drawable collapsedIcon = ContextCompat.getDrawable(context, R.drawable.collapsed);
        if (collapsedIcon != null) {
            indentWidth = collapsedIcon.getIntrinsicWidth();
        }
    }

    /**
     * Returns the absolute paths of all checked nodes in checking order; the call goes through the
     * root but reads the adapter-wide collection.
     */
    ArrayList<String> getSelectedPaths() {
        return rootNode.getCheckedPaths();
    }

    @Override
    public int getItemCount() {
        return rootNode.getVisibleCount();
    }

    @Override
    public long getItemId(int position) {
        return rootNode.getVisibleNode(position).getId();
    }

    @Override
    public TreeItemHolder onCreateViewHolder(ViewGroup viewgroup, int viewType) {
        View view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.item_choose_paths, viewgroup, false);
        return new TreeItemHolder(view);
    }

    @Override
    public void onBindViewHolder(TreeItemHolder viewHolder, int position) {
        // The holder remembers its node so that updateIcons and the listeners act on the node this
        // recycled row now shows.
        viewHolder.node = rootNode.getVisibleNode(position);
        viewHolder.node.bindHolder(viewHolder);

        // set padding based on depth
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.paddingView.getLayoutParams();
        // Example: a node at depth 3 with a 24-pixel icon gets a 72-pixel spacer, and the root
        // gets none.
        lp.width = viewHolder.node.getDepth() * indentWidth;
        viewHolder.paddingView.requestLayout();

        // update the other caption parts of the view
        viewHolder.updateIcons();
        viewHolder.descriptionView.setText(viewHolder.node.getFile().getName());

        // set textview attributes based on holder state
        if (defaultTextColor == -1) {
            defaultTextColor = viewHolder.descriptionView.getCurrentTextColor();
        }
        // Unreadable nodes get italic at 80% of the base alpha, loaded (mounted or excluded) nodes
        // get bold, and nodes that are both get bold italic; e.g. a base alpha of 255 becomes
        // (int)(255 * 0.8) = 204.
        if (viewHolder.node.isUnreadable() && viewHolder.node.isLoaded()) {
            viewHolder.descriptionView.setTypeface(Typeface.create(viewHolder.descriptionView.getTypeface(), Typeface.BOLD_ITALIC));
            int color = Color.argb((int) (Color.alpha(defaultTextColor) * 0.8f), Color.red(defaultTextColor), Color.green(defaultTextColor),  Color.blue(defaultTextColor));
            viewHolder.descriptionView.setTextColor(color);
        }
        else if (viewHolder.node.isUnreadable()) {
            viewHolder.descriptionView.setTypeface(Typeface.create(viewHolder.descriptionView.getTypeface(), Typeface.ITALIC));
            int color = Color.argb((int) (Color.alpha(defaultTextColor) * 0.8f), Color.red(defaultTextColor), Color.green(defaultTextColor),  Color.blue(defaultTextColor));
            viewHolder.descriptionView.setTextColor(color);
        }
        else if (viewHolder.node.isLoaded()) {
            viewHolder.descriptionView.setTypeface(Typeface.create(viewHolder.descriptionView.getTypeface(), Typeface.BOLD));
            viewHolder.descriptionView.setTextColor(defaultTextColor);
        }
        else {
            viewHolder.descriptionView.setTypeface(Typeface.create(viewHolder.descriptionView.getTypeface(), Typeface.NORMAL));
            viewHolder.descriptionView.setTextColor(defaultTextColor);
        }

        // bind addinionatl custom event handlers
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setFocusable(false);
        ViewGroup parent = (ViewGroup) viewHolder.checkBox.getParent();
        parent.removeView(viewHolder.checkBox);
        viewHolder.checkBox.setChecked(viewHolder.node.isChecked());
        parent.addView(viewHolder.checkBox);
        // Only after the state is set does this node receive checkbox changes.
        viewHolder.checkBox.setOnCheckedChangeListener(viewHolder.node);
        viewHolder.checkBox.setFocusable(false);
        // Tapping the row body toggles the checkbox, and the left and right D-pad keys reach the
        // node's onKey to collapse or expand.
        viewHolder.layoutView.setOnClickListener(viewHolder.node);
        viewHolder.layoutView.setOnKeyListener(viewHolder.node);
        // The root row is always position 0 and its icon gets no click listener, so tapping cannot
        // collapse or expand the root.
        if (position > 0) {
            viewHolder.imageView.setOnClickListener(viewHolder.node);
        }
        else {
            viewHolder.imageView.setOnClickListener(null);
        }
        viewHolder.imageView.setFocusable(false);
        viewHolder.imageView.setFocusableInTouchMode(false);
    }

    /**
     * True only if a node for the path already exists in the tree and was flagged mounted or
     * excluded; false for paths that have no node yet.
     */
    boolean isPathLoaded(String path) {
        TreeNode node = rootNode.findByPath(path);
        return (node != null && node.isLoaded());
    }

    private void clearChecked() {
        checkedNodes.clear();
    }

    /**
     * Without a shell, or with root read off, nodes fall back to plain file readability and
     * listing.
     */
    private boolean isShellAvailable() {
        return (shell != null && shell.isRootReadEnabled());
    }

    private void resetMarks() {
        // A fresh table is made instead of clearing the old one, so marks from an earlier load run
        // never carry over.
        markedPaths = new Hashtable<>();
    }

    /**
     * The mark methods merge flags, so a path that is both included and excluded ends up with one
     * mark carrying both flags.
     */
    private void markIncluded(String path) {
        PathMark mark = markedPaths.get(path);
        if (mark == null) {
            mark = new PathMark(path, true, false, false);
            markedPaths.put(path, mark);
        }
        else {
            mark.included = true;
        }
    }

    private void markMounted(String path) {
        PathMark mark = markedPaths.get(path);
        if (mark == null) {
            mark = new PathMark(path, false, true, false);
            markedPaths.put(path, mark);
        }
        else {
            mark.mounted = true;
        }
    }

    private void markExcluded(String path) {
        PathMark mark = markedPaths.get(path);
        if (mark == null) {
            mark = new PathMark(path, false, false, true);
            markedPaths.put(path, mark);
        }
        else {
            mark.excluded = true;
        }
    }

    /**
     * Copies the marks into a list, so iteration runs over a fixed snapshot.
     */
    private Iterable<PathMark> listMarks() {
        return Collections.list(markedPaths.elements());
    }

    /**
     * Skips blank and # lines and marks the second field when it starts with '/'; e.g. 'tmpfs /dev
     * tmpfs rw 0 0' marks /dev.
     */
    private void parseMounts(Iterable<String> lines) {
        for (String line : lines) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                Matcher match = Pattern.compile("\\S+\\s+(/\\S+)\\s+.*").matcher(line);
                if (match.find()) {
                    markMounted(match.group(1));
                }
            }
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell sees
     * one literal argument; e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public class TreeItemHolder extends RecyclerView.ViewHolder {

        private TreeNode node;
        private final View imageView;
        private final View paddingView;
        private final View collapsedView;
        private final View expandedView;
        private final View scanningView;
        private final TextView descriptionView;
        private final CheckBox checkBox;
        private final View layoutView;

        TreeItemHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.treeview_list_item_image);
            paddingView = view.findViewById(R.id.treeview_list_item_padding);
            collapsedView = view.findViewById(R.id.treeview_list_item_collapsed);
            expandedView = view.findViewById(R.id.treeview_list_item_expanded);
            scanningView = view.findViewById(R.id.treeview_list_item_scanning);
            descriptionView = view.findViewById(R.id.treeview_list_item_description);
            checkBox = view.findViewById(R.id.treeview_list_checkbox);
            layoutView = view.findViewById(R.id.treeview_list_layout);

            checkBox.setFocusable(false);
            checkBox.setOnCheckedChangeListener(null);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + descriptionView.getText() + "'";
        }

        /**
         * Hides all three indicators, then shows one by state: the scanning view while new or
         * scanning, the expanded or collapsed view when children exist (wait or loaded), and
         * nothing for an empty directory.
         */
        void updateIcons() {
            collapsedView.setVisibility(View.INVISIBLE);
            expandedView.setVisibility(View.INVISIBLE);
            scanningView.setVisibility(View.INVISIBLE);
            switch (node.getState())
            {
                case TreeNode.NODE_NEW:
                    scanningView.setVisibility(View.VISIBLE);
                    break;

                case TreeNode.NODE_SCANNING:
                    scanningView.setVisibility(View.VISIBLE);
                    break;

                case TreeNode.NODE_WAIT:
                case TreeNode.NODE_LOADED:
                    if (node.isExpanded()) {
                        expandedView.setVisibility(View.VISIBLE);
                    } else {
                        collapsedView.setVisibility(View.VISIBLE);
                    }
                    break;

                case TreeNode.NODE_EMPTY:
                    // display nothing
                    break;
            }
        }
    }

    /**
     * One directory in the tree, and also the click, checkbox and key listener for its row.
     * visibleNodes holds this node followed by every descendant currently visible under it, in
     * display order, which lets the root's list serve as the adapter's rows.
     */
    class TreeNode implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnKeyListener {
        /**
         * NEW is before any listing, SCANNING is while grandchildren are read, WAIT means children
         * are known but not yet probed, EMPTY means no subdirectories, and LOADED means the
         * children and their emptiness are known.
         */
        static final int NODE_NEW = 0;
        static final int NODE_WAIT = 1;
        static final int NODE_SCANNING = 2;
        static final int NODE_EMPTY = 3;
        static final int NODE_LOADED = 4;

        private final StorageFile file;
        private final ArrayList<TreeNode> visibleNodes;
        private int state;
        private boolean expanded;
        private final ArrayList<TreeNode> children;
        private final TreeNode parent;
        private final int depth;
        private final long id;
        private boolean checked;
        /**
         * Set by markLoaded for mounted or excluded paths; it only drives bold text and is
         * separate from the loading state.
         */
        private boolean loaded;
        /**
         * Points to the row showing this node and is held weakly, so the node does not keep a
         * recycled holder alive.
         */
        private WeakReference<TreeItemHolder> holder;
        /**
         * Fixed at creation: a node made while root read is enabled counts as readable even if the
         * app itself cannot read the directory.
         */
        private final boolean readable;

        TreeNode(StorageFile file, TreeNode parent) {
            checked = false;
            loaded = false;
            id = nodeCounter++;
            this.file = file;
            visibleNodes = new ArrayList<>();
            // Each node is the first entry of its own visible list, so index 0 of any node's list
            // is that node.
            visibleNodes.add(this);
            state = NODE_NEW;
            expanded = false;
            children = new ArrayList<>();
            this.parent = parent;
            // The root has depth 0 and each child one more than its parent; onBindViewHolder uses
            // this for the indent.
            depth = parent == null ? 0 : parent.depth + 1;
            readable = isShellAvailable() || file.canRead();
        }

        int getVisibleCount() {
            return visibleNodes.size();
        }

        TreeNode getVisibleNode(int position) {
            return visibleNodes.get(position);
        }

        /**
         * NEW starts loading, WAIT switches to SCANNING and loads the grandchildren, SCANNING and
         * EMPTY wait, and LOADED splices the children into view. The task acts on the include and
         * exclude sets only when both are non-null.
         */
        void expand(Set<String> includePaths, Set<String> excludePaths) {
            switch (state) {
                case NODE_NEW:
                    new ChildLoadTask(this, includePaths, excludePaths).execute();
                    break;

                case NODE_SCANNING:
                    // nothing
                    break;

                case NODE_WAIT:
                    state = NODE_SCANNING;
                    new ChildLoadTask(this, includePaths, excludePaths).execute();
                    break;

                case NODE_EMPTY:
                    // nothing
                    break;

                case NODE_LOADED:
                    // An already expanded node is left alone, so its children are never inserted
                    // twice.
                    if (!expanded) {
                        setExpanded(true);
                        Collection<TreeNode> childrenNodes = new ArrayList<>();
                        // Each child's own list is taken whole, so subtrees that were open before
                        // a collapse reappear open.
                        for(TreeNode child : children) {
                            childrenNodes.addAll(child.visibleNodes);
                        }
                        // The children go right after this node in its own list and in every
                        // ancestor list that contains it; a collapsed ancestor's list lacks it, so
                        // nothing goes there. E.g. root [/, a, b], where a has children x and y,
                        // becomes [/, a, x, y, b], and a's list becomes [a, x, y].
                        for(TreeNode node = this; node != null; node = node.parent) {
                            int index = node.visibleNodes.indexOf(this);
                            if (index > -1) {
                                node.visibleNodes.addAll(index + 1, childrenNodes);
                            }
                        }
                    }
                    break;
            }
            // Notifies in every state, so the row redraws its indicator even when only loading has
            // started.
            notifyDataSetChanged();
        }

        /**
         * Removes the nodes held in the children's lists from this node and every ancestor, while
         * the children keep their own lists for the next expand.
         */
        private void collapse() {
            if (expanded) {
                setExpanded(false);
                expanded = false;
                Collection<TreeNode> childrenNodes = new ArrayList<>();
                for (TreeNode child : children) {
                    childrenNodes.addAll(child.visibleNodes);
                }
                for (TreeNode node = this; node != null; node = node.parent) {
                    node.visibleNodes.removeAll(childrenNodes);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View view) {
            if (view.getId() != R.id.treeview_list_item_image) {
                CheckBox checkBox = view.findViewById(R.id.treeview_list_checkbox);
                checkBox.performClick();
            } else if (children.isEmpty()) {
                ViewGroup parent = (ViewGroup)view.getParent();
                CheckBox checkBox = parent.findViewById(R.id.treeview_list_checkbox);
                checkBox.performClick();
            } else if (expanded) {
                collapse();
            } else {
                // Null sets make the started task skip all path marking.
                expand(null, null);
            }
        }

        /**
         * Matches on path strings only: returns this node for its own path, a direct child with
         * that path, or null, and never searches deeper.
         */
        private TreeNode findChild(StorageFile findFile) {
            if (findFile.getPath().equals(file.getPath())) {
                return this;
            }
            for(TreeNode child : children) {
                if (child.file.getPath().equals(findFile.getPath())) {
                    return child;
                }
            }
            return null;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            setChecked(isChecked);
        }

        /**
         * Keeps the node's flag and the adapter-wide collection in step; unchecking a node that is
         * not in the collection changes nothing there.
         */
        private void setChecked(final boolean isChecked) {
            checked = isChecked;
            if (isChecked) {
                if (!checkedNodes.contains(this)) { checkedNodes.add(this); }
            }
            else {
                checkedNodes.remove(this);
            }
        }

        private void markLoaded() {
            loaded = true;
        }

        StorageFile getFile() {
            return file;
        }

        long getId() {
            return id;
        }

        int getDepth() {
            return depth;
        }

        int getState() {
            return state;
        }

        boolean isExpanded() {
            return expanded;
        }

        boolean isChecked() {
            return checked;
        }

        boolean isUnreadable() {
            return !readable;
        }

        /**
         * Reads the adapter-wide checked collection rather than this subtree, so the result is the
         * same from any node.
         */
        ArrayList<String> getCheckedPaths() {
            ArrayList<String> paths = new ArrayList<>();
            for(TreeNode node : checkedNodes) {
                paths.add(node.getFile().getAbsolutePath());
            }
            return paths;
        }

        boolean isLoaded() {
            return loaded;
        }

        /**
         * Stacks the path and its ancestors through getParentNode, drops the topmost entry, which
         * stands for this node, then descends with one findChild per level. E.g. for /a/b the
         * stack holds /a/b, /a and /; / is dropped, then /a and /a/b are looked up. Returns null
         * as soon as a level has no node.
         */
        TreeNode findByPath(String path) {
            StorageFile file = new StorageFile(path);
            Stack<StorageFile> files = new Stack<>();
            while(file != null) {
                files.push(file);
                file = file.getParentNode();
            }
            files.pop();

            TreeNode node = this;
            while (!files.isEmpty() && node != null) {
                node = node.findChild(files.pop());
            }
            return node;
        }

        private void bindHolder(TreeItemHolder bindHolder) {
            holder = new WeakReference<>(bindHolder);
        }

        /**
         * A null argument changes nothing; otherwise the bound row, if it is still reachable,
         * refreshes its icons at once.
         */
        private void setExpanded(Boolean expand) {
            if (expand != null) {
                expanded = expand;
                if (holder != null) {
                    TreeItemHolder change = holder.get();
                    if (change != null) {
                        change.updateIcons();
                    }
                }
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (expanded) {
                    collapse();
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (!expanded) {
                    expand(null, null);
                }
            }
            return false;
        }
    }

    // a private class holding details in whether a given path is marked, unmarked or mounted across either the TreeView
    // initialisation or an async load after an expand.
    private class PathMark {
        private final String path;
        private boolean included;
        private boolean mounted;
        private boolean excluded;

        private PathMark(String path, boolean included, boolean mounted, boolean excluded) {
            this.path = path;
            this.included = included;
            this.mounted = mounted;
            this.excluded = excluded;
        }

        String getPath() {
            return path;
        }

        boolean isIncluded() {
            return included;
        }

        /**
         * Mounted and excluded both count as marked (drawn bold); included is kept apart because
         * it checks the node instead.
         */
        boolean isMarked() {
            return mounted || excluded;
        }
    }

    /**
     * Background loader for one node: it lists the node's children and their children, then, when
     * given include and exclude sets, places the marked paths in the tree. It changes the tree in
     * doInBackground and refreshes the list through notifyDataSetChanged on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class ChildLoadTask extends AsyncTask<Void, Void, ArrayList<TreeNode>> implements Shell.OnCommandResultListener {
        /**
         * The node that the root shell's ls output is added to; it is set just before each ls
         * command because this one task object receives every result.
         */
        private TreeNode pendingNode = null;
        private final TreeNode startNode;
        private final Set<String> includeSet;
        private final Set<String> excludeSet;

        private ChildLoadTask(TreeNode startNode, Set<String> paths, Set<String> excludes) {
            DebugLog.logDebug(DebugLog.choosePathsTag, "checking for children of " + startNode.getFile().getAbsolutePath());
            this.startNode = startNode;
            this.includeSet = paths;
            this.excludeSet = excludes;
        }

        /**
         * Adds the node's subdirectories to its children, through root ls or by listing the
         * directory, then sorts all children by name. Existing children are kept and duplicates
         * skipped, so calling it twice adds nothing new.
         */
        private void loadChildren(TreeNode node) {
            if (shell.isRootReadEnabled()) {
                pendingNode = node;
                // Command code 2 sends the output to the ls branch of onCommandResult, and the
                // quoted path keeps spaces and quotes intact.
                boolean sessionStarted = shell.runCommand("ls -a -l " + shellQuote(node.file.getPath()), 2, false, this,null, false);
                if (sessionStarted) {
                    // The wait comes before sorting, so the sort includes the children that
                    // onCommandResult added.
                    shell.waitForSession();
                }
            }
            else if (node.file.canRead()) {
                File[] list = node.file.listFiles();
                if (list != null) {
                    for (File child : list) {
                        try {
                            // Only real directories are kept: a symlink's canonical path differs
                            // from its absolute path, so linked directories are skipped, and a
                            // child whose canonical path throws is dropped.
                            if (child.exists() && child.isDirectory() && child.getCanonicalPath().equals(child.getAbsolutePath())) {
                                StorageFile newFile = new StorageFile(child.getPath());
                                if (node.findChild(newFile) == null) {
                                    node.children.add(new TreeNode(newFile, node));
                                }
                            }
                        }
                        catch (IOException ignored) {
                        }
                    }
                }
            }

            // The sort also runs when nothing was loaded, e.g. for an unreadable directory without
            // root read.
            Collections.sort(node.children, new PathComparator());
        }

        @Override
        protected ArrayList<TreeNode> doInBackground(Void... unused) {
            ArrayList<TreeNode> includedNodes = new ArrayList<>();
            // On a node's first load, its own children are listed and the row updated before the
            // slower second level.
            if (startNode.state == TreeNode.NODE_NEW) {
                loadChildren(startNode);
                if (startNode.children.isEmpty()) {
                    startNode.state = TreeNode.NODE_EMPTY;
                }
                else {
                    startNode.state = TreeNode.NODE_SCANNING;
                }
                // Lets onProgressUpdate redraw on the UI thread, so the row shows scanning or
                // empty while the children are probed.
                publishProgress();
            }

            // Each child is listed one level down only to learn whether it gets an expand
            // indicator (WAIT) or none (EMPTY).
            for(final TreeNode child : startNode.children) {
                loadChildren(child);
                if (child.children.isEmpty()) {
                    child.state = TreeNode.NODE_EMPTY;
                }
                else {
                    child.state = TreeNode.NODE_WAIT;
                }
            }
            startNode.state = TreeNode.NODE_LOADED;
            // Marks are rebuilt on every run, so a run with null sets leaves the table empty.
            resetMarks();

            // Only the adapter constructor passes both sets; the expand(null, null) calls skip all
            // marking.
            if (includeSet != null && excludeSet != null) {
                for(String include : includeSet) { markIncluded(include); }
                for(String exclude : excludeSet) { markExcluded(exclude); }

                // Mount points are read only when loading the root: through the root shell with
                // command code 3, otherwise straight from /proc/mounts.
                if (startNode.parent == null) {
                    if (shell.isRootReadEnabled()) {
                        boolean rootStarted = shell.runCommand("cat /proc/mounts", 3, false, this, null, false);
                        if (rootStarted) {
                            shell.waitForSession();
                        }
                    }
                    else {
                        ArrayList<String> lines = AppUtils.readLines("/proc/mounts");
                        parseMounts(lines);
                    }
                }

                // For each mark, the ancestor chain is walked down from the start node, and
                // missing nodes are created and loaded, so paths several levels deep that are not
                // yet shown exist afterwards.
                for (PathMark mark : listMarks()) {
                    StorageFile file = new StorageFile(mark.getPath());

                    Stack<StorageFile> ancestors = new Stack<>();
                    // E.g. /a/b/c pushes /a/b, /a and /, leaving / on top; that entry is popped
                    // below because the start node stands for it. A mark for / yields no ancestors
                    // and applies to the start node itself.
                    while (file.getParentFile() != null) {
                        ancestors.add(file.getParentNode());
                        file = file.getParentNode();
                    }

                    StorageFile storage = new StorageFile(mark.getPath());
                    TreeNode node = startNode;
                    if (!ancestors.isEmpty()) {
                        ancestors.pop();
                        while (node != null && !ancestors.isEmpty()) {
                            StorageFile ancestor = ancestors.pop();
                            TreeNode find = node.findChild(ancestor);
                            if (find == null) {
                                // A missing ancestor is added first and then the parent's real
                                // children are loaded; the added node is matched by path or name
                                // so it is not duplicated, and the lookup is repeated to pick it
                                // up.
                                node.children.add(new TreeNode(ancestor, node));
                                loadChildren(node);
                                if (node.children.isEmpty()) {
                                    node.state = TreeNode.NODE_EMPTY;
                                }
                                else {
                                    node.state = TreeNode.NODE_WAIT;
                                }
                                find = node.findChild(ancestor);
                            }
                            node = find;
                            // A WAIT ancestor on the way is probed one level further and set to
                            // LOADED, so onPostExecute can open it.
                            if (node != null && node.state == TreeNode.NODE_WAIT) {
                                for(TreeNode child : node.children) {
                                    loadChildren(child);
                                    if (child.children.isEmpty()) {
                                        child.state = TreeNode.NODE_EMPTY;
                                    }
                                    else {
                                        child.state = TreeNode.NODE_WAIT;
                                    }
                                }
                                node.state = TreeNode.NODE_LOADED;
                            }
                        }
                        if (node != null) {
                            TreeNode find = node.findChild(storage);
                            // A marked path that no listing produced, e.g. one filtered out as a
                            // symlink, is still added as a node and probed for children.
                            if (find == null) {
                                node.children.add(new TreeNode(storage, node));
                                node = node.findChild(storage);
                                if (node != null) {
                                    loadChildren(node);
                                    if (node.children.isEmpty()) {
                                        node.state = TreeNode.NODE_EMPTY;
                                    }
                                    else {
                                        node.state = TreeNode.NODE_WAIT;
                                    }
                                    // The parent now has a child, so an EMPTY parent becomes
                                    // LOADED and can be expanded.
                                    if (node.parent.state == TreeNode.NODE_EMPTY) {
                                        node.parent.state = TreeNode.NODE_LOADED;
                                    }
                                }
                            }
                            else {
                                node = find;
                            }
                        }
                    }

                    // If any lookup on the way failed, the mark is dropped.
                    if (node != null) {
                        // Paths flagged included are checked and collected so onPostExecute can
                        // open their ancestors.
                        if (mark.isIncluded()) {
                            node.setChecked(true);
                            includedNodes.add(node);
                        }
                        // Mounted or excluded paths are flagged loaded, which is drawn in bold.
                        if (mark.isMarked()) {
                            node.markLoaded();
                        }
                    }
                }
            }

            return includedNodes;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(ArrayList<TreeNode> includedNodes) {
            super.onPostExecute(includedNodes);
            for(TreeNode node : includedNodes) {
                TreeNode parent = node.parent;
                while (parent != null) {
                    parent.expand(null, null);
                    parent = parent.parent;
                }
            }
            startNode.expand(null, null);
        }

        private class PathComparator implements Comparator<TreeNode> {
            /**
             * Compares names lowercased in the default locale, so ordering ignores case.
             */
            @Override
            public int compare(TreeNode lhs, TreeNode rhs) {
                return lhs.file.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.file.getName().toLowerCase(Locale.getDefault()));
            }
        }

        @Override
        public void onCommandResult(int commandCode, int exitCode, List<String> output) {
            switch (commandCode) {
                case 2:
                    for(String line : output) {
                        // Only directory entries (type d) are parsed, so files and symlinks are
                        // passed over; . and .. are skipped, and names already among the children
                        // are not added again.
                        if (line.startsWith("d")) {
                            Matcher matcher = LS_LINE_PATTERN.matcher(line);
                            if (matcher.matches() && !".".equals(matcher.group(1)) && !"..".equals(matcher.group(1))) {
                                boolean exists = false;
                                String dir = matcher.group(1);
                                for(TreeNode child : pendingNode.children) {
                                    if (child.getFile().getName().equals(dir)) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    // The child path joins the pending node's path with the listed
                                    // name.
                                    pendingNode.children.add(new TreeNode(new StorageFile(pendingNode.file.getPath(), matcher.group(1)), pendingNode));
                                }
                            }
                        }
                    }
                    break;

                case 3:
                    for(String line : output) {
                        // Takes the second whitespace-separated field of each fully matching line
                        // as the mount point; here, comment lines and fields not starting with /
                        // are not filtered out.
                        Matcher match = Pattern.compile("\\S+\\s+(\\S+)\\s+.*").matcher(line);
                        if (match.matches()) {
                            markMounted(match.group(1));
                        }
                    }
                    break;
            }
        }
    }
}
