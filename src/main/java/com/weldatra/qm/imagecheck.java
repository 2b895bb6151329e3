/*
 * Reads a database connection and an image-check section from an XML config, then runs a query
 * and, for each title id it returns, looks for a jpg under a bucket directory derived from the id,
 * setting imagechk from 'N' to 'Y' when the file is there. main parses the arguments and config
 * into static fields that getConnection and imageCrawling then read, so getConnectionData must run
 * before either of them. In batch mode one pass runs and the program ends. In daemon mode the loop
 * wakes every period but works at most once per 24 hours, opening a fresh connection for each pass
 * and closing it afterwards.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class imagecheck {
	
	/**
	 * Defaults used only when the config has no Connection element; getConnectionData replaces all
	 * five when it does.
	 */
	static String dbmsName = "MSSQL";
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=AppDb";
	static String dbUser = "appuser";
	static String dbPass = "";
	static boolean daemonMode = false;
	/**
	 * SQL run by imageCrawling; each row it returns must carry a titleid column.
	 */
	static String targetQuery = "";
	/**
	 * Root that is prefixed directly to the bucket name with no separator added, so it needs to
	 * end in one.
	 */
	static String imgPath = "";
	
	public static void main(String[] args) {
		Connection conn = null;
		long milliSecond = 300000; // default 5 minutes
		String strArgu = "";

		String confFile = "E:\\SS\\Qboxlib\\project\\src\\bin\\Checkimage.xml";
		
		try {
			// parsing parameter
			/*
			 * parameter[0] = config xml file path
			 * parameter[1] = daemon "" : batch
			   parameter[2] = period, milli second period
			 */
			if (args.length > 0) {
				confFile = args[0];
			} 

			if (args.length > 1) {
				strArgu = args[1];
			} else {
				strArgu = "";
			}
			
			// mode check
			if (strArgu.length() == 0 || strArgu.equals("batch")) {
				// An empty or "batch" second argument gives a single pass; any other value turns
				// on daemon mode.
				daemonMode = false;
			} else {
				daemonMode = true;
			}

			if (args.length > 2) {
				strArgu = args[2];
			} else {
				strArgu = Integer.toString(300000);
			}
			
			// period time parsing
			try {
				// A period that does not parse as a long, such as "5m", falls back to 300000 ms.
				milliSecond = Long.parseLong(strArgu);
			} catch (Exception e) {
				milliSecond = 300000;
			}
			
			logOut("START Image Check");
			
			//Parsing DB Connection Information.
			logOut("Parsing config xml : " + confFile);
			Document xmldoc = XMLUtil.parseFromFile(confFile);

			NodeList nodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (nodeList.getLength() > 0) {
				// Only the first Connection element is used.
				getConnectionData(nodeList.item(0));
			}
			//Parsing Data Columns Information.
			nodeList = xmldoc.getDocumentElement().getElementsByTagName("Imagecheck");
			targetQuery = XMLUtil.getTextValueOf(nodeList.item(0), "TargetQuery");
			imgPath = XMLUtil.getTextValueOf(nodeList.item(0), "ImgPath");
			
			// Starting at 0 makes the first iteration always run; afterwards it holds the earliest
			// time the next pass may start.
			long oneHourTimeStamp = 0;
			
			for(;;) {
				try {
					long nowTimeStamp = System.currentTimeMillis();
					
					if ( nowTimeStamp - oneHourTimeStamp > 0 ){
						// The next pass can start no sooner than 86,400,000 ms from now; with the
						// default 300000 ms sleep the loop wakes 288 times a day but works once.
						oneHourTimeStamp = nowTimeStamp + 24 * 60 * 60 * 1000;
						
						if(conn == null || conn.isClosed()){
							// getConnection returns null on failure; imageCrawling then fails
							// inside its own try and only prints the error.
							conn = getConnection(true);
						}
						System.out.println("..PER 24 HOUR CONTENTS");
						imageCrawling(conn);
					}
				} catch (Exception e) {
					// Errors are printed and the loop goes on, so a daemon keeps running after a
					// failed pass.
					System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
				}  finally {
					// finally data loading or exception occuring.
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (Exception e) {
					}
					// Cleared on every iteration, including ones that skipped work, so the next
					// pass opens a new connection.
					conn = null;
				}
				
				// check batch mode
				if (!daemonMode) {
					// Batch mode stops after the first pass, whether it succeeded or not.
					break;
				}

				// wait for next loop
				try {
					Thread.sleep(milliSecond);
				} catch (InterruptedException ie) {
				}
			}
			
		} catch (Exception e) {
			System.out.println("===========================================================");
			e.printStackTrace();
		}
		System.out.println("===========================================================");
		logOut("END CrawlYoutubeUpdate CRAWLER");
	}

	/**
	 * Marks titles as image-checked when their jpg exists under imgPath.
	 * 
	 * @param conn
	 */
	public static void imageCrawling(Connection conn) {

		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement qmtitle_update = null;
		String path = "";
		String fileName = "";
		
		StringBuffer sbSql = new StringBuffer();

		logOut("START Image Check New.");
		Calendar cal = Calendar.getInstance();
		
		sbSql.setLength(0);
		// The imagechk = 'N' condition leaves titles already marked 'Y' untouched, so rerunning
		// changes nothing for them.
		sbSql.append("UPDATE qmtitle SET imagechk = 'Y' WHERE titleID =? and imagechk = 'N'");
		
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(targetQuery);
			while (rs.next()) {	
				int titleID = rs.getInt("titleid");
				System.out.println("TITLE :"+titleID);
				
				path = imgPath+fileName;
				
				// Integer division buckets ids by 10,000: titleID 123456 gives tID 12 and
				// directory "120000", while titleID 54321 gives tID 5, which is padded below to
				// "050000".
				int tID = (int) Math.floor(titleID/10000); 
				
				String strDir = null;
				// Single-digit buckets get a leading zero, so directory names have at least six
				// digits.
				if(tID >= 10){
					strDir = String.valueOf(tID)+"0000";
				}else{
					strDir = "0"+String.valueOf(tID)+"0000";
				}
				
				fileName = titleID+".jpg";
				
				String path1 = imgPath+strDir;
				// Example: imgPath "D:/img/" and titleID 123456 give "D:/img/120000//123456.jpg".
				String savePath = path1+"//"+fileName;
				System.out.println(savePath);
				
				File file = new File(savePath); 
				if(file.exists()){
					System.out.println("파일 존재!!! :"+savePath);
					
					// A statement is prepared and run for each row whose file exists, each as its
					// own update on conn.
					qmtitle_update = conn.prepareStatement(sbSql.toString());
					qmtitle_update.setInt(1, titleID);
					qmtitle_update.executeUpdate();
					
				}else{
					System.out.println("파일 없음 :"+titleID);
				}
				
			}
		} catch (Exception e) {
			// The catch wraps the whole loop, so one failing row or update ends the pass and the
			// remaining rows wait for the next run.
			System.out.println("crawlingNew : caught a " + e.getClass() + "\n with message: " + e.getMessage());
		} finally {
			try {if (rs != null) {rs.close();}} catch (Exception e) {}
			try {if (stmt != null) {stmt.close();}} catch (Exception e) {}
		}
	}


	public static void logOut(String msg) {
		// Prefixes each message with the current date and time.
		System.out.println((new Date()).toString() + "] " + msg);
	}

	/**
	 * Get DB Connection
	 * 
	 * @return
	 */
	public static Connection getConnection(boolean isServerCursor) {
		Connection conn = null;
		try {
			// Builds the JDBC URL in the form the chosen DBMS expects: MySQL takes user and
			// password as query parameters, MSSQL takes them as semicolon properties, and any
			// other name falls back to a local MySQL database.
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			} else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor) {
					// Asks the MSSQL driver for server-side cursors when isServerCursor is true;
					// main always passes true.
					selectMethod = ";selectMethod=cursor";
				}
				conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
			} else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection(
						"jdbc:mysql://localhost/appdb?user=" + dbUser + "&password=" + dbPass);
			}
		} catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		// Null when loading the driver or connecting failed; the error message is only printed.
		return conn;
	}

	
	/**
	 * Parsing DB Connection Parameters.
	 * 
	 * @param connectionNode
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
			// Overwrites all five connection fields from the node's child values; an exception
			// keeps the fields assigned before it was thrown.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 지정된 경로가 없으면 디렉토리를 생성하는 메소드
	 * @param filePath
	 */
      public static void makeDir(String filePath){
       File createDir = new File(filePath);
       // Creates the directory and any missing parents; the boolean from mkdirs is not checked, so
       // a failure goes unreported.
       if (!createDir.exists()){
        createDir.mkdirs();
       }  
      }
      

}
