package com.garlalix.djmrking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlLayout.AdWhirlInterface;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdViewListener;
import com.google.ads.DoubleClickSpec;
import com.google.ads.GoogleAdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.torroza.android.TorrozaAdView;
import com.elmelia.client.android.VDO;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Class BrowserActivity implements various layouts used in this application.
 */
public class BrowserActivity extends Activity {

	/** Tag used for debugging purpose. */
	public static final String TAG = BrowserActivity.class.getName();
	
	/** Internal handler used for message passing between the thread. */
	private Handler mHandler = new Handler();
	
	/** Flag used during any tab selection. */
	public int currentMainTAB = 2;
	
	/** Flag used to store screen orientation. */
	private int mOrientation = 0;
	
	/** Flag used to store text color of the application header.This value is happened to initialize the application. */
	private int mTextColor = 0;
	
	/** Flag used to store color of the application header.This value is happened to initialize the application. */
	private int mHeaderColor = 0;
	
	/** Flag used to store header title. */
	private String mHeaderTitle = "";
	
	/** Flag used to store search header title. */
	private String mSearchHeaderTitle = "";
	
	/** The Web view layout is used to handle WebView control. */
	public ISitesWebViewLayout mWebViewLayout = null;
	
	/** The action currently in progress. */
	public int miCurrentAction = 0;
	
	/** The result of the last login/logout activity. */
	public int miActivityResult = 0;
	
	/** The result returned by the add comments activity. */
	public int mActresultaddcomments = 0;
	
	/** Flag to indicate whether the WebView instance has to be reloaded. */
	public boolean reloadFlag = false;
	
	/** Flag to indicate whether the corresponding page header has to be set. */
	public boolean setheader = true;
	
	/** Flag to indicate whether to hide or show the search status bar. */
	public boolean searchHide = false;
	
	/** The m Dialog instance. */
	public Dialog mDialog;
	
	/** Used for google analytics. */
	private GoogleAnalyticsTracker mGoogleTracker;
	
	/** The Constant key used for double click ads. */
	private static final String KEYNAME = ";sz=10x10";
	
	/** The m j bridge. */
	private ISitesJavaScriptInterface mJBridge;
	
	/** The m ad mob view. */
	private AdView mAdMobView;
	
	/** The m mob click ads. */
	private MobclixAdView mMobClixAds;
	
	/** The m Ad whirl ads. */
	private AdWhirlLayout mAdWhirlAds;
	
	/** The m ad view. */
	private GoogleAdView mDoubleClickAds;
	
	/** The m adsl ayout. */
	private LinearLayout mAdsLayout;
	
	/** The custom ad layout. */
	private LinearLayout mGarlalixAd;
	
	/** The m add to fav button. */
	private TextView mAddToFavButton;
	
	/** The m cancel button. */
	private Button mCancelButton;
	
	/** The m done button. */
	private Button mDoneButton;
	
	/** The m login button. */
	private Button mLoginButton;
	
	/** The m web layout. */
	private LinearLayout mWebLayout;
	
	/** The m header view. */
	private TextView mHeaderView;
	
	/** The m header layout. */
	private LinearLayout mHeaderLayout;
	
	/** The m main header layout. */
	private LinearLayout mMainHeaderLayout;
	
	/** The m shouts header layout. */
	private LinearLayout mShoutsHeaderLayout;
	
	/** The m footer layout. */
	private LinearLayout mFooterLayout;
	
	/** The m back icon. */
	private ImageView mBackIcon;
	
	/** The m comment icon. */
	private ImageView mCommentsIcon;
	
	 /**
	  * The comment bar in the shouts toolbar, visible only on the shouts sub-tab.
	  */
	 private LinearLayout mShoutsComments;
	 
	 /**
	  * The shouts sub-tab in the shouts toolbar. It reacts only while the shouts tab is selected.
	  */
	 public LinearLayout mShoutsTopIcon;
	 
	 private ImageView mShoutsCommentsIcon;
	 
	 /** The m share icon. */
	private TextView mShareIcon;
	
	/** The Tweets drop down icon. */
	public LinearLayout mTweetsIcon;

	/** The Buzz drop down icon. */
	public LinearLayout mBuzzIcon;
	
	/** The m header drawable. */
	private Drawable mHeaderDrawable;
	
	/** The location manager to determine user's location. */
	private LocationManager mLocManager;
	
	/** The m current ad type. */
	public int mCurrentAdType;
	
	/** The m i elmelia ads. */
	private LinearLayout mIElmeliaAds;
	
	/** The m torroza ads. */
	private TorrozaAdView mTorrozaAds;
	
	/** The m sensor mgr. */
	private SensorManager mSensorMgr = null;
    
    /** The m last update. */
    private long mLastUpdate = -1;
    
    /** The m last_x. */
    private float mLast_x;
    
    /** The m last_y. */
    private float mLast_y;
    
    /** The m last_z. */
    private float mLast_z;
    
    /** The Constant SHAKE_THRESHOLD. Used to determine shake motion. */
    private static final int SHAKE_THRESHOLD = 800;

    /** The m user logout to post on fb. */
    private boolean mIsUserLogoutToPostOnFB = false;

    
    /** Handler for MarketLinkTextView. */
    private TextView mMarketLinkTextView;
    
	/** 
	 * This method is called to initialize this Activity. This would
	 * create views and Initialize the Application. 
	 * 
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which the platform enforces
		// with an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.browsepage);
		//Toolbar Setup
		ISitesToolbar.setup(this);
		//Initialize GoogleAnalytic
		initGoogleAnalytic();	
		//Deafult selected page is 2.
		currentMainTAB = 2;
		//Initialize all Views 
		initViews();
		//Initialize Message Handler
		initMessageHandler();
		
		// This must come after initMessageHandler, because that method replaces mHandler. The
		// bridge would otherwise hold the plain Handler from the field initializer, which has no
		// handleMessage and drops every message.
		mJBridge = ISitesJavaScriptInterface.getInstance();
		mJBridge.setHandler(mHandler);
		//Initialize WebViewLayout
		mWebViewLayout = new ISitesWebViewLayout(this);
		// mWebLayout and the other views must already be looked up by initViews; the custom ad
		// setup and the listener setup below depend on the same order.
		mWebLayout.addView(mWebViewLayout);
		//Initialize Custom Ad
		ISitesCustomAd.setLayout(this, mGarlalixAd);
		//Attach Listener to the views
		setListenerForViews();
		//Location Manager
		mLocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		//Get Screen Orientation
		getScreenSizeAndOrientation();
		//Launch FirstPage
		mWebViewLayout.launchApplication();
		
		miCurrentAction = 0;
		
		registerSensorListener();
	}
	
	/**
	 * Initialize google analytic.
	 */
	private void initGoogleAnalytic(){
	}
	
	/**
	 * Gets the google analytic.
	 * 
	 * @return the google analytic
	 */
	public GoogleAnalyticsTracker getGoogleAnalytic() {
		return mGoogleTracker;
	}
	
	/**
	 * Register sensor listener.
	 */
	private void registerSensorListener(){
		mSensorMgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        
        // registerListener returns false when the device has no accelerometer. The listener is
        // then unregistered so it is not left registered for nothing.
        boolean accelSupported = mSensorMgr.registerListener(SensorListen,
                SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);
        
        if (!accelSupported) {
            // no accelerometer on this device
        	mSensorMgr.unregisterListener(SensorListen,
                    SensorManager.SENSOR_ACCELEROMETER);
        }
	}
	
	/**
	 * This method initializes the views.
	 */
	private void initViews(){
		mAddToFavButton = (TextView)findViewById(R.id.text3);
		mHeaderView = (TextView)findViewById(R.id.mainlabel);
		mAdsLayout = (LinearLayout)findViewById(R.id.adview_layout);

		mAdMobView = (AdView)findViewById(R.id.admob);
		// The AdMob view removes itself from the layout while it has no ad.
		mAdMobView.setGoneWithoutAd(true);

		mCancelButton = (Button)findViewById(R.id.cancel);
		mDoneButton = (Button)findViewById(R.id.done);
		mLoginButton = (Button)findViewById(R.id.login);
		mMainHeaderLayout = (LinearLayout)findViewById(R.id.mainlayout);
		mShoutsHeaderLayout = (LinearLayout)findViewById(R.id.shouts_toolbar);
        mShoutsComments = (LinearLayout) findViewById(R.id.commentsshoutslayout);
		mHeaderLayout = (LinearLayout)findViewById(R.id.header);
		mFooterLayout = (LinearLayout)findViewById(R.id.footer);
		mBackIcon = (ImageView)findViewById(R.id.backicon);
		mCommentsIcon = (ImageView)findViewById(R.id.commentstop);
        mShoutsCommentsIcon = (ImageView) findViewById(R.id.commentsshouts);
		mGarlalixAd = (LinearLayout)findViewById(R.id.genwiad);
		mWebLayout = (LinearLayout)findViewById(R.id.weblayout);
		mShareIcon = (TextView)findViewById(R.id.text1);
		mShoutsTopIcon = (LinearLayout) findViewById(R.id.shouttoptab);
		mTweetsIcon = (LinearLayout) findViewById(R.id.tweetstab);
		mBuzzIcon = (LinearLayout) findViewById(R.id.buzztab);
		
		mIElmeliaAds = (LinearLayout)findViewById(R.id.vidopia_ad_layout);
		//Get market app link TextView handler
		mMarketLinkTextView = (TextView) findViewById(R.id.market_app_link_textview);
	}
	
	/**
	 * Gets the current action.
	 * 
	 * @return the current action
	 */
	public int getmCurrentAtion() {
		return miCurrentAction;
	}

	/**
	 * Sets the current action.
	 * 
	 * @param newmCurrentAction the new m current action
	 */
	public void setmCurrentAtion(int newmCurrentAction) {
		miCurrentAction = newmCurrentAction;
	}
	
	/** 
	 * This method called when the Activity start to display.
	 *
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		//Start Session for flurry.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * On stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		//End Session for flurry.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * This method is called when an activity is starts its interaction with user.
	 *
	 */
	@Override
	public void onResume(){
		// miActivityResult is 1 after a login and 2 after a logout, as stored by onActivityResult.
		// The actions tested here are the request codes of the login flows that set it.
		super.onResume();
		//If facebook or twitter post is called check whether the user logged in.
		if(miActivityResult == 1 &&
				(miCurrentAction == 36 || miCurrentAction == 35 || miCurrentAction == 37 || miCurrentAction==43 || miCurrentAction==44)){
			// Action 35 with result 1 changes nothing here. Only the other login flows mark the
			// web layout as logged in, and only the home and search tabs refresh their logged-in
			// state.
			if(miCurrentAction != 35){
				mWebViewLayout.isUserLoggedIn = true;
				if( currentMainTAB == 2|| currentMainTAB ==27){
					mWebViewLayout.setHomeLoggedIn(true);
				}
			}
		}else if(miActivityResult ==2  && miCurrentAction ==35){
			// A logout result from flow 35 also logs the user out of the site.
			logoutFromApp();
		}else if(miCurrentAction != 17  && miCurrentAction != 15 && miCurrentAction != 33 && miCurrentAction != 34 && miCurrentAction != 35
        && mActresultaddcomments != 0  && miCurrentAction != 46){
			//If login in performed reload the page once again and also if comments is added reload the page
			mWebViewLayout.reloadPage();
			// The page is reloaded only when a comment result is pending and the action is none of
			// the login/share flows listed. reloadFlag records this for the web layout.
			reloadFlag = true;
		}
		
		// Actions 43 and 44 survive a resume so the pending comment login can finish later; every
		// other action is cleared.
		if(miCurrentAction!=43 && miCurrentAction !=44)
			miCurrentAction = 0;
		
		// A comment result of 2 is kept for the next resume; any other value is consumed here.
		if(mActresultaddcomments != 2){
			mActresultaddcomments = 0;
		}
	}

	/**
	 * Get devices orientation.
	 */
	private void getScreenSizeAndOrientation() {
		// Rotation 1 or 3 gives 1 (landscape) and 0 or 2 gives 0 (portrait). Rotation is measured
		// from the device's natural orientation.
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// either landscape side (rotation 90 or 270) is landscape (1)
		mOrientation = d.getOrientation() % 2;
	}
	
	/**
	 * Hide footer layout for certain period in if true or its dismissed.
	 * 
	 * @param iniIsStartFromOff Indicated whether to consider offset for calling acion.
	 */
	public void hideAndShowHeaderAndFooter(boolean iniIsStartFromOff) {
		if(mFooterLayout.getVisibility() == View.VISIBLE){
			final Animation animFotHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
			// With an offset both animations wait two seconds before hiding, which keeps the bars
			// visible briefly after the article opens.
			if(iniIsStartFromOff) animFotHide.setStartOffset(2000);
			animFotHide.setAnimationListener(new AnimationListener() {		
				@Override
				public void onAnimationStart(Animation arg0) {
					// Outside landscape article view the hide is cancelled as soon as it starts,
					// so the bars stay on screen.
					if(mOrientation == 1 && mWebViewLayout.getMCurrentPage() != 11){
						mFooterLayout.clearAnimation();
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// The bars end up GONE only in landscape on the article page; otherwise the
					// finished animation is cleared and they reappear.
					if(mOrientation == 1 && mWebViewLayout.getMCurrentPage() == 11){
						mFooterLayout.setVisibility(View.GONE);
					}else{
						mFooterLayout.clearAnimation();
					}
				}
			});
			
			Animation animTopHide = AnimationUtils.loadAnimation(this, R.anim.slidetotop_hide);
			if(iniIsStartFromOff) animTopHide.setStartOffset(2000);
			animTopHide.setAnimationListener(new AnimationListener() {		
				@Override
				public void onAnimationStart(Animation arg0) {
					if(mOrientation == 1 && mWebViewLayout.getMCurrentPage() != 11){
						mHeaderLayout.clearAnimation();
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					if(mOrientation == 1 && mWebViewLayout.getMCurrentPage() == 11){
						mHeaderLayout.setVisibility(View.GONE);					
					}else{
						mHeaderLayout.clearAnimation();
					}
				}
			});
			
			mHeaderLayout.startAnimation(animTopHide);
			mFooterLayout.startAnimation(animFotHide);
		}else{
			//Animation hides after two seconds, display it again
			final Animation animFotShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
			Animation animTopShow = AnimationUtils.loadAnimation(this, R.anim.slidefromtop_show);
			animTopShow.setAnimationListener(new AnimationListener() {		
				@Override
				public void onAnimationStart(Animation arg0) {
					// The header is made visible when its slide-in starts so it is not drawn
					// hidden during the animation.
					mHeaderLayout.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// The footer animates in only after the header has finished, so the two never
					// slide at the same time.
					mFooterLayout.startAnimation(animFotShow);	
					mFooterLayout.setVisibility(View.VISIBLE);					
				}
			});
			mHeaderLayout.startAnimation(animTopShow);
		}
	}
	
	/**
	 * Invoked when a key is pressed. This method handles front button and remaining buttons are handled by
	 * super.onKeyDown() method.
	 * 
	 * @param keyCode The value in event.getKeyCode().
	 * @param event Description of the key event.
	 * @return True if the listener has consumed the event, false otherwise.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first closes an open dialog. In that case the method returns false, because flag
		// stays unset.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDialog != null && mDialog.isShowing()){
				dismissDialog();
			}else if (mWebViewLayout.getMCurrentPage() == 2 || 
					mWebViewLayout.getMCurrentPage() == 3 || mWebViewLayout.getMCurrentPage() == 18 ||
					mWebViewLayout.getMCurrentPage() == 5 || mWebViewLayout.getMCurrentPage() == 27 || 
					mWebViewLayout.getMCurrentPage() == 38 || mWebViewLayout.getMCurrentPage() == 40 || 
					mWebViewLayout.getMCurrentPage() == 41) {
				// On the top-level pages listed, back is left to the activity's default handling,
				// which leaves the activity.
				flag = super.onKeyDown(keyCode, event);
			} else {
				// On the article page the header and footer may be hidden by the landscape
				// animation, so they are shown again first.
				if (mWebViewLayout.getMCurrentPage() == 11) {
					mFooterLayout.setVisibility(View.VISIBLE);
					mHeaderLayout.setVisibility(View.VISIBLE);
					clearHeaderAndFoooterAnimation();
				}
					
				// Check the current Page
				if ((mWebViewLayout.getMCurrentPage() == 9 ||
						mWebViewLayout.getMCurrentPage() == 23 || mWebViewLayout.getMCurrentPage() == 16)) {
					// On pages 9, 23 and 16 back does nothing and reports the key as not consumed.
					flag = false;
				} else {
					// On the shouts tab each back press removes one history entry and steps the
					// web view back once.
					if(!mWebViewLayout.urlHistory.isEmpty() && currentMainTAB == 38){
						mWebViewLayout.urlHistory.pop();
						mWebViewLayout.goBack();
						flag = true;
					}else if(currentMainTAB == 4 || currentMainTAB == 5){
																	
						if(mWebViewLayout.urlHistory.size()>0){
							if(mWebViewLayout.urlHistory.peek().contains("comments.aspx?")){
								int i=0;
								// Entries are popped until an item page or a favourites list is on
								// top. The count of removed entries is how far the web view steps
								// back. For example, with [..., item.aspx, comments.aspx?a,
								// comments.aspx?b] two entries are removed and goBack(2) runs.
								while(mWebViewLayout.urlHistory.size()>0 && !mWebViewLayout.urlHistory.peek().contains("item.aspx") && mWebViewLayout.urlHistory.peek().indexOf("order=favs")<0){
									mWebViewLayout.urlHistory.pop();
									i++;
								}
								mWebViewLayout.goBack(i);
								flag = true;
							}
							else if(mWebViewLayout.urlHistory.peek().contains("item.aspx")){
								mWebViewLayout.urlHistory.pop();
								mWebViewLayout.goBack();	
								flag = true;
							}
							else if(mWebViewLayout.urlHistory.size()>0 && mWebViewLayout.urlHistory.peek().contains("order=favs")){
								int i=0;
								while(mWebViewLayout.urlHistory.size()>0 && !mWebViewLayout.urlHistory.peek().contains("more.aspx")){
									mWebViewLayout.urlHistory.pop();
									i++;
								}
								mWebViewLayout.goBack(i);
								if(i > 1) {
									mWebViewLayout.refreshAllViews(5);
									mWebViewLayout.reloadMorePage();
								}
								flag = true;
							}
							else if(mWebViewLayout.urlHistory.peek().contains("feedback.aspx")){
								int i=0;
								// Feedback pages are unwound to the More page in the same way,
								// without a reload.
								while(mWebViewLayout.urlHistory.size()>0 && mWebViewLayout.urlHistory.peek().indexOf("more.aspx")<0){
									mWebViewLayout.urlHistory.pop();
									i++;
								}
								mWebViewLayout.goBack(i);
								flag = true;
							}
							else{
								// For any other page one entry is dropped and the view steps back
								// once, but the key is reported as not consumed.
								if (mWebViewLayout.urlHistory.size() > 0)
									mWebViewLayout.urlHistory.pop();
								mWebViewLayout.goBack();
								flag = false;
							}
							
						}else{
							if (mWebViewLayout.urlHistory.size() > 0)
								mWebViewLayout.urlHistory.pop();
							mWebViewLayout.goBack();
							flag = false;
						}
					}else {
						//For Intermediate pages, go to previous its history
						mWebViewLayout.goBackInHistory();
					}
				}
			}
		} else {
			//Call super method for handling other keys
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}


	
	/**
	 * This method is called when the Activity is finishing.
	 *
	 */
	@Override
	protected void onDestroy() {
		//Dismiss all active dialog
		dismissDialog();
		//Close GoogleAnalytic
		stopGoogleAnalytic();
		//Destroy All WebViews
		mWebViewLayout.destroyAllViews();
		// Cleanup failures are only logged so that super.onDestroy always runs.
		try{
			mSensorMgr.unregisterListener(SensorListen, SensorManager.SENSOR_ACCELEROMETER);
        	this.getCacheDir().delete();
			
        	mAdMobView.destroyDrawingCache();
        	mAdMobView = null;
        	// The publisher ID is cleared so that a later instance sets it again through message
        	// 7.
        	AdManager.setPublisherId(null);
		}catch(Exception Exp){
			Exp.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * Stop google analytic.
	 */
	private void stopGoogleAnalytic(){
	}

	/**
	 * Called when the current configuration of the device is changed.
	 * This method would rearrange the views based on orientation.
	 * 
	 * @param newConfig the new configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Check orientation
		getScreenSizeAndOrientation();
		// Check the orientation
		if (mOrientation == 1) {
			// Check if we need to set the header
			if (mWebViewLayout.getMCurrentPage() != 12
					&& mHeaderView.getText() != null && mHeaderView.getText().toString()
							.equalsIgnoreCase("") && (currentMainTAB != 38))
				setPageHeader(2);

			// Ads are only shown in portrait, so landscape hides every ad view, including AdMob.
			hideAds();
			setAdVisiblity(false);
			// Check if it is the item page
			if (mWebViewLayout.getMCurrentPage() == 11) {

				hideAndShowHeaderAndFooter(true);

			} else if(currentMainTAB == 27 && searchHide) {
				mHeaderLayout.setVisibility(View.GONE);
			}else if(mWebViewLayout.getMCurrentPage() == 5){
				//Hide market app link
				setMarketLinkVisibility(false);
			}
		} else {
			// Clear all the animations if found
			clearHeaderAndFoooterAnimation();
			// Get the Header overriding text
			if (mHeaderView.getText() != null
					&& (mHeaderView.getText().toString()
							.equalsIgnoreCase(getString(R.string.home_name))
							|| mHeaderView.getText().toString()
									.equalsIgnoreCase(mHeaderTitle) || mHeaderView.getText().toString()
							.equalsIgnoreCase(mSearchHeaderTitle))
					&& currentMainTAB != 38) {
				// Returning to portrait rebuilds the header only when it still shows a home or
				// search title, so headers of other pages are kept.
				setPageHeader(2);
			}
			// enableAd picks the ad for the current type and URL again now that the orientation is
			// portrait.
			enableAd();
			if(currentMainTAB != 27){
				mHeaderLayout.setVisibility(View.VISIBLE);
				mFooterLayout.setVisibility(View.VISIBLE);
			}else if(currentMainTAB == 27 && !searchHide) {
				mHeaderLayout.setVisibility(View.VISIBLE);
				mFooterLayout.setVisibility(View.VISIBLE);
			}else if(currentMainTAB == 27 && searchHide) {
				mHeaderLayout.setVisibility(View.GONE);
			}
			if(mWebViewLayout.getMCurrentPage() == 5){
				//Update market app link
				setMarketLinkVisibility(true);
			}
		}
		// Call super method to load the views in correct orientation.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Dismiss Dialog.
	 */
	private void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * This method would hande to load the home page of the application.
	 */
	public void displayHomePage() {
		sentDataToFlurry("HomeEvent", "HomePage");
		ISitesUtils.sendGoogleAnalyticPageview(mGoogleTracker, "/Home_Page");
		//Set selected tab
		currentMainTAB = 2;
		//Hide back button
		mBackIcon.setVisibility(View.GONE);
		//Set new focus for tab
		ISitesToolbar.setNewFocus(0);
		//Set page header
		setPageHeader(2);
		//Load webpage in the webview
		mWebViewLayout.loadHomePage();
		//Hide market app link
		setMarketLinkVisibility(false);
		//Load ads based on orientation
		enableAd();
	}

	/**
	 * This method would hande to load the Channels page of the application.
	 */
	public void displayCategoriesPage() {
		sentDataToFlurry("CatagoriesEvent", "CatagoriesPage");
		ISitesUtils.sendGoogleAnalyticPageview(mGoogleTracker, "/Catagories_Page");
		//Set selected tab
		currentMainTAB = 3;
		//Hide the ads
		mAdMobView.setVisibility(View.GONE);
		hideAds();
		//Set new focus.
		ISitesToolbar.setNewFocus(1);
		//Set page header
		setPageHeader(3);
		setheader = false;
		//Load webpage in the webview
		mWebViewLayout.loadCategories();
		//Hide market app link
		setMarketLinkVisibility(false);
	}
	
	/**
	 * This method would hande to load the Search page of the application.
	 */
	public void displaySearchPage() {
		sentDataToFlurry("SearchEvent", "SearchPage");
		ISitesUtils.sendGoogleAnalyticPageview(mGoogleTracker, "/Search_Page");
		//Set selected tab
		currentMainTAB = 27;
		//Hide the ads
		mAdMobView.setVisibility(View.GONE);
		hideAds();
		//Set new focus.
		ISitesToolbar.setNewFocus(2);
		//Set page header
		setPageHeader(27);
		//Load webpage in the webview
		mWebViewLayout.loadSearch();
		//Hide market app link
		setMarketLinkVisibility(false);
	}
	
	/**
	 * This method would hande to load the Shouts page of the application.
	 */
	public void displayShoutsPage() {
		sentDataToFlurry("Shout outEvent", "Shout outPage");
		ISitesUtils.sendGoogleAnalyticPageview(mGoogleTracker, "/Shout_Page");
		//Set selected tab
		currentMainTAB = 38;
		//Hide the ads
		mAdMobView.setVisibility(View.GONE);
		hideAds();
		//Set new focus.
		ISitesToolbar.setNewFocus(4);
		ISitesToolbar.setShoutsNewFocus(this, 0);
		//Set page header
		setPageHeader(38);
		//Load webpage in the webview
		mWebViewLayout.loadShouts();
		//Hide market app link
		setMarketLinkVisibility(false);

	}

	/**
	 * This method would hande to load the More page of the application.
	 */
	public void displayMorePage() {
		sentDataToFlurry("MoreEvent", "MorePage");
		ISitesUtils.sendGoogleAnalyticPageview(mGoogleTracker, "/More_Page");
		//Set selected tab
		currentMainTAB = 5;
		//Hide the ads
		mAdMobView.setVisibility(View.GONE);
		hideAds();
		//Set new focus.
		ISitesToolbar.setNewFocus(3);
		//Set page header
		setPageHeader(5);
		//Load webpage in the webview
		mWebViewLayout.loadMorePage();

	}

	/**
	 * Send data to flurry.
	 * 
	 * @param event the event
	 * @param pageID the page id
	 */
	private void sentDataToFlurry(String event, String pageID) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(event, pageID);
		FlurryAgent.onEvent(event, params);
	}

	/**
	 * Handles Ads related items.
	 */
	private void hideAds() {
		//Hide Google Add
		setGoogleAds(false);
		//Hide mobclix Ad
		setMobClixAds(false);
		//Hide AdWhirl Ad
		setAdWhirlAds(false);
		//Hide Vidopia Ad
		setIElmeliaAds(false);
		//Hide custom Ad
		mGarlalixAd.setVisibility(View.GONE);
		//Hide back button
		mBackIcon.setVisibility(View.GONE);
		//Hide Torroza Ad
		setTorrozaAds(false);
	}

	/**
	 * Load the custom page to display the favorites item to the user.
	 */
	public void addToFavorites() {
		
		//Send GoogleAnalytic Event
		ISitesUtils.sendGoogleAnalyticEvent(getGoogleAnalytic(),
				"Share_Button",
				"Article_Page");
		
		//If user press add to favrit dialog  and rotate to potratite
		if(mOrientation ==1)
			clearHeaderAndFoooterAnimation();
		
		// A guest account or an empty user name means not logged in. In that case a login prompt
		// is shown instead of adding the item.
		if (!mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT")
				&& !mJBridge.getMUserName().equalsIgnoreCase("")) {
			//Add to Favorites
			mWebViewLayout.addToFavorites();
			//Display Dialog message to user.
			//No handling for Ok Click
			mDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.favorites)
					.setMessage(R.string.favoriteaddedmsg)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setCancelable(false).create();
			mDialog.show();
		} else {
			// Ask the user to log in before adding to favorites
			mDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.loginaddtofav)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})
					.setPositiveButton(R.string.login1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mWebViewLayout
									.loadWebPage("javascript:getReferUrl()");
							// The last saved login/logout result is reloaded so onResume can
							// compare it after the login page returns.
							miActivityResult = ISitesUtils.getPrefs(
									BrowserActivity.this, "loginlogout", 0);
							mWebViewLayout
									.loadWebPage("http://apps3.portal.example/iphone/login.aspx?refer="
											+ mJBridge.getMReferURL());
							mWebViewLayout.refreshAllViews(currentMainTAB);
						}
					}).setCancelable(false).create();
			mDialog.show();
		}

	}

	/**
	 * Displays Ok buttons.
	 * 
	 * @param title Alert dialog title
	 * @param msg Message to be displayed
	 */
	public void displayOkButtonDialog(String title, String msg) {
		mDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).setCancelable(false).create();
		mDialog.show();
	}

	/**
	 * This method would handle the loading of comments page.
	 */
	public void comments() {
		
		//Send GoogleAnalytic event
		ISitesUtils.sendGoogleAnalyticEvent(getGoogleAnalytic(),
				"Comments_Button",
				"Article_Page");
		//Set header
		setPageHeader(42);
		//Load url
		mWebViewLayout.loadCommentsPage();
	}

	/**
	 * Load previous page in article view.
	 */
	public void previous() {
		ISitesUtils.sendGoogleAnalyticEvent(getGoogleAnalytic(),
				"Previous_Button",
				"Article_Page");
		clearHeaderAndFoooterAnimation();
		mWebViewLayout.loadPreviousPage();
	}

	/**
	 * Load next page in article view.
	 */
	public void next() {
		ISitesUtils.sendGoogleAnalyticEvent(getGoogleAnalytic(),
				"Next_Button",
				"Article_Page");
		clearHeaderAndFoooterAnimation();
		mWebViewLayout.loadNextPage();
	}
	
	/**
	 * Hide the Share layout dialog box with an animation.
	 */
	public void hideShareDialogBox() {
		// The dialog is dismissed only after the hide animation ends. mDialog is not cleared here,
		// so later checks rely on isShowing.
		if (mDialog != null) {
			// Get the Animation object
			final Animation animHide = AnimationUtils.loadAnimation(this,
					R.anim.popup_hide);
			mDialog.findViewById(R.id.sharedialog).startAnimation(animHide);
			animHide.setAnimationListener(new AnimationListener() {
						@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
						public void onAnimationEnd(Animation arg0) {
					// Dimiss the Dialog box
					mDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Click Email button. When the user clicks email button, this method would
	 * run, store the state and post the article content to the email.
	 */
	private void emailPost() {
		try {
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// The recipient list holds one empty address, so the mail app opens with no recipient
			// filled in.
			String[] receivers = { "" };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receivers);
			// Null or empty subject and body fall back to string resources. The source link always
			// comes first in the body.
			if (mJBridge.getMEmailSubject() == null ||
					mJBridge.getMEmailSubject().equals("")) {
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.emailsubject));
			} else {
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						mJBridge.getMEmailSubject());
			}
			if (mJBridge.getMEmailBody() == null ||
					mJBridge.getMEmailBody().equals("")) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"\n\n" + mJBridge.getMSourceLink() + "\n\n" + getString(R.string.emailsentfrom));
			} else {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"\n\n" + mJBridge.getMSourceLink() + "\n\n" + mJBridge.getMEmailBody());
			}
			// An exception from a missing mail app is only logged.
			startActivity(Intent.createChooser(emailIntent, "Sending  mail..."));
		} catch (ActivityNotFoundException Exp) {
			Exp.printStackTrace();
		}

	}

	/**
	 *  Check whether the user is logged in or not.
	 * 
	 * @return true, if is login
	 */
	private boolean isLogin() {
		return !(mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT") || mJBridge
				.getMUserName().equalsIgnoreCase(""));
	}

	/**
	 * When the user clicks tweeter button, this method would check the current
	 * status of the user(login/not), store the state and post whether link
	 * article source to twitter.
	 */
	private void twitterPost() {
		if (!mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT")
				&& !mJBridge.getMUserName().equalsIgnoreCase("")) {
			mWebViewLayout.loadWebPage("javascript:twitterThisLink()");
		} else {
			loadLoginScreen(getText(R.string.youneedtologin_to_tweet)
					.toString(), 47);
		}
	}
	
	/**
	 * When the user clicks on twitter/facebook icon without being logged in to
	 * the app, the login screen is loaded so that either using twitter or
	 * facebook or app credentials the user can sign in.
	 * 
	 * @param strMsg the str msg
	 * @param actionPerformed description of action performed by user
	 */
	private void loadLoginScreen(String strMsg, final int actionPerformed) {
		mDialog = new AlertDialog.Builder(this)
				.setMessage(strMsg)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						})
				.setPositiveButton(R.string.login1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mWebViewLayout
										.loadWebPage("http://apps3.portal.example/iphone/login.aspx?refer="
												+ mJBridge.getMShareLoginLink());
								mWebViewLayout.refreshAllViews(currentMainTAB);
								// The action is recorded only when the user chooses to log in, so
								// cancelling leaves the current action unchanged.
								miCurrentAction = actionPerformed;
							}
						}).setCancelable(false).create();
		mDialog.show();
	}

	/**
	 * This method gets called when an activity, which was launched by the
	 * current activity, returns its result and closes.
	 * 
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param Data the data passed by sub activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		Log.d(TAG, resultCode + "onActivityResult" + requestCode);
		super.onActivityResult(requestCode, resultCode, Data);
		// Request codes double as action codes. Cases 21 and 22 only log, and any code not listed
		// is ignored.
		switch (requestCode) {
		// The google interaction
		case 21:
			if (resultCode == 1) {
				Log.d(TAG, "looged in");
			}
			break;

		// Remember the requested action
		case 34:
			miCurrentAction = requestCode;
			break;

		// Post to google
		case 22:
			if (resultCode == 1) {
				Log.d(TAG, "published");
			}
			break;

		// Login interactions
		case 35:
		case 36:
		case 37:
		case 43:
		case 44:
			miActivityResult = resultCode;
			Log.d("AFTERLOGIN","request"+requestCode+" "+"RESULT"+resultCode);
			// A result of 0 is not written, so the saved "loginlogout" value keeps the last
			// non-zero login or logout result.
			if (miActivityResult != 0)
				//Store the activities result
				ISitesUtils.savePrefs(this, "loginlogout",
						miActivityResult);

			if (resultCode == 1) {
				miCurrentAction = requestCode;
			} else if (resultCode == 2) {
				miCurrentAction = requestCode;
			} else {
				// Any result other than 1 or 2 records action 33. onResume excludes that action
				// from both the login handling and the reload.
				miCurrentAction = 33;
			}
			break;
		case 45:
			// onResume reads this to decide whether to reload the page after the comments screen
			// closes.
			mActresultaddcomments = resultCode;
			break;
		}
	}

	/**
	 * This method enables GPS location sharing.
	 */
	public void changeLocation() {
		mDialog = new AlertDialog.Builder(this)
				.setMessage(
						"\"" + getString(R.string.app_name) + "\" "
								+ getString(R.string.locationalert))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// A stored true makes message 14 add the location to ad requests.
								ISitesUtils.savePrefs(BrowserActivity.this,
										"locchanged", true);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								ISitesUtils.savePrefs(BrowserActivity.this,
										"locchanged", false);
							}
						}).setCancelable(false).create();
		mDialog.show();
	}

	/**
	 * This method returns latitude and longitude of the user.
	 * @return String Return geo format of address in String format
	 */
	public String getLocation() {
		String locStr = "";
		try {
			// Get the location manager
			Criteria lCriteria = new Criteria();
			// Retrieves the best matched location provider based on the
			// Criteria.
			String lProvider = mLocManager.getBestProvider(lCriteria, false);
			// getBestProvider is asked to include disabled providers and may return null. Any
			// failure, or a missing last fix, yields an empty string rather than an error. A fix
			// looks like "12.5,-3.25".
			Location location = mLocManager.getLastKnownLocation(lProvider);
			if (location != null) {
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				locStr = lat + "," + lon;
			}
		} catch (Exception e) {
		}
		return locStr;
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string
	 * literal within a javascript: URL.
	 * 
	 * @param value the value to escape
	 * @return the escaped value
	 */
	private static String escapeJsString(String value) {
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// The percent sign is included because a javascript: URL is percent-decoded before its
			// script runs, so "%27" would otherwise become a quote. U+2028 and U+2029 are included
			// because older JavaScript engines treat them as line ends inside string literals.
			// Control characters below 0x20 would break the literal in the same way.
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '%' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the tab which has been selected.
	 * 
	 * @return the current main tab
	 */
	public int getCurrentTab() {
		return currentMainTAB;
	}

	/**
	 * Sets the google ads.
	 * 
	 * @param enable the new google ads
	 */
	public void setGoogleAds(boolean enable) {
		if (mDoubleClickAds != null) {
			// The ad views are created only when their handler message arrives. Until then the
			// field is null and the call does nothing.
			if (enable && mDoubleClickAds.getVisibility() == View.GONE) {
				mDoubleClickAds.setVisibility(View.VISIBLE);
			} else if (!enable && mDoubleClickAds.getVisibility() == View.VISIBLE) {
				mDoubleClickAds.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the mob click ads.
	 * 
	 * @param enable the new mob click ads
	 */
	private void setMobClixAds(boolean enable) {
		if (mMobClixAds != null) {
			if (enable && mMobClixAds.getVisibility() == View.GONE) {
				mMobClixAds.setVisibility(View.VISIBLE);
			} else if (!enable && mMobClixAds.getVisibility() == View.VISIBLE) {
				mMobClixAds.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the ad whirl ads.
	 * 
	 * @param enable the new ad whirl ads
	 */
	public void setAdWhirlAds(boolean enable) {
		if (mAdWhirlAds != null) {
			if (enable && mAdWhirlAds.getVisibility() == View.GONE) {
				mAdWhirlAds.setVisibility(View.VISIBLE);
			} else if (!enable && mAdWhirlAds.getVisibility() == View.VISIBLE) {
				mAdWhirlAds.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the ivdopia ads.
	 * 
	 * @param enable the new ivdopia ads
	 */
	public void setIElmeliaAds(boolean enable) {
		// This view comes from the layout, so no null check is needed.
		if (enable && mIElmeliaAds.getVisibility() == View.GONE) {
			mIElmeliaAds.setVisibility(View.VISIBLE);
		} else if (!enable && mIElmeliaAds.getVisibility() == View.VISIBLE) {
			mIElmeliaAds.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the torroza ads.
	 * 
	 * @param enable the new torroza ads
	 */
	public void setTorrozaAds(boolean enable) {
		if (mTorrozaAds != null) {
			if (enable && mTorrozaAds.getVisibility() == View.GONE) {
				mTorrozaAds.setVisibility(View.VISIBLE);
			} else if (!enable && mTorrozaAds.getVisibility() == View.VISIBLE) {
				mTorrozaAds.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Initialize the message handler.
	 */
	private void initMessageHandler() {
		// Every case runs inside one try, so a failure in any message is only logged and later
		// messages are still handled.
		mHandler = new Handler() {
			/**
			 * Subclasses must implement this to receive messages.
			 * 
			 * @param msg the msg
			 * 
			 * @see android.os.Handler#handleMessage(android.os.Message)
			 */
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					// HEADER TITLE and TEXT COLOR AND HEADER COLOR
					case 1:
						mHeaderView.setText(mJBridge.getMNetworkTitle());
						int Textcolor = 0;
						int Backcolor = 0;
						if (mJBridge.getHeaderTextColor() != null
								&& !mJBridge.getHeaderTextColor().equals("")) {
							Textcolor = Color.parseColor(mJBridge
									.getHeaderTextColor());
						}
						if (mJBridge.getHeaderColor() != null
								&& !mJBridge.getHeaderColor().equals("")) {
							Backcolor = Color.parseColor(mJBridge
									.getHeaderColor());
						}
						// A parsed colour of 0 counts as unset, so a fully transparent black
						// header colour falls back to the default style. An unparsable colour
						// string throws from Color.parseColor; the outer catch logs it and leaves
						// the title already set above.
						if (Textcolor != 0 && Backcolor != 0) {
							// Only the home tab remembers colours and title in the fields that
							// setPageHeader(2) restores later. Other tabs keep just the search
							// title.
							if (currentMainTAB == 2) {
									mTextColor = Textcolor;
								mHeaderColor = Backcolor;
								mHeaderTitle = mJBridge.getMNetworkTitle();
							}else{
								mSearchHeaderTitle = mJBridge.getMNetworkTitle();
							}
							mHeaderView.setTextColor(Textcolor);
							mMainHeaderLayout.setBackgroundColor(Backcolor);
						} else {
							mHeaderView.setTextColor(getResources().getColor(
									R.drawable.white));
							mHeaderLayout
									.setBackgroundResource(R.drawable.tabback);
						}
						break;

					// Publisher Interaction
					case 2:
						// The returned ad type is not used here; case 7 and the other ad cases
						// store it once an ad view is set up.
						mJBridge.getAdType();
						// The ad container is emptied before a new publisher ID is requested, so
						// views from an earlier ad type do not stay stacked in it.
						mAdsLayout.removeAllViews();
						mWebViewLayout.loadWebPage("javascript:getPublisherID()");
						break;

					// Check for Admob Requests
					case 3:
						if (mOrientation == 0) {
							mAdMobView.setVisibility(View.VISIBLE);
							mAdMobView.requestFreshAd();
						}
						break;

					// When Admob doesn't receive any requests, then hiding the admob
					case 4:
						mAdMobView.setVisibility(View.GONE);
						mCurrentAdType = 0;
						break;
						
					// HEADER IMAGE
					case 5:
						// the image is fetched on a thread of its own, which then sends this
						// message again (arg1 1) with the image or what went wrong
						if (msg.arg1 == 0) {
							// arg1 0 means a header skin fetch was requested. The network read
							// runs on its own thread so the UI thread never blocks, and this case
							// then stops.
							new Thread() { public void run() {
								Object got;
								try{
									URL imageUrl = new URL(mJBridge.getHeaderSkinURL());
									HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
									conn.connect();
									InputStream is = conn.getInputStream();
									BufferedInputStream bis = new BufferedInputStream(is);
									// The Drawable may be null when the stream cannot be decoded.
									// The portrait branch below checks for that before using it.
									got = Drawable.createFromStream(bis, "src");
									bis.close();
									is.close();
								}catch(Exception e){
									got = e;
								}
								// The thread reports back through this same handler with arg1 1.
								// obj holds either the decoded Drawable or the exception, so every
								// view change after the fetch happens on the UI thread.
								mHandler.sendMessage(mHandler.obtainMessage(5, 1, 0, got));
							}}.start();
							break;
						}
						try{
							// A failed fetch is rethrown so that it lands in the catch below,
							// which resets the header to the default title, background and white
							// text.
							if (msg.obj instanceof Exception)
								throw (Exception) msg.obj;
							Drawable BackDraw = (Drawable) msg.obj;
							int Textcolor1 = 0;
							int Backcolor1 = 0;
							if(mJBridge.getHeaderTextColor()!=null && !mJBridge.getHeaderTextColor().equals(""))
								Textcolor1 = Color.parseColor(mJBridge.getHeaderTextColor());
							if(mJBridge.getHeaderColor()!=null && !mJBridge.getHeaderColor().equals(""))
								Backcolor1 = Color.parseColor(mJBridge.getHeaderColor());
	
							if(currentMainTAB == 2){
								mHeaderDrawable = BackDraw;
								mTextColor = Textcolor1;
								mHeaderColor = Backcolor1;
								mHeaderTitle = mJBridge.getMNetworkTitle();
							}else if(currentMainTAB == 27){
								
								mSearchHeaderTitle = mJBridge.getMNetworkTitle();
								mHeaderView.setText(mSearchHeaderTitle);
								mSearchHeaderTitle = mJBridge.getMNetworkTitle();
							}
							
							if(mOrientation == 0 && BackDraw != null){ 
								if (currentMainTAB == 2 || currentMainTAB == 3) {
									// setheader suppresses the image header for one message only.
									// displayCategoriesPage clears it, and it is set back to true
									// right after, even when the image was skipped.
									if(setheader){
										mMainHeaderLayout.setBackgroundDrawable(BackDraw);
										// With the image as background the title text is blanked.
										// onConfigurationChanged uses that empty text to tell that
										// the title has to be restored in landscape.
										mHeaderView.setText("");
										}
									}
								setheader = true;
							}else{
								if(Textcolor1!=0 && Backcolor1!=0){
									mHeaderView.setTextColor(Textcolor1);
									mHeaderLayout.setBackgroundColor(Backcolor1);
								}else{
									if(mJBridge.getMNetworkTitle()!=null && mJBridge.getMNetworkTitle().equals("")){
										mHeaderView.setText(R.string.home_name);
									}else{
										mHeaderView.setText(mJBridge.getMNetworkTitle());
									}
									mHeaderLayout.setBackgroundResource(R.drawable.tabback);
								}
							}
						}catch(Exception e){
							mHeaderDrawable = null;
							mHeaderView.setText(R.string.home_name);
							mHeaderLayout.setBackgroundResource(R.drawable.tabback);
							mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
						}
					break;
						
					// Returns the parameter constructed
					case 6:
						// The location is appended raw, for example "&loc=12.5,-3.25", or "&loc="
						// when no fix is known. The stored channel URL keeps this suffix.
						String url = mJBridge.getMChannelPageURL()+ "&loc="+ getLocation();
						mJBridge.setMChannelPageURL(url);
						// The URL is escaped so that a quote or backslash in it cannot close the
						// JavaScript literal passed to location.replace.
						mWebViewLayout.loadWebPage("javascript:window.location.replace('"
										+ escapeJsString(mJBridge.getMChannelPageURL()) + "')");
						break;
						
					// AdMob Initialization Request
					case 7:
						// The publisher ID must be set before the listener is attached and a fresh
						// ad is requested. In landscape the ad is only configured, not shown.
						AdManager.setPublisherId(mJBridge.getAdPublisherID());
						setAdMobAdListener();
						if (mOrientation == 0) {
							mAdMobView.setVisibility(View.VISIBLE);
							mAdMobView.requestFreshAd();
						}
						mCurrentAdType = mJBridge.getAdType();
						break;

					
					case 9:
						String strUrl = mJBridge.getMPreviousLink();
						// Only the home tab adds the location to previous/next links. The whole
						// URL is then escaped like the channel URL.
						if (currentMainTAB == 2) {
							strUrl = strUrl + "&loc=" + getLocation();
						}
						mWebViewLayout
								.loadWebPage("javascript:window.location.replace('"
										+ escapeJsString(strUrl) + "')");

						break;

					case 10:
						String strNextUrl = mJBridge.getMNextLink();
						if (currentMainTAB == 2) {
							strNextUrl = strNextUrl + "&loc=" + getLocation();
						}
						mWebViewLayout
								.loadWebPage("javascript:window.location.replace('"
										+ escapeJsString(strNextUrl) + "')");

						break;

					// Shares the link to be posted into twitter
					case 11:
							String strLink = mJBridge.getMTwitterLink();
							// An empty twitter link asks the page script to build the tweet.
							// Otherwise the link is opened directly and action 47 is recorded.
							if(strLink.equalsIgnoreCase("")){
									mWebViewLayout.loadWebPage("javascript:twitterThis()");
							}else{
						mWebViewLayout.loadWebPage(mJBridge.getMTwitterLink());
								mWebViewLayout.setGarlalixLoggedin(true);
								miCurrentAction = 47;
							}
							break;
							
					case 12:
							//Used for AddToFav Button
						mWebViewLayout.loadWebPage("javascript:"+ mJBridge.getMAddFav());
						break;
						
					// Used for refreshing the page
					case 13:
						 mWebViewLayout.loadWebPage("javascript:"+mJBridge.getMRefreshPage());
						break;
					
					//Display Ads on the webpage
					case 14:
						String adUrl;
						// The location is added to the ad link only after the user accepted
						// location sharing in changeLocation.
						if(ISitesUtils.getPrefs(BrowserActivity.this, "locchanged", false)){
							adUrl=mJBridge.getMAdLink()+"&location="+getLocation();
						}else{
							adUrl=mJBridge.getMAdLink();
						}
						ISitesCustomAd.displayAd(adUrl, mOrientation);
						mCurrentAdType = mJBridge.getAdType();

						break;

					// Request the ad link
					case 15:
						mWebViewLayout.loadWebPage("javascript:getAdLink()");
						break;

					case 19:
						mWebViewLayout.loadWebPage(mJBridge.showMCommentInput());
						break;

					case 20:

						mWebViewLayout.loadWebPage("javascript:"+ mJBridge.getMTwitterThis());
						displayOkButtonDialog(
								getText(R.string.twitterthis).toString(),
								getText(R.string.tweet_posted_msg).toString());
						
						break;
						
					case 21:
						String strPostFBCall = mJBridge.getMPostFBCall();
						// With no Facebook call to run, the user is offered a logout so the post
						// can be retried after logging in again.
						if(TextUtils.isEmpty(strPostFBCall)){
							displayGarlalixLogoutDialog();
						}else{
							mWebViewLayout.loadWebPage("javascript:" +strPostFBCall);
							displayOkButtonDialog(
									getText(R.string.posttofaceboook).toString(),
									getText(R.string.post_to_facebook).toString());
						}
						break;
					
					//Initialize and display the current mobclix ads
					case 22:
						//MobClix Ads
						initialiseMobClixAds();
						//Display Mobclix Ads
						setMobClixAds(true);
						mCurrentAdType = mJBridge.getAdType();
						break;
						
					//Initialize and display the current google ads
					case 23:
						//Google Ads
						initialiseGoogleAds();
						//Display Google Ads
						setGoogleAds(true);
						mCurrentAdType = mJBridge.getAdType();
						break;
						
					//Initialize and display the current adwhirl ads
					case 24:
						//Ad Whirl Ads
						initialiseAdWhirlAds();
						//Display AdWhirl Ads
						setAdWhirlAds(true);
						mCurrentAdType = mJBridge.getAdType();
						break;			
					//Initialize and display the current vidopia ads
					case 25:
						//Vidopia Ads
						initialiseIElmeliaAds();
						//Display Vidopia Ads
						setIElmeliaAds(true);
						mCurrentAdType = mJBridge.getAdType();
						break;
					case 26:		
						//Torroza ads
						initialiseTorrozaAds();
						//Display Torroza Ad
						setTorrozaAds(true);
						mCurrentAdType = mJBridge.getAdType();
						break;
					//Initialize and display the current google ads in double click format.
					case 27:
						// This is the last case, so it needs no break.
						String custom_publisher_id = ISitesJavaScriptInterface.getCustomDoubleClickKey(mJBridge.getMDoubleClickKeyword());
						mAdsLayout.removeAllViews();
						mJBridge.getPublisherID(custom_publisher_id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Initialise google ads.
	 */
	private void initialiseGoogleAds(){
		//Setup double cick ad
		mDoubleClickAds = new GoogleAdView(this);
		
		//Add double click view into layout 
		mAdsLayout.addView(mDoubleClickAds, new LayoutParams(LayoutParams.FILL_PARENT, 50));

		//Initialize the ad specifications
		DoubleClickSpec doubleClickSpec = new DoubleClickSpec(mJBridge.getAdPublisherID() + KEYNAME);

		//Display double click ad by passing the specifications of the ad.
		doubleClickSpec.setSizeProfile(DoubleClickSpec.SizeProfile.XL);  
		// The view is added at 50 pixels high and the ad is sized 320x50 to match it. Each call
		// adds a new view to the container, which handler cases 2 and 27 empty.
		doubleClickSpec.setCustomSize(320, 50);  
		mDoubleClickAds.showAds(doubleClickSpec);  
		mDoubleClickAds.setAdViewListener(new AdViewListener() {
			/**
			 * Internally called when an advertisement is successfully loaded.
			 */
			public void onFinishFetchAd() {
				Log.d("DoubleClickAds##########**********#########",
						"onFinishFetchAd");
			}

			/**
			 * Internally called when an advertisement starts loading.
			 */
			public void onStartFetchAd() {
				Log.d("DoubleClickAds##########**********#########",
						"onStartFetchAd");
			}

			/**
			 * Internally called when there is failure to load an advertisement.
			 */
			public void onAdFetchFailure() {
				Log.d("DoubleClickAds##########**********#########",
						"onAdFetchFailure");
			}

			/**
			 * Internally called when an advertisement image is clicked.
			 */
			public void onClickAd() {
				Log.d("DoubleClickAds##########**********#########",
						"onClickAd");
			}
		});
	}
	
	/**
	 * Initialize mob click ads.
	 */
	private void initialiseMobClixAds(){
		mMobClixAds = new MobclixMMABannerXLAdView(this);
		mAdsLayout.addView(mMobClixAds, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50));
	}
	
	/**
	 * Initialize ad whirl ads.
	 */
	private void initialiseAdWhirlAds(){
		mAdWhirlAds = new AdWhirlLayout(this, mJBridge.getAdPublisherID());
		mAdWhirlAds.setAdWhirlInterface(new AdWhirlInterface() { 
            @Override
            public void adWhirlGeneric() {

            }
        });
		// This layout is 52 pixels high, not the 50 used by the other ad views.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(320, 52);
		mAdsLayout.addView(mAdWhirlAds, layoutParams);
	}
	
	/**
	 * Initialize i vidopia ads.
	 */
	private void initialiseIElmeliaAds(){
		VDO.initialize(mJBridge.getAdPublisherID(), this);
		findViewById(R.id.ad).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Initialize torroza ads.
	 */
	private void initialiseTorrozaAds(){
		mTorrozaAds = new TorrozaAdView("header", this);
		// The refresh interval is in milliseconds: 30000 is every 30 seconds.
		mTorrozaAds.setRefreshInterval(30000);
		mAdsLayout.addView(mTorrozaAds);
	}
	
	/**
	 * Logout from the app so that the Facebook post can be retried.
	 */
	private void displayGarlalixLogoutDialog() {
		mDialog = new AlertDialog.Builder(this)
				.setMessage(R.string.garlalix_logout_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									mWebViewLayout
											.loadWebPage("http://apps3.portal.example/iphone/logout.aspx?refer=login");
									mWebViewLayout
											.refreshAllViews(currentMainTAB);
									// Logout is initiated and hence set
									// the parameter to true so that the
									// facebook wall post is performed
									// after the login page is loaded.
									setIsUserLogoutToPostOnFB(true);
								} catch (Exception Exp) {
									Exp.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).setCancelable(false).create();
		mDialog.show();
	}
	
	/**
	 * Sets the ad mob ad listener.
	 */
	private void setAdMobAdListener() {
		mAdMobView.setAdListener(new AdListener() {
			
			@Override
			/**
			 * onReceiveAd Called when an ad is received
			 */
			public void onReceiveAd(AdView adView) {
				// New ads only trigger a show request in portrait. A failure marks the ad type as
				// none and hides the view through message 4.
				if (mOrientation == 0) {
					mHandler.sendMessage(mHandler.obtainMessage(3));
				}
			}

			 /**
             * onNewAd Called when an new Ad is received
             */
			public void onNewAd() {
				if (mOrientation == 0) {
					mHandler.sendMessage(mHandler.obtainMessage(3));
				}
			}

			@Override
			 /**
             * onFailedToReceiveAd Called when no ad could be received.
             */
			public void onFailedToReceiveAd(AdView adView) {
				mCurrentAdType = 0;
				mHandler.sendMessage(mHandler.obtainMessage(4));
			}

			@Override
			public void onFailedToReceiveRefreshedAd(AdView arg0) {

			}

			@Override
			public void onReceiveRefreshedAd(AdView arg0) {

			}
		});

	}
	
	/**
	 * Sets the listener for views.
	 */
	private void setListenerForViews() {

		mCancelButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch listeners act on ACTION_DOWN but return true for every event, so the
				// views never see a click.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//Sign in page
					mWebViewLayout.setGarlalixLoggedin(false);
					String strPreviousUrl = "";
					if (mWebViewLayout.urlHistory.size() > 0)
						strPreviousUrl = mWebViewLayout.urlHistory.pop();
					// The first pop is not counted. Each further pop adds one step until a page
					// type listed below is on top or the history is empty. A count of 0 is raised
					// to 1, so the web view always goes back at least one page.
					int count = 0;
					// Get the URL history till
					while (null != strPreviousUrl &&
							!strPreviousUrl .contains("about:blank") && !strPreviousUrl.contains("categories.aspx")
							&& !strPreviousUrl.contains("settings.aspx")
							&& !strPreviousUrl.contains("/item.aspx")
							&& !strPreviousUrl.contains("network.aspx")
							&& !strPreviousUrl.contains("comments.aspx?")
							&& !strPreviousUrl.contains("shouts.aspx")
							&& mWebViewLayout.urlHistory.size() > 0) {
						strPreviousUrl = mWebViewLayout.urlHistory.pop();
						count++;

					}
					// Example: with history [categories.aspx, a, b], b is popped uncounted, then a
					// and categories.aspx are popped, and goBack(2) runs.
					if (count == 0)	count = 1;
					miCurrentAction = 0;
					mWebViewLayout.goBack(count);
				}
				return true;
			}
		});
		
		mShareIcon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
					displayShareDialog();	
				return true;
			}
		});
		
		mCommentsIcon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mJBridge.getMUserName()
							.equalsIgnoreCase("GUESTACCOUNT")
							|| mJBridge.getMUserName().equalsIgnoreCase("")) {
						mDialog = new AlertDialog.Builder(BrowserActivity.this)
								.setMessage(R.string.loginaddtocomments)
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										})
								.setPositiveButton(
										R.string.login1,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												mWebViewLayout
														.loadWebPage("javascript:getReferUrl()");
												miActivityResult = ISitesUtils
														.getPrefs(
																BrowserActivity.this,
																"loginlogout",
																0);
												mWebViewLayout
														.loadWebPage("http://apps3.portal.example/iphone/login.aspx?refer="
																+ mJBridge.getMReferURL());
												miCurrentAction = 43;
											}
										}).setCancelable(false).create();
						mDialog.show();
					} else {
						Intent intent = new Intent(BrowserActivity.this,
								CommentsActivity.class);

						intent.putExtra("ItemId", mJBridge.getMItemId());
						// Request code 45 returns through onActivityResult into
						// mActresultaddcomments.
						startActivityForResult(intent,
								45);
					}
				}
				return true;
			}
		});
		
		mShoutsCommentsIcon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The shouts toolbar icons act on ACTION_UP, and only while the shouts tab is
				// selected.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					// A guest account or an empty user name means not logged in. The user is asked
					// to log in first, and action 43 marks the pending comment login for onResume.
					if (getCurrentTab() == 38) {
						ISitesUtils
								.sendGoogleAnalyticEvent(
										getGoogleAnalytic(),
										"Comments_Button",
										"Shout_Page");
						
					if (mJBridge.getMUserName().equalsIgnoreCase("GUESTACCOUNT")
							|| mJBridge.getMUserName().equalsIgnoreCase("")) {
						mDialog = new AlertDialog.Builder(BrowserActivity.this)
								.setMessage(R.string.loginshouts)
								.setNegativeButton(android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											
											}
										})
								.setPositiveButton(R.string.login1,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
										
												mWebViewLayout.loadWebPage("javascript:getReferUrl()");
												miActivityResult = ISitesUtils.getPrefs(BrowserActivity.this,"loginlogout",0);
												mWebViewLayout.loadWebPage("http://apps3.portal.example/iphone/login.aspx?refer="+ mJBridge.getMReferURL());
												miCurrentAction = 43;
											}
										}).setCancelable(false).create();
						mDialog.show();
					} else {
						Intent intent = new Intent(BrowserActivity.this,
								CommentsActivity.class);

						intent.putExtra("ItemId", mJBridge.getMItemId());
						startActivityForResult(intent,
								45);
					}
				}
				}
				return true;
			}
		});
		
		mShoutsTopIcon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					if (getCurrentTab() == 38) {
						ISitesUtils
							.sendGoogleAnalyticPageview(
								mGoogleTracker,
								"/Shout_Page");
						// Each shouts sub-tab switches the toolbar to its shouts state and shows
						// the comment bar only for the shouts list.
						ISitesToolbar.enableShoutsToolbar(1);
						mShoutsComments.setVisibility(View.VISIBLE);
						ISitesToolbar.setShoutsNewFocus(BrowserActivity.this, 2);
						String shouts = "http://apps3.portal.example/iphone/shouts.aspx?";
						ISitesToolbar.setNewFocus(4);
						mWebViewLayout.loadWebPage(shouts);
					}

				}
				return true;
			}
		});
		
		mTweetsIcon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (getCurrentTab() == 38) {
						ISitesUtils.sendGoogleAnalyticPageview(mGoogleTracker,
								"/Tweet_Page");
						ISitesToolbar.enableShoutsToolbar(1);
						mShoutsComments.setVisibility(View.GONE);
						ISitesToolbar.setShoutsNewFocus(BrowserActivity.this, 0);
						String buzzTweeets = "http://apps3.portal.example/iphone/buzz.aspx?subpage=tweets";
						ISitesToolbar.setNewFocus(4);
						mWebViewLayout.loadWebPage(buzzTweeets);						
					}
				}
				return true;
			}
		});
		
		mBuzzIcon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(getCurrentTab() == 38){
						ISitesUtils
							.sendGoogleAnalyticPageview(
								mGoogleTracker,
								"/Buzz_Page");
						ISitesToolbar.enableShoutsToolbar(1);
						mShoutsComments.setVisibility(View.GONE);
						ISitesToolbar.setShoutsNewFocus(BrowserActivity.this, 1);
						String buzz = "http://apps3.portal.example/iphone/buzz.aspx?subpage=buzz";
						ISitesToolbar.setNewFocus(4);
						mWebViewLayout.loadWebPage(buzz);
					}
				}
				return true;
			}
		});

		mDoneButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The web layout is marked as not logged in to the site before unwinding its
				// history.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mWebViewLayout.setGarlalixLoggedin(false);
					String strPreviousUrl = "";
					if (mWebViewLayout.urlHistory.size() > 0)
						strPreviousUrl = mWebViewLayout.urlHistory.pop();
					// Same unwinding as the cancel button, stopping at an item page and going back
					// at least one step.
					int count = 0;
					// Get the URL history till
					while (null != strPreviousUrl
							&& strPreviousUrl.indexOf("item.aspx") < 0
							&& mWebViewLayout.urlHistory.size() > 0) {
						strPreviousUrl = mWebViewLayout.urlHistory.pop();
						count++;
					}
					if (count == 0)
						count = 1;
					mWebViewLayout.goBack(count);
				}
				return true;
			}
		});

		mBackIcon.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mWebViewLayout.getMCurrentPage() == 11) {
						clearHeaderAndFoooterAnimation();
					}
					if (currentMainTAB == 5) {
						if(mWebViewLayout.urlHistory.peek().contains("comments.aspx?")){
							int i=0;
							while(mWebViewLayout.urlHistory.size()>0 && !mWebViewLayout.urlHistory.peek().contains("item.aspx")){
								Log.d("history stack",mWebViewLayout.urlHistory.peek());
								mWebViewLayout.urlHistory.pop();
								i++;
							}
							mWebViewLayout.goBack(i);
						}
						else if(mWebViewLayout.urlHistory.peek().contains("item.aspx")){
							mWebViewLayout.urlHistory.pop();
							mWebViewLayout.goBack();	
						}
						else{
							if (mWebViewLayout.urlHistory.size() > 0)
								mWebViewLayout.urlHistory.pop();
							mWebViewLayout.goBack();
							Log.d("currentTab",""+currentMainTAB);
						}
					} else {
						mWebViewLayout.goBackInHistory();
					}

					}
				return true;
			}
		});

		mLoginButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String strPreviousUrl = "";
					if (mWebViewLayout.urlHistory.size() > 0)
						strPreviousUrl = mWebViewLayout.urlHistory.pop();
					// Same unwinding, stopping at a login page and going back at least one step.
					int count = 0;
					// Get the URL history till
					while (null != strPreviousUrl
							&& strPreviousUrl.indexOf("login.aspx") < 0
							&& mWebViewLayout.urlHistory.size() > 0) {
						strPreviousUrl = mWebViewLayout.urlHistory.pop();
						count++;
					}
					if (count == 0)
						count = 1;
					mWebViewLayout.goBack(count);
				}
				return true;
			}
		});

	}

	/**
	 * Display share dialog.
	 */
	public void displayShareDialog() {
		
		final CharSequence[] items = { "Email", "Tweet this", "Post to Facebook" };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            // Each choice sends its analytics event after starting its action.
            public void onClick(DialogInterface dialog, int item) { 
				// The case numbers follow the order of the items array: Email, Tweet this, Post to
				// Facebook.
				switch (item) {
                case 0:
                	// Action 15 is excluded from the comment reload in onResume, so returning from
                	// the mail app does not reload the page.
                	miCurrentAction = 15;
            		//Click Email button
            		emailPost();
                	ISitesUtils.sendGoogleAnalyticEvent(getGoogleAnalytic(),
            				getString(R.string.google_analytic_send_email),
            				"Article_Page");
                	break;
                case 1:
                	twitterPost();
                	ISitesUtils.sendGoogleAnalyticEvent(
                			getGoogleAnalytic(),getString(R.string.google_analytic_post_twitter),
            				"Article_Page");
                	break;
                case 2:
                	//post to facebook
            		if (isLogin()) {
            			mWebViewLayout.loadWebPage("javascript:postToFacebook()");
            		} else {
            			loadLoginScreen(getText(R.string.youneedtologin_to_fbpost).toString(), 17);
            		}
            		ISitesUtils.sendGoogleAnalyticEvent(getGoogleAnalytic(),getString(R.string.google_analytic_post_to_fb),
            				"Article_Page");
                	break;
                default:
                	break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	 public void internetNotAvailable(final String failingUrl) {
		 
		 // Any dialog already open is closed first, because mDialog holds only one dialog.
		 dismissDialog();
			mDialog = new AlertDialog.Builder(BrowserActivity.this)
					.setTitle(R.string.connectionerror)
					.setMessage(R.string.unabletoconnect)
					.setPositiveButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Intent NotAvailable = new Intent(BrowserActivity.this,InternetNotAvailableActivity.class);
								NotAvailable.putExtra("fromBrowser", true);
								startActivityForResult(NotAvailable, 14);
									} catch (Exception Exp) {
									Exp.printStackTrace();
								}
							}
						})
					.setNegativeButton(R.string.tryagain, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Try again reloads the exact URL that failed.
							mWebViewLayout.loadWebPage(failingUrl);
						}
					}).setCancelable(false).create();
			mDialog.show();
			
	 }
	 
	 /**
	 * Gets the checks if is user logout to post on fb.
	 * 
	 * @return the checks if is user logout to post on fb
	 */
	private boolean getIsUserLogoutToPostOnFB(){
		 return mIsUserLogoutToPostOnFB;
	 }
	 
	 /**
	 * Sets the checks if is user logout to post on fb.
	 * 
	 * @param logoutToPostOnFB the new checks if is user logout to post on fb
	 */
	private void setIsUserLogoutToPostOnFB(boolean logoutToPostOnFB){
		 mIsUserLogoutToPostOnFB = logoutToPostOnFB;
	 }
	
	/**
	 * Sets the page header.
	 * 
	 * @param iniPage the new page header
	 */
	public void setPageHeader(int iniPage) {
		switch (iniPage) {

		case 2: // Home page
		case 11: // Article page
			// The toolbars are switched only when the main header is hidden, which means leaving
			// the shouts tab.
			if(mMainHeaderLayout.getVisibility() == View.GONE) {
                mShoutsComments.setVisibility(View.GONE);
				mMainHeaderLayout.setVisibility(View.VISIBLE);
				ISitesToolbar.enableShoutsToolbar(0);
			}
			if (mHeaderLayout.getVisibility() == View.GONE)
				mHeaderLayout.setVisibility(View.VISIBLE);
			//Change header for home and article page
			
				
			if (mHeaderDrawable != null && mOrientation == 0 ) {
				mMainHeaderLayout.setBackgroundDrawable(mHeaderDrawable);
				mHeaderView.setText("");
			} else {
				if (mHeaderTitle != null && !mHeaderTitle.equals("") ) 
					mHeaderView.setText(mHeaderTitle);
				else
					mHeaderView.setText(R.string.app_name);
				
				if (mTextColor != 0)
					mHeaderView.setTextColor(mTextColor);
				else
					mHeaderView.setTextColor(getResources().getColor(
							R.drawable.white));
				
				if (mHeaderColor == 0) 
					mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
				else
					mMainHeaderLayout.setBackgroundColor(mHeaderColor);
			}
			
			// Reaching the home or article header clears the pending logout for a Facebook post.
			setIsUserLogoutToPostOnFB(false);
			
			break;
			
		case 3: // Categories Page
			if(mMainHeaderLayout.getVisibility() == View.GONE) {
                mShoutsComments.setVisibility(View.GONE);
				mMainHeaderLayout.setVisibility(View.VISIBLE);
				ISitesToolbar.enableShoutsToolbar(0);
			}
			if (mHeaderLayout.getVisibility() == View.GONE)
				mHeaderLayout.setVisibility(View.VISIBLE);
			
			// Categories, favourites and More restyle the title only when their own tab is
			// selected, so calls from other tabs keep the current title.
			if (currentMainTAB == 3) {
				mHeaderView.setText(R.string.categories);
				mHeaderView.setTextColor(getResources().getColor(
						R.drawable.white));
				mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			}
			break;
			
		case 4: // Articles link (Favorite link)
			if (currentMainTAB == 5) {
				mHeaderView.setText(R.string.favorites);
				mHeaderView.setTextColor(getResources().getColor(
						R.drawable.white));
				mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			}
			setMarketLinkVisibility(false);
			break;
			
		case 5: // More Page
			if(mMainHeaderLayout.getVisibility() == View.GONE) {
                mShoutsComments.setVisibility(View.GONE);
				mMainHeaderLayout.setVisibility(View.VISIBLE);
				ISitesToolbar.enableShoutsToolbar(0);
			}
			if (mHeaderLayout.getVisibility() == View.GONE)
				mHeaderLayout.setVisibility(View.VISIBLE);
			
			if (currentMainTAB == 5) {
				mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
				mHeaderView.setTextColor(getResources().
						getColor(R.drawable.white));
				mHeaderView.setText(R.string.more);
			}
			setMarketLinkVisibility(true);
			break;

		case 9: // Login Page
			mHeaderView.setText(R.string.login);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			mMainHeaderLayout.setVisibility(View.VISIBLE);
			mShoutsHeaderLayout.setVisibility(View.GONE);
			setShoutsComments(false);
			setMarketLinkVisibility(false);
			break;

		case 12: // Register Page
			mHeaderView.setText("");
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			setMarketLinkVisibility(false);
			break;

		case 16: // Twitter Login Page
			mHeaderView.setText(R.string.twitterlogin);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			break;

		case 17: // Facebook Login Page
			mHeaderView.setText(R.string.fblogin);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			setMarketLinkVisibility(false);
			break;

		case 23: // Signup page
			mHeaderView.setText(R.string.signup);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			setMarketLinkVisibility(false);
			break;
			
		case 27: // Search
			
			// Search has no header, so the header and both shouts bars are hidden.
			mHeaderLayout.setVisibility(View.GONE);
			mShoutsHeaderLayout.setVisibility(View.GONE);
			mShoutsComments.setVisibility(View.GONE);

			break;

		case 29: // Who's on The app
			mHeaderView.setText(R.string.whosontheapp);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			setMarketLinkVisibility(false);
			break;

		case 30: // Who's checked in page
			mHeaderView.setText(R.string.whoscheckedin);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			setMarketLinkVisibility(false);
			break;

		case 31: // FeedBack page
			mHeaderView.setText(R.string.feedback);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			setMarketLinkVisibility(false);
			break;

		case 32: // About page
			mHeaderView.setText(R.string.about);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			setMarketLinkVisibility(false);
			break;

		case 38: // Shout page
			mHeaderView.setText(R.string.shouts);
			if (mHeaderLayout.getVisibility() == View.GONE)
				mHeaderLayout.setVisibility(View.VISIBLE);
			// The shouts tab swaps the main header for the shouts toolbar. Its comment bar starts
			// hidden until the shouts sub-tab is chosen.
			mMainHeaderLayout.setVisibility(View.GONE);
			ISitesToolbar.enableShoutsToolbar(1);
			mShoutsHeaderLayout.setVisibility(View.VISIBLE);
			mShoutsComments.setVisibility(View.GONE);
			break;
			

		case 42: // comments page
		if (mHeaderLayout.getVisibility() == View.GONE)
			mHeaderLayout.setVisibility(View.VISIBLE);
			mHeaderView.setText(R.string.comments);
			mHeaderView.setTextColor(getResources().getColor(R.drawable.white));
			mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			break;
		
		case 53: //Submit News
			mHeaderView.setText(R.string.submit_news);
			 mHeaderView.setTextColor(getResources().getColor(
			 R.drawable.white));
			 mMainHeaderLayout.setBackgroundResource(R.drawable.tabback);
			 setMarketLinkVisibility(false);
			break;
		
		}

	}
	
	/**
	 * Sets the shouttab header.
	 * 
	 * @param val the new shouttab header
	 */
	public void setshoutTabHeader(boolean val){
		if(val &&  mShoutsHeaderLayout.getVisibility() == View.GONE){
			mShoutsHeaderLayout.setVisibility(View.VISIBLE);
		}else if(!val && mShoutsHeaderLayout.getVisibility() == View.VISIBLE){
			mShoutsHeaderLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the home cat more header.
	 * 
	 * @param val the new home cat more header
	 */
	public void setHomeCatMoreHeader(boolean val){
		if(val && mMainHeaderLayout.getVisibility() == View.GONE){
			mMainHeaderLayout.setVisibility(View.VISIBLE);
		}else if(!val && mMainHeaderLayout.getVisibility() == View.VISIBLE){
			mMainHeaderLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Check gps .
	 */
	public void checkGPSEnabled(){
		// The prompt appears only while GPS is on and the user has not accepted. Cancel stores
		// false, so the question comes back on the next check.
		if(mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			if(!ISitesUtils.getPrefs(this, "locchanged", false)){
				changeLocation();
			}
		}
	}
	
	/**
	 * Launch Location GPS options.
	 */
	public void launchGPSOptions() {
		try {

			ComponentName cn = new ComponentName("com.android.settings",
					"com.android.settings.SecuritySettings");
			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, 0);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Load ads based on the orientation of the device.
	 */
	public void enableAd(){
		// Ads appear only on the app's own site pages, and never on twitter, login, register or
		// sponsor pages. Anywhere else all ads are hidden.
		if(mWebViewLayout.getMCurrentURL().indexOf("http://apps3.portal.example/iphone/") >= 0 &&
				(mWebViewLayout.getMCurrentURL().indexOf("twitter") < 0 &&
						mWebViewLayout.getMCurrentURL().indexOf("login.aspx") < 0 && 
						mWebViewLayout.getMCurrentURL().indexOf("register.aspx") < 0 &&
						mWebViewLayout.getMCurrentURL().indexOf("sponsor.aspx") < 0)){
			// In portrait exactly one ad source is visible, chosen by mCurrentAdType. In
			// landscape, or with an unknown type, every ad is hidden.
			if(mOrientation == 0 && mCurrentAdType == ISitesJavaScriptInterface.ADMOB_AD){
				mAdMobView.setVisibility(View.VISIBLE);
				mAdMobView.requestFreshAd();
				
				//Google Ads
				setGoogleAds(false);
				
				//MobClix Ads
				setMobClixAds(false);
				
				//Custom Ads
				mGarlalixAd.setVisibility(View.GONE);
				
				//AdWhirl Ad
				setAdWhirlAds(false);
				
				//Vidopia Ad
				setIElmeliaAds(false);
				
				//Torroza ads
				setTorrozaAds(false);
			}else if(mOrientation == 0 && mCurrentAdType == ISitesJavaScriptInterface.MOBCLIX_AD){
				
				//Custom and AdMob Ads
				mGarlalixAd.setVisibility(View.GONE);
				mAdMobView.setVisibility(View.GONE);
				
				//Google Ads
				setGoogleAds(false);
				
				//MobClix Ads
				setMobClixAds(true);
				
				//AdWhirl Ad
				setAdWhirlAds(false);
				
				//Vidopia Ad
				setIElmeliaAds(false);
				
				//Torroza ads
				setTorrozaAds(false);
				
			}else if(mOrientation == 0 && mCurrentAdType == ISitesJavaScriptInterface.DOUBLE_CLICK_AD){
				mGarlalixAd.setVisibility(View.GONE);
				mAdMobView.setVisibility(View.GONE);
				
				//Google Ads
				setGoogleAds(true);
				
				//MobClix Ads
				setMobClixAds(false);
				
				//AdWhirl Ad
				setAdWhirlAds(false);
				
				//Vidopia Ad
				setIElmeliaAds(false);
				
				//Torroza ads
				setTorrozaAds(false);
				
			}else if(mOrientation == 0 && mCurrentAdType == ISitesJavaScriptInterface.GARLALIX_AD){
				mGarlalixAd.setVisibility(View.VISIBLE);
				mAdMobView.setVisibility(View.GONE);
				
				//Google Ads
				setGoogleAds(false);
				
				//MobClix Ads
				setMobClixAds(false);
				
				//AdWhirl Ad
				setAdWhirlAds(false);
				
				//Vidopia Ad
				setIElmeliaAds(false);
				
				//Torroza ads
				setTorrozaAds(false);
				
			}else if(mOrientation == 0 && mCurrentAdType == ISitesJavaScriptInterface.ADWHIRL_AD){
				mGarlalixAd.setVisibility(View.GONE);
				mAdMobView.setVisibility(View.GONE);
				
				//Google Ads
				setGoogleAds(false);
				
				//MobClix Ads
				setMobClixAds(false);
				
				//AdWhirl Ad
				setAdWhirlAds(true);
				
				//Vidopia Ad
				setIElmeliaAds(false);
				
				//Torroza ads
				setTorrozaAds(false);
			}else if(mOrientation == 0 && mCurrentAdType == ISitesJavaScriptInterface.IVDOPIA_AD){
				mGarlalixAd.setVisibility(View.GONE);
				mAdMobView.setVisibility(View.GONE);
				
				//Google Ads
				setGoogleAds(false);
				
				//MobClix Ads
				setMobClixAds(false);
				
				//AdWhirl Ad
				setAdWhirlAds(false);
				
				//Vidopia Ad
				setIElmeliaAds(true);
				
				//Torroza ads
				setTorrozaAds(false);
			}else if(mOrientation == 0 && mCurrentAdType == ISitesJavaScriptInterface.TORROZA_AD){
				mGarlalixAd.setVisibility(View.GONE);
				mAdMobView.setVisibility(View.GONE);
				
				//Google Ads
				setGoogleAds(false);
				
				//MobClix Ads
				setMobClixAds(false);
				
				//AdWhirl Ad
				setAdWhirlAds(false);
				
				//Vidopia Ad
				setIElmeliaAds(false);
				
				//Torroza ads
				setTorrozaAds(true);
			}else {
				hideAds();
			}
		}else{
			hideAds();
		}
	}
	
	/**
	 * Sets the back button visiblity.
	 * 
	 * @param iniVisible True if you need to display back button. False to hide back button.
	 */
	public void setBackButtonVisiblity(boolean iniVisible){
		if(iniVisible){
			//The back button stays hidden in both cases
			mBackIcon.setVisibility(View.GONE);
		}else{
			mBackIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the comments button visiblity.
	 * 
	 * @param iniVisible True if you need to display comments button. False to hide comments button.
	 */
	public void setCommentsButtonVisiblity(boolean iniVisible){
		if(iniVisible){
			mCommentsIcon.setVisibility(View.VISIBLE);
		}else{
			mCommentsIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the done button visiblity.
	 * 
	 * @param iniVisible True if you need to display DONE button. False to hide DONE button.
	 */
	public void setDoneButtonVisiblity(boolean iniVisible){
		if(iniVisible){
			mDoneButton.setVisibility(View.VISIBLE);
		}else{
			mDoneButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the login button visiblity.
	 * 
	 * @param iniVisible True if you need to display Login button. False to hide Login button.
	 */
	public void setLoginButtonVisiblity(boolean iniVisible){
		if(iniVisible){
			mLoginButton.setVisibility(View.VISIBLE);
		}else{
			mLoginButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the cancel button visiblity.
	 * 
	 * @param iniVisible True if you need to display Cancel button. False to hide Cancel button.
	 */
	public void setCancelButtonVisiblity(boolean iniVisible){
		if(iniVisible){
			mCancelButton.setVisibility(View.VISIBLE);
		}else{
			mCancelButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the ad visiblity.
	 * 
	 * @param iniVisible True if you need to display Admob add. False to hide Admob.
	 */
	public void setAdVisiblity(boolean iniVisible){
		if(iniVisible){
			mAdMobView.setVisibility(View.VISIBLE);
		}else{
			mAdMobView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the Shouts Comments Flag
	 * 
	 */
	public void setShoutsComments(boolean flag){
		
		if(flag && mShoutsComments.getVisibility() == View.GONE){
			mShoutsComments.setVisibility(View.VISIBLE);
		}else if(!flag && mShoutsComments.getVisibility() == View.VISIBLE){
			mShoutsComments.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the custom ad visiblity.
	 * 
	 * @param iniVisible True if you need to display the custom ad. False to hide the custom ad.
	 */
	public void setGarlalixAdVisiblity(boolean iniVisible){
		if(iniVisible){
			mGarlalixAd.setVisibility(View.VISIBLE);
		}else{
			mGarlalixAd.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the add to fav btn visiblity.
	 * 
	 * @param iniVisible True if you need to display add to fav Login button. False to hide add to fav Login button.
	 */
	public void setAddToFavBtnVisiblity(boolean iniVisible){
		if(iniVisible){
			mAddToFavButton.setVisibility(View.VISIBLE);
		}else{
			mAddToFavButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Load url.
	 * 
	 * @param url the url 
	 */
	public void loadURL(String url){
		mWebViewLayout.loadWebPage(url);
	}
	
	public void clearHeaderAndFoooterAnimation(){
		mHeaderLayout.clearAnimation();
		mFooterLayout.clearAnimation();
	}
	
	public int getMOrientation(){
		return mOrientation;
	}
	
	/**
	 * Logout from App.
	 */
	public void logoutFromApp(){
		String url = "http://apps3.portal.example/iphone/logout.aspx";
		mWebViewLayout.loadWebPage(url);
	}
	
	/**
	 * Whether or not Market app Link TextView requires to be visible
	 * @param visible
	 */
	private void setMarketLinkVisibility(boolean visible){
		// Visibility is changed only when it differs, and an INVISIBLE view is left as it is.
		if(visible && mMarketLinkTextView.getVisibility()==View.GONE){
			mMarketLinkTextView.setVisibility(View.VISIBLE);
		}else if(!visible && mMarketLinkTextView.getVisibility()==View.VISIBLE){
			mMarketLinkTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * OnClick listener for market app link textview
	 * @param view
	 */
	public void launchMarket(View view){
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=com.example.android.weather"));
				try{
					startActivity(goToMarket);
				} catch(android.content.ActivityNotFoundException ex){
					
				}
	}
	
	/**
	 * LandMark LocationListener.
	 */
	public class CurrentLocationListener implements LocationListener {
		/**
		 * When the location changed.
		 * 
		 * @param location the location
		 */
		public void onLocationChanged(Location location) {
			if (location != null) {
				location.getLatitude();
				location.getLongitude();
			}
		}

		/**
		 * On provider disabled.
		 * 
		 * @param provider the provider
		 */
		public void onProviderDisabled(String provider) {
		}
		
		/**
		 * On provider enabled.
		 * 
		 * @param provider the provider
		 */
		public void onProviderEnabled(String provider) {
		}
		
		/**
		 * On status changed.
		 * 
		 * @param provider the provider
		 * @param status the status
		 * @param extras the extras
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	private SensorListener SensorListen =new SensorListener() {

		public void onSensorChanged(int sensor, float[] values) {
	    	
            if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
    	        	
            	// Readings less than 100 ms after the last accepted one are dropped, so the last
            	// values and time move only on accepted samples.
            	long curTime = System.currentTimeMillis(); 
    			// only allow one update every 100ms.
                
            	if ((curTime - mLastUpdate) > 100) {
 
					// On the first reading mLastUpdate is -1, so diffTime is the whole clock value
					// plus one. The speed is then close to zero and the first sample only seeds
					// mLast_x/y/z, which start at 0.
					long diffTime = (curTime - mLastUpdate);
                	mLastUpdate = curTime;
    
	                float x = values[SensorManager.DATA_X];
	                float y = values[SensorManager.DATA_Y];
	                float z = values[SensorManager.DATA_Z];
	                
	                // Shake strength is the change in the summed x+y+z readings, divided by the
	                // elapsed milliseconds and scaled by 10000. For example, a sum going from 9.8
	                // to 14.8 over 100 ms gives 5/100*10000 = 500, which is below the threshold. A
	                // jump to 20.0 over the same 100 ms gives 1020, which counts as a shake.
	                // Because the axes are summed, opposite movements on two axes cancel and are
	                // not seen.
	                float speed = Math.abs(x+y+z - mLast_x - mLast_y - mLast_z)/diffTime*10000;
	                
	                if (speed > SHAKE_THRESHOLD) {
	                	
	                	// A shake reloads the page only when neither the activity dialog nor the
	                	// web layout's progress dialog is on screen.
	                	if (!(mDialog!=null && mDialog.isShowing()) && 
	                			!(mWebViewLayout.progressDialog!=null && mWebViewLayout.progressDialog.isShowing())){
	                		// In landscape on the article page the header and footer may be hidden
	                		// by the timed animation, so they are restored before the reload.
	                		if(mWebViewLayout.getMCurrentPage() == 11  && mOrientation ==1 ){
	                			clearHeaderAndFoooterAnimation();
	    						mHeaderLayout.setVisibility(View.VISIBLE);
	    						mFooterLayout.setVisibility(View.VISIBLE);
	    	    			}  
	                		mWebViewLayout.reloadPage();
	                	}
	                	
	                }
	                
	                mLast_x = x;
	                mLast_y = y;
	                mLast_z = z;
	                
                }
            }
		}

		public void onAccuracyChanged(int sensor, int accuracy) {
			//NOP
		}
    };
}
