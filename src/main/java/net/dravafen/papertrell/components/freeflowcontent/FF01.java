/*
 * Shows one free-flow HTML page in a swipeable web view, below a header with a bookmark button and
 * a settings panel that can slide in and out. onCreate builds the views and then starts
 * LoadPropertiesAsynch. Its background step reads the intent extras and the component's XML
 * properties, then resolves contentpath into fileToload, instanceId and the header caption. Its
 * post step attaches FreeFlowClients, loads the file and fills the header. Through the
 * FreeFlowListener callbacks the page asks for its context name and internal link, hands off
 * outside URLs and, once loaded, scrolls to an optional selector.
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

public class FF01 extends PapyrusBaseLibraryActivity implements FreeFlowClients.FreeFlowListener {

	/**
	 * Header, content and footer shares, in units out of RATIO_CALCULATED_FOR (480), passed with
	 * the screen height to LayoutHeightRatio in init.
	 */
	private final int HEADER_HEIGHT_RATIO = 44;

	private final int CONTENT_HEIGHT_RATIO = 320;

	private final int FOOTER_HEIGHT_RATIO = 0;

	private final int RATIO_CALCULATED_FOR = 480;

	/**
	 * Assigned to ibBookmark in initListener in place of its layout id, so the switch in onClick
	 * can match it; any other view id is ignored.
	 */
	private static final int BTN_BOOKMARK_ID = 1;
	private FreeFlowHeader ffHeader;

	private ImageButton ibBookmark;

	private FreeFlowHeader.FreeFlowHeaderListener fflistener;

	private ComponentData componentData;

	private EnumForcedOrientations fOrientations;

	/**
	 * Holds a View visibility constant; the field starts at 0, which is View.VISIBLE, until the
	 * structured branch or parseProperties' UI runnable sets it.
	 */
	private int headerTextVisibility;

	private String forcedOrientations;

	private String instanceId;

	private String headerText, headerImage;

	/**
	 * contentpath is either an XPath into the component XML or a ContentFile value; fileToload is
	 * the file actually loaded, left null when nothing could be resolved.
	 */
	private String xpath, contentpath, fileToload;

	private SwipeWebView wvFreeFlowContentView;

	private ProgressDialog pdDialog;

	/**
	 * Both are set only by parseProperties, so on the structured-content path the settings panel
	 * never toggles.
	 */
	private boolean showHeaderText, showSettingPanel = false;

	private String componentInstanceID;

	private FrameLayout flSettings;

	private ImageView ivheaderShadow;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.Logd("time onCreate", "time onCreate : " + System.currentTimeMillis());
		Utils.Logd("nook", "nook ff01 oncreate");
		// A recreated instance (saved state present) is closed at once instead of being rebuilt,
		// so no views or loading are set up for it.
		if (savedInstanceState != null) {
			Utils.Logd("nook", "nook ff01 oncreate finish");
			finish();
			return;
		}
		// init must run first: initListener, setWebSettings and setWebViewHeight all use views
		// that init looks up.
		setContentView(R.layout.ff01);
		Utils.setHardWareFlags(getWindow());
		init();
		initListener();

		setWebSettings();
		setWebViewHeight();

		// On API 11 and later the task goes to the thread pool, so it is not queued behind other
		// AsyncTasks on the serial default executor.
		if (Build.VERSION.SDK_INT >= 11)
			new LoadPropertiesAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadPropertiesAsynch().execute();

	}

	/**
	 * JavaScript is needed for the javascript: calls made to the page (Pptrl_addBookMark,
	 * storeLastRead); file access lets the web view open local content files.
	 */
	private void setWebSettings() {
		Utils.fixJellyBeanWebviewIssues(wvFreeFlowContentView);
		WebSettings ws = wvFreeFlowContentView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setAllowFileAccess(true);
	}

	/**
	 * Applies only when the build's store type string equals the Kindle store type string; the
	 * margin is 0 when getStatusBarHeight finds an on-screen bar.
	 */
	private void setWebViewHeight() {
        if(getResources().getString(R.string.curr_app_store_type).equals(getResources().getString(R.string.app_store_type_kindle)) ) {
            /* On Kindle builds, keep a bottom margin of the status bar height */
            int deviceNavBarheight = getStatusBarHeight();
            LinearLayout.LayoutParams wvParam = (LinearLayout.LayoutParams) wvFreeFlowContentView
                    .getLayoutParams();
            wvParam.bottomMargin = deviceNavBarheight;
            wvFreeFlowContentView.setLayoutParams(wvParam);
        }
	}

    /**
     * Returns the platform's status_bar_height dimension in pixels, but 0 when
     * hasOnScreenSystemBar is true or the resource id is not found.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        if(!hasOnScreenSystemBar()) {
            int resourceId = getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Compares the raw display height, read through reflection, with the height reported to apps.
     * For example raw 1280 and reported 1184 gives a diff of 96 and returns true. If reflection
     * fails, raw stays 0, the diff is not positive and the result is false.
     */
    private boolean hasOnScreenSystemBar() {
        Display display = getWindowManager().getDefaultDisplay();
        int rawDisplayHeight = 0;
        try {
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            rawDisplayHeight = (Integer) getRawHeight.invoke(display);
        } catch (Exception ex) {
        }
        int UIRequestedHeight = display.getHeight();
        int diff = rawDisplayHeight - UIRequestedHeight;
        if(diff > 0 )
            return true;
        return false;
    }


	/**
	 * Runs the property and page resolution off the UI thread; onPreExecute and onPostExecute run
	 * on the UI thread around it.
	 */
	private class LoadPropertiesAsynch extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdDialog = new ProgressDialog(mContext);
			if (pdDialog != null) {
                pdDialog.setMessage(mContext.getResources().getString(R.string.loader_message_loading));
                pdDialog.setCanceledOnTouchOutside(false);
                pdDialog.show();
            }
		}

		@Override
		protected Void doInBackground(Void... params) {
			setExtraParams();
			// structuredContentPath is set only by setExtraParams from structureContentExtra; when
			// present, header data comes from HomeComponentProperties and parseProperties, with
			// its orientation and panel setup, is skipped.
			if (structuredContentPath != null) {
				headerTextVisibility = HomeComponentProperties.getInstance()
						.getHeadertextVisibility();
				headerImage = HomeComponentProperties.getInstance().getHeaderImagePath();
			} else {
				parseProperties();
			}
			// Must come after setExtraParams and parseProperties, since it reads the contentpath
			// they set.
			setPageDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onDestroy nulls the web view, so a task that finishes after the activity is
			// destroyed does nothing.
			if (wvFreeFlowContentView == null)
				return;
			// The FreeFlowClients object is not kept; it is given the web view and this activity
			// as listener before any file is loaded.
			new FreeFlowClients(wvFreeFlowContentView, null, true, true, FF01.this,
					mContext, getWindow(), instanceId);
			loadContent();
			setHeader();
			// Uses instanceId and contextName as finalised by setPageDetails.
			ffHeader.initMblurb(instanceId, contextName);
			Utils.Logd("time afterload", "time afterload : " + System.currentTimeMillis());
             if (pdDialog != null) {
				pdDialog.cancel();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			setHeader();
		}
	}

	/**
	 * Header text is blanked unless visibility is VISIBLE; the colour is white unless
	 * HeaderTextColor was parsed.
	 */
	private void setHeader() {
		ffHeader.setHeaderImage(headerImage);
		ffHeader.setHeaderText(headerTextVisibility == View.VISIBLE ? headerText : "",
				headerTextColor, headerTextVisibility);
	}

	/**
	 * componentData comes from the global PapyrusConst.CURRENT_COMPONENT_DATA and may be null, in
	 * which case componentInstanceID stays null. instanceId read here can later be replaced by
	 * setExtraParams or setPageDetails.
	 */
	private void init() {
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		mContext = this;

		if (componentData != null) {
			componentInstanceID = componentData.getInstanceID();
		}

		instanceId = getIntent().getStringExtra("instnaceId");

		LayoutHeightRatio lHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO,
				CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, PapyrusConst.SCREEN_HEIGHT,
				RATIO_CALCULATED_FOR);

		lHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());

		wvFreeFlowContentView = (SwipeWebView) findViewById(R.id.wvFreeFlowContentView);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		wvFreeFlowContentView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		wvFreeFlowContentView.setListener(wvScrollListener);
		xpath = getIntent().getStringExtra("xpath");

		ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);
		flSettings = ((FrameLayout) findViewById(R.id.flSettings));
		ibBookmark = (ImageButton) findViewById(R.id.ibbookmark);

		((LinearLayout) findViewById(R.id.llContent)).setPadding(0,
				PapyrusConst.layoutHeights.getTopBarHeight(), 0, 0);

		BitmapUtils.setheadershadowImg(mContext, ivheaderShadow);
		AndroidBug5497Workaround.assistActivity(this);

	}

	private void initListener() {

		ibBookmark.setId(BTN_BOOKMARK_ID);
		ibBookmark.setOnClickListener(onClick);

		fflistener = new FreeFlowHeader.FreeFlowHeaderListener() {
			@Override
			public WebView getWebView() {
				return wvFreeFlowContentView;
			}
		};
		ffHeader.setHeaderListener(fflistener);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case BTN_BOOKMARK_ID: {
					addBookmark();
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Opens an AddNewView dialog prefilled with the header text and image. On done, a non-empty
	 * title is passed to the page's Pptrl_addBookMark function and true is returned; empty text
	 * shows a toast and returns false.
	 */
	private void addBookmark() {

		boolean z = headerTextVisibility == View.VISIBLE;

		new AddNewView(mContext, z, headerText, mContext.getResources().getString(
				R.string.add_bookmark), "", headerImage, new AddNewView.AddNewListener() {

			@Override
			public void onBtnCancelClick() {
			}

			@Override
			public boolean onBtnDoneClick(String textEntered) {

				boolean isTextEntered = false;
				if (!textEntered.equals("")) {
					try {
						// URL-encoding turns spaces into '+' and a quote into %27, so "My note" is
						// sent as 'My+note' and a quote cannot end the JavaScript string literal.
						wvFreeFlowContentView.loadUrl("javascript:Pptrl_addBookMark('"
								+ URLEncoder.encode(textEntered, "utf-8") + "')");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					isTextEntered = true;
				} else {
					Utils.showToast(
							mContext,
							mContext.getResources().getString(R.string.title_cannot_be_empty));
					isTextEntered = false;
				}
				return isTextEntered;
			}
		}).show();
	}

	/**
	 * Starts true; both animations are built lazily on first use and then reused.
	 */
	private boolean isBottomBarVisible = true;

	private TranslateAnimation taShowBar = null;

	private TranslateAnimation taHideBar = null;

	/**
	 * A single tap toggles the panel and scrolling up hides it when shown; both do nothing unless
	 * the ShowSettingPanel property was true.
	 */
	private SwipeWebView.WebViewScrollListener wvScrollListener = new SwipeWebView.WebViewScrollListener() {

		@Override
		public void onSingleTap() {
			if (showSettingPanel) {
				isBottomBarVisible = !isBottomBarVisible;
				if (isBottomBarVisible) {
					showBar();
				} else {
					hideBar();
				}
			}
		}

		@Override
		public void onScrollup() {
			if (showSettingPanel && isBottomBarVisible)
				hideBar();
		}
	};

	/**
	 * fillAfter keeps the panel at its end position after the animation. The panel and bookmark
	 * button are disabled so they take no taps while hidden.
	 */
	private void hideBar() {
		Utils.Logd("barHide", "barHide");
		isBottomBarVisible = false;
		if (taHideBar == null) {
			taHideBar = GetAnimation.getTranslateAnim(0, 0, 0, 1, 300, 1);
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
	 * Attached only to the hide animation; it makes the panel INVISIBLE as the slide starts.
	 */
	private class AnimListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation arg0) {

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

	private void showBar() {
		Utils.Logd("barShow", "barShow");
		isBottomBarVisible = true;

		// Made visible before the slide starts, because the hide animation left it INVISIBLE.
		flSettings.setVisibility(View.VISIBLE);
		if (taShowBar == null) {
			taShowBar = GetAnimation.getTranslateAnim(0, 0, 1, 0, 300, 1);
			taShowBar.setFillAfter(true);
		}

		flSettings.setAnimation(taShowBar);
		flSettings.startAnimation(taShowBar);
		flSettings.setEnabled(true);
		flSettings.setClickable(true);
		ibBookmark.setEnabled(true);
		ibBookmark.setClickable(true);
	}

	private int headerTextColor = Color.parseColor("#ffffff");

	/**
	 * Comes from the bundle's "hashMapExtra" or is created to hold "selector". It is passed to
	 * every FFUtils.loadFileInWebView call and read again in onPageFinishLoading.
	 */
	private HashMap<String, Object> mapExtras = null;

	private String structuredDataId = null;

	private String structureTemplatePath = null;

	private boolean isStructuredContent = false;

	private Boolean isBookmarked;

	/**
	 * The node resolved in setPageDetails, reused by getInternalLink to find the first page url.
	 */
	private Node contentNode;

	private String structuredContentPath = null;

	private String contextName = "";

	/**
	 * Reads everything from the intent's "BundleExtra" bundle; with no bundle, nothing here
	 * changes.
	 */
	private void setExtraParams() {

		Bundle mBundle = getIntent().getBundleExtra("BundleExtra");

		if (mBundle != null) {

			mapExtras = (HashMap<String, Object>) mBundle
					.getSerializable("hashMapExtra");

			// A link's filePath (getInternalLink) or a resumed page's plain "filePath" entry names
			// the page; its chapter is the content.
			Object filePath = mapExtras != null && mapExtras.containsKey("filePath") ? mapExtras
					.get("filePath") : mBundle.getString("filePath");
			// For example componentInstanceID "c1" and filePath "p.html" give
			// /app/components/component[@instanceId='c1']/contents/chapter[pages/page/@url='p.html'].
			if (filePath != null)
				contentpath = "/app/components/component[@instanceId='" + componentInstanceID
						+ "']/contents/chapter[pages/page/@url='" + filePath + "']";

			if (mBundle.getSerializable("structureContentExtra") != null) {
				StructureContentData stData = (StructureContentData) mBundle
						.getSerializable("structureContentExtra");
				structuredContentPath = stData.dataSrc;
				structuredDataId = stData.dataID;
				structureTemplatePath = stData.templatePath;
				instanceId = stData.guId;
				headerText = stData.caption;

				// Null guid and caption become "", and the caption also becomes the context name.
				instanceId = (instanceId == null ? "" : instanceId);
				headerText = (headerText == null ? "" : headerText);
				contextName = headerText;
			}

			String actionParameters = mBundle.getString("ActionParameters");

			if (actionParameters != null) {
				HashMap<String, String> mapActionParams = (HashMap<String, String>) MapUtils
						.convertToMap(actionParameters);

				isStructuredContent = TextUtils.parseStringToBoolean(Utils.getKeyValue(
						mapActionParams, "IsStructured", "false"));
				// Replaces any contentpath from filePath, and sets it to null when ContentFile is
				// absent; parseProperties then falls back to its own ContentFile.
				contentpath = mapActionParams.get("ContentFile");
				if (mapActionParams.containsKey("selector")) {
					if (mapExtras == null)
						mapExtras = new HashMap<String, Object>();
					// Copied into mapExtras so onPageFinishLoading can scroll to it after the page
					// loads.
					mapExtras.put("selector", mapActionParams.get("selector"));
				}
			}

		}
	}

	/**
	 * Reads the instanceId attribute of the node at contentpath; needs componentData to be
	 * non-null.
	 */
	private void setInstanceId() {
		instanceId = (String) DataProcessor.parseXMLString(contentpath + "/@instanceId",
				componentData.getXmlParser());
	}

	/**
	 * Resolves the structured file the same way as setPageDetails and loads it only when one is
	 * found.
	 */
	void loadStructureContent() {

		String contentFile = Utils.getStructureContentFile(structuredDataId,
				structuredContentPath, structureTemplatePath);
		if (contentFile != null)
			FFUtils.loadFileInWebView(wvFreeFlowContentView, contentFile, mapExtras);
	}

	/**
	 * Makes the selector scroll happen once per activity even if several page loads finish.
	 */
	private boolean isPageScrolled = false;

	/**
	 * With no resolved file, nothing is loaded and the last-read record is not stored.
	 */
	private void loadContent() {
		if (fileToload != null) {
			FFUtils.loadFileInWebView(wvFreeFlowContentView, fileToload, mapExtras);
			Log.v("GloballastRead", "GloballastRead_book Id : "
					+ PapyrusConst.CURRENT_BOOK_ID + " instanceId : " + instanceId
					+ " structuredDataId : " + structuredDataId);
			Utils.storelastFFReadDetails(mContext, PapyrusConst.CURRENT_BOOK_ID,
					PapyrusConst.CURRENT_BOOK_NAME, instanceId, true, "", "");
		}
	}

	/**
	 * Sets fileToload, instanceId and the captions. Structured content uses its template file. A
	 * chapter node uses its first page url. Any other node uses the first "object" entry's
	 * properties. A null contentNode (no componentData or no match) leaves fileToload null.
	 */
	private void setPageDetails() {
		boolean isStructuredPath = structuredContentPath != null ? true : false;
		if (isStructuredPath) {
			fileToload = Utils.getStructureContentFile(structuredDataId,
					structuredContentPath, structureTemplatePath);
		} else {

			if (componentData != null)
				contentNode = DataProcessor.parseXMLNode(contentpath,
						componentData.getXmlParser());

			if (contentNode != null) {
				if (contentNode.getName().equalsIgnoreCase("chapter")) {
					contentpath = contentpath + "/pages/page/@url";
					// The chapter's own instanceId is replaced by the first page's ObjInstanceId
					// when that attribute exists.
					instanceId = ((DefaultAttribute) contentNode.selectSingleNode("@instanceId"))
							.getStringValue();
					Node objInstanceNode = contentNode
							.selectSingleNode("pages/page/@ObjInstanceId");
					if (objInstanceNode != null) {
						instanceId = objInstanceNode.getStringValue();
					}
					contextName = headerText;
					try {
						String urlToLoad = contentNode.selectSingleNode(
								"pages/page/@url").getStringValue();
						// Lowercases only the first character, so "Pages/a.html" becomes
						// "pages/a.html". An empty or missing url throws here, is caught, and
						// leaves fileToload null.
						urlToLoad = (urlToLoad.substring(0, 1)).toLowerCase()
								+ urlToLoad.substring(1);
						fileToload = FileUtils.getContentPath(mContext, urlToLoad);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ArrayList<HashMap<String, String>> itemsArr = DataProcessor
							.parsePropertiesFromNode(contentNode, "object");
					if (itemsArr != null && itemsArr.size() > 0) {
						// Only the first object is used; its Caption drives both the header and
						// the context name.
						contextName = itemsArr.get(0).get("Caption");
						headerText = contextName;
						instanceId = itemsArr.get(0).get("ObjInstanceId");
						fileToload = FileUtils.getFFHtmlFilePath(mContext,
								itemsArr.get(0));
					}
				}
			}
		}
	}

	/**
	 * Reads only the first property map of the "content" section, with defaults for missing keys.
	 */
	private void parseProperties() {

		if (componentData != null) {
			ArrayList<HashMap<String, String>> propertymaplist = DataProcessor
					.parseProperties(
							"/sections/section[@name='content']/properties",
							componentData);

			if (propertymaplist != null && propertymaplist.size() > 0) {
				HashMap<String, String> mapPropertyList = propertymaplist.get(0);

				headerImage = Utils.getKeyValue(mapPropertyList, "HeaderBackground", "");
				headerText = Utils.getKeyValue(mapPropertyList, "HeaderText", "");
				headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(
						mapPropertyList, "HeaderTextColor", "#ffffff"), "#ffffff");

				forcedOrientations = Utils.getKeyValue(mapPropertyList,
						"ForcedOrientations", "");
				showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(
						mapPropertyList, "ShowHeaderText", "False"));
				showSettingPanel = Boolean.parseBoolean(Utils.getKeyValue(
						mapPropertyList, "ShowSettingPanel", "False"));
				// Posted to the UI thread while the task is still running, so it is queued ahead
				// of onPostExecute, whose setHeader reads headerTextVisibility.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!forcedOrientations.equals(null)
								&& !forcedOrientations.equals("")) {
							fOrientations = EnumForcedOrientations
									.getEnum(forcedOrientations);
							DisplayUtils.setScreenForcedOrientations(fOrientations,
									(Activity) mContext);
						} else {
							DisplayUtils.setScreenConfiguration((Activity) mContext);
						}

						headerTextVisibility = showHeaderText ? View.VISIBLE
								: View.INVISIBLE;
						if (showSettingPanel)
							flSettings.setVisibility(View.VISIBLE);

					}
				});

				headerImage.equals("");

				String contextPath = mapPropertyList.get("ContentFile");

				// The property's ContentFile is used only when neither filePath nor
				// ActionParameters set a path.
				if (contentpath == null && contextPath != null) {
					contentpath = contextPath;
				}

			}
		}
	}

	/**
	 * Releases audio, the header and the dialog, and blanks the page before the web view is
	 * destroyed. References are nulled so late callbacks see a null web view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.Logd("nook", "nook ff01 ondestroy");
		/* Stop audio playing on destroy */
		CustomWebClient.releaseAudio();
		if (ffHeader != null)
			ffHeader.onDestroy();
		if (pdDialog != null)
			pdDialog.dismiss();

		if (wvFreeFlowContentView != null)
			wvFreeFlowContentView.loadUrl("");

		pdDialog = null;
		componentData = null;

		BitmapUtils.recycleBitmapOnDestroy(this);
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));

		if (wvFreeFlowContentView != null)
			wvFreeFlowContentView.destroy();
		wvFreeFlowContentView = null;
		xpath = null;

		System.gc();
		Runtime.getRuntime().gc();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Set on every resume; the header resume is deferred by 50 ms.
		CustomWebClient.setContext(this);
		if (ffHeader != null)
			/**
			 * Resume the header after a short delay
			 */
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					ffHeader.onResume();
				}
			}, 50);
	}

	/**
	 * After the default back handling, audio is released, the page's storeLastRead function is
	 * called and the "contextkey" last-read details are cleared.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CustomWebClient.releaseAudio();
		wvFreeFlowContentView.loadUrl("javascript:storeLastRead()");
		Utils.clearlastFFReadDetails(mContext, "contextkey");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The header is told about the change only when screen rotation is allowed.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION)
			ffHeader.onConfigurationChanged();
	}

	@Override
	public String getContextName() {
		return contextName;
	}

	@Override
	public String getInternalLink(FreeFlowClients.FreeFlowListener freeFlowListener) {
		// A structured record (structureContentExtra) is reached again by its "_sc_" key.
		if (structuredContentPath != null)
			return "papertrell://navigatetocomponent/" + instanceId;
		// Structured content, or a node without a page url, links by contentpath; otherwise by the
		// first page url of contentNode.
		Node pageUrlNode = (isStructuredContent || contentNode == null) ? null : contentNode
				.selectSingleNode("pages/page/@url");
		String contentUrl = (pageUrlNode == null) ? contentpath : pageUrlNode.getStringValue();
		// isStructuredContent comes from the IsStructured action parameter and componentInstanceID
		// from componentData; instanceId is as resolved by setPageDetails.
		return FFUtils.getInternalLink(isStructuredContent, componentInstanceID,
				instanceId, contentUrl);

	}

	/**
	 * The web view does not load the URL itself; it is handed to the ExternalBrowser activity
	 * under "browserUrl".
	 */
	@Override
	public void onOverrideUrl(String url) {

		Bundle extras = new Bundle();
		extras.putString("browserUrl", url);

		startActivityWithClassName(
				mContext,
				"net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser",
				extras);

	}

	/**
	 * Runs for each finished load while the web view exists. Only the first one scrolls to the
	 * selector, and each one cancels the progress dialog left from onPreExecute.
	 */
	@Override
	public void onPageFinishLoading(WebView view, String url) {

		if (wvFreeFlowContentView != null) {

			if (mapExtras != null && mapExtras.containsKey("selector") && !isPageScrolled) {
				isPageScrolled = true;

				Utils.Logd("selector", "selector : " + mapExtras.get("selector").toString());
				FFUtils.scrollInWebView(this.wvFreeFlowContentView, mapExtras.get(
						"selector").toString());
			}
			pdDialog.cancel();

		}
	}
}
