/*
 * Shows the bookshelf's subscription screen. It displays either the active subscription's start
 * date, days left and expiry, or a list of subscription products with their prices. onCreate finds
 * and sizes the views, then starts two independent background tasks. One verifies the subscription
 * with the server, stores the result in the BookShelf table and in preferences through
 * BookStoreActivity, and then chooses which layout to show. The other fills the banner heading,
 * subheading and image from a cached About.xml and, when online, from a fresh server copy. Tapping
 * a product pushes any stored pending purchase data and starts a purchase when no subscription is
 * active; returning from the purchase flow reruns the verification.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.InAppProductIds;
import net.dravafen.papertrell.purchase.PendingPurchases;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class SubscriptionActivity extends PapyrusBaseLibraryActivity {
	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	/**
	 * Status codes written to the SubscriptionStatus column and preference. isSubscriptionActive
	 * compares them as strings, so "1" means active.
	 */
	public static int SUBSCRIPTION_STATUS_ACTIVE = 1;
	public static int SUBSCRIPTION_STATUS_INACTIVE = 0;

	private static SharedPreferences subsSharedPref = null;

	private Context mContext;
	private FrameLayout flTopBar;
	private FrameLayout fltopContent;
	private ImageView ivHeaderBG;
	private PTextView tvHeader;
	private ListView lvContent;
	private ImageView ivBack;
	private PTextView tvSetheadertxt;
	private PTextView tvSetsubheadertxt;
	private LinearLayout llActiveSubsLayout;
	private PTextView tvDescription;
	private PTextView tvDaysLeft;
	private PTextView tvExpiresOn;
	private ImageView ivBG;
	/**
	 * Shared by reference with ListItemAdapter, so GetSubscriptionProductInfoAsync's clear and add
	 * calls change what the list shows once the adapter is notified.
	 */
	private ArrayList<SubscriptionMenuList> subMenuList = new ArrayList<SubscriptionMenuList>();
	private ArrayList<String> arrProdIds = new ArrayList<String>();
	ProgressDialog progressDialog;
	private ListItemAdapter listItemAdapter = null;
	private ExecutorService executorServiceCache;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayerOptions;
	/**
	 * Set only when the server reports ACTIVE. insertOrUpdateDB writes both fields even for
	 * INACTIVE, so those rows carry whatever an earlier active response in this activity left, or
	 * "" at first.
	 */
	private String startDate = "";
	private String endDate = "";
	private ImageView ivbackground;
	private ImageView ivbackgroundoverlay;

	ArrayList<String> titlesList = new ArrayList<String>();
	String status = "";
	String statusCode = "";
	String message = "";

	/**
	 * Banner values taken from About.xml by GetBackgroundDetailsAsync and shown in the top content
	 * area.
	 */
	private String bannerBgPath = "";
	private String bannerTextHeader = "";
	private String bannerTextSubHeader = "";

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// init must run before configUI and setUI, because those use the views it looks up. The
		// two tasks are started only after the views exist, since their UI-thread callbacks write
		// to them.
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.next_activity_in_1,
				R.anim.current_activity_out_1);
		mContext = this;

		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		setContentView(R.layout.subscription_layout);

		DisplayUtils.setCurrentScreenDimension(mContext);
		init();
		configUI();
		setUI();
		ProductPriceHandler.initSubscriptionProductInfo(this);
		// Utils.doExecuteOnExecutor chooses between the parallel thread pool and the default
		// serial execute. The verification and banner tasks are started the same way and do not
		// wait for each other.
		if (Utils.doExecuteOnExecutor()) {
			new VerifyUserSubscriptionAsync()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new VerifyUserSubscriptionAsync().execute();
		}

		if (Utils.doExecuteOnExecutor()) {
			new GetBackgroundDetailsAsync()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetBackgroundDetailsAsync().execute();
		}
	}

	public void init() {
		ivHeaderBG = (ImageView) findViewById(R.id.ivheaderbg);
		ivBG = (ImageView) findViewById(R.id.ivbg);
		ivbackground = (ImageView) findViewById(R.id.ivbackground);
		ivbackgroundoverlay = (ImageView) findViewById(R.id.ivbackgroundoverlay);
		// The overlay is the bookshelf theme colour at opacity 70, as produced by ColorUtils, laid
		// over the banner background image.
		ivbackgroundoverlay.setBackgroundColor(Color.parseColor(ColorUtils
				.getintColorWithOpacity(70, BookShelfTheme.BOOKSHELF_THEME_COLOUR)));
		tvSetheadertxt = (PTextView) findViewById(R.id.tvSetheadertxt);
		tvSetsubheadertxt = (PTextView) findViewById(R.id.tvSetsubheadertxt);
		llActiveSubsLayout = (LinearLayout) findViewById(R.id.llActiveLayout);
		tvDescription = (PTextView) findViewById(R.id.tvDescription);
		tvDaysLeft = (PTextView) findViewById(R.id.tvDaysLeft);
		tvExpiresOn = (PTextView) findViewById(R.id.tvExpiresOn);

		tvSetheadertxt.setTypeFace(5);
		tvSetsubheadertxt.setTypeFace(7);

		lvContent = (ListView) findViewById(R.id.lvContent);

		tvHeader = (PTextView) findViewById(R.id.tvheadertext);
		tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

		flTopBar = (FrameLayout) findViewById(R.id.fltopbar);
		fltopContent = (FrameLayout) findViewById(R.id.flTopContent);
		// The banner area takes 40% of the screen height. For example, a screen height of 1920
		// gives (int) 768.0 = 768 pixels.
		fltopContent.getLayoutParams().height = (int) (PapyrusConst.SCREEN_HEIGHT * 0.40);
		ivBack = (ImageView) findViewById(R.id.ivheaderback);

		lvContent.setOnItemClickListener(onItemClick);

		imageLoader = ImageLoader.getInstance();
		// Empty URIs show default_poster and failed loads show defaultimg. Images are cached on
		// disc and decoded as RGB_565 with in-sample scaling to reduce memory.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		imageDisplayerOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_poster)
				.showImageOnFail(R.drawable.defaultimg).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		executorServiceCache = Executors.newFixedThreadPool(5);
	}

	@Override
	protected void onResume() {
		super.onResume();
		InAppPurchase.getInstance().onResumeInApp();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to InAppPurchase so the purchase flow can finish. It then reverifies,
		// so a new subscription switches the screen to the active layout.
		InAppPurchase.getInstance().handleActivityResult(requestCode,
				resultCode, data);
		resetSubscriptionView();
	}

	/**
	 * Reads the status of the row whose BookShelfId is PapyrusConst.BOOK_SHELF_ID. It returns ""
	 * when there is no row or the query throws, which isSubscriptionActive treats as a cue to fall
	 * back to the saved preference.
	 */
	private String getSubscriptionStatus(String shelfId) {
		Log.v("Subscription_check", "Subscription_check_getSubscriptionStatus");
		String subscriptionStatus = "";
		try {
			Log.v("Subscription_check",
					"Subscription_check_getSubscriptionStatus_try");
			Cursor c = executeQuery("select SubscriptionStatus from BookShelf where BookShelfId='"
					+ PapyrusConst.BOOK_SHELF_ID + "'");
			if (c != null && c.moveToFirst()) {
				Log.v("Subscription_check",
						"Subscription_check_moveToFirst_if");
				subscriptionStatus = c.getString(c
						.getColumnIndex("SubscriptionStatus"));
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscriptionStatus;
	}

	
	/**
	 * Same lookup as getSubscriptionStatus, for the expiry date column. It returns "" when no row
	 * is found or the query throws.
	 */
	private String getSubscriptionExpiryDate(String shelfId) {
		String subscriptionExpiryDate = "";
		try {
			Cursor c = executeQuery("select SubscriptionExpiryDate from BookShelf where BookShelfId='"
					+ PapyrusConst.BOOK_SHELF_ID + "'");
			if (c != null && c.moveToFirst()) {
				subscriptionExpiryDate = c.getString(c
						.getColumnIndex("SubscriptionExpiryDate"));
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscriptionExpiryDate;
	}

	/**
	 * Same lookup for the start date column, with the same "" result when nothing is found.
	 */
	private String getSubscriptionStartDate(String shelfId) {
		String subscriptionStartDate = "";
		try {
			Cursor c = executeQuery("select SubscriptionStartDate from BookShelf where BookShelfId='"
					+ PapyrusConst.BOOK_SHELF_ID + "'");
			if (c != null && c.moveToFirst()) {
				subscriptionStartDate = c.getString(c
						.getColumnIndex("SubscriptionStartDate"));
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscriptionStartDate;
	}
	
	/**
	 * Computes the subscription banner image height scaled to the screen
	 * width, using the "processparams" value of the image url.
	 * @param url banner image url
	 * @return the scaled height, 0 without "processparams", -1 when the url
	 *         has "scaleimage" or no query string map
	 */
		
	private int getImageHeight(String url) {
		int i = -1;
		Log.v("bannerImage_subs", "bannerImage_subs_url "+url);
		String bgImageQryStrng = Utils.getQueryStringFromImageUri(url);
		Log.v("bannerImage_subs", "bannerImage_subs_bgImageQryStrng "+bgImageQryStrng);
		int calBannerImgHeight=0;
		HashMap<String, Object> hMapBannerImage = Utils
				.getQueryStringMap(bgImageQryStrng);
	
		if (hMapBannerImage != null
				&& !hMapBannerImage.containsKey("scaleimage")) {
			if (hMapBannerImage.containsKey("processparams")) {
				String bannerImageRatio = hMapBannerImage.get("processparams")
						.toString();
				// processparams is read as "HEIGHTXWIDTH": the height is the text before the first
				// X, and the width keeps only the digits after it.
				String bannerImageHeight = bannerImageRatio.substring(0,
						bannerImageRatio.indexOf("X"));
				String bannerImageWidth = bannerImageRatio.substring(
						bannerImageRatio.indexOf("X") + 1).replaceAll("[^0-9]",
						"");
				int intBannerImageWidth = Integer.parseInt(bannerImageWidth);
				int intBannerImageHeight = Integer.parseInt(bannerImageHeight);
				// Scales the height to the screen width while keeping the aspect ratio. For
				// example, processparams "300X600" on a 1080-pixel-wide screen gives 1080 * 300 /
				// 600 = 540. Integer division drops any fraction.
				calBannerImgHeight = (PapyrusConst.SCREEN_WIDTH * intBannerImageHeight)
						/ intBannerImageWidth;
				
				Log.v("bannerImage_subs", "bannerImage_subs_bgImageQryStrng "+bgImageQryStrng);
				Log.v("bannerImage_subs", "bannerImage_subs_hMapBannerImage "+hMapBannerImage);
				Log.v("bannerImage_subs", "bannerImage_subs_bannerImageRatio :"+bannerImageRatio);
				Log.v("bannerImage_subs", "bannerImage_subs_bannerImageHeight :"+bannerImageHeight+"bannerImageWidth :"+bannerImageWidth);
				Log.v("bannerImage_subs", "bannerImage_subs_calBannerImgHeight :"+calBannerImgHeight);
			}
			i = calBannerImgHeight;
		} 
		return i;
	}
	
	/**
	 * Maps the product's price type from InAppProductIds to the row title: "1" gives "START YOUR
	 * MONTHLY SUBSCRIPTION", and "12" gives the YEARLY wording.
	 */
	private String returnsubscriptionType(String subtype){
		
		String textToset = null ;
		if(InAppProductIds.getsubPricetype(subtype).equals("1")){
			textToset= "MONTHLY";
		}else if(InAppProductIds.getsubPricetype(subtype).equals("12")){
			textToset="YEARLY";
		}
		
		return "START YOUR "+textToset+" SUBSCRIPTION";
	}
	private String getBannerImageUrl(String url, int newHeight) {
		// Chooses "&" when the URL already has a query part ("?" after position 0), and "?"
		// otherwise. For example, "img.jpg?a=1" with height 540 on a 1080-wide screen becomes
		// "img.jpg?a=1&newdimension=540X1080". A height of -1 from getImageHeight is appended as
		// is.
		String s = (url.indexOf("?") > 0) ? "&" : "?";
		String queryString = new StringBuilder(s).append("newdimension=")
				.append(newHeight).append("X").append(PapyrusConst.SCREEN_WIDTH)
				.toString();
		return new StringBuilder(url).append(queryString).toString();
	}
	
	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	private void setSubscriptionLayout() {

		String subscriptionStartDate = "";
		String subscriptionEndDate = "";
		// Database dates win. A value that is "" or "-1" falls back to the matching preference
		// saved by insertOrUpdateDB through BookStoreActivity.
		boolean isSubscriptionActive = isSubscriptionActive();
		if (isSubscriptionActive) {
			subscriptionStartDate = getSubscriptionStartDate(PapyrusConst.BOOK_SHELF_ID);
			subscriptionEndDate = getSubscriptionExpiryDate(PapyrusConst.BOOK_SHELF_ID);
			if (subscriptionStartDate.equalsIgnoreCase("")
					|| subscriptionStartDate.equalsIgnoreCase("-1")){
				subscriptionStartDate = BookStoreActivity.getSubscriptionStartDatePref();
			}
			if (subscriptionEndDate.equalsIgnoreCase("")
					|| subscriptionEndDate.equalsIgnoreCase("-1")){
				subscriptionEndDate = BookStoreActivity.getSubscriptionExpiryDatePref();
			}
			llActiveSubsLayout.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.GONE);
			tvDescription.setTypeFace(3);

			// Stored dates are MM/dd/yyyy and parsed as UTC. They are shown in the default time
			// zone as, for example, weekday, day, short month and year.
			DateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
			inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			DateFormat outputFormat = new SimpleDateFormat("EEE dd MMM yyyy");

			// If a parse fails, parsed keeps its previous value. For the start date that is the
			// current time; for the expiry line it is the parsed start date.
			Date parsed = new Date();
			try {
				parsed = inputFormat.parse(subscriptionStartDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			String text = "You were successfully subscribed for a month starting <font color=#A6A6A6>"
					+ outputFormat.format(parsed) + "</font>";
			tvDescription.setText(Html.fromHtml(text));

			tvDaysLeft.setText(getNumberOfDaysLeft(subscriptionEndDate)
					+ " days left");

			tvDaysLeft.setTypeFace(4);
			tvExpiresOn.setTypeFace(6);

			try {
				parsed = inputFormat.parse(subscriptionEndDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			tvExpiresOn.setText("EXPIRES ON "
					+ outputFormat.format(parsed));

		} else {
			// Inactive or unknown status hides the summary and shows the product list. Prices are
			// loaded fresh each time this branch runs.
			llActiveSubsLayout.setVisibility(View.GONE);
			lvContent.setVisibility(View.VISIBLE);
			if (Utils.doExecuteOnExecutor()) {
				new GetSubscriptionProductInfoAsync()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetSubscriptionProductInfoAsync().execute();
			}

		}

	}

	@SuppressLint("SimpleDateFormat")
	private int getNumberOfDaysLeft(String expDate) {
		Calendar c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTime());
		Date currentdate = c.getTime();
		Calendar cal1 = new GregorianCalendar();
		Calendar cal2 = new GregorianCalendar();

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		Date date1 = null;
		try {
			date1 = sdf.parse(expDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		cal1.setTime(date1);
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);

		cal2.setTime(currentdate);
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);

		return daysBetween(cal2.getTime(), cal1.getTime());

	}

	@SuppressLint("NewApi")
	public void resetSubscriptionView() {
		if (Utils.doExecuteOnExecutor()) {
			new VerifyUserSubscriptionAsync()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new VerifyUserSubscriptionAsync().execute();
		}
	}

	public int daysBetween(Date d1, Date d2) {
		// Divides the millisecond difference by 86,400,000 with integer division, which truncates
		// toward zero. A gap of 36 hours gives 1, and a gap of -36 hours gives -1.
		return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> list, View view, int pos,
				long id) {
			// The active check is read before anything else so that the purchase decision uses the
			// status as it was at tap time. If no pending data exists for the tapped product, a
			// verification is run instead.
			boolean isSubscriptionActive = isSubscriptionActive();
			boolean isPushingSubscription = pushPeningSubscriptionPurchaseInfo(
					(PapyrusBaseLibraryActivity) mContext,
					subMenuList.get(pos).getType());
			if (!isPushingSubscription) {
				new VerifyUserSubscriptionAsync().execute();
			}

			if (!isSubscriptionActive) {
				// A purchase is started only when no subscription is active. The second argument
				// passed to purchaseItem is true.
				new PurchaseHandler(
						(PapyrusBaseLibraryActivity) mContext, subMenuList
								.get(pos).getType()).purchaseItem(true);
			}

			// A second push attempt after the purchase call. PendingPurchases.isPushingData keeps
			// it from starting a push for a product whose data is already being sent.
			isPushingSubscription = pushPeningSubscriptionPurchaseInfo(
					(PapyrusBaseLibraryActivity) mContext,
					subMenuList.get(pos).getType());

		}
	};

	/**
	 * Returns true whenever PendingPurchases holds data for the product, even if no new push
	 * starts because one is already running. It returns false only when the stored data is "".
	 */
	public boolean pushPeningSubscriptionPurchaseInfo(
			PapyrusBaseLibraryActivity baseLibrary, String productId) {
		boolean status = true;
		String postData = PendingPurchases.getStoreData(mContext, productId);

		if (!postData.equals("")) {
			if (!PendingPurchases.isPushingData(mContext, productId))
				new PurchaseHandler(baseLibrary, productId).pushDataToServer(
						postData, true);
		} else
			status = false;
		return status;
	}

	/**
	 * Also stores the value it read in the subscriptionStatus field. Any value other than the
	 * active code, including an unrecognised one, yields false.
	 */
	public boolean isSubscriptionActive() {
		Log.v("Subscription_check", "Subscription_check_isSubscriptionActive");
		boolean isActive = false;
		subscriptionStatus = getSubscriptionStatus(PapyrusConst.BOOK_SHELF_ID);
		if (subscriptionStatus.equals("") || subscriptionStatus.equalsIgnoreCase("-1")){
			subscriptionStatus = ""+BookStoreActivity.getSubscriptionStatusPref();
		}
		if (subscriptionStatus.equalsIgnoreCase(""
				+ SUBSCRIPTION_STATUS_ACTIVE)) {
			isActive = true;
		} else if (subscriptionStatus.equalsIgnoreCase(""
				+ SUBSCRIPTION_STATUS_INACTIVE)) {
			isActive = false;
		}

		return isActive;
	}

	/**
	 * arrResult follows the tag order used in VerifyUserSubscriptionAsync: index 1 is Status, 2 is
	 * StartDate and 3 is ExpiryDate. A status other than ACTIVE or INACTIVE leaves status at 0 and
	 * does not change the preferences.
	 */
	private void insertOrUpdateDB(String[] arrResult) {

		Log.v("Subscription_check", "Subscription_check");
		int status = 0;
		if (arrResult[1].equalsIgnoreCase("ACTIVE")) {
			status = SUBSCRIPTION_STATUS_ACTIVE;
			endDate = arrResult[3];
			startDate = arrResult[2];
			Log.v("Subscription_check", "Subscription_check_active");
			BookStoreActivity.saveSubscriptionStatusPref(status);
			BookStoreActivity.saveSubscriptionExpiryDatePref(endDate);
			BookStoreActivity.saveSubscriptionStartDatePref(startDate);
		} else if (arrResult[1].equalsIgnoreCase("INACTIVE")) {
			Log.v("Subscription_check", "Subscription_check_inactive");
			status = SUBSCRIPTION_STATUS_INACTIVE;
			BookStoreActivity.saveSubscriptionStatusPref(status);
		}

		ContentValues values = new ContentValues();

		values.put("SubscriptionStatus", status);
		values.put("SubscriptionStartDate", startDate);
		values.put("SubscriptionExpiryDate", endDate);

		// An insert is tried first. The inserted row carries no BookShelfId. A negative row id
		// leads to an update of the row for PapyrusConst.BOOK_SHELF_ID, with the dates escaped
		// through DatabaseUtils.
		long rowId = insert("BookShelf", null, values);
		if (rowId < 0) {
			Log.v("Subscription_check", "Subscription_check_update");
			executeDBManagement("Update BookShelf SET SubscriptionStatus= '"
					+ status
					+ "', SubscriptionStartDate ="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(startDate))
					+ ", SubscriptionExpiryDate ="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(endDate))
					+ " where BookShelfId="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(PapyrusConst.BOOK_SHELF_ID)));
		}

	}

	/**
	 * Asks the server for the subscription state, stores it, and then picks the layout. Without a
	 * network connection the server is not called, the result is null and the database is left
	 * untouched, so the layout comes from previously stored values.
	 */
	public class VerifyUserSubscriptionAsync extends
			AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Void... params) {

			InputStream in = null;
			if (Utils.checkNetworkStatus(mContext)) {
				in = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
			}
			String[] arrResult = null;

			if (in != null) {
				String[] arrgToken = { "StatusCode", "Status", "StartDate",
						"ExpiryDate", "Message" };
				
						// Node values come back in the order of arrgToken. insertOrUpdateDB relies
						// on that order for its indexes.
						arrResult = XMLUtils.getDocNodeValue(in, arrgToken,
						false);
				insertOrUpdateDB(arrResult);
			}

			return arrResult;
		}

		@SuppressLint({ "NewApi", "SimpleDateFormat" })
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			
			// The returned array is not read here. The layout choice comes from the database and
			// preferences that doInBackground has just updated, using the same rules as
			// setSubscriptionLayout.
			boolean isSubscriptionActive = isSubscriptionActive();
			String subscriptionStartDate = "";
			String subscriptionEndDate = "";
			if (isSubscriptionActive) {
				subscriptionStartDate = getSubscriptionStartDate(PapyrusConst.BOOK_SHELF_ID);
				subscriptionEndDate = getSubscriptionExpiryDate(PapyrusConst.BOOK_SHELF_ID);
				if (subscriptionStartDate.equalsIgnoreCase("")
						|| subscriptionStartDate.equalsIgnoreCase("-1")){
					subscriptionStartDate = BookStoreActivity.getSubscriptionStartDatePref();
				}
				if (subscriptionEndDate.equalsIgnoreCase("")
						|| subscriptionEndDate.equalsIgnoreCase("-1")){
					subscriptionEndDate = BookStoreActivity.getSubscriptionExpiryDatePref();
				}
				llActiveSubsLayout.setVisibility(View.VISIBLE);
				lvContent.setVisibility(View.GONE);
				tvDescription.setTypeFace(3);

				DateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
				inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				DateFormat outputFormat = new SimpleDateFormat("EEE dd MMM yyyy");

				// A failed start-date parse leaves the current time in parsed. A failed expiry
				// parse leaves the parsed start date, as in setSubscriptionLayout.
				Date parsed = new Date();
				try {
					parsed = inputFormat.parse(subscriptionStartDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String text = "You were successfully subscribed for a month starting <font color=#A6A6A6>"
						+ outputFormat.format(parsed) + "</font>";
				tvDescription.setText(Html.fromHtml(text));

				tvDaysLeft.setText(getNumberOfDaysLeft(subscriptionEndDate)
						+ " days left");

				tvDaysLeft.setTypeFace(4);
				tvExpiresOn.setTypeFace(6);

				try {
					parsed = inputFormat.parse(subscriptionEndDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				tvExpiresOn.setText("EXPIRES ON "
						+ outputFormat.format(parsed));
				
			} else {
				// Each inactive result starts another product-info load, which clears and rebuilds
				// subMenuList.
				llActiveSubsLayout.setVisibility(View.GONE);
				lvContent.setVisibility(View.VISIBLE);
				if (Utils.doExecuteOnExecutor()) {
					new GetSubscriptionProductInfoAsync()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new GetSubscriptionProductInfoAsync().execute();
				}

			}
		}
	}

	private void configUI() {
		// The header image and the top bar both take the top bar height from
		// PapyrusConst.layoutHeights, so they stay the same size.
		FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, PapyrusConst.layoutHeights
						.getTopBarHeight());
		ivHeaderBG.setLayoutParams(headerParam);

		flTopBar.getLayoutParams().height = PapyrusConst.layoutHeights
				.getTopBarHeight();
		tvHeader.setText("Subscription");

	}

	private void setUI() {

		// A SHELF_BACKGROUND starting with "#" is parsed as a colour, and an unparsable colour is
		// ignored. Any other value is treated as a file name under the bookshelf base directory
		// and loaded as a bitmap.
		BookShelfTheme.SetHeader(ivHeaderBG, null);
		if (BookShelfTheme.SHELF_BACKGROUND != null) {
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
				try {
					ivBG.setBackgroundColor(Color
							.parseColor(BookShelfTheme.SHELF_BACKGROUND));
				} catch (IllegalArgumentException e) {
				}
			} else {
				Bitmap img = BitmapUtils.getBitmap(mContext,
						PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
								+ File.separator
								+ BookShelfTheme.SHELF_BACKGROUND, true, null);

				if (img != null) {
					img.isRecycled();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The exit animation is set after super.onBackPressed so that it applies to the transition
		// that the back press starts.
		overridePendingTransition(R.anim.next_activity_in_2,
				R.anim.current_activity_out_2);
	}

	/**
	 * Builds one row per subscription product: a themed title from returnsubscriptionType and the
	 * price followed by a grey "/month" or "/year" suffix.
	 */
	class ListItemAdapter extends ArrayAdapter<SubscriptionMenuList> {

		private LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private List<SubscriptionMenuList> subMenuList;
		private int resourceid;

		ListItemAdapter(Context context, int viewResourceId,
				List<SubscriptionMenuList> subMenuList) {
			super(context, viewResourceId, subMenuList);
			this.resourceid = viewResourceId;
			this.subMenuList = subMenuList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The holder is created on every call and is not attached to the row; the views are
			// looked up only when a new row is inflated.
			SubsMenuItemViewHolder viewHolder = new SubsMenuItemViewHolder();
			if (convertView == null) {
				convertView = (LinearLayout) inflater.inflate(this.resourceid,
						null);

				viewHolder.tvSubsType = (PTextView) convertView
						.findViewById(R.id.tvSubsType);
				viewHolder.tvSubsPrice = (PTextView) convertView
						.findViewById(R.id.tvPrice);
				viewHolder.tvSubsPrice.setTypeFace(4);
				viewHolder.tvSubsType.setTypeFace(7);
				viewHolder.tvSubsType.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
				if (subMenuList.size() > 0) {
					viewHolder.tvSubsType.setText(returnsubscriptionType(subMenuList.get(position).getType()));
					// A price type of "1" is shown per month; every other type is shown per year.
					if(InAppProductIds.getsubPricetype(subMenuList.get(position).getType()).equals("1")){
						
						String text = subMenuList.get(position).getPrice() + " <font color=#A6A6A6>/month</font>";
						viewHolder.tvSubsPrice.setText(Html.fromHtml(text));
					}else{
						String text = subMenuList.get(position).getPrice() + " <font color=#A6A6A6>/year</font>";
						viewHolder.tvSubsPrice.setText(Html.fromHtml(text));
					}
				} else {
					viewHolder.tvSubsPrice
							.setText("You were successfully subscribed for a month"
									+ startDate);
				}
			}
			return convertView;
		}
	}

	/**
	 * Rebuilds the product list on a worker thread and publishes it after each product, so rows
	 * appear one at a time as prices are looked up.
	 */
	public class GetSubscriptionProductInfoAsync extends
			AsyncTask<Void, ArrayList<SubscriptionMenuList>, String> {

		@Override
		protected void onProgressUpdate(
				ArrayList<SubscriptionMenuList>... values) {
			super.onProgressUpdate(values);
			

			// The adapter is created on the first update and bound to subMenuList itself; later
			// updates only notify it of changes.
			if (listItemAdapter == null) {
				listItemAdapter = new ListItemAdapter(mContext,
						R.layout.subscription_listviewitems, subMenuList);
				lvContent.setAdapter(listItemAdapter);
			} else {
				listItemAdapter.notifyDataSetChanged();
			}

		}

		@Override
		protected String doInBackground(Void... params) {

			// Clearing first stops repeated runs, one per inactive verification, from stacking
			// duplicate products.
			subMenuList.clear();
			String prodId = null;
			ArrayList<String> arrProdIdsfromJson = new ArrayList<String>();
			arrProdIdsfromJson = InAppProductIds
					.getAllSubscriptionProductSkuIds(mContext);

			for (int i = 0; i < arrProdIdsfromJson.size(); i++) {
				// Despite its name, prodId holds the price returned by ProductPriceHandler for the
				// SKU at index i, and each product's row is built from that SKU and price.
				prodId = ProductPriceHandler.getInAppSubscriptionproductPrice(
						mContext, arrProdIdsfromJson.get(i));
				Log.v("mira_subMenuList", "mira_subMenuList_check"
						+ subMenuList.size());
				subMenuList.add(new SubscriptionMenuList(arrProdIdsfromJson
						.get(i), prodId));
				publishProgress(subMenuList);
			}

			return null;
		}
	}
	

	/**
	 * Last status string read by isSubscriptionActive, after the fallback to preferences.
	 */
	private String subscriptionStatus = "";
	
	/**
	 * Loads banner content in up to two steps. A cached About.xml is parsed and published first,
	 * so the banner can appear at once. When online, a fresh copy is then fetched, published and
	 * written back to About.xml for later offline use.
	 */
	public class GetBackgroundDetailsAsync extends
			AsyncTask<Void, String, String> implements ImageLoadingListener {
		
		private boolean isLoadingfirst = true;

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (values.length > 0) {
				// Values follow parseXML's tag order: 0 is the image URL, 1 the checksum (not read
				// here), 2 the heading and 3 the subheading.
				bannerBgPath = values[0].toString();
				int resBannerBgHeight = getImageHeight(bannerBgPath);
				bannerBgPath = getBannerImageUrl(bannerBgPath, resBannerBgHeight);
				// When the sized URL is already in the library's own image cache, a file URI to
				// the cached copy is loaded instead of the network URL.
				if (net.dravafen.papertrell.baselibrary.ImageLoader.isImageCached(bannerBgPath, "")){
					Log.v("image_check_mira", "image_check_mira_isImageCached");
					bannerBgPath = "file:/"+ net.dravafen.papertrell.baselibrary.ImageLoader.getCachedUrlIfExists(bannerBgPath, "");
				}
				imageLoader.displayImage(bannerBgPath, ivbackground, imageDisplayerOptions, this);
				bannerTextHeader = values[2].toString();
				bannerTextSubHeader = values[3].toString();				
				tvSetheadertxt.setText(bannerTextHeader);
				tvSetsubheadertxt.setText(bannerTextSubHeader);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			InputStream in = null;
			String aboutContentXMLPath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
					+ File.separator + "About.xml";
			boolean ifAboutContentXMLExists = FileUtils
					.fileExists(aboutContentXMLPath);
			if (ifAboutContentXMLExists) {
				try {
					in = new FileInputStream(new File(aboutContentXMLPath));
					isLoadingfirst = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!Utils.checkNetworkStatus(mContext)) {
				if (in != null) {
					String[] arr = parseXML(in);
					publishProgress(arr);	
				}
			} else {
				if (in != null) {
					String[] arr = parseXML(in);
					publishProgress(arr);
				}
				in = SocialLayer.getAboutContent(PapyrusConst.BOOK_SHELF_ID);
				if (in != null) {
					// The response is read into a string once so the same bytes can be both parsed
					// and written to disk; a stream could only be consumed once.
					String response = Utils.convertStreamToString(in);
					ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
							response.getBytes());
					String[] arr = parseXML(byteInputStream);
					
					publishProgress(arr);
					FileUtils
							.writeToSDCard(new ByteArrayInputStream(response
									.getBytes()), aboutContentXMLPath);
				}
			}

			return null;
		}
	
		/**
		 * Returns node values in the order of the tags listed here, which onProgressUpdate indexes
		 * into.
		 */
		private String[] parseXML(InputStream in) {
			return XMLUtils.getDocNodeValue(in, new String[] { 
							"BannerBgImage",
							"BannerBgChecksum",
							"Heading",
							"Subheading"
			}, false);
		}
	
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			
			Log.v("image_check_mira", "image_check_mira_loading _complete");
			// Only network loads are saved to the cache, so the next opening of the screen can
			// load the image through the file URI branch in onProgressUpdate.
			if (imageUri != null && imageUri.toLowerCase().startsWith("http")) {
				net.dravafen.papertrell.baselibrary.ImageLoader.cacheImage(loadedImage, imageUri, "");
			}

					// Assumes the image view sits inside a FrameLayout that holds a progressBar
					// child; that spinner is hidden once the image arrives.
					if (view != null && view.getParent() != null) {
						((FrameLayout) view.getParent()).findViewById(
								R.id.progressBar).setVisibility(View.GONE);
			
		}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
			
		}
	
	}

}
