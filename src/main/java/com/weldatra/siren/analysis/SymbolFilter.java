/*
 * Rewrites each token from the wrapped stream: it drops a trailing possessive 's or a trailing
 * period, then removes punctuation characters, keeping the stripped form only if more than three
 * characters remain. The new token keeps the offsets, type and position increment of the old one.
 */
package com.weldatra.siren.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

public class SymbolFilter extends TokenFilter
{
    public SymbolFilter(TokenStream in)
    {
        super(in);
    }
    public final Token next() throws IOException
    {
        Token t = input.next();
        if (null == t)
        {
            return null;
        }
        
        String text = t.termText();
        String type = t.type();
        
        String refine = "";
        
        // The possessive check comes first, so a token such as x's. loses only its period.
        if (text.endsWith("'s") || text.endsWith("'S"))
        {
            refine = text.substring(0, text.length() - 2);
        } else if (text.endsWith("."))
        {
            refine = text.substring(0, text.length() - 1);
        } else
        {
            refine = text;
        }
        
        String filter = "`~!@#$%^&*()_-+={}[]|\\<>,./?;\':\"\u00b2";
        StringBuffer sb = new StringBuffer(refine.length());
        for (int i = 0; i < refine.length(); i++)
        {
            char c = refine.charAt(i);
            if(filter.indexOf(c) == -1)
            {
                sb.append(c);
            }
        }
        // Use the symbol-free text only when more than 3 characters remain.
        if (sb.length() > 3)
        {
            // For example, U.S. becomes U.S once the period is cut, and stripping leaves only US,
            // which has two characters, so U.S is kept; AC/DC becomes ACDC.
            refine = sb.toString();
        }
        
        Token nt = new Token(refine, t.startOffset(), t.endOffset(), type);
        nt.setPositionIncrement(t.getPositionIncrement());
        
        return nt;
    }
}
