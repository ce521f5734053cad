/*
 * Keeps the book's global settings in one shared instance. setGlobalProperties fills them from a
 * property map, and the setters let callers override single values. resetGlobalProperties returns
 * every field to its empty default. The shadow flag is turned on only by a non-empty HeaderShadow
 * path.
 */
package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The book's GlobalProperties section (app.xml /app/sections/section[@name='GlobalProperties']):
 * AppFont (asset font for the book's texts) and HeaderShadow (image drawn under the headers).
 */
public class GlobalProperties {

	private static GlobalProperties instance;

	private String appFontPath = "";
	private String shadowImagePath = "";
	private boolean showHeaderShadow = false;
	private Bitmap bmpheaderShadow;

	public static synchronized GlobalProperties getInstane() {
		if (instance == null) {
			instance = new GlobalProperties();
		}
		return instance;
	}

	public void resetGlobalProperties() {
		appFontPath = "";
		shadowImagePath = "";
		showHeaderShadow = false;
		bmpheaderShadow = null;
	}

	/**
	 * Only keys present in the map change a value, so values from an earlier book stay unless
	 * resetGlobalProperties ran first. An empty AppFont is accepted, but an empty HeaderShadow is
	 * ignored.
	 */
	public void setGlobalProperties(HashMap<String, String> properties) {
		if (properties.get("AppFont") != null) {
			appFontPath = properties.get("AppFont");
		}
		if (properties.get("HeaderShadow") != null && !properties.get("HeaderShadow").equals("")) {
			shadowImagePath = properties.get("HeaderShadow");
			showHeaderShadow = true;
		}
	}

	public void setAppFontPath(String appFontPath) {
		this.appFontPath = appFontPath;
	}

	public boolean doShowHeaderShadow() {
		return showHeaderShadow;
	}

	public void setShowHeaderShadow(boolean showHeaderShadow) {
		this.showHeaderShadow = showHeaderShadow;
	}

	public String getShadowImagePath() {
		return shadowImagePath;
	}

	public void setBmpheaderShadow(Bitmap bmpheaderShadow) {
		this.bmpheaderShadow = bmpheaderShadow;
	}
}
