/*
 * Runs one friend-crawl job on its own thread, using a copied map of named settings. run opens a
 * database connection, runs the configured query, and passes each returned artist_id, one at a
 * time, to a single MyspaceFriendCrawl on that same connection. It then logs the total of newly
 * stored friends and the elapsed time. The static counter is increased in the constructor and
 * decreased at the end of run, whether run succeeds or fails.
 */
package com.weldatra.qm;

import com.weldatra.util.Counter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MyspaceFriendThread extends Thread {
	
	HashMap<String, String>	mParam;
	String										mThreadNM; 
	String										mFriendURL; 
	String										mQuery; 
	static final Counter			counter	= new Counter();

	public MyspaceFriendThread(HashMap<String, String> param) {
		counter.increase();
		// The map is copied, so the caller can change or reuse its map for other threads without
		// affecting this one.
		this.mParam = (HashMap<String, String>) param.clone();	
		this.mThreadNM = this.mParam.get("threadNM");
		if (mThreadNM == null) {
			mThreadNM = "Unnamed Thread";
		} 

		mFriendURL	= mParam.get("friendUrl");
		mQuery			= mParam.get("query");
	}

	public void run() {
		Connection			conn	= null;
		Statement				stmt	= null;
		ResultSet				rs		= null;

		try {
			logOut("== <" + mThreadNM + "> START - Crawler friends of Artist.");
			// Asks for a server-side cursor, which only has an effect for the MSSQL branch. If the
			// connection fails it is null, and the next use of it throws into the catch below.
			conn = getConnection(true);
			
			Calendar startDate = Calendar.getInstance();
			
			// Set Crawler Parameter
			MyspaceFriendCrawl crawlFriend = new MyspaceFriendCrawl();
			crawlFriend.setFriendUrl(mFriendURL);
			
			int validFriend = 0;
			int artistID = 0;
			int iOrder = 1;
			int recordCount = 0;
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(mQuery);
			
			// Every row must have an artist_id column. A failed crawl returns 0 or a partial count
			// and does not stop the loop.
			while (rs.next()) {
				artistID = rs.getInt("artist_id");
				validFriend = crawlFriend.crawlingFriends(conn, artistID);
				recordCount = recordCount + validFriend;
				// Logs progress after every 100 artists.
				if (iOrder % 100 == 0) {
					logOut(">> <" + mThreadNM + "> PROCESSED COUNT=" + iOrder);
				}
				iOrder++;
			}
			
			Calendar endDate = Calendar.getInstance();
			long diff = (endDate.getTimeInMillis() - startDate.getTimeInMillis());
			logOut(">> <" + mThreadNM + "> Friends=" + recordCount 
					+ ",  Duration=" + (diff/1000) + "Seconds");
			logOut("== <" + mThreadNM + "> COMPLETED - Crawler friends of Artist.");
			
		} 
		catch (Exception e) {
			System.out.println("<" + mThreadNM + "> CrawlerMyspaceThread : caught a " + e.getClass() + "\n with message: " + e.getMessage());
		}
		finally {
			try {
				if (rs != null) {rs.close();}
			}
			catch (Exception e) { }
			try {
				if (stmt != null) {stmt.close();}
			}
			catch (Exception e) { }
			try {
				if (conn != null) {conn.close();}
			}
			catch (Exception e) { }

			// This runs after any exception too, so the counter always matches the constructor's
			// increase once run ends.
			counter.decrease();
		}
	}
  
	public void printParams() {
		try {
			logOut("== <" + mThreadNM + "> START - Print parameters.");
			
			System.out.println("dbmsName = " + mParam.get("dbmsName"));
			System.out.println("dbDriver = " + mParam.get("dbDriver"));
			System.out.println("dbURL = " + mParam.get("dbURL"));
			System.out.println("dbUser = " + mParam.get("dbUser"));
			// Only shows whether a password is set, never its value.
			System.out.println("dbPass = " + (mParam.get("dbPass") == null ? null : "********"));
			System.out.println("friendURL = " + mFriendURL);
			System.out.println("Query = " + mQuery);
			
			logOut("== <" + mThreadNM + "> COMPLETED - Print parameters.");
		} 
		catch (Exception e) {
			System.out.println("<" + mThreadNM + "> Print parameter : " + e.getClass() + "\n with message: " + e.getMessage());
		}
	}
  
	/**
	 * Returns null and logs the message if the driver cannot be loaded or connecting fails. A
	 * missing dbmsName also ends up here, because equals is called on null.
	 */
	public Connection getConnection(boolean isServerCursor) {
		Connection	conn = null;
		String dbmsName = mParam.get("dbmsName");
		String dbDriver = mParam.get("dbDriver");
		String dbURL = mParam.get("dbURL");
		String dbUser = mParam.get("dbUser");
		String dbPass = mParam.get("dbPass");

		try {
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				// Credentials are added to the JDBC URL as query-string parameters.
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			} 
			else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();

				String selectMethod = "";
				if (isServerCursor == true) {
					selectMethod = ";selectMethod=cursor";
				}
				// SQL Server URLs take semicolon-separated properties. For example, "jdbc:x" with
				// a server cursor becomes "jdbc:x;selectMethod=cursor;user=u;password=p".
				conn = DriverManager.getConnection(dbURL 
						+ selectMethod 
						+ ";user=" + dbUser
						+ ";password=" + dbPass);
			}
			else {
				// For any other dbmsName, dbDriver and dbURL are ignored and a fixed local MySQL
				// database is used with the given credentials.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		} 
		catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn;
	}
	
	public void logOut(String message) {
		System.out.println(new Date().toString() + "] " + message);
	}
	
}
