/*
 * Each press starts a 100 ms shrink to 90% of the view's size, and release or cancel starts the
 * reverse animation back to full size.
 */
package net.dravafen.papertrell.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Shrinks a view slightly while it is pressed. The touch is not consumed, so clicks still arrive.
 */
public class OnTouchScaleAnimator implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ScaleAnimation animation = null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Pivot 0.5 relative to self is the view's centre, so it shrinks evenly toward the
			// middle.
			animation = GetAnimation.getScaleAnim(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f, 100);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			animation = GetAnimation.getScaleAnim(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f, 100);
			break;
		}
		if (animation != null) {
			// Fill-after holds the end scale until the next animation replaces it. Move and other
			// actions leave animation null and change nothing.
			animation.setFillAfter(true);
			v.startAnimation(animation);
		}
		return false;
	}
}
