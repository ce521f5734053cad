/*
 * Measuring sizes the content to the full height minus the drag view's height and sets slideRange
 * to the panel's height beyond that. Layout places the panel so only the collapsed height shows,
 * then reapplies the current offset. Every position change goes through applyOffset, which
 * translates the panel up by (1 - offset) * slideRange and notifies the listener. slideTo animates
 * the offset, and handleTouch sets it directly while dragging. onPanelExpanded and
 * onPanelCollapsed come only from the end of an animation.
 */
package net.dravafen.papertrell.components.homescreen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds two children: the content, and a panel resting at the bottom with only its drag view
 * showing. The panel slides up over the content (expandPane) and back (collapsePane), or follows a
 * drag on the drag view; a tap on the drag view toggles it. The slide offset is 0 when expanded
 * and 1 when collapsed.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		public void onPanelSlide(View panel, float slideOffset);

		public void onPanelExpanded(View panel);

		public void onPanelCollapsed(View panel);
	}

	private static final int SLIDE_DURATION = 300;

	private View dragView;
	private PanelSlideListener panelSlideListener;
	/**
	 * Starts at 1, so the panel is collapsed on its first layout.
	 */
	private float slideOffset = 1;
	private int slideRange;
	private ValueAnimator slideAnimator;
	private int touchSlop;
	private boolean isTracking, isDragging;
	private float downY, downOffset;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragView(View dragView) {
		this.dragView = dragView;
		requestLayout();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		this.panelSlideListener = listener;
	}

	public void expandPane() {
		slideTo(0);
	}

	public void collapsePane() {
		slideTo(1);
	}

	private View getPanel() {
		// Child 0 is the content and child 1 the panel; further children are neither measured nor
		// laid out.
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int getCollapsedHeight() {
		// Uses the measured height, so this reads 0 until the drag view has been measured.
		return dragView == null ? 0 : dragView.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		View panel = getPanel();
		// The panel is measured before getCollapsedHeight is read, so a drag view inside the panel
		// already has its measured height.
		if (panel != null)
			measureChild(panel, widthMeasureSpec, heightMeasureSpec);
		int collapsedHeight = getCollapsedHeight();
		if (getChildCount() > 0)
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - collapsedHeight), MeasureSpec.EXACTLY));
		// Example: a 900px panel with a 100px drag view gives slideRange 800, the distance the
		// panel travels from collapsed to expanded.
		slideRange = panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - collapsedHeight);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		if (getChildCount() > 0)
			getChildAt(0).layout(0, 0, r - l, getChildAt(0).getMeasuredHeight());
		View panel = getPanel();
		if (panel != null) {
			// The panel's top sits the collapsed height above the bottom, for example 1200 - 100 =
			// 1100, so before translation only the drag view's height shows.
			int top = height - getCollapsedHeight();
			panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
		}
		// Reapplying the offset after every layout keeps the translation in step with a slideRange
		// that onMeasure may have changed.
		applyOffset(slideOffset);
	}

	private void applyOffset(float offset) {
		slideOffset = offset;
		View panel = getPanel();
		if (panel == null)
			return;
		// Offset 1 gives translation 0 (collapsed) and offset 0 gives -slideRange (expanded). With
		// slideRange 800, an offset of 0.25 moves the panel up 600px.
		panel.setTranslationY(-(1 - offset) * slideRange);
		if (panelSlideListener != null)
			panelSlideListener.onPanelSlide(panel, offset);
	}

	private void slideTo(final float target) {
		// Cancelling the running animation stops two animators from writing slideOffset; the new
		// one starts from wherever the offset is now.
		if (slideAnimator != null)
			slideAnimator.cancel();
		slideAnimator = ValueAnimator.ofFloat(slideOffset, target);
		slideAnimator.setDuration(SLIDE_DURATION);
		slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
				// Only the update at fraction 1 reports the end. A cancelled slide stops before
				// that, so it never calls onSlideEnd.
				if (animation.getAnimatedFraction() >= 1f)
					onSlideEnd();
			}
		});
		slideAnimator.start();
	}

	private void onSlideEnd() {
		View panel = getPanel();
		if (panelSlideListener == null || panel == null)
			return;
		// Any final offset other than exactly 0 or 1 notifies neither callback.
		if (slideOffset == 0)
			panelSlideListener.onPanelExpanded(panel);
		else if (slideOffset == 1)
			panelSlideListener.onPanelCollapsed(panel);
	}

	private boolean isOnDragView(MotionEvent ev) {
		if (dragView == null || getPanel() == null)
			return false;
		Rect rect = new Rect();
		dragView.getHitRect(rect);
		// The hit rect is in the drag view's parent's coordinates. It is shifted into this
		// layout's coordinates, then by the panel's current translationY, which that shift leaves
		// out.
		offsetDescendantRectToMyCoords((View) dragView.getParent(), rect);
		rect.offset(0, (int) getPanel().getTranslationY());
		return rect.contains((int) ev.getX(), (int) ev.getY());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleTouch(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Once a touch started on the drag view, returning true keeps the rest of the gesture
		// coming here even while handleTouch returns false.
		return handleTouch(ev) || isTracking;
	}

	/**
	 * A drag past the touch slop moves the panel; a tap on the drag view toggles it and still
	 * reaches the drag view's own click listener.
	 */
	private boolean handleTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down event is never intercepted, so children still receive it. It only records
			// whether the gesture began on the drag view, plus the starting y and offset.
			isTracking = isOnDragView(ev);
			isDragging = false;
			downY = ev.getY();
			downOffset = slideOffset;
			return false;
		case MotionEvent.ACTION_MOVE:
			// Gestures that began elsewhere are ignored, as is a panel with no travel. The
			// slideRange check also keeps the division below from dividing by zero.
			if (!isTracking || slideRange == 0)
				return false;
			if (!isDragging && Math.abs(ev.getY() - downY) > touchSlop) {
				isDragging = true;
				if (slideAnimator != null)
					slideAnimator.cancel();
			}
			if (isDragging)
				applyOffset(Math.max(0, Math.min(1, downOffset + (ev.getY() - downY) / slideRange)));
			// Once dragging, returning true lets onInterceptTouchEvent take the gesture away from
			// the children.
			return isDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isTracking) {
				isTracking = false;
				if (isDragging)
					slideTo(slideOffset < 0.5f ? 0 : 1);
				else if (ev.getActionMasked() == MotionEvent.ACTION_UP)
					slideTo(slideOffset < 0.5f ? 1 : 0);
				return isDragging;
			}
			return false;
		}
		return false;
	}
}
