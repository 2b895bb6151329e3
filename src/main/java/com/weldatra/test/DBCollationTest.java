/*
 * Fills a four-column SQL Server table with the same single characters under three explicit
 * collations and the database default, then prints the whole table sorted by each column in turn
 * so the orderings can be compared. main reads the static connection settings once, drops and
 * recreates the table, inserts the rows, runs four ordered selects on one Statement and closes the
 * result set, statement and connection in finally.
 */
package com.weldatra.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBCollationTest {
	/**
	 * Only "MSSQL" opens a connection; with any other value conn stays null and the first
	 * createStatement call throws a NullPointerException, which the outer catch prints.
	 */
	static String dbmsName	= "MSSQL";

	static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	static String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=testSS;";
	static String dbUser = "sa";
	static String dbPass = "YOUR_PASSWORD";

	public static void main(String[] args) {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement ptmt = null;
		ResultSet rs = null;

		try {
			if ( dbmsName.equals("MSSQL") ) {
				// Loading and instantiating the driver class registers it with DriverManager
				// before getConnection looks up a driver for the URL.
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL+";user="+dbUser+";password="+dbPass);
			}
			
			String query = "";
			String order = "";
			// Each column holds one character; the CI_AS collations are case-insensitive, so 'a'
			// and 'A' compare equal and their relative order in a sorted result is not fixed.
			query = "create table CollationJTB (" +
					"   latin nvarchar(1)  collate Latin1_General_CI_AS," +
					"   sqllatin nvarchar(1) collate SQL_Latin1_General_CP1_CI_AS," +
					"   korean nvarchar(1) collate Korean_90_CI_AS," +
					"   dbcol nvarchar(1)" +
					" )";
			
			stmt = conn.createStatement();
			// Dropping any existing table first lets the program be rerun, since the create would
			// fail on a second run.
			stmt.executeUpdate("if exists (select * from INFORMATION_SCHEMA.TABLES where TABLE_NAME='CollationJTB') drop table CollationJTB");
			stmt.executeUpdate(query);

			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol)" +
					"\tvalues ('a','a','a','a')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('b','b','b','b')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('c','c','c','c')";
			stmt.executeUpdate(query);

			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('A','A','A','A')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('B','B','B','B')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('C','C','C','C')";
			stmt.executeUpdate(query);

			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('1','1','1','1')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('2','2','2','2')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('3','3','3','3')";
			stmt.executeUpdate(query);

			// This first Korean row is bound through setString, so the text travels as a parameter
			// rather than in the SQL, unlike the rows that follow.
			ptmt = conn.prepareStatement("insert into CollationJTB (latin, sqllatin, korean, dbcol) values (?, ?, ? , ?)");
			ptmt.setString(1, "가");
			ptmt.setString(2, "가");
			ptmt.setString(3, "가");
			ptmt.setString(4, "가");
			ptmt.executeUpdate();

			// Without the N prefix SQL Server treats these literals as varchar and converts them
			// through the code page of the database default collation before storing them.
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('나','나','나','나')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('다','다','다','다')";
			stmt.executeUpdate(query);
			
			// With the N prefix the literals are Unicode from the start, a third path for Korean
			// text to compare with the two above.
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values (N'라',N'라',N'라',N'라')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values (N'마',N'마',N'마',N'마')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values (N'바',N'바',N'바',N'바')";
			stmt.executeUpdate(query);

			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('@','@','@','@')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('#','#','#','#')";
			stmt.executeUpdate(query);
			query = "insert into CollationJTB (latin, sqllatin, korean, dbcol) values ('$','$','$','$')";
			stmt.executeUpdate(query);

			// Iterations 0 to 2 pick the explicit collations and the default branch handles i ==
			// 3, the database-default column.
			for ( int i=0; i < 4; i++ ) {
				switch (i) {
					case 0:
						query = "select * from CollationJTB order by latin";
						order = "Latin";
						break;

					case 1:
						query = "select * from CollationJTB order by sqllatin";
						order = "SQLLatin";
						break;

					case 2:
						query = "select * from CollationJTB order by korean";
						order = "Korean";
						break;

					default:
						query = "select * from CollationJTB order by dbcol";
						order = "DB default";
						break;
				}
				
				rs = stmt.executeQuery(query);
				System.out.println("==== ORDER : "+order);
				System.out.println("latin\tsql\tkorean\tdbcol");
				System.out.println("--------------------------------");
				
				while(rs.next()) {
					String latin = rs.getString("latin");
					String sqllatin = rs.getString("sqllatin");
					String korean = rs.getString("korean");
					String dbcol = rs.getString("dbcol");
					System.out.println(latin+"\t"+sqllatin+"\t"+korean+"\t"+dbcol);
				}
				System.out.println("================================");
				
				// Nulling rs keeps the finally block from closing it twice.
				rs.close(); rs = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Each resource is closed in its own try so one failing close still lets the others
			// run; close errors are ignored.
			try {
				if ( rs != null) rs.close();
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
