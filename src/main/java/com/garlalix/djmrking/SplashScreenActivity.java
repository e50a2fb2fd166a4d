/*
 * Shows a splash logo, stores the device ID in a static field, then opens BrowserActivity after
 * four seconds and closes itself. onCreate reads the device ID first. onResume starts a timed
 * animation whose end callback calls continueLaunch, which saves a preference flag and then
 * launches the next screen. onStart and onStop open and close an analytics session.
 */
package com.garlalix.djmrking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class SplashScreenActivity extends Activity {
	public static final String TAG = SplashScreenActivity.class.getName();
	
	ImageView mSpalsh;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mSpalsh = (ImageView)findViewById(R.id.splashlogo);
        
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Kept in a static field so it can be read elsewhere once onCreate has run.
        ISitesConstants.sDevice_Id = mTelephonyMgr.getDeviceId();
        ISitesUtils.log(TAG, ISitesConstants.sDevice_Id);
    }
    
    // Holds the logo for four seconds, then moves on to the home page.
    private void animate(){
       
        final ImageView logo = (ImageView) findViewById(R.id.splashlogo);
        // Alpha goes from 1.0 to 1.0, so the logo never fades; the animation serves only as a
        // four-second timer whose end triggers continueLaunch.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 1.0f);
        anim.setDuration(4000);
        anim.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationEnd(Animation arg0)
            {
            	continueLaunch();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
               
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
               
            }
        
      });
        logo.startAnimation(anim);

    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

@Override
    protected void onStop() {
    	super.onStop();
    	// Closes the session opened in onStart, so each start is paired with an end.
    	FlurryAgent.onEndSession(this);
    }
    @Override
    public void onRestart(){
    	super.onRestart();
    }

    @Override
    public void onResume(){
    	super.onResume();
    	  // Called on every resume, so coming back here restarts the full four-second wait.
    	  animate();
    }
    
    private void continueLaunch()
	{
    	
		
		// Saved before the next activity is started.
		ISitesUtils.savePrefs(this, "launchedfromsplash", true);
		Intent HomePage = new Intent(this, BrowserActivity.class);
		startActivityForResult(HomePage, 2);

		// Removes the splash from the back stack, so Back from the browser does not show it again.
		finish();

	}
	
    
    
    
   @Override
    protected void onDestroy() {
       
        super.onDestroy();
       
    }
    
    
}
