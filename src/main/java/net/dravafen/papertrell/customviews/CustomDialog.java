package net.dravafen.papertrell.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog with an optional title, a message and one button per given label. A click reports
 * the button's position; the dialog closes when there is no listener or it returns true.
 */
public class CustomDialog extends Dialog {

	public interface CustomDialogListener {
		boolean onBtnClicked(int position);
	}

	public CustomDialog(Context context, String[] buttons, String title, String message,
			final CustomDialogListener listener) {
		super(context);
		if (title == null || title.equals(""))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			setTitle(title);

		LinearLayout llContent = new LinearLayout(context);
		llContent.setOrientation(LinearLayout.VERTICAL);
		llContent.setPadding(20, 20, 20, 20);
		PTextView tvMessage = new PTextView(context, null);
		tvMessage.setText(message);
		tvMessage.setPadding(0, 0, 0, 20);
		llContent.addView(tvMessage);

		LinearLayout llButtons = new LinearLayout(context);
		for (int i = 0; i < buttons.length; i++) {
			final int position = i;
			Button button = new Button(context);
			button.setText(buttons[i]);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener == null || listener.onBtnClicked(position))
						dismiss();
				}
			});
			llButtons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		llContent.addView(llButtons);
		setContentView(llContent);
	}
}
