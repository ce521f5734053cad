package net.dravafen.papertrell.fbshare;

import android.content.Context;

/**
 * The Facebook session values kept on the device (fb_access_token, fb_expires_in, fb_user_id,
 * fb_user_name, fb_email_id).
 */
public class SessionStore {
	private static final String PREF = "facebook-session";

	public static void saveData(Context context, String key, String value) {
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** A missing expiry reads "0" (none), any other missing value "". */
	public static String getValue(Context context, String key) {
		return getValue(context, key, key.equals("fb_expires_in") ? "0" : "");
	}

	public static String getValue(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
