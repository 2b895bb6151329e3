/*
 * Mapping step that queries the index for the artist and track pair. It copies the first hit into
 * the mappee with code B and returns true; if there is no hit, it hands the mappee to the next
 * mapper.
 */
package com.weldatra.siren.mapper;

import java.util.Iterator;

public class ExactMapper extends Mapper
{

    public ExactMapper(MappingSource ms)
    {
        super(ms);
    }

    public boolean find(Mappee mappee)
    {
        // Called outside the try block, so an exception here propagates instead of being printed.
        Iterator iter = ms.findArtistTrackFromIndex(mappee, 1);
        try
        {
            if (iter.hasNext())
            {
                Mappee mapped = (Mappee)iter.next();
                mappee.copyFrom(mapped, true);
                mappee.setMappingCode("B");
                return true;
            }
        } catch (Exception e)
        {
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
