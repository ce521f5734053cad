/*
 * Handles broadcasts that carry either a push registration ID or a message payload. onReceive
 * holds a wake lock while it handles the intent: a non-empty "registration_id" extra is only
 * logged, and anything else is passed to receiveNotification. receiveNotification parses the JSON
 * string in the "data" extra and shows it as a notification through NotificationUtils. mContext is
 * overwritten on every broadcast.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.dravafen.papertrell.baselibrary.PushNotificationObject;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.NotificationUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Intents with no extras are ignored, so no wake lock is taken for them.
		if (intent != null && intent.getExtras() != null) 
		{
			mContext = context;
			String registrationID = null;

			Bundle extra = intent.getExtras();
			
			if (extra.containsKey("registration_id")) 
				{
					registrationID = extra.getString("registration_id");
				}

			// The lock covers both branches below and is released once after them.
			WakeLocker.acquire(mContext);
			
			// An empty ID is treated like a missing one, so the intent goes down the message path.
			if (registrationID != null && !registrationID.equalsIgnoreCase("")) 
			{
				Utils.Logd("PUSH NOTIFICATION",mContext.getResources().getString(R.string.str_new_message) + registrationID);
				CustomLog.writeCustomLog("PUSH NOTIFICATION function onReceive :- " + " GCMBroadcastReceiver class");
				
				// This will be executed at the time of registration only
				CustomLog.writeCustomLog("PUSH NOTIFICATION"+ mContext.getResources().getString(R.string.str_new_message) + registrationID);
			}
			else 
			{
				// This will be executed when message is received.
				receiveNotification(extra, context);
			}
			WakeLocker.release();
		}
	}

	// On Message received
	private void receiveNotification(Bundle extras, Context mContext) 
	{
		try 
				{
					String dataString = "", message = "", deepLink = "", sound = "", title = "";
					int badge = 0;
					
					if (null != extras)
						dataString = extras.getString("data");
					
					// A missing or empty "data" extra produces no notification and no log.
					if (dataString != null && !dataString.equalsIgnoreCase(""))
					{
						JSONObject jObject = new JSONObject(dataString);
						// "alert" is required, because getString throws JSONException when it is
						// absent and no notification is then shown. The other keys are optional
						// and keep their defaults: empty strings, and a badge of 0.
						message = jObject.getString("alert");
						
						if (jObject.has("^d"))
							deepLink = jObject.getString("^d");
						if (jObject.has("sound"))
							sound = jObject.getString("sound");
						if (jObject.has("title"))
							title = jObject.getString("title");
						if (jObject.has("badge"))
							badge = jObject.getInt("badge");

						PushNotificationObject pnObject = new PushNotificationObject(title, message, deepLink, sound, badge);

						NotificationUtils notifyUtils = new NotificationUtils(mContext);
						notifyUtils.showNotificationMessage(pnObject);
						
						Utils.Logd("PUSH NOTIFICATION", dataString);
					}
				} 
				catch (JSONException e) 
				{
					// The parse error is logged and swallowed, so onReceive still reaches the
					// wake-lock release.
					CustomLog.writeCustomLog("PUSH NOTIFICATION function receiveNotification :- " + " GCMBroadcastReceiver class");
					CustomLog.writeCustomLog(e.getLocalizedMessage());
					e.printStackTrace();
				}
	}
}
