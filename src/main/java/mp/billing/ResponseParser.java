package mp.billing;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a carrier- or card-billing server answer (DCB_XML / CCB_XML):
 * <pre>
 * &lt;response&gt;
 *   &lt;request_id&gt;..&lt;/request_id&gt;   the payment code the server gave
 *   &lt;error&gt;..&lt;/error&gt;             text shown as an error (nextUrl)
 *   &lt;success&gt;..&lt;/success&gt;         text shown on success (redirectUrl)
 *   &lt;action type=".." ...&gt;..&lt;/action&gt;   the next action
 * &lt;/response&gt;
 * </pre>
 */
public final class ResponseParser {
	private final Context context;
	private final ServiceInfo service;
	private final Message message;
	public PaymentHandler nextAction;
	public String nextUrl;
	public String redirectUrl;
	public String requestId;

	public ResponseParser(Context context, ServiceInfo service, Message message) {
		this.context = context;
		this.service = service;
		this.message = message;
	}

	/** A payment action's status word as the word Message.applyStatus knows. */
	public static String parse(String status) {
		// Matched ignoring case; null or any other word gives NOTCONFIRMED.
		if ("ok".equalsIgnoreCase(status) || "billed".equalsIgnoreCase(status) || "CONFIRMED".equalsIgnoreCase(status)) {
			return "CONFIRMED";
		}
		if ("failed".equalsIgnoreCase(status) || "BILLFAIL".equalsIgnoreCase(status)) {
			return "BILLFAIL";
		}
		return "NOTCONFIRMED";
	}

	public void parse(byte[] body) throws IOException {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect the encoding itself.
			xpp.setInput(new ByteArrayInputStream(body), null);
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = xpp.getName();
				// Tags are matched ignoring case, at any depth. A repeated tag overwrites the
				// earlier value, and an absent tag leaves its field unchanged.
				if ("request_id".equalsIgnoreCase(name)) {
					// nextText fails on an element that holds child elements, and that failure
					// surfaces as the IOException below.
					requestId = xpp.nextText();
				} else if ("error".equalsIgnoreCase(name)) {
					nextUrl = xpp.nextText();
				} else if ("success".equalsIgnoreCase(name)) {
					redirectUrl = xpp.nextText();
				} else if ("action".equalsIgnoreCase(name)) {
					nextAction = SmsSender.parseAction(context, service, xpp, 3);
				}
			}
		} catch (XmlPullParserException e) {
			// Parse errors reach callers as IOException, carrying only the parser's message.
			throw new IOException("bad server response: " + e.getMessage());
		}
	}
}
