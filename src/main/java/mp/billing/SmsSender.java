/*
 * Static helpers for the billing flow: reading typed XML attributes, hashing and sanitizing
 * strings, building payment actions from a Bundle or an action XML element, uploading statistics
 * and sending SMS. parseAction reads one action element's attributes, then walks its children,
 * handing params to parseParams and nested actions to parseActionList, which recurses back into
 * parseAction. Statistics go through buildStatsPayload, which merges the stored session file with
 * the new record. sendStatistics then uploads that payload as gzip JSON, or writes it back to the
 * session file for a later attempt. sendSms chooses between a reflective multipart send and the
 * plain SmsManager call.
 */
package mp.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mp.Analytics;
import mp.StatusUpdateService;
import mp.payment.HttpAction;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers of the SDK: XML attributes, hashes, actions, statistics upload and SMS sending.
 */
public final class SmsSender
{

	/**
	 * Folds the bytes from last to first into an int: start at length+1, then hash = hash*257 XOR
	 * byte. Example {1,2}: start 3, then 3*257=771 XOR 2 = 769, then 769*257=197633 XOR 1 =
	 * 197632. Null gives 0, an empty array gives 1, and overflow just wraps.
	 */
	public static int hashBytes(byte[] key) 
	{
		if (key == null) 
		{
			return 0;
		}

		int hash = key.length + 1;
		for (int i = key.length - 1; i >= 0; --i) 
		{
			hash = (hash * 257) ^ key[i];
		}
		return hash;
	}

	/**
	 * A missing or empty attribute returns defaultValue. Otherwise Boolean.parseBoolean decides,
	 * so only "true" in any letter case gives true, and other text such as "yes" gives false.
	 */
	public static boolean getBooleanAttribute(XmlPullParser xpp, String attributeName, boolean defaultValue) 
	{
		boolean val = defaultValue;
		String str = xpp.getAttributeValue(null, attributeName);
		if (!TextUtils.isEmpty(str))
		{
			val = Boolean.parseBoolean(str);
		}
		return val;
	}

	/**
	 * Missing, empty or non-numeric text keeps defaultValue. A number outside int range also
	 * throws NumberFormatException, so it keeps the default too.
	 */
	public static int getIntAttribute(XmlPullParser xpp, String attributeName, int defaultValue) 
	{
		int val = defaultValue;
		String str = xpp.getAttributeValue(null, attributeName);
		if (!TextUtils.isEmpty(str))
		{
			try 
			{
				val = Integer.parseInt(str);
			}
			catch (NumberFormatException e)
			{
				// keep the default value
			}
		}
		return val;
	}

	/**
	 * Same parsing as getIntAttribute, but with a fixed fallback of 60 instead of a
	 * caller-supplied default.
	 */
	public static long getLongAttribute(XmlPullParser xpp, String attributeName) 
	{
		long val = 60;
		String str = xpp.getAttributeValue(null, attributeName);
		if (!TextUtils.isEmpty(str))
		{
			try 
			{
				val = Long.parseLong(str);
			}
			catch (NumberFormatException e)
			{
				// keep the default value
			}
		}
		return val;
	}

	/**
	 * One fixed file in the app cache directory holds the gzip-compressed statistics not yet
	 * uploaded; buildStatsPayload, sendStatistics and readStatsFile all reach it through here.
	 */
	public static File getSessionFile(Context context)
	{
		File cacheDir = context.getCacheDir();
		return new File(cacheDir, "session-data.file");
	}

	/**
	 * BigInteger.toString(16) drops leading zeros, so a digest starting with byte 0x0f yields only
	 * 31 hex digits. The loop pads with "0" up to the 32 digits of a 128-bit MD5.
	 */
	public static String md5Hex(String text) 
	{
		String hex = md5(text).toString(16);
		while (hex.length() < 32)
		{
			hex = "0" + hex;
		}
		return hex;
	}

	// MD5 (Message Digest 5) function
	public static BigInteger md5(String s)
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on that charset.
			digest.update(s.getBytes());
			byte[] hash = digest.digest();
			return new BigInteger(1, hash);
			// Note: 1 means that the number is positive; -1 would mean it is negative

		}
		catch (NoSuchAlgorithmException e)
		{
			// MD5 not available
		}

		return null;
	}

	/**
	 * Builds an action from a Bundle instead of XML. The type string stored under the bundle TYPE
	 * key is compared ignoring case, using the same type names parseAction accepts. A missing or
	 * unrecognised type throws IllegalArgumentException.
	 */
	public static PaymentHandler createAction(Context context, ServiceInfo serviceInfo, Bundle extras)
	{
		String type = extras.getString("com.fortumo.android.bundle.TYPE");

		if ("http_request".equalsIgnoreCase(type)) // http...
		{
			return new HttpAction(context, extras);
		}

		if ("payment".equalsIgnoreCase(type))
		{
			return new PaymentAction(extras);
		}

		if ("trigger".equalsIgnoreCase(type))
		{
			return new TriggerAction(context, serviceInfo, extras);
		}

		if ("mo".equalsIgnoreCase(type))
		{
			return new SmsAction(extras);
		}		

		if ("ui_prompt".equalsIgnoreCase(type))
		{
			return new PromptAction(extras);
		}

		if ("ui_dialog".equalsIgnoreCase(type))
		{
			return new DcbDialogAction(extras);
		}

		if ("ui_predefined".equalsIgnoreCase(type))
		{
			return new PredefinedAction(context, serviceInfo, extras);
		}

		throw new IllegalArgumentException("xpp contains an unknown action");
	}

	/**
	 * The same reference, including two nulls, counts as equal, while exactly one null does not.
	 * Otherwise the lengths and every byte must match.
	 */
	public static boolean bytesEqual(byte[] a, byte[] b) 
	{
		if (a == b) return true;
		if (a == null || b == null) 
		{
			return false;
		}

		if (a.length != b.length) return false;
		for (int i = 0; i != a.length; ++i)
		{
			if (a[i] != b[i]) return false;
		}
		return true;
	}

	/**
	 * Whitespace-only text such as " \t" counts as blank, because trim removes every character up
	 * to the space code.
	 */
	public static boolean isBlank(String str)
	{
		if (str == null) 
		{
			return true;
		}
		if (str.length() == 0)
		{
			return true;
		}
		return str.trim().length() == 0;
	}

	/**
	 * Removes every character other than ASCII letters, digits, underscore and hyphen, then keeps
	 * at most the first 32. For example "ab c!-d_" becomes "abc-d_". Null is returned unchanged.
	 */
	public static String sanitizeKey(String key) 
	{
		if (key == null) 
		{
			return key;
		}

		key = key.replaceAll("[^A-Z_a-z0-9\\-]", "");
		return key.substring(0, Math.min(key.length(), 32));
	}

	/* action.xml = parsing */

	public static PaymentHandler parseAction(Context context, ServiceInfo serviceInfo, XmlPullParser xpp, int defaultResponseMethod) 
	{
		// The parser must sit on an action start tag. Its attributes choose and configure the
		// action, then the loop below reads children until this element's end tag. rules and
		// actions are filled from params and actions children; actions may already point at a list
		// owned by the new action.
		PaymentHandler action = null;

		List<PaymentHandler.SmsRule> rules = null;
		List<PaymentHandler> actions = null;

		String type = xpp.getAttributeValue(null, "type");
		if ("http_request".equalsIgnoreCase(type)) // http...
		{
			String application = xpp.getAttributeValue(null, "name");
			String endpoint = xpp.getAttributeValue(null, "url");
			String httpMethod = xpp.getAttributeValue(null, "method");
			String responseMethod = xpp.getAttributeValue(null, "response");

			// DCB_XML maps to 1, CCB_XML to 3 and UNKNOWN to 0. An absent or other value keeps
			// defaultResponseMethod, which parseActionList passes as 3.
			int response = defaultResponseMethod;
			if ("DCB_XML".equalsIgnoreCase(responseMethod)) // DCB_XML
			{
				response = 1;
			}
			else if ("CCB_XML".equalsIgnoreCase(responseMethod)) // CCB_XML
			{
				response = 3;
			}
			else if ("UNKNOWN".equalsIgnoreCase(responseMethod))
			{
				response = 0;
			}
			action = new HttpAction(context, endpoint, httpMethod, application, response);
		}
		else if ("payment".equalsIgnoreCase(type))
		{
			String name = xpp.getAttributeValue(null, "name");
			String status = xpp.getAttributeValue(null, "status");
			action = new PaymentAction(name, status);
		}
		else if ("mo".equalsIgnoreCase(type))
		{
			String name = xpp.getAttributeValue(null, "name");
			String shortCode = xpp.getAttributeValue(null, "shortcode");
			String content = xpp.getAttributeValue(null, "content");

			action = new SmsAction(name, shortCode, content);
		}

		else if ("ui_prompt".equalsIgnoreCase(type))
		{
			String name = xpp.getAttributeValue(null, "name");
			String param = xpp.getAttributeValue(null, "param");
			String pattern = xpp.getAttributeValue(null, "pattern");
			String label = xpp.getAttributeValue(null, "label");
			String errorLabel = xpp.getAttributeValue(null, "error_label");
			String displayErrors = xpp.getAttributeValue(null, "display_error");
			String rememberAnswer = xpp.getAttributeValue(null, "remember");

			// remember is true when the attribute is absent or empty.
			boolean remember = true;

			if (!TextUtils.isEmpty(rememberAnswer)) 
			{
				remember = Boolean.parseBoolean(rememberAnswer);
			}

			String inType = xpp.getAttributeValue(null, "input_type");
			// input_type holds a raw Android InputType integer; an absent or non-numeric value
			// falls back to TYPE_CLASS_TEXT.
			int inputType = InputType.TYPE_CLASS_TEXT;
			if (!TextUtils.isEmpty(inType)) 
			{
				try
				{
					inputType = Integer.parseInt(inType);
				}
				catch (NumberFormatException e) 
				{
					// invalid input type, defaulting to text
				}
			}

			action = new PromptAction(name, param, pattern, label, errorLabel, displayErrors, remember, inputType);
		}
		else if ("ui_dialog".equalsIgnoreCase(type))
		{
			try
			{
				// The dialog action is built from the parser itself and returned at once, skipping
				// the child loop and the rule attachment below. If construction throws, action
				// stays null, the child loop still runs, and null is returned.
				return new DcbDialogAction(xpp);
			}
			catch (Exception e) 
			{
				Log2.exception(e);
			}
		}
		else if ("trigger".equalsIgnoreCase(type))
		{
			TriggerAction trigger = new TriggerAction(xpp.getAttributeValue(null, "trigger_type"), xpp.getAttributeValue(null, "pattern"));

			// the nested actions are the trigger's reactions
			actions = trigger.reactions;

			action = trigger;
		}
		else if ("ui_predefined".equalsIgnoreCase(type))
		{
			String title = xpp.getAttributeValue(null, "name");

			// The same list object goes to PredefinedAction, so actions parsed later from an
			// actions child land directly in it.
			actions = new ArrayList<PaymentHandler>();

			action = new PredefinedAction(title, actions);
		}
		else 
		{
			// The throw happens before any child is read, leaving the parser on the action's start
			// tag.
			throw new IllegalArgumentException("xpp contains an unknown action " + type);
		}

		try
		{
			// go into this element
			int eventType = xpp.next();

			// parseParams and parseActionList each return positioned on their own element's end
			// tag, and the next() below steps past it. So the END_TAG that ends this loop is the
			// action's own.
			while (eventType != XmlPullParser.END_DOCUMENT
					&& eventType != XmlPullParser.END_TAG) 
			{
				if (xpp.getEventType() == XmlPullParser.START_TAG) 
				{
					if (xpp.getName().equalsIgnoreCase("params")) 
					{
						// <params>
						if (rules == null) 
						{
							rules = new ArrayList<PaymentHandler.SmsRule>();
						}

						// parseParams only appends, so several params elements accumulate into one
						// list.
						parseParams(xpp, rules);
					} 
					else if (xpp.getName().equalsIgnoreCase("actions")) 
					{
						// nested actions xml
						if (actions == null) 
						{
							actions = new ArrayList<PaymentHandler>();
						}

						// Several actions elements likewise add to the same list, which for a
						// trigger or predefined action is the one that action holds.
						parseActionList(context, serviceInfo, xpp, actions);
					}
				}

				eventType = xpp.next();
			}
		}
		catch (Exception e)
		{
			// parsing errors leave the action as far as it was read
		}

		// Rules are applied in document order after reading, including rules gathered before a
		// parsing error. The action is returned even if its children were only partly read.
		if (action != null && rules != null) 
		{
			for (PaymentHandler.SmsRule rule : rules)
			{
				action.setRule(rule);
			}
		}

		return action;
	}

	/**
	 * Turns each param child into an SmsRule until the closing params tag. An absent required
	 * attribute means false. An empty regex, or one that fails to compile, leaves the pattern
	 * null.
	 */
	private static void parseParams(XmlPullParser xpp, List<PaymentHandler.SmsRule> rules) throws IOException, XmlPullParserException 
	{
		int eventType = xpp.next();

		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) 
		{
			if (xpp.getEventType() == XmlPullParser.START_TAG 
					&& xpp.getName().equalsIgnoreCase("param")) 
			{
				String name = xpp.getAttributeValue(null, "name");
				String value = xpp.getAttributeValue(null, "value");
				String required = xpp.getAttributeValue(null, "required");
				String regex = xpp.getAttributeValue(null, "regex");

				Pattern pattern = null;

				if (!TextUtils.isEmpty(regex)) 
				{
					try
					{
						pattern = Pattern.compile(regex);
					}
					catch (PatternSyntaxException e)
					{
						// an invalid regex is ignored
					}
				}

				rules.add(
						new PaymentHandler.SmsRule(name, value,
								(required != null) ? Boolean
										.parseBoolean(required) : false,
										pattern));

				// waste the rest
				eventType = xpp.next();
				// Stops at the first END_TAG, normally param's own, so the outer next() lands on
				// the following sibling.
				while (eventType != XmlPullParser.END_DOCUMENT
						&& eventType != XmlPullParser.END_TAG) 
				{
					eventType = xpp.next();
				}
			}

			eventType = xpp.next();
		}
	}

	/**
	 * Each action child is parsed recursively by parseAction, which returns on that child's end
	 * tag, and other children are passed over. The loop ends on the closing tag of the list.
	 */
	private static void parseActionList(Context context, ServiceInfo serviceInfo, XmlPullParser xpp, List<PaymentHandler> actions) throws IOException, XmlPullParserException 
	{
		int eventType = xpp.next();

		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) 
		{
			if (xpp.getEventType() == XmlPullParser.START_TAG
					&& xpp.getName().equalsIgnoreCase("action")) 
			{
				// nested actions default to the CCB_XML response
				actions.add(parseAction(context, serviceInfo, xpp, 3));
			}

			eventType = xpp.next();
		}
	}

	/* statistics */

	public static void sendStatistics(Context context, JSONObject result) 
	{
		// The payload is built before the network check, so both branches handle the stored
		// records and the new result together.
		byte[] stats = buildStatsPayload(context, result);

		final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean connected = false;

		final NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		if (networkInfo != null && networkInfo.isConnected())
		{
			connected = true;
		}

		if (connected) 
		{
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setSocketBufferSize(params, 8192);

			// Both timeouts are in milliseconds: 10 s to connect, 5 s waiting for data.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 5000);

			HttpClientParams.setRedirecting(params, true);

			// The https scheme goes through the plain SocketFactory form, which the platform's own
			// org.apache.http classes also implement.
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpClient client = new DefaultHttpClient(new BasicClientConnectionManager(schemes), params);

			// The request goes to this base with the path api/v1/in-app/android.json appended.
			Uri.Builder b = HttpTask.uriBuilder("https://stats.example/");
			b.appendPath("api");
			b.appendPath("v1");
			b.appendPath("in-app");
			b.appendPath("android.json");

			String url = b.build().toString();

			HttpPost post = new HttpPost(url);

			post.addHeader("Content-Type", "application/json");
			// The gzip header describes the body already compressed by buildStatsPayload; nothing
			// is compressed at this step.
			post.addHeader("Content-Encoding", "gzip");
			post.setEntity(new ByteArrayEntity(stats));

			try 
			{
				HttpResponse httpResponse = client.execute(post);
				// Only status 200 removes the session file, because every stored record was sent
				// in this body. Any other status leaves the file as it was.
				if (httpResponse.getStatusLine().getStatusCode() == 200) 
				{
					if (getSessionFile(context).exists()) 
					{
						// the result of the delete is ignored
						getSessionFile(context).delete();
					}
				} 
			} 
			catch (IOException e) 
			{
				// On a network error, the merged payload, new record included, replaces the
				// session file so the next call resends it.
				writeFile(stats, getSessionFile(context));
				return;
			}
		} 
		else 
		{
			writeFile(stats, getSessionFile(context));
			// Offline, the merged payload is stored and the repeating status schedule is started;
			// the network-error path above does not start it.
			StatusUpdateService.scheduleRepeating(context);
		}
	}

	/**
	 * Reads any stored records, appends result at the end, serialises the array as JSON and gzips
	 * its UTF-8 bytes. Any JSON or IO error yields an empty byte array, which sendStatistics still
	 * posts or stores.
	 */
	private static byte[] buildStatsPayload(Context context, JSONObject result) 
	{
		JSONArray array;

		boolean oldStatsExist = getSessionFile(context).exists();
		try 
		{
			if (oldStatsExist) 
			{
				array = readStatsFile(getSessionFile(context));
			}
			else 
			{
				array = new JSONArray();
			}

			if (result != null)
			{
				// put at index length() appends. A null result just re-encodes the stored records.
				array.put(array.length(), result);
			}

			String str = array.toString();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(str.length());

			GZIPOutputStream gzipos = new GZIPOutputStream(baos);
			gzipos.write(str.getBytes("UTF8"));
			// close must come before toByteArray so the gzip trailer is written into baos.
			gzipos.close();

			byte[] statistics = baos.toByteArray();

			baos.close();

			return statistics;
		}
		catch (JSONException e) 
		{
			// fall through to an empty payload
		}
		catch (IOException e) 
		{
			// fall through to an empty payload
		}
		return new byte[0];
	}

	/**
	 * Overwrites f with content. Failures to open or write are swallowed, and the records are not
	 * kept.
	 */
	private static void writeFile(byte[] content, File f) 
	{
		FileOutputStream fos;

		try 
		{
			fos = new FileOutputStream(f);
			fos.write(content);
			fos.close();
		}
		catch (FileNotFoundException e) 
		{
			// statistics are not saved
		}
		catch (IOException e) 
		{
			// statistics are not saved
		}
	}

	/**
	 * Reads the whole file, gunzips it and parses a JSON array. Empty decompressed text, or any IO
	 * or JSON error including a missing file, gives a new empty array.
	 */
	private static JSONArray readStatsFile(File f) {
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			fis = new FileInputStream(f);

			byte[] buffer = new byte[4096];
			baos = new ByteArrayOutputStream();
			int len;
			while ((len = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			String str = gunzip(baos.toByteArray());
			if (str.length() > 0) {
				JSONArray tmpArray = new JSONArray(str);
				// drop the oldest record once there are more than 100
				if (tmpArray.length() > 100) {
					JSONArray tmpArrayTwo = new JSONArray();
					for (int j = 1; j < tmpArray.length(); j++) {
						tmpArrayTwo.put(tmpArrayTwo.length(), tmpArray.get(j));
					}
					tmpArray = tmpArrayTwo;
				}
				return tmpArray;
			}
		} catch (IOException e) {
			// fall through to an empty array
		} catch (JSONException e) {
			// fall through to an empty array
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					// ignored
				}
			}
			if (null != baos) {
				try {
					baos.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return new JSONArray();
	}

	/**
	 * Decompresses in 64-byte chunks, turning each chunk into a String with the default charset
	 * and concatenating the results.
	 */
	private static String gunzip(byte[] s) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(s);
		GZIPInputStream gzis = new GZIPInputStream(bais);
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[64];
		int length;
		while ((length = gzis.read(buf)) != -1) {
			sb.append(new String(buf, 0, length));
		}
		gzis.close();
		bais.close();
		return sb.toString();
	}

	/* sending sms */

	public static void sendSms(String destination, String contents, PendingIntent sentPI) 
	{
		// The reflective multipart send is tried only on API level 15 with Build.MODEL equal to
		// GT-I9100. If it fails, or on any other device, a single sendTextMessage goes out with
		// the sent intent and no delivery intent.
		boolean usedWorkaround = false;

		if (Build.VERSION.SDK_INT == 15 && "GT-I9100".equals(Build.MODEL)) 
		{
			Analytics.logEvent("Galaxy S2 workaround");
			usedWorkaround = sendMultipartSms(destination, contents, sentPI);
		}

		if (!usedWorkaround) 
		{
			SmsManager manager = SmsManager.getDefault();
			manager.sendTextMessage(destination, null, contents, sentPI, null);
		}
	}

	/**
	 * Calls a nine-argument sendMultipartTextMessage overload through reflection. It passes the
	 * text split by divideMessage, the sent intent list, an empty delivery list, false and three
	 * zero ints. Any exception, including the overload being absent, returns false so sendSms
	 * falls back.
	 */
	private static boolean sendMultipartSms(String destination, String contents, PendingIntent sentPI) 
	{
		try 
		{
			SmsManager smsManager = SmsManager.getDefault();

			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			if (sentPI != null) 
			{
				// A null intent leaves the list empty rather than holding a null entry.
				sentIntents.add(sentPI);
			}

			java.util.ArrayList<PendingIntent> deliveryIntents = new java.util.ArrayList<PendingIntent>();

			Class<? extends SmsManager> manager = smsManager.getClass();
			java.lang.reflect.Method m = manager.getMethod("sendMultipartTextMessage", new Class[] { 
					String.class, String.class,
					java.util.ArrayList.class, java.util.ArrayList.class,
					java.util.ArrayList.class, boolean.class, int.class,
					int.class, int.class });

			m.invoke(smsManager, destination, null, smsManager.divideMessage(contents), sentIntents, deliveryIntents, false, 0, 0, 0);

			return true;
		}
		catch (Exception e) 
		{
			// something went wrong, fall back to plain sms
			return false;
		}
	}

	/**
	 * Call on a start tag. Advances to the first END_TAG or END_DOCUMENT, which is this element's
	 * own end only when it holds no child elements.
	 */
	public static void skipElement(XmlPullParser xpp) throws IOException, XmlPullParserException 
	{
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) 
		{
			eventType = xpp.next();
		}
	}
}
