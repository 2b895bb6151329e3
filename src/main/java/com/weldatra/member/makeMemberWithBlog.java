/*
 * Batch job that creates an auto-registered member for each purchased blog record still waiting to
 * be processed. It first marks every 'N' row of t_blog as 'W', then reads those rows. For each row
 * it inserts one t_member row and one t_memberblog row, linked by a freshly generated member id.
 * It then moves the 'W' rows to 'C' and commits, so the state changes and all inserts succeed
 * together or are rolled back together. makeUrl builds the blog address stored in both tables, and
 * logOut is a separate timestamped print helper.
 */
package com.weldatra.member;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.UUID;

// 사용자가 Blog 를 구매한 Record 에 대한 가면회원을 생성한다.
public class makeMemberWithBlog {

	static String dbmsName = "MySQL";
	static String dbDriver = "com.mysql.jdbc.Driver";
	static String dbURL= "jdbc:mysql://192.168.1.10/qbox";
	static String dbUser = "qbox";
	static String dbPass = "DB_PASSWORD";
	
    public static void main(String[] args) {
        // The first command-line argument, when given, replaces the whole JDBC URL, credentials
        // included.
        String strUrl = dbURL+  "?user=" + dbUser + "&password=" + dbPass;
        if (args.length > 0) strUrl = args[0];
        String dbDriver = "com.mysql.jdbc.Driver";
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmtMember = null, pstmtMBlog = null;
        ResultSet rs = null;

        try {
        	// Load the JDBC driver
        	Class.forName(dbDriver).newInstance();
        	// Get a connection
        	conn = DriverManager.getConnection(strUrl);
        	// With autocommit off, a rollback also undoes the 'N' to 'W' marking, so a failed
        	// batch is picked up again on the next run.
        	conn.setAutoCommit(false);
        	stmt = conn.createStatement();
        	// Marking first fixes the batch: rows added as 'N' during the run are neither selected
        	// nor moved to 'C' at the end. targetCount is the number of rows marked and is used
        	// only in the log lines.
        	int targetCount = stmt.executeUpdate("update t_blog set xstate='W' where xstate='N'");
        	
        	String strQuery = "select blogtitle, blogid, vendor, buydate, refreshdt from t_blog where xstate='W'";
        	stmt = conn.createStatement();
            rs = stmt.executeQuery(strQuery);

            int recordCount = 0;
            String logoutStr;
            strQuery = "INSERT INTO t_member (email, created, updated, isenable, blogUrl, memberid, nickname, autoRegi) VALUES (?, ?, ?, 1, ?, ?, ? ,'Y')";
            pstmtMember = conn.prepareStatement(strQuery);
            
            strQuery = "INSERT INTO t_memberblog (memberid, blogurl, blogid, vendor, createdt, refreshdt, blogtitle, isparse, autoRegi) VALUES (?, ?, ?, ?, ?, ?, ?, 'Y', 'Y')";
            pstmtMBlog = conn.prepareStatement(strQuery);
            
            while (rs.next()) {            	
            	String blogTitle = rs.getString("blogtitle");
            	String blogID = rs.getString("blogid");
            	String vendor = rs.getString("vendor");
            	String buyDate = rs.getString("buydate");
            	String refreshdt = rs.getString("refreshdt");
            	// The same random "MEM_" id fills the email column and the member id column, and
            	// it links the t_memberblog row to the t_member row.
            	String memberID = "MEM_" + UUID.randomUUID().toString();
            	String blogUrl = makeUrl(vendor, blogID);

            	pstmtMember.setString(1, memberID);
            	pstmtMember.setString(2, buyDate);
            	pstmtMember.setString(3, refreshdt);            	
            	pstmtMember.setString(4, blogUrl);
            	pstmtMember.setString(5, memberID);
            	// The nickname is the title cut to 64 characters, so a 100-character title keeps
            	// its first 64, and an empty title falls back to the blog id. A null title throws
            	// here and rolls back the whole batch.
            	if (blogTitle.length() > 0) {
            		if (blogTitle.length() <= 64) {
            			pstmtMember.setString(6, blogTitle);
            		} else {
            			pstmtMember.setString(6, blogTitle.substring(0, 64));      
            		}
            	} else {
            		pstmtMember.setString(6, blogID);
            	}
            	pstmtMember.executeUpdate();
            	
            	pstmtMBlog.setString(1, memberID);
            	pstmtMBlog.setString(2, blogUrl);
            	pstmtMBlog.setString(3, blogID);
            	pstmtMBlog.setString(4, vendor);
            	pstmtMBlog.setString(5, buyDate);
            	pstmtMBlog.setString(6, refreshdt);
            	// The t_memberblog title is capped at 120 characters, so a 150-character title
            	// keeps its first 120.
            	if (blogTitle.length() <= 120) {
            		pstmtMBlog.setString(7, blogTitle);
            	} else {
            		pstmtMBlog.setString(7, blogTitle.substring(0, 120));
            	}
            	pstmtMBlog.executeUpdate();
            	
            	recordCount++;
            	// Prints, for example, "(5/2) BLOG<vendor/id> MEMBER<MEM_...>": the number of rows
            	// marked, then the number processed so far.
            	logoutStr = "(" + targetCount + "/" + recordCount + ") BLOG<" + vendor + "/" + blogID + ">";
            	logoutStr += " MEMBER<" + memberID+ ">";
            	System.out.println(logoutStr);
            }   
            stmt = conn.createStatement();
            // The 'W' rows are moved to 'C' only after every insert has succeeded, and the commit
            // follows.
            stmt.executeUpdate("update t_blog set xstate='C' where xstate='W'");
            conn.commit();
            System.out.println("Job completed ("+ targetCount+"/"+recordCount+")");
        }
        catch (Exception e) {
            // Errors during rollback are ignored. The exception is printed, not rethrown.
            try { if (conn != null) conn.rollback(); } catch (Exception e2) { }
            System.out.println(" caught a " + e.getClass() +
                       "\n with message: " + e.getMessage());
        }
        finally {
        	// Each close sits in its own try, so one failure does not skip the remaining closes.
        	try { if (rs != null) rs.close(); } catch (Exception e) { }
        	try { if (stmt != null) stmt.close(); } catch (Exception e) { }
        	try { if (pstmtMember != null) pstmtMember.close(); } catch (Exception e) { }
        	try { if (pstmtMBlog != null) pstmtMBlog.close(); } catch (Exception e) { }
        	try { if (conn != null) conn.close(); } catch (Exception e) { }
        }
    }

    /**
     * Appends the blog id to a prefix chosen by exact vendor code, and two of the codes share one
     * prefix. An unrecognized vendor yields an empty string, and a null vendor throws.
     */
    public static String makeUrl(String vendor, String blogid) {
    	String strUrl = "";

    	if( vendor.equals("cyworld") ) {
    		strUrl = "http://cyworld.nate.com/pims/main/pims_main.asp?tid=" + blogid;
    	}
    	else if( vendor.equals("naver") ) {
    		strUrl = "http://blog.naver.com/" + blogid;
    	}
    	else if( vendor.equals("paran") ) {
    		strUrl = "http://blog.paran.com/" + blogid;
    	}
    	else if( vendor.equals("daum") ) {
    		strUrl = "http://blog.daum.net/" + blogid;
    	}
    	else if( vendor.equals("daumblog") ) {
    		strUrl = "http://blog.daum.net/" + blogid;
    	}

    	return strUrl;
    }
    
    /**
     * Prefixes the message with the current date and "] ".
     */
    public static void logOut( String str ) {
    	System.out.println( (new Date()).toString() + "] " + str);
    }
}
