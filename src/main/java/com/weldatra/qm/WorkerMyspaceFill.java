/*
 * Fills in the display name and genre of artists already stored in m_artist by fetching each
 * artist's profile page and scraping two values from its HTML. init sets up the shared HttpClient,
 * which executeGetMethod reuses for every request. work takes artist IDs from a configured query
 * and builds each URL as profileUrl plus the ID. It writes both values back through one prepared
 * UPDATE, and getConnection reads the driver, URL and credentials from paramMap.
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

public class WorkerMyspaceFill extends WorkerBase {
	
	HttpClient mHttpClient = null;
	/**
	 * Reading stops only after more than limitLine lines are stored, so at most 301 lines of each
	 * page are kept; the title and genre markup must fall within them.
	 */
	int limitLine = 300;
		    
    public void init(HashMap<String, Object> paramMap) throws Exception {
    	super.init(paramMap);
    	initHttpClient(); 
    }

    public void finalize(){
    }
        
    public void initHttpClient() {    	
       // A 5000 ms read timeout makes a stalled page fail its request after five seconds instead
       // of blocking the run.
       mHttpClient = new HttpClient();
       
       //  set socket read timeout
       mHttpClient.getParams().setSoTimeout(5000);
       
       //  set redirect option
       mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
       
       //  set socket option
       mHttpClient.getParams().setParameter("http.socket.linger", 1);
    }
    
    /**
     * On HTTP 200 this returns the page's first lines; any other status or I/O error becomes an
     * Exception carrying the cause's text, so work can log it and skip the artist. The reader and
     * connection are released in finally even when reading stops early.
     */
    public String executeGetMethod(String url) throws Exception
    {
       	String resResult = "";
    	BufferedReader reader = null;
    	GetMethod getMethod = null;
    	
    	int currentLine = 0;
    
    	try {
    		getMethod = new GetMethod(url);
            getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            
            int httpCode = mHttpClient.executeMethod(getMethod);
            
            if( httpCode == HttpStatus.SC_OK ) {
            	InputStream is = getMethod.getResponseBodyAsStream();	
                // No charset is given, so the body is decoded with the platform default.
                reader = new BufferedReader(new InputStreamReader(is));
                 	
                StringBuffer sb = new StringBuffer();
                String strLine;
                while ((strLine = reader.readLine()) != null) {
                	sb.append(strLine);
                	// readLine strips line breaks, so the platform separator is appended after
                	// each line.
                	sb.append(System.getProperty("line.separator"));
                	currentLine++;
                	
                	if (currentLine > limitLine) {
                		break;
                	}
                }
                
                resResult = sb.toString();
            } else {
            	// The catch below rewraps this, so the caller sees "ArtistSync.HTTP Method
            	// Exception : ArtistSync.httpMethodError".
            	throw new Exception("ArtistSync.httpMethodError");
            }
        } catch (Exception e){
        	String strMsg = "ArtistSync.HTTP Method Exception : " + e.getMessage();
            throw new Exception(strMsg);
        } finally {
        	try {
        		if( reader != null) reader.close();
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        	
        	try {
        		if(getMethod != null) getMethod.releaseConnection();
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        }    
        
        return resResult;
       }
    
    /**
     * Returns the number of rows updated. A failed fetch or update is logged and that artist
     * skipped, while a failure in setup or in reading the result set ends the loop and returns the
     * count so far.
     */
    public int work() { 
    	
	   Connection                 conn            = null;
	   Statement                  stmt            = null;
	   PreparedStatement          ptmt            = null;
	   ResultSet                  rs              = null;
	   
	   int  validCNT = 0;   
	   
	   String threadNM = (String)paramMap.get("threadNM");
	   
	   try {
		   // Group 1 captures the page title; the second pattern matches that exact font tag
		   // attribute for attribute and captures the bold text inside it.
		   Pattern patternUniName = Pattern.compile("<title>([^<]+)</title>");
		   Pattern patternGenreNM = Pattern.compile("<font color=\"#033330\" size=\"1\" face=\"Arial, Helvetica, sans-serif\"><strong>([^<]+)</strong>");
		  
		   //  DB connection		   
		   conn = this.getConnection(true);
		   
		   stmt = conn.createStatement();
		   ptmt = conn.prepareStatement("UPDATE m_artist SET UniName=?, genreNMs=? WHERE artist_id=?");
    	   
    	   String profileUrl = (String)paramMap.get("profileUrl");
 		  
 		   String sQuery = (String)paramMap.get("query");
 		   
 		   // The configured query must return an artist_id column; each row leads to one fetch and
 		   // at most one update.
 		   rs = stmt.executeQuery(sQuery);
 		   
    	  while (rs.next()) {
    		  int    artistID      = rs.getInt("artist_id");
    		  
    		  // The ID is appended with no separator, so profileUrl must end where the ID belongs;
    		  // a prefix ending in "id=" with ID 42 gives "...id=42".
    		  String httpUrl = profileUrl + artistID;
    		  String resResult;
    		  try {
    			  resResult = executeGetMethod(httpUrl);
    		  } catch(Exception e) {
    			  System.out.println("== WorkerMyspaceFill.crawlWork Exception : <"+threadNM+":"+artistID+"> " + e.getMessage());
    			  continue;
    		  }
    		      		  
    		  String UniName = "";
    		  String GenreNMs = "";
    		  
    		  //UniName
  
    		  Matcher matcher = patternUniName.matcher(resResult);
			  
    		  if (matcher.find()) {
    			  UniName = matcher.group(1); 
    		  }
    		  
    		  matcher = patternGenreNM.matcher(resResult);
    		  
    		  if (matcher.find()) {
    			  GenreNMs = matcher.group(1); 			
    		  }
    				
    		  if(UniName == null) UniName ="";
    		  else UniName=UniName.trim();
    		  
    		  if(GenreNMs == null) GenreNMs ="";
    		  else GenreNMs=GenreNMs.trim();
              
              // Only the text after the last slash is kept, and trimming happened before the cut,
              // so the title "Site / Band Name" becomes " Band Name" with its leading space.
              int index = UniName.lastIndexOf("/");
             
              if ( index >= 0 ) {
            	  UniName = UniName.substring(index+1);
              }
                       
    		  // A row is written only when both values are non-empty after trimming; otherwise the
    		  // artist is left unchanged and not counted.
    		  if ( UniName.length() > 0 && GenreNMs.length() > 0 ) {
    		  	
    			ptmt.setString(1, UniName);
    			ptmt.setString(2, GenreNMs);
    			ptmt.setInt(3, artistID);

    			try {
	   				int updated = ptmt.executeUpdate();
	   				// executeUpdate reports matched rows, so an ID that is not in m_artist adds
	   				// nothing to the count.
	   				if ( updated > 0 ) {
	   					validCNT += updated;
	   				}

    				System.out.println("== ID:" + artistID + "\tNM:" + UniName + "\tGenre:" + GenreNMs);
    			} catch(Exception e) {
    				System.out.println("== WorkerMyspaceFill.crawlWork Exception : <"+threadNM+":"+artistID+"> " + e.getMessage());
    			}

    		  }
    		  
    	   }    	   
	   } catch(Exception e) {
		  System.err.println("==> WorkerMyspaceFill.crawlWork Exception : <"+threadNM+"> " + e.getMessage());
		  e.printStackTrace();
	   } finally {    
		// Each close sits in its own try so that one failure still lets the rest close, with
		// result set and statements closed before the connection.
		try { if (rs != null)      rs.close(); rs = null;}catch(Exception e){}
	  	try { if (ptmt != null)    ptmt.close(); ptmt = null;}catch(Exception e){}
		try { if (stmt != null)    stmt.close(); stmt = null;}catch(Exception e){}
		try { if (conn != null) conn.close(); conn = null;}catch(Exception e){}	
	   }
	   
	   return validCNT; 	
   }
    
   /**
	 * To get Database Connection.
	 * @param isServerCursor - use a server-side cursor for MSSQL
	 * @return Connection DB connection
	 */
	public Connection getConnection(boolean isServerCursor) {
		// dbmsName picks the URL form. "MySQL" passes user and password as query parameters,
		// "MSSQL" as semicolon properties, and any other value ignores dbDriver and dbURL and uses
		// a fixed local database. A null dbmsName or failed connect is only printed and returns
		// null, so work then fails on createStatement and returns 0.
		Connection  conn = null;
		
		String dbmsName = (String)paramMap.get("dbmsName");
		String dbDriver = (String)paramMap.get("dbDriver");
		String dbURL = (String)paramMap.get("dbURL");
		String dbUser = (String)paramMap.get("dbUser");
		String dbPass = (String)paramMap.get("dbPass");

		try {		
			if ( dbmsName.equals("MySQL") ) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			} else if(dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				
				// fetch rows through a server-side cursor when requested
				if ( isServerCursor ) {
					selectMethod = ";selectMethod=cursor";
				}
				
				// With the cursor on, the URL becomes dbURL followed by
				// ";selectMethod=cursor;user=...;password=...".
				conn = DriverManager.getConnection(dbURL + selectMethod +";user=" + dbUser + ";password=" + dbPass);
			} else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass );
			}
		}catch(Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn;
	}
	
    /**
     * Prefixes the message with the current local time in Date.toString form.
     */
    public void logOut(String message) {
        System.out.println((new Date()).toString() + "] " + message);          
    }

    
}
