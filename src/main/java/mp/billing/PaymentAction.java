/*
 * Action carrying a name and a status string. Processing parses the status with ResponseParser and
 * applies the result to the message, ignoring the other arguments and any rules. getExtras writes
 * the name and status plus TYPE payment, and the Bundle constructor reads the name and status
 * back.
 */
package mp.billing;

import android.os.Bundle;

import java.util.Map;

import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

public final class PaymentAction implements BillingAction {
    private String name;
    private String status;

    /**
     * Absent keys become null fields, because Bundle.getString returns null for them.
     */
    public PaymentAction(Bundle bundle) {
        this(bundle.getString("com.fortumo.android.bundle.NAME"), bundle.getString("com.fortumo.android.bundle.STATUS"));
    }

    public PaymentAction(String str, String str2) {
        this.name = str;
        this.status = str2;
    }

    @Override // mp.payment.PaymentHandler
    public final String getName() {
        return this.name;
    }

    @Override // mp.payment.PaymentHandler
    public final Bundle getExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.NAME", this.name);
        bundle.putString("com.fortumo.android.bundle.STATUS", this.status);
        bundle.putString("com.fortumo.android.bundle.TYPE", "payment");
        return bundle;
    }

    @Override // mp.payment.PaymentHandler
    public final void setRule(PaymentHandler.SmsRule smsRule) {
    }

    @Override // mp.payment.PaymentHandler
    public final void process(ServiceInfo serviceInfo, Message message, Map map, Listener.Callback callback) {
        // The callback is not called; the outcome reaches the caller only through
        // message.applyStatus.
        message.applyStatus(ResponseParser.parse(this.status));
    }
}
