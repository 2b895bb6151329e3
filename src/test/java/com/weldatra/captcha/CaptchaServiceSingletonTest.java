package com.weldatra.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class CaptchaServiceSingletonTest {
	/** captcha.jsp: an image for the session, then the check of a wrong answer. */
	@Test
	public void givesAnImageAndChecksTheAnswer() throws Exception {
		// The answer is checked under the id the image was made for. A wrong answer gives false,
		// not an exception.
		BufferedImage image = CaptchaServiceSingleton.getInstance().getImageChallengeForID("session1");
		assertEquals(200, image.getWidth());
		assertEquals(100, image.getHeight());
		assertFalse(CaptchaServiceSingleton.getInstance().validateResponseForID("session1", "wrong").booleanValue());
	}
}
