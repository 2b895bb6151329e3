/*
 * Checks whether each video in a list of database rows still has a live page, and updates the QM
 * and music tables to match. work opens a connection through getConnection, using settings from
 * paramMap, and runs the SQL text stored under paramMap "query". For each row it fetches the video
 * page with executeHttpMethod and reads the last <title> match. If that title equals the site's
 * generic title, the video is treated as gone: y_music is deactivated, a QMValidator row with
 * action D is written, and the QMInstance and Qmzone rows are deleted. Otherwise only the update
 * times are refreshed. One HttpClient is shared by all fetches and is rebuilt by init.
 */
package com.weldatra.qm;

import com.weldatra.worker.WorkerBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;

public class WorkerYoutubeUpdate extends WorkerBase
{
	HttpClient mHttpClient = null;
	int     limitLine    = 5000;

	public WorkerYoutubeUpdate()
	{
		initHttpClient();
	}

	public void init(HashMap<String, Object> paramMap) throws Exception
	{
		super.init(paramMap);
		// super.init runs first so paramMap is in place; a fresh client then replaces the one the
		// constructor built.
		initHttpClient();
	}

	public void initHttpClient()
	{
		mHttpClient = new HttpClient();

		// Reads wait at most 10 seconds, circular redirects are refused, and the socket linger
		// time is 1.
		mHttpClient.getParams().setSoTimeout(10000);
		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger",  1);
	}

	public String executeHttpMethod(String strUrl) throws Exception
	{
		String resResult = "";

		BufferedReader  reader = null;
		GetMethod		getMethod = null;

		try
		{
			getMethod = new GetMethod(strUrl);
			getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

			// Only status 200 has its body read; any other status throws, and the catch below
			// rewraps that exception.
			int httpCode = mHttpClient.executeMethod(getMethod);

			if (httpCode == HttpStatus.SC_OK)
			{
				InputStream is = getMethod.getResponseBodyAsStream();

				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

				StringBuffer sb = new StringBuffer();
				String       strLine = null;

				while ((strLine = reader.readLine()) != null)
				{
					sb.append(strLine);
					// Every line, the last included, ends with the platform separator, so a
					// non-empty body always ends with one; an empty 200 body yields "".
					sb.append(System.getProperty("line.separator"));
				}

				resResult = sb.toString();
			}
			else
			{
				throw new Exception("WorkerYoutubeUpdate.httpMethodError");
			}

		}
		catch(Exception e)
		{
			String strMsg = "WorkerYoutubeUpdate.HTTP Method Exception : " + e.getMessage();
			// Every failure, including the non-200 case, becomes a new Exception whose message
			// keeps the original message with a prefix; the original exception is not attached as
			// the cause.
			throw new Exception(strMsg);

		}
		finally
		{
			try{if(reader != null) reader.close();} catch(Exception ex) {ex.printStackTrace();}
			// Runs on success and on failure, returning the connection to HttpClient; close errors
			// are only printed.
			try{if(getMethod != null) getMethod.releaseConnection();} catch(Exception ex) {ex.printStackTrace();}
		}

		return resResult;
	}



	/**
	 * Returns 0 on every path; any error is printed and the method stops, and no exception reaches
	 * the caller.
	 */
	public int work()
	{
		Connection  conn    = null;
		Statement   stmt    = null;
		Statement   stmt1    = null;

		PreparedStatement qmValidatorinsert = null;
		ResultSet   rs          = null;


		int instanceid = 0;
		int iartistID = 0;
		int itrackID = 0;
		int artistID = 0;
		int trackID = 0;


		StringBuffer sbSql  = new StringBuffer();
		String threadNM = (String)paramMap.get("threadNM");

		try
		{
			// Database Connection
			conn = this.getConnection(true);

			sbSql.setLength(0);

			sbSql.append("insert into QMValidator (instanceID,iartistID,itrackID,artistID,trackID,sourceCD,actionCD,errorCD,workState,createDT) ");
			// Positions 1-7 are bound per gone video; sourceCD 'Y', workState 'N' and the UTC
			// createDT are fixed in the SQL.
			sbSql.append("  values(?, ?, ?, ?, ?,'Y', ?, ?, 'N', getutcdate()) ");

			qmValidatorinsert = conn.prepareStatement(sbSql.toString());
			
			String sQuery = (String) paramMap.get("query");

			stmt = conn.createStatement();
			// Writes go through stmt1 because running another statement on stmt would close the
			// result set rs that the loop is still reading.
			stmt1 = conn.createStatement();
			rs = stmt.executeQuery(sQuery);

			while (rs.next())
			{
				instanceid = rs.getInt("instanceid");
				
				// The playurl column holds only the part appended after the video parameter.
				String strUrl = "http://www.youtube.com/?v=" + rs.getString("playurl");
				
				iartistID = rs.getInt("iartistID");
				itrackID = rs.getInt("itrackID");
				artistID = rs.getInt("artistID");
				trackID = rs.getInt("trackID");

				
							
				String title = null;
				String resResult = null;
				try
				{
					resResult = executeHttpMethod(strUrl);
				}
				catch (Exception httpEx)
				{
					System.err.println("==> WorkerYoutubeUpdate.work Exception : <" + threadNM + "> " + strUrl + " " + httpEx.getMessage());
					// A failed fetch skips this row, leaving its tables untouched.
					continue;
				}
				// [^$]+ is greedy and also crosses newlines, so "<title>A</title><title>B</title>"
				// gives the single group "A</title><title>B".
				Pattern pattern = Pattern.compile("<title>([^$]+)</title>");
	    		
				Matcher matcher = pattern.matcher(resResult);

				System.out.println("SITE URL! :"  + strUrl);
				
				// the last matched title decides whether the video is gone
				while (matcher.find()) 
				{
					title = matcher.group(1);
				}

				// A page with no title leaves title null, so it takes the refresh branch.
				if("YouTube - Broadcast Yourself.".equals(title)){
					
					System.out.println("DELETE URL! "  + strUrl);			
					
					sbSql.setLength(0);
		            sbSql.append("UPDATE y_music SET active_yn = 'N', updatedt = getutcdate() WHERE playurl = ?");
		            PreparedStatement musicUpdate = conn.prepareStatement(sbSql.toString());
		            // Binds the full URL built above as the playurl value; the statement is closed
		            // even if the update throws.
		            try{musicUpdate.setString(1, strUrl); musicUpdate.executeUpdate();} finally {musicUpdate.close();}
					
															
					// All seven parameters are rebound for each gone video, so no values from an
					// earlier row carry over.
					qmValidatorinsert.setInt(1, instanceid);
					qmValidatorinsert.setInt(2, iartistID);
					qmValidatorinsert.setInt(3, itrackID);
					qmValidatorinsert.setInt(4, artistID);
					qmValidatorinsert.setInt(5, trackID);						
					qmValidatorinsert.setString(6, "D");      // actionCD
					qmValidatorinsert.setString(7, "EC_PLAYERNOTFOUN5");      // errorCD
				
					qmValidatorinsert.executeUpdate();

					System.out.println("QMValidator Insert! "  + strUrl);			
								
					sbSql.setLength(0);						
					// instanceid is an int, so only digits are concatenated into the SQL.
					sbSql.append("DELETE FROM QMInstance WHERE Sourcecd = 'Y' and instanceID="+instanceid);
		            
	    			stmt1.executeUpdate(sbSql.toString());
	    			
	    			System.out.println("QMInstance DELETE! "  + strUrl);			
					 
	    			sbSql.setLength(0);						
					sbSql.append("DELETE FROM Qmzone WHERE instanceID="+instanceid);
		            
	    			stmt1.executeUpdate(sbSql.toString());

	    			System.out.println("Qmzone DELETE! "  + strUrl);					
					
				}else{						

					sbSql.setLength(0);
	    			// Marks the instance as checked by moving its updatedt forward.
	    			sbSql.append("UPDATE qminstance SET updatedt = getutcdate() where sourcecd = 'Y' and instanceid = " + instanceid);
		            System.out.println("qminstance update query! "  + sbSql);
		            stmt1.executeUpdate(sbSql.toString());
	            
		            System.out.println("qminstance EXITS Update! "  + strUrl);			
	            
		            sbSql.setLength(0);
		            sbSql.append("UPDATE y_music SET updatedt = getutcdate(), active_yn = 'Y' WHERE playurl = ?");
		            PreparedStatement musicUpdate = conn.prepareStatement(sbSql.toString());
		            try{musicUpdate.setString(1, strUrl); musicUpdate.executeUpdate();} finally {musicUpdate.close();}
		            
		            System.out.println("y_music EXITS Update! "  + strUrl);			
				}
			}		
		}
		catch (Exception ex)
		{
			System.err.println("==> WorkerYoutubeUpdate.work Exception : <" + threadNM + "> " + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			// Cursors and statements close before the connection, and close errors are ignored.
			try{if(rs      != null) rs.close();} catch(Exception ex) { }
			try{if(stmt    != null) stmt.close();} catch(Exception ex) { }
			try{if(stmt1    != null) stmt1.close();} catch(Exception ex) { }
			try{if(qmValidatorinsert  != null) qmValidatorinsert.close();} catch(Exception ex) { }
			
			try{if(conn    != null) conn.close();} catch(Exception ex) { }
		}
		return 0;
	}



	/**
	 * Picks the URL format from dbmsName. MySQL passes credentials as query parameters, and MSSQL
	 * passes them as semicolon properties. Any other name connects to a local MySQL database named
	 * qbox. Any failure, including a missing dbmsName, is printed and null is returned.
	 */
	public Connection getConnection(boolean isServerCursor)
    {
		Connection conn = null;

		// 실행환경별 변수 조회
		String dbmsName = (String)paramMap.get("dbmsName");
		String dbDriver = (String)paramMap.get("dbDriver");
		String dbURL    = (String)paramMap.get("dbURL");
		String dbUser   = (String)paramMap.get("dbUser");
		String dbPass   = (String)paramMap.get("dbPass");

		try
		{
			if (dbmsName.equals("MySQL"))
			{
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			}
			else if (dbmsName.equals("MSSQL"))
			{
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor) selectMethod = ";selectMethod=cursor";

				conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
			}
			else
			{
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}

		}
		catch (Exception ex)
		{
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}

        return conn;
    }



	public static void logOut(String message)
	{
		System.out.println(new Date().toString() + "] " + message);
	}

	public int integerCheck (String num)
	{
		// Null or blank gives 0. Otherwise the text is parsed without trimming, so " 5" throws
		// NumberFormatException.
		if (num == null || num.trim().equals("")) return 0;
		else return Integer.parseInt(num);
	}
}
