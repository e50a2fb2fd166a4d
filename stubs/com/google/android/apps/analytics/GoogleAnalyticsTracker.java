/*
 * Stand-in for the old Google Analytics tracker (not the real SDK): the app only uses it as a
 * type.
 */
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {
}
