/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (Maven Central serves no build with this API).
 * It keeps the key, the open sessions and the events logged, and sends nothing; only the members
 * the app calls.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	static String apiKey;
	public static int openSessions;
	/** Each event logged: its name, then its parameters. */
	public static final List<String> loggedEvents = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static void init(Context context, String key) {
		apiKey = key;
	}

	public static void onStartSession(Context context, String key) {
		apiKey = key;
		openSessions++;
	}

	public static void onEndSession(Context context) {
		openSessions--;
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		loggedEvents.add(eventName + " " + parameters);
	}
}
