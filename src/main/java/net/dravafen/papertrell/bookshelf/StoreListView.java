/*
 * Builds a row of BookViews for one store group, one for each book whose TitleId is known in
 * BookStoreActivity.mapTitles. Every view it creates is recorded in the static mapBookViews by
 * title ID. The static onResume refreshes each recorded view's download status from storage and
 * starts a 500 ms timer. That timer's handler copies values from NotificationHelper.mapProgress
 * into the matching views. The host should call onPause to stop the timer and onDestroy to drop
 * the shared state.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.Utils;

public class StoreListView extends LinearLayout {
	/**
	 * Five scaled by display density, computed once when the class loads, so DISPLAY_DENSITY must
	 * already be set when StoreListView is first used.
	 */
	private static final int BOOKVIEW_LEFT_SPACE = (int) (5 * PapyrusConst.DISPLAY_DENSITY);
	private static final String TAG = "book shelf adapter";

	private static Context context;
	/**
	 * Static, so every row shares it and the latest constructor or refresh replaces it.
	 */
	private static ArrayList<HashMap<String, String>> arrBooks;

	private String newGroupName;
	private String groupName;
	private Context mContext;

	private static float pageWidth;
	private static Timer timerProgress;
	/**
	 * Used as the activity by the static handler and by onResume, so it must be a
	 * PapyrusBaseLibraryActivity.
	 */
	static Context staticContext;

	public static boolean isActive = false;

	/**
	 * A title can appear in several rows, so each title ID maps to a list of views.
	 */
	static public MultiMap<String, BookView> mapBookViews = new MultiMap<String, BookView>();

	public StoreListView(Context context, List<HashMap<String, String>> objects,
			String groupname) {
		super(context);
		staticContext = context;
		mContext = context;
		groupName = groupname;
		// Stored by reference, not copied, and it must be an ArrayList or the cast throws;
		// onDestroy later clears this same list.
		arrBooks = (ArrayList<HashMap<String, String>>) objects;
		isActive = true;
		loadItems();
	}

	public void refreshStoreList(List<HashMap<String, String>> arrNewData,
			String newGroupName1) {
		arrBooks = (ArrayList<HashMap<String, String>>) arrNewData;
		newGroupName = newGroupName1;
		// Detaching all children leaves their getParent() null, which is the test loadItems uses
		// to pick them back up.
		removeAllViews();
		loadItems();
	}

	private void loadItems() {
		for (int i = 0; i < arrBooks.size(); i++) {
			BookView bookView = null;
			HashMap<String, String> mapBookData = arrBooks.get(i);
			// Entries whose TitleId has no match in BookStoreActivity.mapTitles are skipped and
			// get no view.
			TitleObject titleObj = BookStoreActivity.mapTitles.get(mapBookData
					.get("TitleId"));
			if (titleObj != null) {
				List<BookView> listBookViews = mapBookViews.get(titleObj
						.getTitleID());
				// Existing views are reused only when refreshed under the same group name, and only
				// those this row dropped in removeAllViews. On first load newGroupName is null, so
				// new views are always created. Every view is added to the row.
				if (listBookViews != null && newGroupName != null
						&& newGroupName.equals(groupName)) {
					for (int j = 0; j < listBookViews.size(); j++)
						if (listBookViews.get(j).getParent() == null
								&& listBookViews.get(j).getTitleObject().getTitleID()
								.equals(titleObj.getTitleID())) {
							bookView = listBookViews.get(j);
							break;
						}
				}

				if (bookView == null) {
					bookView = new BookView(mContext, false);
				}
				addView(bookView);
				if (titleObj != null) {
					mapBookViews.put(titleObj.getTitleID(), bookView);
					bookView.setTitleObject(titleObj);
					bookView.setBookDetails(titleObj, false);
					bookView.updateUI(titleObj.getDownloadStatus(), false, true);
					bookView.setPadding(BOOKVIEW_LEFT_SPACE, 0, 0, 0);
				}
			}
		}
	}

	public static void stopProgressTimer() {
		if (timerProgress != null) {
			timerProgress.cancel();
			timerProgress.purge();
			timerProgress = null;
		}
	}

	/**
	 * Cancels any running timer first, then ticks at once and every 500 ms after that.
	 */
	private static void startProgressTimer() {
		stopProgressTimer();
		timerProgress = new Timer();
		timerProgress.schedule(new TimerTask() {

			@Override
			public void run() {
				updateHandler.sendEmptyMessage(0);
			}
		}, 0, 500);
	}

	private static Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (staticContext != null) {
				((Activity) staticContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Each tick pushes every progress value to all views registered under that
						// title; titles with no views are skipped.
						for (Map.Entry<String, Integer> entryProgress : NotificationHelper.mapProgress
								.entrySet()) {
							List<BookView> listBookViews = mapBookViews
									.get(entryProgress.getKey());
							if (listBookViews != null) {
								for (BookView bookView : listBookViews) {
									if (bookView != null) {
										bookView.setProgress(entryProgress
												.getValue());
									}
								}
							}
						}
					}
				});
			}
		}
	};

	public static void clearPreviousBooks(Context context) {
		if (mapBookViews != null)
			mapBookViews.clear();
	}

	/**
	 * Stops progress polling; pair it with onResume, which restarts polling after re-reading each
	 * view's status from element 0 of the stored status array.
	 */
	public static void onPause() {
		isActive = false;
		Utils.Logd(TAG, "book shelf adapteron pause");
		DownloadService.setIsActivityActive(false);
		stopProgressTimer();
	}

	public static void onResume() {
		isActive = true;
		Utils.Logd(TAG,
				"book shelf adapteron resume books length :"
						+ mapBookViews.size());
		DownloadService.setIsActivityActive(true);

		for (BookView bookView : mapBookViews.values()) {
			bookView.getTitleObject().setDownloadStatus(
					Integer.parseInt(CustomBookShelfUtils
							.getDownloadedBooksStatus(
									(PapyrusBaseLibraryActivity) staticContext,
									bookView.getTitleObject().getTitleID())[0]));
			bookView.updateUI(false, true);
		}
		startProgressTimer();
	}

	/**
	 * Clearing arrBooks also empties the list the caller passed in, since only the reference was
	 * kept.
	 */
	public static void onDestroy() {
		if (mapBookViews != null)
			mapBookViews.clear();
		if (arrBooks != null)
			arrBooks.clear();
	}
}
