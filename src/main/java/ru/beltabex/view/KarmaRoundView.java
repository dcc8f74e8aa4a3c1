/*
 * Draws a full ring with backPaint and, over it, an arc with progressPaint whose length is
 * progress times 360 degrees. Every setter stores its value and calls invalidate(), so onDraw
 * repaints with the new state; both paints share the stroke width set by setRowWidth.
 */
package ru.beltabex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round rating indicator: a ring in the back colour with an arc over it for the progress
 * (0..1 of the full circle).
 */
public class KarmaRoundView extends View {
	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private float progress = 0f;
	/**
	 * Canvas angles start at 3 o'clock and grow clockwise, so -90 puts the start of the arc at the
	 * top.
	 */
	private float startAngle = -90f;
	/**
	 * Added to startAngle when the arc is drawn.
	 */
	private float offsetAngle = 0f;
	// 1 clockwise, otherwise counter-clockwise
	private int direction = 1;

	public KarmaRoundView(Context context) {
		this(context, null);
	}

	public KarmaRoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
		setRowWidth(4);
	}

	public void setBackColor(int color) {
		backPaint.setColor(color);
		invalidate();
	}

	public void setDirection(int direction) {
		this.direction = direction;
		invalidate();
	}

	public void setOffsetAngle(float offsetAngle) {
		this.offsetAngle = offsetAngle;
		invalidate();
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
		invalidate();
	}

	public void setRowWidth(int width) {
		backPaint.setStrokeWidth(width);
		progressPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setProgress(float progress) {
		// Clamped to 0..1: 1.5 draws a full circle and -0.2 draws no arc.
		this.progress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The oval is inset by half the stroke width so the stroke stays inside the padded area:
		// with width 4, each edge moves in by 2 pixels.
		float half = progressPaint.getStrokeWidth() / 2f;
		oval.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		canvas.drawOval(oval, backPaint);
		// Example: progress 0.25 with direction 1 sweeps +90 degrees, from the top to 3 o'clock;
		// any other direction sweeps -90 degrees, to 9 o'clock.
		float sweep = 360f * progress * (direction == 1 ? 1 : -1);
		if (sweep != 0)
			canvas.drawArc(oval, startAngle + offsetAngle, sweep, false, progressPaint);
	}
}
