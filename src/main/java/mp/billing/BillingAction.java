/*
 * Marker interface that adds nothing to PaymentHandler; DcbDialogAction, PaymentAction, SmsAction
 * and TriggerAction implement it.
 */
package mp.billing;

import mp.payment.PaymentHandler;

public interface BillingAction extends PaymentHandler {
}
