package com.garlalix.djmrking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ISitesUtils {

	public static final String TAG = ISitesUtils.class.getName();

	private static final boolean logEnabled = true;
	
	/**
	 * Null text is dropped here, since Log.d would otherwise receive it.
	 */
	public static void log(String tag, String strTxt) {
		if (strTxt != null) {
			Log.d(tag, strTxt);
		}
	}
	
	public static void sendGoogleAnalyticPageview(GoogleAnalyticsTracker tracker,String pageName) {
	}
	
	public static void sendGoogleAnalyticEvent(GoogleAnalyticsTracker tracker,String category, String action) {
	}

	/**
	 * saves String value in application preferences
	 * @param cxt Context Instance
	 * @param prefName preference name
	 * @param strPrefValue String value to be saved
	 */
	public static void savePrefs(Context cxt, String prefName,String strPrefValue) {
		SharedPreferences settings = cxt.getSharedPreferences("isites_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPrefs = settings.edit();
		editorPrefs.putString(prefName.toLowerCase(), strPrefValue);
		// commit writes synchronously before returning.
		editorPrefs.commit();
	}

	/**
	 * saves int value in application preferences
	 * @param cxt Context Instance
	 * @param prefName preference name
	 * @param prefValue int value to be saved
	 */
	public static void savePrefs(Context cxt, String prefName,int prefValue) {
		SharedPreferences settings = cxt.getSharedPreferences("isites_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPrefs = settings.edit();
		editorPrefs.putInt(prefName.toLowerCase(), prefValue);
		editorPrefs.commit();
	}

	/**
	 * saves boolean value in application preferences
	 * @param cxt Context Instance
	 * @param prefName preference name
	 * @param boolPrefValue boolean value to be saved
	 */
	public static void savePrefs(Context cxt, String prefName,boolean boolPrefValue) {
		SharedPreferences settings = cxt.getSharedPreferences("isites_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPrefs = settings.edit();
		editorPrefs.putBoolean(prefName.toLowerCase(), boolPrefValue);
		editorPrefs.commit();
	}

	/**
	 * retrieves String value in application preferences
	 * @param cxt Context Instance
	 * @param prefName preference name
	 * @param strDefaultValue String value to be retrieved, in case value for $prefName was not yet stored, #strDefaultValue is returned
	 * @return the stored value
	 */
	public static String getPrefs (Context cxt, String prefName, String strDefaultValue) {
		SharedPreferences settings =cxt.getSharedPreferences("isites_preferences",Context.MODE_PRIVATE);
		// The key is lower-cased just as when saving, so lookups match whatever case the caller
		// uses.
		return settings.getString(prefName.toLowerCase(), strDefaultValue);
	}
	
	/**
	 * retrieves int value in application preferences
	 * @param cxt Context Instance
	 * @param prefName preference name
	 * @param nDefaultValue int value to be retrieved, in case value for $prefName was not yet stored, #nDefaultValue is returned
	 * @return the stored value
	 */
	public static int getPrefs (Context cxt, String prefName, int nDefaultValue) {
		SharedPreferences settings =cxt.getSharedPreferences("isites_preferences",Context.MODE_PRIVATE);
		return settings.getInt(prefName.toLowerCase(), nDefaultValue);
	}
	
	
	/**
	 * retrieves boolean value in application preferences
	 * @param cxt Context Instance
	 * @param prefName  preference name
	 * @param boolDefaultValue boolean value to be retrieved, in case value for $prefName was not yet stored, #boolDefaultValue is returned
	 * @return the stored value
	 */
	public static boolean getPrefs(Context cxt, String prefName, boolean boolDefaultValue) {
		SharedPreferences settings =cxt.getSharedPreferences("isites_preferences",Context.MODE_PRIVATE);
		return settings.getBoolean(prefName.toLowerCase(), boolDefaultValue);
	}
	
	/**
	 * Scales the resource to exactly newWidth by newHeight, ignoring aspect ratio. Example: a
	 * 100x50 image resized to 200x200 scales by 2.0 and 4.0. A resource that does not decode
	 * leaves the bitmap null and the size read throws.
	 */
	public static Drawable resizeImage(Context ctx, int resourceId,int newWidth,int newHeight)
	{
		 Bitmap BitmapOrg = BitmapFactory.decodeResource(ctx.getResources(),
	                resourceId);
		 int width = BitmapOrg.getWidth();
		 int height = BitmapOrg.getHeight();
 
		 float scaleWidth = ((float) newWidth) / width;
		 float scaleHeight = ((float) newHeight) / height;
		 // create a matrix for the manipulation
		 Matrix matrix = new Matrix();
		 // resize the bit map
		 matrix.postScale(scaleWidth, scaleHeight);
		 // recreate the new Bitmap
		 Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
 
		// make a Drawable from Bitmap to allow to set the BitMap
		 // to the ImageView, ImageButton or what ever
		 return new BitmapDrawable(resizedBitmap);		
	}
	
}
