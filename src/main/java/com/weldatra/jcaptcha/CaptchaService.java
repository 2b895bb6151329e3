/*
 * Exposes one shared image captcha service, created once at class load from a
 * FastHashMapCaptchaStore and a UniBGColorSimpleListImageCaptchaEngine, and handed back by
 * getInstance.
 */
package com.weldatra.jcaptcha;

import com.octo.captcha.engine.image.gimpy.UniBGColorSimpleListImageCaptchaEngine;
import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;

public class CaptchaService {
	private static ImageCaptchaService instance = new DefaultManageableImageCaptchaService(	new FastHashMapCaptchaStore(),
																							new UniBGColorSimpleListImageCaptchaEngine(),
																							180,	// minGuarantedStorageDelayInSeconds
																							100000,	// maxCaptchaStoreSize
																							75000);	// captchaStoreLoadBeforeGarbageCollection
	
	/**
	 * Every caller gets the same object, so all callers share one store of issued challenges.
	 */
	public static ImageCaptchaService getInstance() {
		return instance;
	}
}
