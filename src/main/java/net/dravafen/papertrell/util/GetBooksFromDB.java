/*
 * Loads bookshelf titles from the local books table on a background thread and returns them to a
 * BooksDbResponse callback. book_type chooses the query: 1 loads rows with ZipStatus 1 ordered by
 * download time, 0 loads all other rows ordered by BookOrder, and any other value yields an empty
 * list. Both queries share parseDbCursor, which turns each row into a TitleObject.
 */
package net.dravafen.papertrell.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;

public class GetBooksFromDB {

	private Context mContext;
	private int book_type=0;
	private int titleCount =0;
	private ArrayList<TitleObject> arrAllTitles = new ArrayList<>();
	private ArrayList<TitleObject> arrAllSampleTitles = new ArrayList<>();
	private DBProcessor dbProcessor = null ;

	/**
	 * The database processor is opened in the constructor, so the instance is ready for
	 * GetBooksFromDBAsync as soon as it exists.
	 */
	public GetBooksFromDB(Context mContext,int book_type,int titleCount) {
		this.mContext = mContext;
		this.book_type = book_type;
		this.titleCount = titleCount;
		initDB();
	}
	
	private void initDB(){
		dbProcessor = new DBProcessor(mContext, 0);
	}
	
	@SuppressLint("NewApi")
	private void getSampleBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException {
		arrAllSampleTitles.clear();
		Cursor c = dbProcessor.executeQuery("select pk,BookID,BookName,ImgUrl,ZipUrl,BookVersion,DownloadedChecksum,DownloadStatus,accessToken,BookImageCheckSum,BookOrder,TitlePurchaseStatus,TitlePrice,ZipStatus From books "
				+ " Where ZipStatus = 1 Order by DownloadedDateTime ASC");// sort by downloaded time
		if (c != null) {
			// An empty result leaves the list as it was. The sample list was cleared above, as
			// the full list is in getBooksFromDB.
			if (c.moveToFirst()) {
				arrAllSampleTitles = new ArrayList<TitleObject>();
				arrAllSampleTitles = parseDbCursor(c, issampleExist);
			}
			c.close();
		}
	}
	
	
	@SuppressLint("NewApi")
	private void getBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException {
		arrAllTitles.clear();
		Cursor c = dbProcessor.executeQuery("select pk,BookID,BookName,ImgUrl,ZipUrl,BookVersion,DownloadedChecksum,DownloadStatus,accessToken,BookImageCheckSum,BookOrder,TitlePurchaseStatus,TitlePrice,ZipStatus From books "
				+ " Where ZipStatus != 1 Order by BookOrder ");
		if (c != null) {
			if (c.moveToFirst()) {
				arrAllTitles = new ArrayList<TitleObject>();
				arrAllTitles = parseDbCursor(c, issampleExist);
			}
			c.close();
		}
	}

	/**
	 * Must be called with the cursor already on its first row, because the do-while reads that row
	 * before moving; both callers check moveToFirst first. issampleExist maps a BookID to a flag
	 * string, and a missing key yields null unless the rule below applies.
	 */
	private ArrayList<TitleObject> parseDbCursor(Cursor c, HashMap<String, String> issampleExist) {
		ArrayList<TitleObject> arrAllTitlesDB = new ArrayList<TitleObject>();
		do {
			int rowid = c.getInt(c.getColumnIndex("pk"));
			String Id = c.getString(c.getColumnIndex("BookID"));

			String name = c.getString(c.getColumnIndex("BookName"));

			try {
				// Names are stored URL-encoded; if decoding throws UnsupportedEncodingException
				// the raw name is kept, as the exception is only printed.
				name = URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String imgurl = c.getString(c.getColumnIndex("ImgUrl"));
			String zipurl = c.getString(c.getColumnIndex("ZipUrl"));
			String MD5 = c.getString(c.getColumnIndex("DownloadedChecksum"));
			String imageCheckSum = c.getString(c.getColumnIndex("BookImageCheckSum"));
			int downloadstatus = c.getInt(c.getColumnIndex("DownloadStatus"));
			String titlePrice = c.getString(c.getColumnIndex("TitlePrice"));
			int titlePurchaseState = c.getInt(c.getColumnIndex("TitlePurchaseStatus"));
			int ZipStatus = c.getInt(c.getColumnIndex("ZipStatus"));
			String isSampletitleExist = issampleExist.get(Id);
			// a completed sample download (status 2) counts as an existing sample
			if (isSampletitleExist == null && ZipStatus == 1 && downloadstatus == 2)
				isSampletitleExist = "true";
			TitleObject title = new TitleObject(rowid,Id, name, imgurl, null, MD5,imageCheckSum, null, zipurl, downloadstatus, titlePrice,
					titlePurchaseState, isSampletitleExist, "");
			title.setZipStatus(ZipStatus);
			// Overwritten for every row, so after parsing the shared constant holds the checksum
			// of the last row read.
			PapyrusConst.CURRENT_BOOK_CHECKSUM = MD5;
			arrAllTitlesDB.add(title);
		} while (c.moveToNext());
		return arrAllTitlesDB;
	}
	
	//this interface is for getting back the bookshelf list from asyntask , bassically its been used in the place 
	//of onPostExecute 
	public interface BooksDbResponse{
		 void processFinish(ArrayList<TitleObject> arrList);
	}
	
	/**
	 * Non-static inner class: it reads book_type and the outer lists of the GetBooksFromDB that
	 * created it, so it is constructed as outer.new GetBooksFromDBAsync(...).
	 */
	public class GetBooksFromDBAsync extends AsyncTask<Void, String, Void>
	{
		public ArrayList<TitleObject> arrTitles = new ArrayList<TitleObject>();
		private HashMap<String, String> issampleExist = new HashMap<String, String>();
		public BooksDbResponse delegate = null;
		
		public GetBooksFromDBAsync(BooksDbResponse _delegateResponse) {
			this.delegate = _delegateResponse;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The result list is replaced on each run. issampleExist starts empty with the task
			// and nothing here adds to it, so sample flags come only from parseDbCursor's
			// ZipStatus 1 and status 2 rule.
			arrTitles.clear();
			arrTitles = new ArrayList<TitleObject>();
			if (book_type == 1)
			{
				try {
					getSampleBooksFromDB(issampleExist);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				arrTitles.addAll(arrAllSampleTitles);
			} else if (book_type == 0) 
			{
				try {
					getBooksFromDB(issampleExist);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				arrTitles.addAll(arrAllTitles);
			} 

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after doInBackground, so the delegate receives the list
			// there; delegate must not be null.
			this.delegate.processFinish(arrTitles);
		}
	}
}
