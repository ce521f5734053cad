/*
 * Opens a book from its ID and link URL. goToBook first normalises the ID through two Utils calls.
 * In standalone-app mode it launches the book's own installed app or opens its market page.
 * Otherwise it looks the book up in the Books table: with DownloadStatus 2 it loads the book's XML
 * and starts its home component, and in every other case it shows the title description page.
 * State passes through static PapyrusConst fields, so order matters. getDownloadedBooksZipStatus
 * must set CURRENT_BOOK_CHECKSUM before the XML path is built from it.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class NavigateToBook {

	private DBProcessor dbProcessor;
	/**
	 * Read from the Books row; the value 2 is treated as fully downloaded.
	 */
	private int downldStatus;

	private Context mContext;

	private String bookID = null;
	private String packageName = null;

	private String Url = null;
	private String instanceID;
	private HashMap<String, Object> extras;

	private static final String PREFIXPACKAGENAME = "net.dravafen.papertrell.book";
	private Intent goToMarket = null;

	public NavigateToBook(Context mContext, String bookID, String Url) {
		this.mContext = mContext;
		this.bookID = bookID;
		this.Url = Url;
		// The package name is the prefix plus the raw constructor id, e.g. "123" gives
		// "net.dravafen.papertrell.book123". It is built before goToBook normalises the id.
		packageName = PREFIXPACKAGENAME + this.bookID;
		if (extras == null) {
			this.extras = new HashMap<String, Object>();
		}
	}

	// Escapes single quotes so the value can be used inside an SQL string literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception becomes false.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Returns true for any non-empty ID, whichever branch runs and even when no row matches. It
	 * returns false only for a null or empty ID.
	 */
	public boolean goToBook() {
		boolean gotBook = false;
		if (bookID != null && !bookID.equals("")) {
			// The normalised ID replaces the field, so the SQL, the file paths and the URL rewrite
			// in processStandAlone all use that form.
			bookID = Utils.getBookIDWithISBN(bookID);
			bookID = Utils.getISBNBookId(bookID);
			
			if (PapyrusConst.IS_STANDALONE_APP) {
				processStandAlone();
			} else {
				dbProcessor = new DBProcessor(mContext, 0);
				Cursor c = dbProcessor.executeQuery("Select * from Books where BookID ='" + escapeQuotes(bookID) + "'");
				if (c != null && c.moveToFirst()) {
					// The cursor is closed right after both columns are read, so it is not held
					// open while navigating.
					downldStatus = c.getInt(c.getColumnIndex("DownloadStatus"));
					String appName = c.getString(c.getColumnIndex("BookName"));
					c.close();

					if (downldStatus == 2) {
						// It is on the shelf and even downloaded. Then open
						// it.
						processHolderApp(appName);
					} else {

						// Any status other than 2 shows the description page with the original
						// URL.
						CustomWebClient.getInstance().gotoTitleDescription(bookID, "titledescription", Url);
					}
				} else {
					// go to webpage.
					if (c != null) {
						c.close();
					}
					// A missing row or a null cursor leads to the same description page.
					CustomWebClient.getInstance().gotoTitleDescription(bookID, "titledescription", Url);
				}
			}
			gotBook = true;
		}
		return gotBook;
	}

	private void processHolderApp(String appName) {
		ArrayList<HashMap<String, String>> properties = null;

		PapyrusConst.CURRENT_BOOK_ID = bookID;
		// CURRENT_BOOK_NAME is URL-decoded, for example "My%20Book" becomes "My Book", while
		// APP_NAME keeps the raw value.
		PapyrusConst.CURRENT_BOOK_NAME = Uri.decode(appName);
		PapyrusConst.APP_NAME = appName;

		// Zipstatus "1" loads sampleapp.xml, otherwise app.xml is loaded.

		String Zipstatus = getDownloadedBooksZipStatus((PapyrusBaseLibraryActivity) mContext, bookID);

		// The base directory is created before any XML under it is loaded.
		PapyrusBaseLibraryActivity.createBaseDirectory(mContext);

		// The path is base/bookID/checksum/sampleapp.xml or base/bookID/checksum/app.xml, using
		// the checksum just set. When no row is found, Zipstatus is "", so app.xml is chosen.
		if (Zipstatus.equals("1")) {
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID
					+ File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/sampleapp.xml");
		} else {
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID
					+ File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/app.xml");
		}

		PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;

		try {
			properties = PapyrusBaseLibraryActivity.getHomeComponentProperties(mContext);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		try {
			String componentToLoad = PapyrusBaseLibraryActivity.getStartingComponent(mContext);
			// A starting component of "FF05", in any case, marks an EPUB book. Null, empty or any
			// other code clears the flag. If the lookup throws, the flag keeps its previous value.
			if (componentToLoad != null && !componentToLoad.equals("")
					&& componentToLoad.equalsIgnoreCase("FF05")) {
				PapyrusConst.IS_EPUB_BOOK = true;
			} else {
				PapyrusConst.IS_EPUB_BOOK = false;
			}

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		// The document is loaded and the properties read a second time, so startHomeComponent gets
		// the second result.
		if (Zipstatus.equals("1")) {
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID
					+ File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/sampleapp.xml");
		} else {
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookID
					+ File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/app.xml");
		}

		PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;

		try {
			properties = PapyrusBaseLibraryActivity.getHomeComponentProperties(mContext);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		// properties is still null here if both reads threw.
		PapyrusBaseLibraryActivity.startHomeComponent(mContext, properties);
	}

	public static String getDownloadedBooksZipStatus(PapyrusBaseLibraryActivity baseLibrary, String bookID) {

		// Returns the row's ZipStatus, or "" when no row matches or the query throws.
		String arrResult = new String();

		Cursor c = null;

		try {
			c = baseLibrary
					.executeQuery("select DownloadStatus,ZipStatus,DownloadedChecksum from books where BookID = '"
							+ escapeQuotes(bookID) + "'");

			if (c != null && c.moveToFirst()) {
				arrResult = c.getString(c.getColumnIndex("ZipStatus"));
				// Set only when a row is found; otherwise the previous book's checksum remains.
				PapyrusConst.CURRENT_BOOK_CHECKSUM = c.getString(c.getColumnIndex("DownloadedChecksum"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return arrResult;
	}

	private boolean processStandAlone() {

		boolean installed = appInstalledOrNot(packageName);
		// App is installed, so just open it.
		if (installed) {

			Intent LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);

			// The URL is rewritten with the normalised ID, so ".../navigatetobook/123/page"
			// becomes ".../navigatetocomponent/page" before it is handed to the book's app.
			Url = Url.replace("navigatetobook/" + bookID, "navigatetocomponent");

			LaunchIntent.putExtra("appNavigationExtraDataKey", Url);
			mContext.startActivity(LaunchIntent);
		} else {
			try {
				// If starting the market intent throws, the exception is caught and only printed.
				goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				mContext.startActivity(goToMarket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Always true, and goToBook ignores the result.
		return true;
	}

}
