/*
 * Exposes one shared image captcha service, built with the library's default settings when the
 * class loads and returned unchanged by getInstance.
 */
package com.weldatra.captcha;

import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;

public class CaptchaServiceSingleton
{
	private static ImageCaptchaService instance = new DefaultManageableImageCaptchaService();
	
	public static ImageCaptchaService getInstance()
	{
		return instance;
	}
}
