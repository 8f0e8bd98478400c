package com.oblalix.storageanalyzer.folderviews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.oblalix.storageanalyzer.R;

/**
 * A layout which represents the usage of a folder or file, and when selected the amount of
 * the parent folder/volume it occupies.
 */
public class ViewBarGraphLinearLayout extends LinearLayout {
    // the fraction of storage this file/folder occupies (between 0.0 and 1.0)
    private float fraction = 0.0f;
    // whether this is a folder (false) or a file (true)
    private boolean isFile = false;
    // whether it's "small apps" or "small cache"
    private boolean isSmallApps = false;

    // drawing bounds and paints
    private final Rect barBounds = new Rect();
    /**
     * The fill paint draws the size bar, and the background paint draws the item behind it.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect clipRect = new Rect();

    /**
     * 1 selects the multi-selection colour, 2 the single-selection colour, and anything else the
     * normal item background. Setting it does not redraw; the colour changes at the next draw.
     */
    private int selectMode = 0;

    public ViewBarGraphLinearLayout(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so this is needed for the bars to appear.
        setWillNotDraw(false);
    }

    public ViewBarGraphLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * This LinearLayout constructor exists only from API 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ViewBarGraphLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setSelectMode(int mode) {
        selectMode = mode;
    }

    /**
     * Sets the usage of the item - whether it's a folder or file,
     * and how much of the parent folder it occupies.
     *
     * @param isFile          whether it's a file (true) or folder (false)
     * @param isSmallApps     whether it's part of "small apps" or "small cache"
     * @param currentSize     the usage of the item in bytes.
     * @param maxCurrentSize  the usage of the parent folder in bytes.
     */
    public void setUsage(boolean isFile, boolean isSmallApps, long currentSize, long maxCurrentSize) {
        this.isFile = isFile;
        this.isSmallApps = isSmallApps;
        // Example: 250 of 1000 bytes gives 0.25. A zero or negative parent size gives 0, so no bar
        // of its own is drawn.
        if (maxCurrentSize > 0)
            fraction = (float) currentSize / maxCurrentSize;
        else
            fraction = 0.0f;
        invalidate();
    }

    @SuppressLint({"DrawAllocation"})
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Work out the background color from the selection mode
        int backgroundColor;
        switch (selectMode) {
            case 1:
                backgroundColor = ContextCompat.getColor(getContext(), R.color.selected_multi);
                break;
            case 2:
                backgroundColor = ContextCompat.getColor(getContext(), R.color.selected_single);
                break;
            default:
                backgroundColor = ContextCompat.getColor(getContext(), R.color.list_item_background);
                break;
        }

        canvas.getClipBounds(clipRect);

        // The background across most of the list item
        clipRect.inset(0, (int) (clipRect.height() * 0.05f));
        backgroundPaint.setColor(backgroundColor);
        int radius = getResources().getDimensionPixelOffset(R.dimen.file_list_radius);
        drawRoundedBar(clipRect, canvas, radius, backgroundPaint);

        // Stays 0 when no bar applies. Both gradient colours then mask to full transparency, so
        // the fill shows nothing.
        int barColor = 0;

        // We're a file/folder which has a non-0 size - draw the bars to represent this
        if (fraction > 0.0f) {
            if (isFile)
                barColor = ContextCompat.getColor(getContext(), R.color.file_1);
            else if (isSmallApps)
                barColor = ContextCompat.getColor(getContext(), R.color.small_apps);
            else
                barColor = ContextCompat.getColor(getContext(), R.color.folder_1);

            canvas.getClipBounds(barBounds);
            barBounds.inset(0, (int) (barBounds.height() * 0.05f));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17 required for getLayoutDirection()
                // In LTR the bar is anchored at the right edge, in RTL at the left. Example: width
                // 300 and fraction 0.25 give left 225 in LTR, or right 75 in RTL.
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
                    barBounds.left = (int) (barBounds.width() * (1.0f - fraction));
                else
                    barBounds.right = (int) (barBounds.width() * (fraction));
            } else {
                // assume LTR
                barBounds.left = (int) (barBounds.width() * (1.0f - fraction));
            }
        } else {
            // This item has no size of its own - check if the parent layout has a size to display
            // (else use default layout and background color)
            if (getParent() != null && getParent() instanceof ViewBarGraphLinearLayout) {
                ViewBarGraphLinearLayout parent = (ViewBarGraphLinearLayout)getParent();
                if (parent.fraction > 0.0f) {
                    if (parent.isFile)
                        barColor = ContextCompat.getColor(getContext(), R.color.file_1);
                    else if (parent.isSmallApps)
                        barColor = ContextCompat.getColor(getContext(), R.color.small_apps);
                    else
                        barColor = ContextCompat.getColor(getContext(), R.color.folder_1);

                    canvas.getClipBounds(barBounds);
                    barBounds.inset(0, (int) (barBounds.height() * 0.05f));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17 required for getLayoutDirection()
                        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
                            barBounds.left = (int) (barBounds.width() * (1.0f - parent.fraction));
                        else
                            barBounds.right = (int) (barBounds.width() * (parent.fraction));
                    } else {
                        // assume LTR
                        barBounds.left = (int) (barBounds.width() * (1.0f - parent.fraction));
                    }
                }
            }
        }

        LinearGradient selectBarGradient;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17 required for getLayoutDirection()
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
                selectBarGradient = new LinearGradient(
                        0, 0, barBounds.right, 0, // dimensions
                        barColor & 0x22ffffff, barColor & 0x88ffffff, // colors
                        Shader.TileMode.CLAMP); // tiling type
            else
                selectBarGradient = new LinearGradient(
                        barBounds.right, 0, barBounds.left, 0, // dimensions (swapped around)
                        barColor & 0x88ffffff, barColor & 0x22ffffff, // colors (swapped)
                        Shader.TileMode.CLAMP); // tiling type
        } else {
            selectBarGradient = new LinearGradient(
                    0, 0, barBounds.right, 0, // dimensions
                    barColor & 0x22ffffff, barColor & 0x88ffffff, // colors
                    Shader.TileMode.CLAMP); // tiling type
        }
        fillPaint.setShader(selectBarGradient);
        // Drawn after the background so the bar sits on top of it.
        drawRoundedBar(barBounds, canvas, radius, fillPaint);
    }

    // Draws a bar which has rounded corners on the left, and square corners on the right.
    // This is used for a file/folder graph.
    private void drawRoundedBar(Rect bounds, Canvas canvas, int radius, Paint paint) {
        // Traced from bottom-right: the left corners are arcs of the given radius and the right
        // corners are square.
        Path path = new Path();
        path.moveTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.left + radius, bounds.bottom);
        path.arcTo(new RectF(bounds.left, bounds.bottom - (radius * 2),
                bounds.left + (radius * 2), bounds.bottom),
                90.0f, 90.0f, false);
        path.lineTo(bounds.left, bounds.top + radius);
        path.arcTo(new RectF(bounds.left, bounds.top,
                bounds.left + (radius * 2), bounds.top + (radius * 2)),
                180.0f, 90.0f, false);
        path.lineTo(bounds.right, bounds.top);
        path.lineTo(bounds.right, bounds.bottom);
        canvas.drawPath(path, paint);
    }
}
