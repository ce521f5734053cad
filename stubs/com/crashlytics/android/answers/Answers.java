/*
 * Stand-in for Crashlytics Answers (Fabric, not on Maven Central): keeps the search events logged
 * and sends nothing. Only the members the app calls.
 */
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

	private static final Answers instance = new Answers();
	public final List<SearchEvent> searches = new ArrayList<SearchEvent>();

	public static Answers getInstance() {
		return instance;
	}

	public void logSearch(SearchEvent event) {
		searches.add(event);
	}
}
