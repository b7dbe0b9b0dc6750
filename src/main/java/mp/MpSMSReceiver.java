/*
 * Matches incoming SMS text against the markers stored for pending payments and updates those
 * payments. onReceive reads five parallel marker arrays from PendingPaymentQueue and decodes every
 * PDU in the SMS_RECEIVED intent. When a body contains a marker it reports an error or a
 * confirmation to the queue, and it hands opt-in replies to the matching Message, which is saved
 * to the database. The queue is rebuilt afterwards whenever something matched or an exception was
 * caught.
 */
package mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import mp.billing.DatabaseManager;
import mp.billing.Log2;
import mp.payment.Message;
import mp.payment.PendingPaymentQueue;

public class MpSMSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			Log2.warn("mp.MpSMSReceiver.onReceive(Context, Intent) can be called only with \"android.provider.Telephony.SMS_RECEIVED\" intent. Pleas check your manifest file.");
		} else {

			// Matching is gated by the same broadcast flag that BroadcastSettings stores; while it
			// is off, incoming SMS are ignored entirely.
			if (!BroadcastSettings.isBroadcastEnabled(context)) {
				Log2.warn("Broadcast is disabled, there is no sense, to countinue.");
				return;
			}

			PendingPaymentQueue queue = new PendingPaymentQueue(context);
			if (queue.getCount() == 0) {
				return;
			}

			boolean handled = false;
			try {
				// The five arrays are read by queue position i up to this count, so each is
				// expected to hold queueSize entries, one per pending payment.
				int queueSize = queue.getCount();
				String[] confirmStrings = queue.getPrefixedValues("confirm");
				String[] errorStrings = queue.getPrefixedValues("error");
				String[] optinStrings = queue.getPrefixedValues("optin");
				String[] confirmPatterns = queue.getPrefixedValues("confirm_pattern");
				String[] failedPatterns = queue.getPrefixedValues("failed_pattern");

				Object[] pdus = (Object[]) intent.getExtras().get("pdus");
				// loop on all received pdus even if nothing was matched, we need to mark the handled flag!
				for (int m = 0, len = pdus.length; m < len; m++) {
					byte[] pdu = (byte[]) pdus[m];
					SmsMessage smsm = SmsMessage.createFromPdu(pdu);
					String body = smsm.getMessageBody();
					// first check error (so if SMS contains both error and confirmation, confirmation is prevailing)
					for (int i = 0; i < queueSize; i++) {
						if (!TextUtils.isEmpty(errorStrings[i])) {
							if (body.contains(errorStrings[i])) {
								queue.reportError(errorStrings[i]);
								handled = true;
							} else if (!TextUtils.isEmpty(failedPatterns[i]) && body.contains(failedPatterns[i])) {
								queue.reportError(errorStrings[i]);
								handled = true;
							}
						}
						if (!TextUtils.isEmpty(confirmStrings[i])) {
							if (body.contains(confirmStrings[i])) {
								queue.confirm(confirmStrings[i]);
								handled = true;
							} else if (!TextUtils.isEmpty(confirmPatterns[i]) && body.contains(confirmPatterns[i])) {
								// As with errors, a pattern match confirms by confirmStrings[i],
								// the key the queue knows the payment by.
								queue.confirm(confirmStrings[i]);
								handled = true;
							}
						}
					}
					for (int i = 0, len2 = optinStrings.length; i < len2; i++) {
						String optin = optinStrings[i];
						if (!TextUtils.isEmpty(optin)) {
							String optinReply = smsm.getMessageBody();
							if (optinReply.contains(optin)) {

								body = smsm.getMessageBody();

								// Opt-in matches are applied to the stored Message itself rather
								// than to the queue, and they do not set handled, so an opt-in
								// alone does not trigger a rebuild.
								Message message = queue.findPayment(optin, "optin");
								message.processReply(body);

								message.save(DatabaseManager.getInstance(queue.context.getApplicationContext())
										.getDatabase());
								DatabaseManager.getInstance(queue.context).closeDatabase();

							}
						}
					}
				}

			} catch (Exception e) {
				Log2.exception(e);
				// the queue is rebuilt after a failure as well
				handled = true;
			} finally {
				// Because the rebuild sits in finally, it runs after matches and after the catch
				// alike; with no match and no exception the queue is left as it was.
				if (handled)
					queue.rebuild();
			}

		}
	}
}
