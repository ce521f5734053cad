/*
 * Sends one analytics event per tracking link. process takes the event name from the URL path and
 * the parameters from the query, adds the current book id, writes a debug log line and passes both
 * to FlurryAgent.
 */
package net.dravafen.papertrell.analytics;

import android.content.Context;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.Utils;

/**
 * A page's tracking link, papertrell://trackevent/<event name>?<param>=<value>&...: logs the event
 * with its parameters and the current book id.
 */
public class EventTrackingProcessor {

	private final Context mContext;
	private final String url;

	public EventTrackingProcessor(Context context, String url) {
		this.mContext = context;
		this.url = url;
	}

	public void process() {
		Uri uri = Uri.parse(url);
		String path = uri.getPath() == null ? "" : uri.getPath();
		String eventName = path.startsWith("/") ? path.substring(1) : path;
		if (eventName.equals("")) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		// This is added last, so a query parameter named BookId is replaced by the current book
		// id.
		params.put("BookId", PapyrusConst.CURRENT_BOOK_ID);
		Utils.Logd("trackevent", mContext.getClass().getSimpleName() + " " + eventName + " " + params);
		FlurryAgent.logEvent(eventName, params);
	}
}
