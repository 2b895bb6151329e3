/*
 * Runs a scheduled job. It reads database settings, an artist query and a track URL from an XML
 * config file into static fields, then passes each artist id returned by that query to
 * `MySpaceDifferTrackCrawl.updateMusicList` and sums the counts returned. `main` must load the
 * config before the first call to `musicSynchronization`, which reads those static fields. In
 * daemon mode the loop wakes every five minutes but runs a sync only when 24 hours have passed
 * since the last one. It opens a new connection for each sync and closes it afterwards.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MySpacedifferTrack {
	
	// DB Connection Inforamation
	static String dbmsName = "MSSQL";
	/**
	 * These are defaults; if the config has a Connection element, `getConnectionData` overwrites
	 * all five connection fields.
	 */
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.10,1435;databaseName=Siren";
	static String dbUser = "dbuser";
	static String dbPass = "";
	static String executeDate = "";
	static int makeHour = 5;
	static String outputDir = "e:\\";
	static String cySongkeyDate = "";
	/**
	 * While true, `main` keeps polling forever; if false, it would run one pass and exit.
	 */
	static boolean daemonMode = true;
	static String artistQuery = "";
	static String MyspaceTrackurl = "";

	public static void main(String[] args) {
		Connection conn = null;
		long milliSecond = 300000L;
		String strMilliSec = "300000"; // default data 5
														// min.
		
		String confFile = "C:\\Siren\\Daemon\\crawlMyspace.xml"; // config. file
 		
     		
		// START MAIN
		try {

			// The first command-line argument replaces the built-in config path.
			if (args.length > 0) {
				confFile = args[0];
			}
 			
			try {
				milliSecond = Long.parseLong(strMilliSec);
			} catch (Exception e) {
				milliSecond = 60000;
			}

			logOut("START MYSPACE ARTISTS SYNCHRONIZATION");
 			logOut("Parsing config xml : " + confFile);

			Document xmldoc = XMLUtil.parseFromFile(confFile);
			NodeList conNodeList = xmldoc.getDocumentElement()
					.getElementsByTagName("Connection");
			// Only the first Connection element is read; without one the static defaults stay in
			// effect.
			if (conNodeList.getLength() > 0) {
				MySpacedifferTrack.getConnectionData(conNodeList.item(0));
			}

			String strUrl = dbURL;
			// Credentials are appended in SQL Server's semicolon property form; only the masked
			// copy below is printed.
			strUrl = strUrl + ";user=" + dbUser + ";password=" + dbPass;
			// the password is masked in console output
			String maskedUrl = dbURL + ";user=" + dbUser + ";password=****";
			System.out.println(maskedUrl);
		
			System.out.println("DB 연결정보:" + maskedUrl);
			
			NodeList musicNodeList = xmldoc.getDocumentElement()
					.getElementsByTagName("MyspaceTrackCrawling");
			
			// The artist query must return an `artist_id` column, because `musicSynchronization`
			// reads that column by name.
			artistQuery = XMLUtil.getTextValueOf(musicNodeList.item(0),"ArtistQuery");
			MyspaceTrackurl = XMLUtil.getTextValueOf(musicNodeList.item(0),"MyspaceTrackurl");
			System.out.println("artistQuery 연결정보:" + artistQuery);
			System.out.println("MyspaceTrackQuery 연결정보:" + MyspaceTrackurl);
			// Starting at 0 makes the first pass run a sync right away.
			long oneHourTimeStamp = 0;
			while (true) {

				try {
					long nowTimeStamp = System.currentTimeMillis();
					if ((nowTimeStamp-oneHourTimeStamp) > 0) {
						// The next sync is due 86,400,000 ms later; with the 300,000 ms sleep the
						// loop checks about 288 times per day but syncs once.
						oneHourTimeStamp = nowTimeStamp+(1000*60*60*24); // 24시간
						
						if ( null==conn   ) {
							conn = getConnection(strUrl);
						} 
						System.out.println("..PER 1 HOUR CONTENTS");
						musicSynchronization(conn);
						
					}

				} catch (Exception e) {
					// Errors are only printed, so the daemon keeps polling after a failed sync.
					System.out.println(" caught a " + e.getClass()
							+ "\n with message: " + e.getMessage());
				} finally {
					try {
						// The connection is closed and nulled after every pass, so the next due
						// sync opens a new one through `getConnection`.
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
					System.out.print(".");
				} else
					break;
			}
			
			
		} catch (Exception e) {
			System.out
					.println("===========================================================");
			e.printStackTrace();

		}


		System.out
				.println("===========================================================");
		logOut("END MYSPACE ARTISTS SYNCHRONIZATION");

	}

	// Music Synchronization
	public static void musicSynchronization(Connection conn) {
	
		Statement stmt = null;
		ResultSet rs = null;
			
		
		HashMap hm = null;
		try {
			logOut("Myspace Music Synchronization Job Start.");
			Calendar crStartDate = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// `executeDate` is reset to the run's start day, for example 20240105 for a run
			// starting on that day.
			executeDate =  formatter.format(crStartDate.getTime());
			int totalCount = 0;
			
			MySpaceDifferTrackCrawl crawl = new MySpaceDifferTrackCrawl();
			crawl.setMusicXmlUrl(MyspaceTrackurl);
				
			int totalArtist = 1;
	        
			// The configured query is run as written, with no parameters added.
			String sql = artistQuery;
	        
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			while (rs.next())
			{
				logOut("[" + totalArtist + "] " + rs.getString("artist_id"));
				// `getInt` returns 0 for an SQL NULL, so such a row is passed on as "0"; the
				// per-artist counts are summed into the total.
				totalCount = totalCount + crawl.updateMusicList(conn,String.valueOf(rs.getInt("artist_id")));
				totalArtist++;
			}
			
			
			Calendar crEndDate = Calendar.getInstance();
			// The elapsed milliseconds are logged as whole seconds by integer division, for
			// example 125,400 ms logs as 125.
			long duration = crEndDate.getTimeInMillis() - crStartDate.getTimeInMillis();
			logOut(">> Music Total Count = " + totalCount + ",  Duration=" + (duration/1000) + "초");							
			logOut("=== Myspace Music Synchronization Job complete. =========");
			
		} catch (Exception ere) {				
			System.out.println("Myspace Music Synchronization : caught a " + ere.getClass()
					+ "\n with message: " + ere.getMessage());
		} finally {
			// The result set is closed before its statement, and close failures are ignored.
			try{if (rs != null) rs.close();}catch(Exception e){}
			try{if (stmt != null) stmt.close();}catch(Exception e){}
		}
		
	}// END musicSynchronization
 

	public static void logOut(String message) {
		System.out.println(new Date().toString()+"]"+ message);
	}

	/**
	 * Loads the class named by `dbDriver` so it registers with `DriverManager`, then connects with
	 * the full URL; failures are thrown back to the loop in `main`.
	 */
	public static Connection getConnection(String strUrl) throws Exception
    {	
	System.out.println("Connection DBMS...");

				Class.forName(dbDriver).newInstance();
								
				return DriverManager.getConnection(strUrl);
    
    }
	
	/**
	 * Copies five child-element texts of the Connection node; if one read throws, the fields
	 * already set keep their new values and the rest keep their old ones.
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
