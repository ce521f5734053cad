/*
 * Links a WebView page to a SQLite table of named global variables, and saves base64 file data
 * that the page holds. The URL constructor parses a request: the URL path, with its slashes
 * removed, becomes the action, and the query becomes the extras map. process then dispatches to
 * set, get, clear, clear-all or savefile. When set or savefile arrives without a data parameter,
 * the value is pulled from the page's window object through a JavaScript alert; ChromeClient
 * intercepts it and routes it either to a background insert (key present) or to file creation (key
 * null). The key-value constructor serves native callers through setKeyValue and getKeyValue
 * instead.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class GlobalVariableProcessor {

	private static final String ACTION_SET = "set";
	private static final String ACTION_GET = "get";
	private static final String ACTION_SAVE_FILE = "savefile";
	private static final String ACTION_GET_FILE = "getfile";
	private static final String ACTION_CLEAR = "clear";
	private static final String ACTION_CLEAR_ALL = "clearallkeys";
	/**
	 * The key column is UNIQUE, so every INSERT OR REPLACE against this table overwrites the row
	 * already stored for that key.
	 */
	private static final String TABLE_NAME_GLOBAL_VARIABLE = "globalvariables";

	private Context mContext;
	private WebView wv;
	/**
	 * Besides naming the variable, this decides how an intercepted alert is read: null means the
	 * message is file data, non-null means it is this key followed by the value.
	 */
	private String globalVariableKey;
	private String globalVariableValue;
	private String createTableQuery;
	private String action;
	/**
	 * Raw query parameters; the keys read are key, data, accessLevel, callback and filename.
	 */
	private Map mapExtras;
	private DBProcessor dbProcessor;
	private ChromeClient chromeClient = new ChromeClient();

	/**
	 * JSAlert Call back from WebView
	 */
	final class ChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// savefile never sets the key, so its alert lands here and the message is treated as
			// base64 file data.
			if (globalVariableKey == null) {
				Utils.Logd("LogTag", message);
				result.confirm();
				createPdfFile(message);

			} else {

				// The message starts with the key because setVariables builds alert(key +
				// window[key]).
				new saveGlobalVariableAsync(message, "", "").execute();
				result.confirm();

				// Removes the page's copy once the value has been captured for storage.
				wv.loadUrl("javascript:"+"delete window['"+ globalVariableKey+ "']");

			}
			return true;
		}
	}

	/**
	 * For DB insertion on new Thread.
	 */
	private class saveGlobalVariableAsync extends AsyncTask<Void, Void, Void> {

		private String message;
		private String data;
		private String accessLevel;

		public saveGlobalVariableAsync(String message, String data, String accessLevel) {
			this.message = message;

			// The data and accessLevel arguments are ignored; for key "score" and message
			// "score42", data becomes "42". doInBackground repeats this check, so unset fields
			// never reach the query.
			if (message.startsWith(globalVariableKey)) {
				this.data = message.substring(globalVariableKey.length());
				this.accessLevel = mapExtras.containsKey("accessLevel") ? (String) mapExtras
						.get("accessLevel") : "0";
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (message.startsWith(globalVariableKey)) {
				String INSERT_QUERY = "INSERT OR REPLACE INTO "+ TABLE_NAME_GLOBAL_VARIABLE
						+ " (key,data,accesslevel) values ('"+ escapeSqlValue(globalVariableKey)
						+ "','"+ escapeSqlValue(data)
						+ "','" + escapeSqlValue(accessLevel)
						+ "');";
				dbProcessor.executeDBManagement(INSERT_QUERY);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * 
	 * @param mContext
	 * @param key
	 * @param value
	 */
	public GlobalVariableProcessor(Context mContext, String key, String value) {
		this.mContext = mContext;
		this.globalVariableValue = value;
		this.globalVariableKey = key;
		// The table is created here so setKeyValue and getKeyValue work without going through
		// process.
		createTableQuery = "CREATE TABLE   IF NOT EXISTS '"+ TABLE_NAME_GLOBAL_VARIABLE + "' ('key' TEXT NOT NULL  UNIQUE , 'data' TEXT, 'AccessLevel' INTEGER DEFAULT 0)";
		dbProcessor = new DBProcessor(this.mContext,1);
		dbProcessor.executeDBManagement(createTableQuery);
	}

	/**
	 * 
	 * @param wv
	 * @param mContext
	 * @param url
	 *            - action as path, parameters as query
	 */
	public GlobalVariableProcessor(WebView wv, Context mContext, String url) {
		this.mContext = mContext;
		this.wv = wv;
		if (wv != null) {
			this.wv.setWebChromeClient(chromeClient);
			try {
				URI mUri = new URI(url);
				mapExtras = MapUtils.convertToMap(mUri.getQuery());
				action = mUri.getPath();
				if (action != null) {
					action = action.replace("/", "");
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Escapes single quotes so the value can be used inside a quoted SQL literal.
	 */
	private static String escapeSqlValue(String value) {
		// Doubles each single quote, so "it's" becomes "it''s"; null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Stores the value given in the constructor under its key.
	 */
	public void setKeyValue() {
		dbProcessor = new DBProcessor(mContext,1);
		// The value is stored URI-encoded with access level 0, and getKeyValue returns that
		// encoded text without decoding it.
		String INSERT_QUERY = "INSERT OR REPLACE INTO  "+ TABLE_NAME_GLOBAL_VARIABLE + "(key,data,accesslevel) values ('"
				+ escapeSqlValue(globalVariableKey)+ "','"+ escapeSqlValue(Uri.encode(globalVariableValue))+ "',0);";	
		dbProcessor.executeDBManagement(INSERT_QUERY);
	}

	/**
	 * @return value
	 */
	public String getKeyValue() {
		dbProcessor = new DBProcessor(mContext,1);
		String SELECT_GLOBAL_VARIABLE_QUERY = "SELECT * FROM "+ TABLE_NAME_GLOBAL_VARIABLE
				+ "  WHERE key = '"+ escapeSqlValue(globalVariableKey) + "'";

		Cursor c = dbProcessor.executeQuery(SELECT_GLOBAL_VARIABLE_QUERY);

		// Returns "" when the cursor is null or has no row for the key.
		return (c!=null && c.moveToFirst()) ? c.getString(c
				.getColumnIndex("data")) : "";

	}

	/**
	 * Runs the action given by the url path.
	 */
	public void process() {
		// An action and a parsed query are required; an empty query is accepted only for
		// clearallkeys.
		if (action != null
				&& mapExtras != null
				&& (mapExtras.size() > 0 || action
						.equalsIgnoreCase(ACTION_CLEAR_ALL))) {

			// savefile is checked before the key is read, so globalVariableKey keeps its
			// constructor value of null and the later alert is routed to createPdfFile.
			if (action.equalsIgnoreCase(ACTION_SAVE_FILE)) {
				saveFile();
			} else {

				// Without a key parameter nothing runs, except clearallkeys.
				globalVariableKey = (String) mapExtras.get("key");
				if (globalVariableKey != null
						|| action.equalsIgnoreCase(ACTION_CLEAR_ALL)) {
					dbProcessor = new DBProcessor(mContext,1);
					// The URL constructor does not create the table, so it is created here before
					// any action runs.
					createTableQuery = "CREATE TABLE   IF NOT EXISTS '"
							+ TABLE_NAME_GLOBAL_VARIABLE
							+ "' ('key' TEXT NOT NULL  UNIQUE , 'data' TEXT, 'AccessLevel' INTEGER DEFAULT 0)";
					dbProcessor.executeDBManagement(createTableQuery);

					if (action.equalsIgnoreCase(ACTION_SET)) {
						setVariables();
					} else if (action.equalsIgnoreCase(ACTION_GET)) {
						getVariables();
					} else if (action.equalsIgnoreCase(ACTION_CLEAR)) {
						clearVariable();
					} else if (action.equalsIgnoreCase(ACTION_CLEAR_ALL)) {
						clearAllVariables();
					}

					dbProcessor.closeDB();
				}
			}
		}
	}

	/**
	 * Stores the variable; without data the value is read back from the page
	 * through a JS alert.
	 * 
	 * @return true when stored or requested
	 */
	public boolean setVariables() {

		boolean status = false;

		String key = (String) mapExtras.get("key");

		if (!mapExtras.containsKey("data")) {
			// For key "a" this loads javascript:alert('a'+window['a']); globalVariableKey equals
			// key because process read both from the same map.
			String ll = "javascript:alert('" + key + "'" + "+"
					+ "window['" + globalVariableKey + "'])";
			wv.loadUrl(ll);
			status = true;

		} else {
			String data = (String) mapExtras.get("data");

			String INSERT_QUERY = "INSERT OR REPLACE INTO "+ TABLE_NAME_GLOBAL_VARIABLE+ " (key,data,accesslevel) values ('"
					+ escapeSqlValue(key)+ "','"+ escapeSqlValue(data) + "','"
					+ escapeSqlValue((mapExtras.containsKey("accessLevel")) ? (String) mapExtras
							.get("accessLevel") : "0") + "');";
			Utils.Logd("global variable", "global variable set:"+INSERT_QUERY);
			status = dbProcessor.executeDBManagement(INSERT_QUERY);

		}

		return status;
	}

	/**
	 * Reads the variable and passes it to the page callback.
	 */
	public void getVariables() {
		String SELECT_GLOBAL_VARIABLE_QUERY = "SELECT * FROM "+ TABLE_NAME_GLOBAL_VARIABLE+ "  WHERE key = '"
				+ escapeSqlValue(globalVariableKey)+ "'";
		
		Cursor c = dbProcessor.executeQuery(SELECT_GLOBAL_VARIABLE_QUERY);
		String data = "";
		if (c!=null && c.moveToFirst()) {
			data = c.getString(c.getColumnIndex("data"));
		}
		if (data ==null)
			data ="";
		String callbackfunction = (String) mapExtras.get("callback");
		// Values over 2048 characters are first written into window[key], and the callback then
		// gets an empty second argument, so the page reads the value from window instead.
		if (data.length() > 2048) {
			String windowUrl = "javascript:window['"+globalVariableKey+"']='"+data+"'";
			
			wv.loadUrl(windowUrl);
			
			callbackfunction = "javascript:" + callbackfunction + "('"
					+ globalVariableKey + "','" + "" + "')";
			
		} else {
		callbackfunction = "javascript:" + callbackfunction + "('"
				+ globalVariableKey + "','" + data + "')";
		}
		Utils.Logd("global variable", "global variable get query:"+SELECT_GLOBAL_VARIABLE_QUERY+" callback:"+callbackfunction);
		wv.loadUrl(callbackfunction);
	}

	/**
	 * Deletes all variables.
	 */
	public void clearAllVariables() {
		String sTableName = TABLE_NAME_GLOBAL_VARIABLE;

		String DELETE_QUERY = "DELETE FROM " + sTableName;

		dbProcessor.executeDBManagement(DELETE_QUERY);

	}

	/**
	 * Deletes the variable with the current key.
	 */
	public void clearVariable() {
		String sTableName = TABLE_NAME_GLOBAL_VARIABLE;

		String DELETE_QUERY = "DELETE FROM " + sTableName + "  WHERE key = '"
				+ escapeSqlValue(globalVariableKey) + "'";

		dbProcessor.executeDBManagement(DELETE_QUERY);

	}

	/**
	 * Saves the file data; without data it is read back from the page through
	 * a JS alert.
	 */
	public void saveFile() {

		if (!mapExtras.containsKey("data")) {
			// Alerts the page's window[filename]; with no key set, ChromeClient hands the message
			// to createPdfFile.
			String ll = "javascript:alert(window['"
					+ (String) mapExtras.get("filename") + "'])";
			 wv.loadUrl(ll);

		} else {
			String data = (String) mapExtras.get("data");
			createPdfFile(data);
		}

	}

	public void getFile() {

	}

	public void createPdfFile(String data) {

		String fileName = (String) mapExtras.get("filename");

		String[] parts = data.split(",");

		String metaPart = parts[0];
		// For "data:application/pdf;base64,JVB…", metaPart is "data:application/pdf;base64"; the
		// text from the last colon, split at ";" and then "/", gives "pdf".
		String fileType = metaPart.substring(metaPart.lastIndexOf(":"))
				.split(";")[0].split("/")[1];

		// Only this exact PDF prefix is stripped before decoding, whatever fileType was derived
		// above.
		byte[] valueDecoded = Base64
				.decode(data.replace("data:application/pdf;base64,", ""),
						Base64.DEFAULT);
		String filePath = PapyrusConst.PAPYRUS_BASE_DIRECTORY
				+ File.separator
				+ PapyrusConst.CURRENT_BOOK_ID + File.separator + "UserData";

		if (valueDecoded != null) {
			File mediaDir = new File(filePath);

			// mkdir creates only the last directory level, so the book directory must already
			// exist.
			if (!mediaDir.exists())
				mediaDir.mkdir(); // creates user userdata directory if it
									// doesn't exist already.

			File targetFile = new File(filePath + File.separator + fileName
					+ "." + fileType);
			// Stops without writing when the file name resolves outside UserData, for example
			// "../x".
			if (!isInsideDirectory(mediaDir, targetFile)) {
				return;
			}

			try {
				File createFile = targetFile;

				// Any existing file with the same name is replaced.
				if (createFile.exists()) // if a same file exists already
					createFile.delete();

				createFile.createNewFile();
				
				FileOutputStream fos = new FileOutputStream(createFile);
				fos.write(valueDecoded);
				fos.close();
				

			} catch (IOException e) {

				e.printStackTrace();
			}

			File pdfFile = new File(filePath + File.separator + fileName + "."
					+ fileType);

			// The callback runs only once the file exists on disk, and it receives the bare file
			// name and the full path.
			if (pdfFile.exists()) {
				String callback = (String) mapExtras.get("callback");
				String PDFfilePath = filePath+File.separator+ fileName+"."+fileType;

				if (callback != null) {
					callback = "javascript:" + callback + "('" + fileName
							+ "','" + PDFfilePath + "')";
					wv.loadUrl(callback);
				}
			} else {
				Toast.makeText(mContext, "file not found", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The separator is appended so a sibling such as "/b/UserData2/f" does not match the
			// base "/b/UserData".
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null when the URL has no extension or the extension maps to no known type.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

}
