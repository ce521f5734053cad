/*
 * Keeps the first child of the activity's content frame sized to the window's visible area. A
 * global-layout listener compares the visible height with the root view's height on every layout
 * pass and sets the child's layout height. Call it after setContentView, since the constructor
 * reads that child.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen activity adjustResize does not shrink the content when the soft keyboard
 * opens (Android issue 5497). This resizes the content view to the visible area instead.
 */
public class AndroidBug5497Workaround {

	/**
	 * The instance stays reachable only through the listener it registers.
	 */
	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private final View mChildOfContent;
	private final FrameLayout.LayoutParams frameLayoutParams;
	/**
	 * The visible height seen on the last pass; it starts at 0, so the first layout always
	 * resizes.
	 */
	private int usableHeightPrevious;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		int usableHeightNow = r.bottom - r.top;
		if (usableHeightNow != usableHeightPrevious) {
			int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
			int heightDifference = usableHeightSansKeyboard - usableHeightNow;
			// A gap over a quarter of the root height counts as a keyboard: with root 1920 and
			// visible 1000, the difference 920 > 480, so the height becomes 1000; a 75 px
			// status-bar gap stays under the limit and keeps 1920.
			if (heightDifference > usableHeightSansKeyboard / 4) {
				frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
			} else {
				frameLayoutParams.height = usableHeightSansKeyboard;
			}
			mChildOfContent.requestLayout();
			// Recorded so the layout pass that requestLayout triggers sees no change and does not
			// resize again.
			usableHeightPrevious = usableHeightNow;
		}
	}
}
