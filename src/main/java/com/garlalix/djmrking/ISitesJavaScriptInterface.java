/*
 * Holds values that page JavaScript in a WebView reports through the annotated methods, in one
 * shared instance, and signals a Handler with numbered messages so that Java code on the handler's
 * thread can read those values back through the plain getters. Each JavaScript call stores its
 * string argument, sometimes logs it, and may post a message code. setHandler must run before any
 * method that posts. Some calls depend on earlier ones: getNetworkTitle picks its message from the
 * header skin URL, and getPublisherID picks its message from the ad type set by getAdServer. A
 * static helper maps page names to ad keyword paths and uses no shared state.
 */
package com.garlalix.djmrking;

import android.os.Handler;
import android.util.Log;

public class ISitesJavaScriptInterface {
    
    /**
     * Ad type codes that getAdServer stores in mAdType and that getPublisherID switches on;
     * GARLALIX_AD is also the fallback for any unrecognised server value.
     */
    public static final int ADMOB_AD = 1;
    public static final int GARLALIX_AD = 2;
    public static final int MOBCLIX_AD = 3;
    public static final int DOUBLE_CLICK_AD = 4;    
    public static final int ADWHIRL_AD = 5;
    public static final int IVDOPIA_AD = 6;
    public static final int TORROZA_AD = 7;    
    /**
     * Log tag used by several setters, passed both to Log.d and to ISitesUtils.log.
     */
    public static final String TAG = "Cruze";
    
    /**
     * Created on the first getInstance call and reused after that, so values stored by JavaScript
     * are visible to any Java code that later calls the getters.
     */
    private static ISitesJavaScriptInterface sInstance = null;

    /**
     * String fields start as empty strings, so getters return "" before the page reports anything;
     * setters store their argument unchanged, so a null argument replaces the default.
     */
    private String mChannelPageURL = "";
    private String mBaseURL = "";
    private String mHeaderColor = "";
    private String mHeaderTextColor = "";
    /**
     * Holds this default until getUserName stores the value the page reports.
     */
    private String mUserName = "GUESTACCOUNT";
    private String mNetworkTitle = "";
    private String mHeaderSkinURL = "";
    private String mAdServer = "";
    private String mAdMobPublisherID = "";
    private String mURL = "";
    private String mReferURL = "";
    private String mShareLoginURL = "";
    private String mPreviousLink = "";
    private String mNextLink = "";
    private String mTwitterLink = "";
    private String mTwitterThis = "";
    private String mPageTitle = "";
    private String mAddFav = "";
    private String mNetworkID = "";
    private String mRefreshPage = "";
    private String mAdLink = "";
    private String mPostFBCall = "";
    private String mTagForMedia = "";
    private String mEmailSubject = "";
    private String mEmailBody = "";
    private String mSourceLink = "";
    private String mItemId = "";
    private String mCommentInput = "";
    
    /**
     * Stays 0 until getAdServer runs; 0 matches none of the constants, so getPublisherID posts
     * nothing in that state.
     */
    private int mAdType;
    /**
     * Null until setHandler; every method that posts a message dereferences it without a check.
     */
    private Handler mHandler;
    
    /**
     * Must be called before page JavaScript can reach any method that posts, because those methods
     * call mHandler directly.
     */
    public void setHandler(Handler inHandler) {
        this.mHandler = inHandler;
    }

    public static ISitesJavaScriptInterface getInstance() {
        if (sInstance == null)
            sInstance = new ISitesJavaScriptInterface();
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the shared object.
     */
    private ISitesJavaScriptInterface() {

    }

    /**
     * WebView calls the annotated methods from JavaScript on a thread other than the main thread,
     * so they only store values and post messages, and the handler's looper thread does the
     * follow-up work.
     */
    @android.webkit.JavascriptInterface
    public void getChannelPageLink(String inmChannelPageURL) {
        this.mChannelPageURL = inmChannelPageURL;
        Log.d("ChannelPageLink", ""+ this.mChannelPageURL);
        // Message 6 is posted for every value, including an empty one, unlike most setters below,
        // which post only for non-empty input.
        mHandler.sendMessage(mHandler.obtainMessage(6));
        Log.d("ChannelPageLink", ""+ this.mChannelPageURL);
    }
    
    public String getMChannelPageURL() {      
        return this.mChannelPageURL;
    }

    public void setMChannelPageURL(String inmChannelPageURL) {
        this.mChannelPageURL = inmChannelPageURL;
    }

    /**
     * Stores the header color only and posts no message; it is read later through getHeaderColor.
     */
    @android.webkit.JavascriptInterface
    public void gethColor(String inHeaderColor) {
        this.mHeaderColor = inHeaderColor;
    }

    public String getHeaderColor() {
        return mHeaderColor;
    }

    @android.webkit.JavascriptInterface
    public void gettColor(String inHeaderTextColor) {
        mHeaderTextColor = inHeaderTextColor;
    }

    public String getHeaderTextColor() {
        return mHeaderTextColor;
    }

    /**
     * Both branches assign the argument, so mUserName always ends up equal to inUserName; the log
     * line shows the old and new values first, and inUserName must not be null because
     * equalsIgnoreCase is called on it.
     */
    @android.webkit.JavascriptInterface
    public void getUserName(String inUserName) {
        Log.d("Cruze", "---------UserName--------" + mUserName + "current:-"
                + inUserName);
        if (!inUserName.equalsIgnoreCase(mUserName)) {
            mUserName = inUserName;
        } else {
        	mUserName = inUserName;
        }
    }
    
    /**
     * Stores and logs the item id; no message is posted.
     */
    @android.webkit.JavascriptInterface
    public void getItemId(String inItemId) {
        mItemId = inItemId;
        ISitesUtils.log("ITEMID", mItemId);
    }
    
    public String getMItemId() {
        return mItemId;
    }
    
    /**
     * The value is always stored, but message 19 is posted only when it is non-null and non-empty;
     * for example "" stores "" and posts nothing.
     */
    @android.webkit.JavascriptInterface
    public void showCommentInput(String inCommentsInput) {
    	mCommentInput = inCommentsInput; 
    	if(inCommentsInput != null && !inCommentsInput.equals("")) {
    		mHandler.sendMessage(mHandler.obtainMessage(19));
    	}
    }
    
    public String showMCommentInput() {
    	return mCommentInput;
    }

    public String getMUserName() {
        return this.mUserName;
    }

    /**
     * Stores and logs the base URL without posting a message.
     */
    @android.webkit.JavascriptInterface
    public void getBaseURL(String inBaseURL) {
        this.mBaseURL = inBaseURL;
        ISitesUtils.log(TAG, mBaseURL);
    }

    public String getMBaseURL() {
        return mBaseURL;
    }

    /**
     * The message depends on state left by an earlier getHeaderSkin call: a non-empty
     * mHeaderSkinURL posts 5, otherwise 1 is posted, so the page must report the skin before the
     * title for message 5 to be chosen.
     */
    @android.webkit.JavascriptInterface
    public void getNetworkTitle(String inNetworkTitle) {
        mNetworkTitle = inNetworkTitle;
        if (mHeaderSkinURL != null && !mHeaderSkinURL.equals("")) {
            Log.d("HEADER", this.mHeaderSkinURL);
            mHandler.sendMessage(mHandler.obtainMessage(5));
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(1));
        }
    }

    public String getMNetworkTitle() {
        return mNetworkTitle;
    }

    /**
     * Posts nothing itself; the stored URL only matters when getNetworkTitle runs next.
     */
    @android.webkit.JavascriptInterface
    public void getHeaderSkin(String inHeaderSkinURL) {
        this.mHeaderSkinURL = inHeaderSkinURL;
    }

    public String getHeaderSkinURL() {
        return mHeaderSkinURL;
    }

    /**
     * Must run before getPublisherID, because that method chooses its message from the mAdType set
     * here.
     */
    @android.webkit.JavascriptInterface
    public void getAdServer(String inAdServer) {
        // Stored before any check, so getMAdServer returns the raw value even when it is
        // unrecognised; concatenating "" makes a null value log as "null" instead of failing.
        mAdServer = inAdServer;
        Log.d(TAG, inAdServer+"");
        // Each recognised server name, compared case-insensitively, sets its type and posts
        // message 2; any other value, including null or empty, falls to GARLALIX_AD and posts 15
        // instead.
        if (mAdServer != null && mAdServer.equalsIgnoreCase("admob")) {
            mAdType = ADMOB_AD;
            mHandler.sendMessage(mHandler.obtainMessage(2));
        } else if (mAdServer != null && mAdServer.equalsIgnoreCase("mobclix")) {
            mAdType = MOBCLIX_AD;
            mHandler.sendMessage(mHandler.obtainMessage(2));
        } else if (mAdServer != null && mAdServer.equalsIgnoreCase("doubleclick")) {
            mAdType = DOUBLE_CLICK_AD;
            mHandler.sendMessage(mHandler.obtainMessage(2));
        }else if (mAdServer != null && mAdServer.equalsIgnoreCase("adwhirl")) {
            mAdType = ADWHIRL_AD;
            mHandler.sendMessage(mHandler.obtainMessage(2));
        }else if (mAdServer != null && mAdServer.equalsIgnoreCase("elmelia")) {
            mAdType = IVDOPIA_AD;
            mHandler.sendMessage(mHandler.obtainMessage(2));
        }else if (mAdServer != null && mAdServer.equalsIgnoreCase("torroza")) {
            mAdType = TORROZA_AD;
            mHandler.sendMessage(mHandler.obtainMessage(2));
        }else {
        	mAdType = GARLALIX_AD;
            mHandler.sendMessage(mHandler.obtainMessage(15));
        }
    }

    /**
     * Returns 0 if getAdServer has not yet been called.
     */
    public int getAdType() {
        return mAdType;
    }

    public String getMAdServer() {
        return mAdServer;
    }

    /**
     * For a non-empty ID the message follows mAdType: ADMOB_AD posts 7, MOBCLIX_AD 22,
     * DOUBLE_CLICK_AD 23, ADWHIRL_AD 24, IVDOPIA_AD 25, TORROZA_AD 26. For example, a server value
     * matching DOUBLE_CLICK_AD followed by publisher ID "x" posts 2 and then 23. A null or empty
     * ID is stored and nothing is posted.
     */
    @android.webkit.JavascriptInterface
    public void getPublisherID(String inAdMobPublisherID) {
        this.mAdMobPublisherID = inAdMobPublisherID;
        Log.d(TAG, mAdMobPublisherID+"");
        if (mAdMobPublisherID != null && !mAdMobPublisherID.equals("")) {
            // An mAdType of 0, left when getAdServer has not run, matches no case, so nothing is
            // posted.
            switch (mAdType) {
                case ISitesJavaScriptInterface.ADMOB_AD:
                    mHandler.sendMessage(mHandler.obtainMessage(7));
                    break;
                // GARLALIX_AD posts no message here; its handler message (15) is already sent by
                // getAdServer.
                case ISitesJavaScriptInterface.GARLALIX_AD:                    
                    break;
                case ISitesJavaScriptInterface.MOBCLIX_AD:
                    mHandler.sendMessage(mHandler.obtainMessage(22));
                    break;
                case ISitesJavaScriptInterface.DOUBLE_CLICK_AD:
                    mHandler.sendMessage(mHandler.obtainMessage(23));
                    break;
                case ISitesJavaScriptInterface.ADWHIRL_AD:
                    mHandler.sendMessage(mHandler.obtainMessage(24));
                    break;
                case ISitesJavaScriptInterface.IVDOPIA_AD:
                    mHandler.sendMessage(mHandler.obtainMessage(25));
                    break;
                case ISitesJavaScriptInterface.TORROZA_AD:
                    mHandler.sendMessage(mHandler.obtainMessage(26));
                    break;
            }


        }
    }

    /**
     * Returns whatever getPublisherID stored, whatever the ad type was.
     */
    public String getAdPublisherID() {
        return mAdMobPublisherID;
    }

    /**
     * Not annotated, so only Java code can set this field; JavaScript cannot reach it.
     */
    public void setURL(String inURL) {
        mURL = inURL;
    }

    public String getURL() {
        return mURL;
    }
    
    /**
     * Stores and logs the referring URL; no message.
     */
    @android.webkit.JavascriptInterface
    public void getReferUrl(String inURL) {
        mReferURL = inURL;
        ISitesUtils.log(TAG, mReferURL);
    }
    
    public String getMReferURL() {
        return mReferURL;
    }
    
    /**
     * Stores and logs the share login URL; no message.
     */
    @android.webkit.JavascriptInterface
    public void getShareLoginLink(String inURL) {
        mShareLoginURL = inURL;
        ISitesUtils.log("SHARELOGINLINK", mShareLoginURL);
    }
    
    public String getMShareLoginLink() {
        return mShareLoginURL;
    }
    
    /**
     * The link is stored even when empty, so getMPreviousLink can return "", but message 9 is
     * posted only for a non-empty link.
     */
    @android.webkit.JavascriptInterface
    public void getPreviousLink(String link) {
        mPreviousLink = link;
        ISitesUtils.log("PREVIOUSLINK", mPreviousLink);
        if (link != null && !link.equals("")) {
            mHandler.sendMessage(mHandler.obtainMessage(9));
        }
    }
    
    /**
     * Same pattern as getPreviousLink, posting message 10.
     */
    @android.webkit.JavascriptInterface
    public void getNextLink(String link) {
        mNextLink = link;
        ISitesUtils.log("NEXTLINK", mNextLink);
        if (link != null && !link.equals("")) {
            mHandler.sendMessage(mHandler.obtainMessage(10));
        }
    }
    
    /**
     * Posts message 11 for every value, empty ones included, and stores it in mTwitterLink;
     * twitterThis logs under the same tag but stores mTwitterThis and posts 20 only for non-empty
     * input.
     */
    @android.webkit.JavascriptInterface
    public void twitterThisLink(String link) {
        mTwitterLink = link;
        ISitesUtils.log("TWITTERLINK", link);
        mHandler.sendMessage(mHandler.obtainMessage(11));
    }
    
    /**
     * Stores the link to share on Twitter and notifies the handler.
     */
    @android.webkit.JavascriptInterface
    public void twitterThis(String link) {
        mTwitterThis = link;
        ISitesUtils.log("TWITTERLINK", link);
        if (link != null && !link.equals("")) {
            mHandler.sendMessage(mHandler.obtainMessage(20));
        }
    }
    
    /**
     * Used for push advertisement keyword for doubleclick integration
     * 
     * @param pageTitle
     */
    @android.webkit.JavascriptInterface
    public void getDoubleClickKeyword(String pageTitle) {
        // Stored in mPageTitle and read back through getMDoubleClickKeyword; message 27 is posted
        // only for a non-empty title.
        mPageTitle = pageTitle;
        ISitesUtils.log("getDoubleClickKeyword", pageTitle);
        if (pageTitle != null && !pageTitle.equals("")) {
            mHandler.sendMessage(mHandler.obtainMessage(27));
        }
    }
    
    /**
     * Posts message 12 only for a non-empty link; the value is stored either way.
     */
    @android.webkit.JavascriptInterface
    public void addFavs(String link) {
        mAddFav = link;
        if (link != null && !link.equals("")) {
            mHandler.sendMessage(mHandler.obtainMessage(12));
        }
    }
    
    public String getMPreviousLink() {
        return mPreviousLink;
    }
    
    public String getMNextLink() {
        return mNextLink;
    }
    
    public String getMTwitterLink() {
        return mTwitterLink;
    }
    
    public String getMTwitterThis() {
        return mTwitterThis;
    }
    
    /**
     * Returns mPageTitle, the value stored by getDoubleClickKeyword.
     */
    public String getMDoubleClickKeyword() {
        return mPageTitle;
    }
    
    public String getMAddFav() {
        return mAddFav;
    }
    
    /**
     * Stores the network id only; no message and no log.
     */
    @android.webkit.JavascriptInterface
    public void getNetworkID(String inNetworkID) {
        mNetworkID = inNetworkID;
    }  
    
    public String getMNetworkID() {
        return mNetworkID;
    }
    
    /**
     * Logs before the empty check, so even empty values are logged, while message 14 is posted
     * only for a non-empty link.
     */
    @android.webkit.JavascriptInterface
    public void getAdLink(String inAdlink) {
        mAdLink = inAdlink;
        ISitesUtils.log(TAG, inAdlink);
        if (mAdLink != null && !mAdLink.equals("")) {
            mHandler.sendMessage(mHandler.obtainMessage(14));
        }
    }
    
    public String getMAdLink() {
        return mAdLink;
    }
    
    /**
     * Stores the string the page supplies and posts 13 when it is non-empty; the handler side
     * reads it back through getMRefreshPage.
     */
    @android.webkit.JavascriptInterface
    public void refreshPage(String jsfunc) {
        mRefreshPage = jsfunc;
        if (jsfunc != null && !jsfunc.equals("")) {
            mHandler.sendMessage(mHandler.obtainMessage(13));
        }
    }    
    
    public String getMRefreshPage() {
        return mRefreshPage;
    }
    
    /**
     * Posts message 21 for every value, including null or empty.
     */
    @android.webkit.JavascriptInterface
    public void postToFacebook(String inmPostFBCall) {
    	mPostFBCall = inmPostFBCall;
    	mHandler.sendMessage(mHandler.obtainMessage(21));
    }
    
    public String getMPostFBCall() {
    	return mPostFBCall;
    }
    
    /**
     * This setter and the email subject, email body and source link setters below only store their
     * value; Java code must read it through the matching getter, since no message is posted.
     */
    @android.webkit.JavascriptInterface
    public void tagForMedia(String inmTagForMedia) {
    	mTagForMedia = inmTagForMedia;
    }
    
    public String getMTagForMedia() {
    	return mTagForMedia;
    }
    
    @android.webkit.JavascriptInterface
    public void getEmailSubject(String inmEmailSubject) {
    	mEmailSubject = inmEmailSubject;
    }
    
    public String getMEmailSubject() {
    	return mEmailSubject;
    }
    
    @android.webkit.JavascriptInterface
    public void getEmailBody(String inmEmailBody) {
    	mEmailBody = inmEmailBody;
    }
    
    public String getMEmailBody() {
    	return mEmailBody;
    }
    
    @android.webkit.JavascriptInterface
    public void getSourceLink(String inMSourceLink) {
    	mSourceLink = inMSourceLink;
    }
    
    public String getMSourceLink() {
    	return mSourceLink;
    }
    
    /**
     * Pure lookup with no shared state: pageName is matched case-insensitively against whole
     * strings, and anything unmatched falls back to the news path. For example "SPORTS" gives the
     * sports path, while "Apartments: 2br" matches neither apartments entry and gives the news
     * path. pageName must not be null because equalsIgnoreCase is called on it.
     */
    public static String getCustomDoubleClickKey(String pageName) {
        // This initial value is never returned, because the final else covers every unmatched
        // name.
        String customkeywordForAd = "";        
        // Some pairs of names share one result: the first two names both give the news path, and
        // each announcements or apartments entry has a second spelling with the same path.
        if (pageName.equalsIgnoreCase("Latest News")) {
            customkeywordForAd = "placeholder.mob.newsapp/news";
        } else if (pageName.equalsIgnoreCase("Most Recent")) {
            customkeywordForAd = "placeholder.mob.newsapp/news";
        } else if (pageName.equalsIgnoreCase("headlines")) {
            customkeywordForAd = "placeholder.mob.newsapp/headlines";
        } else if (pageName.equalsIgnoreCase("obituaries")) {
            customkeywordForAd = "placeholder.mob.newsapp/obituaries";
        } else if (pageName.equalsIgnoreCase("sports")) {
            customkeywordForAd = "placeholder.mob.newsapp/sports";
        } else if (pageName.equalsIgnoreCase("entertainment")) {
            customkeywordForAd = "placeholder.mob.newsapp/entertainment";
        }  else if (pageName.equalsIgnoreCase("opinion")) {
            customkeywordForAd = "placeholder.mob.newsapp/opinion";
        }  else if (pageName.equalsIgnoreCase("photos")) {
            customkeywordForAd = "placeholder.mob.newsapp/photos";
        }  else if (pageName.equalsIgnoreCase("farmforum")) {
            customkeywordForAd = "placeholder.mob.newsapp/farmforum";
        }  else if (pageName.equalsIgnoreCase("Classifieds:Announcements-")) {
            customkeywordForAd = "placeholder.mob.newsapp/announcements";
        }  else if (pageName.equalsIgnoreCase("announcements")) {
            customkeywordForAd = "placeholder.mob.newsapp/announcements";
        }  else if (pageName.equalsIgnoreCase("Apartments:")) {
            customkeywordForAd = "placeholder.mob.newsapp/apartments";
        }  else if (pageName.equalsIgnoreCase("apartments")) {
            customkeywordForAd = "placeholder.mob.newsapp/apartments";
        }  else if (pageName.equalsIgnoreCase("employment")) {
            customkeywordForAd = "placeholder.mob.newsapp/employment";
        }  else if (pageName.equalsIgnoreCase("farm_ranch_equipment")) {
            customkeywordForAd = "placeholder.mob.newsapp/farm_ranch_equipment";
        }  else if (pageName.equalsIgnoreCase("farm_ranch_livestock")) {
            customkeywordForAd = "placeholder.mob.newsapp/farm_ranch_livestock";
        }  else if (pageName.equalsIgnoreCase("farm_ranch_misc")) {
            customkeywordForAd = "placeholder.mob.newsapp/farm_ranch_misc";
        }  else if (pageName.equalsIgnoreCase("for_sale")) {
            customkeywordForAd = "placeholder.mob.newsapp/for_sale";  
        }  else if (pageName.equalsIgnoreCase("automotive")) {
            customkeywordForAd = "placeholder.mob.newsapp/automotive";  
        }  else if (pageName.equalsIgnoreCase("garage_sale")) {
            customkeywordForAd = "placeholder.mob.newsapp/garage_sale";  
        }  else if (pageName.equalsIgnoreCase("service_directory")) {
            customkeywordForAd = "placeholder.mob.newsapp/service_directory";  
        }  else if (pageName.equalsIgnoreCase("real_estate")) {
            customkeywordForAd = "placeholder.mob.newsapp/real_estate";                                                                        
        }else {
            customkeywordForAd = "placeholder.mob.newsapp/news";
        }
        return customkeywordForAd;
    }

}
