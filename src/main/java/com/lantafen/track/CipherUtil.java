package com.lantafen.track;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Decryption of a 0x60 frame's block. */
final class CipherUtil {

	private CipherUtil() {
	}

	/**
	 * Triple-DES decryption in ECB mode without padding, with the 24-byte key. A block that can't
	 * be decrypted, such as one whose length is not a multiple of 8, gives an empty result.
	 */
	static byte[] transform(byte[] data, byte[] key24) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			return new byte[0];
		}
	}
}
