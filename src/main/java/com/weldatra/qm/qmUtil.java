/*
 * Static helpers for normalizing track names, printing timestamped log lines and opening a
 * database connection from fixed settings.
 */
package com.weldatra.qm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class qmUtil {
	public static String strStrip(String trackNM, Pattern p) {
		
		try {
			

			// Keeps only the text before the first '(', then deletes every match of p and every
			// space. With a p that matches nothing, 'My Song (Live)' becomes 'MySong'. A null
			// trackNM is caught and returned as null.
			if (trackNM.indexOf("(") > -1) {

				trackNM = trackNM.substring(0, trackNM.indexOf("("));

			}

			Matcher str = p.matcher(trackNM);

			trackNM = str.replaceAll("");

			trackNM = trackNM.replaceAll(" ", "");

		} catch (Exception e) {

			e.printStackTrace();

		}

		return trackNM;

	}

	public static void logOut(String msg) {

		System.out.println((new Date()).toString() + "] " + msg);

	}

	public static Connection getConnection() throws Exception {

		 // Uses the fixed static settings and lets any connection failure propagate to the caller.
		 String strUrl = dbURL + ";user=" +dbUser+ ";password=" + dbPass;
		 System.out.println("Connection DBMS...");
		 Class.forName(dbDriver).newInstance();
		 return DriverManager.getConnection(strUrl);
	}
	
	public static void main(String[] args) {

	}
	static String dbmsName = "MSSQL";
	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://test.db.example:1435;databaseName=AppDb;selectMethod=cursor;";
	static String dbUser = "appuser";
	static String dbPass = "PASSWORD_PLACEHOLDER";

}
