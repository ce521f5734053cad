/*
 * Builds a paged reading screen where each page of a parsed page list becomes a TabHost tab that
 * hosts an FF03TabContent activity through a LocalActivityManager. onCreate reads the intent
 * extras, sets up the views and slide animations in init, and then reads the header and tab-style
 * properties in renderHeader. It then parses the page list and creates the tabs before selecting
 * the first page. Each later tab change goes from the listener to gotoTab, which slides the old
 * and new views, updates the header details and recolours the indicators while moving the arrow.
 * The order matters: renderHeader must run before parseTabContent and createTabs, because it may
 * supply contentFile and sets the colours and showText they use.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Free-flow content screen that shows each page as a tab
 * below a {@link FreeFlowHeader}.
 * 
 * @see {@link FreeFlowHeader}.
 * @see {@link FF03TabContent}.
 * 
 */
public class FF03 extends PapyrusBaseLibraryActivity {
	// Declare global variables
	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 320;
	private final int FOOTER_HEIGHT_RATIO = 0;
	private final int RATIO_CALCULATED_FOR = 480;
	private final int TABS_MARGIN = 1;
	/**
	 * Starts at 150 until setTabWidth divides the display width among the tabs; setTabSpace and
	 * setArrowLeft both read it.
	 */
	private int TAB_WIDTH = 150;
	/**
	 * Index of the tab shown before the current one, or -1 before any selection; gotoTab compares
	 * against it to choose the slide direction, and setSelectedTab only deactivates it when it is
	 * non-negative.
	 */
	private int prevSelectedIndex = -1;
	/**
	 * Last selected tab; onConfigurationChanged repositions the arrow only once this is no longer
	 * -1.
	 */
	private int currentTabIndex = -1;
	/**
	 * Counts tabs as createTabs adds them; it also supplies the tab spec tags and the divisor for
	 * TAB_WIDTH.
	 */
	private int   noOfTabs        = 0;
	private Intent intent;
	private String contentFile = null;
	private FrameLayout fTabcontent;
	private String headerText;
	/**
	 * When a background bitmap is non-null, changeTabUI shows it instead of the matching colour.
	 */
	private Bitmap bmpActiveBtnBg = null;
	private Bitmap bmpInActiveBtnBg = null;
	private int activeBtnBgColor;
	private int inactiveBtnBgColor;
	private int btnForeColor;
	private int btnForeColorInactive;
	private boolean showText = true;
	
	public static Context mContext;
	private ComponentData componentData;
	private AccelerateInterpolator interpolator = new AccelerateInterpolator();
	/**
	 * View of the previously shown tab, kept so the next change can animate it out.
	 */
	private View prevView = null;
	
	/**
	 * Zero-based page to open first, held in a static so it outlives this instance.
	 */
	public static int firstPageIndex = -1;
	private LocalActivityManager mlam;
	/**
	 * TabHost reports only the tag, so the index is read back from tabHost before tracking and
	 * switching.
	 */
	private TabHost.OnTabChangeListener onTabChabnge= new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			int index = tabHost.getCurrentTab(); //tab is changed so get new index
			trackEvent(tabId);
			gotoTab(index);
		}
	};

	/**
	 * Moving to a higher index slides the new view in from the left and the old one out to the
	 * right, and any other move does the reverse. For example, going from tab 1 to tab 3 uses
	 * currFromLeftAnim and prevGoRightAnim, while going from 3 to 1 uses currFromRightAnim and
	 * prevGoLeftAnim.
	 */
	private void gotoTab(int index){				
		View currentView = tabHost.getCurrentView();
		FFUtils.setMblurbDetails(mContext, ffHeader, index, arrPageList, instanceId, false);		
		// Flip left
		if(index > prevSelectedIndex){
			// Tab 0 cannot be reached with a higher index than a selected tab, so in this branch
			// it only comes up on first display, when prevSelectedIndex is -1; it then appears
			// without sliding in.
			if(index!=0)
				currentView.setAnimation(currFromLeftAnim);
			if(prevView!=null){
				prevView.setAnimation(prevGoRightAnim);
				prevView.startAnimation(prevGoRightAnim);
			}
			if(index!=0)
				currentView.startAnimation(currFromLeftAnim);
		}
		else{ // Flip Right
			currentView.setAnimation(currFromRightAnim);
			if(prevView!=null){
				prevView.setAnimation(prevGoLeftAnim);
				prevView.startAnimation(prevGoLeftAnim);
			}
			currentView.startAnimation(currFromRightAnim);

		}
		prevView = currentView;
		setSelectedTab(index); 
	}

	public static boolean pageScrolled = false;

	private String instanceId;

	private AnimationSet prevGoLeftAnim;

	private AnimationSet currFromLeftAnim;

	private AnimationSet prevGoRightAnim;

	private AnimationSet currFromRightAnim;

	/**
	 * Overwritten in onCreate before init builds the slide animations, since getTabSlideAnimation
	 * copies the value at construction.
	 */
	private static int ANIM_DURATION = 600;
	
	/**
	 * Sends a single-entry map keyed by the page-list instance id, with the tab tag ("1" to "n")
	 * as its value.
	 */
	private void trackEvent(String eventName){		
		Map<String, String> mapTrack = new HashMap<String, String>();
		mapTrack.put(instanceId, eventName);
		TrackEvent(mapTrack);
	}


	private int prevArrLeft = 0;
	private ArrayList<HashMap<String, String>> arrPageList = new ArrayList<HashMap<String,String>>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// A recreated instance with saved state finishes at once instead of rebuilding its tabs.
		if (savedInstanceState != null)
			finish();
		else {

			setContentView(R.layout.ff03);
			
			ANIM_DURATION = PapyrusConst.IS_TABLET ? 570 : 480;
			DisplayUtils.setScreenConfiguration(this);
			Utils.setHardWareFlags(getWindow());

			setExtraParams();
			init();

			setCurrentScreenDimensions();
			// Runs after init, because tabHost.setup in init attaches mlam.
			mlam.dispatchCreate(savedInstanceState);
			renderHeader();

			parseTabContent();
			
			if(arrPageList.size() > 0){
				createTabs();
			}


			if(arrPageList!=null && arrPageList.size() > 0){

				// Only taken when parseTabContent yields -1, that is when the content file gives a
				// first page of 0; the index then comes from the navigation index and file path.
				if (firstPageIndex < 0)
					firstPageIndex = FFUtils.getFirstPageIndex(
							extraParamsData.getNavigateToIndex(), arrPageList,
							extraParamsData.getFilePath());

				FFUtils.setMblurbDetails(mContext, ffHeader, firstPageIndex, arrPageList, instanceId,true);
				tabHost.setCurrentTab(firstPageIndex);
				
				// Tab 0 was drawn active by addTab, so pointing prevSelectedIndex at it lets
				// setSelectedTab deactivate it and makes the first move slide in from the left.
				if(firstPageIndex!=0){
					prevSelectedIndex = 0;
				}

				gotoTab(firstPageIndex);				
			}
		}
	}
	private LinearLayout llTabBar;
	private LinearLayout llTabsContainer;
	private ImageView ivArrow;
	private FreeFlowHeader ffHeader;
	private ImageView ivheaderShadow;
	private boolean showHeaderText;
	private String forcedOrientations;
	private EnumForcedOrientations fOrientations;
	private int headerTextColor;
	private int headerTextVisiblity;
	/**
	 * Initialize all Components
	 */
	private void init() {

		// The component data must already be published globally before this activity starts,
		// because everything below reads from it.
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA ;
		pageScrolled = false;
		mContext    = this;
		componentInstanceID  = componentData.getInstanceID();
		// This may be replaced by parseTabContent when the content file carries its own instance
		// id.
		instanceId = getIntent().getStringExtra("instnaceId");

		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabHost      = (TabHost)    findViewById(android.R.id.tabhost);
		// The second argument is false, so the manager keeps several tab activities alive rather
		// than only one.
		mlam = new LocalActivityManager(this, false);
		tabHost.setup(mlam);
		fTabcontent  = (FrameLayout) findViewById(android.R.id.tabcontent);
		llTabBar = (LinearLayout) findViewById(R.id.llTabBar);
		llTabsContainer = (LinearLayout) findViewById(R.id.llTabsContainer);
		ivArrow = (ImageView) findViewById(R.id.ivArrow);
		ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);
		ivheaderShadow = (ImageView)findViewById(R.id.ivheaderShadow);
		Drawable dd = getResources().getDrawable(R.drawable.tab_arrow);
    	RelativeLayout.LayoutParams tabBarParam = (RelativeLayout.LayoutParams) llTabBar.getLayoutParams();    	
    	// The tab bar sits the arrow's height minus 2 px below the top, so the arrow overlaps it
    	// by 2 px; setLayoutParams reuses arrowHeight.
    	tabBarParam.setMargins(0, dd.getIntrinsicHeight()-2, 0, 0);
    	llTabBar.setLayoutParams(tabBarParam);
    	arrowHeight = dd.getIntrinsicHeight();
		
    	// The offsets are fractions of the parent width, so -1.0 means one full width to the left;
    	// outgoing views slide away from 0 and incoming views slide to 0.
    	prevGoLeftAnim = new AnimationSet(true);
    	prevGoLeftAnim.addAnimation(getTabSlideAnimation(0.0f,-1.0f));
    	currFromLeftAnim = new AnimationSet(true);
    	currFromLeftAnim.addAnimation(getTabSlideAnimation(-1.0f,0.0f));
    	
    	prevGoRightAnim = new AnimationSet(true);
    	prevGoRightAnim.addAnimation(getTabSlideAnimation(0.0f,1.0f));
    	currFromRightAnim = new AnimationSet(true);
    	currFromRightAnim.addAnimation(getTabSlideAnimation(1.0f,0.0f));
    	
		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		
		AndroidBug5497Workaround.assistActivity(this);
		
	}

	/**
	 * This translation is horizontal only, with a Y offset of 0 at both ends.
	 */
	private Animation getTabSlideAnimation(float fromX,float toX) {
		Animation inFromRight;
        inFromRight = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, fromX,Animation.RELATIVE_TO_PARENT, toX,
                		Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(ANIM_DURATION);
        inFromRight.setInterpolator(interpolator);
		return inFromRight;
	}

	
	/**
	 * contentFile stays null when the extras lack it, and renderHeader then takes it from the
	 * properties.
	 */
	private void setExtraParams() {		
		Bundle bundleCaption = getIntent().getBundleExtra("BundleExtra");
		if(bundleCaption!=null){
			headerText = (String) bundleCaption.get("Caption");
		}		
		extraParamsData = FFUtils.getExtraParams(getIntent());
		contentFile = extraParamsData.getContentFile();
	}
	
	private void setCurrentScreenDimensions() {

		DisplayUtils.setCurrentScreenDimension(mContext);
		displayWidth  = DisplayUtils.CURRENT_DISPLAY_WIDTH;
		
		if (PapyrusConst.IS_TABLET || PapyrusConst.IS_EXTRA_HIGH_RESOLUTION) {
			// Sets a fixed pixel height for the tab strip, taller on tablets and on
			// extra-high-resolution screens.
			tabWidget.getLayoutParams().height = 95;
		}
		else {
			tabWidget.getLayoutParams().height = 65;
		}
	}

	private void setTabWidth() {		
		// Uses integer division, so 1080 px over 4 tabs gives 270. Callers ensure noOfTabs is at
		// least 1.
		TAB_WIDTH = displayWidth / noOfTabs;
	}

	private void setSelectedTab(int index) {		
		// The new tab is activated before the previous one is reset, and the arrow then moves to
		// the new position.
		changeTabUI(index, true);
		if(prevSelectedIndex >=0)
			changeTabUI(prevSelectedIndex, false);

		prevSelectedIndex = index;
		setArrowLeft(index);
		currentTabIndex = index;
	}

	
	/**
	 * Bitmaps take precedence over colours. With no bitmap, the colour is shown and any image is
	 * cleared, while a recycled bitmap leaves the view unchanged.
	 */
	private void changeTabUI(int index,boolean showActive) {
		
		int bgColor = showActive ? activeBtnBgColor : inactiveBtnBgColor;
		Bitmap bmpBg = showActive ? bmpActiveBtnBg : bmpInActiveBtnBg;
				
		ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(index).findViewById(R.id.ivTabBg);
		PTextView tvCaption = (PTextView) tabHost.getTabWidget().getChildAt(index).findViewById(R.id.tvTabTitle);
		if(bmpBg == null){
			iv.setBackgroundColor(bgColor);
			iv.setImageBitmap(null);
		}
		else if (bmpBg !=null && !bmpBg.isRecycled()){
			iv.setImageBitmap(bmpBg);
		}
	
		tvCaption.setTextColor(showActive ? btnForeColor : btnForeColorInactive);
	}

	private void setArrowLeft(int index) {
		// Centres the arrow under the tab: with TAB_WIDTH 270 and index 2, the position is 540 +
		// 135 = 675 px. The animation starts at the last position and fillAfter keeps the arrow
		// there afterwards.
		int arrowLeft = (( TAB_WIDTH * index) + (TAB_WIDTH/2));
		Animation arrowAnim = new TranslateAnimation(prevArrLeft,arrowLeft,0f, 0f);		
		prevArrLeft = arrowLeft;
		arrowAnim.setDuration(ANIM_DURATION);
		arrowAnim.setFillAfter(true);
		arrowAnim.setInterpolator(interpolator);

		ivArrow.setAnimation(arrowAnim);		
		ivArrow.startAnimation(arrowAnim);
	}
	
	private void setLayoutParams() {
		llTabsContainer.setVisibility(View.VISIBLE);
		
		// Pushes the tabs below both the top bar and the arrow.
		llTabsContainer.setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight()+arrowHeight, 0, 0);
	}

	private void renderHeader() {

		ArrayList<HashMap<String, String>> propertymaplist = DataProcessor
				.parseProperties(
						"/sections/section[@name='content']/properties",
						componentData);

		// Only the first property map of the content section is read.
		if (propertymaplist != null && propertymaplist.size() > 0) {
			HashMap<String, String> mapPropertyList = propertymaplist.get(0);
			
			String headerimage = mapPropertyList.get("HeaderBackground");
			if (headerimage != null && !headerimage.trim().equals(""))
				ffHeader.setHeaderImage(headerimage);			
			
			// A content file from the extras wins; HeaderText is taken from the properties only
			// when the file came from there as well.
			if(contentFile == null ){ ///when header element apply data from properties
				contentFile = mapPropertyList.get("ContentFile");
				headerText =  Utils.getKeyValue(mapPropertyList, "HeaderText", "");
			}
			String activeBtnBg = Utils.getKeyValue(mapPropertyList, "ActiveTabButtonBackground", "#44cccccc");
			
			
			// A value containing '#' is parsed as a colour; any other value is loaded as an image
			// from the application folder. The defaults are translucent colours.
			if(activeBtnBg.contains("#")){
				activeBtnBgColor = Color.parseColor(activeBtnBg);
			}
			else {
				bmpActiveBtnBg = BitmapUtils.getBitmapFromApplicatioinFolder(mContext,activeBtnBg, null);
			}
			
			String inactiveBtnBg = Utils.getKeyValue(mapPropertyList, "InactiveTabButtonBackground", "#44110000");
			if(inactiveBtnBg.contains("#")){
				inactiveBtnBgColor = Color.parseColor(inactiveBtnBg);
			}
			else {
				bmpInActiveBtnBg = BitmapUtils.getBitmapFromApplicatioinFolder(mContext,inactiveBtnBg, null);
			}
			
			
			showText =  Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList, "ShowText", "True"));

			
			String strForeColor = Utils.getKeyValue(mapPropertyList, "TabButtonForeColor", "#000000");
			
			// An empty active fore colour falls back to black.
			if(strForeColor.equals(""))
				strForeColor = "#000000";		
			
			btnForeColor = Color.parseColor(strForeColor);			
			
			btnForeColorInactive = Color.parseColor(Utils.getKeyValue(mapPropertyList, "InactiveTabButtonForeColor", "#ffffff"));
			
			headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapPropertyList, 
					"HeaderTextColor", "#ffffff"),"#ffffff");
			
			showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList, 
					"ShowHeaderText", "False"));
			
			forcedOrientations =Utils.getKeyValue(mapPropertyList,
					"ForcedOrientations", "");
			
			// Orientation and header text are applied on the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					
					// A non-empty ForcedOrientations value forces that orientation; otherwise the
					// default screen configuration is reapplied.
					if (!forcedOrientations.equals(null)	&& !forcedOrientations.equals(""))
					{
						fOrientations = EnumForcedOrientations
								.getEnum(forcedOrientations);
						DisplayUtils.setScreenForcedOrientations(fOrientations,
								(Activity) mContext);
						
					} else {
						DisplayUtils.setScreenConfiguration((Activity) mContext);
						
					}
					headerTextVisiblity = showHeaderText ? View.VISIBLE : View.GONE;
							
					ffHeader.setHeaderText(headerText,headerTextColor,headerTextVisiblity);
				}
			});
			
		}

		// Clears the static webview map before the new tabs are created; the header then always
		// asks for the webview of the current tab.
		FF03TabContent.mapWebviews.clear();
		ffHeader.setHeaderListener(new FreeFlowHeader.FreeFlowHeaderListener() {

			@Override
			public WebView getWebView() {
				int index = tabHost.getCurrentTab();
				return FF03TabContent.getWebview(index);
			}
		});

	}
	private ExtraParamsData extraParamsData = null;

	/**
	 * Appends a new tab for each page in the page list.
	 */
	private void createTabs() {

		if (arrPageList != null) {
			// Each page gets its own intent carrying the content file, the page map, both instance
			// ids, the extra map and its zero-based page index.
			for (int i = 0; i < arrPageList.size(); i++) {
				HashMap<String, String> mapCurrentPage = arrPageList.get(i);
								
				noOfTabs++;
				intent = new Intent().setClass(this, FF03TabContent.class);
				intent.putExtra("contentFile", contentFile);
				intent.putExtra("content", mapCurrentPage);
				intent.putExtra("componentInstanceID", componentInstanceID);
				intent.putExtra("instanceID", FFUtils.getCurrPageDetails(mapCurrentPage, instanceId)[0]);
				Bundle bundle=new Bundle();
				bundle.putSerializable("hashMapExtra", extraParamsData.getMapExtras());
				intent.putExtra("BundleExtra", bundle);
				
				intent.putExtra("pageIndex", i);
				String tabName ;
				// Pages without a "type" are labelled by "name", and typed pages by "TabName".
				if(mapCurrentPage.get("type") == null){
					tabName = mapCurrentPage.get("name");
				}
				else{
					tabName = mapCurrentPage.get("TabName");
				}
				
				addTab(tabName, intent, noOfTabs - 1);
				
			}
		}
		Log.v("noOfTabs","noOfTabs"+noOfTabs);
		// With one tab or none, the tab strip is hidden and the content starts directly below the
		// top bar.
		if (noOfTabs <= 1) {
			 Log.v("noOfTabs1","noOfTabs"+noOfTabs);

			hideTab();
		} else {

			setLayoutParams();
		}
		Utils.Logd("noOfTabs :: " + noOfTabs, "logxx");

		setTabWidth();
		setTabSpace();
		// The listener is registered only after every tab exists, so adding tabs never reaches
		// gotoTab.
		tabHost.setOnTabChangedListener(onTabChabnge);

	}

	private void hideTab() {
		llTabsContainer.setVisibility(View.GONE);
		fTabcontent.setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight(), 0, 0);
		
	}

	private void setTabSpace() {
		int tabChildrenCount = tabWidget.getChildCount();
		for (int i = 0; i < tabChildrenCount; i++) {
			View currentView = tabWidget.getChildAt(i);
			LinearLayout.LayoutParams currentLayout = (LinearLayout.LayoutParams) currentView
					.getLayoutParams();
			currentLayout.width = TAB_WIDTH;
			// Each indicator gets TAB_WIDTH and a 1 px left margin.
			currentLayout.setMargins(TABS_MARGIN , 0, 0, 0);
		}
		// if Tabs is inserted dynamically; to show it
		tabWidget.requestLayout();

	}

	
	private int displayWidth;
	private int arrowHeight;
	private TabHost        tabHost;
	private TabWidget      tabWidget;
	private String componentInstanceID ;
	/**
	 * Appends a new tab with the given title whose content is started from the given intent.
	 */
	private void addTab(String title, Intent intent, int tabIndex) {
		LayoutInflater inflator = LayoutInflater.from(this);
		
		View tabIndicator = inflator.inflate(R.layout.ff03tabs, null);
		PTextView tv = (PTextView)tabIndicator.findViewById(R.id.tvTabTitle);
		tv.setText(title);
		// INVISIBLE rather than GONE keeps the indicator's layout space when text is hidden.
		tv.setVisibility(showText ? View.VISIBLE : View.INVISIBLE);
		
		// The view id equals the zero-based tab index.
		tabIndicator.setId(tabIndex);
		
		// noOfTabs has already been incremented, so tags run from "1" upward, and these tags are
		// what trackEvent reports.
		TabHost.TabSpec spec = tabHost.newTabSpec("" + noOfTabs).setIndicator(tabIndicator) // Set the indicator
				.setContent(intent); // Set the content contained in the
											// intent. A TabSpec is returned.
		
		tabHost.addTab(spec); // Add the newly created tab to the tab host
		
		// Only the first tab starts out active; the rest start out inactive.
		changeTabUI(tabIndex,tabIndex==0);
	}

	private void parseTabContent() {
		// [0] page list, [1] instance id (optional), [2] one-based first page
		Object[] objPageDetails = FFUtils.getArrayPagesList(contentFile, componentData.getXmlParser());
		arrPageList = (ArrayList<HashMap<String, String>>) objPageDetails[0];
		if(objPageDetails[1] != null)
			instanceId = (String) objPageDetails[1];
		// Converts the one-based first page to zero-based, so a first page of 0 becomes -1 and
		// onCreate then computes the index.
		firstPageIndex = (Integer) objPageDetails[2]- 1 ;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the hosted tab activities finish, passing along whether this activity is finishing.
		if(mlam!=null)
			mlam.dispatchDestroy(isFinishing());
		if(ffHeader!=null)
			ffHeader.onDestroy();
		
		BitmapUtils.recycleBitmapOnDestroy(this);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
		System.gc();
	}
	@Override
	protected void onResume() {
		super.onResume();
		CustomWebClient.setContext(mContext);
		if(ffHeader!=null)
		{
			// Resumes the header 50 ms later rather than immediately.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					ffHeader.onResume();
				}
			}, 50);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
			// Clears the stored last-read details after the back navigation runs.
			Utils.clearlastFFReadDetails(mContext, "contextkey");
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation handling runs only when rotation is allowed: it recomputes the width, resizes
		// the tabs and re-places the arrow.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			
			setCurrentScreenDimensions();
			ffHeader.onConfigurationChanged();
			
			if(noOfTabs>0){
				setTabWidth();
				setTabSpace();
				if(currentTabIndex !=-1)
					setArrowLeft(currentTabIndex);
			}
		}
	}

	
}
