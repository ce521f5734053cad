/*
 * Binds one grid page of menu cells, each an image with a caption taken from a MenuList item. The
 * constructor and onConfigurationChanged both run setViewParamHeight, which derives the square
 * image size and, for HS01, the row height from the screen height, orientation and content height.
 * getView inflates a row once and keeps its views in a HolderItemViews tag. It restyles the
 * caption on every bind and loads each position's bitmap into imageCache the first time that
 * position is bound.
 */
package net.dravafen.papertrell.components.homescreen.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.HolderItemViews;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.MenuList;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.TextUtils;

public class MenuGridAdapter extends BaseAdapter {

	private Context context;
	private List<MenuList> menuItem;
	/**
	 * Static, so every adapter shares one Bundle; it is created only while still null, and each
	 * setViewParamHeight call writes the same maxWidth into it before it is handed to the bitmap
	 * loader.
	 */
	private static Bundle extraImage;
	private LayoutInflater inflater;
	private int resourceid;
	/**
	 * Indexed by position: getView appends one entry whenever it reaches a position at or past the
	 * current size, and entries are never removed, so a bitmap keeps the width it was resized to
	 * when first loaded, even after a configuration change.
	 */
	private ArrayList<Bitmap> imageCache = new ArrayList<Bitmap>();
	private AbsListView.LayoutParams gvParam;
	private LinearLayout.LayoutParams viewParam;
	private LinearLayout.LayoutParams textviewParam;
	private int viewPadding;
	private int pageType;
	private int captionVisiblity;
	private int screenHeight;
	private boolean isLandscape;
	private int hs01RowHeight;
	private int contentHeight;

	public MenuGridAdapter(Context c, int _resourceid, List<MenuList> temp, int screenHeight, boolean isLandscape, int _pageType, int _captionVisiblity, int _ContentHeight) {

		this.context = c;
		this.menuItem = temp;
		this.screenHeight = screenHeight;
		this.isLandscape = isLandscape;
		this.pageType = _pageType;
		this.captionVisiblity = _captionVisiblity;
		this.contentHeight = _ContentHeight;

		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceid = _resourceid;

		textviewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		boolean IS_TABLET = PapyrusConst.IS_TABLET;

		if (extraImage == null) {
			extraImage = new Bundle();
		}
		setViewParamHeight();
	}

	private void setViewParamHeight() {

		viewPadding = (PapyrusConst.ALLOW_SCREEN_ROTATION && isLandscape) ? 5 : 15;
		int adjustedHeight = 0;

		// Any other page type leaves adjustedHeight at 0, so images get 0 by 0 params.
		if (this.pageType == MenuPagerAdapter.PAGE_TYPE_HS01) {

			adjustedHeight = MathUtils.getRatioOf(screenHeight, 104, 800);// 104
			// Integer division spreads the content height over three rows, e.g. 901 gives rows of
			// 300. Only HS01 sets it; for HS03 it keeps its previous value, but gvParam is applied
			// to rows only for HS01.
			hs01RowHeight = contentHeight / 3;
		} else if (this.pageType == MenuPagerAdapter.PAGE_TYPE_HS03) {

			adjustedHeight = isLandscape ? MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH, 400, 1920) : MathUtils.getRatioOf(screenHeight, 208, 850);
		}

		gvParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, hs01RowHeight);

		extraImage.putInt("maxWidth", 501);

		// Images are square, and the caption gets the same width; every caption inflated here
		// shares the textviewParam object, so updating its width reaches them too.
		viewParam = new LinearLayout.LayoutParams((adjustedHeight), (adjustedHeight));
		textviewParam.width = viewParam.width;
	}

	public void onConfigurationChanged(int screenHeight, boolean isLandscape, int _ContentHeight) {

		this.screenHeight = screenHeight;
		this.isLandscape = isLandscape;
		this.contentHeight = _ContentHeight;

		setViewParamHeight();
		// Rebinding the rows makes getView apply the new viewParam and gvParam.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return menuItem.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the boxed position, not the MenuList item.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ImageView imgbg;
		PTextView tvcaption;
		final MenuList item = menuItem.get(position);

		if (v == null) {

			v = inflater.inflate(this.resourceid, null);

			final HolderItemViews holder = new HolderItemViews((ImageView) v.findViewById(R.id.mnuImage), (PTextView) v.findViewById(R.id.txtCaption));
			v.setTag(holder);

			imgbg = holder.getIvOne();
			imgbg.setOnTouchListener(new OnTouchAnimator());

			tvcaption = holder.gettvCaption();

			// Keep the caption's layout colours so rows bound to items without their own can restore
			// them.
			tvcaption.setTag(R.id.txtCaption, new Object[] { tvcaption.getTextColors(), tvcaption.getBackground() });

			if (PapyrusConst.SCREEN_HEIGHT < 480 && PapyrusConst.SCREEN_WIDTH < 320) {
				tvcaption.setLines(1);
				tvcaption.setMaxLines(1);
			}

			if (PapyrusConst.IS_TABLET) {
				tvcaption.setTextSize(20);
			}

			tvcaption.setLayoutParams(textviewParam);

		} else {

			final HolderItemViews holder = (HolderItemViews) v.getTag();

			imgbg = holder.getIvOne();
			tvcaption = holder.gettvCaption();
		}

		// The caption shows only when captionVisiblity is 0 and the caption is not blank;
		// INVISIBLE, unlike GONE, still takes its space in the layout.
		if (captionVisiblity == 0 && !item.caption.trim().equals("")) {
			tvcaption.setVisibility(View.VISIBLE);
		} else {
			tvcaption.setVisibility(View.INVISIBLE);
		}

		Object[] captionDefaults = (Object[]) tvcaption.getTag(R.id.txtCaption);

		// Colours are set on every bind because rows are recycled: an item without its own colour
		// gets the defaults saved at inflation, not the previous item's colour.
		if (item.textColor != null && !item.textColor.equals("")) {
			tvcaption.setTextColor(TextUtils.parseStringToColor(item.textColor, "#000000"));
		} else {
			tvcaption.setTextColor((ColorStateList) captionDefaults[0]);
		}

		// Only values starting with # are parsed; anything else restores the saved background
		// drawable.
		if (item.captionBackground != null && !item.captionBackground.equals("") && item.captionBackground.startsWith("#")) {
			tvcaption.setBackgroundColor(Color.parseColor(item.captionBackground));
		} else {
			tvcaption.setBackgroundDrawable((Drawable) captionDefaults[1]);
		}
		// Each position's bitmap is loaded once; a failed load or an IOException while resizing
		// stores null, so later binds show no image instead of retrying.
		if (position >= imageCache.size()) {

			Bitmap bmp;
			bmp = BitmapUtils.getBitmapFromApplicatioinFolder(context, item.bgImage, extraImage);

			if (bmp != null) {

				try {
					// Resized to the image width read from viewParam at load time.
					bmp = BitmapUtils.getResizedBitmap(bmp, viewParam.width, FileUtils.getSDCardPathOf(item.bgImage));
				} catch (IOException e) {
					e.printStackTrace();
					bmp = null;
				}

			}
			// keep one cache slot per position, even when the image could not be loaded
			imageCache.add(bmp);
		}

		// Only HS01 rows get the fixed row height from gvParam.
		if (this.pageType == MenuPagerAdapter.PAGE_TYPE_HS01) {

			v.setLayoutParams(gvParam);
		}
		Bitmap img = imageCache.get(position);
		// A null or recycled bitmap clears the image, so a recycled row does not keep the image it
		// showed before.
		if (img != null && !img.isRecycled()) {
			imgbg.setImageBitmap(img);
		} else {
			imgbg.setImageDrawable(null);
		}

		imgbg.setLayoutParams(viewParam);
		tvcaption.setText(item.caption);
		v.setPadding(0, 0, 0, 0);

		return v;
	}
}
