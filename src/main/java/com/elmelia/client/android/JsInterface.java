/*
 * Passes calls from the page's JavaScript to a listener. The @JavascriptInterface methods run on a
 * WebView thread, not the UI thread, so each one posts its call to the main looper. As a result
 * the listener runs only on the UI thread, in the order the page made the calls.
 */
package com.elmelia.client.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The object the talk2me page reaches as window.Elmelia; calls are handed to the UI thread.
 */
final class JsInterface {

	interface JsInterfaceListener {
		void onDone();
		void onScheme(String scheme);
	}

	private final JsInterfaceListener listener;
	/**
	 * Bound to the main looper whatever thread builds this object, so posts always reach the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	JsInterface(JsInterfaceListener listener) {
		this.listener = listener;
	}

	@JavascriptInterface
	public void onDone() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDone();
			}
		});
	}

	@JavascriptInterface
	public void onScheme(final String scheme) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onScheme(scheme);
			}
		});
	}
}
