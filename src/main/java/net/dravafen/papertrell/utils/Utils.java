/*
 * Collects unrelated static helpers: debug logging, map lookups with defaults, network checks and
 * toasts, and prefs storage across several files (main, last-read, current-book, opened-books). It
 * also handles the book-id prefix, renders structured content through Mustache, and clears a
 * previous user's books from files, database and prefs. Current-book state lives in PapyrusConst
 * statics: storeCurrBookDetails must have run for setCurrBookDetails to restore anything.
 * HEAP_SIZE is the only mutable static held here.
 */
package net.dravafen.papertrell.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.samskivert.mustache.Mustache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.ObjectParser;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.XMLParser;

import org.dom4j.Node;

/**
 * Static helpers shared by every screen. Key/value details live in the prefs file
 * PapyrusConst.SHARED_PREF_KEY ("SharedPreference"), which PapyrusBaseLibraryActivity.setWebserviceURL reads.
 */
public class Utils {

	/**
	 * Separate prefs files, so clearing one (as clearPrevUserData does with last-read) leaves the
	 * other files alone.
	 */
	private static final String LAST_READ_PREF = "lastReadDetails";
	private static final String CURR_BOOK_PREF = "currentBookDetails";

	/**
	 * Written only by setMemoryDetails: native heap bytes allocated at that call.
	 */
	public static long HEAP_SIZE = 0;

	/**
	 * A plain holder pairing a class name with a bitmap, both public and mutable.
	 */
	public static class RecyleItems {
		public String mClassName;
		public Bitmap mBitmap;

		public RecyleItems(String mClassName, Bitmap mBitmap) {
			this.mClassName = mClassName;
			this.mBitmap = mBitmap;
		}
	}

	public static void Logd(String tag, String msg) {
		// Debug output is dropped entirely when IS_DEBUG_MODE is false.
		if (PapyrusConst.IS_DEBUG_MODE) {
			Log.d(tag, msg);
		}
	}

	public static String getKeyValue(HashMap<String, String> map, String key, String defaultValue) {
		return getKeyValue(map, key, defaultValue, false);
	}

	/**
	 * With defaultWhenEmpty, an empty value also gives defaultValue.
	 */
	public static String getKeyValue(HashMap<String, String> map, String key, String defaultValue, boolean defaultWhenEmpty) {
		// A null map acts as empty. For example, a value of "  " is returned as is by default, but
		// gives defaultValue with defaultWhenEmpty, since the check trims.
		String value = map == null ? null : map.get(key);
		if (value == null || (defaultWhenEmpty && value.trim().equals(""))) {
			return defaultValue;
		}
		return value;
	}

	public static boolean doExecuteOnExecutor() {
		// Both API checks test for Honeycomb (API 11) or later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean canEnableHardwareFlag() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static void setHardWareFlags(Window window) {
		if (canEnableHardwareFlag()) {
			// The same flags are passed as value and mask, so only those bits are set and the
			// window's other flags stay.
			window.setFlags(PapyrusConst.HARDWARE_ACCELERATED_FLAGS, PapyrusConst.HARDWARE_ACCELERATED_FLAGS);
		}
	}

	public static boolean checkNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The offline toast is shown at most once every 3 seconds.
	 */
	public static boolean checkNetworkAndShowToast(Context context, boolean showToast) {
		boolean isConnected = checkNetworkStatus(context);
		long now = System.currentTimeMillis();
		// The last-shown time is a PapyrusConst static, so the limit holds across all callers.
		// Offline checks at 0 s and 2 s toast once, and one at 3.5 s toasts again. The connection
		// state is returned whether or not a toast appears.
		if (!isConnected && showToast && now - PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME > 3000) {
			PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME = now;
			showToast(context, context.getString(R.string.str_no_network_msg));
		}
		return isConnected;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showSuccessToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private static SharedPreferences getPrefs(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void saveDetails(Context context, String key, String value) {
		// commit writes before returning, so a following getDetails sees the value.
		getPrefs(context, PapyrusConst.SHARED_PREF_KEY).edit().putString(key, value).commit();
	}

	public static String getDetails(Context context, String key, String defaultValue) {
		return getPrefs(context, PapyrusConst.SHARED_PREF_KEY).getString(key, defaultValue);
	}

	public static ProgressDialog getNewProgressDialog(Context context, String message, boolean cancelable, boolean indeterminate) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setIndeterminate(indeterminate);
		return dialog;
	}

	/**
	 * Returns "" for a valid address, otherwise the message to show.
	 */
	public static String loginValidation(String email) {
		// Whitespace-only counts as empty, and the address is trimmed before matching, so
		// surrounding spaces don't fail it.
		if (email == null || email.trim().equals("")) {
			return "Please enter your email address";
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
			return "Please enter a valid email address";
		}
		return "";
	}

	public static String getBookIDWithISBN(String bookId) {
		// Null and already-prefixed ids pass through, so applying this twice adds the prefix once.
		if (bookId == null || bookId.startsWith(PapyrusConst.ISBN_COUNTRYCODE)) {
			return bookId;
		}
		return PapyrusConst.ISBN_COUNTRYCODE + bookId;
	}

	public static String getISBNBookId(String bookId) {
		// Only trims; it neither adds nor strips the country-code prefix.
		return bookId == null ? null : bookId.trim();
	}

	public static String removeISBN_COUNTRYCODE(String bookId) {
		// Reverses getBookIDWithISBN, stripping one leading prefix only.
		if (bookId != null && bookId.startsWith(PapyrusConst.ISBN_COUNTRYCODE)) {
			return bookId.substring(PapyrusConst.ISBN_COUNTRYCODE.length());
		}
		return bookId;
	}

	/**
	 * A new empty Bundle on each call.
	 */
	public static Bundle getBundleImageExtra() {
		return new Bundle();
	}

	public static void setMemoryDetails() {
		HEAP_SIZE = Debug.getNativeHeapAllocatedSize();
		// The native figure is allocated bytes, while totalMemory is the Java heap currently
		// reserved, so the two measure different pools.
		Logd("logmemory", "native heap allocated :: " + HEAP_SIZE + " total memory :: " + Runtime.getRuntime().totalMemory());
	}

	public static void GarbageCollect() {
		System.gc();
	}

	public static boolean storelastFFReadDetails(Context context, String bookId, String bookName, String componentId,
			boolean isResumable, String location, String percent) {
		// One commit writes all six keys together. The component id is stored under "contextkey",
		// so readers must use that key.
		return getPrefs(context, LAST_READ_PREF).edit().putString("bookId", bookId).putString("bookName", bookName)
				.putString("contextkey", componentId).putBoolean("isResumable", isResumable)
				.putString("location", location).putString("percent", percent).commit();
	}

	public static String getlastFFReadDetails(Context context, String key, String defaultValue) {
		return getPrefs(context, LAST_READ_PREF).getString(key, defaultValue);
	}

	public static void clearlastFFReadDetails(Context context, String key) {
		// Removes one key only; the other last-read keys remain.
		getPrefs(context, LAST_READ_PREF).edit().remove(key).commit();
	}

	public static void storeMbratingbarvalue(Context context, boolean fromRating) {
		// Always stored under "fromRating" in the main prefs, while the getter and clearer take
		// any key.
		getPrefs(context, PapyrusConst.SHARED_PREF_KEY).edit().putBoolean("fromRating", fromRating).commit();
	}

	public static boolean getlastMbratingbarvalue(Context context, String key, boolean defaultValue) {
		return getPrefs(context, PapyrusConst.SHARED_PREF_KEY).getBoolean(key, defaultValue);
	}

	public static void clearlastMbratingbarvalue(Context context, String key) {
		getPrefs(context, PapyrusConst.SHARED_PREF_KEY).edit().remove(key).commit();
	}

	/**
	 * Renders a structured-content record: the element of the book file dataSrc whose DataID or
	 * instanceId attribute is dataId, read as properties, through the Mustache template at
	 * templatePath. The page is written to BASE/<book>/content/generated/<dataId>.html and returned
	 * as a file:// URL, or null when anything is missing.
	 */
	public static String getStructureContentFile(String dataId, String dataSrc, String templatePath) {
		try {
			XMLParser parser = new XMLParser(FileUtils.getSDCardPathOf(dataSrc));
			// Matches elements at any depth of the book file, by either attribute.
			Node record = (Node) parser.parse("//*[@DataID='" + dataId + "' or @instanceId='" + dataId + "']", XPathConstants.NODE);
			if (record == null) {
				return null;
			}
			// Only the first map of the parsed list feeds the template; an empty list gives null
			// below.
			ArrayList<HashMap<String, String>> data = new ObjectParser().parseObjectNode(record, record.getName());
			String template = TextUtils.getStringData(FileUtils.getSDCardPathOf(templatePath));
			// Returns before any file is written, so a missing template or empty record leaves no
			// page behind.
			if (template == null || data == null || data.isEmpty()) {
				return null;
			}
			// The same dataId always maps to the same file, so a later render overwrites the
			// earlier page.
			File page = new File(FileUtils.getSDCardPathWithoutChecksumOf(PapyrusConst.CONTENT_FOLDER_NAME + File.separator
					+ PapyrusConst.STRUCTURE_HTML_FILE_DIR + File.separator + dataId + ".html"));
			// Creates the output folder on first use. The result is not checked, since mkdirs also
			// returns false when the folder exists.
			page.getParentFile().mkdirs();
			// defaultValue("") makes any tag the record lacks render as empty text instead of
			// making the Mustache compiler throw.
			FileUtils.writeTextToFile(Mustache.compiler().defaultValue("").compile(template).execute(data.get(0)), page);
			return "file://" + page.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getSettingsTableQuery() {
		// Running this on an existing table does nothing, and the primary key allows one row per
		// key.
		return "CREATE TABLE IF NOT EXISTS settings ('key' TEXT PRIMARY KEY, 'value' TEXT)";
	}

	public static void fixJellyBeanWebviewIssues(WebView webView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			WebSettings settings = webView.getSettings();
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
	}

	/**
	 * Every line, the last included, ends with '\n', so "a\nb" comes back as "a\nb\n". A read
	 * error returns what was read so far, and closing the stream is left to the caller.
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Keeps the current book (id, name, app.xml location, standalone flag) so that
	 * setCurrBookDetails can rebuild PapyrusConst after the process was restarted.
	 */
	public static void storeCurrBookDetails(Context context, String bookId, String appName, String xmlLocation, boolean isStandalone) {
		getPrefs(context, CURR_BOOK_PREF).edit().putString("bookId", bookId).putString("appName", appName)
				.putString("xmlLocation", xmlLocation).putBoolean("isStandalone", isStandalone).commit();
	}

	public static void storeBookStartID(Context context, String startId) {
		// Written apart from the other current-book keys, so storeCurrBookDetails leaves an
		// earlier start id in place.
		getPrefs(context, CURR_BOOK_PREF).edit().putString("startId", startId).commit();
	}

	/**
	 * Restores what storeCurrBookDetails kept; the checksums are the name of the folder holding
	 * app.xml. Returns the stored start component id.
	 */
	public static String setCurrBookDetails(Context context) {
		SharedPreferences prefs = getPrefs(context, CURR_BOOK_PREF);
		// Each field keeps its current value when its key was never stored. The book name is
		// always set to the app name.
		PapyrusConst.CURRENT_BOOK_ID = prefs.getString("bookId", PapyrusConst.CURRENT_BOOK_ID);
		PapyrusConst.APP_NAME = prefs.getString("appName", PapyrusConst.APP_NAME);
		PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;
		PapyrusConst.CURR_BOOK_XML_LOC = prefs.getString("xmlLocation", PapyrusConst.CURR_BOOK_XML_LOC);
		PapyrusConst.IS_STANDALONE_APP = prefs.getBoolean("isStandalone", PapyrusConst.IS_STANDALONE_APP);
		// An xmlLocation of /sd/books/abc123/app.xml sets both checksums to "abc123". A location
		// without a parent folder leaves them as they were.
		File xmlFolder = new File(PapyrusConst.CURR_BOOK_XML_LOC).getParentFile();
		if (xmlFolder != null) {
			PapyrusConst.CURRENT_BOOK_CHECKSUM = xmlFolder.getName();
			PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = xmlFolder.getName();
		}
		// Gives "" when storeBookStartID was never called.
		return prefs.getString("startId", "");
	}

	public static String storeFlurryKey(Context context, String flurryKey) {
		saveDetails(context, "flurryKey", flurryKey);
		// Hands the key back unchanged so callers can use it inline.
		return flurryKey;
	}

	/**
	 * Maps the two-letter template prefix to its package under components.
	 */
	public static String getPackageName(String templatePrefix) {
		// Case-insensitive, so "ff" and "FF" both give freeflowcontent, and an unknown prefix
		// gives "". Locale.US keeps upper-casing independent of the device language.
		String prefix = templatePrefix.toUpperCase(Locale.US);
		if (prefix.equals("HS")) {
			return "homescreen";
		} else if (prefix.equals("FF")) {
			return "freeflowcontent";
		} else if (prefix.equals("QZ")) {
			return "quiz";
		} else if (prefix.equals("MG")) {
			return "mediagallery";
		} else if (prefix.equals("MN")) {
			return "menu";
		} else if (prefix.equals("MA")) {
			return "microapp";
		}
		return "";
	}

	/**
	 * Opens the link the app was started with (PapyrusConst.appNavExtradata) once the home screen
	 * is up, then forgets it.
	 */
	public static void startStandaloneComponent(Context context) {
		String url = PapyrusConst.appNavExtradata;
		// Cleared before processing, so a second call does nothing until a new link is set.
		PapyrusConst.appNavExtradata = null;
		if (url != null && !url.equals("")) {
			CustomWebClient.getInstance().processUrl(context, url, null);
		}
	}

	public static void onHSDestroy() {
		// Drops the references to the cached home-screen bitmaps so they can be collected after
		// the screen is gone.
		HomeComponentProperties.getInstance().setBmpHomeScreenBG(null);
		HomeComponentProperties.getInstance().setBmpHeaderBG(null);
	}

	public static File[] getDirectoryList(String path) {
		File[] dirs = new File(path).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		// listFiles gives null for a missing path or a plain file; an empty array is returned
		// instead so callers can loop directly.
		return dirs == null ? new File[0] : dirs;
	}

	/**
	 * True when the downloaded copy of the title is its sample (ZipStatus 1).
	 */
	public static boolean isSampleChecksumfolder(PapyrusBaseLibraryActivity activity, String titleId) {
		DBProcessor dbProcessor = new DBProcessor(activity, DBProcessor.DB_PAPERTRELL);
		// Opens its own connection and closes it in finally, whatever the query outcome.
		dbProcessor.openDbIfClosed();
		Cursor c = null;
		try {
			c = dbProcessor.getDatabaseObject().rawQuery("select ZipStatus from Books where BookID = ?", new String[] { titleId });
			// No row for the title gives false, as does any query error.
			return c.moveToFirst() && c.getInt(0) == PapyrusConst.SAMPLE_VERSION_ZIP_STATUS;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			dbProcessor.closeDB();
		}
	}

	/**
	 * A different user signed in: the previous user's titles (all but the bundled ones), their
	 * rows and purchases, the opened-books stack and the last read are removed.
	 */
	public static void clearPrevUserData(String[] shelfBundleApps, PapyrusBaseLibraryActivity activity) {
		// Each bundled id gets the ISBN prefix to match stored BookIDs, and placeHolders gets one
		// ? per id, so three ids give "?,?,?".
		String[] keep = shelfBundleApps == null ? new String[0] : new String[shelfBundleApps.length];
		StringBuilder placeHolders = new StringBuilder();
		for (int i = 0; i < keep.length; i++) {
			keep[i] = getBookIDWithISBN(shelfBundleApps[i]);
			placeHolders.append(i == 0 ? "?" : ",?");
		}
		// Files are removed first, with the same prefixed ids that the database step keeps.
		PapyrusBaseLibraryActivity.deleteBaseDirectory(android.text.TextUtils.join(",", keep), null, null);
		DBProcessor dbProcessor = new DBProcessor(activity, DBProcessor.DB_PAPERTRELL);
		dbProcessor.openDbIfClosed();
		try {
			SQLiteDatabase db = dbProcessor.getDatabaseObject();
			// With no bundled apps the where clause is null, which deletes every Books row.
			// Otherwise only rows outside the list go, and PurchasedBooks is always emptied.
			db.delete("Books", keep.length == 0 ? null : "BookID NOT IN (" + placeHolders + ")", keep.length == 0 ? null : keep);
			db.delete("PurchasedBooks", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbProcessor.closeDB();
		}
		// Both prefs files are cleared even when the database step failed, since the catch only
		// logs.
		getPrefs(activity, "openedBooks").edit().clear().commit();
		getPrefs(activity, LAST_READ_PREF).edit().clear().commit();
	}

	public static String getDateNow() {
		// Local device time with no zone or milliseconds; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
	}

	public static String getQueryStringFromImageUri(String url) {
		// Everything after the first '?', so "img.png?w=10&h=5" gives "w=10&h=5". Null or no '?'
		// gives "".
		int pos = url == null ? -1 : url.indexOf('?');
		return pos == -1 ? "" : url.substring(pos + 1);
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getQueryStringMap(String queryString) {
		// The raw map is cast unchecked, and a null result becomes a new empty map so callers
		// never get null.
		HashMap<String, Object> map = (HashMap<String, Object>) MapUtils.convertToMap(queryString);
		return map == null ? new HashMap<String, Object>() : map;
	}

	public static void setTypeFace(TextView textView, Context context, String assetFont) {
		// Creates a new Typeface from the asset on every call.
		textView.setTypeface(Typeface.createFromAsset(context.getAssets(), assetFont));
	}

	public static boolean getGoogleTrackingStatus(Context context) {
		// Tracking reads as off until setGoogleTrackingStatusPreferences has stored a value.
		return getPrefs(context, PapyrusConst.SHARED_PREF_KEY).getBoolean(PapyrusConst.GOOGLE_ANALYTICS_ENABLE_USER_TRACKING, false);
	}

	public static void setGoogleTrackingStatusPreferences(Context context) {
		// Persists the current static PapyrusConst.GOOGLE_SET_USER_TRACKING, so that field must be
		// set first.
		getPrefs(context, PapyrusConst.SHARED_PREF_KEY).edit()
				.putBoolean(PapyrusConst.GOOGLE_ANALYTICS_ENABLE_USER_TRACKING, PapyrusConst.GOOGLE_SET_USER_TRACKING).commit();
	}
}
