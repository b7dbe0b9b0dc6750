package mp.billing;

import com.payments.model.Transaction;

import mp.payment.PaymentHandler;

/**
 * 计价监听接口
 */
public interface BillingListener {

    Transaction getTransaction();

    void sendMessage(String message);

    void addAction(PaymentHandler handler);
}
