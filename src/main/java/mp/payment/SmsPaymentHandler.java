/*
 * Sends payment SMS and tracks their outcome for a BasePaymentProcessor. onMessage starts one
 * SmsPaymentThread per message, and that thread saves the message and calls sendSms. sendSms
 * attaches a delivery PendingIntent carrying the message id. onStart registers two receivers on
 * the application context. One scans incoming SMS against a snapshot of pendingPayments for
 * confirmation, opt-in or error text. The other marks messages failed when sending fails. Both
 * change billingStatus under the message's monitor, save to the shared database and cancel the
 * timeout. onStop unregisters both and nulls them so that onStart can register again.
 */
package mp.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mp.Analytics;
import mp.billing.Log2;
import mp.billing.PrefsUtil;
import mp.billing.SmsSender;

public final class SmsPaymentHandler extends BasePaymentProcessor {
	
	/**
	 * Non-null means registered; onStart checks both fields to avoid registering twice.
	 */
	private BroadcastReceiver smsReceiver = null;
	private BroadcastReceiver deliveryReceiver = null;

	protected void sendSms(Message message)	{
		final String locale = Analytics.getLocale(context);
		Intent intent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
		intent.putExtra("com.fortumo.android.extra.MESSAGE_ID", message.id);    	
		// Request code 0 and FLAG_UPDATE_CURRENT reuse any matching PendingIntent and replace its
		// extras, so the message id carried is the one from this call.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The body is the locale-specific text from message.describe, sent to the message's
		// shortcode.
		SmsSender.sendSms(message.shortcode, message.describe(locale), pi);
	}
	
	@Override
	public void setParam(String requestMethod, String url) {}

	@Override
	public void onMessage(Message message, Map triggers) {
		super.onMessage(message, triggers);
		message.describe(Analytics.getLocale(context));
		// Each message gets its own thread, stored in the inherited processingThread field.
		processingThread = new SmsPaymentThread(this, message);
		processingThread.start();
	};
	
	@Override
	public void onStart() {
		if (smsReceiver != null || deliveryReceiver != null) {
			// already registered
			return;
		}
	
		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The list is copied under the lock so that the loop runs without holding it,
					// and removals from pendingPayments inside the loop don't disturb the
					// iteration.
					List<Message> fromPendingMessages = new LinkedList<Message>();
					synchronized(pendingPayments) {
						fromPendingMessages.addAll(pendingPayments);
					}
					Bundle bundle = intent.getExtras();
					Object[] pdus = (Object[]) bundle.get("pdus");
					for(Object pdu : pdus) {
						final SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
						if(!TextUtils.isEmpty(sms.getMessageBody())) {
							for(Message message : fromPendingMessages) {
								// Only messages in status 1 are matched; a message changed earlier
								// in this same broadcast is skipped for later PDUs.
								if(message.billingStatus != 1)
									continue;
								final String messageBody = sms.getMessageBody();
								// Branches are tried in order: confirmation (code or
								// confirmPattern), then opt-in, then error (encoded id or
								// failedPattern). One body takes at most one branch per message,
								// but it can match several messages.
								if (messageBody.contains(message.getCode()) || 
									(!TextUtils.isEmpty(message.confirmPattern) && messageBody.contains(message.confirmPattern))) {
									// confirmation received
									HashMap<String, String> values = new HashMap<String, String>();
									values.put("service id", message.serviceId);
									Analytics.logEvent("purchase sms received", values);
									synchronized (message) {
										message.billingStatus = 2;
										message.save(database);
									}
									// Any confirmation cancels the shared timeout.
									timeout.cancel();
									synchronized(pendingPayments) {
										pendingPayments.remove(message);
									}
								} else if( (message.optinStatus == 1 || message.optinStatus == 3)
										&& !TextUtils.isEmpty(message.optinMtPattern)
										&& messageBody.contains(message.optinMtPattern)) {
									// opt-in reply
									synchronized (message) {
										message.processReply(messageBody);
										message.save(database);
									}
								} else if(messageBody.contains(message.getEncodedId()) ||
										(!TextUtils.isEmpty(message.failedPattern) && messageBody.contains(message.failedPattern))) {
									// error received, lock the stored service definitions
									synchronized (message) {
										message.billingStatus = 3;
										message.note = "Error confrmation SMS received - probably old XML?";
										message.save(database);
									}
									// On an error reply, the offline loader is locked. The cached
									// definition for this service is also flagged "_locked" and
									// emptied under the key ServiceCache derives from its own
									// fields.
									OfflineServiceLoader offlineLoader = new OfflineServiceLoader(context, message.serviceId, message.appId);
									offlineLoader.lock();
									ServiceCache cache = new ServiceCache(context, message.serviceId, message.appId);
									SharedPreferences.Editor editor = cache.context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit();
									editor.putBoolean(ServiceCache.getKey(cache.serviceId, cache.inAppSecret, cache.suffix) + "_locked", true);
									editor.putString(ServiceCache.getKey(cache.serviceId, cache.inAppSecret, cache.suffix), "");
									PrefsUtil.commit(editor);
									
									synchronized(pendingPayments) {
										pendingPayments.remove(message);
									}
									timeout.cancel();
								} 
							}
						}
					}
				} catch(Exception e)	{
					Log2.exception(e);
				}
			}
		};
		
		IntentFilter smsIntentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The high priority places this receiver ahead of lower-priority receivers of the ordered
		// SMS broadcast.
		smsIntentFilter.setPriority(999);
		// Registration and unregistration both use the application context, which must be the same
		// for unregisterReceiver to find the receiver.
		context.getApplicationContext().registerReceiver(smsReceiver, smsIntentFilter);
		
		deliveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents without the id extra are ignored.
				long messageId = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1);  
				if(messageId == -1)
					return;
				int resultCode = getResultCode();
				// This switch only logs; the per-message note is set separately below, and codes
				// not listed here are not logged.
				switch(resultCode) {
				case Activity.RESULT_OK:
					Log2.info("SMS sent");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Log2.error("SMS not sent - generic failure");
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log2.error("SMS not sent - no service");
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log2.error("SMS not sent - null pdu");
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log2.error("SMS not sent - radio off");
					break;
				}
				// Only failures change a message, and only the first pending message with the same
				// id.
				if(resultCode != Activity.RESULT_OK)	{
					boolean found = false;
					synchronized(pendingPayments) {
						for(Message message : (List<Message>) pendingPayments) {
							if(message.id == messageId) {
								synchronized (message) {
									// mark payment as failed
									message.billingStatus = 3;
									switch(resultCode) {
										case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
											message.note = "SMS not sent - generic failure"; break;
										case SmsManager.RESULT_ERROR_NO_SERVICE:
											message.note = "SMS not sent - no service"; break;
										case SmsManager.RESULT_ERROR_NULL_PDU:
											message.note = "SMS not sent - null pdu"; break;
										case SmsManager.RESULT_ERROR_RADIO_OFF:
											message.note = "SMS not sent - radio off"; break;
										case 5:
											message.note = "SMS not sent - android confirmation dialog cancelled"; break;
										default:
											message.note = "Unknown reason: " + resultCode;
									}
									// Only messages already saved are written back; an unsaved one
									// changes in memory only.
									if(message.isSaved()) { // save message in database
										if(!message.save(database)) {
											Log2.error("Could not persist failed payment");
										}
									}
									found = true;
								}
								break;
							} 
						}
					}
					// The timeout is cancelled only when a pending message matched the id.
					if(found) {
						// abort the payment because of the SMS send failure
						timeout.cancel();
					}
				}
			}
		};
		context.getApplicationContext().registerReceiver(deliveryReceiver, new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY"));
	}
	
	@Override
	public void onStop() {
		// Unregistering a receiver that isn't registered throws IllegalArgumentException, which is
		// swallowed here.
		try {
			if(smsReceiver != null)
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			if(deliveryReceiver != null)
				context.getApplicationContext().unregisterReceiver(deliveryReceiver);
		} catch(IllegalArgumentException e)	{
			// receiver not registered
		}
		// Clearing both fields lets the next onStart register again.
		smsReceiver = null;
		deliveryReceiver = null;
	}
}
