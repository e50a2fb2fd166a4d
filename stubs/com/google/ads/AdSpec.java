/* Stand-in for the old Google AdSense/DoubleClick SDK's ad spec (not the real SDK): what a GoogleAdView is asked to show. */
package com.google.ads;

public abstract class AdSpec {

	/** The publisher id or key name the ad is asked for; null or empty means none. */
	abstract String getKey();

	/** The text of the placeholder ad. */
	abstract String describe();
}
