/*
 * Runs a text search over a per-instance SQLite table and lists the matching snippets with the
 * search term highlighted. onCreate finds the views, wires the listeners, reads the component
 * properties, styles the header and then locates the database file, in that order. A search starts
 * a background query only for text of at least three characters that differs from the last search.
 * Each result row becomes a SearchData trimmed to a window around its first match and wrapped in
 * bold and underline tags, and the adapter shows these rows. Tapping a row sends its escaped link
 * plus a Highlight parameter to the shared web client.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA03 extends Activity
{
	private Context mContext;

	private ImageView ivHeader, ivBG, ivheaderShadow;
	private ComponentData componentData;
	private String instanceId;
	private PTextView tvHeaderTitle;
	/**
	 * These static fields are shared by every instance of this screen, so the last parseProperties
	 * call wins.
	 */
	private static int headerTxtColor;
	private static String showHeaderTitle;
	private static String headerTitle;
	private EditText etSearch;
	private Button btnSearch;
	private String headerImagePath;
	private String bgImagePath;
	private SearchTemplateAdapter searchADapter = null;
	private ListView lvFiltered;
	private ArrayList<SearchData> arrSearchData = new ArrayList<SearchData>();
	private ProgressDialog pdLoader;
	private BindItemsAsynch binditemasync;
	private DBProcessor dbProcessor;
	// declare global level parameter from XML parsing
	private String SearchDBPath;
	/**
	 * Set by initDB, and read by the background query to decide whether to touch the database at
	 * all.
	 */
	private boolean dbExists = false;
	private String IndexDirectoryPath;
	/**
	 * Built in initDB from the instance id and used as the table name in the search query; being
	 * static, it is shared across instances.
	 */
	public static String MA03_TABLE_NAME;
	private static String buttonBackground;
	private static String btTextColour;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A screen recreated from saved state closes itself instead of rebuilding its search
		// state.
		if (savedInstanceState != null)
		{
			finish();
		}
		else
		{
			Utils.setHardWareFlags(getWindow());
			DisplayUtils.setScreenConfiguration(this);
			DisplayUtils.setCurrentScreenDimension(this);
			setContentView(R.layout.ma03);
			mContext = this;

			// The order matters: init finds the views that initListener and parseProperties use,
			// parseProperties fills SearchDBPath and the image paths, and configUI and initDB then
			// read those values.
			init();
			initListener();
			parseProperties();
			configUI();
			initDB();

		}
	}

	/**
	 * initialize and define UI
	 */
	private void init()
	{
		// Views and component data are set only when both the shared component data and the intent
		// extra exist; the extra key is read exactly as spelled here.
		if (PapyrusConst.CURRENT_COMPONENT_DATA != null && this.getIntent().getStringExtra("instnaceId") != null)
		{
			instanceId = this.getIntent().getStringExtra("instnaceId");
			componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
			etSearch = (EditText) findViewById(R.id.etSearch);
			btnSearch = (Button) findViewById(R.id.btnSearch);
			tvHeaderTitle = (PTextView) findViewById(R.id.tvHeader);
			instanceId = this.getIntent().getStringExtra("instnaceId");
			ivHeader = (ImageView) findViewById(R.id.ivHeader);
			ivBG = (ImageView) findViewById(R.id.ivBG);
			ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
			lvFiltered = (ListView) findViewById(R.id.lvFiltered);
			BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		}

	}

	private void initDB()
	{

		// Runs only when a non-empty SearchDBPath was configured; otherwise dbProcessor stays null
		// and the table name stays unset.
		if ((SearchDBPath == null || SearchDBPath.length() <= 0) == false && SearchDBPath.length() > 0)
		{
			// Lower-cases only the first character before resolving it against storage, e.g.
			// "Search/db.sqlite" becomes "search/db.sqlite".
			SearchDBPath = SearchDBPath.substring(0, 1).toLowerCase() + SearchDBPath.substring(1);

			SearchDBPath = FileUtils.getSDCardPathOf(SearchDBPath);

			File file = new File(SearchDBPath);
			// A missing file leaves dbProcessor null, so every later search yields a null cursor
			// and shows "No results found".
			dbExists = file.exists();
			if (dbExists == true)
			{
				dbProcessor = new DBProcessor(mContext, SearchDBPath, SearchDBPath);
			}
			// Hyphens are stripped from the instance id, e.g. "ab-12-cd" gives "MA03_ab12cd"; a
			// null id gives just "MA03_".
			MA03_TABLE_NAME = "MA03_"
					+ (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");

			Utils.Logd("ma03Table : ", "ma03Table : " + MA03_TABLE_NAME);
		}
	}

	/**
	 * parse all the necessary properties
	 */
	private void parseProperties()
	{
		// Only the first map of the parsed ComponentProperties section is used.
		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties(
				"/sections/section[@name='ComponentProperties']/properties", componentData);

		if (propertymaplist != null && propertymaplist.size() > 0)
		{

			HashMap<String, String> mapProperties = propertymaplist.get(0);

			headerTitle = Utils.getKeyValue(mapProperties, "Caption", "");
			showHeaderTitle = Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");

			// A missing HeaderTextColor falls back to white, which is also passed as the parse
			// default.
			headerTxtColor = TextUtils.parseStringToColor(
					Utils.getKeyValue(mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
			IndexDirectoryPath = Utils.getKeyValue(mapProperties, "IndexDirectoryPath", "");
			// Header image, background image, button background and button text colour default to
			// the app-wide HomeComponentProperties values when the property is absent.
			headerImagePath = Utils.getKeyValue(mapProperties, "HeaderBackground",
					HomeComponentProperties.getInstance().getHeaderImagePath());

			bgImagePath = Utils.getKeyValue(mapProperties, "BgImage", HomeComponentProperties
					.getInstance().getBgImagePath());

			SearchDBPath = Utils.getKeyValue(mapProperties, "SearchDBPath", "");

			buttonBackground = Utils.getKeyValue(mapProperties, "ButtonBackground",
					HomeComponentProperties.getInstance().getMainSectionCaptionbackground());

			btTextColour = Utils.getKeyValue(mapProperties, "ButtonTextColor",
					HomeComponentProperties.getInstance().getButtonTextColor());

			// The list selector comes from SelectedItemColor, defaulting to a translucent grey,
			// and is applied only when a drawable is returned.
			Drawable drSelector = ColorUtils.getLVSelector(mContext, Utils.getKeyValue(
					mapProperties, "SelectedItemColor", "#44bbbbbb"));

			if (drSelector != null)
			{
				lvFiltered.setSelector(drSelector);
			}

		}
	}

	/**
	 * initialize and define listener
	 */
	private void initListener()
	{
		// The keyboard's search action and the button both go through bindSearchItems, so they
		// share its length and repeat checks.
		etSearch.setOnEditorActionListener(onSearchClicked);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bindSearchItems();

			}
		});

		// The row's link is percent-escaped and then gets "&Highlight=" plus the URL-encoded
		// search text, e.g. "tax rate" is appended as "tax+rate"; the text used is whatever
		// strToSearch holds from the latest search attempt.
		lvFiltered.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				try
				{
					String strOperationToBeLoadedAfterViewDidLoad = TextUtils
							.stringByAddingPercentEscapesUsingEncoding(
									arrSearchData.get(pos).InternalLink, "UTF-8");

					CustomWebClient.getInstance().processUrl(
							mContext,
							strOperationToBeLoadedAfterViewDidLoad + "&"
									+ "Highlight" + "="
									+ URLEncoder.encode(strToSearch, "utf-8"), null);

				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}

			}

		});

	}

	private TextView.OnEditorActionListener onSearchClicked = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{

				bindSearchItems();
			}
			// Returning false lets the default editor action handling continue after the search
			// starts.
			return false;
		}
	};

	/**
	 * Initialize all required UI elements
	 */
	private void configUI()
	{
		// The header height is set to the shared top bar height before the header image is loaded
		// into it.
		android.widget.FrameLayout.LayoutParams headerParam = (FrameLayout.LayoutParams) ivHeader
				.getLayoutParams();
		headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(headerParam);

		Bundle budnle = new Bundle();
		// The image loaders receive a maximum width of twice the screen height.
		budnle.putInt("maxWidth", PapyrusConst.SCREEN_HEIGHT * 2);

		// Setting down the bg image and header image properties
		BitmapUtils.setBackgroundImage(mContext, bgImagePath, ivBG, budnle);
		BitmapUtils.setHeaderImage(mContext, headerImagePath, ivHeader, budnle);

		// The header title is limited to the display width minus 150 pixels.
		TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTxtColor, headerTitle,
				DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);

	}

	@SuppressLint("NewApi")
	private void bindSearchItems()
	{
		// The progress dialog is created once and reused by every later search.
		if (pdLoader == null)
		{
			pdLoader = Utils.getNewProgressDialog(mContext, "Searching....", true, true);
		}
		strToSearch = etSearch.getText().toString().trim();

		// For example, "ab" is ignored as too short, "tax" starts a query, and a second "tax" is
		// ignored until the text changes, since prev_strsearch remembers the last text that was
		// searched.
		if (strToSearch.equals("") || strToSearch.length() < 3 || strToSearch.equals(prev_strsearch))
		{
			// too short or unchanged input: nothing to search
		}
		else
		{
			prev_strsearch = strToSearch;
			// Cancelling the running task means only the newest query fills the list; a cancelled
			// task reaches onCancelled, which closes its cursor.
			if (binditemasync != null)
			{
				binditemasync.cancel(true);
			}
			binditemasync = new BindItemsAsynch();
			// Utils.doExecuteOnExecutor decides whether the task runs on the thread pool executor
			// or through plain execute.
			if (Utils.doExecuteOnExecutor())
			{
				binditemasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				binditemasync.execute();
			}
		}

	}

	private String strToSearch;

	/**
	 * The query runs off the UI thread, and the list is rebuilt and the dialog closed on the UI
	 * thread in onPostExecute.
	 */
	private class BindItemsAsynch extends AsyncTask<Void, Void, Cursor>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pdLoader.show();
		}

		@Override
		protected void onPostExecute(Cursor c)
		{
			super.onPostExecute(c);
			// Clearing the reference keeps the next search from cancelling a task that has already
			// finished.
			binditemasync = null;
			// The list is refilled in place because the adapter holds this same list, so
			// notifyDataSetChanged is enough to redraw it.
			arrSearchData.clear();
			if (c != null)
			{

				if (c.moveToFirst())
				{
					do
					{
						String data = c.getString((c.getColumnIndex("Data")));
						int IndexID = c.getInt(c.getColumnIndex("IndexID"));
						String InternalLink = c.getString(c.getColumnIndex("InternalLink"));
						// Each row is trimmed and highlighted using the current strToSearch.
						arrSearchData.add(new SearchData(IndexID, InternalLink, data, strToSearch));
					}
					while (c.moveToNext());
				}
				c.close();
			}

			pdLoader.cancel();

			// The adapter is built on the first result; its constructor reads buttonBackground, so
			// parseProperties must have set it by then.
			if (searchADapter == null)
			{
				searchADapter = new SearchTemplateAdapter(mContext, R.layout.ma03_item_view,
						arrSearchData);
				lvFiltered.setAdapter(searchADapter);
			}
			if (arrSearchData == null || arrSearchData.size() == 0)
			{
				Utils.showToast(mContext, "No results found");
				searchADapter.notifyDataSetChanged();
			}
			else
			{
				searchADapter.notifyDataSetChanged();
			}

		}

		@Override
		protected Cursor doInBackground(Void... params)
		{
			Cursor c = null;
			// Without the database file the task returns null, which onPostExecute treats as zero
			// rows; the % signs match the text anywhere in Data, e.g. O'Neil becomes '%O''Neil%'.
			if (dbExists == true)
			{
				// quotes are doubled so the search text stays inside the SQL literal
				c = dbProcessor.executeQuery("SELECT IndexID,InternalLink,Data FROM "
						+ MA03_TABLE_NAME + " WHERE Data like '%" + strToSearch.replace("'", "''") + "%'");

			}
			return c;
		}

		@Override
		protected void onCancelled(Cursor c)
		{
			super.onCancelled(c);
			if (c != null)
			{
				c.close();
			}
		}

	}

	private String prev_strsearch = "";

	/**
	 * One result row; the constructor first trims Data to a snippet and then marks the matches in
	 * that trimmed snippet.
	 */
	private class SearchData
	{
		public int IndexID;
		public String InternalLink;
		public String Data;

		public SearchData(int indexID, String InternalLink, String Data, String searchText)
		{
			this.IndexID = indexID;
			this.InternalLink = InternalLink;
			this.Data = Data;
			setSearchData(searchText);
			setStyledData(searchText, this.Data);
		}

		// cuts the text down to about 50 characters around the first match
		private void setSearchData(String strToSearch)
		{
			int datalength = Data.length();
			int searchTextLength = strToSearch.length();
			// The first match is found case-insensitively, and all window bounds are measured from
			// it.
			int searchTextStartIndex = Data.toLowerCase().indexOf(strToSearch.toLowerCase());
			int startindex = 0;
			// If the match begins after character 50, the snippet starts at the last space at or
			// before 50 characters earlier, e.g. a match at 120 starts at the last space at or
			// before index 70; earlier matches start at 0.
			if (searchTextStartIndex > 50)
			{
				startindex = Data.lastIndexOf(" ", searchTextStartIndex - 50);
			}

			if (startindex == -1)
			{
				startindex = 0;
			}
			// The end is the first space at or after 50 characters past the match, e.g. a 3-letter
			// match at 120 searches from 173; if no space follows, the snippet runs to the end of
			// the text.
			int endindex = Data.indexOf(" ", (searchTextStartIndex + searchTextLength + 50));

			if (endindex == -1 || endindex > datalength)
			{
				endindex = datalength;
			}

			Data = Data.substring(startindex, endindex).trim();

			// Escapes are decoded only after cutting, so the window bounds refer to the stored
			// text.
			Data = net.dravafen.papertrell.utils.TextUtils.unescape(Data);

		}

		// wraps every match of the search text in bold and underline tags
		private void setStyledData(String forWhich, String originalString)
		{
			// Quoting makes characters such as "." or "(" in the user's text match literally, and
			// CASE_INSENSITIVE keeps the matched text's own case, e.g. "tax" in "Tax rate" gives
			// "<b><u>Tax</u></b> rate".
			String regex = Pattern.quote(forWhich);
			int options = Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
			Pattern p = Pattern.compile(regex, options);
			Matcher m = p.matcher(originalString);
			StringBuffer sb = new StringBuffer();
			int searchStrLenght = forWhich.length();
			while (m.find())
			{
				String group = m.group();
				String searchedString = group.substring(0, searchStrLenght);
				String remainigString = group.substring(searchStrLenght);

				// quoteReplacement stops "$" or "\" in the matched text from being read as group
				// references.
				String quoteReplace = Matcher.quoteReplacement("<b><u>" + searchedString
						+ "</u></b>" + remainigString);

				m.appendReplacement(sb, quoteReplace);
			}
			m.appendTail(sb);
			// Data now holds HTML, which getView renders through Html.fromHtml.
			Data = sb.toString().trim();
		}

	}

	/**
	 * Row views are styled once when inflated, and recycled rows only get new text and a new
	 * stripe.
	 */
	private class SearchTemplateAdapter extends ArrayAdapter<SearchData>
	{
		private int resourceID;
		private ArrayList<SearchData> arrDatas;
		private LayoutInflater inflator;
		private int menuItembgColor = -1;
		private RelativeLayout.LayoutParams ivBGParam;
		private int itemHeight;
		private Drawable itemBgDrawable;
		private int fontSize;
		private int mobArrowImageHeight, tabArrowImageHeight;

		public SearchTemplateAdapter(Context context, int textViewResourceId, List<SearchData> objects)
		{
			super(context, textViewResourceId, objects);
			resourceID = textViewResourceId;
			arrDatas = (ArrayList<SearchData>) objects;
			inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A "#" value is used as the row colour; any other value leaves the colour
			// transparent.
			if (menuItembgColor == -1)
			{
				if (buttonBackground.startsWith("#"))
				{
					menuItembgColor = Color.parseColor(buttonBackground);
				}
				else

				{
					menuItembgColor = Color.TRANSPARENT;
				}
			}

			// A value that is neither a colour nor empty is loaded as an image from the
			// application folder and drawn over the row colour.
			if ((buttonBackground.startsWith("#") || buttonBackground.equals("")) == false)
			{
				itemBgDrawable = BitmapUtils.getImageFromApplicationFolder(mContext,
						buttonBackground, null);

			}
			fontSize = PapyrusConst.layoutHeights.getMenuFontSize();

			initValues();
		}

		private void initValues()
		{
			itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
			// Arrow sizes are 20 or 15 density units, e.g. at density 2.0 that is 40 pixels on
			// tablets and 30 on phones.
			tabArrowImageHeight = (int) (20 * (PapyrusConst.DISPLAY_DENSITY));
			mobArrowImageHeight = (int) (15 * (PapyrusConst.DISPLAY_DENSITY));

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PTextView tvCaption;
			// Sizes, colours and font are applied only to newly inflated rows; recycled rows keep
			// them.
			if (convertView == null)
			{
				convertView = inflator.inflate(resourceID, null);
				ImageView ivBg = (ImageView) convertView.findViewById(R.id.ivBackground);
				ivBGParam = (RelativeLayout.LayoutParams) ivBg.getLayoutParams();
				ivBGParam.height = itemHeight;
				ivBg.setLayoutParams(ivBGParam);

				// The alternate-colour overlay reuses the background's params, so it gets the same
				// item height.
				convertView.findViewById(R.id.falternateColors).setLayoutParams(ivBGParam);

				if (PapyrusConst.IS_TABLET)
				{
					((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().height = tabArrowImageHeight;
					((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().width = tabArrowImageHeight;
				}
				else
				{
					((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().height = mobArrowImageHeight;
					((ImageView) convertView.findViewById(R.id.ivArrow)).getLayoutParams().width = mobArrowImageHeight;
				}

				ivBg.setBackgroundColor(menuItembgColor);
				ivBg.setImageDrawable(itemBgDrawable);

				tvCaption = ((PTextView) convertView.findViewById(R.id.tvCaption));
				tvCaption.setTextColor(TextUtils.parseStringToColor(btTextColour, "#ffffff"));
				tvCaption.setTextSize(fontSize);
				tvCaption.setTypeFace(5);

			}
			else
			{
				tvCaption = ((PTextView) convertView.findViewById(R.id.tvCaption));
			}

			tvCaption.setText(Html.fromHtml(arrDatas.get(position).Data));
			// Even positions (0, 2, 4…) show the overlay, which gives alternating stripes.
			convertView.findViewById(R.id.falternateColors).setVisibility(
					position % 2 == 0 ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// When rotation is allowed, the screen size is re-read and a visible header title is
		// refitted to the new width minus 150 pixels.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION)
		{
			DisplayUtils.setCurrentScreenDimension(mContext);
			if (tvHeaderTitle.getVisibility() == View.VISIBLE)
			{
				TextUtils.setTVValue(tvHeaderTitle, headerTitle,
						DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The pending search is cancelled and the database closed before the bitmaps are freed,
		// and the progress dialog is dismissed so its window does not outlive the screen.
		if (binditemasync != null)
		{
			binditemasync.cancel(true);
		}

		if (dbProcessor != null)
		{
			dbProcessor.closeDB();

		}

		BitmapUtils.recycleBitmapOnDestroy(mContext);
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
		if (pdLoader != null)
		{
			pdLoader.dismiss();
		}

	}

}
