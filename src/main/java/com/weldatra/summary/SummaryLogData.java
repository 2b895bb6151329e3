/*
 * Copies log rows for a half-open date window, startDate inclusive and endDate exclusive, from a
 * source database into a destination database, then rebuilds hourly count summaries there. Every
 * step also writes a row to an AuditJob table. executeSummary reads the properties file and sets
 * the shared jobDate, startDate and endDate fields. It opens srcCon and desCon, then runs either
 * the queryterm path or the playlog path: an optional copy step (trans*) followed by a summary
 * step (executeSummary*). Each step relies on those fields and connections being set, and both
 * connections stay open until executeSummary's finally block closes them after the last audit row.
 */
package com.weldatra.summary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One instance serves one run: the fields below are filled by executeSummary and read by every
 * step method and by auditWrite.
 */
public class SummaryLogData {
	private PropertyManager propMan;
	private String propName;
	/**
	 * Source of the raw rows; only the trans* methods use it, for the copy select and the optional
	 * source purge.
	 */
	private Connection srcCon = null;
	/**
	 * Destination for copies, summaries and audit rows; while it is null, auditWrite writes
	 * nothing.
	 */
	private Connection desCon = null;
	private String execType;
	/**
	 * Start time of the run as "yyyy-MM-dd HH:mm:ss", computed once, so every audit row of one run
	 * carries the same jobDate and they can be grouped.
	 */
	private String jobDate;
	private String startDate;
	private String endDate;
	/**
	 * Both arguments are trimmed. A blank execType makes executeSummary return at once, and a
	 * blank fileName makes it fall back to execType + ".properties".
	 */
	public SummaryLogData(String fileName, String execTypeName) {
		propName 		= fileName.trim();
		execType		= execTypeName.trim();
	}
	/**
	 * Loads and instantiates the driver class by name so it can register with DriverManager. Any
	 * failure while loading it is turned into an SQLException naming the driver, so callers handle
	 * a single exception type.
	 */
	private Connection getConnection(String driverName, String jdbcUrl) throws SQLException {    	
    	try {
        	Class.forName(driverName).newInstance();
    	} catch(Exception ex) {
    		throw new SQLException("Cannot create instance " + driverName);
    	}
        Connection conn = DriverManager.getConnection(jdbcUrl);
        if(conn == null) throw new SQLException("Cannot connect to " + jdbcUrl);
        return conn;
    }
	/**
	 * Inserts one AuditJob row; taskDate comes from the database's now(), not from the JVM clock.
	 * Errors are only printed, never thrown, so a failed audit write cannot abort a step.
	 */
	private void auditWrite(String jobName, String taskName, String taskStatus) {
		PreparedStatement stmt = null;
		// Skips auditing when the destination connection was never opened, for example when
		// connecting failed.
		if(desCon == null) return;
		try {
			String Query = "insert into AuditJob(jobDate, jobName, taskDate, taskName, postStartDate, postEndDate, taskStatus) " +
	        "values(?, ?, now(), ?, ?, ?, ?)";
			stmt 	= desCon.prepareStatement(Query);
			stmt.setString(1, jobDate);
			stmt.setString(2, jobName);
			stmt.setString(3, taskName);
			stmt.setString(4, startDate);
			stmt.setString(5, endDate);
			stmt.setString(6, taskStatus);
			stmt.executeUpdate();           
		} catch (Exception e) {
			System.out.println(e.toString());
		} finally {  
			try {  
				if (stmt != null) stmt.close();  
			} catch (Exception e) {}  
		}
	}
	/**
	 * Runs one whole job, choosing the queryterm or playlog path from execType; any other value
	 * only writes the JOB START and JOB END rows.
	 */
	public void executeSummary() {		
		// The blank case comes from main run with no arguments: nothing is read or opened.
		if(execType.equals("")) {
			return;
		}
		
		if(propName == null || propName.length() == 0) {
			propName 		= execType + ".properties";
		}
		propMan 	= new PropertyManager(propName);

		// Upper-cased so that "yes" or "Yes" also enables the copy step.
		String transData = propMan.getProperty("TransData").toUpperCase();
		startDate = propMan.getProperty("StartDate");
		endDate = propMan.getProperty("EndDate");
		
				
		GregorianCalendar today = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jobDate = sdf.format(today.getTime());
		
		
		// Defaults give the previous full day. A blank EndDate becomes today at midnight, and a
		// blank StartDate becomes the day before, so the window [yesterday, today) covers exactly
		// one day.
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		if(endDate.length() == 0) endDate = sdf.format(today.getTime());
		if(startDate.length() == 0) {
			// Moves the shared calendar back one day; this runs after endDate was formatted, so
			// endDate still holds today.
			today.add(Calendar.DATE, -1);
			startDate = sdf.format(today.getTime());
		}

		String taskStatus = "SUCCESS";
		try{
			//get Source data	
			String srcDrivere = propMan.getProperty("SourceJDBCDriver");
			String srcUrl = propMan.getProperty("SourceJDBCUrl");
			// The source is opened first. If it fails, desCon is still null, so neither JOB START
			// nor JOB END is recorded.
			srcCon = getConnection(srcDrivere, srcUrl);
			
			String desDrivere = propMan.getProperty("DestinationJDBCDriver");
			String desUrl = propMan.getProperty("DestinationJDBCUrl");
			desCon = getConnection(desDrivere, desUrl);
						
			// Written only after both connections exist, because auditWrite needs desCon.
			auditWrite(execType, "JOB START", taskStatus);			

			if(execType.equals("queryterm")) {
				if(transData.equals("YES")) {
					// t_queryterm and t_failterm are copied with the same column layout, so one
					// method serves both tables.
					transQueryterm(startDate, endDate, "t_queryterm");
					transQueryterm(startDate, endDate, "t_failterm");					
				}
				executeSummaryQueryterm(startDate, endDate);
			} else if(execType.equals("playlog")) {
				if(transData.equals("YES")) {
					transPlaylog(startDate, endDate);
				}								
				executeSummaryPlaylog(startDate, endDate);
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
			taskStatus = "Exception";
		} finally {
			// Written before the connections close. The destination is closed first and the source
			// second.
			auditWrite(execType, "JOB END", taskStatus);
			try {
				if (desCon != null) desCon.close();
			} catch (SQLException e) {}			
			try {
				if (srcCon != null) srcCon.close();
			} catch (SQLException e) {}	
			
		}
    }

    /**
     * Copies t_playlog rows of the window from source to destination, then optionally purges old
     * source rows.
     */
    public void transPlaylog(String startDate, String endDate) {
    	Statement srcStmt = null;
    	Statement desStmt = null;
    	PreparedStatement desPStmt = null;    	
    	ResultSet srcRS = null;
    	String taskStatus = "Success";
    	try{
    		//0. Destination delete log
    		desStmt = desCon.createStatement();
    		// Clears the destination window first so that rerunning the same window replaces rows
    		// instead of duplicating them.
    		String desQuery = "DELETE FROM t_playlog WHERE '" + startDate + "' <= dt and dt < '" + endDate + "'";
    		desStmt.executeUpdate(desQuery);

    		//1. source select
    		srcStmt = srcCon.createStatement();
			String srcQuery = "select dt, songtitle, artistname, ipaddr from t_playlog where '" + startDate + "' <= dt and dt < '" + endDate + "'";
			srcRS = srcStmt.executeQuery(srcQuery);

			//2. destination insert
			String insQuery = "INSERT INTO t_playlog(dt, songtitle, artistname, ipaddr) VALUES(?,?,?,?)";
			desPStmt = desCon.prepareStatement(insQuery);
			System.out.println("==== Playlog 삽입 ========");
			int sucCnt = 0;
			int failCnt = 0;
			// Copies one row at a time. An insert reporting 0 affected rows counts as a failure,
			// but an SQLException ends the loop and the rest of the step.
			while(srcRS.next()) {
				desPStmt.clearParameters();
				desPStmt.setTimestamp(1, srcRS.getTimestamp("dt"));
			    desPStmt.setString(2, srcRS.getString("songtitle"));
			    desPStmt.setString(3, srcRS.getString("artistname"));  
			    desPStmt.setString(4, srcRS.getString("ipaddr"));
			    if(desPStmt.executeUpdate() == 0) {
			    	failCnt++;
			    } else {
			    	sucCnt++;
			    }
			}	
			System.out.println("Success : " + sucCnt);
			System.out.println("Failed : " + failCnt);				
			//3. source delete
			String keepingDay = propMan.getProperty("SourceKeepingDay");
	    	// A missing or blank SourceKeepingDay means 0, which disables the purge. A non-numeric
	    	// value makes Integer.valueOf throw, which is reported as an exception status.
	    	if(keepingDay == null || keepingDay.trim().length() == 0) keepingDay = "0";
	    	int iKeepingDay = Integer.valueOf(keepingDay).intValue();
	    	if(iKeepingDay > 0) {
				// The purge is measured from endDate, not from the run time. With SourceKeepingDay
				// 7, source rows older than seven days before endDate are deleted.
				srcQuery = "DELETE FROM t_playlog where dt < DATE_SUB('" + endDate + "', INTERVAL " + keepingDay + " DAY)";
				srcStmt.executeUpdate(srcQuery);
	    	}
	    	// Produces text such as "(t_playlog) Success:120,Fail:0,OK".
	    	taskStatus = "(t_playlog) Success:" + String.valueOf(sucCnt) + ",Fail:" + String.valueOf(failCnt) + ",OK";
    	} catch(Exception e) {
    		e.printStackTrace(System.out);    		
    		// Only the first 40 characters of the exception text are kept in the audit status.
    		taskStatus = "Exception:" + e.toString().substring(0, Math.min(40, e.toString().length()));
    	} finally {    		    		
    		auditWrite(execType, "trandPlaylog", taskStatus);
    		
    		try {
				if (desPStmt != null) desPStmt.close();
			} catch (SQLException e) {}
    		try {
				if (srcRS != null) srcRS.close();
			} catch (SQLException e) {}
			try {
				if (srcStmt != null) srcStmt.close();
			} catch (SQLException e) {}
    	}
    }
    
    /**
     * Rebuilds the playlog summary in s_playlog from the destination's t_playlog. Daily rows use
     * DateType 'D', and monthly rows use DateType 'M' on the first day of a month.
     */
    public void executeSummaryPlaylog(String startDate, String endDate) {
    	Statement desStmt = null;
    	String taskStatus = "Success";
    	try{
	    	//1. Destination delete
	    	desStmt = desCon.createStatement();
	    	// YMD is stored without dashes, so "yyyy-MM-dd" becomes "yyyyMMdd" before the
	    	// comparison; the window stays half-open, as it is on dt.
	    	String desQuery = "DELETE FROM s_playlog where DateType='D' and '" + 
	    	startDate.replace("-", "") + "' <= YMD and YMD < '" + endDate.replace("-", "") + "'";
			desStmt.executeUpdate(desQuery);
    		
			//2. Destination insert
			desQuery = "INSERT INTO s_playlog (DateType, YMD, HH, songtitle, artistname, CNT) "+
    		"select 'D', DATE_FORMAT(dt, '%Y%m%d') as YMD, DATE_FORMAT(dt,'%H') as HH, songtitle, artistname, count(*) as CNT from t_playlog where '" + startDate + "' <= dt and dt < '" + endDate + "' "+
    		"group by DATE_FORMAT(dt, '%Y%m%d'), DATE_FORMAT(dt,'%H'), songtitle, artistname";
			// Produces one row per day, hour, song title and artist name, with the number of plays
			// in CNT.
			desStmt.executeUpdate(desQuery);
			
			// Characters 8 to 10 of "yyyy-MM-dd" are the two-digit day of endDate. A value of 1
			// means the window ends on the first of a month, so the month that startDate falls in
			// is rebuilt.
			int iDay = Integer.valueOf(endDate.substring(8, 10)).intValue();
			if(iDay == 1) {
				//3. Destination delete
		    	desQuery = "DELETE FROM s_playlog where DateType='M' and YMD='" +  
		    	startDate.replace("-", "").substring(0, 6) + "'";
				desStmt.executeUpdate(desQuery);
				
				// With the default one-day window, startDate is the last day of the previous
				// month. monDate is then the first day of that month, and the monthly rows cover
				// the whole month.
				String monDate = startDate.substring(0, 8) + "01";
				//4. Destination insert
				desQuery = "INSERT INTO s_playlog (DateType, YMD, HH, songtitle, artistname, CNT) "+
	    		"select 'M', DATE_FORMAT(dt, '%Y%m') as YMD, DATE_FORMAT(dt,'%H') as HH, songtitle, artistname, count(*) as CNT from t_playlog where '" + 
	    		monDate + "' <= dt and dt < DATE_ADD('" + monDate + "', INTERVAL 1 MONTH) "+
	    		"group by DATE_FORMAT(dt, '%Y%m'), DATE_FORMAT(dt,'%H'), songtitle, artistname";
				desStmt.executeUpdate(desQuery);			
			}
			
			//5. Destination Delete
			String keepingDay = propMan.getProperty("DestinationKeepingDay");
	    	if(keepingDay == null || keepingDay.trim().length() == 0) keepingDay = "0";
	    	int iKeepingDay = Integer.valueOf(keepingDay).intValue();
	    	if(iKeepingDay > 0) {
				// Uses DestinationKeepingDay to purge raw destination rows that are older than
				// endDate minus that many days; the summary rows are kept.
				desQuery = "DELETE FROM t_playlog where dt < DATE_SUB('" + endDate + "', INTERVAL " + keepingDay + " DAY)";
				desStmt.executeUpdate(desQuery);
	    	}
    	} catch(Exception e) {
    		e.printStackTrace(System.out);    		
    		taskStatus = "Exception:" + e.toString().substring(0, Math.min(40, e.toString().length()));
    	} finally {   		
    		auditWrite(execType, "SummaryPlaylog", taskStatus);
    		
    		try {
				if (desStmt != null) desStmt.close();
			} catch (SQLException e) {}
    	}
    }
    
    /**
     * Same copy procedure as transPlaylog, but the table name is a parameter. It is called once
     * for t_queryterm and once for t_failterm, and both calls share SourceKeepingDay.
     */
    public void transQueryterm(String startDate, String endDate, String tableName) {
    	Statement srcStmt = null;
    	Statement desStmt = null;
    	PreparedStatement desPStmt = null;    	
    	ResultSet srcRS = null;
    	String taskStatus = "Success";
    	try{
    		//0. Destination delete log
    		desStmt = desCon.createStatement();
    		String desQuery = "DELETE FROM " + tableName + " WHERE '" + startDate + "' <= dt and dt < '" + endDate + "'";
    		desStmt.executeUpdate(desQuery);

    		//1. source select
    		srcStmt = srcCon.createStatement();
			String srcQuery = "select term, dt, qtype, ip from " + tableName + " where '" + startDate + "' <= dt and dt < '" + endDate + "'";
			srcRS = srcStmt.executeQuery(srcQuery);

			//2. destination insert
			String insQuery = "INSERT INTO " + tableName + "(term, dt, qtype, ip) VALUES(?,?,?,?)";
			desPStmt = desCon.prepareStatement(insQuery);
			System.out.println("==== " + tableName + " 삽입 ======");
			int sucCnt = 0;
			int failCnt = 0;
			while(srcRS.next()) {
				desPStmt.clearParameters();
				desPStmt.setString(1, srcRS.getString("term"));
				desPStmt.setTimestamp(2, srcRS.getTimestamp("dt"));
				desPStmt.setString(3, srcRS.getString("qtype"));
				desPStmt.setString(4, srcRS.getString("ip"));
			    if(desPStmt.executeUpdate() == 0) {
			    	failCnt++;
			    } else {
			    	sucCnt++;
			    }
			}	
			System.out.println("Success : " + sucCnt);
			System.out.println("Failed : " + failCnt);
			
			//3. source delete
			String keepingDay = propMan.getProperty("SourceKeepingDay");
	    	if(keepingDay == null || keepingDay.trim().length() == 0) keepingDay = "0";
	    	int iKeepingDay = Integer.valueOf(keepingDay).intValue();
	    	if(iKeepingDay > 0) {
				srcQuery = "DELETE FROM " + tableName + " where dt < DATE_SUB('" + endDate + "', INTERVAL " + keepingDay + " DAY)";
				srcStmt.executeUpdate(srcQuery);
	    	}
	    	// The audit task name is the same for both tables, so this status text is what tells
	    	// their audit rows apart.
	    	taskStatus = "(" + tableName +") Success:" + String.valueOf(sucCnt) + ",Fail:" + String.valueOf(failCnt) + ",OK";
    	} catch(Exception e) {
    		e.printStackTrace(System.out);    		
    		taskStatus = "Exception:" + e.toString().substring(0, Math.min(40, e.toString().length()));
    	} finally {    		    		
    		// Runs even when the copy failed, so every call leaves exactly one audit row.
    		auditWrite(execType, "transQueryterm", taskStatus);
    		
    		try {
				if (desPStmt != null) desPStmt.close();
			} catch (SQLException e) {}
    		try {
				if (srcRS != null) srcRS.close();
			} catch (SQLException e) {}
			try {
				if (srcStmt != null) srcStmt.close();
			} catch (SQLException e) {}
    	}
    }
    
    /**
     * Rebuilds the daily and monthly summaries for t_queryterm into s_queryterm, then repeats the
     * same steps for t_failterm into s_failterm.
     */
    public void executeSummaryQueryterm(String startDate, String endDate) {
    	Statement desStmt = null;
    	String taskStatus = "SUCCESS";
    	// Both tables are handled inside one try, so an error while working on s_queryterm skips
    	// the whole s_failterm part. Only one audit row is written for the pair.
    	try{
	    	//1. Destination delete
	    	desStmt = desCon.createStatement();
	    	String desQuery = "DELETE FROM s_queryterm where DateType='D' and '" + 
	    	startDate.replace("-", "") + "' <= YMD and YMD < '" + endDate.replace("-", "") + "'";
			desStmt.executeUpdate(desQuery);
    		
			//2. Destination insert
			desQuery = "INSERT INTO s_queryterm (DateType, YMD, HH, term, CNT) "+
    		"select 'D', DATE_FORMAT(dt, '%Y%m%d') as YMD, DATE_FORMAT(dt,'%H') as HH, term, count(*) as CNT from t_queryterm where '" + startDate + "' <= dt and dt < '" + endDate + "' "+
    		"group by DATE_FORMAT(dt, '%Y%m%d'), DATE_FORMAT(dt,'%H'), term";
			desStmt.executeUpdate(desQuery);
			
			// The same first-of-month check as in executeSummaryPlaylog: an endDate ending in
			// "-01" triggers the monthly rebuild.
			int iDay = Integer.valueOf(endDate.substring(8, 10)).intValue();
			if(iDay == 1) {
				//3. Destination delete
		    	desQuery = "DELETE FROM s_queryterm where DateType='M' and YMD='" +  
		    	startDate.replace("-", "").substring(0, 6) + "'";
				desStmt.executeUpdate(desQuery);
				
				String monDate = startDate.substring(0, 8) + "01";
				//4. Destination insert
				desQuery = "INSERT INTO s_queryterm (DateType, YMD, HH, term, CNT) "+
	    		"select 'M', DATE_FORMAT(dt, '%Y%m') as YMD, DATE_FORMAT(dt,'%H') as HH, term, count(*) as CNT from t_queryterm where '" + 
	    		monDate + "' <= dt and dt < DATE_ADD('" + monDate + "', INTERVAL 1 MONTH) "+
	    		"group by DATE_FORMAT(dt, '%Y%m'), DATE_FORMAT(dt,'%H'), term";
				desStmt.executeUpdate(desQuery);
			}
			
			//5. Destination Delete
			String keepingDay = propMan.getProperty("DestinationKeepingDay");
	    	if(keepingDay == null || keepingDay.trim().length() == 0) keepingDay = "0";
	    	int iKeepingDay = Integer.valueOf(keepingDay).intValue();
	    	if(iKeepingDay > 0) {
				// Purges raw destination query terms only after both summaries for them have been
				// rebuilt.
				desQuery = "DELETE FROM t_queryterm where dt < DATE_SUB('" + endDate + "', INTERVAL " + keepingDay + " DAY)";
				desStmt.executeUpdate(desQuery);
	    	}
	    	

	    	//01. Destination delete
	    	desQuery = "DELETE FROM s_failterm where DateType='D' and '" + 
	    	startDate.replace("-", "") + "' <= YMD and YMD < '" + endDate.replace("-", "") + "'";
			desStmt.executeUpdate(desQuery);
    		
			//02. Destination insert
			desQuery = "INSERT INTO s_failterm (DateType, YMD, HH, term, CNT) "+
    		"select 'D', DATE_FORMAT(dt, '%Y%m%d') as YMD, DATE_FORMAT(dt,'%H') as HH, term, count(*) as CNT from t_failterm where '" + startDate + "' <= dt and dt < '" + endDate + "' "+
    		"group by DATE_FORMAT(dt, '%Y%m%d'), DATE_FORMAT(dt,'%H'), term";
			desStmt.executeUpdate(desQuery);
			
			// Recomputed from the same endDate, so the result always matches the check above.
			iDay = Integer.valueOf(endDate.substring(8, 10)).intValue();
			if(iDay == 1) {
				//03. Destination delete
		    	desQuery = "DELETE FROM s_failterm where DateType='M' and YMD='" +  
		    	startDate.replace("-", "").substring(0, 6) + "'";
				desStmt.executeUpdate(desQuery);
				
				String monDate = startDate.substring(0, 8) + "01";
				//04. Destination insert
				desQuery = "INSERT INTO s_failterm (DateType, YMD, HH, term, CNT) "+
	    		"select 'M', DATE_FORMAT(dt, '%Y%m') as YMD, DATE_FORMAT(dt,'%H') as HH, term, count(*) as CNT from t_failterm where '" + 
	    		monDate + "' <= dt and dt < DATE_ADD('" + monDate + "', INTERVAL 1 MONTH) "+
	    		"group by DATE_FORMAT(dt, '%Y%m'), DATE_FORMAT(dt,'%H'), term";
				desStmt.executeUpdate(desQuery);
			}
			
			//05. Destination Delete
			keepingDay = propMan.getProperty("DestinationKeepingDay");
	    	if(keepingDay == null || keepingDay.trim().length() == 0) keepingDay = "0";
	    	iKeepingDay = Integer.valueOf(keepingDay).intValue();
	    	if(iKeepingDay > 0) {
				desQuery = "DELETE FROM t_failterm where dt < DATE_SUB('" + endDate + "', INTERVAL " + keepingDay + " DAY)";
				desStmt.executeUpdate(desQuery);
	    	}
    	} catch(Exception e) {
    		e.printStackTrace(System.out);    		
    		taskStatus = "Exception:" + e.toString().substring(0, Math.min(40, e.toString().length()));
    	} finally {   		
    		auditWrite(execType, "SummaryQueryterm", taskStatus);
    		
    		try {
				if (desStmt != null) desStmt.close();
			} catch (SQLException e) {}
    	}
    }
    /**
     * args[0] is the job type ("queryterm" or "playlog") and args[1] the optional properties file
     * name.
     */
    public static void main(String[] args) throws SQLException {
    	
    	String execType = "";
    	// With no arguments a message is printed, and execType stays blank, so executeSummary
    	// returns without doing anything.
    	if(args.length == 0) {
    		System.out.println("작업을 지정하시요.");
    	} else {
    		execType 	= args[0];
    	}

    	String propName = "";
    	if(args.length > 1) {
    		propName 		= args[1];
    	}
    	
    	System.out.println("====== ARGS Start ===============");
    	for (int i = 0; i < args.length; i++) {
    		// Prints each argument followed by its position.
    		System.out.println(args[i] + " = " + i);
    	}
    	System.out.println("====== ARGS End ===============");

    	SummaryLogData summaryLog = new SummaryLogData(propName, execType);
    	summaryLog.executeSummary();
    }
}
