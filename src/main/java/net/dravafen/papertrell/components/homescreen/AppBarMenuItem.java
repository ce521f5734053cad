/*
 * A row of app bar buttons that is built entirely in the constructor. It sizes one column from a
 * density-scaled base width, then inflates an item view for each MenuList entry, with an optional
 * caption and an icon loaded from the application folder. Each item view goes into the parent
 * layout passed in, not into this view. A click on an item passes that entry's action, caption,
 * params, internal link and xml file to the MenuItemListener. getItemViewWidth reports the row's
 * total width so that the caller can decide how to align it.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class AppBarMenuItem extends LinearLayout {

	public static final int APP_MENU_EXTRA_SPACE = 30;

	private ArrayList<MenuList> mList;

	private Context mContext;
	private LinearLayout parentLayout;
	private LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private int tvHeight = -1;
	private MenuItemListener mListener;

	private int columnWidth;
	private boolean showCaption;
	private int bottomHeight;

	public AppBarMenuItem(Context context, LinearLayout parentLayout, ArrayList<MenuList> arrList, MenuItemListener listener,
			int bottomHeight, boolean showCaption) {
		super(context);
		this.showCaption = showCaption; 
		this.bottomHeight = bottomHeight;
		this.mParam.height = bottomHeight;
		this.mParam.leftMargin = 10;
		this.mParam.gravity = Gravity.TOP;
		int currWidth = PapyrusConst.SCREEN_WIDTH; 
		float multiplyFactor = (PapyrusConst.IS_TABLET) ? 1.3f : 1.0f; 
		// The base column is 70 dp, or 91 dp on tablets, converted to pixels with DISPLAY_DENSITY;
		// for example, a phone at density 2.0 gets 140 px.
		this.columnWidth = (int)((70*multiplyFactor)* PapyrusConst.DISPLAY_DENSITY);

		// For example, 800 px divided by 140 px columns is 5 with 100 px left over; that is more
		// than 70, so the count becomes 6.
		int currNoOfitemsShownInHomeScreen = (currWidth/this.columnWidth);

		// round up when more than half a column is left over
		if((currWidth%this.columnWidth) > (this.columnWidth/2)){
			currNoOfitemsShownInHomeScreen +=1;
		}
		// With exactly that many items, the columns stretch to share the width evenly, e.g. 800/6
		// = 133 px. With more items, e.g. 8, the width becomes 800/5.5 = 145 px. With fewer items,
		// the base width is kept.
		if(arrList.size() == currNoOfitemsShownInHomeScreen){
			this.columnWidth = (currWidth/currNoOfitemsShownInHomeScreen);
		}else if(arrList.size() > currNoOfitemsShownInHomeScreen){
			// leave half an item visible to hint that the bar scrolls
			this.columnWidth = (int)(currWidth/(currNoOfitemsShownInHomeScreen-0.5)); 
		}
		this.mListener = listener;
		Utils.Logd("column width "+columnWidth,"logwi");

		this.mContext = context;
		this.parentLayout = parentLayout;
		this.mList = arrList;
		loadMenus();

	}

	private void loadMenus() {
		// Caption ids start at 1 and go up by one per item, so each caption in the row gets a
		// distinct id.
		int i = 1;

		int iconsize = PapyrusConst.layoutHeights.getAppBarIconSize();
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(iconsize,iconsize);
		imgParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (final MenuList menuItem1 : mList) {
			View view = vi.inflate(R.layout.homescreen01_appbar_item,null);
			view.setLayoutParams(mParam);

			PTextView tv = (PTextView) view.findViewById(R.id.txtCaption);
			// The caption is hidden when captions are turned off or the text is blank; the text
			// and background colours apply only to values that start with '#'.
			if(showCaption && !menuItem1.caption.trim().equals("")){
				tv.setTypeFace(5);
				tv.setText(menuItem1.caption);
				if ((menuItem1.textColor != null) && (menuItem1.textColor.startsWith("#"))) {
					tv.setTextColor(TextUtils.parseStringToColor(menuItem1.textColor, "#000000"));
				}

				if ((menuItem1.captionBackground != null) && (menuItem1.captionBackground.startsWith("#"))) {
					tv.setBackgroundColor(Color.parseColor(menuItem1.captionBackground));
				}
			}else{
				tv.setVisibility(View.GONE);
			}
			tv.setId(i++);
			ImageView imgBg = (ImageView) view.findViewById(R.id.mnuImage);
			imgBg.setLayoutParams(imgParams);
			// The icon is set only when the bitmap loads and the resized copy is neither null nor
			// recycled; an IOException during resizing leaves the icon empty.
			Bitmap bmp = BitmapUtils.getBitmapFromApplicatioinFolder(mContext,menuItem1.bgImage,null);
			if (bmp != null) {
				try {
					bmp = BitmapUtils.getResizedBitmap(bmp, 100,FileUtils.getSDCardPathOf(menuItem1.bgImage));
					if ((bmp != null) && (!bmp.isRecycled()))
						imgBg.setImageBitmap(bmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Added to the caller's parentLayout with a size of columnWidth by bottomHeight; these
			// params replace mParam for the item inside that layout.
			parentLayout.addView(view, new LinearLayout.LayoutParams(columnWidth,bottomHeight));

			// menuItem1 is final, so each listener keeps the entry it was created for.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mListener !=null){
						mListener.onItemClicked(menuItem1.action, menuItem1.caption, menuItem1.actionParams,menuItem1.internalLink,menuItem1.xmlFile);
					}

				}
			});
			view.setOnTouchListener(new OnTouchAnimator());
		}
	}

	public int getItemViewWidth() {
		// The total assumes that every item is columnWidth wide; for example, 8 items of 145 px
		// give 1160 px.
		return columnWidth * mList.size();
	}

}
