/*
 * Runs a daemon that loads database settings from an XML config and, once every 24 hours, hands a
 * connection and three flag-based SQL statements to YoutubeTrackCrawl.crawlTrack. It logs the
 * record count that call returns along with the duration. main sets the static statement fields
 * before the loop, crawlTrack reads them, and getConnection uses a URL built from the settings
 * getConnectionData loaded.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrawlerYoutube {

	static String dbmsName = "MSSQL";
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://test-db.example:1435;databaseName=Siren";
	static String dbUser = "DB_USER";
	static String dbPass = "";
	static String executeDate = "";  //수행될 데이터 생성 날짜
	static int makeHour =5;
	static String outputDir = "D:\\DevSrc\\qboxweb20\\ROOT"; 
	static String cySongkeyDate = "";
	static boolean daemonMode = true;
	static String lockArtist = "";
	static String selectArtist = "";
	static String completeArtist = "";
	static String trackXmlUrl = "";
	
	public static void main(String[] args) {
		
		Connection conn = null;
		long milliSecond = 5 * 60 * 1000;
		// The sleep between checks is fixed at 300000 ms (5 minutes), and the one-minute fallback
		// applies only if this constant becomes unparsable.
		String strMilliSec = "300000";
		String confFile = "D:\\RawProject\\QBoxLib\\project\\src\\crawlMusic.xml";
		
		try {
			if(args.length > 0) {
				confFile = args[0];
			}
			
			try {
				milliSecond = Long.parseLong(strMilliSec);
			} catch(Exception ex) {
				milliSecond = 1 * 60 * 1000;
			}
			
			logOut("START Youtube CRAWLER");
			logOut("Parsing config xml : " + confFile);
			Document xmldoc = XMLUtil.parseFromFile(confFile);
			Element rootElement = xmldoc.getDocumentElement();
			
			NodeList nodeList = rootElement.getElementsByTagName("Connection");
			if(nodeList.getLength() > 0) { 
				getConnectionData(nodeList.item(0));
			}

			// The URL is built once before the loop, so the URL and credentials are read from the
			// config only at startup.
			String strUrl = dbURL
			+ ";user=" + dbUser + ";password=" + dbPass;
			
			nodeList = rootElement.getElementsByTagName("CrawlTrackYoutube");
			// The three statements move artists from flag N to W, read the W rows, then mark the W
			// rows Y.
			lockArtist = "UPDATE CYArtistGrammy SET flag='W' WHERE flag='N'";
			selectArtist = "SELECT artistID, artistNM FROM CYArtistGrammy WHERE flag='W'";
			completeArtist = "UPDATE CYArtistGrammy SET flag='Y' WHERE flag='W'";
			trackXmlUrl="http://www.youtube.com/api2_rest?dev_id=YOUR_DEV_ID&method=youtube.videos.list_by_tag&per_page=100&";
			
			long oneHourTimeStamp = 0L;
			while(true) {
				try {
					long nowTimeStamp = System.currentTimeMillis();
					// The crawl runs on the first pass and then only once 24 hours have passed,
					// and with daemonMode fixed true the loop never exits.
					if((nowTimeStamp - oneHourTimeStamp) > 0) {
						//per 24 hours
						oneHourTimeStamp = nowTimeStamp + (24 * (long)(60 * 60 * 1000));
						// A null check is enough because finally closes and nulls the connection
						// after every pass. A failed connect throws into the catch below, and
						// since the stamp was already advanced, the next attempt waits for the
						// next 24-hour slot.
						if(conn == null) {
							conn = getConnection(strUrl);
						}
						
						System.out.println("..PER 1 HOUR CONTENTS");
						crawlTrack(conn);
					}
				} catch(Exception ex) {
					System.out.println(" caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
				} finally {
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
		logOut("END Youtube CRAWLER");
	}
	
	public static void crawlTrack(Connection conn) {
		
		try {
			logOut("Crawling Track in Youtube - JOB START.");
			Calendar startDate = Calendar.getInstance();
		
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// executeDate holds the run day in yyyyMMdd form.
			executeDate = formatter.format(startDate.getTime()); // 날짜로 time을 변경한다.
		
			YoutubeTrackCrawl trackCrawl = new  YoutubeTrackCrawl();
			int recordCNT = trackCrawl.crawlTrack(conn, lockArtist, selectArtist, completeArtist );
			
			Calendar endDate = Calendar.getInstance();
			long diff = (endDate.getTimeInMillis() - startDate.getTimeInMillis());
			logOut(">> Music Total Count = "+recordCNT+",  Duration="+(diff/1000)+"\uCD08");
			logOut("=== Crawling Track in Youtube - JOB COMPLETE. ===");
		} catch(Exception e) {
			System.out.println("Crawling Track in Youtube : caught a "+e.getClass()+"\n with message: " + e.getMessage());
		}
	}
	
	public static void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}
	
	/**
	 * Exceptions from loading the driver or connecting propagate to the caller, where main's loop
	 * catches them.
	 */
	public static Connection getConnection(String strUrl) throws Exception {
		System.out.println("Connection DBMS...");
		Class.forName(dbDriver).newInstance();
		return DriverManager.getConnection(strUrl);
	}
	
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
