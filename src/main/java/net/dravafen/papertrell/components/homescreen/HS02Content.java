/*
 * Lays out every menu item side by side in one horizontal LinearLayout, inflating one item view
 * per entry and filling it with the entry's background image or colour and its caption. All the
 * work happens in the constructor.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;

public class HS02Content extends LinearLayout {

	private Context mContext;
	private ArrayList<MenuList> menuList;

	public HS02Content(Context context, ArrayList<MenuList> menuList) {

		super(context);
		this.mContext = context;
		this.menuList = menuList;
		init();
		loadViews();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
	}

	private void loadViews() {
		// One LayoutParams object, 700 by 950 px with a 5 px top margin and a 10 px left margin,
		// is shared by every item image.
		android.widget.LinearLayout.LayoutParams mParamImage = new LayoutParams(700, 950);
		mParamImage.topMargin = 5;
		mParamImage.leftMargin = 10;

		for (int i = 0; i < menuList.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.hs02_menu_item, null);

			ImageView iv = (ImageView) view.findViewById(R.id.ivCotnentItem);
			PTextView tvCaption = (PTextView) view.findViewById(R.id.tvCaption);

			BitmapUtils
					.setImageOrColor(mContext, iv, menuList.get(i).bgImage, true, null);
			tvCaption.setText(menuList.get(i).caption);
			iv.setLayoutParams(mParamImage);

			addView(view);
		}

	}
}
