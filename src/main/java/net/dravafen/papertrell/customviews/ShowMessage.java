package net.dravafen.papertrell.customviews;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with a title and an OK button.
 */
public class ShowMessage extends AlertDialog.Builder {

	public ShowMessage(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
		setPositiveButton(android.R.string.ok, null);
	}
}
