/*
 * Stand-in for the old AdMob SDK's settings (not the real SDK): holds the publisher id that
 * AdView requests are made with.
 */
package com.admob.android.ads;

public class AdManager {

	private static String sPublisherId;

	public static void setPublisherId(String publisherId) {
		sPublisherId = publisherId;
	}

	static String getPublisherId() {
		return sPublisherId;
	}
}
