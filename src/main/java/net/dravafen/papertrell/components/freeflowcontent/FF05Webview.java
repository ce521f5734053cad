package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * The FF05 reader's web view (layout ff05, id wvFreeFlowContentViewff05). Touches go first to the
 * listener set with seOnTouchListener, then to FF05's gesture detector (page turns, taps), then
 * to the web view. A fixed layout page enables zoom; while zoomed in FF05 ignores its gestures.
 */
public class FF05Webview extends WebView {

	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;
	private boolean enableZoom = false;

	public FF05Webview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void seOnTouchListener(View.OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setEnableZoom(boolean enableZoom) {
		this.enableZoom = enableZoom;
	}

	/**
	 * True when zoom is enabled and the page is scaled up beyond its smallest scale.
	 */
	public boolean isZoomedIn() {
		return enableZoom && canZoomOut();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null && touchListener.onTouch(this, event))
			return true;
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
