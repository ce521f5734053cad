/*
 * Keeps the home component's property map in one shared instance and answers each getter from it,
 * with a default for a missing key. setHomeComponentProperties stores a new map, reads the two
 * image paths from it and drops the cached bitmaps, which callers decode and set again. The paths
 * and bitmaps can also be overridden through their setters.
 */
package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;

import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * The ComponentProperties of the book's home component, which the other screens follow for
 * their header, background and buttons, plus the decoded header and background bitmaps.
 * Property names: HeaderBackground, BgImage, HeaderText, HeaderTextColor, ShowHeaderText,
 * CaptionBackground, ButtonTextColor, CaptionVisibility, AppBarBackground,
 * AppBarCaptionBackground, AppBarCaptionVisibility ("hidden" hides captions).
 */
public class HomeComponentProperties {

	private static HomeComponentProperties instance;

	/**
	 * Starts as an empty map rather than null, so the getters can be called before the first set.
	 */
	private HashMap<String, String> properties = new HashMap<String, String>();
	private String headerImagePath = "";
	private String bgImagePath = "";
	private Bitmap bmpHomeScreenBG;
	private Bitmap bmpHeaderBG;

	public static synchronized HomeComponentProperties getInstance() {
		if (instance == null) {
			instance = new HomeComponentProperties();
		}
		return instance;
	}

	public void setHomeComponentProperties(HashMap<String, String> properties) {
		// The map is kept by reference, not copied, so later changes the caller makes to it show
		// up in the getters.
		this.properties = properties;
		headerImagePath = Utils.getKeyValue(properties, "HeaderBackground", "");
		bgImagePath = Utils.getKeyValue(properties, "BgImage", "");
		// Cleared so that bitmaps decoded from the previous paths are not shown alongside the new
		// ones.
		bmpHomeScreenBG = null;
		bmpHeaderBG = null;
	}

	private int getVisibility(String key) {
		// A value equal to PapyrusConst.HIDDEN, in any case, gives INVISIBLE, which keeps the
		// view's space; a missing or different value gives VISIBLE.
		return Utils.getKeyValue(properties, key, "").equalsIgnoreCase(PapyrusConst.HIDDEN) ? View.INVISIBLE : View.VISIBLE;
	}

	public String getHeaderImagePath() {
		return headerImagePath;
	}

	public void setHeaderImagePath(String headerImagePath) {
		this.headerImagePath = headerImagePath;
	}

	public String getBgImagePath() {
		return bgImagePath;
	}

	public void setBgImagePath(String bgImagePath) {
		this.bgImagePath = bgImagePath;
	}

	public String getHeaderTitle() {
		return Utils.getKeyValue(properties, "HeaderText", PapyrusConst.APP_NAME);
	}

	public int getHeaderTextColor() {
		// White is used both as the default for a missing key and as the fallback passed to the
		// parser.
		return TextUtils.parseStringToColor(Utils.getKeyValue(properties, "HeaderTextColor", "#ffffff"), "#ffffff");
	}

	public int getHeadertextVisibility() {
		// Boolean.parseBoolean accepts only "true" in any case, so values such as "yes" or "1"
		// hide the header text; a missing key defaults to True, which shows it.
		return Boolean.parseBoolean(Utils.getKeyValue(properties, "ShowHeaderText", "True")) ? View.VISIBLE : View.INVISIBLE;
	}

	public String getMainSectionCaptionbackground() {
		return Utils.getKeyValue(properties, "CaptionBackground", "");
	}

	public String getButtonTextColor() {
		return Utils.getKeyValue(properties, "ButtonTextColor", "#ffffff");
	}

	public int getMainCaptionVisiblity() {
		return getVisibility("CaptionVisibility");
	}

	public int getAppBarCaptionVisiblity() {
		return getVisibility("AppBarCaptionVisibility");
	}

	public String getAppBarCaptionBG() {
		return Utils.getKeyValue(properties, "AppBarCaptionBackground", "");
	}

	public String getAppbarPath() {
		return Utils.getKeyValue(properties, "AppBarBackground", "");
	}

	/**
	 * The social button logo that shows on the header: the plain one on a light header text
	 * colour, the hover one otherwise (as HS01 does).
	 */
	public int getMBbtnbackground() {
		// A brightness above 130 picks the normal logo; 130 or below picks the hover one.
		return ColorUtils.getBrightness(getHeaderTextColor()) > 130 ? R.drawable.papertrell_logo_normal : R.drawable.papertrell_logo_hover;
	}

	public Bitmap getBmpHomeScreenBG() {
		return bmpHomeScreenBG;
	}

	public void setBmpHomeScreenBG(Bitmap bmpHomeScreenBG) {
		this.bmpHomeScreenBG = bmpHomeScreenBG;
	}

	public Bitmap getBmpHeaderBG() {
		return bmpHeaderBG;
	}

	public void setBmpHeaderBG(Bitmap bmpHeaderBG) {
		this.bmpHeaderBG = bmpHeaderBG;
	}
}
