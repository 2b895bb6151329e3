/*
 * Runs a batch or daemon job that reads database and crawler settings from an XML file. It splits
 * the artist id range into chunks at the ids a configured query returns, then starts one
 * WorkerThread per chunk, each given a SELECT over its chunk. main fills the static settings
 * through getConnectionData and the Crawler element, then loops. On the first pass, and whenever
 * an hour has passed since the last crawl, it opens a connection with getConnection and calls
 * crawlingMyspaceUpdate. The static fields are shared state and must be loaded before
 * crawlingMyspaceUpdate runs, since it copies the connection settings into every worker's
 * parameters.
 */
package com.weldatra.qm;

import com.weldatra.util.Counter;
import com.weldatra.util.XMLUtil;
import com.weldatra.worker.WorkerThread;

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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrawlerMyspaceUpdate {

	/**
	 * These are defaults until getConnectionData overwrites them from the config, and dbmsName
	 * picks the URL format used in getConnection.
	 */
	static String dbmsName = "MSSQL";
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren";
	static String dbUser = "DB_USER";
	static String dbPass = "";
	static boolean daemonMode = false;
	static String targetQuery = "";
	static String profileUrl = "http://mediaservices.myspace.com/services/media/musicplayerxml.ashx?b=";

	/**
	 * These are the range and thread limits taken from the Crawler element; an EndID of 0 leaves
	 * the last chunk open-ended.
	 */
	static int mStartID = 0;
	static int mEndID = 0;
	static int mMaxThread = 10;
	static String mWorker = "com.weldatra.qm.WorkerMyspaceUpdate";
	
	public static void main(String[] args) {
		
		Connection conn = null;
		long milliSecond = 5 * 60 * 1000;
		String confFile = "E:\\SS\\Qboxlib\\project\\src\\bin\\crawlerMyspaceUpdate.xml";
		
		String strArgu = "";
		try {
			if(args.length > 0) {
				confFile = args[0];
			}
			if(args.length > 1) {
				strArgu = args[1];
			} else {
				strArgu = ""; 
			}
			// An empty or "batch" second argument runs one pass and exits, while any other value
			// loops forever, sleeping between passes.
			if(strArgu.length() == 0 || strArgu.equals("batch")) {
				daemonMode = false;
			} else {
				daemonMode = true;
			}
			// The third argument is the sleep in milliseconds between passes, and unparsable input
			// falls back to 300000 (5 minutes).
			if(args.length > 2) {
				strArgu = args[2]; 
			} else {
				strArgu = Integer.toString(5*60*1000);
			}
			try {
				milliSecond = Long.parseLong(strArgu);
			} catch(Exception ex) {
				milliSecond = 5 * 60 * 1000;
			}
			
			
			logOut("START Myspace CRAWLER");
			logOut("Parsing config xml : " + confFile);
			Document xmldoc = XMLUtil.parseFromFile(confFile);
			Element rootElement = xmldoc.getDocumentElement();
			NodeList nodeList = rootElement.getElementsByTagName("Connection");

			if(nodeList.getLength() > 0) { 
				getConnectionData(nodeList.item(0));
			}
			
			nodeList = rootElement.getElementsByTagName("Crawler");
			profileUrl = XMLUtil.getTextValueOf(nodeList.item(0), "ProfileUrl");
			targetQuery = XMLUtil.getTextValueOf(nodeList.item(0), "TargetQuery");
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "StartID");
			if(strArgu == null || strArgu.trim().length() == 0) {
				strArgu = "0";
			}
			try {
				mStartID = Integer.parseInt(strArgu);
			} catch(Exception ex) {
				mStartID = 0;
			}
			
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "EndID");
			if(strArgu == null || strArgu.trim().length() == 0) {
				strArgu = "0";
			}
			try {
				mEndID = Integer.parseInt(strArgu);
			} catch(Exception ex) {
				mEndID = 0;
			}
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "MaxThread");
			// A blank, unparsable or non-positive MaxThread all end up as 10.
			if(strArgu == null || strArgu.trim().length() == 0) {
				strArgu = "0";
			}
			try {
				mMaxThread = Integer.parseInt(strArgu);
			} catch(Exception ex) {
				mMaxThread = 0;
			}
			if(mMaxThread <= 0) {
				mMaxThread = 10;
			}
			mWorker = XMLUtil.getTextValueOf(nodeList.item(0), "Worker");
			if(mWorker == null || mWorker.trim().length() == 0) {
				mWorker = "com.weldatra.qm.WorkerMyspaceUpdate";
			}
			
			// The first pass always crawls because the stamp starts at 0, and each crawl pushes
			// the stamp one hour ahead, so with the default 5-minute sleep about twelve checks
			// pass between crawls.
			long oneHourTimeStamp = 0L;
			while(true) {
				try {
					long nowTimeStamp = System.currentTimeMillis();
					if((nowTimeStamp - oneHourTimeStamp) > 0) {
						//per 1 hour
						oneHourTimeStamp = nowTimeStamp + (60 * (long)(60 * 1000));
						if(conn == null || conn.isClosed()) {
							conn = getConnection(true);
						}
						
						System.out.println("..PER 1 HOUR CONTENTS");
						crawlingMyspaceUpdate(conn);
					}
				} catch(Exception ex) {
					System.out.println(" caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
				} finally {
					// The connection is closed after every pass, so each crawl opens a fresh one.
					try {
						if(conn != null) conn.close();
					} catch(Exception exme) { }
					conn = null;
				}
				if (daemonMode) {
					try {
						Thread.sleep(milliSecond);
					} catch(InterruptedException ie) {
					}
				} else {
					break;
				}
			}

		} catch(Exception ex) {
			System.out.println("===========================================================");
			ex.printStackTrace();
		}
		System.out.println("===========================================================");
		logOut("END Myspace CRAWLER");
	}
	
	public static void crawlingMyspaceUpdate(Connection conn) {
		int startID = 100;
		int endID = 0;
		int threadNum = 10;
		Statement stmt = null;
		ResultSet rs = null;
		TreeMap<Integer, Integer> treeMap = new TreeMap<Integer, Integer>();
		
		logOut("START Crawling Myspace Update.");
		Calendar startDate = Calendar.getInstance();

		// Negative config values are treated as 0 here.
		startID = mStartID <= 0 ? 0 : mStartID;
		endID = mEndID <= 0 ? 0 : mEndID;
		threadNum = mMaxThread <= 0 ? 10 : mMaxThread;
		
		// split the artist id range into chunks at the ids returned by the target query
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(targetQuery);
			
			// Each id the target query returns closes a chunk, and the next chunk starts one past
			// it: with StartID 0 and ids 500 and 1200 the map gets 0→500 and 501→1200, leaving
			// startID at 1201, so the ids must come back ascending for chunks not to overlap.
			while(rs.next()) {
				endID = rs.getInt("artist_id"); 
				treeMap.put(new Integer(startID), new Integer(endID));
				startID = endID + 1;
			}
			
			// The tail chunk is added when EndID is 0 (open-ended, 1201→0) or reaches the last
			// boundary (EndID 2000 gives 1201→2000), while EndID 1000 adds nothing.
			endID = mEndID <= 0 ? 0 : mEndID;
			if(endID == 0 || endID >= startID) {
				treeMap.put(new Integer(startID), new Integer(endID));
			}
		} catch(Exception e) {
			System.out.println("crawlingMyspaceUpdate(1): caught a "+e.getClass()+"\n with message: " + e.getMessage());
			// A failed target query, including one on a null connection, ends the crawl before any
			// worker starts.
			return;
		} finally {
			try {
				if(rs != null) rs.close();
			} catch(Exception ex) {
			}
			try {
				if(stmt != null) stmt.close();
			} catch(Exception ex) {
			}
		}
		
		// WORK THREAD
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// Every worker receives this same map, and threadNM and query are overwritten just before
		// each start.
		paramMap.put("dbmsName", dbmsName);
		paramMap.put("dbDriver", dbDriver);
		paramMap.put("dbURL", dbURL);
		paramMap.put("dbUser", dbUser);
		paramMap.put("dbPass", dbPass);
		paramMap.put("profileUrl", profileUrl);
		try {
			boolean isRuned;
			int threadCount;
			Counter counter = new Counter();
			String sQuery;
			
			Iterator<Map.Entry<Integer, Integer>> iterator = treeMap.entrySet().iterator();
			int order = 1;
			while(iterator.hasNext()) {
				isRuned = false;
				Map.Entry<Integer, Integer> entry = iterator.next();
				startID = entry.getKey().intValue();
				endID = entry.getValue().intValue();
				
				sQuery = "SELECT artist_id, artist_nm FROM m_artist ";
				// An end of 0 marks the open-ended tail chunk, and only artists with a positive id
				// and an update_dt at least one day old are selected.
				if(endID <= 0) {
					sQuery += " WHERE artist_id >="+startID; 
				} else {
					sQuery += " WHERE artist_id BETWEEN "+startID+" AND "+endID;
				}
				sQuery += " AND update_dt<=dateadd(day,-1,getutcdate()) and artist_id > 0";

				// This waits in 10-second steps until the Counter shared with every WorkerThread
				// reports fewer than threadNum, and chunks start in ascending key order, numbered
				// from 1 in the thread name.
				while(isRuned == false) {
					threadCount = counter.get();
					if(threadCount < threadNum) {
						paramMap.put("threadNM", "THREAD["+(order)+':'+startID+"]");
						paramMap.put("query", sQuery);
						new WorkerThread(counter, paramMap, mWorker).start();
						order++;
						isRuned = true;
					} else {
						Thread.sleep(10*1000);
					}
				}
			}
			
			// The duration covers only dispatching the chunks, since the method returns without
			// waiting for the started threads.
			Calendar endDate = Calendar.getInstance();
			long diff = (endDate.getTimeInMillis() - startDate.getTimeInMillis());
			logOut(">> Duration="+(diff/1000)+"Seconds");
			logOut("=== COMPLETED Crawling Myspcae Update. ===");
		} catch(Exception e) {
			System.out.println("crawlingMyspaceUpdate(2): caught a "+e.getClass()+"\n with message: " + e.getMessage());
		} 
	}
	
	public static void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}
	
	/**
	 * This returns null after printing the message when loading the driver or connecting fails,
	 * and isServerCursor adds selectMethod=cursor only for MSSQL. An unknown dbmsName falls back
	 * to a local MySQL database with the configured credentials.
	 */
	public static Connection getConnection(boolean isServerCursor) {
		Connection conn = null;
		try {
			if(dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection  (
						dbURL + "?user=" + dbUser + "&password=" + dbPass);
			} else if(dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if(isServerCursor) {
					selectMethod = ";selectMethod=cursor";
				}
				conn = DriverManager.getConnection  (
						dbURL + selectMethod+";user=" + dbUser + ";password=" + dbPass);
			} else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection
				("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		} catch ( Exception ex ) {
			System.out.println("Indexd.getConnection : " + ex.getMessage() );
		}
		return conn;
	}
	
	/**
	 * Each setting comes from a child element of the Connection node, and an exception keeps
	 * whatever fields were already assigned.
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
