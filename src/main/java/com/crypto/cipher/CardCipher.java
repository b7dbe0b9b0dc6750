package com.crypto.cipher;

import android.util.Base64;

import com.payment.crypto.CardEncryptor;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import mp.billing.AsnStreamParser;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.InMemoryRepresentable;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Encrypts card fields with the service's RSA public key (base64 X.509, from
 * cc_billing/encryption/key); the result is base64.
 */
public final class CardCipher implements CardEncryptor {
	private final PublicKey key;

	public CardCipher(String key) throws Exception {
		// the key's structure (SubjectPublicKeyInfo holding an RSAPublicKey) is read with the SDK's ASN.1 stream parser
		InMemoryRepresentable info = (InMemoryRepresentable) new AsnStreamParser(Base64.decode(key, Base64.DEFAULT)).readObject();
		// The SubjectPublicKeyInfo wraps an RSAPublicKey sequence, and its modulus and public
		// exponent rebuild the key.
		RSAPublicKeyStructure rsa = RSAPublicKeyStructure.getInstance(new SubjectPublicKeyInfo((ASN1Sequence) info.getLoadedObject()).getPublicKey());
		this.key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
	}

	@Override
	public String encrypt(String plain) {
		try {
			// A new Cipher is made on every call because Cipher instances are not meant to be
			// shared between threads. PKCS#1 v1.5 padding caps the plaintext at the key size minus
			// 11 bytes, e.g. 245 bytes for a 2048-bit key.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// NO_WRAP keeps the base64 output on a single line, with no newlines.
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException("card field not encrypted", e);
		}
	}
}
