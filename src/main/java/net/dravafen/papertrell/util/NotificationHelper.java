/*
 * Shows and updates a progress notification for a single download and records each title's
 * percentage in a static map keyed by title ID. createNotification must run first, since it sets
 * the manager, builder and title ID that progressUpdate and completed use; completed cancels the
 * notification and drops the map entry. Each instance gets its own notification id, so several
 * downloads can show at once.
 */
package net.dravafen.papertrell.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * Class is used to update the download progress in notification bar
 */
public class NotificationHelper {
	private int NOTIFICATION_ID =  1;
	/**
	 * Starts at a random value from 0 to 100 and is shared by all instances; incrementAndGet keeps
	 * the ids distinct across threads.
	 */
	private static final AtomicInteger sNextNotificationId = new AtomicInteger((int) Math.round(Math.random() * 100));
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private Context mContext;
	private PendingIntent mContentIntent;
	private CharSequence mContentTitle;
	private TitleObject downloadingFileObj;
	private String bookID;
	/**
	 * Static and shared by every helper, so the progress of several downloads can be read in one
	 * place.
	 */
	public static final Map<String,Integer> mapProgress = new HashMap<String,Integer>();

	public NotificationHelper(Context context) {
		mContext = context;
		// Each helper takes the next id from a shared counter, so every download has its own
		// notification.
		NOTIFICATION_ID = sNextNotificationId.incrementAndGet(); //for running more than one book download in notification bar
	}

	public void createNotification(TitleObject fileObject) {
		downloadingFileObj = fileObject;
		int downloaditemid = fileObject.getId();
		String downloaditemname = downloadingFileObj.getTitleName();
		bookID = fileObject.getTitleID();
		mapProgress.put(bookID, 0);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		downloadingFileObj.setProgress(0);
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText = mContext.getResources().getString(R.string.bs_util_downloading);
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, tickerText, when);
		mContentTitle = mContext.getResources().getString(R.string.bs_util_downloading) + " " + downloaditemname;
		CharSequence contentText = (CharSequence) mContext.getResources().getString(R.string.bs_util_zero_percent_complete);
		Intent notificationIntent = new Intent();
		notificationIntent.setClass(mContext, mContext.getClass());
		notificationIntent.putExtra("source", "Notification");
		notificationIntent.putExtra("SelectedFileId", downloaditemid);
		// A content intent is built only before Ice Cream Sandwich, and it wraps an empty Intent;
		// on later versions mContentIntent stays null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
		}
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setSmallIcon(icon);
		mBuilder.setContentTitle(mContentTitle);
		mBuilder.setOngoing(true);
		mBuilder.setContentIntent(mContentIntent);
		mBuilder.setContentText(contentText);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());// sending notification to notification manager
	}

	public void progressUpdate(int percentageComplete) {
		
		mapProgress.put(bookID, percentageComplete);
		CharSequence contentText = String.valueOf(percentageComplete)
				+ mContext.getResources().getString(R.string.bs_util_percent_complete);
		mBuilder.setContentText(contentText);
		// The text is updated on every call, but the notification is reposted only at multiples of
		// 25: for example 50 reposts, while 51 only changes the builder text shown at the next
		// repost.
		if (percentageComplete % 25 == 0) {
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		downloadingFileObj.setProgress(percentageComplete);
	}

	public void completed() {
		mapProgress.remove(bookID);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
	
	public void clearAllNotifications(){
		// Fetches the manager itself, so this works even when createNotification was never called,
		// and it removes every notification of the app, not just this download's.
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);	
		mNotificationManager.cancelAll();
	}

}
