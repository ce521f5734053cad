/*
 * Builds a two-state background from two rounded GradientDrawable shapes.
 */
package net.dravafen.papertrell.customviews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

/**
 * Gives a view a background of one colour, another while pressed, with rounded corners.
 */
public class CustomSelector {

	public static void setSelector(View view, int normalColor, int pressedColor, int cornerRadius) {
		StateListDrawable selector = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, and the empty set matches every
		// state, so pressed must be added first.
		selector.addState(new int[] { android.R.attr.state_pressed }, getShape(pressedColor, cornerRadius));
		selector.addState(new int[] {}, getShape(normalColor, cornerRadius));
		view.setBackgroundDrawable(selector);
	}

	private static GradientDrawable getShape(int color, int cornerRadius) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(cornerRadius);
		return shape;
	}
}
