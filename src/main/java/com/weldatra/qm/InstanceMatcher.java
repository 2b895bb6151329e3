/*
 * Records how one QMInstance row was matched to the QM catalogue. Fields prefixed i hold the
 * incoming instance's artist and track, fields prefixed q hold the catalogue IDs and names, and
 * quality holds the mapping code. A caller sets both groups and the quality, then calls one path:
 * makeQMPool for a full match, insertQMTrack for an artist match, or insertArtist then
 * insertQMTrack for no match. It finishes with makeQMZone, which links track, instance and artist
 * and marks the instance mapped. The exist checks and inserts overwrite the q IDs, so makeQMZone
 * must come after them to pick up the found or created IDs.
 */
package com.weldatra.qm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class InstanceMatcher {
  /**
   * Key of the QMInstance row; read only by makeQMZone, for the QMZone insert and the QMInstance
   * update.
   */
  private int qInstanceID;
  private String iArtistNM;
  private int iArtistID;
  private String iTrackNM;
  private String qArtistNM;
  private String qTrackNM;
  /**
   * Catalogue IDs where 0 means none; existArtist, existTrack, insertArtist and insertQMTrack
   * replace them with IDs found or created in the database.
   */
  private int qArtistID = 0;
  private int qTrackID = 0;
  /**
   * Mapping code that makeQMZone writes to QMInstance.mappingCD; it stays null unless setQuality
   * was called.
   */
  private String quality;

  public void setInstanceInfo(int id, int artistID, String artistNM, String trackNM) {
    qInstanceID = id;
    this.iArtistID = artistID;
    iArtistNM = artistNM;
    iTrackNM = trackNM;
  }

  /**
   * IDs arrive as strings: null becomes 0, and a non-numeric string makes Integer.parseInt throw
   * NumberFormatException. For example, trackID "1234" sets qTrackID to 1234.
   */
  public void setMatchingInfo(String artistID, String artistNM, String trackID, String trackNM) {
    if(artistID == null)
      qArtistID = 0;
    else
      qArtistID = Integer.parseInt(artistID);
    if(trackID == null)
      qTrackID = 0;
    else
      qTrackID = Integer.parseInt(trackID);
    qArtistNM = artistNM;
    qTrackNM = trackNM;
  }
  
  public void setQuality(String quality) {
    this.quality = quality;
  }
  
  public int getArtistID() { return qArtistID; }
  public String getArtistNM() { return qArtistNM; }
  public int getTrackID() { return qTrackID; }
  public String getTrackNM() { return qTrackNM; }

  // Full Matching
  public void makeQMPool(Connection conn) throws Exception {
    PreparedStatement pstmt = null;
    try {
      // QMArtistPool
      try {
        // Pairs the catalogue artist ID with the instance's artist name and instance artist ID,
        // which is the row existArtist later looks up by iArtistID and artistNM.
        String sql = "INSERT INTO QMArtistPool VALUES(?, ?, ?)";
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, qArtistID);
        pstmt.setString(2, iArtistNM);
        pstmt.setInt(3, iArtistID);
        pstmt.executeUpdate();
        pstmt.close();
        // Nulling after close keeps the finally block from closing the statement a second time.
        pstmt = null;
      } catch(SQLException se) {
      }
      
      // An SQLException from the artist-pool insert is swallowed above, so this track-pool insert
      // still runs. Its own SQLException is swallowed too, so makeQMPool only throws for failures
      // that are not SQLExceptions.
      try {
        String sql = "INSERT INTO QMTrackPool VALUES(?, ?)";
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, qTrackID);
        pstmt.setString(2, iTrackNM);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
      } catch(SQLException se) {
      }
    } catch(Exception e) {
      throw new Exception("InstanceMatcher.makeQMPool :" + e.getMessage());
    } finally {
      if(pstmt != null) { try { pstmt.close(); pstmt = null; } catch (Exception e) {} }
    }
  }
  
  /**
   * Run this after the matching inserts so qTrackID and qArtistID hold their final IDs. It adds
   * one QMZone row flagged 'Y', then marks the QMInstance row mapped with the quality code and the
   * database's current time.
   */
  public void makeQMZone(Connection conn) throws Exception {
    PreparedStatement pstmt = null;
    try {
      // QMZone
      String sql = "INSERT INTO QMZone VALUES(?, ?, ?, 'Y')";
      pstmt = conn.prepareStatement(sql);
      pstmt.setInt(1, qTrackID);
      pstmt.setInt(2, qInstanceID);
      pstmt.setInt(3, qArtistID);
      pstmt.executeUpdate();
      pstmt.close(); pstmt = null;
      
      // QMInstance
      sql = "UPDATE QMInstance SET isMap = 'Y', mappingCD = ?, updateDT = getDate() WHERE instanceID = ?";
      // If setQuality was never called, mappingCD is set to null.
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, quality);
      pstmt.setInt(2, qInstanceID);
      pstmt.executeUpdate();
      pstmt.close(); pstmt = null;
    } catch(Exception e) {
      // Only the message is kept, prefixed with the method name; the original exception type and
      // its stack are not passed on.
      throw new Exception("InstanceMatcher.makeQMZone :" + e.getMessage());
    } finally {
      if(pstmt != null) { try { pstmt.close(); pstmt = null; } catch (Exception e) {} }
    }
  }

  // Artist Matching
  public void insertQMTrack(Connection conn) throws Exception {
    // Nothing is inserted when existTrack finds the artist's track under the instance name,
    // because existTrack has already set qTrackID and qTrackNM to that track.
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      // check the already existence
      if(existTrack(conn) == false) {
        // QMTrack
        String sql = "INSERT INTO QMTrack VALUES(?, ?, getDate(), getDate(), ?, 'N')";
        // The insert does not return the generated trackID, so the next query reads it back by
        // artist and name.
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, iTrackNM);
        pstmt.setInt(2, qArtistID);
        pstmt.setString(3, qArtistNM);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
        
        // If several tracks share this artist and name, the first row returned wins; if none comes
        // back, qTrackID keeps its previous value.
        sql = "SELECT trackID, trackNM FROM QMTrack WHERE artistID = ? AND trackNM = ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, qArtistID);
        pstmt.setString(2, iTrackNM);
        rs = pstmt.executeQuery();
        
        if(rs.next()) {
          qTrackID = rs.getInt("trackID");
          qTrackNM = iTrackNM;
        }
        rs.close(); rs = null; pstmt.close();
        pstmt = null;
        
        // QMTrackPool
        sql = "INSERT INTO QMTrackPool VALUES(?, ?)";
        // Pool row keyed by the new track ID and the instance name, so existTrack finds this track
        // for the next instance with the same artist and name.
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, qTrackID);
        pstmt.setString(2, iTrackNM);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
        
        // QMTitleTrack
        sql = "INSERT INTO QMTitleTrack VALUES(0, ?, 0, 0, 1, 1, ?, 'Untitled')";
        // Adds a title-track row for the new track and artist; all its other columns are fixed
        // literals.
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, qTrackID);
        pstmt.setInt(2, qArtistID);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
      }
    } catch(Exception e) {
      throw new Exception("InstanceMatcher.insertQMTrack :" + e.getMessage());
    } finally {
      if(pstmt != null) { try { pstmt.close(); pstmt = null; } catch (Exception e) {} }
      if(rs != null) { try { rs.close(); rs = null; } catch (Exception e) {} }
    }  
  }
  
  /**
   * Used for unmatched instances before insertQMTrack, so the track is created under the artist ID
   * set here.
   */
  public void insertArtist(Connection conn) throws Exception {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      // check the already existence
      if(existArtist(conn) == false) {
        String sql = "INSERT INTO QMArtist VALUES(?, '', '', '', 'images/blank_artist.gif', getDate(), getDate(), 'N')";
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, iArtistNM);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
        
        // Reads back the highest artistID with this name as the new artist's ID; if IDs 12 and 40
        // share the name, 40 is used.
        sql = "SELECT max(artistID) artistID FROM QMArtist WHERE artistNM = ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, iArtistNM);
        rs = pstmt.executeQuery();
        
        if(rs.next()) {
          qArtistID = rs.getInt("artistID");
          qArtistNM = iArtistNM;
        }
        rs.close(); rs = null; pstmt.close();
        pstmt = null;
        
        // QMArtistPool
        sql = "INSERT INTO QMArtistPool VALUES(?, ?, ?)";
        // Pool row for the new artist, so existArtist finds it for later instances with the same
        // instance artist ID and name.
        pstmt = conn.prepareStatement(sql);
        pstmt.setInt(1, qArtistID);
        pstmt.setString(2, iArtistNM);
        pstmt.setInt(3, iArtistID);
        pstmt.executeUpdate();
        pstmt.close();
        pstmt = null;
      }
    } catch(Exception e) {
      throw new Exception("InstanceMatcher.insertArtist :" + e.getMessage());
    } finally {
      if(rs != null) { try { rs.close(); rs = null; } catch (Exception e) {} }
      if(pstmt != null) { try { pstmt.close(); pstmt = null; } catch (Exception e) {} }
    }
  }
  
  /**
   * Looks in QMArtistPool, not QMArtist, matching both the instance artist ID and the exact name.
   * On a hit it overwrites qArtistID and qArtistNM; on a miss it leaves the values from
   * setMatchingInfo.
   */
  public boolean existArtist(Connection conn) throws Exception {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    boolean bExist = false;
    
    try {
      String sql = "SELECT artistID FROM QMArtistPool WHERE iArtistID = ? AND artistNM = ?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setInt(1, iArtistID);
      pstmt.setString(2, iArtistNM);
      rs = pstmt.executeQuery();
      
      if(rs.next()) {
        qArtistID = rs.getInt("artistID");
        qArtistNM = iArtistNM;
        bExist = true;
      }
      rs.close(); rs = null; pstmt.close();
      pstmt = null;  
    } catch(Exception e) {
      bExist = false;
      throw new Exception("InstanceMatcher.insertArtist :" + e.getMessage());
    } finally {
      if(rs != null) { try { rs.close(); rs = null; } catch (Exception e) {} }
      if(pstmt != null) { try { pstmt.close(); pstmt = null; } catch (Exception e) {} }
    }
    return bExist;
  }
  
  /**
   * A track counts as existing only if QMTrack has it under qArtistID and QMTrackPool has a row
   * with this exact instance name. qArtistID must therefore already be final, which is why
   * insertArtist runs first.
   */
  public boolean existTrack(Connection conn) throws Exception {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    boolean bExist = false;
    
    try {
      String sql = "SELECT a.trackID FROM QMTrack a, QMTrackPool b WHERE a.artistID = ? AND a.trackID = b.trackID AND b.trackNM = ?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setInt(1, qArtistID);
      pstmt.setString(2, iTrackNM);
      rs = pstmt.executeQuery();
      
      if(rs.next()) {
        qTrackID = rs.getInt("trackID");
        qTrackNM = iTrackNM;
        bExist = true;
      }
      rs.close(); rs = null; pstmt.close();
      pstmt = null;  
    } catch(Exception e) {
      bExist = false;
      throw new Exception("InstanceMatcher.insertArtist :" + e.getMessage());
    } finally {
      if(rs != null) { try { rs.close(); rs = null; } catch (Exception e) {} }
      if(pstmt != null) { try { pstmt.close(); pstmt = null; } catch (Exception e) {} }
    }
    return bExist;
  }

  public static void main(String[] args) {

  }
}
