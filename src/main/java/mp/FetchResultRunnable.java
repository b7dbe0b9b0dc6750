/*
 * Runs on the main thread after FetchRunnable and starts the network fetch. It tracks the start
 * with the operator's mcc and mnc and any cached bundle version, marks the activity as fetching,
 * then asks the fetcher to load the service. If the fetcher was cleared in between, for example by
 * releaseService, the activity ends with an error instead.
 */
package mp;

import android.text.TextUtils;

import java.util.Map;

import mp.billing.DeviceInfo;
import mp.billing.Log2;
import mp.billing.StringPair;
import mp.payment.ServiceCache;

final class FetchResultRunnable
  implements Runnable
{
	private FetchRunnable fetchRunnable;

	FetchResultRunnable(FetchRunnable fetchRunnable)
	{
		this.fetchRunnable = fetchRunnable;
	}

	@Override
	public final void run() {

		MpActivity activity = fetchRunnable.connection.activity;

		StringPair operator;

		if (activity.fetcher == null) {
			Log2.error("ServiceFetcher seems to be null in onServiceConnected(), Activity probably lost, aborting ..");
			activity.finishWithError();
			return;
		}

		Map params = activity.serviceParams();

		operator = DeviceInfo.getOperator(activity);
		params.put("mcc", operator.first);
		params.put("mnc", operator.second);

		String currentBundleVersion = ServiceCache.getCachedVersion(activity, activity.serviceId, operator);
		if (!TextUtils.isEmpty(currentBundleVersion)) {
			params.put("bundle version", currentBundleVersion);
		}
		Analytics.track("Fetching started", params);

		Analytics.track("service id", activity.serviceId);

		// Setting fetching before the request stops a later service reconnect from starting a
		// second fetch thread.
		activity.fetching = true;

		activity.fetcher.startPayment(
				activity,
				activity.serviceId,
				activity.appSecret,
				"display_payment_window");
	}
}
