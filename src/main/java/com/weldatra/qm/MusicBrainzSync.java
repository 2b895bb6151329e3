/*
 * Standalone job that fills MBTrack.weedNM for each track where it is null, storing the track name
 * with all whitespace and punctuation removed. main builds a connection from the static driver
 * settings and runs that single pass. logOut prefixes each message with the current time.
 */
package com.weldatra.qm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class MusicBrainzSync {

  static String dbmsName = "MSSQL";
  static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  static String dbURL = "jdbc:sqlserver://db.example:1435;databaseName=Siren;selectMethod=cursor;";
  static String dbUser = "<DB_USER>";
  static String dbPass = "<DB_PASSWORD>";
  
  public MusicBrainzSync() {
    
  }

  public void makeWeedNMOfTrack(Connection conn) {
    PreparedStatement ptmt = null;
    Statement stmt = null;
    ResultSet rs = null;
    String sQuery = "";
    int recordCNT = 0;
    
    try {
      logOut("MusicBrainz TrackName Stripping - JOB START.");
      
      Calendar startDate = Calendar.getInstance();
      // \s matches whitespace and \p{Punct} ASCII punctuation only, so "Don't Stop (Live)" becomes
      // "DontStopLive" while non-ASCII punctuation is kept.
      Pattern p = Pattern.compile("\\s|\\p{Punct}");
      
      sQuery = "UPDATE MBTrack SET weedNM=? WHERE id=?"; 
      // Prepared once and reused for every row; clearParameters resets it before each row's values
      // are bound.
      ptmt = conn.prepareStatement(sQuery);
      
      // Selecting only null weedNM rows means a rerun skips the rows that were already updated.
      sQuery = "SELECT id, name FROM MBTrack WHERE weedNM is NULL";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sQuery);
      
      int trackID;
      String trackNM;
      String weedNM;
      while(rs.next()) {
        trackID = rs.getInt("id");
        trackNM = rs.getString("name");
        // A null name makes Pattern.matcher throw NullPointerException, which ends the whole pass
        // through the catch below, leaving later rows for a rerun.
        weedNM = p.matcher(trackNM).replaceAll("");
        
        ptmt.clearParameters();
        ptmt.setString(1, weedNM);
        ptmt.setInt(2, trackID);
        ptmt.executeUpdate();
        
        recordCNT++;
        logOut("[" + recordCNT + "] TRACKID = " + trackID);
      }
      Calendar endDate = Calendar.getInstance();
      long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
      logOut(">> Processing Count=" + recordCNT + " Duration=" + (diff/1000) + "==");
      logOut("=== MusicBrainz TrackName Stripping - JOB END.");
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      try { if(rs != null) rs.close(); } catch (Exception e) {}
      try { if(stmt != null) stmt.close(); } catch (Exception e) {}
      try { if(ptmt != null) ptmt.close(); } catch (Exception e) {}
    }
  }
  
  /**
   * Applies any pattern the same way as the loop does. If matching throws, for example on a null
   * line, it prints the trace and returns the input unchanged.
   */
  public String stripMatchPattern(String sLine, Pattern p) {
    String sResult = sLine;
    
    try {
      
      sResult = p.matcher(sLine).replaceAll("");
    } catch(Exception e) {
      e.printStackTrace();
    }
    return sResult;
  }

  public static void logOut(String message) {
    System.out.println(new Date().toString() + "] " + message);
  }

  /**
   * Loads the driver class named by dbDriver before asking DriverManager for a connection; the URL
   * must already carry the user and password, as main builds it.
   */
  public static Connection getConnection(String strUrl) throws Exception {
    System.out.println("Connection DBMS...");
    Class.forName(dbDriver).newInstance();
    
    return DriverManager.getConnection(strUrl);
  }

  public static void main(String[] args) {
    Connection conn = null;

    int startIdx = 0;
    int endIdx = 0;
    try {
      if(args.length > 0)
        startIdx = Integer.parseInt(args[0]);
      if(args.length > 1)
        endIdx = Integer.parseInt(args[1]);
      // User and password are appended as semicolon-separated properties of the SQL Server JDBC
      // URL.
      String strUrl = dbURL + ";user=" + dbUser + ";password=" + dbPass;
      conn = getConnection(strUrl);
      MusicBrainzSync mb = new MusicBrainzSync();
      
      mb.makeWeedNMOfTrack(conn);
      
    } catch(Exception e) {
      System.out.println("===========================================================");
      e.printStackTrace();
    }
    System.out.println("===========================================================");
    logOut("END MYSPACE ARTISTS SYNCHRONIZATION");
  }
}
