/*
 * Reads and writes the Twitter account values in the private pref file "twitter-session";
 * getInstance builds a new wrapper on each call, so instances share only that file.
 */
package net.dravafen.papertrell.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Twitter account values kept on the device (t_user_id, t_user_name, t_email_id,
 * t_profile_image_url); "-1" when none.
 */
public class TwitterSession {
	private final SharedPreferences pref;

	public TwitterSession(Context context) {
		pref = context.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);
	}

	public static TwitterSession getInstance(Context context) {
		return new TwitterSession(context);
	}

	public String getValue(String key) {
		return pref.getString(key, "-1");
	}

	public void storeEmailID(String emailId) {
		pref.edit().putString("t_email_id", emailId).commit();
	}

	public String getProfileImageUrl() {
		return pref.getString("t_profile_image_url", "");
	}

	/**
	 * Clears every key in the file, not just a token, so later getValue calls return "-1".
	 */
	public void resetAccessToken() {
		pref.edit().clear().commit();
	}
}
