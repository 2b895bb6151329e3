/*
 * Repeatedly copies a play-count ranking from one database to another. main reads two connection
 * blocks from an XML config into shared static fields and builds a URL after each block. It then
 * loops forever, opening both connections every seven seconds so that makeRankZacrTemp can rebuild
 * the destination ranking table. Each getConnectionData call overwrites the same static fields, so
 * each URL must be built before the next block is read.
 */
package com.weldatra.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MakeABData
{
  // conf xml
  static String encodingCharSet = "utf-8";

  static String dbmsName = "MySQL";

  static String dbDriver = "com.mysql.jdbc.Driver";

  static String dbURL = "jdbc:mysql://db.example/qboxsv";

  static String dbUser = "qboxsv";

  static String dbPass = "";

  public static void main(String[] args)
  {
    // strConf keeps this default only when no argument is given; both URLs are rebuilt from the
    // static fields before they are used.
    String strConf = "C:\\qbox\\QDaemon\\makeABData.xml";
    String strUrlMysql = "jdbc:mysql://db.example/qboxsv?user=qboxsv&password=PASSWORD_PLACEHOLDER";
    String strUrlMSsql = "jdbc:sqlserver://203.0.113.10:1435;databaseName=ANYBGM;";

    try
    {
      // config file path from arguments
      if (args.length > 0)
      {
        strConf = args[0];
      }
      Document xmldoc = XMLUtil.parseFromFile(strConf);
      Element rootElement = xmldoc.getDocumentElement();
      NodeList conNodeList = rootElement.getElementsByTagName("Connection");
      int count = conNodeList.getLength();
      // Only the first Connection element is read; without one, the static defaults form the first
      // URL.
      if (count > 0)
      {
        getConnectionData(conNodeList.item(0));
      }
      // Built now, because reading Connection2 below replaces dbURL, dbUser and dbPass.
      strUrlMysql = dbURL + "?user=" + dbUser + "&password=" + dbPass;
      // load the JDBC driver
      Class.forName(dbDriver).newInstance();

      conNodeList = rootElement.getElementsByTagName("Connection2");
      count = conNodeList.getLength();
      if (count > 0)
      {
        getConnectionData(conNodeList.item(0));
      }
      // Without a Connection2 element, this URL is built from the first block's values, since the
      // fields stay unchanged.
      strUrlMSsql = dbURL + ";user=" + dbUser + ";password=" + dbPass;
      // load the JDBC driver
      Class.forName(dbDriver).newInstance();

      long OneMinuteTimeStamp = 0;
      long TenMinuteTimeStamp = 0;
      long OneHourTimeStamp = 0;
      long OneDayTimeStamp = 0;

      long currentTime;
      //  무한루프
      while (true)
      {
        Connection sourceConn = null;
        Connection destConn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;

        // Each cycle opens fresh connections, and a failure in the cycle is printed before the
        // next one starts. Exceptions during setup above reach the outer catch and end main.
        try
        {
          currentTime = System.currentTimeMillis();

          System.out.println("Connect to db");
          sourceConn = DriverManager.getConnection(strUrlMysql);
          destConn = DriverManager.getConnection(strUrlMSsql);

          //  PER SECONDS CONTENTS
          System.out.println("..PER SECONDS CONTENTS");
          System.out.println("....Ranking realtime play song");
          makeRankZacrTemp(sourceConn, destConn);

        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          try
          {
            if (stmt != null)
            {
              stmt.close();
            }
          }
          catch (Exception e)
          {
          }
          try
          {
            if (sourceConn != null)
            {
              sourceConn.close();
            }
          }
          catch (Exception e)
          {
          }
          try
          {
            if (destConn != null)
            {
              destConn.close();
            }
          }
          catch (Exception e)
          {
          }

        }

        logOut("... Sleep");
        try
        {
          // The 7000 ms pause between cycles; an interrupt only cuts it short.
          Thread.sleep(7000);
        }
        catch (Exception ee)
        {
        }
      } // while
    }
    catch (Exception e)
    {
      System.out.println("" + " caught a " + e.getClass() + " with message: " + e.getMessage());
      return;
    }
  }

  /**
   * Prefixes the message with the current date's default text form and "] ".
   */
  public static void logOut(String str)
  {
    System.out.println((new Date().toString()) + "] " + str);
  }

  /**
   * Copies five child text values into the static fields in order; if one lookup throws, fields
   * assigned earlier keep their new values and the rest keep their old ones.
   */
  private static void getConnectionData(Node connectionNode)
  {
    try
    {
      dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
      dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
      dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
      dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
      dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   *  y_rankfromqbox 업데이트
   * @param sourceConn
   * @param destConn
   */
  public static void makeRankZacrTemp(Connection sourceConn, Connection destConn)
  {
    ResultSet rs = null;
    Statement sourceStmt = null;
    PreparedStatement destPsmt = null;
    Statement destStmt = null;
    try
    {
      String strQuery = "";
      // Takes the 2000 newest t_playlog rows and keeps those whose music has a positive trackID.
      // It counts plays per track, ranks by count with ties broken by the latest play, and keeps
      // at most 200 tracks.
      strQuery = " select trackID, count(trackID) cnt, max(dt) dt " + " from (select musicID, dt from t_playlog order by dt desc limit 2000) a" + ", t_qmusic m " + " where a.musicID=m.musicID and m.trackID>0 " + " group by trackID order by cnt desc, dt desc limit 200 ";

      // top 200 tracks
      sourceStmt = sourceConn.createStatement();
      rs = sourceStmt.executeQuery(strQuery);

      // With auto-commit off, the truncate and the inserts are committed together; if anything
      // throws, commit is skipped and only the message is printed.
      destConn.setAutoCommit(false);
      destStmt = destConn.createStatement();
      // empty y_rankfromqbox
      destStmt.executeUpdate("truncate table y_rankfromqbox");

      // Ranks follow result order, so the most played track gets 1 and a full result ends at 200.
      int rank = 1;
      strQuery = "insert into y_rankfromqbox(rank, trackID, cnt, createDT) " + " values(?, ?, ?, ?)";
      destPsmt = destConn.prepareStatement(strQuery);

      while (rs.next())
      {

        destPsmt.setInt(1, rank);
        destPsmt.setInt(2, rs.getInt("trackid"));
        destPsmt.setInt(3, rs.getInt("cnt"));
        destPsmt.setTimestamp(4, rs.getTimestamp("dt"));
        destPsmt.executeUpdate();

        rank++;
      }

      // 구분을 위해 청크순위는 1000번
      destPsmt.setInt(1, 1000);
      // The timestamp is not set again, so this marker row reuses the last track's dt, because a
      // PreparedStatement keeps its parameter values between executions.
      destPsmt.setInt(2, 0);
      destPsmt.setInt(3, 0);
      destPsmt.executeUpdate();

      destConn.commit();

    }
    catch (Exception e)
    {
      System.out.println("makeRankZacrTemp : " + e.getMessage());
    }
    finally
    {
      try
      {
        if (rs != null)
        {
          rs.close();
        }
      }
      catch (Exception e)
      {
      }

      try
      {
        if (sourceStmt != null)
        {
          sourceStmt.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (destPsmt != null)
        {
          destPsmt.close();
        }
      }
      catch (Exception e)
      {
      }
      try
      {
        if (destStmt != null)
        {
          destStmt.close();
        }
      }
      catch (Exception e)
      {
      }

    }
  }
}
