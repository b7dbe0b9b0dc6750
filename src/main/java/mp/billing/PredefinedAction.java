/*
 * Carries one named card-billing screen, its text replacements and its sub-actions, and
 * round-trips through a Bundle. getExtras writes NAME, a PARAMS bundle, ACTION_COUNT and one
 * ACTION_i bundle per sub-action, and the Bundle constructor reads the same keys back. process
 * turns the held state into a dialog builder for the callback.
 */
package mp.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

/**
 * A "ui_predefined" action: one of the card-billing screens (select_existing_card, setup_account,
 * add_credit_card, verify_cvv), shown through CcbActionDialogBuilder with the values the server
 * set (last4digits, cardType, price_amount, ...) and its named sub-actions.
 */
public final class PredefinedAction implements BillingAction {
	private static final String KEY = "com.fortumo.android.bundle.";
	private final String name;
	private final List<PaymentHandler> actions;
	/**
	 * Label-to-value pairs from PARAMS or setRule, handed to the dialog builder in process.
	 */
	private final HashMap<String, String> replacements = new HashMap<String, String>();

	public PredefinedAction(String name, List<PaymentHandler> actions) {
		this.name = name;
		this.actions = actions;
	}

	public PredefinedAction(Context context, ServiceInfo service, Bundle extras) {
		this(extras.getString(KEY + "NAME"), new ArrayList<PaymentHandler>());
		// Without a PARAMS bundle the replacements stay empty.
		Bundle values = extras.getBundle(KEY + "PARAMS");
		if (values != null) {
			for (String key : values.keySet()) {
				replacements.put(key, values.getString(key));
			}
		}
		// A missing count reads as 0, giving no sub-actions; entries are rebuilt in index order,
		// so ACTION_0 comes first.
		int count = extras.getInt(KEY + "ACTION_COUNT");
		for (int i = 0; i < count; i++) {
			actions.add(SmsSender.createAction(context, service, extras.getBundle(KEY + "ACTION_" + i)));
		}
	}

	@Override
	public Bundle getExtras() {
		Bundle extras = new Bundle();
		extras.putString(KEY + "TYPE", "ui_predefined");
		extras.putString(KEY + "NAME", name);
		Bundle values = new Bundle();
		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			values.putString(entry.getKey(), entry.getValue());
		}
		extras.putBundle(KEY + "PARAMS", values);
		extras.putInt(KEY + "ACTION_COUNT", actions.size());
		for (int i = 0; i < actions.size(); i++) {
			extras.putBundle(KEY + "ACTION_" + i, actions.get(i).getExtras());
		}
		return extras;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setRule(PaymentHandler.SmsRule rule) {
		// A second rule with the same label overwrites the earlier value.
		replacements.put(rule.label, rule.value);
	}

	@Override
	public void process(ServiceInfo service, Message message, Map attributes, Listener.Callback callback) throws PaymentException {
		HashMap<String, PaymentHandler> byName = new HashMap<String, PaymentHandler>();
		for (PaymentHandler action : actions) {
			// Null sub-actions are skipped; with two sub-actions of one name, the later one in the
			// list wins.
			if (action != null) {
				byName.put(action.getName(), action);
			}
		}
		callback.onStatus(new CcbActionDialogBuilder(service, name, replacements, byName));
	}
}
