/*
 * Builds its layout in code: a message, then text fields, then a Cancel and an OK button.
 * Subclasses add fields through addField and override onDone and onCancel. Both buttons pass the
 * first field's trimmed text. Cancel always dismisses, while OK dismisses only when onDone returns
 * true.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog asking for one text (for example the email a social sign-in lacks). Done closes it only
 * when the listener accepts the text; Cancel closes it.
 */
public class EditDialog extends Dialog {

	public interface EditDialogListener {
		boolean onBtnDoneClick(String textEntered);

		void onBtnCancelClick(String textEntered);
	}

	private final EditDialogListener listener;
	private final LinearLayout llContent;
	protected final EditText etText;

	public EditDialog(Context context, String title, String message, String hint, EditDialogListener listener) {
		super(context);
		this.listener = listener;
		setTitle(title);
		llContent = new LinearLayout(context);
		llContent.setOrientation(LinearLayout.VERTICAL);
		llContent.setPadding(20, 20, 20, 20);
		TextView tvMessage = new TextView(context);
		tvMessage.setText(message);
		llContent.addView(tvMessage);
		LinearLayout llButtons = new LinearLayout(context);
		llButtons.addView(newButton(context, context.getString(android.R.string.cancel), false));
		llButtons.addView(newButton(context, context.getString(android.R.string.ok), true));
		llContent.addView(llButtons);
		// The first field is added after the button row exists, because addField inserts before
		// the last child. Its default input type is email.
		etText = addField(hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		setContentView(llContent);
	}

	/** Adds a text field above the buttons. */
	protected EditText addField(String hint, int inputType) {
		EditText et = new EditText(getContext());
		et.setHint(hint);
		et.setInputType(inputType);
		// Index childCount - 1 puts each new field just above the button row, so fields appear in
		// the order they were added.
		llContent.addView(et, llContent.getChildCount() - 1);
		return et;
	}

	private Button newButton(Context context, String text, final boolean isDone) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDone) {
					onCancel(etText.getText().toString().trim());
					dismiss();
				} else if (onDone(etText.getText().toString().trim())) {
					dismiss();
				}
			}
		});
		return button;
	}

	/**
	 * A subclass that passes a null listener, as BookShelfChangePassword does, must override both
	 * onDone and onCancel.
	 */
	protected boolean onDone(String text) {
		return listener.onBtnDoneClick(text);
	}

	protected void onCancel(String text) {
		listener.onBtnCancelClick(text);
	}
}
