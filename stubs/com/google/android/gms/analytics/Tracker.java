/*
 * Stand-in for Google Analytics' Tracker: keeps every hit sent, with the screen name set at the
 * time, and sends nothing. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final String trackingId;
	public final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		if (screenName != null)
			sent.put("screenName", screenName);
		sentHits.add(sent);
	}
}
