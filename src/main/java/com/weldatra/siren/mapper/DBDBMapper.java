/*
 * Mapping step that looks up artist and track in the database. If any result comes back, it copies
 * the first into the mappee and marks it with code B; otherwise the next mapper is tried.
 */
package com.weldatra.siren.mapper;

import java.util.Iterator;

public class DBDBMapper extends Mapper
{

    public DBDBMapper(MappingSource ms)
    {
        super(ms);
    }

    private boolean find(Mappee mappee)
    {
        // This call sits outside the try block, so an exception it throws reaches the caller
        // instead of being printed.
        Iterator iter = ms.findArtistTrackFromDB(mappee, 1);
        try
        {
            if (iter.hasNext())
            {
                Mappee mapped = (Mappee)iter.next();
                mappee.copyFrom(mapped, false);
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
