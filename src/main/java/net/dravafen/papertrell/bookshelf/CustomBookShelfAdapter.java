/*
 * Gives a pager one BookView per book map, looking up each book's TitleObject by its TitleId in
 * BookStoreActivity.mapTitles and recording the view in a static map keyed by title id. A static
 * timer fires every 100 ms, and its handler copies download progress from
 * NotificationHelper.mapProgress onto the matching views on the UI thread. The static onPause
 * stops that timer, and onResume refreshes every recorded view and starts the timer again.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.Utils;

public class CustomBookShelfAdapter extends PagerAdapter {
	private static final String TAG = "book shelf adapter";
	/**
	 * The handler casts this to Activity, so the context given to the constructor has to be an
	 * Activity; each new adapter replaces it.
	 */
	static Context mContext;
	private ArrayList<HashMap<String, String>> arrBooks = null;
	/**
	 * Shared by all instances; destroyItem leaves entries here, and only clearPreviousBooks
	 * empties it.
	 */
	static HashMap<String, BookView> mapBookViews = new HashMap<String, BookView>();
	private static float pageWidth;
	private static Timer timerProgress;

	public CustomBookShelfAdapter(Context context, List<HashMap<String, String>> objects) {
		this.mContext = context;
		this.arrBooks = (ArrayList<HashMap<String, String>>) objects;
		calculatePageWidth();
		startProgressTimer();
	}

	private static void calculatePageWidth() {
		// Gives the share of the pager width one book takes. For example, a 240 px icon on a 720
		// px screen gives 0.333, so three books show per page.
		pageWidth = (float) BookView.getIconWidth() / PapyrusConst.SCREEN_WIDTH;
		if (pageWidth > 1.0f) {
			pageWidth = 1.0f;
		}
		Utils.Logd(TAG, "book shelf adapter" + "page width :" + pageWidth);
	}

	public static void onConfigurationChanged() {
		calculatePageWidth();
	}

	/** Create the page for the given position */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		HashMap<String, String> mapBookData = arrBooks.get(position);
		BookView convertView = new BookView(mContext, true);
		// If the TitleId has no entry in mapTitles, titleObject is null and the next line throws.
		TitleObject titleObject = BookStoreActivity.mapTitles.get(mapBookData.get("TitleId"));
		// A second view for the same title replaces the first, so only the newer view gets
		// progress updates.
		mapBookViews.put(titleObject.getTitleID(), convertView);
		convertView.setTitleObject(titleObject);
		convertView.setBookDetails(titleObject, false);
		container.addView(convertView);
		convertView.setPadding(5, 0, 5, 0);
		return convertView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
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
	public float getPageWidth(int position) {
		return pageWidth;
	}

	public static void stopProgressTimer() {
		if (timerProgress != null) {
			// Cancelling and nulling the timer lets startProgressTimer run again without leaving
			// an older timer still firing.
			timerProgress.cancel();
			timerProgress.purge();
			timerProgress = null;
		}
	}

	/**
	 * Function to start the progress update timer to increment the progress
	 */
	private static void startProgressTimer() {
		stopProgressTimer();
		timerProgress = new Timer();
		// Runs on the timer's own thread, so it only posts a message. The delay is 0 and the
		// period is 100 ms.
		timerProgress.schedule(new TimerTask() {
			public void run() {
				updateHandler.sendEmptyMessage(0);
			}
		}, 0, 100);
	}

	/**
	 * Handler used by the progress timer to update the book progress on the UI thread
	 */
	private static Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Progress entries whose title has no recorded view are skipped.
					for (Map.Entry<String, Integer> entryProgress : NotificationHelper.mapProgress.entrySet()) {
						BookView bookView = mapBookViews.get(entryProgress.getKey());
						if (bookView != null) {
							bookView.setProgress(entryProgress.getValue());
						}
					}
				}
			});
		}
	};

	public static void clearPreviousBooks() {
		mapBookViews.clear();
	}

	public static void onPause() {
		Utils.Logd(TAG, "book shelf adapter" + "on pause");
		// Tells DownloadService whether the shelf activity is in the foreground.
		DownloadService.setIsActivityActive(false);
		stopProgressTimer();
	}

	public static void onResume() {
		Utils.Logd(TAG, "book shelf adapter" + "on resume books length :" + mapBookViews.size());
		DownloadService.setIsActivityActive(true);
		for (Map.Entry<String, BookView> entry : mapBookViews.entrySet()) {
			BookView bookView = entry.getValue();
			// Each recorded view is brought up to date before the timer starts again.
			bookView.updateUI(false, true);
		}
		startProgressTimer();
	}
}
