/*
 * Writer whose init prepares an insert into QMZone on the connection given by MapWriter.create,
 * and whose finalize closes that statement; write returns false without using it.
 */
package com.weldatra.siren.mapper;

import java.sql.PreparedStatement;
import java.util.HashMap;

public class ITunesMapWriter extends MapWriter
{
    PreparedStatement pstmtInsert = null; 
    
    public ITunesMapWriter()
    {
    }
    
    public boolean write(Mappee mappee)
    {
        return false;
    }
    
    public void init(HashMap<String, Object> requestScope) throws Exception
    {
        super.init(requestScope);
        pstmtInsert = conn.prepareStatement("INSERT INTO QMZone (trackID, artistID, instanceID) VALUES (?,?,?)");
    }
    
    public void finalize()
    {
        if(pstmtInsert != null)
        {
            // Close errors are ignored, and clearing the field keeps a second call from closing
            // the statement again.
            try{pstmtInsert.close();pstmtInsert = null;}catch(Exception e){}
        }
    }
}
