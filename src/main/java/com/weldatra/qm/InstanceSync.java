/*
 * Batch job that maps every active, not-yet-mapped QMInstance row to the catalogue. Each row's
 * artist and track names go through a SirenMapper built over a fixed list of index directories.
 * The returned MappingResult quality picks the InstanceMatcher path, and makeQMZone then records
 * the link. Auto-commit is off during the loop, so each row's writes commit together or are rolled
 * back when a step throws, and the job then moves on to the next row.
 */
package com.weldatra.qm;

import com.weldatra.siren.MappingResult;
import com.weldatra.siren.SirenMapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;

public class InstanceSync {

  public static void qmSynchronization(Connection conn) {
    Statement stmt = null;
    ResultSet rs = null;
    StringBuffer sbSql = new StringBuffer();
    
    try {
      qmUtil.logOut("===== QMInstance Mapping Job Start. =====");
      Calendar startDate = Calendar.getInstance();
      
      String iArtistNM;
      String iTrackNM;
      int iArtistID;
      
      // 매핑대상(isMap = 'N') QMInstance 추출
      sbSql.setLength(0);
      sbSql.append("SELECT instanceID, itrackNM, iartistID, iartistNM ");
      sbSql.append("  FROM QMInstance ");
      sbSql.append(" WHERE activeYN = 'Y' ");
      sbSql.append("   AND isMap = 'N' ");
      
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sbSql.toString());

      // Built once and reused for every row.
      SirenMapper mapper = new SirenMapper(new String[]{
          "D:\\QBOX\\indicesF\\mapping-A",
          "D:\\QBOX\\indicesF\\mappingABC",
          "D:\\QBOX\\indicesF\\mappingDEF",
          "D:\\QBOX\\indicesF\\mappingGHI",
          "D:\\QBOX\\indicesF\\mappingJKL",
          "D:\\QBOX\\indicesF\\mappingMNO",
          "D:\\QBOX\\indicesF\\mappingPQR",
          "D:\\QBOX\\indicesF\\mappingSTU",
          "D:\\QBOX\\indicesF\\mappingVWX",
          "D:\\QBOX\\indicesF\\mappingYZ-"
      });
      
      String quality;
      int recordCount = 1;
      InstanceMatcher inMatcher;
      MappingResult result;
      
      // From here each record is its own transaction, ended by the commit inside the loop.
      conn.setAutoCommit(false);
      while(rs.next()) {
        
        iArtistNM = rs.getString("iartistNM");
        iArtistID = rs.getInt("iartistID");
        iTrackNM = rs.getString("itrackNM");
        quality = null;
        System.out.println(iArtistNM + ", " + iTrackNM + " - [" + recordCount + "]");
        
        result = mapper.mapping(iArtistNM, iTrackNM);
        
        // A fresh matcher per row, so no IDs carry over from the previous instance.
        inMatcher = new InstanceMatcher();
        inMatcher.setInstanceInfo(rs.getInt("instanceID"), iArtistID, iArtistNM, iTrackNM);
        inMatcher.setMatchingInfo(result.getArtistId(), result.getArtistName(), result.getTrackId(), result.getTrackName());
        try {
          // Codes written to mappingCD are F for a full match, A for an artist match and N for any
          // other MappingQuality value.
          if(result.getQuality() == MappingResult.MappingQuality.FULL_MATCHED) {
            // 1. Full Matching
            quality = "F";
            inMatcher.setQuality("F");
            inMatcher.makeQMPool(conn);
          } else if(result.getQuality() == MappingResult.MappingQuality.ARTIST_MATCHED){
            // 2. Artist Matching
            quality = "A";
            inMatcher.setQuality("A");
            inMatcher.insertQMTrack(conn);
          } else {
            // 3. 데이터 추가
            quality = "N";
            inMatcher.setQuality("N");
            // Order matters: insertArtist sets qArtistID, which existTrack and insertQMTrack use
            // to find or create the track.
            inMatcher.insertArtist(conn);
            inMatcher.insertQMTrack(conn);
          }
          inMatcher.makeQMZone(conn);
        } catch(Exception e) {
          // A failure in any step undoes this record's writes, and the loop goes on to the next
          // record instead of stopping the job.
          System.err.println(e.getMessage());
          try { conn.rollback(); } catch(Exception e1) {}
        }
        // Runs even after a rollback, in which case nothing from this record is left to commit.
        conn.commit();
        
        // Prints the IDs as the matcher last set them; after a rollback they may still show IDs
        // from writes that were undone.
        System.out.println(inMatcher.getArtistNM() + "(" + inMatcher.getArtistID() + "), " +
                           inMatcher.getTrackNM() + "(" + inMatcher.getTrackID() + "), " +
                           quality);
        System.out.println("--------------------------------------------");
        
        recordCount++;
      }
      rs.close(); rs = null; stmt.close(); stmt = null;
      
      Calendar endDate = Calendar.getInstance();
      long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
      // diff/1000 truncates to whole seconds; 65400 ms prints 65.
      qmUtil.logOut(">> Track Total Count = " + recordCount + ",  Duration=" + (diff/1000) + "초");
      qmUtil.logOut("===== QMInstance Mapping Job complete. =====");
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      if(rs != null)
        { try { rs.close(); rs = null; } catch (Exception e) {} }
      if(stmt != null)
        { try { stmt.close(); stmt = null; } catch (Exception e) {} }
      // Restores auto-commit so later users of the connection commit each statement on their own
      // again.
      try { conn.setAutoCommit(true); } catch (Exception e) {}
    }        
  }

  /**
   * A non-numeric first or second argument throws before the connection is opened, and the catch
   * prints it.
   */
  public static void main(String[] args) {
    Connection conn = null;
    try {
      int startIdx = 0;
      int endIdx = 0;
      if(args.length > 0)
        startIdx = Integer.parseInt(args[0]);
      if(args.length > 1)
        endIdx = Integer.parseInt(args[1]);
      
      conn = qmUtil.getConnection();
      qmSynchronization(conn);
    } catch(Exception e) {
      System.out.println("===========================================================");
      e.printStackTrace();
    } finally {
      if(conn != null) { try{ conn.close(); conn = null; } catch(Exception e) {} }
    }
  }

}
