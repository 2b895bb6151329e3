/*
 * Runs a crawl job that reads database settings and id limits from an XML config, asks the
 * database for boundary instance ids, and splits the id space into consecutive ranges. For each
 * range it builds a query and hands it, with the connection settings, to a new CrawlThread,
 * starting one only while a shared Counter reports fewer than the thread limit. main must load the
 * config into the static fields before crawlingArtistFill reads them. In daemon mode the pass
 * repeats once every 24 hours; in batch mode it runs once.
 */
package com.weldatra.qm;

import com.weldatra.util.Counter;
import com.weldatra.util.XMLUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YoutubeUpdateCrawler {
	static String dbmsName = "MSSQL"; // MSSQL for MicroSoft Sql Server. MySQL
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver"; // "com.mysql.jdbc.Driver"
	static String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren";
	static String dbUser = "YOUR_DB_USER";
	static String dbPass = "";
	
	/**
	 * Set from the second argument in main; when false the main loop ends after one pass.
	 */
	static boolean daemonMode = false;

	static String targetQuery = "";
	static String profileUrl = "";
	/**
	 * Lower bound of the first range and upper bound of the last; crawlingArtistFill treats 0 or
	 * less as 0 and Integer.MAX_VALUE respectively.
	 */
	static int mStartID = 0;
	static int mEndID = 0;
	static int mMaxThread = 10;

	/**
	 * Class name passed to each CrawlThread; the config can replace it, and this default comes
	 * back when the config value is blank.
	 */
	static String mCrawlThread = "com.weldatra.qm.CrawlYoutubeUpdate";

	static HashMap<String, Object> sectionMap = null;

	public static void main(String[] args) {
		Connection conn = null;
		long milliSecond = 300000; // 5min
		String strArgu = "";
		String confFile = "E:\\SS\\Qboxlib\\project\\src\\YoutubeUpdateCrawler.xml";

		try {
			if (args.length > 0) {
				confFile = args[0];
			}

			if (args.length > 1) {
				strArgu = args[1];
			} else {
				strArgu = "";
			}
			// An empty second argument or "batch" gives a single pass; any other word turns on
			// daemon mode.
			if ((strArgu.length() == 0) || strArgu.equals("batch")) {
				daemonMode = false;
			} else {
				daemonMode = true;
			}

			if (args.length > 2) {
				strArgu = args[2];
			} else {
				strArgu = Integer.toString(300000); // 5min
			}

			// The third argument is the sleep in milliseconds between daemon wakeups; a
			// non-numeric value falls back to 300000 (5 minutes).
			try {
				milliSecond = Long.parseLong(strArgu);
			} catch (Exception ex) {
				milliSecond = 300000; // 5min
			}

			logOut("START CrawlYoutubeUpdate CRAWLER");

			logOut("Parsing config xml : " + confFile);
			Document xmldoc = XMLUtil.parseFromFile(confFile);
			NodeList nodeList = xmldoc.getDocumentElement()
					.getElementsByTagName("Connection");

			// Only the first Connection element is read; without one the static defaults stay in
			// place.
			if (nodeList.getLength() > 0) {
				getConnectionData(nodeList.item(0));
			}

			nodeList = xmldoc.getDocumentElement().getElementsByTagName(
					"FillUpdateCrawler");

			targetQuery = XMLUtil.getTextValueOf(nodeList.item(0),
					"TargetQuery");
			
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0),
					"StartID");
			// A missing or blank value becomes 0, and a non-numeric one is caught below and also
			// set to 0.
			if (strArgu == null || strArgu.trim().length() == 0)
			{
				strArgu = "0";
			}
			
			try{
				mStartID = Integer.parseInt(strArgu);
			} catch(Exception ex){
				mStartID = 0;
			}

			strArgu = XMLUtil.getTextValueOf(nodeList.item(0),
					"EndID");
			if (strArgu == null || strArgu.trim().length() == 0)
			{
				strArgu = "0";
			}
			
			try{
				mEndID = Integer.parseInt(strArgu);
			} catch(Exception ex){
				mEndID = 0;
			}

			strArgu = XMLUtil.getTextValueOf(nodeList.item(0),
					"MaxThread");
			if (strArgu == null || strArgu.trim().length() == 0)
			{
				strArgu = "0";
			}
			
			try{
				mMaxThread = Integer.parseInt(strArgu);
			} catch(Exception ex){
				mMaxThread = 0;
			}
			
			// A MaxThread of 0, negative or unparsable ends up as 10.
			if (mMaxThread <= 0){
				mMaxThread = 10;
			}
			
			mCrawlThread = XMLUtil.getTextValueOf(nodeList.item(0),
					"FillUpdateCrawler");
			
			if (mCrawlThread == null || mCrawlThread.trim().length() == 0){
				mCrawlThread = "com.weldatra.qm.CrawlYoutubeUpdate";
			}

				// Holds the time the next pass is due; starting at 0 makes the first loop run at
				// once, after which it is set 24 hours ahead, so daemon wakeups every milliSecond
				// only crawl once a day.
				long oneHourTimeStamp = 0;
				long nowTimeStamp;

				while (true) {
					try {
						nowTimeStamp = System.currentTimeMillis();

						if ((nowTimeStamp - oneHourTimeStamp) > 0) {
							oneHourTimeStamp = nowTimeStamp + (1000 * 60 * 60 * 24);
							if (conn == null || conn.isClosed())
								conn = getConnection(true);
							System.out.println("..PER 24 HOUR CONTENTS");
							crawlingArtistFill(conn);
						}

					} catch (Exception ex) {
						System.out.println(" caught a " + ex.getClass()
								+ "\n with message: " + ex.getMessage());
					} finally {
						// The connection is closed after every attempt, so each due pass opens a
						// fresh one.
						try {
							if (conn != null)
								conn.close();
						} catch (Exception ex) {
						}
						conn = null;
					}

					if (!daemonMode)
						break;

					try {
						Thread.sleep(milliSecond);
					} catch (InterruptedException ex) {
					}
				}

		} catch (Exception ex) {
			System.out.println("===========================================================");
			ex.printStackTrace();
		}
		
		System.out.println("===========================================================");
		logOut("END CrawlYoutubeUpdate CRAWLER");
	}

	/**
	 * Works in two phases: build id ranges from targetQuery, then launch one CrawlThread per
	 * range. If the boundary query fails, nothing is launched. It returns once every range has a
	 * started thread, without waiting for them to finish, so the logged duration covers only the
	 * launching.
	 */
	public static void crawlingArtistFill(Connection conn) {
			
		int startID = 100;
		int endID;
		int threadNum = 10;

		HashMap paramMap;
		Statement stmt = null;
		ResultSet rs = null;
		boolean isRuned;
		String sQuery;

		TreeMap<Integer, Integer> treeMap = new TreeMap<Integer, Integer>();

		logOut("START Crawling Update.");

		Calendar startDate = Calendar.getInstance();
		
		startID = mStartID;
		if(startID <= 0)
		{
			startID = 0;
		}
		
		

		if (mMaxThread <= 0) {
			threadNum = 10;
		} else {
			threadNum = mMaxThread;
		}
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(targetQuery);
			// Boundaries are taken in the order the query returns them, so ranges are contiguous
			// only for ascending ids. With mStartID 0 and rows 500 and 1200 this yields 0-500 and
			// 501-1200, and the final put adds 1201 up to mEndID or Integer.MAX_VALUE.
			while (rs.next()) {
				
				endID = rs.getInt("instanceid");
				
				// each range runs from the previous boundary up to this instance id
				treeMap.put(new Integer(startID), new Integer(endID));
				
				startID = endID + 1;
				
			}
			
			endID = mEndID;
			if(endID <= 0)
			{
				endID = Integer.MAX_VALUE;
			}
			
			treeMap.put(new Integer(startID), new Integer(endID));
	    } catch (Exception e) {
			System.out.println("crawlingFillUpdate : caught a " + e.getClass()
					+ "\n with message: " + e.getMessage());
			return;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
			}
		}
		
		// The same map instance is given to every CrawlThread, and its threadNM and query entries
		// are overwritten for each range.
		paramMap = new HashMap();

		paramMap.put("dbmsName", dbmsName);
		paramMap.put("dbDriver", dbDriver);
		paramMap.put("dbURL", dbURL);
		paramMap.put("dbUser", dbUser);
		paramMap.put("dbPass", dbPass);

		paramMap.put("profileUrl", profileUrl);

		try {

			Counter counter = new Counter();

			int order = 1;

			Iterator it = treeMap.entrySet().iterator();

			while (it.hasNext()) {

				isRuned = false;
				Map.Entry mapEntry = (Map.Entry) it.next();

				startID = ((Integer) mapEntry.getKey()).intValue();

				endID = ((Integer) mapEntry.getValue()).intValue();

				// Get Requested Data
				 sQuery = "SELECT instanceid, playurl,iartistID,itrackID,artistID,trackID FROM qminstance ";
				 sQuery += " WHERE instanceid BETWEEN " + startID + " AND " + endID;
				 // Keeps rows last updated more than a day ago by the database's UTC clock and
				 // with SOURCECD 'Y'; dateadd and getutcdate are SQL Server functions.
				 sQuery += " AND updatedt <= dateadd(day,-1,getutcdate()) AND SOURCECD = 'Y'";
				
				while (!isRuned) {
					// Polls every 10 seconds until the Counter reports fewer than threadNum, then
					// starts this range's thread; its name carries launch order and range start,
					// e.g. THREAD[2:501].
					if (counter.get() < threadNum) {
						// for Thread parameter
						paramMap.put("threadNM", "THREAD[" + order + ":"
								+ startID + "]");
						paramMap.put("query", sQuery);

						new CrawlThread(counter, paramMap, mCrawlThread).start();
						order++;
						isRuned = true;
					} else {
						Thread.sleep(10000);
					}
				}

			}

			Calendar endDate = Calendar.getInstance();

			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();

			logOut(">> Duration=" + (diff / 1000) + "Seconds");

			logOut("=== COMPLETED Crawling URL and Genre of Artist. ===");

		} catch (Exception ex) {
			System.out.println("crawlingArtistFill 2 : caught a "
					+ ex.getClass() + "\n with message: " + ex.getMessage());
		}
	}

	/**
	 * Prefixes each message with the current Date's toString output.
	 */
	public static void logOut(String message) {
		System.out.println(new Date().toString() + "] " + message);
	}

	/**
	 * Loads the driver class by name and appends the credentials to the JDBC URL: query parameters
	 * for MySQL, semicolon properties for MSSQL plus selectMethod=cursor when isServerCursor is
	 * true, and a fixed local MySQL URL for any other dbmsName. Any failure is printed and null is
	 * returned instead of an exception.
	 */
	public static Connection getConnection(boolean isServerCursor) {
		Connection conn = null;

		try {
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			} else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor) {
					selectMethod = ";selectMethod=cursor";
				}
				conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
			} else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		} catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn;
	}
	
	/**
	 * Overwrites the five connection fields from child elements of the given node; an exception
	 * part way leaves the earlier fields already replaced.
	 */
	public static void getConnectionData( Node connectionNode ){
		try{
			dbmsName = XMLUtil.getTextValueOf(connectionNode,"DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode,"Driver");
			dbURL = XMLUtil.getTextValueOf( connectionNode, "URL" );
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID" );
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password" );
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
