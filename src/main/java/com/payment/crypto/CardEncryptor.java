package com.payment.crypto;

/**
 * Encrypts one card field for the card-billing server.
 */
public interface CardEncryptor {
	/**
	 * Returns the encrypted form of one plaintext field as a string.
	 */
	String encrypt(String plain);
}
