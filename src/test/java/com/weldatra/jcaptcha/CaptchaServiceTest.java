/*
 * Asks the CaptchaService singleton for an image for one session. It checks the 200x100 size and
 * the #EFEFEF background at the top-left pixel, then checks that the answer WXYZ is refused.
 */
package com.weldatra.jcaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class CaptchaServiceTest {
	/** jcaptcha.jsp: an image of UniBGColorSimpleListImageCaptchaEngine (200x100 on #EFEFEF), then a wrong answer. */
	@Test
	public void givesAnImageOnItsBackgroundAndChecksTheAnswer() throws Exception {
		BufferedImage image = CaptchaService.getInstance().getImageChallengeForID("session1");
		assertEquals(200, image.getWidth());
		assertEquals(100, image.getHeight());
		// getRGB puts alpha in the top eight bits. The mask keeps only the colour.
		assertEquals(0xEFEFEF, image.getRGB(0, 0) & 0xFFFFFF);
		assertFalse(CaptchaService.getInstance().validateResponseForID("session1", "WXYZ").booleanValue());
	}
}
