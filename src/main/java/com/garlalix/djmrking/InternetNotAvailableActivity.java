package com.garlalix.djmrking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class InternetNotAvailableActivity extends Activity {

	public static final String TAG = InternetNotAvailableActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.internetnotavailable);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		// Only an intent with "fromBrowser" set reopens the browser, and only once: the flag is
		// dropped, so coming back from that browser leaves this screen shown.
		boolean isFromBrowser = intent.getBooleanExtra("fromBrowser", false);
		if (isFromBrowser) {
			intent.removeExtra("fromBrowser");
			continueLaunch();
		}
	}

	/**
	 * Waits half a second, then starts the browser with request code 2 and marks this result
	 * RESULT_FIRST_USER; any exception is swallowed.
	 */
	private void continueLaunch()
	{
		 try 
		 {
			    Thread.sleep(500);
			    
			    Intent HomePage = new Intent(this,BrowserActivity.class);
			    startActivityForResult(HomePage, 2);
			    setResult(Activity.RESULT_FIRST_USER);
			    
		 } catch(Exception ex) {}
	}
	@Override
	 protected void onDestroy() {
		super.onDestroy();
	 }
}
