package net.dravafen.papertrell.pushnotification;

import android.content.Context;

/**
 * Reads the Amazon Device Messaging registration id through the ADM library found on the device
 * (ADMKindle calls this only when the library loads).
 */
public class ADMHandler implements IPNSListener {

	@Override
	public void retrieveRegistrationID(Context mContext, PushNotificationListener pnsListener) {
		String registrationId = null;
		try {
			Class<?> admClass = Class.forName("com.amazon.device.messaging.ADM");
			Object adm = admClass.getConstructor(Context.class).newInstance(mContext);
			registrationId = (String) admClass.getMethod("getRegistrationId").invoke(adm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pnsListener.onReceivePNSToken(registrationId, registrationId != null);
	}
}
