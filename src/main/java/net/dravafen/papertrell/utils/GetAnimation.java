package net.dravafen.papertrell.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the view animations used across the screens, each with its duration set.
 */
public class GetAnimation {

	public static AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha, int durationMillis) {
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(durationMillis);
		return animation;
	}

	/**
	 * All four values are of the one type (Animation.ABSOLUTE, RELATIVE_TO_SELF or
	 * RELATIVE_TO_PARENT).
	 */
	public static TranslateAnimation getTranslateAnim(float fromX, float toX, float fromY, float toY, int durationMillis, int type) {
		TranslateAnimation animation = new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY);
		animation.setDuration(durationMillis);
		return animation;
	}

	public static ScaleAnimation getScaleAnim(float fromX, float toX, float fromY, float toY, int pivotXType, float pivotX,
			int pivotYType, float pivotY, int durationMillis) {
		ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotX, pivotYType, pivotY);
		animation.setDuration(durationMillis);
		return animation;
	}
}
