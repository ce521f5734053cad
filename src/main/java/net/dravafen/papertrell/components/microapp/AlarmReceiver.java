/*
 * Handles the MA10 alarm broadcasts. A boot broadcast goes to MA10.onDeviceReboot and stops there.
 * Any other broadcast reads the alarm's extras and its row in a per-instance table, closes an
 * unattended alarm in that row, and posts a notification. It then broadcasts event type 6 with the
 * alarm id and starts Ma10StopAlarmDialog when the stored status was 1.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.TextUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AlarmReceiver extends BroadcastReceiver
{

	public static final int EVENT_TYPE_ON_ALARM_FINISH = 15;

	public static final String EXTRA_EVENT_FROM_ALARM_RECEIVER = "alarmreceiver";

	 /**
	  * Static, so the counter carries across receiver instances in one process; each notify uses
	  * the value and then increments it, giving 1, 2, 3, so no notification replaces another.
	  */
	 private static int MY_NOTIFICATION_ID=1;
	 NotificationManager notificationManager;
	 Notification myNotification;
	 private String instanceId;
	 private String MA10_TABLE_NAME;
	 
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Registered for BOOT_COMPLETED too: alarms and running timers are scheduled again.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			new MA10().onDeviceReboot(context, false);
			return;
		}

		final String description = intent.getExtras().getString("description");
		final String interval = intent.getExtras().getString("interval");
		final String alarmId = intent.getExtras().getString("Id");
		final String timerRemindertype = intent.getExtras().getString("type");
		final long millis = intent.getExtras().getLong("millis");
		String status = "";
		int isElapsed = 0;

		try
		{
			if (intent.hasExtra("isElapsed"))
			{
				// Stays 0 when the extra is absent or reading it throws; the failure is logged and
				// processing goes on.
				isElapsed = intent.getExtras().getInt("isElapsed");
			}
		}
		catch (Exception e)
		{
			CustomLog.writeCustomLog("Alarm Receiver ERROR:- " + e.getMessage());
			Log.e("Alarm Receiver", "Alarm Receiver Error:-" +e.getLocalizedMessage());
			
		}
		
		instanceId = MA10.getInstanceId(context);
		// These process-wide statics are set before DBProcessor is created, and the logged path is
		// built from the directory and book id set here.
		PapyrusConst.CURRENT_BOOK_ID = MA10.getBookId(context);
		PapyrusConst.PAPYRUS_BASE_DIRECTORY = MA10.getFromStoredBaseDirPref(context);
		PapyrusConst.APP_NAME = MA10.getBookName(context);
		DBProcessor dbProcessor = new DBProcessor(context,1);
		Log.v("instanceId", "instanceId_onreboot : " + instanceId);

		File dbfile = new java.io.File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/"
				+ "PapertrellExtras.sqlite");

		Log.v("dbfilepath", "dbfilepath " + dbfile);
		Log.v("Alarm_receiver", "Alarm_receiver : dbfile" + dbfile);

		// A null instanceId gives the bare name MA10_; otherwise the id, passed through
		// TextUtils.replaceWith with "-" and "", follows the prefix.
		MA10_TABLE_NAME ="MA10_"+(instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");
		// Escape quotes so the id can be embedded safely in SQL string literals
		String safeAlarmId = alarmId != null ? alarmId.replace("'", "''") : null;
		String statusQuery = "select * from '" + MA10_TABLE_NAME + "' where Id= '"+ safeAlarmId +"'";
		Log.v("Alarm_receiver", "Alarm_receiver " + statusQuery);
		Cursor cursor = dbProcessor.executeQuery(statusQuery);
		// Only the first matching row is read; with no row or a null cursor, status stays empty
		// and neither the update nor the dialog happens.
		if(cursor != null && cursor.moveToFirst())
		{
			cursor.getString(cursor.getColumnIndex("Type"));
			status=cursor.getString(cursor.getColumnIndex("Status"));
		}
		if (cursor != null)
		{
			cursor.close();
		}
		// Only status 1 with no running timer registered for this id is marked finished as Status
		// 2, TimeRemaining 0; the local status keeps the value read.
		if(status != "" && Integer.parseInt(status) == 1 && !Ma10IntentService.mapRunningTimer.containsKey(alarmId))
		{
			String updateQuery="update "+ MA10_TABLE_NAME +" set Status="+2+",TimeRemaining='"+0+"' WHERE Id='"+safeAlarmId+"'";
			dbProcessor.executeDBManagement(updateQuery);
		}
		dbProcessor.closeDB();

		KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isScreenLocked = kgMgr.inKeyguardRestrictedInputMode();
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		
		if(isElapsed == 1)
		{
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		
		// Create Notification
		if (isScreenLocked) 
		{
		 // Only this locked-screen variant attaches a sound; unlocked, the notification carries
		 // just the default vibration.
		 myNotification =new NotificationCompat.Builder(context)
	        .setContentTitle(PapyrusConst.APP_NAME)
	        .setContentText(description)
	        .setWhen(System.currentTimeMillis())
	        .setDefaults(Notification.DEFAULT_VIBRATE)
	        .setAutoCancel(true)
	        .setSmallIcon(R.drawable.icon_launcher)
			.setSound(alarmSound)
	        .build();
		}
		
		else
		{
			myNotification = new NotificationCompat.Builder(context)
					.setContentTitle(PapyrusConst.APP_NAME)
					.setContentText(description)
					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_VIBRATE)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.icon_launcher)
					.build();
		}
	    Intent notificationIntent=new Intent();
	    PendingIntent contentIntent=PendingIntent.getActivity(context,0,notificationIntent, 0);
	    myNotification.contentIntent=contentIntent;
	    notificationManager=
	            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(MY_NOTIFICATION_ID++, myNotification);
	    
		// Listeners on this action get event type 6 and the alarm id after the notification is
		// posted.
		Intent i = new Intent("net.dravafen.papertrell.timer.receiver");
		i.putExtra("eventtype", 6);
		i.putExtra("id", alarmId);
		context.sendBroadcast(i);
		// Uses the status read before the update, so an alarm just moved to Status 2 still opens
		// the stop dialog.
		if(status.equalsIgnoreCase("1"))
		{
			Intent myIntent = new Intent(context, Ma10StopAlarmDialog.class);
			myIntent.putExtra("description", description);
			myIntent.putExtra("interval", interval);
			myIntent.putExtra("type", timerRemindertype);
			myIntent.putExtra("millis",millis);
			// Needed because the activity is started from a receiver context, not an activity.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(myIntent);
		}
		return;

	}
}
