/*
 * Returns hard-coded synonym sets for a few abbreviations, with each entry listing the other
 * members of its group, so ft, feat and featuring each map to the other two.
 */
package com.weldatra.siren.analysis;

import java.io.IOException;
import java.util.HashMap;

public class MockSynonymEngine implements SynonymEngine
{
    private static HashMap map = new HashMap();
    static
    {
        map.put("ft", new String[] { "feat", "featuring" });
        map.put("feat", new String[] { "ft", "featuring" });
        map.put("featuring", new String[] { "ft", "feat" });
        
        map.put("st", new String[] { "saint" });
        map.put("saint", new String[] { "st" });
    }
    public String[] getSynonyms(String word) throws IOException
    {
        // Unknown words return null, and the lookup is case-sensitive, so Feat finds nothing.
        return (String[])map.get(word);
    }

}
