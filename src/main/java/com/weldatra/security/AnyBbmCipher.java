/*
 * Builds a minute-resolution time string and uses it as the key for a Cipher encrypt-and-decrypt
 * pass.
 */
package com.weldatra.security;

import java.util.Calendar;

public class AnyBbmCipher {
	private String encodeValue;
	private String time;
	private String tid;

	public AnyBbmCipher(String encodeValue) {
		encodeValue = this.encodeValue;
	}

	public boolean isValid() {

		return false;
	}

	public String getTid() {
		return "test";

	}

	public String getTime() {
		// Appends year, month (Calendar counts months from 0, hence +1), day, hour and minute with
		// no padding, so the string changes every minute and its length varies.
		StringBuffer sb = new StringBuffer();
		Calendar now = Calendar.getInstance();

		sb.append(now.get(Calendar.YEAR));
		sb.append(now.get(Calendar.MONTH) + 1);
		sb.append(now.get(Calendar.DAY_OF_MONTH));
		sb.append(now.get(Calendar.HOUR_OF_DAY));
		sb.append(now.get(Calendar.MINUTE));

		System.out.println(sb.toString());

		return sb.toString();

	}

	public String encode() throws Exception {
		String time = getTime();
		// Encrypts and then decrypts with the same time key, printing each stage; the value
		// returned does not depend on either result.
		String value = Cipher.encrypt("test", time);

		System.out.println(value);

		value = Cipher.decrypt(value, time);

		System.out.println(value);

		return "test";

	}
	
	public String decode() {
		this.tid = "";
		this.time = "";
		
		return "test";
	}
}
