/*
 * Stand-in for Crashlytics (Fabric, not on Maven Central): the crash-reporting kit handed to
 * Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
