package net.dravafen.papertrell.pushnotification;

/**
 * Told the device's push token, or null with false when none could be had.
 */
public interface PushNotificationListener {
	void onReceivePNSToken(String token, boolean isSuccess);
}
