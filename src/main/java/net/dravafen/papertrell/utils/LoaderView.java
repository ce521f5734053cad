/*
 * Draws a circular progress indicator whose diameter and stroke width are fixed at construction.
 * setProgress clamps the value and redraws, and setCurrProgressType switches the view into the
 * done state. The ring is inset by half the stroke, so the view needs at least diameter plus
 * strokeWidth on each side to show the whole ring.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A round download progress ring: the done part in the theme colour over a faint track, with the
 * percentage in the middle. Progress type 3 (download done, installing) draws the full ring.
 */
public class LoaderView extends View {

	private static final int PROGRESS_TYPE_DONE = 3;

	private final int strokeWidth;
	private final int diameter;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress = 0;
	private int currProgressType = 0;

	public LoaderView(Context context, int strokeWidth, int diameter) {
		this(context, strokeWidth, diameter, Color.WHITE, Color.WHITE, Color.WHITE);
	}

	public LoaderView(Context context, int strokeWidth, int diameter, int themeColor, int trackColor, int textColor) {
		super(context);
		this.strokeWidth = strokeWidth;
		this.diameter = diameter;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setColor(themeColor);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(strokeWidth);
		trackPaint.setColor(trackColor);
		trackPaint.setAlpha(80);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(diameter / 4f);
	}

	public void setProgress(int progress) {
		// Clamps to 0..100, so 130 draws as 100% and -5 as 0%. It also resets the type to 0, which
		// leaves the done state, so the arc and text show again.
		this.progress = Math.max(0, Math.min(100, progress));
		currProgressType = 0;
		invalidate();
	}

	/**
	 * Behaves like setProgress; it overloads View.invalidate only by its int argument.
	 */
	public void invalidate(int progress) {
		setProgress(progress);
	}

	/**
	 * Not checked: every value other than 3 draws like an ordinary progress state.
	 */
	public void setCurrProgressType(int type) {
		currProgressType = type;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = strokeWidth / 2f;
		// With strokeWidth 10 and diameter 100, the oval spans 5..105, so the stroke's outer edge
		// reaches 0 and 110.
		oval.set(half, half, diameter + half, diameter + half);
		canvas.drawOval(oval, trackPaint);
		boolean done = currProgressType == PROGRESS_TYPE_DONE;
		// Starts at -90 degrees (twelve o'clock) and sweeps clockwise; progress 25 gives 90
		// degrees, a quarter ring.
		canvas.drawArc(oval, -90, done ? 360 : 360f * progress / 100, false, arcPaint);
		if (!done) {
			// Ascent is negative, so subtracting half of ascent plus descent moves the baseline
			// down until the digits sit centred on the ring's middle.
			float y = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(progress + "%", oval.centerX(), y, textPaint);
		}
	}
}
