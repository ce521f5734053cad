package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The store screens' sliding pane: the slide menu lies under the content, which SlideMenuButton
 * opens. Dragging is allowed only while setCanScroll(true) (BookStoreSlideMenu sets it while open).
 */
public class CustomSlidingPanel extends SlidingPaneLayout
{
	private boolean canScroll = false;

	public CustomSlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll)
	{
		this.canScroll = canScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return canScroll && super.onTouchEvent(ev);
	}
}
