/*
 * Builds an ad panel: a vertical layout with a toolbar holding a Done control at left and a
 * spinner at right, above a WebView with JavaScript enabled. The WebViewClient reroutes each link.
 * Dial, mail, map-query and SMS links go to other apps through intents, links whose extension maps
 * to a video MIME type go to an external viewer, and the rest load in the same view. Page, link
 * and Done events go to the optional AdListener. A JavaScript bridge set by addJsInterface is
 * attached before each page load whose host matches, and removed for any other page.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

final class AdView extends LinearLayout {

	private RelativeLayout container;
	private WebView webView;
	private AdListener listener;
	private Activity activity;
	private ViewGroup.LayoutParams layoutParams;
	private Button doneButton;
	private ProgressBar progressBar;
	private View doneButtonView;
	private View progressView;
	private Object jsObject;
	/**
	 * Set together by addJsInterface; a null jsHost means the bridge is only ever removed.
	 */
	private String jsName, jsHost;

	interface AdListener {
		void onScheme(String scheme);
		void onPageStarted(String url);
		void onPageFinished(String url);
		void onDone();
	}

	/**
	 * Passes nulls so the built-in Done button and ProgressBar are used.
	 */
	public AdView(Activity activity) {
		this(activity, null, null, null);
	}

	/**
	 * Whatever views and params are passed, the built-in controls and fill-parent WebView params
	 * set below are used.
	 */
	private AdView(Activity activity, View doneButtonView, View progressView, ViewGroup.LayoutParams wvLayoutParams) {
		super(activity);
		this.activity = activity;
		this.doneButtonView=null;
		this.progressView=null;
		this.layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);		
		
		this.webView = new WebView(this.activity) {

			// The pages the ad loads and the links it follows come here, and history pages through
			// goBack, so the bridge is set before each page; a javascript: url runs in the page shown.
			public void loadUrl(String url) {
				if (!url.startsWith("javascript:")) {
					offerBridge(this, url);
				}
				super.loadUrl(url);
			}

			public void goBack() {
				WebBackForwardList history = copyBackForwardList();
				// The entry before the current one is the page goBack will show, e.g. with history
				// [a, b] and b at index 1, a's URL decides the bridge.
				offerBridge(this, history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
				super.goBack();
			}
			
			// The WebView still handles every event; returning true for ACTION_DOWN tells the
			// parent the gesture was taken, so its later events keep arriving here.
			public boolean onTouchEvent(MotionEvent  motionEvent){
				boolean consumeMotionEvent = false;
				switch(motionEvent.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				      AdUtils.AdLogger.debug(this, "ACTION_DOWN");
				      consumeMotionEvent = true;
				      break;
				    case MotionEvent.ACTION_UP:
				      break;
				    case MotionEvent.ACTION_MOVE:
				      break;
				    case MotionEvent.ACTION_CANCEL:
				      break;
				    case MotionEvent.ACTION_OUTSIDE:
				      break;
				    case MotionEvent.ACTION_POINTER_DOWN:
				      break;
				    case MotionEvent.ACTION_POINTER_UP:
				      break;
				    default :
				 }
				super.onTouchEvent(motionEvent);
				//Only ACTION_DOWN is reported as consumed
				return consumeMotionEvent;
		    }};
		// true also clears the WebView disk cache, which is shared across the app.
		webView.clearCache(true);
		webView.setBackgroundColor(Color.BLACK);
		webView.setId(1048578);
		
		AdUtils.AdLogger.debug(this, "THIS IS MY BUSINESS");
		webView.setWebViewClient(new WebViewClient() {
			// A video URL is handed to an external player; otherwise clearView blanks the previous
			// content while the new page loads.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		// getFileExtensionFromUrl takes the path's extension, e.g. clip.mp4 gives "mp4";
	    		// an unknown or absent extension yields a null mimeType.
	    		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	    		AdUtils.AdLogger.debug(this, "URL = " + url + "\tMIMETYPE = " + mimeType);
	    		if (!launchVideo(url, mimeType)) {
	    			view.clearView();
	    		}
				if (listener != null) {
					listener.onPageStarted(url);
				}
			}
			
			// Returns true once an ACTION_VIEW intent is started; startActivity throws
			// ActivityNotFoundException if no app handles the type.
			private boolean launchVideo(String url, String mimeType) {
			    if (mimeType != null && mimeType.startsWith("video/")) {
			    	AdUtils.AdLogger.debug(this, "Launching VIEW for video URL...");
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setDataAndType(Uri.parse(url), mimeType);
				    activity.startActivity(intent);
				    return true;
			    } else {
			    	return false;
			    }
			}

			public void onPageFinished(WebView view, String url) {
				if (listener != null) {
					listener.onPageFinished(url);
				}
			}

			// Always returning true stops the WebView's own navigation. Plain links load through
			// view.loadUrl, which runs the overriding loadUrl, so the bridge check sees the new
			// host.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AdUtils.AdLogger.debug(this, "LOADING URL = " + url);
				AdUtils.AdLogger.debug(this, "Listener = " + listener);

				// replay: links skip all routing and are only reported through onScheme.
				if (!url.startsWith("replay:")) {
					if (url.startsWith("tel:")) {
						AdUtils.AdLogger.debug(this, "Launching dialer for " + url);
						Intent intent = Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), "Choose Dialer");
					    activity.startActivity(intent);
					} else if (url.startsWith("mailto:")) {
						AdUtils.AdLogger.debug(this, "Launching mailer for " + url);
						Intent intent = Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)), "Send Message");
					    activity.startActivity(intent);
					} else if (url.startsWith("geo:0,0?q=")) {
						AdUtils.AdLogger.debug(this, "Launching app for " + url);
						Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Choose Viewer");
					    activity.startActivity(intent);
					} else if(url.startsWith("sms")) {
						AdUtils.AdLogger.debug(this, "Launching sms app for " + url);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("address",url.substring(url.indexOf(":")+1));
						intent.setType("vnd.android-dir/mms-sms");
						activity.startActivity(intent);
					} else {
			    		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			    		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			    		AdUtils.AdLogger.debug(this, "URL = " + url + "\tMIMETYPE = " + mimeType);
			    		if (!launchVideo(url, mimeType)) {
			    			view.loadUrl(url);
			    		}
					}
					
				}


				if (listener !=null) {
					// The scheme keeps its colon, e.g. "tel:"; a URL with no colon gives indexOf
					// -1 and so an empty scheme.
					String scheme = url.substring(0,url.indexOf(":")+1);
					listener.onScheme(scheme);
				}
				return true;
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, final int progress) {
				// Acts only while progressView is the built-in ProgressBar. Below 100 it also
				// shows the toolbar, so a container hidden by hideContainer reappears during
				// loads.
				if (AdView.this.progressView instanceof ProgressBar) {
					if (progress == 100) {
						AdView.this.progressView.setVisibility(View.INVISIBLE);
					} else {
						AdView.this.container.setVisibility(View.VISIBLE);
						AdView.this.progressView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Needed for the ad pages' scripts and for the bridge that offerBridge attaches.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		//PROGRESS BAR & BUTTONS & LAYOUT
		progressBar = new ProgressBar(this.activity);
		// Size in pixels; the copy of these params below keeps it when the spinner is placed at
		// the right edge.
		progressBar.setLayoutParams(new LayoutParams(30, 30));
		progressBar.setIndeterminate(true);
		progressBar.setClickable(false);
		progressBar.setVisibility(android.view.View.INVISIBLE);

		doneButton = new Button(this.activity);
		doneButton.setText("Done");

        // The two gradients swap colours for a pressed look. The pressed state is added first
        // because StateListDrawable takes the first matching entry, and the empty state set
        // matches every state.
        GradientDrawable gdBottomTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
            new int[] { 0xAA7A9DEA, 0xAA2463DE });
        gdBottomTop.setCornerRadius(10);
        GradientDrawable gdTopBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
            new int[] { 0xAA2463DE, 0xAA7A9DEA });
        gdTopBottom.setCornerRadius(10);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, gdTopBottom);
        stateListDrawable.addState(new int[] {}, gdBottomTop);
		doneButton.setBackgroundDrawable(stateListDrawable);
		doneButton.setPadding(10, 0, 10, 0);
		doneButton.setTextColor(Color.WHITE);
		doneButton.setClickable(true);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (AdView.this.listener != null) {
					AdView.this.listener.onDone();
				}	
			}
		});

		container = new RelativeLayout(this.activity);

		if (this.progressView==null) {
			this.progressView=this.progressBar;
		}
		if (this.doneButtonView==null) {
			this.doneButtonView=this.doneButton;
		}
		container.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
            new int[] { 0xFF5A5A5A, 0xFF020202 }));

		
		RelativeLayout.LayoutParams lp;

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 4, 0, 4);
		container.addView(this.doneButtonView, lp);

		// Copies the spinner's own 30x30 params so it keeps its size.
		lp = new RelativeLayout.LayoutParams(this.progressView.getLayoutParams());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		container.addView(this.progressView, lp);

		this.setOrientation(LinearLayout.VERTICAL);
		// The toolbar takes its natural height and the WebView fills the rest.
		this.addView(container,  new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(webView,  layoutParams);
		this.setId(1232);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadUrl(String url) {
		// Goes through the overriding loadUrl, so addJsInterface must come first for the initial
		// page to get the bridge.
		webView.loadUrl(url);
	}
	
	public WebView getWebView() {
       return webView;
	}

	public void hideContainer(){
        // GONE removes the toolbar from layout, while showContainer restores it and the Done
        // control.
        this.container.setVisibility(View.GONE);
	}
    
	public void showContainer(){
        this.container.setVisibility(View.VISIBLE);
        this.doneButtonView.setVisibility(View.VISIBLE);
	}
	
	public void hideDoneButton(int visibility){
        // INVISIBLE hides the Done control but keeps its space in the toolbar.
        this.doneButtonView.setVisibility(android.view.View.INVISIBLE);
	}
	
	/** The bridge is offered only to pages on the host of pageUrl, the ad's own page. */
	public void addJsInterface(Object object, String name, String pageUrl) {
		this.jsObject = object;
		this.jsName = name;
		// Only the host is kept, so pages at any path and with either scheme on that host qualify.
		// New values apply from the next page load, not the current page.
		this.jsHost = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
	}

	/**
	 * Attaches jsObject under jsName for a matching host and removes that name for any other host,
	 * so a bridge from an earlier page does not stay on a foreign one. A URL without a host, such
	 * as about:blank, gives null and never matches.
	 */
	private void offerBridge(WebView view, String url) {
		if (jsHost != null && jsHost.equals(Uri.parse(url).getHost())) {
			view.addJavascriptInterface(jsObject, jsName);
		} else if (jsName != null) {
			view.removeJavascriptInterface(jsName);
		}
	}
}
