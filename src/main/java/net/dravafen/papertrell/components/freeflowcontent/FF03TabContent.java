/*
 * Shows one page of free-flow content in a WebView, as a child activity whose parent is a
 * PapyrusBaseLibraryActivity. onCreate reads the intent extras and registers the WebView in a
 * static map keyed by page index. It then normalises the page url, resolves the HTML file path,
 * enables JavaScript and loads the file. Last, it attaches a FreeFlowClients that calls back into
 * this class as its listener. The back key and onDestroy both blank the WebView.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class FF03TabContent extends Activity implements FreeFlowClients.FreeFlowListener {
	
	WebView wvTabContent;
	
	private int pageIndex;
	
    boolean showBar = true;
	    
	private HashMap<String, String> mapPageDetails = new HashMap<String, String>();
	private HashMap<String, Object> mapExtras = null;
	
	String htmlPath;
	
	FrameLayout flSettings;
	private ProgressBar progressBar;
		private String contextName;

    private String instanceID;
	
	/**
	 * Shared by every tab instance. A later tab with the same page index overwrites the earlier
	 * entry, and entries stay until onDestroy removes them.
	 */
	public static HashMap<Integer, WebView> mapWebviews = new HashMap<Integer, WebView>();
	
	private String contentFile;
	private String componentInstanceID;
	WebSettings ws;
	
	private PapyrusBaseLibraryActivity baseLibrary;
	
	public FF03TabContent() {
		Utils.Logd("create tab", "create tab");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ff03tabcontent);

		// Kept so onOverrideUrl can start the external browser through the parent.
		baseLibrary = (PapyrusBaseLibraryActivity)this.getParent();
		
		
		contentFile = getIntent().getStringExtra("contentFile");
		componentInstanceID = getIntent().getStringExtra("componentInstanceID");
        instanceID = getIntent().getStringExtra("instanceID");
		
		Log.v("GloballastRead", "GloballastRead_componentInstanceID" + componentInstanceID);
		init();
	// Must run before the map put below, because it assigns pageIndex; otherwise every tab would
	// register under the default key 0.
	setExtraParams();
		mapWebviews.put(pageIndex, wvTabContent);
		String urlToLoad = mapPageDetails.get("url");
		if (urlToLoad != null) {
			// Only the first character is lowercased, so "Chapter1.html" becomes "chapter1.html".
			// The result is stored back so that getInternalLink sees it too.
			urlToLoad = urlToLoad.substring(0, 1).toLowerCase() + urlToLoad.substring(1);
			mapPageDetails.put("url", urlToLoad);
		}
htmlPath = FileUtils.getFFHtmlFilePath(this, mapPageDetails);
	setWebSettings();
	loadContent();
	}

	
	private void init(){
		wvTabContent = (WebView)findViewById(R.id.wvTabContent);
		flSettings = (FrameLayout)findViewById(R.id.flSettings);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		wvTabContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}
	
	private void setExtraParams() {
		Bundle mBundle = getIntent().getBundleExtra("BundleExtra");
		mapPageDetails = (HashMap<String, String>) getIntent().getSerializableExtra("content");
		// Defaults to -1 when the intent carries no index.
		pageIndex = getIntent().getIntExtra("pageIndex", -1);
// mapExtras and contextName are set only when the bundle is present; otherwise both stay null, and
// onPageFinishLoading and getInternalLink treat null extras as "no options".
if (mBundle != null) {
			mapExtras = (HashMap<String, Object>) mBundle.getSerializable("hashMapExtra");
			try {
			// Pages without a "type" key are named by "name", typed ones by "TabName". A null
			// content map throws here and is caught below, leaving contextName null.
			if (mapPageDetails.get("type")==null) {
				contextName = mapPageDetails.get("name");
			} else {
				contextName = mapPageDetails.get("TabName");
			}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static WebView getWebview(int index){
		return	mapWebviews.get(index);
	}
		
	
private void loadContent() {
	// A null or empty path skips loading, but the client below is still attached so the listener
	// callbacks stay wired.
	if (htmlPath !=null && !htmlPath.equals("")) {
		FFUtils.loadFileInWebView(wvTabContent, htmlPath, mapExtras);
	}
	new FreeFlowClients(wvTabContent, progressBar, true, true, this, FF03.mContext, getWindow(), instanceID);
}

	public WebView getWebView(){
		return wvTabContent;
	}
	
	/**
	 * Reads the whole file in one read sized by available(), and decodes it with the platform
	 * default charset. Returns null if anything throws.
	 */
	private String getHtmlData(String filepath) {
		String htmlData = null;
		Utils.Logd("htmlPath", "htmlPath " + filepath);
		try {

			InputStream is = new FileInputStream(filepath);

			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			htmlData = new String(buffer);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return htmlData;
	}
	
	private void setWebSettings() {
		  Utils.fixJellyBeanWebviewIssues(wvTabContent);
		ws = wvTabContent.getSettings();
		ws.setJavaScriptEnabled(true);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		wvTabContent.loadUrl("");
		
		// Removes the entry only if it still points at this view, so a newer tab registered under
		// the same index is not dropped.
		if (mapWebviews.get(pageIndex) == wvTabContent) {
			mapWebviews.remove(pageIndex);
		}
		
		BitmapUtils.recycleBitmapOnDestroy(this);
		
		BitmapUtils.unbindDrawables(findViewById(R.id.llMain));
		wvTabContent.destroy();
		
		System.gc();
		
		}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean x = false;
		// Back stops audio, blanks the page and finishes this tab, consuming the key. Other keys
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CustomWebClient.releaseAudio();
			if (wvTabContent != null) {
				wvTabContent.loadUrl("");
			}
			finish();
			x = true;
		} else {
			x = super.onKeyDown(keyCode, event);
		}
		return x;
	}
	
	@Override
	public void onOverrideUrl(String url) {
		Bundle bundle = new Bundle();
		bundle.putString("browserUrl", url);
		PapyrusBaseLibraryActivity.startActivityWithClassName(baseLibrary, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
	}
	@Override
	public void onPageFinishLoading(WebView view, String url) {
		// The static flag makes the selector scroll happen once across all tabs, and only on the
		// first page when its extras name a "selector".
		if (!FF03.pageScrolled) {
			if (mapExtras != null && pageIndex == FF03.firstPageIndex) {
				if (mapExtras.containsKey("selector")) {
					FFUtils.scrollInWebView(view, mapExtras.get("selector").toString());
					FF03.pageScrolled = true;
				}
			}
		}
	}
	@Override
	public String getContextName() {
		return contextName;
	}


    /**
     *  Path for internal linking
     */
    @Override
    public String getInternalLink(FreeFlowClients.FreeFlowListener freeFlowListener) {
        // Any value whose text is not "true" (case-insensitive) counts as unstructured, as does a
        // missing key or null extras.
        boolean isStructuredContent;
        if (mapExtras != null) {
            if (mapExtras.containsKey("IsStructured")) {
                isStructuredContent = Boolean.parseBoolean(mapExtras.get("IsStructured").toString());
            } else {
                isStructuredContent = false;
            }
        } else {
            isStructuredContent = false;
        }

        // Structured content links by the content file, other content by the page url normalised
        // in onCreate.
        if (isStructuredContent) {
            return FFUtils.getInternalLink(isStructuredContent, componentInstanceID,
                    instanceID, contentFile);
        }
        return FFUtils.getInternalLink(isStructuredContent, componentInstanceID,
                instanceID, this.mapPageDetails.get("url"));
    }


}
