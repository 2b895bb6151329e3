/*
 * Symmetric string encryption: RC4 keyed from an MD5 digest of the key string, with Base64 text as
 * the ciphertext. encrypt and decrypt with the same key round-trip, and the one-argument forms use
 * a fixed empty key on both sides.
 */
package com.weldatra.security;

import org.bouncycastle.util.encoders.Base64;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class Cipher {
	public static String encrypt(String input) {
		return encrypt(input, "");
	}

	public static String decrypt(String input) {
		return decrypt(input, "");
	}

	public static String encrypt(String input, String key) {
		return perform(input.getBytes(), key.getBytes(), true);
	}

	public static String decrypt(String input, String key) {
		return perform(input.getBytes(), key.getBytes(), false);
	}

	private static String perform(byte[] inputs, byte[] keys, boolean flag) {
		MD5Digest md5 = new MD5Digest();
		RC4Engine rc4 = new RC4Engine();

		byte[] outs = new byte[16];
		byte[] ciphers = new byte[16];
		byte[] results = new byte[inputs.length];

		md5.update(keys, 0, keys.length);
		md5.doFinal(outs, 0);

		// Builds the 16-byte RC4 key from the first 8 digest bytes as they are, followed by each
		// of those bytes combined with shifted copies of itself; digest bytes 8 to 15 are not
		// used.
		for (int i = 0; i < 8; i++) {
			ciphers[i] = outs[i];
			ciphers[i + 8] = (byte) ((outs[i] >> 1) & (outs[i] << 1));
		}

		if (!flag) {
			inputs = Base64.decode(inputs);
		}

		rc4.init(true, new KeyParameter(ciphers));
		rc4.processBytes(inputs, 0, inputs.length, results, 0);

		if (flag) {
			results = Base64.encode(results);
		}

		return new String(results).trim();
	}
}
