/*
 * Draws a small fixed-size pie: a full circle in the free color, then wedge slices painted in
 * array order so later slices cover earlier ones. The two setters replace the slice arrays and
 * request a redraw; until one is called only the free circle appears.
 */
package com.oblalix.storageanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SimplePieChart extends View {

	private final Paint slicePaint;
	private final Rect boundsRect;
	private final RectF arcRect;

	/**
	 * Parallel arrays indexed by slice: start and sweep in degrees clockwise from the top of the
	 * circle, and the fill color.
	 */
	private float[] sweepStarts;
	private float[] sweepAngles;
	private int[] sliceColors;

	public SimplePieChart(Context context) {
		this(context, null);
	}

	public SimplePieChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimplePieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.boundsRect = new Rect();
		this.arcRect = new RectF();
	}

	private void drawSlice(Canvas canvas, int i) {
		this.slicePaint.setColor(this.sliceColors[i]);
		// Canvas arcs start at three o'clock, so subtracting 90 moves angle 0 to twelve o'clock;
		// useCenter true fills a wedge rather than a ring segment.
		canvas.drawArc(this.arcRect, this.sweepStarts[i] - 90, this.sweepAngles[i], true, this.slicePaint);
	}

	public void setSingleSegment(long used, long total) {
		this.sweepStarts = new float[1];
		this.sweepAngles = new float[1];
		this.sliceColors = new int[1];

		this.sweepStarts[0] = 0;
		// Expects total above zero; used 1 of total 4 gives a 90 degree slice.
		this.sweepAngles[0] = ((float) used) / total * 360;
		this.sliceColors[0] = this.getResources().getColor(R.color.small_other);

		this.invalidate();
	}

	public void setUsageSegments(long used, long overhead, long other, long total) {
		this.sweepStarts = new float[3];
		this.sweepAngles = new float[3];
		this.sliceColors = new int[3];

		// draw other first
		this.sweepStarts[0] = 0;
		this.sweepAngles[0] = ((float) other) / total * 360;
		this.sliceColors[0] = this.getResources().getColor(R.color.small_other);

		// draw used
		this.sweepStarts[1] = 0;
		this.sweepAngles[1] = ((float) used) / total * 360;
		this.sliceColors[1] = this.getResources().getColor(R.color.small_actual_used);

		// draw overhead
		this.sweepStarts[2] = ((float) (used - overhead)) / total * 360;
		// Overhead ends where used ends, marking the last part of the used wedge; e.g. used 50,
		// overhead 10, other 75, total 100 gives other 0-270, used 0-180 and overhead 144-180
		// degrees.
		this.sweepAngles[2] = ((float) overhead) / total * 360;
		this.sliceColors[2] = this.getResources().getColor(R.color.small_overhead);

		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int sizePx = (int) this.getResources().getDimension(R.dimen.small_pie_chart);

		// Size comes from the small_pie_chart dimension rather than the view's measured size,
		// anchored at the top left.
		this.boundsRect.set(0, 0, sizePx, sizePx);

		if (this.boundsRect.width() > this.boundsRect.height()) {
			this.boundsRect.right = this.boundsRect.bottom;
		} else if (this.boundsRect.height() > this.boundsRect.width()) {
			this.boundsRect.bottom = this.boundsRect.right;
		}

		this.arcRect.set(this.boundsRect);

		this.slicePaint.setColor(this.getContext().getResources().getColor(R.color.small_free));
		// Radius is centerX, which equals half the side because the rect starts at x 0.
		canvas.drawCircle(this.arcRect.centerX(), this.arcRect.centerY(), this.arcRect.centerX(), this.slicePaint);

		this.slicePaint.setStyle(Paint.Style.FILL);

		if (this.sweepStarts != null) {
			for (int i = 0; i < this.sweepStarts.length; i++) {
				this.drawSlice(canvas, i);
			}
		}
	}

}
