/*
 * Renders one book-cover tile for a shelf or search list: the cover image, title and author,
 * price, badges, a dimming overlay, an action button and a circular download loader. At class
 * load, a static block picks a density bucket and a "heightXwidth" size string. That string sets
 * the layout sizes and is also used to rewrite cover URLs. setBookDetails binds a title, loads its
 * cover through a shared Universal Image Loader and a static memory cache, then pads the image by
 * bitmap height. updateUI turns a numeric download status into visibilities through
 * setVisibilities and the loader helpers. downloadOrBuyBook chooses between installing a bundled
 * book, downloading directly, or verifying the purchase in the background.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.InAppProductIds;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.LoaderView;
import net.dravafen.papertrell.utils.OnTouchScaleAnimator;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class BookView extends RelativeLayout {
	public ImageView ivbookicon;
	/**
	 * Cover height in pixels, taken from the first number of the chosen size string; for example,
	 * "285X190" on an hdpi phone gives 285.
	 */
	public static int BOOK_IMG_HEIGHT;
	/**
	 * Cover width in pixels, taken from the second number of the size string; "285X190" gives 190.
	 */
	public static int BOOK_IMG_WIDTH;
	public ImageView ivbookinnershadow;
	public String[] arrBookStatus;
	private ImageView ivBadge;
	private LinearLayout llhideBook;
	private PTextView tvhidtitle, tvhidauthor;
	private ImageView ivpurchased_title;
	private ImageView ivBadge_sample;
	
	/**
	 * A one-element array holding BOOK_IMG_WIDTH, filled in by initBookViewDimentions.
	 */
	private static int[] BITMAP_TARGET_WIDTH=null;
	
	/**
	 * Static, so every BookView shares it; setVisibilities reads it to show the sample badge
	 * instead of the normal one, and setZipstatus, setBookBadge and downloadOrBuyBook write it.
	 */
	public static boolean isSamplebadge = false;
	
	private static final float multiplyFactor = PapyrusConst.IS_TABLET? 1.2f : 1f;
	/**
	 * 24 dp in pixels, fixed at class load from PapyrusConst.DISPLAY_DENSITY; it widens the
	 * container in setLayoutSize and is included in getIconWidth.
	 */
	private static final int RIGHT_SHADOW_SIZE = (int) (24 * PapyrusConst.DISPLAY_DENSITY);
	/**
	 * 10 dp in pixels; setImagePadding uses it to size and offset the inner and background
	 * shadows.
	 */
	private static final int BOTTOM_SHADOW_SIZE = (int) (10 * PapyrusConst.DISPLAY_DENSITY);
	private static final String TAG = "book view";
	private AppClickListener appClickListener = null;
	private LoaderView loaderView = null;
	private Context mContext;
	private RelativeLayout coverView = null;
	private Drawable bookDefaultImage;
	private ProgressBar progressBookLoader;
	private PTextView tvbooktitle;
	private ImageView ivOverLay;
	private ImageView ivInfo;
	private ImageView ivBGShadow;
	private AlphaAnimation alphaFadeIn = null;
	/**
	 * Chooses the "OPEN / ADDED TO LIBRARY" layout for status 2 in updateUI; in this class only
	 * setOnUnzipComplete writes it, setting it to false.
	 */
	private transient boolean isBookDonwloadedFirstTime = false;
	private ScaleAnimation animShowInfo = null, animHideInfo = null;
	private AlphaAnimation animFadeIn = null, animFadeOut = null, animFadeInOverlay = null, animFadeOutOverlay = null;

	private LinearLayout loaderContent;
	private RelativeLayout infoView = null;
	private Button btnCoverInfo;
	private PTextView tvPrice;
	private PTextView tvBookInfo;
	private PTextView tvAuthorName;
	private BookViewListener bookViewListener;
	private ProgressDialog pdDialog = null;
	private boolean isFromAdapterView = false;
	private boolean isFromSearch = false;
	private TitleObject titleObject;
	/**
	 * Shared by all instances and initialised once, by the first init call that finds it null.
	 */
	private static ImageLoader imageLoaderUniversal;
	private static DisplayImageOptions imageDisplayerOptionsUniversal;
	/**
	 * Static bitmap cache keyed by the final image URI string built in setBookDetails, so a cover
	 * loaded in one tile is reused by any tile showing the same URI.
	 */
	private static MemoryCache memoryCach = new MemoryCache();
	
	/**
	 * Key into mapImageSizes, chosen once from display density and the tablet flag.
	 */
	private static String deviceResolutionKey;
	/**
	 * Maps density keys to "heightXwidth" strings; "-large" keys are used on tablets.
	 */
	private static HashMap<String, String> mapImageSizes;
	/**
	 * Equals BOOK_IMG_HEIGHT; setImagePadding compares each bitmap's height with it to decide
	 * between bottom and top padding.
	 */
	private static int bookViewOrigHeight;

	/**
	 * Hides the action button when the shrink animation ends; because animHideInfo does not fill
	 * after, the button would otherwise snap back to full size.
	 */
	private Animation.AnimationListener animListenerHideInfo = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			btnCoverInfo.setVisibility(View.INVISIBLE);
		}
	};
	/**
	 * When true, a short cover is drawn top-aligned with FIT_START, and setImagePadding skips its
	 * padding and shadow adjustments.
	 */
	private boolean alignImageTop =false;

	/**
	 * Callbacks to the host: onUpdateUI gets each status passed to updateUI, onPriceUpdated fires
	 * when verification changes the price, and onCancelPurchase fires when the buy popup is
	 * dismissed.
	 */
	public interface BookViewListener {
		public void onUpdateUI(int status);
		public void onPriceUpdated();
		public void onCancelPurchase();
	}

	/**
	 * init must run first, because setCoverInfoBtnUI and the animation listeners use views that
	 * init finds.
	 */
	public BookView(Context context, boolean isFromAdapterView) {
		super(context);
		mContext = context;
		this.isFromAdapterView = isFromAdapterView;
		init();
		setCoverInfoBtnUI();
		initAnimation();
	}

	public BookView(Context context, boolean isFromAdapterView,boolean isFromSearch) {
		super(context);
		mContext = context;
		this.isFromAdapterView = isFromAdapterView;
		// Set before init, because init picks the search row layout and the fixed search sizes
		// from this flag.
		this .isFromSearch = isFromSearch; 
		init();
		setCoverInfoBtnUI();
		initAnimation();
	}

	/**
	 * The XML constructor leaves both flags false, so it always inflates the shelf layout.
	 */
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		setCoverInfoBtnUI();
		initAnimation();
	}

	private static String getTitleImageUrl(String imagePath) {
		String resultPath = "";

		if (imagePath != null) {
			String parameterFormat = "?";
			if (imagePath.indexOf(parameterFormat) > 0) {
				parameterFormat = "&";
			}

			String urlParameters = parameterFormat + "newdimension="+ mapImageSizes.get((deviceResolutionKey));
			resultPath = imagePath + urlParameters;
		}

		return resultPath;
	}
	
            /**
             * Same as getTitleImageUrl, but both the tablet and phone branches request the fixed
             * size 240X160.
             */
            private static String getSearchTitleImageUrl(String imagePath) {
            	String resultPath = "";
	
            	if (imagePath != null) {
            		String parameterFormat = "?";
            		if (imagePath.indexOf(parameterFormat) > 0) {
            			parameterFormat = "&";
            		}
            		
            		String urlParameters = "";
            		if(PapyrusConst.IS_TABLET) {
            			urlParameters = parameterFormat + "newdimension="+ "240X160";
            			resultPath = imagePath + urlParameters;
            		} else {
            			urlParameters =  parameterFormat + "newdimension="+ "240X160";
            			resultPath = imagePath + urlParameters;
            		}
            	}
	
            	return resultPath;
            }
	
	private static String getCdnTitleImageUrl(String imagePath) {
		String resultPath = "";

		if (imagePath != null) {
			if (imagePath.contains("_")) {
				String dimensionImgPath = "";
				String[] imgArray = imagePath.split("_");

				if (imgArray[1] != null && !imgArray[1].equalsIgnoreCase("")) {
					if(imgArray[1].contains(".")) {
						String[] dimensionImgArray = imgArray[1].split("\\.");
						dimensionImgPath = "_"+ mapImageSizes.get((deviceResolutionKey))+ "FW" + dimensionImgArray[1];
					}
				}

				resultPath = imgArray[0] + dimensionImgPath;
			} else {
				if (imagePath.contains("//cdn.")) {
					if (imagePath.lastIndexOf(".") != -1) {
						String startImgPath = imagePath.substring(0,imagePath.lastIndexOf("."));
						String lastImgPath = imagePath.substring(imagePath.lastIndexOf("."),imagePath.length());
						String dimensionImgPath = "_" + mapImageSizes.get((deviceResolutionKey)) + "FW";
						resultPath = startImgPath + dimensionImgPath + lastImgPath;
					} else {
						resultPath = imagePath;
					}
				} else {
					resultPath = imagePath;
				}
			}
		}

		return resultPath;
	}
	
            /**
             * The search version of getCdnTitleImageUrl: it always uses 240X160 and splits the
             * second "_" part on "." without first checking that a dot is present.
             */
            private static String getCdnSearchTitleImageUrl(String imagePath) {
            	String resultPath = "";
	
            	if (imagePath != null) {
            		if (imagePath.contains("_")) {
		
            			String dimensionImgPath = "";
            			String[] imgArray = imagePath.split("_");
		
                            if (imgArray[1] != null && !imgArray[1].equalsIgnoreCase("")) {
                            	String[] dimensionImgArray = imgArray[1].split("\\.");
                            	dimensionImgPath = "_" + "240X160"+ "FW" + dimensionImgArray[1];
                            }
	
                            resultPath = imgArray[0] + dimensionImgPath;
            		} else {
            			resultPath = imagePath;
            		}
            	}
	
            	return resultPath;
            }
	
	
	

	static {
		initBookViewDimentions();
		isSamplebadge = false;
	}

	/**
	 * Density thresholds: up to 1 is ldpi, below 1.5 is mdpi, below 2 is hdpi, below 3 is xhdpi,
	 * and anything higher is xxhdpi; tablets use the "-large" variant. For example, a phone at
	 * density 2.0 gets "xhdpi", which maps to "390X260", so the height is 390 and the width 260.
	 */
	private static void initBookViewDimentions() {
		mapImageSizes = new HashMap<String, String>();
		mapImageSizes.put("ldpi", "150X100");
		mapImageSizes.put("mdpi", "195X130");
		mapImageSizes.put("hdpi", "285X190");
		mapImageSizes.put("xhdpi", "390X260");
		mapImageSizes.put("xxhdpi", "480X320");

		mapImageSizes.put("ldpi-large", "195X130");
		mapImageSizes.put("mdpi-large", "240X160");
		mapImageSizes.put("hdpi-large", "390X260");
		mapImageSizes.put("xhdpi-large", "480X320");
		mapImageSizes.put("xxhdpi-large", "540X360");

		if (PapyrusConst.IS_TABLET) {
			if (PapyrusConst.DISPLAY_DENSITY <= 1f) {
				deviceResolutionKey = "ldpi-large";
			} else if (PapyrusConst.DISPLAY_DENSITY < 1.5) {
				deviceResolutionKey = "mdpi-large";
			} else if (PapyrusConst.DISPLAY_DENSITY < 2) {
				deviceResolutionKey = "hdpi-large";
			} else if (PapyrusConst.DISPLAY_DENSITY < 3) {
				deviceResolutionKey = "xhdpi-large";
			} else {
				deviceResolutionKey = "xxhdpi-large";
			}
		} else {
			if (PapyrusConst.DISPLAY_DENSITY <= 1f) {
				deviceResolutionKey = "ldpi";
			} else if (PapyrusConst.DISPLAY_DENSITY < 1.5) {
				deviceResolutionKey = "mdpi";
			} else if (PapyrusConst.DISPLAY_DENSITY < 2) {
				deviceResolutionKey = "hdpi";
			} else if (PapyrusConst.DISPLAY_DENSITY < 3) {
				deviceResolutionKey = "xhdpi";
			} else {
				deviceResolutionKey = "xxhdpi";
			}
		}
		
		// Publishes the bucket name without the tablet suffix, so "xhdpi-large" becomes "xhdpi".
		PapyrusConst.DEVICE_DISPLAY_TYPE = deviceResolutionKey.replace("-large", "");

		String[] arrSizes = mapImageSizes.get((deviceResolutionKey)).split("X");
		BOOK_IMG_HEIGHT = Integer.parseInt(arrSizes[0]);
		BOOK_IMG_WIDTH =  Integer.parseInt(arrSizes[1]);
		
		BITMAP_TARGET_WIDTH= new int[] { BOOK_IMG_WIDTH } ;
		
		bookViewOrigHeight = BOOK_IMG_HEIGHT;
	}

	public AppClickListener getAppClickListener() {
		return appClickListener;
	}

	/**
	 * Inflates the row layout into this view, finds the child views, sets fonts and click
	 * listeners, creates the shared image loader on first use, and finally applies the layout
	 * sizes.
	 */
	private void init() {

		Utils.Logd(TAG, TAG + " BOOK_IMG_HEIGHT:" + BOOK_IMG_HEIGHT);
		LayoutInflater inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (isFromSearch){
			inflator.inflate(R.layout.search_list_row_item, this);
		} else{
			inflator.inflate(R.layout.book_item_view, this);
		}
		ivpurchased_title = (ImageView)findViewById(R.id.ivpurchased_title);
		progressBookLoader = (ProgressBar) findViewById(R.id.bookImgLoader);
		
		bookDefaultImage = getResources().getDrawable(R.drawable.no_image);
		ivbookicon = (ImageView) findViewById(R.id.ivbookicon);
		ivbookinnershadow = (ImageView) findViewById(R.id.ivbookinnershadow);
		loaderContent = (LinearLayout) findViewById(R.id.loaderContent);
		ivOverLay = (ImageView) findViewById(R.id.ivOverLay);
		ivBadge = (ImageView) findViewById(R.id.ivBadge);
		ivBadge_sample = (ImageView) findViewById(R.id.ivBadge_sample);
		ivInfo = (ImageView) findViewById(R.id.ivInfo);
		ivBGShadow = (ImageView) findViewById(R.id.ivBGShadow);

		tvbooktitle = (PTextView) findViewById(R.id.tvbooktitle);

		tvhidtitle = (PTextView) findViewById(R.id.tvhidtitle);
		tvhidauthor = (PTextView) findViewById(R.id.tvhidauthor);

		tvAuthorName = (PTextView) findViewById(R.id.tvAuthorName);
		tvPrice = (PTextView) findViewById(R.id.tvPrice);
		tvBookInfo = (PTextView) findViewById(R.id.tvBookInfo);

		coverView = (RelativeLayout) findViewById(R.id.coverView);
		btnCoverInfo = (Button) findViewById(R.id.btnCoverInfo);
		llhideBook = (LinearLayout) findViewById(R.id.llhideBook);

		tvbooktitle.setTypeFace(7);
		tvAuthorName.setTypeFace(7);
		tvPrice.setTypeFace(5);
		tvBookInfo.setTypeFace(6);

		infoView = (RelativeLayout) findViewById(R.id.infoView);

		// The status text acts as a cancel button, and tapping the overlay starts a download or
		// purchase.
		tvBookInfo.setOnClickListener(onCancelBuyClickListener);
		ivOverLay.setOnClickListener(onDownloadOrBuyClickListener);
		tvPrice.setVisibility(View.GONE);

		// Setting image loader
		if (imageLoaderUniversal == null) {
			imageLoaderUniversal = ImageLoader.getInstance();
			imageLoaderUniversal.init(ImageLoaderConfiguration.createDefault(mContext));

			imageDisplayerOptionsUniversal = new DisplayImageOptions.Builder().cacheOnDisc().build();
		}
		setLayoutSize();
	}

	

	/**
	 * Gives the action button an oval background in the shelf theme colour; API 15 and below lack
	 * setBackground, so the older setBackgroundDrawable call is used there.
	 */
	@SuppressLint("NewApi")
	private void setCoverInfoBtnUI() {
		ShapeDrawable bgSelected = new ShapeDrawable(new OvalShape());
		bgSelected.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		if (Build.VERSION.SDK_INT <= 15) {
			btnCoverInfo.setBackgroundDrawable(bgSelected);
		} else {
			btnCoverInfo.setBackground(bgSelected);
		}
	}

	/**
	 * On the shelf, the container is the cover width plus the right shadow, and the cover and icon
	 * are BOOK_IMG_HEIGHT tall. Search rows instead use fixed raw pixel squares: 250 on tablets
	 * and 200 on phones, not scaled by density.
	 */
	private void setLayoutSize() {

		if (!isFromSearch){
			RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
					BOOK_IMG_WIDTH + RIGHT_SHADOW_SIZE, LayoutParams.MATCH_PARENT);
			findViewById(R.id.rlContainer).setLayoutParams(containerParams);
	
			RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, BOOK_IMG_HEIGHT);
			coverView.setLayoutParams(coverParams);
	
			RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, BOOK_IMG_HEIGHT);
			ivbookicon.setLayoutParams(iconParam);
		}else{
			
			int img_height, img_width;
			
			if (PapyrusConst.IS_TABLET){
				img_height = 250; img_width = 250;
			}else{
				img_height = 200; img_width = 200;
			}
			
				RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
						img_width, img_height);
				findViewById(R.id.rlContainer).setLayoutParams(containerParams);
		
				RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(
						img_width, img_height);
				coverView.setLayoutParams(coverParams);
		
				RelativeLayout.LayoutParams iconParam = new RelativeLayout.LayoutParams(img_width, img_height);
				ivbookicon.setLayoutParams(iconParam);
			}
		}

	/**
	 * Fits a loaded bitmap into the fixed cover area. A bitmap at least as tall as the reference
	 * gets bottom padding equal to the excess, and its shadows are sized to the full cover. A
	 * shorter one is pushed to the bottom: with BOOK_IMG_HEIGHT 285 and a 250 px bitmap,
	 * paddingTop is 35, the inner shadow becomes 250 tall, and the background shadow's top margin
	 * becomes 10 dp plus 35. Only the inner shadow's params are re-set with setLayoutParams; the
	 * other params objects are edited in place.
	 */
	private void setImagePadding(int imgHeight) {
		RelativeLayout.LayoutParams innerShadowParams = (RelativeLayout.LayoutParams) ivbookinnershadow
				.getLayoutParams();
		RelativeLayout.LayoutParams bgShadowParams = (RelativeLayout.LayoutParams) ivBGShadow
				.getLayoutParams();
		RelativeLayout.LayoutParams ivOverLayParams = (RelativeLayout.LayoutParams) ivOverLay
				.getLayoutParams();

		if (imgHeight >= bookViewOrigHeight) {
			int paddingBottom = imgHeight - BOOK_IMG_HEIGHT;
			ivbookicon.setPadding(0, 0, 0, paddingBottom);
			ivBadge.setPadding(0, 0, 0, 0);
			innerShadowParams.height = BOOK_IMG_HEIGHT + BOTTOM_SHADOW_SIZE;
			innerShadowParams.bottomMargin = 0;
			ivOverLayParams.bottomMargin = 0;

			ivBGShadow.getLayoutParams().height = BOOK_IMG_HEIGHT
					+ BOTTOM_SHADOW_SIZE;
			bgShadowParams.topMargin = 0;
			bgShadowParams.height = (int) ((BOOK_IMG_HEIGHT + BOTTOM_SHADOW_SIZE) + 5
					* PapyrusConst.DISPLAY_DENSITY);

		} else if (imgHeight < bookViewOrigHeight) {
			// Top alignment returns before any padding or shadow changes, so earlier padding
			// values stay as they were.
			if (alignImageTop){
				ivbookicon.setScaleType(ImageView.ScaleType.FIT_START);
				return;
			}
			
			int paddingTop = BOOK_IMG_HEIGHT - imgHeight;
			ivbookicon.setPadding(0, paddingTop, 0, 0);
			RelativeLayout.LayoutParams coverParam = (RelativeLayout.LayoutParams) coverView
					.getLayoutParams();
			// Search rows leave badge padding alone; on the shelf the badges move down with the
			// image so they stay on the cover.
			if (!isFromSearch){
				ivBadge.setPadding(0, paddingTop, 0, 0);
				ivBadge_sample.setPadding(0, paddingTop, 0, 0);
			}

			innerShadowParams.height = BOOK_IMG_HEIGHT - paddingTop;
			innerShadowParams.bottomMargin = 0;
			ivOverLayParams.bottomMargin = 0;
			coverParam.height = BOOK_IMG_HEIGHT;
			bgShadowParams.topMargin = BOTTOM_SHADOW_SIZE + paddingTop;
			bgShadowParams.height = (int) ((BOTTOM_SHADOW_SIZE + imgHeight) - (5 * PapyrusConst.DISPLAY_DENSITY));

		}

		ivbookinnershadow.setLayoutParams(innerShadowParams);

	}

	/**
	 * Prepares a reused view for a new title by setting the scale type, height and padding back to
	 * the full-cover defaults. setImageBitmap ignores the null bitmap, so the previous image stays
	 * until the loader replaces it.
	 */
	private void resetBookIcon() {
		setImageBitmap(null);
		ivbookicon.getLayoutParams().height = BOOK_IMG_HEIGHT;
		setImagePadding(BOOK_IMG_HEIGHT);
	}

	/**
	 * Shows the bundled placeholder drawable stretched over the full cover height.
	 */
	private void setNoImage() {
		ivbookicon.setScaleType(ImageView.ScaleType.FIT_XY);
		
		ivbookicon.getLayoutParams().height = BOOK_IMG_HEIGHT;
		
		ivbookicon.setImageDrawable(bookDefaultImage);
		setImagePadding(BOOK_IMG_HEIGHT);
	}

	/**
	 * The scale animations use pivot type 1 (Animation.RELATIVE_TO_SELF) at 0.5, so they grow and
	 * shrink from the centre. The show animation scales width from 0 to 1 and height from 0.07 to
	 * 1 over 500 ms.
	 */
	private void initAnimation() {

		alphaFadeIn = GetAnimation.getAlphaAnimation(0, 1, 200);
		animShowInfo = new ScaleAnimation(0f, 1f, 0.07f, 1f, 1,0.5f, 1, 0.5f);
		animShowInfo.setFillAfter(false);
		animShowInfo.setDuration(500);

		animHideInfo = new ScaleAnimation(1f, 0f, 1f, 0f, 1, 0.5f, 1, 0.5f);
		animHideInfo.setFillAfter(false);
		animHideInfo.setDuration(500);
		animHideInfo.setAnimationListener(animListenerHideInfo);

		animFadeIn = GetAnimation.getAlphaAnimation(0, 1, 500);
		animFadeOut = GetAnimation.getAlphaAnimation(1, 0, 500);
		animFadeInOverlay = GetAnimation.getAlphaAnimation(0, 1, 500);
		animFadeOutOverlay = GetAnimation.getAlphaAnimation(1, 0, 500);

		// The overlay's real visibility changes only when its fade ends, so the view state matches
		// the final alpha.
		animFadeInOverlay.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivOverLay.setVisibility(View.VISIBLE);
			}
		});

		animFadeOutOverlay.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivOverLay.setVisibility(View.INVISIBLE);
			}
		});

		// Only the plain fades keep their end state; the overlay fades rely on the visibility
		// listeners above.
		animFadeIn.setFillAfter(true);
		animFadeOut.setFillAfter(true);

	}

	/**
	 * Reads the stored status array, where index 2 is the zip status and index 0 the download
	 * status. Zip status 1 with download status 2 starts a sample download through
	 * downloadOrBuyBook(true); every other combination is passed to the app click listener as a
	 * button click.
	 */
	private View.OnClickListener onDownloadOrBuyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			arrBookStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus(
					(PapyrusBaseLibraryActivity) mContext,
					titleObject.getTitleID());

			int Zipstatus = Integer.parseInt(arrBookStatus[2]);
			int downloadstatus = Integer
					.parseInt(arrBookStatus[0]);

			if (Zipstatus == 1 && downloadstatus == 2) {
				downloadOrBuyBook(true);
			} else {
				getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, false);
			}
		}
	};

	/**
	 * Detaches the listeners so this view no longer calls back into them, then unbinds its
	 * drawables.
	 */
	public void onDestroy() {
		appClickListener = null;
		ivbookicon.setOnClickListener(null);
		setBookViewListener(null);
		BitmapUtils.unbindDrawables(BookView.this);
	}

	public void setBookDetails(TitleObject titleObject, boolean isFromLibrary) {
		setBookDetails(titleObject, isFromLibrary, true);
	}

	/**
	 * Binds a title to this possibly reused view. It resets the icon, fills in text and price,
	 * attaches the click listeners, builds the size-specific image URL, and then shows the cover
	 * either from the memory cache or through an async load.
	 */
	public void setBookDetails(TitleObject titleObject, boolean isFromLibrary,
			boolean isClickable) {
		resetBookIcon();
		setTitleObject(titleObject);
		setBookTitle(titleObject.getTitleName());
		
		// The price appears only when both the price section and in-app purchase are enabled;
		// setPrice reads titleObject, which was stored just above.
		if (BookShelfTheme.PRICE_SECTION_VISIBILITY && BookShelfTheme.ENABLE_INAPPPURCHASE)
		{
			tvPrice.setVisibility(View.VISIBLE);
			setPrice(titleObject.getPrice());
		}
		else
			tvPrice.setVisibility(View.GONE);
		
		// The purchased marker is used only in search rows, and only for paid titles in the
		// PURCHASED state.
		if (isFromSearch){
			if ((titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) && (!titleObject.isFreeTitle()))
				{
				ivpurchased_title.setVisibility(View.VISIBLE);
				}else{
					ivpurchased_title.setVisibility(View.GONE);
				}
		}
		

		
		
		if (titleObject.getTitleAuthorName() != null) {
			setAuthorName(titleObject.getTitleAuthorName());
		}

		// onDetailClickListener reads this tag back as the book ID.
		infoView.setTag(titleObject.getTitleID());
		infoView.setOnClickListener(onDetailClickListener);
		infoView.setOnTouchListener(new OnTouchScaleAnimator());

		// A new AppClickListener is built on every bind, so the icon and the overlay handler
		// always act on the current title.
		if (isClickable) {
			appClickListener = new AppClickListener(mContext,
					titleObject, AppClickListener.BTN_TYPE_CONTAINER, isFromLibrary);
			appClickListener.initViews(this, null);

			arrBookStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus(
					(PapyrusBaseLibraryActivity) mContext,
					titleObject.getTitleID());

			if ((arrBookStatus.length > 0) && (!arrBookStatus[2].equals(""))) {
				int Zipstatus = Integer
						.parseInt(arrBookStatus[2]);
				int downloadstatus = Integer
						.parseInt(arrBookStatus[0]);

				// Zip status 1 with download status 2, the same pair the overlay handler treats as
				// a sample download, changes the icon's view id to 1.
				if (Zipstatus == 1 && downloadstatus == 2) {
					ivbookicon.setId(1);
				}
			}

			ivbookicon.setOnClickListener(appClickListener);
		}
		String imagePath = titleObject.getTitleImage();
		String cdnImagePath = titleObject.getCdnTitleImage();

		// Search rows request the fixed 240X160 size; shelf tiles request the device size.
		if(isFromSearch){
			imagePath = getSearchTitleImageUrl(imagePath);
			if(cdnImagePath != null && !cdnImagePath.equalsIgnoreCase("")) {
                            cdnImagePath = getCdnSearchTitleImageUrl(cdnImagePath);
			}
			}else{
				imagePath = getTitleImageUrl(imagePath);
				if(cdnImagePath != null && !cdnImagePath.equalsIgnoreCase("")) {
		        	   cdnImagePath = getCdnTitleImageUrl(cdnImagePath);
		           }
			}
		
		Utils.Logd(TAG, TAG + " img url:" + imagePath);
		ivbookicon.setTag(titleObject.getImageChecksum());
		// When a local copy matching the checksum exists, a file URI is loaded. Otherwise the
		// checksum is appended to the remote URL, so a new checksum produces a new loader URI and
		// a new memory-cache key.
		if(net.dravafen.papertrell.baselibrary.ImageLoader.isImageCached(imagePath ,titleObject.getImageChecksum()))
		{
			imagePath = "file:/"+net.dravafen.papertrell.baselibrary.ImageLoader.getCachedUrlIfExists(imagePath, titleObject.getImageChecksum());
		}else{
			imagePath = imagePath +titleObject.getImageChecksum();
		}
		
		// A miss starts an async load whose callbacks update this view; a hit sets the bitmap at
		// once.
		if (memoryCach.get(imagePath) == null) {
			imageLoaderUniversal.displayImage(imagePath,
					ivbookicon, imageDisplayerOptionsUniversal,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The random placeholder colour is chosen only when the placeholder is
							// not already showing, so repeated loads keep one colour.
							ivbookicon.setImageDrawable(null);
							if (llhideBook.getVisibility() != View.VISIBLE) {
								llhideBook.setVisibility(View.VISIBLE);
								int color = Color.parseColor(PapyrusConst.MBLURB_DEFAULT_COLORS[new Random().nextInt(PapyrusConst.MBLURB_DEFAULT_COLORS.length)]);
								ivbookicon.setBackgroundColor(color);
							}
							ivbookinnershadow.setVisibility(View.GONE);
							progressBookLoader.setVisibility(View.GONE);

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							progressBookLoader.setVisibility(View.GONE);
							ivbookinnershadow.setVisibility(View.GONE);
							llhideBook.setVisibility(View.VISIBLE);
						}

						// Memory-caches the bitmap under the URI the loader reports, which is the
						// string passed to displayImage, so the next bind of the same URI skips
						// the loader.
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							
							
							progressBookLoader.setVisibility(View.GONE);
							if (loadedImage != null) {
								
								String ImagePathcheck = "";
								
								if (isFromSearch)
									ImagePathcheck = getSearchTitleImageUrl(getTitleObject().getTitleImage())+getTitleObject().getImageChecksum(); 
								else 
									ImagePathcheck = getTitleImageUrl(getTitleObject().getTitleImage())+getTitleObject().getImageChecksum(); 

								if (isFromAdapterView && imageUri.equalsIgnoreCase(ImagePathcheck)) {
									setImageBitmap(loadedImage);
									// Search rows keep their fixed size, so padding is adjusted
									// only for shelf tiles.
									if (!isFromSearch)
										setImagePadding(loadedImage.getHeight());
								} else {
									setImageBitmap(loadedImage);
									if (!isFromSearch)
										setImagePadding(loadedImage.getHeight());
								}
								if (imageUri != null) {
									imageUri.toLowerCase().startsWith("http");
								}

								ivbookinnershadow.setVisibility(View.GONE);
								memoryCach.put(imageUri, loadedImage);

								llhideBook.setVisibility(View.GONE);
								ivbookicon.setBackgroundColor(Color.TRANSPARENT);
							}
						}

						// A cancelled load leaves the title and author placeholder visible on a
						// transparent background.
						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							llhideBook.setVisibility(View.VISIBLE);
							ivbookicon.setBackgroundColor(Color.TRANSPARENT);
						}
					});
		} else {
			progressBookLoader.setVisibility(View.GONE);
			Utils.Logd(TAG, TAG + " getting from cache");
			setImageBitmap(memoryCach.get(imagePath));
			if (!isFromSearch)
				setImagePadding(memoryCach.get(imagePath).getHeight());
			llhideBook.setVisibility(View.GONE);
			ivbookicon.setBackgroundColor(Color.TRANSPARENT);
		}

	}
	/**
	 * Writes the static sample flag, so it changes the badge choice for every BookView: zip status
	 * 1 sets it, and any other value clears it.
	 */
	public void setZipstatus(int zipstatus){
		if(zipstatus==1){
			isSamplebadge = true;
		}else{
			isSamplebadge = false;
		}
		
	}

	/**
	 * Use this method to hide shadows eg: for book shelf main layout
	 */
	public void hideShadows() {
		ivBGShadow.setVisibility(View.INVISIBLE);
		ivbookinnershadow.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) ivbookicon
				.getLayoutParams();
		// Moves the cover 2 dp from the left edge once the shadows are hidden.
		iconParams.leftMargin = (int)(2 * PapyrusConst.DISPLAY_DENSITY);
	}

	/**
	 * Must be called before setBookDetails to take effect, because setImageBitmap and
	 * setImagePadding read it while the image loads.
	 */
	public void setAlignImageToTop(boolean alignTop){
		this.alignImageTop = alignTop; 
	}
	
	
	public void setBookViewListener(BookViewListener listener) {
		this.bookViewListener = listener;
	}

	public void hideInfo() {
		infoView.setVisibility(View.GONE);
		infoView.clearAnimation();
	}

	private void setIconParam() {

	}

	/**
	 * The cover image height, without shadows.
	 */
	public static int getIconHeight() {
		return BOOK_IMG_HEIGHT;
	}

	/**
	 * Includes the right shadow, matching the container width set in setLayoutSize.
	 */
	public static int getIconWidth() {
		return BOOK_IMG_WIDTH + RIGHT_SHADOW_SIZE;
	}

	public ImageView getIvbookicon() {
		return ivbookicon;
	}

	/**
	 * Cancelling redraws the tile as status 0 with library visuals, without the first-time path.
	 */
	private View.OnClickListener onCancelBuyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			updateUI(0, true, false);
		}
	};

	/**
	 * Opens the detail screen with the ID tagged on the info view in setBookDetails.
	 */
	private View.OnClickListener onDetailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			String bookID =(String) view.getTag();

			CustomBookShelfUtils.startDetailViewActivity(mContext,bookID,titleObject);
		}
	};

	/**
	 * Also sets the placeholder title that shows while a cover is missing or loading.
	 */
	public void setBookTitle(String bookTitle) {

		tvbooktitle.setText(bookTitle);
		tvhidtitle.setText(bookTitle);
	}

	/**
	 * A null or empty author hides both author views; the text is still assigned afterwards.
	 */
	public void setAuthorName(String authorName) {
		if (authorName == null || authorName.equals("")) {
			tvAuthorName.setVisibility(View.GONE);
			tvhidauthor.setVisibility(View.GONE);
		}
		tvAuthorName.setText(authorName);
		tvhidauthor.setText(authorName);
	}

	/**
	 * Free titles show "FREE" when in-app purchase is on. Otherwise the store price for the title
	 * ID is tried first. If that is null or the text "null", the price is mapped to a SKU and that
	 * SKU's price is looked up. If both lookups come back empty, the raw price argument is shown.
	 * titleObject must already be set.
	 */
	public void setPrice(String price) {
		
		if (titleObject.isFreeTitle() && BookShelfTheme.ENABLE_INAPPPURCHASE)
			tvPrice.setText("FREE");
		else
		{
                        String productPrice =  ProductPriceHandler.getBookIDFromPlaystoreResponse(mContext, titleObject.getTitleID());
                        Log.v("PRICE", "Book productPrice  --> "+productPrice);
			if (productPrice == null || productPrice.equals("null")){
				String key = InAppProductIds.getSkuByPrice(mContext, titleObject.getPrice());
	                        Log.v("PRICE", "Book ID  --> "+key);
				productPrice =  ProductPriceHandler.getInAppproductPrice(mContext, key, titleObject.getTitleID());
				 Log.v("PRICE", "Consumable Book productPrice  --> "+productPrice);
			}
			
			Log.v("PRICE", "Product Price --> "+productPrice);
			if (productPrice != null && !productPrice.equals(""))
			{
                                Log.v("PRICE", "text view set with --"+productPrice);
				tvPrice.setText(productPrice);
			}
			else
				tvPrice.setText(price);
		}
	}

	public void hidePriceLabel() {
		tvPrice.setVisibility(View.GONE);
	}

	public TitleObject getTitleObject() {
		return titleObject;
	}

	public void setTitleObject(TitleObject titleObject) {
		this.titleObject = titleObject;
	}

	
	
	/**
	 * Sets the sample flag when the zip status is "1" and the download status is 2 or 4. Zip
	 * status "1" with any other download status leaves the flag as it was; any other zip status
	 * clears it.
	 */
	private void setBookBadge(String BookId) {
		arrBookStatus = CustomBookShelfUtils.getDownloadedBooksZipStatus(
				(PapyrusBaseLibraryActivity) mContext, BookId);

		String ZipStatus = arrBookStatus[2];

		if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1")) {
			int downloadStatus = Integer.parseInt(arrBookStatus[0]);
			if ((downloadStatus == 2) || (downloadStatus == 4)) {
				isSamplebadge = true;
			}
		} else {
			isSamplebadge = false;
		}
	}

	


	/**
	 * Shows the overlay and the non-clickable "WAITING" label with the button hidden, and removes
	 * a visible loader so the two do not overlap.
	 */
	public void showWaitingScreen(){
		setVisibilities(View.INVISIBLE, View.VISIBLE,
				View.INVISIBLE, View.VISIBLE, true, false);
		tvBookInfo.setClickable(false);
		tvBookInfo.setBackgroundResource(R.drawable.cancel_buy);
		tvBookInfo.setText("WAITING");
		ivOverLay.setClickable(true);
		
		if (loaderView != null && loaderView.getVisibility() == View.VISIBLE)
			removeLoaderView();
		
		
	}
	
	/**
	 * Notifies the listener, clears the clickable states, and then draws the tile for the given
	 * status. A pending download in DownloadService overrides the status and shows the waiting
	 * screen. Status 0 shows BUY or DOWNLOAD; statuses 1 and 5 show the "DOWNLOADING.." loader;
	 * status 2 shows the badge; status 3 shows "INSTALLING.."; status 4 shows the badge with the
	 * update icon in the library. Any other value changes only the clickable states.
	 */
	public void updateUI(int downloadStatus, boolean isFromLibrary,
			boolean initFirstTime) {
		if (bookViewListener != null) {
			Utils.Logd(TAG, TAG + " updating ui with status:"
					+ downloadStatus);
			bookViewListener.onUpdateUI(downloadStatus);
		}

		tvBookInfo.setClickable(false);
		ivOverLay.setClickable(false);
		tvBookInfo.setBackgroundResource(R.drawable.transparent);
		if(DownloadService.isPending(titleObject.getTitleID())){
			showWaitingScreen();
		}else{		
			switch (downloadStatus) {
			case 0:
	
				if (titleObject.isFreeTitle()) {
					btnCoverInfo.setText("DOWNLOAD");
				} else {
					btnCoverInfo.setText("BUY");
				}
				// The two calls differ only in the isFromLibrary flag passed to setVisibilities.
				if (isFromLibrary){
					setVisibilities(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, initFirstTime, isFromLibrary);
				}
				
				else{
					setVisibilities(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, initFirstTime, false);
				}
				
	
				if (loaderView != null && loaderView.getVisibility() == View.VISIBLE) {
					removeLoaderView();
				}
	
				break;
			case 1:
				setVisibilities(View.INVISIBLE, View.VISIBLE,
						View.INVISIBLE, View.VISIBLE, initFirstTime, false);
				Utils.Logd(TAG, TAG
						+ " showing cancel download status for book :"
						+ titleObject.getTitleName());
				tvBookInfo.setVisibility(VISIBLE);
				tvBookInfo.setText("DOWNLOADING..");
				// The loader animates in only on later updates, not on the first draw of the tile.
				addLoaderView(!initFirstTime ? true : false);
				break;
			case 5:
				setBookBadge(titleObject.getTitleID());
				setVisibilities(View.INVISIBLE, View.VISIBLE,
						View.INVISIBLE, View.VISIBLE, initFirstTime, false);
				Utils.Logd(TAG, TAG
						+ " showing cancel download status for book :"
						+ titleObject.getTitleName());
				tvBookInfo.setVisibility(VISIBLE);
				tvBookInfo.setText("DOWNLOADING..");
				addLoaderView(!initFirstTime ? true : false);
				break;
			case 2:
	
				setBookBadge(titleObject.getTitleID());
	
				Utils.Logd(TAG, TAG
						+ " showing read status for book :"
						+ titleObject.getTitleName());
	
				if (loaderView != null && loaderView.getVisibility() == View.VISIBLE) {
					removeLoaderView();
				}
	
				if (isFromLibrary){
					ivInfo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_info_bottom));
				}
	
				// Only when this flag is true does a finished download show "OPEN" and "ADDED TO
				// LIBRARY"; otherwise just the badge is shown.
				if (isBookDonwloadedFirstTime){
					setVisibilities(View.VISIBLE, View.VISIBLE, View.VISIBLE,
							View.VISIBLE, initFirstTime, false);
					btnCoverInfo.setText("OPEN");
					tvBookInfo.setText("ADDED TO LIBRARY");
				}else{
					setVisibilities(View.VISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.INVISIBLE, initFirstTime,
							false);
				}
				removeLoaderView();
				break;
			case 3:

				tvBookInfo.setText("INSTALLING..");
				setVisibilities(View.INVISIBLE, View.VISIBLE,
						View.VISIBLE, View.VISIBLE, initFirstTime, false);
				// This runs before addLoaderView, so the progress type change reaches only an
				// existing loader; a loader first created by addLoaderView here does not get it.
				setOnDownloadComplete();
				addLoaderView(!initFirstTime ? true : false);
				break;
			case 4:
	
				setBookBadge(titleObject.getTitleID());
	
				if (isFromLibrary){
					ivInfo.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.library_update_book));
				}
	
				setVisibilities(View.VISIBLE, View.INVISIBLE,
						View.INVISIBLE, View.INVISIBLE, initFirstTime, false);
				removeLoaderView();
				break;
			}
		}
	}

	/**
	 * Uses the bound title's own status; does nothing when no title is bound.
	 */
	public void updateUI(boolean isFromLibrary, boolean initFirstTime) {
		if (titleObject != null) {
			updateUI(titleObject.getDownloadStatus(), isFromLibrary,
					initFirstTime);
		}
	}

	/**
	 * Sets the button label from the title's price and purchase state; other purchase states leave
	 * the label unchanged.
	 */
	private void setDownloadOrBuyButtonState() {
		if (titleObject.isFreeTitle()) {
			btnCoverInfo.setText("DOWNLOAD");
		} else if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
			btnCoverInfo.setText("DOWNLOAD");
		} else if (titleObject.getTitlePurchaseState() == PurchaseStates.NOT_PURCHASED) {
			btnCoverInfo.setText("BUY");
		}
	}

	public void setOnUnzipComplete() {
		isBookDonwloadedFirstTime = false;
	}

	public void setOnDownloadComplete() {
		if (loaderView != null) {
			loaderView.setCurrProgressType(3);
		}
	}

	/**
	 * Ignored when no loader is attached, for example after removeLoaderView.
	 */
	public void setProgress(int progress) {
		if (loaderView != null) {
			loaderView.setProgress(progress);
		}
	}

	/**
	 * Shows the clickable "CANCEL" label and the action button, with its label set from the
	 * purchase state.
	 */
	public void showDownloadOrBuyStatus() {
		setVisibilities(View.INVISIBLE, View.VISIBLE,
				View.VISIBLE, View.VISIBLE, false, false);
		tvBookInfo.setClickable(true);
		tvBookInfo.setBackgroundResource(R.drawable.cancel_buy);
		tvBookInfo.setText("CANCEL");
		ivOverLay.setClickable(true);

		setDownloadOrBuyButtonState();
	}

	/**
	 * Search rows never get a loader. The LoaderView is created once and reused until
	 * removeLoaderView; its progress is reset to 0 on each call. It is sized to diameter plus
	 * stroke: at density 2 that is 160 + 20 = 180 px square.
	 */
	private void addLoaderView(boolean enableAnimation) {

		if (!isFromSearch){
			
		int loaderDiameter = (int) (80 * PapyrusConst.DISPLAY_DENSITY);
		int strokeWidth = (int) (10 * PapyrusConst.DISPLAY_DENSITY);

		if (loaderView == null) {
			loaderView = new LoaderView(mContext, strokeWidth, loaderDiameter,
					BookShelfTheme.BOOKSHELF_THEME_COLOUR,
					Color.parseColor("#ffffff"), Color.parseColor("#ffffff"));
			loaderContent.addView(loaderView);
		}

		loaderView.setProgress(0);
		loaderContent.clearAnimation();

		// Built lazily on first use and kept for later calls.
		if (animShowLoader == null) {
			animShowLoader = new ScaleAnimation(0f, 1f, 0.07f, 1f, 1, 0.5f, 1,
					0.5f);
			animShowLoader.setFillAfter(true);
			animShowLoader.setDuration(500);
		}
		loaderView.getLayoutParams().width = loaderDiameter + strokeWidth;
		loaderView.getLayoutParams().height = loaderDiameter + strokeWidth;

		if (enableAnimation) {
			loaderContent.setAnimation(animShowLoader);
			loaderContent.startAnimation(animShowLoader);
		}
	 }
   }

	private ScaleAnimation animShowLoader = null, animHideLoader = null;

	/**
	 * Setting the field to null lets the next addLoaderView create a new loader, and it makes
	 * setProgress and setOnDownloadComplete do nothing until then.
	 */
	private void removeLoaderView() {
		if (loaderView != null) {
			loaderContent.clearAnimation();
			loaderView.clearAnimation();
			loaderContent.removeView(loaderView);
			loaderView = null;
		}
	}

	/**
	 * The sample badge replaces the normal badge only when a badge is requested and the static
	 * sample flag is set. In the library, an overlay with no badge dims the cover to 40% with a
	 * zero-length fill-after animation. The hideoverlay animation (alpha 1 to 1) undoes that
	 * dimming. The branches below then choose between setting visibilities directly on first draw
	 * and fading the overlay out. For example, showDownloadOrBuyStatus passes an invisible badge
	 * outside the library, so it takes the fourth branch, which fades the overlay out.
	 */
	private void setVisibilities(int ivBadgeVisibility, int overlayVisibility,
			int btnVisibility, int tvStatusVisibility, boolean initFirstTime,
			boolean isFromLibrary) {
		ivBadge.setVisibility(ivBadgeVisibility);
		ivBadge_sample.setVisibility(View.GONE);
		if(ivBadgeVisibility == View.VISIBLE && isSamplebadge){
			ivBadge.setVisibility(View.GONE);
			ivBadge_sample.setVisibility(View.VISIBLE);
		}
		AlphaAnimation hideoverlay = new AlphaAnimation(1.0f, 1.0f);
		hideoverlay.setDuration(0);
		hideoverlay.setFillAfter(true);
		
		if (isFromLibrary) {
			if (overlayVisibility==View.VISIBLE && ivBadgeVisibility==View.INVISIBLE) {
	            AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
	            alpha.setDuration(0);
	            alpha.setFillAfter(true);
	            ivbookicon.setAnimation(alpha);
	            ivbookicon.startAnimation(alpha);
	    	}	    	
	    	btnCoverInfo.setVisibility(btnVisibility);
		}
		
		if (initFirstTime && !isFromLibrary) {
			ivOverLay.setVisibility(overlayVisibility);
			btnCoverInfo.setVisibility(btnVisibility);
			
			ivbookicon.setAnimation(hideoverlay);
			ivbookicon.startAnimation(hideoverlay);

		} else if (ivBadgeVisibility == View.VISIBLE && isFromLibrary) {
			ivbookicon.setAnimation(hideoverlay);
			ivbookicon.startAnimation(hideoverlay);
			btnCoverInfo.setVisibility(btnVisibility);

		} else if (ivBadgeVisibility == View.VISIBLE && !isFromLibrary) {
			
			ivOverLay.setAnimation(animFadeOutOverlay);
			ivOverLay.startAnimation(animFadeOutOverlay);
			
			ivbookicon.setAnimation(hideoverlay);
			ivbookicon.startAnimation(hideoverlay);
			
			btnCoverInfo.setVisibility(btnVisibility);

		} else if (ivBadgeVisibility != View.VISIBLE && !isFromLibrary) {
			ivOverLay.setAnimation(animFadeOutOverlay);
			ivOverLay.startAnimation(animFadeOutOverlay);
			
			ivbookicon.setAnimation(hideoverlay);
			ivbookicon.startAnimation(hideoverlay);

			btnCoverInfo.setVisibility(btnVisibility);

		} else if (!isFromLibrary) {

			btnCoverInfo.setVisibility(View.VISIBLE);
			if (btnVisibility == View.VISIBLE) {
				btnCoverInfo.setAnimation(animShowInfo);
				btnCoverInfo.startAnimation(animShowInfo);
			} else {
				btnCoverInfo.setAnimation(animHideInfo);
				btnCoverInfo.startAnimation(animHideInfo);
			}

			if (overlayVisibility == View.VISIBLE) {
				ivOverLay.setAnimation(animFadeInOverlay);
				ivOverLay.startAnimation(animFadeInOverlay);
			} else {
				ivOverLay.setAnimation(animFadeOutOverlay);
				ivOverLay.startAnimation(animFadeOutOverlay);
				
				ivbookicon.setAnimation(hideoverlay);
				ivbookicon.startAnimation(hideoverlay);
			}
		}

		

		// The status text visibility is applied last on every path.
		tvBookInfo.setVisibility(tvStatusVisibility);

	}

	/**
	 * Stores the sample choice in the static badge flag before routing. Bundled, free and
	 * purchased titles download through the click listener. Unpurchased titles download a sample
	 * if one was asked for. Otherwise they show a notice when purchase is disabled, or start a
	 * background verification when no pending purchase was pushed and the network is available.
	 */
	public void downloadOrBuyBook(boolean isSample) {
		isSamplebadge = isSample;
		if (isBundledBook(titleObject, mContext)) {
			if (titleObject != null) {
				appClickListener.downloadBook(null, isSample);
			} else {
				downloadOrInstallInBuiltBook();
			}
		} else if (titleObject.isFreeTitle()) {
			appClickListener.downloadBook(null, isSample);
		} else if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
			Utils.Logd("inappdetails", "inappdetails titleObject.getTitlePurchaseState() :"
					+ titleObject.getTitlePurchaseState());
			appClickListener.downloadBook(null, isSample);
		} else if (titleObject.getTitlePurchaseState() == PurchaseStates.NOT_PURCHASED) {

			if (isSample == true) {
				appClickListener.downloadBook(null, isSample);
			} else {
				if (!BookShelfTheme.ENABLE_INAPPPURCHASE) {
					String BookShelfName = PapyrusConst.BOOK_SHELF_NAME;

					// Two shelf names are shown to the user as "My Must Reads".
					if (BookShelfName.equalsIgnoreCase("hummingbird")
							|| BookShelfName.equalsIgnoreCase("mymustreads"))
						BookShelfName = "My Must Reads";

					new CustomDialog(
							mContext,
							new String[] { getResources()
									.getString(R.string.bs_myshelves_ok) },
							"",
							getResources()
									.getString(
											R.string.bs_purchase_disabled_msg)
									.replace("#SHELF_NAME#", BookShelfName),
							null).show();

				} else if (!getAppClickListener().pushPeningPurchaseInfo()) {
					if ((Utils.checkNetworkAndShowToast(mContext, true))) {
						showLoader();
						AsyncTaskExecutor.executeConcurrently(
								new VerifyAndPurchaseAsynch(), new Void[] {});
					}

				}
			}
		}
	}

	/**
	 * True only when the stored status equals the active constant; an empty, inactive or
	 * unrecognised status gives false.
	 */
	public boolean isSubscriptionActive(PapyrusBaseLibraryActivity mContext ) {
		boolean isActive = false;

		final String subscriptionStatus = getSubscriptionStatus(mContext, PapyrusConst.BOOK_SHELF_ID);

		if (subscriptionStatus.equalsIgnoreCase(SubscriptionActivity.SUBSCRIPTION_STATUS_ACTIVE + "")) {
			isActive = true;
		} else if (subscriptionStatus.equalsIgnoreCase(SubscriptionActivity.SUBSCRIPTION_STATUS_INACTIVE+ "")) {
			isActive = false;
		}

		return isActive;
	}

	/**
	 * Reads the shelf's subscription status through the activity's query helper. The query uses
	 * PapyrusConst.BOOK_SHELF_ID, and "" is returned when there is no row or the query throws.
	 */
	private String getSubscriptionStatus(PapyrusBaseLibraryActivity mcontext,String shelfId) {
		String subscriptionStatus = "";
		try {
			Cursor c = mcontext.executeQuery("select SubscriptionStatus from BookShelf where BookShelfId='" + PapyrusConst.BOOK_SHELF_ID + "'");
			if (c != null && c.moveToFirst()) {
				subscriptionStatus = c.getString(c.getColumnIndex("SubscriptionStatus"));
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subscriptionStatus;
	}

	private void showSubscriptionAlert() {
	}

	/**
	 * Fetches the purchase verification off the UI thread, then acts on it in onPostExecute. The
	 * response nodes arrive in this order: TitleId, TitlePrice, TitlePurchaseStatus, Value,
	 * Message.
	 */
	private class VerifyAndPurchaseAsynch extends
			AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			InputStream in = SocialLayer.getPurchaseVerfication(titleObject.getTitleID(), MBConst.ACCESS_TOKEN,!MBlurbUtils.isLoggedInWithEmail(mContext));
			String[] strResponse = null;
			if (in != null) {
				strResponse = XMLUtils.getDocNodeValue(in,new String[] {"TitleId","TitlePrice","TitlePurchaseStatus","Value", "Message" }, false);
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return strResponse;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// The loader opened by downloadOrBuyBook is dismissed before any result is handled,
			// including a null result.
			dismissLoader();
			if (result != null) {
				// A non-empty Value node means the server sent an error, so its Message is shown
				// as a toast.
				if (!result[3].equals("")) {
					Utils.showToast(mContext, result[4]);
				} else {
					if (result != null) {
						String strtitleid = result[0];
						String strprice = result[1];
						Utils.Logd("inappdetails", "inappdetails price:" + strprice);

						Utils.Logd("inappdetails", "inappdetails result:" + result);

						// -1 marks a missing price; with it, or with an empty status, nothing
						// further happens. For example, "4.99" parses to 4.99.
						float priceFromVerification = -1;
						if (strprice != null && !strprice.equals(""))
							priceFromVerification = Float
									.parseFloat(result[1]);

						if (!result[2].equals("")
								&& priceFromVerification != -1) {

							int downloadState = Integer.parseInt(result[2]);

							PurchaseStates purchaseState = PurchaseStates
									.getValue(downloadState);

							Float prevPrice = titleObject.getPriceFloat();
							Log.v("jdoe_check_inapp", "jdoe_check_inapp_prevPrice"+prevPrice);
							Log.v("jdoe_check_inapp", "jdoe_check_inapp_priceFromVerification"+priceFromVerification);
							titleObject.setPrice(String.valueOf(priceFromVerification));

							// prevPrice is unboxed here, so the prices are compared as float
							// values.
							if (bookViewListener != null
									&& prevPrice != priceFromVerification) {
								bookViewListener.onPriceUpdated();
							}

							Utils.Logd("inappdetails", "inappdetails purchaseState:" + purchaseState);

							// At the same price, an unpurchased title opens the buy popup and any
							// other state downloads. A price mismatch refreshes the title on a
							// separate thread.
							if (titleObject.getPriceFloat() == priceFromVerification
									&& purchaseState == PurchaseStates.NOT_PURCHASED) {
								Utils.Logd("inappdetails", "inappdetails purchaseState inside if condition:" + purchaseState);

								BuyBookAlert buyPopup = new BuyBookAlert(mContext,
										titleObject,new BuyBookAlert.OnBuyClickListner() {

											@Override
											public void OnBtnBuyClicked() {
												new PurchaseHandler((PapyrusBaseLibraryActivity)mContext,BookView.this,bookViewListener).purchaseItem(false);
												
											}

											@Override
											public void onDismissbtnClicked() {
												if (bookViewListener != null)
													bookViewListener.onCancelPurchase();
											}
										});
								buyPopup.show();

							}  else if (titleObject.getPriceFloat() == priceFromVerification) {
								appClickListener.downloadBook(null, false);
							} else {
								new Thread(new Runnable() {

									@Override
									public void run() {
										updateTitleObject();
									}
								}).start();
							}
						}

					}

				}
			}

		}

	}

	/**
	 * Looks up the bundled asset ID, then reads Books/<id>.xml on a worker thread. The checksum
	 * node is stored on the title, and the zip node is sent to the handler as msg.obj with arg1 1.
	 * A missing file sends arg1 0.
	 */
	private void downloadOrInstallInBuiltBook() {

		final String inBuiltBookID = getInbuiltBookID(titleObject);

		if (inBuiltBookID != null) {
			
			
			// The dialog is created before the thread starts, because the handler dismisses it.
			if(pdDialog == null) {
				pdDialog= Utils.getNewProgressDialog(mContext, "", false, true);
			}
			
			new Thread(new Runnable() {

				@Override
				public void run() {

					Message msg = new Message();
					InputStream in = null;
					try {
						in = mContext.getAssets().open("Books/"+ inBuiltBookID + ".xml");
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (in != null) {
						final String[] arrNodeKeys = new String[] {"ApplicationId", "ApplicationName", "ApplicationImage","ApplicationZipfile", "Checksum", "ApplicationImageChecksum", "FlurryAPIKey" };

						String[] arrNodeValues = XMLUtils.getDocNodeValue(in, arrNodeKeys, false);
						String checkSum = arrNodeValues[4];
						titleObject.setBookChecksum(checkSum);
						msg.arg1 = 1;
						msg.obj = arrNodeValues[3];

						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						msg.arg1 = 0;
					}
					handlerDownloadOrInstall.sendMessage(msg);
				}
			}).start();

		}
	}

	/**
	 * Created when the view is constructed, so it uses that thread's looper. It dismisses the
	 * dialog, then installs from a bundled zip asset when one exists, or otherwise downloads from
	 * the URL in the XML.
	 */
	private Handler handlerDownloadOrInstall = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			pdDialog.dismiss();
			pdDialog = null;
			
			if ((msg != null) && (msg.arg1 == 1)) {

				if (FileUtils.fileExistsInAsset(mContext, "Books",
						getInbuiltBookID(titleObject)+".zip")) {
					showWaitingScreen();
					appClickListener.installBook();
				} else {
					String downloadUrl = msg.obj.toString();
					Log.v("MEMORY", "downloadUrl --> "+downloadUrl);
					appClickListener.downloadBook(downloadUrl, false);
				}
			}
		}
	};

	/**
	 * True only when bundle apps are configured, the title matches one, and its XML exists under
	 * Books/. A leading "81" is removed from the matched ID before the check, so "81123" looks for
	 * "123.xml".
	 */
	public static boolean isBundledBook(TitleObject titleObject,Context mContext) {
		boolean isBundledBook = false;
		if (BookShelfTheme.arrShelfBundleApps != null && BookShelfTheme.arrShelfBundleApps.length > 0) {
			String inBuiltBookID = getInbuiltBookID(titleObject);
			if ((inBuiltBookID != null)) {
				
				if (inBuiltBookID.startsWith("81"))
					inBuiltBookID = inBuiltBookID.substring(2);
				
				if (FileUtils.fileExistsInAsset(mContext, "Books",
						inBuiltBookID+".xml")) {
					isBundledBook = true;
				}
			}
		}

		return isBundledBook;
	}

	/**
	 * Compares each bundle entry, after Utils.getBookIDWithISBN, with the title ID and, when the
	 * ID ends with the Android indicator, with its sample-indicator variant. The first match is
	 * returned; otherwise null.
	 */
	public static String getInbuiltBookID(TitleObject titleObject) {
		String sampleBookId = null;
		
		final String titleId = titleObject.getTitleID();
		
		if(titleId.endsWith(PapyrusConst.ANDROID_BOOK_ID_INDICATOR))
		{
			sampleBookId = titleId.replace(PapyrusConst.ANDROID_BOOK_ID_INDICATOR, PapyrusConst.ANDROID_SAMPLE_BOOK_ID_INDICATOR);
		}
			
		for (int ctr = 0; ctr < BookShelfTheme.arrShelfBundleApps.length; ctr++) 
		{
			if (Utils.getBookIDWithISBN(BookShelfTheme.arrShelfBundleApps[ctr]).equalsIgnoreCase(titleObject.getTitleID())) 
				return BookShelfTheme.arrShelfBundleApps[ctr];
			else
				if (sampleBookId != null && Utils.getBookIDWithISBN(BookShelfTheme.arrShelfBundleApps[ctr]).equalsIgnoreCase(sampleBookId))
					return BookShelfTheme.arrShelfBundleApps[ctr];
		}

		return null;
	}

	/**
	 * Runs on a worker thread. The first getTitleDetails stream only gates the parse; the values
	 * are read from a second getTitleDetails call, in the order of the node array. The purchase
	 * state is updated only when present, and the refreshed fields are then written back through
	 * the click listener.
	 */
	private void updateTitleObject() {
		Log.v("Check_tile_purchase_State", "Check_tile_purchase_State_updateTitleObject");
		InputStream in = SocialLayer.getTitleDetails(titleObject.getTitleID(),MBConst.ACCESS_TOKEN);

		if (in != null) {
			String[] arrNodeValues = XMLUtils.getDocNodeValue(SocialLayer.getTitleDetails(titleObject.getTitleID(),MBConst.ACCESS_TOKEN),new String[] { "TitleName", "TitleImage", "Checksum","TitleImageChecksum", "TitlePurchaseStatus", "TitlePrice" }, false);
			
			for(int ctr = 0; ctr<arrNodeValues.length; ctr++) {
				Log.v("PRICE", "Title Obj properties--> "+arrNodeValues[ctr]);
			}

			titleObject.setTitleName(arrNodeValues[0]);
			titleObject.setTitleImage(arrNodeValues[1]);
			titleObject.setBookChecksum(arrNodeValues[2]);
			titleObject.setImageChecksum(arrNodeValues[3]);
			if (!arrNodeValues[4].equals("")) {
				titleObject.setTitlePurchaseState(PurchaseStates.getValue(Integer.parseInt(arrNodeValues[4])));			
			}
			titleObject.setPrice(arrNodeValues[5]);

			getAppClickListener().updateFileData(titleObject.getTitleID(), titleObject.getTitleName(),
							titleObject.getTitleImage(), titleObject.getBookChecksum(),
							titleObject.getImageChecksum(), titleObject.getPrice());
		}

	}

	

	/**
	 * Reuses an existing dialog, so repeated calls show the same instance.
	 */
	private void showLoader() {
		if(pdDialog == null) {
			pdDialog= Utils.getNewProgressDialog(mContext, "Loading...", false, false);
		}
		pdDialog.show();
	}
	
	private void hideLoader() {
		if (pdDialog != null) {
			pdDialog.dismiss();
			pdDialog  = null;
		}
	}
	
	/**
	 * Does the same as hideLoader; the null check makes a second call do nothing.
	 */
	private void dismissLoader() {
		
		if(pdDialog!=null)
		{
			pdDialog.dismiss();
			pdDialog = null;
		}
	}
	
	/**
	 * The CENTER scale type is applied even when the bitmap is skipped. A null or recycled bitmap
	 * leaves the current drawable in place.
	 */
	public void setImageBitmap(Bitmap bmp)
	{
		if(!alignImageTop && !isFromSearch)
		{
			ivbookicon.setScaleType(ImageView.ScaleType.CENTER);
		}
		
		if ((bmp != null) &&(!bmp.isRecycled())) {
		ivbookicon.setImageBitmap(bmp);
		}
	}
	
	
}
