/*
 * Runs book downloads as an Android service that takes one request per title through start
 * intents, lets one run at a time and queues the rest. onStartCommand builds a PendingRequests
 * entry and either queues it or hands it to startDownload, which pairs a DownloadFileListener with
 * a DownloadFileAsync task and records the task by title ID in a static map. The listener unzips a
 * finished transfer, or on failure restores the stored pre-download status and deletes the partial
 * folder; the unzip listener or the failure branch then starts the next queued request. Status
 * changes are mirrored into shared preferences, the Books table, the caller's ResultReceiver and
 * any BookView, the last always posted to the main thread. Static methods let screens query,
 * cancel or clear this shared state, and the service stops itself when the queue and the running
 * map are both empty.
 */
package net.dravafen.papertrell.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.AppClickListener;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.bookshelf.LibraryAdapter;
import net.dravafen.papertrell.bookshelf.StoreListView;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.Utils;

import org.apache.commons.codec.binary.Hex;

public class DownloadService extends Service {

	public static final String EXTRA_TITLE_OBJECT = "titleObject";
	public static final String EXTRA_TITLE_PRE_DOWNLOAD_STATUS = "titlePreDownloadStatus";
	public static final String EXTRA_RESULT_RECEIVER = "resultReceiver";
	public static final String EXTRA_IS_DOWNLOAD_SUCCESS = "downloadStatus";
	public static final String EXTRA_DOWNLOAD_STATUS = "downloadStatus";
	public static final String EXTRA_ACTION_TYPE = "actionType";
	/**
	 * DOWNLOAD is the default when the intent carries no action type; INSTALL makes the listener
	 * copy a zip from the app assets instead of relying on the transfer result.
	 */
	public static final int ACTION_TYPE_DOWNLOAD = 100;
	public static final int ACTION_TYPE_INSTALL = 101;
	/**
	 * Result codes sent to the caller's ResultReceiver: RESULT_UPDATE_UI for intermediate status
	 * changes and RESULT_DOWNLOAD_COMPLETE when a transfer ends in unzipping or failure.
	 */
	public static final int RESULT_DOWNLOAD_COMPLETE = 190;
	public static final int RESULT_UPDATE_UI = 198;

	private static final String TAG = "download service";

    /**
     * Running tasks keyed by title ID. Static, so the static query and cancel methods and every
     * service instance share it; an entry is added in startDownload and removed when unzipping
     * starts or the transfer fails.
     */
    private static HashMap<String, DownloadFileAsync> mapDownloadingBooks = new HashMap<String, DownloadFileAsync>();
    /**
     * Title IDs handed in by callers through setRemovedBooks; this class only stores them, without
     * duplicates.
     */
    private static ArrayList<String>removeBooks = new ArrayList<String>();
    /**
     * FIFO of requests waiting while a task runs; taken one at a time by the failure branch and by
     * onUnZipComplete.
     */
    private static Queue<PendingRequests> pendingDownloads = new LinkedList<PendingRequests>();
    private SharedPreferences papyrusPrefs;
    private DBProcessor dbProcessor;
    /**
     * Application context kept statically for cancelAllDownloads, which has no instance to ask;
     * null until the first onCreate.
     */
    private static Context mContext;

    /**
     * With a limit of 1, any request arriving while a task is in the map goes to the queue.
     */
    private static final int MAX_DOWNLOADS = 1;
    private Handler handler;

    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs on the main thread, so this Handler posts to the main looper and
    	// runOnUiThread reaches the UI thread from task callbacks.
    	handler = new Handler();
    	papyrusPrefs = getSharedPreferences(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES, MODE_PRIVATE);

    	Utils.Logd(TAG, "download service on service create");

    	initDB(getApplicationContext());
    	mContext=getApplicationContext();
    }

    private void initDB(Context ctx) {
        dbProcessor = new DBProcessor(ctx, Context.MODE_PRIVATE);
    }

    /**
     * Quotes any value as an SQL string literal so the UPDATE strings built below stay
     * well-formed, e.g. ab'c becomes 'ab''c'; a null value becomes the text 'null' through
     * String.valueOf.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public IBinder onBind(Intent intent) {
     	// Started-only service: binding is not supported.
     	return null;
    }

    @SuppressLint("NewApi")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A restart by the system can deliver a null intent; nothing is done then.
    	if (intent!=null) {
    		TitleObject titleObject=(TitleObject)intent.getSerializableExtra(EXTRA_TITLE_OBJECT);
    		int actionType=intent.getIntExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_DOWNLOAD);
    		boolean isSample=intent.getBooleanExtra("sampleExist", false);
  			Log.v("Check", " action type ONSTARTCOMMAND 1 -- >");

    		// Only running titles are checked here, so a second intent for a running title is
    		// dropped, while a title already waiting in the queue can be queued again.
    		if (!mapDownloadingBooks.containsKey(titleObject.getTitleID())) {
	    		int titlePreDownloadStatus;
	    		// The pre-download status defaults to 4 for a title at status 5 and to 0
	    		// otherwise, the same defaults getStatusBeforeDownload uses when reading it back.
	    		if(titleObject.getDownloadStatus()==5){
	    			titlePreDownloadStatus=intent.getIntExtra(EXTRA_TITLE_PRE_DOWNLOAD_STATUS, 4);
	    		}else{
	    			titlePreDownloadStatus=intent.getIntExtra(EXTRA_TITLE_PRE_DOWNLOAD_STATUS, 0);	
	    		}
	    		
	    		ResultReceiver resultReceiver=(ResultReceiver)intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
	    		Log.v("ABCD", " action type ONSTARTCOMMAND 2 -- >"+ isSample);
	    		final PendingRequests pendingReq=new PendingRequests(titleObject, titlePreDownloadStatus, resultReceiver, actionType,isSample);
	    		Log.v("ABCD", " action type ONSTARTCOMMAND 2 -- >"+ pendingReq.isSampleClicked);
	    		// Creating the listener below already runs its constructor, which stores the
	    		// pre-download status and writes the title's current status to preferences and the
	    		// Books table even though the request is only queued; startDownload makes a fresh
	    		// listener when it is dequeued.
	    		if (mapDownloadingBooks.size() >= MAX_DOWNLOADS) {   			
		    		Utils.Logd(TAG, "download service putting into queue: total size:"+pendingDownloads.size());
		    		pendingDownloads.add(pendingReq);
		    		final DownloadFileListener downloadListener=new DownloadFileListener(pendingReq,isSample);
		    		// Views get status 5 when the title is already at 5 and 1 otherwise; the call
		    		// is posted because BookView updates must happen on the main thread.
		    		if(titleObject.getDownloadStatus()==5){
		    			runOnUiThread(new Runnable() {
	
		    				@Override
		    				public void run() {
		    					Log.v("Check", " action type "+"PapyrusConst.ACTION_FILE_CANCELDOWNLOAD -- >");
		    					downloadListener.updateBooksInOtherViews(5);
		    				}
		    			});
		    		}else{
		    			runOnUiThread(new Runnable() {
	
		    				@Override
		    				public void run() {
		    					Log.v("Check", " action type "+"PapyrusConst.ACTION_FILE_CANCELDOWNLOAD -- >");
		    					downloadListener.updateBooksInOtherViews(1);
		    				}
		    			});
		    		}
	    		} else {
		    		startDownload(pendingReq);
	    		}
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posting rather than running means even a call made on the main thread runs after the current
     * work returns.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    @SuppressLint("NewApi")
	public void startDownload(final PendingRequests pendingReq) {
		Utils.Logd(TAG, "download service starting download: total size:"+pendingDownloads.size());
		final DownloadFileListener downloadListener=new DownloadFileListener(pendingReq,pendingReq.isSampleClicked);
		
		Log.v("Check", "Check -- 1 ");
		new DownloadFileAsync(getApplicationContext(), "bookzip",pendingReq.titleObject.getSampleTitleChecksum(), downloadListener,pendingReq.isSampleClicked);
		DownloadFileAsync filedownloadtask;
		
		// A sample request passes getSampleTitleChecksum and a full request getBookChecksum; both
		// fetch the same getBookDownloadUrl.
		if(pendingReq.isSampleClicked){
			Log.v("Check", "check_checksum ->"+pendingReq.isSampleClicked);
			Log.v("Check", "check_checksum ->"+pendingReq.titleObject.getBookChecksum());
			Log.v("Check", "Check -- 2 ");
			 filedownloadtask = new DownloadFileAsync(getApplicationContext(), "bookzip",pendingReq.titleObject.getSampleTitleChecksum(), downloadListener,pendingReq.isSampleClicked);
		}else{
			Log.v("Check", "Check -- 3 ");
			 filedownloadtask = new DownloadFileAsync(getApplicationContext(), "bookzip",pendingReq.titleObject.getBookChecksum(), downloadListener,pendingReq.isSampleClicked);
			Log.v("Check", "check_checksum_normal ->"+pendingReq.isSampleClicked);
			Log.v("Check", "check_checksum_normal ->"+pendingReq.titleObject.getBookChecksum());
		}
    	// Registering before execution means a cancel or status query made right away finds the
    	// task, and a repeat intent for this title is ignored.
    	mapDownloadingBooks.put(pendingReq.titleObject.getTitleID(), filedownloadtask);
		
		// From Honeycomb on, plain execute runs AsyncTasks one after another, so the pool executor
		// keeps this transfer from waiting behind other tasks such as SaveTitleAsynch.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			filedownloadtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingReq.titleObject.getBookDownloadUrl());
		}else{
			filedownloadtask.execute(pendingReq.titleObject.getBookDownloadUrl());	
		}

		if(pendingReq.titleObject.getDownloadStatus()==5){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					downloadListener.updateBooksInOtherViews(5);
				}
			});
		}else{

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					downloadListener.updateBooksInOtherViews(1);
				}
			});
		}


	}


    /**
     * Repairs Books rows left mid-way by an earlier process: status 1 or 3 with no task in the
     * running map becomes 0, and status 5 becomes 4 whether running or not. Keys containing
     * "_checksum" are skipped; other values must parse as integers or parseInt throws
     * NumberFormatException.
     */
    public static void cancelInterruptedDownloads(PapyrusBaseLibraryActivity baseLibrary) {
    	HashMap<String, String> mapDownloads = CustomBookShelfUtils.getDownloadedBooksStatus(baseLibrary);
    	for (Map.Entry<String, String> elem : mapDownloads.entrySet()) {
    		String bookID = elem.getKey();
			if (!bookID.contains("_checksum")) {
				int downloadStatus = Integer.parseInt(elem.getValue());
				if (downloadStatus==1 || downloadStatus==3) {
					// reset downloads that are not running in this service
					if (!mapDownloadingBooks.containsKey(bookID)) {
						Utils.Logd("executing query", "executing query cancelInterruptedDownloads");
			            baseLibrary.executeDBManagement("UPDATE Books SET DownloadStatus=0 WHERE bookId = "+sqlLiteral(bookID));
					}
				} else if(downloadStatus==5){
					Utils.Logd("executing query", "executing query cancelInterruptedDownloads");
		            baseLibrary.executeDBManagement("UPDATE Books SET DownloadStatus=4 WHERE bookId = "+sqlLiteral(bookID));
				}
			}
		}
    }

    /**
     * Only sets the cancel flag on a running task's listener; a queued request stays in
     * pendingDownloads, and an unknown ID does nothing.
     */
    public static void setCancelDownload(String titleID) {
         Log.v("Check", "Check -- 4 ");
	     DownloadFileAsync downloadAsynch = mapDownloadingBooks.get(titleID);
	     if (downloadAsynch != null) {
	         ((DownloadFileListener)downloadAsynch.getFileDownloadListener()).setIsDownloadCancelled(true);
	     }
    }
    
    /**
     * Reaches only running listeners; a queued request gets a listener starting at true when it is
     * dequeued.
     */
    public static void setIsActivityActive(boolean isActivie) {  	 
    	for (Map.Entry<String, DownloadFileAsync> elem : mapDownloadingBooks.entrySet()) {
    		DownloadFileAsync downloadAsynch = elem.getValue();
    	    ((DownloadFileListener)downloadAsynch.getFileDownloadListener()).setIsActivityActive(isActivie);
    	}
   }

    /**
     * Flags each running download for cancellation except bundled books, which
     * BookView.isBundledBook checks using the static context.
     */
    public static void cancelAllDownloads() {
    	for (Map.Entry<String, DownloadFileAsync> elem : mapDownloadingBooks.entrySet()) {
   		 	DownloadFileAsync downloadAsynch = elem.getValue();
   			if(!BookView.isBundledBook(((DownloadFileListener)downloadAsynch.getFileDownloadListener()).getCurrentFileObject(),mContext))
   				 ((DownloadFileListener)downloadAsynch.getFileDownloadListener()).setIsDownloadCancelled(true);
   		}
    }

    /**
     * Removing through the iterator avoids ConcurrentModificationException; bundled requests stay
     * queued. The parameter hides the static mContext.
     */
    public static void clearDownloadQueue(Context mContext) {
		Iterator<PendingRequests> iterator = pendingDownloads.iterator();
		while (iterator.hasNext()) {
			PendingRequests pendingRequest = iterator.next();
			if(!BookView.isBundledBook(pendingRequest.titleObject,mContext))
				iterator.remove();
		}
	}




    /**
     * Scans the queue only, so a running title returns false.
     */
    public static boolean isPending(String titleID){
    	for (PendingRequests pendingRequest : pendingDownloads) {
			if (pendingRequest.titleObject.getTitleID().equals(titleID)) {
				return true;
			}
		}
    	return false;

    }

    public static boolean isAnyPendingDownloads() {
    	return (pendingDownloads.size() > 0);
    }

    /**
     * Returns the live static map, not a copy, so callers see and can change the running set.
     */
    public static HashMap<String, DownloadFileAsync> getDownloadingFiles() {
		return mapDownloadingBooks;
	}

    /**
     * Also the live list, not a copy.
     */
    public static ArrayList<String> getRemovedBooks() {
		return removeBooks;
	}
    public static void setRemovedBooks(String titlId) {
    	if(!removeBooks.contains(titlId))
    		removeBooks.add(titlId);
	}

    public static void removeFromRemovedBooks(String titlId) {
    	if(removeBooks.contains(titlId))
    		removeBooks.remove(titlId);
	}
    
    /**
     * Reads the status from the running task's TitleObject; any title not running, including a
     * queued one, gives 0.
     */
    public static int getDownloadStatus(String titleID) {
         DownloadFileAsync downloadAsynch = mapDownloadingBooks.get(titleID);
         if (downloadAsynch != null) {
             return ((DownloadFileListener)downloadAsynch.getFileDownloadListener()).getDownloadStatus();
         } else {
        	 return 0;
         }
    }
 /**
  * Copies a zip from the app assets to PAPYRUS_BASE_DIRECTORY/<titleID>/<titleID>, making the
  * title folder if missing, and points the title's zip path at the copy for unzipfile; for title
  * T7 that is <base>/T7/T7. The MD5 is computed only to be printed. Errors are printed and not
  * rethrown, so the caller goes on to unzip even after a failed copy.
  */
 public static void copyBookZip(Context mContext,TitleObject  fileobject,String zipUrl){
  	 String filePath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + fileobject.getTitleID();

     String bookappdir;
     File dir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, fileobject.getTitleID());
     if (dir.exists()) {
     	bookappdir = dir.getAbsolutePath();
     } else {
     	dir.mkdir();
     	bookappdir = dir.getAbsolutePath();
     }

      File f = new File(bookappdir, fileobject.getTitleID());
     filePath = f.getAbsolutePath();
  	   OutputStream output = null;
  	   InputStream input = null;
  	   try{

             output = new FileOutputStream(f);
             MessageDigest md = MessageDigest.getInstance("MD5");
             byte data[] = new byte[8192];
             long total = 0;
               int count;
             // Status 1 and the zip path are set before reading, so they remain set even when the
             // asset cannot be opened.
             fileobject.setDownloadStatus(1);
             fileobject.setZipFilePath(filePath);
               InputStream is=mContext.getAssets().open(zipUrl);
             input = new BufferedInputStream(is);

               while ((count = input.read(data)) != -1) {                   
                 total += count;
                 output.write(data, 0, count);
                 md.update(data, 0, count);
             }
             byte[] md5sum = md.digest();
             String md5String = new String(Hex.encodeHex(md5sum));
             
          	System.out.println("MD5      : "+md5String);
             //flushing output
             output.flush();
             //closing streams
             output.close();
             input.close();
         }
         catch (FileNotFoundException e) {
			e.printStackTrace();
			
         } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing again here covers the exception paths; after a normal run the streams are
			// already closed and a second close has no effect.
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


  } 

/**
 * Per-request callback for a DownloadFileAsync. Holds the request, its ResultReceiver, a cancel
 * flag and a screen-active flag, and drives status writes, unzipping and the move to the next
 * queued request.
 */
private class DownloadFileListener implements OnFileDownloadListener {
    private boolean isCancelled = false;
    private boolean isActivityActive = true;
    private TitleObject titleObject;
	private ResultReceiver resultReceiver = null;
	private PendingRequests pendingReq;
	 private boolean isSample=false;

	
    /**
     * Order matters: the pre-download status is stored from the request, then the Books row is
     * inserted or updated with the current status, then that status is mirrored to preferences and
     * the table.
     */
    public DownloadFileListener(PendingRequests pendingReq,boolean isSample) {
    	this.titleObject = pendingReq.titleObject;
    	this.resultReceiver = pendingReq.resultReceiver;
    	this.pendingReq = pendingReq;
    	this.setStatusBeforeDownload(pendingReq.titlePreDownloadStatus);
    	this.isSample=isSample;
    	insertOrUpdate(titleObject,isSample);
    	updateFileData();
    }
  

    public void setIsDownloadCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;

    }

    @Override
    public TitleObject getCurrentFileObject() {
    	return this.titleObject;
    }

    
    public int getDownloadStatus() {
    	return titleObject.getDownloadStatus();
    }

    @Override
    public boolean getIsDownloadCancelled() {

       return this.isCancelled;
    }

    /**
     * Not used by this class; all work is in the overload that also receives isSample.
     */
    @Override
    public void onFileDownload(final String filePath, boolean status, boolean updateUI) {
    }

	@Override
	public void onFileDownload(final String filePath, boolean status, boolean updateUI, boolean isSample) {
		  if (pendingReq.actionType == ACTION_TYPE_INSTALL) {
			  Log.v("Check", " action type "+"ACTION_TYPE_INSTALL -- >");
			  // The asset path is Books/<checksum><inbuilt ID>.zip, using the sample checksum for
			  // a sample request.
			  if(isSample)
	    		   copyBookZip(DownloadService.this.getApplicationContext(), titleObject,"Books"+File.separator+titleObject.getSampleTitleChecksum()+BookView.getInbuiltBookID(titleObject)+ ".zip");
	    	   else
	    		   copyBookZip(DownloadService.this.getApplicationContext(), titleObject,"Books"+File.separator+titleObject.getBookChecksum()+BookView.getInbuiltBookID(titleObject)+ ".zip");
			   // This writes preferences only; unzipfile sets status 3 on the object and notifies
			   // receiver and views.
			   setFileDownloadStatus(titleObject.getTitleID(), 3);
               unzipfile(titleObject,unzipListener);   
               Log.v("Test", "Test_ACTION_TYPE_INSTALL");    
		  } else {
			   if (status) {
				    Log.v("Check", " action type "+"ACTION_FILE_UNZIPPING -- >");
				    setFileDownloadStatus(titleObject.getTitleID(), 3);                    
				    unzipfile(titleObject,unzipListener);
				    // The status sent is read after unzipfile returns, together with a success
				    // flag of true.
				    sendActionCompletedResult(titleObject.getDownloadStatus(), true);			
				    CustomBookShelfUtils.trackBookShelfEvent(titleObject,"TitleDownload");
					Log.v("Test", "Test_ACTION_FILE_UNZIPPING");    
 
                } else {
					Log.v("Check", " action type "+"show failure message -- >");
					getIsActivityActive();
	        		mapDownloadingBooks.remove(titleObject.getTitleID());
	        		// Writes back the stored pre-download status; if nothing was stored the
	        		// default (4 for status 5, else 0) is written, so the key exists afterwards.
	        		setStatusBeforeDownload(getStatusBeforeDownload());
					rollBackDownloadFailure();
	        		sendActionCompletedResult(titleObject.getDownloadStatus(), false);
	        		// The next queued request starts before this title's views are updated below.
	        		if (pendingDownloads.size() > 0) {
			        	startDownload(pendingDownloads.remove());
			    	} else {
			        	pendingDownloads.clear();
			        }
	        		runOnUiThread(new Runnable() {

	    				@Override
	    				public void run() {
	    					updateBooksInOtherViews(titleObject.getDownloadStatus());
	    				}
	    			});
	        		// Checked after the next request was taken from the queue, so the service
	        		// stops only when nothing is waiting or running.
	        		if (pendingDownloads.size() <= 0 && mapDownloadingBooks.isEmpty()) {
	        			    DownloadService.this.stopSelf();
	        		}

	            }
            }
	}

    /**
     * Puts the title back to its pre-download status in object, preferences, table and receiver,
     * then removes the partial unzip folder.
     */
    private void rollBackDownloadFailure() {
    	titleObject.setDownloadStatus(getStatusBeforeDownload());
    	updateFileData();
	    sendUpdateUIResult(titleObject.getDownloadStatus());
		Log.v("TRELL", "Roll Back Directory--> ");
		rollBackTitleIdDirectory();		
	}

	@SuppressLint("NewApi")
	public void rollBackTitleIdDirectory() {
		String checksum;
		if(isSample)
			checksum=titleObject.getSampleTitleChecksum();
		else
			checksum=titleObject.getBookChecksum();
		String bookappdir = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator+titleObject.getTitleID()+File.separator+checksum;
	    File dir = new File(bookappdir);
	    if(dir.exists())
	    {
	    	deleteDirectory(dir);
	    	File[] list=Utils.getDirectoryList(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator+titleObject.getTitleID());
	    	if(list.length>0){
	    		Log.v("CACHE", "file name --> "+list[0]);
	    		checksum=list[0].getName();
	    	}else{
	    		Log.v("CACHE", "file name --> "+"length is zero ");
	    	}
    		Log.v("CACHE", "rollback from dir --> "+ checksum);
	    	if(isSample)
	    	titleObject.setSampleTitleChecksum(checksum);
	    	else
	    	titleObject.setBookChecksum(checksum);
	    	insertOrUpdate(titleObject,isSample); 
	    }
	    
	}

	/**
	 * Depth-first delete; results for children are ignored and only the final delete of path is
	 * returned, which is false if a child remained or path did not exist.
	 */
	public boolean deleteDirectory(File path) {
	        if( path.exists() ) {
	          File[] files = path.listFiles();
	          for(int i=0; i<files.length; i++) {
	             if(files[i].isDirectory()) {
	               deleteDirectory(files[i]);
	             }
	             else {
	               files[i].delete();
	             }
	          }
	        }
	        return( path.delete() );
	 }

    /**
     * The key is PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS + "." + title ID; commit writes
     * synchronously before returning.
     */
    public void setFileDownloadStatus(String itemid, int status) {
        SharedPreferences.Editor editor = papyrusPrefs.edit();
        editor.putInt(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS+"."+itemid,status);
        editor.commit();
    }


    @Override
    public void setIsActivityActive(boolean status) {
        isActivityActive = status;
    }


    @Override
    public boolean getIsActivityActive() {
        return isActivityActive;
    }

    
    @Override
    public void updateFileData() {
    	Utils.Logd("Downloadcheck", "Downloadcheck+getCurrentFileObject().getTitleID()"+getCurrentFileObject().getTitleID()+":"+
    	getCurrentFileObject().getDownloadStatus());
    	this.setFileDownloadStatus(getCurrentFileObject().getTitleID(),getCurrentFileObject().getDownloadStatus());    
    	dbProcessor.executeDBManagement("UPDATE Books SET DownloadStatus="+getCurrentFileObject().getDownloadStatus()+" WHERE bookId = "+sqlLiteral(getCurrentFileObject().getTitleID()));
    }

    /**
     * Removes the title from the running map first, so from here getDownloadStatus reports 0 for
     * it while unzipping. Then progress is reset, status 3 is announced, and the zip is extracted
     * into <base>/<titleID>/<checksum>/ with the sample or book checksum. After unZip returns, the
     * folder named by AppClickListener.dirpath is deleted.
     */
    public void unzipfile(TitleObject fileobject,UnZipListener unZipListener) {
    
   	    // Uses the titleObject field rather than the parameter; every call here passes that same
   	    // object.
   	    mapDownloadingBooks.remove(titleObject.getTitleID());
 		fileobject.setProgress(0);
        fileobject.setDownloadStatus(3);
        sendUpdateUIResult(3);
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateBooksInOtherViews(3);
			}
		});
		    	
     	String zipFile = fileobject.getZipFilePath();
     	CustomLog.writeCustomLog("unzipfile, zipFile --> " + zipFile);
        String unZipLocation;
         
        if (!isSample) {
        	unZipLocation = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + fileobject.getTitleID() + File.separator + fileobject.getBookChecksum() + File.separator;          
        } else {
        	unZipLocation = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + fileobject.getTitleID() + File.separator +fileobject.getSampleTitleChecksum() + File.separator;
        }
        CustomLog.writeCustomLog("unzipfile, unZipLocation --> " + unZipLocation);
      	fileobject.setDownloadStatus(3);
      	
      	Utils.Logd("zipFile :"+zipFile+":", "log");
    	Utils.Logd("File.separator :"+File.separator+":", "log");
    	Utils.Logd("unzipLocation :"+unZipLocation+":", "log");
    	UnZip unzip = new UnZip(fileobject,unZipLocation,DownloadService.this.getApplicationContext(),true);
        unzip.setUnzipListener(unZipListener);
        unzip.unZip(isSample);
        Log.v("CACHE", "Unziped Successfully--> ");
        deleteTitleIdDirectory();
  }

    	
	/**
	 * Deletes the folder named by the static AppClickListener.dirpath, not one derived from this
	 * title.
	 */
	public void deleteTitleIdDirectory() {
		Log.v("CACHE", "deleteTitleIdDirectory, bookappdir --> "+ AppClickListener.dirpath);
	    File dir = new File(AppClickListener.dirpath);
	    if(dir.exists())
	    {
	    	deleteDirectory(dir);
	 }
	    
	}


    /**
     * Sends RESULT_UPDATE_UI with the status so the caller can refresh before the action ends.
     */
    private void sendUpdateUIResult(int status) {
    	Bundle resultData = new Bundle();
		resultData.putInt(EXTRA_DOWNLOAD_STATUS, status);
		resultReceiver.send(RESULT_UPDATE_UI, resultData);
    }

    /**
     * Signals the end of the action to the caller with RESULT_DOWNLOAD_COMPLETE.
     */
    private void sendActionCompletedResult(int status, boolean isSuccess) {
    	Bundle resultData = new Bundle();
    	resultData.putInt(EXTRA_DOWNLOAD_STATUS, status);
    	resultData.putBoolean(EXTRA_DOWNLOAD_STATUS, isSuccess);
		resultReceiver.send(RESULT_DOWNLOAD_COMPLETE, resultData);
    }

    /**
     * Stored under papyrus.preferences.file.predownloadstatus_<titleID>.
     */
    public void setStatusBeforeDownload(int status) {
         SharedPreferences.Editor editor = papyrusPrefs.edit();
    	 editor.putInt("papyrus.preferences.file.predownloadstatus_"+titleObject.getTitleID(),status);
    	 editor.commit();
    }
    /**
     * The default is chosen from the current status: 4 when it is 5, otherwise 0, matching
     * onStartCommand.
     */
    public int getStatusBeforeDownload() {
    	if(titleObject.getDownloadStatus()==5)
    		return papyrusPrefs.getInt("papyrus.preferences.file.predownloadstatus_"+titleObject.getTitleID(),4);
    	else
    		return papyrusPrefs.getInt("papyrus.preferences.file.predownloadstatus_"+titleObject.getTitleID(),0);
    }

  /**
   * Must run on the main thread; each caller here posts it. Sets the status on every store view
   * for the title and on its library view, refreshing a view only when its screen is active, so
   * the objects hold the new status even when not redrawn.
   */
  public void updateBooksInOtherViews(int status) {
		
		if(StoreListView.mapBookViews!=null){
			List<BookView> storeBookView=StoreListView.mapBookViews.get(titleObject.getTitleID());
			if(storeBookView!=null){
				for (int i = 0; i < storeBookView.size(); i++) {
					storeBookView.get(i).getTitleObject().setDownloadStatus(status);	
					if (StoreListView.isActive)
						storeBookView.get(i).updateUI(status,false,true);
				}
			}
		}
	
		if(LibraryAdapter.mapBookViews!=null){
			BookView libraryBookView = LibraryAdapter.mapBookViews.get(titleObject.getTitleID());
			if(libraryBookView!=null){
				libraryBookView.getTitleObject().setDownloadStatus(status);
				if (LibraryAdapter.isActive)
					libraryBookView.updateUI(status,false,true);
			}
		}

		BookDetailActivity.updateBookInDetail(status, titleObject.getTitleID());
		
	}

	/**
	 * Copies the current MBConst token values onto this book's row.
	 */
	private void updateAccessToken(String bookID) {
		dbProcessor.executeDBManagement("update books set accessToken=" + sqlLiteral(MBConst.ACCESS_TOKEN) + ","
    			+ " isStatsAccessToken="
    			+ sqlLiteral(MBConst.IS_STATS_ACCESS_TOKEN.toString()) + " where bookid=" + sqlLiteral(bookID));
	}

	/**
	 * A sample with a sample checksum gets ZipStatus 1 and that checksum; anything else gets 0 and
	 * the full-book checksum, stored in DownloadedChecksum. BookVersion is put three times and the
	 * last, getBookVersion, is kept.
	 */
	private void insertOrUpdate(TitleObject titleObject, boolean isSample) {
		int zipStatus;
		String sampleChecksum;
		if (isSample && titleObject.getSampleTitleChecksum() != null) {
			zipStatus = 1;
			sampleChecksum = titleObject.getSampleTitleChecksum();
		} else {
			zipStatus = 0;
			sampleChecksum = titleObject.getBookChecksum();
		}
		ContentValues values = new ContentValues();
		values.put("BookID", titleObject.getTitleID());
		values.put("BookName", Encoder.utf8Encode(titleObject.getTitleName()));
		values.put("imgurl", titleObject.getTitleImage());
		values.put("zipurl", titleObject.getBookDownloadUrl());
		Log.v("MEMORY", "Zip Download URL --> " + titleObject.getBookDownloadUrl());
		values.put("BookVersion", "1.0");
		values.put("ZipStatus", zipStatus);
		values.put("BookVersion", "1.0");
		values.put("DownloadedChecksum", sampleChecksum);
		values.put("BookImageCheckSum", titleObject.getImageChecksum());
		values.put("DownloadStatus", titleObject.getDownloadStatus());
		values.put("BookVersion", titleObject.getBookVersion());
		values.put("DownloadedDateTime", titleObject.getBookDownloadedDate());
		values.put("Size", titleObject.getBookSize());
		// the row already exists when the insert fails
		if (dbProcessor.insert("Books", null, values) < 0) {
			String query = "Update Books SET BookName= " + sqlLiteral(Encoder.utf8Encode(titleObject.getTitleName()))
					+ ", BookImageCheckSum = " + sqlLiteral(titleObject.getImageChecksum()) + ", imgurl = "
					+ sqlLiteral(titleObject.getTitleImage()) + ", zipurl = " + sqlLiteral(titleObject.getBookDownloadUrl())
					+ ", BookVersion = " + sqlLiteral(titleObject.getBookVersion()) + ", DownloadStatus = '"
					+ titleObject.getDownloadStatus() + "', DownloadedChecksum = " + sqlLiteral(sampleChecksum)
					+ ", ZipStatus = '" + zipStatus + "', DownloadedDateTime = "
					+ sqlLiteral(titleObject.getBookDownloadedDate()) + ", Size = " + sqlLiteral(titleObject.getBookSize())
					+ " WHERE BookID = " + sqlLiteral(titleObject.getTitleID());
			Utils.Logd(TAG, "download service update query:" + query);
			dbProcessor.executeDBManagement(query);
		}
	}


	/**
	 * Shared by every unzip this listener starts; completes the title and moves the queue on.
	 */
	private UnZipListener unzipListener=new UnZipListener() {

		@SuppressLint("NewApi")
		@Override
		public void onUnZipComplete(TitleObject fileobject,boolean isSample) {
        // The next queued request starts before this title reaches status 2.
        if (pendingDownloads.size() > 0) {
        	startDownload(pendingDownloads.remove());
    	} else {
        	pendingDownloads.clear();
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){	
        // Reports the title through SocialLayer on the thread pool; its completion decides whether
        // the service stops.
        new SaveTitleAsynch(isSample).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, titleObject);
        }else{
        	new SaveTitleAsynch(isSample).execute(titleObject);	
        }
        
              // Builds the XML document from the new book's app.xml, in the sample or full-book
              // folder.
              if(isSample)
                  PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+titleObject.getTitleID()+"/"+titleObject.getSampleTitleChecksum()+"/app.xml");
                else
                  PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+titleObject.getTitleID()+"/"+titleObject.getBookChecksum()+"/app.xml");
        try {
        	String mainComponent = PapyrusBaseLibraryActivity.getStartingComponent(mContext);
        	EncryptDecryptUtils edutil = new EncryptDecryptUtils(mContext);
        	// With encryption on, component FF05 copies HTML files through CipherOperation.COPY
        	// and MG03 processes the Media folder; with encryption off only the MG03 Media step
        	// runs. Other components do neither.
        	if(BookShelfTheme.ENABLE_ENCRYPTION){
            if(mainComponent != null && !mainComponent.equals("") && mainComponent.equalsIgnoreCase("FF05")){
				edutil.getHtmlFiles(new File(titleObject.getUnzipLocation()), EncryptDecryptUtils.CipherOperation.COPY, titleObject.getTitleID());
            }else if(mainComponent != null && !mainComponent.equals("") && mainComponent.equalsIgnoreCase("MG03")){
            	edutil.getImageFiles(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+titleObject.getTitleID()+"/"+(isSample ? titleObject.getSampleTitleChecksum() : titleObject.getBookChecksum())+"/Media/"), titleObject.getTitleID());
            }
        	}else{
        		 if(mainComponent != null && !mainComponent.equals("") && mainComponent.equalsIgnoreCase("MG03")){
        	        	edutil.getImageFiles(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+titleObject.getTitleID()+"/"+(isSample ? titleObject.getSampleTitleChecksum() : titleObject.getBookChecksum())+"/Media/"), titleObject.getTitleID());
        	        }
        	}          
        } catch (XPathExpressionException e) {
			e.printStackTrace();
		}
               // Runs after the new book's app.xml, for the book recorded in CURRENT_BOOK_ID and
               // CURRENT_OPEN_BOOK_CHECKSUM.
               PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY+"/"+PapyrusConst.CURRENT_BOOK_ID+"/"+PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM+"/app.xml");          
               // Status 2 is the final state: written to preferences, the object, the table, the
               // receiver and the views in turn.
               setFileDownloadStatus(titleObject.getTitleID(), 2);
               CustomLog.writeCustomLog("onUnZipComplete, getUnzipLocation --> " + titleObject.getUnzipLocation());
               titleObject.setUnzipLocation(titleObject.getUnzipLocation());
               titleObject.setDownloadStatus(2);
               updateFileData();
               sendUpdateUIResult(2);
               // Rewrites the whole Books row with status 2 and the unzipped checksum.
               insertOrUpdate(titleObject,isSample);
               updateAccessToken(titleObject.getTitleID());
               runOnUiThread(new Runnable() {

   				@Override
   				public void run() {
   					updateBooksInOtherViews(2);
   				}
   			});
               
               CustomLog.writeCustomLog("onUnZipComplete, *** UnZip completed ***");
               CustomLog.writeCustomLog("*****Listing files after unzip ******");
               CustomLog.startListingFiles();
		}

		@Override
		public void onZipFileNotFound() {
			
		}
  };

  /**
   * Reports the saved title through SocialLayer off the main thread. The service stops only if the
   * queue is still empty and no download is running when that call finishes.
   */
  private class SaveTitleAsynch extends AsyncTask<TitleObject, Void, Void> {
    private boolean isSample;
	public SaveTitleAsynch(boolean isSample){
    	this.isSample = isSample;
    }

	@Override
	protected Void doInBackground(TitleObject... params) {
		TitleObject titleObj = params[0];
		// Sends the pre-download status read from preferences when the background work runs; the
		// returned stream is closed without being read.
		InputStream in = SocialLayer.saveTitle(titleObj.getTitleID(), MBConst.ACCESS_TOKEN, getStatusBeforeDownload(),titleObj.getTitleName(),isSample);		
        if (in != null) {
            try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (pendingDownloads.size() <= 0 && mapDownloadingBooks.isEmpty()) {
			 DownloadService.this.stopSelf();
		}
	}
	  }
}	


/**
 * Carries one start intent's data from onStartCommand through the queue to startDownload and
 * DownloadFileListener.
 */
private class PendingRequests {

	public TitleObject titleObject;
	public int titlePreDownloadStatus;
	public ResultReceiver resultReceiver;
	public int actionType;
	public boolean isSampleClicked;

	public PendingRequests(TitleObject titleObject, int titlePreDownloadStatus,
			ResultReceiver resultReceiver, int actionType,boolean isSampleClicked) {
		this.titleObject = titleObject;
		this.titlePreDownloadStatus = titlePreDownloadStatus;
		this.resultReceiver = resultReceiver;
		this.actionType = actionType;
		this.isSampleClicked = isSampleClicked;
	}
}


}
