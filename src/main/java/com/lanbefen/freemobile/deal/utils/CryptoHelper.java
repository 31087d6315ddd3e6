/*
 * Encrypts text with the key and IV given at construction. Each encrypt call builds its own
 * Cipher, so an instance keeps no state between calls.
 */
package com.lanbefen.freemobile.deal.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 16-character key and IV (their UTF-8 bytes); encrypt returns the
 * cipher text in Base64 (NO_WRAP, standard alphabet).
 */
public class CryptoHelper {

	private final String key;
	private final String iv;

	public CryptoHelper(String key, String iv) {
		this.key = key;
		this.iv = iv;
	}

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// AES takes a 16, 24 or 32 byte key and CBC a 16-byte IV; other lengths make init throw,
		// and the throws clause passes that to the caller.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(iv.getBytes("UTF-8")));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
