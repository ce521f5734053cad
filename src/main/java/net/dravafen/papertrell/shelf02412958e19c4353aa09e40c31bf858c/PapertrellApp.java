/*
 * Starts the Flurry agent once when the application process is created, keyed by the flurry_id
 * string resource.
 */
package net.dravafen.papertrell.shelf02412958e19c4353aa09e40c31bf858c;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class PapertrellApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		FlurryAgent.init(this, getResources().getString(R.string.flurry_id));
	}

}
