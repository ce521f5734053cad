/*
 * Lists search results as book cover rows, with one extra footer row that shows either a loading
 * spinner or an empty/no-results message. getView binds each row's BookView to its TitleObject and
 * records it in the static mapBookViews by title ID. onResume re-reads the download status of
 * titles that are downloading or were removed, then starts a 500 ms timer. Each tick goes through
 * the static updateHandler, which copies the progress values from NotificationHelper.mapProgress
 * into the matching views on the UI thread.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.util.DownloadFileAsync;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;

public class SearchAdapter extends BaseAdapter {

	/**
	 * Overwritten by every constructor call, and the shared handler posts its work to this
	 * activity, so it always refers to the most recently created adapter's context.
	 */
	static PapyrusBaseLibraryActivity baseLibrary;
	/**
	 * Shared by all instances, and startTimer cancels any earlier timer before scheduling a new
	 * one, so this class runs at most one progress timer.
	 */
	private static Timer timerProgress;
	public static final int VIEW_TYPE_LOADING = 0;
	public static final int VIEW_TYPE_ACTIVITY = 1;
	/**
	 * Set true on construction and in onResume; nothing in this class sets it back to false.
	 */
	public static boolean isActive = false;

	private ArrayList<TitleObject> arrTitles;
	protected Activity mActivity;
	private LayoutInflater inflator;
	/**
	 * Total number of matches as a decimal string; getFooterView parses it, so a non-numeric value
	 * throws NumberFormatException there.
	 */
	private String searchTitleCount = "0";

	private Context mContext;
	/**
	 * Maps a title ID to the view currently showing it; onResume and the progress handler find the
	 * views to refresh here.
	 */
	static public HashMap<String, BookView> mapBookViews = new HashMap<String, BookView>();

	public SearchAdapter(Context context, ArrayList<TitleObject> arrBooks,
			String titleCount) {
		isActive = true;
		mContext = context;
		searchTitleCount = titleCount;
		baseLibrary = (PapyrusBaseLibraryActivity) context;
		setArrTitles(arrBooks);
		inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setArrTitles(ArrayList<TitleObject> arrTitles) {
		this.arrTitles = arrTitles;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == VIEW_TYPE_ACTIVITY;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// One footer row is always appended after the titles, so an empty result list still gives
		// a count of 1.
		return arrTitles.size() + 1;
	}

	@Override
	public Object getItem(int paramInt) {
		return getItemViewType(paramInt) == VIEW_TYPE_ACTIVITY ? arrTitles
				.get(paramInt) : null;
	}

	@Override
	public long getItemId(int paramInt) {
		return getItemViewType(paramInt) == VIEW_TYPE_ACTIVITY ? paramInt : -1;
	}

	@Override
	public int getItemViewType(int paramInt) {
		// Example: with 12 titles, positions 0 to 11 are selectable book rows and position 12 is
		// the footer.
		return paramInt >= arrTitles.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewgroup) {
		View view;
		if (getItemViewType(pos) == VIEW_TYPE_LOADING) {
			view = getFooterView(pos, convertView, viewgroup);
		} else {
			TitleObject tobj = arrTitles.get(pos);
			BookView bv;
			if (convertView == null) {
				bv = new BookView(mContext, true, true);
				view = bv;
			} else {
				bv = (BookView) convertView;
				view = bv;
			}

			// Clears the cover left over from a recycled view before the new title's details are
			// applied.
			bv.setImageBitmap(null);

			if (tobj != null) {
				// Removes the map entry that still points at this recycled view under its previous
				// title, so progress for that title stops reaching it.
				mapBookViews.values().remove(bv);
				mapBookViews.put(tobj.getTitleID(), bv);
				bv.setTitleObject(tobj);
				bv.setBookDetails(tobj, false);
				bv.updateUI(tobj.getDownloadStatus(), false, true);
				bv.setProgress(tobj.getProgress());
			}
		}
		return view;
	}

	public View getFooterView(int position, View convertView,
			ViewGroup parent) {
		View result;
		// Show the loader row while more search results remain to be fetched
		if ((position >= arrTitles.size()) && SearchTitleActivity.titles_exisits
				&& (arrTitles.size() > 10)
				&& (Integer.parseInt(searchTitleCount) != (position))) {
			result = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.listview_footer_loader, parent, false);
		} else {
			TextView noResult = new TextView(mContext);
			noResult.setGravity(Gravity.CENTER);
			String searchString = SearchTitleActivity.searchString;

			if ((position == 0) && (searchString.equals(""))) {
				noResult.setHint("");
			} else if (((searchString.equals(""))
					|| (arrTitles.size() == 0)) && (arrTitles.size() == 0)) {
				noResult.setHint("No titles available");
			}
			result = noResult;
		}
		return result;
	}

	/**
	 * Call when the host resumes: refreshes views for titles still downloading or removed in the
	 * meantime, then rebinds all rows and restarts progress polling.
	 */
	public void onResume() {
		isActive = true;
		DownloadService.setIsActivityActive(true);
		HashMap<String, DownloadFileAsync> mapDownloadingFiles = DownloadService
				.getDownloadingFiles();

		for (Map.Entry<String, DownloadFileAsync> elem : mapDownloadingFiles
				.entrySet()) {
			DownloadFileAsync downloadingFile = elem.getValue();
			TitleObject titleObj = downloadingFile.getFileDownloadListener()
					.getCurrentFileObject();
			// Only titles that have a progress entry are refreshed; their status is re-read from
			// storage by parsing element 0 of the returned array as an integer.
			if (NotificationHelper.mapProgress.containsKey(titleObj
					.getTitleID())) {
				BookView bookView = mapBookViews.get(titleObj.getTitleID());
				if (bookView != null) {
					bookView.getTitleObject().setDownloadStatus(
							Integer.parseInt(CustomBookShelfUtils
									.getDownloadedBooksStatus(
											(PapyrusBaseLibraryActivity) mContext,
											bookView.getTitleObject()
													.getTitleID())[0]));
					bookView.updateUI(true, true);
				}
			}
		}
		try {
			// A title leaves DownloadService's removed list only after its view has been
			// refreshed, so titles not on screen stay queued. Any exception in this loop is logged
			// and onResume carries on.
			for (String titleId : DownloadService.getRemovedBooks()) {
				BookView bookView = mapBookViews.get(titleId);
				if (bookView != null) {
					bookView.getTitleObject().setDownloadStatus(
							Integer.parseInt(CustomBookShelfUtils
									.getDownloadedBooksStatus(
											(PapyrusBaseLibraryActivity) mContext,
											bookView.getTitleObject()
													.getTitleID())[0]));
					bookView.updateUI(true, true);
					DownloadService.removeFromRemovedBooks(titleId);
				}
			}
		} catch (Exception e) {
			Log.e("JORDAN", "ITERATOR LOG :- " + e.getMessage());
		}

		this.notifyDataSetChanged();
		startTimer();
	}

	private void startTimer() {
		stopProgressTimer();
		timerProgress = new Timer();
		// The delay is 0 and the period 500 ms, so the first tick comes at once. The task runs on
		// the timer's own thread, so it only sends a message.
		timerProgress.schedule(new TimerTask() {

			@Override
			public void run() {
				updateHandler.sendEmptyMessage(0);
			}
		}, 0, 500);
	}

	void stopProgressTimer() {
		if (timerProgress != null) {
			timerProgress.cancel();
			timerProgress.purge();
			timerProgress = null;
		}
	}

	/**
	 * Static and shared by every instance; it always reads progress through baseLibrary, so
	 * updates run on the UI thread of the latest adapter's activity.
	 */
	private static Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			baseLibrary.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, DownloadFileAsync> mapDownloadingFiles = DownloadService
							.getDownloadingFiles();

					for (Map.Entry<String, DownloadFileAsync> elem : mapDownloadingFiles
							.entrySet()) {
						DownloadFileAsync downloadingFile = elem.getValue();
						TitleObject titleObj = downloadingFile
								.getFileDownloadListener().getCurrentFileObject();
						if (NotificationHelper.mapProgress.containsKey(titleObj
								.getTitleID())) {
							BookView bookView = mapBookViews.get(titleObj
									.getTitleID());
							if (bookView != null) {
								bookView.setProgress(NotificationHelper.mapProgress
										.get(titleObj.getTitleID()));
							}
						}
					}
				}
			});

		}
	};

}
