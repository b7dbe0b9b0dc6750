/*
 * Downloads a service definition on a new background thread and answers a listener on the main
 * thread. fetch starts the thread, and download builds the query from the service id, secret,
 * device user id and network codes. download sends one GET, parses the reply with
 * ServiceInfoParser and stores the raw XML through ServiceCache before returning the parsed
 * object. fetch then posts either onSuccess with the result or onFailure with the IOException
 * through a Handler on the main looper.
 */
package mp.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import mp.payment.PaymentFetcher;
import mp.payment.ServiceCache;
import mp.payment.ServiceInfo;

/**
 * Fetches a service definition from the payment server on a worker thread, parses it with
 * ServiceInfoParser, keeps it in the ServiceCache, and answers the listener on the main thread.
 */
public final class XmlDownloader {
	static final String SERVICE_URL = "https://payments.example/mp/service";
	private final Context context;
	/**
	 * Bound to the main looper, so both listener callbacks run on the UI thread, not on the worker
	 * thread that did the download.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public XmlDownloader(Context context) {
		this.context = context;
	}

	public void fetch(final PaymentFetcher.FetchListener listener, final String serviceId, final String secret, final String what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ServiceInfo info = download(serviceId, secret, what);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(info);
						}
					});
				} catch (final IOException e) {
					// The exception is final so the posted Runnable can capture it and hand the
					// same object to onFailure.
					Log2.warn("service definition not fetched", e);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFailure(e);
						}
					});
				}
			}
		}).start();
	}

	private ServiceInfo download(String serviceId, String secret, String what) throws IOException {
		StringPair mccMnc = DeviceInfo.getMccMnc(context);
		QueryBuilder query = new QueryBuilder(HttpTask.resolve(SERVICE_URL)).setAppId(secret)
				.add("service_id", serviceId).add("user_id", DeviceInfo.getUserId(context))
				.add("mcc", mccMnc.first).add("mnc", mccMnc.second).add("what", what);
		HttpTask.HttpResponse response = new HttpTask(context)
				.execute(new HttpTask.HttpRequest(query.build().toString(), null, 1, 20000, 1, "GET"));
		// A transport failure reported by HttpTask is rethrown unchanged, so fetch passes it to
		// onFailure as is.
		if (response.error != null) {
			throw response.error;
		}
		// Anything but 200 with a body fails with code 8; for example a 404 reply becomes the
		// message "Server returned 404".
		if (response.statusCode != 200 || response.body == null) {
			throw new PaymentException(true, 8, "Server returned " + response.statusCode);
		}
		// Parsing comes before caching, so if parse throws, store is never reached and the old
		// cached definition stays.
		ServiceInfo info = new ServiceInfoParser(context, serviceId, secret).parse(new ByteArrayInputStream(response.body));
		// store does nothing while this service's key is locked; the body is kept as UTF-8 text,
		// and loadCachedService turns it back into UTF-8 bytes before parsing.
		new ServiceCache(context, serviceId, secret).store(new String(response.body, "UTF-8"));
		return info;
	}
}
