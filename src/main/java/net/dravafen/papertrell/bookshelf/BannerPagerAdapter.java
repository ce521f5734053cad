/*
 * Builds the pages of a horizontal promotion banner from a list of string maps, one page per
 * entry, each stacking a background and a foreground image. instantiateItem resizes each image URL
 * to the screen width using its processparams ratio, swaps in a locally cached file when one
 * exists, and loads it through the universal image loader with this adapter as the listener. That
 * listener caches downloaded HTTP images and hides the page's progress bar once the foreground
 * image settles. A tap reads the entry's PromotionUrl and routes it to a title detail screen, the
 * reader, a tag-filtered library, the in-app URL handler or an external browser. The two AsyncTask
 * classes share one progress dialog that they show before their work and hide after it.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.Utils;

public class BannerPagerAdapter extends PagerAdapter implements ImageLoadingListener {

	/**
	 * Static so the static startExternalBrowser can reach it; each new adapter overwrites the
	 * context held by every other instance.
	 */
	private static Context mContext;
	/**
	 * One map per banner page; getCount and the click handler index straight into this list, so it
	 * must not be null once the pager asks for pages.
	 */
	private ArrayList<HashMap<String, String>> arrBooks = null;
	/**
	 * Title metadata keyed by book id, passed to the detail screen; may be null.
	 */
	private HashMap<String, TitleObject> mapTitles = null;

	private DisplayImageOptions imageDisplayerOptions;
	private ImageLoader imageLoader;
	private LayoutInflater inflator;
	private ExecutorService executorServiceCache;
	/**
	 * Created lazily by showLoader and then reused, so overlapping tasks show and cancel the same
	 * dialog.
	 */
	private ProgressDialog pdDialog = null; 

	public BannerPagerAdapter(Context mContext, ArrayList<HashMap<String, String>> arrBooks, HashMap<String, TitleObject> mapTitles) {
		BannerPagerAdapter.mContext = mContext;
		this.arrBooks = arrBooks;
		this.mapTitles = mapTitles;
					
		inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		// The image loader is a process-wide singleton, and each adapter instance initialises it
		// with the default configuration.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
 		// Entries with an empty URI show the poster placeholder and failed loads show the default
 		// image; views are cleared before loading, results go to the disk cache, and RGB_565
 		// halves bitmap memory compared with ARGB_8888.
 		imageDisplayerOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_poster).showImageOnFail(R.drawable.defaultimg)
				.resetViewBeforeLoading().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		executorServiceCache = Executors.newFixedThreadPool(5);
	}

	/**
	 * Replaces the backing list before the pager refresh, so getCount and instantiateItem read the
	 * new entries.
	 */
	public void notifyDataSetChanged(ArrayList<HashMap<String, String>> arrBooks) {
		this.arrBooks = arrBooks;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
				
		FrameLayout convertView = (FrameLayout) inflator.inflate(R.layout.banner_item_view, null);
		
		ImageView ivBackGround = (ImageView) convertView.findViewById(R.id.ivBackGround);
		ImageView ivForeGround = (ImageView) convertView.findViewById(R.id.ivForeGround);		
 		// Missing BackgroundImage or ForegroundImage keys leave the URL empty, which skips
 		// resizing and falls back to the empty-URI placeholder.
 		HashMap<String, String> mapBookData = arrBooks.get(position);
 		
  		String bgImage = ""; 
 		String foreGroundImage = "";
		
 		if (mapBookData.get("BackgroundImage") != null)
 		{
 			bgImage = mapBookData.get("BackgroundImage"); 
 		}
 		if (mapBookData.get("ForegroundImage") != null)
 		{
 			foreGroundImage = mapBookData.get("ForegroundImage");
 		}

 		if(!bgImage.equals("")) {
			// A result of -1 means the URL already asks for scaling (scaleimage), so it is left
			// unchanged.
			int resBannerBgHeight = getImageHeight(bgImage);
			
			if(resBannerBgHeight!=-1){				
				Log.v("bannerImage", "bannerImage_bgImage_before :" + bgImage);
				bgImage = getBannerImageUrl(bgImage, resBannerBgHeight);
			}
			Log.v("bannerImage_residzed", "bannerImage_residzed_resBannerBgHeight :" + resBannerBgHeight);
			Log.v("bannerImage_residzed", "bannerImage_residzed :" + bgImage);		
 		}
 		if(!foreGroundImage.equals("")) {
			int resBannerFgHeight = getImageHeight(foreGroundImage);
			
			if(resBannerFgHeight!=-1){
				foreGroundImage = getBannerImageUrl(foreGroundImage, resBannerFgHeight);
			}
			Log.v("bannerImage", "bannerImage_resBannerFgHeight :" + resBannerFgHeight);
			Log.v("bannerImage", "bannerImage_foreGroundImage :" + foreGroundImage);		
 		}
 		
 		// A hit rewrites the URL as "file:/" plus the cached path, so the loader reads the local
 		// copy that onLoadingComplete stored earlier.
 		if(net.dravafen.papertrell.baselibrary.ImageLoader.isImageCached(bgImage, ""))
 			bgImage = "file:/"+net.dravafen.papertrell.baselibrary.ImageLoader.getCachedUrlIfExists(bgImage, "");
 		if(net.dravafen.papertrell.baselibrary.ImageLoader.isImageCached(foreGroundImage, ""))
 			foreGroundImage = "file:/"+net.dravafen.papertrell.baselibrary.ImageLoader.getCachedUrlIfExists(foreGroundImage, "");
 		
 		imageLoader.displayImage(bgImage, ivBackGround, imageDisplayerOptions, BannerPagerAdapter.this);
 		// The tag marks this view so the loading callbacks hide the progress bar only for the
 		// foreground image and never for the background.
 		ivForeGround.setTag("foreground");
 		imageLoader.displayImage(foreGroundImage, ivForeGround, imageDisplayerOptions, BannerPagerAdapter.this);
 
		// The click closure captures this page's position and reads the list again at click time.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(position);
			}
		}); 
				
		container.addView(convertView);
		
		// The view itself is the page key, which is why isViewFromObject compares by identity.
		return convertView; 
	}

	/**
	 * Reads processparams as "<height>X<width>", drops any non-digits from the width part, and
	 * scales the height to the full screen width. Example: processparams "300X600" and
	 * SCREEN_WIDTH 1080 give 1080*300/600 = 540. If the URL has neither scaleimage nor
	 * processparams, the result is 0. A value with no "X", or a height part that is not a plain
	 * number, throws from substring or parseInt.
	 */
	private int getImageHeight(String url){
		Log.v("bannerImage", "bannerImage_url " + url);
		String bgImageQryStrng = Utils.getQueryStringFromImageUri(url);
		Log.v("bannerImage", "bannerImage_bgImageQryStrng " + bgImageQryStrng);
		int calBannerImgHeight = 0;
		HashMap<String, Object> hMapBannerImage = Utils.getQueryStringMap(bgImageQryStrng);

		if(!hMapBannerImage.containsKey("scaleimage")) {
			if(hMapBannerImage.containsKey("processparams")) {
				String bannerImageRatio = hMapBannerImage.get("processparams").toString();
				String bannerImageHeight = bannerImageRatio.substring(0, bannerImageRatio.indexOf("X"));
				String bannerImageWidth = bannerImageRatio.substring(bannerImageRatio.indexOf("X")+1).replaceAll("[^0-9]", "");
				
				int intBannerImageWidth = Integer.parseInt(bannerImageWidth);
				int intBannerImageHeight = Integer.parseInt(bannerImageHeight);
				
				calBannerImgHeight = (PapyrusConst.SCREEN_WIDTH*intBannerImageHeight)/intBannerImageWidth;
				
				Log.v("bannerImage", "bannerImage_bgImageQryStrng " + bgImageQryStrng);
				Log.v("bannerImage", "bannerImage_hMapBannerImage " +  hMapBannerImage);
				Log.v("bannerImage", "bannerImage_bannerImageRatio :" + bannerImageRatio);
				Log.v("bannerImage", "bannerImage_bannerImageHeight :" + bannerImageHeight + "bannerImageWidth :" + bannerImageWidth);
				Log.v("bannerImage", "bannerImage_calBannerImgHeight :" + calBannerImgHeight);
				
			}
		}
		else
			calBannerImgHeight = -1;
		
		return calBannerImgHeight;
	}
	
	private String getBannerImageUrl(String url, int newHeight){
		String separator = (url.indexOf("?")>0)?"&":"?" ;
		String queryString = separator + "newdimension="+newHeight+"X"+PapyrusConst.SCREEN_WIDTH;
		return url+queryString;
	}
	
	private  void showLoader(){
		Log.v("ZEST", "showLoader");
		
		if(pdDialog == null)
			pdDialog = Utils.getNewProgressDialog(mContext, "Loading...", false, false);
 		
		pdDialog.show();
	}
	
	private  void hideLoader(){
		Log.v("ZEST", "hideLoader");
		if (pdDialog!=null)
		{
			pdDialog.cancel();			
		}
		
	}
	
	private void onItemClick(int pos) {
		HashMap<String, String> mapData = arrBooks.get(pos);		
		String promotionUrl;
		if (mapData != null) {
			promotionUrl = mapData.get("PromotionUrl");
			if (promotionUrl != null) {
				promotionUrl = promotionUrl.replaceAll(" ", "+");
				if (promotionUrl != null && promotionUrl.toLowerCase().startsWith("www.")) {
					promotionUrl = "http://" + promotionUrl;
				}
				URI mUri = null;
				Uri uri = null;
				try {
					mUri = new URI(promotionUrl);
					uri = Uri.parse( promotionUrl );
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// Unparseable or scheme-less URLs cannot be handled
				if (mUri == null || mUri.getScheme() == null) {
					return;
				}
				String scheme = mUri.getScheme();
				String host = mUri.getHost();
				String path = "";
				
				if (scheme.equalsIgnoreCase("papertrell")) {
					path = getPath(mUri.getPath());
					
					if (host != null && host.equalsIgnoreCase("navigatetotitle")) {					
					      String queryValue = uri.getQueryParameter( "openfull" );
					      Boolean openFull=false;
					      
						if(queryValue != null && !queryValue.equalsIgnoreCase("")){
							openFull = Boolean.parseBoolean(queryValue);
						}						
						String bookId = Utils.getBookIDWithISBN(path);
						bookId = Utils.getISBNBookId(bookId);
						
						
						// The theme-level click action decides between the detail screen and
						// opening the book directly; any value other than OPEN_TITLE falls through
						// to the detail screen.
						if(BookShelfTheme.BANNER_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_DETAILS){
							
							new startDetailViewActivityAsync(bookId,openFull).execute();
							
						}else if(BookShelfTheme.BANNER_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_TITLE){
							
							// A direct open is tried only when no forced login is needed and the
							// download status is 2; every other case goes to the detail screen.
							if(!CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE)){
								// status 2 means the title is already downloaded
								if(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus(((PapyrusBaseLibraryActivity)mContext),bookId)[0]) == 2)
								{
									String url = "papertrell://navigatetobook/" + bookId;
									PapyrusConst.CURRENT_BOOK_ID="";
									new openTitleAsync(url).execute();
			     	
								}else{
									
									new startDetailViewActivityAsync(bookId,openFull).execute();
									
								}
							}else{

								new startDetailViewActivityAsync(bookId,openFull).execute();								
							}
							
						}else {
							new startDetailViewActivityAsync(bookId,openFull).execute();
						}
						
						
					} else if (host != null && host.equalsIgnoreCase("navigatetotitles")){					
						String tagtitle = "";
						try
						{
							// The tag is the URL-decoded text after the last "/", so
							// ".../navigatetotitles/new%20books" gives "new books".
							tagtitle = URLDecoder.decode(promotionUrl.substring(promotionUrl.lastIndexOf("/") + 1), "utf-8");
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						Intent intent = new Intent(mContext, LibraryActivity.class);
						intent.putExtra("tagKey", tagtitle);
						intent.putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_ALL_TITLES);
						mContext.startActivity(intent);		
					} else {
						CustomWebClient.getInstance().processUrl(mContext, promotionUrl, null);
					}										
				}
				
				if (scheme.equalsIgnoreCase("http")) {					
					startExternalBrowser(promotionUrl);
				}				
			}
		}		
	}

	private static void startExternalBrowser(String url) {
		 
		Bundle extras = new Bundle();
		extras.putString("browserUrl", url);
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", extras);	
	}
	
	
	/**
	 * Splitting "/abc/def" on "/" gives ["", "abc", "def"], so index 1 is the first segment "abc".
	 * A null path, "/" or "" yields "".
	 */
	private static String getPath(String path) {
		String result;
		if (path == null) {
			result = "";
		} else {
			String[] arrValues = path.split("/");
			result = arrValues.length > 1 ? arrValues[1].trim() : "";
		}
		return result;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);

	}

	@Override
	public int getCount() { 
		return arrBooks.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager keeps no adapter state across configuration changes.
		return null;
	}
	
	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

 		// Any exception here is swallowed so a failed load never crashes the pager; the progress
 		// bar is looked up in the image view's parent FrameLayout.
 		try {
			if (view != null && view.getTag()!=null)					
				if (view.getTag()!=null)					
					if (view.getTag().toString().equals("foreground"))					
						((FrameLayout)(((view.getParent())))).findViewById(R.id.progressBar).setVisibility(View.GONE);
		} catch (Exception e) {
		}

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Only remote downloads are cached; "file:/" URIs built from the cache are skipped, so a
		// cached image is never written again.
		if (imageUri != null && imageUri.toLowerCase().startsWith("http")) {
			net.dravafen.papertrell.baselibrary.ImageLoader.cacheImage(loadedImage, imageUri, "");
		}
		if (view != null && view.getParent()!=null && view.getTag()!=null)					
			if (view.getTag().toString().equals("foreground"))
				((FrameLayout)(((view.getParent())))).findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

		if (view != null && view.getTag()!=null)					
			if (view.getTag().toString().equals("foreground"))
				((FrameLayout)(((view.getParent())))).findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	/**
	 * Shows the shared loader on the UI thread, hands the URL to the in-app URL handler in the
	 * background, then hides the loader.
	 */
	class openTitleAsync extends AsyncTask<String, Integer, Boolean>
	{

		String url = "";
		public openTitleAsync(String mUrl ) {
			 url = mUrl;
		}

		@Override
		protected void onPreExecute()
		{
			showLoader();

		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			hideLoader();

		}

		@Override
		protected Boolean doInBackground(String... params)
		{	
		
				CustomWebClient.getInstance().processUrl(mContext, url, null);						
		
			return true;
		}
	}
	
	/**
	 * Same loader pattern as openTitleAsync; the one-argument constructor leaves openFull false.
	 * When mapTitles is null, or has no entry for the id, the detail screen gets null title
	 * metadata.
	 */
	class startDetailViewActivityAsync extends AsyncTask<String, Integer, Boolean>
	{

		String bookId = "";
		Boolean openFull = false;
		public startDetailViewActivityAsync(String bookId) {
			this.bookId = bookId;
			
		}
		
		public startDetailViewActivityAsync(String bookId,Boolean openFull) {
			this.bookId = bookId;	
			this.openFull = openFull;
		}

		@Override
		protected void onPreExecute()
		{
			showLoader();

		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			hideLoader();

		}

		@Override
		protected Boolean doInBackground(String... params)
		{	
		
			if(mapTitles!=null)
				CustomBookShelfUtils.startDetailViewActivity(mContext, bookId, mapTitles.get(bookId));
			else
				CustomBookShelfUtils.startDetailViewActivity(mContext, bookId, null);
					
		
			return true;
		}
	}
	
}
