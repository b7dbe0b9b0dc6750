package mp.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import mp.billing.DeviceInfo;
import mp.billing.PaymentException;
import mp.billing.PrefsUtil;
import mp.billing.ServiceInfoParser;
import mp.billing.SmsSender;
import mp.billing.StringPair;

/**
 * The last service definition fetched for a service on the current network, kept in the SDK's
 * preferences, to pay with when the server can't be reached. "<key>_locked" disables it (set when
 * an error SMS shows the definition is out of date).
 */
public final class ServiceCache {
	private static final String PREFS = "com.fortumo.android.PREFS";
	public Context context;
	public String serviceId;
	public String inAppSecret;
	/** the network (mcc+mnc) the definition was fetched on */
	public String suffix;

	public ServiceCache(Context context, String serviceId, String inAppSecret) {
		this.context = context;
		this.serviceId = serviceId;
		this.inAppSecret = inAppSecret;
		StringPair operator = DeviceInfo.getOperator(context);
		// The suffix is fixed at construction, so the cache key keeps this network even if the
		// network changes later.
		this.suffix = operator.first + operator.second;
	}

	public static String getKey(String serviceId, String inAppSecret, String suffix) {
		// The secret enters the key only through md5. For example, suffix "12345" gives
		// "service_<md5 hex>_12345".
		return "service_" + SmsSender.md5Hex(serviceId + inAppSecret) + "_" + suffix;
	}

	private static String versionKey(String serviceId, StringPair operator) {
		// Keyed by the plain service id and by the network read at call time, without the secret.
		return "service_version_" + serviceId + "_" + operator.first + operator.second;
	}

	/** When the cached definition for this service and network was stored; null without one. */
	public static String getCachedVersion(Context context, String serviceId, StringPair operator) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(versionKey(serviceId, operator), null);
	}

	public void store(String xml) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = getKey(serviceId, inAppSecret, suffix);
		// A locked definition is never overwritten, and its version time stays as it was.
		if (prefs.getBoolean(key + "_locked", false)) {
			return;
		}
		StringPair operator = DeviceInfo.getOperator(context);
		// The version is the store time in milliseconds, written as a decimal string.
		PrefsUtil.commit(prefs.edit().putString(key, xml)
				.putString(versionKey(serviceId, operator), String.valueOf(System.currentTimeMillis())));
	}

	/** The cached definition; PaymentException code 4 when there is none (or it is locked). */
	public ServiceInfo loadCachedService() throws PaymentException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = getKey(serviceId, inAppSecret, suffix);
		String xml = prefs.getString(key, null);
		// A locked entry counts as missing even when its XML is still stored.
		if (TextUtils.isEmpty(xml) || prefs.getBoolean(key + "_locked", false)) {
			throw new PaymentException(true, 4, "No stored service definition");
		}
		try {
			return new ServiceInfoParser(context, serviceId, inAppSecret).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new PaymentException(true, 4, "No stored service definition");
		}
	}
}
