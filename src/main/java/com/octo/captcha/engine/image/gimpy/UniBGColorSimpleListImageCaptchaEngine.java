package com.octo.captcha.engine.image.gimpy;

import com.octo.captcha.component.image.backgroundgenerator.BackgroundGenerator;
import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.fontgenerator.FontGenerator;
import com.octo.captcha.component.image.fontgenerator.TwistedAndShearedRandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.textpaster.TextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.image.wordtoimage.WordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;
import com.octo.captcha.engine.image.ListImageCaptchaEngine;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.Color;

/**
 * gimpy를 제공하는 ImageCaptchaEngine 클래스.
 * ListImageCaptchaEngine을 상속받는다.
 * 이미지의 배경은 단색이다.(UniColorBackgroundGenerator)
 * 이미지에 추가되는 글자는 대문자 알파벳 중에서 랜덤으로 선택된다.(RandomWordGenerator)
 * 글자 색은 검정색을 사용한다.(RandomTextPaster)
 * 이미지 글자는 Twisted 처리가 된다.(TwistedAndShearedRandomFontGenerator)
 */
public class UniBGColorSimpleListImageCaptchaEngine extends ListImageCaptchaEngine {
    
    /**
     * Factories 를 생성한다.
     * WordGenerator, TextPaster, BackgroundGenerator, FontGenerator, WordToImage 객체를 생성하고
     * 최종적으로 GimpyFactory 객체를 생성하여 addFactory() 를 실행한다.
     */
    protected void buildInitialFactories() {
    	
    	// 원하는 글자의 범위를 설정한다. RandomWordGenerator는 이 중에 글자를 선택한다.
        WordGenerator wgen = new RandomWordGenerator("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        // 아래와 같이 색을 명시한다.
        TextPaster textPaster = new RandomTextPaster(new Integer(4), new Integer(4), Color.BLACK);

        // 배경색을 설정한다. RGB 방식으로 설정한다.
        BackgroundGenerator backgroundGenerator = new UniColorBackgroundGenerator(new Integer(200), new Integer(100),
            new Color(239, 239, 239));
        // 글자 크기를 설정한다.
        FontGenerator fontGenerator = new TwistedAndShearedRandomFontGenerator(new Integer(25), new Integer(30));
        // Font, background and text paster are joined into one renderer that draws each generated
        // word; the GimpyFactory below pairs it with the uppercase word generator.
        WordToImage word2image = new ComposedWordToImage(fontGenerator, backgroundGenerator, textPaster);
        // This is the only factory added here, so every captcha from this engine uses the same
        // alphabet, colours and font size range.
        addFactory(new GimpyFactory(wgen, word2image));
    }

}
