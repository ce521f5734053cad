/*
 * Builds the dialog content in code: a header frame, a title line and a single-line field
 * prefilled with the given text. Cancel reports to the listener and the dialog closes. The OK
 * handler is replaced once the dialog is shown, so Done depends on show() being used and on the
 * listener's answer.
 */
package net.dravafen.papertrell.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.dravafen.papertrell.utils.BitmapUtils;

/**
 * A dialog asking for one line of text (e.g. a bookmark title) under the page's header image
 * and, when visible, its header text. Done closes it only when the listener accepts the text.
 */
public class AddNewView {

	public interface AddNewListener {
		void onBtnCancelClick();

		/**
		 * Returning true closes the dialog. False keeps it open with the text as typed.
		 */
		boolean onBtnDoneClick(String textEntered);
	}

	private final AlertDialog dialog;
	private final EditText etText;
	private final AddNewListener listener;

	public AddNewView(Context context, boolean isTitleVisible, String headerText, String title,
			String text, String headerImage, AddNewListener listener) {
		this.listener = listener;
		LinearLayout llContent = new LinearLayout(context);
		llContent.setOrientation(LinearLayout.VERTICAL);

		FrameLayout flHeader = new FrameLayout(context);
		ImageView ivHeader = new ImageView(context);
		ivHeader.setScaleType(ImageView.ScaleType.CENTER_CROP);
		BitmapUtils.setHeaderImage(context, headerImage, ivHeader, new Bundle());
		flHeader.addView(ivHeader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The FrameLayout stacks the header text over the image, and the text is added only when
		// isTitleVisible is set.
		if (isTitleVisible) {
			PTextView tvHeader = new PTextView(context, null);
			tvHeader.setText(headerText);
			tvHeader.setGravity(Gravity.CENTER);
			tvHeader.setPadding(10, 10, 10, 10);
			flHeader.addView(tvHeader);
		}
		llContent.addView(flHeader);

		PTextView tvTitle = new PTextView(context, null);
		tvTitle.setText(title);
		tvTitle.setPadding(20, 20, 20, 10);
		llContent.addView(tvTitle);

		etText = new EditText(context);
		etText.setSingleLine(true);
		etText.setText(text);
		llContent.addView(etText);

		// getButton returns null until the dialog is shown, so the OK button gets no listener here
		// and show() attaches its real handler.
		dialog = new AlertDialog.Builder(context).setView(llContent)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// After this runs, AlertDialog dismisses itself as it does for any builder
						// button.
						AddNewView.this.listener.onBtnCancelClick();
					}
				}).create();
	}

	public void show() {
		dialog.show();
		// Set after show() so that a refused text leaves the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field's current text is read on each click, so a refused entry can be
				// corrected and sent again.
				if (listener.onBtnDoneClick(etText.getText().toString()))
					dialog.dismiss();
			}
		});
	}
}
