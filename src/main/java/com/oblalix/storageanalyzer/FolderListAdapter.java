package com.oblalix.storageanalyzer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalix.storageanalyzer.folderviews.ViewBarGraphLinearLayout;
import com.oblalix.storageanalyzer.tree.DocumentEntry;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.SortedFolder;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;

import java.util.ArrayList;

class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> {


    private ArrayList<StorageNode> folders;
    private final FolderItem summary;
    private final int layoutId;
    private boolean selectMode;

    FolderListAdapter(ArrayList<StorageNode> folders, FolderItem summary, boolean selectMode) {
        this.folders = folders;
        this.layoutId = R.layout.item_folder_list;
        this.summary = summary;
        this.selectMode = selectMode;
    }

    /**
     * Rows are not rebound here. Visible rows show the new mode only after the next bind.
     */
    void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }


    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new FolderViewHolder(view);
    }

    /**
     * The bar is sized from the node's total size and the summary's getListedSize value.
     */
    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        holder.folder = folders.get(position);
        holder.background.setUsage(holder.folder instanceof DocumentEntry, holder.folder instanceof SortedFolder,
                holder.folder == null ? 0 : holder.folder.getTotalSize(),
                summary.getListedSize

                        ());
        holder.nameView.setText(holder.folder == null ? "" : holder.folder.getName());
        holder.sizeView.setText(AppUtils.formatSize(holder.sizeView.getResources(),
                holder.folder == null ? 0 : holder.folder.getTotalSize()));
        holder.updateSelectMode();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Finds the selected position nearest to the range first..last, or first if there is none.
     */
    int findNearestSelected(int first, int last) {
        // A node is selected when getFlag(0) is set. If any selected index lies in
        // first..last, first is returned. Otherwise the nearest selected index before first or
        // after last is returned. If no node is selected, first is returned.
        int prev = -1;
        int next = -1;
        for (int i = 0; i < folders.size(); i++) {
            final StorageNode node = folders.get(i);
            if (!node.getFlag(0)) continue;
            // The scan runs upward, so prev ends as the selected index closest below first.
            if (i < first) {
                prev = i;
                continue;
            }
            if (i <= last) {
                return first;
            }
            if (i > last) {
                next = i;
                break;
            }
        }
        if (prev > -1 && next > -1) {
            // A strictly smaller distance picks prev, so ties go to next. Example: first 5, last
            // 7, prev 3, next 9 gives distances 2 and 2, so 9 is returned.
            if (first - prev < next - last) return prev;
            else return next;
        } else if (prev > -1) {
            return prev;
        } else if (next > -1) {
            return next;
        }
        return first;

    }

    class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private final ViewBarGraphLinearLayout background;
        private final TextView nameView;
        private final TextView sizeView;
        private StorageNode folder;

        FolderViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.file_background);

            nameView = itemView.findViewById(R.id.file_name);
            sizeView = itemView.findViewById(R.id.file_size);
            background.setOnClickListener(this);
            background.setOnLongClickListener(this);
        }

        /**
         * Mode 1 means selected while select mode is on. Mode 2 means selected while select
         * mode is off. Mode 0 means not selected.
         */
        void updateSelectMode() {
            if (folder.getFlag(0) && selectMode) {
                this.background.setSelectMode(1);
            } else if (folder.getFlag(0)) {
                this.background.setSelectMode(2);
            } else {
                this.background.setSelectMode(0);
            }
            // Forces a redraw of the background after its mode changes.
            background.invalidate();
        }

        @Override
        public void onClick(View view) {
            // The click is forwarded to the folder fragment found by tag, and dropped if no
            // fragment is found.
            FolderFragment fragment = (FolderFragment) ActivityMain.findFragment(view, "_frag_folder");
            if (fragment != null) fragment.onItemClicked(folder);
        }

        @Override
        public boolean onLongClick(View view) {
            FolderFragment fragment = (FolderFragment) ActivityMain.findFragment(view, "_frag_folder");
            if (fragment != null) fragment.onItemLongClicked(folder);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }
}
