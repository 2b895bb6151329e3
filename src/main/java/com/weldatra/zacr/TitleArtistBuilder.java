/*
 * Builds one row of joined artist names and IDs per title. makeArtist first runs a configured lock
 * statement. It then walks the titles returned by the master query, calling makeDetailData for
 * each title to fill the shared fields msArtistNMs and msArtistIDs before binding them into the
 * insert statement. A title that fails is logged and passed to the exception statement, and the
 * loop goes on. After the loop an optional supplement statement runs, then the completion
 * statement; DBType, set through setDBMSVendor, picks the insert's parameter layout and defaults
 * to the MySQL one.
 */
package com.weldatra.zacr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

public class TitleArtistBuilder extends ArtistBuilder {
	/**
	 * Separator placed between both names and IDs, so three artists give text like "A, B, C" and
	 * "5, 9, 12".
	 */
	String msArtistDelimiter = ", ";
    /**
     * Maximum length in characters of the joined artist-name string; the ID string is not cut.
     */
    int miArtistLimit = 400;
	
    /**
     * Per-title results of the latest makeDetailData call, read by makeArtist right after that
     * call.
     */
    String msArtistNMs = "";
    String msArtistIDs = "";

    /**
     * 0 selects the MySQL parameter layout in makeArtist, 1 the SQL Server layout.
     */
    int DBType = 0;

    public TitleArtistBuilder(){
    	
    }    
    
    @Override
    public void setDBMSVendor(String DBMSVendor) {
		// Only the exact string "MSSQL" picks layout 1; "MySQL" and any other value give 0, and a
		// null vendor throws NullPointerException.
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
    	String titleName = ""; 

    	try {
    		// All statement texts come from sectionMap under these keys.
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
            
            // The lock statement runs before the master query; its affected-row count is logged
            // and reused as the total in each progress line.
            int lockCount = stmt.executeUpdate(lockQuery);
            logOut( "Lock records : " + lockCount );

            // The master result set must supply titleID, genreID, rls_date, titleName and
            // editionNo columns.
            rs = stmt.executeQuery(masterQuery );
            
            while (rs.next()) {
                //make detail data
            	
            	int titleID = 0;

                // Each row has its own try, so one failing title does not abort the batch.
                try {
                	titleID = rs.getInt("titleID");
                	int genreID = rs.getInt("genreID");
                	String rls_date = rs.getString("rls_date");
                	titleName = rs.getString("titleName");
                    
                    String editionNo = rs.getString("editionNo");

                    // Must run before binding, because it overwrites msArtistNMs and msArtistIDs,
                    // which the insert reads next.
                    makeDetailData(detailPsmt, titleID);
                    
                    // SQL Server layout has 15 parameters: the seven title values at 1 to 7,
                    // titleID alone at 8, then the same seven values at 9 to 15.
                    if (DBType == 1) {// SQL Server
                    	insertPsmt.setInt(1, titleID);
                    	insertPsmt.setInt(2, genreID);
                    	insertPsmt.setString(3, rls_date);
                    	insertPsmt.setString(4, titleName);
                    	insertPsmt.setString(5, msArtistNMs);
                    	insertPsmt.setString(6, msArtistIDs);
                    	insertPsmt.setString(7, editionNo);

                    	insertPsmt.setInt(8, titleID);
                    	
                    	insertPsmt.setInt(9, titleID);
                    	insertPsmt.setInt(10, genreID);
                    	insertPsmt.setString(11, rls_date);
                    	insertPsmt.setString(12, titleName);
                    	insertPsmt.setString(13, msArtistNMs);
                    	insertPsmt.setString(14, msArtistIDs);
                    	insertPsmt.setString(15, editionNo);

                    } else  {
                    	// MySQL layout has 13 parameters: the seven values at 1 to 7, then the
                    	// same values without titleID at 8 to 13.
                    	insertPsmt.setInt(1, titleID);
                    	insertPsmt.setInt(2, genreID);
                    	insertPsmt.setString(3, rls_date);
                    	insertPsmt.setString(4, titleName);
                    	insertPsmt.setString(5, msArtistNMs);
                    	insertPsmt.setString(6, msArtistIDs);
                    	insertPsmt.setString(7, editionNo);

                    	insertPsmt.setInt(8, genreID);
                    	insertPsmt.setString(9, rls_date);
                    	insertPsmt.setString(10, titleName);
                    	insertPsmt.setString(11, msArtistNMs);
                    	insertPsmt.setString(12, msArtistIDs);
                    	insertPsmt.setString(13, editionNo);
                    }
                    insertPsmt.executeUpdate();
                    
                    // The post-increment tests the old count, so gc runs on the first row (0),
                    // then on row 10001 (10000), row 20001 and so on.
                    if (processCount++ % 10000  == 0) {
                    	System.gc();
                    }

                    // Prints the locked count over the processed count, e.g. "500/3 : Name" after
                    // the third title.
                    System.out.println(lockCount + "/" + processCount + " : " + titleName);
                    
                } catch (Exception e) {
                	// Exceptions from makeDetailData arrive here as RuntimeException, so they take
                	// this path too.
                	System.out.println(" makeArtist (title:"+titleName+") ERROR : " + e.getMessage());
                	try {
                		// A titleID of 0 means the ID was never read, so no exception row is
                		// written; any failure while writing it is ignored.
                		if( titleID > 0 ){
                			exceptPsmt.setInt(1, titleID);
                			exceptPsmt.executeUpdate();
                		}
                    } catch (Exception ex) {}
                }
            }
            
            // The supplement statement is skipped when empty or set to the literal "NOOP".
            if(supplementQuery.length() > 0 && !supplementQuery.equals("NOOP"))
            	stmt.executeUpdate(supplementQuery);
            
            logOut( "Unlock records :" + processCount );
            
            // Reached only after the loop; an exception from the lock, master or supplement step
            // skips it and is rethrown.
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
     * Joins the title's artist names and IDs into msArtistNMs / msArtistIDs;
     * artist 127 or 533 replaces the whole list.
     * */
    private void makeDetailData(PreparedStatement pstmt, int titleID) {
        String nArtistNames = "";
        String nArtistIDs = "";
        // Cleared first, so a null statement or a failure leaves empty strings instead of the
        // previous title's artists.
        msArtistNMs = "";
        msArtistIDs = "";
        
        if( pstmt == null ) return;
        
        ResultSet rs = null;
        
        try {
        	pstmt.setInt(1, titleID);
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
            	int artistID = rs.getInt("artistID");
            	String artistName = rs.getString("artistName");
            		
        		// Example: rows (5,A),(9,B) give "A, B" and "5, 9"; rows (5,A),(127,X),(9,B) give
        		// "X" and "127", dropping earlier artists and never reading later rows.
        		if( artistID==127 || artistID==533 ){
        			nArtistNames = artistName;
        			nArtistIDs = Integer.toString(artistID);
        			break;
        		}else{
                    if (nArtistNames.length() > 0) {
                        nArtistNames += this.msArtistDelimiter;
                        nArtistIDs += this.msArtistDelimiter;               	
                    }
        			nArtistNames += artistName;
        			nArtistIDs += Integer.toString(artistID);
        		}
            }

        } catch (Exception e) {
        	// Wrapped as unchecked; the per-row catch in makeArtist turns it into an exception row
        	// for the title.
        	throw new RuntimeException(e);
        } finally{
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {}
        }

        // Only the name string is cut to its first 400 characters; a 450-character list keeps
        // characters 0 to 399.
        this.msArtistNMs = (nArtistNames.length()>this.miArtistLimit)? nArtistNames.substring(0,this.miArtistLimit) : nArtistNames;
        this.msArtistIDs = nArtistIDs;
    }
    
}
