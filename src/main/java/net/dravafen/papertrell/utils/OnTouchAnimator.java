package net.dravafen.papertrell.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Dims a view while it is pressed. The touch is not consumed, so clicks still arrive.
 */
public class OnTouchAnimator implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AlphaAnimation animation = null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			animation = GetAnimation.getAlphaAnimation(1f, 0.5f, 100);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			animation = GetAnimation.getAlphaAnimation(0.5f, 1f, 100);
			break;
		}
		if (animation != null) {
			animation.setFillAfter(true);
			v.startAnimation(animation);
		}
		return false;
	}
}
