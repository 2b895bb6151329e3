/*
 * Encrypts "tid=" followed by an id with RC4, keyed by the MD5 digest of the current minute's time
 * string. The result is Base64 text that AnyBgmDecoder can check while that minute is still within
 * its window.
 */
package com.weldatra.security;

import org.bouncycastle.util.encoders.Base64;

import java.util.Calendar;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class AnyBgmEncoder {
	public static String encrypt(String input, String key) {
		return perform(input.getBytes(), key.getBytes(), true);
	}
	
	/**
	 * RC4 is a stream cipher, so the same keyed pass serves both directions. The flag only chooses
	 * whether Base64 is applied after the pass (encrypt) or removed before it (decrypt).
	 */
	static String perform(byte[] inputs, byte[] keys, boolean flag) {
		MD5Digest md5 = new MD5Digest();
		RC4Engine rc4 = new RC4Engine();
		
		byte[] outs = new byte[16];
		byte[] ciphers = new byte[16];
		// Sized from the raw input; when decrypting, Base64 decoding shrinks the input, so
		// trailing zero bytes stay in the array and trim removes them.
		byte[] results = new byte[inputs.length];
		
		md5.update(keys, 0, keys.length);
		md5.doFinal(outs, 0);

		if (!flag) {
			inputs = Base64.decode(inputs);
		}
		
		rc4.init(true, new KeyParameter(outs));
		rc4.processBytes(inputs, 0, inputs.length, results, 0);
		
		if (flag) {
			results = Base64.encode(results);
		}
		
		return new String(results).trim();
	}
	
	public static String getTime(int min) {
		StringBuffer sb = new StringBuffer();
		Calendar now = Calendar.getInstance();

		now.add(Calendar.MINUTE, min);
		
		sb.append(now.get(Calendar.YEAR));
		sb.append(now.get(Calendar.MONTH) + 1);
		sb.append(now.get(Calendar.DAY_OF_MONTH));
		sb.append(now.get(Calendar.HOUR_OF_DAY));
		sb.append(now.get(Calendar.MINUTE));

		return sb.toString();

	}
	
	public static String encode(String tid) {
		String key = getTime(0);

		StringBuffer sb = new StringBuffer();
		
		sb.append(new StringBuilder("tid=").append(tid).toString());
		String enc = encrypt(sb.toString(), key);
		
		return enc;
	}
	
	public static void main(String args[]) throws Exception {
		String key = args[0];
		
		System.out.println(encode(key));
	}
	
}
