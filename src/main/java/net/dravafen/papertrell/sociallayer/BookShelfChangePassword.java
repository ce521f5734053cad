/*
 * Reuses EditDialog's single field for the password and adds a confirmation field below it. Done
 * checks the length and the match here, and only then hands the password and email to the
 * listener, whose answer decides whether the dialog closes.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * Dialog asking for a new password (entered twice, at least 6 characters) for the account of
 * emailID, for example before a social network can be disconnected.
 */
public class BookShelfChangePassword extends EditDialog {

	public interface ChangePasswordListener {
		boolean onBtnDoneClick(String newchangedPassword, String emailID);

		void onBtnCancelClick(String textEntered);
	}

	private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	private final ChangePasswordListener cpListener;
	private final String emailID;
	private final EditText etConfirm;

	public BookShelfChangePassword(Context context, String title, String message, String emailID,
			ChangePasswordListener listener) {
		super(context, title, message, "Password", null);
		this.cpListener = listener;
		this.emailID = emailID;
		// The base field is built for email input, so it is switched to hidden-password input
		// here.
		etText.setInputType(PASSWORD);
		etConfirm = addField("Confirm password", PASSWORD);
	}

	@Override
	protected boolean onDone(String password) {
		// The length is checked on text EditDialog has already trimmed, so " abc12 " counts 5
		// characters and fails.
		if (password.length() < 6) {
			etText.setError("Password must be a minimum of 6 characters");
			return false;
		}
		// The confirmation is trimmed too, so both entries are compared the same way.
		if (!password.equals(etConfirm.getText().toString().trim())) {
			etConfirm.setError("Passwords do not match");
			return false;
		}
		return cpListener.onBtnDoneClick(password, emailID);
	}

	@Override
	protected void onCancel(String text) {
		cpListener.onBtnCancelClick(text);
	}
}
