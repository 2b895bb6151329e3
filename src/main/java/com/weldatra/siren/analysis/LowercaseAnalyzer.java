/*
 * Builds a token stream that turns each field's whole input into one token with KeywordTokenizer
 * and then passes it through SymbolFilter.
 */
package com.weldatra.siren.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.TokenStream;

public class LowercaseAnalyzer extends Analyzer
{
    public TokenStream tokenStream(String fieldName, Reader reader)
    {
        TokenStream result = new KeywordTokenizer(reader);
        result = new SymbolFilter(result);
        return result;
    }

}
