/*
 * Builds one BookView per book row and shows download progress on those views. Each view built by
 * getView is registered in a static map keyed by title id. A static Timer posts to updateHandler
 * every 100 ms. For each file in DownloadService.getDownloadingFiles() that has an entry in
 * NotificationHelper.mapProgress, the handler pushes that progress to the registered view on the
 * UI thread. The context, timer, page width and view map are static, so all instances share them;
 * the constructor and onResume start the timer, and onPause stops it.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.util.DownloadFileAsync;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.Utils;

public class BookListAdapter extends BaseAdapter{

	private static final String TAG = "book shelf adapter";
	private ArrayList<HashMap<String, String>> arrBooks;
	/**
	 * Static and cast to Activity in updateHandler, so the constructor must be given an Activity
	 * context.
	 */
	static Context mContext;
	private static float pageWidth;
	private static Timer timerProgress;
	/**
	 * Keyed by title id; a later getView for the same title replaces the earlier view, so only the
	 * newest view of a title gets progress updates.
	 */
	static HashMap<String, BookView> mapBookViews=new HashMap<String, BookView>();

	public BookListAdapter(Context context, List<HashMap<String, String>> arrGroupBooksList) {
		mContext=context;
		// Cast, so the list passed in must be an ArrayList or a ClassCastException is thrown.
		arrBooks=(ArrayList<HashMap<String, String>>) arrGroupBooksList;
		calculatePageWidth();
		startProgressTimer();
	}

	private static void calculatePageWidth(){
		// The float cast comes before the division, so the ratio is not truncated; for example 240
		// / 480 gives 0.5, and anything over 1 is clamped to 1.
		pageWidth=(float) BookView.getIconWidth()/PapyrusConst.SCREEN_WIDTH;
		if(pageWidth>1){
			pageWidth=1;
		}
		Utils.Logd(TAG, TAG + "page width :" + pageWidth);
	}	

	public static void onConfigurationChanged() {
		calculatePageWidth();
	}

	@Override
	public int getCount() {
		return arrBooks.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so it is dropped and startProgressTimer creates
	 * a new one.
	 */
	public static void stopProgressTimer(){
		if(timerProgress!=null){
			timerProgress.cancel();
			timerProgress.purge();
			timerProgress=null;
		}
	}

	// polls the download progress every 100 ms
	private static void startProgressTimer(){
		// Stopping first keeps a repeated construction or resume from leaving two timers posting
		// updates.
		stopProgressTimer();
		timerProgress = new Timer();
		timerProgress.schedule(new TimerTask() {          
			@Override
			public void run() {
				// Runs on the Timer's own thread, so the view work is handed off through the
				// handler.
				updateHandler.sendEmptyMessage(0);	
			}
		}, 0l,100);
	}

	private static Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, DownloadFileAsync> mapDownloadingFiles=DownloadService.getDownloadingFiles();
					for (Map.Entry<String, DownloadFileAsync> elem: mapDownloadingFiles.entrySet()) {
						DownloadFileAsync downloadingFile = elem.getValue();
						TitleObject titleObj=downloadingFile.getFileDownloadListener().getCurrentFileObject();
						// Downloads with no progress entry, or with no registered view, are
						// skipped.
						if(NotificationHelper.mapProgress.containsKey(titleObj.getTitleID())){
							BookView bookView=mapBookViews.get(titleObj.getTitleID());
							if(bookView!=null){
								bookView.setProgress(NotificationHelper.mapProgress.get(titleObj.getTitleID()));
							}
						}
					}
				}
			});
		}

	};

	public static void clearPreviousBooks(){
		mapBookViews.clear();
	}

	public static void onPause(){
		Utils.Logd(TAG, TAG + "on pause");
		DownloadService.setIsActivityActive(false);
		stopProgressTimer();
	}

	public static void onResume(){
		Utils.Logd(TAG, TAG + "on resume books length :"+mapBookViews.size());
		DownloadService.setIsActivityActive(true);
		for (Map.Entry<String, BookView> elem: mapBookViews.entrySet()) {
			BookView bookView=elem.getValue();
			bookView.updateUI(false,true);
		}
		startProgressTimer();
	}
	
	public View getView(int position, View displayIcon, ViewGroup parent) {

		HashMap<String, String> mapBookData=arrBooks.get(position);
		// A new view is built on every call; the recycled displayIcon is never reused.
		BookView stripLayout = new BookView(mContext,true);
		// Every row's "TitleId" must be present in BookStoreActivity.mapTitles, because the result
		// is used on the next line without a null check.
		TitleObject titleObject=BookStoreActivity.mapTitles.get(mapBookData.get("TitleId"));
		mapBookViews.put(titleObject.getTitleID(),stripLayout);
		stripLayout.setTitleObject(titleObject);
		stripLayout.setBookDetails(titleObject,false);
		stripLayout.setPadding(5,0,5,0);
		stripLayout.setLayoutParams(new Gallery.LayoutParams(240, Gallery.LayoutParams.MATCH_PARENT));
		return stripLayout;
	}
}
