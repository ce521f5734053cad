package net.dravafen.papertrell.pushnotification;

import android.content.Context;

/**
 * Hands the ADM registration to ADMHandler, or reports a null token with false when the ADM
 * library cannot be loaded.
 */
public class ADMKindle implements IPNSListener {

	// IPNSListener implementation
	@Override
	public void retrieveRegistrationID(Context mContext,
			PushNotificationListener pnsListener) {

		// Delegate to ADM when the ADM library is present on the device.
		
		if (checkADMAvailability()) {
			ADMHandler admHandler = new ADMHandler();
			admHandler.retrieveRegistrationID(mContext, pnsListener);
		} else {
			pnsListener.onReceivePNSToken(null, false);
		}
	}

	// Checks whether the Amazon Device Messaging class can be loaded
	public static boolean checkADMAvailability() {
		boolean available = false;
		try {
			// A missing class throws ClassNotFoundException, which is the sign that ADM is
			// unavailable on this device.
			Class.forName("com.amazon.device.messaging.ADM");
			available = true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			available = false;
		}
		return available;
	}
}
