/*
 * Builds and immediately shows an alert dialog from its constructor and forwards button presses to
 * an optional ShowAlertListener; hide and dismissDialog act on the dialog that show() returned.
 */
package net.dravafen.papertrell.baselibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ShowAlert extends AlertDialog.Builder {
	private String title;
	private String message;
	private String positiveButton;
	private String negativeButton;
	private AlertDialog alertDialog;
	private ShowAlertListener listener;
	private Context mContext;

	public ShowAlert(Context context, String message, String positiveButton,
			String negativeButton, String title, ShowAlertListener listener) {
		super(context);
		mContext = context;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.title = title;
		this.listener = listener;
		// Title, message and buttons must all be set before show(), which builds the dialog from
		// them.
		showAlert();
		alertDialog = show();
	}

	private void showAlert() {
		if (title != null && !title.equals("")) {
			setTitle(title);
		}

		setMessage(message);
		// Cancelling, such as with the back key, is reported as a negative choice, and the dialog
		// is then dismissed.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onNegativeBtnClicked();
				}
				alertDialog.dismiss();
			}
		});
		setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onPositiveBtnClicked();

			}
		});
		// The negative button is added only when its text is non-null.
		if (negativeButton != null) {
			setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNegativeBtnClicked();
						dialog.dismiss();
					}
				}
			});
		}
	}

	public void hide() {
		alertDialog.hide();
	}

	public void dismissDialog() {
		alertDialog.dismiss();
	}

	public interface ShowAlertListener {
		public void onPositiveBtnClicked();

		public void onNegativeBtnClicked();
	}
}
