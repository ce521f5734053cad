/*
 * Wraps two app-private SharedPreferences files. One holds bookshelf values keyed by the
 * BookShelfSharedPrefKeys enum, the other holds general values keyed by plain strings. Each file
 * is opened once through the first Context passed and cached in a static field, so later Context
 * arguments are unused. Setters write one value and commit it synchronously, and getters return
 * the stored value or the given default.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPref {

	private static final String SHARED_PREF_BOOKSHELF_KEY = "papertrell.pref.custombookshelf";
    private static final String SHARED_PREF_PAPERTRELL_KEY = "papertrell.pref";
    
	/**
	 * Cached handles, null until the matching getter first runs.
	 */
	private static SharedPreferences sharedPrefCustomBookShelf = null;
	private static SharedPreferences sharedPrefPapertrell = null;

	public static SharedPreferences getBookShelfSharedPref(Context mContext) {		
		if (sharedPrefCustomBookShelf == null) {
			sharedPrefCustomBookShelf = mContext.getSharedPreferences(SHARED_PREF_BOOKSHELF_KEY, Activity.MODE_PRIVATE);
		}
		return sharedPrefCustomBookShelf;
	}

	public static SharedPreferences getSharedPrefPapertrell(Context mContext) {		
		if (sharedPrefPapertrell == null){			
			sharedPrefPapertrell = mContext.getSharedPreferences(SHARED_PREF_PAPERTRELL_KEY, Activity.MODE_PRIVATE);
		}
		return sharedPrefPapertrell;
	}    
	
	public static void setValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, boolean value) {		
		Editor mEditor = getBookShelfSharedPref(mContext).edit();
		mEditor.putBoolean(key.getKey(), value);
		// commit writes to storage before returning, blocking the calling thread.
		mEditor.commit();		
	}
	public static void setValuePapertrell(Context mContext, String key , String value) {
		Editor mEditor = getSharedPrefPapertrell(mContext).edit();
		mEditor.putString(key, value);
		mEditor.commit();		
	}
	public static void setValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, String value) {		
		Editor mEditor = getBookShelfSharedPref(mContext).edit();
		mEditor.putString(key.getKey(), value);
		mEditor.commit();
	}

	public static boolean getValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, boolean defaultvalue){		
		return getBookShelfSharedPref(mContext).getBoolean(key.getKey(), defaultvalue);
	}
	public static String getValuePapertrell(Context mContext, String key, String defaultvalue){		
		return getSharedPrefPapertrell(mContext).getString(key, defaultvalue);
	}
	public static String getValueBookShelf(Context mContext, BookShelfSharedPrefKeys key, String defaultvalue){		
		return getBookShelfSharedPref(mContext).getString(key.getKey(), defaultvalue);
	} 
	
	/**
	 * Holds the values of the bookshelf shared pref keys
	 * can be used to reduce the conflict in the key string.
	 *
	 */
	public enum BookShelfSharedPrefKeys {
		/**
		 * Each constant's string is the stored key. Changing one leaves values saved under the old
		 * string unread.
		 */
		IS_FIRST_TIME("isFirstTimeUser"), BOOKSHELF_ID("bookShelfID"), BOOKSHELF_NAME(
				"bookShelfName"), BOOK_EXTRACTED_STATE("bookExtractedState");

		private String key;

		/**
		 * Stores the key string that getKey returns for every read and write through this
		 * constant.
		 */
		BookShelfSharedPrefKeys(String key) {
			this.key = key;
		}

		public String getKey() {
			return this.key;
		}
	}

	public static String MA06_INSTANCE_ID_KEY="MA06_INSTANCE_ID";
}
