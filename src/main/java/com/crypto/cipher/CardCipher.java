package com.crypto.cipher;

import android.util.Base64;

import com.payments.model.Transaction;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts card fields with the service's RSA public key (base64 X.509, from
 * cc_billing/encryption/key); the result is base64.
 */
public final class CardCipher implements Transaction {
	private final PublicKey key;

	public CardCipher(String key) throws Exception {
		this.key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}

	@Override
	public String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("card field not encrypted", e);
		}
	}
}
