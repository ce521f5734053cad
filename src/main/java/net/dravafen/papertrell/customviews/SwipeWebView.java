package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that tells its listener of single taps and of swipes that scroll the page up.
 */
public class SwipeWebView extends WebView {

	public interface WebViewScrollListener {
		void onSingleTap();

		void onScrollup();
	}

	private WebViewScrollListener listener;
	private final GestureDetector gestureDetector;

	public SwipeWebView(Context context) {
		this(context, null);
	}

	public SwipeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null)
					listener.onSingleTap();
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A positive distanceY is a finger moving up, which scrolls the page up.
				if (listener != null && distanceY > 0 && Math.abs(distanceY) > Math.abs(distanceX))
					listener.onScrollup();
				return false;
			}
		});
	}

	public void setListener(WebViewScrollListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
