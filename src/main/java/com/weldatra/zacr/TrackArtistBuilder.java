/*
 * Builds one row of joined artist names and IDs per track, following the same lock, master, detail
 * and insert sequence as the title builder. makeArtist runs the lock statement and walks the
 * tracks returned by the master query. For each track, makeDetailData fills msArtistNMs and
 * msArtistIDs from the detail query, and makeArtist binds them with the track values into the
 * insert. A failing track is logged and its trackID passed to the exception statement while the
 * loop continues, and after the loop only the completion statement runs. Unlike the title builder,
 * makeDetailData filters artists by an isMain flag and keeps artist 127 or 533 only as a fallback.
 */
package com.weldatra.zacr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

public class TrackArtistBuilder extends ArtistBuilder {

	/**
	 * No space follows the separator, so joined values look like "A,B" and "5,9".
	 */
	String msArtistDelimiter = ",";
    int miArtistLimit = 400;
    
    /**
     * Null until the first makeDetailData call, which sets both to empty strings at its start
     * before makeArtist reads them.
     */
    String msArtistNMs;
    String msArtistIDs;

    /**
     * 0 selects the MySQL parameter layout in makeArtist, 1 the SQL Server layout.
     */
    int DBType = 0;

    public TrackArtistBuilder(){
    	
    }    
    
    @Override
    public void setDBMSVendor(String DBMSVendor) {
		// Only "MSSQL" picks layout 1; any other string gives 0, and null throws
		// NullPointerException.
		if( DBMSVendor.equals("MySQL") )
			DBType = 0;
		else if( DBMSVendor.equals("MSSQL") )
			DBType = 1;
		else{
			DBType = 0;
		}    	
    }
    
    @Override
    public int makeArtist(Connection conn, HashMap sectionMap) throws Exception {
    	Statement stmt = null;
    	PreparedStatement detailPsmt = null;
    	PreparedStatement insertPsmt = null;
    	PreparedStatement exceptPsmt = null;
    	ResultSet rs = null;
    	
    	int processCount = 0;

    	try {
    		String lockQuery = (String)sectionMap.get("LockForArtist");
    		String masterQuery = (String)sectionMap.get("MasterForArtist");
    		String detailQuery = (String)sectionMap.get("DetailForArtist");
    		String insertQuery = (String)sectionMap.get("InsertForArtist");
    		String updateQuery = (String)sectionMap.get("UpdateForArtist");
    		String completeQuery = (String)sectionMap.get("CompleteArtist"); 
    		String exceptionQuery = (String)sectionMap.get("ExceptionForArtist");
    		String supplementQuery = (String)sectionMap.get("SupplementForArtist"); 

    		// The three parameterized statements are prepared once and reused for every master
    		// row.
    		detailPsmt = conn.prepareStatement(detailQuery);
    		insertPsmt = conn.prepareStatement(insertQuery);
        	exceptPsmt = conn.prepareStatement(exceptionQuery);
        	
            stmt = conn.createStatement();
            
            // The lock statement's affected-row count is logged and reused as the total in each
            // progress line.
            int lockCount = stmt.executeUpdate(lockQuery);
            logOut( "Lock records : " + lockCount );

            // The master rows must supply trackID, titleID, genreID, rls_date, trackName, discno,
            // side and trackno.
            rs = stmt.executeQuery(masterQuery );
            
            while (rs.next()) {
                //make detail data
            	
            	int trackID = 0;
            	// Reset on each row, so the error message names this track, or is blank if its
            	// name was not yet read.
            	String trackName = "";

                try {
                	trackID = rs.getInt("trackID");
                	
                	int titleID = rs.getInt("titleID");
                	int genreID = rs.getInt("genreID");
                	
                	String rls_date = rs.getString("rls_date");
                	trackName = rs.getString("trackName");
                    
                    // Disc, side and track numbers are read as ints but bound as strings, so a SQL
                    // NULL arrives as "0".
                    int discno = rs.getInt("discno");
                    int sideno = rs.getInt("side");
                    int trackno = rs.getInt("trackno");

                    // Must run before binding, because it overwrites the artist fields that the
                    // insert reads.
                    makeDetailData(detailPsmt, trackID);
                    
                    // SQL Server layout has 21 parameters: ten track values at 1 to 10, trackID
                    // alone at 11, then the same ten values at 12 to 21.
                    if (DBType == 1) {// SQL Server
                    	insertPsmt.setInt(1, trackID);
                    	insertPsmt.setInt(2, titleID);
                    	insertPsmt.setInt(3, genreID);
                    	insertPsmt.setString(4, rls_date);
                    	insertPsmt.setString(5, trackName);
                    	insertPsmt.setString(6, msArtistNMs);
                    	insertPsmt.setString(7, msArtistIDs);
                    	insertPsmt.setString(8, Integer.toString(discno));
                    	insertPsmt.setString(9, Integer.toString(sideno));
                    	insertPsmt.setString(10, Integer.toString(trackno));

                    	insertPsmt.setInt(11, trackID);
                    	
                    	insertPsmt.setInt(12, trackID);
                    	insertPsmt.setInt(13, titleID);
                    	insertPsmt.setInt(14, genreID);
                    	insertPsmt.setString(15, rls_date);
                    	insertPsmt.setString(16, trackName);
                    	insertPsmt.setString(17, msArtistNMs);
                    	insertPsmt.setString(18, msArtistIDs);
                    	insertPsmt.setString(19, Integer.toString(discno));
                    	insertPsmt.setString(20, Integer.toString(sideno));
                    	insertPsmt.setString(21, Integer.toString(trackno));

                    } else  {
                    	// MySQL layout has 19 parameters: ten values at 1 to 10, then the same
                    	// values without trackID at 11 to 19.
                    	insertPsmt.setInt(1, trackID);
                    	insertPsmt.setInt(2, titleID);
                    	insertPsmt.setInt(3, genreID);
                    	insertPsmt.setString(4, rls_date);
                    	insertPsmt.setString(5, trackName);
                    	insertPsmt.setString(6, msArtistNMs);
                    	insertPsmt.setString(7, msArtistIDs);

                    	insertPsmt.setString(8, Integer.toString(discno));
                    	insertPsmt.setString(9, Integer.toString(sideno));
                    	insertPsmt.setString(10, Integer.toString(trackno));

                    	insertPsmt.setInt(11, titleID);
                    	insertPsmt.setInt(12, genreID);
                    	insertPsmt.setString(13, rls_date);
                    	insertPsmt.setString(14, trackName);
                    	insertPsmt.setString(15, msArtistNMs);
                    	insertPsmt.setString(16, msArtistIDs);

                    	insertPsmt.setString(17, Integer.toString(discno));
                    	insertPsmt.setString(18, Integer.toString(sideno));
                    	insertPsmt.setString(19, Integer.toString(trackno));

                    }
                    insertPsmt.executeUpdate();
                    
                    // The post-increment tests the old count, so gc runs on the first row, then on
                    // rows 10001, 20001 and so on.
                    if (processCount++ % 10000  == 0) {
                    	System.gc();
                    }

                    System.out.println(lockCount + "/" + processCount + " : " + trackName);
                    
                } catch (Exception e) {
                	
                	// Exceptions from makeDetailData arrive here as RuntimeException and are
                	// handled the same way.
                	System.out.println(" makeArtist (track:"+trackName+") ERROR : " + e.getMessage());
                	
                	try {
                		// A trackID of 0 means the ID was never read, so no exception row is
                		// written; failures while writing it are ignored.
                		if( trackID > 0 ){
                			exceptPsmt.setInt(1, trackID);
                			exceptPsmt.executeUpdate();
                		}
                    } catch (Exception ex) {}
                }
            }
            
            logOut( "Unlock records :" + processCount );
            
            // Reached only after the loop; an exception from the lock or master step skips it and
            // is rethrown.
            stmt.executeUpdate(completeQuery);

        } catch (Exception e) {
        	throw e;
        } finally{
            // Each close has its own try, so one failing close still lets the rest run.
            try {
                if(rs != null) rs.close();
            } catch(Exception ex) {}
            try {
                if(stmt != null) stmt.close();
            } catch(Exception ex) {}
            try {
                if(exceptPsmt != null) exceptPsmt.close();
            } catch(Exception ex) {}
            try {
                if(detailPsmt != null) detailPsmt.close();
            } catch(Exception ex) {}
            try {
                if(insertPsmt != null) insertPsmt.close();
            } catch(Exception ex) {}            
        }
        return processCount;		
    }
    
    private void logOut( String logStr ){
    	System.out.println(new Date().toString() + "] " + logStr);
    }
    
    /**
     * Joins the track's artist names and IDs into msArtistNMs / msArtistIDs,
     * stopping at the first non-main artist after the main ones; artist 127 or 533
     * is only used when no other artist was found.
     * */
    private void makeDetailData(PreparedStatement pstmt, int trackID) {
        String vArtistNM = "";
        String vArtistID = "";
        String artistNMs = "";
        String artistIDs = "";
        
        // Cleared before anything else, so a null statement or a failure leaves empty strings
        // rather than the previous track's artists.
        msArtistNMs = "";
        msArtistIDs = "";
        
        // Turns true at the first row flagged Y; from then on, the first row not flagged Y ends
        // the scan.
        boolean isMainY = false;
        
        if( pstmt == null ) return;
        
        ResultSet rs = null;
        
        try {

        	pstmt.setInt(1, trackID);
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
            	int artistID = rs.getInt("artistID");
            	// A null artistName or isMain throws here, which becomes a RuntimeException and
            	// marks the track as failed.
            	String artistName = rs.getString("artistName").trim();
            	String isMain = rs.getString("isMain").trim().toUpperCase();

            	// Example: flags N, Y, Y, N, Y accept rows 1 to 3 and stop at row 4; rows before
            	// the first Y are kept.
            	if( !isMainY ){
                	if( isMain.equals("Y") ) isMainY = true;
            	} else{
            		if( !isMain.equals("Y") ) break;
            	}
            	
        		// Artist 127 or 533 is held aside rather than joined; if several appear among the
        		// accepted rows, the last one wins.
        		if( artistID==127 || artistID==533 ){
            		vArtistNM = artistName;
            		vArtistID = Integer.toString(artistID);
        		}else{
                    if (artistNMs.length() > 0) {
                    	artistNMs += this.msArtistDelimiter;
                    	artistIDs += this.msArtistDelimiter;               	
                    }
                    artistNMs += artistName;
                    artistIDs += Integer.toString(artistID);
        		}
            }

        } catch (Exception e) {
        	throw new RuntimeException(e);
        } finally{
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {}
        }
        
        // The held-aside artist is used only when nothing else was joined; e.g. accepted rows
        // (127,X),(9,B) give "B" and "9", while (127,X) alone gives "X" and "127".
        if( artistNMs.length()==0 ){
        	msArtistNMs = vArtistNM;
        	msArtistIDs = vArtistID;
        } else{
        	msArtistNMs = artistNMs;
        	msArtistIDs = artistIDs;
        }

    	// Only the names are cut to 400 characters; the ID string keeps its full length.
    	msArtistNMs = (msArtistNMs.length()>miArtistLimit)? msArtistNMs.substring(0,miArtistLimit):msArtistNMs;
    }
    
    
}
