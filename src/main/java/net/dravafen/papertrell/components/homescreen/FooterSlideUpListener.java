package net.dravafen.papertrell.components.homescreen;

import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

/**
 * Listens to the app bar's slide-up animation: the bar comes in scrolled to its first item.
 */
public class FooterSlideUpListener implements Animation.AnimationListener {

	private HorizontalScrollView svBarItems;

	public FooterSlideUpListener(HorizontalScrollView svBarItems) {
		this.svBarItems = svBarItems;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		svBarItems.scrollTo(0, 0);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
