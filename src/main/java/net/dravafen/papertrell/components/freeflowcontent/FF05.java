/*
 * Shows book content in a WebView and controls it only through javascript: URLs, with a native
 * header, a settings panel and a chapter slider laid over it. onCreate binds the views and the web
 * clients. LoadPropertiesAsynch then reads the intent extras and component properties in the
 * background and opens the bookmark table. Back on the UI thread it loads the page with the saved
 * night-mode and font-scale query parameters. The page answers native requests by raising
 * JavaScript alerts whose message starts with a known prefix, and ChromeClient.onJsAlert sends
 * each prefix to table-of-contents parsing, the contents screen, last-read saving, bookmark state
 * or the page-type switch. Fields such as location, componentId, percent and isBookmarked carry
 * the latest bookmark reply to the bookmark button, so a bookmark can be stored only after
 * setbookmarkdetails has been answered.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is kept in fields because results come back later, through JavaScript alerts, delayed
 * Handler runnables and the background task, rather than as return values.
 */
public class FF05 extends PapyrusBaseLibraryActivity {
	/*Layouts*/
	private FF05Webview wvFreeFlowContentView;
	private RelativeLayout llSettings,rlviewcontrolslayout,rlparentviewcontrolslayout;
	private LinearLayout rlheadercontent;
	private RelativeLayout rlparentheadercontent;
	private LinearLayout llviewSettings,lltablecontents,llbookmark,llback;
	
	/*Buttons*/
	private ImageButton viewControlsettings, tablecontent, imgmax, imgmin,btnback,btnBookmark;
	private ToggleButton btntogglenightmode;
	
	private final int TAP_PAGE_MARGIN = 5 ;
		
	/*TextViews*/
	
	private PTextView t_switchPageLabel,tvnightmode;
	private TextView toc_title;
	
	/*Others*/
	private Drawable dr_slider_knob_hold,dr_slider_knob, dr_bookmark_selected, dr_bookmark_normal, dr_imgmax, dr_imgmin,dr_imgmax_normal, dr_imgmin_normal;
	
	/**
	 * Each holds an alert payload with its prefix removed; the rest of the message is the JSON
	 * text the page built.
	 */
	private String contentstartjsonmessage,contentjsonmessage,bookmarkjsonmessage, filetoload,lastreadpagemessage;
	/**
	 * Public and static, so every instance shares it. initDB sets it to "FF05_" plus instanceId
	 * with hyphens removed, for example "ab-12" gives "FF05_ab12". All bookmark SQL in this class
	 * uses it.
	 */
	public static String FF05_TABLE_NAME;
	private ImageView imgarrow,ivheaderShadow;
	
	private Animation fadeInAnimation;
	
	private Context mContext;
	private SharedPreferences sharedPref,ff05_pref;
	private SharedPreferences.Editor editor;
	
	/**
	 * fontscalevalue is the relative change last sent to increaseFont, not an absolute size.
	 */
	private float fontscalevalue,fontrescalevalue;
	/**
	 * Index 0..4 of the selected font button; 2 is the default middle size and means no offset.
	 */
	private int currTagValue ;
	/**
	 * Kept on the 0..255 system brightness scale and divided by 255 whenever it is applied to the
	 * window.
	 */
	private float curBrightnessValue ;
	
	private ListView lvtablecontent;
	
	/**
	 * Flattened table of contents in walk order; seek bar progress is used as an index into it.
	 */
	private ArrayList<TableContentData> arrTableContents = new ArrayList<TableContentData>();
		
	private int Columncount ;
	
	private SeekBar sbbrightness,seekBar;
	
	/**
	 * Marks the contents reply requested at startup, which only fills the slider, as opposed to
	 * TOC_ALERT_PREFIX, which opens the contents screen.
	 */
	private final static String TOC_ALERT_START_PREFIX = "test";
	
	/**
	 * Handed to the WebView in init so flings, scrolls and taps on the page reach
	 * FF05_GestureDetector.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new FF05_GestureDetector());
		
	private String keyforcurrentpage;
	
	/**
	 * Alert prefixes: the injected JavaScript puts one in front of its reply so onJsAlert can tell
	 * which request the message answers.
	 */
	private final static String BOOKMARK_ALERT_PREFIX = "getBookmarkcall";
	private final static String BOOMARK_LOCATION_ALERT_PREFIX = "isBookmarked";
	private final static String LAST_READ_PAGE = "isLastReadPage";
	private final static String CURRENT_PAGE_DETAILS_ALERT_PREFIX = "getcurrentPageDetails"; 
	
	private static final String TOC_ALERT_PREFIX = "getTOCcall";
	
	private final static String GET_LOAD_STATUS = "getLoadStatus";
	private final static String GET_PAGE_TYPE = "getPageType";
	
	/**
	 * Request code passed to startActivityForResult for the contents screen and checked again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_TABLECONTENT = 1;
	private static final int REQUEST_CODE_BOOKMARKCONTENT = 2;
	
	private String currPageLocation,currPageDetailsMessage;
	
	private int pageLoadCount = 0;
	
	/**
	 * A fling turns the page when horizontal travel is over 40 pixels and horizontal speed is over
	 * 100 pixels per second.
	 */
	private final static int SWIPE_MIN_DISTANCE = 40;
    private final static int SWIPE_THRESHOLD_VELOCITY = 100;
    private final static int SWIPE_MAX_OFF_PATH = 10;
    
	
	/**
	 * init assigns these ids to the header and panel buttons so onClickListener can switch on
	 * them; after that, the buttons can no longer be found by their layout ids.
	 */
	private final static int BTN_TOGGLE_ID = 2;
	private final static int BTN_SETTINGS_ID = 3;
	private final static int BTN_TABLECONTENT_ID = 4;
	private final static int BTN_BACK_ID = 5;
	private final static int BTN_BRIGHT_HIGH_ID = 6;
	private final static int BTN_BRIGHT_LOW_ID = 7;
	private final static int BTN_BOOKMARK_ID = 8;
	 
	/**
	 * Cleared on the first page-finished callback, so the page-type query and last-read restore
	 * run once per activity.
	 */
	private boolean ispageloadingFirst = true;
	private boolean isTablet = PapyrusConst.IS_TABLET;
	private boolean isStructuredContent;
	
	private ComponentData componentData;
	private boolean canShowBar;
	private boolean allowTextCopy = true;
	private boolean isBookmarked = false;
	private String structuredContentPath = null;
	private String structuredDataId = null;
	private String structureTemplatePath = null;
	private HashMap<String, Object> mapExtras;
	private String instanceId;
	private String headerText;
	private String contentpath,strSrc;
	private String contextName = "" ;
	private String forcedOrientations;
	private EnumForcedOrientations fOrientations;	
	private int headerTextColor;
	private String componentId,percent,chapterTitle,lastreadchapterTitle;
	private String lastreadlocation,lastreadktext,lastreadcomponentId;
	private Double lastreadpercent;
	private String location;
	
	private String bookmarktext;
	
	private int headerTextVisibility;
	private boolean fromLastRead = false;
	
	/**
	 * Stays reflow until the page reports "fixed"; hidetopbar, onKeyDown and tap handling only act
	 * for reflow pages.
	 */
	private int currPageType = PAGE_TYPE_REFLOW;
	private static final int PAGE_TYPE_FIXED = 1;
	private static final int PAGE_TYPE_REFLOW = 2;
	private static final int MAX_BRIGHTNESS_VALUE = 255;
	
	public static DBProcessor dbProcessor;
 	private String selector = null;
	private String filePath = null;
	private String highlight = null;
	private ChromeClient chromeclient = new ChromeClient();
	private LinearLayout headerseperator;
	private ArrayList<View> arrforLinLAyouts = new ArrayList<View>();
	
	/**
	 * Counts every entry visited in the recursive contents walk; parseTocContents copies it into
	 * slidermaxValue.
	 */
	int yourcount = 0;
	/**
	 * Number of contents entries; the page seek bar max is one less, because progress is a
	 * zero-based index.
	 */
	private int slidermaxValue;
	private boolean isSliderVisible = false;
	/**
	 * iscontrolpannelvisible tracks the brightness/font panel; areSettingcontrols tracks whether
	 * the header and scrubber are shown.
	 */
	private boolean iscontrolpannelvisible = false, areSettingcontrols = true;
	
	private WindowManager.LayoutParams layoutpars;
	
	/**
	 * Created lazily by the show/hide methods and reused afterwards; fillAfter keeps each bar at
	 * its end position.
	 */
	private TranslateAnimation slidefromright,taHideSeekBar = null,taShowSeekBar = null,taHideBar = null,taShowpannelBar = null, taHidetopBar = null,taShowtopBar = null;
	
	/**
	 * JavaScript must be on because every request to the page goes through javascript: URLs, and
	 * file access is on because the content is loaded from local file paths.
	 */
	private void setWebSettings(){
		Utils.fixJellyBeanWebviewIssues(wvFreeFlowContentView);
		WebSettings ws = wvFreeFlowContentView.getSettings();
		
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
	}
    
    /**
     * Only when the current store type string matches the one configured for this case, the
     * WebView and the bottom settings bar are lifted by getStatusBarHeight(), which is 0 when an
     * on-screen system bar was detected.
     */
    private void setWebViewHeight(){
    	if(getResources().getString(R.string.curr_app_store_type).equals(getResources().getString(R.string.app_store_type_kindle))){
    		int deviceNavBarheight = getStatusBarHeight();
    		
    		/*Set bottom margin for WebView*/
    		RelativeLayout.LayoutParams wvParam = (RelativeLayout.LayoutParams)wvFreeFlowContentView.getLayoutParams();
    		wvParam.bottomMargin = deviceNavBarheight;
    		wvFreeFlowContentView.setLayoutParams(wvParam);
    		
    		/*Set bottom margin for the settings bar*/
    		RelativeLayout.LayoutParams llParam = (RelativeLayout.LayoutParams)llSettings.getLayoutParams();
    		llParam.bottomMargin = deviceNavBarheight;
    		llSettings.setLayoutParams(llParam);
    	}
    }
    
    /**
     * Returns the platform status_bar_height dimension only when hasOnScreenSystemBar() is false;
     * otherwise, or when the resource id is not found, it returns 0.
     */
    public int getStatusBarHeight() {
    	int statusBarHeight = 0;
    	
    	if(!hasOnScreenSystemBar()) {
    		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    		
    		if (resourceId > 0) {
    			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
    		}
		}
    	
    	return statusBarHeight;
    }
    
    /**
     * Compares the raw display height, read by reflection, with the height available to the app. A
     * positive difference counts as an on-screen bar: raw 1920 against 1776 usable gives 144, so
     * true. If reflection fails, the raw height stays 0 and the result is false.
     */
    private boolean hasOnScreenSystemBar(){
    	Display display = getWindowManager().getDefaultDisplay();
    	
    	int rawDisplayHeight = 0;
    	
    	try{
	    	Method getRawHeight = Display.class.getMethod("getRawHeight");
	    	rawDisplayHeight = (Integer) getRawHeight.invoke(display);
    	}catch (Exception e) {}
    	
    	int UIRequestedHeight = display.getHeight();
    	
    	return rawDisplayHeight - UIRequestedHeight > 0;
    }
	
	/**
	 * init must run first, because the listeners, web settings and margins all use the views it
	 * binds. initDB runs here while instanceId is still null, so the table name is the bare
	 * prefix. doInBackground opens it again after the instance id is known.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ff05);
		
		/*Set Screen Flags*/
		Utils.setHardWareFlags(getWindow());
		
		/*Set the Screen Orientation. */
		DisplayUtils.setScreenConfiguration(FF05.this);
		
		mContext = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		overridePendingTransition(0, 0);
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		
		init();
		
		wvFreeFlowContentView.setVisibility(View.INVISIBLE);
		dbProcessor = initDB(mContext);
		
		initSliderBrightness();
		initListener();
		setWebSettings();
		setWebViewHeight();
		wvFreeFlowContentView.setWebViewClient(new CustomWebClient(mContext, false, instanceId, new CustomWebClient.WebClientListener() {
			
			@Override
			public void onCustomPageFinished(WebView view, String url) {
				
				// On the first finished load, asks the page for its type through an alert. 500 ms
				// later it restores the last reading position, either from Utils' stored details
				// or from this instance's shared preferences.
				if (ispageloadingFirst) {
					/*Get the PageType*/
					ispageloadingFirst = false;
					wvFreeFlowContentView.loadUrl("javascript:alert('"+GET_PAGE_TYPE+"'+bookData.getMetaData('type'));");
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// An empty percent string keeps the 0.0 default; the stored location
							// is used as the componentId for gotolocation.
							String lct = Utils.getlastFFReadDetails(mContext, "location", "");
							String strpcnt = Utils.getlastFFReadDetails(mContext, "percent", "0.0");
							Float pcent = 0.0f;
							if(!strpcnt.equals("")){
								pcent =  Float.parseFloat(strpcnt);
							}
							if (BookShelfTheme.ENABLE_LAST_READ) {
								try {
									gotolocation(lct, pcent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								getlLastReadValuesSharedPref();
							}
						}
					}, 500);

				}
			}
			
			@Override
			public boolean onCustomOverrideUrl(WebView view, String url) {
				String baseUrl = url ;
				if ( url.lastIndexOf("?") > -1) {
					baseUrl = url.substring(0, url.lastIndexOf("?"));
				}
				if (baseUrl.contains("file:///")) {
					File file = new File(baseUrl.replace("file:///", ""));
					if (!file.exists()) return true;
				}

				return false;
			}
			
			@Override
			public WebView getWebView() {
				return wvFreeFlowContentView;
			}
			
			@Override
			public String getContextName() {
				return null;
			}

			@Override
			public String getInternalLink() {
				return null;
			}

		}));
		wvFreeFlowContentView.setWebChromeClient(chromeclient);
			
		wvFreeFlowContentView.setVisibility(View.VISIBLE);
		
		if (fadeInAnimation == null) {
			fadeInAnimation	= AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		}
		
		
		// Slides the WebView in from one view width to the right over 1200 ms.
		AnimationSet animsetright = new AnimationSet(false);
		slidefromright = GetAnimation.getTranslateAnim(1.0f, 0.0f, 0.0f, 0.0f, 1200, Animation.RELATIVE_TO_SELF);

		animsetright.addAnimation(slidefromright);
		
		wvFreeFlowContentView.setAnimation(animsetright);
		wvFreeFlowContentView.startAnimation(animsetright);

		
		// From Honeycomb on, executeOnExecutor runs the task on the thread pool; older platforms
		// only have execute().
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			
			new LoadPropertiesAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LoadPropertiesAsynch().execute();
		}
	}
	
	/**
	 * Binds the views, tags the five font buttons 0..4, applies the system brightness to the
	 * window and, on tablets, resizes the header and settings panel. It then assigns the fixed
	 * button ids used by onClickListener.
	 */
	private void init() {
		wvFreeFlowContentView = (FF05Webview) findViewById(R.id.wvFreeFlowContentViewff05);
		imgmin = (ImageButton) findViewById(R.id.imglow);
		imgarrow = (ImageView) findViewById(R.id.imgarrow);
		imgmax = (ImageButton) findViewById(R.id.imghigh);
		viewControlsettings = (ImageButton) findViewById(R.id.btnviewSettings);
		tablecontent = (ImageButton)findViewById(R.id.btntablecontent);
		llbookmark = (LinearLayout)findViewById(R.id.llbookmark);
		btnback = (ImageButton)findViewById(R.id.btnback);
		llback = (LinearLayout)findViewById(R.id.llback);
		toc_title = (TextView)findViewById(R.id.toc_title);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		t_switchPageLabel = (PTextView) findViewById(R.id.btnPageLabel);
		t_switchPageLabel.setText("Page_title");
		btntogglenightmode = (ToggleButton)findViewById(R.id.tbtogglenightmode);
		rlviewcontrolslayout = (RelativeLayout) findViewById(R.id.rlviewcontrolslayout);
		rlparentviewcontrolslayout = (RelativeLayout) findViewById(R.id.rlparentviewcontrolslayout);
		ivheaderShadow =  (ImageView) findViewById(R.id.ivheaderShadow);
		llviewSettings = (LinearLayout) findViewById(R.id.llviewSettings);
		sbbrightness = (SeekBar) findViewById(R.id.sbbrightness);		
		rlheadercontent = (LinearLayout) findViewById(R.id.rlheadercontent);
		rlparentheadercontent = (RelativeLayout)findViewById(R.id.rlparentheadercontent);
		lvtablecontent = (ListView) findViewById(R.id.lvtablecontent);
		lltablecontents = (LinearLayout)findViewById(R.id.lltablecontent);
		llSettings = (RelativeLayout)findViewById(R.id.llSettings);
		btnBookmark = (ImageButton)findViewById(R.id.btnbookmark);
		tvnightmode = (PTextView)findViewById(R.id.tvnightmode);
		tvnightmode.setTypeFace(3);
		
		// The order matters: each button's index becomes its tag, the saved font tag indexes this
		// list, and index 2 is the default size.
		arrforLinLAyouts.add(findViewById(R.id.ivfontneg2));
		arrforLinLAyouts.add(findViewById(R.id.ivfontneg1));
		arrforLinLAyouts.add(findViewById(R.id.ivfont0));
		arrforLinLAyouts.add(findViewById(R.id.ivfont1));
		arrforLinLAyouts.add(findViewById(R.id.ivfont2));
		
		// Holds only the last clicked font tag, under "ff05_fontsize_" plus instanceId.
		ff05_pref = getSharedPreferences("ff05_sharedpref", MODE_PRIVATE);
		wvFreeFlowContentView.setVisibility(View.GONE);
		
		wvFreeFlowContentView.setGestureDetector(gestureDetector);		
		AndroidBug5497Workaround.assistActivity(this);
		
		RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, PapyrusConst.layoutHeights.getTopBarHeight());
		rlheadercontent.setLayoutParams(rlParam);
		
		try {			
			// If the system setting cannot be read, curBrightnessValue keeps its previous value,
			// which is 0 on first run.
			curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		layoutpars = getWindow().getAttributes();
		// Window brightness expects 0..1, so a system value of 128 becomes about 0.502.
		layoutpars.screenBrightness = curBrightnessValue/255;
		getWindow().setAttributes(layoutpars);
		
		// Tablet header weights add up to 1: 0.20 back, three 0.05 buttons and 0.65 title. The
		// panel takes 45% of the screen width, for example 540 px of 1200.
		if (isTablet) {
			rlheadercontent.setWeightSum(1);
			RelativeLayout.LayoutParams mparams = (RelativeLayout.LayoutParams) rlparentviewcontrolslayout.getLayoutParams();
			mparams.width = (PapyrusConst.SCREEN_WIDTH*45)/100;
			
			mparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			rlparentviewcontrolslayout.setGravity(Gravity.RIGHT);
			
			((RelativeLayout.LayoutParams)rlviewcontrolslayout.getLayoutParams()).setMargins(10, 0, 10, 0);
			
			toc_title.setVisibility(View.VISIBLE);
			imgarrow.setVisibility(View.VISIBLE);
			
			LayoutParams aParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.20f);
			LayoutParams bParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.05f);
			LayoutParams cParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.05f);
			LayoutParams dParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.05f);
			LayoutParams bigTextParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.65f);
			
			llback.setLayoutParams(aParam);
			lltablecontents.setLayoutParams(bParam);
			llviewSettings.setLayoutParams(cParam);
			llbookmark.setLayoutParams(dParam);
			toc_title.setLayoutParams(bigTextParam);
			
			AndroidBug5497Workaround.assistActivity(this);
		}
		
		// The tag is used later both as the size index and in the drawable names "font_selected_"
		// and "font_normal_" plus tag.
		for (int i = 0; i < arrforLinLAyouts.size(); i++) {
			arrforLinLAyouts.get(i).setTag(i);
			arrforLinLAyouts.get(i).setOnClickListener(onClicklistenerforFontsize);
		}
		
		// The panel starts hidden and disabled; only the settings button shows it again.
		rlparentviewcontrolslayout.setVisibility(View.INVISIBLE);
		rlparentviewcontrolslayout.setEnabled(false);
		dr_slider_knob_hold = getResources().getDrawable(R.drawable.sliderknob_ho);
		dr_slider_knob = getResources().getDrawable(R.drawable.sliderknob);
		dr_imgmax_normal = getResources().getDrawable(R.drawable.bright_high);
		dr_imgmin_normal = getResources().getDrawable(R.drawable.bright_low);
		dr_bookmark_normal = getResources().getDrawable(R.drawable.bookmark_ff05);
		dr_bookmark_selected = getResources().getDrawable(R.drawable.bookmark_selected);
		
		btntogglenightmode.setId(BTN_TOGGLE_ID);
		viewControlsettings.setId(BTN_SETTINGS_ID);
		tablecontent.setId(BTN_TABLECONTENT_ID);
		btnback.setId(BTN_BACK_ID);
		imgmax.setId(BTN_BRIGHT_HIGH_ID);
		imgmin.setId(BTN_BRIGHT_LOW_ID);
		btnBookmark.setId(BTN_BOOKMARK_ID);
		
		dr_imgmax = getResources().getDrawable(R.drawable.bright_high_ho);
		dr_imgmin = getResources().getDrawable(R.drawable.bright_low_ho);
	}

	/**
	 * Called from the page-type alert when the page reports "fixed". It ends with showBar() so the
	 * slider stays up, and hidetopbar() does nothing for fixed pages, so the header also stays
	 * visible.
	 */
	private void setFixedLayout() {
		/*Place the WebView below the header, enable zoom and hide the font and night mode controls.*/
	
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) wvFreeFlowContentView.getLayoutParams();
		param.addRule(RelativeLayout.BELOW, rlparentheadercontent.getId());
		wvFreeFlowContentView.setEnableZoom(true);
		wvFreeFlowContentView.getSettings().setSupportZoom(true);
		wvFreeFlowContentView.getSettings().setBuiltInZoomControls(true);
		wvFreeFlowContentView.getSettings().setLoadWithOverviewMode(true);
		wvFreeFlowContentView.getSettings().setUseWideViewPort(true);
		
		TableLayout llincrdecrfont = (TableLayout)findViewById(R.id.llincrdecrfont);
		llincrdecrfont.setVisibility(View.GONE);

		LinearLayout llnightmode = (LinearLayout)findViewById(R.id.llnightmode);
		llnightmode.setVisibility(View.GONE);
		showBar();
	}
	
	/**
	 * Every return from the contents screen clears the contents button highlight and hides the
	 * header (for reflow pages), whatever the result. On RESULT_OK, a null "src" means a bookmark
	 * was chosen and its component and percent are used; otherwise the chapter src is passed to
	 * skipToChapter.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setbuttonstate(tablecontent, false);
		hidetopbar();
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_TABLECONTENT) {
			String src = data.getStringExtra("src");
			String bookmarklocation = data.getStringExtra("bookmarkcomponentId");
			// Defaults to 0 when the contents screen put no percent in the result.
			Float bookmarkpercent = data.getFloatExtra("bookmarkpercent", 0);
			
			if (src == null) {
				
				try {
					
					gotolocation(bookmarklocation,bookmarkpercent);     
					if (iscontrolpannelvisible) {
						if(isTablet){
							fadeoutsettingsbar();
						}else{
							hidesettingsbar();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}else{
				wvFreeFlowContentView.loadUrl("javascript:skipToChapter(\""+src+"\");");
			}
			
			// The bookmark state is asked for 1 s later so the page has time to finish moving
			// before reporting its location.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setbookmarkdetails();
				}
			}, 1000);
		}
	}
	
	/**
	 * Looks up a drawable by its resource name, for example "font_selected_3", and sets the button
	 * background from a hex colour string.
	 */
	private void changeFontbuttonImage(View v, String drawableName, String buttonbgcolour) {
		int resID = getResources().getIdentifier(drawableName, "drawable", getPackageName());
		v.setBackgroundColor(Color.parseColor(buttonbgcolour));
		((ImageButton) v).setImageDrawable(getResources().getDrawable(resID));
	}

	/**
	 * Drops the fragment after the last '#', then calls the page's gotoLocation. For example,
	 * "ch3.html#p12" with 0.4 becomes gotoLocation({"componentId":"ch3.html","percent":0.4}). An
	 * empty src is sent unchanged.
	 */
	private void gotolocation(String src, Float percent) throws JSONException {
		
		String s = src;

		if (src.length() > 0) {
			if (src.contains("#")) {
				s = src.substring(0, src.lastIndexOf("#"));
			}
		}
		JSONObject jsonsrc = new JSONObject();
		jsonsrc.put("componentId", s);
		jsonsrc.put("percent", percent);
		wvFreeFlowContentView.loadUrl("javascript:gotoLocation("+jsonsrc.toString()+");");
	}

	/**
	 * Skipped while sharedPref is null, which it is until onPostExecute has run. The scale is
	 * stored as an offset from the middle button: tag 4 gives 0.5 and tag 0 gives -0.5.
	 */
	private void setvaluessharedpref() {
		if (sharedPref != null) {
			editor = sharedPref.edit();
			editor.putFloat("FONT_SCALE_VALUE_KEY", (currTagValue - 2) * 0.25f);
			editor.putInt("FONT_TAG_VAL_KEY", currTagValue);
			editor.putFloat("BRIGHTNESS_VALUE_KEY", curBrightnessValue);
			editor.putString("NIGHTMODESTATE_VALUE_KEY", (btntogglenightmode.isChecked() ? "nightMode" : "defaultMode"));
			editor.commit();
		}
	}
	
		/**
		 * Does nothing when no last-read component id was saved. Otherwise it moves the page to
		 * the saved component and percent, falling back to -1 when no percent is stored, and
		 * refreshes the bookmark button 1 s later.
		 */
		private void getlLastReadValuesSharedPref() {
			String componentId = null;
			JSONObject jsonlastreadsrc = new JSONObject();
				try {
					componentId = sharedPref.getString("LAST_READ_COMPONENT_ID_KEY", null);
					if (componentId == null) return;
					jsonlastreadsrc.put("componentId", componentId);
					jsonlastreadsrc.put("percent", Float.parseFloat(sharedPref.getString("LAST_READ_PERCENT_KEY", "-1")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				wvFreeFlowContentView.loadUrl("javascript:gotoLocation(" + jsonlastreadsrc.toString() + ");");
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						setbookmarkdetails();
					}
				}, 1000);
	}
	
	/**
	 * Falls back first to the current system brightness, then to 50 if that setting cannot be
	 * read.
	 */
	private Float getbrightnessvaluessharedpref() {
		int defaultBrightness = 50;
		try {
			defaultBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		return sharedPref.getFloat("BRIGHTNESS_VALUE_KEY", defaultBrightness);
	}
	
	/**
	 * -1 means no scale was saved; loadContent then leaves fontscale out of the URL.
	 */
	private Float getfontscalevaluessharedpref() {
		return sharedPref.getFloat("FONT_SCALE_VALUE_KEY", -1f);
	}
	
	/**
	 * An empty string means no saved mode; loadContent then leaves readmode out of the URL.
	 */
	private String getnightmodevaluessharedpref() {
		return sharedPref.getString("NIGHTMODESTATE_VALUE_KEY", "");
	}

	private int getfonttagvaluessharedpref() {
		return sharedPref.getInt("FONT_TAG_VAL_KEY", 2);// default 2
	}
	
	// listeners

	private void initListener() {
		sbbrightness.setOnSeekBarChangeListener(seekBarChangeListener);
		seekBar.setOnSeekBarChangeListener(pageSeekBarChangeListener);
		viewControlsettings.setOnClickListener(onClickListener);
		tablecontent.setOnClickListener(onClickListener);
		btnback.setOnClickListener(onClickListener);
		imgmax.setOnClickListener(onClickListener);
		imgmin.setOnClickListener(onClickListener);
		btnBookmark.setOnClickListener(onClickListener);
	
		
		// Also fires when loadContent calls setChecked with a new value, so a restored night mode
		// is pushed to the page through this listener.
		btntogglenightmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
				if (ischecked) {
					wvFreeFlowContentView.loadUrl("javascript:nightMode()");
				} else {
					wvFreeFlowContentView.loadUrl("javascript:defaultMode()");
				}
			}
		});
		// Returns false, so it consumes no touch events.
		wvFreeFlowContentView.seOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * Brightness progress is clamped to 30..255: a drag to 10 gives 30, which becomes 30/255,
	 * about 0.118, for the window. The end icons switch to their highlighted drawables at either
	 * limit.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				sbbrightness.setThumb(dr_slider_knob_hold);
			}
			

			if (progress <= 30) {
				curBrightnessValue = 30;
				imgmin.setImageDrawable(dr_imgmin);
				if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
					sbbrightness.setThumb(dr_slider_knob);
				}
				
			} else if (progress >= 255) {
				imgmax.setImageDrawable(dr_imgmax);
				curBrightnessValue = 255;

				if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
					sbbrightness.setThumb(dr_slider_knob);
				}
			} else {
				imgmin.setImageDrawable(dr_imgmin_normal);
				imgmax.setImageDrawable(dr_imgmax_normal);
				curBrightnessValue = progress;
			}
			
      		
			try {
				int myBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
			layoutpars = getWindow().getAttributes();
			layoutpars.screenBrightness = curBrightnessValue / 255;
			getWindow().setAttributes(layoutpars);

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				sbbrightness.setThumb(dr_slider_knob_hold);
			}
		}

		// On release, highlights the icon for whichever limit the value ended at.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				sbbrightness.setThumb(dr_slider_knob);
			}
			if (curBrightnessValue >= 255) {
				imgmax.setImageDrawable(dr_imgmax);
			}else if (curBrightnessValue <= 30){
				imgmin.setImageDrawable(dr_imgmin); 
			}
		}
	};
	
	/**
	 * Ignores positions outside the contents list, so an empty list leaves the slider and label
	 * untouched; otherwise the label shows that entry's title.
	 */
	private void setSeekProgress (int position) {
		if(position>=0&&position<arrTableContents.size()){
			Log.v("componentId", "componentId"+arrTableContents.size());
			seekBar.setProgress(position);
			t_switchPageLabel.setText(arrTableContents.get(position).title);
		}
	}
	
	/**
	 * setBackground only exists from API 16, so API 15 and lower use setBackgroundDrawable.
	 */
	@SuppressLint("NewApi")
	private void setbuttonstate(View v,boolean isselected) {
		int drawableRes;
		if (isselected) {
			drawableRes = R.drawable.ff05_highlight_buttonbg;
		} else {
			drawableRes = R.drawable.ff05_buttonbg;
		}
		if (Build.VERSION.SDK_INT <= 15) {
			v.setBackgroundDrawable(getResources().getDrawable(drawableRes));
		} else {
			v.setBackground(getResources().getDrawable(drawableRes));
		}
	}
	
	/**
	 * While the user drags, only the chapter label follows the thumb; the page jumps to the chosen
	 * entry's src when the finger is lifted.
	 */
	private SeekBar.OnSeekBarChangeListener pageSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
			if (fromUser) {
				if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
					seekBar.setThumb(dr_slider_knob_hold);
					Log.v("scroll", "scroll_onProgressChanged"+progress);
				}
				setSeekProgress(progress);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.v("scroll", "scroll_onStartTrackingTouch");
			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				seekBar.setThumb(dr_slider_knob_hold);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.v("scroll", "scroll_onStopTrackingTouch"+seekBar.getProgress());
			if(seekBar.getProgress()<slidermaxValue){
				wvFreeFlowContentView.loadUrl("javascript:skipToChapter(\""+arrTableContents.get(seekBar.getProgress()).src+"\");");
			}
			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				seekBar.setThumb(dr_slider_knob);
			}
		}

	};
	
	/**
	 * Returns the index of the last entry whose src, with its '#' fragment removed, equals src
	 * ignoring case, or 0 when none matches. With entries "a.html#t1", "b.html" and "b.html#s2",
	 * the src "b.html" gives 2.
	 */
	private int getSeekProgress(String src, ArrayList<TableContentData> arrayToc) {
		String strSrc = "";
		int pos = 0;
		for (int i = 0; i < arrayToc.size(); i++) {
			strSrc = arrayToc.get(i).src;

			if (strSrc.contains("#")) {
				strSrc = strSrc.substring(0, strSrc.lastIndexOf("#"));
			}

				if (strSrc.equalsIgnoreCase(src)) {
					Log.v("checkff05", "checkff05_strSrc :"+strSrc+"src :"+src);
					pos = i;
					Log.v("pos", "pos"+pos);
				}
		}
		
		return pos;
	}
	
	/**
	 * increaseFont receives a change relative to the current button, not an absolute size. Going
	 * from tag 2 to 4 sends 0.5, and then from 4 to 1 sends -0.75.
	 */
	private void changefontSize(int currButtonTagValue) {
		float FontTagvalue = currButtonTagValue - currTagValue;
		fontscalevalue = (float) (FontTagvalue * 0.25);

		wvFreeFlowContentView.loadUrl("javascript:increaseFont(" + fontscalevalue + ")");
		currTagValue = currButtonTagValue;
	}
	
	/**
	 * The range 0..255 matches the system brightness scale, so progress and curBrightnessValue use
	 * the same units.
	 */
	private void initSliderBrightness() {
		sbbrightness.setMax(255);
		sbbrightness.setKeyProgressIncrement(1);
		try {
			curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			Log.e("Error", "Cannot access system brightness");
		}
		sbbrightness.setProgress((int) curBrightnessValue);
	}
	
	/**
	 * Runs on the background thread. It reads structured-content data, the extras map (selector,
	 * filePath, Highlight) and the ActionParameters string. Null instance ids and captions become
	 * empty strings.
	 */
	private void setExtraParams() {
		Bundle mBundle = getIntent().getBundleExtra("BundleExtra");

		if (mBundle != null) {
			mapExtras = (HashMap<String,Object>) mBundle.getSerializable("hashMapExtra");
			if (mBundle.getSerializable("structureContentExtra") != null) {
				
				StructureContentData stData = (StructureContentData) mBundle.getSerializable("structureContentExtra");
				structuredContentPath = stData.dataSrc;
				structuredDataId = stData.dataID;
				structureTemplatePath = stData.templatePath;
				instanceId = stData.guId;
				headerText = stData.caption;
				
				instanceId = (instanceId == null) ? "" : instanceId;
				headerText = (headerText == null) ? "" : headerText;
				contextName = headerText;
			}
		
			if (mapExtras != null) {
				if (mapExtras.containsKey("selector")) {
					selector = mapExtras.get("selector").toString();

				}
				if (mapExtras.containsKey("filePath")) {
					filePath = mapExtras.get("filePath").toString();
				}
				if (mapExtras.containsKey("Highlight")) {
					highlight = mapExtras.get("Highlight").toString();
				}
				
				// Joins the two extras into one anchor string, for example "a.html" and "sec2"
				// give "a.html#sec2".
				strSrc = filePath+"#"+selector;
			}
			
			// ActionParameters can set IsStructured, which defaults to false, and ContentFile. A
			// ContentFile given here takes priority, because parseProperties only fills
			// contentpath when it is still null.
			String actionParameters = mBundle.getString("ActionParameters");
			if (actionParameters != null) {
				HashMap<String, String> mapActionParams = (HashMap<String, String>) MapUtils.convertToMap(actionParameters);
				isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue(mapActionParams, "IsStructured", "false"));
				contentpath = mapActionParams.get("ContentFile");
			}
		}
	}
	
	/**
	 * Checks sqlite_master for this instance's table. If the table exists, it is renamed to temp_,
	 * recreated with the current schema, its seven columns are copied back and the temp table is
	 * dropped, so existing bookmarks are kept. The settings table query runs on both paths.
	 */
	private DBProcessor initDB(Context context) {
		DBProcessor dbProcessor = new DBProcessor(context,1);
		boolean tableExixts = false;
		FF05_TABLE_NAME = "FF05_" + (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");
		
		String alterTableQuery = "SELECT name as NAME FROM sqlite_master WHERE type='table' AND name= '"+ FF05_TABLE_NAME + "'";
		Log.v("sapna", "alterTableQuery ---> "+alterTableQuery);
		Cursor c = dbProcessor.executeQuery(alterTableQuery);
		// Any row with a non-empty name marks the table as existing.
		if (c != null && c.moveToFirst()) {
			do {
				String firstName = c.getString(c.getColumnIndex("NAME"));
				if (!firstName.equalsIgnoreCase("")) tableExixts = true;
				Log.v("sapna", "firstName --> "+firstName);
			} while (c.moveToNext());
		}
		if (c != null) c.close();
		
		// If the table exists, then do an alter to fulfill any new schema changes
		if (tableExixts) {
			Log.v("checkff05 : ", "ff05Table : tableExixts"+FF05_TABLE_NAME);
			String renameQuery = "ALTER TABLE '"+FF05_TABLE_NAME+"' RENAME TO 'temp_" + FF05_TABLE_NAME + "'";
			dbProcessor.executeDBManagement(renameQuery);
			
			String createTableQuery = "CREATE TABLE  IF NOT EXISTS '"+FF05_TABLE_NAME+"' ('pk' INTEGER PRIMARY KEY  AUTOINCREMENT  UNIQUE , 'Location' TEXT NOT NULL , 'ChapterTitle' TEXT, 'BookmarkText' TEXT , 'ComponentId' TEXT NOT NULL,'Percent' TEXT ,'DateTime' NUM NOT NULL)";
			dbProcessor.executeDBManagement(createTableQuery);
			
			dbProcessor.executeDBManagement(Utils.getSettingsTableQuery());
			
			String query = "INSERT INTO "+FF05_TABLE_NAME+" SELECT pk,Location,ChapterTitle,BookmarkText,ComponentId,Percent,DateTime FROM temp_"+FF05_TABLE_NAME;
			dbProcessor.executeDBManagement(query);
			
			String dropquery = "DROP TABLE temp_"+FF05_TABLE_NAME;
			dbProcessor.executeDBManagement(dropquery);
			
		} else {
			Log.v("checkff05 : ", "ff05Table : tableExixts else"+FF05_TABLE_NAME);
			Utils.Logd("ff05Table : ", "ff05Table : "+FF05_TABLE_NAME);
			String createTableQuery = "CREATE TABLE  IF NOT EXISTS '"+FF05_TABLE_NAME+"' ('pk' INTEGER PRIMARY KEY  AUTOINCREMENT  UNIQUE , 'Location' TEXT NOT NULL , 'ChapterTitle' TEXT, 'BookmarkText' TEXT , 'ComponentId' TEXT NOT NULL,'Percent' TEXT ,'DateTime' NUM NOT NULL)";
			dbProcessor.executeDBManagement(createTableQuery);
		}		
		dbProcessor.executeDBManagement(Utils.getSettingsTableQuery());
		return dbProcessor;
	}

	/* Escapes single quotes so the value can be used inside an SQL string literal */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Walks the tree depth first and adds children before their parent. [{A, children [B, C]}, D]
	 * is stored as B, C, A, D. An exception ends the walk for the current level and keeps the
	 * entries already added.
	 */
	private void recustiveTitleIterator(JSONArray jsonArr) {
		
		try {
			for (int i = 0; i < jsonArr.length(); i++) {

				JSONObject jsonobjcontents = jsonArr.getJSONObject(i);
				if (!jsonobjcontents.isNull("children")) {
					JSONArray jsonArrChildren = jsonobjcontents.getJSONArray("children");
					recustiveTitleIterator(jsonArrChildren);
				}
				
				yourcount++;
				String title = jsonobjcontents.getString("title");
				String src = jsonobjcontents.getString("src");
				
				arrTableContents.add(new TableContentData(title, src));
				Log.v("yourcount", "yourcount_title"+arrTableContents.get(i).title+"src"+arrTableContents.get(i).src);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Throws JSONException when the reply is not a JSON array. With 12 entries, the seek bar max
	 * becomes 11. It also hides the bottom bar.
	 */
	private void parseTocContents(String strjsoncontents) throws JSONException{
		ArrayList<TableContentData> arrayToc = new ArrayList<TableContentData>();
		JSONArray jsonarrcontentents = new JSONArray(strjsoncontents);
		recustiveTitleIterator(jsonarrcontentents);
	
		slidermaxValue = yourcount;
		hideBar();
		seekBar.setMax(slidermaxValue - 1);
		Log.v("yourcount", "yourcount"+slidermaxValue);
		Log.v("yourcount", "yourcount"+arrTableContents.size());
	}
	
	/**
	 * Restores the saved font button and night-mode toggle, builds the query string and loads the
	 * content file with a 1 s fade in. Saved night mode with offset 0.25 gives
	 * "?readmode=nightMode&fontscale=1.25"; with nothing saved, the URL ends in a bare "?".
	 */
	private void loadContent() {
		float currfontscale = getfontscalevaluessharedpref();
		String nightmodevalue = getnightmodevaluessharedpref();
		
		// The saved tag (0..4, default 2) is replayed as a click to select that button. currTagValue
		// is set to it first, so the replay sends no change and later deltas are measured from the
		// size the fontscale query sets.
		int pos = getfonttagvaluessharedpref(); // tag 
		View btn = arrforLinLAyouts.get(pos);
		currTagValue = pos;
		btn.performClick();
		
		String queryString = "";
		if (!nightmodevalue.equals("")) {
			queryString = "readmode="+nightmodevalue;
			if (nightmodevalue.equals("nightMode")) {
				btntogglenightmode.setChecked(true);
			} else {
				btntogglenightmode.setChecked(false);
			}
		}
		// The saved value is an offset from the middle size, so adding 1 gives the absolute scale:
		// offset 0 gives fontscale=1.0.
		if (currfontscale != -1f) {
			queryString += (queryString.length() > 0 ? "&" : "");
			queryString += "fontscale="+(currfontscale + 1f);
		} 
		if (filetoload != null) {
			wvFreeFlowContentView.setVisibility(View.VISIBLE);
			// For encrypted books, the path is moved from the shared base directory to the app's
			// files directory, and "Content" is rewritten to "content".
			if(BookShelfTheme.ENABLE_ENCRYPTION && PapyrusConst.IS_EPUB_BOOK){
				filetoload = filetoload.replace(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID, mContext.getFilesDir() +"/"+PapyrusConst.CURRENT_BOOK_ID);
				filetoload = filetoload.replace("Content", "content");
			}
			Animation fadein = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 1000);
			wvFreeFlowContentView.setAnimation(fadein);
			wvFreeFlowContentView.startAnimation(fadein);
			wvFreeFlowContentView.loadUrl(filetoload + "?" + queryString);
		}
		}
	
	// slider bottom bar
	private void showBar() {
		llSettings.setVisibility(View.VISIBLE);
		if (taShowSeekBar == null) {
			taShowSeekBar = GetAnimation.getTranslateAnim(0.0f, 0.0f, 1.0f, 0.0f, 300, Animation.RELATIVE_TO_SELF);
			taShowSeekBar.setFillAfter(true);
		}
		llSettings.setAnimation(taShowSeekBar);
		llSettings.startAnimation(taShowSeekBar);
		seekBar.setEnabled(true);
		seekBar.setClickable(true);
		llSettings.setEnabled(true);
		llSettings.setClickable(true);
		}

	/**
	 * Slides the bottom bar down by its own height. Its listener hides the settings panel as the
	 * animation starts, and the slider is disabled so the off-screen bar ignores touches.
	 */
	private void hideBar() {
		if (taHideSeekBar == null) {
			taHideSeekBar = GetAnimation.getTranslateAnim(0.0f, 0.0f, 0.0f, 1.0f, 300, Animation.RELATIVE_TO_SELF);
			taHideSeekBar.setFillAfter(true);
		}
		taHideSeekBar.setAnimationListener(new AnimListener(AnimListener.ANIM_HIDE_BAR));
		llSettings.setAnimation(taHideSeekBar);
		llSettings.startAnimation(taHideSeekBar);
		seekBar.setEnabled(false);
		seekBar.setClickable(false);
		llSettings.setEnabled(false);
		llSettings.setClickable(false);
	}
	
	
	/**
	 * Only ANIM_HIDE_BAR is passed in this class; any other type would make the panel visible but
	 * leave it disabled.
	 */
	private class AnimListener implements Animation.AnimationListener {

		public static final int ANIM_HIDE_BAR = 0;

		private int animType;

		public AnimListener(int animType) {
			
			this.animType = animType;
			
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			
			if (animType == ANIM_HIDE_BAR) {
				rlparentviewcontrolslayout.setVisibility(View.INVISIBLE);
				rlparentviewcontrolslayout.setEnabled(false);
			} else {
				rlparentviewcontrolslayout.setVisibility(View.VISIBLE);
				rlparentviewcontrolslayout.setEnabled(false);
			}
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			
			
		}

	}

	/**
	 * Hides the header as soon as its hide animation starts; only ANIM_HIDE_TOP_BAR is passed in
	 * this class.
	 */
	private class AnimListenertopbar implements Animation.AnimationListener {

		public static final int ANIM_HIDE_TOP_BAR = 0;

		private int animTypetopbar;

		public AnimListenertopbar(int animTypetopbar) {
			
			this.animTypetopbar = animTypetopbar;
			
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			
			if (animTypetopbar == ANIM_HIDE_TOP_BAR) {
				rlparentheadercontent.setVisibility(View.INVISIBLE);
			} else {
				rlparentheadercontent.setVisibility(View.VISIBLE);
			}
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			
			
		}

	}
	
	

	/**
	 * Keeps the native bottom bar and the page's own scrubber in step; the numbers are arguments
	 * to the page's showScrubber and hideScrubber functions.
	 */
	private void setScrubberState(boolean isScrubberVisible){
		String jsshowHideScrubber;
		if(isScrubberVisible){
			showBar();
			jsshowHideScrubber = "javascript:showScrubber(200)";
		}else{
			hideBar();
			jsshowHideScrubber = "javascript:hideScrubber(300,200)";
		}
		
		wvFreeFlowContentView.loadUrl(jsshowHideScrubber);
	}
	
    /**
     * The menu key toggles the header, scrubber and panel the same way a centre tap does, but only
     * on reflow pages or with a null event; every other key goes to the base activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
    	if (keyCode == KeyEvent.KEYCODE_MENU && (currPageType == PAGE_TYPE_REFLOW || event == null)) {
			areSettingcontrols = !areSettingcontrols;

			if (areSettingcontrols) {
				setScrubberState(true);
				setbookmarkdetails();
				showtopbar();
			} else {
				hidetopbar();
				setScrubberState(false);
				if (iscontrolpannelvisible) {
					
					if(isTablet){
						fadeoutsettingsbar();
					}else{
						hidesettingsbar();
					}
				}
			}
			
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
    	return handled;
    }
    
	
	/**
	 * Asks the page for its current location. The button is disabled and reset to the normal icon
	 * until the bookmark branch of onJsAlert gets the reply and turns it back on.
	 */
	private void setbookmarkdetails(){
		Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_setbookmarkdetails");
		wvFreeFlowContentView.loadUrl("javascript:alert('" + BOOKMARK_ALERT_PREFIX + "'+getBookmarkLocation())");
		btnBookmark.setEnabled(false);
		btnBookmark.setImageDrawable(dr_bookmark_normal);
		
	}
	
	private void getCurrentPageDetails() {
		wvFreeFlowContentView.loadUrl("javascript:alert('" + CURRENT_PAGE_DETAILS_ALERT_PREFIX + "'+getBookmarkLocation())");
	}

	private void moveForward() {
		wvFreeFlowContentView.loadUrl("javascript:moveForward();");
	}

	private void moveBackward() {
		wvFreeFlowContentView.loadUrl("javascript:moveBackward();");
	}
	
	/**
	 * Slides the header in from one height above and makes its buttons clickable. Brightness and
	 * night mode stay disabled until the panel itself is opened.
	 */
	@SuppressLint("NewApi")
	 private void showtopbar() {
		Utils.Logd("topbarShow", "topbarShow");
		areSettingcontrols = true;
		  rlparentheadercontent.setVisibility(View.VISIBLE);
		  viewControlsettings.setClickable(true);
		  tablecontent.setClickable(true);
		  btnback.setClickable(true);
		  btnBookmark.setClickable(true);
		  if(taShowtopBar==null){
			  taShowtopBar = GetAnimation.getTranslateAnim(0.0f, 0.0f, -1, 0.0f, 300, Animation.RELATIVE_TO_SELF);
			  taShowtopBar.setFillAfter(true);
		  }
		  rlparentheadercontent.setAnimation(taShowtopBar);
		  rlparentheadercontent.startAnimation(taShowtopBar);
		  sbbrightness.setEnabled(false);
		  btntogglenightmode.setClickable(false);
		  
	   
	  }
	 
	 /**
	  * Has no effect on fixed pages, so their header stays up. On reflow pages it slides the
	  * header up and makes every header and panel control unresponsive while hidden.
	  */
	 private void hidetopbar() {
		  Log.d("currentPagetype", "currentPagetype "+currPageType);
		  if(currPageType == PAGE_TYPE_REFLOW){
			  Utils.Logd("topbarHide", "topbarHide");
			  areSettingcontrols = false;
			  
			  if(taHidetopBar==null){
				  taHidetopBar = GetAnimation.getTranslateAnim(0.0f, 0.0f, 0.0f, -1, 300, Animation.RELATIVE_TO_SELF);
				  taHidetopBar.setFillAfter(true);
			  }
			  taHidetopBar.setAnimationListener(new AnimListenertopbar(AnimListenertopbar.ANIM_HIDE_TOP_BAR));
			  
			  
			  rlparentheadercontent.setAnimation(taHidetopBar);
			  rlparentheadercontent.startAnimation(taHidetopBar);
			  viewControlsettings.setClickable(false);
			  tablecontent.setClickable(false);
			  btnback.setClickable(false);
			  btnBookmark.setClickable(false);
			  sbbrightness.setEnabled(false);
			  btntogglenightmode.setClickable(false);
		  }
		  
	 }
	 
	 /**
	  * Phone version: slides the panel down from above and enables its brightness, font and
	  * night-mode controls.
	  */
	 @SuppressLint("NewApi")
	 private void showsettingsbar() {
		 Utils.Logd("barShow", "barShow");
		  iscontrolpannelvisible = true;
		  rlparentviewcontrolslayout.setVisibility(View.VISIBLE);
		  rlparentviewcontrolslayout.setClickable(true);
		  setbuttonstate(viewControlsettings, true);
		    
		  if(taShowpannelBar==null){
			  taShowpannelBar = GetAnimation.getTranslateAnim(0.0f, 0.0f, -1, 0.0f, 300, Animation.RELATIVE_TO_SELF);
	         taShowpannelBar.setFillAfter(true);
		  }
          rlparentviewcontrolslayout.setAnimation(taShowpannelBar);
          rlparentviewcontrolslayout.startAnimation(taShowpannelBar);
		  imgmax.setClickable(true);
		  imgmin.setClickable(true);
		  
		  for ( int i = 0 ; i < arrforLinLAyouts.size() ; i++ ) {
				arrforLinLAyouts.get(i).setClickable(true);
			}
		  sbbrightness.setEnabled(true);
		  btntogglenightmode.setClickable(true);
	 }
	 
	 /**
	  * Tablet version: fades the panel in over 500 ms instead of sliding, with the same controls
	  * enabled.
	  */
	 @SuppressLint("NewApi")
	 private void fadeinsettingsbar() {
		  iscontrolpannelvisible = true;
		  setbuttonstate(viewControlsettings, true);
		  rlparentviewcontrolslayout.setClickable(true);
	      Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	      fadeInAnimation.setDuration(500);
	      rlparentviewcontrolslayout.startAnimation(fadeInAnimation);
	      
	      rlparentviewcontrolslayout.setVisibility(View.VISIBLE);
		  imgmax.setClickable(true);
		  imgmin.setClickable(true);
		  
		  for ( int i = 0 ; i < arrforLinLAyouts.size() ; i++ ) {
				arrforLinLAyouts.get(i).setClickable(true);
			}
		  sbbrightness.setEnabled(true);
		  btntogglenightmode.setClickable(true);
		 
	 }
	 
	 /**
	  * Tablet version: starts a 500 ms fade, sets the panel invisible at once and disables its
	  * controls.
	  */
	 @SuppressLint("NewApi")
	private void fadeoutsettingsbar() {
		  iscontrolpannelvisible = false;
		  setbuttonstate(viewControlsettings, false);
		  
		  Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		  fadeOutAnimation.setDuration(500);
		  
		  rlparentviewcontrolslayout.startAnimation(fadeOutAnimation);
	      
	      rlparentviewcontrolslayout.setVisibility(View.INVISIBLE);
		  for ( int i = 0 ; i < arrforLinLAyouts.size() ; i++ ) {
				arrforLinLAyouts.get(i).setClickable(false);
			}
		  sbbrightness.setEnabled(false);
		  imgmax.setClickable(false);
		  imgmin.setClickable(false);
		  btntogglenightmode.setClickable(false);
		  rlparentviewcontrolslayout.setClickable(false);
	 }
	 
	 /**
	  * Phone version: slides the panel up by twice its height; the listener hides it as the slide
	  * starts.
	  */
	 @SuppressLint("NewApi")
	 private void hidesettingsbar() {
		 Utils.Logd("barHide", "barHide");
		  iscontrolpannelvisible = false;
		  setbuttonstate(viewControlsettings, false);
		  if(taHideBar==null){
			  taHideBar = GetAnimation.getTranslateAnim(0.0f, 0.0f, 0, -2.0f, 300, Animation.RELATIVE_TO_SELF);
			  taHideBar.setFillAfter(true);
		  }
		  taHideBar.setAnimationListener(new AnimListener(AnimListener.ANIM_HIDE_BAR));
		  rlparentviewcontrolslayout.setAnimation(taHideBar);
		  rlparentviewcontrolslayout.startAnimation(taHideBar);
		  
		  
		  for ( int i = 0 ; i < arrforLinLAyouts.size() ; i++ ) {
				arrforLinLAyouts.get(i).setClickable(false);
			}
		  sbbrightness.setEnabled(false);
		  imgmax.setClickable(false);
		  imgmin.setClickable(false);
		  btntogglenightmode.setClickable(false);
		  rlparentviewcontrolslayout.setClickable(false);
	 }
	 
    /**
     * Places the pointer arrow under the settings button in panel coordinates. Margin = button x −
     * panel x − arrow width/2 + button width/2 + 10. Button at 600, panel at 500, arrow 20 wide,
     * button 48 wide gives 600 − 500 − 10 + 24 + 10 = 124.
     */
    private void calculateArrowposition() {
        Utils.Logd("ff05", "ff05 rl: "+rlviewcontrolslayout.getLeft()+" : "+ rlviewcontrolslayout.getWidth());
	    Utils.Logd("ff05", "ff05 arrow: "+imgarrow.getLeft()+" : "+imgarrow.getWidth());

	    int[] arrBtnViewPos = new int[2];
	    int imgX ;
	    int[] arrimgViewPos = new int[2];

	    int[] arrContentViewPos = new int[2];
	    
	    RelativeLayout.LayoutParams llPopUpParam = (RelativeLayout.LayoutParams) imgarrow.getLayoutParams();
	    llPopUpParam.leftMargin = 0;
	    
	    viewControlsettings.getLocationInWindow(arrBtnViewPos);
	    imgarrow.getLocationInWindow(arrimgViewPos);
	    rlviewcontrolslayout.getLocationInWindow(arrContentViewPos);
	    
	    
	    int btnCenterX = arrBtnViewPos[0];

	    imgX = arrContentViewPos[0];
	    Utils.Logd("ff05", "ff05 new: "+imgX+" : "+btnCenterX);
	    Utils.Logd("ff05", "ff05 containerx : "+arrContentViewPos[0]);
	    llPopUpParam.setMargins(btnCenterX - imgX - (imgarrow.getWidth() / 2) + (viewControlsettings.getWidth() / 2) + 10, 0, 0, 0);
	    imgarrow.setLayoutParams(llPopUpParam);
	    arrArrowposition[0] = llPopUpParam.leftMargin;
	}
    
    /**
     * Stays -1 until calculateArrowposition has run; only index 0 is written.
     */
    private int[] arrArrowposition = new int[]{-1,-1};
	 
	 /**
	  * Reads the first property map of the content section: header text and colour, text copy,
	  * header visibility and forced orientation, then resolves the content file. It runs on the
	  * background thread, which is why the orientation change is posted to the UI thread.
	  */
	 private void parseProperties(){
		 if(componentData!=null){
			 ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties("/sections/section[@name='content']/properties", componentData);
			 
			 if (propertymaplist != null && propertymaplist.size() > 0) {
				 HashMap<String, String> mapPropertyList = propertymaplist.get(0);
				 headerText = Utils.getKeyValue(mapPropertyList, "HeaderText", "");
				 headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapPropertyList, "HeaderTextColor", "#ffffff"), "#ffffff");
				 allowTextCopy = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList, "AllowTextCopy", "false"));
				 
				 
				 boolean showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList, "ShowHeaderText", "False"));
				 // 0 and 4 are the values of View.VISIBLE and View.INVISIBLE.
				 headerTextVisibility = (showHeaderText)?0:4;
				 
				// Setting the orientation of the device
				 forcedOrientations = Utils.getKeyValue(mapPropertyList, "ForcedOrientations", "");
				 ((Activity) mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String orientation = forcedOrientations;
						
						// An empty orientation property falls back to the default screen
						// configuration.
						if(!orientation.equals(null) && !orientation.equals("")){
							fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);
							DisplayUtils.setScreenForcedOrientations(fOrientations, (Activity)mContext);
						}else{
							DisplayUtils.setScreenConfiguration((Activity)mContext);
						}
					}
				 });
					
				 /*Disable long click if this property is false*/
				 wvFreeFlowContentView.setLongClickable(true);
				 // A long-click listener that returns true consumes long presses, so the WebView's
				 // own long-press handling does not run.
				 if(!allowTextCopy){
					 wvFreeFlowContentView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							return true;
						}
					});
				 }
				 if(contentpath==null && mapPropertyList.get("ContentFile") != null){ // when the contentpath is not there 
					 contentpath = mapPropertyList.get("ContentFile");
				 }
				 setContentPath(contentpath);
			 }
			 
		 }
	 }
	 
	 /**
	  * Uses the contentpath field as an XPath into the component XML and reads the instanceId
	  * attribute and the first page url, which FileUtils resolves to a content path. If the node
	  * is missing or the lookup fails, filetoload stays null and loadContent loads nothing.
	  */
	 private void setContentPath(String xPath){ 
		 filetoload = null ;
		Node contentNode = DataProcessor.parseXMLNode(this.contentpath, componentData.getXmlParser());
		if(contentNode!=null){
			this.contentpath += "/pages/page/@url";
			instanceId = ((DefaultAttribute)contentNode.selectSingleNode("@instanceId")).getStringValue(); 
			try {
				filetoload = contentNode.selectSingleNode("pages/page/@url").getStringValue();
				/* resolve the page url to the content path */
				filetoload = FileUtils.getContentPath(mContext, filetoload);
				Log.v("FileToLoad", "filetoload --> "+filetoload); 
				CustomLog.writeCustomLog("filetoload --> "+filetoload);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	 }
	 
	 
	 /**
	  * Gestures run only when the WebView is not zoomed in, so pinch-zoomed fixed pages can be
	  * panned without turning pages.
	  */
	 public class FF05_GestureDetector extends GestureDetector.SimpleOnGestureListener{
		 @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			Log.d("onscroll onfling", "onscroll onfling"+wvFreeFlowContentView.isZoomedIn());
			
			if (!wvFreeFlowContentView.isZoomedIn()) {   
				
				
				// The first fling after the chrome is shown also hides the header, scrubber and
				// any open panel.
				if (areSettingcontrols) {
					String jshideScrubber = "javascript:hideScrubber(300,200)";
					wvFreeFlowContentView.loadUrl(jshideScrubber);
					hidetopbar();
					setScrubberState(false);
					if (iscontrolpannelvisible) {
						
						if(isTablet){
							fadeoutsettingsbar();
						}else{
							hidesettingsbar();
						}
					}
				}
				
				
				try {
					// A swipe to the left turns forward: e1.x 300 to e2.x 200 at −800 px/s moves
					// 100 px at 800 px/s, which passes both limits. The mirrored case turns back.
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						
		                moveForward();
		                
		                // Fixed pages refresh the bookmark through onSingleTapConfirmed(null),
		                // which with a null event only calls setbookmarkdetails. Reflow pages call
		                // it directly and also hide the page scrubber at once.
		                if (currPageType != PAGE_TYPE_REFLOW) {
		                	//refresh the bookmark state after moveForward for fixed layout
		                	new Handler().postDelayed(new Runnable() {	
		                		@Override
		                		public void run() {
		                			onSingleTapConfirmed(null);
		                		}
		                	}, 800);
		                } else {
		                	new Handler().postDelayed(new Runnable() {	
		                		@Override
		                		public void run() {
		                			setbookmarkdetails();
		                		}
		                	}, 1000);
		                	wvFreeFlowContentView.loadUrl("javascript:hideScrubber(0,0)");
		                }
		                
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		                
						moveBackward();
						
		                if (currPageType != PAGE_TYPE_REFLOW) {
		                	
		                	//refresh the bookmark state after moveBackward for fixed layout
		                	new Handler().postDelayed(new Runnable() {
		                		@Override
		                		public void run() {
		                			onSingleTapConfirmed(null);
		                		}
		                	}, 1000);
		                } else {
		                	
		                	new Handler().postDelayed(new Runnable() {	
		                		@Override
		                		public void run() {
		                			setbookmarkdetails();
		                		}
		                	}, 1000);
		                	wvFreeFlowContentView.loadUrl("javascript:hideScrubber(0,0)");	                	
		                }
					}
				} catch (Exception e) {
				}
			}
			Log.d("onscroll onfling", "onscroll onfling"+wvFreeFlowContentView.isZoomedIn());
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		 
		
		/**
		 * Closes an open panel and applies the current brightness to the window again. It returns
		 * false, so the WebView still scrolls.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			int scroll = 100;
			long diffx = (long)Math.abs(e1.getX() - e2.getX());
			long diffy = (long)Math.abs(e1.getY() - e2.getY());
			
			
			Log.d("diff","diffx"+diffx +"diffy"+diffy+"distanceY"+distanceY+"distanceX"+distanceX);
			
			Log.d("onscroll onfling", "onscroll onfling"+wvFreeFlowContentView.isZoomedIn());
			
			if (!wvFreeFlowContentView.isZoomedIn()) {   
				if( iscontrolpannelvisible==true){
					   setScrubberState(false);
					   if (iscontrolpannelvisible) {
						   if(isTablet){
								fadeoutsettingsbar();
							}else{
								hidesettingsbar();
							}
					   }
					   
				   }
				
				
				try {
					
					android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
				} catch (SettingNotFoundException e) {
					e.printStackTrace();
				}
				layoutpars = getWindow().getAttributes();
				layoutpars.screenBrightness = curBrightnessValue / 255;
				getWindow().setAttributes(layoutpars);
				
				int seekprogupward = (int)(scroll*((e1.getY() - e2.getY()) / 255));
				int seekprogdownward = (int)(scroll*((e2.getY() - e1.getY()) / 255));
				
				
				int brightnessUp = (int) (curBrightnessValue + seekprogupward);
				int brightnessDown = (int) (curBrightnessValue - seekprogdownward);
				
				
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE ){
					
					
				}else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE ){
					
					
				}
				
			}
			Log.d("onscroll onfling", "onscroll onfling"+wvFreeFlowContentView.isZoomedIn());
			return false;
		}

		

		
	 
		 /**
		  * On reflow pages, a tap not on a link or image turns the page in the outer fifths: on a
		  * 1080 px screen, x below 216 goes back and x above 864 goes forward. Any other tap
		  * toggles the header, scrubber and panel. A null event only refreshes the bookmark state.
		  */
		 @Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			 if (currPageType == PAGE_TYPE_REFLOW || e == null) {
				    if (e == null) {
						setbookmarkdetails();
					}
				    
				    if (currPageType == PAGE_TYPE_REFLOW) {

				    	
						WebView.HitTestResult hr = wvFreeFlowContentView.getHitTestResult();
						Log.i("ff05", "getExtra = "+ hr.getExtra() + "\t\t Type=" + hr.getType());
		
						// getExtra() is non-null when the tap hit a link or image, so those taps
						// never turn the page.
						if (hr.getExtra() == null) {
							if(e.getX() < (PapyrusConst.SCREEN_WIDTH / 5)){
								moveBackward();
								return false;
							}else if(e.getX() > ((PapyrusConst.SCREEN_WIDTH * 4) / 5)){
								moveForward();
								return false;
							}
						}
						
						areSettingcontrols = !areSettingcontrols;
						Log.d("istopbarvisible", "istopbarvisible"+areSettingcontrols);
						
						if (areSettingcontrols) {
							
							setScrubberState(true);
							setbookmarkdetails();
							showtopbar();
							
						} else {
							
							
							hidetopbar();
							setScrubberState(false);
							if (iscontrolpannelvisible) {
								
								if(isTablet){
									fadeoutsettingsbar();
								}else{
									hidesettingsbar();
								}
							}
				
							
						}
				    }
		          
		  }
			  
			return false;
		}
		 
	 }
	
	/**
	 * Background work reads the intent extras, either header visibility for structured content or
	 * the component properties, and opens the bookmark table. onPostExecute then loads the page on
	 * the UI thread.
	 */
	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			
			setExtraParams();
			if (structuredContentPath != null) {
				/*for structured content*/
				headerTextVisibility = HomeComponentProperties.getInstance().getHeadertextVisibility();
			} else
				parseProperties();
			
			dbProcessor = initDB(mContext);
			return null;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Preferences are per instance, "FF05_" plus instanceId, and must exist before
			// loadContent, because its getters read sharedPref.
			sharedPref = getSharedPreferences("FF05_" + instanceId, MODE_PRIVATE);
			loadContent();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Log.v("contentstartjsonmessage", "contentstartjsonmessage : test");
					// Asked 300 ms after the load starts; the reply goes to the startup contents
					// branch of onJsAlert, which fills the slider.
					wvFreeFlowContentView.loadUrl("javascript:alert('"+TOC_ALERT_START_PREFIX+"'+getTOC())");
					
				}
			}, 300);
			 
			// setProgress calls the brightness listener when the value changes, which clamps the
			// value to 30..255 and applies it to the window.
			curBrightnessValue = getbrightnessvaluessharedpref();
			sbbrightness.setProgress((int) curBrightnessValue);
			if (isTablet) {
				toc_title.setText(headerText);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
	
	
	
	 /**
	  * A click on the already selected size does nothing. Otherwise the tag is saved in ff05_pref,
	  * the relative change is sent to the page, and the selected and previous buttons swap their
	  * images and background colours.
	  */
	 private View.OnClickListener onClicklistenerforFontsize = new View.OnClickListener() {
		 
		 @Override
		 public void onClick(View v) {
			final int tag = (Integer) v.getTag();
			if (previousSelected == null || (Integer)previousSelected.getTag() != tag) {
				SharedPreferences.Editor editor = ff05_pref.edit();
				editor.putInt("ff05_fontsize_" + instanceId, tag);
				editor.commit();
				changefontSize(tag);
				changeFontbuttonImage(v, "font_selected_"+tag, "#000000");
				if (previousSelected != null) changeFontbuttonImage(previousSelected, "font_normal_"+previousSelected.getTag(), "#EEF2F3");
				previousSelected = v;
			}
		 }
	 };
	 
	 /**
	  * The font button shown as selected; null until the first font click, which lets
	  * loadContent's replayed click always go through.
	  */
	 private View previousSelected = null;
	 
	 private View.OnClickListener onClickListener = new View.OnClickListener() {
		 @SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Opening shows the scrubber and places the arrow before the panel appears;
				// closing hides both and disables the panel.
				case BTN_SETTINGS_ID:
					iscontrolpannelvisible = !iscontrolpannelvisible;
					if (iscontrolpannelvisible) {
						setScrubberState(true);
						calculateArrowposition();
						if(isTablet){
							fadeinsettingsbar();
						}else{
							showsettingsbar();
						}
						
					} else {
						setScrubberState(false);
						if(isTablet){
							fadeoutsettingsbar();
						}else{
							hidesettingsbar();
						}
						rlparentviewcontrolslayout.setEnabled(false);
					}
					break;
					
				// Highlights the contents button, closes any open panel and asks the page for its
				// contents; the reply opens the contents screen, and onActivityResult clears the
				// highlight.
				case BTN_TABLECONTENT_ID:
					setbuttonstate(tablecontent,true);
					if (iscontrolpannelvisible) {
						setScrubberState(false);
						if(isTablet){
							fadeoutsettingsbar();
						}else{
							hidesettingsbar();
						}
					}
					
					wvFreeFlowContentView.loadUrl("javascript:alert('" + TOC_ALERT_PREFIX + "'+getTOC())");
					break;
					
				case BTN_BACK_ID:
					setbuttonstate(btnback,true);
					onBackPressed();
					break;
					
				// setProgress goes through the brightness listener, so the low button's 0 is
				// clamped to 30 before it reaches the window.
				case BTN_BRIGHT_HIGH_ID:
					sbbrightness.setProgress(255);
					imgmax.setImageDrawable(dr_imgmax);
					imgmin.setImageDrawable(dr_imgmin_normal);
					break;
					
				case BTN_BRIGHT_LOW_ID:
					sbbrightness.setProgress(0);
					imgmin.setImageDrawable(dr_imgmin);
					imgmax.setImageDrawable(dr_imgmax_normal); 
					break;

				case BTN_BOOKMARK_ID:
					
					// Deletes only the row matching all four captured fields; rows are compared by
					// their stored text, so percent must be spelled as it was when inserted.
					if (isBookmarked) {
						
						dbProcessor.executeDBManagement("DELETE FROM " + FF05_TABLE_NAME + " WHERE Location='"+escapeSql(location)+"'and ComponentId='"+escapeSql(componentId)+"' and Percent = '"+escapeSql(percent)+"' and BookmarkText='"+escapeSql(bookmarktext)+"'");
						Utils.showToast(mContext, "Bookmark Deleted.");
						
						isBookmarked = false;
						Log.v("checkff05", "checkff05_isBookmarked_delete");
						btnBookmark.setImageDrawable(dr_bookmark_normal);
					} else {
						// A null location means no bookmark reply has arrived yet; the details are
						// asked for again and nothing is stored on this click.
						if (location == null) {
							setbookmarkdetails();
							break;
						}

						// Percent is stored as the text of a Double, for example "0.35", which the
						// reply branch of onJsAlert later compares against.
						dbProcessor.executeDBManagement("INSERT INTO " + FF05_TABLE_NAME
								+ " (Location,ChapterTitle,BookmarkText,ComponentId,Percent,DateTime) VALUES ('"+escapeSql(location)+"','"+escapeSql(chapterTitle)+"','"+escapeSql(bookmarktext)+"','"+escapeSql(componentId)+"','"+escapeSql(percent)+"','" + System.currentTimeMillis() + "')");
						Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_location" + location);
						Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_chapterTitle" + chapterTitle);
						Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_bookmarktext" + bookmarktext);
						Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_percent" + percent);
						
						Utils.showToast(mContext, mContext.getResources().getString(R.string.toast_bookmark_added));
						
						isBookmarked = true;
						Log.v("checkff05", "checkff05_isBookmarked_insert");
						btnBookmark.setImageDrawable(dr_bookmark_selected);

					}
					break;
				}	 
		}
	};
	 
	 	/**
	 	 * The base activity runs first, then the page is asked for its last-read location.
	 	 * setvaluessharedpref assigns the editor field before this method returns, and the
	 	 * last-read branch of onJsAlert later writes the reply through that same editor.
	 	 */
	 	@Override
	  	public void onBackPressed() {
	  		super.onBackPressed(); 
	  		wvFreeFlowContentView.loadUrl("javascript:alert('" + LAST_READ_PAGE + "'+getBookmarkLocation())");
	  		setvaluessharedpref();
	  		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  	}
	 
	   /**
	    * Reapplies the window flags and screen size, and closes an open tablet panel, whose width
	    * was set from the screen width in init.
	    */
	   @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        Utils.setHardWareFlags(getWindow());
	        DisplayUtils.setCurrentScreenDimension(mContext);
	        if (iscontrolpannelvisible && isTablet) fadeoutsettingsbar();
	    }  
	   
	   /**
	    * Each handled alert is confirmed and returns true, so no dialog appears. A message with no
	    * known prefix returns false and gets the WebView's default handling.
	    */
	   final class ChromeClient extends WebChromeClient {
		   
		    @SuppressLint("NewApi")
			@Override
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		    	Log.v("checkff05", "checkff05_buttonmessage"+message);
		    	if (message.startsWith(TOC_ALERT_START_PREFIX)) {
					contentstartjsonmessage = message.substring(TOC_ALERT_START_PREFIX.length());
					
					Log.v("contentstartjsonmessage", "contentstartjsonmessage : " + contentstartjsonmessage);
					
					
					try {
						Log.v("contentstartjsonmessage", "contentstartjsonmessage_inside_try : ");
						parseTocContents(contentstartjsonmessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					result.confirm();
					return true;
				} 
		    	
		    	else if (message.startsWith(TOC_ALERT_PREFIX)) {
					// The raw contents JSON and the current brightness are passed on to the
					// contents screen.
					contentjsonmessage = message.substring(TOC_ALERT_PREFIX.length());
						
					result.confirm();
					Intent intent = new Intent(getApplication(), FF05TableContent.class);
					intent.putExtra("contentjsonmessage", contentjsonmessage);
					intent.putExtra("curBrightnessValue", curBrightnessValue);
					startActivityForResult(intent, REQUEST_CODE_TABLECONTENT);
					
					return true;
				} else if (message.startsWith(LAST_READ_PAGE)) {
				lastreadpagemessage = message.substring(LAST_READ_PAGE.length());
				
				result.confirm();
				// Fields are reset first; the preference writes come only after every value has
				// been parsed, so a bad reply stores nothing.
				lastreadlocation = "";
				lastreadchapterTitle = "";
				lastreadktext = "";
				lastreadcomponentId = "";
				lastreadpercent = 0.0;
				
				try {
					JSONObject jsonoblastreadcontents = new JSONObject(lastreadpagemessage);
					lastreadlocation = jsonoblastreadcontents.getString("location");
					lastreadchapterTitle = jsonoblastreadcontents.getString("chapterTitle");
					lastreadktext = jsonoblastreadcontents.getString("text");
					lastreadcomponentId = jsonoblastreadcontents.getString("componentId");
					lastreadpercent = jsonoblastreadcontents.getDouble("percent"); 
					editor.putString("LAST_READ_LOCATION_KEY", lastreadlocation);
					editor.putString("LAST_READ_CHAPTERTITLE_KEY", lastreadchapterTitle);
					editor.putString("LAST_READ_TEXT_KEY", lastreadktext);
					editor.putString("LAST_READ_COMPONENT_ID_KEY", lastreadcomponentId);
					// Stored as text, for example 0.42 becomes "0.42", which
					// getlLastReadValuesSharedPref reads back with parseFloat.
					editor.putString("LAST_READ_PERCENT_KEY", "" + String.valueOf(lastreadpercent));
					editor.commit();
		            
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return true;
			}
		    	else if (message.startsWith(BOOKMARK_ALERT_PREFIX)) {
					bookmarkjsonmessage = message.substring(BOOKMARK_ALERT_PREFIX.length());
						
					result.confirm();
						// Resetting first means a failed parse leaves empty strings rather than
						// the previous page's values.
						location = "";
						chapterTitle = "";
						bookmarktext="";
						componentId="";
						percent="";
						try {
							JSONObject jsonobjbookmarkcontents = new JSONObject(bookmarkjsonmessage);
							location = jsonobjbookmarkcontents.getString("location");
							chapterTitle = jsonobjbookmarkcontents.getString("chapterTitle");
							bookmarktext = jsonobjbookmarkcontents.getString("text");
							componentId = jsonobjbookmarkcontents.getString("componentId");
							percent = "" + jsonobjbookmarkcontents.getDouble("percent");
							Log.v("componentId", "componentId "+ componentId+"arrayTOC"+arrTableContents.size());
							
							// Moves the chapter slider to the contents entry that matches the
							// reported componentId.
							setSeekProgress(getSeekProgress(componentId,arrTableContents));
							
							boolean isStoredLastReadDetails;
							String drmBookID = PapyrusConst.CURRENT_BOOK_ID;
							String appName = PapyrusConst.APP_NAME;
							// This local shadows the componentId field only inside the try, so the
							// last-read store gets the component's instance id, while the SELECT
							// below still uses the page's componentId.
							String componentId = componentData.getInstanceID();
							isStoredLastReadDetails = Utils.storelastFFReadDetails(mContext, drmBookID, appName, componentId, true, location, ""+percent);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						 
						// Any row with the same location, componentId and percent marks the page
						// as bookmarked and sets the selected icon.
						String selectquery = "SELECT * FROM "+FF05_TABLE_NAME+" WHERE Location='"+escapeSql(location)+"'and ComponentId='"+escapeSql(componentId)+"' and Percent = '"+escapeSql(percent)+"'";
						Cursor c =  dbProcessor.executeQuery(selectquery);
						if (c!= null && c.moveToFirst()){
							keyforcurrentpage = (Math.random())*1000+"";
							do {
								String lctn =c.getString(c.getColumnIndex("Location"));
								String BookmarkAlertLocationprefix =  BOOMARK_LOCATION_ALERT_PREFIX + ":"+ lctn +":";
								Log.v("checkff05", "checkff05_buttonenavbled:"+BookmarkAlertLocationprefix+"----"+lctn);
								
								String cmpntId =c.getString(c.getColumnIndex("ComponentId"));
								Double prcnt =c.getDouble(c.getColumnIndex("Percent"));
								Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_cmpntId"+cmpntId);
								Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_percent"+prcnt);
								Log.v("sapna_ff05_bookmark", "sapna_ff05_bookmark_keyforcurrentpage"+keyforcurrentpage);
								Log.v("checkff05", "checkff05_buttonenavbled_1");
							} while (c.moveToNext());
							
							isBookmarked = true;
							btnBookmark.setImageDrawable(dr_bookmark_selected);
							Log.v("checkff05", "checkff05_buttonenavbled:");
							
						}else{
	                        
                           isBookmarked = false;
                            btnBookmark.setImageDrawable(dr_bookmark_normal);
                            Log.v("checkff05", "checkff05_buttonenavbled_1");
                           
						}
						if (c != null) c.close();
						// Turns the button back on after setbookmarkdetails disabled it, now that
						// location and the bookmark state are known.
						btnBookmark.setEnabled(true);
						return true;
					} else if (message.startsWith(GET_PAGE_TYPE)) {
						String pageType = message.substring(GET_PAGE_TYPE.length());
						// "fixed" in any letter case switches to the fixed layout; any other type
						// hides the header after 3 s, so reflow pages open with the header visible
						// at first.
						if(pageType.equalsIgnoreCase("fixed")) {
							currPageType = PAGE_TYPE_FIXED;
							setFixedLayout();
						}else{
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									hidetopbar();
								}
							}, 3000);
						}
						result.confirm();

						return true;
					}
		    	return false;
		    }
	 }

}
