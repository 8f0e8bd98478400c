package com.oblalix.storageanalyzer.folderviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.oblalix.storageanalyzer.R;

/**
 * A view with 3-4 nested bars representing other storage, used storage, the current folder,
 * and optionally the selected items.
 */
public class ViewBarChart extends View {

    // the amount of storage used by the current folder (between 0.0 and 1.0)
    private double folderFraction = 0.0;
    // the exact percentage to show the gradient stops at for the current folder
    private double gradientMidStop = 0.0;
    // the amount of used storage (between 0.0 and 1.0)
    private double usedFraction = 0.0;
    // the used plus selected storage as a fraction of the total
    private double totalFraction = 0.0;
    // whether any other storage is selected
    private boolean hasExtra = false;
    // the amount of other storage (between 0.0 and 1.0)
    private double otherFraction = 0.0;
    // the total storage on the disk
    private long totalBytes = 0;
    // the selected fraction (0.0 for none)
    private double selectedFraction = 0.0;
    // whether it's more than one selected (true) or just one (false)
    private boolean multipleSelected = false;

    private final Rect bounds = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Field initialisers run after the View super constructor, so getContext() is already
     * available here.
     */
    private final int[] gradientColors = new int[]{
            ContextCompat.getColor(getContext(), R.color.current_folder_start),
            ContextCompat.getColor(getContext(), R.color.current_folder_middle),
            ContextCompat.getColor(getContext(), R.color.current_folder_finish)
    };
    /**
     * Built while gradientMidStop is still 0. setSizes later overwrites entry 1 in place, and
     * every onDraw builds its gradient from this array.
     */
    private final float[] gradientStops = new float[]{
            0.0f, (float) gradientMidStop, 1.0f
    };

    public ViewBarChart(Context context) {
        this(context, null);
    }

    public ViewBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint({"DrawAllocation"})
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(bounds);

        // Show some sample numbers in edit mode
        if (isInEditMode()) {
            // Sample fractions so the layout editor shows all four bars.
            folderFraction = 0.2;
            usedFraction = 0.4;
            otherFraction = 0.8;
            selectedFraction = 0.1;
        }

        int width = bounds.width();
        int height = bounds.height();

        // Other storage
        bounds.inset((int) (width * 0.05f), 0);
        // Bars grow up from the bottom. Example: height 100 and otherFraction 0.8 give top 20.
        bounds.top = (int) (height * (1.0 - otherFraction));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.small_other));
        int radius = getResources().getDimensionPixelOffset(R.dimen.bar_graph_radius);
        drawBar(bounds, canvas, radius, paint);

        // Used storage
        bounds.inset((int) (width * 0.05f), 0);
        bounds.top = (int) (height * (1.0 - usedFraction));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.small_actual_used));
        drawBar(bounds, canvas, radius, paint);

        // Main folder
        bounds.inset((int) (width * 0.05f), 0);
        bounds.top = (int) (height * (1.0 - folderFraction));
        LinearGradient selectBarGradient = new LinearGradient(
                0, bounds.top, 0, bounds.bottom, // dimensions
                gradientColors, gradientStops, // colors+values
                Shader.TileMode.CLAMP); // tiling type
        paint.setShader(selectBarGradient);
        // While the shader is set it supplies the fill colour. It is cleared afterwards so the
        // selection bar draws in a plain colour.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.current_folder_start));
        drawBar(bounds, canvas, radius, paint);
        paint.setShader(null);

        // Additional selected items
        if (selectedFraction > 0.0) {
            bounds.inset((int) (width * 0.05f), 0);
            // Measured against the whole disk, like the other bars, and drawn innermost.
            bounds.top = (int) (height * (1.0 - selectedFraction));
            if (multipleSelected) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.selected_multi));
            } else {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.selected_single));
            }
            drawBar(bounds, canvas, radius, paint);
        }
    }

    // Draws a bar with rounded top corners and square bottom corners.
    private void drawBar(Rect bounds, Canvas canvas, int radius, Paint paint) {
        // Top corners are quarter arcs of the given radius; the bottom corners are square.
        Path path = new Path();
        path.moveTo(bounds.left, bounds.bottom);
        path.lineTo(bounds.left, bounds.top + radius);
        path.arcTo(new RectF(bounds.left, bounds.top,
                        bounds.left + (radius * 2), bounds.top + (radius * 2)),
                180.0f, 90.0f, false);
        path.lineTo(bounds.right - radius, bounds.top);
        path.arcTo(new RectF(bounds.right - (radius * 2), bounds.top,
                        bounds.right, bounds.top + (radius * 2)),
                270.0f, 90.0f, false);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.left, bounds.bottom);
        canvas.drawPath(path, paint);
    }

    /**
     * Sets the amount of extra storage used by other selected folders.
     *
     * @param bytes              the amount of storage used.
     * @param multipleSelections true if more than one folder is selected, false otherwise.
     */
    public void setSelection(long bytes, boolean multipleSelections) {
        // Until setSizes supplies a positive total, the previous fraction is kept. Example: 5 GB
        // selected of 50 GB gives 0.1.
        if (totalBytes > 0)
            selectedFraction = (double) bytes / totalBytes;
        multipleSelected = multipleSelections;
        invalidate();
    }

    /**
     * Sets the amount of current, used, other, total and selected storage on the disk.
     *
     * @param currentSize the amount of space used by the current folder.
     * @param gradientMid the mid point (from 0 to 1) of the gradient to be used to show
     *                    the current size
     * @param usedSize    the amount of space used by files inside the list.
     * @param cacheSize   the amount of other space shown behind the used space.
     * @param totalSize   the total space on the disk being represented.
     * @param selectSize  the total space used by other selected folders.
     */
    public void setSizes(long currentSize, float gradientMid, long usedSize, long cacheSize, long totalSize, long selectSize) {
        totalBytes = totalSize;

        if (totalBytes > 0) {
            // Example: 10 bytes of a 100-byte total gives 0.1.
            folderFraction = currentSize / (double) totalBytes;
            usedFraction = usedSize / (double) totalBytes;
            otherFraction = cacheSize / (double) totalBytes;
            gradientMidStop = gradientMid;

            long totalFolder = usedSize + selectSize;
            totalFraction = totalFolder / (double) totalBytes;
        } else {
            // A zero or negative total collapses every bar to zero height.
            folderFraction = 0;
            usedFraction = 0;
            otherFraction = 0;
            gradientMidStop = 0;
            totalFraction = 0;
            selectedFraction = 0;
        }

        hasExtra = selectSize > 0;
        // Takes effect when the next onDraw builds its gradient.
        gradientStops[1] = (float) gradientMidStop;
        invalidate();
    }
}
