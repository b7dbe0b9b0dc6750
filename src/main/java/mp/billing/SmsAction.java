/*
 * Immutable action that sends one SMS: process sends the stored content to the stored shortcode
 * through SmsSender.sendSms and ignores its other arguments. getExtras writes the name, shortcode
 * and content with TYPE mo, and the Bundle constructor reads those three keys back. Rules are
 * ignored.
 */
package mp.billing;

import android.os.Bundle;

import java.util.Map;

import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

public final class SmsAction implements BillingAction {
    private final String content;
    private final String name;
    private final String shortcode;

    /**
     * Absent keys become null fields, because Bundle.getString returns null for them.
     */
    public SmsAction(Bundle bundle) {
        this(bundle.getString("com.fortumo.android.bundle.NAME"), bundle.getString("com.fortumo.android.bundle.SHORTCODE"), bundle.getString("com.fortumo.android.bundle.CONTENT"));
    }

    public SmsAction(String name, String shortcode, String content) {
        this.name = name;
        this.shortcode = shortcode;
        this.content = content;
    }

    @Override // mp.payment.PaymentHandler
    public final String getName() {
        return this.name;
    }

    @Override // mp.payment.PaymentHandler
    public final Bundle getExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.NAME", this.name);
        bundle.putString("com.fortumo.android.bundle.SHORTCODE", this.shortcode);
        bundle.putString("com.fortumo.android.bundle.CONTENT", this.content);
        bundle.putString("com.fortumo.android.bundle.TYPE", "mo");
        return bundle;
    }

    @Override // mp.payment.PaymentHandler
    public final void setRule(PaymentHandler.SmsRule smsRule) {
    }

    @Override // mp.payment.PaymentHandler
    public final void process(ServiceInfo serviceInfo, Message message, Map map, Listener.Callback callback) {
        new StringBuilder("Sending message to number: ").append(this.shortcode).append(" with content: ").append(this.content);
        // This method reports no status to the callback; the third argument to sendSms is null.
        SmsSender.sendSms(this.shortcode, this.content, null);
    }
}
