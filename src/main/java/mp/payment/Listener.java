/*
 * Callback contract for a payment run: it receives the service, message, HTTP actions and
 * parameters, and reports results through Callback.
 */
package mp.payment;

import android.content.Context;

import java.util.Map;

import mp.billing.BaseBillingDialog;
import mp.billing.DatabaseManager;
import mp.billing.PaymentException;

public interface Listener {
    void cancel();
    void setParam(String key, String val);
    void initialize(Context context, DatabaseManager db);
    void onAction(PaymentHandler httpAction);
    void onService(ServiceInfo serviceInfo);
    void onMessage(Message message, Map extra);
    void onCallback(Callback callback);

    /**
     * Result notifications: a saved message, a status dialog, a failure, or a sent HTTP action
     * with its response status.
     */
    public interface Callback {
        void onSaved(Message message);
        void onStatus(BaseBillingDialog statusReport);
        void onFailure(PaymentException e);
        void onSent(HttpAction httpAction, Message message, int responseStatus);
    }
}
