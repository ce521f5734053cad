/*
 * Builds one notification per received push object and posts it right away. The tap target is the
 * app's own launch intent, and a non-empty deep link is attached to it. An empty title falls back
 * to the app label. Badge and sound are applied only when they are set.
 */
package net.dravafen.papertrell.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.PushNotificationObject;
import net.dravafen.papertrell.baselibrary.R;

/**
 * Shows a received push message as a notification. Tapping it starts the app's launcher with the
 * message's deep link as the intent data (read by PapyrusLogin) and as the standalone navigation
 * extra.
 */
public class NotificationUtils {

	private final Context mContext;

	public NotificationUtils(Context context) {
		mContext = context;
	}

	public void showNotificationMessage(PushNotificationObject pnObject) {
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		// Without a launch intent for the package, a bare intent is used so the notification can
		// still be built and posted.
		if (intent == null) {
			intent = new Intent();
		}
		// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP brings an
		// already open launcher to the front instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (pnObject.getDeepLink() != null && !pnObject.getDeepLink().equals("")) {
			intent.setData(Uri.parse(pnObject.getDeepLink()));
			intent.putExtra(PapyrusConst.APP_NAVIGATION_EXTRA_DATA_KEY, pnObject.getDeepLink());
		}
		// Masking to the low 28 bits keeps the id positive. It also serves as the request code, so
		// each notification gets its own PendingIntent and extras are not overwritten by
		// FLAG_UPDATE_CURRENT. Two messages in the same millisecond share an id, and the second
		// replaces the first.
		int notificationId = (int) (System.currentTimeMillis() & 0xfffffff);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String title = pnObject.getTitle();
		if (title == null || title.equals("")) {
			title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(title);
		builder.setContentText(pnObject.getMessage());
		builder.setTicker(pnObject.getMessage());
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		// A badge of zero or less shows no number.
		if (pnObject.getBadge() > 0) {
			builder.setNumber(pnObject.getBadge());
		}
		// Any non-empty sound value plays the default sound; the value's content is not used.
		if (pnObject.getSound() != null && !pnObject.getSound().equals("")) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, builder.build());
	}
}
