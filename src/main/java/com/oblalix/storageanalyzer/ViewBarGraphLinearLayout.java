/*
 * A LinearLayout row that paints a translucent horizontal gradient over the left fraction of its
 * area, sized by fillRatio, beneath its children. A nested instance with no fill of its own reuses
 * its parent's ratio and mode on its own width. Below API 11 it also sets its background from the
 * selected flag of the StorageNode in its tag or its parent's tag.
 */
package com.oblalix.storageanalyzer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.oblalix.storageanalyzer.tree.StorageNode;

public class ViewBarGraphLinearLayout extends LinearLayout {

	private float fillRatio = 0;
	private boolean multiSelect = false;

	private final Rect clipRect;
	private final Paint fillPaint;

	public ViewBarGraphLinearLayout(Context context) {
		super(context);

		this.clipRect = new Rect();
		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public ViewBarGraphLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.clipRect = new Rect();
		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ViewBarGraphLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.clipRect = new Rect();
		this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * selectionMode picks the fill color; e.g. 25 of 100 gives a ratio of 0.25, and a total of
	 * zero or less gives no fill.
	 */
	public void setFillRatio(boolean selectionMode, long fillSize, long totalSize) {
		this.multiSelect = selectionMode;
		if (totalSize > 0) {
			this.fillRatio = (float) fillSize / totalSize;
		} else {
			this.fillRatio = 0;
		}
		this.invalidate();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// before API 11, set the selection background here from the tag
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !this.isInEditMode()) {

			StorageNode tag = (StorageNode) this.getTag();
			if (tag == null && this.getParent() != null) {
				// With no tag of its own the parent is cast without a check, so on these versions
				// the parent must be a ViewBarGraphLinearLayout.
				tag = (StorageNode) ((ViewBarGraphLinearLayout) this.getParent()).getTag();
			}

			if (tag != null) {
				if (tag.getFlag(0)) {
					this.setBackgroundColor(this.getContext().getResources().getColor(R.color.selected_single));
				} else {
					this.setBackgroundColor(this.getContext().getResources().getColor(R.color.default_background_color));
				}
			} else {
				this.setBackgroundColor(this.getContext().getResources().getColor(R.color.default_background_color));
			}
		}

		int fillColor = 0;
		if (this.fillRatio > 0) {
			// draw fill
			if (this.multiSelect) {
				fillColor = this.getResources().getColor(R.color.file_1);
			} else {
				fillColor = this.getResources().getColor(R.color.folder_1);
			}
			canvas.getClipBounds(this.clipRect);
			// Fill width is a fraction of the clip width; a ratio of 0.25 on a width of 400 gives
			// right 100.
			this.clipRect.right = (int) (this.fillRatio * this.clipRect.width());

		} else if (this.getParent() != null && this.getParent() instanceof ViewBarGraphLinearLayout) {
			ViewBarGraphLinearLayout parent = (ViewBarGraphLinearLayout) this.getParent();
			if (parent.fillRatio > 0) {
				if (parent.multiSelect) {
					fillColor = this.getResources().getColor(R.color.file_1);
				} else {
					fillColor = this.getResources().getColor(R.color.folder_1);
				}
				canvas.getClipBounds(this.clipRect);
				this.clipRect.right = (int) (parent.fillRatio * this.clipRect.width());
			}

		}

		// The masks keep the RGB bits and cap the alpha, so the fill grows more opaque from left
		// to right; when neither case set fillColor it stays 0 and both ends are fully
		// transparent.
		this.fillPaint.setShader(new LinearGradient(0, 0, this.clipRect.right, 0, (fillColor & 0x22ffffff),
				(fillColor & 0x88ffffff), Shader.TileMode.CLAMP));
		// onDraw runs before the children are drawn, so the fill sits behind them.
		canvas.drawRect(this.clipRect, this.fillPaint);

	}
}
