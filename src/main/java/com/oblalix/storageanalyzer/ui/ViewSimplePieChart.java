/*
 * Draws a pie chart as a background circle with filled wedges on top, taken from parallel angle
 * and colour arrays. Three setters each replace these arrays for a different breakdown: used of
 * total, storage categories, or one app's code, data and cache. lastValues caches the last inputs
 * so that a repeat call with the same numbers neither rebuilds the arrays nor invalidates.
 * onSizeChanged sets the square, inset ovalBounds that both drawing and the oval outline use.
 */
package com.oblalix.storageanalyzer.ui;

import B.a_2;

import apps.AppInfo;

import diagnostics.DebugTags;

import logging.Logger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.oblalix.storageanalyzer.R;

public class ViewSimplePieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These three arrays always have the same length, one entry per slice, and are drawn in index
     * order, so later slices paint over earlier ones.
     */
    private float[] startAngles;
    private float[] sweepAngles;
    private int[] sliceColors;
    private boolean dirty = false;
    /**
     * Slots 0 to 4 hold the last inputs; each setter writes its own slots, so a change from one
     * chart kind to another usually fails the match and rebuilds.
     */
    private final long[] lastValues = new long[5];

    private final Rect bounds = new Rect();
    private final RectF ovalBounds = new RectF();

    public ViewSimplePieChart(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewSimplePieChart(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(final View view, final Outline outline) {
                outline.setOval((int)ovalBounds.left, (int)ovalBounds.top, (int)ovalBounds.right, (int)ovalBounds.bottom);
            }
        });
    }

    /**
     * Sweeps of zero or less are skipped. Android arcs run clockwise, so after the shift a slice
     * starting at 0 begins at the top; for example, start 90 with sweep 45 draws from three
     * o'clock to half past four.
     */
    private void drawSlice(final Canvas canvas, final int index) {
        paint.setColor(sliceColors[index]);
        float sweep = sweepAngles[index];
        if (sweep > 0.0f) {
            canvas.drawArc(ovalBounds, startAngles[index] - 90.0f /* since it starts at three o-clock */, sweep, true, paint);
        }
    }

    /**
     * A zero total becomes used 0 of 1, which avoids dividing by zero and gives a zero sweep that
     * drawSlice skips. For example, used 25 of total 100 gives a 90 degree slice.
     */
    public void setUsedTotal(long used, long total) {
        if (total == 0) {
            total = 1;
            used = 0;
        }

        // Slots 0 to 2 are compared with zero because this setter stores zero there, so after a
        // breakdown with nonzero sizes this always rebuilds.
        if (dirty || lastValues[0] != 0 || lastValues[1] != 0 || lastValues[2] != 0 || lastValues[3] != used || lastValues[4] != total) {
            this.startAngles = new float[1];
            this.sweepAngles = new float[1];
            this.sliceColors = new int[1];

            this.startAngles[0] = 0.0f;
            this.sweepAngles[0] = ((float)used / (float)total) * (360.0f);
            this.sliceColors[0] = a_2.c(getContext(), R.color.usedColour);
            Logger.log(DebugTags.DRAWING, "Invalidate from first call to setValues");
            invalidate();
            lastValues[0] = 0;
            lastValues[1] = 0;
            lastValues[2] = 0;
            lastValues[3] = used;
            lastValues[4] = total;
        }
    }

    public void setBreakdown(final long documentSize, final long fileSize, final long mediaSize, final long appSize, final long total) {
        if (dirty || lastValues[0] != documentSize || lastValues[1] != fileSize || lastValues[2] != mediaSize || lastValues[3] != appSize || lastValues[4] != total) {
            this.startAngles = new float[4];
            this.sweepAngles = new float[4];
            this.sliceColors = new int[4];

            // The app slice is drawn first and the rest overlap it. For example, with total 100,
            // app 90, document 40, file 10 and media 20: app covers 0 to 324, document 0 to 144,
            // file 108 to 144 over document's tail, and media 144 to 216, leaving app visible from
            // 216 to 324.
            this.startAngles[0] = 0.0f;
            this.sweepAngles[0] = ((float)appSize / (float)total) * (360.0f);
            this.sliceColors[0] = a_2.c(getContext(), R.color.usedColour);

            this.startAngles[1] = 0.0f;
            this.sweepAngles[1] = ((float)documentSize / (float)total) * (360.0f);
            this.sliceColors[1] = a_2.c(getContext(), R.color.documentColour);

            // File starts at documentSize minus fileSize, so it ends exactly where the document
            // slice ends.
            this.startAngles[2] = ((float)(documentSize - fileSize) / (float)total) * (360.0f);
            this.sweepAngles[2] = ((float)fileSize / (float)total) * (360.0f);
            this.sliceColors[2] = a_2.c(getContext(), R.color.fileColour);

            this.startAngles[3] = ((float)documentSize / (float)total) * (360.0f);
            this.sweepAngles[3] = ((float)mediaSize / (float)total) * (360.0f);
            this.sliceColors[3] = a_2.c(getContext(), R.color.mediaColour);

            Logger.log(DebugTags.DRAWING, "Invalidate from second call to setValues");
            invalidate();
            lastValues[0] = documentSize;
            lastValues[1] = fileSize;
            lastValues[2] = mediaSize;
            lastValues[3] = appSize;
            lastValues[4] = total;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Until a setter has run, startAngles is null and only the background circle is drawn.
        super.onDraw(canvas);

        paint.setColor(a_2.c(getContext(), R.color.backgroundSliceColour));
        canvas.drawCircle(ovalBounds.centerX(), ovalBounds.centerY(), ovalBounds.width() / 2.0f, paint);
        paint.setStyle(Paint.Style.FILL);

        if (startAngles != null) {
            for (int i = 0; i < startAngles.length; i++) {
                drawSlice(canvas, i);
            }
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both sides are cut to the shorter one, anchored top left: w 300 and h 200 give a 200 by
        // 200 square.
        bounds.set(0, 0, w, h);

        // force views a square shape
        if (bounds.width() > bounds.height()) {
            bounds.right = bounds.bottom;
        } else if (bounds.height() > bounds.width()) {
            bounds.bottom = bounds.right;
        }
        ovalBounds.set(bounds);

        // inset by border width and padding
        final int p = getResources().getDimensionPixelOffset(R.dimen.imageListItemBorderSize);
        ovalBounds.inset(p, p);
    }

    /**
     * Slices run one after another from the top: code 50, data 30 and cache 20 out of a total of
     * 100 give 0 to 180, 180 to 288 and 288 to 360 degrees. Only slots 0 to 2 of lastValues are
     * written here.
     */
    public void setAppValues(final AppInfo appInfo) {
        if (!dirty || lastValues[0] != appInfo.getCodeSize() || lastValues[1] != appInfo.getDataSize() || lastValues[2] != appInfo.getCacheSize()) {
            this.startAngles = new float[3];
            this.sweepAngles = new float[3];
            this.sliceColors = new int[3];

            this.startAngles[0] = 0.0f;
            this.sweepAngles[0] = ((float)appInfo.getCodeSize() * (360.0f)) / (float)appInfo.getTotalSize();
            this.sliceColors[0] = a_2.c(getContext(), R.color.appSizeCodeColour);

            this.startAngles[1] = this.sweepAngles[0];
            this.sweepAngles[1] = ((float)appInfo.getDataSize() * (360.0f)) / (float)appInfo.getTotalSize();
            this.sliceColors[1] = a_2.c(getContext(), R.color.appSizeDataColour);

            this.startAngles[2] = this.startAngles[1] + this.sweepAngles[1];
            this.sweepAngles[2] = ((float)appInfo.getCacheSize() * (360.0f)) / (float)appInfo.getTotalSize();
            this.sliceColors[2] = a_2.c(getContext(), R.color.appSizeCacheColour);

            Logger.log(DebugTags.DRAWING, "Invalidate");
            invalidate();
            lastValues[0] = appInfo.getCodeSize();
            lastValues[1] = appInfo.getDataSize();
            lastValues[2] = appInfo.getCacheSize();
        }
    }
}
