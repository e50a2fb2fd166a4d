package com.garlalix.djmrking;

/**
 * Process-wide values shared by the activities; the device id is filled by the splash screen.
 */
public class ISitesConstants {

	/** The device id, set by SplashScreenActivity and sent with the splash page and the uploads. */
	public static String sDevice_Id;
}
