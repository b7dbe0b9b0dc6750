/*
 * Callbacks a billing dialog forwards to: card encryptor, outgoing messages and payment handlers.
 */
package mp.billing;

import com.payment.crypto.CardEncryptor;

import mp.payment.PaymentHandler;

/**
 * 计价监听接口
 */
public interface BillingListener {

    CardEncryptor getCardEncryptor();

    void sendMessage(String message);

    void addAction(PaymentHandler handler);
}
