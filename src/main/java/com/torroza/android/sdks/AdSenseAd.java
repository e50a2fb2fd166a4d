/*
 * Shows an AdSense ad by driving the ad SDK through reflection, so this code compiles without the
 * SDK on the classpath. The constructor checks the company and application names, builds an ad
 * spec and posts creation of the ad view to the context view's thread. It then blocks up to the
 * timeout for the SDK's finish-fetch callback. The SDK's listener interface is met by a dynamic
 * proxy that routes onClickAd and onFinishFetchAd to the inner listener, which records clicks and
 * wakes the constructor. The ad object's monitor guards the hand-off of m_AdSpec and m_Layout
 * between the constructor and the view's thread.
 */
package com.torroza.android.sdks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdSenseAd extends Ad {
    
    private static final String SDK_NAME = "AdSense";

	/**
	 * Ad spec built in the constructor; the listener sets it to null once the fetch ends, and the
	 * constructor reads null as done.
	 */
	Object          m_AdSpec;
	Activity        m_AppActivity;
	
	private AdLayout m_Layout;
	/**
	 * Reported status: -2 until the SDK reports a finished fetch, then 1.
	 */
	private int      m_Status = -2;
	
	public AdSenseAd(TorrozaContext torrozaContext, AdService adService, Activity app, AdTag currentTag, int timeout) {
		super(torrozaContext, adService);

		m_AppActivity = app;
        String cpnName = TorrozaAdManager.getCompanyName();
        // Names shorter than two characters are rejected before any spec is built or any request
        // is reported.
        if (cpnName == null || cpnName.length() < 2)
            throw new IllegalStateException("Please set the company name.");
        String appName = TorrozaAdManager.getApplicationName();
        if (appName == null || appName.length() < 2)
            throw new IllegalStateException("Please set the application name.");
        
        Object adSpecObj = AdSenseClasses.createAdSenseSpec(currentTag.siteId);
        AdSenseClasses.setCompanyName(adSpecObj, cpnName);
        AdSenseClasses.setAppName(adSpecObj, appName);
        
        String adKeys = TorrozaAdManager.getKeywords();
        // A keyword string of one character or less is not passed to the spec; the channel below
        // follows the same rule.
        if (adKeys != null && adKeys.length() > 1)
            AdSenseClasses.setKeywords(adSpecObj, adKeys);
        String channelIds = currentTag.adSpaceId;
        if (channelIds != null && channelIds.length() > 1)
            AdSenseClasses.setChannel(adSpecObj, channelIds);
        AdSenseClasses.setAdTestEnabled(adSpecObj, TorrozaAdManager.isTestMode());
        
        m_AdSpec = adSpecObj;
        
        // The ad view is built on the view's thread through its message queue. Meanwhile this
        // thread waits below on this object's monitor, and wait releases that monitor so CreateAD
        // and the listener can enter it.
        torrozaContext.getView().post(new CreateAD());
    	
    	synchronized (this) {
	        try   {
	            // Waits at most timeout milliseconds, unless the fetch has already finished. Zero
	            // waits until notified.
	            if (m_AdSpec != null)
	            	wait(timeout);
	            // Still non-null means the fetch did not finish in time, so any layout already
	            // built is dropped and getLayout returns null. If spec creation returned null,
	            // neither the wait nor this clearing happens.
	            if (m_AdSpec != null)
	            	m_Layout = null;
	        } catch (Exception x) {}
    	}
        
        // The report carries 1 after a finished fetch and -2 otherwise.
        addRequest(m_Status, currentTag);
	}
	
	private static class AdSenseClasses {
        
        private static Class<?> DoubleClickSpecClass, AdSenseSpecClass;
        private static Class<?> AdViewListenerClass, GoogleAdViewClass;
        private static Constructor<?> GoogleAdViewConstructor, DoubleClickSpecConstructor, AdSenseSpecConstructor;
        private static Method setAdViewListenerMethod, showAdsMethod, setAdTestEnabledMethod;
        private static Method setAppNameMethod, setChannelMethod, setCompanyNameMethod, setKeywordsMethod;
        
        /**
         * Looks up each SDK class, constructor and method once. Any failure logs and returns null,
         * so AdSpecClass ends up null and SDKLoaded reports false even if some earlier lookups
         * succeeded.
         */
        private static Class<?> loadAdSenseClasses() {
            try   {
            	AdSpecClass = Class.forName("com.google.ads.AdSpec"); 
            	DoubleClickSpecClass = Class.forName("com.google.ads.DoubleClickSpec"); 
                DoubleClickSpecConstructor = DoubleClickSpecClass.getConstructor(String.class);
                AdSenseSpecClass = Class.forName("com.google.ads.AdSenseSpec");
                AdSenseSpecConstructor =  AdSenseSpecClass.getConstructor(String.class);
                setAdTestEnabledMethod = AdSenseSpecClass.getDeclaredMethod("setAdTestEnabled", boolean.class);
                setAppNameMethod = AdSenseSpecClass.getDeclaredMethod("setAppName", String.class);
                setChannelMethod = AdSenseSpecClass.getDeclaredMethod("setChannel", String.class);
                setCompanyNameMethod = AdSenseSpecClass.getDeclaredMethod("setCompanyName", String.class);
                setKeywordsMethod = AdSenseSpecClass.getDeclaredMethod("setKeywords", String.class);

                AdViewListenerClass = Class.forName("com.google.ads.AdViewListener"); 
                GoogleAdViewClass = Class.forName("com.google.ads.GoogleAdView");
                GoogleAdViewConstructor =  GoogleAdViewClass.getConstructor(Context.class);
                setAdViewListenerMethod = GoogleAdViewClass.getDeclaredMethod("setAdViewListener", AdViewListenerClass);
                showAdsMethod = GoogleAdViewClass.getDeclaredMethod("showAds", AdSpecClass);
                return AdSpecClass;
            } catch (Exception cnfe)   {
            	TorrozaLog.e(SDK_NAME, cnfe.toString());
            }
            return null;
        }
    	
        private static Object createAdSenseSpec(String id) {
            try   {
                return AdSenseSpecConstructor.newInstance(id);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "AdSenseSpec:" + ie);
            }
            return null;
        }
        
        private static Object createDoubleClickSpec(String fname) {
            try   {
                return DoubleClickSpecConstructor.newInstance(fname);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "DoubleClickSpec:" + ie);
            }
            return null;
        }
        
        private static Object createGoogleAdView(Activity act) {
            try   {
                return GoogleAdViewConstructor.newInstance(act);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "GoogleAdView:" + ie);
            }
            return null;
        }
        
        private static void setAdTestEnabled(Object spec, boolean b) {
            try   {
                setAdTestEnabledMethod.invoke(spec, b);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "setAdTestEnabled:" + ie);
            }
        }
        
        private static void setAdViewListener(Object adView, Object listener) {
            try   {
                setAdViewListenerMethod.invoke(adView, listener);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "setAdViewListener:" + ie);
            }
        }
        
        private static void setAppName(Object spec, String name) {
            try   {
                setAppNameMethod.invoke(spec, name);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "setAppName:" + ie);
            }
        }

        private static void setChannel(Object spec, String s) {
            try   {
                setChannelMethod.invoke(spec, s);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "setChannel:" + ie);
            }
        }

        private static void setCompanyName(Object spec, String name) {
            try   {
                setCompanyNameMethod.invoke(spec, name);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "setCompanyName:" + ie);
            }
        }

        private static void setKeywords(Object spec, String s) {
            try   {
                setKeywordsMethod.invoke(spec, s);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "setKeywords:" + ie);
            }
        }

        private static void showAds(Object adView, Object spec) {
            try   {
                showAdsMethod.invoke(adView, spec);
            } catch (Exception ie)   {
            	TorrozaLog.e(SDK_NAME, "showAds:" + ie);
            }
        }

		/**
		 * Initialized when AdSenseClasses is first used. The fields above have no initializers of
		 * their own, so the values the loader writes to them stay in place.
		 */
		private static Class<?> AdSpecClass = loadAdSenseClasses();
    }

	/**
	 * True only when every reflective lookup succeeded.
	 */
	public static boolean SDKLoaded() {
        return AdSenseClasses.AdSpecClass != null;
    }

	public AdLayout getLayout(Activity app) {
		return m_Layout; 
	}
	
	private class AdSenseAdLayout extends AdLayout {
		private final ViewSwitcher m_AdView;
		
        public AdSenseAdLayout() {
        	Object listener = Proxy.newProxyInstance(
                                      AdSenseClasses.AdViewListenerClass.getClassLoader(),
                                      new Class[] { AdSenseClasses.AdViewListenerClass },
                                      new ListenerProxy());
            
            Object adView = AdSenseClasses.createGoogleAdView(m_AppActivity);
            // The SDK's view is handled as a ViewSwitcher, so the cast requires GoogleAdView to be
            // one.
            m_AdView = (ViewSwitcher)adView;
            AdSenseClasses.setAdViewListener(adView, listener);
            
			// Full width, content height, pinned to the parent's top-left corner.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.setMargins(0, 0, 0, 0);

			m_AdView.setLayoutParams(params);
			
            // Starts the fetch; its outcome arrives through the proxy listener set above.
            AdSenseClasses.showAds(adView, m_AdSpec);
        }
       
		public View getView() {
			return m_AdView;
		}
    }
	
	private class CreateAD implements Runnable {
        public void run() {
			synchronized (AdSenseAd.this) {
				// Built under the ad's monitor, so the constructor's timeout check and its
				// clearing of the layout cannot interleave with this assignment.
				m_Layout = new AdSenseAdLayout();
			}
		}
	}
	
	/*
	 * Listener for AdSense ad events
	 */
	private class Listener {
		
		void onClickAd() {
			synchronized (AdSenseAd.this) {
				addEvent();
			}
		}
		
		void onFinishFetchAd() {
			// Written before taking the monitor; the constructor reads it after its wait returns.
			m_Status = 1;
			synchronized (AdSenseAd.this) {
				m_AdSpec = null;  // marks the fetch as finished for the waiting constructor
				// Wakes the constructor early instead of letting it wait out the timeout.
				AdSenseAd.this.notify();
	    		TorrozaLog.d(getPosition(), "onFinishFetchAd");
			}
		}
	}
	
	private class ListenerProxy implements InvocationHandler {
		Listener m_Listener = new Listener();
		
		public ListenerProxy () {
		}
		
		/**
		 * Dispatches SDK callbacks by method name only; any other callback is just logged. Every
		 * call returns null, and exceptions from the handlers are logged rather than passed back
		 * to the SDK.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result = null;
			try {
				if (method.getName().equals("onClickAd") == true) {
					m_Listener.onClickAd();
				} else if (method.getName().equals("onFinishFetchAd") == true) {
					m_Listener.onFinishFetchAd();
				} else {
		    		TorrozaLog.d(getPosition(), method.getName());
				}
			} catch (Exception e) {
				TorrozaLog.w(getPosition(), "Listener invoke Exception: " + e);
			}
			return result;
		}	
	};
}
