/*
 * Supplies FF04's ViewPager with one SwipeWebView per item, each loading the HTML file of one page
 * from the shared page list. In looping mode the item count is 100 times the page count and each
 * position maps to a page by modulo, so the list seems endless. Each WebView is tagged with its
 * virtual position so the header can find the visible one. instantiateItem builds the views,
 * destroyItem destroys them, and no pager state is saved.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.customviews.SwipeWebView;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class FF04PagerAdapter extends PagerAdapter{

	private Context mContext;
	private ExtraParamsData extraParamsData;
	private SwipeWebView.WebViewScrollListener wvScrollListener;
	private boolean isLooping;
	private HashMap<String, Boolean> mapBookMarkStatus = new HashMap<String, Boolean>();
	/**
	 * Shared by all pages, so only the first page to finish loading scrolls to the selector extra.
	 */
	private boolean pageScrolled = false;
	private String instanceID,contentFile, componentInstanceID;
	public ArrayList<HashMap<String, String>> arrPages;
	public FF04PagerAdapter(Context context,List<HashMap<String, String>> objects,
			ExtraParamsData extraParamsData,SwipeWebView.WebViewScrollListener wvScrollListener,boolean isLooping,String instanceId,String contentFile, String componentInstanceID) {
		this.mContext = context;
		// Keeps the caller's list object itself, so the url edits below land in the same maps FF04
		// reads.
		this.arrPages = (ArrayList<HashMap<String, String>>) objects;
		this.extraParamsData = extraParamsData;
		this.wvScrollListener = wvScrollListener;
		this.isLooping = isLooping;
		this.instanceID = instanceId;
		this.contentFile = contentFile;
		this.componentInstanceID = componentInstanceID;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Example with 3 pages: position 7 shows page 1.
		final HashMap<String, String> mapPageDetails = arrPages.get(position%arrPages.size());
		String urlToLoad = mapPageDetails.get("url");
		if(urlToLoad != null)
		{
			// Lower-cases only the first character, so Page1.html becomes page1.html. The result
			// is stored back so later lookups see the same url.
			urlToLoad = urlToLoad.substring(0, 1).toLowerCase() + urlToLoad.substring(1);
			mapPageDetails.put("url", urlToLoad);
		}
		final SwipeWebView webView = new SwipeWebView(mContext);
		webView.setClickable(true);
		// The tag format must match the lookup in FF04.renderPages, which uses the pager's current
		// item.
		webView.setTag("pager_"+position);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setAllowFileAccess(true);
		Utils.fixJellyBeanWebviewIssues(webView);
		webView.setListener(wvScrollListener);
		final String[] arrpageDetails = FFUtils.getCurrPageDetails(mapPageDetails,instanceID);
		webView.setWebViewClient(new CustomWebClient(mContext, true, arrpageDetails[0], new CustomWebClient.WebClientListener() {
			
			@Override
			public boolean onCustomOverrideUrl(WebView view, String url) {
				return false;
			}
			
			
			@Override
			public String getContextName() {
				return arrpageDetails[1];
			}

			@Override
			public void onCustomPageFinished(WebView view, String url) {
				// Scrolls only when the extras carry a selector.
				if(!pageScrolled && extraParamsData != null && extraParamsData.getMapExtras() != null && extraParamsData.getMapExtras().containsKey("selector"))
				{
						FFUtils.scrollInWebView(view, extraParamsData.getMapExtras().get("selector").toString());
				}
		       
				pageScrolled = true;
			}
			
			@Override
			public WebView getWebView() {
				return webView;
			}
			
			@Override
			public String getInternalLink() {
				// Structured content links to the component's content file; otherwise, and also
				// when there are no extras, the link uses the page's own url.
				if(extraParamsData == null)
				{
					return FFUtils.getInternalLink(false,componentInstanceID,arrpageDetails[0],mapPageDetails.get("url"));
				}
				else if(extraParamsData.isStructuredContent())
				{
					return FFUtils.getInternalLink(extraParamsData.isStructuredContent(),componentInstanceID,arrpageDetails[0],contentFile);
				}
				return FFUtils.getInternalLink(false,componentInstanceID,arrpageDetails[0],mapPageDetails.get("url"));
			}
		}));
		
		HashMap<String, Object> mapExtraParams = this.extraParamsData.getMapExtras();
		String htmlPath = FileUtils.getFFHtmlFilePath(mContext, mapPageDetails);
		FFUtils.loadFileInWebView(webView, htmlPath, mapExtraParams);
		container.addView(webView);
		return webView;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		// Destroying the WebView releases it as soon as the pager drops the page, which keeps only
		// a few WebViews alive across the many virtual items.
		container.removeView((View)view);
		((WebView)view).destroy();
	}
	
	@Override
	public int getCount() {
		// Example: 4 pages with looping give 400 items, and FF04 starts at item 200.
		return isLooping?arrPages.size()*100:arrPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
