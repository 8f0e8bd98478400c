package com.oblalix.storageanalyzer.folderviews;

/**
 * A run of consecutive selected items in a PieChart, from firstSlice to lastSlice. It must be
 * created after the chart's setData, because it reads which slices are merged into a wedge.
 */
class SelectionRange {

    // the slice that onDraw redraws for this range
    final int startIndex;
    final int firstSlice;
    final int lastSlice;
    // whether startIndex lies in a merged "additional folders" or "additional files" wedge
    final boolean collapsed;
    // whether an earlier range already covers that merged wedge, so it is drawn only once
    final boolean hidden;

    /**
     * setSelection clears chart.selections before adding its ranges in index order, so the list
     * holds exactly the earlier ranges of the same call. size, the summed size of the items, is
     * not needed for drawing.
     */
    SelectionRange(PieChart chart, int first, int last, long size) {
        startIndex = first;
        firstSlice = first;
        lastSlice = last;
        int wedge = chart.wedgeOf(first);
        collapsed = wedge != 0;
        boolean covered = false;
        if (collapsed) {
            for (SelectionRange earlier : chart.selections) {
                if (chart.wedgeOf(earlier.lastSlice) == wedge) covered = true;
            }
        }
        hidden = covered;
    }
}
