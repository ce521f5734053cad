/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (served only as an apklib). A vertical
 * layout holding a "Refreshing..." line over the refreshable view: dragging down while the view
 * is at its top shows the line and calls the listener, until onRefreshComplete(). Only the
 * members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final T refreshableView;
	private final TextView tvRefreshing;
	private OnRefreshListener<T> onRefreshListener;
	private float downY = -1;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tvRefreshing = new TextView(context);
		tvRefreshing.setText("Refreshing...");
		tvRefreshing.setVisibility(GONE);
		addView(tvRefreshing, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPull();

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		tvRefreshing.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = isReadyForPull() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull of a tenth of the height from the top starts one refresh.
			if (downY >= 0 && !refreshing && event.getY() - downY > getHeight() / 10f) {
				downY = -1;
				refreshing = true;
				tvRefreshing.setVisibility(VISIBLE);
				if (onRefreshListener != null)
					onRefreshListener.onRefresh(this);
			}
			break;
		default:
			downY = -1;
		}
		return super.dispatchTouchEvent(event);
	}
}
