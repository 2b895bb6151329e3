/*
 * Runs a genre-range crawl driven by an XML config. main loads connection settings and the Crawler
 * element into static fields, then calls crawlingArtistFill once at start and again each time 24
 * hours have passed; daemon mode keeps the loop alive between runs. crawlingArtistFill turns the
 * boundary IDs returned by the target query into consecutive genre_id ranges. It hands each range,
 * as a SELECT over m_genre, to a WorkerThread running the configured worker class, starting no
 * more workers than the Counter allows. The static fields are read by crawlingArtistFill, so main
 * sets them before the first call.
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
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 마이스페이스-몇가지 목록,profile만  수집
 */
public class CrawlerMyspaceNew {
	static String dbmsName       = "MSSQL";
	static String dbDriver       = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL 	     = "jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren";

	static String dbUser         = "DB_USER";
	static String dbPass         = "";
	static boolean  daemonMode   = false;
	static String  targetQuery  = "";
	static String  ProfileUrl   = "";
	static String  ProfileUrl1   = "";
	static int     mStartID    = 0;
	static int     mEndID      = 0;
	static int     mMaxThread  = 10;
	/**
	 * Fully qualified class name given to each WorkerThread; main replaces it with the config's
	 * Worker value unless that value is blank.
	 */
	static String  mWorker  = "com.weldatra.qm.WorkerMyspaceNew";

	static HashMap<String, Object>   sectionMap  = null;
	
	/**
	 * targetQuery must return a genre_id column, and each row closes one range. For example, with
	 * mStartID 0, rows 50 and 120, and mEndID 0, the map becomes 0→50, 51→120 and 121→0, and the
	 * last range has no upper bound.
	 */
	public static void crawlingArtistFill(Connection  conn){   
		int startID         = 100;
		int threadNum       = 10;
        Statement stmt      = null;  
        ResultSet rs        = null; 
        TreeMap<Integer, Integer> treeMap = new TreeMap<Integer, Integer>(); 
        
        logOut("START Youtube Crawling New.");
        Calendar startDate = Calendar.getInstance();
        startID = ( mStartID <= 0 ) ? 0 : mStartID;
        int endID = ( mEndID <= 0 ) ? 0 : mEndID;
        threadNum = ( mMaxThread <= 0 ) ? 10 : mMaxThread;
        
        try{ 
	        stmt = conn.createStatement();
	        rs = stmt.executeQuery( targetQuery );

	        // 멀티 쓰레드로 만들기 위해 작업 범위 설정
	        // TreeMap에 시작과 끝을 지정한다
	        int genreID = 0;
	        while( rs.next() ){
	        	genreID = rs.getInt( "genre_id" );
	        	// The TreeMap keeps ranges ordered by start ID, and a start ID that repeats
	        	// overwrites the earlier entry.
	        	treeMap.put( new Integer(startID), new Integer(genreID) );
	        	startID = genreID + 1;
	        }
	        
			//마지막 put
			try{
				// Nulling rs here keeps the finally block from closing it a second time.
				rs.close();  
				rs = null;   
			}catch(Exception ignored){}
			endID = ( mEndID <= 0 ) ? 0 : mEndID;
			// The final range runs from one past the last boundary to mEndID. If the query
			// returned no rows, this is the single range mStartID→mEndID.
			treeMap.put( new Integer(startID), new Integer(endID) );
			
        }catch(Exception e){  
            System.out.println("crawlingNew : caught a " + e.getClass() +
                     "\n with message: " + e.getMessage());
            return;
        
        }finally{ 
            try{
            	if( rs != null ){
            		rs.close();   
            	}            	
            }catch(Exception ignored){}  
            
            try{
            	if( stmt != null ){
            		stmt.close();   
            	}            	
            }catch(Exception ignored){}
        }
 
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("dbmsName", dbmsName);
        paramMap.put("dbDriver", dbDriver);
        paramMap.put("dbURL",    dbURL);          
        paramMap.put("dbUser",   dbUser);         
        paramMap.put("dbPass",   dbPass);
        paramMap.put("profileUrl", ProfileUrl);
        
        try{
	        Counter counter = new Counter();
	        Set<Map.Entry<Integer, Integer>> set = treeMap.entrySet();
	        Iterator<Map.Entry<Integer, Integer>> i = set.iterator();
	        int order       = 1;
	        String sQuery   = "";
	        
	        while( i.hasNext() ){
				boolean isRuned      = false;
				Map.Entry<Integer, Integer> e =(Map.Entry<Integer, Integer>)i.next();
				
				startID = e.getKey().intValue();
				endID = e.getValue().intValue();
				
				sQuery =  "SELECT genre_id FROM m_genre ";
				// An end of 0 gives "genre_id>=start". Otherwise the range is an inclusive
				// BETWEEN, so entry 51→120 gives "WHERE genre_id BETWEEN 51 AND 120".
				if( endID <=0 ){
					sQuery = sQuery + "WHERE genre_id>=" + startID;
				}else{
					sQuery = sQuery + "WHERE genre_id BETWEEN " + startID +" AND "+ endID;
				}
								
				// Each range waits here until counter.get() is below threadNum, rechecking every
				// 10 seconds.
				while(!isRuned){
					int threadCount = counter.get();        	   
					if( threadCount < threadNum ){
						// Every WorkerThread receives the same paramMap object, with threadNM and
						// query overwritten just before each start. threadNM combines the launch
						// order and the range start, for example THREAD[2:51].
						paramMap.put("threadNM", "THREAD[" + order + ":" + startID + "]");
						paramMap.put("query", sQuery);					
						new WorkerThread(counter, paramMap, mWorker).start();
						order++;
						isRuned  = true;
					}else{
						Thread.sleep( 10000 );
					}
				}		 
			}
            
			// Nothing waits for the started workers, so this duration covers only the dispatching
			// of the ranges.
			Calendar endDate = Calendar.getInstance();
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			logOut(">> Duration=" + ( diff / 1000 ) + "Seconds" );
			logOut("=== COMPLETED Crawling URL and Genre of Artist. ===");
		} catch(Exception e) {
			System.out.println("crawlingArtistFill 2 : caught a " + e.getClass() +
					"\n with message: " + e.getMessage());
		}
    }
	
	
	/**
	 * The arguments are the config path, then a mode, then the sleep in milliseconds. An empty
	 * mode or "batch" runs once, and anything else loops. The sleep defaults to 300000 (five
	 * minutes) when it is absent or unparsable.
	 */
	public static void main(String[] args) {
 
		Connection conn  = null;
		long milliSecond = 1000 * 60 * 5;
		String strArgu   = "";
		String confFile  = "D:\\RawProject\\QBoxLib\\project\\src\\bin\\crawlerMyspaceNew.xml";
		
		try {
			if(args.length > 0) confFile = args[0];  // options file name
			if(args.length > 1) { strArgu = args[1]; }
			else                { strArgu = ""; }

			if(strArgu.length() == 0 || strArgu.equals("batch")) {
				daemonMode = false;
			}else{
				daemonMode = true;
			}

			if(args.length > 2) { strArgu = args[2]; } // sleeping milliseconds
			else                { strArgu = Integer.toString(60 * 5 * 1000); }

			try {
				milliSecond = Long.parseLong(strArgu);
			} catch(Exception e) {
				milliSecond = 1000 * 60 * 5;
			}

			logOut("START CrawlYoutubeUpdate CRAWLER");

			logOut("Parsing config xml : " + confFile);

			Document xmldoc = XMLUtil.parseFromFile(confFile);

			// dbms connection info retrieve
			NodeList nodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (nodeList.getLength() > 0) {
				getConnectionData(nodeList.item(0));
			}

			// The first Crawler element supplies TargetQuery, ProfileUrl, StartID, EndID,
			// MaxThread and Worker.
			nodeList = xmldoc.getDocumentElement().getElementsByTagName("Crawler");
			
			targetQuery = XMLUtil.getTextValueOf(nodeList.item(0), "TargetQuery");
			ProfileUrl  = XMLUtil.getTextValueOf(nodeList.item(0), "ProfileUrl");
			
			String baseUrl  = ProfileUrl;
			 // Appends fixed OrderBy and GenreID parameters, leaving the value ending at
			 // "GenreID=". Workers receive it as profileUrl.
			 ProfileUrl = baseUrl + "&OrderBy=5&GenreID=";
			
			System.out.println("쿼리 :" + targetQuery);
			System.out.println("url :" + ProfileUrl);
			
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "StartID");
			// Blank, missing or unparsable values become 0, which crawlingArtistFill treats as no
			// bound.
			strArgu = ( strArgu == null || strArgu.trim().length() == 0 )   ? "0" : strArgu;
			try{
			mStartID = Integer.parseInt( strArgu );
			}catch(Exception e){ mStartID = 0; }
			
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "EndID");
			strArgu = ( strArgu == null || strArgu.trim().length() == 0 )   ? "0" : strArgu;
			try{
			mEndID = Integer.parseInt( strArgu );
			}catch(Exception e){ mEndID = 0; }
			
			strArgu = XMLUtil.getTextValueOf(nodeList.item(0), "MaxThread");
			strArgu = ( strArgu == null || strArgu.trim().length() == 0 )   ? "0" : strArgu;
			try{
			mMaxThread = Integer.parseInt( strArgu );
			}catch(Exception e){ mMaxThread = 0; }
			mMaxThread = ( mMaxThread <= 0 ) ? 10 : mMaxThread;
			
			mWorker = XMLUtil.getTextValueOf( nodeList.item(0), "Worker");
			mWorker  = ( mWorker == null || mWorker.trim().length() == 0 ) ? "com.weldatra.qm.WorkerMyspaceNew" : mWorker;
			
			// Because the due time starts at 0, the first pass crawls at once. After that it holds
			// a time 24 hours ahead, and daemon passes before then only sleep.
			long nowTimeStamp = 0;
			long oneHourTimeStamp = 0;
			
			while( true ) 
			{

				try {
					nowTimeStamp = System.currentTimeMillis();
					if ( (nowTimeStamp - oneHourTimeStamp ) > 0 ) //24시간마다 수집 처리
					{
						oneHourTimeStamp = nowTimeStamp + 60 * 60 * 24* 1000 ;
						// The finally block closes and nulls conn on every pass, so each crawl
						// opens a fresh server-cursor connection. If getConnection returns null,
						// createStatement fails inside crawlingArtistFill's first handler and that
						// run ends.
						if(conn == null || conn.isClosed()) conn = getConnection( true ); 
						
						System.out.println("..PER 24 HOUR CONTENTS");
						
						crawlingArtistFill( conn );
					}       

				}catch(Exception e){   
					System.out.println( " caught a " + e.getClass() +
							"\n with message: " + e.getMessage());  
				}finally{ 
					try{if(conn != null) conn.close();}catch(Exception ignored){}  
					conn = null;
				}

				if(! daemonMode) break;
				try { Thread.sleep(milliSecond); } catch(InterruptedException e){}
			}

		} catch(Exception e) {
			System.out.println("===========================================================");
			e.printStackTrace();
		}
		System.out.println("===========================================================");
		logOut("END CrawlYoutubeUpdate CRAWLER");
	}


	public static void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}

	/**
	 * Builds the JDBC URL according to dbmsName. MySQL appends credentials as ?user=&password=,
	 * and MSSQL appends them as semicolon properties after the optional selectMethod=cursor. Any
	 * other name falls back to a local MySQL database with the configured credentials. Errors are
	 * printed and null is returned.
	 */
	public static Connection getConnection( boolean isServerCursor ) {
		Connection conn = null;
		try {
			if (dbmsName.equals("MySQL")){
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			}else if(dbmsName.equals("MSSQL")){
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if( isServerCursor )
					selectMethod = ";selectMethod=cursor";
				conn = DriverManager.getConnection(dbURL + selectMethod +";user=" + dbUser + ";password=" + dbPass);		
			}else{
				// default MySQL
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox" + "?user=" + dbUser + "&password=" + dbPass);
			}
		} catch(Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}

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
