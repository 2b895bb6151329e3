/*
 * Records a successful mapping in the database as a single transaction. It links the track to the
 * instance in QMZone if they are not yet linked, and flags the matching title, track and artist
 * rows and their pool tables as mapped. It then stores the track, artist and mapping code on the
 * instance row. Any exception rolls back every change, and write returns false. The statements use
 * T-SQL forms such as if not exists and UPDATE ... FROM.
 */
package com.weldatra.siren.mapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class InstanceMapWriter extends MapWriter
{

    public InstanceMapWriter()
    {

    }

    public boolean write(Mappee mappee)
    {
        boolean oldAutoCommit = true;
        boolean retValue = false;
        Statement stmt = null;
        PreparedStatement pstmtZone = null;
        PreparedStatement pstmtInstance = null;
        String sQuery = ""; // Initialized to avoid warning
        try
        {
            // The caller's auto-commit setting is saved so the finally block can restore it, since
            // the transaction needs auto-commit off here.
            oldAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);

            stmt = conn.createStatement();

            // The ids come from the mappee fields instanceid, trackid and artistid; an exception
            // while reading them also leads to the rollback path.
            int instanceID = mappee.getAsInt("instanceid");
            int trackID = mappee.getAsInt("trackid");
            int artistID = mappee.getAsInt("artistid");
            String mappingCD = mappee.getAsString("mappingcd");
            System.out.println("InstanceMW : instanceID<" + instanceID + "> trackID<" + trackID + "> artistID<"
                    + artistID + ">");

            sQuery = "if not exists (select trackID from QMZone WHERE trackID=? AND instanceID=?) "
                    + "INSERT INTO QMZone (trackID, instanceID, artistID) VALUES (?, ?, ?)";
            // Parameters 1 and 2 feed the existence check and 3 to 5 feed the insert, so the same
            // track and instance ids are bound twice; a pair that is already present is left as it
            // is.
            pstmtZone = conn.prepareStatement(sQuery);
            pstmtZone.clearParameters();
            pstmtZone.setInt(1, trackID);
            pstmtZone.setInt(2, instanceID);
            pstmtZone.setInt(3, trackID);
            pstmtZone.setInt(4, instanceID);
            pstmtZone.setInt(5, artistID);
            pstmtZone.executeUpdate();

            // Update QMTitle

            sQuery = "UPDATE t SET t.isMap='Y' FROM QMTitle t, " + "(select titleID from QMTitleTrack WHERE trackID="
                    + trackID + ") o " + "WHERE t.titleID=o.titleID AND t.isMap='N'";
            // Flags every title that contains this track; the ids are ints joined straight into
            // the SQL text, and the isMap='N' condition means rows already flagged are not touched
            // again.
            stmt.executeUpdate(sQuery);

            // Update QMTitlePool

            sQuery = "UPDATE t SET t.isMap='Y' FROM QMTitlePool t, (select titleID from QMTitleTrack WHERE trackID="
                    + trackID + ") o " + "WHERE t.titleID=o.titleID AND t.isMap='N'";

            stmt.executeUpdate(sQuery);

            // for update QMTrack
            sQuery = "UPDATE QMTrack SET isMap='Y' WHERE trackID=" + trackID + " AND isMap='N'";

            stmt.executeUpdate(sQuery);

            // for update QMTrackPool
            sQuery = "UPDATE QMTrackPool SET isMap='Y' WHERE trackID=" + trackID + " AND isMap='N'";

            stmt.executeUpdate(sQuery);

            // for update QMArtist
            sQuery = "UPDATE QMArtist SET isMap='Y' WHERE artistID=" + artistID + " AND isMap='N'";

            stmt.executeUpdate(sQuery);

            // for update QMArtistPool
            sQuery = "UPDATE QMArtistPool SET isMap='Y' WHERE artistID=" + artistID + " AND isMap='N'";

            stmt.executeUpdate(sQuery);

            // for update QMInstance
            sQuery = "UPDATE QMInstance set trackID=?, artistID=?, mappingCD=? WHERE instanceID=?";
            // String.valueOf turns a missing mapping code into the text null rather than an SQL
            // NULL.
            pstmtInstance = conn.prepareStatement(sQuery);
            pstmtInstance.setInt(1, trackID);
            pstmtInstance.setInt(2, artistID);
            pstmtInstance.setString(3, String.valueOf(mappingCD));
            pstmtInstance.setInt(4, instanceID);
            pstmtInstance.executeUpdate();

            // Reached only after all eight statements have run, so the mapping is stored whole or
            // not at all.
            conn.commit();
            retValue = true;
        } catch (Exception se)
        {
            try
            {
                // Rollback errors are ignored so that the original exception is still printed
                // below.
                conn.rollback();
            } catch (Exception ex)
            {
            }
            System.out.println("InstanceMapWriter.write : " + se.toString());
            retValue = false;
        } finally
        {
            try
            {
                // Each cleanup step has its own try block, so one failure does not skip the closes
                // after it.
                conn.setAutoCommit(oldAutoCommit);
            } catch (SQLException se2)
            {
            }
            try
            {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e)
            {
            }
            try
            {
                if (pstmtZone != null)
                    pstmtZone.close();
            } catch (Exception e)
            {
            }
            try
            {
                if (pstmtInstance != null)
                    pstmtInstance.close();
            } catch (Exception e)
            {
            }
        }

        return retValue;
    }

    public void init(HashMap<String, Object> requestScope) throws Exception
    {
        super.init(requestScope);
    }

    public void finalize()
    {
    }
}
