/* Stand-in for the old Google AdSense/DoubleClick SDK's ad listener (not the real SDK). */
package com.google.ads;

public interface AdViewListener {
	void onStartFetchAd();

	void onFinishFetchAd();

	void onAdFetchFailure();

	void onClickAd();
}
