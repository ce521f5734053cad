/*
 * Shows a web page in a WebView inside an Activity, under a themed header, with a progress bar and
 * a row of navigation buttons. onCreate binds views and clients, reads the URL from the
 * "BundleExtra" bundle, sizes and themes the header, applies WebView settings and then loads the
 * URL if it is not empty. Links beginning with "http" are loaded into the same WebView through the
 * CustomWebClient listener. The buttons dispatch on ids assigned from their position in the row.
 * onDestroy frees header bitmaps, then detaches and destroys the WebView.
 */
package net.dravafen.papertrell.components.commoncomponents.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class ExternalBrowser extends Activity
{
  private WebView webView;
  private ImageView ivHeader;
  private TextView tvHeader;
  private ProgressBar progressBar;
  private String   browseUrl;
  private Context mContext;
  private String instanceId;
  /**
   * Static, so it is created once and shared by every instance; it carries the "returnNull" flag
   * passed to BitmapUtils.setHeaderImage.
   */
  private static Bundle imageExtra = null;
  
  /**
   * These values match the child index that init assigns as each button's view id, so each
   * constant selects one button by its position.
   */
  private final int Btn_back = 0;
  private final int Btn_forward = 1;
  private final int Btn_go=2;
  private final int Btn_close = 3;
  private final int Btn_reload = 4;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview);
    DisplayUtils.setScreenConfiguration(this);
    Utils.setHardWareFlags(getWindow());
    
    Bundle cb=new Bundle();
    Intent intent=getIntent();
    final Bundle extras=intent.getExtras();
    // Set before init because the CustomWebClient built there receives mContext.
    mContext = this;
    // init comes first because setLayoutParams and configUI use ivHeader and tvHeader, which are
    // bound there, and setWebSettings needs webView.
    init();
    setBrowserUrl();
    setLayoutParams();
    configUI();
    setWebSettings();
    if(cb!=null)
    {
      Utils.Logd("logbrowser "+browseUrl,"logbrowser url"); 

      // An empty URL, including one missing from the intent, leaves the page unloaded and the
      // progress bar untouched.
      if(!browseUrl.equals(""))
      {
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(browseUrl);
       } 
      
    }

    
  }
  
  private void init()
  {
    instanceId= getIntent().getStringExtra("instnaceId");
    progressBar = (ProgressBar)findViewById(R.id.progressBar);
    webView = (WebView) findViewById(R.id.webviewcompontent);
    
    ivHeader = (ImageView) findViewById(R.id.img_header_bg);
    tvHeader = (TextView) findViewById(R.id.txtHeader);
    webView.setWebViewClient(new CustomWebClient(mContext, !Utils.canEnableHardwareFlag(), null, new CustomWebClient.WebClientListener()
    {
      @Override
      public boolean onCustomOverrideUrl(WebView view, String url)
      {
        boolean isHeader = false;
        // Any URL starting with "https" also starts with "http", so the first test matches both.
        // Returning true marks the URL as handled here, while other schemes return false.
        if (url.startsWith("http") || url.startsWith("https"))
        {
          isHeader = true;
          openURL(url);
        }
        return isHeader;
      }

      @Override
      public WebView getWebView()
      {
        return webView;
      }

      @Override
      public String getInternalLink()
      {
        return null;
      }

      @Override
      public void onCustomPageFinished(WebView view, String url)
      {

      }

      @Override
      public String getContextName()
      {
        return null;
      }
    }));
    // chromeClient is a field initializer, so it already exists when init runs.
    webView.setWebChromeClient(chromeClient);
    // The navigation buttons stand in the order of the Btn_* ids: back, forward, go, close, reload.
    ViewGroup llNavigation = (ViewGroup) findViewById(R.id.llNavigation);
    for (int i = 0; i < llNavigation.getChildCount(); i++) {
      llNavigation.getChildAt(i).setId(i);
      llNavigation.getChildAt(i).setOnClickListener(onNavButtonClicked);
    }
  }

  
  private void setBrowserUrl()
  {
    Bundle mBundle = getIntent().getBundleExtra("BundleExtra");
    if (mBundle != null)
    {
      browseUrl = mBundle.getString("browserUrl");
    }
    // Null becomes "", so the equals check in onCreate and the Btn_go case never see null.
    this.browseUrl = (this.browseUrl==null)?"":browseUrl;
  }
  
  private void configUI()
  {
    if (imageExtra == null)
    {
      imageExtra = new Bundle();
      imageExtra.putBoolean("returnNull", true);
    }
    // The curr_app_type string resource picks the header style; a value matching neither type
    // leaves the header as the layout defines it.
    if(getResources().getString(R.string.curr_app_type).equals(getResources().getString(R.string.app_type_book_shelf)))
    {
      BookShelfTheme.SetHeader(ivHeader, null);
    }
    else if(getResources().getString(R.string.curr_app_type).equals(getResources().getString(R.string.app_type_stand_alone)))
    {
		 BitmapUtils.setHeaderImage(mContext,HomeComponentProperties.getInstance().getHeaderImagePath(), ivHeader, imageExtra);
	      tvHeader.setText(HomeComponentProperties.getInstance().getHeaderTitle());
	      tvHeader.setVisibility(HomeComponentProperties.getInstance().getHeadertextVisibility());
    }
  }
  
  private void setLayoutParams()
  {
    // The cast requires ivHeader's layout params to be FrameLayout.LayoutParams; any other kind
    // throws ClassCastException.
    FrameLayout.LayoutParams headerImageParam = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
    headerImageParam.height=PapyrusConst.layoutHeights.getTopBarHeight();
    ivHeader.setLayoutParams(headerImageParam);
  }
  
  private void setWebSettings()
  {
    // Applied in onCreate before the first loadUrl, so the initial page already runs with these
    // settings.
    WebSettings ws = webView.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setSupportZoom(true);
    ws.setPluginState(WebSettings.PluginState.ON);
    ws.setBuiltInZoomControls(true);
    ws.setJavaScriptCanOpenWindowsAutomatically(true);
    ws.setLoadWithOverviewMode(true);
    ws.setUseWideViewPort(true);

    ws.setDomStorageEnabled(true);
    ws.setAppCacheEnabled(true);
    ws.setDatabaseEnabled(true);
    ws.setGeolocationEnabled(true);
  }
  private void openURL(String url)
  {
    webView.loadUrl(url);
  }

  WebChromeClient chromeClient = new WebChromeClient()
  {
     
    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
      super.onProgressChanged(view, newProgress);
      progressBar.setProgress(newProgress);
      // The bar is shown before the first load in onCreate and hidden here once loading reaches
      // 100.
      if (newProgress >= 100)
      {
        progressBar.setVisibility(View.GONE);
      }
    }
  };


  private class MyWebViewClient extends WebViewClient
  {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      super.onPageStarted(view, url, favicon);
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      view.loadUrl(url);
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
    }
  }
  
  private View.OnClickListener onNavButtonClicked = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Ids come from the loop in init. For example, the third child has id 2 and loads browseUrl,
      // the starting URL, rather than the current page. A child at index 5 or beyond falls to
      // default and does nothing.
      int Btnid= v.getId();
      switch (Btnid) {
        case Btn_back:
          webView.goBack();
          break;
        case Btn_forward:
          webView.goForward();
          break;
        case Btn_go:
          openURL(browseUrl);
          break;
        case Btn_close:
          finish();
          break;
        case Btn_reload:
          webView.reload();
          break;
        default:
          break;

      }
      
    }
  };
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Header bitmaps, and drawables under llParent, are released here after the framework's own
    // teardown.
    BitmapUtils.recycleBitmapOnDestroy(mContext);
    BitmapUtils.unbindDrawables(findViewById(R.id.llParent));
    if (webView != null)
    {
      // The WebView is removed from its parent before stopLoading and destroy. The field is then
      // nulled, so the check above skips it on any later call.
      ViewGroup webParent = (ViewGroup) webView.getParent();
      if (webParent != null)
      {
        webParent.removeView(webView);
      }
      webView.stopLoading();
      webView.destroy();
      webView = null;
    }
  }

}
