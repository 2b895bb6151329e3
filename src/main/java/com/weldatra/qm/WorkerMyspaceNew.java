/*
 * Finds artists genre by genre by paging through listing pages, scraping one record per artist and
 * upserting each into m_artist. The constructor and init each build the HttpClient that
 * executeHttpMethod reuses for every page. work takes genre IDs from the configured query and
 * requests pages 1, 2, 3 and so on for each. For every match it tries an UPDATE keyed on the
 * artist ID and falls back to an INSERT when no row matched. A genre's paging ends at the first
 * page with no matches, or after page 99999.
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

public class WorkerMyspaceNew extends WorkerBase {
	
	HttpClient mHttpClient = null;
	int limitLine = 1000;
		    
    /**
     * Building the client here lets executeHttpMethod run on an instance that never went through
     * init; init later replaces it with a new client.
     */
    public WorkerMyspaceNew() {
    	initHttpClient();
    }

    
    public void init(HashMap<String, Object> paramMap) throws Exception {
    	super.init(paramMap);
    	  initHttpClient();
    }
    
    
    private String profileUrl;
    
    public void initHttpClient() {    	
       // The 20000 ms read timeout allows up to twenty seconds of silence per read before the
       // request fails.
       mHttpClient = new HttpClient();
       
       //  set socket read timeout
       mHttpClient.getParams().setSoTimeout(20000);
       
       //  set redirect option
       mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
       
       //  set socket option
       mHttpClient.getParams().setParameter("http.socket.linger", 1);
    }
    
    /**
     * Reads the whole body as UTF-8 and restores line breaks with the platform separator. A
     * non-200 status or I/O error is rethrown with the prefix "ArtistHomeImp.HTTP Method Exception
     * : ". work does not catch this per page, so one failed page ends the entire run.
     */
    public String executeHttpMethod(String url) throws Exception
    {
       	String resResult = "";
    	BufferedReader reader = null;
    	GetMethod getMethod = null;
    	
    	try {
    		getMethod = new GetMethod(url);
            getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            
            int httpCode = mHttpClient.executeMethod(getMethod);
         
            if( httpCode == HttpStatus.SC_OK )
            {
            	InputStream is = getMethod.getResponseBodyAsStream();
            	reader = new BufferedReader(new InputStreamReader(is,"utf-8"));
                 
                StringBuffer sb = new StringBuffer();
                String strLine;
                while ((strLine = reader.readLine()) != null) 
                {
                	sb.append(strLine);
                	sb.append(System.getProperty("line.separator"));
                }
                resResult = sb.toString();
            }
            else
            {
            	throw new Exception("ArtistHomeImp.httpMethodError");
            }
        } catch (Exception e){
        	String strMsg = "ArtistHomeImp.HTTP Method Exception : " + e.getMessage();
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
     * Always returns 0; progress is visible only through the printed page URLs and the rows
     * written.
     */
    public int work() { 
    	
	   Connection                 conn            = null;
	   Statement                  stmt            = null;
	   PreparedStatement          insertArtistPstmt            = null;
	   PreparedStatement          updateArtistPstmt            = null;
	   ResultSet                  rs              = null;
	   StringBuffer               sbSql = new StringBuffer();
	   
	   String threadNM = (String)paramMap.get("threadNM");
	   String TrackXmlUrl = (String)paramMap.get("profileUrl");
	   	   	   
	   try {
		   conn = this.getConnection(true);
		   
		   String sQuery = (String)paramMap.get("query");
		   
		   stmt = conn.createStatement();
		   rs = stmt.executeQuery(sQuery);
    	   
		   // getutcdate() sets both timestamps on the database side, and new rows start with
		   // active_yn 'N'; the statement takes seven bound values.
		   sbSql.append("INSERT INTO m_artist (artist_id, artist_nm, picture_url, totalplays, totalviews, fans, create_dt, update_dt, active_yn, genreNMs) ");
		   sbSql.append("     VALUES (?, ?, ?, ?, ?, ?,getutcdate(), getutcdate(), 'N',?)");
		   
		   insertArtistPstmt = conn.prepareStatement(sbSql.toString());
		   
		   // Emptying the buffer lets the UPDATE text be built from scratch after the INSERT has
		   // been prepared.
		   sbSql.setLength(0);
		   sbSql.append("UPDATE m_artist SET picture_url = ?, totalplays = ?, totalviews = ?, ");
		   sbSql.append("                    fans = ?, update_dt = getutcdate(), ");
		   sbSql.append("                    genreNMs = ? ");
		   sbSql.append("              WHERE artist_id = ?");
	
		   updateArtistPstmt = conn.prepareStatement(sbSql.toString());
		   
		   //세부 장르 리스트
	    	  while (rs.next()) 
	    	  {    		  
	    		  //세부 장르
	    		  int Genre_ID      = rs.getInt("Genre_ID");   		  
	    		  
				int    pageNO      = 1;				
        		// Page numbers run from 1 to 99999 for each genre, but a page without matches ends
        		// the genre sooner.
        		while (pageNO < 100000)
        		{	
        			// The genre ID and page number are appended to the prefix, so a prefix ending
        			// in "genre=" with genre 7 and page 3 gives "...genre=7&page=3".
        			String TrackXmlUrl1 = TrackXmlUrl + Genre_ID + "&page="+ pageNO;
        			String resResult = executeHttpMethod(TrackXmlUrl1);
					
					// Groups map in order to artist ID, picture URL, name, genre, lyrics, bio,
					// plays, views and fans. The name group stops at any '<' or '/' character.
					Pattern pattern = Pattern.compile("friendID=([0-9]+)\"><img src=\"([^\"]+)\"[^&]+[^>]+>([^</]+)[^:]+[^>]+>([^<]+)[^:]+[^>]+>([^<]+)[^:]+[^>]+>([^<]+)[^:]+[^>]+>([^<]+)[^:]+[^>]+>([^<]+)[^:]+[^>]+>([^<]+)");
    			  
		        	Matcher matcher = pattern.matcher(resResult);
		        	boolean found = false;
		        	
		        	System.out.println("url : " + TrackXmlUrl1);
		        	while (matcher.find()) 
	        		  {
							found = true;
							String artistID          = matcher.group(1).trim();
		    				String pictureUrl        = matcher.group(2).trim();
		    				String name              = matcher.group(3).trim();
							String Genre            = matcher.group(4).trim().replaceAll(",","");
							String Lyrics            = matcher.group(5).trim().replaceAll(",","");
							String Bio = matcher.group(6).trim().replaceAll(",","");
							
		    				// Commas are stripped so that counts such as "1,234" parse as 1234.
		    				String Plays            = matcher.group(7).trim().replaceAll(",","");
		    				String Views               = matcher.group(8).trim().replaceAll(",","");
		    				String Fans = matcher.group(9).trim().replaceAll(",","");
						
		    				// Plays is parsed outside the try below, so a non-numeric value throws
		    				// to the outer catch and ends the run. Zero plays stops only this
		    				// page, because found is already true and paging moves on.
		    				if(Integer.parseInt(Plays) != 0)
		    				{
			    			  //db 입력
			    				  try
			    				  {		    					  
			    					  // Clearing parameters drops every binding left from the
			    					  // previous artist. A failed parse, update or insert inside
			    					  // this try is discarded, and the next match is processed.
			    					  updateArtistPstmt.clearParameters();   
			    					  updateArtistPstmt.setString(1, pictureUrl);
			    					  updateArtistPstmt.setInt(2, Integer.parseInt(Plays));
			    					  updateArtistPstmt.setInt(3, Integer.parseInt(Views));
			    					  updateArtistPstmt.setInt(4, Integer.parseInt(Fans));
			    					  updateArtistPstmt.setString(5, Genre);
			    					  updateArtistPstmt.setInt(6, Integer.parseInt(artistID));	
			    					  
			   					   int cnt = updateArtistPstmt.executeUpdate();								
			    					 
								   // No updated row means the ID is not stored yet, so the same
								   // values plus the name are inserted; the name is set only here
								   // and never refreshed by the update.
								   if(cnt == 0)
								   {
									   insertArtistPstmt.setInt(1, Integer.parseInt(artistID));
									   insertArtistPstmt.setString(2, name);
									   insertArtistPstmt.setString(3, pictureUrl);
									   insertArtistPstmt.setInt(4, Integer.parseInt(Plays));
									   insertArtistPstmt.setInt(5, Integer.parseInt(Views));
									   insertArtistPstmt.setInt(6, Integer.parseInt(Fans));
									   insertArtistPstmt.setString(7, Genre);
									   cnt = insertArtistPstmt.executeUpdate();
								   }
	    					  }
			    				  catch(Exception e)
								  {
			    				  
								  }
		    				}
		    				else
		    				{
		    					// stop scanning this page at the first artist without plays
		    					break;
		    				}
	        		  }
		        	// found stays false only when the pattern matched nothing on this page, which
		        	// ends the current genre and moves on to the next one.
		        	if (!found) break;
		        	pageNO++;
        		}

	         }
    	   
    	   

	   } catch(Exception e) {
		  System.err.println("==> WorkerMyspaceNew.crawlWork Exception : <"+threadNM+"> " + e.getMessage());
		  e.printStackTrace();
	   } finally {    
		// Each resource closes in its own try, with result set and statements closed before the
		// connection, so one failure does not stop the rest.
		try { if (rs != null)      rs.close();
		}catch(Exception e){}
		
	  	try { if (updateArtistPstmt != null)    updateArtistPstmt.close();
	  	}catch(Exception e){}
	  	
	  	try { if (insertArtistPstmt != null)    insertArtistPstmt.close();
		}catch(Exception e){}
		
		try { if (stmt != null)    stmt.close();
		}catch(Exception e){}
		
		try { if (conn != null) conn.close();
		}catch(Exception e){}
	   }
	   
	   return 0; 	
   }
   /**
	 * To get Database Connection.
	 * @return Connection DB connection
	 */
	public Connection getConnection(boolean isServerCursor) {
		// Builds the connection URL by dbmsName as "MySQL" query parameters, "MSSQL" semicolon
		// properties, or else a fixed local database with the given credentials. Any exception is
		// printed and null is returned, which makes work fail at createStatement.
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
	
    public static void logOut(String message) 
    {
        // Static, so it can be called without an instance; each line is prefixed with the local
        // time.
        System.out.println((new Date()).toString() + "] " + message);          
    }

	// parses the number, 0 when null or blank
	public int integerCheck(String num){	
		// Only null or whitespace-only input maps to 0; any other non-numeric text still throws
		// NumberFormatException.
		if(num!=null && !num.trim().equals("")){
			return Integer.parseInt(num.trim());
		}else{
			return 0;
		}
		
	}
}
