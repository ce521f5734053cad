/*
 * Cuts the largest centred square out of the bitmap and shows it in a dialog with an OK button.
 */
package net.dravafen.papertrell.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows the largest centred square of a picked photo.
 */
public class ImageCropView {

	private final Context context;
	private final Bitmap bitmap;

	public ImageCropView(Context context, Bitmap bitmap) {
		this.context = context;
		this.bitmap = bitmap;
	}

	public void showCropView() {
		// With no bitmap, no dialog is shown.
		if (bitmap == null)
			return;
		// Example: 400x300 gives side 300, x offset (400 - 300) / 2 = 50 and y offset 0.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		ImageView ivCropped = new ImageView(context);
		ivCropped.setImageBitmap(cropped);
		new AlertDialog.Builder(context).setView(ivCropped).setPositiveButton(android.R.string.ok, null).show();
	}
}
