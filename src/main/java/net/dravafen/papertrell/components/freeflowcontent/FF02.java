/*
 * Shows free-flow HTML content in a swipeable WebView under a header, with a settings bar that
 * slides in and out and holds a bookmark button. onCreate inflates the layout, finds the views,
 * sets up listeners and WebView settings, and then starts LoadPropertiesAsynch. In the background,
 * that task reads the intent bundle and the component properties, then works out which file to
 * load: a structured-content template, a chapter's first page, or the first object of a node.
 * Fields such as contentpath, instanceId, headerText and contextName are written during that
 * background step and read on the UI thread in onPostExecute, which loads the file, fills the
 * header and closes the progress dialog. The FreeFlowListener callbacks send link clicks to an
 * external browser, scroll to a selector once the page has loaded, and supply the internal link
 * and the context name.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.AddNewView;
import net.dravafen.papertrell.customviews.SwipeWebView;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.BitmapUtils;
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

public class FF02 extends PapyrusBaseLibraryActivity implements FreeFlowClients.FreeFlowListener{
	/**
	 * initListener gives the bookmark button this id at runtime, replacing its layout id, so that
	 * the switch in onClick can recognise it.
	 */
	private static final int BTN_BOOKMARK_ID=1;

	private EnumForcedOrientations fOrientations;
	private FreeFlowHeader ffHeader;
	private FrameLayout flSettings;
	private SwipeWebView wvFreeFlowContentView;
	private Node contentNode;
	private ComponentData componentData;
	private String headerImage;
	private String headerText;
	private String contentpath;
	private String fileToload;
	private String xpath;
	private ProgressDialog pdDialog;
	private ImageView ivheaderShadow;
	private String forcedOrientations;
	/**
	 * Holds a View visibility constant and starts at 0, which is View.VISIBLE. parseProperties
	 * sets it from ShowHeaderText, and structured content takes it from HomeComponentProperties.
	 */
	private int headerTextVisibility;
	private int headerTextColor = Color.parseColor("#ffffff");
	private boolean showHeaderText;
	/**
	 * Ensures the selector scroll runs only once, even if onPageFinishLoading fires several times.
	 */
	private boolean isPageScrolled;
	private String instanceId;


	private String componentInstanceID;
	private ImageButton ibBookmark;

	// constant for header and footer height
	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 320;
	private final int FOOTER_HEIGHT_RATIO = 0;
	/**
	 * The three ratios add up to this reference height (44 + 320 + 0 = 364 of 480 units), and init
	 * passes them to LayoutHeightRatio together with PapyrusConst.SCREEN_HEIGHT.
	 */
	private final int RATIO_CALCULATED_FOR = 480;

	/**
	 * Only BTN_BOOKMARK_ID is handled; clicks from any other id are ignored.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case BTN_BOOKMARK_ID:
				addBookmark();
				break;

			default:
				break;
			}
			
		}
	};

	/**
	 * Starts as true, so the first single tap hides the settings bar.
	 */
	private boolean isBottomBarVisible=true;
	/**
	 * Both animations are created on first use in hideBar or showBar and reused after that.
	 */
	private TranslateAnimation taShowBar=null;
	private TranslateAnimation taHideBar=null;
	private String structuredContentPath=null;
	private String structuredDataId=null;
	private String structureTemplatePath=null;
	/**
	 * Holds the serialized extras from the intent plus an optional "selector" taken from
	 * ActionParameters. It is passed to FFUtils.loadFileInWebView and checked in
	 * onPageFinishLoading.
	 */
	private HashMap<String,Object> mapExtras=null;
	private boolean isStructuredContent=false;
	private Boolean isBookmarked=null;

	/**
	 * JavaScript must be on, because addBookmark and onBackPressed call page functions through
	 * javascript: URLs. This has to run after init, which finds the WebView.
	 */
	private void setWebSettings() {
		Utils.fixJellyBeanWebviewIssues(wvFreeFlowContentView);	
		wvFreeFlowContentView.getSettings().setJavaScriptEnabled(true);
		wvFreeFlowContentView.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvFreeFlowContentView.getSettings().setAllowFileAccess(true);
	}

	/**
	 * Applies only when the configured store type string equals the Kindle store type string. It
	 * then sets a bottom margin equal to getStatusBarHeight, and the cast requires the WebView's
	 * parent to be a RelativeLayout.
	 */
	private void setWebViewHeight() {
		if(this.getResources().getString(R.string.curr_app_store_type).
				equals(this.getResources().getString(R.string.app_store_type_kindle))){
			int deviceNavBarheight = getStatusBarHeight();
			RelativeLayout.LayoutParams wvParam = (RelativeLayout.LayoutParams) wvFreeFlowContentView.getLayoutParams();
			wvParam.bottomMargin = deviceNavBarheight;
			wvFreeFlowContentView.setLayoutParams(wvParam);
		}
	}

	/**
	 * Returns the platform status_bar_height dimension in pixels only when no on-screen system bar
	 * is detected; otherwise it returns 0, and it also returns 0 when getIdentifier finds no such
	 * resource.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		if(!hasOnScreenSystemBar()){		
			int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = this.getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	/**
	 * Reads the raw display height through reflection on getRawHeight and compares it with the
	 * usable height, for example raw 1280 against usable 1184 gives true. If reflection fails, the
	 * raw height stays 0, the difference is not positive and the result is false.
	 */
	private boolean hasOnScreenSystemBar() {
		Display display = getWindowManager().getDefaultDisplay();
		int rawDisplayHeight = 0;
		try {
			Method getRawH = Display.class.getMethod("getRawHeight");
			rawDisplayHeight = (Integer) getRawH.invoke(display);
		} catch (Exception ex) {
		}
		int UIRequestedHeight = display.getHeight();
		boolean hasNavigationBar = rawDisplayHeight - UIRequestedHeight > 0;
		return hasNavigationBar;
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.Logd("time onCreate", "time onCreate : " + System.currentTimeMillis());
		Utils.Logd("nook", "nook ff01 oncreate");
		// When the activity is recreated from saved state it finishes at once instead of
		// rebuilding, so content is shown only on a fresh launch.
		if(savedInstanceState != null) {
			Utils.Logd("nook", "nook ff01 oncreate finish");
			finish();
		} else {
			// Order matters here: init finds the views that initListener, setWebSettings and
			// setWebViewHeight then use.
			setContentView(R.layout.ff02);
			DisplayUtils.setScreenConfiguration(FF02.this);
			Utils.setHardWareFlags(getWindow());
			init();
			initListener();
			setWebSettings();

			setWebViewHeight();
			// executeOnExecutor, available from Honeycomb, runs the load on the shared thread pool
			// rather than on the default executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new LoadPropertiesAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new LoadPropertiesAsynch().execute();
			}

		}
	}

	/**
	 * Passes empty text when the header text is not VISIBLE, but still forwards the color and the
	 * visibility.
	 */
	private void setHeader(){
		ffHeader.setHeaderImage(headerImage);
		ffHeader.setHeaderText(
				(headerTextVisibility == View.VISIBLE)? headerText:"", 
				headerTextColor, 
				headerTextVisibility);
	}

	/**
	 * componentData comes from the global PapyrusConst, and instanceId from the intent extra
	 * "instnaceId". setExtraParams and setPageDetails may overwrite instanceId later.
	 */
	private void init() {
			componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
			mContext = this;
			if(componentData!=null)
				componentInstanceID = componentData.getInstanceID();
			instanceId =  getIntent().getStringExtra("instnaceId");
			LayoutHeightRatio lHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, PapyrusConst.SCREEN_HEIGHT, RATIO_CALCULATED_FOR);
			lHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
			
			wvFreeFlowContentView = (SwipeWebView) findViewById(R.id.wvFreeFlowContentView);
			ivheaderShadow = (ImageView)findViewById(R.id.ivheaderShadow);
			wvFreeFlowContentView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			wvFreeFlowContentView.setListener(wvScrollListener);
			xpath =getIntent().getStringExtra("xpath");
			
			ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);
			flSettings = (FrameLayout)findViewById(R.id.flSettings);
			ibBookmark = (ImageButton)findViewById(R.id.ibbookmark);
			AndroidBug5497Workaround.assistActivity(this);

			LinearLayout llContent = (LinearLayout) findViewById(R.id.llContent);
			// The top padding equal to the top bar height places the content below the header
			// area.
			llContent.setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight(), 0, 0);
			BitmapUtils.setheadershadowImg(mContext,ivheaderShadow);
	}

	private void initListener() {
		ibBookmark.setId(BTN_BOOKMARK_ID);
		ibBookmark.setOnClickListener(onClick);
		// The header reaches the content WebView only through this callback.
		ffHeader.setHeaderListener(new FreeFlowHeader.FreeFlowHeaderListener() {		
			@Override
			public WebView getWebView() {
				return wvFreeFlowContentView;
			}
		});
		
		
	}

	/**
	 * Opens an AddNewView dialog prefilled with the header text and image. When Done is pressed, a
	 * non-empty title is UTF-8 URL-encoded and passed to the page's Pptrl_addBookMark; encoding
	 * turns an apostrophe into %27, so the title cannot end the single-quoted JavaScript string.
	 * An empty title shows a toast and returns false.
	 */
	private void addBookmark() {
		boolean isTitleVisible = (headerTextVisibility == View.VISIBLE)?true:false;
		AddNewView addNewView = new AddNewView(mContext, isTitleVisible, headerText, mContext.getResources().getString(R.string.add_bookmark), "", 
				headerImage, new AddNewView.AddNewListener() {

			@Override
			public void onBtnCancelClick() {
			}

			@Override
			public boolean onBtnDoneClick(String title) {
				if(!title.equals("")){
					try {
						wvFreeFlowContentView.loadUrl("javascript:Pptrl_addBookMark('"+URLEncoder.encode(title,"utf-8")+"')");
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				}else{
					Utils.showToast(mContext, "Title Cann't be empty."); 
					return false;
				}
			}
		});
		addNewView.show();
	}

	/**
	 * A single tap toggles the bar, while scrolling up only hides it, and only when it is showing.
	 */
	private SwipeWebView.WebViewScrollListener wvScrollListener = new SwipeWebView.WebViewScrollListener() {

		@Override
		public void onSingleTap() {
			isBottomBarVisible=!isBottomBarVisible;
			if(isBottomBarVisible){
				showBar();
			}else{
				hideBar();
			}
		}

		@Override
		public void onScrollup() {
			if(isBottomBarVisible){
				hideBar();
			}
		}
	};

	/**
	 * setFillAfter keeps the bar at its end position after the slide. A new AnimListener is
	 * attached on every call, so the bar becomes invisible as the animation starts, and the bar
	 * and bookmark button are disabled so the hidden bar ignores taps.
	 */
	private void hideBar() {
		Utils.Logd("barHide", "barHide");
		isBottomBarVisible=false;
		if(taHideBar==null){
			taHideBar=GetAnimation.getTranslateAnim(0f, 0f, 0f, 1f, 10*30, 1);
			taHideBar.setFillAfter(true);
		}
		taHideBar.setAnimationListener(new AnimListener());
		flSettings.setAnimation(taHideBar);
		flSettings.startAnimation(taHideBar);
		flSettings.setEnabled(false);
		flSettings.setClickable(false);
		ibBookmark.setEnabled(false);
		ibBookmark.setClickable(false);
	}
	/**
	 * Acts only when an animation starts. It is attached only to the hide animation, which is why
	 * showBar sets the bar VISIBLE itself.
	 */
	private class AnimListener implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			flSettings.setVisibility(View.INVISIBLE);
			flSettings.setEnabled(false);
		}

	}
	/**
	 * Visibility is restored first, because hideBar left the bar INVISIBLE.
	 */
	private void showBar() {
		Utils.Logd("barShow", "barShow");
		isBottomBarVisible=true;
		flSettings.setVisibility(View.VISIBLE);
		if(taShowBar==null){
			taShowBar=GetAnimation.getTranslateAnim(0f, 0f, 1f, 0f, 10*30, 1);
			taShowBar.setFillAfter(true);
		}
		flSettings.setAnimation(taShowBar);
		flSettings.startAnimation(taShowBar);
		
		flSettings.setEnabled(true);
		flSettings.setClickable(true);
		ibBookmark.setEnabled(true);
		ibBookmark.setClickable(true);
	}
	
	/**
	 * Label passed to the header blurb and returned by getContextName. It is set from the
	 * structured caption, from the header text for chapters, or from the first object's Caption.
	 */
	private String contextName="";
	/**
	 * Runs on the background thread. Structured-content data overrides instanceId and headerText,
	 * turning nulls into "". ActionParameters is parsed into a map: IsStructured defaults to
	 * "false", ContentFile sets contentpath, and a selector is copied into mapExtras, creating the
	 * map if it is null.
	 */
	private void setExtraParams(){	
		Bundle mBundle = getIntent().getBundleExtra("BundleExtra");
		if(mBundle!=null){
			mapExtras=(HashMap<String,Object>)mBundle.getSerializable("hashMapExtra");
			if (mBundle.getSerializable("structureContentExtra") != null) {
				StructureContentData stData = (StructureContentData) mBundle.getSerializable("structureContentExtra");
				structuredContentPath = stData.dataSrc;
				structuredDataId = stData.dataID;
				structureTemplatePath=stData.templatePath;
				instanceId = stData.guId;
				headerText = stData.caption;
				instanceId = ((instanceId == null) ? "" : instanceId);
				headerText = ((headerText == null) ? "" : headerText);
				contextName=headerText;
			}
			String actionParameters = mBundle.getString("ActionParameters");
			if(actionParameters != null){
				HashMap<String,String> mapActionParams = (HashMap<String, String>)MapUtils.convertToMap(actionParameters);		
				isStructuredContent=TextUtils.parseStringToBoolean(Utils.getKeyValue(mapActionParams, "IsStructured", "false"));
				contentpath=mapActionParams.get("ContentFile");
				
				if(mapActionParams.containsKey("selector")){
					if(mapExtras==null){
						mapExtras=new HashMap<String, Object>();
					}
				    mapExtras.put("selector", mapActionParams.get("selector"));
				}
					
			}
				
		}		
	}

private void setInstanceId(){
	instanceId = (String) DataProcessor.parseXMLString(contentpath + "/@instanceId", componentData.getXmlParser());
}
	
	
	
	void loadStructureContent() {
		String fileToload = Utils.getStructureContentFile(structuredDataId, structuredContentPath, structureTemplatePath);
		if(fileToload!=null){
		FFUtils.loadFileInWebView(wvFreeFlowContentView, fileToload,mapExtras);	
		}
	}
	
	@Override
	public String getInternalLink(FreeFlowClients.FreeFlowListener freeFlowListener) {
		// Structured content, or a node without a page url, links by contentpath; otherwise by the
		// first page url of contentNode.
		Node pageUrlNode = (contentNode != null) ? contentNode.selectSingleNode("pages/page/@url") : null;
		return (isStructuredContent || pageUrlNode == null)?FFUtils.getInternalLink(isStructuredContent, componentInstanceID, instanceId, contentpath)
		:FFUtils.getInternalLink(isStructuredContent, componentInstanceID, instanceId, pageUrlNode.getStringValue());
	}

	/**
	 * Does nothing when no file was resolved. Otherwise it loads the file and records it as last
	 * read, with the current book id, book name and instanceId.
	 */
	private void loadContent() {
		if(fileToload!=null){
			FFUtils.loadFileInWebView(wvFreeFlowContentView, fileToload,mapExtras);	
			Log.v("GloballastRead", "GloballastRead_book Id : "+PapyrusConst.CURRENT_BOOK_ID+" instanceId : "+instanceId+ " structuredDataId : "+structuredDataId );
			
			Utils.storelastFFReadDetails(mContext, PapyrusConst.CURRENT_BOOK_ID,
					PapyrusConst.CURRENT_BOOK_NAME, instanceId, false, "", "");
		}
	}

	private void setPageDetails() {
		if(structuredContentPath != null)
			fileToload = Utils.getStructureContentFile(structuredDataId,
					structuredContentPath, structureTemplatePath);
		else {
			if(componentData!=null){
				contentNode = DataProcessor.parseXMLNode(contentpath,
						componentData.getXmlParser());
			}
			if(contentNode!=null){
				if(contentNode.getName().equalsIgnoreCase("chapter")){
					String uniquePath = contentpath + "/pages/page/@url";
					contentpath = uniquePath;
					instanceId = ((DefaultAttribute) contentNode.selectSingleNode("@instanceId")).getStringValue();
					
					Node objInstanceNode = contentNode.selectSingleNode("pages/page/@ObjInstanceId");
					if(objInstanceNode != null)
						instanceId = objInstanceNode.getStringValue();
					
					contextName = headerText;
					try {
						String urlToLoad = contentNode.selectSingleNode("pages/page/@url").getStringValue();
						urlToLoad = urlToLoad.substring(0, 1).toLowerCase() + urlToLoad.substring(1);
						CustomLog.writeCustomLog("setPageDetails, urlToLoad --> "+urlToLoad);
						
						fileToload = FileUtils
								.getContentPath(mContext, urlToLoad);
						
						CustomLog.writeCustomLog("setPageDetails, fileToload --> "+fileToload);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}else{
					ArrayList<HashMap<String, String>> itemsArr = DataProcessor.parsePropertiesFromNode(contentNode, "object");
					if(itemsArr != null && itemsArr.size() > 0) {
						contextName = itemsArr.get(0).get("Caption");
						headerText = contextName;
						instanceId = itemsArr.get(0).get("ObjInstanceId");
						
						fileToload = FileUtils.getFFHtmlFilePath(mContext, itemsArr.get(0));
					}
				}
			}
		}
	}

	/**
	 * onPreExecute shows a loading dialog that touches outside it do not close. The background
	 * steps run in order: extras first, because structuredContentPath decides where the properties
	 * come from, and a ContentFile from ActionParameters takes precedence over the one in the
	 * properties; setPageDetails runs last because it needs contentpath.
	 */
	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog = new ProgressDialog(mContext);
			if(pdDialog != null) {
				pdDialog.setMessage(mContext.getResources().getString(R.string.loader_message_loading));
				pdDialog.setCanceledOnTouchOutside(false);
				pdDialog.show();
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			setExtraParams();
			if(structuredContentPath != null){
				headerTextVisibility = HomeComponentProperties.getInstance().getHeadertextVisibility();
				headerImage = HomeComponentProperties.getInstance().getHeaderImagePath();
			}else{
				parseProperties();
			}
			setPageDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onDestroy sets the WebView to null, so a task that finishes after the activity is
			// gone stops here.
			if(wvFreeFlowContentView == null)
				return;
			// The WebView is handed to FreeFlowClients with this activity as its FreeFlowListener,
			// which routes the callbacks below back here.
			new FreeFlowClients(wvFreeFlowContentView,
					null, true, true,
					FF02.this, mContext, getWindow(), instanceId);
			loadContent();
			setHeader();
			// By this point instanceId and contextName hold their final values from the background
			// step.
			ffHeader.initMblurb(instanceId,contextName);
			Utils.Logd("time afterload", "time afterload : " + System.currentTimeMillis());
			if(pdDialog != null)
				pdDialog.cancel();
		}



		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setHeader();
		}

		}

	/**
	 * Reads the first property map of the content section, using a default for each missing key.
	 * Orientation and header visibility are applied through runOnUiThread, because this method
	 * runs off the UI thread.
	 */
	private void parseProperties() {
		if(componentData!=null){
			ArrayList<HashMap<String, String>> propertymaplist = DataProcessor.parseProperties("/sections/section[@name='content']/properties", componentData);

			if(propertymaplist!=null && propertymaplist.size()>0){
				HashMap<String, String> mapPropertyList = propertymaplist.get(0);
				headerImage = Utils.getKeyValue(mapPropertyList,
						"HeaderBackground",
						"");
				headerText = Utils.getKeyValue(mapPropertyList,
						"HeaderText",
						"");
				headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapPropertyList, "HeaderTextColor","#ffffff"),
						"#ffffff");
				forcedOrientations = Utils.getKeyValue(mapPropertyList,
						"ForcedOrientations",
						"");
				showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(mapPropertyList, "ShowHeaderText","False"));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty ForcedOrientations keeps the default screen configuration; any
						// other value is looked up in EnumForcedOrientations.
						if(forcedOrientations.equals(null) || forcedOrientations.equals("")) {
							DisplayUtils.setScreenConfiguration((Activity)mContext);				
						}
						else {
							fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);
							DisplayUtils.setScreenForcedOrientations(fOrientations,(Activity)mContext);
						}
						// ShowHeaderText is parsed with Boolean.parseBoolean, which matches "true"
						// in any case; the default "False" gives INVISIBLE.
						headerTextVisibility=(showHeaderText?View.VISIBLE:View.INVISIBLE);
					} 
				});
				headerImage.equals("");

				// The ContentFile property is used only when ActionParameters did not already set
				// contentpath.
				if(contentpath==null && mapPropertyList.get("ContentFile")!=null){
					contentpath=mapPropertyList.get("ContentFile");
				}
			}
		}
	}
	/**
	 * Releases the audio, the header and the dialog, blanks and then destroys the WebView, and
	 * sets fields to null, so the null checks in onPostExecute and onPageFinishLoading skip their
	 * work.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.Logd("nook", "nook ff01 ondestroy");
		CustomWebClient.releaseAudio();
		if(null != ffHeader)
			ffHeader.onDestroy();

		if(pdDialog != null){
			pdDialog.dismiss();
		}
		
		if(wvFreeFlowContentView != null){
			wvFreeFlowContentView.loadUrl("");
		}
		
		pdDialog = null;
		componentData = null;
		BitmapUtils.recycleBitmapOnDestroy(this);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
		if(wvFreeFlowContentView != null)
			wvFreeFlowContentView.destroy();
		wvFreeFlowContentView = null;
		xpath= null;
		System.gc();
		java.lang.Runtime.getRuntime().gc();
	}

	/**
	 * Points CustomWebClient at this activity and resumes the header after a 50 ms delay.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CustomWebClient.setContext(FF02.this);
		if(null != ffHeader){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ffHeader.onResume();
				}
			}, 50);
		}
	
	}

	/**
	 * Clears the last-read entry stored under "contextkey", stops the audio and asks the page to
	 * run storeLastRead. The WebView is still alive at this point, because it is destroyed only in
	 * onDestroy.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.clearlastFFReadDetails(mContext, "contextkey");
		CustomWebClient.releaseAudio();
		wvFreeFlowContentView.loadUrl("javascript:storeLastRead()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The header is told about configuration changes only when the app allows screen rotation.
		if(PapyrusConst.ALLOW_SCREEN_ROTATION) {
			ffHeader.onConfigurationChanged();
		}
	}

	/**
	 * Every overridden link opens in the ExternalBrowser activity, which receives the URL under
	 * "browserUrl".
	 */
	@Override
	public void onOverrideUrl(String url) {
		Bundle extras = new Bundle();
		extras.putString("browserUrl", url);
		startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", extras);
	}

	@Override
	public void onPageFinishLoading(WebView view, String url) {
		if(wvFreeFlowContentView != null){
			// Scrolls to the selector only on the first finished load that has one, then cancels
			// the loading dialog.
			if(mapExtras!=null && mapExtras.containsKey("selector")&&!isPageScrolled){
				isPageScrolled=true;
				Utils.Logd("selector", "selector : " + mapExtras.get("selector").toString());
				FFUtils.scrollInWebView(wvFreeFlowContentView, mapExtras.get("selector").toString());
			}
		
		pdDialog.cancel();
		}
	}
	
	/**
	 * Returns "" until one of the loading steps assigns a context name.
	 */
	@Override
	public String getContextName() {
		return contextName;
	}

}
