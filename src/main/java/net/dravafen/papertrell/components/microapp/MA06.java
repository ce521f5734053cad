/*
 * Shows the bookmarks stored for one component instance in an SQLite table, and lets other
 * components add, remove or look up bookmarks in that table. onCreate wires the views, then
 * ParsePropertiesAsynch reads the component properties and background bitmap on a worker thread.
 * It publishes progress so setUI can style the header, creates the table, runs a one-time import
 * from a second database, and fills arrBookmarkDBData through bindList for MA06Adapter. Tapping a
 * row opens its stored link, and a long press offers deletion where CanDelete is "true".
 * executeInComponent and isBookmarked call initDB with the caller's instance id, which rewrites
 * the shared static table name; titles, subtitles and links are stored URL-encoded and decoded by
 * bindList.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONObject;

public class MA06 extends Activity{

	private Context mContext;

	private PTextView tvTitle, tvEmptyView;

	private ImageView ivBG, ivHeaderBG, ivheaderShadow;

	/**
	 * Taken from PapyrusConst.CURRENT_COMPONENT_DATA in init; parseProperties reads its
	 * ComponentProperties section and getInstanceID seeds the table name.
	 */
	private ComponentData componentData;
	/**
	 * These fields and the colours below are written by parseProperties on a worker thread and
	 * read on the UI thread only after it returns; btnTextColor and btnBackground are passed to
	 * every adapter built here.
	 */
	private String headerImage, btnBackground;
	private int btnTextColor, headerTxtColor;
	private Resources mResouce;
	/**
	 * Decoded in ParsePropertiesAsynch.doInBackground; setUI shows it only while it is non-null
	 * and not recycled.
	 */
	private Bitmap bmpBackground;
	private String headerTitle, backgroundImage, showHeaderTitle;

	/**
	 * Created in init only when current component data exists; both background tasks of the
	 * activity show and hide it.
	 */
	private ProgressDialog pdDialog;

	/**
	 * Backing list of the adapter; bindList clears and refills this same instance, so list
	 * positions from click handlers index straight into it.
	 */
	private ArrayList<BookmarkData> arrBookmarkDBData = new ArrayList<BookmarkData>();

	private ListView lvContent;

	private DBProcessor dbProcessor;

	/**
	 * Static, so every MA06 instance shares it and the last initDB call decides which table all
	 * later queries hit; for example, instance id "ab-cd" gives "MA06_abcd", and a null id gives
	 * "MA06_".
	 */
	private static String MA06_TABLE_NAME;

	private Bundle bundleExtras;

	/**
	 * Set by init, then overwritten by isBookmarked and by the ExecuteInComponentAsync constructor
	 * before they call initDB.
	 */
	private String instanceId;

	private HashMap<String, String> mapProperties = new HashMap<String, String>();

	/**
	 * Set by the first row tap and not cleared anywhere here, so every later onResume reloads the
	 * list from the table.
	 */
	private boolean isListItemClicked = false;

	/**
	 * Written by ExecuteInComponentAsync.doInBackground and read in its onPostExecute to choose
	 * the alert or toast; isUpdate decides whether an existing link gets its title replaced.
	 */
	private boolean isBookmarkAdding = false;
	private boolean isUpdate = false;
	private boolean isTitleNameAlreadyExists = false;

	/**
	 * The code passes literal strings equal to the alert names, and matches the method names
	 * case-insensitively against the "method" extra.
	 */
	public final static String ALERT_BOOKMARK_ADDED = "bookmarkAdded";
	public final static String ALERT_BOOKMARK_REMOVED = "bookmarkRemoved";
	public final static String METHOD_ADD_BOOKMARK = "addBookmark";
	public final static String METHOD_REMOVE_BOOKMARK = "removeBookmark";

	private MA06Adapter ma06AdapterItems;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance finishes at once instead of rebuilding, so this screen is only ever
		// built from a fresh start.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.ma06);
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			mContext = this;
			// init must run before the next calls: initListener and registerForContextMenu use
			// lvContent, and configUI uses ivHeaderBG.
			init();
			initListener();
			registerForContextMenu(lvContent);
			configUI();

			// Runs on the thread pool when Utils says so, otherwise on the default executor.
			if (Utils.doExecuteOnExecutor()) {
				new ParsePropertiesAsynch().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				new ParsePropertiesAsynch().execute(new Void[0]);
			}

		}

	}

	private void init() {
		// All view lookups and the dialog depend on this branch; without current component data,
		// the fields stay null for every later step.
		if (PapyrusConst.CURRENT_COMPONENT_DATA != null) {
			pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);
			componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
			mResouce = getResources();
			lvContent = (ListView) findViewById(R.id.lvContent);
			ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
			ivBG = (ImageView) findViewById(R.id.ivBG);
			ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
			tvTitle = (PTextView) findViewById(R.id.tvTitle);
			tvEmptyView = (PTextView) findViewById(R.id.tvemptyview);
			BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
			instanceId = componentData.getInstanceID();
		}
	}

	private void initListener() {
		lvContent.setOnItemClickListener(onItemClick);
		lvContent.setOnItemLongClickListener(onLongItemClick);
	}


	/**
	 * Shows the empty-list text exactly when the list has no rows, and hides it otherwise.
	 */
	private void setemptybookmarkviewstatus(ArrayList<BookmarkData> array) {
		if (array.isEmpty()) {
			tvEmptyView.setVisibility(View.VISIBLE);
		} else {
			tvEmptyView.setVisibility(View.GONE);
		}
	}


	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// After creation, ParsePropertiesAsynch does the loading; only once a row has been tapped
		// does each resume re-query the table and rebuild the adapter.
		if (isListItemClicked ) {
			try {
				bindList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (arrBookmarkDBData != null) {
				ma06AdapterItems = new MA06Adapter(mContext,
						R.layout.ma06_table_item, arrBookmarkDBData,
						btnTextColor, btnBackground);
				lvContent.setAdapter(ma06AdapterItems);
				setemptybookmarkviewstatus(arrBookmarkDBData);
			}

		}
	}

	/**
	 * Only rows whose CanDelete string equals "true", ignoring case, record their position and
	 * open the context menu; returning true consumes the long press for every row, so no click
	 * follows.
	 */
	private AdapterView.OnItemLongClickListener onLongItemClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
										int pos, long id) {

			if (arrBookmarkDBData.get(pos).canDelete.equalsIgnoreCase("true")) {
				currLongPressPos = pos;
				lvContent.showContextMenu();

			} 
			return true;
		}

	};

	/**
	 * The position of the last accepted long press; onContextItemSelected deletes that index from
	 * both the table and the list.
	 */
	private int currLongPressPos;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("");
		// Item ids 1 and 2 are the ids onContextItemSelected tests for.
		menu.add(0, 1, 0, "DELETE");
		menu.add(0, 2, 1, "CANCEL");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == 1) {
			// The row is deleted by its UID. The list entry at the same position is removed only
			// after the database reports success, so list and table stay aligned.
			String deleteQuery = "DELETE FROM " + MA06_TABLE_NAME
					+ " WHERE UID = '" + escapeSql(arrBookmarkDBData.get(currLongPressPos).uID)
					+ "'";
			boolean resultdb = dbProcessor.executeDBManagement(deleteQuery);
			if (resultdb) {
				arrBookmarkDBData.remove(currLongPressPos);
				showAlertMessage(mContext, "bookmarkRemoved");
				ma06AdapterItems.notifyDataSetChanged();
				setemptybookmarkviewstatus(arrBookmarkDBData);
			}
		} else if (item.getItemId() == 2) {
			// Cancel only records RESULT_CANCELED; nothing is removed.
			setResult(RESULT_CANCELED);
		}

		return super.onContextItemSelected(item);

	}

	/**
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// Example: "it's" becomes "it''s"; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * URL-encodes with UTF-8 and falls back to the raw value; "A B" becomes "A+B", which bindList
	 * turns back with URLDecoder.
	 */
	private static String encodeUtf8(String value) {
		try {
			return value == null ? null : URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * method used for show alert message
	 */
	
private void showAlertMessage(Context mContext,String methodName) {
		
		// Opens MA04Alert with a bundle under "BundleExtra" whose "Alert_Message" is the given
		// name.
		Intent I=new Intent(mContext, MA04Alert.class);
		Bundle bundle=new Bundle();
		bundle.putString("Alert_Message", methodName);
		I.putExtra("BundleExtra", bundle);
		mContext.startActivity(I);
	}

	/**
	 * Runs on the worker thread and uses only the first property map; when none is found, every
	 * property field keeps its Java default (colours 0, strings null).
	 */
	private void parseProperties() {
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor
				.parseProperties(
						"/sections/section[@name='ComponentProperties']/properties",
						componentData);

		if (!((propertymaplist == null) || propertymaplist.isEmpty())) {
			mapProperties = propertymaplist.get(0);
			try {
				btnTextColor = TextUtils
						.parseStringToColor(
								mapProperties.get("ButtonTextColor"), "#ffffff");
			} catch (Exception e) {
				// The fallback is opaque white, the same value as the "#ffffff" default.
				btnTextColor = 0xffffffff;
			}
			headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
			showHeaderTitle = Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");
			headerTxtColor = TextUtils
					.parseStringToColor(
							Utils.getKeyValue(mapProperties, "HeaderTextColor",
									"#ffffff"), "#ffffff");
			// Header image and button background fall back to the app-wide values from
			// HomeComponentProperties.
			headerImage = Utils.getKeyValue(
					mapProperties,
					"HeaderBackground",
					HomeComponentProperties.getInstance()
							.getHeaderImagePath());
			btnBackground = Utils.getKeyValue(mapProperties, "ButtonBackground",
					HomeComponentProperties.getInstance()
					.getMainSectionCaptionbackground());
			// The default "#ffffff" is handed to BitmapUtils.getBackgroundImage together with the
			// bundle built in doInBackground.
			backgroundImage = Utils
					.getKeyValue(mapProperties, "BgImage", "#ffffff");
			
			//Apply the list selector only when one could be built
			final Drawable drSelector = ColorUtils.getLVSelector(mContext,Utils.getKeyValue(mapProperties,"SelectedItemColor", "#44bbbbbb"));
			// The selector is built on the worker thread but applied through runOnUiThread,
			// because views may only be changed on the UI thread.
			if(drSelector!= null){
				runOnUiThread(new Runnable() {
					public void run() {
						lvContent.setSelector(drSelector);
					}
				});
			}
		}

	}

	private void configUI() {
		FrameLayout.LayoutParams headerParam = (FrameLayout.LayoutParams) ivHeaderBG
				.getLayoutParams();
		// The header image takes the shared top bar height before any content loads.
		headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeaderBG.setLayoutParams(headerParam);
	}


	/**
	 * Called from onProgressUpdate, so it runs on the UI thread after parseProperties and the
	 * bitmap decode have finished.
	 */
	private void setUI() {
		BitmapUtils.setHeaderImage(mContext, headerImage, ivHeaderBG, null);
		if (bmpBackground != null){
			if ( !bmpBackground.isRecycled()){
				ivBG.setImageBitmap(bmpBackground);
			}
		}
		
		// Dimensions are refreshed first because the title width is the current display width
		// minus 150.
		DisplayUtils.setCurrentScreenDimension(mContext);
		TextUtils.setHeaderTextProperties(tvTitle, headerTxtColor, headerTitle,
				DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);
	}

	/**
	 * Opens a new DBProcessor with argument 1, derives the table name from instanceId, stores that
	 * id under "MA06_INSTANCE_ID", and creates the bookmark and settings tables if absent; the
	 * caller owns the returned processor and closes it.
	 */
	private DBProcessor initDB(Context context) {
		DBProcessor dbProcessor = new DBProcessor(context, 1);

		MA06_TABLE_NAME = "MA06_" + (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");
		SharedPref.setValuePapertrell(context, "MA06_INSTANCE_ID", instanceId);
		// UID is the primary key; CanDelete and CanEdit default to TRUE and IsGroup to FALSE, and
		// the table name is quoted because it comes from the instance id.
		String createTableQuery = "CREATE TABLE " + " IF NOT EXISTS "
				+ " '" + MA06_TABLE_NAME + "'('UID' TEXT PRIMARY KEY NOT NULL UNIQUE,"
				+ "'ComponentID' TEXT NOT NULL," + "'BookmarkTitle' TEXT,"
				+ "'BookmarkSubTitle' TEXT,"
				+ "'PapertrellInternalLink' TEXT NOT NULL,"
				+ "'IsGroup' BOOL NOT NULL DEFAULT FALSE,"
				+ "'GroupID' TEXT,"
				+ "'CanDelete' BOOL NOT NULL DEFAULT TRUE,"
				+ "'CanEdit' BOOL NOT NULL DEFAULT TRUE,"
				+ " 'BookmarkDateTime' DATETIME)";
		
		dbProcessor.executeDBManagement(createTableQuery);

		dbProcessor.executeDBManagement(Utils.getSettingsTableQuery());
		return dbProcessor;
	}
	
	
	/**
	 * Runs only for one fixed application package, and at most once, as tracked by a
	 * shared-preferences flag. Rows are read from the Bookmark table of DBProcessor 2 and written
	 * through the dbProcessor field, so initDB must already have run.
	 */
	private void restoreSasDBToPapertrell(Context context){
		
		//Verify if the current package is SAS
		if  (getApplicationContext().getPackageName().equalsIgnoreCase("com.dravafen.sas")){
			
			//Bailout if DB is already updated for SAS
			if (getIsSasDBUpdated()) return;
			
			// Chapter numbers 1 to 9 map to the component instance ids that the rebuilt links
			// point at.
			HashMap<Integer, String> mapChapterInstanceID = new HashMap<Integer, String>();
			mapChapterInstanceID.put(1, "0447dd89-c84d-49b3-8cf0-e01451e9c56f");
			mapChapterInstanceID.put(2, "e99924f2-747d-4b0d-b272-cafede422225");
			mapChapterInstanceID.put(3, "589ebfc5-ca1a-4426-affb-6fcefe526b3e");
			mapChapterInstanceID.put(4, "17891b6a-1165-4068-8155-05434ee70045");
			mapChapterInstanceID.put(5, "edc6ab9d-3bc9-4220-80cc-fd279980f80c");
			mapChapterInstanceID.put(6, "1e8b51a3-ffd5-4408-a514-2a6980d1c50d");
			mapChapterInstanceID.put(7, "e3cc266c-5b9d-49ee-b7f7-d3dfefeb4c19");
			mapChapterInstanceID.put(8, "6184ec1b-4451-4b15-8a7f-d43f381de2e8");
			mapChapterInstanceID.put(9, "62b35a77-29d3-48b6-b04d-fab429fca824");
			
			
			Cursor cursorSASGrp;
			
			DBProcessor sasDBProcessor = new DBProcessor(context, 2);
			
			String uID, componentID, bookmarkTitle, bookmarkSubTitle, papertrellInternalLink, bookmarkDateTime;
			
			int chapterID;
			String positionIndex;
			if (sasDBProcessor.myDb != null){
			
				HashMap<String,String> arrGrpData = new HashMap<String, String>();
				cursorSASGrp = sasDBProcessor.executeQuery("SELECT * FROM " + "Bookmark");
				arrGrpData.clear();
				
				if(cursorSASGrp != null && cursorSASGrp.moveToFirst()){
					do {
						// Each imported row gets a fresh random UID, with an empty ComponentID and
						// date.
						uID = UUID.randomUUID().toString();
						componentID="";
						papertrellInternalLink="";
						bookmarkDateTime="";

						
						cursorSASGrp.getInt(cursorSASGrp.getColumnIndex("MarkID"));
						bookmarkTitle = cursorSASGrp.getString(cursorSASGrp.getColumnIndex("Heading"));
						bookmarkSubTitle = cursorSASGrp.getString(cursorSASGrp.getColumnIndex("Description"));
						chapterID = cursorSASGrp.getInt(cursorSASGrp.getColumnIndex("ChapterID"));
						positionIndex = cursorSASGrp.getString(cursorSASGrp.getColumnIndex("PositionIndex"));
						cursorSASGrp.getString(cursorSASGrp.getColumnIndex("CreatedOn"));
						
						
						if (mapChapterInstanceID.containsKey(chapterID)){
							String chapterInstanceID = mapChapterInstanceID.get(chapterID);
							papertrellInternalLink = "papertrell://navigatetocomponent/" + chapterInstanceID + "?" + "selector" + "=" + positionIndex;
						}
						
						// Titles and subtitles are URL-encoded like bookmarks added elsewhere, so
						// bindList can decode them; GroupID holds the chapter number.
						String bookmarkRestoreQuery = "INSERT INTO '" + MA06_TABLE_NAME
								+ "'(UID,ComponentID,BookmarkTitle,BookmarkSubTitle,PapertrellInternalLink,GroupID,BookmarkDateTime) "
								+ "VALUES('"
								+ uID
								+ "','"
								+ componentID
								+ "','"
								+ escapeSql(encodeUtf8(bookmarkTitle))
								+ "','"
								+ escapeSql(encodeUtf8(bookmarkSubTitle))
								+ "','"
								+ escapeSql(papertrellInternalLink)
								+ "','"
								+ chapterID
								+ "','"
								+ bookmarkDateTime
								+ "')";
						
						dbProcessor.executeDBManagement(bookmarkRestoreQuery);
					} while (cursorSASGrp.moveToNext());
	
				}
				// The cursor is closed whether or not it had rows; the source database is closed
				// only when it opened.
				if (cursorSASGrp != null) {
					cursorSASGrp.close();
				}
				sasDBProcessor.closeDB();
			}
			
			//Set restore status
			setIsSasDBUpdated(true);
		}
	}
	
	private void setIsSasDBUpdated(boolean status) {
		// Kept in a private preferences file under "isUpdated", which getIsSasDBUpdated reads with
		// a default of false.
		SharedPreferences sp = getSharedPreferences("com.sas.ma06", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isUpdated", status);
		editor.commit();
	}
	
	private boolean getIsSasDBUpdated() {
		boolean result = false;
		SharedPreferences sp = getSharedPreferences("com.sas.ma06", Context.MODE_PRIVATE);
		result = sp.getBoolean("isUpdated", false);
		return result;
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			
			// Marks that onResume should reload the list from now on.
			isListItemClicked = true;
			
			BookmarkData currItem = arrBookmarkDBData.get(pos);
			String internalLink = currItem.papertrellInternalLink;
			if ( internalLink  != null){
				try {
					// bindList already decoded the link once, so this is a second decode; links
					// starting with "papertrell" go to CustomWebClient, and others go to
					// NavigateToComponentAsynch, which decodes once more.
					internalLink = URLDecoder.decode(internalLink, "utf-8");
					if (internalLink.startsWith("papertrell")){
						CustomWebClient.getInstance().processUrl(mContext, internalLink, null);
					}else{
						if (Utils.doExecuteOnExecutor()) {
							new NavigateToComponentAsynch()
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											internalLink);
						} else {
							new NavigateToComponentAsynch().execute(internalLink);
						}
	
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			
		}
	};

	
	/**
	 * Shows the progress dialog, runs navigation on a worker thread, then hides the dialog on the
	 * UI thread.
	 */
	private class NavigateToComponentAsynch extends
			AsyncTask<String, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pdDialog.hide();
		}

		@Override
		protected Void doInBackground(String... param) {

			try {
				NavigateToComponent.getInstance()
						.navigateToComponent(mContext,
								URLDecoder.decode(param[0], "utf-8"), false,
								null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog.show();
		}

	}

	/**
	 * The order matters. Properties come first because backgroundImage comes from them;
	 * publishProgress styles the header before the database work; initDB runs before the import
	 * and bindList because both use dbProcessor and the table name.
	 */
	private class ParsePropertiesAsynch extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			parseProperties();
			Bundle bundle = Utils.getBundleImageExtra();
			// The background bitmap is limited to twice the screen width, with "#999999" as its
			// colour fallback.
			bundle.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2);
			bundle.putString("Color", "#999999");
			bmpBackground = BitmapUtils.getBackgroundImage(mContext, backgroundImage, bundle);
			publishProgress(new Void[0]);
			dbProcessor = initDB(mContext);
			try {
				restoreSasDBToPapertrell(mContext);
				bindList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pdDialog.hide();
			// The adapter is built only after bindList has filled the list on the worker thread.
			if (arrBookmarkDBData != null) {
				ma06AdapterItems = new MA06Adapter(mContext,
						R.layout.ma06_table_item, arrBookmarkDBData,
						btnTextColor, btnBackground);
				lvContent.setAdapter(ma06AdapterItems);
				setemptybookmarkviewstatus(arrBookmarkDBData);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setUI();
		}

	}

	
	/**
	 * Clears the list first, so repeated calls never duplicate rows. Then it adds every row,
	 * URL-decoding title, subtitle and (when non-null) link; the cursor is closed in finally even
	 * if decoding throws.
	 */
	private void bindList() throws UnsupportedEncodingException {

		Cursor c = dbProcessor.executeQuery("select * from '" + MA06_TABLE_NAME + "'");

		BookmarkData bookmarkData;
		arrBookmarkDBData.clear();
		String uID, componentID, bookmarkTitle, bookmarkSubTitle, papertrellInternalLink, isGroup, groupID, canDelete, canEdit, bookmarkDateTime;

		try {
		if (c != null && c.moveToFirst()) {

			do {

				uID = c.getString(c.getColumnIndex("UID"));
				componentID = c.getString(c.getColumnIndex("ComponentID"));
				bookmarkTitle = URLDecoder.decode(c.getString(c.getColumnIndex("BookmarkTitle")), "utf-8");
				bookmarkSubTitle = URLDecoder.decode(c.getString(c.getColumnIndex("BookmarkSubTitle")), "utf-8");
				papertrellInternalLink = c.getString(c.getColumnIndex("PapertrellInternalLink"));
				if (papertrellInternalLink != null){
					papertrellInternalLink = URLDecoder.decode(papertrellInternalLink, "utf-8");
				}
				isGroup = c.getString(c.getColumnIndex("IsGroup"));
				groupID = c.getString(c.getColumnIndex("GroupID"));
				canDelete = c.getString(c.getColumnIndex("CanDelete"));
				canEdit = c.getString(c.getColumnIndex("CanEdit"));
				bookmarkDateTime = c.getString(c.getColumnIndex("BookmarkDateTime"));
				
				bookmarkData = new BookmarkData(uID, componentID, bookmarkTitle, bookmarkSubTitle, papertrellInternalLink, isGroup, groupID, canDelete, canEdit, bookmarkDateTime);
				arrBookmarkDBData.add(bookmarkData);	
			} while (c.moveToNext());
		}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the activity's database, frees view drawables and bitmaps, and dismisses the
		// progress dialog.
		if (dbProcessor != null) {
			dbProcessor.closeDB();
		}
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		pdDialog.dismiss();

	}

	/**
	 * Intra component call: adds or removes a bookmark as described by the
	 * "hashMapExtra" entry of the bundle.
	 */
	@SuppressLint("NewApi")
	public void executeInComponent(Context contextToExecute, String instanceID,
			Bundle bundleExtras, WebView wv) {

		// Starts the add or remove request off the UI thread; the task reads "method" and
		// "parameters" from the "hashMapExtra" map and "contextKey" from the bundle.
		if (Utils.doExecuteOnExecutor()) {
			new ExecuteInComponentAsync(contextToExecute, instanceID, bundleExtras)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
		} else {
			new ExecuteInComponentAsync(contextToExecute, instanceID, bundleExtras)
					.execute(new Void[0]);
		}

	}
	
	/**
	 * Intra component call: checks whether the bundle's contextKey is bookmarked
	 * and reports the result to the given WebView's callback, if any.
	 */
	
	private boolean isAlreadyBookMarked;

	/**
	 * Switches instanceId to the caller's, opens and closes its own processor, and leaves the
	 * answer in isAlreadyBookMarked as well as returning it.
	 */
	public boolean isBookmarked(Context contextToExecute, String instanceID, Bundle bundleExtras, Object objfiletoload) 
	{
		instanceId = instanceID;
		DBProcessor dbProcessor = initDB(contextToExecute);
		this.bundleExtras = bundleExtras;
		String papertrellInternalLink = "";
		HashMap<String, Object> mapExtras = (HashMap<String, Object>) bundleExtras
				.get("hashMapExtra");
		String callbackfunction=null;
		if (mapExtras != null) {

				if (mapExtras.containsKey("onSuccess")) {
					callbackfunction=mapExtras.get("onSuccess").toString();
				}
		}
		try {
			// The context key is encoded twice, matching how ExecuteInComponentAsync stores links
			// built from it. For example, "a b" becomes "a+b", then "a%2Bb"; the LIKE pattern with
			// % on both sides matches any stored link containing that text.
			papertrellInternalLink = URLEncoder.encode(
					URLEncoder.encode(
							bundleExtras.getString("contextKey"), "utf-8"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Cursor c = dbProcessor.executeQuery("select UID from '"+MA06_TABLE_NAME+"' where PapertrellInternalLink  like  '%"
				+ papertrellInternalLink + "%'");

		if (c != null && c.moveToFirst()) {
			isAlreadyBookMarked = true;
		} else {
			isAlreadyBookMarked = false;
		}
		if (c != null) {
			c.close();
		}
		dbProcessor.closeDB();
		
		// When a WebView is given, it runs the onSuccess JavaScript function with true or false;
		// without an onSuccess entry, the function name is "null".
		if(objfiletoload!=null)
		{
			((WebView) objfiletoload).loadUrl("javascript:"+callbackfunction+"("+isAlreadyBookMarked+")");
		}
		return isAlreadyBookMarked;
	}

	/**
	 * Each task gets its own dialog on the caller's context; the constructor also points the outer
	 * instanceId at the caller's instance before doInBackground calls initDB.
	 */
	public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean> {

		private Context contextToExecute;
		private Bundle bundleExtras;
		private ProgressDialog pdDialog;

		public ExecuteInComponentAsync(Context contextToExecute,
				String instancdID, Bundle bundleExtras) {
			this.contextToExecute = contextToExecute;
			instanceId = instancdID;
			this.bundleExtras = bundleExtras;

			pdDialog = Utils.getNewProgressDialog(contextToExecute, "", false,
					true);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			pdDialog.dismiss();
			pdDialog = null;
			

			// For an add, a message appears only when neither the title nor the link already
			// existed, because those paths showed their own toasts. A true result shows the alert;
			// false or null shows a failure toast.
			if (isBookmarkAdding) {
				if (!isAlreadyBookMarked && !isTitleNameAlreadyExists) {
					if (result != null && result) {
						showAlertMessage(contextToExecute, "bookmarkAdded");
					} else {
						Utils.showToast(contextToExecute, "Unable to Add!");
					}
				}
			} else {
				if (result != null && result) {
					showAlertMessage(contextToExecute, "bookmarkRemoved");
				} else {
					Utils.showToast(contextToExecute, "Unable to Remove!");
				}
			}


		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				// Assigns the outer dbProcessor field, which the finally block closes and sets to
				// null.
				dbProcessor = initDB(contextToExecute);
				HashMap<String, Object> mapExtras = (HashMap<String, Object>) bundleExtras
						.get("hashMapExtra");

				boolean result = false;
				String method = mapExtras.get("method").toString();
				JSONObject jsonBookMarkData = new JSONObject(mapExtras.get(
						"parameters").toString());

				String uID, componentID = "", bookmarkTitle = "", bookmarkSubTitle = "", papertrellInternalLink = "", isGroup = "", groupID = "", canEdit = "", canDelete = "", selector = "", bookmarkDateTime = "";

				// The context key is encoded once here; links built from it below are encoded a
				// second time.
				String contextKey = URLEncoder.encode(
						bundleExtras.getString("contextKey"), "utf-8");

				// A missing or empty UID is replaced by a random one.
				if (jsonBookMarkData.has("UID")) {
					uID = jsonBookMarkData.get("UID").toString();
					if (uID == null || uID.equals("")) {
						uID = UUID.randomUUID().toString();
					}

				} else {
					uID = UUID.randomUUID().toString();

				}

				if (jsonBookMarkData.has("selector")) {
					selector = jsonBookMarkData.get("selector").toString();
				}

				if (jsonBookMarkData.has("ComponentID")) {
					componentID = jsonBookMarkData.get("ComponentID")
							.toString();
				}

				if (jsonBookMarkData.has("BookmarkTitle")) {
					// Titles are trimmed and URL-encoded, and encoding turns quotes into %27, so
					// these values go into the SQL below without quote doubling.
					bookmarkTitle = URLEncoder.encode(
							jsonBookMarkData.get("BookmarkTitle").toString()
									.trim(), "utf-8");
				}

				if (jsonBookMarkData.has("BookmarkSubTitle")) {
					bookmarkSubTitle = URLEncoder.encode(
							jsonBookMarkData.get("BookmarkSubTitle")
									.toString().trim(), "utf-8");
				}

				if (jsonBookMarkData.has("PapertrellInternalLink")) {
					// A link supplied in the parameters is encoded once; if it encodes to an empty
					// string, the link is built from the context key instead.
					papertrellInternalLink = URLEncoder.encode(
							jsonBookMarkData.get("PapertrellInternalLink")
									.toString(), "utf-8");

					if (papertrellInternalLink == null
							|| papertrellInternalLink.equals("")) {

						if (contextKey.startsWith("papertrell") && selector != null && !selector.equals("")) {
							papertrellInternalLink = URLEncoder.encode(contextKey + "&" + "selector" + "=" + selector, "utf-8");
						} else {
							papertrellInternalLink = URLEncoder.encode(contextKey, "utf-8");
						}
					}
				} else {
					
					if (contextKey.startsWith("papertrell") && selector != null && !selector.equals("")) {
						papertrellInternalLink = URLEncoder.encode(contextKey + "&" + "selector" + "=" + selector, "utf-8");
					} else {
						papertrellInternalLink = URLEncoder.encode(contextKey, "utf-8");
					}

				}

				if (jsonBookMarkData.has("IsGroup")) {
					isGroup = jsonBookMarkData.get("IsGroup").toString();
				}

				if (jsonBookMarkData.has("GroupID")) {
					groupID = jsonBookMarkData.get("GroupID").toString();
				}

				if (jsonBookMarkData.has("CanEdit")) {
					canEdit = jsonBookMarkData.get("CanEdit").toString();
				}

				if (jsonBookMarkData.has("CanDelete")) {
					canDelete = jsonBookMarkData.get("CanDelete").toString();
				}

				if (jsonBookMarkData.has("BookmarkDateTime")) {
					bookmarkDateTime = jsonBookMarkData.get("BookmarkDateTime").toString();
				}

				String insertQuery, deleteQuery, updateQuery;
				
				String bookmarkExistingTitle = "";
				String bookmarkExistingInternalLink = "";

				// For an add, a title match (case-insensitive) stops everything with a toast.
				// Otherwise the link is checked: a new link is inserted, and an existing one gets
				// its title updated only when the titles differ ignoring case.
				if (method.equalsIgnoreCase(METHOD_ADD_BOOKMARK)) {
					isBookmarkAdding = true;
					isTitleNameAlreadyExists = false;
					
					//Verify if the same title already exists
					Cursor isSameTitleExistsQuery = dbProcessor
							.executeQuery("select * from '" + MA06_TABLE_NAME + "' where BookmarkTitle = '"
									+ bookmarkTitle + "' COLLATE NOCASE");
					if (isSameTitleExistsQuery != null && isSameTitleExistsQuery.moveToFirst()) {
						isTitleNameAlreadyExists = true;
						((Activity) contextToExecute).runOnUiThread(new Runnable() {
									public void run() {
										Utils.showToast(contextToExecute, "Already exists!");
									}
								});
					}
					if (isSameTitleExistsQuery != null) {
						isSameTitleExistsQuery.close();
					}
						
					if (!isTitleNameAlreadyExists ) {
						Cursor c = dbProcessor
								.executeQuery("select UID,BookmarkTitle,PapertrellInternalLink from '"
										+ MA06_TABLE_NAME
										+ "' where PapertrellInternalLink = '"
										+ papertrellInternalLink + "'");
	
						if (c != null && c.moveToFirst()) {
							bookmarkExistingTitle = c.getString(c
									.getColumnIndex("BookmarkTitle"));
							bookmarkExistingInternalLink = c.getString(c.
									getColumnIndex("PapertrellInternalLink"));
							// Equal titles mean nothing changes; a different title switches the
							// branch below to an UPDATE.
							if(bookmarkExistingTitle.equalsIgnoreCase(bookmarkTitle)){
								isUpdate = false;
							}else{
								isUpdate = true;
							}
							
							isAlreadyBookMarked = true;
						} else {
							isAlreadyBookMarked = false;
						}
						if (c != null) {
							c.close();
						}

						if (!isAlreadyBookMarked) {
	
							insertQuery = "INSERT INTO '"
									+ MA06_TABLE_NAME
									+ "'(UID,ComponentID,BookmarkTitle,BookmarkSubTitle,PapertrellInternalLink,IsGroup,GroupID,CanDelete,CanEdit,BookmarkDateTime) "
									+ "VALUES('" + escapeSql(uID) + "','" + escapeSql(componentID)
									+ "','" + bookmarkTitle + "','"
									+ bookmarkSubTitle + "','"
									+ papertrellInternalLink + "','" + escapeSql(isGroup)
									+ "','" + escapeSql(groupID) + "','" + escapeSql(canDelete) + "','"
									+ escapeSql(canEdit) + "','" + escapeSql(bookmarkDateTime) + "')";
	
							result = dbProcessor.executeDBManagement(insertQuery);
							// The insert's success is the task result and drives the alert in
							// onPostExecute.
							return result;
	
						} else {
							//If the link exists, check if update title is required.
							if (isUpdate){
								updateQuery = "UPDATE '"
										+ MA06_TABLE_NAME
										+ "' SET BookmarkTitle='" + bookmarkTitle
										+ "' WHERE PapertrellInternalLink='" + bookmarkExistingInternalLink +  "'";
								boolean isSuccess = dbProcessor.executeDBManagement(updateQuery);
								if (isSuccess){
									((Activity)contextToExecute).runOnUiThread(new Runnable() {
										public void run() {
											Utils.showToast(contextToExecute, "Bookmark Title Updated");
										    }
										});		
								}
								// Returns the update result; the "Bookmark Title Updated" toast
								// appears only on success.
								return isSuccess;
							}else{
								((Activity) contextToExecute).runOnUiThread(new Runnable() {
											public void run() {
												Utils.showToast(contextToExecute, "Already Bookmarked.");
											}
										});
							}

						}
					}

				} else if (method.equalsIgnoreCase(METHOD_REMOVE_BOOKMARK)) {
					isBookmarkAdding = false;

					// Removal matches the encoded link exactly, so it needs the same contextKey
					// and selector that built the stored link.
					deleteQuery = "DELETE FROM '" + MA06_TABLE_NAME + "' WHERE PapertrellInternalLink = '"
							+ papertrellInternalLink + "'";
					result = dbProcessor
							.executeDBManagement(deleteQuery);

					return result;

				}
			} catch (Exception e) {
				// Any failure, such as missing "method" or "parameters" or bad JSON, ends here,
				// and the task returns null.
				e.printStackTrace();
			} finally {

			if (dbProcessor != null) {
				dbProcessor.closeDB();
				dbProcessor = null;
			}
			}

			// Also reached for a duplicate title, an unchanged existing bookmark, or an unknown
			// method; onPostExecute treats null like false.
			return null;
		}

	}

}
