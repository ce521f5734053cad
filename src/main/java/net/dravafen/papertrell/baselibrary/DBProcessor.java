/*
 * Opens one SQLite database, chosen either by a type code or by an explicit name and path, and
 * wraps common reads and writes on it. Construction builds a DatabaseHelper, initialises the
 * database and then closes it again. Because of that, each operation starts by reopening through
 * openDbIfClosed. executeDBManagement closes the connection when it finishes, while the query,
 * insert, update and delete methods leave it open.
 */
package net.dravafen.papertrell.baselibrary;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class DBProcessor {
	public static final int DB_PAPERTRELL = 0;
	public static final int DB_PAPERTRELL_EXTRA = 1;
	public static final int DB_SAS = 2;
	
	private boolean shouldCopyDBToSDCard = true;
	public DatabaseHelper myDbHelper;
	public SQLiteDatabase myDb = null;
	private String currDBName;
	private String dbFullPath;
	private int currDBType;
	private Context mContext;

	/**
	 * Type 0 keeps its file in the app's database directory, and types 1 and 2 resolve their path
	 * through FileUtils. A code outside 0 to 2 leaves the name and path null and uses version 12.
	 */
	public DBProcessor(Context aContext, int currDBType) {
		this.mContext = aContext;
		
		int dbVersion=12;

		shouldCopyDBToSDCard =true;
		switch (currDBType) {
		case 0:
			currDBName =  "PapyrusDB.jpg";
			
			dbFullPath = mContext.getDatabasePath(currDBName).getAbsolutePath();
			Log.v("db_Path", "db_Path" + mContext.getDatabasePath(currDBName).getAbsolutePath());
			
			dbVersion = 12;
			break;
		case 1:
			currDBName = "PapertrellExtras.sqlite";
			
			dbFullPath = FileUtils.getSDCardPathWithoutChecksumOf(currDBName);

			dbVersion = 4;
			break;
		case 2:
			currDBName = "sasdb.jpg";
			
			dbFullPath = FileUtils.getSDCardPathOf(currDBName);
			
			dbVersion = 4;
			break;
		}

		initDB(currDBType, dbVersion);
	}

	/**
	 * Treated as the extras type with version 4, using the caller's name and path as given.
	 */
	public DBProcessor(Context aContext, String dbName, String dbSDCardPath) {
		this.mContext = aContext;
		
		int dbVersion=0;
		
		this.currDBName = dbName;
		
		this.dbFullPath = dbSDCardPath;
		
		shouldCopyDBToSDCard = true;
		
		this.currDBType = DB_PAPERTRELL_EXTRA;

		dbVersion = 4;

		initDB(currDBType, dbVersion);
	}
	
	/**
	 * Any previous helper is closed first, so only one helper is live at a time. Exceptions from
	 * initialisation are printed, and myDb keeps whatever value it last had.
	 */
	private void initDB(int currDBType, int dbVer) {
		if (myDbHelper != null) {
			myDbHelper.close();
			myDbHelper = null;
		}
		
		Utils.Logd("db processer", "db processer: initializing db :"+currDBName+" path:"+dbFullPath);

		if (currDBType == 0) {			
			myDbHelper = new DatabaseHelper(mContext,
					dbVer);
		} else if(currDBType == 2){
			// For type 2 the helper is given the app's database path for "sasdb.jpg", not the
			// FileUtils path kept in dbFullPath.
			myDbHelper = new DatabaseHelper(mContext,
					currDBName, mContext.getDatabasePath("sasdb.jpg").getAbsolutePath(),
					shouldCopyDBToSDCard, dbVer);
		}
		else{
			myDbHelper = new DatabaseHelper(mContext,
					currDBName, dbFullPath,
					shouldCopyDBToSDCard, dbVer);
		}
		try {
			myDbHelper.initializeDataBase();
			myDb = myDbHelper.getWritableDatabase();
			closeDB();			
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void closeDB() {
		if(myDb != null && myDb.isOpen()){
			this.myDb.close();
		}
	}

	/**
	 * Any failure is logged, leaving myDb as it was.
	 */
	public void openDbIfClosed() {
		try {
			if(myDb==null){
				myDb = myDbHelper.openDataBase();
			}
			if(!myDb.isOpen())
				myDb = myDbHelper.openDataBase();
		} catch (Exception e) {
			Log.e("db processer", "db processer: could not open db :"+currDBName+" path:"+dbFullPath, e);
		}
	}

	public boolean executeDBManagement(String aSQL) {
		try {
			openDbIfClosed();
			
			// Falls back to a writable handle when reopening left myDb null. Any failure while
			// running the statement returns false instead of throwing.
			if(myDb == null)
				myDb = myDbHelper.getWritableDatabase();
			
			myDb.execSQL(aSQL);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("devlog_ff05_test","devlog_ff05_test " +e.getMessage());
			return false;
		} finally {
			closeDB();
		}

		return true;
	}
	
	@SuppressLint("NewApi")
	public Cursor executeQuery(String aSQL) {
		Cursor myCrsr = null;
		openDbIfClosed();
		try {
			myCrsr = myDb.rawQuery(aSQL, null);
		} catch (Exception e) {
			Log.v("devlog","Alarm_receivercatch"+e);
			e.printStackTrace();
		} finally {
			Log.v("devlog","Alarm_receiverfinally");
			SQLiteDatabase.releaseMemory();
		}

		return (myCrsr);
	}
	
	public SQLiteDatabase getDatabaseObject(){
		return myDb; 
	}
	
	public Cursor getAllEntries(String aTableName, String [] aColumnNames) {
		openDbIfClosed();
		Cursor c = myDb.query(aTableName, aColumnNames,
				 	null, null,null, null, null);
			
		return c;
	}

	public long insert(String aTableName, String aFilter, ContentValues aValues){
		// Returns -1 when a constraint is violated or the database is in an illegal state; other
		// SQLite exceptions still propagate to the caller.
		long lRes = -1;
		try {
			openDbIfClosed();
			lRes = myDb.insertOrThrow(aTableName, aFilter, aValues);
		} catch(SQLiteConstraintException | IllegalStateException exp) {
		}
		return (lRes);
	}
	
	public boolean delete(String aTableName, String whereClause){
		
		openDbIfClosed();

		// Returns true only when at least one row was removed. A null whereClause deletes every
		// row in the table.
		return (myDb.delete(aTableName, whereClause, null) > 0);
	}
	
	public boolean update(String aTableName, ContentValues aValues,String aWhereClause){
		openDbIfClosed();
		
		// Returns true only when at least one row matched the where clause.
		return (myDb.update(aTableName, aValues, aWhereClause, null) > 0);
	}
	
}
