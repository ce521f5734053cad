/*
 * Serves as a base Android activity that sets up shared app state and routes navigation between
 * book components described in an XML app document. On create it opens and then closes its SQLite
 * helper; the query helpers reopen the database on demand, and executeDBManagement closes it
 * afterwards while executeQuery, insert, update and replace leave it open. Navigation resolves a
 * component by XPath and caches the parsed node per XML file and XPath. It maps the node's
 * templateId to a class under the components package and starts that class by intent or calls
 * methods on it reflectively. Much state is static and shared through PapyrusConst, including the
 * current book, XML parser and screen metrics, plus a stack of opened books kept as a JSON array
 * in preferences that startHomeComponent pushes and onBackPressed pops.
 */
package net.dravafen.papertrell.baselibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.customviews.ImageCropView;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GPSTracker;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PapyrusBaseLibraryActivity Class Activity Base Library class
 * 
 */
public  class PapyrusBaseLibraryActivity extends Activity {

    /**
     * Name of the private SharedPreferences file that onCreate loads into papyrusPrefs.
     */
    public static String PAPYRUS_PREFERENCES = "papyrus.preferences";
    public static String PAPYRUS_PREFERENCES_FILE_DOWNLOADING = "papyrus.preferences.file.downloading";
    public static String PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD = "papyrus.preferences.file.canceldownload";
    public static String PAPYRUS_PREFERENCES_FILE_DOWNLOADACTIVITY_ACTIVE = "papyrus.preferences.file.downloadactivity";
    public static String PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS = "papyrus.preferences.file.downloadstatus";
    
    
    protected Context mContext;





    private HashMap<String, String> mapProperties = new HashMap<String, String>();

    /**
     * Database handle shared by the SQL helpers below; between calls it may be null or closed, so
     * every helper that runs SQL goes through openDbIfClosed first.
     */
    public SQLiteDatabase myDb = null;
    public DatabaseHelper myDbHelper ;
    /**
     * Static and created only by the first onCreate that finds it null, so later activities
     * extending this class share the same tracker.
     */
    public static GPSTracker gpsTracker = null;

	public static String selectedBookLocation=null;
	/**
	 * onActivityResult compares requestCode against these two codes to choose the camera-thumbnail
	 * path or the picked-file path.
	 */
	public static int REQUEST_CAMERA = 10;
	public static int SELECT_FILE = 20;
	/**
	 * Written and returned by startActivityWithClassName; because it is static, each call resets
	 * it to false before trying.
	 */
	private static boolean isActivityStarted = false;
    /** The papyrus prefs. */
    public SharedPreferences papyrusPrefs;

    /**
     * Creates a new DatabaseHelper at version 12, and opens and closes the database once through
     * initializeDataBase and getWritableDatabase. Later queries reopen it through openDbIfClosed.
     * Failures here are only printed, so myDb may remain null, which openDbIfClosed handles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        mContext = this;
			if (myDb != null)
			{
			if(myDb.isOpen()){
				myDb.close();
				myDb=null;
			}
		}
		if(myDbHelper !=null){
			myDbHelper.close();
			myDbHelper=null;
		}
        super.onCreate(savedInstanceState);
		if (gpsTracker == null)
		{ 
			gpsTracker = new GPSTracker(mContext);
		}
        papyrusPrefs = getSharedPreferences(PAPYRUS_PREFERENCES,Context.MODE_PRIVATE);
		myDbHelper=new DatabaseHelper(this,12);
		try {

			myDbHelper.initializeDataBase();
			// Opening once here lets the helper run any create or upgrade step up front; closing
			// right after means no connection stays open until a query needs one.
			myDb=myDbHelper.getWritableDatabase();
			closeDB();
        }catch (Exception ex)
        {
         	ex.printStackTrace();
        }

        
    }


    /**
     * Acts only on RESULT_OK. For REQUEST_CAMERA the bitmap comes straight from the intent's data
     * extra. For SELECT_FILE the picked Uri is resolved to a file path through the media DATA
     * column and then decoded at reduced size. Either way the bitmap ends up in an ImageCropView.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				showCropView(thumbnail);
			} else if (requestCode == SELECT_FILE) {
				Uri selectedImageUri = data.getData();

				String[] projection = { MediaStore.Images.Media.DATA };
				CursorLoader cursorLoader = new CursorLoader(this,
						selectedImageUri, projection, null, null, null);
				// loadInBackground runs the query on the calling thread here; a null cursor or an
				// empty result ends the method without showing anything.
				Cursor cursor = cursorLoader.loadInBackground();
				if (cursor == null) {
					return;
				}
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (!cursor.moveToFirst()) {
					cursor.close();
					return;
				}

				String selectedImagePath = cursor.getString(column_index);

				 cursor.close();
				
				// A null path in the DATA column is skipped, so nothing is shown.
				if (selectedImagePath != null) {
					decodeSelectedImage(selectedImagePath);
				}
			}
		}
	}



	/**
	 * Reads only the image bounds first, then doubles the sample size while both halved sides stay
	 * at least 200, so neither side drops below 200 px unless the source is already smaller.
	 * Example: 1600x1200 goes to 800x600, then 400x300, then stops because 300/2 = 150 < 200,
	 * giving inSampleSize 4.
	 */
	private void decodeSelectedImage(String selectedImagePath) {
		

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bm = null;

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedImagePath, options);

		final int REQUIRED_SIZE = 200;

		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// decode with inSampleSize
		options.inSampleSize = scale;
		// Must be reset to false, or the second decodeFile would again fill in only the bounds and
		// return no bitmap.
		options.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeFile(selectedImagePath, options);
		showCropView(bm);
	}



	private void showCropView(Bitmap bitMap) {
		
		/**
		 * Send bitmap to crop an image
		 */
		ImageCropView imgCrop = new ImageCropView(mContext, bitMap);

		imgCrop.showCropView();

	}



    /**
     * Asks FileUtils.createDirectory for the Books, BookShelf and cacheImageDir folders and the
     * app base path, storing each in PapyrusConst. PAPYRUS_BASE_DIRECTORY must be set this way
     * before deleteBaseDirectory or the two-argument deleteTitleDirectory build paths from it.
     */
    public static void createBaseDirectory(Context mContext) {

    	Log.v("Subscription_check", "Subscription_check_createBaseDirectory");
    	PapyrusConst.PAPYRUS_BASE_DIRECTORY = FileUtils.createDirectory(mContext,
                null, "Books");
    	PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = FileUtils.createDirectory(mContext,
                null, "BookShelf");

        PapyrusConst.CACHE_IMAGE_DIR = FileUtils.createDirectory(mContext, null,
                "cacheImageDir");
        PapyrusConst.APP_BASE_PATH = FileUtils.createDirectory(
                mContext, null, "");
       
		 
		MyShelfUtils myshelfutils = new MyShelfUtils();
		myshelfutils.checkBookShelfPath();
    }

    /**
     * Only the first exclusion argument is passed on; the Books directory is given to
     * FileUtils.deleteDir as both the start and the root.
     */
    public static void deleteBaseDirectory(String excludeBooksFolders,String excludeBookShelfFolder, String excludeCacheFolder) {

		FileUtils.deleteDir(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY), new File(
                PapyrusConst.PAPYRUS_BASE_DIRECTORY), excludeBooksFolders);

    }

    /**
     * An empty checksum targets the whole Books/bookId folder instead of one checksum subfolder; a
     * null checksum throws NullPointerException at the equalsIgnoreCase call.
     */
    public static void deleteTitleDirectory(String bookId, String titleChecksum) {
       
        if(!titleChecksum.equalsIgnoreCase(""))
        {
        	FileUtils.deleteTitleDir(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY
	                + "/" + bookId  + "/" + titleChecksum), new File(
	                PapyrusConst.PAPYRUS_BASE_DIRECTORY));
        }
        else
        {
        	FileUtils.deleteTitleDir(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY
	                + "/" + bookId), new File(
	                PapyrusConst.PAPYRUS_BASE_DIRECTORY));
        }
    }
    
    /**
     * Works under the app's internal files directory rather than PAPYRUS_BASE_DIRECTORY, and does
     * nothing when files/bookId/titleChecksum does not exist; the book folder is passed as the
     * second argument.
     */
    public static void deleteTitleDirectory(String bookId, String titleChecksum,Context context) {
        String baseFolder = context.getFilesDir().getAbsolutePath();
        File internalPath = new File(baseFolder+File.separator+bookId+File.separator+titleChecksum);
        if(internalPath.exists())
        {
        	FileUtils.deleteTitleDir(internalPath, new File(
	                baseFolder+File.separator+bookId+File.separator));
        }
    }

    

    public void setCurrentBuildVersion() {
    	PapyrusConst.DEVICE_API_LEVEL = Build.VERSION.SDK_INT;

    }


    /**
     * Stores the login activity name in the appConfig preferences, where getLoginClassName reads
     * it back and returns an empty string if it was never set.
     */
    public void setConfigProperties(Context mContext,String loginActivityName){
    	 SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                 "appConfig", 0);
         SharedPreferences.Editor editor = mSharedPreferences.edit();
         editor.putString("loginActivityName", loginActivityName);
         editor.commit();
    }
    
    /**
     * setScreenDimensions compares this store string against "nook" to set IS_NOOK.
     */
    public static String getAppStoreName(Context mContext){
    	return mContext.getResources().getString(
                    R.string.curr_app_store_type);
    }
    
    public static String getLoginClassName(Context mContext){
    	 SharedPreferences mSharedPreferences = mContext.getSharedPreferences(
                 "appConfig", 0);
    	return mSharedPreferences.getString("loginActivityName", "");
    }
    /**
     * Sets the BitmapUtils thresholds to 75% and 90% of the VM heap limit. For example, a 256 MB
     * limit gives about 192 MB and 230.4 MB. Then it logs heap and process memory figures.
     */
    public void initMemory() {
        BitmapUtils.MAX_MEMORY = Runtime.getRuntime().maxMemory();
         BitmapUtils.THRESHOLD_MEMORY = (long) (BitmapUtils.MAX_MEMORY * 0.75f); //default memory limit
        BitmapUtils.CRITICAL_MEMORY = (long) (BitmapUtils.MAX_MEMORY * 0.9f); //default memory limit

        Utils.Logd("::::max memory :: " + BitmapUtils.MAX_MEMORY, "logmemory");
        Utils.Logd("::::getNativeHeapSize :: " + Debug.getNativeHeapSize(), "logmemory");
        Utils.Logd("::::getNativeHeapFreeSize :: " + Debug.getNativeHeapFreeSize(), "logmemory");
        Utils.Logd("::::threshold memory :: " + BitmapUtils.THRESHOLD_MEMORY, "logmemory");

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        String memMessage = String.format("Memory: Pss=%.2f KB, Private=%.2f KB, Shared=%.2f KB",
                memoryInfo.getTotalPss() / 1024.0, memoryInfo.getTotalPrivateDirty() / 1024.0,
                memoryInfo.getTotalSharedDirty() / 1024.0);
        Utils.Logd("::::logmemmsg::::: " + memMessage, "logmemmsg");

    }

    public void showMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }  
    
   
	/**
	 * Closes the helper, then closes myDb in the finally block whether or not the helper close
	 * threw.
	 */
	public void closeDBHelper()
	{
		try
		{
			myDbHelper.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			myDb.close();
		}
	}

	/**
	 * Closes myDb only when it is present and open, and keeps the field set so openDbIfClosed can
	 * see the closed state and reopen it.
	 */
	public void closeDB()
	{
		if(myDb!=null){
			if(myDb.isOpen()){
				try{
				myDb.close();
				}
				catch(Exception e){
					
					e.printStackTrace();
				}
				}
			}
		
	}

	/**
	 * Runs one statement with execSQL and returns false if it threw. The finally block closes the
	 * database either way, so the next helper call reopens it.
	 */
	public boolean executeDBManagement(String sql)
	{
	
		openDbIfClosed();

		Utils.Logd("executing query","executing query:" + sql);
		if (myDb == null)
		{
			myDb=myDbHelper.getWritableDatabase();
		}
		try 
		{
		myDb.execSQL(sql);
	
		}

		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{

			closeDB();
		}
		return true;
	}
	/**
	 * Ensures myDb is an open writable database, fetching a new one from the helper when the field
	 * is null or the old handle was closed.
	 */
	public void openDbIfClosed()
	{
		if (myDb == null)
		{
			myDb=myDbHelper.getWritableDatabase();
		}
		if (!myDb.isOpen())
		{
			myDb=myDbHelper.getWritableDatabase();
		}
	}
	/**
	 * Returns the raw cursor, or null if the query threw. The caller owns the cursor and must
	 * close it, and the database is left open. releaseMemory runs in both cases to ask SQLite to
	 * free spare memory.
	 */
	public Cursor executeQuery(String sql)
	{
		Cursor csr = null;
		openDbIfClosed();
		try
		{
		csr = myDb.rawQuery(sql, null);
		}

		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		finally
		{
			SQLiteDatabase.releaseMemory();
		}
		return csr;

	}

	/**
	 * Inserts or replaces a row and returns the row id from SQLiteDatabase.replace, which is -1 on
	 * error. The database stays open afterwards.
	 */
	public long replace(String tablename, String nullColumnHack, ContentValues values)
	{

		long id = 0;

		openDbIfClosed();

		id =myDb.replace(tablename, nullColumnHack, values);
		
		return id;
	}
	/**
	 * nullColumnHack is ignored and no where-arguments are bound, so whereClause must carry its
	 * values inline. The result is the number of rows changed, not a row id.
	 */
	public long update(String tablename, String nullColumnHack, ContentValues values, String whereClause)
	{

		long id = 0;

		openDbIfClosed();

		id =myDb.update(tablename, values,whereClause,null);
		return id;
	}
	
	/**
	 * Returns the new row id, or -1 when a constraint such as a unique key rejects the row,
	 * because SQLiteConstraintException is caught silently; other exceptions propagate to the
	 * caller.
	 */
	public long insert(String tablename, String nullColumnHack, ContentValues values){

		long id = -1;
		
		try
		{
		openDbIfClosed();

		id =myDb.insertOrThrow(tablename, nullColumnHack, values);
		Log.v("chech_check","chech_check"+id);
		}
		catch(SQLiteConstraintException e)
		
		{
			
		}
		
		return id;
	}
    /**
     * Only home components, as decided by standAloneConfirmExit, get special handling. The font
     * path is reset, and a standalone app asks to exit through ExitAlertDIalog. Otherwise, when
     * the openedBooks stack holds more than one book, the last entry is popped and the book before
     * it becomes current again before the normal back action. Any exception still falls through to
     * the normal back action.
     */
    @Override
    public void onBackPressed()
    {

    	closeDB();
        try
        {
            if (standAloneConfirmExit())
            {
            	GlobalProperties.getInstane().setAppFontPath("");
                if (PapyrusConst.IS_STANDALONE_APP)
                {
                	new ExitAlertDIalog(mContext).show();
                }
                else
                {
                
                	// The stack is a JSON array of objects with BookId, Bookname and
                	// DownloadedChecksum, and it defaults to an empty array; startHomeComponent
                	// appends to it.
                	String prefopenedBook = mContext.getSharedPreferences("openedBooks",Context.MODE_PRIVATE).getString("booksJsonArray","[]");
                	JSONArray jsonArrOpenedBooks = new JSONArray(prefopenedBook);
                	
                	
                	
                	if(jsonArrOpenedBooks!=null && jsonArrOpenedBooks.length()>1)
                	{
                		
                		if (jsonArrOpenedBooks.length() == 1)
                    	{
                    		super.onBackPressed();
                    	}
                		
                    	else
                    	{
                    
	                    	// Copies every entry but the last: books A, B, C become A, B, and B is
	                    	// then read back as the book to return to.
	                    	JSONArray json_arr_openedBooks = new JSONArray();
	                    	for (int i = 0; i < jsonArrOpenedBooks.length()-1; i++)
	                    	{
	                    		json_arr_openedBooks.put(jsonArrOpenedBooks.getJSONObject(i));
	                    	}
	                    	
	                    	
	                    	SharedPreferences.Editor editor =mContext.getSharedPreferences("openedBooks",Context.MODE_PRIVATE).edit();
	                    	String NewOpnedBooks = json_arr_openedBooks.toString();
	                        editor.putString("booksJsonArray", NewOpnedBooks);
	                        editor.commit();
	
	                         
	                        JSONObject jsonObjectOpenedBooks = new JSONObject();
	                        jsonObjectOpenedBooks = json_arr_openedBooks.getJSONObject(json_arr_openedBooks.length()-1);
	                        
	                        String currentBookid  = jsonObjectOpenedBooks.getString("BookId");
	                        PapyrusConst.CURRENT_BOOK_ID = currentBookid;
	                        String currentBookname = jsonObjectOpenedBooks.getString("Bookname");
	                        PapyrusConst.APP_NAME = currentBookname;
	                        PapyrusConst.CURRENT_BOOK_NAME = currentBookname;
	                        String currentBookDownloadChecksum = jsonObjectOpenedBooks.getString("DownloadedChecksum");
	                        PapyrusConst.CURRENT_BOOK_CHECKSUM = currentBookDownloadChecksum;
	                        
	                       
	                        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = currentBookDownloadChecksum;
	                     
							// PAPYRUS_BASE_DIRECTORY has to be set before the path below is built
							// from it.
							createBaseDirectory(mContext);
	                		// Replaces PapyrusConst.APP_XML_PARSER with one for
	                		// Books/bookId/checksum/app.xml, so later XPath lookups read the
	                		// returned-to book.
	                		CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY+File.separator+currentBookid+"/"+currentBookDownloadChecksum+"/app.xml");
	                        super.onBackPressed();
                    	}
                	}
                	else{
                		super.onBackPressed();
                	}
                }
            }
            else
            {
                
                super.onBackPressed();
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            super.onBackPressed();

        }

    }

    
    /**
     * Returns true when the running activity's simple class name matches, ignoring case, one of
     * PapyrusConst.HOME_COMPONENT_NAMES, and closes the database on a match. Any exception counts
     * as not home.
     */
    private boolean standAloneConfirmExit()
    {
        boolean ishomeComponent = false;
        try
        {
            for (int i = 0; i < PapyrusConst.HOME_COMPONENT_NAMES.length; i++)
            {
                if (mContext.getClass().getSimpleName().equalsIgnoreCase(PapyrusConst.HOME_COMPONENT_NAMES[i]))
                {
                    ishomeComponent = true;
					closeDB();
                    break;
                }
            }
        }
        catch (Exception e)
        {
            ishomeComponent = false;
            e.printStackTrace();
        }
        
        return ishomeComponent;
    }

    /**
     * Cache of parsed component nodes, keyed by the optional xml path plus "|" plus the XPath. It
     * is touched only under the class lock (getComponentData is static synchronized) and cleared
     * in startHomeComponent, so nodes parsed from a previous book document are not reused.
     */
    private static HashMap<String, Node> mapComponentData = new HashMap<String, Node>();
    private static WebView webView=null;
    
    /**
     * Resolves the component class from the instance id, creates it with its no-argument
     * constructor and calls its public executeInComponent(Context, String, Bundle, WebView) by
     * reflection. If the class lacks either, the exception is printed and nothing runs. A
     * hashMapExtra in extras is copied to PapyrusConst.HASH_MAP_EXTRA_EXECUTE first.
     */
    public static void executeInComponent(Context contextToExecute, String instanceID, 
                Bundle extras,WebView webview){
       try{
    	
        Class cls = getClassWithInstanceID(instanceID,getXMLFilePath(extras));
        Utils.Logd("openingclass ", "openingclass :" + cls.getName());
        Object obj=cls.newInstance();
 
        if(extras != null && extras.containsKey("hashMapExtra")){
        	PapyrusConst.HASH_MAP_EXTRA_EXECUTE = (HashMap<String,String>)extras.get("hashMapExtra");
        }
        
        Class[] types=new Class[4];
        types[0] = Context.class;
        types[1] = String.class;
        types[2] = Bundle.class;
        types[3] = WebView.class;
        Method method = cls.getMethod("executeInComponent", types);
        
        Object[] args=new Object[4];
        args[0] = contextToExecute;
        args[1] = instanceID;
        args[2] = extras;
        args[3] = webview;
        
        webView=webview;
        
		method.invoke(obj, args);
       }
       catch(Exception e){
    	   e.printStackTrace();
       }
    }
    
    /**
     * Uses the same reflective pattern with an Object fourth parameter and returns whatever the
     * component returns. When lookup or invocation fails it returns a plain new Object instead of
     * null.
     */
    public static Object isBookmarked(Context contextToExecute, String instanceID, 
            Bundle extras,Object Objparams){
   Object value = new Object();
   try{

    Class cls = getClassWithInstanceID(instanceID,getXMLFilePath(extras));
    Utils.Logd("openingclass ", "openingclass :" + cls.getName());
    Object obj=cls.newInstance();
    
    Class[] types=new Class[4];
    types[0] = Context.class;
    types[1] = String.class;
    types[2] = Bundle.class;
    types[3] = Object.class;
    Method method = cls.getMethod("isBookmarked", types);
    
    Object[] args=new Object[4];
    args[0] = contextToExecute;
    args[1] = instanceID;
    args[2] = extras;
    args[3] = Objparams;
    
    value=method.invoke(obj, args);
   	
   }
   catch(Exception e){
	   e.printStackTrace();
   }
   return value;
}
    
    

    
    
    /**
     * Uses the shared app parser unless xmlPath names another file; in that case a new XMLParser
     * is built on every call, even when the node is already cached. Lookups are cached per key,
     * null results included. A found node's templateId, instanceId and name attributes, with an
     * empty string for any that is absent, are written into the ComponentData singleton, which is
     * returned. On a missing node the singleton keeps the last component set.
     */
    private static synchronized ComponentData getComponentData(String XPath,String xmlPath) {
         XMLParser parserToUse = PapyrusConst.APP_XML_PARSER;
        if(xmlPath!=null){
        	parserToUse = new XMLParser(FileUtils.getSDCardPathOf(xmlPath));
        }
		Node component = null;
		// Example: xmlPath "a.xml" and XPath "/app/x" give the key "a.xml|/app/x", while no
		// xmlPath gives just "/app/x", which keeps the default document's entries apart from other
		// files.
		String cacheKey = (xmlPath == null ? "" : xmlPath + "|") + XPath;
		if(mapComponentData.containsKey(cacheKey)){
			 component = mapComponentData.get(cacheKey);
		}
		else{
			component = (Node) parserToUse.parse(
                    XPath, XPathConstants.NODE);
			mapComponentData.put(cacheKey, component);
		}
		long time = System.currentTimeMillis();
        Element attrElem  = (Element)component;
        
        
        if(attrElem!=null)
        {
			String templateId = "";
			String instanceId = "";
			String compName = "";
            if (attrElem.attribute("templateId") != null)
                templateId = attrElem.attribute("templateId")
                        .getValue();
            if (attrElem.attribute("instanceId") != null)
                instanceId = attrElem.attribute("instanceId")
                        .getValue();
            if (attrElem.attribute("name") != null)
                compName = attrElem.attribute("name")
                        .getValue();
			

            Utils.Logd("time getComponentData diff", "time getComponentData diff : "+(System.currentTimeMillis()-time)); 
            if (component != null && templateId != null && instanceId != null
                    && compName != null && parserToUse != null) {
                ComponentData.getInstance().setComponentData(component,
                        templateId, instanceId, compName, parserToUse);
            }
        }
        return ComponentData.getInstance();
    }
    
    
    /**
     * Extras may name another XML document under XmlFile; null extras or a missing key mean the
     * default app document.
     */
    private static final String getXMLFilePath(Bundle extras){
    	 return extras==null?null:extras.getString("XmlFile");
    }
    

    
    /**
     * Looks up the component, records it as current and logs a Load event of
     * templateId-instanceId-name. It then builds an intent for the class derived from the template
     * id, carrying the XPath, the instance id under the key instnaceId and the original extras
     * under BundleExtra. Returns null if any step throws, such as on an unknown class.
     */
    public static Intent initIntent(Context context, String XPath, Bundle extras) {
    	Intent intent=null; 
    	try 
        {
        	 ComponentData componentData = getComponentData(XPath,getXMLFilePath(extras));
             PapyrusConst.CURRENT_COMPONENT_DATA = componentData;
             Class cls = Class.forName(getClassName(componentData.getTemplateID()));
       
             Map<String,String> trackArgs= new HashMap<String, String>();
             trackArgs.put("Load", componentData.getTemplateID()+"-"+componentData.getInstanceID()+"-"+componentData.getComponentName()) ;
             TrackEvent(trackArgs);
        
             Utils.Logd("openingclass ", "openingclass :" + cls);
             intent = new Intent(context, cls);
             intent.putExtra("xpath", XPath);
             intent.putExtra("instnaceId",
                     componentData.getInstanceID());
             intent.putExtra("BundleExtra",extras);
         }
         catch (Exception e) {
             e.printStackTrace();
         }
         return intent;
    }
    
    public static void TrackCoBubEvent(Context context,String event_id){
    	
    }
    
    /**
     * Events are logged through FlurryAgent under the name currentBookId-1.0, so they are grouped
     * per book.
     */
    public static void TrackEvent(Map<String,String> params)
    {
    	//Flurry Track Event
    	FlurryAgent.logEvent(PapyrusConst.CURRENT_BOOK_ID+"-"+"1.0",params );
    	Log.v(""+params,"Tracking");
    }
    
    /**
     * Takes the session id from the flurry_id string resource; onStart and onStop pair this with
     * endFlurrySession for every activity that extends this class.
     */
    public static void startFlurrySession(Context mContext, String key)
    {
    	try
    	{
    		//Flurry Session Start
    		FlurryAgent.onStartSession(mContext,mContext.getResources().getString(R.string.flurry_id));
    	}
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
    }
    
    public static void endFlurrySession(Context mContext)
    {
    	try
    	{
    		//Flurry Session End
    		FlurryAgent.onEndSession(mContext);
    	}
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();	
        
        //Track Flurry Session on App Start...
        startFlurrySession(this, PapyrusConst.FLURRY_KEY);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
   
        //Endsession of Flurry on  Activity Stops...
        endFlurrySession(this);
    }
    
    /**
     * A non-empty InternalLink in extras overrides the XPath: it is UTF-8 decoded and handed to
     * CustomWebClient. Otherwise the intent is built on the caller's thread, or by
     * StartComponentAsynch in the background. That task uses the thread-pool executor when
     * Utils.doExecuteOnExecutor allows, so several starts can run in parallel. A null intent
     * starts nothing.
     */
    @SuppressLint("NewApi")
    public static void startComponent(Context context,String XPath,Bundle extras,boolean runInUIThread){

        String internallink = null;
        if (extras != null) {
            internallink = extras.getString("InternalLink");
            if(internallink!=null && internallink.equals("")){
            	internallink = null;
            }
        }
        if(internallink==null){
            if(runInUIThread){
            	Intent intent = initIntent(context,XPath,extras);
            	if (intent != null) {
            		context.startActivity(intent);
            	}
            }else{
                if(Utils.doExecuteOnExecutor()){
                    new StartComponentAsynch(context,XPath,extras).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    new StartComponentAsynch(context,XPath,extras).execute();
                }
            }
        }else{
            CustomWebClient.getInstance().processUrl(context, Encoder.utf8Decode(internallink),null);
        }
    }
    

    public static boolean startActivityWithClassName(Context context,
			String className, Bundle extras) {
    	return startActivityWithClassName(context, className, extras, null);
    }

	/**
	 * Starts the named class as a new task, which lets a non-activity Context start it, with
	 * extras under BundleExtra and each map pair as a string extra. Returns false only when the
	 * class name is not found; other exceptions from startActivity propagate.
	 */
	public static boolean startActivityWithClassName(Context context,
			String className, Bundle extras,HashMap<String, String> mapIntentExtras) {
    	isActivityStarted = false;
    	
    
    	try {
			Class cls = Class.forName(className);
			
			Intent intent = new Intent(context,
					cls);
			intent.putExtra("BundleExtra", extras);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
	        
	        if(intent!=null){
	        
	        	if(mapIntentExtras!=null){
		        	Map.Entry entry ;
					Iterator iterator = mapIntentExtras.entrySet().iterator();
					while (iterator.hasNext()) {
						entry = (Map.Entry) iterator.next();
						
						intent.putExtra((String)entry.getKey(),(String)entry.getValue());
					}
	        	}
	        	
	        	context.startActivity(intent);
				isActivityStarted = true;
	        }

		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
		}

	
		return isActivityStarted;
	}
	
    /**
     * When hashMapExtra has switchtocomponent parsed as true, the target is started with
     * FLAG_ACTIVITY_CLEAR_TOP and the caller is finished first, which needs context to be an
     * Activity. A failed cast lands in the catch and returns false. Otherwise it starts as a new
     * task. Returns true once startActivity has been called.
     */
    public static boolean startComponenetWithInstanceID(Context context,String instanceID,Bundle extras){
         
    	boolean started =false;
        try {

        	 String XPath = "/app/components/component[@instanceId='"+instanceID+"']";
        	 
        	 Boolean switchtocomponent=false;
        	 
        	 Class cls = getClassWithInstanceID(instanceID,getXMLFilePath(extras));
          
             Intent intent = new Intent(context, cls);
             intent.putExtra("xpath", XPath);
             intent.putExtra("instnaceId", instanceID);
             intent.putExtra("BundleExtra",extras);
        	if(extras != null && extras.containsKey("hashMapExtra")){
        		HashMap<String,String> hash = (HashMap<String,String>)extras.get("hashMapExtra");
        		 if(hash!=null){
        			if(hash.containsKey("switchtocomponent") && Boolean.parseBoolean(hash.get("switchtocomponent"))) {
                   	 	switchtocomponent=true;
                    }
        		}
        	 }
             
             if(switchtocomponent){
        	 		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	 		((Activity)context).finish();
             }else{
            	 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             }
          
            context.startActivity(intent);
        started=true;
          
        } catch (Exception e) {
            e.printStackTrace();
            started=false;
        }
        
        return started;
		}
    
    

	/**
	 * As a side effect this stores the looked-up component as PapyrusConst.CURRENT_COMPONENT_DATA,
	 * so executeInComponent, isBookmarked and startComponenetWithInstanceID all change the current
	 * component.
	 */
	private static Class getClassWithInstanceID(String instanceID,String xmlPath)
			throws ClassNotFoundException {
		Class cls;
		String XPath = "/app/components/component[@instanceId='"+instanceID+"']";
        
        ComponentData componentData = getComponentData(XPath,xmlPath);
        PapyrusConst.CURRENT_COMPONENT_DATA = componentData;
       
        cls = Class.forName(getClassName(componentData.getTemplateID()));
		
		return cls;
	}

    /**
     * The first two characters of the template id pick a sub-package through Utils.getPackageName,
     * and the full id becomes the simple class name. For example, "AB12" gives the components
     * package plus getPackageName("AB") plus ".AB12". An id shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String getClassName(String templateID)
    {
        return "net.dravafen.papertrell.components."+Utils.getPackageName(templateID.substring(0, 2))+"."+templateID;
    }
    
    /**
     * Reads the name attribute from the default app document without the cache, and throws
     * NullPointerException if the component or its name attribute is missing.
     */
    public String getTemplateName(String instanceID){
    	String XPath = "/app/components/component[@instanceId='"+instanceID+"']";
        
        Node component = (Node) PapyrusConst.APP_XML_PARSER.parse(
                XPath, XPathConstants.NODE);
        Element attrElem  = (Element)component;
        String templateName = attrElem.attribute("name").getValue();
        return templateName;
    }
    
    public static ArrayList<HashMap<String, String>> getHomeComponentProperties(Context context) throws XPathExpressionException {
    	ArrayList<HashMap<String, String>> props = null;
        String startId= (String) PapyrusConst.APP_XML_PARSER.parse("/app/@start", XPathConstants.STRING);
		Utils.storeBookStartID(context, startId);
		
        parseGlobalProperties();
        
        PapyrusConst.CURRENT_COMPONENT_DATA = getComponentData("/app/components/component[@instanceId='" + startId + "']", null);
        
        props = DataProcessor.parseProperties(
				PapyrusConst.CURRENT_COMPONENT_DATA.getComponentNode(), "ComponentProperties",
                "/sections/section[@name='ComponentProperties']/properties");
        return props;
        
    }
    
    /**
     * Returns the template id of the component named by the Action of the first MainSection object
     * of the start component, or an empty string when that section has no objects.
     */
    public static String getStartingComponent(Context context) throws XPathExpressionException {
        String startcomponentName="";
        String startId= (String) PapyrusConst.APP_XML_PARSER.parse("/app/@start", XPathConstants.STRING);
		if(startId!=null){
			ArrayList<HashMap<String, String>> propertyMapMainItems = DataProcessor
					.parseProperties("/sections/section[@name='MainSection']/objects",
							getComponentData("/app/components/component[@instanceId='" + startId + "']", null));
			if(propertyMapMainItems!=null && propertyMapMainItems.size() > 0 && propertyMapMainItems.get(0)!=null)
				startcomponentName = getComponentData(propertyMapMainItems.get(0).get("Action"),null).getTemplateID();
		}
        return startcomponentName;
    }
    
    
	/**
	 * parses the global properties and sets it in the GlobalProperties class
	 * 
	 */
	private static void parseGlobalProperties() {
		Node globalPropertiesNode = (Node) PapyrusConst.APP_XML_PARSER.parse(
				"/app/sections/section[@name= 'GlobalProperties']", XPathConstants.NODE);
		ArrayList<HashMap<String, String>> arrGlobalProperties = DataProcessor
				.parsePropertiesFromNode(globalPropertiesNode);
		// Properties are reset even when the section is missing, and only the first parsed
		// property map is applied.
		GlobalProperties.getInstane().resetGlobalProperties();
		if (arrGlobalProperties != null && arrGlobalProperties.size() > 0) {
			HashMap<String, String> mapGlobalProperties = arrGlobalProperties
					.get(0);
			// add all global properties into the GlobalProperties
			// instance
			GlobalProperties.getInstane().setGlobalProperties(
					mapGlobalProperties);
		}
	}
    
    
    /**
     * Clears the component cache, then pushes the current book onto the openedBooks stack that
     * onBackPressed pops. It opens the current component through PapyrusBookSplash when the first
     * map's SplashScreen is "visible" in any letter case, or otherwise through startComponent in
     * the background. CURRENT_COMPONENT_DATA must already be set, as getHomeComponentProperties
     * does.
     */
    public static void startHomeComponent(Context context, ArrayList<HashMap<String, String>> homeComponentProperties){
    	try {
    		synchronized (PapyrusBaseLibraryActivity.class) {
    			mapComponentData.clear();
    		}
    		
	        String splash = homeComponentProperties.get(0).get("SplashScreen");
	        
	        HashMap<String,String> mapBookDetails = new HashMap<String,String>();
	        mapBookDetails.put("bookId", PapyrusConst.CURRENT_BOOK_ID);
	        mapBookDetails.put("bookName", PapyrusConst.APP_NAME);

		String prefopenedBook = context.getSharedPreferences("openedBooks",Context.MODE_PRIVATE).getString("booksJsonArray","[]");
		JSONArray jsonArrOpenedBooks = new JSONArray(prefopenedBook);
		
		JSONObject jsonObjOpenedBooks = new JSONObject();
		jsonObjOpenedBooks.put("BookId", PapyrusConst.CURRENT_BOOK_ID);
		jsonObjOpenedBooks.put("Bookname", PapyrusConst.APP_NAME);
		jsonObjOpenedBooks.put("DownloadedChecksum", PapyrusConst.CURRENT_BOOK_CHECKSUM);
		
		// Each call appends, so opening the same book twice leaves two entries on the stack.
		jsonArrOpenedBooks.put(jsonObjOpenedBooks);
		
		String newOpnedBooks = jsonArrOpenedBooks.toString();
        SharedPreferences.Editor editor = context.getSharedPreferences("openedBooks",Context.MODE_PRIVATE).edit();
        editor.putString("booksJsonArray", newOpnedBooks);
        editor.commit();

	        String xpath = "/app/components/component[@instanceId='" + PapyrusConst.CURRENT_COMPONENT_DATA.getInstanceID() + "']";
	        if (splash.toLowerCase().equals("visible"))
	        {
	            Class cls = Class.forName("net.dravafen.papertrell.components.homescreen.PapyrusBookSplash");
	            Intent intent = new Intent(context, cls);
	            intent.putExtra("xpath", xpath);
	            context.startActivity(intent);
	        }
	        else
	        {
	            startComponent(context,xpath,null,false);
	        }
    	}
    	catch (Exception e) 
    	{
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onResume()
    {

       super.onResume(); 

                   
    }


	/**
	 * Both status-bar toggles are skipped on Kindle devices; IS_KINDLE is set in
	 * setScreenDimensions, which must run first for the check to reflect the device.
	 */
	public void hideStatusBar() {
		if(!PapyrusConst.IS_KINDLE){	
	        WindowManager.LayoutParams attrs=getWindow().getAttributes();
			attrs.flags |=WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
	}

	public void showStatusBar() {
		
		if (!PapyrusConst.IS_KINDLE){
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
		
	}
	
	/**
	 * Records the path before parsing, so if the XMLParser constructor throws, CURR_BOOK_XML_LOC
	 * is updated while the old parser stays in place.
	 */
	public static void CreateXMLDoc(String xmlpath)
	{
        try
        {
		PapyrusConst.CURR_BOOK_XML_LOC = xmlpath;
            PapyrusConst.APP_XML_PARSER =  new XMLParser(xmlpath);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}
	

    
    public void setDefaultImages(){
		PapyrusConst.DEFAULT_BOOKICON = getResources().getDrawable(R.drawable.bookshelf_defaultbook);
		PapyrusConst.DEFAULT_IMAGE = getResources().getDrawable(R.drawable.defaultimg);
		
    }

    /**
     * Fills PapyrusConst with display facts: a density flag with SCREEN_DENSITY_RATIO 3 for low, 4
     * for medium and 6 otherwise, and width and height normalized so width is the shorter side. It
     * also sets cover image sizes by width, store and device flags, rotation rules and an image
     * suffix chosen by dpi.
     */
    public void setScreenDimensions() {
        ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        switch (dm.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
            	PapyrusConst.IS_LOW_RESOLUTION = true;
            	PapyrusConst.SCREEN_DENSITY_RATIO = 3;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
            	PapyrusConst.IS_MEDIUM_RESOLUTION = true;
            	PapyrusConst.SCREEN_DENSITY_RATIO = 4;
                break;

            case DisplayMetrics.DENSITY_HIGH:
            	PapyrusConst.IS_HIGH_RESOLUTION = true;
            	PapyrusConst.SCREEN_DENSITY_RATIO = 6;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            	PapyrusConst.IS_EXTRA_HIGH_RESOLUTION = true;
            	PapyrusConst.SCREEN_DENSITY_RATIO = 6;
            	break;

            default:
            	PapyrusConst.IS_DEFAULT_RESOLUTION = true;
            	PapyrusConst.SCREEN_DENSITY_RATIO = 6;
                break;

        }

        // Some APIs report width and height swapped for the same device,
        // so the smaller value is taken as width and the larger as height.

            PapyrusConst.SCREEN_DENSITY = dm.densityDpi;

            PapyrusConst.DISPLAY_DENSITY = dm.density;
            int height = dm.heightPixels;
            int width = dm.widthPixels;

            // Example: a 1280x800 landscape reading stores width 800 and height 1280, so later
            // checks such as IS_SMALL_SCREEN do not depend on orientation.
            if(width > height)
            {
            	PapyrusConst.SCREEN_WIDTH = height;
            	PapyrusConst.SCREEN_HEIGHT = width;
            }
            else
            {
            	PapyrusConst.SCREEN_WIDTH = width;
            	PapyrusConst.SCREEN_HEIGHT = height;
            }




        PapyrusConst.IS_TABLET      	= DisplayUtils.isTabletDevice(mContext);
        Utils.Logd("screen dimension", "screen MANUFACTURER :: " + Build.MANUFACTURER);
        Utils.Logd("screen dimension", "screen MODEL :: " + Build.MODEL);
        Utils.Logd("screen dimension", "screen SCREEN_DENSITY :: " + PapyrusConst.SCREEN_DENSITY);
        Utils.Logd("screen dimension", "screen DISPLAY_DENSITY :: " + PapyrusConst.DISPLAY_DENSITY);
        String appStoreName = getAppStoreName(mContext);
        if (Build.MANUFACTURER.toString().equalsIgnoreCase("Amazon")) {
			PapyrusConst.IS_KINDLE = true;
   		} else {
			PapyrusConst.IS_KINDLE = false;
		}
        PapyrusConst.IS_NOOK = appStoreName.equalsIgnoreCase("nook");

        Utils.Logd("screen dimension is kindle? "+PapyrusConst.IS_KINDLE,"screen dimension is kindle");

        //storing image scale
        if(PapyrusConst.SCREEN_WIDTH<300){
        	PapyrusConst.BOOK_IMG_WIDTH = 87;
        	PapyrusConst.BOOK_IMG_HEIGHT = 97;
        } else if(PapyrusConst.SCREEN_WIDTH<480){
        	PapyrusConst.BOOK_IMG_WIDTH = 117;
        	PapyrusConst.BOOK_IMG_HEIGHT = 130;
        } else {
        	PapyrusConst.BOOK_IMG_WIDTH = 163;
        	PapyrusConst.BOOK_IMG_HEIGHT = 181;
        }
        /**
         * no mettter what ratio is original screen height/width  ex:480/800 here h>w
         */
        PapyrusConst.IS_SMALL_SCREEN = PapyrusConst.SCREEN_HEIGHT <= 500;

            Utils.Logd("screen dimension original width"+PapyrusConst.SCREEN_WIDTH,"screen dimension");
            Utils.Logd("screen dimension original height"+PapyrusConst.SCREEN_HEIGHT,"screen dimension");

        // Rotation is allowed only on tablets whose shorter side is at least 650 px, and never in
        // the BlackBerry store build.
        if (DisplayUtils.isTabletDevice(mContext))
        {
        	PapyrusConst.ALLOW_SCREEN_ROTATION = true;
        	if(PapyrusConst.SCREEN_WIDTH<650){
        		//if width less than 650 then forcing portrate mode
        		PapyrusConst.ALLOW_SCREEN_ROTATION = false;
        	}
        }
        else
        {
        	PapyrusConst.ALLOW_SCREEN_ROTATION = false;
        }
        // Portrait fixed for Blackberry app
        if ((getResources().getString(R.string.curr_app_store_type)).equals(getResources().getString(R.string.app_store_type_blackberry))) 
        {
        	PapyrusConst.ALLOW_SCREEN_ROTATION = false;
		}
        
        
		PapyrusConst.IS_DEBUG_MODE = getResources().getBoolean(R.bool.isDebugMode);
		PapyrusConst.IS_BLACKBERRY = getResources().getString(R.string.curr_app_store_type).equals(getResources().getString(R.string.app_store_type_blackberry));
         
        // Density 240 shares suffix index 0 with 160, while 120 and below uses index 1, up to 320
        // uses index 2 and above 320 uses index 3.
        if(PapyrusConst.SCREEN_DENSITY<=120)//low density
        	PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES.get(1);
        else if(PapyrusConst.SCREEN_DENSITY<=160)//medium density
        	PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES.get(0);
        else if(PapyrusConst.SCREEN_DENSITY<=240)//high density
        	PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES.get(0);
        else if(PapyrusConst.SCREEN_DENSITY<=320)//extra high density
        	PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES.get(2);
        else 
        	PapyrusConst.CURR_IMAGE_SUFFIX = PapyrusConst.ARR_IMAGE_SUFFIXES.get(3);
        Utils.Logd("screen dimension", "screen dimension current image suffix :"+PapyrusConst.CURR_IMAGE_SUFFIX);
        
    	PapyrusConst.layoutHeights = new LayoutHeights();
    }

    /**
     * Runs only when saved state is present. It reloads the current book id and name from the top
     * of the openedBooks stack, returning early if the stack is empty. It then rebuilds the static
     * state: service URLs, current book details and parser, stored credentials, screen metrics,
     * default images, API level, directories and the start component. A JSON error skips the book
     * lookup but still runs the rebuild.
     */
    protected void restoreAppDetails(Bundle savedInstance,Context context) {
        if (savedInstance != null) {
            
            try
            {
	            	Utils.Logd("restore","restoring app details");
	            	
					String prefopenedBook = mContext.getSharedPreferences("openedBooks",Context.MODE_PRIVATE).getString("booksJsonArray","[]");
                	JSONArray jsonArrOpenedBooks = new JSONArray(prefopenedBook);
                	
                	
                	
                	if(jsonArrOpenedBooks==null || jsonArrOpenedBooks.length()<1){
                		return;
                	}
	            	
	            	JSONObject jsonObjectOpenedBooks = new JSONObject();
	                jsonObjectOpenedBooks = jsonArrOpenedBooks.getJSONObject(jsonArrOpenedBooks.length()-1);
				
	                PapyrusConst.CURRENT_BOOK_ID  = jsonObjectOpenedBooks.getString("BookId");
	                PapyrusConst.APP_NAME = jsonObjectOpenedBooks.getString("Bookname");
	                PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;
            }
            catch (JSONException e) 
            {
    			e.printStackTrace();
    		}
        	
			PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils.getDeviceUniqueId(mContext);

            setWebserviceURL(context);

			String startId = Utils.setCurrBookDetails(context);
			// Reparses the document at CURR_BOOK_XML_LOC as it stands after setCurrBookDetails has
			// run.
			CreateXMLDoc(PapyrusConst.CURR_BOOK_XML_LOC);
	    	// login status, used for registration
			PapyrusConst.USERNAMEPASSWORD = getSharedPreferences(
				"SharedPreference", Context.MODE_PRIVATE).getString("usernamepassword", "");
            setScreenDimensions();
            setDefaultImages();
            setCurrentBuildVersion();
            createBaseDirectory(mContext);
            PapyrusConst.layoutHeights = new LayoutHeights();
            PapyrusConst.CURRENT_COMPONENT_DATA = getComponentData("/app/components/component[@instanceId='" + startId + "']",null);
        }
    }

    /**
     * Uses the staging or dev defaults only when isDebugMode is true and build_type is not the
     * live value; a debug build matching neither leaves the URLs unchanged. Every other case uses
     * the production defaults. Values already stored in SharedPreference under server,
     * mblurbService and mblurbRegister take priority over any default.
     */
    public void setWebserviceURL(Context mContext)
    {
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences("SharedPreference",Context.MODE_PRIVATE);
        Resources mResource = getResources();
        String buildType = mResource.getString(R.string.build_type);

		if (mResource.getBoolean(R.bool.isDebugMode) && !buildType.equals(mResource.getString(R.string.build_type_live)))
		{
			if (buildType.equals(mResource.getString(R.string.build_type_staging)))
            {
            	storeWebServiceUrl(mySharedPreferences, "http://stagingapi.bookapp.example/Applications/", "http://stagingsocial.bookapp.example:81/", "http://stagingsocial.bookapp.example:81/");
            }
            else if (buildType.equals(mResource.getString(R.string.build_type_dev)))
            {
            	storeWebServiceUrl(mySharedPreferences, "http://192.168.2.35/Applications/", "http://203.0.113.10:81/", "http://203.0.113.10:81/");
            }
		}
        else
        {
  			storeWebServiceUrl(mySharedPreferences, "https://api.bookapp.example/Applications/", "https://api.bookapp.example/", "https://api.bookapp.example/");
		}

        
    }
    
    private void storeWebServiceUrl(SharedPreferences mySharedPreferences, String holderDefaultWebServiceUrl, String mblurbDefaultServiceUrl, String mblurbDefaultRegisterUrl) {
        PapyrusConst.WEBSERVICE_URL = mySharedPreferences.getString("server", holderDefaultWebServiceUrl);
        MBConst.MBLURB_WEBSERVICE_URL = mySharedPreferences.getString("mblurbService", mblurbDefaultServiceUrl);
        MBConst.MBLURB_REGISTER_URL = mySharedPreferences.getString("mblurbRegister", mblurbDefaultRegisterUrl);
    }
    
    /**
     * Builds the component intent off the main thread through initIntent and starts it in
     * onPostExecute on the main thread; a null intent from a failed lookup starts nothing. It
     * holds the caller's Context until it finishes.
     */
    private static class StartComponentAsynch extends AsyncTask<Void, Void, Intent> {
        private ProgressDialog pdDialog = null;
        private Context context;
        private String XPath;
        private Bundle extras;

        public StartComponentAsynch(Context context,String XPath,Bundle extras) {
            this.context=context;
            this.XPath=XPath;
            this.extras = extras;
        }

        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);
            if (result != null) {
                context.startActivity(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Intent doInBackground(Void... params) {
        	Intent intent = initIntent(context, XPath, extras);
            return intent;
        }
    } 

}
