/*
 * Action that pairs a trigger type and pattern with an ordered list of reaction handlers. The
 * Bundle form holds the type, the pattern, a reaction count and one nested bundle per reaction
 * under TRIGGER_REACTION plus its index. getExtras writes this form, and the Bundle constructor
 * rebuilds each reaction through SmsSender.createAction. process always throws.
 */
package mp.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import mp.payment.Listener;
import mp.payment.Message;
import mp.payment.PaymentHandler;
import mp.payment.ServiceInfo;

public final class TriggerAction implements BillingAction {
    public String pattern;
    /**
     * Public and mutable: callers can add reactions directly, and getExtras writes out whatever
     * the list holds at that moment.
     */
    public ArrayList reactions = new ArrayList();
    public String type;

    public TriggerAction(String type, String pattern) {
        this.type = type;
        this.pattern = pattern;
    }

    /**
     * The index must lie between 0 and size minus one; ArrayList throws IndexOutOfBoundsException
     * otherwise.
     */
    public final PaymentHandler getReaction(int i) {
        return (PaymentHandler) this.reactions.get(i);
    }

    public TriggerAction(Context context, ServiceInfo serviceInfo, Bundle bundle) {
        this(bundle.getString("com.fortumo.android.bundle.TRIGGER_TYPE"), bundle.getString("com.fortumo.android.bundle.TRIGGER_PATTERN"));
        // A missing count key reads as 0 and gives no reactions.
        int count = bundle.getInt("com.fortumo.android.bundle.TRIGGER_REACTION_COUNT");
        for (int index = 0; index < count; index++) {
            Bundle reactionBundle = bundle.getBundle("com.fortumo.android.bundle.TRIGGER_REACTION" + index);
            // Missing entries are skipped without leaving a gap, so indices can shift. With count
            // 3 and no TRIGGER_REACTION1, the list holds two reactions, and bundle entry 2 becomes
            // getReaction(1).
            if (reactionBundle != null) {
                this.reactions.add(SmsSender.createAction(context, serviceInfo, reactionBundle));
            }
        }
    }

    @Override // mp.payment.PaymentHandler
    public final String getName() {
        return this.type;
    }

    @Override // mp.payment.PaymentHandler
    public final Bundle getExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("com.fortumo.android.bundle.TYPE", "trigger");
        bundle.putString("com.fortumo.android.bundle.TRIGGER_TYPE", this.type);
        bundle.putString("com.fortumo.android.bundle.TRIGGER_PATTERN", this.pattern);
        // The count equals the list size and the keys run from 0 to size minus one, so a bundle
        // written here restores every reaction at its original index.
        bundle.putInt("com.fortumo.android.bundle.TRIGGER_REACTION_COUNT", this.reactions.size());
        for (int i = 0; i < this.reactions.size(); i++) {
            bundle.putBundle("com.fortumo.android.bundle.TRIGGER_REACTION" + i, ((PaymentHandler) this.reactions.get(i)).getExtras());
        }
        return bundle;
    }

    @Override // mp.payment.PaymentHandler
    public final void setRule(PaymentHandler.SmsRule smsRule) {
        // Labels match ignoring case, and rules with any other label change nothing; the label
        // must not be null.
        if (smsRule.label.equalsIgnoreCase("type")) {
            this.type = smsRule.value;
        } else if (smsRule.label.equalsIgnoreCase("pattern")) {
            this.pattern = smsRule.value;
        }
    }

    @Override // mp.payment.PaymentHandler
    public final void process(ServiceInfo serviceInfo, Message message, Map map, Listener.Callback callback) {
        // Every call throws RuntimeException, so a TriggerAction must not reach code that
        // processes actions through this method.
        throw new RuntimeException("no .act() for triggeraction");
    }
}
