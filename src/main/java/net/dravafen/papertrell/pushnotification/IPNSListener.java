package net.dravafen.papertrell.pushnotification;

import android.content.Context;

/**
 * A push service (GCM, ADM) asked for this device's registration token.
 */
public interface IPNSListener {
	void retrieveRegistrationID(Context mContext, PushNotificationListener pnsListener);
}
