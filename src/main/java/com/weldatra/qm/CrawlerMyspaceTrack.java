/*
 * Synchronizes tracks for each artist once every 24 hours. main loads the connection settings and
 * the CrawlTrack element's ArtistQuery and MusicXmlUrl into static fields. musicSynchronization
 * runs the artist query and passes each artist_id to a MyspaceTrackCrawl set up with the music XML
 * URL, adding up the counts it returns. daemonMode starts true and no shown code changes it, so
 * main loops until the process stops.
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

/**
 * 마이스페이스 아티스트별 트랙 동기화
 */
public class CrawlerMyspaceTrack {
	static String dbmsName       = "MSSQL";
	static String dbDriver       = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL 	     = "jdbc:sqlserver://db.example:1433;databaseName=Siren";
	
	static String dbUser         = "DB_USER";
	static String dbPass         = "";
	static String executeDate  = "";
	
	static int makeHour = 5;
	
	static String outputDir = "D:\\DevSrc\\qboxweb20\\ROOT"; 
	static String cySongkeyDate  = "";
	static boolean  daemonMode   = true;
	
	static String  artistQuery  = "";
	static String  musicXmlUrl =""; 
	
 
	public static void main(String[] args) {

		Connection conn  = null;
		// strMilliSec is fixed, so passes are always 300000 ms (five minutes) apart, and no
		// argument changes this.
		long milliSecond = 300000;
		String strMilliSec   = "300000";
		String confFile  = "D:\\DevSrc\\qboxlib\\src\\mArtistSync.xml";
		
		try {
			if(args.length > 0) 
				confFile = args[0];  // options file name

			try {
				milliSecond = Long.parseLong(strMilliSec);
			} catch(Exception e) {
				milliSecond = 1000 * 60 * 5;
			}

			logOut("START MYSPACE ARTISTS SYNCHRONIZATION");

			logOut("Parsing config xml : " + confFile);

			Document xmldoc = XMLUtil.parseFromFile(confFile);

			// dbms connection info retrieve
			NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (conNodeList.getLength() > 0) {
				getConnectionData(conNodeList.item(0));
			}
			
			// The connection URL is built once, after the config is read, in semicolon-property
			// form, and reused for every reconnection.
			String strUrl = dbURL + ";user=" + dbUser + ";password=" + dbPass;

			NodeList musicNodeList = xmldoc.getDocumentElement().getElementsByTagName("CrawlTrack");

			artistQuery  = XMLUtil.getTextValueOf(musicNodeList.item(0), "ArtistQuery");
			

			musicXmlUrl  = XMLUtil.getTextValueOf(musicNodeList.item(0), "MusicXmlUrl");
			

			long nowTimeStamp = 0;
			long oneHourTimeStamp = 0;
			
			while( true ) { 
				try {
					nowTimeStamp = System.currentTimeMillis();
					// Because the due time starts at 0, the first pass runs immediately. Later
					// passes only sleep until 24 hours have gone by.
					if ( (nowTimeStamp - oneHourTimeStamp ) > 0 ) //24시간마다 동기화 처리
					{
						oneHourTimeStamp = nowTimeStamp + 60 * 60 * 24 * 1000;
						// The finally block closes and nulls conn on each pass, so every
						// synchronization connects anew. The due time is advanced before this
						// call, so after a failed connect the next attempt comes a full 24 hours
						// later.
						if(conn==null) conn = getConnection( strUrl );  
						
						System.out.println("..PER 1 HOUR CONTENTS");
						
						musicSynchronization( conn );
					}
				}catch(Exception e) {   
					System.out.println( " caught a " + e.getClass() +
							"\n with message: " + e.getMessage());  
				}finally{ 
					
					try{if(conn != null) conn.close();}catch(Exception ignored){}  
					conn = null;
				}

				if(!daemonMode) break;
				try { Thread.sleep(milliSecond); } catch(InterruptedException e){}  
			}  

		} catch(Exception e) {
			System.out.println("===========================================================");
			e.printStackTrace();
		}
		System.out.println("===========================================================");
		logOut("END MYSPACE ARTISTS SYNCHRONIZATION");
	} 


   public static void musicSynchronization( Connection  conn ){
	   Statement    stmt   = null;
	   ResultSet      rs     = null; 
	   HashMap hm = null;
	   try{  

		   logOut("Myspace Music Synchronization Job Start.");
		   Calendar startDate = Calendar.getInstance();
		   SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		   // Stores the run date as yyyyMMdd in the static executeDate field.
		   executeDate = formatter.format( startDate.getTime() );

		   int recordCount = 0;		 
		   MyspaceTrackCrawl trackCrawl = new MyspaceTrackCrawl(); 

		   trackCrawl.setMusicXmlUrl( musicXmlUrl );
		   
		   int rowNum = 1;
		   stmt = conn.createStatement();
		   rs = stmt.executeQuery(artistQuery);
           
		   while( rs.next() ){ 
			   logOut("["+ rowNum +"] " + "" + rs.getString("artist_id"));

			   // artist_id is read as an int and passed as its decimal string. The only handler
			   // wraps the whole loop, so an exception for one artist ends the pass for all
			   // remaining artists.
			   recordCount += trackCrawl.updateMusicList( conn , String.valueOf(rs.getInt("artist_id")) ) ;  
			   
			   rowNum++;
		   }  
 
		   Calendar endDate = Calendar.getInstance();
		   long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		   logOut(">> Music Total Count = " + recordCount + ",  Duration=" + ( diff / 1000 ) + "초" );
		   logOut("=== Myspace Music Synchronization Job complete. =========");

	   }catch(Exception e){   
		   System.out.println("Myspace Music Synchronization : caught a " + e.getClass() +
				   "\n with message: " + e.getMessage());  
	   }finally{   
		   try{if(rs != null){rs.close();}}catch(Exception ignored){}  
		   try{if(stmt != null){stmt.close();}}catch(Exception ignored){}
	   }
   }
	
	public static void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}
	
	/**
	 * Loads dbDriver and opens strUrl. Failures propagate to the caller instead of yielding null.
	 */
	public static Connection getConnection(String  strUrl)  throws Exception {
		Connection conn = null;
		
			System.out.println("Connection DBMS...");
		 	Class.forName(dbDriver).newInstance();
			conn = DriverManager.getConnection(strUrl); 		
 		
		return conn;
	}


	/**
	 * Overwrites all five connection fields from the node's child values. On an exception the
	 * trace is printed, and fields already assigned keep their new values.
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL    = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser   = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass   = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
 
}
