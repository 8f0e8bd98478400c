/*
 * Divides space between the pie chart and the layout_folder_info panel by setting that child's
 * layout params before the standard LinearLayout measure. Horizontally the panel takes the width
 * left beside a square as tall as the view; vertically a ScrollView panel is shrunk so that
 * minimum_pie_width of height stays free.
 */
package com.oblalix.storageanalyzer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PieChartParentLayout extends LinearLayout {

	public PieChartParentLayout(Context context) {
		super(context);
	}

	public PieChartParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PieChartParentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (this.getOrientation() == LinearLayout.HORIZONTAL) {
			float minimumWidth = this.getResources().getDimension(R.dimen.minimum_info_width);

			// Width minus height is the room left beside a square pie; e.g. 800 by 480 gives 320,
			// then raised to minimum_info_width if that is larger.
			int width = MeasureSpec.getSize(widthMeasureSpec) - MeasureSpec.getSize(heightMeasureSpec);
			width = (int) Math.max(width, minimumWidth);
			this.findViewById(R.id.layout_folder_info).getLayoutParams().width = width;
		} else {
			View child = this.findViewById(R.id.layout_folder_info);
			if (child instanceof ScrollView) {
				this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
				float minimumHeight = this.getResources().getDimension(R.dimen.minimum_pie_width);
				// E.g. height 1000 with a panel measuring 700 and a minimum of 400 leaves only
				// 300, so the panel height becomes 600.
				if (MeasureSpec.getSize(heightMeasureSpec) - child.getMeasuredHeight() < minimumHeight) {
					child.getLayoutParams().height = (int) (MeasureSpec.getSize(heightMeasureSpec) - minimumHeight);
				}
			}
		}
		// Runs last so LinearLayout measures with the adjusted params.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
