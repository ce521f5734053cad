/*
 * Handles taps on one bookshelf title and, from the title's stored download status, starts a
 * purchase or download, opens the downloaded book, starts an update, or opens the detail screen.
 * Both onClick overloads settle whether the click is a sample and which checksum is current, then
 * route to buyBook, readBook, updateBook or an async detail launch. Downloads pass through
 * storePreDownloadData, which snapshots the prior status, marks the title as in progress in the
 * Books table and in preferences, and then either fetches a URL in GetDownloadUrlAsynch or hands
 * the title straight to DownloadService. Per-title state is kept in the owning activity's shared
 * preferences under keys ending in the title ID, and the current-book context is written into
 * PapyrusConst statics that the rest of the app reads.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.purchase.PendingPurchases;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.util.DownloadResultReceiver;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

/**
 * Each instance serves one title view; initViews must run before any click or status change,
 * because bookView is dereferenced by every UI update and by pushPeningPurchaseInfo.
 */
public class AppClickListener implements View.OnClickListener {

	private PapyrusBaseLibraryActivity papyrusBaseLibrary;

	/**
	 * Button kinds passed in as BtnType; they only matter for status 4, where the container opens
	 * the book and the button starts an update.
	 */
	public static final int BTN_TYPE_CONTAINER = 0xff0000;
	public static final int BTN_TYPE_BUTTON = 0xff0001;
	private static int MAX_DOWNLOAD_PROCESS = 1;

	private static final int COLOR_DOWNLOAD_BTN_BG = Color
			.parseColor("#BBC3CD");
	private static final int COLOR_OPEN_BTN_ = Color.parseColor("#000000");
	private static final int COLOR_UPDATE_BTN_ = Color.parseColor("#FF6633");

	private static final String TAG = AppClickListener.class.getName();

	private TitleObject titleObject;
	private ProgressDialog pdLoader;

	private Context mContext;

	private boolean isActivityActive;

	private BookView bookView;
	private boolean isFromLibrary;
	private boolean isUpdate = false;
	/**
	 * Status saved before a download so rollBackDownloadFailure can restore it; updateBook sets 4
	 * and storePreDownloadData sets 0 for a fresh download.
	 */
	private int fileStatusBeforeAction = -1;
	/**
	 * Set by the routing branch of onClick and read later by installBook, so it reflects the most
	 * recent click.
	 */
	private Boolean isSample = false;
	private int btnType;
	/**
	 * Static, so it is shared by every listener; renameTitleIdDirectory overwrites it on each
	 * call.
	 */
	public static String dirpath = "";
	boolean isSampleclickExist = false;

	private String progressMsgPrefix = "";
	/**
	 * Root of unzipped books; RunApplicationAsynch appends the title ID, the checksum folder and
	 * the XML file name.
	 */
	private String UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY
			+ File.separator;

	/**
	 * The context is cast to PapyrusBaseLibraryActivity here, so passing any other context throws
	 * ClassCastException at construction.
	 */
	public AppClickListener(Context mContext, TitleObject titleObject,
			int BtnType, boolean isFromLibrary) {
		this.titleObject = titleObject;
		this.isFromLibrary = isFromLibrary;
		this.mContext = mContext;
		this.papyrusBaseLibrary = (PapyrusBaseLibraryActivity) mContext;
		this.btnType = BtnType;
	}

	public void initViews(View bookView, View progressDialog) {
		this.bookView = (BookView) bookView;

		// set the download button status
		DownloadService.isPending(titleObject.getTitleID());
		// initFirstTime is true only for this first paint; status changes made by user actions
		// pass false.
		setButtonStatusUI(titleObject.getDownloadStatus(), true);
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {

			// A view ID of 1, or a stored ZipStatus of 1, marks the click as a sample;
			// insertOrUpdate writes ZipStatus 1 for sample downloads, so a downloaded sample keeps
			// opening as a sample.
			if (v.getId() == 1 || getZipstatus() == 1) {
				isSampleclickExist = true;
			} else {
				isSampleclickExist = false;
			}
			Log.v("Check", "isSampleclickExist called -- "
					+ v.getId());

			// In all-titles mode, tapping a downloaded title (status 2) while a different book is
			// current asks first; OK clears the all-titles flag and sets GO_TO_HOME_ACTIVITY
			// before routing, and Cancel drops the click.
			if (PapyrusConst.IS_FOR_ALL_TITLES == true
					&& 2 == titleObject.getDownloadStatus()
					&& !PapyrusConst.CURRENT_BOOK_ID.equalsIgnoreCase("")
					&& !PapyrusConst.CURRENT_BOOK_ID
							.equalsIgnoreCase(titleObject.getTitleID())) {

				new ShowAlert(mContext, "You will be leaving the "
						+ PapyrusConst.APP_NAME
						+ " App. Do you wish to continue?", "OK", "Cancel",
						"Open Book", new ShowAlert.ShowAlertListener() {

							@Override
							public void onPositiveBtnClicked() {
								PapyrusConst.GO_TO_HOME_ACTIVITY = true;
								PapyrusConst.IS_FOR_ALL_TITLES = false;
								onClick(v, btnType, isSampleclickExist);
							}

							@Override
							public void onNegativeBtnClicked() {
							}
						});
			} else {
				onClick(v, btnType, isSampleclickExist);
			}
		}
	}

	/**
	 * Returns the ZipStatus column, read at index 2 of the stored row, or -1 when there is no row
	 * or the value is empty; a non-numeric value makes Integer.parseInt throw.
	 */
	private int getZipstatus() {
		int Zipstatus = -1;
		String arrBookStatus[] = CustomBookShelfUtils
				.getDownloadedBooksZipStatus(
						(PapyrusBaseLibraryActivity) mContext,
						titleObject.getTitleID());
		if (arrBookStatus.length > 0
				&& !arrBookStatus[2].equals("")) {
			Zipstatus = Integer.parseInt(arrBookStatus[2]);
		}
		return Zipstatus;
	}

	@SuppressLint("NewApi")
	public void onClick(View v, int BtnType, boolean isSample) {
		Log.v("Check", "sample called -- " + isSample);
		
		String arrBookStatus[] = CustomBookShelfUtils
				.getDownloadedBooksZipStatus(
						(PapyrusBaseLibraryActivity) mContext,
						titleObject.getTitleID());
		// A checksum stored in the Books row wins over the feed's checksum, because
		// RunApplicationAsynch builds the book folder path from CURRENT_BOOK_CHECKSUM; only the
		// fallback differs, using the sample checksum for samples and the full checksum otherwise.
		if (isSample) {
			if(arrBookStatus[1] != null && !arrBookStatus[1].equals("")){
				PapyrusConst.CURRENT_BOOK_CHECKSUM = arrBookStatus[1];
			} else {
				PapyrusConst.CURRENT_BOOK_CHECKSUM = titleObject
						.getSampleTitleChecksum();
			}
		} else {
			if(arrBookStatus[1] != null && !arrBookStatus[1].equals("")){
				PapyrusConst.CURRENT_BOOK_CHECKSUM = arrBookStatus[1];
			} else {
				PapyrusConst.CURRENT_BOOK_CHECKSUM = titleObject
						.getBookChecksum();
			}
		}

		Utils.Logd(
				TAG,
				TAG + " clicked book status is:"
						+ titleObject.getDownloadStatus() + " & name :"
						+ titleObject.getTitleName());
		// Routes by status unless the theme makes title taps open details; on BookDetailActivity
		// itself, taps are always routed.
		if (BookShelfTheme.TITLE_CLICK_ACTION != BookShelfTheme.EnumClickAction.OPEN_DETAILS
				|| mContext.getClass().getName()
						.equals(BookDetailActivity.class.getName())) {

			this.isSample = isSample;
			// The click does nothing while a download of this title is pending or while an unsent
			// purchase record exists for it.
			if (!DownloadService.isPending(titleObject.getTitleID())
					&& !pushPeningPurchaseInfo()) {
				switch (titleObject.getDownloadStatus()) {
				// Without network only a toast is shown. Forced login applies only when in-app
				// purchase is enabled or a sample is asked for, and never to bundled books; the
				// login screen gets a navigation URI so the app can return to this title
				// afterwards.
				case 0: {
					if (Utils.checkNetworkAndShowToast(mContext, true)) {
						if (CustomBookShelfUtils.doShowFoceLogin(mContext,
								EnumForceLogin.DOWNLOAD)
								&& (BookShelfTheme.ENABLE_INAPPPURCHASE || isSample)
								&& !BookView.isBundledBook(titleObject,
										mContext)) {

							Bundle extras = new Bundle();
							String Url = "papertrell://" + "navigatetotitle"
									+ "/" + titleObject.getTitleID();
							Uri mUri = Uri.parse(Url);
							extras.putParcelable(
									PapyrusConst.NAVIGATION_URL, mUri);

							CustomBookShelfUtils.showLoginScreen(mContext, extras);

						} else {
							// Failures in buying are only logged, so the button keeps whatever
							// status it showed before.
							try {
								buyBook(isSample);
							}

							catch (Exception e) {
								Log.e("DOWNLOAD FAILED",
										"DOWNLOAD FAILED BECAUSE "
												+ e.getMessage());
								Log.e("DOWNLOAD FAILED",
										"DOWNLOAD FAILED BECAUSE " + e);
							}
						}
					}
					break;
				}
				case 2: {

					if (CustomBookShelfUtils.doShowFoceLogin(mContext,
							EnumForceLogin.OPENTITLE)
							&& !BookView.isBundledBook(titleObject, mContext)) {

						CustomBookShelfUtils.showLoginScreen(mContext, null);
					} else {
						readBook(isSample);
					}
					break;
				}
				// Status 4 is the only case that depends on which button was tapped.
				case 4: {
					if (BtnType == BTN_TYPE_CONTAINER) {
						readBook(isSample);
					} else if (BtnType == BTN_TYPE_BUTTON) {
						updateBook(isSample);
					}
					break;
				}
				}
			}
		} else {
			// The detail launch runs off the UI thread; executeOnExecutor uses the thread pool
			// where Utils allows it, otherwise the default executor is used.
			if (Utils.doExecuteOnExecutor()) {
				new OpenBookDetailAsync().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			} else {
				new OpenBookDetailAsync().execute(new Void[] {});
			}
		}

	}

	/**
	 * Returns true when a stored purchase for this title is still unsent, repainting the view with
	 * status 0 and starting a push unless one is already running; a true result stops onClick from
	 * routing the tap.
	 */
	public boolean pushPeningPurchaseInfo() {
		String postData = PendingPurchases.getStoreData(mContext,
				titleObject.getTitleID());
		if (!postData.equals("")) {
			bookView.updateUI(0, isFromLibrary, true);
			if (!PendingPurchases.isPushingData(mContext,
					titleObject.getTitleID()))
				new PurchaseHandler(papyrusBaseLibrary, bookView, null)
						.pushDataToServer(postData, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Marks the action as an update so storePreDownloadData keeps 4 as the status to restore and
	 * shows status 5, then clears the WebView cache and starts a URL lookup by passing a null URL.
	 */
	private void updateBook(boolean isSample) {
		if (Utils.checkNetworkAndShowToast(mContext, true)) {
			if (CustomBookShelfUtils.doShowFoceLogin(mContext,
					EnumForceLogin.DOWNLOAD)
					&& !BookView.isBundledBook(titleObject, mContext)) {
				CustomBookShelfUtils.showLoginScreen(mContext, null);
			} else {
				isUpdate = true;
				fileStatusBeforeAction = 4;
				// WebView.clearCache(true) clears the application-wide cache, including files on
				// disk, not just this throwaway view's cache.
				WebView webview = new WebView(mContext);
				webview.clearCache(true);
				downloadBook(null, isSample);
				renameTitleIdDirectory(isSample);
			}
		}
	}

	/**
	 * Takes the first entry listed under the title's folder and keeps its path in the static
	 * dirpath; when nothing is listed, a message is logged and the rename step runs only if the
	 * resulting path exists.
	 */
	public void renameTitleIdDirectory(boolean isSample) {

		dirpath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator
				+ titleObject.getTitleID();
		String bookappdir = "";
		File[] list = Utils.getDirectoryList(dirpath);
		if (list.length > 0) {
			Log.v("CACHE", "file name --> " + list[0]);
			bookappdir = list[0].toString();
		} else {
			Log.v("CACHE", "file name --> length is zero ");
		}
		Utils.isSampleChecksumfolder((PapyrusBaseLibraryActivity) mContext,
				titleObject.getTitleID());

		Log.v("CACHE", "bookappdir --> " + bookappdir);
		dirpath = bookappdir;
		File dir = new File(bookappdir);
		if (dir.exists()) {
			Log.v("CACHE", "path --> " + dirpath);
			File file = new File(dirpath);
			dir.renameTo(file);
		}
	}

	/**
	 * A null URL sends the title through GetDownloadUrlAsynch first; a given URL is stored on the
	 * title and downloaded at once with action 100. storePreDownloadData runs before either
	 * branch, so the view and database already show the in-progress state while the async work
	 * runs.
	 */
	public void downloadBook(String downloadUrl, boolean isSample) {

		Log.v("MEMORY", "downloadUrl --> " + downloadUrl);

		if (!DownloadService.isPending(titleObject.getTitleID())) {
			if (downloadUrl != null)
				titleObject.setBookDownloadUrl(downloadUrl);
			storePreDownloadData(isSample);
			if (downloadUrl == null) {
				try {
					AsyncTaskExecutor.executeConcurrently(
							new GetDownloadUrlAsynch(isSample),
							new TitleObject[] { titleObject });
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					startDownload(titleObject, 100, isSample);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses action 101, which startDownload lets through even without a download URL; the database
	 * row is written as non-sample, while the service gets the sample flag from the last click.
	 */
	@SuppressLint("NewApi")
	public void installBook() {
		if (!DownloadService.isPending(titleObject.getTitleID())) {
			storePreDownloadData(false);
			try {
				startDownload(titleObject, 101, isSample);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The restore snapshot must be written before the status changes, because
	 * rollBackDownloadFailure reads it back. The method then clears the cancel flag, sets status 5
	 * for an update or 1 for a fresh download, repaints, and upserts the row.
	 */
	public void storePreDownloadData(boolean isSample) {
		// isUpdate stays true once updateBook has run on this instance, so later downloads through
		// it also keep the value 4.
		if (!isUpdate)
			fileStatusBeforeAction = 0;
		setStatusBeforeDownload(fileStatusBeforeAction);
		setCancelDownload(false, titleObject.getTitleID());
		setCurrProgressType(0);
		if (isUpdate) {
			titleObject.setDownloadStatus(5);
			setButtonStatusUI(5, false);
		} else {
			titleObject.setDownloadStatus(1);
			setButtonStatusUI(1, false);
		}

		insertOrUpdate(titleObject, isSample);
		// Copies the new status into both the preferences and the Books row, keyed by title ID.
		updateFileData(titleObject.getTitleID(),
				titleObject.getDownloadStatus());
	}

	/**
	 * Clears this title's cancel and status preferences, makes it the current book in
	 * PapyrusConst, shows the loader and loads the book off the UI thread.
	 * CURRENT_OPEN_BOOK_CHECKSUM copies the checksum chosen in onClick, so onClick must run first.
	 */
	@SuppressLint("NewApi")
	private void readBook(boolean isSample) {

		deletePreference(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD
				+ "." + titleObject.getTitleID());
		deletePreference(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS
				+ "." + titleObject.getTitleID());

		PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
		PapyrusConst.APP_NAME = titleObject.getTitleName();
		PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;
		// Only a request; the VM may ignore it.
		System.gc();

		showLoader("", "Opening app...");
		CustomBookShelfUtils.trackBookShelfEvent(titleObject, "OpenTitle");
		PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;

		if (Utils.doExecuteOnExecutor()) {
			new RunApplicationAsynch(isSample).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			new RunApplicationAsynch(isSample).execute(new Void[] {});
		}
	}

	private void setCurrProgressType(int i) {
	}

	/**
	 * One dialog is reused across calls and created lazily; hideLoader keeps it for reuse, while
	 * dismissLoader drops it so the next call builds a new one.
	 */
	public void showLoader(String title, String message) {
		if (pdLoader == null)
			pdLoader = Utils.getNewProgressDialog(mContext, "", false, true);

		if (pdLoader != null) {
			pdLoader.setTitle(title);
			pdLoader.setMessage(message);
			pdLoader.show();
		}
	}

	private void hideLoader() {
		if (pdLoader != null) {
			pdLoader.hide();
		}
	}

	private void dismissLoader() {
		if (pdLoader != null) {
			pdLoader.dismiss();
			pdLoader = null;
		}
	}

	/**
	 * 
	 * @param status
	 *            -- button status represent the action to perform.
	 * @param initFirstTime
	 *            -- true to set the action when the UI has loaded for first
	 *            time. false indicates that the current action invoked by user.
	 */
	private void setButtonStatusUI(int status, boolean initFirstTime) {
		setCustomShelfDownloadBtnStatusUI(status, initFirstTime);
	}

	private void buyBook(boolean isSample) {
		bookView.downloadOrBuyBook(isSample);
	}

	/**
	 * Posts the repaint to the UI thread so it can be called from any thread.
	 */
	private void setCustomShelfDownloadBtnStatusUI(final int status,
			final boolean initFirstTime) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Utils.Logd(TAG, " setting button status " + status
						+ " for book :" + titleObject.getTitleName());
				bookView.updateUI(status, isFromLibrary, initFirstTime);
			}
		});
	}

	/**
	 * With action 100 and no URL it returns without starting anything; other actions go ahead. If
	 * the service already has work queued, the view shows a waiting screen first. The title,
	 * action, a result receiver and the sample flag travel as intent extras.
	 */
	@SuppressLint("NewApi")
	public void startDownload(TitleObject fileObject, int actionType,
			boolean isSamplecalled) throws Exception {
		Utils.Logd("download url", "download url:"
				+ fileObject.getBookDownloadUrl());
		if (fileObject.getBookDownloadUrl() == null
				|| fileObject.getBookDownloadUrl().equals("")) {
			if (actionType == 100) {
				// a normal install needs a download url
				return;
			}
		}

		if (DownloadService.isAnyPendingDownloads()) {
			bookView.showWaitingScreen();
		}

		Intent downloadService = new Intent(mContext, DownloadService.class);
		downloadService.putExtra("titleObject", fileObject);

		downloadService.putExtra("actionType", actionType);
		downloadService.putExtra("resultReceiver", new DownloadResultReceiver(
				null, mContext));

		downloadService.putExtra("sampleExist", isSamplecalled);
		mContext.startService(downloadService);
	}

	/**
	 * Returns the values of StatusCode, Status, Message and TitleZipfile, which
	 * GetDownloadUrlAsynch reads by position (2 as the message, 3 as the zip URL), or null when
	 * the request gives no stream.
	 */
	private String[] getDownloadUrl(String titleId, boolean issampleexist) {
		InputStream in = SocialLayer.getDownloadUrl(titleId,
				MBConst.ACCESS_TOKEN, issampleexist);
		String downloadUrl = null;
		String arrResult[] = null;
		if (in != null) {

			arrResult = XMLUtils
					.getDocNodeValue(in, new String[] { "StatusCode", "Status",
							"Message", "TitleZipfile" }, false);

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Utils.Logd("download url", "download url : " + downloadUrl);
		return arrResult;
	}

	/**
	 * Targets the sibling folder named by the title ID plus "old"; File.delete removes only a file
	 * or an empty directory and otherwise returns false.
	 */
	public void deleteTitleIdDirectory() {
		Log.v("XYZ", "deleteTitleIdDirectory --> ");
		String path = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator
				+ titleObject.getTitleID() + "old";
		File file = new File(path);

		if (file != null) {
			Log.v("XYZ", "deleteTitleIdDirectory --> " + file.exists());
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * Looks up the download URL on a worker thread and then starts the download or rolls back on
	 * the UI thread.
	 */
	private class GetDownloadUrlAsynch extends
			AsyncTask<TitleObject, String, TitleObject> {
		private String errorMessage = null;
		private boolean sampleExists;

		private GetDownloadUrlAsynch(boolean sampleexists) {
			sampleExists = sampleexists;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			Utils.showToast(mContext, values[0]);
		}

		/**
		 * Records failures in errorMessage instead of touching the UI. For example, an empty
		 * TitleZipfile with Message "Not purchased" gives that message, and if both are empty the
		 * generic text is used; the empty URL is still stored on the title.
		 */
		@Override
		protected TitleObject doInBackground(TitleObject... titleObject) {

			String[] arrResult = getDownloadUrl(titleObject[0].getTitleID(),
					sampleExists);

			if (arrResult == null) {
				errorMessage = "Some Error occured!";
				return titleObject[0];
			} else {
				String downloadUrl = arrResult[3];
				if (downloadUrl.equals("")) {
					if (arrResult[2].equals("")) {
						errorMessage = "Some Error occured!";
					} else {
						errorMessage = arrResult[2];
					}
				}
				titleObject[0].setBookDownloadUrl(downloadUrl);
				return titleObject[0];
			}

		}

		/**
		 * Any error shows a toast and restores the pre-download status; success hands the title to
		 * the service with action 100 and the sample flag captured at creation.
		 */
		@Override
		protected void onPostExecute(TitleObject titleObject) {
			super.onPostExecute(titleObject);
			if (errorMessage != null) {
				Utils.showToast(mContext, errorMessage);
				rollBackDownloadFailure(titleObject);
			} else {
				try {
					startDownload(titleObject, 100, sampleExists);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The detail activity is started from the background thread, and the event is tracked after
	 * that.
	 */
	private class OpenBookDetailAsync extends AsyncTask<Void, String, Void> {
		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			CustomBookShelfUtils.startDetailViewActivity(mContext,
					titleObject.getTitleID(), titleObject);
			CustomBookShelfUtils.trackBookShelfEvent(titleObject,
					"TitleDetail-Open");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the current book's XML on a worker thread and returns its home component properties;
	 * onPostExecute then closes the database, starts the home component and dismisses the loader.
	 */
	public class RunApplicationAsynch extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		boolean isSampleclicked = false;

		public RunApplicationAsynch(boolean isSample) {
			isSampleclicked = isSample;
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {

			SharedPreferences prefopenedBook = mContext.getSharedPreferences(
					"openedBooks", 0);

			SharedPreferences.Editor prefopenedBookEdit = prefopenedBook.edit();
			// Every key in openedBooks is cleared before each book is opened.
			prefopenedBookEdit.clear();
			prefopenedBookEdit.commit();

			// Example: title "123" with checksum "abc" loads UNZIP_LOCATION +
			// "123/abc/sampleapp.xml" for a sample, and the same folder's app.xml otherwise.
			if (isSampleclicked) {
				PapyrusBaseLibraryActivity.CreateXMLDoc(UNZIP_LOCATION
						+ titleObject.getTitleID() + "/"
						+ PapyrusConst.CURRENT_BOOK_CHECKSUM
						+ "/sampleapp.xml");
			} else {
				PapyrusBaseLibraryActivity.CreateXMLDoc(UNZIP_LOCATION
						+ titleObject.getTitleID() + "/"
						+ PapyrusConst.CURRENT_BOOK_CHECKSUM + "/app.xml");
			}

			try {

				String mainComponent = PapyrusBaseLibraryActivity
						.getStartingComponent(mContext);
				// equalsIgnoreCase is false for null and empty values, so both, like an XPath
				// failure, leave IS_EPUB_BOOK false.
				if (mainComponent != null && !mainComponent.equals("")
						&& mainComponent.equalsIgnoreCase("FF05")) {
					PapyrusConst.IS_EPUB_BOOK = true;
				} else {
					PapyrusConst.IS_EPUB_BOOK = false;
				}

			} catch (XPathExpressionException e1) {
				e1.printStackTrace();
				PapyrusConst.IS_EPUB_BOOK = false;
			}

			Utils.storeCurrBookDetails(mContext, PapyrusConst.CURRENT_BOOK_ID,
					PapyrusConst.APP_NAME, PapyrusConst.CURR_BOOK_XML_LOC,
					false);
			ArrayList<HashMap<String, String>> homeComponentProperties = null;
			try {
				homeComponentProperties = PapyrusBaseLibraryActivity
						.getHomeComponentProperties(mContext);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
				homeComponentProperties = null;
			}
			return homeComponentProperties;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			papyrusBaseLibrary.closeDB();
			// A null result, from a failed XPath lookup, starts nothing, but the database is still
			// closed and the loader is still dismissed.
			if (result != null) {
				PapyrusBaseLibraryActivity.startHomeComponent(mContext, result);
			}
			dismissLoader();
		}
	}

	/**
	 * Any failure while editing preferences is swallowed, so a missing key or an error both end
	 * silently.
	 */
	public void deletePreference(String preferenceElement) {
		try {
			SharedPreferences.Editor editor = papyrusBaseLibrary.papyrusPrefs
					.edit();
			editor.remove(preferenceElement);
			editor.commit();
		} catch (Exception e) {
			// do nothing
		}

	}

	/**
	 * A single global flag, not keyed by title.
	 */
	public void setIsDownloadActivityActive(boolean value) {
		SharedPreferences.Editor editor = papyrusBaseLibrary.papyrusPrefs.edit();
		editor.putBoolean(
				PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADACTIVITY_ACTIVE,
				value);
		editor.commit();
	}

	public boolean getIsDownloadActiviyActive() {
		return papyrusBaseLibrary.papyrusPrefs
				.getBoolean(
						PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADACTIVITY_ACTIVE,
						false);
	}

	/**
	 * The key ends with the title ID, so each title keeps its own snapshot; the getter returns 0
	 * when none has been saved.
	 */
	public void setStatusBeforeDownload(int status) {
		SharedPreferences.Editor editor = papyrusBaseLibrary.papyrusPrefs.edit();
		editor.putInt("papyrus.preferences.file.predownloadstatus_"
				+ titleObject.getTitleID(), status);
		editor.commit();
	}

	public int getStatusBeforeDownload() {
		return papyrusBaseLibrary.papyrusPrefs
				.getInt("papyrus.preferences.file.predownloadstatus_"
						+ titleObject.getTitleID(), 0);
	}

	/**
	 * Restores the snapshot on the field titleObject and writes it to preferences and the
	 * database, then repaints; when called from GetDownloadUrlAsynch, the parameter is that same
	 * object, because downloadBook passes the field in.
	 */
	private void rollBackDownloadFailure(final TitleObject titleObject) {

		this.titleObject.setDownloadStatus(getStatusBeforeDownload());
		updateFileData(titleObject.getTitleID(),
				titleObject.getDownloadStatus());

		papyrusBaseLibrary.runOnUiThread(new Runnable() {
			public void run() {
				setButtonStatusUI(titleObject.getDownloadStatus(), false);
			}
		});
	}

	/**
	 * Repaints every other view of this title from static maps keyed by title ID: each store list
	 * view and the library view get the given status, while the detail screen gets the title's
	 * current status.
	 */
	private void updateBooksInOtherViews(int status) {
		if (StoreListView.mapBookViews != null) {
			List<BookView> storeBookView = StoreListView.mapBookViews
					.get(titleObject.getTitleID());
			if (storeBookView != null) {
				for (int i = 0; i < storeBookView.size(); i++) {
					storeBookView.get(i).updateUI(status, false, true);
				}
			}
		}

		if (LibraryAdapter.mapBookViews != null) {
			BookView libraryBookView = LibraryAdapter.mapBookViews.get(titleObject
					.getTitleID());
			if (libraryBookView != null) {
				libraryBookView.updateUI(status, false, true);
			}
		}
		BookDetailActivity.updateBookInDetail(titleObject.getDownloadStatus(),
				titleObject.getTitleID());
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Example: O'Brien becomes O''Brien; null stays null, and string concatenation then
		// inserts the text null into the query.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Tries an insert first and treats a negative result as an existing row, falling back to a
	 * full UPDATE with the same values plus BookVersion. A sample with a sample checksum stores
	 * ZipStatus 1 and that checksum; anything else, including a sample without one, stores 0 and
	 * the full checksum.
	 */
	private void insertOrUpdate(TitleObject titleObject, boolean isSample) {

		int zipstatus = 0;
		String bookChecksum = "";

		if (isSample == true && titleObject.getSampleTitleChecksum() != null) {
			zipstatus = 1;
			bookChecksum = titleObject.getSampleTitleChecksum();
		} else {
			bookChecksum = titleObject.getBookChecksum();
		}

		ContentValues values = new ContentValues();
		values.put("BookID", titleObject.getTitleID());
		values.put("BookName", Encoder.utf8Encode(titleObject.getTitleName()));
		values.put("imgurl", titleObject.getTitleImage());
		values.put("zipurl", titleObject.getBookDownloadUrl());
		values.put("DownloadedChecksum", bookChecksum);
		values.put("BookImageCheckSum", titleObject.getImageChecksum());
		values.put("DownloadStatus", titleObject.getDownloadStatus());
		values.put("ZipStatus", zipstatus);

		// Inserting Row
		long returnvalue = papyrusBaseLibrary.insert("Books", null, values);
		if (returnvalue < 0) {

			String updateQuery = "Update Books SET BookName= '"
					+ escapeSql(Encoder.utf8Encode(titleObject.getTitleName()))
					+ "', BookImageCheckSum ='"
					+ escapeSql(titleObject.getImageChecksum()) + "', imgurl ='"
					+ escapeSql(titleObject.getTitleImage()) + "',zipurl= '"
					+ escapeSql(titleObject.getBookDownloadUrl())
					+ "', ZipStatus ='" + zipstatus
					+ "' ,BookVersion = '1.' ,DownloadStatus = '"
					+ titleObject.getDownloadStatus()
					+ "' ,DownloadedChecksum = '" + escapeSql(bookChecksum)
					+ "' WHERE BookID= '" + escapeSql(titleObject.getTitleID())
					+ "'";

			Utils.Logd(TAG, TAG + " update query:" + updateQuery);
			papyrusBaseLibrary.executeDBManagement(updateQuery);
		}
	}

	/**
	 * Preferences are written before the database, and both are keyed by the given ID.
	 */
	public void updateFileData(String id, int downloadStatus) {
		Utils.Logd(TAG, " updaging book : id:" + id + " with status:"
				+ downloadStatus);

		setFileDownloadStatus(id, downloadStatus);
		papyrusBaseLibrary.executeDBManagement("UPDATE Books SET DownloadStatus="
				+ downloadStatus + " WHERE bookId = '" + escapeSql(id) + "'");
	}

	/**
	 * The insert uses the arguments, but the fallback UPDATE takes DownloadStatus,
	 * DownloadedChecksum and the WHERE key from the field titleObject, and only the UPDATE UTF-8
	 * encodes the name.
	 */
	public void updateFileData(String id, String bookname,
			String bookimageurl, String bookchecksum, String imagechecksum,
			String price) {
		ContentValues values = new ContentValues();
		values.put("BookID", id);
		values.put("BookName", bookname);
		values.put("imgurl", bookimageurl);
		values.put("DownloadedChecksum", bookchecksum);
		values.put("BookImageCheckSum", imagechecksum);
		values.put("TitlePrice", price);

		// Inserting Row
		long returnvalue = papyrusBaseLibrary.insert("Books", null, values);
		if (returnvalue < 0) {

			String updateQuery = "Update Books SET BookName= '"
					+ escapeSql(Encoder.utf8Encode(bookname))
					+ "', BookImageCheckSum ='" + escapeSql(imagechecksum)
					+ "', imgurl ='" + escapeSql(bookimageurl)
					+ "',DownloadStatus = '" + titleObject.getDownloadStatus()
					+ "' ,DownloadedChecksum = '"
					+ escapeSql(titleObject.getBookChecksum())
					+ "' ,TitlePrice = '" + escapeSql(price)
					+ "' WHERE BookID= '" + escapeSql(titleObject.getTitleID())
					+ "'";

			Utils.Logd(TAG, TAG + " update query:" + updateQuery);
			papyrusBaseLibrary.executeDBManagement(updateQuery);
		}
	}

	public void setProgress(int progress) {
		bookView.setProgress(progress);

	}

	/**
	 * A global downloading flag shared by all titles, defaulting to false.
	 */
	public void setIsFileDownloading(boolean value) {
		SharedPreferences.Editor editor = papyrusBaseLibrary.papyrusPrefs.edit();
		editor.putBoolean(
				PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADING,
				value);
		editor.commit();
	}

	public boolean getIsFileDownloading() {
		return papyrusBaseLibrary.papyrusPrefs
				.getBoolean(
						PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOADING,
						false);
	}

	/**
	 * The key is the download-status constant, a dot and the item ID, the same key readBook
	 * deletes; the getter returns 0 when it is absent.
	 */
	public void setFileDownloadStatus(String itemid, int value) {
		SharedPreferences.Editor editor = papyrusBaseLibrary.papyrusPrefs.edit();
		editor.putInt(
				PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS
						+ "." + itemid, value);
		editor.commit();
	}

	public int getFileDownloadStatus(String itemid) {
		return papyrusBaseLibrary.papyrusPrefs
				.getInt(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS
						+ "." + itemid, 0);
	}

	/**
	 * Cleared to false by storePreDownloadData before each download and deleted entirely by
	 * readBook; the getter defaults to false.
	 */
	public void setCancelDownload(boolean value, String itemid) {
		SharedPreferences.Editor editor = papyrusBaseLibrary.papyrusPrefs.edit();
		editor.putBoolean(
				PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD
						+ "." + itemid, value);
		editor.commit();
	}

	public boolean getCancelDownload(String itemid) {
		return papyrusBaseLibrary.papyrusPrefs.getBoolean(
				PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD
						+ "." + itemid, false);
	}

}
