/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (Maven Central serves no build with this API).
 * It keeps the key and sends nothing; only the members the app calls.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	static String apiKey;

	private FlurryAgent() {
	}

	public static void init(Context context, String key) {
		apiKey = key;
	}
}
