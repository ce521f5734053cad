/*
 * Stand-in for Crashlytics Answers' SearchEvent: a query and its custom attributes. Only the
 * members the app calls.
 */
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public class SearchEvent {

	public String query;
	public final Map<String, String> customAttributes = new HashMap<String, String>();

	public SearchEvent putQuery(String query) {
		this.query = query;
		return this;
	}

	public SearchEvent putCustomAttribute(String key, String value) {
		customAttributes.put(key, value);
		return this;
	}
}
