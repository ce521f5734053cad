/*
 * Lists the records saved for one component instance in a per-instance SQLite table, opens a
 * template screen to add or edit a record, deletes a record after a long-press confirmation, and
 * answers web page requests for all records as JSON. In onCreate, init must run before initDB,
 * because init reads the instance id that names the table; the header and empty-list hint are then
 * laid out from the component properties, and the list is filled 50 ms later. Records are read
 * into the static arrSavedDataList, which the adapter, the click handlers and the delete handler
 * all index by position. bindSavedTemplates refills that list after a delete and after the
 * template screen returns. executeInComponent reads the table of the instance it is given on a
 * background task and passes the rows to a JavaScript callback in a WebView, then puts the static
 * table name back.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.ContentParser;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MA02 extends Activity {

	/**
	 * Table read and written by this screen, set by initDB; being static, it is shared with any
	 * other MA02 object.
	 */
	public static String MA02_TABLE_NAME ;
	/**
	 * Value of the "method" extra that makes ExecuteInComponentAsync return the saved records; it
	 * is compared ignoring case.
	 */
	public static final String METHOD_GET_FORM_DATA = "getformdata";
	/**
	 * Request code for the template screen; onActivityResult reloads the list only for this code
	 * together with RESULT_OK.
	 */
	private static final int TEMPLATE_VIEW_ACTIVITY = 1;
	/**
	 * Separator inside a record title; each part becomes its own column in the list and is turned
	 * into a space in the delete prompt.
	 */
	public static final String TITLE_SPLITCHARACTER = "#";
	/**
	 * Matches one JavaScript identifier or a dot-separated chain of them: "app.onData" passes,
	 * while "f()" or "a.b;" fail, because matches() needs the whole string to fit.
	 */
	private static final String CALLBACK_NAME_PATTERN = "[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*";
	private ComponentData componentData;
	private Context mContext;
	private DBProcessor dbProcessor;
	private String instanceId;
	private ImageView ivHeader;
	private ImageView ivBG;
	private ImageView ivheaderShadow;
	private ImageButton btnAddNew;
	private PTextView tvHeaderTitle;
	/**
	 * Static header and button settings, filled by parseProperties and read by setUI, the adapter
	 * and startTemplateView.
	 */
	private static String headerTitle;
	private static String showHeaderTitle;
	private static int headerTxtColor;
	private static String buttonBackground;
	private static String textAddrecords;
	/**
	 * Text colour of each title column in the list rows.
	 */
	int btnTextColor;
	private ListView lvSavedTemplates;
	/**
	 * Rows of the table in cursor order; list positions index straight into it, so the list is
	 * refilled and the adapter is notified together.
	 */
	private static ArrayList<TemplateData> arrSavedDataList = new ArrayList<TemplateData>();
	private PTextView tvaddrecords;
	private LinearLayout lladdrecords;
	private ImageView addArrow;
	private int textsize ;
	/**
	 * Null until the delayed runnable in onCreate creates it; the delete handler and
	 * onActivityResult call notifyDataSetChanged on it.
	 */
	private SavedTemplateAdapter templateADapter = null;
	/**
	 * Content pages parsed from the ContentFile property; startTemplateView opens nothing while
	 * this is empty.
	 */
	private ArrayList<ContentData> pageList = new ArrayList<ContentData>();
	String backgroundImage,headerImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null saved state ends the activity instead of rebuilding it.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.ma02);
			// The list is static, so rows from an earlier screen are dropped first.
			arrSavedDataList.clear();
			mContext = this;
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			// Order matters: parseProperties must come before setAddNewBtnBG and setUI, which read
			// the colours and texts it sets.
			init();
			dbProcessor = initDB(mContext);
			configUI();
			initListener();
			parseProperties();
			setAddNewBtnBG();
			setUI();
			// After 50 ms the screen size is measured again, the table is read and the adapter is
			// attached over the same static list.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					DisplayUtils.setCurrentScreenDimension(mContext);
					bindSavedTemplates();
					lvSavedTemplates.setVisibility(View.VISIBLE);
					templateADapter = new SavedTemplateAdapter(mContext,
							R.layout.ma02_item_view, arrSavedDataList);
					lvSavedTemplates.setAdapter(templateADapter);
				}
			}, 50);
		}
	}


	private void init() {
		// When no component data is set, nothing here runs, and the view fields and instanceId
		// stay null.
		if (PapyrusConst.CURRENT_COMPONENT_DATA != null) {
			componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
			tvHeaderTitle = (PTextView) findViewById(R.id.tvHeader);
			addArrow= (ImageView) findViewById(R.id.addarrow);
			dbProcessor = new DBProcessor(mContext, 1);
			instanceId = componentData.getInstanceID();
			lladdrecords = (LinearLayout) findViewById(R.id.lladdrecords);
			ivHeader = (ImageView) findViewById(R.id.ivHeader);
			ivBG = (ImageView) findViewById(R.id.ivBG);
			ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
			btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
			lvSavedTemplates = (ListView) findViewById(R.id.lvSavedTemplates);
			tvaddrecords = (PTextView) findViewById(R.id.tvemptyview);
			lladdrecords.setVisibility(View.INVISIBLE);
			BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
			AndroidBug5497Workaround.assistActivity(this);
		}

	}

	private void setAddNewBtnBG() {

		// Uses the hover image when the header text colour's brightness is above 130, so white
		// text (the default) picks the hover variant.
		if (ColorUtils.getBrightness(headerTxtColor) > 130) {
			btnAddNew.setImageDrawable(getResources().getDrawable(
					R.drawable.add_new_flash_card_hover));
		} else {
			btnAddNew.setImageDrawable(getResources().getDrawable(
					R.drawable.add_new_flash_card));
		}
	}

	private DBProcessor initDB(Context context) {
		// Reads the instanceId field to name the table, so callers must set it first; the table is
		// created only if it is absent.
		DBProcessor dbProcessor = new DBProcessor(context, 1);		
		// The table is per component instance with hyphens removed, e.g. "ab-12" gives
		// "MA02_ab12". A null instanceId gives "MA02_". This field is static and names the open
		// screen's table; a page's request restores it when done.
		MA02_TABLE_NAME = "MA02_"
		+ (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "") ;
		Utils.Logd("ma02Table : ","ma02Table : " +MA02_TABLE_NAME);
		String createTableQuery = "CREATE TABLE  IF NOT EXISTS '" + MA02_TABLE_NAME
				+ "' ('Id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE , 'Data' TEXT NOT NULL , 'Title' TEXT DEFAULT Item, 'TitleImagePath' TEXT)";
		dbProcessor.executeDBManagement(createTableQuery);
		return dbProcessor;
	}

	@SuppressLint("NewApi")
	public void executeInComponent(Context contextToExecute, String instanceID,
			Bundle bundleExtras, final WebView webView) {
		// The instanceID passed here replaces this object's instanceId in the task's constructor,
		// and the task runs on AsyncTaskExecutor's concurrent path.
		AsyncTaskExecutor.executeConcurrently(new ExecuteInComponentAsync(
				contextToExecute, instanceID, bundleExtras, webView),
				new Void[0]);

	}

	/**
	 * Shows a progress dialog while it reads every row of the requested instance's table, then
	 * passes them as JSON to a named callback in the WebView.
	 */
	public class ExecuteInComponentAsync extends
	AsyncTask<Void, Void, Boolean> {

		private Context contextToExecute;
		private Bundle bundleExtras;
		private WebView webView;
		private String callBackFunction = null;
		private ProgressDialog pdDialog;
		private boolean isFormDataAvailable = false;
		private JSONArray jsonFormArray = new JSONArray();

		public ExecuteInComponentAsync(Context contextToExecute,
				String instanceID, Bundle bundleExtras, WebView webView) {
			this.contextToExecute = contextToExecute;
			// Sets the outer instanceId, which initDB in doInBackground uses to choose the table.
			instanceId = instanceID;
			this.bundleExtras = bundleExtras;
			this.webView = webView;
			pdDialog = Utils.getNewProgressDialog(contextToExecute, "", false,
					true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = null;
			// The open screen's table, put back at the end: this request may name another instance.
			String screenTableName = MA02_TABLE_NAME;
			try {
				// initDB also points MA02_TABLE_NAME at the requested instance's table for the
				// query below.
				dbProcessor = initDB(contextToExecute);
				// A map without a "method" key throws here and ends in the catch, so the result is
				// null.
				HashMap<String, Object> mapExtras = (HashMap<String, Object>) bundleExtras
						.get("hashMapExtra");
				if (mapExtras != null
						&& mapExtras.get("method").toString()
						.equalsIgnoreCase(METHOD_GET_FORM_DATA)) {
					if (mapExtras.containsKey("callback")) {
						callBackFunction = mapExtras.get("callback").toString();
						// A rejected name leaves callBackFunction null, so no query runs and null
						// is returned.
						if (!isCallbackName(callBackFunction)) {
							callBackFunction = null;
						}
					}

					if (callBackFunction != null) {
						Cursor c = dbProcessor
								.executeQuery("select * from '"
										+ MA02_TABLE_NAME + "'");
						try {
						if (c != null && c.moveToFirst()) {
							do {
								// Each row becomes {"id","data","title","titleImagePath"} with the
								// id as a string. Data is parsed as a JSON array, so a row whose
								// Data is not an array throws and the request returns null.
								String formID = String.valueOf(c.getInt(c
										.getColumnIndex("Id")));
								String formData = c.getString(c
										.getColumnIndex("Data"));
								JSONArray jArrFormData = new JSONArray(formData);
								String formTitle = c.getString(c
										.getColumnIndex("Title"));
								String formTitleImagePath = c.getString(c
										.getColumnIndex("TitleImagePath"));
								if (formTitleImagePath == null) {
									formTitleImagePath = "";
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("id", formID);
								jsonObject.put("data", jArrFormData);
								jsonObject.put("title", formTitle);
								jsonObject.put("titleImagePath",
										formTitleImagePath);
								jsonFormArray.put(jsonObject);
							} while (c.moveToNext());
							// Set only when at least one row was read.
							isFormDataAvailable = true;
						}
						} finally {
							if (c != null) {
								c.close();
							}
						}
						if (dbProcessor != null) {
							dbProcessor.closeDB();
							dbProcessor = null;
						}
						// This early return still runs the finally block that restores the table
						// name.
						return isFormDataAvailable;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MA02_TABLE_NAME = screenTableName;
			}

			if (dbProcessor != null) {
				dbProcessor.closeDB();
				dbProcessor = null;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pdDialog.dismiss();
			pdDialog = null;
			if (isFormDataAvailable) {
				if (result != null && result) {
					if (webView != null) {
						webView.loadUrl("javascript:" + callBackFunction + "("
								+ JSONObject.quote(jsonFormArray.toString()) + ")");
					}
				} else {
					Utils.showToast(contextToExecute,
							"Unable to get form data.");
				}
			} else if (result != null && webView != null) {
				webView.loadUrl("javascript:" +callBackFunction + "(" + jsonFormArray + ")");
			}

		}

	}


	private static boolean isCallbackName(String name) {
		// Null, or any name that does not fit the pattern, is refused.
		return name != null && name.matches(CALLBACK_NAME_PATTERN);
	}

	private void parseProperties() {
		// Uses only the first map of the ComponentProperties section; with none, every setting
		// keeps its current value and pageList is unchanged. lvSavedTemplates must already be set
		// by init.
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", componentData);
		if (propertymaplist!=null && propertymaplist
				.size() > 0) {
			HashMap<String, String> mapProperties = propertymaplist.get(0);
			try {
				// An unparsable colour falls back to opaque white, 0xffffffff.
				btnTextColor = TextUtils.parseStringToColor(propertymaplist.get(0).get("ButtonTextColor"), "#ffffff");
			} catch (Exception e) {
				btnTextColor=0xffffffff;
			}
			headerTitle = Utils.getKeyValue(mapProperties, "MicroAppTitle", "");
			showHeaderTitle = Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");
			// A missing or unparsable HeaderTextColor gives white.
			headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
			headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground", "#ffffff");
			backgroundImage = Utils.getKeyValue(mapProperties, "BgImage", "#ffffff");
			// A value starting with "#" is treated as a colour, and anything else as an image
			// name, by SavedTemplateAdapter.
			buttonBackground = Utils.getKeyValue(mapProperties, "ButtonBackground", HomeComponentProperties.getInstance().getMainSectionCaptionbackground());
			textAddrecords = Utils.getKeyValue(mapProperties, "TextAddRecords", "To add records tap on [+]");
			lvSavedTemplates.setSelector(ColorUtils.getLVSelector(mContext, Utils.getKeyValue(mapProperties, "SelectedItemColor", "#44bbbbbb")));
			ContentParser cParser = new ContentParser();
			pageList = cParser.parseContent(mapProperties.get("ContentFile"), componentData.getXmlParser());
			// A null result becomes an empty list, so the add button and item clicks open nothing.
			if (pageList == null) {
				pageList = new ArrayList<ContentData>();
			}
		}
	}

	private void initListener() {
		btnAddNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Id 0 with null data and title opens a new, empty record.
				startTemplateView(0, null, null);
			}
		});
		lvSavedTemplates
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int pos, long id) {
				// pos indexes arrSavedDataList directly, the same list the adapter shows.
				TemplateData currData = arrSavedDataList.get(pos);
				startTemplateView(currData.id, currData.data,
						currData.title);
			}
		});
		lvSavedTemplates.setOnItemLongClickListener(onListViewLongPress);
	}


	private void configUI() {
		// Both views sit in FrameLayouts and get the top bar height from the shared layout
		// settings.
		FrameLayout.LayoutParams btnAddNewParam = (FrameLayout.LayoutParams) btnAddNew
				.getLayoutParams();
		btnAddNewParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		btnAddNew.setLayoutParams(btnAddNewParam);

		FrameLayout.LayoutParams ivHeaderParam = (FrameLayout.LayoutParams) ivHeader
				.getLayoutParams();
		ivHeaderParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(ivHeaderParam);
	}

	private void setUI() {
		Bundle budnle=new Bundle();
		// Images may be up to 50 px wider than the display, e.g. 1130 px for a 1080 px screen.
		budnle.putInt("maxWidth",DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);
		BitmapUtils.setBackgroundImage(mContext, backgroundImage, ivBG,budnle);
		BitmapUtils.setHeaderImage(mContext, headerImage, ivHeader,budnle);
		DisplayUtils.setCurrentScreenDimension(mContext);
		// The header title may use the display width minus 150 px, e.g. 930 px on a 1080 px
		// screen.
		TextUtils.setHeaderTextProperties(tvHeaderTitle,
				headerTxtColor, headerTitle,DisplayUtils.CURRENT_DISPLAY_WIDTH-150, showHeaderTitle);
		// Text is 25 on medium-resolution tablets and 20 elsewhere.
		textsize = PapyrusConst.IS_MEDIUM_RESOLUTION && PapyrusConst.IS_TABLET ? 25 : 20;
		tvaddrecords.setTextSize(textsize);
		// Size the empty-list hint once its views have been measured
		tvaddrecords.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) lladdrecords.getLayoutParams();
				// An arrow 40 px tall and hint text 60 px tall give 40*2 + 60/2 = 110 px. An arrow
				// whose top is at 10 px gives a top padding of 40 - 10 = 30 px. The listener
				// removes itself, so this sizing happens only once.
				mParams.height = addArrow.getHeight() * 2 + tvaddrecords.getHeight() / 2;
				mParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lladdrecords.setLayoutParams(mParams);
				tvaddrecords.setPadding(0, addArrow.getHeight()-addArrow.getTop(), 0, 0);
				tvaddrecords.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		tvaddrecords.setText(textAddrecords);
	}

	private void bindSavedTemplates() {
		// Rows are read through dbProcessor from whatever MA02_TABLE_NAME names at call time.
		arrSavedDataList.clear();
		Cursor c = dbProcessor.executeQuery("select * from '"
				+ MA02_TABLE_NAME + "'");
		if (c != null && c.moveToFirst()) {
			do {
				int id = c.getInt(c.getColumnIndex("Id"));
				String data = c.getString(c.getColumnIndex("Data"));
				String title = c.getString(c.getColumnIndex("Title"));
				String titleImagePath = c.getString(c
						.getColumnIndex("TitleImagePath"));

				arrSavedDataList.add(new TemplateData(id, data,
						title, titleImagePath));
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		// The empty hint shows only when no rows were read; otherwise it is hidden again.
		MA02.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (arrSavedDataList == null
						|| arrSavedDataList.size() == 0) {
					lladdrecords.setVisibility(View.VISIBLE);
					// The arrow slides from 10 px down to its place in 200 ms, then reverses,
					// forever, so it bobs by 10 px.
					TranslateAnimation anim = new TranslateAnimation(0, 0, 10, 0);
					Interpolator interpolator = new AccelerateInterpolator();  
					anim.setInterpolator(interpolator);
					anim.setRepeatMode(Animation.REVERSE);
					anim.setFillAfter(true);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(200);
					addArrow.startAnimation(anim);
				} else {
					lladdrecords.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs only when rotation is allowed; rows are redrawn because getView derives column
		// widths from the display width.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayUtils.setCurrentScreenDimension(mContext);
			if (templateADapter != null) {
				templateADapter.notifyDataSetChanged();
			}
			// The header text is refitted to the new width only when it is shown.
			if (tvHeaderTitle.getVisibility() == View.VISIBLE) {
				TextUtils.setTVValue(tvHeaderTitle, headerTitle,DisplayUtils.CURRENT_DISPLAY_WIDTH-150);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the database handle, cached bitmaps and the drawables under llParent.
		if (dbProcessor != null) {
			dbProcessor.closeDB();
		}
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
	}

	private AdapterView.OnItemLongClickListener onListViewLongPress = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int pos, long id) {
			// A title "Trip#Day 1" gives the prompt "Do you want to delete 'Trip Day 1?".
			String msg = arrSavedDataList.get(pos).title.replace(
					TITLE_SPLITCHARACTER, " ")
					+ "?";
			new ShowAlert(mContext, "Do you want to delete '" + msg, "Yes",
					"No", "", new ShowAlert.ShowAlertListener() {

						@Override
						public void onPositiveBtnClicked() {
							// Deletes by the row Id of the item at pos, then rereads the table so
							// positions match the list again.
							dbProcessor.executeDBManagement("delete from "+MA02_TABLE_NAME+" where Id="+arrSavedDataList.get(pos).id);
							bindSavedTemplates();
							templateADapter.notifyDataSetChanged();
						}

						@Override
						public void onNegativeBtnClicked() {
						}
					});
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	};

	private void startTemplateView(int templateID, String data, String title) {
		// Nothing opens unless a content page exists; the first page is used as the template.
		if (pageList.size() > 0) {
			Intent intent = new Intent(mContext, MA02TemplateView.class);
			Bundle extras = new Bundle();
			extras.putInt("templateID", templateID);
			extras.putString("templateData", data);
			extras.putString("templateTitle", title);
			// The colour goes as the decimal of its ARGB int, so white 0xffffffff becomes "-1".
			extras.putString("templateTitleColor", String.valueOf(headerTxtColor));
			extras.putString("headerimage", headerImage);
			extras.putString("showHeaderTitle", showHeaderTitle);
			String urlToLoad = pageList.get(0).url;
			// The first letter of the page URL is lowercased, so "Form.html" becomes "form.html"
			// before its content path is found.
			urlToLoad =urlToLoad.substring(0, 1).toLowerCase()+urlToLoad.substring(1);
			extras.putString("templatePath", FileUtils.getContentPath(mContext,urlToLoad));
			intent.putExtra("BundleExtra", extras);
			startActivityForResult(intent, TEMPLATE_VIEW_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the template screen reloads the list.
		if (resultCode == RESULT_OK) {
			if (requestCode == TEMPLATE_VIEW_ACTIVITY) {
				bindSavedTemplates();
				templateADapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * One table row as read: Id, Data, Title and TitleImagePath.
	 */
	private class TemplateData {
		public int id;
		public String data;
		public String title;
		public String titleImagePath;

		public TemplateData(int id, String data, String title,
				String titleImagePath) {
			this.id = id;
			this.data = data;
			this.title = title;
			this.titleImagePath = titleImagePath;
		}
	}

	/**
	 * Builds each row from the shared list, with a ButtonBackground colour or image, the title
	 * split into columns, and an overlay on odd rows.
	 */
	private class SavedTemplateAdapter extends ArrayAdapter<TemplateData> {
		private ArrayList<TemplateData> arrDatas;
		private LayoutInflater inflator;
		private int resourceID;
		private LinearLayout.LayoutParams mItemParam;
		private int fontSize;
		/**
		 * -1 marks "not yet set". If ButtonBackground is an image, the value stays -1, which
		 * setBackgroundColor reads as opaque white, 0xffffffff, under the drawable.
		 */
		private int menuItembgColor = -1;
		private Drawable menuItembgDrawable;

		public SavedTemplateAdapter(Context context, int textViewResourceId,
				List<TemplateData> objects) {
			super(context, textViewResourceId, objects);
			resourceID = textViewResourceId;
			arrDatas = (ArrayList<TemplateData>) objects;
			inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					PapyrusConst.layoutHeights.getMenuComponenentItemHeight());
			fontSize = PapyrusConst.layoutHeights.getMenuFontSize();
			if (menuItembgColor == -1) {
				if (buttonBackground.startsWith("#")) {
					// A colour value gets opacity 200 applied; an unparsable result gives white.
					menuItembgColor = TextUtils.parseStringToColor(ColorUtils
							.getColorWithOpacity(200, buttonBackground), "#ffffff");
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("Color", "#999999");
					menuItembgDrawable = BitmapUtils
							.getImageFromApplicationFolder(mContext,
									buttonBackground, bundle);
				}
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				// The background and item height are the same for every row, so they are set only
				// on a new view, and recycled views keep them.
				convertView = inflator.inflate(resourceID, null);
				((ImageView) convertView.findViewById(R.id.ivBackground)).setBackgroundColor(menuItembgColor);
				((ImageView) convertView.findViewById(R.id.ivBackground)).setImageDrawable(menuItembgDrawable);
				convertView.findViewById(R.id.flItemContainer).setLayoutParams(
						mItemParam);
			}
			// Each title part gets an equal-width column
			String[] arraysplitListData = arrDatas.get(position).title.split(TITLE_SPLITCHARACTER, -1);
			// A split limit of -1 keeps empty parts, so "A##B" gives three columns, each a third
			// of the display width, while a title without "#" fills the whole width.
			int textviewWidth= DisplayUtils.CURRENT_DISPLAY_WIDTH/arraysplitListData.length;
			LinearLayout lvTitle=(LinearLayout) convertView.findViewById(R.id.lvTitle);
			// Clears the previous row's columns from a recycled view before adding new ones.
			lvTitle.removeAllViews();
			for(int i=0;i<arraysplitListData.length;i++){
				TextView tv=new TextView(mContext);
				tv.setText(arraysplitListData[i]);
				tv.setWidth(textviewWidth);
				tv.setGravity(Gravity.LEFT);
				tv.setPadding(10, 0, 0, 0);
				tv.setTextColor(btnTextColor);
				tv.setTextSize(fontSize);
				lvTitle.addView(tv);
				((LinearLayout.LayoutParams)tv.getLayoutParams()).gravity=Gravity.CENTER_VERTICAL;
			}
			// Even positions hide the falternateColors overlay and odd positions show it, which
			// stripes the rows.
			if (position % 2 == 0) {
				convertView.findViewById(R.id.falternateColors).setVisibility(
						android.view.View.GONE);
			} else {
				convertView.findViewById(R.id.falternateColors).setVisibility(
						android.view.View.VISIBLE);
			}
			return convertView;
		}

	}

}
