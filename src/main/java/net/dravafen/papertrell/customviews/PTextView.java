package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A TextView whose typeface is picked by number: 0-3 are Typeface.NORMAL, BOLD, ITALIC and
 * BOLD_ITALIC, the others further weights of the app font. A font missing from the assets falls
 * back to the system font in the matching style.
 */
public class PTextView extends TextView {

	private static final String[] FONTS = { "Raleway-Regular", "Raleway-Bold", "Raleway-Italic",
			"Raleway-BoldItalic", "Raleway-Light", "Raleway-Medium", "Raleway-SemiBold",
			"Raleway-ExtraBold", "Raleway-MediumItalic", "Raleway-SemiBoldItalic",
			"Raleway-Black", "Raleway-Thin" };

	private static final HashMap<Integer, Typeface> typefaces = new HashMap<Integer, Typeface>();

	public PTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTypeFace(int font) {
		setTypeface(getTypeFace(getContext(), font));
	}

	static synchronized Typeface getTypeFace(Context context, int font) {
		int index = font >= 0 && font < FONTS.length ? font : 0;
		Typeface typeface = typefaces.get(index);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + FONTS[index] + ".otf");
			} catch (RuntimeException e) {
				typeface = Typeface.defaultFromStyle(index < 4 ? index : Typeface.NORMAL);
			}
			typefaces.put(index, typeface);
		}
		return typeface;
	}
}
