/*
 * Reads an XML config, splits the instance table's ids into ranges and starts one worker thread
 * per range, with at most MaxThread running at once, for rows whose SOURCECD is 'Y' and that were
 * not updated in the last day. main loads the arguments and config into static fields, which
 * crawlingArtistFill reads, so parsing must come first. Each crawl uses a connection from
 * getConnection only to run TargetQuery for the range bounds, and main closes it after the pass.
 * In daemon mode main wakes every few minutes but crawls at most once per 24 hours.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrawlerYoutubeUpdate {
	/**
	 * Defaults kept when the config has no Connection element; otherwise getConnectionData
	 * overwrites all five.
	 */
	static String dbmsName = "MSSQL";
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren";
	static String dbUser = "DB_USER";
	static String dbPass = "";
	
	/**
	 * True whenever the second argument is neither empty nor "batch".
	 */
	static boolean daemonMode = false;
	static String targetQuery = "";
	static String profileUrl = "";
	/**
	 * Zero or less gives a first range starting at 0 and, for the end bound, an open-ended last
	 * range.
	 */
	static int mStartID = 0;
	static int mEndID = 0;
	static int mMaxThread = 10;
	static String mWorker = "com.weldatra.qm.WorkerYoutubeUpdate";
	
	static HashMap<String, Object> sectionMap = null; 
	
	public static void main(String[] args) {
		Connection conn = null;
		// Pause between passes, 5 minutes unless the third argument parses as a long.
		long milliSecond = 5*60*1000;
		String strArgu = "";
		String confFile = "E:\\SS\\Qboxlib\\project\\src\\bin\\crawlerYoutubeUpdate.xml";
		
		try {
			if (args.length > 0) confFile = args[0];
			if (args.length > 1) strArgu = args[1]; else strArgu = "";
			if (strArgu.length() == 0 || strArgu.equals("batch")) {
				daemonMode = false;
			} else {
				daemonMode = true;
			}
			if (args.length > 2) {
				strArgu = args[2];
			} else {
				strArgu = Integer.toString(5*60*1000);
			}
			try {
				milliSecond = Long.parseLong(strArgu);
			} catch (Exception e) {
				milliSecond = 5*60*1000;
			}
			
			logOut("START CrawlYoutubeUpdate CRAWLER");
			logOut("Parsing config xml : " + confFile);
			
			Document xmldoc = XMLUtil.parseFromFile(confFile);
			
			//Step1. Get Connection Info
			NodeList nodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			// Only the first Connection element is read.
			if (nodeList.getLength() > 0) {
				getConnectionData(nodeList.item(0));
			}
			nodeList = xmldoc.getDocumentElement().getElementsByTagName("Crawler");
			targetQuery = XMLUtil.getTextValueOf(nodeList.item(0), "TargetQuery");
			
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "StartID");
			// Missing, blank and non-numeric values all end as 0.
			if (strArgu == null || strArgu.trim().length() == 0) strArgu = "0";
			try {
				mStartID = Integer.parseInt(strArgu);
			} catch (Exception e) {
				mStartID = 0;
			}
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "EndID");
			if (strArgu == null || strArgu.trim().length() == 0) strArgu = "0";
			try {
				mEndID = Integer.parseInt(strArgu);
			} catch (Exception e) {
				mEndID = 0;
			}
			
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "MaxThread");
			if (strArgu == null || strArgu.trim().length() == 0) strArgu = "0";
			try {
				mMaxThread = Integer.parseInt(strArgu);
			} catch (Exception e) {
				mMaxThread = 0;
			}
			// An unparsable or non-positive MaxThread becomes 10.
			if (mMaxThread <= 0) mMaxThread = 10;
			
			mWorker = XMLUtil.getTextValueOf(nodeList.item(0), "Worker");
			if (mWorker == null || mWorker.trim().length() == 0) mWorker = "com.weldatra.qm.WorkerYoutubeUpdate";
			
			// Next allowed crawl time; 0 makes the first pass crawl immediately, and each crawl
			// moves it 24 hours on, so with the default pause about 288 passes skip between
			// crawls.
			long oneHourTimeStamp = 0;
			long nowTimeStamp = 0;
			
			do {
				try {
					nowTimeStamp = System.currentTimeMillis();
					if ((nowTimeStamp - oneHourTimeStamp) > 0) {
						oneHourTimeStamp = nowTimeStamp + (24*3600*1000);
						if (conn == null || conn.isClosed()) conn = getConnection(true);
					
						System.out.println("..PER 24 HOUR CONTENTS");
						
						crawlingArtistFill(conn);
					}
				} catch (Exception sqlEx) {
					System.out.println(" caught a " + sqlEx.getClass() +
						"\n with message: " + sqlEx.getMessage());
				} finally {
					try {
						// Closed after every pass, so each crawl gets a fresh connection.
						if (conn != null) conn.close();
					} catch (Exception e) {
					}
					conn = null;
				}
				
				// Batch mode stops after one pass.
				if (!daemonMode) break;
				
				try {
					Thread.sleep(milliSecond);
				} catch (InterruptedException e) {}
			} while (true);
		} catch (Exception e) {
			System.out.println("===========================================================");
			e.printStackTrace();
		}
		System.out.println("===========================================================");
		
		logOut("END CrawlYoutubeUpdate CRAWLER");
    }//////////////////////////////////////// main() end //////////////////////////////////////////////////////
	
	/**
	 * Turns the instanceid values returned by TargetQuery into contiguous ranges and starts one
	 * worker per range in ascending order, waiting while the shared Counter is at threadNum.
	 * Example: StartID 500, EndID 0 and rows 900 and 1800 give ranges 500–900, 901–1800 and 1801
	 * onward. If the connection is null or the query fails, the exception is caught and no worker
	 * starts.
	 */
	public static void crawlingArtistFill(Connection conn) {
		int startID = 100, endID = 0;
		int threadNum = 10;
		String sQuery = null;
		String threadNM = null;
		HashMap<String, Object> paramMap = null;
		
		Statement stmt = null;
		ResultSet rs = null;
		TreeMap<Integer, Integer> treeMap = new TreeMap<Integer, Integer>(); 
		Iterator<Map.Entry<Integer, Integer>> iterator;
		Map.Entry<Integer, Integer> entry;

		logOut("START Crawling Update.");
		
		Calendar startDate = Calendar.getInstance();
		
		startID = (mStartID <= 0) ? 0 : mStartID;
		endID = (mEndID <= 0) ? 0 : mEndID;
		threadNum = (mMaxThread <= 0) ? 10 : mMaxThread;
		
		//Step1. Target Query Executing
		try {
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery(targetQuery);
			// Ranges chain without gaps or overlaps only if the query returns ids in ascending
			// order; a repeated start overwrites the earlier entry.
			while (rs.next()) {
				endID = rs.getInt("instanceid");
				treeMap.put(new Integer(startID), new Integer(endID));
				startID = endID + 1;
			}
			// Closing and nulling rs here makes the finally block skip a second close.
			try {if (rs != null) rs.close(); rs = null;} catch (Exception e) {}
			
			// The last range runs from after the final id to EndID, or has no upper bound when
			// EndID is zero or less.
			endID = (mEndID <= 0) ? 0 : mEndID;
			treeMap.put(new Integer(startID), new Integer(endID));
			
		} catch (Exception sqlEx) {
			System.out.println("crawlingFillUpdate : caught a " + sqlEx.getClass() +
				"\n with message: " + sqlEx.getMessage());
			return;
		} finally {
			try {if (rs != null) rs.close(); rs = null;} catch (Exception e) {}
			try {if (stmt != null) stmt.close(); stmt = null;} catch (Exception e) {}
		}
		
		//Step2. Executing Crawling
		paramMap = new HashMap<String, Object>();
		paramMap.put("dbmsName", dbmsName);
		paramMap.put("dbDriver", dbDriver);
		paramMap.put("dbURL", dbURL);
		paramMap.put("dbUser", dbUser);
		paramMap.put("dbPass", dbPass);
		
		paramMap.put("profileUrl", profileUrl);
		
		try {
			Counter counter = new Counter();
			iterator = treeMap.entrySet().iterator();
			
			boolean isRuned = false;
			int order = 1;
			while (iterator.hasNext()) {
				isRuned = false;
				entry = iterator.next();	
				startID = entry.getKey().intValue();
				endID = entry.getValue().intValue();
				
				sQuery = "SELECT instanceid, playurl,iartistID,itrackID,artistID,trackID FROM qminstance ";

				// An end of zero means the last, open-ended range.
				if(endID <= 0) {
					sQuery += " WHERE instanceID >=" + startID;
				}else {
					sQuery += " WHERE instanceID BETWEEN " + startID + " AND " + endID;
				}
				
				// Limits each range to rows with SOURCECD 'Y' whose updatedt is at least a day
				// older than the SQL Server UTC clock.
				sQuery += " AND updatedt <= dateadd(day,-1,getutcdate()) AND SOURCECD = 'Y'";
				
				while (isRuned == false) {
					// The value of the Counter shared with all WorkerThreads is compared to
					// threadNum; when it is at or above it the loop sleeps 10 seconds before
					// checking again.
					int threadCount = counter.get();
				
					if (threadCount < threadNum) 
					{

						// The name pairs the start order with the range start, e.g.
						// THREAD[3:1801].
						threadNM = "THREAD["+order+":"+startID+"]";
						paramMap.put("threadNM", threadNM);
						paramMap.put("query", sQuery);
						WorkerThread worker = new WorkerThread(counter, paramMap, mWorker);
						worker.start();
						
						order++;
						isRuned = true;
						
					}else {
						Thread.sleep(10000);
					}
				}
			}
			
			// Measures only until the last worker started, as the threads are not joined.
			Calendar endDate = Calendar.getInstance();
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			logOut(">> Duration="+(diff / 1000)+"Seconds");
			
			logOut("=== COMPLETED Crawling URL and Genre of Artist. ===");
			
		} catch (Exception ex) {
			System.out.println("crawlingArtistFill 2 : caught a " + ex.getClass() +
				"\n with message: " + ex.getMessage());
		}
		
	}
	
	public static void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}
	
	/**
	 * Chooses the URL form by dbmsName: MySQL with query-parameter credentials, MSSQL with
	 * semicolon properties plus ";selectMethod=cursor" when isServerCursor is set, anything else a
	 * local MySQL database. Returns null after printing the message on failure.
	 */
	public static Connection getConnection(boolean isServerCursor) {
		Connection conn = null;
		try {
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user="+ dbUser + "&password=" + dbPass);
			}
			else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor) selectMethod = ";selectMethod=cursor";
				conn = DriverManager.getConnection(dbURL + selectMethod + ";user="+ dbUser + ";password=" + dbPass);
			}
			else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		} catch(Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn;
	}
	
	/**
	 * Copies the five connection settings from child elements of the node; an exception leaves any
	 * already assigned fields changed.
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
