/*
 * Shows one card per storage location and keeps each card in step with its location. Each
 * StorageLocation holds a listener, which is the view holder currently showing it. Binding
 * attaches the holder and detaches it from any other location, so updateFolder can redraw a card
 * in place and falls back to an adapter notification when no holder is attached. sortFolders
 * reorders the shared list with StorageLocation.compareLocations and does a full refresh only when
 * a comparison contradicts the existing order or a refresh is asked for. Clicks on a card's charts
 * and buttons are passed to the activity's controller.
 */
package com.oblalix.storageanalyzer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter to contain the list of top-level folders.
 */
public class MainListAdapter extends RecyclerView.Adapter<MainListAdapter.TopFolderViewHolder> {

    /**
     * The list of top-level folders.
     */
    private final ArrayList<StorageLocation> topFolders;

    /**
     * Stable ids let RecyclerView follow a location as sorting moves it, and getItemId supplies
     * them. The list is kept by reference, so sorting reorders the caller's list too.
     */
    public MainListAdapter(ArrayList<StorageLocation> topFolders) {
        setHasStableIds(true);
        this.topFolders = topFolders;
    }

    @Override
    public TopFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main, parent, false);
        return new TopFolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopFolderViewHolder holder, int position) {
        holder.folder = topFolders.get(position);
        // remove the reference from all other folders, which won't do anything
        // if they don't currently have a reference
        for (StorageLocation folder : topFolders) {
            // Only links to this same holder are cleared, and other locations keep their own
            // holders.
            if (folder != holder.folder && folder.getListener() == holder) {
                folder.setListener(null);
            }
        }
        // The listener is attached only after folder is set, because updateViews reads folder
        // whenever the location triggers it.
        holder.folder.setListener(holder);
        holder.updateViews();
    }

    @Override
    public int getItemCount() {
        return topFolders.size();
    }

    /**
     * Refreshes the views of the specified folder.
     * @param folder the folder that changed
     */
    public void updateFolder(StorageLocation folder) {
        // A location with an attached holder is redrawn directly, without a rebind. A null folder,
        // or one without a holder, goes to notifyFolderChanged, where a null or unlisted folder
        // matches no position and nothing happens.
        if (folder != null && folder.getListener() != null) {
            folder.getListener().updateViews();
        } else {
            notifyFolderChanged(folder);
        }
    }

    /**
     * Notifies the adapter that the specified folder changed.
     * @param folder the folder that changed
     */
    public void notifyFolderChanged(StorageLocation folder) {
        final int position = topFolders.indexOf(folder);
        if (position > -1) {
            // Even with a holder attached, its views are refreshed at once and the item is still
            // marked changed, so RecyclerView rebinds it.
            if (folder.getListener() != null) {
                folder.getListener().updateViews();
            }
            notifyItemChanged(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the unique key's hash, so they depend on the location and not on its
        // position in the list.
        return topFolders.get(position).getUniqueKey().hashCode();
    }

    /**
     * Sorts the location list.
     * @param order the sort mode
     * @param notify whether to refresh all items even if the order did not change
     */
    public void sortFolders(int order, boolean notify) {
        // The order argument does not affect the comparison, which is always compareLocations.
        // order only decides whether item 0 is refreshed, and whether that happens before or after
        // sorting.
        if (order == 1 && topFolders.size() > 1) {
            notifyItemChanged(0);
        }
        // The comparator can only capture a final local, so the flag it sets lives inside this
        // object.
        final AtomicBoolean orderChanged = new AtomicBoolean(false);
        Collections.sort(topFolders, new Comparator<StorageLocation>() {
            @Override
            public int compare(StorageLocation o1, StorageLocation o2) {
                return compareFolders(o1, o2);
            }

            public int compareFolders(StorageLocation o1, StorageLocation o2) {
                // Positions are read from the list as it stands during the sort, and a result that
                // would put the pair the other way round from those positions marks the order as
                // changed. Example: o1 at 0, o2 at 1 and a positive result means o1 belongs after
                // o2, so the flag is set. A result of 0 never sets it.
                final int position1 = topFolders.indexOf(o1);
                final int position2 = topFolders.indexOf(o2);
                final int result = StorageLocation.compareLocations(o1, o2);
                if ((position2 > position1 && result > 0) || (position1 > position2 && result < 0)) {
                    orderChanged.set(true);
                }
                return result;
            }
        });

        // With one item the sort makes no comparisons and orderChanged stays false, so this is the
        // only refresh such a list gets unless notify is true.
        if (order != 1 && topFolders.size() == 1) {
            notifyItemChanged(0);
        }

        // refresh everything if the order changed or a refresh was requested
        if (orderChanged.get() || notify) {
            notifyDataSetChanged();
        }
    }

    public class TopFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView totalSizeView;
        final TextView pathView;
        private final TextView nameView;
        private final TextView usedSizeView;
        private final TextView availableSizeView;
        /**
         * The layout holds two charts, and updateViews shows exactly one of them depending on how
         * many locations are listed.
         */
        private final ViewSimplePieChart piechart;
        private final ViewSimplePieChart piechartOnly;
        private final View extraLayout;
        private final TextView scannedSizeView;
        private final TextView overheadSizeView;
        private final TextView appsSizeView;
        private final TextView otherSizeView;
        private final ProgressBar scanningProgress;
        private final View scanNowButton;
        private final View fullButton;
        /**
         * The location currently bound. It is set in onBindViewHolder and read by onClick and
         * updateViews.
         */
        private StorageLocation folder;

        TopFolderViewHolder(View itemView) {
            super(itemView);
            totalSizeView = itemView.findViewById(R.id.topfolder_size_total);
            pathView = itemView.findViewById(R.id.topfolder_path);
            nameView = itemView.findViewById(R.id.topfolder_name);
            usedSizeView = itemView.findViewById(R.id.topfolder_size_used);
            availableSizeView = itemView.findViewById(R.id.topfolder_size_available);
            piechart = itemView.findViewById(R.id.topfolder_piechart);
            // Both charts, the scan button and the full button share this holder as their click
            // listener, and onClick tells them apart by view id.
            piechart.setOnClickListener(this);
            piechart.setFocusable(false);
            piechartOnly = itemView.findViewById(R.id.topfolder_piechart_only);
            piechartOnly.setOnClickListener(this);
            piechartOnly.setFocusable(false);
            extraLayout = itemView.findViewById(R.id.topfolder_extralayout);
            scannedSizeView = itemView.findViewById(R.id.topfolder_size_scanned);
            overheadSizeView = itemView.findViewById(R.id.topfolder_size_overhead);
            appsSizeView = itemView.findViewById(R.id.topfolder_size_apps);
            otherSizeView = itemView.findViewById(R.id.topfolder_size_other);
            scanningProgress = itemView.findViewById(R.id.topfolder_scanning);
            scanNowButton = itemView.findViewById(R.id.topfolder_scan_now);
            scanNowButton.setOnClickListener(this);
            scanNowButton.setFocusable(false);
            fullButton = itemView.findViewById(R.id.topfolder_full);
            fullButton.setOnClickListener(this);
        }

        @Override
        public String toString() {
            // Adds the displayed path text to the default description.
            return super.toString() + " '" + pathView.getText() + "'";
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Both charts lead to the same selection, so the card acts the same whichever
                // chart is visible.
                case R.id.topfolder_piechart:
                case R.id.topfolder_piechart_only:
                    ActivityMain.findActivity(view).getController().selectFolder(folder);
                    break;
                case R.id.topfolder_scan_now:
                    ActivityMain.findActivity(view).getController().scanFolder(folder);
                    break;
                case R.id.topfolder_full:
                    ActivityMain.findActivity(view).getController().showFullScan(folder);
                    break;
                default:
                    // nothing
            }
        }

        /**
         * Updates all of the views associated with this view holder.
         */
        private void updateViews() {
            AppUtils.showSizeText(totalSizeView, R.string.topfolder_size_total, folder
                    .getTotalBytes(), -2L);
            AppUtils.showSizeText(usedSizeView, R.string.topfolder_size_used, folder
                    .getUsedBytes(), folder.getTotalBytes());
            AppUtils.showSizeText(availableSizeView, R.string.topfolder_size_available, folder
                    .getFreeBytes(), folder.getTotalBytes());

            // These layout params are edited in place below. The height matches the parent with
            // the large chart and wraps content with the small one.
            ViewGroup.LayoutParams layoutParams = fullButton.getLayoutParams();

            // use the large pie chart if there is only one media
            ViewSimplePieChart chart;
            // getItemCount reads the current list size, so a holder switches chart only when it is
            // rebound or refreshed after the size changes.
            if (getItemCount() == 1) {
                chart = piechartOnly;
                piechartOnly.setVisibility(View.VISIBLE);
                piechart.setVisibility(View.GONE);
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                chart = piechart;
                piechartOnly.setVisibility(View.GONE);
                piechart.setVisibility(View.VISIBLE);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }


            // Each state sets the chart and chooses which of the detail rows, progress bar and
            // scan button are shown.
            switch (folder.getState()) {
                case 0:
                    // Zero others over a total of 1 gives a zero sweep, so only the free-space
                    // circle is drawn.
                    chart.setValues(0, 1);
                    extraLayout.setVisibility(View.GONE);
                    scanningProgress.setVisibility(View.GONE);
                    scanNowButton.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // The two-argument form draws used bytes as a single slice of the total.
                    chart.setValues(folder.getUsedBytes(), folder.getTotalBytes());
                    extraLayout.setVisibility(View.GONE);
                    scanningProgress.setVisibility(View.GONE);
                    scanNowButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // Arguments map by position: scanned bytes fill the used slice, and scanned
                    // overhead the overhead slice within it. Used bytes fill the others slice, and
                    // reserved bytes the apps slice.
                    chart.setValues(folder.getScannedBytes(), folder.getScannedOverhead(), folder
                            .getUsedBytes(), folder.getReservedBytes(), folder.getTotalBytes());
                    extraLayout.setVisibility(View.GONE);
                    // While a card is in this state the progress bar replaces the scan button, so
                    // no scan can be started from this card.
                    scanningProgress.setVisibility(View.VISIBLE);
                    scanNowButton.setVisibility(View.GONE);
                    break;
                case 3:
                    chart.setValues(folder.getScannedBytes(), folder.getScannedOverhead(), folder
                            .getUsedBytes(), folder.getReservedBytes(), folder.getTotalBytes());
                    AppUtils.showSizeText(scannedSizeView, R.string.topfolder_size_measured, folder
                            .getScannedBytes(), folder.getTotalBytes());
                    AppUtils.showSizeText(overheadSizeView, R.string.topfolder_size_overhead, folder
                            .getScannedOverhead(), folder.getTotalBytes());
                    AppUtils.showSizeText(appsSizeView, R.string.topfolder_size_apps, folder
                            .getReservedBytes(), folder.getTotalBytes());
                    // The apps row is hidden when reserved bytes are zero or negative.
                    appsSizeView.setVisibility(folder.getReservedBytes() > 0 ? View.VISIBLE : View.GONE);
                    AppUtils.showSizeText(otherSizeView, R.string.topfolder_size_other, folder
                            .getUnaccountedBytes(), folder.getTotalBytes());
                    scanningProgress.setVisibility(View.GONE);
                    scanNowButton.setVisibility(View.VISIBLE);
                    // States 0 to 2 hide the detail rows and other values leave them unchanged, so
                    // only state 3 makes them visible.
                    extraLayout.setVisibility(View.VISIBLE);
                default:
                    break;
            }

            // Name and path are set for every state, including values the switch does not handle.
            nameView.setText(folder.getLabel());
            pathView.setText(folder.getPathOrLabel());
        }
    }
}
