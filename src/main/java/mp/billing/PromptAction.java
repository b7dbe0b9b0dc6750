/*
 * Keeps every prompt setting in one Bundle, received as is or built by the long constructor.
 * getExtras hands out that Bundle, and process reads it back into a text pane of an InputDialog
 * builder that is passed to the callback.
 */
package mp.billing;

import android.os.Bundle;

import java.util.Map;

import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

/**
 * A "ui_prompt" action: asks the user for one value (checked against pattern) and sends it on as
 * the parameter param.
 */
public final class PromptAction implements BillingAction {
	private static final String KEY = "com.fortumo.android.bundle.";
	private final Bundle extras;

	public PromptAction(Bundle extras) {
		this.extras = extras;
	}

	public PromptAction(String name, String param, String pattern, String label, String errorLabel, String displayErrors, boolean remember, int inputType) {
		extras = new Bundle();
		extras.putString(KEY + "TYPE", "ui_prompt");
		extras.putString(KEY + "NAME", name);
		// Only TYPE and NAME carry the KEY prefix; the prompt settings use plain keys, which
		// process reads back.
		extras.putString("param", param);
		extras.putString("pattern", pattern);
		extras.putString("label", label);
		extras.putString("error_label", errorLabel);
		extras.putString("display_error", displayErrors);
		extras.putBoolean("remember", remember);
		extras.putInt("input_type", inputType);
	}

	@Override
	public Bundle getExtras() {
		// The stored Bundle itself is returned, so changes to it change this action.
		return extras;
	}

	@Override
	public String getName() {
		return extras.getString(KEY + "NAME");
	}

	@Override
	public void setRule(PaymentHandler.SmsRule rule) {
	}

	@Override
	public void process(ServiceInfo service, Message message, Map attributes, Listener.Callback callback) throws PaymentException {
		InputDialog.Builder builder = new InputDialog.Builder();
		builder.addTextPane(extras.getString("label"), extras.getString("param"), null, extras.getString("pattern"),
				extras.getString("error_label"), extras.getInt("input_type", 1), extras.getBoolean("remember", true), false);
		callback.onStatus(builder.target);
	}
}
