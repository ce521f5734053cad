/*
 * Extracts a title's zip archive into a target folder on a background AsyncTask, reporting
 * progress through an optional ongoing notification, a shared progress map keyed by book ID, and
 * the TitleObject's own progress. The constructor creates the target folder and, if asked, builds
 * the notification. unZip then checks that the archive exists, counts its entries for the
 * percentage and starts UnZipHandler. The task skips any entry whose path would resolve outside
 * the target folder and writes the rest. On success it deletes the zip, records the unzip location
 * and calls the listener, which is read both when the zip is missing and when the task ends, so
 * set it before calling unZip.
 */
package net.dravafen.papertrell.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

@SuppressLint("NewApi")
public class UnZip
{

	/** The Constant BUFFER. */
	private static final int BUFFER = 51200;
	private String zipPath;
	private String unzipLocation;
	private UnZipListener unZipListener = null;
	private Context mContext;
	/**
	 * Taken from titleObject.getId(), so each title gets its own notification slot; only set when
	 * notifications are enabled.
	 */
	private int NOTIFICATION_ID;
	private String bookID;
	private String fileName;
	private TitleObject titleObject;
	private PendingIntent mContentIntent;
	private Notification mNotification;
	/**
	 * Zero-based index of the next entry, published so onProgressUpdate can compute the
	 * percentage.
	 */
	private int filesCount = 0;
	private ProgressDialog pdLoader;
	private NotificationManager mNotificationManager;
	/**
	 * Divisor for the percentage; falls back to 1 when the archive cannot be opened for counting,
	 * so the division never hits zero.
	 */
	private int totZipEntries;
	/**
	 * Set on the background thread by any read or write error and turned into result 0;
	 * onPreExecute clears it before each run.
	 */
	private boolean extractFailed = false;

	public UnZip(TitleObject titleObject, String unzipLocation,
			Context contex, boolean usenotification ) {
		this.titleObject = titleObject;
		this.zipPath = titleObject.getZipFilePath();		
		this.unzipLocation = unzipLocation;
		this.mContext = contex;
		bookID = titleObject.getTitleID();
		fileName = titleObject.getTitleName();
		if(usenotification) {
			initNotification();
		}
		// Appending an empty path makes dirChecker create the target folder itself.
		dirChecker("");
	}

	private void initNotification()
	{
		mNotificationManager = ( NotificationManager ) mContext
				.getSystemService( Context.NOTIFICATION_SERVICE );
		NOTIFICATION_ID = titleObject.getId();
		int icon = android.R.drawable.ic_menu_save;
		long when = System.currentTimeMillis();
		CharSequence tickerText = mContext.getResources().getString( R.string.bs_util_installing_with_dot );
		Log.v( "notification tickerText", ""+ tickerText );
		mNotification = new Notification( icon, tickerText, when );
		mNotification.tickerText = tickerText;
		Intent notificationIntent = new Intent();
		notificationIntent.setClass( mContext,
		mContext.getClass() );
		notificationIntent.putExtra( "source", "Notification" );
		notificationIntent.putExtra( "SelectedFileId",
		bookID );
		// From API 14 the content intent stays null and is passed to setLatestEventInfo as is.
		if(Build.VERSION.SDK_INT < 14 ) {
			mContentIntent = PendingIntent.getActivity( mContext, 0,
					new Intent(), 0 );
		}
		mNotification
				.setLatestEventInfo( mContext, mContext.getResources()
						.getString( R.string.bs_util_installing_with_dot ),
						mContext.getResources()
								.getString(
										R.string.bs_util_installing_with_space )
								+ fileName, mContentIntent );
		// Marked ongoing so it cannot be cleared while extracting; the task cancels it when done.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
	}

	@SuppressLint("NewApi")
	public void unZip(boolean isSampleExist )
	{

		if( !zipSourceExists() )
		{
			if( unZipListener != null )
			{
				unZipListener.onZipFileNotFound();
			}
			return;
		}
		try
		{
			// Opens the archive only to count entries, and closes it before the task reopens it.
			ZipFile zipFileTemp = new ZipFile( zipPath );
			totZipEntries = zipFileTemp.size();
			zipFileTemp.close();
		}
		catch( IOException e )
		{
			totZipEntries = 1;
			e.printStackTrace();
		}

		// From API 11 plain execute() runs tasks one after another, so the thread pool executor
		// lets several titles extract at once.
		if( Build.VERSION.SDK_INT >= 11 )
		{
			new UnZipHandler(isSampleExist).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, "" );
		}
		else
		{
			new UnZipHandler(isSampleExist).execute( "" );
		}
		// Posted after the task is queued; onProgressUpdate reposts it with the current
		// percentage.
		if( mNotificationManager != null )
			mNotificationManager.notify( NOTIFICATION_ID, mNotification );
	}

	/**
	 * Zip source exists.
	 * 
	 * @return true, if successful
	 */
	private boolean zipSourceExists()
	{
		File f = new File( zipPath );
		Utils.Logd( "f.exists() " + f.exists(), "log" );
		return f.exists();
	}

	/**
	 * Delete zip file.
	 */
	private void deleteZipFile()
	{
		File zipFile = new File( zipPath );
		zipFile.delete();
	}

	/**
	 * 
	 * Sets the unzip listener.
	 * 
	 * @param listener
	 *            the new unzip listener
	 */
	public void setUnzipListener( UnZipListener listener )
	{
		unZipListener = listener;
	}

	class UnZipHandler extends AsyncTask< String, String, Integer >
	{
		boolean isSampleExists = false;

		public UnZipHandler(boolean isSampleExists) {
			this.isSampleExists = isSampleExists;
		}
		@Override
		protected Integer doInBackground( String... params )
		{
			try
			{
				ZipFile zipfile = new ZipFile( zipPath );
				Enumeration< ? > e = zipfile.entries();
				while( e.hasMoreElements() )
				{
					ZipEntry entry = ( ZipEntry ) e.nextElement();
					// Published before the increment, so the first entry reports index 0.
					publishProgress( entry.getName(), filesCount +"",
							entry.getSize()
									+ "" );
					filesCount++;
					// Escaping entries still count toward progress but are not written and do not
					// mark the run as failed.
					if( !isInsideUnzipLocation( entry.getName() ) )
					{
						continue;
					}
					// writeZipEntry uses this File only to find and create the parent folder; the
					// bytes go to unzipLocation + name.
					File file = new File( unzipLocation, entry.getName() );
					writeZipEntry( file, entry, zipfile );
				}
				zipfile.close();
			}
			catch( FileNotFoundException e1 )
			{
				e1.printStackTrace();
				extractFailed = true;
			}
			catch( IOException e1 )
			{
				e1.printStackTrace();
				extractFailed = true;
			}
			// Read and write errors are printed and make the task return 0, so onPostExecute
			// keeps the zip and does not report completion.
			if( mNotificationManager != null )
			{
				mNotificationManager.cancel( NOTIFICATION_ID );
			}
			if( unZipListener != null )
			{
				return extractFailed ? 0 : 1;
			}
			return extractFailed ? 0 : 1;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			extractFailed = false;
			// Seeds the shared map so readers see 0 before the first entry is published.
			NotificationHelper.mapProgress.put( bookID, 0 );
		}

		@Override
		protected void onProgressUpdate( String... values )
		{
			super.onProgressUpdate( values );
			// Integer math offset by one: with 4 entries, index 0 gives 0 / 4 + 1 = 1 and index 3
			// gives 300 / 4 + 1 = 76.
			int percent = ( ( ( Integer.parseInt( values[1] ) * 100 )
					/ totZipEntries ) + 1 );
			NotificationHelper.mapProgress.put( bookID, percent );
			titleObject.setProgress(percent);
			if( mNotificationManager != null )
			{
				mNotification
						.setLatestEventInfo(
								mContext,
								mContext.getResources()
										.getString(
												R.string.bs_util_installing_with_space )
										+ fileName,
								percent
										+ ""
										+ mContext
												.getResources()
												.getString(
														R.string.bs_util_percent_complete ),
								mContentIntent );
				mNotificationManager.notify( NOTIFICATION_ID, mNotification );
				Utils.Logd( "Extracting.. " + values[1] + "/" + totZipEntries
						+ "  Size :: " + values[2] + " percentage :: "
						+ percent, "log" );
			}
		}

		@Override
		protected void onPostExecute( Integer result )
		{
			super.onPostExecute( result );
			Utils.Logd( "Unzip completed ", "log" );
			if( mNotificationManager != null )
			{
				mNotificationManager.cancel( NOTIFICATION_ID );
			}
			// Removed whether or not extraction succeeded.
			NotificationHelper.mapProgress.remove( bookID );
			// On failure the zip stays on disk and the listener is not called.
			if( result != 1 )
			{
				return;
			}
			FileUtils.deleteFile( new File( zipPath ) );
			titleObject.setUnzipLocation( unzipLocation );
			if( unZipListener != null )
			{
				unZipListener.onUnZipComplete( titleObject, isSampleExists );
			}
		}
	}

	private boolean isInsideUnzipLocation( String entryName )
	{
		try
		{
			// Canonical paths resolve .. segments and links, and the trailing separator stops a
			// sibling such as books2 from matching a base of books.
			String base = new File( unzipLocation ).getCanonicalPath();
			if( !base.endsWith( File.separator ) )
			{
				base += File.separator;
			}
			// Both joins are checked because writeZipEntry creates folders from
			// File(unzipLocation, name) but writes bytes to unzipLocation + name; the appended
			// separator lets an entry resolving to the base itself pass. If unzipLocation is /a/b
			// without a trailing separator, entry x.txt concatenates to /a/bx.txt and is rejected.
			String joined = new File( unzipLocation, entryName ).getCanonicalPath() + File.separator;
			String concatenated = new File( unzipLocation + entryName ).getCanonicalPath() + File.separator;
			return joined.startsWith( base ) && concatenated.startsWith( base );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			// A path that cannot be resolved is treated as outside and skipped.
			return false;
		}
	}

	private void dirChecker( String dirPath )
	{
		// Built by string concatenation, matching the paths that writeZipEntry writes to.
		File f = new File( unzipLocation + dirPath );

		if( !f.isDirectory() )
		{
			f.mkdirs();
		}
	}

	private void writeZipEntry( File file, ZipEntry ze, ZipFile zipfile )
	{
		// Parent folders are made first because an archive need not list a directory entry before
		// its files.
		if (!new File(file.getParent()).exists()) {
			new File(file.getParent()).mkdirs();
		}
		if( ze.isDirectory() )
		{
			dirChecker( ze.getName().toString() );
			// Keep media scanners out of extracted book folders
			File noMdiaFile = new File(file.getParent() + File.separator+".nomedia" );
			try {
				// Does nothing if the file already exists. For an entry books/, File drops the
				// trailing slash, so file is unzipLocation/books and .nomedia is created in
				// unzipLocation itself.
				noMdiaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			BufferedInputStream is = null;
			FileOutputStream fout = null;
			try
			{
				is = new BufferedInputStream( zipfile
						.getInputStream( ze ) );

				// The same 51200-byte size serves as the read chunk and the output buffer.
				byte data[] = new byte[BUFFER];
				fout = new FileOutputStream( unzipLocation
						+ ze.getName() );
				BufferedOutputStream dest = new BufferedOutputStream( fout,
						BUFFER );

				int count;
				while( ( count = is.read( data, 0, BUFFER ) ) != -1 )
				{
					dest.write( data, 0, count );
				}
				dest.flush();
				dest.close();
				fout.flush();
				fout.close();
			}
			catch( Exception e )
			{
				e.printStackTrace();
				// One failed entry marks the whole run failed and keeps the zip, while later
				// entries are still attempted.
				extractFailed = true;
			}
			finally
			{
				// Closes both streams even when the copy throws partway through.
				try { if( is != null ) is.close(); } catch( IOException e ) { e.printStackTrace(); }
				try { if( fout != null ) fout.close(); } catch( IOException e ) { e.printStackTrace(); }
			}
		}
	}
}
