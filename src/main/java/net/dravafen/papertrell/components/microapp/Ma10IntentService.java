package net.dravafen.papertrell.components.microapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.utils.Utils;

/**
 * Runs the MA10 countdowns. Each intent names a timer ("id") and asks to stop it (forceStopOnly),
 * reset it (isReset), start it for "interval" ms, or, with neither, pause it. The countdowns tick on
 * the main thread and outlive the service; progress goes out as the broadcast
 * net.dravafen.papertrell.timer.receiver (eventtype 1 start, 2 tick, 3 finish, 4 pause, 5 reset).
 */
public class Ma10IntentService extends IntentService {

	public static final String ACTION_TIMER = "net.dravafen.papertrell.timer.receiver";
	public static HashMap<String, CustomCountDownTimer> mapRunningTimer = new HashMap<String, CustomCountDownTimer>();

	public Ma10IntentService() {
		super("Ma10IntentService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Context context = getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handleTimer(context, intent);
			}
		});
	}

	private static void handleTimer(final Context context, Intent intent) {
		final String id = intent.getStringExtra("id");
		final String tableName = intent.getStringExtra("tableName");
		CustomCountDownTimer running = mapRunningTimer.remove(id);
		long timeRemaining = running != null ? running.cancel() : 0;

		if (intent.getBooleanExtra("forceStopOnly", false)) {
			return;
		}
		if (intent.getBooleanExtra("isReset", false)) {
			sendEvent(context, id, 5);
		} else if (intent.hasExtra("interval")) {
			long interval = intent.getLongExtra("interval", 0);
			CustomCountDownTimer timer = new CustomCountDownTimer(interval, 1000, id) {
				@Override
				public void onTick(long millisUntilFinished, String id) {
					Intent tick = new Intent(ACTION_TIMER);
					tick.putExtra("count", String.valueOf(millisUntilFinished / 1000));
					sendEvent(context, id, 2, tick);
				}

				@Override
				public void onFinish(String id) {
					mapRunningTimer.remove(id);
					if (tableName != null) {
						DBProcessor dbProcessor = new DBProcessor(context, 1);
						dbProcessor.openDbIfClosed();
						ContentValues values = new ContentValues();
						values.put("Status", 2);
						values.put("TimeRemaining", "0");
						dbProcessor.myDb.update(tableName, values, "Id=?", new String[] { id });
						dbProcessor.closeDB();
					}
					sendEvent(context, id, 3);
				}
			};
			mapRunningTimer.put(id, timer);
			// the count shown at once, in seconds as the ticks give it
			Intent start = new Intent(ACTION_TIMER);
			start.putExtra("endTimeValue", interval / 1000);
			sendEvent(context, id, 1, start);
			timer.start();
		} else if (running != null) {
			Intent pause = new Intent(ACTION_TIMER);
			pause.putExtra("timeRemainingForResume", timeRemaining);
			sendEvent(context, id, 4, pause);
		}
		Utils.Logd("Ma10IntentService", "timer " + id + " running: " + mapRunningTimer.containsKey(id));
	}

	private static void sendEvent(Context context, String id, int eventType) {
		sendEvent(context, id, eventType, new Intent(ACTION_TIMER));
	}

	private static void sendEvent(Context context, String id, int eventType, Intent i) {
		i.putExtra("id", id);
		i.putExtra("eventtype", eventType);
		context.sendBroadcast(i);
	}

	/** Milliseconds left on a running timer, 0 when it is not running. */
	public static long getCountOf(String id) {
		CustomCountDownTimer timer = mapRunningTimer.get(id);
		return timer == null ? 0 : timer.getCurrentTick();
	}

	/** The day of an epoch-millisecond time as dd/MM/yyyy, the form MA10Adapter parses back. */
	public static String getDateFromMillis(long millis) {
		return new SimpleDateFormat("dd/MM/yyyy").format(new Date(millis));
	}
}
