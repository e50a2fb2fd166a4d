/*
 * Defines the abstract host for an ad slot, where subclasses supply the view, activity, position
 * and the show and mm4rm hooks. Its static part caches process-wide device data read through
 * s_Context, which must be set before any static getter runs. That data covers the network
 * operator name, a hashed ANDROID_ID and a throttled last-known location. It also opens URLs and
 * mailto links through intents on a background thread.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.torroza.android.interstitial.InterstitialLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * For internal use only - do not modify!
 */
public abstract class TorrozaContext {

	public abstract View getView();
	public abstract Activity getActivity();
	public abstract InterstitialLayout interstitialLayout();
	public abstract String getPosition();
    public abstract boolean showAd(Ad ad);
	public abstract boolean mm4rmExpanded(Ad torrozaAd);

	public abstract void mm4rmRestored(Ad torrozaAd);

	/**
	 * Defaults to null; subclasses may return a handler.
	 */
	public Handler getHandler() {
		return null;
	}

	public abstract boolean visible();
	public abstract boolean readyForAdFetch();
	public abstract void nudgeAdFetcher();
	public abstract void failed();

	public abstract void SDKAdVisible(boolean visible);
	
	static Context s_Context;
	public static float s_Dip2Px = 0f;
	public static int s_LandscapeWidth; 
	private static String s_Operator;
	
	private static long s_LocationsTimestamp;
	private static Location s_Location;
	static String s_LocationProvider = null;
	public static String s_UserAgent = null;

    public static String getOperator()
    {
        // The first value read is cached for the life of the process, even if the network changes.
        if (s_Operator == null)
        {
    		TelephonyManager tm = (TelephonyManager) s_Context.getSystemService(Context.TELEPHONY_SERVICE);
    		s_Operator = tm.getNetworkOperatorName();
        }
        return s_Operator;
    }
 
	private static String s_uuid = null;

	
	public static String getUuid() 
	{	        
		if (s_uuid == null) 
		{
			// A null ANDROID_ID gets a fixed placeholder. Otherwise only its MD5 hex is kept.
			String uuid  = Settings.Secure.getString(s_Context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (uuid == null)
				s_uuid = "emulator";
			else
				s_uuid = md5(uuid); 
			TorrozaLog.v("MD5 hashed ANDROID_ID=" + s_uuid);
		}
		return s_uuid;
    }
    
	public static Location getCoordinates() {
		// With no provider set, the cached location, possibly null, is returned without a lookup.
		if (s_LocationProvider == null)
			return s_Location;
	
	// Only consider location updates every 5 minutes (300000l), or up to 3 km in 20 minutes
		if (s_Location != null) {
			long now = System.currentTimeMillis();
			if (now < s_LocationsTimestamp + 300000l)
				return s_Location;
			// Speed is in meters per second: at 2 m/s after 600 s the estimate is 1200 m, under
			// 3000, so the cached fix is kept. The timestamp is set only when an existing fix is
			// replaced.
			if (now < s_LocationsTimestamp + 20 * 60000 &&
					s_Location.getSpeed() * ((now - s_LocationsTimestamp)/1000) < 3000)
				return s_Location;
			s_LocationsTimestamp = now;
		}
		
		LocationManager lm = (LocationManager) s_Context.getSystemService(Context.LOCATION_SERVICE);
		s_Location = lm.getLastKnownLocation(s_LocationProvider);
		return s_Location;
	}
	
	// Function to calculate the MD5 hex string of the input.
	static String md5(String s)  {
		try {
			// Returns null for null or empty input or when MD5 is unavailable. The bytes use the
			// platform default charset.
			if (s != null && s.length() > 0)
			{
				// Create MD5 Hash
				MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
				digest.update(s.getBytes());
				byte messageDigest[] = digest.digest();

				// Create Hex String
				StringBuffer hexString = new StringBuffer();
				char[] hexDigit = new char[2];
				for (int i = 0; i < messageDigest.length; i++)
					hexString.append(TorrozaAd.byteToHex(messageDigest[i] & 0xFF, hexDigit));
				return hexString.toString();
			}

		} catch (NoSuchAlgorithmException nsl) {
			nsl.printStackTrace();
		}
		return null;
	}

	/**
	 * The base implementation always grants the lock.
	 */
	boolean mm4rmLock(Ad ad) {
		return true;
	}

	public static void lauchBrowser(String url, final String position)
	{
		final String sUrl = url;
		if (sUrl != null)
		{
			new Thread()
				 {
					 public void run()
					 {
						 // The address is the text after "mailto:" (7 characters), up to
						 // "?subject=" if present. The subject is the text after that marker.
						 if (sUrl.indexOf("mailto:") >= 0) 
						 {
							 int index = sUrl.indexOf("mailto:");
							 int subIndex = sUrl.indexOf("?subject=");
							 String emailAddress;
							 String subject;
							 if (subIndex < 0) {
								 emailAddress = sUrl.substring(index+7);
								 subject = "";
							 } else {
								 emailAddress = sUrl.substring(index+7, subIndex);
								 subject = sUrl.substring(subIndex + "?subject=".length());
							 }
							 Intent emailIntent = new Intent(Intent.ACTION_SEND);
							 String body = "";
							 String extra[] = {emailAddress};
							 emailIntent.putExtra(Intent.EXTRA_EMAIL, extra);
							 emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
							 emailIntent.putExtra(Intent.EXTRA_TEXT, body);
							 emailIntent.setType("message/rfc822");
							 // NEW_TASK is needed because s_Context may not be an Activity.
							 emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 try {
								 s_Context.startActivity(emailIntent);
							 }
							 catch (ActivityNotFoundException ex) {
								 TorrozaLog.w(position, "Could not send email: " + ex.toString());
							 }
						 } 
						 else {
							 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
							 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 try {
								 // Failures to start an activity are logged rather than thrown,
								 // because this runs on a background thread.
								 s_Context.startActivity(i);
							 } catch (Exception e) { 
								 TorrozaLog.w(position, "Launch browser: " + e.getMessage() + ":" + e.toString());
							 }
						 }
					 }
				 }.start();
		}
	}
}
