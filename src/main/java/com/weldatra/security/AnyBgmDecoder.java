/*
 * Checks a token from AnyBgmEncoder.encode by decrypting it with keys built from the current
 * minute and earlier minutes. It accepts the first plaintext that starts with "tid=", and the text
 * after that prefix becomes the tid. The result is worked out once, and later calls to either
 * isValid return the cached answer.
 */
package com.weldatra.security;

public class AnyBgmDecoder {
	private String encodeValue;
	private String decodeValue;
	private String tid;
	private boolean valid = false;
	private boolean isParse = false;

	public AnyBgmDecoder(String encodeValue) {
		this.encodeValue = encodeValue;
	}

	public static String decrypt(String input, String key) {
		return AnyBgmEncoder.perform(input.getBytes(), key.getBytes(), false);
	}

	/**
	 * Swallows decryption errors and leaves decodeValue unchanged.
	 */
	private void decode(int timePos) {
		try {
			decodeValue = decrypt(encodeValue, AnyBgmEncoder.getTime(timePos));
		} catch (Exception ex) {
		}
	}
	
	private boolean parse() {
		if (decodeValue != null && decodeValue.startsWith("tid=")) {
			int pos = decodeValue.indexOf("tid=");
			tid = decodeValue.substring(pos + 4);
			
			return true;
		}
		
		return false;
	}

	public boolean isValid() {
		if (isParse) {
			return valid;
		}

		isParse = true;
		
		//current min
		decode(0);
		
		if (!parse()) {
			//previous min
			decode(-1);
			
			if (!parse()) {
				return false;
			}
		}
		
		valid = true;
		return true;
	}
	
	public boolean isValid(int min) {
		if (isParse) {
			return valid;
		}

		isParse = true;
		int lcnt = min * -1;
		// Tries minute offsets 0, -1, and so on down to -min. For example, min 2 tries the current
		// minute and the two before it.
		for (int i = 0; i >= lcnt; i--) {
			decode(i);
			
			if (parse()) {
				valid = true;
				return true;
			}
		}

		return false;
	}
	

	public String getTid() {
		return this.tid;
	}
	
	public static void main(String args[]) throws Exception {
		AnyBgmDecoder decoder = new AnyBgmDecoder(args[0]);
		if (decoder.isValid()) {
			System.out.println(decoder.getTid());
		}
		
	}
}
