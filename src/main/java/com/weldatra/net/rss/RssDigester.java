/*
 * Turns a feed into a Channel using a Commons Digester built from an XML rules file; the rules
 * must leave a Channel as the parse result, or the cast throws ClassCastException.
 */
package com.weldatra.net.rss;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;

public class RssDigester {
	
	public Channel parse( String rule, InputStream in) throws Exception {
		// The rule path is prefixed with "file:/", so a path written without a leading slash is
		// still resolved from the filesystem root.
		URL rules = new URL( "file:/"+rule);
		Digester digester = DigesterLoader.createDigester( rules);
		
		Channel channel = (Channel)digester.parse( in);
		
		return channel;
	}
	
	public Channel parse( String rule, String rssFile) throws Exception {
		File in = new File( rssFile);
		return parse( rule, new FileInputStream( in));
	}
}
