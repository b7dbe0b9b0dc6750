package com.payments.model;

import com.payment.crypto.CardEncryptor;

/**
 * The card-field encryption of the payment in progress (BillingListener.getTransaction).
 */
public interface Transaction extends CardEncryptor {
}
