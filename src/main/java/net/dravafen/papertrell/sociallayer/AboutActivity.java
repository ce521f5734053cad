/*
 * Shows one of three text pages (about, terms of service or privacy policy) in a WebView, chosen
 * by the "nodeValue" intent extra. onCreate reads that extra before init, which maps it to the
 * heading text and to the XML node name held in pageType. configUI then sizes the header, and
 * GetAboutAsynch starts last because its parsing needs pageType. The task publishes the cached
 * About.xml first and, when online, the server copy, which it also writes back to the cache. Each
 * published text is wrapped in HTML and loaded into the WebView.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class AboutActivity extends Activity {

	/**
	 * These values equal the literals 1, 2 and 3 that init compares nodevalue against.
	 */
	public static final int PAGE_TYPE_ABOUT = 1;
	public static final int PAGE_TYPE_TERMS_AND_CONDITIONS = 2;
	public static final int PAGE_TYPE_PRIVACY_POLICY = 3;

	private ImageView ivHeadearInnerView;
	private ImageView ivBG;
	private ImageView ivHeaderBG;
	private ProgressBar pddialog;
	private Context mContext;
	private WebView wvContent;
	private int nodevalue;
	private String pageType;
	private String pagetypeDisplayText ="";
	private FrameLayout flTopBar;
	private PTextView tvHeader;	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entry animation; onBackPressed plays the matching exit pair.
		overridePendingTransition(R.anim.next_activity_in_1,R.anim.current_activity_out_1);
		
		mContext = this;
		Utils.setHardWareFlags(this.getWindow());

		DisplayUtils.setScreenConfiguration(this);
		setContentView(R.layout.about_activity);
		DisplayUtils.setCurrentScreenDimension(mContext);
		
		// A missing extra falls back to 1, which shows the About page.
		nodevalue = getIntent().getIntExtra("nodeValue", 1);
		
		init();
		configUI();
		setUI();
			
		// From Honeycomb on, executeOnExecutor with the thread pool runs this task without queuing
		// behind other AsyncTasks on the default serial executor; older releases use execute.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			new GetAboutAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			new GetAboutAsynch().execute();
		}
	}

	private void init() {
		
		ivHeaderBG = (ImageView)findViewById(R.id.ivheaderbg);
		ivBG = (ImageView)findViewById(R.id.ivbg);
		wvContent = (WebView)findViewById(R.id.wvcontent);
		flTopBar = (FrameLayout)findViewById(R.id.fltopbar);
		tvHeader = (PTextView)findViewById(R.id.tvheadertext);
		tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

		pddialog = (ProgressBar)findViewById(R.id.pddialog);
		ivHeadearInnerView = (ImageView)findViewById(R.id.ivheaderinnerview);
		

		
		// For any other nodevalue both fields keep their initial values: empty heading text and
		// null pageType.
		if(nodevalue==1){
			pagetypeDisplayText = getResources().getString(R.string.bs_about);
			pageType = "About";
		}else if(nodevalue==2){
			pagetypeDisplayText = getResources().getString(R.string.bs_terms_conditions);
			pageType = "TermsOfService";
		}else if(nodevalue==3){
			pagetypeDisplayText = getResources().getString(R.string.bs_privacy_policy);
			pageType = "PrivacyPolicy";
		}
		
	}
	private void configUI() {
		// One LayoutParams object is shared by both header image views, so each gets the top bar
		// height from PapyrusConst.
		FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,PapyrusConst.layoutHeights.getTopBarHeight());
		ivHeaderBG.setLayoutParams(headerParam);
		ivHeadearInnerView.setLayoutParams(headerParam);
			
		flTopBar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
		
		tvHeader.setText(pagetypeDisplayText);
	}
	

	private void setUI() {
		BookShelfTheme.SetHeader(ivHeaderBG, null);
		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.next_activity_in_2,R.anim.current_activity_out_2);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}


	private class GetAboutAsynch extends AsyncTask<Void, String, String>{

		private boolean isLoadingfirst = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {
			InputStream in = null;

			// Cache file in the bookshelf base directory, read here and overwritten after a
			// successful server fetch.
			String aboutContentXMLPath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+ File.separator +"About.xml";
			boolean ifAboutContentXMLExists = FileUtils.fileExists(aboutContentXMLPath);

			 if(ifAboutContentXMLExists){
				 try {
					in = new FileInputStream(new File(aboutContentXMLPath));
					isLoadingfirst = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			 }
			 
			if(Utils.checkNetworkStatus(mContext)){
				// Show the cached copy first, then refresh it from the server
				if(in != null){
					String[] arr = parseXML(in);
					publishProgress(arr);
				}
				in =  SocialLayer.getAboutContent(PapyrusConst.BOOK_SHELF_ID);
				if (in != null) {
					// The response is read into one string so the same bytes can be parsed for
					// display and then written to the cache, since a stream can be read only once.
					String response = Utils.convertStreamToString(in);
					String[] arr = parseXML(new ByteArrayInputStream(response.getBytes()));
					publishProgress(arr);
					FileUtils.writeToSDCard(new ByteArrayInputStream(response.getBytes()), aboutContentXMLPath);
				}
			}else {
				if(in!=null){
					String[] arr = parseXML(in);
					publishProgress(arr);
				}
			}
			return null;
		}

		private String[] parseXML(InputStream in) {
			// Looks up the single node named by pageType; onProgressUpdate uses element 0 of the
			// result as the page body.
			return XMLUtils.getDocNodeValue(in, new String[]{pageType}, false);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pddialog.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// Wraps the node text with the Raleway font from assets and a fully transparent body
			// background so the layout behind the WebView shows through.
			String htmlToLoad = "<html><head><style>@font-face{font-family:typeRaleway; src : url(\"file:///android_asset/fonts/Raleway-Regular.otf\");}body{font-family:typeRaleway;line-height:1.4em; background-color:rgba(255, 0, 0, 0)}</style></head><body>"
					+ values[0] + " </body></html>";

			// loadData reads its data as URL-encoded text, so encoding keeps characters such as
			// '#' or '%' in the content from being taken as URL syntax.
			String htmlToLoadEncoded = Uri.encode(htmlToLoad);
			wvContent.loadData(htmlToLoadEncoded, "text/html", "UTF-8");
			// Hidden on the first published page so cached text replaces the spinner before the
			// network fetch ends.
			pddialog.setVisibility(View.GONE);
			
		}

	}
}
