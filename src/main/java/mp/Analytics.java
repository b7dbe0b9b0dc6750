package mp;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mp.billing.DeviceInfo;
import mp.billing.SmsSender;
import mp.payment.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The statistics session of a payment: properties (track/record/addParam with a plain value) and
 * events (logEvent/trackEvent/log with a map). flush/send hand the session to the statistics upload
 * (SmsSender.sendStatistics) and start a new one.
 */
public final class Analytics {
	/**
	 * Both objects are replaced, never cleared, at init and flush. Every read and write of them
	 * holds the class lock.
	 */
	private static JSONObject properties = new JSONObject();
	private static JSONArray events = new JSONArray();

	public static synchronized void init(Context context) {
		properties = new JSONObject();
		events = new JSONArray();
		// A second init discards whatever the previous session had not flushed.
		put("user id", DeviceInfo.getUserId(context));
		put("session start", String.valueOf(System.currentTimeMillis()));
	}

	public static void initialize(Context context) {
		init(context);
	}

	private static synchronized void put(String key, Object value) {
		try {
			// A null value is stored as JSONObject.NULL so the key stays present, because putting
			// a plain null removes the key.
			properties.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			// only a null key fails
		}
	}

	private static synchronized void event(String name, Map params) {
		JSONObject event = new JSONObject();
		try {
			event.put("name", name);
			event.put("time", System.currentTimeMillis());
			if (params != null) {
				JSONObject values = new JSONObject();
				for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					// Keys and values are turned into strings, so a null value becomes the text
					// "null".
					values.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
				event.put("params", values);
			}
		} catch (JSONException e) {
			// An event that fails to build is dropped whole, never added in part.
			return;
		}
		events.put(event);
	}

	/** A map value makes an event with those params; any other value is a session property. */
	public static void track(String name, Object value) {
		if (value instanceof Map) {
			event(name, (Map) value);
		} else {
			put(name, value);
		}
	}

	public static void track(String name) {
		event(name, null);
	}

	public static void addParam(String key, String value) {
		put(key, value);
	}

	public static void record(String key, boolean value) {
		put(key, Boolean.valueOf(value));
	}

	public static void record(String key, String value) {
		put(key, value);
	}

	public static void log(String name) {
		event(name, null);
	}

	public static void log(String key, String value) {
		put(key, value);
	}

	public static void log(String name, Map params) {
		event(name, params);
	}

	public static void logEvent(String name) {
		event(name, null);
	}

	public static void logEvent(String name, Map params) {
		event(name, params);
	}

	public static void trackEvent(String name, Map params) {
		event(name, params);
	}

	public static void trackView(String name) {
		// View events are named "view " followed by the name, e.g. "view Checkout".
		event("view " + name, null);
	}

	/** Sends the session to the statistics server (or keeps it for later) and starts a new one. */
	public static void flush(Context context) {
		JSONObject session;
		synchronized (Analytics.class) {
			// The session taken out under the lock now belongs to this call alone, so it can be
			// sent outside the lock while new events go into fresh objects.
			session = properties;
			try {
				// Events are added under the "events" key of the properties, overwriting any
				// property that already has that name.
				session.put("events", events);
			} catch (JSONException e) {
				// not reached: the key is not null
			}
			properties = new JSONObject();
			events = new JSONArray();
		}
		SmsSender.sendStatistics(context, session);
	}

	public static void send(Context context) {
		flush(context);
	}

	/** The properties of a payment that every payment event carries. */
	public static HashMap<String, String> buildParams(Message message, Context context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("service id", message.serviceId);
		params.put("payment code", message.requestId);
		params.put("user id", message.userId);
		params.put("price amount", message.priceAmount);
		params.put("price currency", message.priceCurrency);
		params.put("product name", message.product);
		params.put("billing status", String.valueOf(message.billingStatus));
		return params;
	}

	/** The distribution channel of the app; none is set in this build. */
	public static String getChannelId(Context context) {
		return null;
	}

	/** The channel suffix ("C" + id) of the SMS text; null without a channel. */
	public static String getLocale(Context context) {
		return getChannelId(context);
	}
}
