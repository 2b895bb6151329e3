/*
 * Checks the text and XML helpers directly, with no database or child process.
 */
package com.weldatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

/** The text and config rules that the indexers, charts and crawlers rest on. */
public class TextRulesTest {
	@Test
	public void chartTitlesAreCutByDisplayWidth() {
		assertEquals("Tears", TextHandler.adjustStringToRestrictedWidth("Tears", 5));
		// Width 6 fits "사랑" plus "..". This is consistent with each Hangul syllable taking two
		// columns and each dot one: 2 + 2 + 1 + 1 = 6.
		assertEquals("사랑..", TextHandler.adjustStringToRestrictedWidth("사랑의 노래", 6));
		assertEquals("", TextHandler.adjustStringToRestrictedWidth(null, 6));
	}

	@Test
	public void templatesAndNamesAreReplacedLiterally() {
		// "?" is matched literally, not as a regex symbol.
		assertEquals("indices20070301/", TextHandler.replace("indices?/", "?", "20070301"));
		// Each single backslash in C:\data becomes two; the pattern is taken literally here too.
		assertEquals("C:\\\\data", TextHandler.replace("C:\\data", "\\", "\\\\"));
		assertEquals("김종국", TextHandler.removeWhitespace(" 김 종국\t"));
		assertTrue(TextHandler.IsCJKString("Sweet 김종국"));
		assertFalse(TextHandler.IsCJKString("Sweet"));
		// The numeric reference &#39; is decoded along with the named entities.
		assertEquals("Tom & Jerry's <3>", TextHandler.unescapeXML("Tom &amp; Jerry&#39;s &lt;3&gt;"));
	}

	@Test
	public void configValuesAreNullOrEmptyWhenAbsent() throws Exception {
		Document doc = XMLUtil.parseFromXMLString("<Q><Section name=\"artist\"><Query><![CDATA[SELECT a FROM t WHERE x<1]]></Query></Section></Q>");
		// CDATA content comes back as raw text, with its < left as is.
		assertEquals("SELECT a FROM t WHERE x<1", XMLUtil.getTextValueOf(doc.getDocumentElement(), "Query"));
		// A missing child element gives null.
		assertNull(XMLUtil.getTextValueOf(doc.getDocumentElement(), "WorkerClass"));
		assertEquals("artist", XMLUtil.getAttrTextValueOf(XMLUtil.getFirstElementByTagName(doc, "Section"), "name"));
		// A missing attribute gives an empty string rather than null.
		assertEquals("", XMLUtil.getAttrTextValueOf(doc.getDocumentElement(), "name"));
	}
}
