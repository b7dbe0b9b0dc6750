/*
 * Background step started by FetcherServiceConnection once the service binds. On first run it
 * creates a fetcher, attaches the activity to it and ends the activity with an error when the
 * service id or app secret is missing. For product type 1 with a product name, it looks up the
 * stored message for that product and user and tries to resume it through the service; a
 * successful resume ends the fetch here. Every other case posts FetchResultRunnable to the main
 * thread to start the network fetch.
 */
package mp;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import mp.billing.DatabaseManager;
import mp.billing.DeviceInfo;
import mp.billing.Log2;
import mp.billing.PaymentStore;
import mp.payment.Message;
import mp.payment.PaymentFetcher;

final class FetchRunnable
  implements Runnable
{
	final FetcherServiceConnection connection;

	FetchRunnable(FetcherServiceConnection connection){
		this.connection = connection;
	}

	@Override
	public final void run() {

		if (connection.activity.fetcher == null) {

			// The id and secret check only runs when no fetcher existed yet, so a fetcher handed
			// over by onCreate from retained state skips it.
			connection.activity.fetcher = new PaymentFetcher();

			new StringBuilder().append("new fetcher: ")
					.append(connection.activity.fetcher.getClass().getSimpleName());

			connection.activity.fetcher.onResult(connection.activity);

			boolean valid = true;

			// Missing id or secret ends the flow: nothing is fetched for the finished activity.
			if ((TextUtils.isEmpty(connection.activity.serviceId))
					|| (TextUtils.isEmpty(connection.activity.appSecret))) {
				valid = false;
				
				Log2.warn("No valid serviceId/appsecret found in bundled res or intent extras");
			}

			if (!valid) {
				connection.activity.finishWithError();
				return;
			}
		}
		
		if ((connection.activity.productType == 1)
				&& (!TextUtils.isEmpty(connection.activity.productName))) {
		

			MpService mpService = connection.activity.boundService;

			String productName = connection.activity.productName;
			String serviceId = connection.activity.serviceId;
			String appSecret = connection.activity.appSecret;

			DatabaseManager databaseManager = DatabaseManager.getInstance(mpService
					.getApplicationContext());

			SQLiteDatabase database = databaseManager
					.getDatabase();


			String userId = DeviceInfo.getUserId(mpService);
			Message message = Message.findByProduct(database, serviceId,
					productName, userId);

			boolean result = false;

			if (message != null) {

				
				databaseManager.closeDatabase();

				result = mpService.resumePayment(message);

			} else {
				// When no row exists, PaymentStore writes one for this id, secret and product, and
				// the lookup is repeated to read it back as a Message.
				new PaymentStore(mpService, database).store(serviceId,
						appSecret, productName);
				
				message = Message.findByProduct(database, serviceId, productName,
						userId);
				
				databaseManager.closeDatabase();
				
				result = mpService.resumePayment(message);
			}

			// A false result falls through to the normal service fetch below.
			if (result) {
				connection.activity.fetching = false;
				return;
			}
		}
		new Handler(Looper.getMainLooper()).post(new FetchResultRunnable(this));
  }
}
