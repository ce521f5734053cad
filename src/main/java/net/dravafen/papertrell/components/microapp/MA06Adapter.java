/*
 * Builds each bookmark row of MA06's list from a BookmarkData item. The constructor takes a text
 * colour and a background once, and every row uses them. The background is applied only when a row
 * view is first inflated, since it is the same for all rows. Text, colour and visibility are set
 * on every call, because recycled views carry the previous row's values.
 */
package net.dravafen.papertrell.components.microapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.TextUtils;

/**
 * MA06's bookmark rows: title and subtitle in the button text colour over the button background (a
 * "#" colour at opacity 200, else an image of the book), odd rows shaded.
 */
public class MA06Adapter extends ArrayAdapter<BookmarkData> {

	private LayoutInflater inflater;
	private int resourceId, btnTextColor;
	private String btnBackground;

	public MA06Adapter(Context context, int resourceId, ArrayList<BookmarkData> bookmarks,
			int btnTextColor, String btnBackground) {
		super(context, resourceId, bookmarks);
		this.resourceId = resourceId;
		this.btnTextColor = btnTextColor;
		// A null background falls back to the grey "#999999", so getView needs no null check.
		this.btnBackground = btnBackground == null ? "#999999" : btnBackground;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resourceId, parent, false);
			ImageView ivBackground = (ImageView) convertView.findViewById(R.id.ivBackground);
			// A value starting with "#" is a colour, applied at opacity 200. Any other value is
			// loaded with getImageFromApplicationFolder, with a bundle whose Color is "#999999".
			if (btnBackground.startsWith("#")) {
				ivBackground.setBackgroundColor(TextUtils.parseStringToColor(
						ColorUtils.getColorWithOpacity(200, btnBackground), "#999999"));
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("Color", "#999999");
				ivBackground.setImageDrawable(BitmapUtils.getImageFromApplicationFolder(getContext(), btnBackground, bundle));
			}
		}
		BookmarkData bookmark = getItem(position);
		PTextView tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
		tvCaption.setText(bookmark.bookmarkTitle);
		tvCaption.setTextColor(btnTextColor);
		PTextView tvSubCaption = (PTextView) convertView.findViewById(R.id.tvSubCaption);
		tvSubCaption.setText(bookmark.bookmarkSubTitle);
		tvSubCaption.setTextColor(btnTextColor);
		// A null or empty subtitle hides its view, leaving the title alone on the row.
		tvSubCaption.setVisibility(bookmark.bookmarkSubTitle == null || bookmark.bookmarkSubTitle.equals("") ? View.GONE : View.VISIBLE);
		// Shows the overlay on odd positions only, shading every other row.
		convertView.findViewById(R.id.falternateColors).setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
