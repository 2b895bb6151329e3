/*
 * Runs a crawler that reads database and crawl settings from an XML config file and then, about
 * once a day, queries a list of artists and passes each artist to AllYoutubeCrawer.updateMusicList
 * with a search URL ending in that artist's encoded name. Static fields carry the config from main
 * into crawlTrack, so main must fill them before the first crawl. The outer loop wakes every few
 * minutes, crawls only when a day has passed, and closes the connection after each pass. With
 * daemonMode false it stops after one pass.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.net.URLEncoder;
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

public class AllYoutubeCrawling 
{
	
	static String dbmsName="MSSQL";
	static String dbDriver="com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL="jdbc:sqlserver://localhost:1435;databaseName=Siren_Test";
    static String dbUser="sa"; 
    static String dbPass="";
    static String executeDate = "" ;
				
    static int makeHour = 5 ;
    static String outputDir = "E:\\" ;
    static String cySongkeyDate = "";

    static boolean daemonMode = true ;
    
    static String lockArtist = "" ;
    static String selectArtist = "" ;
    static String completeArtist ="" ;
    static String ArtistQuery ="";
   
    static String TrackXmlUrl = "" ;
    static String TrackXmlUrl1 = "" ;
    
    public static void main(String args[])
	{
		Connection conn = null;
		Statement stmt = null;
		// Poll interval between loop passes, parsed from strMilliSec, so 300000 ms gives five
		// minutes; the 60000 fallback applies only if parsing fails.
		long milliSecond = 300000 ;
		String strMilliSec ="300000";
    	String confFile = "C:\\Siren\\Daemon\\YoutubeCrawle.xml" ;
    	
		try {
			// A first command-line argument replaces the default config path.
			if (args.length > 0) {
				confFile = args[0]; 
			} 
	    			            
			try {
				milliSecond = Long.parseLong(strMilliSec);
			} catch (Exception ex) {
				milliSecond = 60000 ;
			}
            
			logOut("START Youtube CRAWLER");
			logOut("Parsing config xml : "+confFile);
			Document xmldoc = XMLUtil.parseFromFile(confFile);
			NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			// Only the first Connection element is read; without one, the static defaults above
			// stay in effect.
			if( conNodeList.getLength()>0 ) {
				getConnectionData( conNodeList.item(0) );
			}
			
			// Built after getConnectionData so that values from the config, not the defaults, go
			// into the connection string.
			String strUrl = dbURL+";user="+dbUser+";password="+dbPass;
			NodeList musicNodeList = xmldoc.getDocumentElement().getElementsByTagName("CrawlTrackYoutube");
			
			// Only the first CrawlTrackYoutube element is read for the artist query and base URL.
			ArtistQuery = XMLUtil.getTextValueOf(musicNodeList.item(0), "ArtistQuery");
			TrackXmlUrl = XMLUtil.getTextValueOf(musicNodeList.item(0), "TrackXmlUrl");
			
			
			String baseUrl =TrackXmlUrl;
			// The template is built in two steps and ends with "&tag=", so crawlTrack only has to
			// append an encoded artist name.
			TrackXmlUrl = baseUrl+"method=youtube.videos.list_by_category_and_tag&dev_id=YOUR_DEV_ID&category_id=10&per_page=100";
			
			String baseUrl1 = TrackXmlUrl;
			TrackXmlUrl = baseUrl1 + "&tag=";
			
			// Starting at 0 makes the first pass crawl at once.
			long oneHourTimeStamp = 0;
			for (;;) {
				try {
					long nowTimeStamp = System.currentTimeMillis();
					// After a crawl at time T the next is due at T + 86,400,000 ms, so passes
					// every 300,000 ms do nothing until the clock passes that point.
					if (nowTimeStamp - oneHourTimeStamp > 0) {
						// next crawl one day later
						oneHourTimeStamp = nowTimeStamp + (60000 * 1440);
						if(conn==null) conn = getConnection(strUrl);
						stmt = conn.createStatement();
						if (lockArtist != null && lockArtist.length() > 0) stmt.executeUpdate(lockArtist);
						System.out.println(TrackXmlUrl);
					    crawlTrack(conn);
					    
					}
				} catch (Exception ex) {
					System.out.println(" caught a " + ex.getClass() +
							"\n with message: " + ex.getMessage());
				} finally {
					try {
						// Closing and nulling the connection on every pass makes the next crawl
						// open a fresh one.
						if( conn!=null ) conn.close();
					} catch (Exception ignored) {}
					conn = null;
				}

				if (!daemonMode) {
					break ;
				}
				try {
					Thread.sleep(milliSecond);
				} catch (InterruptedException ignored) {}
				System.out.print(".");
			}
		} catch (Exception ex) {
			System.out.println("===========================================================");
			ex.printStackTrace();
		}
		System.out.println("===========================================================");
		logOut("END Youtube CRAWLER");
	}
    
    public static void crawlTrack(Connection conn) {
		Statement stmt = null;
		ResultSet rs = null;
		HashMap hm = null;
		try {
			logOut("Crawling Track in Youtube - JOB START.");
			Calendar startDate = Calendar.getInstance();	
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// Kept in a static field as yyyyMMdd text for the day the job started.
			executeDate = formatter.format(startDate.getTime());
			int recordCount= 0;
			
			AllYoutubeCrawer trackCrawl = new AllYoutubeCrawer();
			
			int i= 1;
				
			stmt = conn.createStatement();
			rs = stmt.executeQuery(ArtistQuery);
				
			while (rs.next()) {
				// Rows without an artist name are skipped and do not advance the counter i.
				if (rs.getString("artistnm") == null) continue;
				// Reset from the template for each row so that artist names never pile up on one
				// URL.
				TrackXmlUrl1 =TrackXmlUrl ;
				System.out.println(" ");	
				logOut("["+i+"] "+rs.getString("artistid") );
				logOut("["+i+"] "+rs.getString("artistnm") );
				logOut("["+i+"] "+rs.getString("poolid") );
				// The name is URL-encoded as UTF-8, so "Big Band" becomes "Big+Band" after
				// "&tag=".
				TrackXmlUrl1 += URLEncoder.encode(rs.getString("artistnm"),"utf-8") ;
				// Each row's return values are summed into recordCount.
				recordCount += trackCrawl.updateMusicList(conn, String.valueOf(rs.getInt("artistid")), 
					String.valueOf(rs.getString("artistnm")),
					String.valueOf(rs.getString("poolid")) ,
					TrackXmlUrl1);	
				
				TrackXmlUrl1 ="" ;
				i++;
			}
			Calendar endDate = Calendar.getInstance();
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			System.out.println(" ");
			// diff/1000 uses integer division, so 2,999 ms is shown as 2 seconds.
			logOut(">> Music Total Count = "+(i)+",  Duration="+(diff/1000)+"Sec");
			logOut("=== Crawling Track in Youtube - JOB COMPLETE. ===");
		} catch (Exception ex) {
			System.out.println("Crawling Track in Youtube : caught a " + ex.getClass() +
					"\n with message: " + ex.getMessage());
		}
	}
 public static void logOut(String message) {
	 	System.out.println((new Date()).toString()+"] "+message);
	 }
	 
	 public static Connection getConnection(String strUrl) throws Exception {
		 System.out.println("Connection DBMS...");
		 // Loads the driver class named in the config so that DriverManager can serve the URL.
		 Class.forName(dbDriver).newInstance();
		 return  DriverManager.getConnection(strUrl);
	 }
	
	 public static void getConnectionData(Node connectionNode) {
		try {
			// The fields are set in order, so if a lookup throws, the fields before it hold config
			// values and the rest keep their previous values.
			dbmsName = XMLUtil.getTextValueOf(connectionNode,"DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode,"Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode,"URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode,"UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode,"Password");
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	 }
}
