/*
 * Binds a list of TitleObject entries to a grid of BookView cells with sticky section headers, and
 * keeps each visible cell's download progress up to date. getView records in the static
 * mapBookViews which BookView currently shows each title id, and first unregisters the title that
 * a recycled view showed before. A Timer, started in each constructor and again in onResume,
 * messages a static Handler every 500 ms. The handler walks DownloadService's in-progress
 * downloads and pushes NotificationHelper progress values into the mapped views on the UI thread.
 * onPause stops the timer, and onResume refreshes the download status of active and removed books
 * before restarting it.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.util.DownloadFileAsync;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.util.StickyGridHeadersSimpleAdapter;

public class LibraryAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter{

	private Context mContext;
	private boolean isFromLibrary;
	private ArrayList<TitleObject> arrTitles;
	private LayoutInflater  inflator ;

	/**
	 * Static, so it is shared by every adapter instance: both constructors and onResume set it
	 * true, and onPause sets it false.
	 */
	public static boolean isActive = false;
	private boolean categoriesBook = false;

	/**
	 * Static so that the static updateHandler can reach an activity; each constructor overwrites
	 * it with its own context, so the most recently built adapter wins.
	 */
	static PapyrusBaseLibraryActivity baseLibrary;

	private Timer timerProgress;

	/**
	 * Maps a title id to the BookView currently displaying it, shared across instances and read by
	 * the timer handler; getView keeps each entry pointing only at a view that still shows that
	 * title.
	 */
	public static HashMap<String, BookView> mapBookViews = new HashMap<String, BookView>();

	public LibraryAdapter(Context mContext, ArrayList<TitleObject> arrTitles, boolean isFromLibrary) {
		isActive = true;
		this.mContext = mContext;

		this.isFromLibrary = isFromLibrary;
		baseLibrary = (PapyrusBaseLibraryActivity)mContext;
		setArrTitles(arrTitles);

		inflator = LayoutInflater.from(mContext);

		// The progress timer begins polling as soon as the adapter exists, with its first tick
		// immediate.
		startTimer();
	}

	// Library Category Adapter constructor
	public LibraryAdapter(Context mContext, ArrayList<TitleObject> arrTitles, boolean isFromLibrary, boolean categoriesBook) {
		isActive = true;
		this.mContext = mContext;

		this.isFromLibrary = isFromLibrary;
		this.categoriesBook = categoriesBook;

		baseLibrary = (PapyrusBaseLibraryActivity)mContext;
		setArrTitles(arrTitles);

		inflator = LayoutInflater.from(mContext);

		startTimer();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position instead of assuming every
		// cell is selectable.
		return false;
	}

	@Override
	public int getCount() {
		return arrTitles.size();
	}

	@Override
	public TitleObject getItem(int position) {
		return arrTitles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public CharSequence getHeaderId(int position) {
		// Stays empty when categoriesBook is false, so every position shares one header id and the
		// grid forms a single section.
		String headerText = "";
		if(categoriesBook){
			TitleObject title = arrTitles.get(position);

			if(title.getZipStatus()==1){
				headerText = "Samples";
			}else{
				headerText = "Titles";
			}
		}
		return headerText;
	}

	@Override
	public View getHeaderView(final int position, View convertView, ViewGroup parent) {
		Log.v("BOOKSHELF","POSITION LOCATION : "+position);
		HeaderViewHolder holder;
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.header, parent, false);
			holder = new HeaderViewHolder();
			holder.textView=(PTextView) convertView.findViewById(android.R.id.text1);
			holder.btnMore=(PTextView) convertView.findViewById(R.id.btnMore);
			holder.llHeader = (LinearLayout) convertView.findViewById(R.id.llHeader);
			holder.btnMoreValue=(PTextView) convertView.findViewById(R.id.btnMoreValue);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Reattached on every bind, and it reads the sibling header texts at click time rather
		// than capturing position, so a recycled header opens the section it currently shows.
		holder.btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String headerNumber="";
				String headerName="";
				RelativeLayout relative = (RelativeLayout)v.getParent();
				if(relative!=null){
					headerNumber = ((PTextView)relative.findViewById(R.id.btnMoreValue)).getText().toString();
					headerName = ((PTextView)relative.findViewById(android.R.id.text1)).getText().toString();
				}
				Intent i = new Intent(mContext, SelectedLibraryActivity.class);
				i.putExtra("BOOKS_TYPE", headerNumber);
				i.putExtra("HEADER_NAME", headerName);
				mContext.startActivity(i);
			}
		});
		TitleObject titleObj = arrTitles.get(position);
		if(titleObj.getZipStatus()==1){
			holder.btnMore.setVisibility(View.VISIBLE);
			holder.textView.setText("Samples");
			// The hidden value "1" for samples or "0" for titles is what the More click sends as
			// BOOKS_TYPE; only the samples header shows the button.
			holder.btnMoreValue.setText(String.valueOf(1));
		}else{
			holder.btnMore.setVisibility(View.INVISIBLE);
			holder.textView.setText("Titles");
			holder.btnMoreValue.setText(String.valueOf(0));
		}
		if(categoriesBook){
			holder.llHeader.setVisibility(View.VISIBLE);
		}else{
			holder.llHeader.setVisibility(View.GONE);
		}
		 
		return convertView;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup arg2) {

		TitleObject titleObj = arrTitles.get(pos);

		BookView bookView;

		if(convertView == null)
		{
			bookView = new BookView(mContext, true);
		}
		else
		{
			bookView =	(BookView) convertView;
			TitleObject oldTitle = bookView.getTitleObject();
			// Removes the mapping only if it still points at this view: if title A moved from view
			// V1 to V2 and V1 is now reused for B, A→V2 must survive or A's progress updates would
			// stop.
			if(oldTitle!=null && mapBookViews.get(oldTitle.getTitleID())==bookView){
				mapBookViews.remove(oldTitle.getTitleID());
			}
		}    	

		// Clears the previous title's cover so it is not left on a reused cell.
		bookView.setImageBitmap(null);

		if(titleObj!=null){

			// Registered before the UI update so the timer handler can find this cell by title id.
			mapBookViews.put(titleObj.getTitleID(), bookView);
			bookView.setTitleObject(titleObj);
			bookView.setBookDetails(titleObj,true);

			// Library listings hide the price label and pass true as updateUI's second flag; store
			// listings pass false.
			if(isFromLibrary){
				bookView.hidePriceLabel();
				bookView.updateUI(titleObj.getDownloadStatus(),true, true);

			}else{
				bookView.updateUI(titleObj.getDownloadStatus(),false, true);
			}

			bookView.setProgress(titleObj.getProgress());
		}

		return bookView;
	}

	public void onDestroy(){

	}

	public void onPause(){

		isActive = false;
		stopProgressTimer();
		DownloadService.setIsActivityActive(false);
	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that initialises
	 * the class; the work itself is posted through baseLibrary's runOnUiThread.
	 */
	private static Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			baseLibrary.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, DownloadFileAsync> mapDownloadingFiles = DownloadService.getDownloadingFiles();
					Set<Map.Entry<String, DownloadFileAsync>> setValues = mapDownloadingFiles.entrySet();
					for (Map.Entry<String, DownloadFileAsync> elem : setValues) {
						DownloadFileAsync downloadingFile = elem.getValue();
						TitleObject titleObj = downloadingFile.getFileDownloadListener().getCurrentFileObject();
						// A download is drawn only when it has a progress entry and a mapped
						// BookView; any other download is skipped on this tick.
						if(NotificationHelper.mapProgress.containsKey(titleObj.getTitleID())){
							BookView bookView = LibraryAdapter.mapBookViews.get(titleObj.getTitleID());
							if(bookView!=null){
								bookView.setProgress((int)NotificationHelper.mapProgress.get(titleObj.getTitleID()));
							}
						}
					}
				}
			});
		};
	};

	private void stopProgressTimer()
	{
		if(timerProgress != null)
		{
			timerProgress.cancel();
			timerProgress.purge();
			// Nulling the field makes repeated calls no-ops and lets startTimer create a fresh
			// Timer, since a cancelled Timer cannot be rescheduled.
			timerProgress = null;
		}
	}

	private void startTimer()
	{
		// Stopping first keeps at most one timer per adapter instance, even when the constructor
		// and then onResume both start one.
		stopProgressTimer();
			timerProgress = new Timer();
		timerProgress.schedule(new TimerTask() {

			@Override
			public void run() {				
				updateHandler.sendEmptyMessage(0);
			}
		}, 0, 500);
	}

	public void onResume(){
		// Re-syncs state after the screen returns: each active download's view reloads its status
		// from CustomBookShelfUtils, whose first element is parsed as an int, and redraws.
		isActive = true;
		DownloadService.setIsActivityActive(true);

		HashMap<String, DownloadFileAsync> mapDownloadingFiles = DownloadService.getDownloadingFiles();
		Set<Map.Entry<String, DownloadFileAsync>> setValues = mapDownloadingFiles.entrySet();
		for (Map.Entry<String, DownloadFileAsync> elem : setValues) {

			DownloadFileAsync downloadingFile = elem.getValue();

			TitleObject titleObj = downloadingFile.getFileDownloadListener().getCurrentFileObject();
			if(NotificationHelper.mapProgress.containsKey(titleObj.getTitleID())){
				BookView bookView = LibraryAdapter.mapBookViews.get(titleObj.getTitleID());
				if(bookView!=null){
					bookView.getTitleObject().setDownloadStatus(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookView.getTitleObject().getTitleID())[0]));
					bookView.updateUI(true, true);
				}
			}
		}		
		// An id leaves DownloadService's removed list only when its view is mapped, so an unmapped
		// id remains listed; any exception ends the pass, is logged, and skips the remaining ids.
		try {
			for(String titleId:DownloadService.getRemovedBooks()){
				BookView bookView = mapBookViews.get(titleId);
				if(bookView!=null){
					bookView.getTitleObject().setDownloadStatus(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookView.getTitleObject().getTitleID())[0]));
					bookView.updateUI(true, true);
					DownloadService.removeFromRemovedBooks(titleId);
				}
			}
		} catch (Exception e) {
			Log.e("BOOKSHELF","ITERATOR LOG :- "+e.getMessage());
		}

		// Rebinds the visible cells with the refreshed statuses before polling resumes.
		this.notifyDataSetChanged();
		startTimer();

	}

	/**
	 * Caches the header's child views once per inflated header so rebinding skips findViewById.
	 */
	protected class HeaderViewHolder {
		public PTextView textView,btnMore,btnMoreValue;
		public LinearLayout llHeader;
	}

	public void setArrTitles(ArrayList<TitleObject> arrTitles) {
		this.arrTitles = arrTitles;
	}

}
