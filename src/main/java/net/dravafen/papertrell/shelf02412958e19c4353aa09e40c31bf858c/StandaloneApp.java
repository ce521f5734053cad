/*
 * Runs the splash screen of a single-book standalone app: it reads the bundled Books/Book.xml
 * description, compares its checksum with the first row of the local books table, and decides
 * whether the book content is already extracted. If it is not, it copies a bundled Books/Book.zip
 * or downloads the zip. It then unzips it into a folder keyed by book id and checksum. A 100 ms
 * polling timer updates a bottom progress dialog throughout. Launch waits for two flags, the
 * splash delay and book readiness, and whichever arrives last calls runApplication, which parses
 * app.xml and hands off to the home component.
 */
package net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.util.DownloadFileAsync;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.OnFileDownloadListener;
import net.dravafen.papertrell.util.UnZip;
import net.dravafen.papertrell.util.UnZipListener;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements UnZipListener so the extraction started in unzipBook reports back through
 * onUnZipComplete or onZipFileNotFound.
 */
public class StandaloneApp extends PapyrusBaseLibraryActivity implements UnZipListener {


	private Context mContext;

	private Resources mResources;

	private ImageView ivSplash;
	
	/**
	 * Describes the single book; built in checkBookExtractedState on the background task and read
	 * afterwards by the download listener, unzip, progress ticks and launch, so it must be set
	 * before any of those run.
	 */
	private TitleObject fileobject = null;
	
	/**
	 * Set either from the database state or after unzipping; paired with isSplashTimecomplete so
	 * launch happens only when both are true.
	 */
	private boolean isbookReadyToRead = false;

	private boolean isSplashTimecomplete = false;

	/**
	 * Base directory with a trailing separator, assigned in onCreate before the background task
	 * starts; static, so every instance of the activity shares it.
	 */
	private static String UNZIP_LOCATION = "";

	private ProgressDialog pdLoader;
	
	/**
	 * Result codes produced by checkBookExtractedState and passed through RenderBookAsynch to
	 * choose the next step.
	 */
	private static final int BOOK_EXTRACTED =0;
	
	private static final int BOOK_NOT_EXTRACTED =1;

	private static final int ERROR=-1;
	
	private final String BOOK_TAB_XML_PATH = "Books" + File.separator + "Book.xml";
	
	private final String BOOK_NORMAL_XML_PATH = "Books" + File.separator + "Book.xml";
	
	/**
	 * Chosen in init from the tablet flag; both constants name Books/Book.xml under the assets
	 * folder.
	 */
	private String xml_asset_path;
	
	/**
	 * Filled from ApplicationZipfile in initApplication and stored into the TitleObject as its zip
	 * path.
	 */
	private String zipfileurl="";
	
	private Handler mhandler = new Handler();

	private boolean isAcitivityActive = false;

	/**
	 * Picks the downloading or installing text for each progress tick; true once a download
	 * starts, false once unzipping begins.
	 */
	private boolean isDownloading = false;
	
	/**
	 * Non-null only while progress polling runs; startTimer and cancelTimer use null as the "not
	 * running" flag.
	 */
	private Timer timerProcess = null;
	
	/**
	 * Receives ticks sent from the timer thread and refreshes the loader on the UI thread with the
	 * current percentage.
	 */
	private Handler downloadHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			runOnUiThread(new Runnable() {
				public void run() {
					// A tick queued before the timer was cancelled shows no loader again.
					if (timerProcess == null)
						return;
					// The message text is followed by the progress value of fileobject, so a
					// progress of 45 makes the text end in 45%.
					showLoader((isDownloading ? mContext.getResources().getString(R.string.loader_downloading__first_time_msg) : mContext.getResources().getString(R.string.installing_msg)) + fileobject.getProgress()+"%");
				}
			});
		};
	};
	
	/**
	 * Callbacks for DownloadFileAsync: it always reports the one fileobject and always answers
	 * that the download is not cancelled.
	 */
	private OnFileDownloadListener fileDownloadListener = new OnFileDownloadListener() {
		
		@Override
		public void updateFileData() {
			
		}
		
		@Override
		public TitleObject getCurrentFileObject() {
			return fileobject;
		}
		
		@Override
		public boolean getIsDownloadCancelled() {
			return false;
		}
		
		@Override
		public boolean getIsActivityActive() {
			return false;
		}
		
		@Override
		public void onFileDownload(String fileName, final boolean status, boolean isSelectedFileObject) {
			// On success the zip is installed straight away; the loader text is switched on the UI
			// thread before unzipping starts.
			if (status == true) {
				
				runOnUiThread(new Runnable() {
					public void run() {
						showLoader(mContext.getResources().getString(R.string.installing__app_msg));
					}
				});
					
				unzipBook();
					
			} else {
				
				// On failure polling stops and the loader closes before the retry/exit alert
				// opens, so a retry begins with a fresh timer.
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showToast(mContext, mContext.getResources().getString(R.string.problem_downloading_message));
						cancelTimer();
						if (pdLoader != null)
							pdLoader.dismiss();
						showAlert();
					}
				});
			}
			
		}

		@Override
		public void onFileDownload(String filname, boolean status, boolean isSelectedFile, boolean purchased) {
			// The purchased flag is ignored; both variants behave the same.
			onFileDownload(filname, status, isSelectedFile);
		}
		
		@Override
		public void setIsActivityActive(boolean isActive) {
			
			
		}
	};

	protected void onPause() {
		super.onPause();
		// Cleared here so the timer stops posting progress ticks while the activity is paused;
		// onResume sets it again.
		isAcitivityActive = false;
	};

	protected void onResume() {
		super.onResume();
		isAcitivityActive = true;
	};

	@SuppressLint("NewApi")
	private void downloadFile() {
		
			showLoader(mContext.getResources().getString(R.string.loader_downloading_content_message));
			
			// The download is tagged "bookzip" and keyed by the book checksum; when
			// Utils.doExecuteOnExecutor() is true it runs on the shared thread pool instead of the
			// default serial queue.
			DownloadFileAsync filedownloadtask = new DownloadFileAsync(StandaloneApp.this, "bookzip", fileobject.getBookChecksum(), fileDownloadListener, false);
			
			if(Utils.doExecuteOnExecutor())
				filedownloadtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { fileobject.getBookDownloadUrl() });
			else
				filedownloadtask.execute(new String[] { fileobject.getBookDownloadUrl() });
			
			// Set before the timer starts, so the first tick already shows the downloading text.
			isDownloading = true;
			
			startTimer();

	}
	
	
	/**
	 * Schedules one tick every 100 ms with no initial delay. An existing timer is kept, so when
	 * unzipBook follows a download the same timer keeps running and only its text changes through
	 * isDownloading.
	 */
	private void startTimer() {
		if(timerProcess == null){
			timerProcess = new Timer();
			timerProcess.schedule(new TimerTask() {
				@Override
				public void run() {
					if(isAcitivityActive){
						downloadHandler.sendEmptyMessage(0);
					}
				}
			}, 0,100);
		}
	}
	

	/**
	 * Fires 2000 ms after onCreate; it launches only if the book is already ready, otherwise
	 * onUnZipComplete launches later through runApplication.
	 */
	private Runnable rPaperTrellSplash = new Runnable() {
		@Override
		public void run() {
			isSplashTimecomplete = true;
			if (isbookReadyToRead) 
				runApplication();
		}
	};

	/**
	 * Version string written into the books row created on first run.
	 */
	private String version = "1.0";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		DisplayUtils.setScreenConfiguration(this);
		// Global flags are set before any helper or background task reads them.
		PapyrusConst.IS_STANDALONE_APP = true;
		PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils.getDeviceUniqueId(mContext);
		
		// The 2 s splash delay counts from activity creation, running in parallel with the book
		// check.
		mhandler.postDelayed(rPaperTrellSplash, 2000);
		
		setContentView(R.layout.splash);
		
		
		// Must be assigned before RenderBookAsynch starts, because unzip and app.xml paths are
		// built from it.
		UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator;

		PapyrusConst.DEFAULT_IMAGE = getResources().getDrawable(R.drawable.defaultimg);
		
		PapyrusConst.appNavExtradata = getIntent().getStringExtra("appNavigationExtraDataKey");
		
		setScreenDimensions();
		
		init();

		configUI();
		
		initMemory();

		// The book check reads assets, copies files and queries the database, so it runs off the
		// UI thread.
		if (Utils.doExecuteOnExecutor()) {
			new RenderBookAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RenderBookAsynch().execute();
		}
	}

	private void init() {
		mResources = getResources();
		// A single non-cancelable, undimmed dialog anchored at the bottom, so the splash image
		// stays visible above it and the user cannot dismiss setup.
		pdLoader = new ProgressDialog(this);
		pdLoader.setIndeterminate(false);
		pdLoader.setCancelable(false);
		pdLoader.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		pdLoader.getWindow().setGravity(Gravity.BOTTOM);

		ivSplash = (ImageView) findViewById(R.id.ivSplash);
		
		if (PapyrusConst.IS_TABLET) {
			xml_asset_path = BOOK_TAB_XML_PATH ;
		} else {
			xml_asset_path = BOOK_NORMAL_XML_PATH ;
		}
		
		Utils.Logd("book path : " + xml_asset_path, "logstand");

		// clearing the saved currently opened Pages from the shared prefs
		SharedPreferences prefs = mContext.getSharedPreferences("openedBooks",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefopenedBook = prefs.edit();
		
		prefopenedBook.clear();

		prefopenedBook.commit();
	}

	private void configUI() {
		setWelcomeImg(mResources.getConfiguration().orientation);
	}

	/**
	 * Any orientation other than portrait uses the landscape image.
	 */
	private void setWelcomeImg(int orientation) {
		ivSplash.setImageDrawable(orientation == Configuration.ORIENTATION_PORTRAIT ? 
				mResources.getDrawable(PapyrusConst.WELCOME_PORTRAIT_IMG) 	: 
				mResources.getDrawable(PapyrusConst.WELCOME_LANDSCAPE_IMG));
	}

	/**
	 * Back is ignored, so the splash cannot be left while setup runs.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the splash drawable changes on rotation.
		setWelcomeImg(newConfig.orientation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Polling stops and the database closes before views are unbound; the loader is dismissed
		// so the dialog does not outlive the window.
		cancelTimer();
		closeDB();
			
		BitmapUtils.unbindDrawables(findViewById(R.id.llParent));

		if (pdLoader != null) 
			pdLoader.dismiss();
		
    }
	
	
	/**
	 * Final launch step: sets the current-book globals, parses app.xml, reads the home component
	 * properties in the background, then starts that component.
	 */
	private class RunApplicationAsynch extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>>{

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			
			PapyrusConst.CURRENT_BOOK_ID = fileobject.getTitleID();
			PapyrusConst.CURRENT_BOOK_CHECKSUM = PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = fileobject.getBookChecksum();
			
			// app.xml is parsed at most once per activity, since saveSplashImage may already have
			// parsed it.
			if(!isXMLDocGeneraged){
				CreateXMLDoc(UNZIP_LOCATION + fileobject.getTitleID()+"/"+fileobject.getBookChecksum()+"/app.xml");
				isXMLDocGeneraged = true;
			}
			
			Utils.storeCurrBookDetails(mContext,PapyrusConst.CURRENT_BOOK_ID, PapyrusConst.APP_NAME ,PapyrusConst.CURR_BOOK_XML_LOC, true);
			
			selectedBookLocation = fileobject.getUnzipLocation();
			
			ArrayList<HashMap<String, String>> result = null;
			
			// If the XPath query fails, result stays null and onPostExecute finishes without
			// starting the home component.
			try {
				result = getHomeComponentProperties(mContext);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			// Removing the splash callback keeps rPaperTrellSplash from launching a second time
			// after this one.
			if (!PapyrusConst.IS_BLACKBERRY)
				finish();
			mhandler.removeCallbacks(rPaperTrellSplash);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			if(result != null)
				startHomeComponent(mContext, result);
		}
	}
	
	/**
	 * Parses an in-memory XML string with namespace awareness. Parse errors propagate to the
	 * caller, and a parser configuration failure yields null.
	 */
	private Document getDomObject(String xmlString)  throws SAXException, IOException{
		Document doc = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setNamespaceAware(true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc =  dBuilder.parse(new InputSource(new StringReader(xmlString)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return doc;
	}



	private boolean isXMLDocGeneraged = false;
	private boolean bookExistsInAsset  =false;
	/**
	 * Reads the whole asset into a buffer sized by available() and parses it. Any failure is
	 * logged and yields null, which initApplication reports as ERROR.
	 */
	private Document getBookXMLDoc() {
		Document doc = null;
		try {
			InputStream is  = getAssets().open(xml_asset_path);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			ByteArrayOutputStream outStream  = new ByteArrayOutputStream();
			outStream.write(buffer);
			outStream.close();
			is.close();
			
			// Converts the bytes with the platform default charset.
			String xmlStr = outStream.toString();
			doc = getDomObject(xmlStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	
	/**
	 * Decides on the background thread whether the book is extracted, copying a bundled zip if one
	 * exists, then picks launch, unzip, download or the alert on the UI thread.
	 */
	private class RenderBookAsynch extends AsyncTask<Void, String, Integer> {

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			showLoader(values[0]);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			int result = initApplication();
			
			// When not extracted, a bundled Books/Book.zip is preferred over downloading; it is
			// copied here and unzipped from onPostExecute.
			if(result == BOOK_NOT_EXTRACTED){
				bookExistsInAsset = FileUtils.fileExistsInAsset(mContext, "Books", "Book.zip");
				if(bookExistsInAsset){
					publishProgress(mContext.getResources().getString(R.string.setting_up_for_the_first_time_msg));
					DownloadService.copyBookZip(mContext,fileobject, "Books/Book.zip");
					publishProgress(mContext.getResources().getString(R.string.msg_installing));
					return BOOK_NOT_EXTRACTED;
				}else{
					return BOOK_NOT_EXTRACTED;
				}
			}else if(result == BOOK_EXTRACTED)
				return BOOK_EXTRACTED;
			else
				return ERROR;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// ERROR, or a null result, takes no further action, so the splash stays on screen.
			if(result != null){
				if(result.intValue() == BOOK_EXTRACTED)
					runApplication();
				else if (result.intValue() == BOOK_NOT_EXTRACTED && !bookExistsInAsset) {
					
					showStatusBar();
					
					if (Utils.checkNetworkStatus(mContext)) {
						// A throwaway WebView is created only to clear the WebView cache before
						// the download starts.
						WebView web = new WebView(mContext);
						web.clearCache(true);
						downloadFile();
					} else {
						showAlert();
					}
				} else if (result.intValue() == BOOK_NOT_EXTRACTED && bookExistsInAsset) {
					unzipBook();
				}
			}
		}
	}
	
	/**
	 * Reads the book description and returns the extraction state from checkBookExtractedState, or
	 * ERROR if the asset cannot be read or parsed.
	 */
	private int initApplication(){
		
		Document doc = getBookXMLDoc();
		if(doc == null)
			return ERROR;
		
		String bookid = "";
		String name = "";
		String iconurl = "";
		String checksum = "";
		
		XPath xpath =  XPathFactory.newInstance().newXPath();
		try {
			
				Node noteid = (Node) xpath.evaluate("/PapertrellApplication/ApplicationId", doc, XPathConstants.NODE);
				// This prefixed id becomes the BookID stored in the database and the first folder
				// level under UNZIP_LOCATION.
				bookid = "81" + noteid.getTextContent();

				Node notname = (Node) xpath.evaluate("/PapertrellApplication/ApplicationName", doc,XPathConstants.NODE);
				name = notname.getTextContent();
				
				Node noticon = (Node) xpath.evaluate("/PapertrellApplication/ApplicationImage",doc, XPathConstants.NODE);
				iconurl = noticon.getTextContent();
				
				Node zipfile = (Node) xpath.evaluate("/PapertrellApplication/ApplicationZipfile", doc, XPathConstants.NODE);
				zipfileurl = zipfile.getTextContent();

				Node noteChecksum = (Node) xpath.evaluate("/PapertrellApplication/Checksum", doc, XPathConstants.NODE);
				checksum = noteChecksum.getTextContent();

				
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		try{
			Utils.Logd("Checksum", checksum);
			// Any exception from the database check maps to -1, the same value as ERROR.
			int result = checkBookExtractedState(bookid, name, iconurl,checksum, version);
			
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}
	
	
	private int checkBookExtractedState(String bookid, String name, String iconurl,String checksum, String version){

		// Only the first row of books is consulted.
		Cursor cursor = executeQuery("select pk,BookID,BookName,imgurl,zipurl,BookVersion,DownloadedChecksum,DownloadStatus from books");

			int status = -1;

			PapyrusConst.APP_NAME = name;

			if(cursor.moveToFirst()){

				String curChecksum = cursor.getString(cursor.getColumnIndex("DownloadedChecksum"));
			
				int downloadstatus = cursor.getInt(cursor.getColumnIndex("DownloadStatus"));
				

				fileobject = new TitleObject(cursor.getInt(cursor.getColumnIndex("pk")), bookid, name, iconurl,
						null, 
						checksum, "", null,  zipfileurl, downloadstatus, "0.0", 0, null, "");
				
				// Checksum mismatch wins over status: a stored status 2 with a different checksum
				// still gives BOOK_NOT_EXTRACTED and forces reinstall. Matching checksum with
				// status 2 means extracted, status 0 means not extracted, and any other status
				// leaves -1, which is ERROR.
				if (!curChecksum.equalsIgnoreCase(checksum)) {
					status = BOOK_NOT_EXTRACTED;
					
				}else if (downloadstatus == 2) {
					isbookReadyToRead = true;
					status =  BOOK_EXTRACTED;
					
				} else if (downloadstatus == 0) {
					status =  BOOK_NOT_EXTRACTED;
				}

			}else{
				// First run: a TitleObject with pk 1 and status 0 is inserted, so the next start
				// finds a row to compare against.
				fileobject = new TitleObject(1, bookid, name, "", null,
						checksum, "", null,  zipfileurl, 0, "0.0", 0, null, "");
				
				PapyrusConst.CURRENT_BOOK_CHECKSUM  = checksum;
				
				insert(fileobject.getTitleID(),fileobject.getTitleName(), fileobject.getTitleImage(), fileobject.getZipFilePath(), version, fileobject.getBookChecksum(), fileobject.getDownloadStatus());

				
				status = BOOK_NOT_EXTRACTED;
			}
			
			if(cursor != null)
				cursor.close();
			
			return status;

	}
	
	@SuppressLint("NewApi")
	private void runApplication(){
		// Does nothing until the splash delay has passed; polling stops and the database closes
		// before the launch task starts.
		if(isSplashTimecomplete) {
			cancelTimer();
			closeDB();
			
			if (Utils.doExecuteOnExecutor()) {
				new RunApplicationAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new RunApplicationAsynch().execute();
			}
		}
	}

	/**
	 * Returns the new row id, or -1 when the insert throws.
	 */
	private long insert(String id, String name, String appimg, String zipurl,
			String version, String checksum, int downloadStatus) {
		long result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("BookID", id);
			values.put("BookName", name);
			values.put("imgurl", appimg);
			values.put("zipurl", zipurl);
			values.put("BookVersion", version);
			values.put("DownloadedChecksum", checksum);
			values.put("DownloadStatus", downloadStatus);

			result = insert("Books", null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Cancels and purges the timer and clears the field so a later startTimer creates a fresh one;
	 * with no timer it does nothing.
	 */
	private void cancelTimer() {
		if(timerProcess != null){
			timerProcess.cancel();
			timerProcess.purge();
			timerProcess = null;
		}
	}
	
	
	private void unzipBook() {
		
		try {
			// Removes content previously generated for this book id before extracting; a failed
			// delete is only logged.
			FileUtils.deleteFile(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + fileobject.getTitleID() + File.separator + "content" + File.separator + "generated"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String zipFile = fileobject.getZipFilePath();
		// For id "8142" and checksum "abc" this becomes the base directory followed by 8142/abc/.
		String unZipLocation = UNZIP_LOCATION + fileobject.getTitleID() + File.separator + fileobject.getBookChecksum() + File.separator;

		// Status 3 is held in memory during extraction; onUnZipComplete replaces it with 2.
		fileobject.setDownloadStatus(3);

		Utils.Logd("zipFile :" + zipFile + ":","log");
		Utils.Logd("File.separator :" + File.separator + ":", "log");
		Utils.Logd("unzipLocation :" + unZipLocation + ":", "log");
		
		UnZip unzip = new UnZip(fileobject, unZipLocation, StandaloneApp.this, true);
		unzip.setUnzipListener(StandaloneApp.this);
		unzip.unZip(false);
		
		// Switches the polled loader text to the installing message; startTimer restarts polling
		// only if it was stopped.
		isDownloading = false;
		
		startTimer();

	}
	

	/**
	 * Records completion: unzip path, checksum and status 2 are written so the next start takes
	 * the BOOK_EXTRACTED path.
	 */
	public void onUnZipComplete(TitleObject fileObject, boolean isOnlyPurchasedBook) {
		
		fileobject.setDownloadStatus(2);
		
		cancelTimer();
		
		executeDBManagement("Update Books set unzippath = " + DatabaseUtils.sqlEscapeString(fileObject.getUnzipLocation()) +
				" , DownloadedChecksum   = " + DatabaseUtils.sqlEscapeString(fileobject.getBookChecksum()) +
				" ,DownloadStatus =2" + 
				" where BookID = " + fileobject.getTitleID());
		
		saveSplashImage(fileobject.getTitleID());

		// If the splash delay is still pending, runApplication returns at once and
		// rPaperTrellSplash launches later using this flag.
		isbookReadyToRead  = true;
		try {
			if (pdLoader != null)
				pdLoader.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		runApplication();
		
		hideStatusBar();
	};

	/**
	 * Only stops polling; the loader and the splash stay as they are.
	 */
	public void onZipFileNotFound() {
		
		cancelTimer();

	};
	
	/**
	 * Reads the SplashImage property of the ComponentProperties section from app.xml and stores it
	 * on the book row; any error is silently swallowed.
	 */
	private void saveSplashImage(String bookId){
		try{
		if(!isXMLDocGeneraged){
			CreateXMLDoc(UNZIP_LOCATION + bookId+"/"+fileobject.getBookChecksum()+"/app.xml");
			isXMLDocGeneraged = true;
		}
		String spalshImg = (String)PapyrusConst.APP_XML_PARSER.parse("/app/components/component/" +
				"sections/section[@name='ComponentProperties']/properties/property" +
				"[@name='SplashImage']/@value", XPathConstants.STRING);
		
		executeDBManagement("Update Books set SplashImage = " + DatabaseUtils.sqlEscapeString(spalshImg)
				+ " where BookID = " + DatabaseUtils.sqlEscapeString(bookId));
		}catch(Exception e){}
	}
	
	/**
	 * Reuses the single dialog, so each 100 ms tick only updates its message.
	 */
	private void showLoader(String msg){
		pdLoader.setTitle("");
		pdLoader.setMessage(msg);
		pdLoader.show();
	}
	
	private AlertDialog.Builder builder = null;
	/**
	 * The builder is created once, but its buttons are set on every call. "Try again" re-checks
	 * the network and either downloads or reopens this alert; "Exit" finishes the activity except
	 * on BlackBerry.
	 */
	private void showAlert(){

		if(builder == null){
			builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(R.string.no_internet_condition_title));
			builder.setIcon(R.drawable.icon);
			builder.setMessage(mContext.getResources().getString(R.string.no_internet_condition_msg));
		}
		
		builder.setCancelable(false);
		builder.setPositiveButton(mContext.getResources().getString(R.string.alert_try_again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (Utils.checkNetworkStatus(mContext)) {
					downloadFile();
				} else {
					showAlert();
				}
			}
		});

		builder.setNegativeButton(mContext.getResources().getString(R.string.alert_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if (!PapyrusConst.IS_BLACKBERRY)
					finish();
			}
		});
		builder.show();
	}
}
