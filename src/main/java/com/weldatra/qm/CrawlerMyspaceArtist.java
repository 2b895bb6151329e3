/*
 * Runs an artist synchronization job against a database, either once or repeatedly while
 * daemonMode is true. main reads an XML config file, copies its connection settings into static
 * fields through getConnectionData, and reads the GenreQuery and SyncType settings. On each due
 * pass it opens a connection with getConnection, hands it to one of four sync methods chosen by
 * SyncType, and then closes it. Each sync method stamps executeDate, has a fresh
 * MyspaceArtistCrawl refresh its genres, loads genre rows, and feeds each genre to the crawler,
 * adding up the counts it returns. The config must be parsed before getConnection runs, because
 * getConnection reads the static fields that parsing fills.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every method reads its settings from these static fields, so the defaults apply unless the
 * config overrides them.
 */
public class CrawlerMyspaceArtist {
	/**
	 * getConnection branches on this exact string, and any value other than "MySQL" or "MSSQL"
	 * falls through to the fixed local fallback URL.
	 */
	static String 	dbmsName		= "MSSQL";							// MSSQL, MySQL
	static String 	dbDriver 		= "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String 	dbURL 			= "jdbc:sqlserver://203.0.113.10:1435;databaseName=siren";
	static String 	dbUser 			= "siren";
	static String 	dbPass 			= "";
	/**
	 * Each sync method overwrites this at its start with the run's start day as eight digits in
	 * yyyyMMdd order.
	 */
	static String	executeDate		= "";
	static int		makeHour		= 5;
	static String	outputDir		= "D:\\DevSrc\\qboxweb20\\ROOT";
	/**
	 * When false, main runs exactly one pass and then leaves the loop.
	 */
	static boolean	daemonMode		= true;
	/**
	 * SQL text taken from the config and run as written by the SEARCH and URL&GENRE modes; its
	 * result must have genre_id and genre_nm columns.
	 */
	static String	genreQuery		= null;
	/**
	 * Compared case-insensitively, and any value other than SEARCH, TOP or URL&GENRE selects the
	 * directory crawl.
	 */
	static String	syncType		= "SEARCH";		//SEARCH TOP URL&GENRE DIR
	
	public static void main(String[] args) {
		Connection conn = null;
		// Sleep between loop passes: strMilliSec parses to 300000 ms, which is 5 minutes, and the
		// fallback is 1 minute.
		long milliSecond = 5 * 60 * 1000;
		String strMilliSec = "300000";
		String confFile = "D:\\RawProject\\QBoxLib\\project\\src\\CrawlerMyspace.xml";
		
		try{
			// A first command-line argument replaces the default config path.
			if (args.length  > 0) confFile = args[0];
			
			try { 
				milliSecond = Long.parseLong(strMilliSec); 
			} catch (Exception e) {
				milliSecond = 1 * 60 * 1000;
			}
			
			logOut("START MYSPACE ARTISTS SYNCHRONIZATION");
			logOut("Parsing config xml : " + confFile);
			
			Document xmldoc = XMLUtil.parseFromFile(confFile);
			// Only the first Connection element is used, and if there is none the compiled-in
			// defaults stay.
			NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (conNodeList.getLength() > 0) {
				getConnectionData(conNodeList.item(0));
			}
			NodeList musicNodeList = xmldoc.getDocumentElement().getElementsByTagName("ArtistSync");
			// Only the first ArtistSync element is read, for both GenreQuery and SyncType.
			genreQuery = XMLUtil.getTextValueOf(musicNodeList.item(0), "GenreQuery");
			syncType = XMLUtil.getTextValueOf(musicNodeList.item(0), "SyncType");
			// Starting at 0 makes the first pass run at once.
			long oneHourTimeStamp = 0;
			do{
				 try{
				    long nowTimeStamp = System.currentTimeMillis();
			       
				    // run the synchronization at most once every 24 hours
				    if(nowTimeStamp - oneHourTimeStamp > 0){
				    	// Pushes the next run 86,400,000 ms ahead, so wake-ups before then do
				    	// nothing but sleep; with the 5-minute sleep that is about 288 wake-ups
				    	// per run.
				    	oneHourTimeStamp = nowTimeStamp + 60*60*1000*24; 

				       // The finally block nulls conn after every pass, so each run opens a fresh
				       // server-cursor connection.
				       if(conn == null || conn.isClosed())
				             conn = getConnection(true);
				       System.out.println("..PER 1 HOUR CONTENTS");
				       if (syncType.equalsIgnoreCase("SEARCH")) {
				    	   searchArtistSynchronization(conn);
				       } else if (syncType.equalsIgnoreCase("TOP")) {
				    	   topArtistSynchronization(conn);
				       } else if (syncType.equalsIgnoreCase("URL&GENRE")) {
				    	   URL_GenreSynchronization(conn);
				       } else {
				    	   dirArtistSynchronization(conn);
				       }
				    }
				 } catch (Exception ex){
				    // A failed pass is only printed, and the loop still sleeps and tries again
				    // later.
				    System.out.println(" caught a " + ex.getClass() +
								"\n with message: " + ex.getMessage());   				   				 
				 } finally {
				    try {
				       // Runs after every pass, including passes that were not due, so no
				       // connection is held across the sleep.
				       if (conn != null) conn.close();
				    } catch (Exception e) { }
				    conn = null;
				 }

				 if(daemonMode == false) break;
				 // An interrupt just cuts the sleep short, and the loop carries on.
				 try { Thread.sleep(milliSecond);} catch (InterruptedException ie) { }
			} while(true);
		} catch (Exception e)  {
			// Reached only for failures outside the loop, such as an unreadable config, and it
			// ends the program.
			System.out.println("===========================================================");
			e.printStackTrace();
		}
		
		System.out.println("===========================================================");

		logOut("END MYSPACE ARTISTS SYNCHRONIZATION");				
	}

	/**
	 * For each genre row with a nonzero id, sets that genre on the crawler and calls
	 * refreshTopArtist with indexes 0 through 9, so recordCount counts genres processed, not
	 * artists.
	 */
	public static void topArtistSynchronization(Connection conn) {
		Statement stmt 		= null;
		ResultSet rs 		= null;
		String sQuery 		= "";
		
		try {
			logOut("Myspace Artists Synchronization Job Start.");
			
			Calendar startDate = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			executeDate = formatter.format(startDate.getTime());
			
			int recordCount = 0;

			MyspaceArtistCrawl artistCrawl = new MyspaceArtistCrawl();
			// If refreshGenre reports false, the whole run stops before the genre table is
			// queried.
			if (!artistCrawl.refreshGenre(conn)) {
				logOut("=== Error : Get Myspace Artists's Genre Synchronization =========");
				return;
			}
		     
			// Genre Loop
			sQuery = "SELECT genre_id, genre_nm from m_genre where genre_id <> 0";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sQuery);

			while (rs.next()) {
			  String genre_id 	= rs.getString("genre_id");
			  String genre_nm 	= rs.getString("genre_nm");
			  
			  artistCrawl.setGenre(genre_id, genre_nm);
		      
		      int	musicCount = 0;
		      for (int i=0; i<10 ; i++)
		    	  musicCount += artistCrawl.refreshTopArtist(conn, i);
		 	  
		 	  recordCount++;
			}
			// end loop
			
			Calendar endDate = Calendar.getInstance();
			// Duration is logged in whole seconds with the remainder dropped, so 2,599 ms logs as
			// 2.
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			logOut(">> Count="+recordCount+" Duration="+(diff/1000)+"초");
			logOut("=== Myspace Artists Synchronization Job complete. =========");
		} catch(Exception ex) {
			System.out.println("Myspace Artists Synchronization : caught a " + ex.getClass() +
					"\n with message: " + ex.getMessage());                  		        
		} finally {
			try { 
				if(rs != null) rs.close(); 
			} catch (Exception e) {}
			try { 
				if(stmt != null) stmt.close(); 
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Crawls by first character: for each of the 27 keys (A to Z plus "pnd") and each genre, it
	 * pages refreshDirArtist from page 0, and recordCount adds up the artist counts the pages
	 * return.
	 */
	public static void dirArtistSynchronization(Connection conn) {
		Statement stmt 		= null;
		ResultSet rs 		= null;
		String sQuery 		= "";
		String[] alphabet 	= {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","pnd"};
		HashMap<String,String> hashMap = null;
		
		try {
			logOut("Myspace Artists Synchronization Job Start.");
			
			Calendar startDate = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			executeDate = formatter.format(startDate.getTime());
			
			int recordCount = 0;

			// Get Genre Info 
			ArrayList<HashMap<String,String>> genreAL = new ArrayList<HashMap<String,String>>();
			
			MyspaceArtistCrawl artistCrawl = new MyspaceArtistCrawl();
			if (!artistCrawl.refreshGenre(conn)) {
				logOut("=== Error : Get Myspace Artists's Genre Synchronization =========");
				return;
			}
			
			// Genre Loop
			sQuery = "SELECT genre_id, genre_nm from m_genre where genre_id <> 0";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sQuery);
			
			// Genres are buffered in a list so the statement can be closed before the long crawl
			// and the same genres reused for all 27 keys.
			while (rs.next()) {
				hashMap = new HashMap<String,String>();
				hashMap.put("id", rs.getString("genre_id"));
				hashMap.put("nm", rs.getString("genre_nm"));
				genreAL.add(hashMap);
			}
			stmt.close();
			stmt = null;      
		      
		    // Alphabet Loop
			for (int i=0; i<alphabet.length; i++) {
				System.out.println("====> Alphabet <" + alphabet[i] + ">");
				for (int j = 0; j< genreAL.size();j++)
				{
					// The crawler keeps the genre and key as state between calls, so both are set
					// before paging starts for each pair.
					artistCrawl.setGenreHash(genreAL.get(j));
					artistCrawl.setAlphabet(alphabet[i]);
					
					int artistCount = 0;
					int iPageNum = 0;
					do
					{
						artistCount = artistCrawl.refreshDirArtist(conn, iPageNum);
						// The first page that returns zero ends the current key and genre pair;
						// for example, counts 50, 50, 12, 0 add 112 and stop at page 3.
						if (artistCount == 0) break;
						recordCount += artistCount;
						iPageNum++;
					} while (true);
				}
			}			
			
			Calendar endDate = Calendar.getInstance();
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			logOut(">> Count="+recordCount+" Duration="+(diff/1000)+"초");
			logOut("=== Myspace Artists Synchronization Job complete. =========");
		} catch(Exception ex) {
			System.out.println("Myspace Artists Synchronization : caught a " + ex.getClass() +
					"\n with message: " + ex.getMessage());                  		        
		} finally {
			try { 
				if(rs != null) rs.close(); 
			} catch (Exception e) {}
			try { 
				if(stmt != null) stmt.close(); 
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Uses the configured genreQuery instead of the fixed m_genre query and makes one
	 * refreshArtistWithGenre call per returned genre, adding up the artist counts.
	 */
	public static void searchArtistSynchronization(Connection conn) {
		Statement stmt 		= null;
		ResultSet rs 		= null;
		HashMap<String,String> hashMap = null;
		
		try {
			logOut("Myspace Artists Synchronization Job Start.");
			
			Calendar startDate = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			executeDate = formatter.format(startDate.getTime());
			
			int recordCount = 0;

			// Get Genre Info 
			ArrayList<HashMap<String,String>> genreAL = new ArrayList<HashMap<String,String>>();
			
			MyspaceArtistCrawl artistCrawl = new MyspaceArtistCrawl();
			if (!artistCrawl.refreshGenre(conn)) {
				logOut("=== Error : Get Myspace Artists's Genre Synchronization =========");
				return;
			}
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(genreQuery);
			
			while (rs.next()) {
				hashMap = new HashMap<String,String>();
				hashMap.put("id", rs.getString("genre_id"));
				hashMap.put("nm", rs.getString("genre_nm"));
				genreAL.add(hashMap);
			}
			// Nulling after close keeps the finally block from closing these objects a second
			// time.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;      
		      
		    // Genre Loop
			for (int j = 0; j< genreAL.size();j++)
			{
				artistCrawl.setGenreHash(genreAL.get(j));
				recordCount += artistCrawl.refreshArtistWithGenre(conn);
			}
			
			Calendar endDate = Calendar.getInstance();
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			logOut(">> Artist Total Count = "+recordCount+" Duration="+(diff/1000)+"초");
			logOut("=== Myspace Artists Synchronization Job complete. =========");
		} catch(Exception ex) {
			System.out.println("Myspace Artists Synchronization : caught a " + ex.getClass() +
					"\n with message: " + ex.getMessage());                  		        
		} finally {
			try { 
				if(rs != null) rs.close(); 
			} catch (Exception e) {}
			try { 
				if(stmt != null) stmt.close(); 
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Same flow as the search mode, but it calls refreshGenreField for each genre and goes on
	 * whether or not refreshGenre succeeds.
	 */
	public static void URL_GenreSynchronization(Connection conn) {
		Statement stmt 		= null;
		ResultSet rs 		= null;
		HashMap<String,String> hashMap = null;
		
		try {
			logOut("URL & Genre Synchronization Job Start.");
			
			Calendar startDate = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			executeDate = formatter.format(startDate.getTime());
			
			int recordCount = 0;

			// Get Genre Info 
			ArrayList<HashMap<String,String>> genreAL = new ArrayList<HashMap<String,String>>();
			
			MyspaceArtistCrawl artistCrawl = new MyspaceArtistCrawl();
			artistCrawl.refreshGenre(conn);
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(genreQuery);
			
			while (rs.next()) {
				hashMap = new HashMap<String,String>();
				hashMap.put("id", rs.getString("genre_id"));
				hashMap.put("nm", rs.getString("genre_nm"));
				genreAL.add(hashMap);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;      
		      
		    // Genre Loop
			for (int j = 0; j< genreAL.size();j++)
			{
				artistCrawl.setGenreHash(genreAL.get(j));
				recordCount += artistCrawl.refreshGenreField(conn);
			}
			
			Calendar endDate = Calendar.getInstance();
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			logOut(">> Artist Total Count = "+recordCount+" Duration="+(diff/1000)+"초");
			logOut("=== Genre Field Synchronization Job complete. ===");
		} catch(Exception ex) {
			System.out.println("Genre Field Synchronization : caught a " + ex.getClass() +
					"\n with message: " + ex.getMessage());                  		        
		} finally {
			try { 
				if(rs != null) rs.close(); 
			} catch (Exception e) {}
			try { 
				if(stmt != null) stmt.close(); 
			} catch (Exception e) {}
		}
	}
	
	public static void logOut(String message)
	{
		// Each line is prefixed with the current time from Date.toString followed by "] ".
		System.out.println(new Date().toString() + "] " + message);
	}
	
	/**
	 * Builds the connection string from dbmsName: MySQL appends query-string credentials, and
	 * MSSQL appends semicolon properties plus ";selectMethod=cursor" when isServerCursor is true,
	 * which main always passes. Any failure is printed and rethrown to the caller.
	 */
	public static Connection getConnection(boolean isServerCursor) throws Exception {
		Connection conn = null;
	
		try {
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			} else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor) selectMethod = ";selectMethod=cursor";
				conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
			}else {
				// The fallback branch ignores dbDriver and dbURL and uses a fixed local MySQL URL
				// with the configured user and password.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		} catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
			throw ex;
		}
		
		return conn;
	}
	
	/**
	 * Reads five child elements of the Connection node into the static fields; an exception is
	 * printed and swallowed, and any fields set before it keep their new values.
	 */
	public static void getConnectionData(Node connectionNode){
		try {
			dbmsName 	= XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver 	= XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL 		= XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser 		= XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass		= XMLUtil.getTextValueOf(connectionNode, "Password");	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
