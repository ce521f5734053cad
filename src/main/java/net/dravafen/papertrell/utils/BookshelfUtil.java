/*
 * Chooses a thumbnail size string from the tablet flag and the display density, and appends it to
 * an image URL as the newdimension query parameter.
 */
package net.dravafen.papertrell.utils;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class BookshelfUtil {

	/**
	 * Overwritten by every getBookViewImageSize call and holds the last size chosen.
	 */
	public static String bookviewImageHeightWidth;

	/**
	 * Higher density buckets give larger sizes. Example: a phone at density 2.0 fails the checks
	 * for below 1.5 and below 2.0 and matches below 3.0, giving "390X260". Densities of 3.0 and
	 * above give "540X360" on both device types.
	 */
	public static String getBookViewImageSize() {
		if(PapyrusConst.IS_TABLET){
			if (PapyrusConst.DISPLAY_DENSITY <= 1.0f) {
				bookviewImageHeightWidth = "195X130";
			} else if(PapyrusConst.DISPLAY_DENSITY<1.5) {
				bookviewImageHeightWidth = "240X160";
			} else if(PapyrusConst.DISPLAY_DENSITY<2.0){
				bookviewImageHeightWidth = "390X260";
			}else if(PapyrusConst.DISPLAY_DENSITY<3.0){
				bookviewImageHeightWidth ="480X320";
			}else{
				bookviewImageHeightWidth ="540X360";
				
			}
		}else{
			if (PapyrusConst.DISPLAY_DENSITY <= 1.0f) {
				bookviewImageHeightWidth = "150X100";
			}else if(PapyrusConst.DISPLAY_DENSITY<1.5) {
				bookviewImageHeightWidth = "195X130";
			} else if(PapyrusConst.DISPLAY_DENSITY<2.0){
				bookviewImageHeightWidth = "285X190";
			}else if(PapyrusConst.DISPLAY_DENSITY<3.0){
				bookviewImageHeightWidth ="390X260";
			}else{
				bookviewImageHeightWidth ="540X360";					
			}
		}
		return bookviewImageHeightWidth;
	}

	public static String getTitleImageUrl(String titleImageUrl) {

		String addUrl = "";

		String str = titleImageUrl;

		// A '?' after position 0 means the URL already has a query, so the parameter is joined
		// with '&'. For example, "cover.png" becomes "cover.png?newdimension=390X260".
		if (str.indexOf("?") > 0) {
			addUrl += "&";
		} else {
			addUrl += "?";
		}

		addUrl += "newdimension=" + getBookViewImageSize();

		str += addUrl;

		return str;
	}

}
