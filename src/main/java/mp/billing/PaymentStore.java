/*
 * Checks, with one signed GET to RESTORE_URL, whether the current user already bought productName.
 * On a non-empty answer it saves the returned payment code as a message with billing status 2.
 */
package mp.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import mp.payment.Message;

/**
 * Restores a non-consumable product bought earlier: asks the payment server for this user's
 * purchase of the product and, when there is one, stores it as a billed message.
 */
public final class PaymentStore {
	static final String RESTORE_URL = "https://payments.example/mp/restore";
	private final Context context;
	private final SQLiteDatabase database;

	public PaymentStore(Context context, SQLiteDatabase database) {
		this.context = context;
		this.database = database;
	}

	public void store(String serviceId, String secret, String productName) {
		String userId = DeviceInfo.getUserId(context);
		// The secret goes only into the "sig" checksum that QueryBuilder adds; it is not sent as a
		// parameter.
		QueryBuilder query = new QueryBuilder(HttpTask.resolve(RESTORE_URL)).setAppId(secret)
				.add("service_id", serviceId).add("user_id", userId).add("product_name", productName);
		HttpTask.HttpResponse response = new HttpTask(context)
				.execute(new HttpTask.HttpRequest(query.build().toString(), null, 1, 20000, 1, "GET"));
		// Network errors, non-200 answers and a missing body end the call quietly, and store
		// reports nothing back.
		if (response.error != null || response.statusCode != 200 || response.body == null) {
			return;
		}
		String paymentCode = new String(response.body).trim();
		if (TextUtils.isEmpty(paymentCode)) {
			return;
		}
		Message.Builder builder = new Message.Builder(serviceId, secret, System.currentTimeMillis());
		builder.setUserId(userId).setProduct(productName, 1);
		builder.message.requestId = paymentCode;
		// Status 2 is not the pending value 1, so PaymentChecker will not poll this message unless
		// forceCheck is on.
		builder.message.billingStatus = 2;
		builder.message.save(database);
	}
}
