package net.dravafen.papertrell.pushnotification;

import android.content.Context;

/**
 * Stands in for the Google Cloud Messaging registration: GCM (Google Play services) is not part
 * of this build, so no token can be had and the listener is told so, as ADMKindle does when ADM
 * is missing. Push messages still arrive through GCMBroadcastReceiver.
 */
public class GCMHandler implements IPNSListener {

	public GCMHandler(Context mContext) {
	}

	@Override
	public void retrieveRegistrationID(Context mContext, PushNotificationListener pnsListener) {
		pnsListener.onReceivePNSToken(null, false);
	}
}
