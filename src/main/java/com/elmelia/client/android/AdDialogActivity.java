/*
 * Drives a fullscreen ad inside a parent activity. setupLayout builds a flipper whose first child
 * is the video view, and handleAction takes numeric action codes that bring in a companion view,
 * open the ad's canvas URL, report start or no-ad events to VDO, or finish the activity. The
 * listener field sends dialog, key and lifecycle callbacks to whichever component is in front;
 * handleAction points it at the companion when that view takes over. The state field tracks which
 * view is showing, so repeated actions do not flip twice.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.elmelia.client.android.AdPlistParser.AdItem;
import com.elmelia.client.android.AdUtils.AdLogger;

final class AdDialogActivity extends AdActivityBase 
{	

    /** 0 while the video is showing, 1 while the companion is showing. */
    private int state;

    private AdItem ad;
    private AdFlipper flipper;
    private AdVideoController player;
    private CompanionAd companion;
    /**
     * Target of the forwarded callbacks; while null they do nothing, so createDialog returns null
     * and onKeyDown returns false.
     */
    private AdEventListener listener;
    private String adName = null;
    
    //Hide the default constructor
    private AdDialogActivity()
    {    	
    }
    
    AdDialogActivity(Activity parent, AdType type, String name) {
    	super(parent, type);
    	adName = name;
    }
    
	@Override
    final Dialog createDialog(int id) {
		if(listener != null) {
			return listener.createDialog(id);
		}
		return null;
    }
    
	@Override
	final void onResume() {
		if(listener != null) {
			listener.onResume();
		}
    }
    
	@Override
	final boolean onKeyDown(int keyCode, KeyEvent event) {
		if(listener != null) {
			return listener.onKeyDown(keyCode, event);
		}
		return false;
	}    

	@Override
	final void onPause() {
		if(listener != null) {
			listener.onPause();
		}
	}

	/**
	 * The player is stopped here only when it is not the listener, because otherwise
	 * listener.onStop has already reached it.
	 */
	@Override
	final void onStop() {
		if(listener != null) {
			listener.onStop();
		}
		// With the companion shown the video stays ready for a replay; its file goes at finish.
		if(player != null && listener != player) {
			player.onStop();
		}
	}
	  
	@Override
	final void setupLayout() {
		// Window features are requested before setContentView at the end of this method, because
		// Android rejects requestWindowFeature once content has been set.
		AdLogger.debug(this, "SETUPLAYOUT IS BEING CALLED");

		//take away the title and notification bar
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		flipper = new AdFlipper(activity);
		flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		flipper.setBackgroundColor(Color.BLACK);
		player = new AdVideoController(activity, this);
		LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		flipper.addView(player.getView(),0,layout);
	    // The incoming view slides in from one full width to the left, and the outgoing one slides
	    // out one width to the right, each over 500 ms.
	    Animation rightInAnim = new TranslateAnimation(
	            TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
	            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
	            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
	            TranslateAnimation.RELATIVE_TO_SELF, 0.0f
	            );
	    Animation leftOutAnim= new TranslateAnimation(
	            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
	            TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
	            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
	            TranslateAnimation.RELATIVE_TO_SELF, 0.0f
	            );

        rightInAnim.setDuration(500);        
        leftOutAnim.setDuration(500);
        flipper.setInAnimation(rightInAnim);
        flipper.setOutAnimation(leftOutAnim);
		// The video view is child 0, so it is the one shown first; state 0 records that.
		player.showAd();
    	activity.setContentView(flipper);
		this.state = 0;
	}

	/**
	 * The names "talk2me" and "preapp" build fixed items from files in external storage, and any
	 * other non-null name leaves ad as it was. A null name picks a random ad of adType, which may
	 * be null if none is found.
	 */
	final AdItem loadAd(){
		if(adName != null) {
			if(adName.equals("talk2me")) {
				ad = new AdPlistParser().new AdItem("1", Environment.getExternalStorageDirectory() + "/demo/vampire.mp4", null, null, "http://www.imdb.com/title/tt1666186/",null,-1,null, null,"http://localhost:8080/sdcard/demo/ttm/ttm.html");
			} else if(adName.equals("preapp")) {
				ad = new AdPlistParser().new AdItem("2", Environment.getExternalStorageDirectory() + "/demo/pop.mp4", null, null, "http://cdn.videoads.example/advertisements/pop/",null, -1,null, null,null);
			}
		} else
			ad = AdPlistParser.findRandomAd(activity, adType, false);
		return ad;
	}

	@Override
    final AdItem getAd() { return ad; }

	@Override
	final AdType getType() { return adType; }

	/**
	 * The id argument is ignored; the same fixed dialog id is always dismissed.
	 */
	final void dismissDialog(int id) {
		// always dismisses the interstitial dialog
    	activity.dismissDialog(7);
	}
	
	final void handleAction(int action)
	{
		switch(action){
		case 1:
		case 3:
			// video skipped or completed
			AdLogger.debug(this, "Either skipped or Completed = "+action + "\t and talk2me = "+ companion);
    		if(companion != null) {
    			// Flips only when the video is in front, so a second completion does not move past
    			// the companion. Removing the player view leaves the companion as the only child,
    			// which lets the child-count check for action 16 pass later.
    			if(state != 1) {
    				flipper.showNext();
    				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    				listener = companion;
    				state = 1;
    			}
    			flipper.removeView(player.getView());
    			companion.loadHome();
    		} else {
        		AdLogger.debug(this, "Finishinh the activity");
	    		activity.finish(); //And that's the end of that...
    		}
			break;
        case 2:
			// ad clicked
			if(companion != null) {
				if(state != 1) {
					flipper.showNext();
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					listener = companion;
					state = 1;
				}
				flipper.removeView(player.getView());
				companion.loadStartUrl();
			} else {
				// Without a companion, a click opens the canvas URL if there is one, and the
				// activity finishes either way.
				if(ad != null && ad.canvasUrl != null) {
			        // invoke the intent to browse to the canvas URL
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.canvasUrl));
					activity.startActivity(intent);
				}
				activity.finish(); //And that's the end of that...
			}
    		break;
        case 4:
			// ad started: prepare the companion if the ad has one
        	if(flipper.getChildCount() <= 1 && ad != null && ad.talk2MeUrl != null && companion == null) {
    			companion = new CompanionAd(activity, this);
    			flipper.addView(companion.getView(), 1, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
   			} 
        	// Any type other than preapp is reported under the inapp code.
        	if(adType == AdType.preapp) {
	        	VDO.adStart(AdType.preapp.code);
        	} else {
	        	VDO.adStart(AdType.inapp.code);
        	}
    		break;
        case 5:
			// no ad could be loaded
           	if(adType == AdType.preapp) {
        		VDO.noAdsAvailable(AdType.preapp.code, 0);
        	} else {
           		VDO.noAdsAvailable(AdType.inapp.code, 0);
        	}
        	activity.finish();
			break;
        case 16:
			// show the video again
			if(flipper.getChildCount() <= 1 && player != null) {
				flipper.addView(player.getView(),1, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				flipper.showNext();
				state = 0;
			}	    		
    		break;
    	default:
    		AdLogger.debug(this, "Unexpected Action "+action);
		}

	}
		
	interface AdEventListener {
		Dialog createDialog(int id);
		void onResume();
		boolean onKeyDown(int keyCode, KeyEvent event);
		void onPause();
		void onStop();
	}

	final void setListener(AdEventListener events){
		listener = events;
	}
}
