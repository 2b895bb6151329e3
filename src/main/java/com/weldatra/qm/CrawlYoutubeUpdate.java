/*
 * Checks stored play URLs and retires the ones whose page now shows only the generic site title.
 * crawlWork runs the query held in paramMap and skips rows whose instanceid has no Qminstance row.
 * For each remaining row it fetches the playurl through executeHttpMethod, using the HttpClient
 * built by initHttpClient, and reads the page title. If the title equals that generic title, it
 * deactivates the y_music row, records a QMValidator row once, and deletes the QMZone and
 * QMInstance rows; otherwise it only refreshes updatedt. All statements share one connection from
 * getConnection.
 */
package com.weldatra.qm;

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
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;

public class CrawlYoutubeUpdate extends CrawlSite{
	
	/**
	 * Shared by every executeHttpMethod call and replaced whenever initHttpClient runs.
	 */
	HttpClient		mHttpClient;
	int limitLine = 300;
	private String profileUrl;
	
	/**
	 * Building the client here lets executeHttpMethod work even if init is never called.
	 */
	public CrawlYoutubeUpdate(){
		mHttpClient = null;
		initHttpClient();
	}
	/**
	 * Rebuilds the client after the superclass init, so a reused instance starts with a new client
	 * and its own cookie state.
	 */
	public void init(HashMap<String, String> _paramMap ) throws Exception{
		super.init(_paramMap);
		initHttpClient();
	}
	
	/**
	 * Reads time out after 10 seconds, redirect loops are refused, and sockets linger 1 second on
	 * close.
	 */
	public void initHttpClient(){
		mHttpClient = new HttpClient();
		mHttpClient.getParams().setSoTimeout(10*1000);
		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger",1);
	}
	
	/**
	 * Returns the whole body decoded as UTF-8, with the platform line separator after every line.
	 * A non-200 status and any I/O failure both surface as a new Exception whose message keeps
	 * only the cause's message. For example, a 404 gives "ArtistHomeImp.HTTP Method Exception :
	 * ArtistHomeImp.httpMethodError".
	 */
	public String executeHttpMethod(String url  ) throws Exception {
		BufferedReader reader = null;
		GetMethod getMethod = null;
		String resResult = "";
		try {
			getMethod = new GetMethod( url ) ;
			getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY); 
			
			int httpCode = mHttpClient.executeMethod(getMethod);		
			if (httpCode == 200 ) {
				InputStream is = getMethod.getResponseBodyAsStream();
				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String strLine = null;
				StringBuffer sb = new StringBuffer();
				while ((strLine = reader.readLine()) != null) {
					sb.append(strLine);
					sb.append(System.getProperty("line.separator"));
				}
				resResult = sb.toString();
			} else {
				// Thrown inside the try, so the catch below wraps it again like any other failure.
				throw new Exception("ArtistHomeImp.httpMethodError" );
			}
			
		} catch ( Exception e ) {
			String strMsg  = "ArtistHomeImp.HTTP Method Exception : " + e.getMessage() ;
			throw new Exception (strMsg);
		} finally {
			try { if (reader != null  ) reader.close(); }
			catch ( Exception e ) { e.printStackTrace(); }
			// Runs whether reading succeeded or not, so the connection goes back to the client in
			// both cases; close errors are only printed.
			try { if (getMethod != null  ) getMethod.releaseConnection(); }
			catch ( Exception e ) { e.printStackTrace(); }
		}
		return resResult;
	}
						
	/**
	 * Always returns 0; failures are printed, not thrown.
	 */
	public int crawlWork() {

		Connection  conn = null;				
		Statement stmt = null;
		PreparedStatement qmValidatorinsert = null;
		PreparedStatement musicUpdate = null;
		ResultSet rs = null;	
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		ResultSet rs3 = null;
		ResultSet rs4 = null;
		StringBuffer sbSql = new StringBuffer();
		
		// With true, an MSSQL URL gets selectMethod=cursor appended (see getConnection).
		conn = getConnection(true);	
		String threadNM = paramMap.get("threadNM");
		try {
			// The query's rows must supply instanceid, playurl, iartistID, itrackID, artistID and
			// trackID.
			String sQuery = (String)paramMap.get("query");
			stmt = conn.createStatement();
			
			rs = stmt.executeQuery(sQuery);
			int instanceid =0;
			int iartistID = 0;
			int itrackID = 0;
			int artistID = 0;
			int trackID = 0;
			while ( rs.next() ) {	
				
				instanceid  =  rs.getInt("instanceid");
				String httpUrl  =  rs.getString("playurl");
				iartistID  =  rs.getInt("iartistID");
				itrackID  =  rs.getInt("itrackID");
				artistID  =  rs.getInt("artistID");
				trackID  =  rs.getInt("trackID");
				
				sbSql.setLength(0);
				sbSql.append("SELECT count(instanceid) as cnt");
				sbSql.append(" from Qminstance where instanceid =");
				sbSql.append(instanceid);
				
				stmt = conn.createStatement();
				rs4 = stmt.executeQuery(sbSql.toString());
				
				int rscnt3 = 0;
				// The count query yields one row, so rscnt3 ends as that count; 0 means the
				// instance is gone.
				while ( rs4.next() ) {
					try {
						rscnt3  = rs4.getInt("cnt");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// A missing instance skips the HTTP fetch and every update for this row.
				if (rscnt3 ==0) {
					continue;
				}
				String resResult = null;
				try {
					resResult = executeHttpMethod(httpUrl);
				} catch (Exception httpEx) {
					System.err.println("==> CrawlYoutubeUpdate.crawlWork Exception : <" + threadNM + "> " + httpUrl + " " + httpEx.getMessage());
					continue;
				}
				
				// The pattern [^$]+ is greedy and crosses newlines, so it spans from the first
				// <title> to the last </title> unless a '$' sits between them. For example,
				// "<title>A</title>..<title>B</title>" yields "A</title>..<title>B". title stays
				// null if there is no match.
				Pattern pattern = Pattern.compile("<title>([^$]+)</title>");
				Matcher matcher = pattern.matcher(resResult);
				System.out.println("SITE URL! :" + httpUrl);
				String title = null;
				while (matcher.find()) {
					title = matcher.group(1);
				}
				System.out.println("ARTIST TRACK INFO! :" + title);
							
				
			    	// Needs an exact match, so a null title or any variation takes the else branch
			    	// and only updates timestamps.
			    	if ("YouTube - Broadcast Yourself.".equals(title)){
			    		
			    		System.out.println("DELETE URL!");
						sbSql.setLength(0);
						// Matches on playurl, so every y_music row with this URL is deactivated.
						sbSql.append("UPDATE y_music SET active_yn = 'N', updatedt = getutcdate() WHERE playurl = ?");
						
						musicUpdate = conn.prepareStatement(sbSql.toString());
						musicUpdate.setString(1, httpUrl);
						musicUpdate.executeUpdate();
						musicUpdate.close();
						
						sbSql.setLength(0);
						sbSql.append("SELECT count(instanceid) as cnt");
						sbSql.append(" from QMValidator where instanceid =");
						sbSql.append(instanceid);
						
						stmt = conn.createStatement();
						rs1 = stmt.executeQuery(sbSql.toString());
						
						int rscnt = 0;
						while ( rs1.next() ) {
							try {
								rscnt  = rs1.getInt("cnt");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Inserting only when no row exists keeps repeated runs from adding
						// duplicate QMValidator entries for the instance.
						if (rscnt == 0){
							sbSql.setLength(0);
							sbSql.append("insert into QMValidator (instanceID,iartistID,itrackID,artistID,trackID,sourceCD,actionCD,errorCD,workState,createDT) ");
							sbSql.append("  values(?, ?, ?, ?, ?,'Y', ?, ?, 'N', getutcdate()) ");
	
							qmValidatorinsert = conn.prepareStatement(sbSql.toString());
	
							qmValidatorinsert.setInt(1, instanceid);
							qmValidatorinsert.setInt(2, iartistID);
							qmValidatorinsert.setInt(3, itrackID);
							qmValidatorinsert.setInt(4, artistID);
							qmValidatorinsert.setInt(5, trackID);
							qmValidatorinsert.setString(6, "D");
							qmValidatorinsert.setString(7, "EC_PLAYERNOTFOUN5");
							qmValidatorinsert.executeUpdate();
						}
						
						sbSql.setLength(0);
						sbSql.append("SELECT count(instanceid) as cnt");
						sbSql.append(" from Qmzone where instanceid =");
						sbSql.append(instanceid);
						
						stmt = conn.createStatement();
						rs2 = stmt.executeQuery(sbSql.toString());
						
						int rscnt1 = 0;
						while ( rs2.next() ) {
							try {
								rscnt1  = rs2.getInt("cnt");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// The QMZone rows for the instance are removed before its QMInstance row.
						if (rscnt1 >0){
							sbSql.setLength(0);
							sbSql.append("DELETE FROM QMZone WHERE instanceID=");
							sbSql.append(instanceid);
							
							stmt.executeUpdate(sbSql.toString());
						}
						
						sbSql.setLength(0);
						sbSql.append("SELECT count(instanceid) as cnt");
						sbSql.append(" from Qminstance where instanceid =");
						sbSql.append(instanceid);
						
						stmt = conn.createStatement();
						rs3 = stmt.executeQuery(sbSql.toString());
						
						int rscnt2 = 0;
						while ( rs3.next() ) {
							try {
								rscnt2 = rs3.getInt("cnt");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (rscnt2 >0){
							sbSql.setLength(0);
							// The Sourcecd = 'Y' condition leaves instance rows from other sources
							// in place even though the count included them.
							sbSql.append("DELETE FROM QMInstance WHERE Sourcecd = 'Y' and instanceID=");
							sbSql.append(instanceid);
							
							stmt.executeUpdate(sbSql.toString());
						}
			    	
			    	}else {
			    		
			    		sbSql.setLength(0);
			    		// A page that still has its own title only gets its timestamps refreshed,
			    		// in qminstance and then in y_music.
			    		sbSql.append("UPDATE qminstance SET updatedt = getutcdate() where sourcecd = 'Y' and instanceid = ");
			    		sbSql.append(instanceid);
				    	
						stmt.executeUpdate(sbSql.toString());
						
						sbSql.setLength(0);
						sbSql.append("UPDATE y_music SET updatedt = getutcdate() WHERE playurl = ?");
						
						musicUpdate = conn.prepareStatement(sbSql.toString());
						musicUpdate.setString(1, httpUrl);
						musicUpdate.executeUpdate();
						musicUpdate.close();
				    }
			    }
			} catch (Exception e) {
			    // One catch covers the whole loop, so any SQL error ends the run for all remaining
			    // rows.
			    System.err.println("==> CrawlMyspaceUpdate.crawlWork Exception : <" + threadNM +"> "+ e.getMessage());
			    e.printStackTrace();
			}
		
				 	
			// Runs after the loop either finishes or aborts; close errors are ignored.
			try { if(rs  != null) rs.close(); } catch(Exception ign){} 
			try { if(rs1 != null) rs1.close(); } catch(Exception ign){}
			try { if(rs2 != null) rs2.close(); } catch(Exception ign){}
			try { if(rs3 != null) rs3.close(); } catch(Exception ign){}
			try { if(rs4 != null) rs4.close(); } catch(Exception ign){}
			try { if(conn != null) conn.close(); } catch(Exception ign){}
			return 0;		
		} 
	/**
		 * DB 접속
		 */
    public Connection getConnection(boolean isServerCursor) {
    	
    	Connection  connection = null;
    	
    	String dbmsName = (String)paramMap.get("dbmsName");
		String dbDriver = (String)paramMap.get("dbDriver");
		String dbURL = (String)paramMap.get("dbURL");
		String dbUser = (String)paramMap.get("dbUser");
		String dbPass = (String)paramMap.get("dbPass");
    	
	    try {
	    	if ( dbmsName.equals("MySQL") ) {
		        Class.forName(dbDriver).newInstance();
		        connection = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
		    }
		    else if ( dbmsName.equals("MSSQL") ) {
		        Class.forName(dbDriver).newInstance();
		        String selectMethod = "";
		        if ( isServerCursor )
		        	selectMethod = ";selectMethod=cursor";
		        
		        connection = DriverManager.getConnection(dbURL + (selectMethod.length()==0?"":selectMethod) + ";user=" + dbUser + ";password=" + dbPass);
		    }
	    	else {
	    		Class.forName  ("com.mysql.jdbc.Driver").newInstance();
	    		connection = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
	    	}
	    	
	    } 
	    catch (Exception ex) {
	        System.out.println("Indexd.getConnection : " + ex.getMessage());
	    }
	    return connection;
        
    }
	
	/**
	 * Prefixes each message with the current Date.toString().
	 */
	public  static void logOut(String message)
	{
		System.out.println(new Date().toString() + "] " + message);
	}
	
	/**
	 * Null or blank input gives 0. Otherwise the untrimmed string is parsed, so "12" gives 12,
	 * while " 5" or "abc" throws NumberFormatException.
	 */
	public int integerCheck(String num){
		if (num == null || num.trim().equals("")) return 0 ;
		return Integer.parseInt(num);
	}

}
