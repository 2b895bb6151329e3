/*
 * Writer that stores nothing and prints one line per mappee. The line holds a status, then the
 * requested track, artist and instance from the request scope, then the mapped track and artist
 * with their ids.
 */
package com.weldatra.siren.mapper;

import java.util.HashMap;

public class DummyMapWriter extends MapWriter
{
    public void init(HashMap<String, Object> requestScope) throws Exception
    {
        super.init(requestScope);
    }

    public boolean write(Mappee mappee)
    {
        String mappingCD = mappee.getAsString("mappingcd");

        // A mappee without a mapping code prints FAILURE>, while one with code B prints
        // SUCCESS:B>; write returns true in both cases.
        String workState = "FAILURE>";
        if (mappingCD != null)
        {
            workState = "SUCCESS:" + mappingCD + ">";
        }

        System.out.print(workState);
        System.out.print(" ");

        System.out.print("[");
        // Relies on init having set requestScope, because the field is null until then and these
        // calls would throw.
        System.out.print(requestScope.get("trackname"));
        System.out.print(" | ");
        System.out.print(requestScope.get("artistname"));
        System.out.print(" | ");
        System.out.print(requestScope.get("instanceid"));
        System.out.print(" ]");

        System.out.print(" ");

        System.out.print(mappee.getAsString("trackname"));
        System.out.print("(");
        System.out.print(mappee.getAsString("trackid"));
        System.out.print(")");

        System.out.print(" ");

        System.out.print(mappee.getAsString("artistname"));
        System.out.print("(");
        System.out.print(mappee.getAsString("artistid"));
        System.out.print(")");

        System.out.println();
        return true;
    }
}
