/*
 * Hosts up to five WebViews stacked in one vertical LinearLayout, one per main tab, and shows only
 * the one matching the activity's currentMainTAB value. The home view is built at once; the
 * category, search, shouts and more views are built on the first call to their load method. Every
 * view's onPageStarted runs handlerForPageStarted, which sets the header, toolbar, buttons and the
 * page code miCurrentPage from substrings of the URL. Every onPageFinished pushes the URL onto the
 * shared urlHistory stack and then runs a per-tab handler that calls page functions through
 * javascript: URLs. goBackInHistory reads that stack to choose between stepping back in WebView
 * history and reloading a page under the logged-in user name, so mCurrentURL, miCurrentPage,
 * urlHistory, mHistoryBack and isUserLoggedIn are shared by all views.
 */
package com.garlalix.djmrking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;

public class ISitesWebViewLayout extends LinearLayout {
 
	/**
	 * Only one dialog exists at a time: showProgressDialog creates it when a page starts and
	 * stopProgressDialog dismisses it and sets the field back to null.
	 */
	public ProgressDialog progressDialog;
	private BrowserActivity mContext;
	public final String TAG = ISitesWebViewLayout.class.getName();
	private WebView mHomeWebView, mCatWebView, mSearchWebView, mMoreWebView,mShoutWebview;
	private WebChromeClient mChromeClient;
	/**
	 * Holds the last URL seen by any view's onPageStarted or onPageFinished; the per-tab finished
	 * handlers branch on this field, not on their own url argument.
	 */
	private String mCurrentURL="";
	/**
	 * One stack for whichever tab is showing: every tab load method clears it, the finished
	 * handlers push onto it, and goBackInHistory pops it; destroyAllViews sets it to null and
	 * launchApplication assigns a new one.
	 */
	public Stack<String> urlHistory=new Stack<String>();
	/**
	 * Page code derived from URL matches; code 11, set for item.aspx pages, makes the link
	 * handlers send links through checkAndPlayMedia instead of loading them.
	 */
	private int miCurrentPage=2;
	private ISitesJavaScriptInterface mJBridge;
	/**
	 * Set by both goBack methods; while true, showProgressDialog does nothing and the finished
	 * handlers skip getUserName(). The next finished handler resets it.
	 */
	private boolean mHistoryBack=false;
	/**
	 * Set by refreshAllViews and goBackInHistory; when a tab's URL is already loaded, this flag
	 * makes loadHomePage, loadCategories and loadMorePage load it again instead of only running
	 * refreshPage() in the page.
	 */
	public boolean isUserLoggedIn = false;
	public boolean homeLoggedIn = false;
	/**
	 * Last categories.aspx URL finished in the category view; goBackInHistory loads it when the
	 * history stack is empty in tab 3.
	 */
	private String categoriesUrl="";
	/**
	 * Set when the login page starts while the user is still the guest account; the comment and
	 * share follow-up methods read it and clear it.
	 */
	private boolean mIsGarlalixLoggedIn=false;
	
	/**
	 * The chrome client and the bridge are obtained before createWebView runs, because
	 * createWebView registers the bridge and setListenerForHomeWebView installs the shared chrome
	 * client.
	 */
	public ISitesWebViewLayout(BrowserActivity iAndroidActiviy) {
		super(iAndroidActiviy);
		mContext = iAndroidActiviy;
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		createChromeCleintHandler();
		mJBridge=ISitesJavaScriptInterface.getInstance();
		mHomeWebView = createWebView();
		addView(mHomeWebView);
		mHomeWebView.setId(1003);
		setListenerForHomeWebView();
		miCurrentPage = 2;
	}

	/**
	 * Gives each new view the bridge under the name "jBridge", JavaScript, zoom and the tap
	 * listener. The caller must still add the view, give it an id and install its WebViewClient.
	 */
	private WebView createWebView() {
		WebView WView = new WebView(mContext);
		WView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		WView.addJavascriptInterface(mJBridge, "jBridge");
		WView.getSettings().setJavaScriptEnabled(true);
		WView.getSettings().setSupportZoom(true);
		WView.getSettings().setPluginsEnabled(true);
		addTouchListenerToWebView(WView);
		return WView;
	}
	
	// the bridge is given to the portal's own pages only, never to a page of another host
	private void exposeBridge(WebView view, String url) {
		// Only an exact host match keeps the bridge. about:blank has no host, so getHost() returns
		// null, equals returns false, and the bridge is removed.
		if ("apps3.portal.example".equals(Uri.parse(url).getHost()))
			view.addJavascriptInterface(mJBridge, "jBridge");
		else
			view.removeJavascriptInterface("jBridge");
	}

	private void addTouchListenerToWebView(WebView inWebView) {
		inWebView.setOnTouchListener(new View.OnTouchListener() {
			// Raw Y position at the press, kept per view and compared on release to tell a tap
			// from a scroll. Example: press at 400 and release at 405 differ by 5, which is under
			// 10, so the release counts as a tap.
			private float mLastLoc = 0;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastLoc = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					// a tap (not a scroll) on an article in landscape toggles header and footer
					if (miCurrentPage == 11
							&& mContext.getMOrientation() == 1
							&& (Math.abs(event.getRawY() - mLastLoc) < 10)) {
						mContext.hideAndShowHeaderAndFooter(false);
					}
					break;
					
				default:}
				// Returning false leaves the event to the WebView, so scrolling and link clicks
				// still work.
				return false;
			}
		});
	}
	
	/**
	 * Rebuilds the home view if it is missing and starts a new history stack. currentMainTAB is
	 * set to 2 before makeVisibleWebView so that the home view is the one shown.
	 */
	public void launchApplication() {
		if (mHomeWebView == null) {
			mHomeWebView = createWebView();
			addView(mHomeWebView);
			mHomeWebView.setId(1003);
			setListenerForHomeWebView();
		}
		urlHistory=new Stack<String>();
		String AppID = mContext.getString(R.string.app_id);
		String NetID = mContext.getString(R.string.net_id);
		String Version = mContext.getString(R.string.version);
		mContext.currentMainTAB = 2;
		String url = "http://apps3.portal.example/iphone/"+"splash.aspx?dev=android&appid=%@&devid=%@&netid=%@&appver=%@";
		// Each replaceFirst fills the next "%@" in turn, so the placeholders take the app id,
		// device id, net id and version in that order.
		url = url.replaceFirst("%@", AppID);
		url = url.replaceFirst("%@", ISitesConstants.sDevice_Id + "").replaceFirst("%@",NetID).replaceFirst("%@",Version);
		makeVisibleWebView();
		ISitesToolbar.setNewFocus(0);
		ISitesToolbar.enableToolbar(1);
		mHomeWebView.loadUrl(url);
	}

	private void setListenerForHomeWebView() {
		mHomeWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				ISitesUtils.log(TAG, "onPageFinished" + url);
				super.onPageFinished(view, url);
				
				// History rule: URLs containing "undefined" are never stored. The first URL is
				// always pushed. A later URL is pushed only when reloadFlag is false and the URL
				// does not contain the top entry. Example: top ".../network.aspx?id=1" and
				// finished ".../network.aspx?id=1&p=2" contains the top, so nothing is pushed.
				// reloadFlag is then reset, so one reload skips exactly one push.
				mCurrentURL = url;
			
				if(mCurrentURL.indexOf("undefined") < 0)
				{
				if(urlHistory.size()>0)
				{
					if(!mContext.reloadFlag)
					{
						if(!mCurrentURL.contains(urlHistory.peek()))
						    urlHistory.add(mCurrentURL);
					}
				}
				else if(urlHistory.size()==0)
					urlHistory.add(mCurrentURL);
				}
				mContext.reloadFlag=false;
				
				// The dialog is closed for portal pages other than index.aspx and for pages
				// outside the portal; on an index.aspx page this handler leaves it showing.
				if(mCurrentURL.indexOf("http://apps3.portal.example/iphone/")>=0 && mCurrentURL.indexOf("index.aspx")<0)
					stopProgressDialog();
				else if(mCurrentURL.indexOf("http://apps3.portal.example/iphone/")<0)
					stopProgressDialog();
				
				mContext.enableAd();
				handlerForHomePageFinished();
			}
			
			public void onUnhandledKeyEvent(WebView view, KeyEvent event){
				Log.d("onUnhandledKeyEvent", "#############");
			}

			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				exposeBridge(view, url);
				handlerForPageStarted(url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mHomeWebView.stopLoading();
				stopProgressDialog();
				mContext.internetNotAvailable(failingUrl);
			}
			
			// Returning true stops the WebView from loading the original URL. item.aspx links are
			// loaded again with "&location=" added, so they are expected to carry a query string
			// already. Other links outside the portal open in this same view. Portal links return
			// false and load normally.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean RV = false;
				ISitesUtils.log(TAG, "shouldOverrideUrlLoading" + url);
				if(url.contains("item.aspx"))
				{
					view.loadUrl(url+"&location="+mContext.getLocation());
					RV=true;
				}
				else if (miCurrentPage == 11) {
					RV = checkAndPlayMedia(url);
				}
				else if (!url.contains("http://apps3.portal.example/iphone/")){
					view.loadUrl(url);
					RV = true;
				}
				return RV;
			}
		});
		mHomeWebView.setWebChromeClient(mChromeClient);
	}
	
	/**
	 * One client is shared by every view. onJsAlert shows a native dialog that cannot be cancelled
	 * and confirms the JsResult only when OK is tapped, so the page script stays blocked until
	 * then. Returning true tells the WebView the alert was handled.
	 */
	public void createChromeCleintHandler()
	  {
		  mChromeClient=new WebChromeClient(){
			  public void onProgressChanged(WebView view, int newProgress)
			  {
				  
			  }
			  
				@Override
			    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			    {
					      new AlertDialog.Builder(mContext)
			          .setTitle("JavaScript dialog")
			          .setMessage(message)
			          .setPositiveButton(android.R.string.ok,
			              new AlertDialog.OnClickListener() 
			                  {
			                      public void onClick(DialogInterface dialog, int which)
			                      {
			                    	  result.confirm();
			                      }
			                  })
			          .setCancelable(false)
			          .create()
			          .show();
					      
			        return true;
			    };
		  };
	  }

	/**
	 * Uses the same history rule as the home view and also stores categories.aspx URLs. Its link
	 * handler has no item.aspx location rule: outside code 11, links leaving the portal load in
	 * this view.
	 */
	private void setListenerForCatWebView() {
		mCatWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopProgressDialog();
				
				ISitesUtils.log(TAG, "finished" + url);
				mCurrentURL = url;
				if(mCurrentURL.indexOf("undefined") < 0)
				{
				if(urlHistory.size()>0)
				{
					Log.d(TAG, "finished...............11");
					if(!mContext.reloadFlag)
					{
						if(!mCurrentURL.contains(urlHistory.peek()))
							urlHistory.add(mCurrentURL);
					}
				}
				else if(urlHistory.size()==0)
					urlHistory.add(mCurrentURL);
				}
				mContext.reloadFlag=false;
				
				if(mCurrentURL.indexOf("http://apps3.portal.example/iphone/")>=0 && mCurrentURL.indexOf("index.aspx")<0)
					stopProgressDialog();
				else if(mCurrentURL.indexOf("http://apps3.portal.example/iphone/")<0)
					stopProgressDialog();
				if(mCurrentURL.contains("categories.aspx"))
					categoriesUrl=mCurrentURL;
				mContext.enableAd();
				handlerForCategoryPageFinished();
			}

			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				exposeBridge(view, url);
				handlerForPageStarted(url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mCatWebView.stopLoading();
				stopProgressDialog();
				mContext.internetNotAvailable(failingUrl);
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean RV = false;
				ISitesUtils.log(TAG, "shouldOverrideUrlLoading" + url);
				if (miCurrentPage == 11) {
					RV = checkAndPlayMedia(url);
				}
				else if (!url.contains("http://apps3.portal.example/iphone/")) {
					view.loadUrl(url);
					RV = true;
				}
				return RV;
			}
		});
		mCatWebView.setWebChromeClient(mChromeClient);
	}
	
	
	/**
	 * Differs from the home client in three ways: it does not call enableAd, it sets the
	 * activity's searchHide flag only on the search start page, and it opens links that leave the
	 * portal in the external browser through callBrowser.
	 */
	private void setListenerForSearchWebView() {
		mSearchWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				ISitesUtils.log(TAG, "finished" + url);
				super.onPageFinished(view, url);
				stopProgressDialog();
				mCurrentURL = url;
				if (mCurrentURL.indexOf("undefined") < 0) {
					if (urlHistory.size() > 0) {
						Log.d(TAG,
								"finished...............11");
						if(!mContext.reloadFlag)
						{
							if (!mCurrentURL.contains(urlHistory.peek())) {
								urlHistory.add(mCurrentURL);
							}
						}
					} else if (urlHistory.size() == 0) {

						urlHistory.add(mCurrentURL);
					}
				}
				mContext.reloadFlag = false;
				if(mCurrentURL.contains("search.aspx?netid="))
				{
					mContext.searchHide=true;
				}
				else
					mContext.searchHide=false;
				handlerForSearchPageFinished();
			}

			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				ISitesUtils.log(TAG, "favstarted" + url);
				super.onPageStarted(view, url, favicon);
				exposeBridge(view, url);
				handlerForPageStarted(url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mSearchWebView.stopLoading();
				stopProgressDialog();
				mContext.internetNotAvailable(failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean RV = false;
				ISitesUtils.log(TAG, "shouldOverrideUrlLoading" + url);
				if (miCurrentPage == 11) {
					RV = checkAndPlayMedia(url);
				} else if (!url.contains("http://apps3.portal.example/iphone/")) {
					callBrowser(url);
					RV = true;
				}
				return RV;
			}
		});
		mSearchWebView.setWebChromeClient(mChromeClient);
	}

	/**
	 * Pushes every finished URL without "undefined", with no duplicate or reloadFlag check, and
	 * does not reset reloadFlag. Its link handler loads every link in this view while the page
	 * code is 38, 40 or 41; for any other code it returns false.
	 */
	private void setListenerForShoutsWebView() {
		mShoutWebview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				ISitesUtils.log(TAG, "finished" + url);
				super.onPageFinished(view, url);
				stopProgressDialog();
				mCurrentURL = url;
				if (mCurrentURL.indexOf("undefined") < 0)
				{urlHistory.add(mCurrentURL);}
			
				handlerForShoutsPageFinished();
			}

			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				ISitesUtils.log(TAG, "favstarted" + url);
				super.onPageStarted(view, url, favicon);
				exposeBridge(view, url);
				handlerForPageStarted(url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mShoutWebview.stopLoading();
				stopProgressDialog();
				mContext.internetNotAvailable(failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean RV = false;
				ISitesUtils.log(TAG, "shouldOverrideUrlLoading" + url);
				if (miCurrentPage == 39||miCurrentPage == 38||miCurrentPage == 40||miCurrentPage == 41) {
					view.loadUrl(url);
					RV = true;
				} 
				return RV;
			}
		});
		mShoutWebview.setWebChromeClient(mChromeClient);
	}
	
	
	
	private void setListenerForMoreWebView() {
		mMoreWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopProgressDialog();
				ISitesUtils.log(TAG, "settingsfinished" + url);
				mCurrentURL = url;
				if(mCurrentURL.indexOf("undefined") < 0)
				{
				if(urlHistory.size()>0)
				{
					if(!mContext.reloadFlag)
					{
						if(!mCurrentURL.contains(urlHistory.peek()))
							urlHistory.add(mCurrentURL);
					}
				}
				else if(urlHistory.size()==0)
					urlHistory.add(mCurrentURL);
				Log.d("comments ", url);
				}
				mContext.reloadFlag=false;
				handlerForMorePageFinished();
			}


			// These checks run after handlerForPageStarted, which has just hidden the back button
			// and set the toolbar, so the header, code and back button chosen here take precedence
			// for the settings-style pages.
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				exposeBridge(view, url);
				ISitesUtils.log(TAG, "settingsstarted" + url);
				handlerForPageStarted(url);
				if(url.contains("location.aspx")){
					mContext.setPageHeader(30);
				    miCurrentPage = 30;
				    mContext.setBackButtonVisiblity(true);
				    ISitesToolbar.enableToolbar(0);
				}
				else if(url.contains("appers.aspx")){
					mContext.setPageHeader(29);
				    miCurrentPage = 29;
				    mContext.setBackButtonVisiblity(true);
				    ISitesToolbar.enableToolbar(0);
				}
				else if(url.contains("feedback.aspx")){
					mContext.setPageHeader(31);
					miCurrentPage = 31;
					mContext.setBackButtonVisiblity(true);
					ISitesToolbar.enableToolbar(0);
				}
				else if(url.contains("about.aspx")){
					mContext.setPageHeader(32);
					miCurrentPage = 32;
					mContext.setBackButtonVisiblity(true);
					ISitesToolbar.enableToolbar(0);
				}
				else if(url.contains("submitnews.aspx"))
				{
					mContext.setPageHeader(53);
					miCurrentPage = 53;
					mContext.setBackButtonVisiblity(true);
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mMoreWebView.stopLoading();
				stopProgressDialog();
				mContext.internetNotAvailable(failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean RV = false;
				
				// Everything after the first "u=" becomes the target URL. The location is
				// URL-encoded and then "." and "-" are percent-encoded as well, because URLEncoder
				// leaves them as they are. Example: "12.5,-3.1" gives "12.5%2C-3.1" and then
				// "12%2E5%2C%2D3%2E1", which is appended as "?loc=" to a location.aspx target.
				if (url.contains("u=")) {
					// the target page follows the "u=" parameter
					String reurl = url
							.substring(url.indexOf("u=") + 2);
				    String location=mContext.getLocation();
					try {
						location=URLEncoder.encode(location,"UTF-8");
					} catch (UnsupportedEncodingException e) {						
						e.printStackTrace();
					}
					location=location.replace(".", "%2E");
					location=location.replace("-", "%2D");
					if(reurl.contains("location.aspx"))
						reurl=reurl+"?loc="+location;
					
					Log.d("url", ""+reurl);
					view.loadUrl(reurl);
					RV = true;
				}
				else if (url.contains("appurls/bump")) {
					RV = true;
				}
		
				else if (url.contains("appurls/accounts")) {
					view.loadUrl("http://apps3.portal.example/iphone/login.aspx");
					RV = true;
				}
				else if (url.contains("appurls/favs")) {
					loginFav(view);
					RV = true;
				}
				else if(url.contains("submitnews.aspx"))
				{
					// submitnews.aspx links get the location after a "?"; the appurls/submitnews
					// check below never matches such a URL, because the earlier branch handles it
					// first.
					view.loadUrl(url+"?"+mContext.getLocation());
					RV = true;
				}
				else if(url.contains("http://appurls/submitnews")){
					
					displayPhotoUploadOptions();
					RV = true;
				}
				
				else if (miCurrentPage == 11) {
					RV = checkAndPlayMedia(url);
				}

				return RV;
			}
		});
		mMoreWebView.setWebChromeClient(mChromeClient);
	}

	/**
	 * Both choices start PhotoUploadActivity with request code 52 and differ only in the
	 * launch_camera extra; if the activity cannot be found, the stack trace is printed and no
	 * dialog appears.
	 */
	private void displayPhotoUploadOptions() {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
			
			final CharSequence[] items = { mContext.getText(R.string.take_picture),
					mContext.getText(R.string.select_from_gallery) };
			
			dialogBuilder.setItems(items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								try {
									Intent intent = new Intent(mContext, PhotoUploadActivity.class);
									intent.putExtra("launch_camera", true);
									mContext.startActivityForResult(intent, 52);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
								break;

							case 1:
								try {
									Intent intent = new Intent(mContext, PhotoUploadActivity.class);
									intent.putExtra("launch_camera", false);
									mContext.startActivityForResult(intent, 52);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
								break;
							}
						}
					});
			
			dialogBuilder.show();
		}

	
	/**
	 * A guest or empty user name gets a login prompt that is stored in the activity's mDialog. Its
	 * login button copies the "loginlogout" preference into miActivityResult and opens the login
	 * page with refer=favs, and cancel does nothing. A logged-in user goes straight to the
	 * favourites list in the More tab.
	 */
	private void loginFav(final WebView view) {
		if (mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT")
				|| mJBridge.getMUserName().equalsIgnoreCase("")) {
			mContext.mDialog = new AlertDialog.Builder(mContext).setMessage(
					R.string.youneedtologin).setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					
						}
					}).setPositiveButton(R.string.login1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mContext.miActivityResult = ISitesUtils.getPrefs(mContext,"loginlogout",0);
							view.loadUrl("http://apps3.portal.example/iphone/login.aspx?refer=favs");
						}
					}).setCancelable(false).create();
			mContext.mDialog.show();
		} else {
			loadFavoritesInMoreTab();
		}

	}

	/**
	 * Does nothing while mHistoryBack is set, and reuses a dialog that is already showing, so
	 * several page starts in a row open only one dialog.
	 */
	private void showProgressDialog() {
		if (!mHistoryBack) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = new ProgressDialog(mContext){
				
						// Every key is consumed because the method returns true, so the dialog
						// never closes on its own. On pages other than index.aspx and splash.aspx,
						// any key press stops the current tab's load and closes the dialog.
						public boolean onKeyDown(int keyCode, 
					            KeyEvent event) { 
							if(!mCurrentURL.contains("index.aspx") && !mCurrentURL.contains("splash.aspx")){
							stopLoading();
							stopProgressDialog();
							}
							return true; 
					    } 
			  
		    };
				
				progressDialog.setTitle("");
				progressDialog.setMessage("Loading. Please wait ...");
				progressDialog.show();
			}
		}
	}

	/**
	 * Clearing the field lets the next showProgressDialog call build a new dialog.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Each javascript: URL runs the named function in the loaded page, which has the bridge as
	 * jBridge. item.aspx is tested before index.aspx, so a URL containing both takes the article
	 * branch.
	 */
	private void handlerForHomePageFinished() {
		if (mCurrentURL.indexOf("http://apps3.portal.example/iphone/") >= 0)
		{
			if (mCurrentURL.indexOf("item.aspx") >= 0) {
				if(!mHistoryBack)
				{
					mHomeWebView.loadUrl("javascript:getUserName()");
				}
				mHomeWebView.loadUrl("javascript:tagForMedia()");
				mHomeWebView.loadUrl("javascript:getEmailSubject()");
				mHomeWebView.loadUrl("javascript:getEmailBody()");
				mHomeWebView.loadUrl("javascript:getSourceLink()");
				mHomeWebView.loadUrl("javascript:getItemId()");
				mHomeWebView.loadUrl("javascript:getShareLoginLink()");
				if(mContext.getMOrientation() == 1)
					mContext.hideAndShowHeaderAndFooter(true);
			}
			else if (mCurrentURL.indexOf("index.aspx") >= 0)
			{
			    miCurrentPage = 2;
			    mHomeWebView.loadUrl("javascript:getUserName()");
			    mHomeWebView.loadUrl("javascript:getNetworkID()");
	            mHomeWebView.loadUrl("javascript:getChannelPageLink()");
			}
			else if (mCurrentURL.indexOf("comments.aspx?") >= 0)
			{
				if(!mHistoryBack)
				{
					mHomeWebView.loadUrl("javascript:getUserName()");
				}
				mHomeWebView.loadUrl("javascript:getItemId()");	
				mHomeWebView.loadUrl("javascript:getReferUrl()");
			}
			else if (mCurrentURL.indexOf("network.aspx") >= 0) {
				if(!mHistoryBack)
				{
					mHomeWebView.loadUrl("javascript:getUserName()");
				}
				mHomeWebView.loadUrl("javascript:getHeaderSkin();");
				mHomeWebView.loadUrl("javascript:gethColor();");
				mHomeWebView.loadUrl("javascript:gettColor();");
				mHomeWebView.loadUrl("javascript:getNetworkTitle();");
				mHomeWebView.loadUrl("javascript:getAdServer()");
				miCurrentPage = 2;

				if(mContext.currentMainTAB ==  2){
					ISitesToolbar.setNewFocus(0);
				}

				// When the "loginlogout" preference is 2 and the bridge holds a non-guest name,
				// loading logout.aspx in the current tab follows this home page.
				int FBStatus = ISitesUtils.getPrefs(mContext, "loginlogout", 0);
				if (FBStatus == 2
						&& !mJBridge.getMUserName().contains("GUESTACCOUNT")) {
					String url = "http://apps3.portal.example/iphone/logout.aspx";
					loadWebPage(url);
				}
				
				// The GPS check runs only for the first channel page after "launchedfromsplash" is
				// set, because the flag is cleared right after.
				if(ISitesUtils.getPrefs(mContext, "launchedfromsplash", false)){
					
					mContext.checkGPSEnabled();
				}
				ISitesUtils.savePrefs(mContext, "launchedfromsplash", false);
				

			}

		}
		// Clearing the flag here means only the first page finished after goBack skips the dialog
		// and the user-name call.
		if (mHistoryBack) {
			mHistoryBack = false;
		}
		displayAddCommentsFieldIfLoggedInFromComments();
		displayShareDialogIfUserLoggedInFromShare();
	}

	/**
	 * The null check matters because refreshAllViews can clear mCatWebView while this client's
	 * page is still loading.
	 */
	private void handlerForCategoryPageFinished() {
		if (mCatWebView != null) {
			if (mCurrentURL.indexOf("http://apps3.portal.example/iphone/") >= 0) {
				if (mCurrentURL.indexOf("categories.aspx") >= 0) {
					mContext.setAdVisiblity(false);
					mContext.setGarlalixAdVisiblity(false);
					mContext.setPageHeader(3);
					miCurrentPage = 3;
				}
				else if (mCurrentURL.indexOf("network.aspx") >= 0) {
					if(!mHistoryBack)
					{
						mCatWebView.loadUrl("javascript:getUserName()");
					}
					mCatWebView.loadUrl("javascript:getHeaderSkin();");
					mCatWebView.loadUrl("javascript:gethColor();");
					mCatWebView.loadUrl("javascript:gettColor();");
					mCatWebView.loadUrl("javascript:getNetworkTitle();");
					mCatWebView.loadUrl("javascript:getAdServer()");
					// A channel page opened inside the category tab gets page code 26 rather than
					// the home tab's 2, and tells the activity to redraw its header through
					// setheader.
					miCurrentPage = 26;
					mContext.setheader=true;
				}
				else if (mCurrentURL.indexOf("comments.aspx?") >= 0)
				{
					if(!mHistoryBack)
					{
						mCatWebView.loadUrl("javascript:getUserName()");
					}
					mCatWebView.loadUrl("javascript:getItemId()");
					mCatWebView.loadUrl("javascript:getReferUrl()");
				}
				else if (mCurrentURL.indexOf("item.aspx") >= 0) {
					if(!mHistoryBack)
					{
						mCatWebView.loadUrl("javascript:getUserName()");
					}
					mCatWebView.loadUrl("javascript:getHeaderSkin();");
					mCatWebView.loadUrl("javascript:gethColor();");
					mCatWebView.loadUrl("javascript:gettColor();");
					mCatWebView.loadUrl("javascript:getNetworkTitle();");
					mCatWebView.loadUrl("javascript:tagForMedia()");
					mCatWebView.loadUrl("javascript:getEmailSubject()");
					mCatWebView.loadUrl("javascript:getEmailBody()");
					mCatWebView.loadUrl("javascript:getSourceLink()");
					mCatWebView.loadUrl("javascript:getItemId()");
					if(mContext.getMOrientation() == 1)
						mContext.hideAndShowHeaderAndFooter(true);
				}
				

			}
			if (mHistoryBack) {
				mHistoryBack = false;
			}
			displayAddCommentsFieldIfLoggedInFromComments();
			displayShareDialogIfUserLoggedInFromShare();
		}
	}

	/**
	 * For network.aspx in the search view, refreshPage() runs first and getUserName() runs even
	 * after goBack; the page code becomes 28.
	 */
	private void handlerForSearchPageFinished() {
		if (mSearchWebView != null) {

			if (mCurrentURL.indexOf("http://apps3.portal.example/iphone/") >= 0) {
				if (mCurrentURL.indexOf("network.aspx") >= 0) {
					mSearchWebView.loadUrl("javascript:refreshPage()");
					mSearchWebView.loadUrl("javascript:getUserName()");
					mSearchWebView.loadUrl("javascript:gethColor();");
					mSearchWebView.loadUrl("javascript:gettColor();");
					mSearchWebView.loadUrl("javascript:getNetworkTitle();");
					mSearchWebView.loadUrl("javascript:getAdServer()");
					miCurrentPage = 28;
				}
				else if (mCurrentURL.indexOf("item.aspx") >= 0) {
					if(!mHistoryBack)
					{
						mSearchWebView.loadUrl("javascript:getUserName()");
					}
					mSearchWebView.loadUrl("javascript:gethColor();");
					mSearchWebView.loadUrl("javascript:gettColor();");
					mSearchWebView.loadUrl("javascript:getNetworkTitle();");
					mSearchWebView.loadUrl("javascript:tagForMedia()");
					mSearchWebView.loadUrl("javascript:getEmailSubject()");
					mSearchWebView.loadUrl("javascript:getEmailBody()");
					mSearchWebView.loadUrl("javascript:getSourceLink()");
					mSearchWebView.loadUrl("javascript:getItemId()");
					if(mContext.getMOrientation() == 1)
						mContext.hideAndShowHeaderAndFooter(true);
				}
				
				else if (mCurrentURL.indexOf("comments.aspx?") >= 0)
				{
					if(!mHistoryBack)
					{
						mSearchWebView.loadUrl("javascript:getUserName()");
					}
					mSearchWebView.loadUrl("javascript:getItemId()");
				}
			}
			if (mHistoryBack) {
				mHistoryBack = false;
			}
			displayAddCommentsFieldIfLoggedInFromComments();
			displayShareDialogIfUserLoggedInFromShare();
		}
	}

	/**
	 * Sets page code 38, 40 or 41 by subpage; the shouts link handler keeps links inside this view
	 * only for those codes.
	 */
	private void handlerForShoutsPageFinished() {
		if (mShoutWebview != null) {
			if (mCurrentURL.indexOf("http://apps3.portal.example/iphone/") >=0) {
				if (mCurrentURL.indexOf("shouts.aspx?") >= 0) {
					mShoutWebview.loadUrl("javascript:getUserName()");
					mShoutWebview.loadUrl("javascript:getItemId()");
					mShoutWebview.loadUrl("javascript:getReferUrl()");
					miCurrentPage=38;
				}
		        
				else if (mCurrentURL.indexOf("buzz.aspx?subpage=tweets") >= 0) {
					mShoutWebview.loadUrl("javascript:getUserName()");
					
					miCurrentPage=40;
					
		         }
				
		         else if (mCurrentURL.indexOf("buzz.aspx?subpage=buzz") >= 0) {
					mShoutWebview.loadUrl("javascript:getUserName()");
					
					miCurrentPage=41;
				  }
			}
			if (mHistoryBack) {
				mHistoryBack = false;
			}
			displayAddCommentsFieldIfLoggedInFromComments();
		}
	}

	
	/**
	 * Unlike the other finished handlers, this one does not follow up comment or share actions
	 * after a login.
	 */
	private void handlerForMorePageFinished() {
		if (mMoreWebView != null) {

			if (mCurrentURL.indexOf("http://apps3.portal.example/iphone/") >= 0) {

				if (mCurrentURL.indexOf("more.aspx") >= 0) {
						mContext.setPageHeader(5);
						mMoreWebView.loadUrl("javascript:getUserName()");
					miCurrentPage = 5;
					
					
				}
				else if(mCurrentURL.indexOf("network.aspx") >= 0) {
					if(!mHistoryBack)
					{
						mMoreWebView.loadUrl("javascript:getUserName()");
					}
					mMoreWebView.loadUrl("javascript:getReferUrl()");
					mMoreWebView.loadUrl("javascript:getItemId()");
				}
				else if (mCurrentURL.indexOf("item.aspx") >= 0)
				{
					if(!mHistoryBack)
					{
						mMoreWebView.loadUrl("javascript:getUserName()");
					}
					mMoreWebView.loadUrl("javascript:tagForMedia()");
					mMoreWebView.loadUrl("javascript:getEmailSubject()");
					mMoreWebView.loadUrl("javascript:getEmailBody()");
					mMoreWebView.loadUrl("javascript:getSourceLink()");
					Log.d("postfb", mMoreWebView.getUrl());
					mMoreWebView.loadUrl("javascript:getItemId()");
					if(mContext.getMOrientation() == 1)
						mContext.hideAndShowHeaderAndFooter(true);
				}
				else if (mCurrentURL.indexOf("comments.aspx?itemid=") >= 0)
				{
					if(!mHistoryBack)
					{
						mMoreWebView.loadUrl("javascript:getUserName()");
					}
					mMoreWebView.loadUrl("javascript:getItemId()");
				}
			}
			if (mHistoryBack) {
				mHistoryBack = false;
			}

		}
	}
	
	/**
	 * For the current tab, reloads the view if it has a URL. Otherwise category, more, search and
	 * shouts ask the activity to show their page, and home does nothing. A view field that is null
	 * throws here, and the catch starts the app again from the splash page.
	 */
	public void reloadPage() {
		try {
			switch(mContext.currentMainTAB)
			{
			case 2:
				if(mHomeWebView.getUrl() != null) 
					mHomeWebView.reload();
				break;
			case 3:
				if(mCatWebView.getUrl() != null) 
					mCatWebView.reload();
				else
					mContext.displayCategoriesPage();
				break;
			case 5:
				if(mMoreWebView.getUrl() != null)
					mMoreWebView.reload();
				else
					mContext.displayMorePage();
				break;
			case 27:
				if (mSearchWebView.getUrl() != null)
					mSearchWebView.reload();
				else
					mContext.displaySearchPage();
				break;
			case 38:
				if (mShoutWebview.getUrl() != null)
					mShoutWebview.reload();
				else
					mContext.displayShoutsPage();
				break;
			default:
				
				break;
			}
		} catch (Exception Exp) {
			Exp.printStackTrace();
			launchApplication();
		}

	}

	/**
	 * Each of the five views is checked on its own, so exactly the view matching currentMainTAB is
	 * visible and the rest are GONE; null views are skipped. The favourites button is shown for
	 * tabs 2, 3 and 27, hidden for 5 and left unchanged for 38.
	 */
	public void makeVisibleWebView() {
		if (mContext.currentMainTAB == 2) {
			hideAndShowWebView(mHomeWebView, true);
			mContext.setAddToFavBtnVisiblity(true);
		} else
			hideAndShowWebView(mHomeWebView, false);

		if (mContext.currentMainTAB == 3) {
			hideAndShowWebView(mCatWebView, true);
			mContext.setAddToFavBtnVisiblity(true);
		} else

			hideAndShowWebView(mCatWebView, false);

		if (mContext.currentMainTAB == 38) {
			hideAndShowWebView(mShoutWebview, true);
		} else
			hideAndShowWebView(mShoutWebview, false);

		if (mContext.currentMainTAB == 27) {
			hideAndShowWebView(mSearchWebView, true);
			mContext.setAddToFavBtnVisiblity(true);
		} else
			hideAndShowWebView(mSearchWebView, false);

		if (mContext.currentMainTAB == 5) {
			hideAndShowWebView(mMoreWebView, true);
			mContext.setAddToFavBtnVisiblity(false);
		} else
			hideAndShowWebView(mMoreWebView, false);
	}

	private void hideAndShowWebView(WebView webView, boolean visible) {
		if (webView != null) {
			if (visible) {
				webView.setVisibility(View.VISIBLE);
			} else {
				webView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Three cases: the home view shows another page, so the channel page is loaded; it has no URL
	 * or already shows the channel page and the user has just logged in, so the channel page is
	 * loaded again; otherwise the page's own refreshPage() and getAdServer() run. Clearing
	 * isUserLoggedIn at the end makes the full reload happen once.
	 */
	public void loadHomePage() {

		urlHistory.clear();
		makeVisibleWebView();
		miCurrentPage = 2;
		if(mHomeWebView.getUrl()!=null && !mHomeWebView.getUrl().equalsIgnoreCase(mJBridge.getMChannelPageURL())) {
			mHomeWebView.loadUrl(mJBridge.getMChannelPageURL());
		}
		// no url loaded yet, or the current url is already the channel page url.
		else {

			if (isUserLoggedIn)
				mHomeWebView.loadUrl(mJBridge.getMChannelPageURL());
			else {

				mHomeWebView.loadUrl("javascript:refreshPage()");
				mHomeWebView.loadUrl("javascript:getAdServer()");
			}
		}

		isUserLoggedIn = false;
	}

	/**
	 * Does not change currentMainTAB, so the caller must already have set it to 3 for
	 * makeVisibleWebView to show this view. The same URL, compared ignoring case, is loaded again
	 * only after a login; otherwise only refreshPage() runs.
	 */
	public void loadCategories() {
		urlHistory.clear();
		if (mCatWebView == null) {
			mCatWebView = createWebView();
			addView(mCatWebView);
			mCatWebView.setId(1000);
			setListenerForCatWebView();
		}
		miCurrentPage = 3;
		makeVisibleWebView();
		String url = "http://apps3.portal.example/iphone/"
				+ "categories.aspx?username=%@&networkid=%@";
		url = url.replaceFirst("%@", mJBridge.getMUserName());
		url = url.replaceFirst("%@", mJBridge.getMNetworkID() + "");

			if(mCatWebView.getUrl() != null && url.equalsIgnoreCase(mCatWebView.getUrl())) {
				if (isUserLoggedIn)
					mCatWebView.loadUrl(url);
				else
					mCatWebView.loadUrl("javascript:refreshPage()");
			} else
			mCatWebView.loadUrl(url);
	}

	/**
	 * The search page URL depends only on the network id. If it is already loaded, only
	 * refreshPage() runs, whatever the login state.
	 */
	public void loadSearch() {

		urlHistory.clear();
		if (mSearchWebView == null) {
			mSearchWebView = createWebView();
			addView(mSearchWebView);
			mSearchWebView.setId(1000);
			setListenerForSearchWebView();
		}
		miCurrentPage = 27;
		makeVisibleWebView();
		String url = "http://apps3.portal.example/iphone/search.aspx?netid="
				+ mJBridge.getMNetworkID();
			if (mSearchWebView.getUrl() != null && url.equalsIgnoreCase(mSearchWebView.getUrl()))
				mSearchWebView.loadUrl("javascript:refreshPage()");
			else
			mSearchWebView.loadUrl(url);
		
	}
	
	/**
	 * The user name is appended after "&" as a bare query segment. The view is cleared and
	 * reloaded only when its URL differs from the one built here, so returning to the same page
	 * keeps it as it is.
	 */
	public void loadShouts() {
		urlHistory.clear();
		if (mShoutWebview == null) {
			mShoutWebview = createWebView();
			addView(mShoutWebview);
			mShoutWebview.setId(1010);
			setListenerForShoutsWebView();
		}
		miCurrentPage = 38;
		makeVisibleWebView();
		mShoutWebview.setVerticalScrollBarEnabled(true);
		String url = "http://apps3.portal.example/iphone/buzz.aspx?subpage=tweets&" + mJBridge.getMUserName();
		
		if (mShoutWebview.getUrl() == null || !url.equalsIgnoreCase(mShoutWebview.getUrl())){
			mShoutWebview.clearView();
			mShoutWebview.loadUrl(url);
		}
	}

	/**
	 * Does not clear urlHistory, unlike the other loaders, and always clears and reloads the login
	 * page with refer=favs, whether or not that page is already showing.
	 */
	public void loadLoginPageForFavorites() {

		if (mSearchWebView == null) {
			mSearchWebView = createWebView();
			addView(mSearchWebView);
			mSearchWebView.setId(1001);
			setListenerForSearchWebView();
		}
		miCurrentPage = 4;
		makeVisibleWebView();
		if (mSearchWebView != null) {
			mSearchWebView.clearView();
			mSearchWebView.loadUrl("http://apps3.portal.example/iphone/login.aspx?refer=favs");
		}
	}

	public void loadFavoritesPage(String url) {

		urlHistory.clear();
		if (mSearchWebView == null) {
			mSearchWebView = createWebView();
			addView(mSearchWebView);
			mSearchWebView.setId(1001);
			setListenerForSearchWebView();
		}
		miCurrentPage = 4;
		makeVisibleWebView();
		if (mSearchWebView != null) {
			mSearchWebView.clearView();
			mSearchWebView.loadUrl(url);
		}
	}

	/**
	 * Acts only while the More tab is current; replace swaps every "%@" in the URL for the user
	 * name.
	 */
	public void loadFavoritesInMoreTab() {

		if (mContext.currentMainTAB == 5) {
			miCurrentPage = 4;
			String url = "http://apps3.portal.example/iphone/"
				   +"network.aspx?username=%@&list=items&order=favs";
			url = url.replace("%@", mJBridge.getMUserName());
			mMoreWebView.loadUrl(url);
		}
	}

	public void loadFavoritesPage() {

		urlHistory.clear();
		if (mSearchWebView == null) {
			mSearchWebView = createWebView();
			addView(mSearchWebView);
			mSearchWebView.setId(1001);
			setListenerForSearchWebView();
		}
		miCurrentPage = 4;
		makeVisibleWebView();
	    String url = "http://apps3.portal.example/iphone/"
				   +"network.aspx?username=%@&list=items&order=favs";
	    url = url.replace("%@", mJBridge.getMUserName());
		 
			if(mSearchWebView.getUrl() != null && url.equalsIgnoreCase(mSearchWebView.getUrl()))
				mSearchWebView.loadUrl("javascript:refreshPage()");
			else{
					mSearchWebView.clearView();
					mSearchWebView.loadUrl(url);
				}
	}

	public void loadMorePage() {

		urlHistory.clear();
		if (mMoreWebView == null) {
			mMoreWebView = createWebView();
			addView(mMoreWebView);
			mMoreWebView.setId(1002);
			setListenerForMoreWebView();
		}
		miCurrentPage = 5;
		makeVisibleWebView();
		String url = "http://apps3.portal.example/iphone/more.aspx";
			if(mMoreWebView.getUrl() != null && url.equalsIgnoreCase(mMoreWebView.getUrl())) {
				if (isUserLoggedIn)
				mMoreWebView.loadUrl(url);
			}
			else{
				mMoreWebView.clearView();
				mMoreWebView.loadUrl(url);
			}
	}

	/**
	 * Sends a URL or javascript: call to the current tab's view; other tab values are ignored. The
	 * view for the current tab is assumed to exist.
	 */
	public void loadWebPage(String url) {
		switch (mContext.currentMainTAB) {
		case 2:
			mHomeWebView.loadUrl(url);
			break;
		case 3:
			mCatWebView.loadUrl(url);
			break;
		case 5:
			mMoreWebView.loadUrl(url);
			break;
		case 27:
			mSearchWebView.loadUrl(url);
			break;
			case 38:
				mShoutWebview.loadUrl(url);
				break;
		default:
			break;
		}

	}

	/**
	 * Sets page code 11 and stores the login URL prefix in the bridge before asking the page for
	 * its refer URL.
	 */
	public void AddToFavorites() {

		miCurrentPage = 11;
		
		mJBridge.setURL("http://apps3.portal.example/iphone/login.aspx?refer=");
		loadWebPage("javascript:getReferUrl()");
	}
	
	public void loadCommentsPage(){
		miCurrentPage = 42;
		String url = "http://apps3.portal.example/iphone/comments.aspx?itemid=" + mJBridge.getMItemId();
		loadWebPage(url);
	}
	
	public void addcommentsWebPage(){
			loadWebPage("javascript:showCommentInput()");
	}
	public void addToFavorites(){
		loadWebPage("javascript:addFavs()");
	}
	

	/**
	 * Outside the home tab, the top history entry is dropped first, so the next page finished
	 * pushes its URL in place of the current one. The same applies to loadPreviousPage below.
	 */
	public void loadNextPage() {
		miCurrentPage = 8;
		if(mContext.currentMainTAB != 2)
		{
			if(urlHistory.size()>0)
				urlHistory.pop();
		}
		loadWebPage("javascript:getNextLink()");
	}

	public void loadPreviousPage() {
		miCurrentPage = 7;
		if(mContext.currentMainTAB != 2)
		{
			if(urlHistory.size()>0)
				urlHistory.pop();
		}
		loadWebPage("javascript:getPreviousLink()");
	}

	/**
	 * Marks the move as backward before navigating, so the page that finishes next opens no
	 * progress dialog; if the view cannot go back, only the flag changes.
	 */
	public void goBack() {

		mHistoryBack = true;
		switch (mContext.currentMainTAB) {
		case 2:
			if (mHomeWebView.canGoBack())
				mHomeWebView.goBack();
			break;
		case 3:
			if (mCatWebView.canGoBack())
				mCatWebView.goBack();
			break;
		case 5:
			if (mMoreWebView.canGoBack())
				mMoreWebView.goBack();
			break;
		case 27:
			if (mSearchWebView.canGoBack())
				mSearchWebView.goBack();
			break;
		case 38:
			if (mShoutWebview.canGoBack())
				mShoutWebview.goBack();
			break;
		default:
			break;
		}

	}

	/**
	 * Goes back the given number of entries. canGoBack only guarantees one entry, and
	 * goBackInHistory passes the number of stack entries it popped.
	 */
	public void goBack(int steps) {
		
		mHistoryBack = true;
		switch (mContext.currentMainTAB) {
		case 2:
			if (mHomeWebView.canGoBack())
				mHomeWebView.goBackOrForward(-steps);
			
			break;
		case 3:
			if (mCatWebView.canGoBack())
				mCatWebView.goBackOrForward(-steps);
			break;
		case 5:
			if (mMoreWebView.canGoBack())
				mMoreWebView.goBackOrForward(-steps);
			break;
		case 27:
			if (mSearchWebView.canGoBack())
				mSearchWebView.goBackOrForward(-steps);
			break;
		case 38:
			if (mShoutWebview.canGoBack())
				mShoutWebview.goBackOrForward(-steps);
			break;
		default:
			break;
		}

	}

	/**
	 * Always returns true. The top of the stack picks the case: a comments page, an article page,
	 * or anything else. In the first two cases, i counts the entries popped and becomes the
	 * WebView back-step count in the fallback.
	 */
	public boolean goBackInHistory() {
		
		if (urlHistory.size() > 0
				&& urlHistory.peek().indexOf("comments.aspx?") >= 0) {
			
			urlHistory.pop();
			mContext.setheader=true;
			String url;
			
			// Example: stack [network, x, comments]. Comments is popped with i=1, x is popped with
			// i=2, and network stops the loop, so the fallback calls goBack(2).
			int i = 1;
			while (urlHistory.size() > 0
					&& urlHistory.peek().indexOf("item.aspx") < 0
					&& urlHistory.peek().indexOf("network.aspx") < 0
					&& urlHistory.peek().indexOf("search.aspx") < 0) {
				i++;
				urlHistory.pop();
			}

			// page was loaded as guest but the user has logged in since: reload it with the user name
			if (urlHistory.size() > 0
					&& (urlHistory.peek().indexOf("item.aspx") >= 0 || urlHistory
							.peek().indexOf("network.aspx") >= 0)
					&& (mContext.currentMainTAB == 2
							|| mContext.currentMainTAB == 3 || mContext.currentMainTAB == 27)
					&& !mJBridge.getMUserName().equals("GUESTACCOUNT")
					&& urlHistory.peek().indexOf("GUESTACCOUNT") >= 0) {
				
				// mActresultaddcomments=2 is read by the fourth branch in later back moves.
				// refreshAllViews already sets isUserLoggedIn, so the assignments around it repeat
				// that value.
				mContext.mActresultaddcomments=2;
				isUserLoggedIn = true;
				refreshAllViews(mContext.currentMainTAB);
				if(mContext.currentMainTAB == 3 || mContext.currentMainTAB == 27)
					isUserLoggedIn = true;
				// The entry is popped and every GUESTACCOUNT in it is replaced with the user name;
				// when the new page finishes, onPageFinished pushes it again.
				url = urlHistory.peek();
				urlHistory.pop();
				url = url.replace("GUESTACCOUNT", mJBridge.getMUserName());
				loadWebPage(url);

			}
			else if (urlHistory.size() > 0
					&& urlHistory.peek().indexOf("network.aspx") >= 0
					&& mContext.currentMainTAB == 2 && isUserLoggedIn) {
				
				// Back from comments to a home channel page after a login drops that entry and
				// loads the stored channel page, not the older copy.
				urlHistory.pop();
				setHomeLoggedIn(false);
				refreshAllViews(mContext.currentMainTAB);
				loadWebPage(mJBridge.getMChannelPageURL());

			}
			else if(urlHistory.size() == 0 && mContext.currentMainTAB == 2 && !mJBridge.getMUserName().equals("GUESTACCOUNT") && isUserLoggedIn){
				setHomeLoggedIn(false);
				refreshAllViews(mContext.currentMainTAB);
				loadWebPage(mJBridge.getMChannelPageURL());
			}
			else if (urlHistory.size() > 0 && mContext.mActresultaddcomments==2
					&& urlHistory.peek().indexOf("network.aspx") >= 0 
					&& (mContext.currentMainTAB ==  2 || mContext.currentMainTAB ==  3)){
				mContext.mActresultaddcomments=0;
				if(mContext.currentMainTAB==2)
				{
					urlHistory.pop();
					loadWebPage(mJBridge.getMChannelPageURL());
				}
				else
					{
					url = urlHistory.peek();
					urlHistory.pop();
					loadWebPage(url);
					
							}
				
			}else{
				
				goBack(i);
			}

		} else if (urlHistory.size() > 0
				&& urlHistory.peek().indexOf("item.aspx") >= 0) {
			urlHistory.pop();
			String url;
			int i = 1;
			// The search tab stops at its search.aspx entry and other tabs stop at network.aspx.
			// Example: [network, item] pops item with i=1 and stops at network, so the fallback
			// goes back one step.
			if (mContext.currentMainTAB == 27) {
				while (urlHistory.size() > 0
						&& urlHistory.peek().indexOf("search.aspx") < 0) {
					i++;
					urlHistory.pop();
				}
			} else {
				while (urlHistory.size() > 0
						&& urlHistory.peek().indexOf("network.aspx") < 0) {
					i++;
					urlHistory.pop();
				}
			}

			if (urlHistory.size() > 0 && mContext.currentMainTAB == 2
					&& urlHistory.peek().indexOf("network.aspx") >= 0
					&& !mJBridge.getMUserName().equals("GUESTACCOUNT")
					&& isUserLoggedIn) {
				urlHistory.pop();
				setHomeLoggedIn(false);
				refreshAllViews(mContext.currentMainTAB);
				loadWebPage(mJBridge.getMChannelPageURL());

			}
			else if (urlHistory.size() > 0
					&& (mContext.currentMainTAB == 3 || mContext.currentMainTAB == 27)
					&& !mJBridge.getMUserName().equals("GUESTACCOUNT")
					&& urlHistory.peek().indexOf("network.aspx") >= 0
					&& urlHistory.peek().indexOf("GUESTACCOUNT") >= 0) {

				mContext.mActresultaddcomments=0;
				if(mContext.currentMainTAB == 3 || mContext.currentMainTAB == 27)
				 isUserLoggedIn = true;
				url = urlHistory.peek();
				urlHistory.pop();
				url = url.replace("GUESTACCOUNT", mJBridge.getMUserName());
				refreshAllViews(mContext.currentMainTAB);
				loadWebPage(url);
			}
			else if (urlHistory.size() > 0 && mContext.mActresultaddcomments==2
					&& urlHistory.peek().indexOf("network.aspx") >= 0 
					&& (mContext.currentMainTAB ==  2 || mContext.currentMainTAB ==  3)){
				mContext.mActresultaddcomments=0;
				if(mContext.currentMainTAB==2)
				{
					urlHistory.pop();
					loadWebPage(mJBridge.getMChannelPageURL());
				}
				else{
					// Steps the WebView back and also loads the entry now on top of the stack, so
					// two navigations start one after the other.
					goBack(i);
					url = urlHistory.peek();
					urlHistory.pop();
					loadWebPage(url);
				}
				}
			else if (mContext.currentMainTAB == 2 && urlHistory.size() == 0
					&& isUserLoggedIn) {

				refreshAllViews(mContext.currentMainTAB);
				loadWebPage(mJBridge.getMChannelPageURL());

			} else if (mContext.currentMainTAB == 27
					&& isUserLoggedIn && urlHistory.size() > 0
					&& urlHistory.peek().indexOf("search.aspx") >= 0
					&& !mJBridge.getMUserName().equals("GUESTACCOUNT")) {

				url = urlHistory.peek();
				urlHistory.pop();
				setHomeLoggedIn(false);
				refreshAllViews(mContext.currentMainTAB);
				loadWebPage(url);
			}
			else {
				goBack(i);
			}

		} 
		else {
			
			
			// Only the current page is popped here. A guest categories URL is reloaded with the
			// user name; an empty stack in tab 3 after a login reloads categoriesUrl; otherwise
			// the view goes back one step.
			if(urlHistory.size()>0)
				urlHistory.pop();
			String url;
			

			if (urlHistory.size() > 0 && mContext.currentMainTAB == 3
					&& !mJBridge.getMUserName().equals("GUESTACCOUNT")
					&& urlHistory.peek().indexOf("categories.aspx") >= 0
					&& urlHistory.peek().indexOf("GUESTACCOUNT") >= 0) {

				isUserLoggedIn = true;
				url = urlHistory.peek();
				urlHistory.pop();
				refreshAllViews(mContext.currentMainTAB);
				url = url.replace("GUESTACCOUNT", mJBridge.getMUserName());
				loadWebPage(url);

			}
			else if (urlHistory.size() == 0 && mContext.currentMainTAB == 3
					&& !mJBridge.getMUserName().equals("GUESTACCOUNT")
					&& isUserLoggedIn) {
				
				

				// categoriesUrl starts empty, so before any categories page has finished this
				// loads an empty URL.
				url = categoriesUrl;
				refreshAllViews(mContext.currentMainTAB);
				url = url.replace("GUESTACCOUNT", mJBridge.getMUserName());
				loadWebPage(url);
			} else {
				goBack();
			}
		}
		return true;
	}

	/**
	 * clearCache(true) also deletes the disk cache; history and form data are cleared before
	 * destroy.
	 */
	private void clearWebView(WebView webView) {
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearFormData();
		}
	}
	
	/**
	 * Afterwards urlHistory is null, and only launchApplication assigns a new stack. Any exception
	 * stops the remaining views from being destroyed and is only printed.
	 */
	public void destroyAllViews(){
		 
			try{ urlHistory=null;
  		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
		if (mHomeWebView != null) {
			clearWebView(mHomeWebView);
			mHomeWebView.destroy();
		}
		if (mCatWebView != null) {
			clearWebView(mCatWebView);
			mCatWebView.destroy();
		}
		if (mSearchWebView != null) {
			clearWebView(mSearchWebView);
			mSearchWebView.destroy();
		}
			
		if (mMoreWebView != null) {
			clearWebView(mMoreWebView);
			mMoreWebView.destroy();
		}
		if (mShoutWebview != null) {
			clearWebView(mShoutWebview);
			mShoutWebview.destroy();
		}
			}catch (Exception e) {
				e.printStackTrace();
				
			}
		 
		}

	
	public String getMCurrentURL() {
		return mCurrentURL;
	}
	public int getMCurrentPage() {
		
		return miCurrentPage;
	}
	
	public void setMCurrentPage(int currentPage) {
		
		miCurrentPage = currentPage;
	}
	
	/**
	 * Called from the progress dialog's key handler and stops only the current tab's view; errors
	 * are ignored.
	 */
	private void stopLoading() {
		
		try {
			switch (mContext.currentMainTAB) {
			case 2:
				if(mHomeWebView != null)
					mHomeWebView.stopLoading();
				break;
			case 3:
				if(mCatWebView != null)
					mCatWebView.stopLoading();
				break;
			case 5:
				if(mMoreWebView != null)
					mMoreWebView.stopLoading();
				break;
			case 27:
				if(mSearchWebView != null)
					mSearchWebView.stopLoading();
				break;
			case 38:
				if(mShoutWebview != null)
					mShoutWebview.stopLoading();
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Runs from every view's onPageStarted, before mCurrentURL is updated. It resets all buttons,
	 * clears the media tag and opens the progress dialog, then chooses toolbar and ads from the
	 * URL.
	 */
	private void handlerForPageStarted(String url) {
		if(miCurrentPage == 11 && mContext.getMOrientation() == 1) {
			mContext.clearHeaderAndFoooterAnimation();
		}
		
		mContext.setCancelButtonVisiblity(false);
		mContext.setDoneButtonVisiblity(false);
		mContext.setBackButtonVisiblity(false);
		mContext.setLoginButtonVisiblity(false);
		mContext.setCommentsButtonVisiblity(false);
		// Resetting the tag at every page start means a "media" tag reported by one page does not
		// carry over to the next page's links.
		mJBridge.tagForMedia("");
		ISitesUtils.log(TAG, "handlerForPageStarted"+ url);
		
		
		// During back navigation this call does nothing, because showProgressDialog checks
		// mHistoryBack.
		showProgressDialog();
		
		if(url.indexOf("http://apps3.portal.example/iphone/") >= 0
				|| url.indexOf("about:blank")>=0)
		{
			if(url.indexOf("logout.aspx") >=0 )
			{
				mJBridge.getUserName("GUESTACCOUNT");
			}
			
			// a channel page opened from the More tab is shown in the Home tab instead
			if(mContext.getCurrentTab() == 5 && 
					((!url.contains("order=favs") && url.indexOf("network.aspx") >= 0)
					|| url.indexOf("index.aspx") >= 0)) 
			{
				// Moves the load to the home tab: the More view stops and network.aspx URLs become
				// the channel page. The home view loads the URL, whose own onPageStarted then runs
				// this method again. refreshAllViews(2) drops the other views, and return leaves
				// mCurrentURL and the page code to that second call.
				mMoreWebView.stopLoading();
				if(url.indexOf("network.aspx") >= 0)
				 mJBridge.setMChannelPageURL(url);
				mContext.currentMainTAB=2;
			    makeVisibleWebView();
			    ISitesToolbar.enableToolbar(1);
			    ISitesToolbar.setNewFocus(0);
    		    mContext.setPageHeader(2);
    		    urlHistory.clear();
    		    mHomeWebView.loadUrl(url);
    		    refreshAllViews(2);
    		    return;
			}
			 else if (!(url.indexOf("http://apps3.portal.example/iphone/") >= 0 
					 || url.indexOf("about:blank")>=0) 
					 || url.indexOf("twitter") >=0 
					 || url.indexOf("login.aspx")>=0 
					 || url.indexOf("register.aspx") >= 0 
					 || url.indexOf("sponsor.aspx") >=0)
			{
				
				// Pages on these paths hide both ad areas and use toolbar mode 0; article pages
				// use mode 2 and send an analytics page view.
				mContext.setGarlalixAdVisiblity(false);
				mContext.setAdVisiblity(false);
				ISitesToolbar.enableToolbar(0);
			}
			else if(url.indexOf("item.aspx") >= 0)
			{
				ISitesToolbar.enableToolbar(2);
				ISitesUtils.sendGoogleAnalyticPageview(mContext.getGoogleAnalytic(), "/Article_Page");
			}
		
			else if(url.indexOf("comments.aspx?") >= 0 || url.indexOf("order=favs") >= 0)
			{
				ISitesToolbar.enableToolbar(0);
			}
			else
			{
				ISitesToolbar.enableToolbar(1);
			}
		}
		else
		{
			mContext.setGarlalixAdVisiblity(false);
			mContext.setAdVisiblity(false);
			ISitesToolbar.enableToolbar(0);
		}
		// The first matching test sets the page code and header, so order matters. Example: a
		// portal URL containing "twitter" gets code 16 before the login.aspx test is reached.
		mCurrentURL = url;
		 		if(mCurrentURL.contains("about:blank")){
		 			miCurrentPage  = 4;
		    		mContext.setPageHeader(4);
		    	}
	    	  else if (url.contains("order=favs") && url.indexOf("network.aspx") >= 0)
		    {
	    		miCurrentPage  = 4;
	    		mContext.setPageHeader(4);
	    		mContext.setBackButtonVisiblity(true);
	    	}
	    	else if (mCurrentURL.indexOf("twitter") >= 0)
	    	{
				mContext.setPageHeader(16);
				miCurrentPage = 16;
				mContext.setDoneButtonVisiblity(true);
			} else if(mCurrentURL.indexOf("facebook") >=0){
				mContext.setPageHeader(17);
			} else if (!(mCurrentURL.indexOf("http://apps3.portal.example/iphone/") >= 0 || mCurrentURL.indexOf("about:blank")>=0)) {
				// A page outside the portal gets code 12 in every case, but the header and back
				// button change only when the code was not already a shouts code 38, 40 or 41.
				if(miCurrentPage != 38 && miCurrentPage != 40 && miCurrentPage != 41)
				
				{
				miCurrentPage = 12;
				mContext.setPageHeader(12);
					mContext.setBackButtonVisiblity(true);
			}else
				miCurrentPage = 12;
			} else if (mCurrentURL.indexOf("login.aspx") >= 0) {
				// Marks that a login began while the user was the guest; the comment and share
				// follow-ups act on this mark after the login.
				if(mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT")) {
					setGarlalixLoggedin(true);
				}
				ISitesUtils.sendGoogleAnalyticPageview(mContext.getGoogleAnalytic(), "/Login_Page");
				miCurrentPage = 9;
				mContext.setPageHeader(9);
				mContext.setCancelButtonVisiblity(true);
			} else if (mCurrentURL.indexOf("register.aspx") >= 0) {
				miCurrentPage = 23;
				mContext.setCancelButtonVisiblity(true);
				mContext.setPageHeader(23);
				// A registration page reached straight from the login page also shows the login
				// button.
				if (urlHistory.size() >= 1) {
					if (urlHistory.peek().indexOf("login.aspx") >= 0) {
						mContext.setLoginButtonVisiblity(true);
					}
				}
			} else if (mCurrentURL.indexOf("sponsor.aspx") >= 0) {
				mContext.setPageHeader(2);
				miCurrentPage = 24;
				mContext.setBackButtonVisiblity(true);

			} else if (mCurrentURL.indexOf("tos.aspx") >= 0) {
				mContext.setBackButtonVisiblity(true);
			} else if (mCurrentURL.indexOf("privacy.aspx") >= 0) {
				mContext.setBackButtonVisiblity(true);
			}else if (mCurrentURL.indexOf("item.aspx") >= 0) {
				mContext.setBackButtonVisiblity(true);
				miCurrentPage = 11;
				mContext.setPageHeader(11);
			} 
			else if(mCurrentURL.indexOf("network.aspx") >= 0)
			{
				if(mContext.currentMainTAB == 3 || mContext.currentMainTAB == 27)
					mContext.setBackButtonVisiblity(true);
			}
			else if(mCurrentURL.indexOf("search.aspx")>=0) {
				mContext.setBackButtonVisiblity(false);
				miCurrentPage=27;
				mContext.setPageHeader(27);
				
			} 
			else if(mCurrentURL.indexOf("shouts.aspx")>=0) {
				// A shouts page takes over the current tab value 38 and switches the activity to
				// the shouts header.
				mContext.setBackButtonVisiblity(false);
				miCurrentPage=38;
				mContext.currentMainTAB=38;
				mContext.setshoutTabHeader(true);
				mContext.setHomeCatMoreHeader(false);
				mContext.setShoutsComments(true);
			} 
			else if (mCurrentURL.indexOf("comments.aspx?") >= 0) {
				ISitesUtils.sendGoogleAnalyticPageview(mContext.getGoogleAnalytic(), "/Comments_Page");
				mContext.setBackButtonVisiblity(true);
				mContext.setCommentsButtonVisiblity(true);
				miCurrentPage = 42;
				mContext.setPageHeader(42);
			}
	}
		
	/**
	 * Marks the user as logged in and clears the fields of the views not kept for the given tab,
	 * so their next load method builds and adds a new view. The home view is never cleared; other
	 * tab values change nothing.
	 */
	public void refreshAllViews(int tabId){
		
		switch(tabId){
		
		case 2:
			isUserLoggedIn = true;
			mCatWebView = null;
			mSearchWebView = null;
			mMoreWebView = null;
			break;
		case 3:
			isUserLoggedIn = true;
			mMoreWebView = null;
			mSearchWebView = null;
			
			break;
		case 5:
			
			isUserLoggedIn = true;
			mCatWebView = null;
			mSearchWebView = null;
			
			break;
		case 27:
			isUserLoggedIn = true;
			mCatWebView = null;
			mMoreWebView = null;
			break;
			
		case 38:
			isUserLoggedIn = true;
			mCatWebView = null;
			mMoreWebView = null;
			mSearchWebView = null;
			break;
		}
	}
	
	/**
	 * Clearing history first keeps the More view's back navigation from returning to pages from
	 * before the reload.
	 */
	public void reloadMorePage(){
		
		if(mMoreWebView != null){
			
			mMoreWebView.clearHistory();
			mMoreWebView.loadUrl("http://apps3.portal.example/iphone/more.aspx");
		}
	}
	
	public void setGarlalixLoggedin(boolean flag){
		mIsGarlalixLoggedIn=flag;
		
	}
	
	public boolean getGarlalixLoggedIn(){
		return mIsGarlalixLoggedIn;
	}
	
	/**
	 * Both branches store the flag as given.
	 */
	public void setHomeLoggedIn(boolean flag) {
		if (flag) {
			
			homeLoggedIn = flag;
		} else {
			
			homeLoggedIn = flag;
		}
	}
	
	/**
	 * For pending action 43, a guest name makes the calling thread wait 500 ms before the name is
	 * read again. If a login began as guest and the name is now real, the mark and action are
	 * cleared, the shouts tab drops its other views, and the comment screen opens.
	 */
	private void displayAddCommentsFieldIfLoggedInFromComments(){
		
		try {
			if((mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT"))&& mContext.miCurrentAction == 43)
				Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		 ISitesUtils.log("USER NAME",mJBridge.getMUserName()+".......................................");
		 // All three conditions must hold: the login mark, a non-guest name, and action 43.
		 if(getGarlalixLoggedIn() && !mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT") && mContext.miCurrentAction == 43){
		      
			 			setGarlalixLoggedin(false);
			 			mContext.miCurrentAction=0;
			 			if(mContext.currentMainTAB == 38)
			 			{
			 				refreshAllViews(mContext.currentMainTAB);
			 			}
			 				
		 				postComments();
		 		}
	}

/**
 * Same pattern as the comment follow-up, for pending actions 17 or 47, with page code 16 excluded.
 */
private void displayShareDialogIfUserLoggedInFromShare(){
		
		try {
			if((mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT"))&& (mContext.miCurrentAction == 17 || mContext.miCurrentAction == 47))
				Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		 ISitesUtils.log("USER NAME",mJBridge.getMUserName()+".......................................");
		 if(getGarlalixLoggedIn() && !mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT") 
				 && (mContext.miCurrentAction == 17 || mContext.miCurrentAction == 47) 
						 && miCurrentPage != 16 ){
		      
			       	setGarlalixLoggedin(false);
			       	mContext.miCurrentAction=0;
			 		mContext.displayShareDialog();
		 		}
	 		
	}

/**
 * Starts CommentsActivity for the bridge's current item id under request code 45.
 */
private void postComments(){
	
	Intent intent = new Intent(mContext,CommentsActivity.class);
	Log.d("itemId", mJBridge.getMItemId()+mJBridge.getMUserName());
	String itemId=mJBridge.getMItemId();
	intent.putExtra("ItemId", itemId);
	mContext.startActivityForResult(intent, 45);
}

/**
 * Records action 46 before handing the URL to an external app with ACTION_VIEW; errors from
 * startActivity reach the caller.
 */
public void callBrowser(String url)
{
	mContext.miCurrentAction=46;
	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	mContext.startActivity(myIntent);	
}

/**
 * Returns true when it handled the link and false to let the WebView load it. Portal URLs that are
 * not media return false, and any exception also returns false.
 */
public boolean checkAndPlayMedia(String url) {

	boolean RV = false;
	try {


		if (url.contains("http://appurl/imageviewer/")) {

			// Everything after the first "list=" is passed on; without "list=", indexOf gives -1
			// and the text starts at index 4.
			String ImageURLS = url.substring(url.indexOf("list=") + 5);
			Intent intent = new Intent(mContext, ImageViewActivity.class);
			intent.putExtra("imageurls", ImageURLS);
			mContext.startActivityForResult(intent,34);
			RV = true;

		} else if ((mJBridge.getMTagForMedia() != null && mJBridge.getMTagForMedia().equalsIgnoreCase("media"))
				|| (url.contains("http://www.youtube.com/")) || (url.contains(".mp3")) || (url.contains(".OGG"))
				|| (url.contains(".WAV")) || (url.contains(".M4A"))
				|| (url.contains(".OTA")) || (url.contains(".AMR"))) {

			// Reached when the bridge's media tag is "media" or the URL matches one of the listed
			// patterns. contains is case-sensitive, so ".mp3" must be lowercase and the other
			// extensions uppercase as written.
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			RV = true;

		} else if (!url.contains("http://apps3.portal.example/iphone/")) {

			callBrowser(url);
			RV = true;

		}

	} catch (Exception exc) {}
	// false here means the WebView loads the URL itself.
	return RV;
}

}
