/*
 * Holds one MA10 timer or alarm row for the list code. Setters exist only for the values that
 * change while the row is shown: status, remaining time, the paused flag, and the alarm date and
 * time. setTimerAlarm schedules the ring of a timer with AlarmManager as a broadcast to
 * AlarmReceiver. stopTimerAlarm cancels it through MA10AddNew.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * One row of an MA10 table (a timer or an alarm), as MA10.bindList reads it. Status: 0 idle, 1
 * running, 2 done. TimeRemaining is in milliseconds.
 */
public class TimerRemiderData {

	/**
	 * alarmDate and alarmTime are not set by the constructor and stay null until their setters
	 * run.
	 */
	private String id, timerReminderTitle, timerReminderInterval, startTime, endTime, type,
			papertrellInternalLink, eventIdentifier, alarmDate, alarmTime;
	private int status;
	private long timeRemaining;
	/**
	 * Not set by the constructor, so every new object starts unpaused.
	 */
	private boolean isPaused;

	public TimerRemiderData(String id, String timerReminderTitle, String timerReminderInterval,
			String startTime, String endTime, String type, String papertrellInternalLink,
			String eventIdentifier, int status, long timeRemaining) {
		this.id = id;
		this.timerReminderTitle = timerReminderTitle;
		this.timerReminderInterval = timerReminderInterval;
		this.startTime = startTime;
		this.endTime = endTime;
		this.type = type;
		this.papertrellInternalLink = papertrellInternalLink;
		this.eventIdentifier = eventIdentifier;
		this.status = status;
		this.timeRemaining = timeRemaining;
	}

	/**
	 * Rings the timer through AlarmReceiver when millisFromNow have passed, at the exact moment (the
	 * same PendingIntent as MA10AddNew.setOrStopAlarm, so stopTimerAlarm cancels it).
	 */
	public void setTimerAlarm(boolean isElapsed, String id, long millisFromNow, Context context,
			String title, String interval, String type) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("description", title);
		intent.putExtra("interval", interval);
		intent.putExtra("millis", millisFromNow);
		intent.putExtra("type", type);
		intent.putExtra("Id", id);
		// Sent as an int, 1 or 0, not as a boolean.
		intent.putExtra("isElapsed", isElapsed ? 1 : 0);
		// A PendingIntent is matched by its intent's data but not by its extras, and the request
		// code below is always 1. This per-id URI therefore keeps one alarm per timer, and
		// scheduling the same id again replaces that timer's alarm.
		intent.setData(Uri.parse("myalarms://" + id));
		PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A wall-clock trigger time, e.g. 90000 ms from now fires 90 seconds after this call;
		// RTC_WAKEUP wakes the device for it.
		long triggerAt = System.currentTimeMillis() + millisFromNow;
		// From Android 12, exact alarms need the user's permission. Without it the alarm is
		// scheduled inexactly with set and may ring after triggerAt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, sender);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android 6 this exact variant still fires while the device is idle in Doze.
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, sender);
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, sender);
		}
	}

	public void stopTimerAlarm(String id, Context context) {
		// Cancels through MA10AddNew.setOrStopAlarm with false and only the id filled in.
		MA10AddNew.setOrStopAlarm(false, context, id, 0, "", "", "", true);
	}

	public String getId() {
		return id;
	}

	public String getTimerReminderTitle() {
		return timerReminderTitle;
	}

	public String getTimerReminderInterval() {
		return timerReminderInterval;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getType() {
		return type;
	}

	public String getPapertrellInternalLink() {
		return papertrellInternalLink;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTimeRemaining() {
		return timeRemaining;
	}

	public void setTimeRemaining(long timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public void setAlarmDate(String alarmDate) {
		this.alarmDate = alarmDate;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}
}
