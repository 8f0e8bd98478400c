/*
 * Draws a vertical stack of bottom-aligned bars, each narrower than the last: other usage, used
 * space, the current folder with a vertical gradient, and an optional selection. Heights are
 * ratios of the total size. setValues stores them along with the total, and setSelection must
 * follow it because it divides by that stored total.
 */
package com.oblalix.storageanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ViewBarChart extends View {

	/**
	 * All ratios are fractions of totalSize, measured up from the bottom edge.
	 */
	private double folderRatio = 0;
	private double gradientStop = 0;
	private double usedRatio = 0;
	private double otherRatio = 0;
	private double selectedRatio = 0;

	private long totalSize = 0;
	private boolean multiSelect = false;

	private final Rect clipRect;
	private final Paint barPaint;

	public ViewBarChart(Context context) {
		super(context);

		this.clipRect = new Rect();
		this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public ViewBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.clipRect = new Rect();
		this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public ViewBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.clipRect = new Rect();
		this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setValues(long folderSize, float gradientStop, long usedSize, long otherSize, long totalSize) {
		this.totalSize = totalSize;

		// A zero or negative total zeroes every ratio instead of dividing by it.
		if (totalSize > 0) {
			this.folderRatio = (double) folderSize / totalSize;
			this.usedRatio = (double) usedSize / totalSize;
			this.otherRatio = (double) otherSize / totalSize;
			this.gradientStop = gradientStop;
		} else {
			this.folderRatio = 0;
			this.usedRatio = 0;
			this.otherRatio = 0;
			this.gradientStop = 0;
		}

		this.invalidate();
	}

	/**
	 * When the stored total is zero or less, the previous selectedRatio is kept and only the
	 * multiSelect flag changes.
	 */
	public void setSelection(long selectedSize, boolean multiSelect) {

		if (this.totalSize > 0) {
			this.selectedRatio = (double) selectedSize / this.totalSize;
		}
		this.multiSelect = multiSelect;

		this.invalidate();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.getClipBounds(this.clipRect);

		// The editor preview overwrites the stored ratios with sample values.
		if (this.isInEditMode()) {
			// set dummy values for the layout editor preview
			this.folderRatio = 0.2;
			this.usedRatio = 0.4;
			this.otherRatio = 0.8;
			this.selectedRatio = 0.1;
		}

		// Each bar top is (1 - ratio) * height measured from y 0; e.g. height 200 and otherRatio
		// 0.8 give top 40, so the bar fills the lower 160 pixels.
		int width = this.clipRect.width();
		int height = this.clipRect.height();

		// draw other (background)
		this.clipRect.top = (int) ((1 - this.otherRatio) * height);
		this.barPaint.setColor(this.getResources().getColor(R.color.small_other));
		canvas.drawRect(this.clipRect, this.barPaint);

		// draw used
		this.clipRect.inset((int) (width * 0.1f), 0);
		// Each inset trims 10% of the full width from both sides, so width 100 gives other 0-100,
		// used 10-90, folder 20-80 and selection 30-70.
		this.clipRect.top = (int) ((1 - this.usedRatio) * height);
		this.barPaint.setColor(this.getResources().getColor(R.color.small_actual_used));
		canvas.drawRect(this.clipRect, this.barPaint);

		// draw folder
		this.clipRect.inset((int) (width * 0.1f), 0);
		this.clipRect.top = (int) ((1 - this.folderRatio) * height);
		// The gradient runs from the folder bar's top to its bottom with the middle color at
		// gradientStop, which is expected between 0 and 1; the shader, not the color, supplies the
		// fill.
		this.barPaint.setShader(new LinearGradient(0, this.clipRect.top, 0, this.clipRect.bottom, new int[] {
				this.getResources().getColor(R.color.current_folder_start),
				this.getResources().getColor(R.color.current_folder_middle),
				this.getResources().getColor(R.color.current_folder_finish) }, new float[] { 0,
				(float) this.gradientStop, 1 }, Shader.TileMode.CLAMP));
		this.barPaint.setColor(this.getResources().getColor(R.color.current_folder_start));
		canvas.drawRect(this.clipRect, this.barPaint);

		// Cleared so the selection bar and the first bars of the next draw use plain colors.
		this.barPaint.setShader(null);

		// draw selected
		if (this.selectedRatio > 0) {
			this.clipRect.inset((int) (width * 0.1f), 0);
			this.clipRect.top = (int) ((1 - this.selectedRatio) * height);
			if (this.multiSelect) {
				this.barPaint.setColor(this.getResources().getColor(R.color.selected_multi));
			} else {
				this.barPaint.setColor(this.getResources().getColor(R.color.selected_single));
			}
			canvas.drawRect(this.clipRect, this.barPaint);
		}
	}
}
