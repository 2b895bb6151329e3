package com.weldatra.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** AnyBgmEncoder and AnyBgmDecoder: a token of this minute decodes to its tid; one keyed two minutes ago does not. */
public class AnyBgmEncoderTest {
	@Test
	public void decoderReadsFreshTokensOnly() throws Exception {
		String token = Programs.run(AnyBgmEncoder.class, "12345678").trim();
		assertEquals("12345678", Programs.run(AnyBgmDecoder.class, token).trim());
		// getTime(-2) keys the token two minutes back, so the decoder prints nothing for it.
		assertEquals("", Programs.run(AnyBgmDecoder.class, AnyBgmEncoder.encrypt("tid=12345678", AnyBgmEncoder.getTime(-2))));
	}
}
