package mp.billing;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A payment-server URL with its query. With an in-app secret set, build() adds "sig": the md5 of
 * the label=value pairs (sorted, non-empty) followed by the secret, as HttpAction signs; the
 * secret itself is never sent.
 */
public final class QueryBuilder {
	private final String baseUrl;
	/**
	 * Keys sort ignoring case, so adding "A" after "a" replaces the value and the key keeps its
	 * first spelling.
	 */
	private final TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private String appId;

	public QueryBuilder(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public QueryBuilder setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public QueryBuilder add(String key, String value) {
		params.put(key, value);
		return this;
	}

	/**
	 * Pairs are joined with no separator, in the map's order. Example: {a=1, b=, c=3} with secret
	 * s signs "a=1c=3s".
	 */
	public static String sign(Map<String, String> params, String secret) {
		StringBuilder text = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			if (entry.getValue() != null && entry.getValue().length() > 0) {
				text.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return SmsSender.md5Hex(text.append(secret).toString());
	}

	public Uri build() {
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Empty values are still sent even though sign() skips them; only a null value drops a
			// parameter.
			if (entry.getValue() != null) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		// appId is used as the secret for sign(); sig is appended after the sorted parameters.
		if (appId != null) {
			builder.appendQueryParameter("sig", sign(params, appId));
		}
		return builder.build();
	}
}
