/*
 * Resolves a ServiceInfo for a payment and hands it to the FetchListener set through onResult, so
 * onResult has to be called before startPayment. startPayment stores the context and ids in fields
 * and stops early on airplane mode. It returns a widget-built ServiceInfo when the widget applies,
 * and otherwise downloads the definition through XmlDownloader. When the download fails, listed
 * PaymentException codes go straight to the listener. Any other failure falls back to
 * ServiceCache, and then to OfflineServiceLoader when the cache throws code 4. The asynchronous
 * callback reads the stored fields and the current listener at the moment it runs.
 */
package mp.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;

import mp.Analytics;
import mp.billing.DeviceInfo;
import mp.billing.PaymentException;
import mp.billing.XmlDownloader;

/**
 * Fetcher of service definitions - encapsulates the interaction between
 * {@link ServiceCache} and {@link XmlDownloader}
 */
public final class PaymentFetcher implements PaymentCallback {
	
	/**
	 * Receives the outcome of startPayment; the same interface is the callback type passed to
	 * XmlDownloader.fetch.
	 */
	public interface FetchListener {
		void onSuccess(ServiceInfo result);
		void onFailure(IOException ex);
	}
	
	/**
	 * Set by onResult; while null, startPayment returns before doing anything and the download
	 * callbacks drop their results.
	 */
	FetchListener listener;
	/**
	 * Kept in fields so the failure callback can build ServiceCache and OfflineServiceLoader for
	 * the same service.
	 */
	Context context;
	String serviceId; 
	String inAppSecret;
	
	@Override
	public void startPayment(final Context context, String serviceId, String inAppSecret, String userId) {
		
		this.context = context;
		this.serviceId = serviceId;
		this.inAppSecret = inAppSecret;
		
		// The fields above are overwritten even when no listener is set.
		if (listener == null) {
			return;
		}
		
		// Airplane mode fails at once with code -72, before any widget, network or cache attempt.
		if (airplaneModeOn(context)) {
    		listener.onFailure(new PaymentException(true, -72, "Airplane mode is enabled."));
    		return;
        }
		
		// Use the payment widget if it's enabled, there is a connection and this isn't
        // the emulator. Otherwise, download the service definition.
        if (PaymentWidget.enabled) {
            // All three device checks must pass; if any fails, an enabled widget still falls
            // through to the download path.
            if (!DeviceInfo.isRestricted(context) && DeviceInfo.isConnected(context) && !DeviceInfo.isEmulator()) {
                ServiceInfo info = PaymentWidget.createServiceInfo(serviceId, inAppSecret);
                listener.onSuccess(info);
                return;
            }
        }
		
		// The return value is ignored here; the offline path below calls it again to get operator
		// info for the loader.
		DeviceInfo.getOperatorInfo(context);
		
		// The anonymous listener reads fetcher.listener when each callback fires, so a listener
		// replaced or cleared after startPayment gets the result, or none.
		final PaymentFetcher fetcher = this;
		
		new XmlDownloader(context).fetch(new FetchListener() {
			
			@Override
			public void onSuccess(ServiceInfo result) {
				if (fetcher.listener != null) {
					fetcher.listener.onSuccess(result);
				}
			}
			
			@Override
			public void onFailure(IOException ex) {
				
				if(fetcher.listener == null)	// avoiding crashes when the listener is removed
					return;
					
				// Listed codes are passed on unchanged and end the attempt; every other
				// PaymentException code skips the switch and falls through to the cache fallback.
				if (ex instanceof PaymentException) {
					PaymentException failure = (PaymentException) ex;
					switch(failure.errorCode) {
					// errors which we want to propagate to the listener
					case -9:
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 8:
					case 31:
					case 32:
					case 51:
					case 71:
					case 72: {
						fetcher.listener.onFailure(ex);
						return;
					}
					// the rest of them are handled below
					}
				} else {
					// generic problem - maybe transient networking. Fall back to the stored bundle.
					HashMap<String, String> values = new HashMap<String, String>();
					// Only the exception's class name is logged.
					values.put("Exception", ex.getClass().toString());
					Analytics.logEvent("Fetching failed (not FortumoException)", values);
				}

				ServiceCache cache = new ServiceCache(fetcher.context, fetcher.serviceId, fetcher.inAppSecret);
				try {
					ServiceInfo info = cache.loadCachedService();
					if (info != null) {
						// For action types 1 and 4, a stored bundle is used only with a
						// connection; without one the listener gets -74 instead.
						if (info.getActionType() == 1 || info.getActionType() == 4) {
							if (!DeviceInfo.isConnected(fetcher.context)) {
								fetcher.listener.onFailure(new PaymentException(true, -74,
										"An internet connection is required to do the payment."));
								return;
							}
						}
						Analytics.logEvent("Fetching failed, using stored bundle");
						fetcher.listener.onSuccess(info);
					}
				} catch (PaymentException cacheLoadFailure) {
					// Only code 4 from the cache leads on to the offline XML; any other cache
					// failure is passed to the listener unchanged.
					if (cacheLoadFailure.errorCode != 4) {
						if (fetcher.listener != null) {
							fetcher.listener.onFailure(cacheLoadFailure);
						}
						return;
					}
					// no stored bundle - try the offline xml
					OfflineServiceLoader offlineLoader = new OfflineServiceLoader(fetcher.context, fetcher.serviceId, fetcher.inAppSecret);
					ServiceInfo offlineServiceInfo;
					try {
						offlineServiceInfo = offlineLoader.loadService(DeviceInfo.getOperatorInfo(fetcher.context));
						if (offlineServiceInfo != null) {
							if (fetcher.listener != null) {
								fetcher.listener.onSuccess(offlineServiceInfo);
							}
						} else {
							// A null result locks the offline loader before reporting -2.
							offlineLoader.lock();  // offline xml is invalid or missing, lock it
							if (fetcher.listener != null) {
								fetcher.listener.onFailure(new PaymentException(true, -2, "Offline xml is not valid or does not exist."));
							}
						}
						return;
					} catch (PaymentException offlineFailure) {
						if (fetcher.listener != null) {
							fetcher.listener.onFailure(new PaymentException(true, -2, "no network"));
						}
						return;
					}
				}
			}
		}, serviceId, inAppSecret, userId);
	}
	
	@Override
	public void onResult(FetchListener listener) {
		// Also accepts null, which makes later callbacks drop their results.
		this.listener = listener;
	}

	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private boolean airplaneModeOn(Context context) {
        // Before API 17 the flag is read from Settings.System, from 17 on from Settings.Global; a
        // missing setting defaults to 0 and counts as off.
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
           return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }
}
