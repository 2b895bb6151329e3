/*
 * JSP custom tag that, when its apply attribute equals "true" in any case, wraps the tag body in a
 * span whose class is smarttag, whose id is "SmartTag_" plus the parameter name, and which carries
 * the action as its name attribute and the onclick handler. When apply is anything else, the body
 * is output unwrapped. The container sets the attributes through the setters before doStartTag
 * opens the span and doEndTag closes it, and both methods test the same flag.
 */
package com.weldatra.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class SmartTag extends TagSupport {

	String strAction        = "";
	String strParameterName = "";
	String strOnClick       = "";
	/**
	 * Defaults to "false", so a tag without an apply attribute writes no span at all.
	 */
	String strApply         = "false";
	
	public int doStartTag() throws JspException {

		try {
			if (strApply.equalsIgnoreCase("true")) {
				pageContext.getOut().write("<span class=\"smarttag\"" + " id=\"SmartTag_" +  strParameterName + "\" ");
				pageContext.getOut().write(" name=\"" + strAction     + "\"");
				pageContext.getOut().write(" onclick=\"" + strOnClick + "\">");
			}
			// The body is always included, whether or not the span was opened around it.
			return EVAL_BODY_INCLUDE;
		}
		catch(Exception e) {
			System.out.println("SmartTag:" + e);
			throw new JspException("<SmartTag> error : " + e.getMessage());
		}
	}

	public int doEndTag() throws JspException {

		try {
			if (strApply.equalsIgnoreCase("true")) {
				// The close tag is guarded by the same check as the open tag, so the markup stays
				// balanced.
				pageContext.getOut().write("</span>");
			}
		}
		catch(IOException e) {
			System.out.println("SmartTag:" + e);
			throw new JspException("<SmartTag> error : " + e.getMessage());
		}
		return SKIP_BODY;
	}

	public void setAction(String strAction_) {
		strAction = strAction_;
	}

	public void setParameterName(String strParameterName_) {
		strParameterName = strParameterName_;
	}

	public void setOnClick(String strOnClick_) {
		strOnClick = strOnClick_;
	}

	public void setApply(String strApply_) {
		strApply = strApply_;
	}

}
