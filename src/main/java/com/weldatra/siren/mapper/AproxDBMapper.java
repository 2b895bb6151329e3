/*
 * Mapping step that walks the artist candidates from the index. It applies each candidate to the
 * mappee and then tries a fresh DBDBMapper on it. The first success marks the mappee with code C;
 * otherwise the mappee goes to the next mapper.
 */
package com.weldatra.siren.mapper;

import java.util.Iterator;

public class AproxDBMapper extends Mapper
{

    public AproxDBMapper(MappingSource ms)
    {
        super(ms);
    }

    private boolean find(Mappee mappee)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Iterator iter = ms.findArtistFromIndex(mappee, 1);
            while (iter.hasNext())
            {
                Mappee mapped = (Mappee)iter.next();
                mappee.copyFrom(mapped, true);
                if (new DBDBMapper(ms).map(mappee))
                {
                    mappee.setMappingCode("C");
                    return true;
                }
            }
        } catch (Exception e)
        {
            // Exceptions are printed and swallowed, so a failure here falls through to the next
            // mapper instead of propagating.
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
