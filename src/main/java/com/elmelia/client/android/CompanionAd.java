/*
 * Drives the talk2me web page for an ad session. It builds an AdView, exposes a JsInterface to it
 * under the name Elmelia, and, when the ad has a talk2MeUrl, loads it and fires the ad's tvi
 * trackers. Navigation stays anchored to that page: the done callback, certain URL schemes and the
 * back key on the canvas page all reload it. The container is shown for other pages and hidden
 * once the talk2me page finishes loading.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

final class CompanionAd implements JsInterface.JsInterfaceListener, AdView.AdListener, AdDialogActivity.AdEventListener {
	private Activity activity;
	private AdDialogActivity session;
	private AdView webView;
	private AdPlistParser.AdItem config;

	CompanionAd(Activity activity, AdDialogActivity session) {
		AdUtils.AdLogger.debug(this, "TALK2ME VIEW CONSTRUCTOR");
		this.activity = activity;
		this.session = session;
		this.webView = new AdView(this.activity);
		this.webView.setListener(this);
		this.webView.addJsInterface(new JsInterface(this), "Elmelia", session.getAd().talk2MeUrl);
		this.webView.setId(65537);
		this.config = this.session.getAd();
		final String url = config.talk2MeUrl;
		if (url != null) {
			webView.loadUrl(url);
			fireTrackers(config, AdUtils.AdEvents.tvi);
		}
	}

	@Override
	public Dialog createDialog(int id) {
		return null;
	}

	@Override
	public void onResume() {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always consumes the key: it closes the activity on the talk2me page or when no page
		// is loaded, returns home from the canvas page, and otherwise steps back in web history if
		// there is any.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final String url = webView.getWebView().getUrl();
			// return the user to the parent activity if there's no url
			if (url == null) {
				this.activity.finish();
				return true;
			}
			if (url.equals(config.talk2MeUrl)) {
				activity.finish();
			}
			else if (webView.getWebView().getUrl().equals(config.canvasUrl)) {
				loadHome();
			}
			else if (webView.getWebView().canGoBack()) {
				webView.getWebView().goBack();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {}

	@Override
	public void onStop() {}

	@Override
	public void onDone() {
		loadHome();
	}

	@Override
	public void onScheme(String scheme) {
		AdUtils.AdLogger.debug(this, "Loaded SCHEME = "+scheme);
		// replay: also calls session action 16 before the reload, while geo:, mailto:, tel: and
		// sms: only reload talk2me.
		if (scheme.equals("replay:")) {
			session.handleAction(16);
		}
		if (scheme.equals("replay:") || scheme.equals("geo:") || scheme.equals("mailto:") || scheme.equals("tel:") || scheme.equals("sms:")) {
			loadHome();
		}
	}

	// shows the container for any page other than the talk2me page
	@Override
	public void onPageStarted(String url) {
		AdUtils.AdLogger.debug(this, "ONLOADURL Loading URL = "+url);
		if(!url.equals(config.talk2MeUrl)) {
			webView.showContainer();
		}
		else{
			webView.hideDoneButton(android.view.View.INVISIBLE);
		}
	}

	@Override
	public void onPageFinished(String url) {
		AdUtils.AdLogger.debug(this, "ONLOADED_URL LOADED URL = "+url);
		if (url.equals(config.talk2MeUrl)) {
	      webView.hideContainer();
	      // Dispatches an androidTalk2MeLoaded event on window so that scripts on the page can
	      // react once it has loaded.
	      webView.loadUrl("javascript:var evt=document.createEvent('Event');evt.initEvent('androidTalk2MeLoaded',true,true);window.dispatchEvent(evt);");
		}
	}

	void loadHome() {
		webView.hideDoneButton(android.view.View.INVISIBLE);
		webView.loadUrl(config.talk2MeUrl);
	}
	
	final View getView() {
		return webView;
	}

	final void loadStartUrl() {
		webView.loadUrl(session.getAd().canvasUrl);
	}

	private static void fireTrackers(AdPlistParser.AdItem config, AdUtils.AdEvents event) {
		if (config != null && config.trackers != null && config.trackers.get(event) != null) {
			for (String unparsedUrl : config.trackers.get(event)) {
				// Tokens are filled with timing parameters built from -1 and the result is signed,
				// with each URL going to its own TrackingRequest; a null config, tracker map or
				// event list sends nothing.
				String parsedUrl = AdUtils.signUrl(AdUtils.replaceTokens(unparsedUrl, AdUtils.buildTimingParams(-1)));
				new TrackingRequest().execute(new String[] { parsedUrl });
			}
		}
	}
}
