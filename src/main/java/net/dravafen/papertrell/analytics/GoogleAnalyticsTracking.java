package net.dravafen.papertrell.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.Utils;

/**
 * Sends events through one process-wide tracker kept in PapyrusConst.GOOGLE_TRACKER. The first
 * instance creates it and later instances reuse it.
 */
public class GoogleAnalyticsTracking {

	public static int GENERAL_TRACKER = 0;

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	private String analyticsCategory = "";
	private String analyticsScreenName = "";
	private String analyticsAction = "";
	private Context mContext;

	private String userId;
	

	public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Setup runs only while the shared tracker is null, so the user tracking status is read once
	 * per process and not re-read by later instances.
	 */
	public GoogleAnalyticsTracking(Context context) {
		this.mContext = context;
		if (PapyrusConst.GOOGLE_TRACKER == null) {
			initGoogleAnalytics();
		}
	}

	private void initGoogleAnalytics() {
		setGoogleTrackingSharedPrefernce();
		PapyrusConst.GOOGLE_TRACKER = getTracker(TrackerName.APP_TRACKER);
	}

	private void setGoogleTrackingSharedPrefernce() {
		PapyrusConst.GOOGLE_SET_USER_TRACKING = Utils.getGoogleTrackingStatus(mContext);
	}

	/**
	 * Stores the values and sends one event at once. The id passed in is attached only when user
	 * tracking is on.
	 */
	public void setAnalyticsParameters(String screenName, String category,
			String eventName, String id) {
		this.analyticsScreenName = screenName;
		this.analyticsCategory = category;
		this.analyticsAction = eventName;
		this.userId = id;
		
		// The resolved id is not used; the id passed in is what gets tracked.
		if (MBConst.USER_ID != null && !MBConst.USER_ID.equalsIgnoreCase("")) {
			String trackingId = MBConst.USER_ID;
		} else {
			String trackingId = MBConst.ACCESS_TOKEN;
		}

		sendUserEvents();
	}

	/**
	 * The screen name is set on the shared tracker just for this hit and cleared after the send,
	 * so it does not carry over to later hits.
	 */
	private void sendUserEvents() {
		PapyrusConst.GOOGLE_TRACKER.setScreenName(analyticsScreenName);
		HitBuilders.EventBuilder eventBuilder;
		// Custom dimension 1 holds the id only when tracking is enabled. Otherwise the event has
		// only a category and an action.
		if (PapyrusConst.GOOGLE_SET_USER_TRACKING)
			eventBuilder = new HitBuilders.EventBuilder().setCategory(analyticsCategory)
					.setAction(analyticsAction).setCustomDimension(1, userId);
		else
			eventBuilder = new HitBuilders.EventBuilder().setCategory(analyticsCategory)
					.setAction(analyticsAction);
		if(PapyrusConst.GOOGLE_TRACKER != null)
			PapyrusConst.GOOGLE_TRACKER.send(eventBuilder.build());

		PapyrusConst.GOOGLE_TRACKER.setScreenName(null);

		Utils.Logd("GoogleAnanytics", "UserAccessToken :-" + userId + " ScreeName :-"
				+ analyticsScreenName + " UserAction :- " + analyticsAction
				+ " Analytics Category :- " + analyticsCategory);
	}

	/**
	 * Gets the requested Tracker instance. Tracker instances are lazy-created.
	 *
	 * @param trackerId
	 *            The type of the tracker that needs to be used.
	 * @return The requested tracker.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		// A tracker object exists not already. So create it.
		if (!mTrackers.containsKey(trackerId)) {
			// Get a connection to Google Analytics.
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);

			Tracker t = analytics.newTracker(mContext.getResources().getString(
					R.string.google_analytics_key));
			mTrackers.put(trackerId, t);
		}

		// Every TrackerName gets a tracker built from the same key resource. The map caches one
		// per name, and synchronized keeps the check and put atomic.
		return mTrackers.get(trackerId);
	}

}
