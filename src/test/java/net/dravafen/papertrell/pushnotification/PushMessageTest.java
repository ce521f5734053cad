/*
 * Sends a push message to the app the way the messaging service delivers it. It then checks the
 * notification built from the message's JSON data and where tapping that notification leads.
 */
package net.dravafen.papertrell.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c.PapyrusLogin;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own application and
	 * notification shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = Shadows
			.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private void push(String json) {
		// The broadcast is addressed to this package, with the package name as its category, and
		// carries the message JSON in data. Idling the looper then runs the receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("data", json));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pushMessageBecomesANotificationWhoseTapOpensTheAppAtTheLink() {
		push("{\"alert\":\"New title on the shelf\",\"title\":\"Papertrell\",\"sound\":\"default\",\"badge\":3,"
				+ "\"^d\":\"papertrell://navigatetoshelf/titledescription/81104\"}");
		// The alert becomes the notification text, the title its title and the badge its number.
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Papertrell", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New title on the shelf", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, n.number);
		// The tap's saved intent opens PapyrusLogin, which passes the ^d link on as NAVIGATION_URL
		// when it starts the next screen.
		Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		PapyrusLogin launcher = Robolectric.buildActivity(PapyrusLogin.class, tap).setup().get();
		Intent store = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals(Uri.parse("papertrell://navigatetoshelf/titledescription/81104"),
				store.getExtras().get(PapyrusConst.NAVIGATION_URL));
	}

	@Test
	public void messageWithoutAlertOrWithABadBadgeIsIgnored() {
		// A message without an alert, and one whose badge is not a number, post nothing.
		push("{\"title\":\"Papertrell\"}");
		push("{\"alert\":\"Hi\",\"badge\":\"many\"}");
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
