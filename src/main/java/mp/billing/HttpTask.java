/*
 * Sends one HTTP request over a blocking HttpURLConnection and returns the status, body and last
 * error in an HttpResponse. It retries up to request.attempts times on IOException. Parameters are
 * form-encoded on each attempt and go into the URL query for any method but POST, or into the body
 * for POST. The connection in flight sits in a volatile field so that cancel, called from another
 * thread, can disconnect it.
 */
package mp.billing;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * One HTTP request of the SDK, run on the caller's (worker) thread. GET sends the params in the
 * query, POST as a form body.
 */
public class HttpTask {
	/**
	 * Static, so one value is sent by every task; while it is null, no User-Agent header is set
	 * here.
	 */
	public static String userAgent;
	protected Context context;
	private volatile HttpURLConnection connection;

	public HttpTask(Context context) {
		this.context = context;
	}

	/** The address to use for url; the code's own host names are used as they are. */
	public static String resolve(String url) {
		return url;
	}

	public static Uri.Builder uriBuilder(String base) {
		return Uri.parse(resolve(base)).buildUpon();
	}

	/**
	 * Disconnects only the attempt in progress; execute never checks for a cancel, so any
	 * remaining attempts still run.
	 */
	public void cancel() {
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	/**
	 * Keys and values pass through String.valueOf and URLEncoder in UTF-8, in the map's iteration
	 * order, and null values become empty. For example {b: "x y"} gives "b=x+y", and null or empty
	 * params give "".
	 */
	static String encode(Map params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return query.toString();
	}

	/** Runs the request; a network failure is given back in response.error. */
	public HttpResponse execute(HttpRequest request) {
		HttpResponse response = new HttpResponse();
		// Zero or negative attempts still make one try.
		int attempts = Math.max(1, request.attempts);
		for (int attempt = 0; attempt < attempts; attempt++) {
			try {
				String query = encode(request.params);
				boolean post = "POST".equalsIgnoreCase(request.method);
				String url = request.url;
				if (!post && query.length() > 0) {
					// Joins with "?", or with "&" when the URL already has a query.
					url += (url.indexOf('?') < 0 ? "?" : "&") + query;
				}
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				connection = c;
				// The same timeout, in milliseconds, covers connecting and each read; for
				// HttpURLConnection, 0 means no limit.
				c.setConnectTimeout(request.timeout);
				c.setReadTimeout(request.timeout);
				c.setInstanceFollowRedirects(request.followRedirects != 0);
				if (userAgent != null) {
					c.setRequestProperty("User-Agent", userAgent);
				}
				if (post) {
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = c.getOutputStream();
					out.write(query.getBytes("UTF-8"));
					out.close();
				}
				response.statusCode = c.getResponseCode();
				// Codes of 400 and up read the error stream, which may be null and then leaves
				// body null.
				InputStream in = response.statusCode < 400 ? c.getInputStream() : c.getErrorStream();
				response.body = in == null ? null : readAll(in);
				response.error = null;
				c.disconnect();
				return response;
			} catch (IOException e) {
				// The error is kept and the loop tries again. After the last failure the response
				// carries this error, plus a statusCode if that attempt got one.
				response.error = e;
			} finally {
				// Cleared after every attempt, success or failure, so a later cancel finds nothing
				// to disconnect.
				connection = null;
			}
		}
		return response;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads 4096-byte chunks until read gives no more bytes, then closes the stream.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static class HttpRequest {
		public final String url;
		public final Map params;
		public final int attempts;
		public final int timeout;
		public final int followRedirects;
		public final String method;

		public HttpRequest(String url, Map params, int attempts, int timeout, int followRedirects, String method) {
			this.url = url;
			this.params = params;
			this.attempts = attempts;
			this.timeout = timeout;
			this.followRedirects = followRedirects;
			this.method = method;
		}
	}

	public static class HttpResponse {
		public int statusCode;
		public IOException error;
		public byte[] body;
	}
}
