/*
 * Draws a square pie of storage use: a free-space circle with up to four filled slices on top,
 * starting at twelve o'clock and running clockwise. The setValues overloads turn byte counts into
 * start angles, sweeps and colors, and keep their inputs so that an unchanged call does nothing.
 * onDraw then paints the circle and each slice in array order, so later slices cover earlier ones.
 */
package com.oblalix.storageanalyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.oblalix.storageanalyzer.util.DebugLog;

/**
 * Simple easy-to-use pie chart for drawing a basic breakdown of space usage.
 */
public class ViewSimplePieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These are the last inputs, indexed 0 used, 1 overhead, 2 others, 3 total, 4 apps. setValues
     * compares against them to skip recomputing and redrawing when nothing changed.
     */
    private final long[] values = new long[5];
    private final Rect bounds = new Rect();
    private final RectF arcBounds = new RectF();
    /**
     * These arrays stay null until a setValues call sees a change, and until then onDraw shows
     * only the free circle. Example: values starts at zero, so setValues(0, 0) on a new view
     * changes nothing.
     */
    private float[] sliceStarts;
    private float[] sliceSweeps;
    private int[] sliceColors;

    public ViewSimplePieChart(Context context) {
        this(context, null);
    }

    public ViewSimplePieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewSimplePieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setValues(long used, long overhead, long others, long apps, long total) {
        if (values[0] != used || values[1] != overhead || values[2] != others || values[3] != total || values[4] != apps) {
            // Example with used 270, overhead 45, others 315, apps 0 and total 360: others covers
            // 0 to 315 and used covers 0 to 270. Overhead is painted over 225 to 270, and apps
            // starts at 270 with zero sweep, so it is skipped. The arc from 315 to 360 stays free.
            sliceStarts = new float[4];
            sliceSweeps = new float[4];
            sliceColors = new int[4];
            sliceStarts[0] = 0;
            sliceSweeps[0] = others / (float) total * 360;
            sliceColors[0] = ContextCompat.getColor(getContext(), R.color.small_other);
            sliceStarts[1] = 0;
            sliceSweeps[1] = used / (float) total * 360;
            sliceColors[1] = ContextCompat.getColor(getContext(), R.color.small_actual_used);
            sliceStarts[2] = (used - overhead) / (float) total * 360;
            sliceSweeps[2] = overhead / (float) total * 360;
            sliceColors[2] = ContextCompat.getColor(getContext(), R.color.small_overhead);
            // Overhead ends at used, so the apps slice starts right after the used slice.
            sliceStarts[3] = sliceStarts[2] + sliceSweeps[2];
            sliceSweeps[3] = apps / (float) total * 360;
            sliceColors[3] = ContextCompat.getColor(getContext(), R.color.small_apps);
            DebugLog.logDebug(DebugLog.displayTag, "Invalidate from second call to setValues");
            invalidate();

            // Inputs are stored after the slices are built, so the next call with the same numbers
            // returns early.
            values[0] = used;
            values[1] = overhead;
            values[2] = others;
            values[3] = total;
            values[4] = apps;
        }
    }

    public void setValues(long others, long total) {
        // This counts as unchanged only when the last call also had zero used, overhead and apps.
        // A switch from a five-argument call with any of those nonzero rebuilds the slices.
        if (values[0] != 0 || values[1] != 0 || values[2] != others || values[3] != total || values[4] != 0) {
            sliceStarts = new float[1];
            sliceSweeps = new float[1];
            sliceColors = new int[1];
            sliceStarts[0] = 0;
            sliceSweeps[0] = others / (float) total * 360;
            sliceColors[0] = ContextCompat.getColor(getContext(), R.color.small_other);
            DebugLog.logDebug(DebugLog.displayTag, "Invalidate from first call to setValues");
            invalidate();

            values[0] = 0;
            values[1] = 0;
            values[2] = others;
            values[3] = total;
            values[4] = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        // The area is a square as wide as the view, and the circle's radius is centerX, which is
        // half the width.
        bounds.set(0, 0, width, width);
        if (bounds.width() > bounds.height()) {
            bounds.right = bounds.bottom;
        } else if (bounds.height() > bounds.width()) {
            bounds.bottom = bounds.right;
        }
        arcBounds.set(bounds);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.small_free));
        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.centerX(), paint);
        paint.setStyle(Paint.Style.FILL);

        if (sliceStarts != null) {
            for (int i = 0; i < sliceStarts.length; i++) {
                drawSlice(canvas, i);
            }
        }
    }

    private void drawSlice(Canvas canvas, int index) {
        paint.setColor(sliceColors[index]);
        // Zero or negative sweeps are skipped, so empty categories draw nothing.
        if (sliceSweeps[index] > 0) {
            canvas.drawArc(arcBounds, sliceStarts[index] - 90, sliceSweeps[index], true, paint);
        }
    }
}
