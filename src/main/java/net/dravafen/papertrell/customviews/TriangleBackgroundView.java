/*
 * Draws a corner mark: a filled right triangle over the top-right half of the view in a colour
 * that can be set, then a white tick stroked over it. Both shapes reuse one Path and one Paint, so
 * each draw resets the path and sets style and colour before drawing.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A corner mark: a triangle in the given colour filling the top-right half of the view, with a
 * white tick on it.
 */
public class TriangleBackgroundView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private int color = Color.BLACK;

	public TriangleBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
		// Invalidating schedules a redraw, so the new colour shows without any other call.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The triangle runs (0,0), (w,0), (w,h), so the diagonal from top-left to bottom-right is
		// its edge; for a 64×64 view the tick stroke is max(2, 64/16) = 4 pixels wide.
		int w = getWidth(), h = getHeight();
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(w, 0);
		path.lineTo(w, h);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawPath(path, paint);

		path.reset();
		path.moveTo(w * 0.55f, h * 0.25f);
		path.lineTo(w * 0.68f, h * 0.38f);
		path.lineTo(w * 0.88f, h * 0.15f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(2, w / 16f));
		paint.setColor(Color.WHITE);
		canvas.drawPath(path, paint);
	}
}
