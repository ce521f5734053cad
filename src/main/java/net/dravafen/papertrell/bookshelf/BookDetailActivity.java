/*
 * Shows one title's detail screen: cover, prices, description, version details, social counts and
 * the download, update, open and sample buttons. onCreate starts a subscription check, binds the
 * views from the intent extras, then runs a GetTitleDetailsAsynch that reads a cached title XML
 * and then the server copy, rebuilds titleObject and reconciles it with the stored download record
 * before the UI thread redraws. Button visibility follows an integer download status through
 * setButtonStatus, while a static timer and handler copy download progress into the static
 * bookView. Static fields let updateBookInDetail and the handler reach the live screen, and
 * isActivityActive gates those updates.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.bookshelfparser.DetailsXMLParser;
import net.dravafen.papertrell.bookshelfparser.TitleDetailData;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.BlurBitmap;
import net.dravafen.papertrell.utils.BookshelfUtil;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.OnTouchScaleAnimator;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

/**
 * Static state (bookID, mContext, bookView, the timer, the handler and the active flag) is shared
 * by every instance, so the screen created most recently is the one that static callers and the
 * progress handler update.
 */
@SuppressLint("NewApi")

public class BookDetailActivity extends PapyrusBaseLibraryActivity
{
	/**
	 * Key read from the "BundleExtra" bundle of the launching intent, in init and again in
	 * onNewIntent, to pick the title id that is shown.
	 */
	public static final String BOOK_ID_TO_DISPLAY = "bookToDisplay";

	// View ids used to dispatch clicks in onClick
	private static final int			BTN_BOOK_DETAILS		= 1;
	private static final int			BTN_BOOK_INFO			= 2;
	private static final int			BTN_DOWNLOAD			= 3;
	private static final int			BTN_UPDATE				= 4;
	private static final int			BTN_OPEN				= 5;
	private static final int			BTN_LIKE				= 6;
	private static final int			BTN_COMMENT				= 7;
	private static final int			BTN_REMOVE_TITLE		= 8;
	private static final int			BTN_SAMPLE_DOWNLOAD		= 9;
	private static final int			BTN_SAMPLE_OPEN			= 10;
	private static final int			BTN_SAMPLE_UPDATE		= 11;
	/**
	 * Sub-folder of the bookshelf directory where each title's detail XML is cached as
	 * "<bookID>.xml"; doInBackground reads it before going to the network and rewrites it after a
	 * successful fetch.
	 */
	private static final String			TITLE_FOLDER_NAME		= "titledetail";

	/**
	 * Static so that the static progress handler and updateBookInDetail can reach the current
	 * title, view and activity without an instance; onCreate and init reassign them each time a
	 * screen is built.
	 */
	static String						bookID;
	static Context						mContext;
	static BookView						bookView;
	private LinearLayout				llInfoDetails, llBookUpdateInfo, llBookInfo;
	private RelativeLayout				llOpenUpdateBtns, rlBannerContent, rlTopBar;
	private WebView						wvBookDetails;
	private PTextView					btnOpen, tvBookSize;
	private BookDetailDownloadButton btnDownload;
	private MBRatingbar					titleratingbar;
	private PTextView					btnUpdate;
	private ImageView					ivBG, ivHeaderBG;
	/**
	 * Receives the empty message that timerProgress posts every 100 ms; its handleMessage pushes
	 * the stored progress for bookID into bookView.
	 */
	private static Handler				updateHandler		= new UpdateHandler();
	private int							themeColour, bookIconHeight;
	/**
	 * Created by startProgressTimer in onResume and cancelled in onPause, so progress polling runs
	 * only while the screen is in the foreground.
	 */
	private static Timer				timerProgress;
	private TitleDetailData				titleDetailData		= null;
	private PTextView					tvBookTitleDetail, tvBookAuthor, tvBookPrice, tvSubscriptionBookPrice, tvBookVersion, btnRemoveTitle,
			tvBookUpdated, tvBookVersionInUpdate, tvBookSizeInUpdate, tvBookUpdatedInUpdate, tvLikesNum, tvCommentsNum, tvReadersNum,
			tvCurrentVersion, tvUpdateVersion, tvHeaderBookName;
	private FrameLayout					flParentLikeCommentBar;
	private LinearLayout				llEmptyLikesOrComments, llLikeCommentBar, llLikes, llComments;
	private PTextView					btnsampledownload;
	private PTextView					opensampledownload;
	private static String				navigationType;
	private RelativeLayout				ratingbarcontainer;

	private Animation					fadeInAnimation		= null;
	private Interpolator				accDecInterpolator	= new AccelerateDecelerateInterpolator();
	private boolean						isTablet, isDownloadedBookSample;
	private LinearLayout				llTabs, llBookDetailContainer, llBtnsSeperator, llBookInfoContainer, llParentBtnContainer;
	private Button						btnBookDetails, btnBookInfo, btnEmptyLike, btnEmptyComment;
	private AnimationSet				animSetRight, animSetLeft, animSetTop, animSetBottom;
	private TranslateAnimation			slideFromLeft, slideFromRight, slideFromTop, slideFromBottom;
	private ScaleAnimation				scaleFromBottom;
	private Bitmap						blurBitmap;
	/**
	 * Title objects keyed by title id, passed in the launch bundle; when the map is present,
	 * titleObject is taken from it before any detail XML has been parsed.
	 */
	private HashMap<String, TitleObject> mapExtras;
	private LinearLayout				titleIdSet;
	private PTextView					tvTitleIdval, tvTitleIdlbl;
	/**
	 * True while the info panel is showing; the details and info tab handlers swap panels only
	 * when this flag is in the opposite state, so repeated taps on the active tab do nothing.
	 */
	private boolean						isInfoClicked		= false;
	private ShapeDrawable				bgSelected;
	/**
	 * Set in onResume and cleared in onPause; the background task's progress callbacks,
	 * setButtonStatus() and updateBookInDetail skip their UI work while it is false.
	 */
	private static boolean				isActivityActive	= false;
	/**
	 * onBackPressed cancels and onResume reassigns this field; the similarly named field below is
	 * assigned and started only on init's return-from-login path.
	 */
	private GetTitleDetailsAsynch		getTitledetailsasync;
	private GetTitleDetailsAsynch		getTitledetailsAsync;
	private TitleObject					titleObject;
	private ProgressDialog				pdLoader;
	private int							sampledownloadstatus	= 0;
	/**
	 * Checksums from the last parsed detail XML; the sample and full download handlers fall back
	 * to them when the stored download record holds no checksum for the title.
	 */
	private String						sampleTitleChecksum		= "";
	private String						TitleChecksum			= "";
	/**
	 * True until displayBookDetails first completes; that first pass also hides the cover info,
	 * boosts the description text zoom and plays the entry animations, which later refreshes skip.
	 */
	private boolean						isLoadingfirst			= true;
/**
 * Static flag for a sample download flow: set by the sample button and by parseTitleDetailsXML
 * when the stored copy has zip status "1", cleared by the full download paths, and read by
 * setButtonStatus cases 1 and 3 and by the price check.
 */
private static boolean SAMPLECLICKED = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A non-null saved state means the system is recreating the screen; the activity finishes
		// at once instead of rebuilding, so everything below runs only for a fresh launch.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			finish();
		}
		else
		{
			// bookView is cleared first so that static callers see no view until init binds the
			// one from the new layout.
			bookView = null;
			mContext = this;
			// The local variable shadows the static field with the same object, cast once to
			// Activity for the display helpers below.
			Activity mContext = (Activity) BookDetailActivity.mContext;

			DisplayUtils.setScreenConfiguration(this);
			DisplayUtils.setCurrentScreenDimension(mContext);

			isTablet = DisplayUtils.isTabletDevice(mContext);
			// On an InflateException the same layout is inflated a second time; if that also
			// fails, the exception propagates out of onCreate.
			try
			{
				if (isTablet)
				{
					setContentView(R.layout.book_detail_view_tablet);
				}
				else
				{
					setContentView(R.layout.book_detail_view);
				}
			}
			catch (InflateException e)
			{
				if (isTablet)
				{
					setContentView(R.layout.book_detail_view_tablet);
				}
				else
				{
					setContentView(R.layout.book_detail_view);

				}
			}
			// The subscription check starts before init and runs alongside the rest of onCreate;
			// it writes its result to the database and preferences rather than touching views.
			if (Utils.doExecuteOnExecutor())
			{
				new VerifyUserSubscriptionAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				new VerifyUserSubscriptionAsync().execute();
			}

			// init must run first because it reads the extras and binds every view that the later
			// calls use; initShapeDrawables must precede any selected setButtonState call, and
			// initAnimations must precede animateViews.
			init();

			initListener();
			initShapeDrawables();
			initAnimations();
			setUI();

			// Records this class as the last activity; init and onResume compare this saved name
			// with the login and register screens to decide whether to fetch details again.
			Utils.saveDetails(getApplicationContext(), "lastActivityName", "" + this.getClass().getName());

			// Both branches fetch details only for a non-empty bookID; with a map, titleObject is
			// first looked up by that id.
			if (mapExtras != null)
			{
				titleObject = mapExtras.get(bookID);
				if (bookID != null && !bookID.equals(""))
				{
					getTitledetailsasync = new GetTitleDetailsAsynch();
					if (Utils.doExecuteOnExecutor())
					{
						getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						getTitledetailsasync.execute();
					}
				}
			}
			else
			{
				if (bookID != null && !bookID.equals(""))
				{
					getTitledetailsasync = new GetTitleDetailsAsynch();
					if (Utils.doExecuteOnExecutor())
					{
						getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						getTitledetailsasync.execute();
					}
				}
			}
			// With in-app purchase enabled the price label is made visible here, overriding the
			// INVISIBLE state init set.
			if (BookShelfTheme.ENABLE_INAPPPURCHASE == true)
			{
				tvBookPrice.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Reuses the running screen for a new launch: swaps bookID and the sample-exists flag from the
	 * new intent and redraws the buttons; titleObject must already be set, and its details are not
	 * reloaded for the new id.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		bookID = intent.getExtras().getBundle("BundleExtra").getString(BOOK_ID_TO_DISPLAY);
		Log.v("process_detail", "onNewIntent");
		titleObject.SetIsSampleTitleExist(intent.getStringExtra("isSample"));
		Log.v("process_detail", "onNewIntent" + "value" + intent.getStringExtra("isSample"));
		setButtonStatus();
	}

	/**
	 * Reads the launch extras and binds every view, hiding the detail widgets until animateViews
	 * reveals them. It resolves titleObject from the extras map; without a map it either sends the
	 * user to the login screen or, when returning from login, starts a detail fetch.
	 */
	private void init()
	{
		// Throws if the intent carries no extras or no "BundleExtra" bundle, so every launch path
		// must supply it.
		Bundle bundleExtras = getIntent().getExtras().getBundle("BundleExtra");
		bookID = bundleExtras.getString(BOOK_ID_TO_DISPLAY);
		navigationType = bundleExtras.getString(PapyrusConst.NAVIGATION_TYPE);
		mapExtras = (HashMap) bundleExtras.get("hashMapExtra");

		rlTopBar = (RelativeLayout) findViewById(R.id.rltopbar);
		tvHeaderBookName = (PTextView) findViewById(R.id.tvheaderbookname);
		ivBG = (ImageView) findViewById(R.id.ivbackground);
		rlBannerContent = (RelativeLayout) findViewById(R.id.rlbannercontent);
		bookView = (BookView) findViewById(R.id.ivbookiconview);
		bookView.hideShadows();
		bookView.setAlignImageToTop(true);

		tvBookTitleDetail = (PTextView) findViewById(R.id.tvbooktitledetail);
		tvBookAuthor = (PTextView) findViewById(R.id.tvbookauthor);
		tvBookPrice = (PTextView) findViewById(R.id.tvbookprice);
		tvSubscriptionBookPrice = (PTextView) findViewById(R.id.tvbooksubscribedPrice);
		llOpenUpdateBtns = (RelativeLayout) findViewById(R.id.llopenupdatebtns);
		ratingbarcontainer = (RelativeLayout) findViewById(R.id.ratingbarcontainer);
		btnOpen = (PTextView) findViewById(R.id.btnopen);
		btnUpdate = (PTextView) findViewById(R.id.btnupdate);
		btnDownload = (BookDetailDownloadButton) findViewById(R.id.btndownload);

		flParentLikeCommentBar = (FrameLayout) findViewById(R.id.flparentlikecommentbar);
		llEmptyLikesOrComments = (LinearLayout) findViewById(R.id.llemptylikesorcomments);
		btnEmptyLike = (Button) findViewById(R.id.btnemptylike);
		btnEmptyComment = (Button) findViewById(R.id.btnemptycomment);
		llLikeCommentBar = (LinearLayout) findViewById(R.id.lllikecommentbar);
		llLikes = (LinearLayout) findViewById(R.id.lllikes);
		llComments = (LinearLayout) findViewById(R.id.llcomments);
		tvLikesNum = (PTextView) findViewById(R.id.tvlikesnum);
		tvCommentsNum = (PTextView) findViewById(R.id.tvcommentsnum);
		tvReadersNum = (PTextView) findViewById(R.id.tvreadersnum);

		llInfoDetails = (LinearLayout) findViewById(R.id.llinfodetails);
		tvBookUpdated = (PTextView) findViewById(R.id.tvbookupdated);
		tvBookVersion = (PTextView) findViewById(R.id.tvbookversion);
		tvBookSize = (PTextView) findViewById(R.id.tvbooksize);

		tvBookUpdatedInUpdate = (PTextView) findViewById(R.id.tvbookupdatedinupdate);
		tvBookVersionInUpdate = (PTextView) findViewById(R.id.tvbookversioninupdate);

		tvBookSizeInUpdate = (PTextView) findViewById(R.id.tvbooksizeinupdate);
		tvCurrentVersion = (PTextView) findViewById(R.id.tvcurrentversion);
		tvUpdateVersion = (PTextView) findViewById(R.id.tvupdateversion);

		titleIdSet = (LinearLayout) findViewById(R.id.titleIdSet);
		tvTitleIdval = (PTextView) findViewById(R.id.tvTitleIdval);
		tvTitleIdlbl = (PTextView) findViewById(R.id.tvTitleIdlbl);

		llBookInfo = (LinearLayout) findViewById(R.id.llbookinfo);
		llBtnsSeperator = (LinearLayout) findViewById(R.id.llbtnsseperator);
		llParentBtnContainer = (LinearLayout) findViewById(R.id.llparentbtncontainer);
		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
		llBookUpdateInfo = (LinearLayout) findViewById(R.id.llbookupdateinfo);
		btnRemoveTitle = (PTextView) findViewById(R.id.btnremovetitle);
		btnsampledownload = (PTextView) findViewById(R.id.btnsampledownload);
		opensampledownload = (PTextView) findViewById(R.id.opensampledownload);

		// These widgets stay invisible until animateViews makes them visible at the same moment
		// their entry animations start.
		tvBookAuthor.setVisibility(View.INVISIBLE);
		tvBookPrice.setVisibility(View.INVISIBLE);
		tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
		tvBookTitleDetail.setVisibility(View.INVISIBLE);
		tvHeaderBookName.setVisibility(View.INVISIBLE);
		llOpenUpdateBtns.setVisibility(View.INVISIBLE);
		llInfoDetails.setVisibility(View.INVISIBLE);

		tvBookVersion.setTypeFace(6);
		btnRemoveTitle.setTypeFace(6);
		tvBookSize.setTypeFace(6);
		tvBookUpdated.setTypeFace(6);
		tvBookVersionInUpdate.setTypeFace(6);
		tvBookSizeInUpdate.setTypeFace(6);
		tvBookUpdatedInUpdate.setTypeFace(6);
		tvBookAuthor.setTypeFace(5);
		tvBookPrice.setTypeFace(4);
		tvHeaderBookName.setTypeFace(7);
		tvBookTitleDetail.setTypeFace(10);
		tvCurrentVersion.setTypeFace(10);
		tvUpdateVersion.setTypeFace(10);
		btnsampledownload.setTypeFace(5);
		opensampledownload.setTypeFace(5);
		tvTitleIdval.setTypeFace(6);
		tvTitleIdlbl.setTypeFace(6);

		// The shared header image slots are pointed at the theme's header bitmaps; onResume
		// repeats this after other screens may have changed them.
		BookShelfTheme.CURRENT_HEADER_IMAGE = BookShelfTheme.HEADER_BG_BITMAP;
		BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = BookShelfTheme.HEADER_FG_BITMAP;
		
			// The loader dialog cannot be cancelled by the user; setBookInfo and onDestroy dismiss
			// it.
			pdLoader = new ProgressDialog(this);
			pdLoader.setIcon(R.drawable.icon);
			pdLoader.setIndeterminate(true);
			pdLoader.setCancelable(false);
		
		((PTextView) findViewById(R.id.tvemptytext)).setTypeFace(5);
		((PTextView) findViewById(R.id.tvlikes)).setTypeFace(5);
		((PTextView) findViewById(R.id.tvcomments)).setTypeFace(5);
		((PTextView) findViewById(R.id.tvreaders)).setTypeFace(5);

		// Tablets use their own web view and show the like and comment bar beside the cover;
		// phones use a tab strip with details and info containers, so llTabs and the container
		// fields stay null on tablets.
		if (isTablet)
		{
			wvBookDetails = (WebView) findViewById(R.id.wvbookdetailstab);
			bookView.measure(PapyrusConst.SCREEN_HEIGHT, PapyrusConst.SCREEN_WIDTH);
			flParentLikeCommentBar.setVisibility(View.INVISIBLE);
		}
		else
		{
			llBookDetailContainer = (LinearLayout) findViewById(R.id.llbookdetailcontainer);
			llBookInfoContainer = (LinearLayout) findViewById(R.id.llbookinfocontainer);
			btnBookDetails = (Button) findViewById(R.id.btnbookdetails);
			btnBookInfo = (Button) findViewById(R.id.btnbookinfo);
			wvBookDetails = (WebView) findViewById(R.id.wvbookdetailsmobile);
			llTabs = (LinearLayout) findViewById(R.id.lltabs);
			llTabs.setVisibility(View.INVISIBLE);
			Utils.setTypeFace(btnBookDetails, BookDetailActivity.mContext, "fonts/Raleway-SemiBold.otf");
			btnBookInfo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.otf"));
		}
		bookView.setVisibility(View.INVISIBLE);
		bookView.ivbookicon.setVisibility(View.INVISIBLE);
		
		// The theme colour is captured here so onResume can write it back into BookShelfTheme.
		themeColour = BookShelfTheme.BOOKSHELF_THEME_COLOUR;
		Log.v("process_detail", "process_detail_init");
		if (mapExtras != null)
		{
			titleObject = mapExtras.get(bookID);
		}
		else
		{
			// If the force-login rule applies to opening a title, the login screen is shown with
			// extras naming this activity and the book id, so a successful login can reopen this
			// screen for the same book.
			if (CustomBookShelfUtils.doShowFoceLogin(BookDetailActivity.mContext, EnumForceLogin.OPENTITLE))
			{
				Log.v("SkipUser", "SkipUser_inside_else_condition");
				Bundle extras = new Bundle();
				extras.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
				extras.putString("bookToDisplay", bookID);
				extras.putString("titledescription", "titledescription");
				CustomBookShelfUtils.showLoginScreen(BookDetailActivity.mContext, extras);

			}
			else if (Utils.getDetails(BookDetailActivity.mContext, "lastActivityName", "").equals("net.dravafen.papertrell.sociallayer.LoginLandingPage"))
			{
				// After returning from the login landing page details are fetched here; onCreate
				// then also starts its own fetch for a non-empty bookID.
				if (bookID != null && !bookID.equals(""))
				{
					getTitledetailsAsync = new GetTitleDetailsAsynch();
					if (Utils.doExecuteOnExecutor())
					{
						getTitledetailsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						getTitledetailsAsync.execute();
					}
				}
			}
		}
	}

	/**
	 * Sizes the top bar and cover from shared layout values, adds a new rating bar, resets the
	 * buttons and sets the header; each call adds another rating bar to the container.
	 */
	private void setUI()
	{
		// Example: an icon height of 300 px at density 2.0 gives 300 - 40 = 260; this shorter
		// height sizes the tablet like and comment bar.
		bookIconHeight = (int) (BookView.getIconHeight() - (20 * PapyrusConst.DISPLAY_DENSITY));
		rlTopBar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

		bookView.getLayoutParams().height = BookView.getIconHeight();
		bookView.getLayoutParams().width = BookView.getIconWidth();

		titleratingbar = new MBRatingbar(mContext, null);
		ratingbarcontainer.addView(titleratingbar);

		resetBtnParams();
		setInfoDetailsLayoutHeight();

		BookShelfTheme.SetHeader(ivHeaderBG, null);
		tvHeaderBookName.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
	}

	@SuppressWarnings("deprecation")
	private void resetBtnParams()
	{
		Rect r = new Rect();
		GradientDrawable gd = new GradientDrawable();
		gd.setBounds(r);
		gd.setColor(Color.parseColor("#ff6633"));
		gd.setStroke(3, Color.WHITE);
		// setBackground exists only from API 16, so API 15 and below fall back to the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT <= 15)
		{
			btnUpdate.setBackgroundDrawable(gd);
		}
		else
		{
			btnUpdate.setBackground(gd);
		}
		setButtonState(btnOpen, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Purchase results are forwarded to the in-app purchase singleton only once bookView is
		// bound.
		if (bookView != null)
		{
			InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Sets the minimum height of the info panel so it fills the screen below the top bar, cover
	 * and banner; tablets compute it at once, phones after layout.
	 */
	private void setInfoDetailsLayoutHeight()
	{
		if (isTablet)
		{
			LinearLayout.LayoutParams textBannerLayout = (LinearLayout.LayoutParams) rlBannerContent.getLayoutParams();
			flParentLikeCommentBar.getLayoutParams().height = bookIconHeight;
			flParentLikeCommentBar.getLayoutParams().width = BookView.getIconWidth();
			// Displays narrower than 721 px take 100 px off the width of the like and comment bar.
			if (DisplayUtils.CURRENT_DISPLAY_WIDTH < 721)
			{
				flParentLikeCommentBar.getLayoutParams().width = BookView.getIconWidth() - 100;
			}

			// Example: a display height of 1280 with a 100 px top bar, a 400 px icon and banner
			// margins of 20 and 20 leaves 1280 - 540 = 740 px.
			int minHeightOfInfoDetails = DisplayUtils.CURRENT_DISPLAY_HEIGHT
					- (PapyrusConst.layoutHeights.getTopBarHeight() + BookView.getIconHeight() + textBannerLayout.bottomMargin + textBannerLayout.topMargin);
			llInfoDetails.setMinimumHeight(minHeightOfInfoDetails);
		}
		else
		{
			// On phones the heights of the bar, tab container and separator are known only after
			// layout, so a global layout listener computes the value; it is never removed and runs
			// on every layout pass.
			llTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{

				@Override
				public void onGlobalLayout()
				{
					LinearLayout.LayoutParams textBannerLayoutParams = (LinearLayout.LayoutParams) rlBannerContent.getLayoutParams();
					int flParentLikeCommentBarHeight = flParentLikeCommentBar.getHeight();
					int llBookDetailContainerHeight = llBookDetailContainer.getHeight();
					int llSeperatorHeight = findViewById(R.id.llSeperator).getHeight();
					int minHeightOfInfoDetails = DisplayUtils.CURRENT_DISPLAY_HEIGHT
							- (PapyrusConst.layoutHeights.getTopBarHeight() + BookView.getIconHeight() + textBannerLayoutParams.bottomMargin
									+ textBannerLayoutParams.topMargin + flParentLikeCommentBarHeight + llBookDetailContainerHeight + llSeperatorHeight);
					// setMinimumHeight requests a new layout, which fires this listener again;
					// comparing first stops it from setting the same value on every pass.
					if (llInfoDetails.getMinimumHeight() != minHeightOfInfoDetails)
						llInfoDetails.setMinimumHeight(minHeightOfInfoDetails);
				}
			});
		}
	}

	/**
	 * Builds the entry animations played by animateViews: four sets that each pair the shared fade
	 * with one slide, plus a vertical grow for the phone tab strip.
	 */
	private void initAnimations()
	{
		// AnimationSet(false) lets each child keep its own interpolator, so the slides use the
		// accelerate-decelerate interpolator set below while the fade keeps the one from its
		// resource.
		animSetRight = new AnimationSet(false);
		animSetLeft = new AnimationSet(false);
		animSetTop = new AnimationSet(false);
		animSetBottom = new AnimationSet(false);

		// Each slide passes one non-zero offset of plus or minus 1.0, a 700 ms duration and
		// RELATIVE_TO_SELF to GetAnimation.
		slideFromLeft = GetAnimation.getTranslateAnim(1.0f, 0.0f, 0.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);
		slideFromRight = GetAnimation.getTranslateAnim(-1.0f, 0.0f, 0.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);
		slideFromBottom = GetAnimation.getTranslateAnim(0.0f, 0.0f, 1.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);
		slideFromTop = GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 700, Animation.RELATIVE_TO_SELF);
		// Scales Y from 0 to 1 around a pivot on the view's bottom edge over 500 ms, so the tab
		// strip grows upward from its base while its width is unchanged.
		scaleFromBottom = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
		scaleFromBottom.setDuration(500);
		fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);

		// The single fadeInAnimation instance is shared by all four sets and by views animated on
		// their own, so changing it changes every entry effect.
		animSetRight.addAnimation(fadeInAnimation);
		animSetRight.addAnimation(slideFromRight);
		animSetTop.addAnimation(fadeInAnimation);
		animSetTop.addAnimation(slideFromTop);
		animSetBottom.addAnimation(fadeInAnimation);
		animSetBottom.addAnimation(slideFromBottom);
		animSetLeft.addAnimation(fadeInAnimation);
		animSetLeft.addAnimation(slideFromLeft);

		slideFromBottom.setInterpolator(accDecInterpolator);
		slideFromLeft.setInterpolator(accDecInterpolator);
		slideFromRight.setInterpolator(accDecInterpolator);
		slideFromTop.setInterpolator(accDecInterpolator);
		scaleFromBottom.setInterpolator(accDecInterpolator);

		slideFromLeft.setFillAfter(false);
		slideFromBottom.setFillAfter(false);
		slideFromRight.setFillAfter(false);
		Log.v("process_detail", "process_detail_initanimations");

	}

	/**
	 * Assigns view ids equal to the BTN_ constants and routes every click through the single
	 * onClick listener, which switches on the id.
	 */
	private void initListener()
	{
		if (!isTablet)
		{
			// Ids 1 and 2 equal BTN_BOOK_DETAILS and BTN_BOOK_INFO; these containers exist only in
			// the phone layout.
			llBookDetailContainer.setId(1);
			llBookInfoContainer.setId(2);

			llBookDetailContainer.setOnClickListener(onClick);
			llBookInfoContainer.setOnClickListener(onClick);
		}

		// The literal ids repeat the BTN_ values; the empty-state buttons and the like and comment
		// rows share ids 6 and 7, so both pairs reach BTN_LIKE and BTN_COMMENT.
		btnRemoveTitle.setId(8);
		btnEmptyLike.setId(6);
		btnEmptyComment.setId(7);
		llLikes.setId(6);
		llComments.setId(7);
		btnUpdate.setId(4);
		btnDownload.setId(3);
		btnsampledownload.setId(9);
		btnOpen.setId(5);
		opensampledownload.setId(10);
		btnRemoveTitle.setOnClickListener(onClick);
		btnUpdate.setOnClickListener(onClick);
		opensampledownload.setOnClickListener(onClick);
		btnDownload.setOnClickListener(onClick);
		btnsampledownload.setOnClickListener(onClick);
		btnOpen.setOnClickListener(onClick);
		btnEmptyLike.setOnClickListener(onClick);
		btnEmptyComment.setOnClickListener(onClick);

		llLikes.setOnClickListener(onClick);
		llComments.setOnClickListener(onClick);

		btnOpen.setOnClickListener(onClick);

		// Cover callbacks arrive through bookViewListener, which redraws the buttons on every
		// status change.
		bookView.setBookViewListener(bookViewListener);

		btnsampledownload.setOnTouchListener(onTouchScaleAnimator);
		btnDownload.setOnTouchListener(onTouchScaleAnimator);
		btnUpdate.setOnTouchListener(onTouchScaleAnimator);
		btnOpen.setOnTouchListener(onTouchScaleAnimator);

		Log.v("process_detail", "process_detail_initListener");
	}

	/**
	 * One animator instance serves as the touch listener of all four main action buttons.
	 */
	private OnTouchScaleAnimator	onTouchScaleAnimator	= new OnTouchScaleAnimator();
	/**
	 * Receives callbacks from bookView and from PurchaseHandler: a status change redraws the
	 * buttons, and a cancelled purchase resets the download button and re-reads the stored status.
	 */
	private BookView.BookViewListener	bookViewListener	= new BookView.BookViewListener()
{

@Override
public void onUpdateUI(int status)
{
	Log.v("process_detail", "process_detail_onUpdateUI");
	Utils.Logd("book detail view","updating ui with status :"+status);
	setButtonStatus(status);
}

@Override
public void onPriceUpdated()
{

}

@Override
public void onCancelPurchase()
{
	btnDownload.init(titleObject);
	restoreBookStatus();

}
	};

	

	/**
	 * Publishes the title id and name in the shared PapyrusConst fields, then asks CustomWebClient
	 * to process an in-app URL whose type parameter is "likes" or "comments".
	 */
	private void showMblurbPage(String pageType)
	{
		PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
		PapyrusConst.APP_NAME = titleObject.getTitleName();

		CustomWebClient.getInstance().processUrl(mContext, "papertrell://mblurb/open?contextkey=&type=" + pageType, "");
	}

	/**
	 * Cancels any earlier timer before scheduling a new one, so the static field holds at most
	 * one; the task fires at once and then every 100 ms.
	 */
	private static void startProgressTimer()
	{
		Log.v("process_detail", "process_detail_startProgressTimer");
		stopProgressTimer();
		timerProgress = new Timer();
		timerProgress.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				updateHandler.sendEmptyMessage(0);
			}
		}, 0, 100);
	}

	/**
	 * Calling it when no timer is running does nothing; purge drops the cancelled tasks before the
	 * reference is cleared.
	 */
	public static void stopProgressTimer()
	{
		Log.v("process_detail", "process_detail_stopProgressTimer");
		if (timerProgress != null)
		{
			timerProgress.cancel();
			timerProgress.purge();
			timerProgress = null;
		}
	}

	/**
	 * Returns a copy of bmp framed by borderSize pixels of grey on each side; a 100 x 150 bitmap
	 * with a border of 2 gives 104 x 154 with the original drawn at (2, 2).
	 */
	private Bitmap addGreyBorder(Bitmap bmp, int borderSize)
	{
		Bitmap bmpWithGreyBorder = null;
		Log.v("RECYCLE", "RECYCLE 3 start");
		bmpWithGreyBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
		if (null != bmpWithGreyBorder && !bmpWithGreyBorder.isRecycled())
		{

			Log.v("RECYCLE", "RECYCLE 3 end");
			if (!bmpWithGreyBorder.isRecycled())
			{

				Canvas canvas = new Canvas(bmpWithGreyBorder);
				canvas.drawColor(Color.parseColor("#5F5F60"));
				// Drawing failures are swallowed, leaving a bitmap filled only with grey.
				try
				{
					if (bmp != null && !bmp.isRecycled())
					{
						canvas.drawBitmap(bmp, borderSize, borderSize, null);
					}
				}
				catch (IllegalStateException e)
				{

				}
				catch (Exception e)
				{

				}
			}
		}
		else
		{
			bmpWithGreyBorder = null;
		}

		return bmpWithGreyBorder;
	}

	/**
	 * Maps a download status to the visible buttons and price labels: 0 offers download, 1 and 3
	 * keep a selected download button while work runs, 2 offers open, 4 offers update plus open,
	 * and 5 returns to a selected download button. A zip status of "1", the stored sample copy,
	 * brings in the open-sample button in cases 2, 4 and 5.
	 */
	private void setButtonStatus(int bookDownloadStatus)
	{
		// ZipStatus is refreshed from the stored record for bookID on every call; index 2 of that
		// record holds the zip status string the cases compare with "1".
		ZipStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity) mContext, bookID)[2];
		Log.v("process_detail", "process_detail_setButtonStatus");
		Log.v("Test1", "Test1_tvbookvisibility -- >" + tvBookPrice.getVisibility());
		Log.v("process_detail", "process_detail_setButtonStatus" + bookDownloadStatus);
		switch (bookDownloadStatus)
		{
		case 0:
		{
			Log.v("process", "process_ACTION_FILE_DOWNLOAD");
			btnDownload.init(titleObject);
			btnRemoveTitle.setVisibility(View.GONE);
			llBtnsSeperator.setVisibility(View.GONE);
			btnDownload.setVisibility(View.VISIBLE);
			opensampledownload.setVisibility(View.GONE);

			
			Log.v("process_detail", "process_detail_setButtonStatus" + bookDownloadStatus);

			// The sample download button is hidden only when the sample-exists flag does not parse
			// as true and no sample checksum is known.
			if (!Boolean.parseBoolean(titleObject.getIsSampleTitleExist()) && titleObject.getSampleTitleChecksum() == null)
			{

				btnsampledownload.setVisibility(View.GONE);

			}

			else
			{

				btnsampledownload.setVisibility(View.VISIBLE);

			}
				// A purchased title shows both prices with the full one struck through while a
				// subscription is active, and hides both otherwise.
				if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
			{
				if (isSubscriptionActive())
				{
					Log.v("check_visibility", "check_visibility_3333");
					tvBookPrice.setVisibility(View.VISIBLE);
					tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
					tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				}
				else
				{
					tvBookPrice.setVisibility(View.GONE);
					tvSubscriptionBookPrice.setVisibility(View.GONE);
				}
			}
			// An active subscription shows both prices with the full price struck through, even
			// for a title that is not purchased.
			if(isSubscriptionActive())
			{
				Log.v("check_visibility", "check_visibility_4444");
				tvBookPrice.setVisibility(View.VISIBLE);
				tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
				tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			btnUpdate.setVisibility(View.GONE);
			btnOpen.setVisibility(View.GONE);
			break;
		}

		case 1:
		{
			Log.v("process", "process_ACTION_FILE_CANCELDOWNLOAD");
			// During a sample flow the full download button stays visible beside the sample
			// button, and setButtonState marks it selected.
			if (SAMPLECLICKED) 
			{
				btnsampledownload.setVisibility(View.VISIBLE);
				opensampledownload.setVisibility(View.GONE);
				btnDownload.setVisibility(View.VISIBLE);
				btnRemoveTitle.setVisibility(View.GONE);
				btnOpen.setVisibility(View.GONE);
				setButtonState(btnDownload, true);
				
			} 
			else
			{
				btnDownload.init(titleObject);
				btnRemoveTitle.setVisibility(View.GONE);
				setButtonState(btnDownload, true);
				llBtnsSeperator.setVisibility(View.GONE);
				btnOpen.setVisibility(View.GONE);
				btnUpdate.setVisibility(View.GONE);
				btnDownload.setVisibility(View.VISIBLE);
				// A purchased title shows the plain download button and hides both price labels.
				if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
				{
					btnDownload.showDownloadButton();
					tvBookPrice.setVisibility(View.GONE);
					tvSubscriptionBookPrice.setVisibility(View.GONE);
				}

			}
			break;
		}
		case 2:
		{
			Log.v("process", "process_ACTION_FILE_READ");
			setButtonState(btnDownload, false);
			// boolIsInfo becomes true once the info tab is chosen; after that, cases 2, 4 and 5 no
			// longer reveal the remove button.
			if (!(boolIsInfo))
			{
				btnRemoveTitle.setVisibility(View.VISIBLE);
			}
			
			// Zip status "1" is handled as the stored sample copy, so the screen offers
			// open-sample plus the full download instead of open.
			if(!ZipStatus.equals("")&&ZipStatus.equalsIgnoreCase("1")){
				
				btnsampledownload.setVisibility(View.GONE);
				opensampledownload.setVisibility(View.VISIBLE);
				btnDownload.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.GONE);
				btnDownload.init(titleObject);
			}
			else
			{
			setButtonState(btnOpen, false);
			btnOpen.setVisibility(View.VISIBLE);
			btnsampledownload.setVisibility(View.GONE);
			opensampledownload.setVisibility(View.GONE);
			llBtnsSeperator.setVisibility(View.GONE);
			btnUpdate.setVisibility(View.GONE);
			btnDownload.setVisibility(View.GONE);
			}

			break;

		}

		case 3:
		{
			Log.v("process", "process_ACTION_FILE_UNZIPPING");
			// While a sample unzips nothing changes; for the full title only the selected download
			// button stays visible.
			if (!SAMPLECLICKED) 
			{
				btnRemoveTitle.setVisibility(View.GONE);
				setButtonState(btnDownload, true);
				llBtnsSeperator.setVisibility(View.GONE);
				btnDownload.setVisibility(View.VISIBLE);
				btnUpdate.setVisibility(View.GONE);
				btnOpen.setVisibility(View.GONE);
				opensampledownload.setVisibility(View.GONE);
				btnDownload.showDownloadButton();
			}

			break;

		}

		case 4:
		{
			Log.v("process", "process_ACTION_FILE_UPDATE");
			
			if (!(boolIsInfo))
			{
				btnRemoveTitle.setVisibility(View.VISIBLE);
			}
			// For a stored sample the update choice is replaced by open-sample plus download; for
			// the full title, update and open appear with the separator between them.
			if(!ZipStatus.equals("")&&ZipStatus.equalsIgnoreCase("1"))
			{
				opensampledownload.setVisibility(View.VISIBLE);
				btnsampledownload.setVisibility(View.GONE);
				btnDownload.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.GONE);
			}
			else
			{
			btnsampledownload.setVisibility(View.GONE);
			btnUpdate.setVisibility(View.VISIBLE);
			btnsampledownload.setVisibility(View.GONE);
			llBtnsSeperator.setVisibility(View.VISIBLE);
			btnOpen.setVisibility(View.VISIBLE);
			btnDownload.setVisibility(View.GONE);
			}

			break;
		}
		case 5:
		{
			Log.v("process", "process_ACTION_FILE_CANCELUPDATE");
			if (!(boolIsInfo))
			{
				btnRemoveTitle.setVisibility(View.VISIBLE);
			}
			// For a stored sample the remove button is hidden again after the check above, and
			// open-sample plus download are shown.
			if(!ZipStatus.equals("")&&ZipStatus.equalsIgnoreCase("1"))
			{
				opensampledownload.setVisibility(View.VISIBLE);
				btnsampledownload.setVisibility(View.GONE);
				btnDownload.setVisibility(View.VISIBLE);
				btnRemoveTitle.setVisibility(View.GONE);
				btnOpen.setVisibility(View.GONE);
			}
			else
			{
			   setButtonState(btnDownload, true);
			    setButtonState(btnUpdate, false);
			    llBtnsSeperator.setVisibility(View.GONE);
			    btnOpen.setVisibility(View.GONE);
			    btnUpdate.setVisibility(View.GONE);
			    btnDownload.setVisibility(View.VISIBLE);
			}
			break;

		}
		}

	}
	/**
	 * Returns the stored zip status of the current title as an int, or -1 when the record array is
	 * empty or its zip status entry is empty; non-numeric text throws NumberFormatException.
	 */
	private int getZipstatus()
	{
		int Zipstatus = -1;
		String[] arrBookStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
		if ((arrBookStatus.length > 0)&&!arrBookStatus[2].equals(""))
		{
			Zipstatus = Integer.parseInt(arrBookStatus[2]);

		}
		return Zipstatus;
	}
	
 /**
  * Last zip status read from the stored download record, kept as a string; "1" is handled as the
  * sample copy and "0" as the full title throughout, and setButtonStatus, restoreBookStatus and
  * parseTitleDetailsXML refresh it.
  */
 String	ZipStatus= "-1";
 
 
	@SuppressLint(
	{ "NewApi", "SimpleDateFormat" })
	private void displayBookDetails(boolean ifLoadingfirst)
	{
		Log.v("process_detail", "process_detail_dispklayBooDetails");
		if (null != bookView)
		{
			String description = getResources().getString(R.string.bs_detail_description_not_available);

			int fontsize;
			// Tablets get an 18 px font with no web view padding, phones a 14 px font with 10 px
			// padding; both values go into the description's inline style.
			if (PapyrusConst.IS_TABLET)
			{
				fontsize = 18;
			}
			else
			{
				fontsize = 14;
			}

			int webViewPadding;
			if (PapyrusConst.IS_TABLET)
			{
				webViewPadding = 0;
			}
			else
			{
				webViewPadding = 10;
			}

			if (titleDetailData != null)
			{
				Log.v("process_detail", "process_detail_titleDetailData");
				int bookStatus = 0;
				if (titleObject != null)
				{
					bookStatus = titleObject.getDownloadStatus();

					// A stored sample copy passes its zip status to bookView before setBookDetails
					// and updateUI redraw the cover with the title's own status.
					if(!ZipStatus.equals("")&&ZipStatus.equalsIgnoreCase("1"))
					{
					bookView.setZipstatus(Integer.parseInt(ZipStatus));
					}
					bookView.setBookDetails(this.titleObject, false);
					bookView.updateUI(bookStatus, false, true);
					if (ifLoadingfirst)
					{
						bookView.hideInfo();
					}
				}
				else
				{
					bookView.setVisibility(View.INVISIBLE);
				}

				setButtonStatus(bookStatus);

				HashMap<String, String[]> mapActivities = titleDetailData.getMapTitleActivityProperties();
				HashMap<String, String> mapProperties = titleDetailData.getMapDetailsProperties();

				// A missing download count is shown as "0".
				String readersCount = mapProperties.get("TitleDownloadCount");
				if (readersCount == null)
				{
					readersCount = "0";
				}

				boolean showBeTheFirst = false;

				if (mapActivities == null || mapActivities.isEmpty() || ((mapActivities.get("Like") == null || mapActivities.get("Like").equals("0")) && (mapActivities.get("Comment") == null || mapActivities.get("Comment").equals("0"))))
				{
					showBeTheFirst = true;
				}

				// The empty "be the first" panel replaces the counts only when the reader count is
				// also "0"; otherwise the counts show, with "0" for any missing Like or Comment
				// entry.
				if (readersCount.equals("0") && showBeTheFirst == true)
				{
					// Show "Be the first to like/comment"
					llLikeCommentBar.setVisibility(View.GONE);
					llEmptyLikesOrComments.setVisibility(View.VISIBLE);

					String setcreateorUpdate = "create";
					if (mapActivities != null)
					{
						if (mapActivities.get("Rating") != null)
						{
							// Rating entries are arrays: indexes 0 and 2 are parsed as ints and
							// index 1 is passed as text; a non-zero index 2 puts the rating bar in
							// "update" mode instead of "create".
							if (!mapActivities.get("Rating")[2].equals("0"))
							{
								setcreateorUpdate = "update";
							}
							MBRatingbar.initRating(Integer.parseInt(mapActivities.get("Rating")[0]), mapActivities.get("Rating")[1], Integer.parseInt(mapActivities.get("Rating")[2]), setcreateorUpdate, titleObject.getTitleID(), titleObject.getTitleName());
						}

					}
				}
				else
				{
					llLikeCommentBar.setVisibility(View.VISIBLE);
					llEmptyLikesOrComments.setVisibility(View.GONE);

					if ((mapActivities == null) || (mapActivities.isEmpty()))
					{
						tvLikesNum.setText("0");
						tvCommentsNum.setText("0");
					}
					else
					{
						if (mapActivities.get("Like") == null)
						{
							tvLikesNum.setText("0");
						}
						else
						{
							tvLikesNum.setText(mapActivities.get("Like")[0]);
						}
						if (mapActivities.get("Comment") == null)
						{
							tvCommentsNum.setText("0");
						}
						else
						{
							tvCommentsNum.setText(mapActivities.get("Comment")[0]);
						}
						String setcreateorUpdate = "create";
						if (mapActivities.get("Rating") == null)
						{
							// With no rating entry the bar starts at zero in create mode.
							MBRatingbar.initRating(0, "0", 0, "create", titleObject.getTitleID(), titleObject.getTitleName());
						}
						else
						{
							if (!mapActivities.get("Rating")[2].equals("0"))
							{
								setcreateorUpdate = "update";
							}
							MBRatingbar.initRating(Integer.parseInt(mapActivities.get("Rating")[0]), mapActivities.get("Rating")[1], Integer.parseInt(mapActivities.get("Rating")[2]), setcreateorUpdate, titleObject.getTitleID(), titleObject.getTitleName());
						}

					}
					tvReadersNum.setText(readersCount);
				}

				if (null != mapProperties.get("TitleSubHeading"))
				{
					String str = mapProperties.get("TitleSubHeading");

					// A non-empty sub-heading is rendered as HTML after two leading spaces; an
					// empty one hides the author line.
					if (str.length() > 0 && !str.equals(""))
					{
						tvBookAuthor.setText(Html.fromHtml("  " + str));
					}
					else
					{
						tvBookAuthor.setVisibility(View.GONE);
					}
				}
				if (null != mapProperties.get("TitleName"))
				{
					tvBookTitleDetail.setText(mapProperties.get("TitleName"));
					tvHeaderBookName.setText(mapProperties.get("TitleName"));
				}

				// Prices are computed for titles that are not bundled, and for any title while a
				// sample flow is active.
				if ((titleObject.getPrice() != null) && (!BookView.isBundledBook(titleObject, mContext) || SAMPLECLICKED))
				{
					String updatedLocalPrice = "";
					String updatedSubsLocalPrice = "";
					String id = (titleObject.getTitleID()).toString();
					String subsBookPrice = ProductPriceHandler.getProductPrice(mContext, id, titleObject.gettitleSubscribedPrice());
					String bookPrice = ProductPriceHandler.getProductPrice(mContext, id, titleObject.getPrice());

					if (bookPrice != null)
					{
						int creditsReqd;
						// A consumable product is priced in credits: 3 credits give "3", the
						// plural credits string, the store price and the closing-parenthesis
						// string; 1 credit uses the singular string, and 0 or fewer leaves the
						// label null so the display block below skips it.
						if (ProductPriceHandler.isBookConsumable(mContext, id, titleObject.getPrice()))
						{
							creditsReqd = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
							Log.v("BOOKID", "creditsReqd----> " + creditsReqd);
							if (creditsReqd > 1)
							{
								updatedLocalPrice = creditsReqd + getResources().getString(R.string.bs_detail_credits) + bookPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
							}
							else if (creditsReqd > 0)
							{
								updatedLocalPrice = creditsReqd + getResources().getString(R.string.bs_detail_credit) + bookPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
							}
							else
							{
								updatedLocalPrice = null;

							}

						}
						else
						{
							updatedLocalPrice = "" + bookPrice;

						}

						// The subscribed price follows the same rules, except that 0 credits falls
						// back to the raw subscribed price from titleObject and 1 credit needs a
						// non-null subscribed store price.
						if (ProductPriceHandler.isBookConsumable(mContext, id, titleObject.gettitleSubscribedPrice()))
						{
							creditsReqd = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
							Log.v("BOOKID", "creditsReqd----> " + creditsReqd);
							if (creditsReqd > 1)
							{
								updatedSubsLocalPrice = creditsReqd + getResources().getString(R.string.bs_detail_credits) + subsBookPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
							}
							else if (creditsReqd > 0)
							{
								if (subsBookPrice != null)
								{
									updatedSubsLocalPrice = creditsReqd + getResources().getString(R.string.bs_detail_credit) + subsBookPrice + getResources().getString(R.string.bs_detail_first_parentheses_close);
								}

							}
							else
							{
								updatedSubsLocalPrice = titleObject.gettitleSubscribedPrice();

							}

						}
						else
						{
							updatedSubsLocalPrice = "" + subsBookPrice;

						}
					}
					else
					{
						// Without a store price both labels are hidden, while updatedLocalPrice
						// keeps its empty starting text.
						tvBookPrice.setVisibility(View.INVISIBLE);
						tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
					}

					if(updatedLocalPrice!=null)
					{
					// A purchased title hides both labels; otherwise both are shown and the full
					// price text is set.
					if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
					{
						tvBookPrice.setVisibility(View.INVISIBLE);
						tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
					}
					else
					{
						tvBookPrice.setVisibility(View.VISIBLE);
						tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
						tvBookPrice.setText(updatedLocalPrice);
						
					}
					}
					if(updatedSubsLocalPrice!=null)
					{
						if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
						{
							tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
						}
						else
						{
							boolean isSubscriptionActive = isSubscriptionActive();
							if (isSubscriptionActive)
							{
							    Log.v("check_visibility", "check_visibility_1111");
								tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
								tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
								tvSubscriptionBookPrice.setText(updatedSubsLocalPrice);
								// A subscribed price of "FREE", in any letter case, marks the
								// title purchased locally and redraws the buttons as status 0
								// whatever the current status is.
								if (updatedSubsLocalPrice.equalsIgnoreCase("FREE"))
								{
									titleObject.setTitlePurchaseState(PurchaseStates.PURCHASED);
									setButtonStatus(0);
									Log.v("Check_tile_purchase_State", "Check_tile_purchase_State_titleObject.setTitlePurchas");
								}

							}
						}
					}
					
				}

				if (ifLoadingfirst)
				{

					// The zoom boost runs only on the first load: multiplying by 1.09 turns a zoom
					// of 100 into 109, and setTextZoom needs API 14.
					WebSettings settings = wvBookDetails.getSettings();
					settings.setDefaultTextEncodingName("utf-8");
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						settings.setTextZoom((int) (settings.getTextZoom() * 1.09));
					}
				}

				if (null != mapProperties.get("TitleDescription"))
				{
					description = mapProperties.get("TitleDescription");
				}

				// The description is wrapped in a page whose font-face points into the app assets;
				// passing the asset folder as base URL to loadDataWithBaseURL lets that file URL
				// resolve, and the zero-alpha background keeps the page transparent.
				String htmlToLoad = "<html><head><style>@font-face{font-family:typeRaleway; src : " + "url(\"file:///android_asset/fonts/Raleway-Medium.otf\");}body{" + "font-family:typeRaleway;line-height:1.8em;font-size:"
						+ fontsize + "px; padding: " + webViewPadding + "px; background-color:rgba(255, 0, 0, 0)}</style></head><body>" + description + " </body></html>";

				wvBookDetails.loadDataWithBaseURL("file:///android_asset/", htmlToLoad, "text/html", "UTF-8", null);
				wvBookDetails.loadDataWithBaseURL("file:///android_asset/", htmlToLoad, "text/html", "UTF-8", null);
				// Links starting with "http", which includes https, open in the external browser
				// screen; any other URL loads inside the web view.
				wvBookDetails.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						if (url.startsWith("http"))
						{
							startBrowser(url);
							return true;
						}
						else
						{
							return false;
						}
					}
				});

				// The date is parsed in UTC from "MM/dd/yyyy HH:mm:ss" and shown as "dd MMM yyyy"
				// in the device time zone; if parsing fails, parsed keeps its initial value and
				// today's date is shown.
				String dateString = mapProperties.get("ModifiedDate");
				if (dateString == null)
				{
					tvBookUpdated.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "   ");
				}
				else
				{
					DateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
					Date parsed = new Date();
					try
					{
						parsed = inputFormat.parse(dateString);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					tvBookUpdated.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "  " + outputFormat.format(parsed));
				}
				Log.v("process_detail", "process_detail_setBookInfo");
				// setBookInfo runs afterwards and sets tvBookUpdated again from the title's
				// download date, replacing the server modified date set above.
				setBookInfo();

				if (ifLoadingfirst)
				{
					animateViews();
				}
			}
			else
			{
				// Without parsed details the screen uses titleObject: its name, the empty social
				// panel, and its price unless it is "0.00" or the title is bundled; the
				// description stays the not-available text.
				tvBookTitleDetail.setText(titleObject.getTitleName());
				tvHeaderBookName.setText(titleObject.getTitleName());

				llLikeCommentBar.setVisibility(View.GONE);
				llEmptyLikesOrComments.setVisibility(View.VISIBLE);
				animateViews();

				if (titleObject.getPrice() != null && !BookView.isBundledBook(titleObject,mContext) && !titleObject.getPrice().equals("0.00"))
				{
					tvBookPrice.setVisibility(View.VISIBLE);
					tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
					tvBookPrice.setText(titleObject.getPrice());
					if (isSubscriptionActive())
					{
						tvBookPrice.setPaintFlags(tvBookPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						tvSubscriptionBookPrice.setText(titleObject.gettitleSubscribedPrice());

					}
				}
				int bookStatus = titleObject.getDownloadStatus();
				bookView.setBookDetails(this.titleObject, false);
				bookView.updateUI(bookStatus, false, true);
				bookView.hideInfo();

				String htmlToLoad = "<html><head><style>@font-face{font-family:typeRaleway; src : " + "url(\"file:///android_asset/fonts/Raleway-Medium.otf\");}body{" + "font-family:typeRaleway;line-height:1.8em;font-size:"
						+ fontsize + "px; padding: " + webViewPadding + "px; background-color:rgba(255, 0, 0, 0)}</style></head><body>" + description + " </body></html>";

				wvBookDetails.loadDataWithBaseURL("file:///android_asset/", htmlToLoad, "text/html", "UTF-8", null);
			}
			// Cleared after either path, so later calls skip the first-load steps.
			isLoadingfirst = false;
		}
	}

	/**
	 * Opens the in-app external browser screen by class name, passing the URL under "browserUrl".
	 */
	private void startBrowser(String urlToLoad)
	{
		Bundle bundle = new Bundle();
		bundle.putString("browserUrl", urlToLoad);
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
	
	}

/**
 * Reads SubscriptionStatus from the BookShelf row of the current shelf; returns an empty string
 * when no row is found or the query throws.
 */
private String getSubscriptionStatus(String shelfId)
{
	String subscriptionStatus = "";
	try
	{
		Cursor cursor = executeQuery("select " + "SubscriptionStatus" + " from " + "BookShelf" + " where " + "BookShelfId" + "='" + PapyrusConst.BOOK_SHELF_ID + "'");
		if (cursor != null && cursor.moveToFirst())
		{

			subscriptionStatus = cursor.getString(cursor.getColumnIndex("SubscriptionStatus"));
			cursor.close();
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
	return subscriptionStatus;
}

/**
 * Stores the result of the subscription check. arrResult follows the node order requested by
 * VerifyUserSubscriptionAsync: index 1 is Status, 2 StartDate and 3 ExpiryDate. ACTIVE saves
 * status and both dates to preferences, INACTIVE saves status only, and any other value writes
 * status 0 with empty dates to the database without touching preferences.
 */
private void insertOrUpdateDB(String[] arrResult)
{
	Log.v("Subscription_check", "Subscription_check");
	int status = 0;
	String startDate = "", endDate = "";
	ContentValues values;
	if (arrResult[1].equalsIgnoreCase("ACTIVE"))
	{
		Log.v("Subscription_check", "Subscription_check_active");
		status = SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE;
		startDate = arrResult[2];
		endDate = arrResult[3];
		BookStoreActivity.saveSubscriptionStatusPref(status);
		BookStoreActivity.saveSubscriptionExpiryDatePref(endDate);
		BookStoreActivity.saveSubscriptionStartDatePref(startDate);
	}
	else if (arrResult[1].equalsIgnoreCase("INACTIVE"))
	{
		Log.v("Subscription_check", "Subscription_check_inactive");
		status = SubscriptionActivity.SUBSCRIPTION_STATUS_INACTIVE;
		BookStoreActivity.saveSubscriptionStatusPref(status);
	}

	values = new ContentValues();
	values.put("SubscriptionStatus", status);
	values.put("SubscriptionStartDate", startDate);
	values.put("SubscriptionExpiryDate", endDate);
	long count = insert("BookShelf", null, values);
	// A negative insert result is taken as failure, and the same three values are then written
	// with an UPDATE on this shelf's row.
	if (count < 0)
	{
		Log.v("Subscription_check", "Subscription_check_update");
		// Dates come from the server response; quotes are doubled so they stay literal values
		executeDBManagement("Update BookShelf SET SubscriptionStatus= '" + "" + status + "', SubscriptionStartDate ='" + String.valueOf(startDate).replace("'", "''") + "', SubscriptionExpiryDate ='" + String.valueOf(endDate).replace("'", "''") + "' where BookShelfId='" + PapyrusConst.BOOK_SHELF_ID + "'");
	}
}

/**
 * The database value wins; an empty value or "-1" falls back to the saved preference, and only a
 * match with the active status constant returns true.
 */
public boolean isSubscriptionActive()
{
	boolean isActive = false;
	String subscriptionStatus = getSubscriptionStatus(PapyrusConst.BOOK_SHELF_ID);
	if (subscriptionStatus.equals("") || subscriptionStatus.equalsIgnoreCase("-1"))
	{
		subscriptionStatus = BookStoreActivity.getSubscriptionStatusPref() + "";
	}

	if (subscriptionStatus.equalsIgnoreCase(SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE + ""))
	{
		isActive = true;
	}
	else if (subscriptionStatus.equalsIgnoreCase(SubscriptionActivity.SUBSCRIPTION_STATUS_INACTIVE + ""))
	{
		isActive = false;
	}

	return isActive;

}

/**
 * Fills the version, size and date lines. Status 4 or 5 shows two blocks, the installed copy from
 * the books table and the offered version from titleObject; other statuses show the titleObject
 * values only. Ends by dismissing the loader dialog.
 */
private void setBookInfo()
{
	Log.v("process_detail", "process_detail_setBookInfo");
	String bookVersion = titleObject.getBookVersion();
	String bookSize = titleObject.getBookSize();
	String bookDownloadedDateTime = titleObject.getBookDownloadedDate();
	String bookVersionInDB = "";
	String bookSizeInDB = "";
	String bookDownloadedDateTimeInDb = "";

	// If several rows match, the loop leaves the values of the last row.
	Cursor cursor = executeQuery("select BookVersion, DownloadedDateTime, Size from books where BookID = " + titleObject.getTitleID());
	if (cursor != null && cursor.moveToFirst())
	{
		do
		{
			bookVersionInDB = cursor.getString(cursor.getColumnIndex("BookVersion"));
			bookSizeInDB = cursor.getString(cursor.getColumnIndex("Size"));
			bookDownloadedDateTimeInDb = cursor.getString(cursor.getColumnIndex("DownloadedDateTime"));
		}
		while (cursor.moveToNext());
	}
	if (cursor != null)
	{
		cursor.close();
	}

	bookDownloadedDateTime = getBookUpdatedDateTime(bookDownloadedDateTime);
	// A version stored as the text "null" is shown as empty.
	if (bookVersion == null || bookVersion.equals("null"))
	{
		bookVersion = "";
	}
	bookSize = getBookZipFileSize(bookSize);

	tvTitleIdval.setText(titleObject.getTitleID());
	bookDownloadedDateTimeInDb = getBookUpdatedDateTime(bookDownloadedDateTimeInDb);
	bookSizeInDB = getBookZipFileSize(bookSizeInDB);

	if (titleObject.getDownloadStatus() == 4 || titleObject.getDownloadStatus() == 5)
	{
		llBookUpdateInfo.setVisibility(View.VISIBLE);
		tvCurrentVersion.setVisibility(View.VISIBLE);

		tvBookVersion.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_version) + "  " + bookVersionInDB);
		tvBookUpdated.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "      " + bookDownloadedDateTimeInDb);
		tvBookSize.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_size) + "       " + bookSizeInDB);

		tvBookVersionInUpdate.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_version) + "  " + bookVersion);
		tvBookUpdatedInUpdate.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "      " + bookDownloadedDateTime);
		tvBookSizeInUpdate.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_size) + "       " + bookSize);
	}
	else
	{
		llBookUpdateInfo.setVisibility(View.GONE);
		tvCurrentVersion.setVisibility(View.GONE);
		tvBookVersion.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_version) + "  " + bookVersion);
		tvBookUpdated.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_updated) + "      " + bookDownloadedDateTime);
		tvBookSize.setText(TextUtils.getStringFromRes(mContext, R.string.bs_detail_book_size) + "       " + bookSize);
	}
	Log.v("process_detail", "process_detail_loaderdismiss");
	pdLoader.dismiss();

}

/**
 * Returns an empty string for null, "null" or empty input; otherwise reformats the date as
 * displayBookDetails does, including today's date when parsing fails.
 */
@SuppressLint("SimpleDateFormat")
private String getBookUpdatedDateTime(String bookDownloadedDateTime)
{
	Log.v("process_detail", "process_detail_getBookUpdatedDateTime");
	String updatedDateTime = "";
	if ((bookDownloadedDateTime != null) && !bookDownloadedDateTime.equals("null") && !bookDownloadedDateTime.equals(""))
	{
		DateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
		Date parsed = new Date();
		try
		{
			parsed = inputFormat.parse(bookDownloadedDateTime);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		updatedDateTime = outputFormat.format(parsed);
	}
	return updatedDateTime;
}

/**
 * Converts a byte count string to megabytes with at most two decimals: 5242880 gives "5" and
 * 1572864 gives "1.5", each followed by the MB suffix string. Null, "null" or empty input gives an
 * empty string; other non-numeric text throws NumberFormatException.
 */
private String getBookZipFileSize(String ZipFileSize)
{
	Log.v("process_detail", "process_detail_getBookZipFileSize");
	String convertedZipFileSize = "";
	if ((ZipFileSize != null) && !ZipFileSize.equals("null") && !ZipFileSize.equals(""))
	{
		float tempBookSize = Float.parseFloat(ZipFileSize);
		float mb = tempBookSize / (1024 * 1024);
		convertedZipFileSize = new DecimalFormat("##.##").format(mb) + getResources().getString(R.string.bs_detail_mb_text);
	}
	return convertedZipFileSize;
}

/**
 * Reveals the widgets init hid and starts their entry animations; tablets animate the like and
 * comment bar and phones the tab strip, since each exists only in its own layout.
 */
private void animateViews()
{
	Log.v("process_detail", "process_detail_animateViews");
	rlBannerContent.setVisibility(View.VISIBLE);
	llOpenUpdateBtns.setVisibility(View.VISIBLE);
	tvBookTitleDetail.setVisibility(View.VISIBLE);
	tvHeaderBookName.setVisibility(View.VISIBLE);
	tvBookAuthor.setVisibility(View.VISIBLE);
	tvBookPrice.setVisibility(View.VISIBLE);
	tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
	bookView.setVisibility(View.VISIBLE);
	bookView.ivbookicon.setVisibility(View.VISIBLE);
	llInfoDetails.setVisibility(View.VISIBLE);

	wvBookDetails.startAnimation(fadeInAnimation);

	llOpenUpdateBtns.startAnimation(animSetBottom);
	if (isTablet)
	{
		flParentLikeCommentBar.setVisibility(View.VISIBLE);
		flParentLikeCommentBar.startAnimation(animSetLeft);
	}
	else
	{
		llTabs.setVisibility(View.VISIBLE);
		llTabs.startAnimation(scaleFromBottom);
	}
	bookView.startAnimation(animSetRight);
	tvBookTitleDetail.startAnimation(animSetTop);
	tvHeaderBookName.startAnimation(fadeInAnimation);
	llInfoDetails.startAnimation(fadeInAnimation);
	tvBookAuthor.startAnimation(animSetTop);
}

/**
 * The oval, theme-coloured shape that setButtonState uses as the selected background; it must
 * exist before any setButtonState call with isSelected true.
 */
private void initShapeDrawables()
{
	bgSelected = new ShapeDrawable(new OvalShape());
	bgSelected.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
}

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
private void setButtonState(View v, boolean isSelected)
{
	Rect r = new Rect();
	GradientDrawable gd = new GradientDrawable();
	gd.setBounds(r);
	gd.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
	gd.setStroke(3, Color.WHITE);

	Drawable drawable = gd;

	if (isSelected)
	{
		drawable = bgSelected;
	}

	if (android.os.Build.VERSION.SDK_INT <= 15)
	{
		v.setBackgroundDrawable(drawable);
	}
	else
	{
		v.setBackground(drawable);
	}

}

/**
 * Dispatches on the view id set in initListener. The extras name this class as
 * startActivityOnSuccess, used when a like or comment tap must pass through the login screen
 * first.
 */
private View.OnClickListener	onClick	= new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										Bundle extras = new Bundle();
										extras.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
										switch (v.getId())
										{
										case BTN_BOOK_DETAILS:
										{
											if (isInfoClicked)
											{
												isInfoClicked = false;
												llBookInfo.setVisibility(View.GONE);
												titleIdSet.setVisibility(View.GONE);
												wvBookDetails.setVisibility(View.VISIBLE);
												// Returning to the details panel shows the remove
												// button only for a downloaded title, status 2.
												if (titleObject.getDownloadStatus() == 2)
												{
													btnRemoveTitle.setVisibility(View.VISIBLE);
												}
												if (!isTablet)
												{
													Utils.setTypeFace(btnBookDetails, BookDetailActivity.mContext, "fonts/Raleway-SemiBold.otf");
													Utils.setTypeFace(btnBookInfo, BookDetailActivity.mContext, "fonts/Raleway-Regular.otf");
													btnBookDetails.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.highlight), null, null, null);
													btnBookInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
												}
												titleIdSet.setVisibility(View.GONE);
												llBookInfo.clearAnimation();
												wvBookDetails.startAnimation(fadeInAnimation);
											}
											break;
										}
										case BTN_BOOK_INFO:
										{
											// Set on every info tap and never cleared in this
											// class, so cases 2, 4 and 5 of setButtonStatus stop
											// showing the remove button from then on.
											boolIsInfo = true;
											if (!isInfoClicked)
											{
												isInfoClicked = true;
												llBookInfo.setVisibility(View.VISIBLE);
												wvBookDetails.setVisibility(View.GONE);
												btnRemoveTitle.setVisibility(View.GONE);
												titleIdSet.setVisibility(View.VISIBLE);
												if (!isTablet)
												{
													Utils.setTypeFace(btnBookDetails, BookDetailActivity.mContext, "fonts/Raleway-Regular.otf");
													Utils.setTypeFace(btnBookInfo, BookDetailActivity.mContext, "fonts/Raleway-SemiBold.otf");
													btnBookInfo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.highlight), null, null, null);
													btnBookDetails.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
												}
												wvBookDetails.clearAnimation();
												llBookInfo.startAnimation(fadeInAnimation);
												titleIdSet.startAnimation(fadeInAnimation);
											}
											break;
										}
										case BTN_REMOVE_TITLE:
										{
											showALertDialog(mContext);
											break;
										}
										case BTN_UPDATE:
										{
											// After the network check, which shows a toast when
											// offline, only the update button is marked selected;
											// downloadOrUpdateBook acts only if the status is 4.
											if (Utils.checkNetworkAndShowToast(mContext, true))
											{
												setButtonState(btnOpen, false);
												setButtonState(btnDownload, false);
												setButtonState(btnUpdate, true);
												downloadOrUpdateBook(false);
											}
											break;
										}
										case BTN_SAMPLE_DOWNLOAD:
										{
											if (Utils.checkNetworkAndShowToast(mContext, true))
											{

												// Status 1 is skipped, so a tap while a download
												// runs starts nothing.
												if (null != titleObject && titleObject.getDownloadStatus() != 1)
												{
													setButtonState(btnOpen, false);
													setButtonState(btnUpdate, false);
													setButtonState(btnDownload, true);
													Utils.Logd("detail view","detail view : onclick");
												
													String[] arrBookStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
													// A checksum in the stored record takes precedence;
													// otherwise the sample checksum from the last parsed
													// XML becomes the current checksum.
													if(arrBookStatus[1]!=null&&!arrBookStatus[1].equals(""))
													{
														PapyrusConst.CURRENT_BOOK_CHECKSUM = arrBookStatus[1];
													}
													else
													{
														PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
													}
													// Forcing status 0 makes downloadOrUpdateBook take
													// its first-download branch, with the sample flag
													// set.
													titleObject.setDownloadStatus(0);
													SAMPLECLICKED = true;
													downloadOrUpdateBook(true);
												}
											}
											break;
										}
										case BTN_LIKE:
										{
											if (Utils.checkNetworkAndShowToast(mContext, false))
											{
												if (CustomBookShelfUtils.doShowFoceLogin(BookDetailActivity.mContext, EnumForceLogin.MBLURBLIKELOVE))
												{
													CustomBookShelfUtils.showLoginScreen(BookDetailActivity.mContext, extras);
												}
												else
												{
													showMblurbPage("likes");
												}
											}

											break;
										}

										case BTN_COMMENT:
										{
											if (Utils.checkNetworkAndShowToast(mContext, false))
											{
												if (CustomBookShelfUtils.doShowFoceLogin(BookDetailActivity.mContext, EnumForceLogin.MBLURBCOMMENT))
												{
													CustomBookShelfUtils.showLoginScreen(BookDetailActivity.mContext, extras);
												}
												else
												{
													showMblurbPage("comments");
												}
											}

											break;
										}

										case BTN_DOWNLOAD:
										{
											if (Utils.checkNetworkAndShowToast(mContext, true))
											{
												if (null != titleObject && titleObject.getDownloadStatus() != 1)
												{
													// restoreBookStatus runs first so ZipStatus and the
													// status reflect the stored record; when the stored
													// copy is the sample, status is reset to 0 so the
													// full title downloads as new and both sample
													// buttons disappear.
													restoreBookStatus();
													setButtonState(btnOpen, false);
													setButtonState(btnUpdate, false);
													setButtonState(btnDownload, true);
													Utils.Logd("detail view","detail view : onclick");
													// Taken together the three tests reduce to ZipStatus
													// equal to "1".
													if(!ZipStatus.equals("")&&!ZipStatus.equals("-1")&&ZipStatus.equals("1")){
														titleObject.setDownloadStatus(0);
														btnsampledownload.setVisibility(View.GONE);
														opensampledownload.setVisibility(View.GONE);
														}
													String[] arrBookStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
													if(arrBookStatus[1]!=null&&!arrBookStatus[1].equals(""))
													{
														PapyrusConst.CURRENT_BOOK_CHECKSUM = arrBookStatus[1];
													}
													else
													{
														PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
													}
													boolean isSubscriptionActive = isSubscriptionActive();
													// A title bought under a subscription that has
													// lapsed, and not purchased outright, gets the
													// subscription dialog instead of a download.
													if (!isSubscriptionActive && titleObject.getpurchasedUnderSubscription()==1)
													{
														 if((titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED))
														 {
														showSubscriptionALertDialog(mContext);
														 }
														else
														{
														     SAMPLECLICKED = false;
														     downloadOrUpdateBook(false);
														}
													}
													
													else
													{
														
  											                SAMPLECLICKED = false;
  											                downloadOrUpdateBook(false);
  											            	
													}
													

												}
											}
											break;
										}

										case BTN_OPEN:
										{
											// Opening follows the same subscription rule; allowed
											// cases simulate a tap on the cover icon.
											boolean isSubscriptionActive = isSubscriptionActive();
											if (!isSubscriptionActive && titleObject.getpurchasedUnderSubscription()==1)
											{
												if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
												{
													bookView.ivbookicon.performClick();
												}
												else
												{
												showSubscriptionALertDialog(mContext);
												}
											}
											else
											{
											    bookView.ivbookicon.performClick();
											}
											break;
										}
										case BTN_SAMPLE_OPEN:

										{
											
											// For a stored sample the cover icon gets id 1 before
											// its click, and a title in status 4 first asks
											// whether to download the update.
											if(ZipStatus.equalsIgnoreCase("1"))
											{
												bookView.ivbookicon.setId(1);
												if(titleObject.getDownloadStatus() == 4)
												{
													showUpdateSampleALertDialog();
												}
												else
												{
													setButtonState(btnUpdate, false);
													bookView.ivbookicon.performClick();
												}
												
											}else
											{
												setButtonState(btnUpdate, false);
												bookView.ivbookicon.performClick();
											}
											
											break;

										}
										default:
										{
											break;
										}
										}
									}
								};

	@Override
	protected void onPause()
	{
		// Marking the screen inactive and stopping the timer halts progress polling and the
		// guarded UI updates until onResume.
		super.onPause();
		Log.v("process_detail", "process_detail_onPause");
		isActivityActive = false;
		stopProgressTimer();

	}

	@Override
	protected void onResume()
	{
		// Copies this screen's blur bitmap, header images and theme colour back into the shared
		// BookShelfTheme fields, re-reads the stored status and redraws. Details are fetched again
		// when the last recorded activity is the login landing page or register screen, or when a
		// rating flag is set, which is then cleared. Polling restarts last.
		super.onResume();
		Log.v("process_detail", "process_detail_onResume");
		BookShelfTheme.BLURR_BITMAP = blurBitmap;
		BookShelfTheme.CURRENT_HEADER_IMAGE = BookShelfTheme.HEADER_BG_BITMAP;
		BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = BookShelfTheme.HEADER_FG_BITMAP;

		BookShelfTheme.BOOKSHELF_THEME_COLOUR = themeColour;
		resetBtnParams();
		InAppPurchase.getInstance().onResumeInApp();
		restoreBookStatus();
		// Set after restoreBookStatus, whose setButtonStatus(int) call does not check this flag;
		// setButtonStatus() below does.
		isActivityActive = true;
		
		boolean fromrating = Utils.getlastMbratingbarvalue(mContext,"fromRating",false);
		if (bookView != null && titleObject != null)
		{
			bookView.updateUI(false, true);
		}
		setButtonStatus();
		if ((Utils.getDetails(mContext, "lastActivityName", "").equals("net.dravafen.papertrell.sociallayer.LoginLandingPage")||Utils.getDetails(mContext, "lastActivityName", "").equals("net.dravafen.papertrell.sociallayer.BookShelfRegister")||fromrating)&&(bookID != null && !bookID.equals("")))
		{
			Utils.clearlastMbratingbarvalue(mContext,"fromRating");
			Log.v("process_detail", "process_detail_clearlastMbratingbarvalue");
			getTitledetailsasync = new GetTitleDetailsAsynch();
			if (Utils.doExecuteOnExecutor())
			{
				getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				getTitledetailsasync.execute();
			}
		}

		startProgressTimer();
	}
	/**
	 * Re-derives titleObject's status from the stored record: a stored checksum equal to the full
	 * checksum (zip "0") or the sample checksum (zip "1") keeps the stored status, and any
	 * mismatch or missing checksum becomes 4, the update state. Example: zip "0" with a stored
	 * checksum that differs from getBookChecksum gives status 4, then setButtonStatus(4).
	 */
	private void restoreBookStatus() 
	{
		String[] arrZipStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity) mContext, bookID);
		ZipStatus = arrZipStatus[2];
		if(!ZipStatus.equalsIgnoreCase("")&&ZipStatus.equalsIgnoreCase("1"))
		{
			PapyrusConst.CURRENT_BOOK_CHECKSUM = arrZipStatus[1];
			bookView.setZipstatus(Integer.parseInt(ZipStatus));
		} 
		if ((arrZipStatus.length > 0) && titleObject!=null)
		{
			if(!ZipStatus.equalsIgnoreCase("")&&ZipStatus.equalsIgnoreCase("0"))
			{
				if (arrZipStatus[1] != null && titleObject.getBookChecksum()!=null && titleObject.getBookChecksum().equals(arrZipStatus[1]))
				{
					titleObject.setDownloadStatus(Integer.parseInt(arrZipStatus[0]));
				}
				else
				{
					titleObject.setDownloadStatus(4);
				}
			}
			else if(!ZipStatus.equalsIgnoreCase("")&&ZipStatus.equalsIgnoreCase("1"))
			{
				if (arrZipStatus[1] != null && titleObject.getSampleTitleChecksum()!=null && titleObject.getSampleTitleChecksum().equals(arrZipStatus[1]))
				{
					titleObject.setDownloadStatus(Integer.parseInt(arrZipStatus[0]));
				}
				else
				{
					titleObject.setDownloadStatus(4);
				}
		}

		// Buttons are redrawn only when titleObject is set; a zip status other than "0" or "1"
		// leaves the status unchanged before the redraw.
		setButtonStatus(titleObject.getDownloadStatus());
		}	
	}
	@Override
	protected void onDestroy()
	{
		// Drops the blur bitmap reference, unbinds drawables under the root layout, recycles
		// bitmaps held for this context and dismisses the loader dialog.
		super.onDestroy();
       blurBitmap = null;
		BitmapUtils.unbindDrawables(findViewById(R.id.rlparentlayout));
		BitmapUtils.recycleBitmapOnDestroy(mContext);
		if (pdLoader != null)
		{
			pdLoader.dismiss();
		}
	}

	private boolean	boolIsInfo	= false;
	private boolean	samplefileExist	= false;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Only when rotation is allowed are the screen size and minimum height recomputed; on
		// phones each call registers another global layout listener.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION)
		{
			DisplayUtils.setCurrentScreenDimension(mContext);
			setInfoDetailsLayoutHeight();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Passes bookID to DownloadService.setRemovedBooks and cancels the detail task held in
		// getTitledetailsasync.
		super.onBackPressed();
		DownloadService.setRemovedBooks(bookID);
		overridePendingTransition(R.anim.next_activity_in_2,R.anim.current_activity_out_2);
		if (getTitledetailsasync != null)
		{
			getTitledetailsasync.cancel(true);
			getTitledetailsasync = null;
		}
	}

	/**
	 * Loads title details off the UI thread, cache first and then network, publishing progress
	 * codes that onProgressUpdate turns into UI work. doInBackground also replaces titleObject,
	 * writes the database and sets shared checksum fields from the worker thread.
	 */
	private class GetTitleDetailsAsynch extends AsyncTask<Void, Integer, Void>
	{

		private static final int	UPDATE_TYPE_TEXT	= 1;
		private static final int	UPDATE_TYPE_BMP		= 2;
		private static final int      SAMPLE_EXISTS            = 3;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			String titleDetailXMLPath = CustomBookShelfUtils.getBookShelfFileUrl(TITLE_FOLDER_NAME + File.separator + BookDetailActivity.bookID + ".xml");

			boolean ifTitleDetailXMLExists = FileUtils.fileExists(titleDetailXMLPath);
			boolean isBlurBmpDone = false;
			if (ifTitleDetailXMLExists)
			{
				try
				{
					InputStream in = new FileInputStream(new File(titleDetailXMLPath));
					if (in != null)
					{
						try
						{
							parseTitleDetailsXML(Utils.convertStreamToString(in));
						}
						finally
						{
							in.close();
						}
					}
					// Text is published before the blur is computed, so onProgressUpdate can fill
					// the details while the bitmap work runs.
					publishProgress(new Integer[]
					{ UPDATE_TYPE_TEXT });

					getBlurBmp();
					isBlurBmpDone = true;
					publishProgress(new Integer[]
					{ UPDATE_TYPE_BMP });
					// SAMPLE_EXISTS is published only when the parsed sample checksum is
					// non-empty.
					if(sampleTitleChecksum != null && !sampleTitleChecksum.equals("") && !sampleTitleChecksum.equals(null))
				      {
						publishProgress(new Integer[]
								   { SAMPLE_EXISTS });	
				       }
					

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// With no cache file the screen is still filled once from the title object passed
				// in the extras.
				if (titleObject != null)
				{
					publishProgress(new Integer[]
					{ UPDATE_TYPE_TEXT });
				}
			}

			// Whenever the network is up the server copy is fetched on every run, and the UI is
			// updated again from it.
			if (Utils.checkNetworkStatus(mContext))
			{
				InputStream streamTitleDetailsResponse = SocialLayer.getTitleDetails(bookID, MBConst.ACCESS_TOKEN);
				if (streamTitleDetailsResponse != null)
				{
					String titleXMLString = Utils.convertStreamToString(streamTitleDetailsResponse);
					
					try
					{
						parseTitleDetailsXML(titleXMLString);
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					publishProgress(new Integer[]
					{ UPDATE_TYPE_TEXT });

					File titleFolder = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + TITLE_FOLDER_NAME);
					if (!titleFolder.exists())
					{
						new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + TITLE_FOLDER_NAME).mkdirs();
					}

					// The blur is computed at most once per run; a cached file already produced
					// it.
					if (!isBlurBmpDone)
					{
						getBlurBmp();
						publishProgress(new Integer[]
						{ UPDATE_TYPE_BMP });
					}
				
					// The cache is written after the UI update, so the next screen for this title
					// shows this response first.
					FileUtils.writeToSDCard(new ByteArrayInputStream(titleXMLString.getBytes()), titleDetailXMLPath);
				}
			}

			return null;
		}

		/**
		 * Loads the cover image by its checksum, blurs it with radius 8, stores it in the field
		 * and in BookShelfTheme, and saves it as a PNG in a cache folder; blurBitmap keeps its old
		 * value when no checksum is known or the cover cannot be loaded.
		 */
		private void getBlurBmp()
		{
			Bitmap bmpStroke = null;

			if (titleObject != null && titleObject.getImageChecksum() != null) {
				Bundle bundleExtras = Utils.getBundleImageExtra();
				bundleExtras.putString("checkSum", titleObject.getImageChecksum());
				bmpStroke = BitmapUtils.getBitmap(mContext, BookshelfUtil.getTitleImageUrl(titleObject.getTitleImage()), false, bundleExtras);
			}

			if (bmpStroke != null)
			{
				    BookDetailActivity.this.blurBitmap = BlurBitmap.fastblur(bmpStroke, 8, mContext);
				BookShelfTheme.BLURR_BITMAP = blurBitmap;
				
				BitmapUtils.saveImageToSdCard(mContext, blurBitmap, "CoverBlurredBgImage.png", "cachedBlurredImg", Bitmap.CompressFormat.PNG);
			}

		}

		/**
		 * Replaces titleObject with one built from the parsed properties, keeping only the
		 * sample-exists flag of the previous object, then reconciles it with the stored download
		 * record. A missing purchase status defaults to NOT_PURCHASED and a missing subscription
		 * flag to 0; non-numeric values throw NumberFormatException.
		 */
		private void parseTitleDetailsXML(String streamTitleDetailsResponse) throws UnsupportedEncodingException
		{
			DetailsXMLParser detailXMLParser = new DetailsXMLParser();
			titleDetailData = detailXMLParser.getTitleDetails(streamTitleDetailsResponse);
			if (titleDetailData != null)
			{
				HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();
				if (mapDetailsProperties != null)
				{
					String strPurchaseStatus = Utils.getKeyValue(mapDetailsProperties, "TitlePurchaseStatus", "" + PurchaseStates.NOT_PURCHASED.getValue());
					String strpurchasedunderSubscription = Utils.getKeyValue(mapDetailsProperties, "PurchasedUnderSubscription", "" + "0");
				
					String doesSampleExist = "" ;
					if (titleObject != null) {
					  doesSampleExist = titleObject.getIsSampleTitleExist();
					}

					String cdnTitleImage = "";
					if (mapDetailsProperties.containsKey("CdnTitleImage"))
					{
						cdnTitleImage = mapDetailsProperties.get("CdnTitleImage");
					}
					int purchaseStatus = Integer.parseInt(strPurchaseStatus);
					int purchasedunderSubscription = Integer.parseInt(strpurchasedunderSubscription);
					titleObject = new TitleObject(bookID, mapDetailsProperties.get("TitleName"), mapDetailsProperties.get("TitleImage"), mapDetailsProperties.get("TitleSubHeading"),
							mapDetailsProperties.get("ProductIdentifier"), mapDetailsProperties.get("Checksum"), mapDetailsProperties.get("TitleImageChecksum"), null,
							mapDetailsProperties.get("TitlePrice"), purchaseStatus, mapDetailsProperties.get("TitleVersion"), mapDetailsProperties.get("ModifiedDate"),
							mapDetailsProperties.get("ZipfileSize"), doesSampleExist, mapDetailsProperties.get("SampleTitleChecksum"), mapDetailsProperties.get("TitleSubscribedPrice"),purchasedunderSubscription ,cdnTitleImage);
					TitleChecksum = mapDetailsProperties.get("Checksum");
					sampleTitleChecksum = mapDetailsProperties.get("SampleTitleChecksum");

					if (titleObject != null)
					{
						// Index 0 of this record is the stored status and index 1 the stored
						// checksum.
						String[] arrBookStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);
						int downloadStatus = Integer.parseInt(arrBookStatus[0]);
						String checkSum = arrBookStatus[1];
						String checkSumCopy = arrBookStatus[1];
						
						String[] arrZipStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity) mContext, bookID);
						ZipStatus = arrZipStatus[2];
						// A stored sample sets the sample flag; the current checksum is the stored
						// one when present, otherwise the parsed sample checksum for a sample or
						// the full checksum for a title.
						if(!ZipStatus.equalsIgnoreCase("")&&ZipStatus.equalsIgnoreCase("1"))
						{
							SAMPLECLICKED = true;
							if(arrZipStatus[1]!=null&&!arrZipStatus[1].equals(""))
							{
								PapyrusConst.CURRENT_BOOK_CHECKSUM = arrZipStatus[1];
							}
							else
							{
								PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
							}
						}						
						else if(arrZipStatus[1]!=null&&!arrZipStatus[1].equals(""))
						{
							PapyrusConst.CURRENT_BOOK_CHECKSUM = arrZipStatus[1];
						}
						else
						{
							PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
						}
						// A stored checksum that differs from the server's, the sample checksum
						// for zip "1" and the full one otherwise, is handled as an update: status
						// 2 becomes 4 and the row gets the server checksum and status.
						// restoreBookStatus then finds matching checksums and keeps 4.
						if(!checkSum.equals("")&&!checkSum.equalsIgnoreCase(mapDetailsProperties.get("SampleTitleChecksum"))&&ZipStatus.equalsIgnoreCase("1"))
						{
							if (downloadStatus == 2)
							{
								downloadStatus = 4;
								String sampleChecksumValue = mapDetailsProperties.get("SampleTitleChecksum");
								titleObject.setDownloadStatus(downloadStatus);
							}
							// Checksums come from the server response; quotes are doubled so they stay literal values
							String query = "update books set DownloadedChecksum='" + String.valueOf(mapDetailsProperties.get("SampleTitleChecksum")).replace("'", "''") + "',DownloadStatus='" + downloadStatus + "',ZipStatus='"+ZipStatus+
										"' where bookid='" + bookID + "'";

								Utils.Logd("book detail","book detail : update query:"+query);
						
	
							executeDBManagement(query);
						}
						else if (!checkSum.equals("") && !checkSum.equalsIgnoreCase(mapDetailsProperties.get("Checksum"))&&!ZipStatus.equalsIgnoreCase("1"))
						{
							if (downloadStatus == 2)
							{
								downloadStatus = 4;
								String checksumValue = mapDetailsProperties.get("Checksum");
								titleObject.setDownloadStatus(downloadStatus);
								Log.v("Test", "update called");
								}
								String query = "update books set DownloadedChecksum='" + String.valueOf(mapDetailsProperties.get("Checksum")).replace("'", "''") + "',DownloadStatus='" + downloadStatus + 
										"' where bookid='" + bookID + "'";

								Utils.Logd("book detail","book detail : update query:"+query);
								executeDBManagement(query);
						
							
						}
						// The final status is set even when no update was detected, so titleObject
						// always carries the stored status.
						titleObject.setDownloadStatus(downloadStatus);

					}
				}
			}

		}
		

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			Log.v("process_detail", "process_detail_GetTitleDetailsAsynch_onProgressUpdate");
			if (values[0] == UPDATE_TYPE_TEXT)
			{
				if (isActivityActive)
				{
					if (null != titleObject)
					{
						btnDownload.init(titleObject);
					}
					// The download button is re-initialised with the new title object before the
					// screen is redrawn from it.
					displayBookDetails(isLoadingfirst);
					boolean isSubscriptionActive = isSubscriptionActive();
					if (!isSubscriptionActive&& titleObject.getpurchasedUnderSubscription()==1 && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED)
					{
						Log.v("check_visibility", "check_visibility_2222");
						if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
                        {
	
							tvBookPrice.setVisibility(View.INVISIBLE);
							tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                        }
						
					}
					// resetBtnParams clears the selected look that displayBookDetails may have
					// left on the buttons.
					resetBtnParams();

				}
			}
			else if (values[0] == UPDATE_TYPE_BMP)
			{
				if (isActivityActive)
				{
					ivBG.setImageBitmap(blurBitmap);
				}
			}
			 else if (values[0] == SAMPLE_EXISTS)
			 {
				 if (isActivityActive)
					{
						// The sample code only redraws the buttons from the current status.
						setButtonStatus();
						
					}
			 }
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			Log.v("process_detail", "process_detail_GetTitleDetailsAsynch_onPostExecute");
			if ((titleObject != null && bookView != null && mContext != null) && BookView.isBundledBook(titleObject, mContext))
			{
				if (titleObject.getDownloadStatus() != 2 && titleObject.getDownloadStatus() != 4 && Utils.checkNetworkStatus(mContext) && bookView != null)
				{
					if (titleObject.getDownloadStatus() == 0)
					{
						Toast.makeText(mContext, getResources().getString(R.string.bs_detail_setting_up_for_first_time), Toast.LENGTH_LONG).show();
					}

					if (bookView != null && bookView.getAppClickListener() != null)
					{
						if (getZipstatus()==1)
						{
							bookView.setId(1);
						}
						Log.v("process_detail", "process_detail_bokkview_1");
						bookView.getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, true);
					}
				}
			}
			restoreBookStatus();
		}

	}

	/**
	 * Redraws only while the screen is active and a title object exists.
	 */
	public void setButtonStatus()
	{
		Log.v("process_detail", "process_detail_setButtonStatus");
		if ((titleObject != null) && isActivityActive)
		{
			setButtonStatus(titleObject.getDownloadStatus());
		}
	}

	/**
	 * Lets other code push a status change into this screen; the status is stored on bookView's
	 * title object even while paused, and the cover is redrawn on the UI thread only when the
	 * screen is active and titleID matches.
	 */
	public static void updateBookInDetail(final int status, final String titleID)
	{
		Log.v("process_detail", "process_detail_updateBookInDetail");
		if (bookView != null && bookView.getTitleObject() != null)
		{
			bookView.getTitleObject().setDownloadStatus(status);
			if (isActivityActive)
			{
				if (bookView.getTitleObject().getTitleID().equals(titleID))
				{
					if (null != mContext)
					{
						if (null != mContext)
						{
							((Activity) mContext).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									bookView.updateUI(status,false,false);
								}
							});
						}
					}
				}
			}
		}
	}
	/**
	 * Asks the server for the subscription state and stores it through insertOrUpdateDB on the
	 * worker thread; the result reaches the UI only through the database and preferences that
	 * isSubscriptionActive reads.
	 */
	public class VerifyUserSubscriptionAsync extends AsyncTask<Void, Void, String[]>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Void... params)
		{
			InputStream in = null;

			if (Utils.checkNetworkStatus(mContext))
			{
				in = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
			}
			String[] arrResult = null;
			if (in != null)
			{
				// The node order fixes the indexes that insertOrUpdateDB reads: Status at 1,
				// StartDate at 2 and ExpiryDate at 3.
				String[] arrValues =
				{ "StatusCode", "Status", "StartDate", "ExpiryDate", "Message" };
				arrResult = XMLUtils.getDocNodeValue(in, arrValues, false);
				insertOrUpdateDB(arrResult);
			}

			return arrResult;
		}

	}
	/**
	 * Buy starts a purchase through PurchaseHandler only for consumable titles, Subscribe opens
	 * SubscriptionActivity, and Cancel closes; the Context parameter shadows the static field.
	 */
	private void showSubscriptionALertDialog(Context mContext) {
		
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Your subscription has expired. To read, you can renew your subscription or purchase this title.   ");
	
			builder.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (ProductPriceHandler.isBookConsumable(mContext,titleObject.getTitleID(), titleObject.getPrice())) {
					 
						new PurchaseHandler((PapyrusBaseLibraryActivity) mContext, bookView, bookViewListener).purchaseItem(false);
					
					}
					
				}
			});
			builder.setNeutralButton("Subscribe", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				      Intent intent = new Intent(BookDetailActivity.mContext, SubscriptionActivity.class);
										
					  startActivity(intent);
					  dialog.cancel();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	
					dialog.cancel();
					}
			});

			builder.show();
	}
	/**
	 * Asks for confirmation and calls deleteTitle only on the positive button.
	 */
	private void showALertDialog(Context mContext)
	{
		new ShowAlert(mContext, "Are you sure you want to delete this title?", mContext.getResources().getString(R.string.str_btn_Ok), mContext.getResources().getString(R.string.str_caps_cancel), "Delete Title",
				new ShowAlert.ShowAlertListener()
				{
					@Override
					public void onPositiveBtnClicked()
					{
						deleteTitle();
					}

					@Override
					public void onNegativeBtnClicked()
					{

					}

				});
	}

	/**
	 * With the network available, OK marks download selected and requests the sample download;
	 * downloadOrUpdateBook then takes its status 4 branch.
	 */
	private void showUpdateSampleALertDialog()
	{
		new ShowAlert(mContext, "An update is available. Do you want to download?", mContext.getResources().getString(R.string.str_btn_Ok), mContext.getResources().getString(R.string.str_caps_cancel), "Update",
				new ShowAlert.ShowAlertListener()
				{
					@Override
					public void onPositiveBtnClicked()
					{
						if ((Utils.checkNetworkAndShowToast(mContext, true)))
                        {
                        setButtonState(btnDownload, true);
                       
                        downloadOrUpdateBook(true);
                        }
					}

					@Override
					public void onNegativeBtnClicked()
					{
					
					}

				});
	}
	/**
	 * Removes the stored copy: the checksum is chosen by zip status ("1" sample, "0" full title,
	 * otherwise empty) and passed to deleteTitleDirectory, the Books row is deleted, the
	 * extracted-state preference is cleared, and status 0 is set on this screen and on bookView.
	 */
	private void deleteTitle()
	{
		String titleId = bookView.getTitleObject().getTitleID();
		String titleChecksum = "";
		if(!ZipStatus.equals("")&&ZipStatus.equalsIgnoreCase("1"))
		{
			titleChecksum = bookView.getTitleObject().getSampleTitleChecksum();
		}
		else if(ZipStatus.equalsIgnoreCase("0"))
		{
			titleChecksum = bookView.getTitleObject().getBookChecksum();
		}
		Log.v("deleteTitle", "deleteTitle" + titleId);
		deleteTitleDirectory(titleId ,"");
		deleteTitleDirectory(titleId, titleChecksum,getApplicationContext());
		String deleteBookQuery = "delete from Books where BookID='" + titleId + "'";
		((PapyrusBaseLibraryActivity) mContext).executeDBManagement(deleteBookQuery);
		SharedPref.setValueBookShelf(mContext,SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);
		
		setButtonStatus(0);
		titleObject.setDownloadStatus(0);
		updateBookInDetail(0,titleId);
    	 DownloadService.setRemovedBooks(titleId);  
	}


	/**
	 * Hands the download to bookView's click listener with the sample flag and shows the
	 * in-progress layout: status 0 starts a download shown as 1, status 4 an update shown as 5,
	 * and any other status does nothing. titleObject's own status is not changed here.
	 */
	private void downloadOrUpdateBook(Boolean isSample)
	{
		Log.v("process_detail", "process_detail_downloadOrUpdateBook");
			if (titleObject.getDownloadStatus() == 0)
		{
				bookView.getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON,isSample);
				setButtonStatus(1);

		}
				else if (titleObject.getDownloadStatus() == 4)
		{
					bookView.getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON,isSample);
					setButtonStatus(5);
		}

	}

	/**
	 * Static, so it holds no activity reference and reaches the screen only through the static
	 * mContext, bookView and bookID fields.
	 */
	private static class UpdateHandler extends Handler {

		/**
		 * Every message, whatever its content, triggers a progress refresh on the UI thread.
		 */
		public void handleMessage(Message param) {
			((Activity)BookDetailActivity.mContext).runOnUiThread(new Runnable() {

				/**
				 * Copies the stored download progress for bookID into bookView. Does nothing when the view is
				 * gone or no progress is recorded yet.
				 */
				public void run()
				{
					if ((BookDetailActivity.bookView != null)
							&& (NotificationHelper.mapProgress.containsKey(BookDetailActivity.bookID))) {
						BookDetailActivity.bookView.setProgress(NotificationHelper.mapProgress.get(BookDetailActivity.bookID).intValue());
					}
				}
			});
		}
	}
}
