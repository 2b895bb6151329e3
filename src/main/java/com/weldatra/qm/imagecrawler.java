/*
 * Reads a database connection and an image-crawler section from an XML config and runs a query for
 * titles. It cleans each title and artist name, builds a URL from the artist, and hands these with
 * the connection and image root to the crawlerrhapsody instance's imagecrawlwork. main fills the
 * static fields that getConnection and imageCrawling read, so the config must be parsed first.
 * Batch mode runs one pass; daemon mode loops but works at most once per 24 hours, with a fresh
 * connection for each pass.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class imagecrawler {

	/**
	 * Defaults apply only if the config lacks a Connection element; getConnectionData overwrites
	 * all five otherwise.
	 */
	static String dbmsName = "MSSQL";
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=AppDb";
	static String dbUser = "appuser";
	static String dbPass = "";
	static boolean daemonMode = false;
	/**
	 * SQL run by imageCrawling; its rows need titlenm, artistnm, titleid and jacketurl columns.
	 */
	static String targetQuery = "";
	/**
	 * These three hold the imageCrawl2, imageCrawl1 and imageCrawl3 values, in declaration order.
	 */
	static String yahooimageCrawl = "";
	static String amazoneimageCrawl = "";
	static String rhapsodyCrawl = "";
	/**
	 * Image root passed unchanged to imagecrawlwork for every row.
	 */
	static String imgPath = "";

	
	public static void main(String[] args) {
		Connection conn = null;
		long milliSecond = 300000; // default 5 minutes
		String strArgu = "";

		String confFile = "E:\\SS\\Qboxlib\\project\\src\\bin\\QNewimageCrawler.xml";

			try {
			if (args.length > 0) {
				confFile = args[0];
			} 

			if (args.length > 1) {
				strArgu = args[1];
			} else {
				strArgu = "";
			}
			
			// mode check
			if (strArgu.length() == 0 || strArgu.equals("batch")) {
				// An empty or "batch" second argument gives a single pass; anything else, for
				// example "daemon", keeps looping.
				daemonMode = false;
			} else {
				daemonMode = true;
			}

			if (args.length > 2) {
				strArgu = args[2];
			} else {
				strArgu = Integer.toString(300000);
			}
			
			// period time parsing
			try {
				// An unparsable period such as "abc" falls back to 300000 ms.
				milliSecond = Long.parseLong(strArgu);
			} catch (Exception e) {
				milliSecond = 300000;
			}
			
			logOut("START Image CRAWLER");
						
			//Parsing DB Connection Information.
			logOut("Parsing config xml : " + confFile);
			Document xmldoc = XMLUtil.parseFromFile(confFile);

			NodeList nodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (nodeList.getLength() > 0) {
				getConnectionData(nodeList.item(0));
			}
			//Parsing Data Columns Information.
			nodeList = xmldoc.getDocumentElement().getElementsByTagName("ImageCrawler");
			// nodeList.item(0) is the first ImageCrawler element; the five values come from its
			// children.
			targetQuery = XMLUtil.getTextValueOf(nodeList.item(0), "TargetQuery");
			amazoneimageCrawl = XMLUtil.getTextValueOf(nodeList.item(0), "imageCrawl1");
			yahooimageCrawl = XMLUtil.getTextValueOf(nodeList.item(0), "imageCrawl2");
			rhapsodyCrawl = XMLUtil.getTextValueOf(nodeList.item(0), "imageCrawl3");
			imgPath = XMLUtil.getTextValueOf(nodeList.item(0), "ImgPath");
						
			// Zero forces the first iteration to work; afterwards it holds the earliest time the
			// next pass may start.
			long oneHourTimeStamp = 0;
			
			for(;;) {
				try {
					long nowTimeStamp = System.currentTimeMillis();
					
					if ( nowTimeStamp - oneHourTimeStamp > 0 ){
						// For example, a pass at time T blocks further work until T + 86,400,000
						// ms, even though the loop keeps waking every period.
						oneHourTimeStamp = nowTimeStamp + 24 * 60 * 60 * 1000;
						
						if(conn == null || conn.isClosed()){
							// A null result from getConnection makes imageCrawling fail inside its
							// try and print the error.
							conn = getConnection(true);
						}
						System.out.println("..PER 24 HOUR CONTENTS");
						imageCrawling(conn);
					}
				} catch (Exception e) {
					System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
				}  finally {
					// finally data loading or exception occuring.
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (Exception e) {
					}
					// Reset every iteration, so each pass connects anew even when the previous one
					// was skipped.
					conn = null;
				}
				
				// check batch mode
				if (!daemonMode) {
					// In batch mode the loop ends here after one attempt.
					break;
				}

				// wait for next loop
				try {
					// An interrupt only ends the sleep early; the loop carries on.
					Thread.sleep(milliSecond);
				} catch (InterruptedException ie) {
				}
			}
		} catch (Exception e) {
			System.out.println("===========================================================");
			e.printStackTrace();
		}
		System.out.println("===========================================================");
		logOut("END CrawlYoutubeUpdate CRAWLER");
	}

	/**
	 * Crawls album cover images for the titles returned by targetQuery.
	 * 
	 * @param conn
	 */
	public static void imageCrawling(Connection conn) {

		Statement stmt = null;
		ResultSet rs = null;
		String path = "";
		String fileName = "";
		logOut("START Image Crawling New.");
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			
			// One instance of each crawler is created per pass, before any row is read.
			crawleramazone crawleramazone = new crawleramazone();
			crawleryahoo crawleryahoo = new crawleryahoo();
			crawlerrhapsody RhapsodyCrawl = new crawlerrhapsody();
			
			int i = 1;
			int recordCount = 0;
			String AmazomeUrl = "http://www.maniadb.com/api/search.asp?key=키값&target=music&option=album&option2=artist";
			String YahooUrl = "http://search.yahooapis.com/AudioSearchService/V1/albumSearch";
			String RhapsodyUrl = "http://www.rhapsody.com/";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(targetQuery);
			
			while (rs.next()) {	

				String titleNM = rs.getString("titlenm");
				String artistNM = rs.getString("artistnm");
				int titleID = rs.getInt("titleid");
				String jacketURL = rs.getString("jacketurl");
				// Rows missing a title or artist are skipped before any trimming, which would
				// otherwise throw on null.
				if (titleNM == null || artistNM == null) {
					continue;
				}
				
			
				//TRIM처리
				int tr1 = titleNM.indexOf("[");
				// The title is cut at its first "[", then "(", then "<", trimming each time: "Blue
				// Sky (Live) [Disc 1]" becomes "Blue Sky (Live)" and then "Blue Sky".
				if(tr1 > -1){
					titleNM = titleNM.substring(0, tr1).trim();
				}
				int tr2 = titleNM.indexOf("(");
				if(tr2 > -1){
					titleNM = titleNM.substring(0, tr2).trim();
				}
				int tr3 = titleNM.indexOf("<");
				if(tr3 > -1){
					titleNM = titleNM.substring(0, tr3).trim();
				}
				// The artist name gets the same three cuts in the same order.
				int tr4 = artistNM.indexOf("[");
				if(tr4 > -1){
					artistNM = artistNM.substring(0, tr4).trim();					
				}
				int tr5 = artistNM.indexOf("(");
				if(tr5 > -1){
					artistNM = artistNM.substring(0, tr5).trim();
				}
				int tr6 = artistNM.indexOf("<");
				if(tr6 > -1){
					artistNM = artistNM.substring(0, tr6).trim();
				}
				
				//특수문자( "" )
				titleNM = titleNM.replaceAll("\"", "");
				// Double quotes are removed from both names after the cuts.
				artistNM = artistNM.replaceAll("\"", "");
				// Spaces are removed for the URL path segment: "Red Hot Band" becomes
				// "RedHotBand".
				String artistNM1 = artistNM.replace(" ","").trim();
				
				System.out.println(artistNM1);
				
				String parameter = AmazomeUrl+"&query="+titleNM+"&query2="+artistNM;
				String Yparameter = YahooUrl+"?appid=YahooDemo&artist="+artistNM+"&album="+titleNM+"&results=2";
				// Base URL, then the spaceless artist, then "/data.xml", so "RedHotBand" gives the
				// base followed by "RedHotBand/data.xml".
				String Rparameter = RhapsodyUrl+artistNM1+"/data.xml";
				
				System.out.println(Rparameter);
				// http://www.rhapsody.com/
				boolean result = false;
				
				// imagecrawlwork receives the connection, id, URL, cleaned title and image root;
				// its boolean is kept in result.
				result = RhapsodyCrawl.imagecrawlwork(conn, titleID, Rparameter, titleNM, imgPath);
				
				
			}
		} catch (Exception e) {
			// The catch sits outside the while, so an exception from any row ends the whole pass.
			System.out.println("crawlingNew : caught a " + e.getClass() + "\n with message: " + e.getMessage());
		} finally {
			try {if (rs != null) {rs.close();}} catch (Exception e) {}
			try {if (stmt != null) {stmt.close();}} catch (Exception e) {}
		}
	}


	public static void logOut(String msg) {
		// Prefixes each message with the current date and time.
		System.out.println((new Date()).toString() + "] " + msg);
	}

	/**
	 * Get DB Connection
	 * 
	 * @return
	 */
	public static Connection getConnection(boolean isServerCursor) {
		Connection conn = null;
		try {
			// The DBMS name picks the URL format: MySQL uses query parameters, MSSQL uses
			// semicolon properties, and any other value connects to a local MySQL database.
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			} else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor) {
					// Requests server-side cursors from the MSSQL driver; main always passes true.
					selectMethod = ";selectMethod=cursor";
				}
				conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
			} else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection(
						"jdbc:mysql://localhost/appdb?user=" + dbUser + "&password=" + dbPass);
			}
		} catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		// Null when the driver could not be loaded or the connection failed.
		return conn;
	}

	
	/**
	 * Parsing DB Connection Parameters.
	 * 
	 * @param connectionNode
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
			// Replaces all five connection fields from the node's children; an exception stops
			// partway and leaves the earlier ones set.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 지정된 경로가 없으면 디렉토리를 생성하는 메소드
	 * @param filePath
	 */
      public static void makeDir(String filePath){
       File createDir = new File(filePath);
       // Creates the directory with any missing parents and ignores whether mkdirs succeeded.
       if (!createDir.exists()){
        createDir.mkdirs();
       }
      }
}
