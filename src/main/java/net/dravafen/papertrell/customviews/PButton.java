package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose typeface is picked by number, as in PTextView.
 */
public class PButton extends Button {

	public PButton(Context context) {
		super(context);
	}

	public PButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTypeFace(int font) {
		setTypeface(PTextView.getTypeFace(getContext(), font));
	}
}
