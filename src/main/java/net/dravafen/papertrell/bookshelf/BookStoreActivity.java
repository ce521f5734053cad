/*
 * Builds the store screen of a bookshelf app. onCreate first reads the shelf settings into static
 * BookShelfTheme and PapyrusConst fields and inserts the shelf into the BookShelf table. It then
 * sets up the header and slide menu and starts a background store load. LoadStoreAsync fetches the
 * store through SocialLayer and stores the parsed titles, groups and filter tags in static fields.
 * It then builds or refreshes the BookShelf view, may start the price lookup, asks for a push
 * token and follows any pending navigation URL. Subscription state is kept in a private
 * preferences file, under keys that carry the shelf id.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.GroupData;
import net.dravafen.papertrell.bookshelfparser.StoreXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.pushnotification.PushNotification;
import net.dravafen.papertrell.pushnotification.PushNotificationListener;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The store home: reads the shelf settings (asset BookShelf/BookShelf.xml, or the shelf's app.xml
 * once a shelf was switched), then shows the banners and title rows of Store/home (or
 * Store/GetbyShelfID) with the slide menu to every store screen.
 */
public class BookStoreActivity extends PapyrusBaseLibraryActivity implements PushNotificationListener
{
	/**
	 * Read on every onCreate. Its BookShelfId is the default shelf, and its text is copied out as
	 * the shelf's app.xml when none exists yet.
	 */
	private static final String SHELF_CONFIG_ASSET = "BookShelf/BookShelf.xml";

	/**
	 * Titles of the last successful store load, keyed by title id in the parser's order. The field
	 * is static so other screens and getStoreTitleIDs can read it; it stays null until the first
	 * load succeeds.
	 */
	public static LinkedHashMap<String, TitleObject> mapTitles = null;
	/**
	 * The same map as mapTitles, except for online shelves, where it holds the result of the
	 * all-titles pagination call when that call returns data.
	 */
	public static LinkedHashMap<String, TitleObject> allTitlesFirstSet = null;
	public static ArrayList<String> arrFilterTags = new ArrayList<String>();
	public static ArrayList<HashMap<String, String>> arrMyShelves = new ArrayList<HashMap<String, String>>();

	/**
	 * Set in onCreate. While it is null the static subscription helpers write nothing and return 0
	 * or an empty string.
	 */
	private static SharedPreferences subscriptionPrefs = null;

	/**
	 * The groups shown by bookShelf. It is replaced only after a load succeeds, so a failed reload
	 * keeps the old rows.
	 */
	private ArrayList<GroupData> arrGroups = null;
	/**
	 * Created on the first successful load and refreshed on later ones, so it is null until then;
	 * refreshPage and the lifecycle methods check for that.
	 */
	private BookShelf bookShelf = null;
	private LinearLayout llBookShelf;
	private ProgressBar loader;
	private CustomSlidingPanel mSlidingLayout;
	private BookStoreSlideMenu slideMenu;
	/**
	 * Deep link from the launching intent. It is followed once, after the first successful load,
	 * and then cleared so a reload does not follow it again.
	 */
	private String navigationUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		// Assigned early, before anything that may call the static subscription helpers.
		subscriptionPrefs = getSharedPreferences("bookshelf.subscription", Context.MODE_PRIVATE);
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		// Must run before init, which reads SHELF_BACKGROUND and NAV_MENU_BTN set here, and before
		// the store load, which uses BOOK_SHELF_ID.
		readShelfConfig();
		// Cleared so that the first onResume does not start a second reload on top of the one
		// started below.
		LogoutActivity.RESTART_ACTIVITY = false;
		DownloadService.cancelInterruptedDownloads(this);
		// Row for the current shelf, with subscription status 0.
		ContentValues shelfRow = new ContentValues();
		shelfRow.put("BookShelfId", PapyrusConst.BOOK_SHELF_ID);
		shelfRow.put("SubscriptionStatus", 0);
		insert("BookShelf", null, shelfRow);

		// Both checks are needed because the extras bundle or the value itself may be absent.
		if (getIntent().getExtras() != null && getIntent().getExtras().get(PapyrusConst.NAVIGATION_URL) != null)
			navigationUrl = getIntent().getExtras().get(PapyrusConst.NAVIGATION_URL).toString();

		setContentView(R.layout.book_store_activity);
		init();
		// The splash is shown only on a fresh start, not when the activity is recreated, and not
		// when the intent sets showSplashScreen to false.
		if (savedInstanceState == null && getIntent().getBooleanExtra("showSplashScreen", true))
			startActivity(new Intent(this, BookShelfSplashScreen.class));
		// isPriceUpdate is false here, so a successful load also starts the price lookup when
		// in-app purchase is on.
		refreshPage(false, true);
	}

	private void init()
	{
		llBookShelf = (LinearLayout) findViewById(R.id.llBookShelf);
		loader = (ProgressBar) findViewById(R.id.loader_view);
		ImageView ivBackground = (ImageView) findViewById(R.id.ivBackground);
		// Only values starting with # are applied. A value that Color.parseColor rejects is
		// logged, and the layout's own background stays.
		if (BookShelfTheme.SHELF_BACKGROUND != null && BookShelfTheme.SHELF_BACKGROUND.startsWith("#"))
			try {
				ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
			} catch (IllegalArgumentException e) {
				Log.e("BookStoreActivity", "unsupported shelf background colour", e);
			}
		BookShelfTheme.SetHeader((ImageView) findViewById(R.id.img_header_bg), (ImageView) findViewById(R.id.ivHeaderInnerView));

		SlideMenuButton btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
		slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
		mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
		// 0 as an ARGB colour is fully transparent.
		mSlidingLayout.setSliderFadeColor(0);
		btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));
		slideMenu.initBookStoreSlideMenu(mContext, this, null);
		btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, (RelativeLayout) findViewById(R.id.rlcontainerview),
				MBlurbUtils.mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {

					@Override
					public void onPanelOpened() {
					}

					@Override
					public String[] onPanelClosed() {
						return CustomBookShelfUtils.getRandomBookImage();
					}

					@Override
					public String[] getImage() {
						return CustomBookShelfUtils.getRandomBookImage();
					}
				});
	}

	/**
	 * Sets the shelf id (the one chosen in My Shelves, else the asset's BookShelfId), the shelf
	 * folder, and the shelf settings. The asset is copied as the shelf's app.xml the first time,
	 * where My Shelves later rewrites it for another shelf.
	 */
	private void readShelfConfig()
	{
		MyShelfUtils myShelfUtils = new MyShelfUtils();
		String assetXml = "";
		try {
			InputStream in = getAssets().open(SHELF_CONFIG_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
			in.close();
			// If the asset cannot be read, assetXml stays empty and readProperties returns an
			// empty map. Every setting below then takes its default, and the default shelf id is
			// null.
			assetXml = out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("BookStoreActivity", "reading " + SHELF_CONFIG_ASSET + " failed", e);
		}
		HashMap<String, String> props = readProperties(new ByteArrayInputStream(assetXml.getBytes()));
		BookShelfTheme.DEFAULT_BOOKSHELF_ID = props.get("BookShelfId");
		String shelfId = SharedPref.getValueBookShelf(this, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, "");
		// A shelf id stored from My Shelves takes priority; an empty stored value means no shelf
		// was chosen.
		PapyrusConst.BOOK_SHELF_ID = shelfId.equals("") ? BookShelfTheme.DEFAULT_BOOKSHELF_ID : shelfId;
		myShelfUtils.checkBookShelfPath();
		// When the shelf's own app.xml exists, its properties replace the asset's entirely, so a
		// key missing there takes the default below, not the asset's value. Only the default shelf
		// id always comes from the asset.
		if (myShelfUtils.checkIfFileExists())
			props = readProperties(myShelfUtils.readAppXml());
		else
			myShelfUtils.copyFileAsset(assetXml);
		// A stored shelf name takes priority over the file's BookShelfName.
		PapyrusConst.BOOK_SHELF_NAME = SharedPref.getValueBookShelf(this, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_NAME, props.get("BookShelfName"));

		// toInt turns a null or non-numeric value into the given default.
		PapyrusConst.FORCE_LOGIN_TYPE = toInt(props.get("ForceLoginType"), 0);
		PapyrusConst.BOOKSHELF_HOMESCREEN = toInt(props.get("HomeScreen"), 0);
		// Each flag is true only for the text "true" in any case; a missing or different value
		// gives false.
		BookShelfTheme.IS_ONLINE = "true".equalsIgnoreCase(props.get("IsOnline"));
		BookShelfTheme.ENABLE_INAPPPURCHASE = "true".equalsIgnoreCase(props.get("EnableInAppPurchase"));
		BookShelfTheme.ENABLE_SUBSCRIPTION = "true".equalsIgnoreCase(props.get("EnableSubscription"));
		BookShelfTheme.ENABLE_ENCRYPTION = "true".equalsIgnoreCase(props.get("EnableEncryption"));
		BookShelfTheme.ENABLE_LAST_READ = "true".equalsIgnoreCase(props.get("EnableLastRead"));
		BookShelfTheme.SHOW_SIGNUP = "true".equalsIgnoreCase(props.get("ShowSignUp"));
		BookShelfTheme.SHOW_ALL_TITLES = "true".equalsIgnoreCase(props.get("ShowAllTitles"));
		BookShelfTheme.SHOW_LIBRARY = "true".equalsIgnoreCase(props.get("ShowLibrary"));
		BookShelfTheme.MY_SHELF_EXISTS = "true".equalsIgnoreCase(props.get("MyShelfExists"));
		BookShelfTheme.IS_CATEGORY_ENABLED = "true".equalsIgnoreCase(props.get("IsCategoryEnabled"));
		BookShelfTheme.PRICE_SECTION_VISIBILITY = "true".equalsIgnoreCase(props.get("PriceSectionVisibility"));
		BookShelfTheme.SHOW_PAPERTRELL_BRAND = props.get("ShowPapertrellBrand");
		// A missing or unreadable value gives 2, which is passed on to EnumClickAction.getValue.
		BookShelfTheme.TITLE_CLICK_ACTION = BookShelfTheme.EnumClickAction.getValue(toInt(props.get("TitleClickAction"), 2));
		BookShelfTheme.BANNER_CLICK_ACTION = BookShelfTheme.EnumClickAction.getValue(toInt(props.get("BannerClickAction"), 2));
		// toColour falls back to the given colour for a missing or unparsable value.
		BookShelfTheme.BOOKSHELF_THEME_COLOUR = toColour(props.get("ThemeColour"), Color.DKGRAY);
		BookShelfTheme.HEADER_TEXT_COLOR = toColour(props.get("HeaderTextColour"), Color.WHITE);
		BookShelfTheme.HEADER_BACKGROUND_IMAGE = props.get("HeaderBackground");
		BookShelfTheme.HEADER_FOREGROUND_IMAGE = props.get("HeaderForeground");
		BookShelfTheme.SHELF_BACKGROUND = props.get("ShelfBackground");
		BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE = props.get("LoginScreenBackground");
		BookShelfTheme.LANGUAGE_CODE = props.get("LanguageCode");
		String bundleApps = props.get("BundleApps");
		// Splits on commas with any surrounding spaces, so " a , b " gives {"a", "b"}. An empty or
		// missing value gives an empty array, never null.
		BookShelfTheme.arrShelfBundleApps = (bundleApps == null || bundleApps.trim().equals("")) ? new String[0] : bundleApps.trim().split("\\s*,\\s*");
		BookShelfTheme.NAV_MENU_BTN = R.drawable.store_menu_navbutton;
	}

	/**
	 * name to value of every property element of a shelf app.xml.
	 */
	private HashMap<String, String> readProperties(InputStream in)
	{
		HashMap<String, String> props = new HashMap<String, String>();
		try {
			// Every property element in the document is read, wherever it sits; when a name
			// repeats, the last value wins.
			NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("property");
			for (int i = 0; i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				// An element without a value attribute maps to an empty string, which is what DOM
				// getAttribute returns for a missing attribute.
				props.put(property.getAttribute("name"), property.getAttribute("value"));
			}
			in.close();
		} catch (Exception e) {
			// Parsing fails before any entry is added, so the map comes back empty.
			Log.e("BookStoreActivity", "reading the shelf settings failed", e);
		} finally {
			// The stream is closed here too, because the close inside the try is skipped when
			// parsing throws; an error on a second close is ignored.
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	private static int toInt(String value, int defaultValue)
	{
		try {
			// value.trim() on null throws and is caught like a bad number, so null gives the
			// default.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private static int toColour(String value, int defaultValue)
	{
		try {
			// Color.parseColor accepts #RRGGBB, #AARRGGBB and some colour names; anything else
			// throws and gives the default.
			return Color.parseColor(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * reload: fetch the store again (then, unless isPriceUpdate, ask the store for prices, which
	 * calls back refreshPage(true, false)); otherwise redraw the rows from the data held.
	 */
	public void refreshPage(boolean isPriceUpdate, boolean reload)
	{
		if (reload) {
			// When the network check fails, no load starts and the current rows stay.
			if (Utils.checkNetworkAndShowToast(mContext, true))
				new LoadStoreAsync(isPriceUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (bookShelf != null) {
			// Redraws from the data already held, without a fetch, for example after prices
			// arrive.
			bookShelf.refreshBookShelf(arrGroups, mapTitles);
		}
	}

	/**
	 * Fetches and parses the store off the main thread. The static title fields are written in
	 * doInBackground; arrGroups and the view are changed only in onPostExecute.
	 */
	private class LoadStoreAsync extends AsyncTask<Void, Void, Boolean>
	{
		private boolean isPriceUpdate;
		private ArrayList<GroupData> arrNewGroups;

		LoadStoreAsync(boolean isPriceUpdate)
		{
			this.isPriceUpdate = isPriceUpdate;
		}

		@Override
		protected void onPreExecute()
		{
			loader.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			MBlurbUtils.initSocialLayerValues(mContext);
			MBlurbUtils.mbIsUserLoggedIn(mContext);
			InputStream in = SocialLayer.getStoreData(PapyrusConst.BOOK_SHELF_ID, MBConst.ACCESS_TOKEN);
			// A null stream or null titles end the load with false, leaving every static field and
			// the shown rows unchanged.
			if (in == null)
				return false;
			StoreXMLParser storeXMLParser = new StoreXMLParser(in);
			LinkedHashMap<String, TitleObject> titles = storeXMLParser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(BookStoreActivity.this));
			if (titles == null)
				return false;
			arrFilterTags = storeXMLParser.getFilterTags();
			arrNewGroups = storeXMLParser.getGroups();
			mapTitles = titles;
			allTitlesFirstSet = titles;
			if (BookShelfTheme.IS_ONLINE) {
				// Only for online shelves; if this call returns null, allTitlesFirstSet stays
				// equal to mapTitles.
				InputStream inTitles = SocialLayer.getAllTitlesByPagination(MBConst.ACCESS_TOKEN, "", 0, "", "", 1, 50);
				if (inTitles != null)
					allTitlesFirstSet = new StoreXMLParser(inTitles).getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(BookStoreActivity.this));
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean loaded)
		{
			loader.setVisibility(View.GONE);
			// The loader is hidden even on failure; nothing else changes when the load failed or
			// the activity is finishing.
			if (!loaded || isFinishing())
				return;
			arrGroups = arrNewGroups;
			// The first successful load creates the view; later loads only refresh it.
			if (bookShelf == null) {
				bookShelf = new BookShelf(mContext, arrGroups, mapTitles);
				llBookShelf.addView(bookShelf);
			} else {
				bookShelf.refreshBookShelf(arrGroups, mapTitles);
			}
			// Skipped when the load was started with isPriceUpdate, and when in-app purchase is
			// off.
			if (!isPriceUpdate && BookShelfTheme.ENABLE_INAPPPURCHASE)
				ProductPriceHandler.init(mContext);
			// Requested after every successful load; the answer arrives in onReceivePNSToken.
			PushNotification.getInstance().getPNSToken(mContext, BookStoreActivity.this);
			if (navigationUrl != null && !navigationUrl.equals("")) {
				CustomWebClient.getInstance().processUrl(mContext, navigationUrl, null);
				// Cleared so that later reloads do not navigate again.
				navigationUrl = null;
			}
		}
	}

	// The push service's token for this device goes to the server with the signed-in user's token.
	@Override
	public void onReceivePNSToken(final String token, boolean isSuccess)
	{
		// Registration is a network call, so it runs on its own thread; a failed token request
		// sends nothing.
		if (isSuccess)
			new Thread(new Runnable() {
				@Override
				public void run() {
					SocialLayer.registerPushNotification(token, MBConst.ACCESS_TOKEN);
				}
			}).start();
	}

	public static ArrayList<String> getStoreTitleIDs()
	{
		// Returns a new list of the keys in load order, or an empty list before the first load, so
		// callers may change it freely.
		return (mapTitles == null) ? new ArrayList<String>() : new ArrayList<String>(mapTitles.keySet());
	}

	public boolean anyBooksDownloading()
	{
		// True while any file is downloading or DownloadService reports a pending download.
		return !DownloadService.getDownloadingFiles().isEmpty() || DownloadService.isAnyPendingDownloads();
	}

	public boolean lastreadExist()
	{
		// A missing or empty bookId means no book has been read yet.
		String lastReadbookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
		return lastReadbookId != null && !lastReadbookId.equals("");
	}

	public void navigateToBook()
	{
		String lastReadbookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
		// Goes through the same URL handler as in-book links, using a navigatetobook link with the
		// last read book id.
		if (lastReadbookId != null && !lastReadbookId.equals(""))
			CustomWebClient.getInstance().processUrl(mContext, "papertrell://navigatetobook/" + lastReadbookId, null);
	}

	// Subscription state of the current shelf, as last verified with the server (subscription/verify).
	public static void saveSubscriptionStatusPref(int status)
	{
		// The key carries the shelf id, so each shelf keeps its own status. commit writes
		// synchronously on the calling thread.
		if (subscriptionPrefs != null)
			subscriptionPrefs.edit().putInt("SubscriptionStatus_" + PapyrusConst.BOOK_SHELF_ID, status).commit();
	}

	public static int getSubscriptionStatusPref()
	{
		// Returns 0 both when nothing was saved and before onCreate has set the preferences.
		return (subscriptionPrefs == null) ? 0 : subscriptionPrefs.getInt("SubscriptionStatus_" + PapyrusConst.BOOK_SHELF_ID, 0);
	}

	public static void saveSubscriptionExpiryDatePref(String date)
	{
		if (subscriptionPrefs != null)
			subscriptionPrefs.edit().putString("SubscriptionExpiryDate_" + PapyrusConst.BOOK_SHELF_ID, date).commit();
	}

	public static String getSubscriptionExpiryDatePref()
	{
		// Returns an empty string both when nothing was saved and before onCreate has run.
		return (subscriptionPrefs == null) ? "" : subscriptionPrefs.getString("SubscriptionExpiryDate_" + PapyrusConst.BOOK_SHELF_ID, "");
	}

	public static void saveSubscriptionStartDatePref(String date)
	{
		if (subscriptionPrefs != null)
			subscriptionPrefs.edit().putString("SubscriptionStartDate_" + PapyrusConst.BOOK_SHELF_ID, date).commit();
	}

	public static String getSubscriptionStartDatePref()
	{
		// Same fallback as the expiry date: an empty string when nothing was saved or the
		// preferences are not yet set.
		return (subscriptionPrefs == null) ? "" : subscriptionPrefs.getString("SubscriptionStartDate_" + PapyrusConst.BOOK_SHELF_ID, "");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		slideMenu.onResume();
		if (bookShelf != null)
			bookShelf.onResume();
		// The flag asks for one full reload. It is cleared first, so the next resume does not
		// reload again.
		if (LogoutActivity.RESTART_ACTIVITY) {
			LogoutActivity.RESTART_ACTIVITY = false;
			refreshPage(false, true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (bookShelf != null)
			bookShelf.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (bookShelf != null)
			bookShelf.onDestroy();
		slideMenu.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open slide menu first; only when the menu is closed does it finish the
		// store.
		if (mSlidingLayout.isOpen())
			mSlidingLayout.closePane();
		else
			finish();
	}
}
