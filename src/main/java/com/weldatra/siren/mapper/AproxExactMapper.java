/*
 * Maps a mappee by taking candidates from the source's artist index and merging each with the
 * mappee into a fresh trial. The first trial that an exact mapping accepts is copied back with
 * code "C"; otherwise control passes to the next mapper.
 */
package com.weldatra.siren.mapper;

import java.util.HashMap;
import java.util.Iterator;

public class AproxExactMapper extends Mapper
{

    public AproxExactMapper(MappingSource ms)
    {
        super(ms);
    }

    public boolean find(Mappee mappee)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Iterator iter = ms.findArtistFromIndex(mappee, 1);
            while (iter.hasNext())
            {
                Mappee mapped = (Mappee)iter.next();
                // The mappee and then the candidate go into a separate trial, so the mappee stays
                // unchanged unless the exact mapping succeeds.
                Mappee trial = Mappee.create(new HashMap<String, String>());
                trial.copyFrom(mappee, true);
                trial.copyFrom(mapped, true);
                if (new ExactMapper(ms).map(trial))
                {
                    mappee.copyFrom(trial, true);
                    mappee.setMappingCode("C");
                    return true;
                }
            }
        } catch (Exception e)
        {
            // Any exception stops the search and is treated as no match.
            e.printStackTrace();
        }
        return false;
    }
    
    public boolean map(Mappee mappee)
    {
        if (find(mappee))
        {
            return true;
        }
        return callNextMapper(mappee);
    }

}
