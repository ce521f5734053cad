package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.purchase.PendingPurchases;
import net.dravafen.papertrell.sociallayer.BookShelfRegister;
import net.dravafen.papertrell.sociallayer.LoginLandingPage;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

public class CustomBookShelfUtils 
{

	/**
	 * A single map is reused. Each call clears and refills it and returns the same object, so an
	 * earlier result changes on the next call.
	 */
	private static HashMap<String, String> mapDownloadStatusFromDB = new HashMap<String, String>();

	/**
	 * Function to check which user is logged in
	 * 
	 * @param mContext
	 * 
	 * @return username if user is logged in else empty string
	 */
	public static String getLoggedInUser(Context mContext) 
	{
		SharedPreferences shared_preference = mContext.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE);
		// Returns an empty string when no user data is stored.
		return shared_preference.getString("customShelfUserData", "");
	}

	/**
	 * Funtion to logout current user
	 * 
	 * @param mContext
	 */
	public static void logoutUser(Context mContext) 
	{
		if (MBConst.CURRENT_LOGIN_TYPE == 3) 
		{
			MBlurbUtils.clearTwitterValues(mContext);
		}
		PendingPurchases.deleteAllPendingDatas(mContext);
		DownloadService.clearDownloadQueue(mContext);
		SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);
		MBlurbUtils.clearLoginDetails(mContext);
		BookStoreActivity.saveSubscriptionStatusPref(0);
		MBConst.IS_LOGGED_IN = false;
		MBConst.IS_STATS_ACCESS_TOKEN = true;
		MBConst.ACCESS_TOKEN = "-1";
		// The credentials are saved as the previous user before being cleared on the next line.
		// Swapping these two lines would save an empty string.
		Utils.saveDetails(mContext, "Previous_user_details", MBConst.MB_USERNAME_PASSWORD);
		MBConst.MB_USERNAME_PASSWORD = "";
		LogoutActivity.RESTART_ACTIVITY = true;
	}

	/**
	 * Function to build the path of a file in the bookshelf directory
	 * 
	 * @param fileName
	 * @return full path of the file 
	 */
	public static String getBookShelfFileUrl(String fileName) 
	{
		return PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + fileName;
	}

	/**
	 * Function used to start detail view of a title with given bookID
	 * 
	 * @param mContext
	 * @param bookID
	 * @param titleObject 
	 */
	public static void startDetailViewActivity(Context mContext, String bookID, TitleObject titleObject) 
	{
		// The detail screen receives a one-entry map keyed by bookID, plus the id under
		// "bookToDisplay".
		HashMap<String, TitleObject> mapTitle = new HashMap<String, TitleObject>();
		mapTitle.put(bookID, titleObject);
		Bundle bundle = new Bundle();
		bundle.putString("bookToDisplay", bookID);
		bundle.putSerializable("hashMapExtra", mapTitle);

		Intent intent = new Intent(mContext, BookDetailActivity.class);
		intent.putExtra("BundleExtra", bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Function to check whether login is required at this point
	 * 
	 * @param mContext
	 * @param enumForceLogin
	 * 
	 * @return true / false 
	 */
	public static boolean doShowFoceLogin(Context mContext, EnumForceLogin enumForceLogin) {
		// A logged-in user is never forced to log in. Otherwise login is forced when the requested
		// type is at or above PapyrusConst.FORCE_LOGIN_TYPE.
		if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
			MBlurbUtils.isLoggedInWithEmail(mContext);
		} else {
			int currentLoginType = enumForceLogin.getLoginType();
			if (currentLoginType >= PapyrusConst.FORCE_LOGIN_TYPE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Function to show login screen
	 * 
	 * @param mContext
	 * @param bundle
	 */
	public static void showLoginScreen(Context mContext, Bundle bundle)  {
		if(BookShelfTheme.SHOW_SIGNUP) {
			Intent intent = new Intent(mContext,LoginLandingPage.class);
			if(bundle!=null)
			{
				intent.putExtra("BundleExtra",bundle);
			}
			mContext.startActivity(intent);
		}
		else{
			// No email is prefilled. The sign-up type -1 is not stored because the sign-up screen
			// is not requested.
			showSignInPage(mContext, false, "", -1,bundle);
		
		}
		
	}

	/**
	 * Function to show signup/signin screen
	 * 
	 * @param mContext
	 * @param showSignUpScreen
	 * @param emailToFill
	 * @param signUpType
	 * @param bundleExtra
	 */
	public static void showSignInPage(Context mContext, Boolean showSignUpScreen, String emailToFill, int signUpType, Bundle bundleExtra) 
	{
		Log.v("SkipUser", "SkipUser_inside_Login Landing Page_switch_showRegisterPage_function : startActivityOnSuccess");
		Intent intent = new Intent(mContext, BookShelfRegister.class);
		// If BookShelfRegister is already in the task, the activities above it are finished and it
		// is reused.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();                                                          
		bundle.putBoolean("showScreen", showSignUpScreen);
		if (showSignUpScreen)
			bundle.putInt("loginType", signUpType);
		
		bundle.putString("signInUserName", emailToFill);
		// The caller's bundle travels under "BundleExtra" and this screen's own parameters under
		// "bundleExtras".
		intent.putExtra("BundleExtra", bundleExtra);
		intent.putExtra("bundleExtras", bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Function to get downloaded books status from database
	 * 
	 * @param baseLibrary
	 * @return map object containing bookID as key and download status as value
	 */
	public static HashMap<String, String> getDownloadedBooksStatus(PapyrusBaseLibraryActivity baseLibrary) 
	{

		Cursor c = null;
		try {
			mapDownloadStatusFromDB.clear();
			// For each book, three keys are filled: the id maps to the status as a decimal string,
			// and id + "_checksum" and id + "_zipstatus" map to their columns. For example, book
			// "B1" with status 2 gives "B1" -> "2".
			c = baseLibrary.executeQuery("select BookID,DownloadStatus,DownloadedChecksum,ZipStatus from books order by BookOrder");
			if (c != null && c.moveToFirst()) {
				do {
					String bookID = c.getString(c.getColumnIndex("BookID"));
					mapDownloadStatusFromDB.put(bookID,String.valueOf(c.getInt(c.getColumnIndex("DownloadStatus"))));

					mapDownloadStatusFromDB.put(bookID + "_checksum", c.getString(c.getColumnIndex("DownloadedChecksum")) );

					mapDownloadStatusFromDB.put(bookID + "_zipstatus", c.getString(c.getColumnIndex("ZipStatus")));
				} while (c.moveToNext());
			}
		} catch (IllegalStateException e) {

		}
		catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return mapDownloadStatusFromDB;
	}

	/**
	 * Function to get download , zip status and checksum of a particular book
	 * from the database
	 * 
	 * @param baseLibrary
	 * @param bookID
	 * @return String array containing download status , checksum, zipstatus
	 */
	public static String[] getDownloadedBooksStatus(PapyrusBaseLibraryActivity baseLibrary, String bookID) 
	{

		Cursor c = null;
		// These defaults are returned when no row matches or the query fails: status "0", with
		// empty checksum and zip status.
		String[] arrResult = new String[]{String.valueOf(0),"",""};
		try {
			// single quotes are doubled so the id cannot break out of the SQL literal
			c = baseLibrary.executeQuery("select DownloadStatus,DownloadedChecksum,ZipStatus from books where BookID = '" + String.valueOf(bookID).replace("'", "''") + "'");
			if (c != null && c.moveToFirst()) {
				arrResult[0] = String.valueOf(c.getInt(c.getColumnIndex("DownloadStatus")));
				arrResult[1]= c.getString(c.getColumnIndex("DownloadedChecksum"));
				arrResult[2]= c.getString(c.getColumnIndex("ZipStatus"));

				Log.v("Test", "DownloadStatus -- >"+arrResult[0]);
				Log.v("Test", "Zipstatus -- >"+arrResult[2]);
			}
		}

		catch (Exception e) {
			e.printStackTrace();

		}finally{
			// The cursor is closed on every path, including failures.
			if (c!=null) {
				c.close();	
			}
		}

		return arrResult;

	}


	/**
	 * Function to get download , zip status and checksum of a particular book
	 * from the database
	 * 
	 * @param baseLibrary
	 * @param bookID
	 * @return String array containing download status , checksum, zipstatus
	 */
	public static String[] getDownloadedBooksZipStatus(PapyrusBaseLibraryActivity baseLibrary, String bookID) 
	{

		Cursor c = null;
		String[] arrResult = new String[]{String.valueOf(0),"",""};
		try {
			// single quotes are doubled so the id cannot break out of the SQL literal
			c = baseLibrary.executeQuery("select DownloadStatus,ZipStatus,DownloadedChecksum from books where BookID = '" + String.valueOf(bookID).replace("'", "''") + "'");
			if (c != null && c.moveToFirst()) {
				// Columns are read by name, so the result order is status, checksum, zip status,
				// the same as getDownloadedBooksStatus, even though the select order differs.
				arrResult[0] = String.valueOf(c.getInt(c.getColumnIndex("DownloadStatus")));
				arrResult[1] = c.getString(c.getColumnIndex("DownloadedChecksum"));
				arrResult[2] = c.getString(c.getColumnIndex("ZipStatus"));
			}
		}

		catch (Exception e) {
			e.printStackTrace();

		}finally{
			if (c!=null) {
				c.close();	
			}
		}

		return arrResult;

	}


	/**
	 * Function to return a random book image
	 * 
	 * @return image url and image checksum of a random title
	 */
	public static String[] getRandomBookImage() 
	{
		String[] imageUrl = null;
		if (BookStoreActivity.mapTitles != null && BookStoreActivity.mapTitles.size() >= 1) {
			// Math.random() is below 1, so pos runs from 0 to size - 1. For example, 5 titles give
			// 0 to 4. With no titles the method returns null.
			int pos = (int) (Math.random() * BookStoreActivity.mapTitles.size());
			TitleObject titleObject = (TitleObject) BookStoreActivity.mapTitles.values().toArray()[pos];
			imageUrl = new String[2];
			imageUrl[0] = titleObject.getTitleImage();
			imageUrl[1] = titleObject.getImageChecksum();
		}
		return imageUrl;
	}

	/**
	 * Function to get the package name
	 * 
	 * @param mContext
	 * @return package name
	 */
	public static String getPackageName(Context mContext) 
	{
		return mContext.getPackageName();
	}

	public static void trackBookShelfEvent(TitleObject titleObj,String key) 
	{
		Map<String, String> articleAnalyticsMap = new HashMap<String, String>();
		articleAnalyticsMap.put(PapyrusConst.BOOK_SHELF_ID, titleObj.getTitleName());
		// The Flurry event is named by key and carries the title name under
		// PapyrusConst.BOOK_SHELF_ID.
		FlurryAgent.logEvent(key, articleAnalyticsMap);
	}

}
