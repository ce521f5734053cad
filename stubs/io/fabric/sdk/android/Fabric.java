/*
 * Stand-in for Fabric (not on Maven Central): keeps the kits it was started with and sends
 * nothing. Only the members the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

	public static final List<Object> kits = new ArrayList<Object>();

	public static void with(Context context, Crashlytics kit) {
		kits.add(kit);
	}
}
