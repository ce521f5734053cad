package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.widget.TextView;

/**
 * Text view made by the register screens' view factory.
 */
public class MBTextView extends TextView {
	public MBTextView(Context context) {
		super(context);
	}
}
