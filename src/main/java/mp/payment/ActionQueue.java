package mp.payment;

import java.util.Collections;
import java.util.List;

/**
 * Runs a card-billing payment: the service's cc_billing action first, then the actions the
 * server and the card dialogs send on (onAction).
 */
public final class ActionQueue extends SmsActionRunner {
	@Override
	protected List<PaymentHandler> firstActions(ServiceInfo info) {
		// A card payment starts from the cc_billing action alone; dcbActions are not queued.
		return Collections.singletonList(info.ccbAction);
	}
}
