/*
 * Rewrites a space- or tab-separated string so that each token is followed by a single space.
 * Tokens whose chars are all 255 or below also get "*", so "ab 가" becomes "ab* 가 ".
 */
package com.weldatra.lucene;

import java.io.StringWriter;
import java.util.StringTokenizer;

public class QueryStringConverter {

	public QueryStringConverter()
	{
		
	}
	
	public String convert(String str)
	{
		StringTokenizer st = new StringTokenizer(str, " \t");
		StringWriter sout = new StringWriter();
		
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			sout.write(token);
			
			// tokens of Latin-1 characters only get a trailing wildcard
			boolean bAlphaNumeric = true;
			for(int i=0; i<token.length(); i++) {
				if((int)token.charAt(i) > 255) {
					bAlphaNumeric = false;
					break;
				}
			}
			
			if(bAlphaNumeric)
				sout.write('*');
			sout.write(' ');
		}

		return sout.getBuffer().toString();
	}
}
