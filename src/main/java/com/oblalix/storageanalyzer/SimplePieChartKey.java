/*
 * Shows a fixed sample chart as a legend; with total 360 the values are degrees: other 0-315, used
 * 0-270 with overhead 225-270, free 315-360.
 */
package com.oblalix.storageanalyzer;

import android.content.Context;
import android.util.AttributeSet;

public class SimplePieChartKey extends SimplePieChart {
	public SimplePieChartKey(Context context) {
		this(context, null);
	}

	public SimplePieChartKey(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimplePieChartKey(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setUsageSegments(270, 45, 315, 360);
	}
}
