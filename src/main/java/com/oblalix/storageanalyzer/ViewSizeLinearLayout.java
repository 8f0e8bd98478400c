/*
 * Fits two side-by-side children in one row by shrinking the first when their combined natural
 * widths exceed the available width.
 */
package com.oblalix.storageanalyzer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ViewSizeLinearLayout extends LinearLayout {

	public ViewSizeLinearLayout(Context context) {
		super(context);
	}

	public ViewSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ViewSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// measure both children with the specs we've been given
		View child0 = this.getChildAt(0);
		// Expects at least two children, since getChildAt returns null past the end.
		this.measureChild(child0, widthMeasureSpec, heightMeasureSpec);
		View child1 = this.getChildAt(1);
		this.measureChild(child1, widthMeasureSpec, heightMeasureSpec);

		// if both children don't fit, shrink the first one to leave room for
		// the second.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

		if (child0.getMeasuredWidth() + child1.getMeasuredWidth() > maxWidth) {
			float minimumWidth = this.getResources().getDimension(R.dimen.minimum_size_width);
			// Leaves minimum_size_width for the second child; e.g. max 500 with children of 400
			// and 150 and a minimum of 120 gives the first child 380. The new width stays in its
			// layout params for later passes.
			child0.getLayoutParams().width = (int) (maxWidth - minimumWidth);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
