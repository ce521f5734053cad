/*
 * Holds the bookshelf's theme and feature settings as static fields shared across the process,
 * plus SetHeader, which paints two header image views from them. A header value starting with "#"
 * is applied as a colour. Any other value is a file name under the bookshelf base directory; that
 * file is loaded once into a cached bitmap, and later calls reuse it. EnumClickAction maps stored
 * integer codes to the two title click behaviours.
 */
package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.Utils;

public class BookShelfTheme {
	public static int BOOKSHELF_THEME_COLOUR = 0;
	public static int HEADER_TEXT_COLOR = 0;
	
	public static Bitmap HEADER_FG_BITMAP = null;
	public static Bitmap BLURR_BITMAP = null;
	public static Bitmap HEADER_BG_BITMAP = null;
	public static String LANGUAGE_CODE = null;
	public static String ABOUT_CONTENT_URL = null;
	public static boolean MY_SHELVES_PARSED = true;
	public static boolean MY_SHELF_EXISTS = false;
	public static int NAV_MENU_BTN = 0;
	
	/**
	 * ivHeaderBG must be non-null whenever HEADER_BACKGROUND_IMAGE is set. ivHeaderForeground may
	 * be null, and then only the background is painted. A malformed "#" value makes
	 * Color.parseColor throw IllegalArgumentException.
	 */
	public static void SetHeader(ImageView ivHeaderBG,
			ImageView ivHeaderForeground) {
		if (BookShelfTheme.HEADER_BACKGROUND_IMAGE != null) {
			if (BookShelfTheme.HEADER_BACKGROUND_IMAGE.startsWith("#")) {
				ivHeaderBG.setBackgroundColor(Color
						.parseColor(BookShelfTheme.HEADER_BACKGROUND_IMAGE));
			} else {
				Bundle bundleImgExtras = Utils.getBundleImageExtra();
				
				bundleImgExtras.putString("Color", "#cccccc");

				// The file is read only while the cache is empty. A load that returns null leaves
				// the cache empty, so the next call tries again. A mutable copy of the loaded
				// bitmap is cached, not the returned bitmap itself.
				if (BookShelfTheme.HEADER_BG_BITMAP == null) {
					Bitmap bmpBackGround = BitmapUtils
							.getBitmap(ivHeaderBG.getContext(),
											PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
													+ File.separator
													+ BookShelfTheme.HEADER_BACKGROUND_IMAGE,
									true, bundleImgExtras);

					if (bmpBackGround != null)
						BookShelfTheme.HEADER_BG_BITMAP = bmpBackGround
								.copy(bmpBackGround.getConfig(), true);
				}

				// A cached bitmap that has been recycled is skipped and the view is left
				// unchanged. It is not reloaded either, because the cache field is no longer null.
				if (BookShelfTheme.HEADER_BG_BITMAP != null && !BookShelfTheme.HEADER_BG_BITMAP.isRecycled()) 
					ivHeaderBG.setImageBitmap(BookShelfTheme.HEADER_BG_BITMAP);

			}
		}

		if (BookShelfTheme.HEADER_FOREGROUND_IMAGE != null
				&& ivHeaderForeground != null) {
			if (BookShelfTheme.HEADER_FOREGROUND_IMAGE.startsWith("#")) {
				ivHeaderForeground.setBackgroundColor(Color
						.parseColor(BookShelfTheme.HEADER_FOREGROUND_IMAGE));
			} else {
				Bundle bundleImgExtras = Utils.getBundleImageExtra();
				
				bundleImgExtras.putString("Color", "#cccccc");

				if (BookShelfTheme.HEADER_FG_BITMAP == null) {
					if (PapyrusConst.SCREEN_DENSITY > 300
							&& BookShelfTheme.HEADER_FOREGROUND_IMAGE
									.contains(".")) {
						String[] hg = BookShelfTheme.HEADER_FOREGROUND_IMAGE
								.split("\\.");
						if (hg.length > 1) {
							if (new File(
									PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
											+ File.separator
											+ hg[0]
											+ "@2x." + hg[1]).exists()) {
								// The chosen variant replaces HEADER_FOREGROUND_IMAGE itself, so
								// every later reader of that field sees the rewritten name.
								BookShelfTheme.HEADER_FOREGROUND_IMAGE = hg[0]
										+ "@2x." + hg[1];
							} else if (new File(
									PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
											+ File.separator
											+ hg[0]
											+ "@xhdpi."
											+ hg[1]).exists()) {
								BookShelfTheme.HEADER_FOREGROUND_IMAGE = hg[0]
										+ "@xhdpi." + hg[1];
							}
						}
					}

					Bitmap bmpForeGround = BitmapUtils
							.getBitmap(
									ivHeaderForeground.getContext(),
									PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
											+ File.separator
											+ BookShelfTheme.HEADER_FOREGROUND_IMAGE,
									true, bundleImgExtras);

					if (bmpForeGround != null)
						BookShelfTheme.HEADER_FG_BITMAP = bmpForeGround
								.copy(bmpForeGround.getConfig(), true);
				}

				if (BookShelfTheme.HEADER_FG_BITMAP != null && !BookShelfTheme.HEADER_FG_BITMAP.isRecycled()) 
					ivHeaderForeground.setImageBitmap(BookShelfTheme.HEADER_FG_BITMAP);

			}
		}
	}

	/**
	 * Apart from SetHeader's writes to the two cached bitmaps and to HEADER_FOREGROUND_IMAGE, this
	 * class only declares these fields with their defaults. All of them are static and
	 * unsynchronised.
	 */
	public static String SHELF_BACKGROUND = null;
	public static String HEADER_FOREGROUND_IMAGE = null;
	public static String SHOW_BG_IMAGE = null;
	public static String HEADER_BACKGROUND_IMAGE = null;
	public static boolean ENABLE_SUBSCRIPTION = false;
	public static boolean ENABLE_INAPPPURCHASE;
	public static boolean ENABLE_ENCRYPTION;
	public static boolean IS_CATEGORY_ENABLED = false;
	public static boolean ALL_TITLES_LOADED = false;
	public static boolean SHOW_ALL_TITLES = false;
	public static int BOOKSHELF_LOGIN_BG_COLOUR = 0;
	public static boolean ENABLE_LAST_READ = false;
	public static boolean IS_ONLINE = false;
	public static String SHOW_PAPERTRELL_BRAND = null;
	public static EnumClickAction TITLE_CLICK_ACTION;
	public static EnumClickAction BANNER_CLICK_ACTION;
	public static String LOGIN_SCREEN_BACKGROUND_iMAGE = null;
	public static boolean SHOW_SIGNUP = false;
	public static boolean PRICE_SECTION_VISIBILITY = false;
	
	public static String LIBRARY_ACTIVITY_TYPE = null;
	public static String SAMPLE_MORE_OPTION_TOGGLE = "details";

	public static boolean SHOW_LIBRARY = false;
	public static String START_UP_TITLE = null;
	public static boolean AUTO_SHELF_SWITCH = false;
	public static boolean SHELF_AUTO_SWITCH = false;
	public static boolean SHELVES_LOADED = false;
	public static String DEFAULT_BOOKSHELF_ID=null;

	public static String[] arrShelfBundleApps = null;
	public static String EBOOK_SHARE_TEXT = "";
	public static Bitmap CURRENT_HEADER_FOREGROUND_IMAGE=null;
	public static Bitmap CURRENT_HEADER_IMAGE=null;
	
	public enum EnumClickAction {

		OPEN_TITLE(1), OPEN_DETAILS(2);

		public int clickAction;

		private EnumClickAction(int clickAction) {
			this.clickAction = clickAction;
		}

		/**
		 * Linear search over values(). getValue(2) returns OPEN_DETAILS, while a code with no
		 * match, such as 0 or 3, returns null, so callers must handle null.
		 */
		public static EnumClickAction getValue(int clickAction) {
			for (EnumClickAction action : EnumClickAction.values()) {
				if (action.clickAction == clickAction)
					return action;
			}
			return null;
		}

	}

	/**
	 * These two codes use 0 and 1, unlike EnumClickAction's 1 and 2, so values from the two sets
	 * cannot be mixed.
	 */
	public static final int TITLE_ACTION_VIEW_DETAIL = 0;
	public static final int TITLE_ACTION_DOWNLOAD = 1;
	
}
