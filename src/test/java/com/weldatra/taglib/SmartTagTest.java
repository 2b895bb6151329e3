/*
 * Drives SmartTag by hand on a MockPageContext, writing the body text itself between doStartTag
 * and doEndTag, and compares the mock response with and without apply.
 */
package com.weldatra.taglib;

import static org.junit.Assert.assertEquals;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class SmartTagTest {
	/** smarttag.jsp: the body is wrapped in a span only with apply="true". */
	@Test
	public void wrapsBodyOnlyWhenApplied() throws Exception {
		assertEquals("<span class=\"smarttag\" id=\"SmartTag_song1\"  name=\"play\" onclick=\"play(this)\">Tears</span>", render("true"));
		assertEquals("Tears", render("false"));
	}

	static String render(String apply) throws Exception {
		MockPageContext page = new MockPageContext();
		SmartTag tag = new SmartTag();
		tag.setPageContext(page);
		tag.setAction("play");
		tag.setParameterName("song1");
		tag.setOnClick("play(this)");
		tag.setApply(apply);
		// EVAL_BODY_INCLUDE means the body goes straight to the page's output, which the next line
		// mimics.
		assertEquals(Tag.EVAL_BODY_INCLUDE, tag.doStartTag());
		page.getOut().write("Tears");
		tag.doEndTag();
		// Flushing moves the writer's text into the mock response, which getContentAsString reads.
		page.getOut().flush();
		return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
	}
}
