/*
 * Encrypts and decrypts strings with AES-GCM keyed by a passphrase.
 */
package kr.co.sysavan.sscoupon;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM, 키는 seed 의 SHA-256. 결과는 Base64(iv + 암호문). 다른 seed 로 풀면 예외가 난다.
 */
class SimpleCrypto {
	private static final int IV_LEN = 12;

	static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LEN];
		// A fresh random IV per call, so encrypting the same text twice gives different output.
		new SecureRandom().nextBytes(iv);
		// GCM appends a 128-bit tag: "abc" (3 bytes) becomes 19 bytes, 31 with the IV, and 44
		// Base64 characters.
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		byte[] out = new byte[IV_LEN + enc.length];
		System.arraycopy(iv, 0, out, 0, IV_LEN);
		System.arraycopy(enc, 0, out, IV_LEN, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	static String decrypt(String seed, String encrypted) throws Exception {
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher c = cipher(Cipher.DECRYPT_MODE, seed, java.util.Arrays.copyOfRange(in, 0, IV_LEN));
		// doFinal checks the tag, so altered data throws as well as a wrong seed.
		return new String(c.doFinal(in, IV_LEN, in.length - IV_LEN), "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		// SHA-256 yields 32 bytes, so the cipher runs as AES-256.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
