/*
 * Splits the artist id space into ranges and starts one crawl thread per range, with no more than
 * a set number counted as running at once. `main` takes batch or daemon mode and the poll interval
 * from the arguments, and reads connection and FillCrawler settings from XML into static fields.
 * It then calls `crawlingArtistFill`, which runs TargetQuery to get range boundaries, keys the
 * ranges by start id in a `TreeMap`, and builds a SELECT for each range over artists whose UniName
 * is null. Each `CrawlThread` receives the connection settings and its query through a shared
 * parameter map, and a shared `Counter` is polled to keep the number of running threads under
 * MaxThread.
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

public class MyspaceFillCrawler {

	// DB Connection Inforamation
	static String dbmsName = "MSSQL";
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.20:1435;databaseName=Siren";
	static String dbUser = "dbuser";
	static String dbPass = "";
	/**
	 * `main` overwrites this from the second argument before it is read.
	 */
	static boolean daemonMode = false;
	static String targetQuery = "";
	static String profileUrl = "http://profile.myspace.com/index.cfm?fuseaction=user.viewprofile&friendid=";
	static int mStartID = 0;
	static int mEndID = 0;
	static int mMaxThread = 10;
	/**
	 * Class name passed to `CrawlThread`; it is used when the config's CrawlThread value is blank.
	 */
	static String mCrawlThread = "com.weldatra.qm.CrawlMyspaceFill";

	public static void main(String[] args) {
		Connection conn = null;
		long milliSecond = 300000L;
		String strArgu = "";

		String confFile = "D:\\RawProject\\QBoxLib\\project\\src\\myspaceFillCrawler.xml"; // config. file

		// START MAIN
		try {

			if (args.length > 0) {
				confFile = args[0];
			}
			if (args.length > 1) {
				strArgu = args[1];
			} else {
				strArgu = "";
			}
			// With no second argument, or the value "batch", `main` runs once; any other value
			// makes it loop.
			if (strArgu.length() == 0 || strArgu.equals("batch"))
				daemonMode = false;
			else
				daemonMode = true;
			if (args.length > 2) {
				strArgu = args[2];
			} else {
				// The third argument is the sleep in milliseconds; the default is 300,000 (five
				// minutes), and a non-numeric value falls back to the same 300,000.
				strArgu = Integer.toString(300000); // default data 5 min.
			}
			try {
				milliSecond = Long.parseLong(strArgu);
			} catch (Exception e) {
				milliSecond = 60000 * 5;
			}

			logOut("START Myspace CRAWLER");
			logOut("Parsing config xml : " + confFile);

			Document xmldoc = XMLUtil.parseFromFile(confFile);
			NodeList nodeList = xmldoc.getDocumentElement().getElementsByTagName(
					"Connection");
			if (nodeList.getLength() > 0) {
				MyspaceFillCrawler.getConnectionData(nodeList.item(0));
			}

			nodeList = xmldoc.getDocumentElement().getElementsByTagName("FillCrawler");
			// profile URL
			profileUrl = XMLUtil.getTextValueOf(nodeList.item(0), "ProfileUrl");
			
			// query
			targetQuery = XMLUtil.getTextValueOf(nodeList.item(0), "TargetQuery");
			
			// start ID 를 아티즘 아아디 초대값
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "StartID");
			// A missing or blank StartID becomes 0, and an unparsable one is also set to 0.
			if (strArgu == null || strArgu.trim().length() == 0) {
				strArgu = "0";
			}
			try {
				mStartID = Integer.parseInt(strArgu);
			} catch (Exception e) {
				mStartID = 0;
			}

			// end ID 를 아티즘 아아디 최대값
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "EndID");
			// EndID 0 leaves the final range open-ended in `crawlingArtistFill`.
			if (strArgu == null || strArgu.trim().length() == 0) {
				strArgu = "0";
			}
			try {
				mEndID = Integer.parseInt(strArgu);
			} catch (Exception e) {
				mEndID = 0;
			}

			// Thread Max Count
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "MaxThread");
			if (strArgu == null || strArgu.trim().length() == 0) {
				strArgu = "0";
			}
			try {
				mMaxThread = Integer.parseInt(strArgu);
			} catch (Exception e) {
				mMaxThread = 0;
			}
			// A blank, non-numeric, zero or negative MaxThread ends up as 10.
			if (mMaxThread <= 0) {
				mMaxThread = 10;
			}

			// Crawling Thread Class Name
			mCrawlThread = XMLUtil.getTextValueOf(nodeList.item(0), "CrawlThread");
			if (mCrawlThread == null || mCrawlThread.trim().length() == 0) {
				mCrawlThread = "com.weldatra.qm.CrawlMyspaceFill";
			}

			// Starting at 0 makes the first pass crawl immediately; after that, a crawl runs at
			// most once per 24 hours.
			long oneHourTimeStamp = 0;
			while (true) {

				try {
					long nowTimeStamp = System.currentTimeMillis();
					if ((nowTimeStamp - oneHourTimeStamp) > 0) {
						oneHourTimeStamp = nowTimeStamp + (1000 * 60 * 60 * 24); 

						// If `getConnection` returns null, `createStatement` in
						// `crawlingArtistFill` throws; that method catches it and starts no
						// threads.
						if ((conn == null) || conn.isClosed()) {
							conn = getConnection(true);
						}
						System.out.println("..PER 24 HOUR CONTENTS");
						crawlingArtistFill(conn);
					}

				} catch (Exception e) {
					System.out.println(" caught a " + e.getClass() + "\n with message: "
							+ e.getMessage());
				} finally {
					// The connection is closed after each pass even though started threads may
					// still run; they get settings, not this connection.
					try {
						if (null != conn)
							conn.close();
					} catch (Exception e) {
					}
					conn = null;
				}

				if (daemonMode) {
					try {
						Thread.sleep(milliSecond);
					} catch (InterruptedException ie) {
					}
				} else
					break;
			}

		} catch (Exception e) {
			System.out.println("===========================================================");
			e.printStackTrace();

		}

		System.out.println("===========================================================");
		logOut("END Myspace CRAWLER");

	}

	// Artist Synchronization
	public static void crawlingArtistFill(Connection conn) {
		int startID = 100;
		int endID = 100;
		int maxThread = 10;

		Statement stmt = null;
		ResultSet rs = null;
		TreeMap<Integer, Integer> artistList = new TreeMap<Integer, Integer>();

		logOut("START Crawling URL and Genre of Artist.");
		Calendar crStartDate = Calendar.getInstance();

		// Non-positive configured ids become 0, and maxThread falls back to 10.
		startID = (mStartID <= 0) ? 0 : mStartID;
		endID = (mEndID <= 0) ? 0 : mEndID;
		maxThread = (mMaxThread <= 0) ? 10 : mMaxThread;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(targetQuery);
			// Each returned id closes the current range and the next range starts just above it.
			// Example: StartID 0 and rows 500, 1200 give 0–500 and 501–1200, and the tail range
			// starts at 1201.
			while (rs.next()) {
				endID = rs.getInt("artist_id");
				artistList.put(new Integer(startID), new Integer(endID));
				startID = endID + 1;

			}// end while

			// 쿼리 실행 마지막에 쿼리 결과가 있던 부분 처리
			if (mEndID <= 0) {
				// The tail range is open-ended (artist_id>=1201 in the example) when EndID is 0,
				// otherwise it runs from 1201 to EndID.
				endID = 0;
			} else {
				endID = mEndID;
			}
			artistList.put(new Integer(startID), new Integer(endID));
		} catch (Exception ere) {
			System.out.println("crawlingArtistFill 1 : caught a " + ere.getClass()
					+ "\n with message: " + ere.getMessage());
			// If the boundary query fails, no threads are started.
			return;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}

		// 작업 thread 관리 --------------
		HashMap<String, String> params = new HashMap<String, String>();

		// Threads get the connection settings rather than an open connection.
		params.put("dbmsName", dbmsName);
		params.put("dbDriver", dbDriver);
		params.put("dbURL", dbURL);
		params.put("dbUser", dbUser);
		params.put("dbPass", dbPass);

		params.put("profileUrl", profileUrl);

		try {
			Counter threadCounter = new Counter();
			int order = 1;

			Iterator<Map.Entry<Integer, Integer>> it = artistList.entrySet().iterator();
			while (it.hasNext()) {
				boolean isRuned = false;
				Map.Entry<Integer, Integer> e = it.next();
				startID = (Integer) e.getKey();
				endID = (Integer) e.getValue();

				String sQuery = "SELECT artist_id, artist_nm FROM m_artist ";
				// A non-positive end gives an open range; BETWEEN includes both ends, so ranges
				// 0–500 and 501–1200 share no id.
				if (endID <= 0) {
					sQuery = sQuery + "WHERE artist_id>=" + startID;
				} else {
					sQuery = sQuery + "WHERE artist_id BETWEEN " + startID + " AND " + endID;
				}

				// Only artists whose UniName is still null are selected in each range.
				sQuery = sQuery + " AND UniName is null";

				// Ranges are processed in ascending start order; while the counter is at or above
				// maxThread, the loop re-checks every 10 seconds.
				while (!isRuned) {
					int current_count = threadCounter.get();
					if (current_count < maxThread) {

						// 사용자가 지정한 아티스트 캐럴 업데이트 thread를 실행
						params.put("threadNM", "THREAD[" + order + ":" + startID + "]");
						// The same params map is updated with this range's thread name and query
						// and then handed to each new `CrawlThread`.
						params.put("query", sQuery);

						CrawlThread cThread = new CrawlThread(threadCounter, params, mCrawlThread);
						cThread.start();
						order++;
						isRuned = true;
					} else {
						Thread.sleep(10000);
					}
				}
			}

			// The duration covers the time until the last thread started, not until the threads
			// finish.
			Calendar crEndDate = Calendar.getInstance();
			long duration = crEndDate.getTimeInMillis() - crStartDate.getTimeInMillis();
			logOut(">> Duration=" + (duration / 1000) + "Seconds");
			logOut("=== COMPLETED Crawling URL and Genre of Artist. ===");

		} catch (Exception ere) {
			System.out.println("crawlingArtistFill 2 : caught a " + ere.getClass()
					+ "\n with message: " + ere.getMessage());
		}

	}// END crawlingArtistFill

	public static void logOut(String message) {
		System.out.println(new Date().toString() + "] " + message);
	}

	// DBMS의 Driver에 따라 connection을 반환한다.
	public static Connection getConnection(boolean cursorType) {

		// `dbmsName` picks the URL form: "MySQL" uses a ?user=&password= query string, "MSSQL"
		// uses semicolon properties plus selectMethod=cursor when `cursorType` is true, and any
		// other value uses the MySQL driver against a local qbox database. On failure the error is
		// printed and null is returned.
		Connection conn = null;
		try {
			if ( dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password="
						+ dbPass);
			} else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				
				String selectMethod = "";
				if (cursorType)
					selectMethod = ";selectMethod=cursor";

				conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser
						+ ";password=" + dbPass);
			} else { // default To MySQL
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		} catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}

		return conn;
	} // END getConnection

	/**
	 * Copies five child-element texts of the Connection node; if one read throws, the earlier
	 * fields keep their new values and the later ones keep their old values.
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
