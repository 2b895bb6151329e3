/*
 * Token filter whose next() always returns null, so a stream wrapped in it ends at once and never
 * reads from its input.
 */
package com.weldatra.siren.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

public class NumberBreakFilter extends TokenFilter
{

    public NumberBreakFilter(TokenStream in)
    {
        super(in);
    }

    @Override
    public Token next() throws IOException
    {
        return null;
    }

}
