/*
 * Receives SMS_RECEIVED broadcasts and passes each message with a non-empty body to a
 * DcbMessageMatcher. Until a matcher is set, messages wait in a queue that setListener drains in
 * arrival order. The matcher tests each waiting "mt" trigger of an SmsActionRunner against the
 * body. On a match it gives every reaction an SmsRule carrying the body, passes it to
 * session.service.onAction, notifies session.lock and drops the trigger.
 */
package mp.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mp.Analytics;
import mp.billing.Log2;
import mp.billing.TriggerAction;

public final class SmsReceiver extends BroadcastReceiver {
	
	/**
	 * Holds SmsMessage objects received while no matcher was set.
	 */
	private Queue pendingMessages = new LinkedList();
	
	/**
	 * Draining happens only for a non-null matcher; setting null makes later messages queue again.
	 */
	public void setListener(DcbMessageMatcher listener) {
		this.listener  = listener;
		if (this.listener != null) {
			/* drain the already-received messages queue */
			while (!pendingMessages.isEmpty()) {
				listener.handleMessage((SmsMessage)pendingMessages.poll());
			}
		}
	}

	public static final class DcbMessageMatcher	{

		private SmsActionRunner session;

		DcbMessageMatcher(SmsActionRunner session) {
			this.session = session;
		}
		
		public boolean handleMessage(SmsMessage msg) {
			// Matched triggers are collected and removed after the loop, because removing them
			// during iteration would break the for-each.
			final List<TriggerAction> toRemove = new ArrayList<TriggerAction>(session.waitingTriggers.size());
			boolean found = false;
			for (TriggerAction trigger : session.waitingTriggers) {
				// The type comparison ignores case; the pattern is a plain substring test on the
				// body.
				if (trigger.type.equalsIgnoreCase("mt") && msg.getMessageBody().contains(trigger.pattern)) {
		            HashMap<String, String> values = new HashMap<String, String>();
		            values.put("name", trigger.type);
		            Analytics.logEvent("DCB event", values);
					for (int i = 0; i < trigger.reactions.size(); i++) {
				        trigger.getReaction(i).setRule(new PaymentHandler.SmsRule("content", msg.getMessageBody(), true, null));
				        session.service.onAction(trigger.getReaction(i));
						// notify runs once per reaction and wakes at most one thread waiting on
						// the lock.
						synchronized (session.lock) {
							session.lock.notify();
						}
					}
					toRemove.add(trigger);
					found = true;
				}
			}
			session.waitingTriggers.removeAll(toRemove);
			// True if any trigger matched; onReceive ignores the result.
			return found;
		}
	}

	private DcbMessageMatcher listener = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			return;
		}
		try {
			Bundle bundle = intent.getExtras();
			final Object[] pdus = (Object[]) bundle.get("pdus");
			for(Object pdu : pdus) {
				SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
				if (!TextUtils.isEmpty(msg.getMessageBody())) {
					if(listener != null) {
						listener.handleMessage(msg);
					} else {
						pendingMessages.add(msg);
					}
				}
			}
		} catch(Exception e)	{
			Log2.exception(e);
		}
	}
}
