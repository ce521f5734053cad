/*
 * Downloads each URL to the destination path at the same index, one after another on an AsyncTask
 * worker thread, reporting to a DownloadFileListener and, if asked, to a progress notification.
 * The worker publishes two-element arrays whose first element marks the message type;
 * onProgressUpdate on the UI thread turns them into listener calls and notification updates. A
 * static map keyed by the caller's key holds the latest percent, so other code can poll
 * getProgress and isFileDownloading. showNotification has to be called before execute, because
 * onPreExecute builds the notification only when that flag is already set.
 */
package net.dravafen.papertrell.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.R;

public class DownloadHandler extends AsyncTask<Void, Integer, Void>
{
   private Context                 mContext;
   public static final String      KEY_DOWNLOAD_STAUS = "downloadStatus";
   public static final int         STATUS_DOWNLOADING = 1;
   public static final int         STATUS_COMPLETED   = 2;
   public static final int         STATUS_CANCELLED   = 3;
   public static final int         STATUS_START_DOWNLOAD = 4;
   /**
    * These are parallel arrays: destination i belongs to URL i, so the destination array must be
    * at least as long as the URL array.
    */
   private String[]                arrDownloadUrls;
   private String[]                arrDestinationPath;
   private DownloadFileListener    fileDownloadListener;
   private NotificationManager     notificationManager;
   /**
    * These markers are compared against values[0] and only need to differ from each other.
    */
   private static final int        PROGRESS_DOWNLOADING  = 0xAAAAAA;
   private static final int        PROGRESS_COMPLETED_URL= 0xAAAAAB;
   private static final int        PROGRESS_FAILED_URL   = 0xAAAAAC;
   private boolean                 showNotification      = false;
   private NotificationCompat.Builder              mBuilder;
   private int                     NOTIFICATION_ID;
   private PendingIntent           mContentIntent;
   private int                     progress              = 0;
   private String                  caption;
   private boolean                 shouldOpenActivity;
   /**
    * Shared by all handlers. An entry appears on the first chunk of a URL and is removed when that
    * URL completes or fails, so handlers given the same key share one entry.
    */
   private static HashMap<String, Integer> mapProgress   = new HashMap<String, Integer>();
   private String                  key;
   
   public DownloadHandler(Context context, String[] arrDownloadUrls, String[] arrDestinationPath, DownloadFileListener fileDownloadListener, String key)
   {
      super();
      mContext             = context;
      this.arrDownloadUrls = arrDownloadUrls;
      this.arrDestinationPath = arrDestinationPath;
      this.fileDownloadListener = fileDownloadListener;
      this.key             = key;
   }
   
   public void showNotification(String caption, boolean shouldOpenActivity)
   {
      this.showNotification = true;
      this.shouldOpenActivity = shouldOpenActivity;
      this.caption = caption; 
      // Math.random() is below 1, so the id falls in 0–999.
      NOTIFICATION_ID = (int)(float)(Math.random() * 1000); 
   }
   
   @Override
   protected void onPostExecute(Void result)
   {
      super.onPostExecute(result);
      // Runs whether the URLs finished, failed or were cancelled.
      fileDownloadListener.onTaskComplete();
      if( showNotification )
      {
         mBuilder.setProgress( 0, 0, false );
         notificationManager.cancel(NOTIFICATION_ID);
      }
   }
   
   @Override
   protected void onPreExecute()
   {
      super.onPreExecute();
      if( showNotification )
      {
         initNotifaction();
      }
   }

   private void initNotifaction()
   {
      notificationManager  = ( NotificationManager ) this.mContext.getSystemService( Context.NOTIFICATION_SERVICE );
      this.mBuilder = new NotificationCompat.Builder(this.mContext);

      mBuilder
      .setContentTitle(caption)
      .setContentText(this.mContext.getResources()
            .getString(R.string.str_loader_downloading_msg)+ " " + progress + "%")
      .setSmallIcon(android.R.drawable.stat_sys_download);
      
      if(shouldOpenActivity)
      {
          // Tapping the notification starts the class of the stored context again.
          Intent notificationIntent = new Intent(this.mContext, this.mContext.getClass());
          mContentIntent = PendingIntent.getActivity(this.mContext, 0,
                  notificationIntent, 0);
      }
      else
      {
         // From API 14 no content intent is set; below it, an empty intent is still wrapped, so
         // the notification always carries one there.
         if (Build.VERSION.SDK_INT >= 14) 
         {
           mContentIntent = null;
         }
         else
         {
            Intent notificationIntent = new Intent();
            mContentIntent = PendingIntent.getActivity(this.mContext, 0,
                    notificationIntent, 0);    
         }
      }

      mBuilder.setContentIntent(mContentIntent);
      notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
   }
   
   @Override
   protected Void doInBackground( Void... arg0 )
   {
      // Here cancellation is checked only between URLs; a failed URL is reported and the loop
      // moves on to the next one.
      for (int i = 0; i < arrDownloadUrls.length; i++)
      {
         if( fileDownloadListener.getIsDownloadCancelled() )
         {
            break;
         }
         try
         {
            downloadFile(arrDownloadUrls[i], arrDestinationPath[i]);
            Integer[] progressStatus ={ PROGRESS_COMPLETED_URL, i };             
            publishProgress(progressStatus);
         }
         catch ( Exception e )
         {
            e.printStackTrace();
            Integer[] progressStatus ={ PROGRESS_FAILED_URL, i };             
            publishProgress(progressStatus);
         }
      }
      return null;
   }
   
   private void downloadFile( String urlToDownload, String destPath ) throws Exception
   {
      URL url = new URL( urlToDownload);

      HttpURLConnection conn = ( HttpURLConnection ) url.openConnection();
      
      conn.setConnectTimeout( 15000 );
      conn.setDoInput( true );
      conn.connect();
      // This is -1 when the server sends no length, which keeps progress at 0.
      int lenghtOfFile = conn.getContentLength();

      InputStream is = null;
      InputStream input = null;
      OutputStream output = null;
      try
      {
      is = conn.getInputStream();
      // download the file
      input = new BufferedInputStream( is );

      File dir = new File( FileUtils.getDirectoryName( destPath ) );
      if(!dir.exists())
      {
         dir.mkdirs();
      }
      
      // Output stream
      File f = new File( dir, FileUtils.getFileName( destPath ) );
      output = new FileOutputStream( f );

      byte data[] = new byte[ 1024 * 50];
      long total = 0;
      int count;
      Integer[] progressStatus = new Integer[2];
      progressStatus[0] = PROGRESS_DOWNLOADING;

      while ( ( count = input.read( data ) ) != -1 )
      {
         // Losing the network mid-download throws, and doInBackground then reports the URL as
         // failed.
         if( ! Utils.checkNetworkStatus( mContext ) )
         {
            throw new Exception();
         }
         
         if( !fileDownloadListener.getIsDownloadCancelled() )
         {
            total = total + count;
            // total is a long, so total*100 cannot overflow: 500,000 of 2,000,000 bytes gives 25.
            progress = lenghtOfFile > 0 ? (int)((total * 100) / lenghtOfFile) : 0;
            progressStatus[1] = progress;
            publishProgress( progressStatus);
            output.write( data, 0, count );
            Utils.Logd( "downloading file", "downloading file" + " :" + "progress :" + progress );
         }
         else
         {
            // Cancelled chunks are not written; the loop keeps calling read until it returns -1 or
            // throws.
            Utils.Logd( "download cancelled", "download cancelled" );
            conn.disconnect();
         }
      }
      // flushing output
      output.flush();
      // closing streams
      output.close();
      input.close();
      is.close();
      }
      finally
      {
         // On success these streams are already closed; on any exception they are closed here, and
         // the connection is disconnected either way.
         FileUtils.closeQuietly( output );
         FileUtils.closeQuietly( input );
         FileUtils.closeQuietly( is );
         conn.disconnect();
      }
   }

   @Override
   protected void onProgressUpdate(Integer... values)
   {
      super.onProgressUpdate(values);
      // values[1] is a percent for PROGRESS_DOWNLOADING and a URL index for the other two types.
      int progressType = values[0];
      if(progressType == PROGRESS_DOWNLOADING)
      {
         mapProgress.put(this.key, values[1]);
         fileDownloadListener.onProgressDownloading(values[1]);
         if(showNotification)
         {
            // The text and bar use the progress field set by the worker, not values[1].
            mBuilder.setContentText(this.mContext.getResources().getString(R.string.str_loader_downloading_msg)+ " " + progress + "%");
            mBuilder.setProgress(100, progress, false);
            // Below API 21, every update re-posts the notification.
            if (Build.VERSION.SDK_INT < 21) 
            {
               notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
            else
            {
               // on API 21+ only post every 20 percent
               if(progress%20 ==0)
               {
                  notificationManager.notify(NOTIFICATION_ID, mBuilder.build());            
               }
            }
         }
      }
      else if(progressType == PROGRESS_COMPLETED_URL)
      {
         // With the entry gone, getProgress returns 0 and isFileDownloading returns false for this
         // key until the next URL's first chunk.
         mapProgress.remove(this.key);
         fileDownloadListener.onCompletedUrl(arrDownloadUrls[values[1]]);
      }
      else if(progressType == PROGRESS_FAILED_URL)
      {
         mapProgress.remove(this.key);
         fileDownloadListener.onErrorDownloadingUrl(arrDownloadUrls[values[1]]);
      }
   }
   
   public DownloadFileListener getDownloadListener()
   {
      return fileDownloadListener;
   }
   
   public static int getProgress(String key)
   {
      // An unknown key reads as 0 rather than null.
      return !mapProgress.containsKey(key) ? 0 : mapProgress.get(key);
   }
   
   public static boolean isFileDownloading(String key)
   {
      return mapProgress.containsKey(key);
   }
}
