/*
 * Contract for looking up the alternative forms of a word and returning them as an array.
 */
package com.weldatra.siren.analysis;

import java.io.IOException;

public interface SynonymEngine
{
    public String [] getSynonyms(String word) throws IOException;
}
