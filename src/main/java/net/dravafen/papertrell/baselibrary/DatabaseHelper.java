/*
 * Manages a prebuilt SQLite file: when the file at the stored path cannot be opened, it is filled
 * from the app asset with the current name, and when a higher version is requested, numbered
 * schema steps run in order. The constructors route name, version and path through init.
 * initializeDataBase probes with checkdatabase and calls copyDataBase only when the probe fails.
 * openDataBase then opens that same path directly, and close releases both that handle and the one
 * SQLiteOpenHelper caches. The two export methods copy the main database file byte for byte to
 * external storage.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Schema migrations apply only when the database is obtained through SQLiteOpenHelper's own
 * getters, because openDataBase opens the file by path and skips the version check.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

   
    public  static final String PAPERTRELL_DB_NAME = "PapyrusDB.jpg";
    public static final int PAPERTRELL_DB_VERSION = 12;

    public static final String PAPERTRELL_EXTRAS_DB_NAME = "PapertrellExtras.sqlite";
    public static final int PAPERTRELL_EXTRA_DB_VERSION = 4;

    public static final String SAS_DB_NAME = "sasdb.jpg";
    public static final int SAS_DB_VERSION = 4;

    /**
     * Asset name copied by copyDataBase and compared in onUpgrade to choose which migration set
     * runs.
     */
    private String CURR_DB_NAME;
    private int CURR_DB_VERSION;
    /**
     * Absolute file path used for the probe, the asset copy and openDataBase alike.
     */
    private String DB_PATH;
    /**
     * Handle returned by the most recent openDataBase call, and closed by close.
     */
    private SQLiteDatabase myDataBase;
    private final Context myContext;
    private boolean createDatabase = false;

    private boolean shouldCopyDBToSDCard = true;

    public DatabaseHelper(Context context, int dbversion){

        // The context's database path for this name is also stored as DB_PATH, so the helper and
        // openDataBase point at the same file.
        super(context, PAPERTRELL_DB_NAME, null, dbversion);
        this.myContext = context;
        init(PAPERTRELL_DB_NAME, dbversion, context.getDatabasePath(PAPERTRELL_DB_NAME).getAbsolutePath(), true);
    }

    public DatabaseHelper(Context context, String dbname,String dbFullPath, boolean shouldCopyDBToSDCard,int dbVersion) {

        // The full path is passed as the helper's name, which SQLiteOpenHelper resolves as an
        // absolute file rather than a name under the app's database folder.
        super(context, dbFullPath, null, dbVersion);
        this.myContext=context;
        init(dbname,dbVersion,dbFullPath,shouldCopyDBToSDCard);

    }

    private void init(String dbname,int dbversion,String dbFullPath,boolean shouldCopyDBCardToSD)
    {
        Utils.Logd("databasehelper", "db details dbname:"+PAPERTRELL_DB_NAME+" :dbVersion:"+dbversion+" :dbFullPath: "+dbFullPath+" :shouldCopyDBToSDCard:"+shouldCopyDBCardToSD);
        this.CURR_DB_NAME=dbname;
        this.shouldCopyDBToSDCard = shouldCopyDBCardToSD;
        this.DB_PATH=dbFullPath;
        this.CURR_DB_VERSION=dbversion;
    }
    /**
     * Call before openDataBase: openOrCreateDatabase would otherwise create an empty file at
     * DB_PATH, and the probe would then find it and never copy the asset.
     */
    public void initializeDataBase() throws IOException {

        boolean dbexist = checkdatabase();
        if (dbexist) {
            Log.v("DB-changes","Database exists");
            System.out.println("Database exists");
        } else {
            System.out.println("Database doesn't exist");

            copyDataBase();
        }
    }

    /**
     * Any earlier handle is closed and dropped first, so callers should not keep using a database
     * returned by a previous call.
     */
    public SQLiteDatabase openDataBase() throws SQLException {
        if(myDataBase!=null)
        {
            if(myDataBase.isOpen())
                myDataBase.close();
            myDataBase=null;

        }

        File dbfile=new File(DB_PATH);
        myDataBase = SQLiteDatabase.openOrCreateDatabase(dbfile, null);

        return myDataBase;
    }

    /**
     * Any file that opens read-write counts as present, whatever its contents. On SQLiteException
     * checkDB stays null, so the method returns false.
     */
    private boolean checkdatabase() {
        boolean checkdb = false;
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            checkdb = false;
        }
            // The probe handle is only a test and is closed at once.
            if (checkDB != null) {
                checkDB.close();
            }
        exportDatabse("");
        return checkDB != null ? true : checkdb;
    }

    /**
     * The argument is not read, and the source is always the main database under the context's
     * database path. Any exception is caught and printed, so callers never see a failure.
     */
    public void exportDatabse(String databaseName) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                Log.v("Subscription_check","Subscription_check_exportDatabse");
                String backupDBPath = "backupname.db";
                File currentDB = new File(myContext.getDatabasePath(PAPERTRELL_DB_NAME).toString());
                File backupDB = new File(sd, backupDBPath);

                if (!currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Source and destination are fixed, and only the main database file is copied. The nested
     * finally closes src first and still reaches dst if that close throws. Every exception is
     * swallowed after printing.
     */
    public static void exportDbToPath(Context myContext) {
        try {
            String filePath= FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db");
            File backupDB = new File(filePath);
            File currentDB = new File(myContext.getDatabasePath(PAPERTRELL_DB_NAME).toString());

            if (currentDB.exists()) {
                FileChannel src = null;
                FileChannel dst = null;
                try {
                    src = new FileInputStream(currentDB).getChannel();
                    dst = new FileOutputStream(backupDB).getChannel();
                    // Transfers src.size() bytes starting at position 0 into a fresh output
                    // stream, which truncates any earlier backup first.
                    dst.transferFrom(src, 0, src.size());
                } finally {
                    try {
                        if (src != null)
                            src.close();
                    } finally {
                        if (dst != null)
                            dst.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CURR_DB_NAME must name a file in the app assets. If open throws, nothing is written and the
     * target file is left untouched.
     */
    private void copyDataBase() throws IOException {

        InputStream is = myContext.getAssets().open(CURR_DB_NAME);
        FileOutputStream os = null;
        try {

        String outDB = DB_PATH;

        File outFile=new File(outDB);
        // The parent folders are created when missing, because FileOutputStream cannot create
        // directories.
        File pathCreate = new File(outFile.getParent());

        if(!pathCreate.exists())
            System.out.println("Path is created "+ new File(outFile.getParent()).mkdirs());

        File dbFile=new File(outDB);
        // Does nothing when the file already exists. The FileOutputStream that follows truncates
        // it, so the asset replaces any earlier contents.
        dbFile.createNewFile();
        os = new FileOutputStream(dbFile);
        // A 1,048,576-byte buffer. A 2.5 MB asset takes two full reads plus one partial read, and
        // only byteRead bytes of each read are written.
        int size = 1024 * 1024;
        byte[] buf = new byte[size];
        int byteRead = 0;

        while ((byteRead = is.read(buf)) != -1) {
            os.write(buf, 0, byteRead);

        }
        } finally {
            try {
                if (os != null)
                    os.close();
            } finally {
                // The inner finally closes the asset stream even when closing the output stream
                // throws.
                is.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            // No tables are created here, because the schema is expected to come from the copied
            // asset.
            createDatabase = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Utils.Logd("dbUpdate", "dbUpdate : oldversion : "+oldVersion+" :new version : "+newVersion);
        Log.v("DB Version","oldVersion-->"+oldVersion);
        Log.v("DB Version","newVersion-->"+newVersion);

        String ALTER_FLURRY_ID;
        String ALTER_ZIP_STATUS;
       

        if(newVersion > oldVersion){


            if(CURR_DB_NAME.equalsIgnoreCase(PAPERTRELL_DB_NAME)){
                // The range includes both ends, so a move from 5 to 7 runs the blocks for 5, 6 and
                // 7. Versions with no block (such as 4, 8, 9 and 12) pass through unchanged.
                // Because the block for oldVersion also runs, its statements may meet objects that
                // already exist, and those errors are caught and logged.
                for(int i=oldVersion; i <= newVersion; i++){
                    Log.v("DBUPGRADE","oldVersion : "+oldVersion+" newVersion : "+newVersion+" i : "+i);


                    if(i == 3){
                        // Each statement has its own try, so one failure such as a duplicate
                        // column is logged and the later steps still run.
                        try{
                            String ALTER_TBL = "ALTER TABLE 'Books' " + "ADD COLUMN 'BookOrder' INTEGER NOT NULL  DEFAULT 0";
                            Log.v("DBUPGRADE","Query  --> "+ALTER_TBL);
                            db.execSQL(ALTER_TBL);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        }
                    }
                    if(i == 5){
                        try{
                            ALTER_FLURRY_ID  = "ALTER TABLE 'Books' " + "ADD COLUMN 'FlurryAPIKey' TEXT";
                            Log.v("DBUPGRADE","Query  --> "+ALTER_FLURRY_ID);
                            db.execSQL(ALTER_FLURRY_ID);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        }

                        try{
                            String ADD_TABLE_BOOKSHELF = "CREATE TABLE 'BookShelf' ('BookShelfId' TEXT PRIMARY KEY  NOT NULL  DEFAULT (null) ," +
                                                            "'DownloadedChecksum' TEXT DEFAULT (null) ," +
                                                            "'AccessToken' TEXT)";
                            Log.v("DBUPGRADE","Query  --> "+ADD_TABLE_BOOKSHELF);
                            db.execSQL(ADD_TABLE_BOOKSHELF);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        }
                    }

                    if(i == 6){
                        try{
                            String ADD_TABLE_PURCHASED_BOOKS = "CREATE TABLE 'PurchasedBooks' ('TitleId' TEXT," +
                                                                                            " 'StoreResponse' TEXT," +
                                                                                            " 'AccessToken' TEXT," +
                                                                                            " 'PurchaseStatus' NUMERIC)";
                            Log.v("DBUPGRADE","Query  --> "+ADD_TABLE_PURCHASED_BOOKS);
                            db.execSQL(ADD_TABLE_PURCHASED_BOOKS);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        }
                        try{
                            // The default is the integer 0 placed in a TEXT column, so rows that
                            // already exist read back as the text "0".
                            String ALTER_TITLE_PRICE = "ALTER TABLE 'Books' ADD COLUMN 'TitlePrice' TEXT NOT NULL  DEFAULT 0";
                            Log.v("DBUPGRADE","Query  --> "+ALTER_TITLE_PRICE);
                            db.execSQL(ALTER_TITLE_PRICE);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        }
                        try{
                            String ALTER_TITLE_PURCHASE_STATE = "ALTER TABLE 'Books' ADD COLUMN 'TitlePurchaseStatus' NUMERIC NOT NULL  DEFAULT 0";
                            Log.v("DBUPGRADE","Query  --> "+ALTER_TITLE_PURCHASE_STATE);
                            db.execSQL(ALTER_TITLE_PURCHASE_STATE);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        }
                    }

                    if(i == 7){
                        try{
                            String ALTER_BOOK_SIZE = "ALTER TABLE 'Books' ADD COLUMN 'Size' TEXT NOT NULL DEFAULT 0";
                            Log.v("DBUPGRADE","Query  --> "+ALTER_BOOK_SIZE);
                            db.execSQL(ALTER_BOOK_SIZE);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        }
                    }


                    if(i == 10){
                        try{
                            Log.v("dev_test_dbHelper","dev_test_dbHelper_i=10");
                            // With NULL allowed and a default of -1, rows that already exist hold
                            // -1 until they are written.
                            ALTER_ZIP_STATUS  = "ALTER TABLE 'Books' " + "ADD COLUMN 'ZipStatus' NUMERIC NULL DEFAULT -1 ";
                            db.execSQL(ALTER_ZIP_STATUS);
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.v("DBUPGRADE","Error --> "+e.toString());
                        } 
                    }
                    
                   if(i == 11){
                        // All three BookShelf columns share one try, so if the first ALTER fails,
                        // the other two are skipped for this pass.
                        try{
                           Log.v("dev_test_dbHelper","dev_test_dbHelper_i=11");
                            Log.v("Subscription_check","Subscription_check_Databse_Helper");
                           String ALTER_SUBSCRIPTION_STATUS  = "ALTER TABLE 'BookShelf' "+ "ADD COLUMN 'SubscriptionStatus' NUMERIC NULL DEFAULT -1";
                           db.execSQL(ALTER_SUBSCRIPTION_STATUS);
                           // DATETIME columns with a default of -1 hold that number in rows that
                           // already exist, not a date.
                           String ALTER_SUBSCRIPTION_EXPIRY = "ALTER TABLE 'BookShelf' " + "ADD COLUMN 'SubscriptionExpiryDate' DATETIME NULL DEFAULT -1";
                           db.execSQL(ALTER_SUBSCRIPTION_EXPIRY);
                           String ALTER_SUBSCRIPTION_START_DATE = "ALTER TABLE 'BookShelf' " + "ADD COLUMN 'SubscriptionStartDate' DATETIME NULL DEFAULT -1";
                           db.execSQL(ALTER_SUBSCRIPTION_START_DATE);
                       } catch (Exception e) {
                           Log.v("DBUPGRADE", "Error --> " + e.toString());
                       }
                   }

                    }
                }
            else if(CURR_DB_NAME.equalsIgnoreCase(PAPERTRELL_EXTRAS_DB_NAME))
            {

            }

        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {

        if (myDataBase != null)
            myDataBase.close();

        super.close();

    }


}
