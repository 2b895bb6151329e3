/*
 * Runs the same SQL Server upsert on w_duptest twice, first as a prepared statement with
 * parameters and then as a plain statement with literals, printing the update count after each.
 * The batch increments dupCNT for dupID 1 if that row exists and inserts it with count 1
 * otherwise, so starting with no such row one run leaves dupCNT at 2.
 */
package com.weldatra.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class DupicateMSSQL {
	static String dbmsName	= "MSSQL";

	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.20:1435;databaseName=AnyBGM;";
	static String dbUser = "YOUR_USER";
	static String dbPass = "YOUR_PASSWORD";

	public static void main(String[] args) {
		Connection conn = null;
		PreparedStatement ptmt = null;
		Statement stmt = null;
		
		try {
			// The MySQL branch passes credentials as a query string; with dbmsName set to MSSQL
			// only the second branch runs.
			if ( dbmsName.equals("MySQL") ) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL+"?user="+dbUser+"&password="+dbPass);
			} else if ( dbmsName.equals("MSSQL") ) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL+";user="+dbUser+";password="+dbPass);
			}
			
			
			String query1 = "if exists(select dupID from w_duptest where dupID=?) " +
							" update w_duptest set dupCNT=dupCNT+1 where dupID=? " +
							"else " +
							" insert into w_duptest (dupID, dupCNT) values(? , 1)";

			String query2 = "if exists(select dupID from w_duptest where dupID=1) " +
							" update w_duptest set dupCNT=dupCNT+1 where dupID=1 " +
							"else " +
							" insert into w_duptest (dupID, dupCNT) values(1 , 1)";
			
			
			ptmt = conn.prepareStatement(query1);
			// All three placeholders carry the same dupID: the exists check, the update and the
			// insert.
			ptmt.setInt(1, 1);
			ptmt.setInt(2, 1);
			ptmt.setInt(3, 1);
			
			int retVal = ptmt.executeUpdate();
			System.out.println("Return Value = "+retVal);

			stmt = conn.createStatement();
			retVal = stmt.executeUpdate(query2);
			System.out.println("Return Value = "+retVal);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if ( ptmt != null) ptmt.close();
			} catch (Exception e2) {
				;
			}
			
			try {
				if ( stmt != null) stmt.close();
			} catch (Exception e2) {
				;
			}
			
			try {
				if ( conn != null) conn.close();
			} catch (Exception e2) {
				;
			}
		}
	}
}
