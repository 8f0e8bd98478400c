package com.oblalix.storageanalyzer;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Simple easy-to-use pie chart for drawing a basic breakdown of space usage.
 * This just draws a static example usage.
 */
public class ViewSimplePieChartKey extends ViewSimplePieChart {

    public ViewSimplePieChartKey(Context context) {
        this(context, null);
    }

    public ViewSimplePieChartKey(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewSimplePieChartKey(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The total is 360, so each value reads directly as degrees. Used covers 270, the overhead
        // wedge of 45 ends at 270, others covers 315, and there are no apps.
        setValues(270, 45, 315, 0, 360);
    }
}
