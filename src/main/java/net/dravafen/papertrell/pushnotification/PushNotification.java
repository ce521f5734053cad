/*
 * Singleton that chooses a push service from the store-type string resource and asks it for a
 * registration token, which comes back through the caller's listener. getPNSToken stores the
 * context and listener. Only when the network is available does it build GCMHandler for Play
 * builds or ADMKindle for Kindle builds.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.Context;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.Utils;

public class PushNotification {

	private Context context;
	private PushNotificationListener pnsListener;
	private IPNSListener pns;

	private static PushNotification instance = new PushNotification();

	private PushNotification() {
	};

	public static PushNotification getInstance() {
		return instance;
	}

	public void getPNSToken(Context mContext, PushNotificationListener pnsListener) 
	{
		this.context = mContext;
		this.pnsListener = pnsListener;

		String currStoreType = mContext.getResources().getString(R.string.curr_app_store_type);
		
		if (Utils.checkNetworkStatus(mContext)) 
		{
			if (currStoreType.equals(mContext.getResources().getString(R.string.app_store_type_play)))
				pns = new GCMHandler(mContext);
			else if (currStoreType.equals(mContext.getResources().getString(R.string.app_store_type_kindle)))
				pns = new ADMKindle();
			else if (currStoreType.equals(mContext.getResources().getString(R.string.app_store_type_nook))) 
			{// Not implemented
				// for
				// NOOK
			} 
			else if (currStoreType.equals(mContext.getResources().getString(R.string.app_store_type_samsung)))
			{// Not implemented
				// for
				// SAMSUNG
			}

			// Nook and Samsung builds never set a handler. In that case, or when offline, the
			// listener gets no callback at all.
			if (pns != null)
				pns.retrieveRegistrationID(mContext, pnsListener);
		}
	}
}
