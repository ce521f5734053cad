/*
 * Draws one dot per ViewPager page, centred in the view and spaced three radii apart. setViewPager
 * registers this view as the pager's listener and copies the current page. onPageSelected then
 * updates it and asks for a redraw. Nothing is drawn until a pager with an adapter is set.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page's dot filled; with showIndexNo(true) each
 * dot carries its page number.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	/**
	 * Public and static, so a change affects every indicator. It is read for the text size at
	 * construction and again on each measure and draw.
	 */
	public static int CIRCLE_PAGER_INDICATOR_RADIUS = 8;

	private ViewPager viewPager;
	private int currentPage;
	private boolean showIndexNo;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		// With radius 8, the page numbers are drawn at 9.6 pixels.
		paint.setTextSize(CIRCLE_PAGER_INDICATOR_RADIUS * 1.2f);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void showIndexNo(boolean showIndexNo) {
		this.showIndexNo = showIndexNo;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One dot's diameter plus vertical padding, e.g. 16 + padding. resolveSize keeps an exact
		// or smaller limit from the parent.
		int height = CIRCLE_PAGER_INDICATOR_RADIUS * 2 + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null)
			return;
		int count = viewPager.getAdapter().getCount();
		int radius = CIRCLE_PAGER_INDICATOR_RADIUS;
		float gap = radius * 3;
		// The x of the first dot, so that the row is centred. Example: width 200, 3 pages, gap 24
		// gives (200 - 48) / 2 = 76, and dots at 76, 100 and 124.
		float x = (getWidth() - (count - 1) * gap) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++, x += gap) {
			// The current page is opaque white and the other pages half-transparent white.
			paint.setColor(i == currentPage ? Color.WHITE : Color.argb(128, 255, 255, 255));
			canvas.drawCircle(x, y, radius, paint);
			if (showIndexNo) {
				paint.setColor(Color.BLACK);
				// Shifting by -(ascent + descent) / 2 centres the digits vertically on the dot's
				// centre.
				canvas.drawText(String.valueOf(i + 1), x, y - (paint.ascent() + paint.descent()) / 2, paint);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
