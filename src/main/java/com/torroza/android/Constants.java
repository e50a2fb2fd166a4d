/*
 * Holds shared SDK settings: the SDK version string, the default ad position, the server base
 * address, the ad request timeout, the log tag, the refresh interval bounds, the default animation
 * and the response format.
 */
package com.torroza.android;

public final class Constants {

	public static final String ADMAX_SDK_VERSION = "3.2.2.10493";
	public static final String ADMAX_DEFAULT_POS = "header";
	public static final String ADMAX_SDK_URL_BASE = "http://admax.torroza.com";
	/**
	 * Milliseconds, so requests time out after 30 seconds.
	 */
	public static final int AD_REQUEST_TIMEOUT = 30000;
	
    public static final String SDK_LOG = "TorrozaSDK";  
    
    // ad refresh intervals (in milliseconds) 
    static final int MIN_AD_REFRESH_INTERVAL = 10 * 1000; 
    static final int DEFAULT_AD_REFRESH_INTERVAL = 30 * 1000;
    
    static final String DEFAULT_ANIMATION_TYPE = "fade_in_out";
    public static final String DEFAULT_FORMAT = "html";
    
    static final long FROZEN = 504403158265495552L;
    static final long INFINITE = (1L << 59) - 1;
    
}
