/*
 * Drives the MA10 reminders component end to end under Robolectric. Reminders go in as a JSON
 * array through PapyrusBaseLibraryActivity.executeInComponent, and then the MA10 screen,
 * Ma10IntentService, AlarmReceiver and Ma10StopAlarmDialog are each built or called by hand.
 * Results are read back from the shadow AlarmManager, the posted notifications and the Status
 * column of MA10_ma10. MicroAppBook.open must run first in each test, since it sets the
 * application, the book and the inline AsyncTasks that the later calls rely on.
 * Ma10IntentService.mapRunningTimer is static, so the service and the assertions share the timer
 * state.
 */
package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;

/**
 * A page adds a countdown and an alarm to MA10; the countdown runs in Ma10IntentService and
 * finishes, the alarm rings through AlarmReceiver and is stopped, and both are armed again on boot.
 */
@RunWith(RobolectricTestRunner.class)
public class MA10TimersAlarmsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Wraps the JSON in the same "hashMapExtra" query map a page sends, with method addreminder.
	 * It then idles the main looper 10 ms so that work posted by the component runs before the
	 * caller checks alarms.
	 */
	static void addReminders(Context context, String json) {
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("method", "addreminder");
		query.put("parameters", json);
		Bundle extras = new Bundle();
		extras.putSerializable("hashMapExtra", query);
		PapyrusBaseLibraryActivity.executeInComponent(context, "ma10", extras, null);
		MicroAppBook.idle(10);
	}

	/**
	 * Builds one reminder object with an empty internal link and startNow false. The values are
	 * pasted in unescaped, so they must hold no double quotes or backslashes.
	 */
	static String reminder(String id, String type, String title, String time, String date) {
		return "{\"id\":\"" + id + "\",\"papertrellInternalLink\":\"\",\"time\":\"" + time + "\",\"title\":\"" + title
				+ "\",\"type\":\"" + type + "\",\"date\":\"" + date + "\",\"startNow\":\"false\"}";
	}

	/**
	 * Each scheduled PendingIntent carries a data URI whose host is the reminder id, so this lists
	 * the armed ids in the order the shadow returns the alarms.
	 */
	static List<String> armed(ShadowAlarmManager alarms) {
		List<String> ids = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			ids.add(Shadows.shadowOf(alarm.operation).getSavedIntent().getData().getHost());
		}
		return ids;
	}

	@Test
	public void countdownFinishesAlarmRingsAndIsStoppedAndBothSurviveAReboot() throws Exception {
		MicroAppBook.open(stub);
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// Now plus 86,400,000 ms, one day, written in the unpadded d/M/yyyy form the date field
		// takes, so the 07:30 alarm always lies in the future.
		String tomorrow = new SimpleDateFormat("d/M/yyyy").format(System.currentTimeMillis() + 86400000L);
		addReminders(page, "[" + reminder("t1", "timer", "Tea 100%", "00:00:03", "") + ","
				+ reminder("a1", "alarm", "Wake up", "07:30:00", tomorrow) + "]");
		AlarmManager am = (AlarmManager) page.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = Shadows.shadowOf(am);
		// Only the alarm is armed: the timer was added with startNow false and schedules nothing
		// until Start is tapped.
		assertEquals("[a1]", armed(alarms).toString());

		MA10 ma10 = Robolectric.buildActivity(MA10.class, MicroAppBook.component("ma10")).setup().get();
		MicroAppBook.idle(10);
		ListView list = (ListView) ma10.findViewById(R.id.lvContent);
		// The timer is the first row of the list.
		assertEquals("Tea 100%", ((TextView) list.getChildAt(0).findViewById(R.id.tvCaption)).getText().toString());

		list.getChildAt(0).findViewById(R.id.btnStart).performClick();
		// Robolectric only records the started service, so the test builds Ma10IntentService with
		// that intent and calls onHandleIntent itself.
		Intent start = Shadows.shadowOf(MicroAppBook.app).getNextStartedService();
		Robolectric.buildIntentService(Ma10IntentService.class, start).create().get().onHandleIntent(start);
		// 1.5 s into the 3 s countdown, the timer is still in the running map and its row holds
		// Status 1. At 3.5 s it has left the map, its row holds 2 and the subcaption reads
		// 00:00:00.
		MicroAppBook.idle(1500);
		assertTrue(Ma10IntentService.mapRunningTimer.containsKey("t1"));
		assertEquals("1", MicroAppBook.query("select Status from MA10_ma10 where Id = ?", "t1"));
		MicroAppBook.idle(2000);
		assertFalse(Ma10IntentService.mapRunningTimer.containsKey("t1"));
		assertEquals("2", MicroAppBook.query("select Status from MA10_ma10 where Id = ?", "t1"));
		assertEquals("00:00:00", ((TextView) list.getChildAt(0).findViewById(R.id.tvSubCaption)).getText().toString());

		// Hands a1's saved intent to AlarmReceiver directly, as the alarm going off would.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
			if (fired.getData().getHost().equals("a1")) {
				new AlarmReceiver().onReceive(MicroAppBook.app, fired);
			}
		}
		List<Notification> posted = Shadows.shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Wake up", posted.get(posted.size() - 1).extras.getString(Notification.EXTRA_TEXT));
		// Ringing also starts Ma10StopAlarmDialog. Setting it up shows the alert whose positive
		// button stops the alarm, which finishes the dialog and leaves a1 at Status 2.
		Intent ringing = Shadows.shadowOf(MicroAppBook.app).getNextStartedActivity();
		assertEquals(Ma10StopAlarmDialog.class.getName(), ringing.getComponent().getClassName());
		Ma10StopAlarmDialog dialog = Robolectric.buildActivity(Ma10StopAlarmDialog.class, ringing).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MicroAppBook.idle(10);
		assertTrue(dialog.isFinishing());
		assertEquals("2", MicroAppBook.query("select Status from MA10_ma10 where Id = ?", "a1"));

		// before the reboot: another alarm, and the timer running again
		addReminders(page, "[" + reminder("a2", "alarm", "Lunch", "12:00:00", tomorrow) + "]");
		// Reset then Start leaves t1 running again, so both t1 and the new a2 are due to be
		// re-armed after the reboot.
		list.getChildAt(0).findViewById(R.id.btnReset).performClick();
		list.getChildAt(0).findViewById(R.id.btnStart).performClick();
		// Cancelling every alarm empties the shadow's schedule, as a reboot would.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			am.cancel(alarm.operation);
		}
		assertTrue(armed(alarms).isEmpty());

		// The boot broadcast must re-arm from stored state alone; if the check fails, its message
		// lists what was armed.
		new AlarmReceiver().onReceive(MicroAppBook.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<String> rearmed = armed(alarms);
		assertTrue(rearmed.toString(), rearmed.contains("a2") && rearmed.contains("t1"));
	}

	@Test
	public void anAlarmSwitchedOffWithOneTapStaysOffWhenTheAlarmListOpens() throws Exception {
		MicroAppBook.open(stub);
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		String tomorrow = new SimpleDateFormat("d/M/yyyy").format(System.currentTimeMillis() + 86400000L);
		addReminders(page, "[" + reminder("a1", "alarm", "Wake up", "07:30:00", tomorrow) + "]");
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) page.getSystemService(Context.ALARM_SERVICE));
		assertEquals("[a1]", armed(alarms).toString());

		MA10 ma10 = Robolectric.buildActivity(MA10.class, MicroAppBook.component("ma10")).setup().get();
		MicroAppBook.idle(10);
		// Opens the alarm list, whose rows carry the ON/OFF toggle in btnStop.
		ma10.findViewById(MA10.BTN_ALARM_ID).performClick();
		MicroAppBook.idle(100);
		ListView list = (ListView) ma10.findViewById(R.id.lvContent);
		TextView toggle = (TextView) list.getChildAt(0).findViewById(R.id.btnStop);
		assertEquals("ON", toggle.getText().toString());
		// One tap turns a1 off: its Status becomes 0 and its alarm is cancelled at once.
		toggle.performClick();
		assertEquals("0", MicroAppBook.query("select Status from MA10_ma10 where Id = ?", "a1"));
		assertTrue(armed(alarms).isEmpty());

		// Opens MA10 a second time with remindertype alarm in the extras, as a link into the alarm
		// list does. Opening that list must not re-arm the alarm that was switched off.
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("remindertype", "alarm");
		Bundle extras = new Bundle();
		extras.putSerializable("hashMapExtra", query);
		Robolectric.buildActivity(MA10.class, PapyrusBaseLibraryActivity.initIntent(MicroAppBook.app,
				"/app/components/component[@instanceId='ma10']", extras)).setup();
		MicroAppBook.idle(10);
		assertTrue(armed(alarms).toString(), armed(alarms).isEmpty());
	}
}
