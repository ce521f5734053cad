package net.dravafen.papertrell.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position (GPS, else network), read when asked; 0 when none is known or
 * location access is not granted. Creating it starts nothing.
 */
public class GPSTracker {

	private final Context mContext;

	public GPSTracker(Context context) {
		mContext = context;
	}

	private Location getLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		try {
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			Utils.Logd("GPSTracker", "no location: " + e);
			return null;
		}
	}

	public double getLatitude() {
		Location location = getLocation();
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = getLocation();
		return location == null ? 0 : location.getLongitude();
	}
}
