/*
 * The constructor does all the work in one call. It optionally sets hardware flags on the window,
 * then installs a CustomWebClient and a CustomWebChromeClient. The web client's listener forwards
 * page-finished, URL override, context name and internal link calls to the given FreeFlowListener.
 * The chrome client drives the optional progress bar. Nothing is kept in fields: the webView,
 * progressBar and listener live on only through the anonymous classes.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.dravafen.papertrell.utils.CustomWebChromeClient;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.Utils;

/**
 * Attaches the web view and chrome clients of a free flow page and hands their events to the
 * screen (FF01, FF02, FF03TabContent) through FreeFlowListener. Web links (other than .mp4 videos)
 * go to the screen's onOverrideUrl; every other link goes on to CustomWebClient.processUrl.
 */
public class FreeFlowClients {

	public interface FreeFlowListener {

		String getContextName();

		String getInternalLink(FreeFlowListener freeFlowListener);

		void onOverrideUrl(String url);

		void onPageFinishLoading(WebView view, String url);
	}

	public FreeFlowClients(final WebView webView, final ProgressBar progressBar, boolean isJsEnabled,
			boolean enableHardwareFlags, final FreeFlowListener listener, Context context, Window window,
			String instanceID) {

		if (enableHardwareFlags)
			Utils.setHardWareFlags(window);

		webView.setWebViewClient(new CustomWebClient(context, isJsEnabled, instanceID,
				new CustomWebClient.WebClientListener() {

					@Override
					public void onCustomPageFinished(WebView view, String url) {
						// progressBar may be null; the bar is hidden before the screen hears that
						// the page finished.
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
						listener.onPageFinishLoading(view, url);
					}

					@Override
					public boolean onCustomOverrideUrl(WebView view, String url) {
						String lowerUrl = url.toLowerCase();
						if ((lowerUrl.startsWith("http:") || lowerUrl.startsWith("https:"))
								&& !lowerUrl.endsWith(".mp4")) {
							Utils.Logd("FreeFlowClients", "FreeFlowClients external url : " + url);
							listener.onOverrideUrl(url);
							return true;
						}
						// Returning false leaves the URL to CustomWebClient's own handling.
						return false;
					}

					@Override
					public String getContextName() {
						return listener.getContextName();
					}

					@Override
					public WebView getWebView() {
						return webView;
					}

					@Override
					public String getInternalLink() {
						return listener.getInternalLink(listener);
					}
				}));

		webView.setWebChromeClient(new CustomWebChromeClient(webView, context) {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (progressBar != null) {
					progressBar.setProgress(newProgress);
					// The bar shows while progress is 0..99 and hides at 100.
					progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
}
