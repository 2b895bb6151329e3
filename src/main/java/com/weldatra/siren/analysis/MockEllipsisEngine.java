/*
 * Expands a fixed set of English contractions into their full words, and restores a dropped final
 * g, for use wherever a SynonymEngine is expected.
 */
package com.weldatra.siren.analysis;

import java.io.IOException;
import java.util.HashMap;

public class MockEllipsisEngine implements SynonymEngine
{
    private static HashMap map = new HashMap();
    static
    {
        map.put("i'll", new String[] { "i", "will" });
        map.put("i'm", new String[] { "i", "am" });
        map.put("you're", new String[] { "you", "are" });
        map.put("we're", new String[] { "we", "are" });
        map.put("'em", new String[] { "them" });
        map.put("'til", new String[] { "until" });
    }
    public String[] getSynonyms(String word) throws IOException
    {
        // This check runs before the table lookup, so doin' becomes doing; a word with neither
        // this ending nor a table entry returns null.
        if (word.endsWith("in'"))
        {
            return new String[] { word.substring(0, word.length() - 1) + "g" };
        }
        return (String[])map.get(word);
    }

}
