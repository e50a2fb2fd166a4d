/*
 * Asks the video SDK whether an ad of the chosen type is ready, and later launches the SDK's video
 * activity to play it. The constructor picks in-app or pre-app video from the tag and runs
 * CreateInterstitial on the context's handler thread. It then blocks up to the timeout until the
 * listener sets m_Status and notifies. display hands an intent for the video activity to the
 * interstitial layout, but only when the status is 1.
 */
package com.torroza.android.sdks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;

import com.torroza.android.Ad;
import com.torroza.android.AdLayout;
import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaContext;
import com.torroza.android.TorrozaLog;
import com.torroza.android.reports.AdService;
import com.torroza.android.rules.AdTag;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Shows an IElmelia video interstitial through classes loaded by reflection.
 */
public class IElmeliaAd extends Ad {
    
    private static final String SDK_NAME = "IElmelia";

    private static final String INTENT_EXTRA_KEY_AD_TYPE = "vik_adType";
    private static final int AD_TYPE_PRE_APP_VIDEO = 44289;
    private static final int AD_TYPE_IN_APP_VIDEO = 44290;

    private final Activity m_AppActivity;
    private TorrozaActivity m_TorrozaActivity;
    
    private final String m_SiteID;
    /**
     * In-app or pre-app video type, used both in the availability query and as the intent extra.
     */
    private int m_AdType;

	private int m_Status = -2;  // no ad response received
	/**
	 * Set only when an ad is available; its presence marks the ad as ready, since its view is
	 * null.
	 */
	private IElmeliaAdLayout m_Layout;
	
	public IElmeliaAd(TorrozaContext torrozaContext, AdService adService, Activity appCtx, AdTag currentTag, int timeout) {
		super(torrozaContext, adService);
		
		m_SiteID = currentTag.siteId;
		m_AppActivity = appCtx;
		// Only "inapp", in any letter case, selects in-app video; any other value gives pre-app.
		// adSpaceId must not be null, as length() is called on it.
		if (currentTag.adSpaceId.length() > 1 && currentTag.adSpaceId.equalsIgnoreCase("inapp")) {
			m_AdType = AD_TYPE_IN_APP_VIDEO;
		}
		else { 
			m_AdType = AD_TYPE_PRE_APP_VIDEO;
		}

		Handler handler = torrozaContext.getHandler();
    	// Without a handler nothing is posted, so the wait below runs the full timeout and the
    	// status stays -2. On the handler's own thread the check runs here, as a post could not
    	// run before the wait.
    	if (handler != null && handler.getLooper().isCurrentThread()) {
    		new CreateInterstitial().run();
    	} else if (handler != null) {
    		handler.post(new CreateInterstitial());
    	}
    	
        synchronized (this) {
	        try   {
	            if (m_Status == -2) // no answer yet
	            	wait(timeout);
		        // With no ad ready, a host activity already attached through init is closed.
		        if (m_Layout == null && m_TorrozaActivity != null) {
		        	m_TorrozaActivity.finish();
		        }
	        } catch (Exception x) {}
        }
        
        // Reports 1 for an available ad, -1 for none and -2 when no answer came in time.
        addRequest(m_Status, currentTag);
	}

	/**
	 * Attaches the activity that will host the video and locks it to landscape orientation.
	 */
	public void init(TorrozaActivity act) {
		m_TorrozaActivity = act;
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Synchronized so the status read matches the listener's writes. Returns true only if the
	 * status is 1 and the interstitial layout accepts the intent.
	 */
	public synchronized boolean display() {
		boolean result = false;
		if (m_Status == 1) {
			Intent intent = new Intent(m_AppActivity, VDOClasses.VDOActivityClass);
			intent.putExtra(INTENT_EXTRA_KEY_AD_TYPE, m_AdType);
			if (m_TorrozaContext.interstitialLayout().add(m_AppActivity, intent, this)) {
				result = true;
			}
		}
		return result;
	}

	public AdLayout getLayout(Activity app) {
		return m_Layout; 
	}
	
	private class CreateInterstitial implements Runnable {
        public void run() {
    		VDOClasses.initialize(m_SiteID, m_AppActivity);
    		ListenerProxy listener = new ListenerProxy();
    		// The availability check is synchronous, and its answer goes straight to the listener,
    		// which sets the status and wakes the constructor. A failed reflective call counts as
    		// no ad.
    		boolean adAvailable = VDOClasses.isAdAvailable(m_AdType, m_AppActivity);
    		if(adAvailable) {
    			listener.m_Listener.adStart(m_AdType);
    		} else {
    			listener.m_Listener.noAdsAvailable(m_AdType, 0);
    		}
        }
    }
	
	private class IElmeliaAdLayout extends AdLayout {
		public IElmeliaAdLayout() {
			
		}
       
		/**
		 * No view of its own: the video plays in the SDK activity that display launches.
		 */
		public View getView() {
			return null;
		}
    }
	
	/*
	 * Listener for IElmelia ad events
	 */
	private class Listener {
		
		void adStart(int adType) {
			TorrozaLog.i(getPosition(), "IElmeliaAd.adStart: " + adType);
			
			synchronized (IElmeliaAd.this) {
				m_Status = 1;
				m_Layout = new IElmeliaAdLayout();
				IElmeliaAd.this.notify();
			}
		}
		
		void noAdsAvailable(int adType, int timeToWait) {
			TorrozaLog.i(getPosition(), "IElmeliaAd.noAdsAvailable: " + adType);

			synchronized (IElmeliaAd.this) {
				m_Status = -1;
				IElmeliaAd.this.notify();
			}
		}
	}
	
	private class ListenerProxy implements InvocationHandler {
		Listener m_Listener = new Listener();

		public ListenerProxy() {}

		/**
		 * Routes SDK callbacks by name, unboxing Integer arguments; other methods are ignored. A
		 * cast or handler exception is logged, and null is always returned.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) {
			Object result = null;
			try {
				if (method.getName().equals("adStart") == true) {
					m_Listener.adStart(
						((Integer)args[0]).intValue()
					);
				}
				else if (method.getName().equals("noAdsAvailable") == true) {
					m_Listener.noAdsAvailable(
						((Integer)args[0]).intValue(),
						((Integer)args[1]).intValue()
					);
				}
			} catch (Exception e) {
				TorrozaLog.w(getPosition(), "Listener invoke Exception: " + e);
			}
			return result;
		}
	};

	public static boolean SDKLoaded() {
        return VDOClasses.VDOClass != null;
    }

	private static class VDOClasses {
		
		private static Class<?> AdEventListenerClass, VDOActivityClass;
        
		private static Method initializeMethod, isAdAvailableMethod, setListenerMethod;
        
		/**
		 * Resolves the SDK class, its listener and activity classes and three methods. Any failure
		 * logs and yields null, which SDKLoaded reads as the SDK being absent.
		 */
		private static Class<?> loadVODClass() {
            try {
            	VDOClass = Class.forName("com.elmelia.client.android.VDO");
            	AdEventListenerClass = Class.forName("com.elmelia.client.android.VDO$AdEventListener");
            	VDOActivityClass = Class.forName("com.elmelia.client.android.VDOActivity");
            	initializeMethod = VDOClass.getDeclaredMethod("initialize", new Class[] {String.class, Context.class});
            	isAdAvailableMethod = VDOClass.getDeclaredMethod("isAdAvailable", new Class[] {int.class, Context.class});
            	setListenerMethod = VDOClass.getDeclaredMethod("setListener", new Class[] {AdEventListenerClass});
                return VDOClass;
            }
            catch (Exception cnfe) {
            	TorrozaLog.e(SDK_NAME, cnfe.toString());
            }
            return null;
        }
        
    	private static void initialize(String siteId, Activity activity) {
            try {
                // Invoked with the class object as receiver, which Method.invoke ignores for
                // static methods.
                initializeMethod.invoke(VDOClass, new Object[] {siteId, activity});
            }
            catch (Exception ie) {
            	TorrozaLog.e(SDK_NAME, "AdManager.setAllowUseOfLocation:" + ie);
            }
    	}

    	private static boolean isAdAvailable(int adType, Context context) {
    		boolean adAvailable = false;
            try {
            	// adType is boxed to Integer for the reflective call; a failed call or a
            	// non-Boolean result leaves the answer false.
            	Object result = isAdAvailableMethod.invoke(VDOClass, new Object[]{adType, context});
            	adAvailable = ((Boolean) result).booleanValue();
            }
            catch (Exception ie) {
            	TorrozaLog.e(SDK_NAME, "AdManager.setAllowUseOfLocation:" + ie);
            }
            return adAvailable;
    	}
    	
    	private static void setListener(Object adEventListener) {
            try {
            	setListenerMethod.invoke(VDOClass, new Object[]{adEventListener});
            }
            catch (Exception ie) {
            	TorrozaLog.e(SDK_NAME, "setListener:" + ie);
            }
    	}

		/**
		 * Initialized when VDOClasses is first used, so the loader fills the fields declared
		 * above, which have no initializers of their own.
		 */
		private static Class<?> VDOClass = loadVODClass();
    }
}
