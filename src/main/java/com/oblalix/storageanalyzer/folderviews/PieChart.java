/*
 * Draws a folder's contents as a ring of slices, one per item sized by its share of the folder's
 * listed size, with nested discs in the centre showing how the whole storage location is used.
 * setData computes each slice's start and sweep in degrees and decides how many slices are drawn
 * on their own before the rest merge into one additional-folders or additional-files wedge.
 * onSizeChanged derives the ring geometry and label thresholds from the view's smaller side.
 * onDraw renders slices and discs once into a cached bitmap, then paints selection and
 * keyboard-focus highlights over it on every draw, so setSelection and focus changes only
 * invalidate while setData and size changes also mark the cache dirty. getFileAt and
 * getFilesInRange map touch points and angle ranges back to items through the same slice arrays.
 */
package com.oblalix.storageanalyzer.folderviews;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry fields are filled by onSizeChanged and slice fields by setData; onDraw draws the ring
 * only once sliceStarts is set, and reads stats and folder only in that case.
 */
public class PieChart extends View {
    
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint;
    private final Rect measureRect;

    /**
     * One entry per run of adjacent flagged items, rebuilt by setSelection and drawn over the
     * cached bitmap in onDraw.
     */
    final ArrayList<SelectionRange> selections = new ArrayList<>();
    private StorageLocation stats;
    private FolderItem folder;
    /**
     * Captured copy of the slices and centre discs; it stays null when the drawing cache returned
     * nothing, and onDraw then draws them directly each time.
     */
    private Bitmap cache;
    /**
     * Set by setData and onSizeChanged; the next onDraw recaptures the cache before using it.
     */
    private boolean cacheDirty = true;
    /**
     * Copied from setData's flat argument; in that mode colours follow each item's type and every
     * item is counted as a folder slice.
     */
    private boolean listMode = false;
    private boolean multiSelect;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float strokeWidth;
    private float outerRadius;
    private float innerRadius;
    private float selectionRadius;
    private float selectionInset;
    private float centerX;
    private float centerY;
    /**
     * Angle one pixel of outer arc short of 360, so a slice starting at or after it is treated as
     * touching the first slice.
     */
    private double edgeAngle;
    private float labelWidth;
    private float labelGap;
    private float textSize;
    private int textHeight;
    /**
     * Minimum sweeps, in degrees, for a two-line label, a one-line label, and a scaled-down
     * one-line label.
     */
    private double fullLabelAngle;
    private double shortLabelAngle;
    private double tinyLabelAngle;
    private final RectF arcRect = new RectF();
    private final Rect textBounds = new Rect();
    /**
     * Parallel to items: start angle and sweep in degrees, measured clockwise from the positive x
     * axis as Canvas.drawArc uses them.
     */
    float[] sliceStarts;
    float[] sliceSweeps;
    /**
     * Number of leading folder slices drawn individually (in flat mode, of all items, capped at
     * 50).
     */
    private int drawnSliceCount;
    private int folderCount;
    /**
     * End angle of the last folder slice; the merged folders wedge runs up to it.
     */
    private float folderSweep;
    /**
     * Despite the name, this counts the file slices drawn individually; files beyond folderCount
     * plus this count go into the merged files wedge.
     */
    private int collapsedFileCount;
    /**
     * Total bytes of the whole selection, used for the centre segment when more than one range is
     * selected.
     */
    private long selectedTotal = 0;
    /**
     * The items last given to setData; indices here match sliceStarts, sliceSweeps and
     * focusedIndex.
     */
    List items;
    private boolean focusShown = false;
    /**
     * Index into items of the slice outlined while focus is shown; reset to 0 by showFocus and by
     * setData when out of range.
     */
    private int focusedIndex = 0;

    /**
     * Square of side min(width, height) that the chart occupies inside the view.
     */
    private final RectF layoutRect = new RectF();
    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();
    private final RectF strokeRect = new RectF();
    private final RectF innerStrokeRect = new RectF();
    /**
     * Rect of the centre discs; onDraw sets it and then insets it three times, so its value
     * depends on where in onDraw it is read.
     */
    private final RectF selectionRect = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Butt caps keep stroked arcs ending exactly at the slice angles instead of extending past
        // them.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        measureRect = new Rect();
        
    }

    /**
     * Picks a palette by item type and cycles through it by index, so with a palette of 6 the
     * slice at index 7 gets colour 1.
     */
    private int colorForIndex(int index) {
        int[] colors;
        boolean last;
        if (!listMode) {
            if (index < folderCount) {
                colors = getResources().getIntArray(R.array.folder_colors);
                // A slice counts as last when it is the final one or the next slice starts within
                // the last pixel of the circle, where it would visually meet slice 0.
                last = index == sliceStarts.length - 1 || (index < sliceStarts.length - 1 && sliceStarts[index + 1] >= edgeAngle);
            }
            else {
                colors = getResources().getIntArray(R.array.file_colors);
                last = index == sliceStarts.length - 1 || (index < sliceStarts.length - 1 && sliceStarts[index + 1] >= edgeAngle);
            }
        }
        else {
            // In flat mode folders and files can be interleaved, so the palette comes from each
            // item's class rather than its position.
            if (items.get(index) instanceof FolderItem) {
                colors = getResources().getIntArray(R.array.folder_colors);
            }
            else {
                colors = getResources().getIntArray(R.array.file_colors);
            }
            last = index == sliceStarts.length - 1 || (index < sliceStarts.length - 1 && sliceStarts[index + 1] >= edgeAngle);
        }
        // Index is now the palette position; a last slice landing on position 0 would match slice
        // 0's colour across the seam, so it moves to position 1.
        index = index % colors.length;
        // the last slice touches the first one, so it must not share its colour
        if (last && index == 0){
            index = 1;
        }
        return colors[index];
    }

    private void drawEmptyText(Canvas canvas) {
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Baseline at 0.28 of the ring's height from the top; for a 1000 px side that is about 274
        // px, inside the upper band of the ring between y 10 and y 340.
        canvas.drawText(getResources().getString(R.string.empty_folder), outerRect.centerX(), (float) (outerRect.height() * 0.70f / 2 * 0.80f), textPaint);
        // drawLabel positions text assuming left alignment, so the default is restored after
        // centring.
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawSelection(Canvas canvas, float sweepStart, float sweepAngle) {
        int color = getResources().getColor(R.color.selected_multi);
        if (!multiSelect) color = getResources().getColor(R.color.selected_single);
        // Same colour with alpha cleared, used as the fade-out end of every gradient below.
        int transparent = color & 0x00FFFFFF;

        // Outer and inner corners of the range, placed at the glow quarter-discs further down.
        float arcStartOuterX = centerX + outerRadius * (float) Math.cos(Math.toRadians(sweepStart));
        float arcStartOuterY = centerY + outerRadius * (float) Math.sin(Math.toRadians(sweepStart));
        float arcEndOuterX = centerX + outerRadius * (float) Math.cos(Math.toRadians(sweepStart + sweepAngle));
        float arcEndOuterY = centerY + outerRadius * (float) Math.sin(Math.toRadians(sweepStart + sweepAngle));
        float arcStartInnerX = centerX + innerRadius * (float) Math.cos(Math.toRadians(sweepStart));
        float arcStartInnerY = centerY + innerRadius * (float) Math.sin(Math.toRadians(sweepStart));
        float arcEndInnerX = centerX + innerRadius * (float) Math.cos(Math.toRadians(sweepStart + sweepAngle));
        float arcEndInnerY = centerY + innerRadius * (float) Math.sin(Math.toRadians(sweepStart + sweepAngle));

        // Both strokes use a width of strokeWidth, the band between outerRadius and the view edge
        // and the band just inside innerRadius.
        strokePaint.setStrokeWidth(strokeWidth);

        // Gradient radius is half the smaller side, so stop 0.98 falls on outerRadius and 1.0 on
        // the edge: the outer stroke fades outward from the ring.
        strokePaint.setShader(new RadialGradient(centerX, centerY, centerY, new int[]{transparent, color, transparent}, new float[]{0f, 0.98f, 1.0f}, Shader.TileMode.MIRROR));
        if (sweepAngle < 360) {
            canvas.drawArc(strokeRect, sweepStart, sweepAngle, false, strokePaint);
        }
        else {  // a full circle is drawn as two halves
            canvas.drawArc(strokeRect, 0, 180, false, strokePaint);
            canvas.drawArc(strokeRect, 180, 180, false, strokePaint);
        }

        // inner stroke
        strokePaint.setShader(new RadialGradient(centerX, centerY, centerY, new int[]{transparent, transparent, color, transparent}, new float[]{0, 0.30f, 0.32f, 1}, Shader.TileMode.MIRROR));
        // The inner stroke's gradient peaks at 0.32, which is innerRadius, and is clear at 0.30,
        // so it fades inward across the band inside the ring.
        if (sweepAngle < 360) {
            canvas.drawArc(innerStrokeRect, sweepStart, sweepAngle, false, strokePaint);
        }
        else {  // a full circle is drawn as two halves
            canvas.drawArc(innerStrokeRect, 0, 180, false, strokePaint);
            canvas.drawArc(innerStrokeRect, 180, 180, false, strokePaint);
        }


        // shade the segment
        if (sweepAngle < 360) {
            // gradients
            linePaint.setShader(new LinearGradient(centerX, centerY, centerX, centerY - strokeWidth, color, transparent, Shader.TileMode.MIRROR));
            // The canvas is rotated so the start edge lies on the positive x axis; a band of
            // strokeWidth is drawn on the side before the slice, fading away from it, then the
            // same on the far side of the end edge.
            canvas.save();
            canvas.rotate(sweepStart, centerX, centerY);
            canvas.drawRect(centerX + innerRadius, centerY - strokeWidth, centerX + outerRadius, centerY, linePaint);
            canvas.rotate(sweepAngle, centerX, centerY);
            linePaint.setShader(new LinearGradient(centerX, centerY, centerX, centerY + strokeWidth, color, transparent, Shader.TileMode.MIRROR));
            canvas.drawRect(centerX + innerRadius, centerY, centerX + outerRadius, centerY + strokeWidth, linePaint);
            canvas.restore();

            // end glow
            glowPaint.setShader(new RadialGradient(arcStartOuterX, arcStartOuterY, strokeWidth, color, transparent, Shader.TileMode.MIRROR));
            // Quarter discs of radius strokeWidth at the four corners fill the gaps where the
            // strokes meet the edge bands; each quadrant points away from the slice both radially
            // and around the circle.
            arcRect.set(arcStartOuterX - strokeWidth, arcStartOuterY - strokeWidth, arcStartOuterX + strokeWidth, arcStartOuterY + strokeWidth);
            canvas.drawArc(arcRect, sweepStart - 90, 90, true, glowPaint);
            glowPaint.setShader(new RadialGradient(arcEndOuterX, arcEndOuterY, strokeWidth, color, transparent, Shader.TileMode.MIRROR));
            arcRect.set(arcEndOuterX - strokeWidth, arcEndOuterY - strokeWidth, arcEndOuterX + strokeWidth, arcEndOuterY + strokeWidth);
            canvas.drawArc(arcRect, sweepStart + sweepAngle, 90, true, glowPaint);

            glowPaint.setShader(new RadialGradient(arcStartInnerX, arcStartInnerY, strokeWidth, color, transparent, Shader.TileMode.MIRROR));
            arcRect.set(arcStartInnerX - strokeWidth, arcStartInnerY - strokeWidth, arcStartInnerX + strokeWidth, arcStartInnerY + strokeWidth);
            canvas.drawArc(arcRect, sweepStart - 180, 90, true, glowPaint);
            glowPaint.setShader(new RadialGradient(arcEndInnerX, arcEndInnerY, strokeWidth, color, transparent, Shader.TileMode.MIRROR));
            arcRect.set(arcEndInnerX - strokeWidth, arcEndInnerY - strokeWidth, arcEndInnerX + strokeWidth, arcEndInnerY + strokeWidth);
            canvas.drawArc(arcRect, sweepStart + sweepAngle + 90, 90, true, glowPaint);

            // wash
            shadePaint.setColor(color);
            // Annular sector: along the outer arc, in to the inner arc's end, back along the inner
            // arc, then closed.
            Path path = new Path();
            path.moveTo(arcStartOuterX, arcStartOuterY);
            path.arcTo(outerRect, sweepStart, sweepAngle);
            path.lineTo(arcEndInnerX, arcEndInnerY);
            path.arcTo(innerRect, sweepStart + sweepAngle, -sweepAngle);
            path.close();
            canvas.drawPath(path, shadePaint);
        }
        else {
            // wash
            shadePaint.setColor(color);
            // A full ring cannot be one closed arc path, so it is filled as a top half and a
            // bottom half.
            Path path = new Path();
            path.moveTo(outerRect.right, outerRect.centerY());
            path.arcTo(outerRect, 0, 180);
            path.lineTo(innerRect.left, innerRect.centerY());
            path.arcTo(innerRect, 180, -180);
            path.close();
            canvas.drawPath(path, shadePaint);
            Path path2 = new Path();
            path2.moveTo(outerRect.right, outerRect.centerY());
            path2.arcTo(outerRect, 0, -180);
            path2.lineTo(innerRect.left, innerRect.centerY());
            path2.arcTo(innerRect, 180, 180);
            path2.close();
            canvas.drawPath(path2, shadePaint);
        }
    }

    /**
     * Draws a slice's name and size centred within the ring along the slice's middle angle,
     * choosing two lines, one line or scaled text by the slice's sweep, and nothing below
     * tinyLabelAngle.
     */
    private void drawLabel(Canvas canvas, float sweepStart, float sweepAngle, String label, String bytes) {
        float sliceCenterAngle = sweepStart + sweepAngle / 2;
        int level = 0;
        float byteHeight = 0f;
        // A result of 1 for "fi" with ample room is taken to mean the pair measures as one
        // character, and the count below is adjusted by the number of "fi" pairs.
        boolean hasLigatures = textPaint.breakText("fi", true, 10000, null) == 1;

        float[] widths = new float[1];
        // Level 2 draws name and size, level 1 only the name; level 0 draws nothing.
        if (sweepAngle >= fullLabelAngle) {
            level = 2;
            textPaint.setTextSize(textSize);
            byteHeight = textHeight;
        }
        else if (sweepAngle >= shortLabelAngle) {
            level = 1;
            textPaint.setTextSize(textSize);
            byteHeight = textHeight;
        }
        else if (sweepAngle >= tinyLabelAngle) {
            level = 1;
            // Text shrinks in proportion to the sweep; at roughly the tiny threshold the factor is
            // about 0.5, the size tinyLabelAngle was measured with.
            textPaint.setTextSize((float) (textSize * sweepAngle / shortLabelAngle));
            byteHeight = (float) (textHeight * sweepAngle / shortLabelAngle);
        }

        // widths[0] receives the measured width of what fits, used to centre the text within
        // labelWidth.
        int charCount = textPaint.breakText(label, true, labelWidth, widths);
        if (hasLigatures) charCount += label.length() - label.replace("fi", "f").length();
        // When the name doesn't fit, "..." plus the name is measured instead and that many
        // characters minus three are kept, so the shortened name with its dots still fits
        // labelWidth.
        if (charCount < label.length())
            label = label.substring(0, textPaint.breakText("..." + label, true, labelWidth, widths) - 3) + "...";

        if (level >= 1) {
            canvas.save();

            // In the right half the canvas is rotated by the middle angle so text runs outward
            // along the positive x axis and stays upright.
            if (sliceCenterAngle < 90 || sliceCenterAngle > 270) {
                canvas.rotate(sliceCenterAngle, centerX, centerY);
                if (level == 2) {
                    // Name baseline sits just above the slice's midline and the size line one text
                    // height below, so the pair straddles it.
                    canvas.drawText(label, centerX + innerRadius + labelGap + (labelWidth - widths[0]) / 2, centerY - textPaint.descent(), textPaint);
                    textPaint.getTextBounds(bytes, 0, bytes.length(), textBounds);
                    canvas.drawText(bytes, centerX + innerRadius + labelGap + (labelWidth - textBounds.width()) / 2, centerY + byteHeight - textPaint.descent(), textPaint);
                }
                else {
                    // One line is lowered by half a text height to sit roughly on the midline.
                    canvas.drawText(label, centerX + innerRadius + labelGap + (labelWidth - widths[0]) / 2, centerY + byteHeight / 2 - textPaint.descent(), textPaint);
                }
            }
            else {
                // In the left half an extra 180 degrees keeps text upright, so the label is placed
                // on the negative x side, from the outer end of its box toward the centre.
                canvas.rotate(180 + sliceCenterAngle, centerX, centerY);
                if (level == 2) {
                    canvas.drawText(label, centerX - innerRadius - labelGap - labelWidth + (labelWidth - widths[0]) / 2, centerY - textPaint.descent(), textPaint);
                    textPaint.getTextBounds(bytes, 0, bytes.length(), textBounds);
                    canvas.drawText(bytes, centerX - innerRadius - labelGap - labelWidth + (labelWidth - textBounds.width()) / 2, centerY + byteHeight - textPaint.descent(), textPaint);
                }
                else {
                    canvas.drawText(label, centerX - innerRadius - labelGap - labelWidth + (labelWidth - widths[0]) / 2, centerY + byteHeight / 2 - textPaint.descent(), textPaint);
                }
            }

            canvas.restore();
        }
    }

    /**
     * Pie wedge from the disc centre in selectionRect, used for the centre usage discs.
     */
    private void drawSegment(Canvas canvas, int color, float start, float sweep) {
        fillPaint.setColor(color);
        canvas.drawArc(selectionRect, start, sweep, true, fillPaint);
    }

    /**
     * Fills one slice; a collapsed slice instead fills from its start to the end of its group with
     * the merged colour and gets no label.
     */
    private void drawSlice(Canvas canvas, int index, boolean collapsed) {
        if (collapsed) {
            if (index < folderCount) {
                fillPaint.setColor(getResources().getColor(R.color.additional_folders));
                // Merged folders wedge covers every folder from this one up to folderSweep.
                drawWedge(canvas, sliceStarts[index], folderSweep - sliceStarts[index]);
            }
            else {
                fillPaint.setColor(getResources().getColor(R.color.additional_files));
                // Merged files wedge runs to 360, covering every file from this one to the end.
                drawWedge(canvas, sliceStarts[index], 360f - sliceStarts[index]);
            }
        }
        else {
            fillPaint.setColor(colorForIndex(index));
            drawWedge(canvas, sliceStarts[index], sliceSweeps[index]);
            // Labels draw with fillPaint already used, so the wedge is filled first and the text
            // lands on top.
            drawLabel(canvas, sliceStarts[index], sliceSweeps[index], ((StorageNode) items.get(index)).getName(), AppUtils.formatSize(getResources(), ((StorageNode) items.get(index)).getTotalSize()));
        }
    }

    /**
     * Shader is cleared after use because fillPaint is shared and later fills rely on its plain
     * colour.
     */
    private void drawShadedSegment(Canvas canvas, Shader shader, float sweep) {
        fillPaint.setShader(shader);
        canvas.drawArc(selectionRect, 0, sweep, true, fillPaint);
        fillPaint.setShader(null);
    }

    /**
     * Fills the ring sector between innerRadius and outerRadius with fillPaint's current colour.
     */
    private void drawWedge(Canvas canvas, float sweepStart, float sweepAngle) {
        if (sweepAngle < 360) {
            float arcStartOuterX = centerX + outerRadius * (float) Math.cos(Math.toRadians(sweepStart));
            float arcStartOuterY = centerY + outerRadius * (float) Math.sin(Math.toRadians(sweepStart));
            float arcEndInnerX = centerX + innerRadius * (float) Math.cos(Math.toRadians(sweepStart + sweepAngle));
            float arcEndInnerY = centerY + innerRadius * (float) Math.sin(Math.toRadians(sweepStart + sweepAngle));

            Path path = new Path();
            path.moveTo(arcStartOuterX, arcStartOuterY);
            path.arcTo(outerRect, sweepStart, sweepAngle);
            path.lineTo(arcEndInnerX, arcEndInnerY);
            path.arcTo(innerRect, sweepStart + sweepAngle, -sweepAngle);
            path.close();
            canvas.drawPath(path, fillPaint);
        }
        else {
            Path path = new Path();
            path.moveTo(outerRect.right, outerRect.centerY());
            path.arcTo(outerRect, 0, 180);
            path.lineTo(innerRect.left, innerRect.centerY());
            path.arcTo(innerRect, 180, -180);
            path.close();
            canvas.drawPath(path, fillPaint);

            Path path2 = new Path();
            path2.moveTo(outerRect.right, outerRect.centerY());
            path2.arcTo(outerRect, 0, -180);
            path2.lineTo(innerRect.left, innerRect.centerY());
            path2.arcTo(innerRect, 180, 180);
            path2.close();
            canvas.drawPath(path2, fillPaint);
        }
    }

    /**
     * Returns the items covered from startAngle across a signed sweepAngle, wrapping through 0. For
     * example, startAngle 350 with sweepAngle 20 ends at 10 and takes the last slices followed by
     * the first ones.
     */
    public ArrayList<StorageNode> getFilesInRange(double startAngle, double sweepAngle) {
        // Raw list holding StorageNode items from the items list.
        ArrayList array = new ArrayList<>();
        if (items == null || items.size() == 0) return array;
        int startIndex = -1, endIndex = -1;
        double endAngle = startAngle;
        // wrap the end angle into 0..360; an angle beyond a full turn keeps the start angle
        if (!(sweepAngle > 360 || sweepAngle < -360)) {
            if (sweepAngle >= 0)
                if (startAngle + sweepAngle > 360)
                    endAngle = startAngle + sweepAngle - 360;
                else endAngle = startAngle + sweepAngle;
            else {
                if (startAngle + sweepAngle < 0) endAngle = startAngle + sweepAngle + 360;
                else endAngle = startAngle + sweepAngle;
            }
        }

        // Each index is the first slice whose end lies beyond the angle; for slices 0-90, 90-270,
        // 270-360, angle 350 gives index 2 and angle 10 gives index 0.
        for (int i = 0; i < sliceStarts.length; i++) {
            if (startIndex == -1 && sliceStarts[i] + sliceSweeps[i] > startAngle) startIndex = i;
            if (endIndex == -1 && sliceStarts[i] + sliceSweeps[i] > endAngle) endIndex = i;
        }
        // An angle past the end of the last slice (rounding, or slices that sum to less than 360)
        // falls in the last slice.
        if (startIndex == -1) startIndex = items.size() - 1;
        if (endIndex == -1) endIndex = items.size() - 1;

        // add to array by forming list
        if (sweepAngle >= 0) {
            // A forward range that ends on a lower index wrapped past 0: slices from start to the
            // end, then from 0 to the end slice.
            if (endIndex < startIndex) {
                array.addAll(items.subList(startIndex, items.size()));
                array.addAll(items.subList(0, endIndex + 1));
            }
            else if (endIndex > startIndex) {
                array.addAll(items.subList(startIndex, endIndex + 1));
            }
            else {
                // Same slice at both ends: either the range stays inside it, or it went all the
                // way round, which takes every item once, starting at startIndex and stopping
                // before it.
                if (endAngle >= startAngle && sweepAngle < 360) {
                    array.add(items.get(startIndex));
                }
                else {
                    // For example start 100 with sweep 350 ends at 90; both fall in slice 1 of the
                    // slices above, giving items 1, 2, 0.
                    array.addAll(items.subList(startIndex, items.size()));
                    array.addAll(items.subList(0, endIndex));
                }
            }
        }
        else {
            // A backward sweep is returned in ascending angle order, from the end slice round to
            // the start slice.
            if (endIndex > startIndex) {
                array.addAll(items.subList(endIndex, items.size()));
                array.addAll(items.subList(0, startIndex + 1));
            }
            else if (endIndex < startIndex) {
                array.addAll(items.subList(endIndex, startIndex + 1));
            }
            else {
                // Sweeps beyond -360 leave endAngle equal to startAngle, so they take this
                // full-circle branch.
                if (endAngle < startAngle) {
                    array.add(items.get(startIndex));
                }
                else {
                    array.addAll(items.subList(endIndex, items.size()));
                    array.addAll(items.subList(0, startIndex));
                }
            }
        }
        return array;
    }

    /**
     * Stores the folder, stats and items, computes each item's slice angles and how many slices
     * are drawn individually, and marks the cache dirty; the list is kept, not copied.
     */
    public void setData(FolderItem folder, StorageLocation stats, ArrayList<StorageNode> items, boolean flat) {
        this.folder = folder;
        this.stats = stats;
        ArrayList folders = new ArrayList<>();
        ArrayList files = new ArrayList<>();
        for (StorageNode item : items) {
            if (item instanceof FolderItem) folders.add(item);
            else files.add(item);
        }
        this.items = items;
        listMode = flat;
        // A new list can be shorter than the old one, so a focus index past its end is reset to
        // the first item.
        if (focusedIndex >= items.size()) focusedIndex = 0;

        // Both arrays are sized from the folders and files counted in items, so there is one
        // slice per item.
        sliceStarts = new float[folders.size() + files.size()];
        sliceSweeps = new float[folders.size() + files.size()];
        folderSweep = 0;
        folderCount = 0;

        // At least 1, so a folder whose items are all empty gets zero sweeps rather than NaN.
        float folderSize = Math.max(folder.getListedSize(), 1);
        // Slices are laid end to end from angle 0 in the order of items.
        float startAngle = 0;

        if (!flat) {
            // compute slice angles
            int i = 0;
            for (StorageNode item : items) {
                // For example an item of 250 in a folder listing 1000 gets a sweep of 90 degrees.
                sliceSweeps[i] = (float) item.getTotalSize() / folderSize * 360.0f;
                sliceStarts[i] = startAngle;
                startAngle += sliceSweeps[i];
                i++;
                // folderCount ends as the position after the last folder seen, so folders are
                // expected to precede files in items.
                if (item instanceof FolderItem) {
                    folderCount = i;
                    folderSweep = startAngle;
                }
            }

            // measure which slices we can draw individually; combine the rest. Don't try to draw 50 or more slices
            int folderIndex = 0, fileIndex = 0;
            drawnSliceCount = 0;
            collapsedFileCount = 0;

            // Chooses up to 50 individual slices by comparing the next folder with the next file
            // and taking the larger; folders are read from the start of items and files from
            // folderCount on. For folders 50, 10 and files 30, 5 the order taken is folder, file,
            // folder, file.
            while (drawnSliceCount + collapsedFileCount < 50 && !(folderIndex == folders.size() && fileIndex == files.size())) {
                if (folderIndex == folders.size()) {
                    collapsedFileCount++;
                    fileIndex++;
                }
                else if (fileIndex == files.size()) {
                    drawnSliceCount++;
                    folderIndex++;
                }
                else if (((StorageNode) this.items.get(folderIndex)).getTotalSize() >= ((StorageNode) this.items.get(folderCount + fileIndex)).getTotalSize()) {
                    drawnSliceCount++;
                    folderIndex++;
                }
                else {
                    collapsedFileCount++;
                    fileIndex++;
                }
            }
        }
        else {
            int i = 0;
            for (StorageNode item : items) {
                sliceSweeps[i] = (float) item.getTotalSize() / folderSize * 360.0f;
                sliceStarts[i] = startAngle;
                startAngle += sliceSweeps[i];
                i++;
            }
            // Flat mode draws items in list order, the first 50 individually, with the rest merged
            // into one wedge.
            if (i >= 50) {
                drawnSliceCount = 50;
            }
            else {
                drawnSliceCount = i;
            }
            // Every item is treated as a folder slice, so a merged wedge in flat mode runs from
            // the 51st item up to 360.
            folderCount = i;
            folderSweep = 360;
        }

        // Slices changed, so the cached bitmap must be redrawn.
        cacheDirty = true;
        invalidate();
    }

    /**
     * Builds selection ranges from the items' flag 0, not from the given list, which is only
     * checked for null; null clears the selection.
     */
    public void setSelection(NodeList items, long totalSelected, boolean multiSelect) {
        selections.clear();
        selectedTotal = totalSelected;
        this.multiSelect = multiSelect;
        if (items != null) {
            long sum = 0;
            int start = -1;

            // Groups adjacent flagged items into runs with their summed size; flags F, T, T, F, T
            // give runs 1-2 and 4-4.
            for (int i = 0; i < this.items.size(); i++) {
                if (start == -1 && ((StorageNode) this.items.get(i)).getFlag(0)) {
                    start = i;
                    sum = 0;
                }
                if (start > -1 && !((StorageNode) this.items.get(i)).getFlag(0)) {
                    selections.add(new SelectionRange(this, start, i - 1, sum));
                    start = -1;
                }
                if (start > -1)
                    sum += ((StorageNode) this.items.get(i)).getTotalSize();
            }
            // A run still open at the end of the list closes on the last item.
            if (start > -1) {
                selections.add(new SelectionRange(this, start, this.items.size() - 1, sum));
            }

        }
        // Only overlays change, so the cached bitmap is reused.
        invalidate();
    }

    /**
     * Returns the item whose ring slice contains the point, or null for an empty list, a point
     * outside the view, or one inside the hole or beyond the ring.
     */
    public StorageNode getFileAt(float x, float y) {
        if (items == null || items.size() == 0) return null;
        int height = getHeight();
        int width = getWidth();
        if (x < 0 || x > width) return null;
        if (y < 0 || y > height) return null;

        x = x - centerX;
        y = y - centerY;
        // Gives drawArc's convention: a point to the right is 0, below 90, to the left 180.
        double angle = (Math.toDegrees(Math.atan2(-x, y)) + 90 + 360) % 360;
        double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        if (distance < innerRadius) return null;
        if (distance > outerRadius) return null;

        int index = 0;
        // Takes the last slice starting before the angle; an angle of exactly 0 stays on slice 0.
        for (int i = 0; i < sliceStarts.length; i++) {
            if (angle > sliceStarts[i]) index = i;
        }

        return (StorageNode) items.get(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recapture the slices and discs after data or size changed; edit mode always draws
        // directly.
        if (cacheDirty && !isInEditMode()) {
            cacheDirty = false;
            cache = null;
            // getDrawingCache renders the view offscreen, re-entering onDraw; since cacheDirty is
            // already false and cache null, that nested pass draws everything below, and it skips
            // overlays because the cache is enabled.
            this.setDrawingCacheEnabled(true);
            // The drawing cache can be null (a view too large for it, or some renderers). cache
            // then stays null and the slices are drawn directly below.
            Bitmap drawingCache = this.getDrawingCache();
            if (drawingCache != null) cache = Bitmap.createBitmap(drawingCache);
            this.setDrawingCacheEnabled(false);
        }

        // Direct drawing happens in the capture pass and whenever no cache could be taken.
        if (cache == null || isInEditMode()) {

            if (sliceStarts != null) {

                // draw data slices
                for (int i = 0; i < sliceStarts.length; i++) {

                    // draw only individual slices if it's a folder
                    if (i < folderCount) {
                        // Folders past drawnSliceCount are drawn as one merged wedge, and the
                        // index jumps to the last folder so the loop continues with files.
                        if (i < drawnSliceCount)
                            drawSlice(canvas, i, false);
                        else {
                            drawSlice(canvas, i, true);
                            i = folderCount - 1;
                        }
                    }
                    else {
                        // The first file past the individually drawn ones draws the merged wedge
                        // to 360, which covers all remaining files, so the loop ends.
                        if (i >= folderCount + collapsedFileCount) {
                            drawSlice(canvas, i, true);
                            break;
                        }
                        else {
                            drawSlice(canvas, i, false);
                        }
                    }

                }

                // draw empty circle for empty space
                if (sliceStarts.length == 0) {
                    // An empty folder is drawn as a full ring in the free colour with a message.
                    fillPaint.setColor(getResources().getColor(R.color.small_free));
                    drawWedge(canvas, 0, 360);
                    drawEmptyText(canvas);
                }

                // draw small slices
                selectionRect.set(centerX - selectionRadius, centerY - selectionRadius, centerX + selectionRadius, centerY + selectionRadius);

                // draw other usage
                float otherSweep = shareOfTotal(stats.getUsedBytes()) * 360;
                // Discs drawn from angle 0 nest: used bytes first, then scanned, overhead and
                // reserved bytes inside it, then the current folder inside that.
                int color = getResources().getColor(R.color.small_other);
                drawSegment(canvas, color, 0, otherSweep);


                // draw actual usage
                selectionRect.inset(selectionInset, selectionInset);
                float actualSweep = shareOfTotal(stats.getScannedBytes() + stats.getScannedOverhead() + stats.getReservedBytes()) * 360;
                color = getResources().getColor(R.color.small_actual_used);
                drawSegment(canvas, color, 0, actualSweep);


                // draw current folder
                selectionRect.inset(selectionInset, selectionInset);
                // This is the current folder's share of the whole store, in degrees. The gradient
                // stops are converted back to fractions of a full turn, with the middle colour at
                // getSubFolderRatio of that share.
                float currentFolderSweep = shareOfTotal(folder.getListedSize()) * 360;
                // For a folder at 25% of the total with a sub-folder ratio of 0.6, the sweep is 90
                // and the stops are 0, 0.15 and 0.25.
                Shader sweepGradient = new SweepGradient(centerX, centerY,
                    new int[]{
                        getResources().getColor(R.color.current_folder_start),
                        getResources().getColor(R.color.current_folder_middle),
                        getResources().getColor(R.color.current_folder_finish)
                    },
                    new float[]{
                        0,
                        (currentFolderSweep / 360f) * folder.getSubFolderRatio(),
                        (currentFolderSweep / 360f),
                    });
                drawShadedSegment(canvas, sweepGradient, currentFolderSweep);
                // Third inset, which the single-selection segment later reuses.
                selectionRect.inset(selectionInset, selectionInset);

            }


        }

        // draw cached output
        if (cache != null) {
            // The last setColor may have left a lower alpha on fillPaint, so the bitmap is drawn
            // fully opaque.
            fillPaint.setAlpha(255);
            canvas.drawBitmap(cache, 0, 0, fillPaint);
        }

        // draw selection slices
        // They are skipped in the capture pass, the only time the drawing cache is enabled, so
        // the cached bitmap never holds them.
        if (!isDrawingCacheEnabled()) {
            // Each range redraws its own slices over the cache and outlines them, so the highlight
            // sits on top of the slice colour.
            for (SelectionRange range : selections) {
                if (!range.hidden) {
                    drawSlice(canvas, range.startIndex, range.collapsed);
                    // Range angle runs from the first slice's start to the last slice's end.
                    drawSelection(canvas, sliceStarts[range.firstSlice], sliceStarts[range.lastSlice] + sliceSweeps[range.lastSlice] - sliceStarts[range.firstSlice]);
                    if (selections.size() == 1) {
                        int selectedColor = multiSelect ? getResources().getColor(R.color.selected_multi) : getResources().getColor(R.color.selected_single);
                        // Slice angles are scaled by folder size over total size to fit the inner
                        // disc, where the whole folder spans currentFolderSweep degrees. For example,
                        // with the folder at 25% of total, a slice from 0 to 180 becomes 0 to 45.
                        // On cached draws selectionRect still holds the three insets from the
                        // capture pass, so this segment sits inside the current-folder disc.
                        drawSegment(canvas, selectedColor, sliceStarts[range.firstSlice] * shareOfTotal(folder.getListedSize()), (sliceStarts[range.lastSlice] + sliceSweeps[range.lastSlice] - sliceStarts[range.firstSlice]) * shareOfTotal(folder.getListedSize()));
                    }
                }
            }
            // With several ranges the centre shows the combined selected size as one segment from
            // 0.
            if (selections.size() > 1) {
                int selectedColor = getResources().getColor(R.color.selected_multi);
                drawSegment(canvas, selectedColor, 0, shareOfTotal(selectedTotal) * 360);
            }

            // draw keyboard focus
            if (focusShown && items != null && items.size() > 0) {
                // The focus outline uses the same highlight as a selection, around one slice.
                drawSelection(canvas, sliceStarts[focusedIndex], sliceSweeps[focusedIndex]);
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Lays out a square chart of side min(width, height), with every radius and label measure
        // a fixed fraction of it.
        int smallerDim = Math.min(width, height);

        // The square touches the top edge; landscape aligns it right, portrait centres it
        // horizontally.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutRect.set(width - smallerDim, 0, width, smallerDim);
        }
        else {
            layoutRect.set((width - smallerDim) / 2, 0, (width + smallerDim) / 2, smallerDim);
        }
        // For a 1000 px side: stroke about 10, outer radius 490, inner radius 160, centre disc
        // 150, and each disc inset 7.5.
        strokeWidth = (float) smallerDim * 0.01999998f / 2;
        outerRadius = (float) smallerDim * 0.98f / 2;
        // atan2(1, r) is the angle spanning one pixel of arc at radius r; for r 490 it is about
        // 0.117, giving an edgeAngle near 359.88.
        edgeAngle = 360 - Math.toDegrees(Math.atan2(1, outerRadius));
        innerRadius = (float) smallerDim * 0.32f / 2;
        selectionRadius = (float) smallerDim * 0.3f / 2;
        selectionInset = selectionRadius * 0.05f;
        // Centre of the square, offset by its left edge; the top is always 0.
        centerX = smallerDim / 2f + layoutRect.left;
        centerY = smallerDim / 2f;
        outerRect.set(layoutRect);
        // Inset by one stroke width this circle has radius outerRadius, leaving the outer band for
        // the selection stroke.
        outerRect.inset(strokeWidth, strokeWidth);
        innerRect.set(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
        strokeRect.set(layoutRect);
        // A stroke is centred on its path, so half a width inset places the outer stroke exactly
        // in the band between outerRadius and the edge.
        strokeRect.inset(strokeWidth / 2, strokeWidth / 2);
        innerStrokeRect.set(innerRect);
        // Same for the inner stroke, which covers the band just inside innerRadius.
        innerStrokeRect.inset(strokeWidth / 2, strokeWidth / 2);
        // Label box plus a gap on each side spans the whole ring thickness: 0.95 plus twice 0.025.
        labelWidth = (outerRadius - innerRadius) * 0.95f;
        labelGap = (outerRadius - innerRadius) * 0.050000012f / 2;
        // Takes the default text size of a TextView; textHeight is measured from glyphs reaching
        // both above and below the baseline.
        textPaint.setTextSize(new TextView(getContext()).getTextSize());
        textSize = textPaint.getTextSize();
        textPaint.getTextBounds("^y", 0, 2, measureRect);
        textHeight = measureRect.height();
        // Sweep whose chord at the label's inner end spans two text heights; with 168 px there and
        // 30 px text this is about 20 degrees, and one line needs about 10.
        fullLabelAngle = Math.toDegrees(Math.atan(textHeight / (labelGap + innerRadius))) * 2;
        shortLabelAngle = Math.toDegrees(Math.atan(textHeight / (labelGap + innerRadius) / 2)) * 2;
        // Measured at half size; drawLabel sets the size again before drawing, so the size left
        // here doesn't carry over to labels.
        textPaint.setTextSize(textSize * .5f);
        textPaint.getTextBounds("^y", 0, 2, measureRect);
        tinyLabelAngle = Math.toDegrees(Math.atan(measureRect.height() / (labelGap + innerRadius) / 2)) * 2;

        cacheDirty = true;
    }

    /**
     * Returns bytes as a fraction of the location's total. While the total is unknown (-1) or 0
     * it returns 0, so the small discs stay empty instead of getting NaN or infinite sweeps.
     */
    private float shareOfTotal(long bytes) {
        if (stats.getTotalBytes() <= 0) return 0;
        return (float) bytes / stats.getTotalBytes();
    }

    /**
     * Returns 0 when the slice at index is drawn on its own, 1 when it lies in the merged
     * additional-folders wedge and 2 when it lies in the merged additional-files wedge, following
     * the slice loop in onDraw. In flat mode folderCount covers every item, so only 0 and 1 occur.
     */
    int wedgeOf(int index) {
        if (index < folderCount) return index < drawnSliceCount ? 0 : 1;
        return index < folderCount + collapsedFileCount ? 0 : 2;
    }

    /**
     * Ring centre in view coordinates, truncated to int.
     */
    public int getMiddleY() {
        return (int) centerY;
    }

    /**
     * Focus always starts on the first item when shown.
     */
    public void showFocus() {
        focusShown = true;
        focusedIndex = 0;
        invalidate();
    }

    public void hideFocus() {
        focusShown = false;
        invalidate();
    }

    /**
     * Wraps around, so from the last item it returns to 0.
     */
    public void focusNext() {
        if (items == null || items.size() == 0) return;
        focusedIndex = (focusedIndex + 1) % items.size();
        invalidate();
    }

    public void focusPrevious() {
        if (items == null || items.size() == 0) return;
        // Adding size before subtracting keeps the value non-negative; with 5 items, 0 moves to 4.
        focusedIndex = (focusedIndex + items.size() - 1) % items.size();
        invalidate();
    }

    /**
     * Null while focus is hidden or there are no items.
     */
    public StorageNode getFocusedFile() {
        if (!focusShown || items == null || items.size() == 0) return null;
        return (StorageNode) items.get(focusedIndex);
    }
}
