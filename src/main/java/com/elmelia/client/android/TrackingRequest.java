package com.elmelia.client.android;

import com.elmelia.client.android.AdUtils.AdLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each tracker URL as one GET in the background; the answer is discarded.
 */
final class TrackingRequest extends BackgroundTask<String, Void, Void> {

	@Override
	public Void doInBackground(String... urls) {
		for (String url : urls) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				InputStream is = connection.getInputStream();
				// Read to the end so the request completes before the stream is closed.
				while (is.read() >= 0) {
				}
				is.close();
				connection.disconnect();
			} catch (Exception e) {
				AdLogger.warn(this, "Tracking request failed - " + url + " - " + e);
			}
		}
		return null;
	}
}
