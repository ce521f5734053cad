/*
 * Keeps at most one partial wake lock in a static field, so acquire and release may be called from
 * different places, which all share that one lock.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a push message is handled.
 */
public class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// Releasing first means a second acquire never leaves the earlier lock held with nothing
		// referring to it.
		release();
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "papertrell:push");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}
}
