/*
 * Fills in artist details by fetching each artist's profile page and scraping two values from it.
 * crawlWork runs the SQL from the parameter map and requests profileUrl plus each artist_id
 * through executeGetMethod. From each page it takes a name from the title and a genre string from
 * a styled font tag, and it writes both back to m_artist when both were found. All settings come
 * from the parameter map stored by CrawlSite.init, so init must run before crawlWork; init also
 * builds the HTTP client used for every request.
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

public class CrawlMyspaceFill extends CrawlSite {
	  /**
	   * Shared by all requests of one instance, and created in initHttpClient.
	   */
	  HttpClient mHttpClient = null;
	  /**
	   * Cap on the number of response lines kept by executeGetMethod.
	   */
	  int limitLine = 300;
	  
	  public CrawlMyspaceFill() {
	    super();
	  }
	  
	  public void init(HashMap<String, String> paramMap) throws Exception {
	    super.init(paramMap);
	    initHttpClient();
	  }
	  
	  public void finalize() {
	  }
	  
	  public void initHttpClient() {
	    mHttpClient = new HttpClient();
	    // Socket reads time out after 5000 ms, circular redirects are refused, and sockets linger
	    // for one second on close.
	    mHttpClient.getParams().setSoTimeout(5000);
	    mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
	    mHttpClient.getParams().setParameter("http.socket.linger", 1);
	    
	  }
	  
	  /**
	   * Returns the body of a 200 response as text, with each line followed by the platform line
	   * separator. It stops after limitLine + 1 lines: with a limit of 300, the check first fails
	   * after the 301st line. Any other status and any other failure become an Exception whose
	   * message starts with "ArtistSync.HTTP Method Exception : ", so callers cannot tell the
	   * original type. The reader and the connection are released in every case.
	   */
	  public String executeGetMethod(String url) throws Exception {
	    String resResult = "";
	    BufferedReader reader = null;
	    GetMethod getMethod = null;
	    
	    int currentLine = 0;
	    
	    String strMsg = "";
	    
	    try {
	      getMethod = new GetMethod( url );
	      // Cookie handling is set on each request, so every GetMethod accepts cookies the way a
	      // browser would.
	      getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
	      
	      int httpCode = mHttpClient.executeMethod( getMethod );

	      if(httpCode==200) {
	        InputStream is = getMethod.getResponseBodyAsStream();
	        // The stream is decoded with the platform's default charset.
	        reader = new BufferedReader(new InputStreamReader(is));
	        StringBuffer sb = new StringBuffer();
	        String strLine;
	        while ((strLine = reader.readLine()) != null) {
	          sb.append(strLine);
	          sb.append(System.getProperty("line.separator"));
	          currentLine++;
	          if (currentLine > limitLine) break;
	        }
	        resResult = sb.toString();
	      }else{
	        throw new Exception("ArtistSync.httpMethodError");
	      }
	      
	    }catch(Exception e) {
	      strMsg = "ArtistSync.HTTP Method Exception : "+e.getMessage();
	      throw new Exception(strMsg);
	    }finally {
	      try {if( reader!=null ) reader.close(); }catch(Exception ex) { ex.printStackTrace(); }
	      try {if( getMethod!=null ) getMethod.releaseConnection(); }catch(Exception ex) { ex.printStackTrace(); }
	    }
	    return resResult;
	  }
	  
	  public int crawlWork() {
		    Connection conn = null;
		    Statement  stmt = null;
		    PreparedStatement ptmt = null;
		    ResultSet rs = null;
		    int validCNT = 0;
		    
		    // Used only to tag log lines, and may be null.
		    String threadNM = paramMap.get("threadNM");
		    
		    try {
		      // The first pattern takes the text of the title element. The second takes bold text
		      // inside a font tag with exactly these attributes in this order, so any change in
		      // that markup leaves GenreNMs empty.
		      Pattern patternUniName = Pattern.compile("<title>([^<]+)</title>");
		      Pattern patternGenreNM = Pattern.compile("<font color=\"#033330\" size=\"1\" face=\"Arial, Helvetica, sans-serif\"><strong>([^<]+)</strong>");

		      String httpUrl;
		      String resResult;
		      String UniName;
		      String GenreNMs;
		      Matcher matcher;
		      
		      // Asks for a server-side cursor, which matters only in the MSSQL branch of
		      // getConnection. A null return makes createStatement throw into the outer catch.
		      conn = getConnection(true);

		      stmt = conn.createStatement();      
		      
		      // One prepared statement is reused for every row, with name, genre and id bound per
		      // row.
		      ptmt = conn.prepareStatement("UPDATE m_artist SET UniName=?, genreNMs=? WHERE artist_id=?");
		      
		      int index;
		      
		      int artistID;      
		      String profileUrl = paramMap.get("profileUrl");
		      
		      // The query must return an artist_id column, and each row's id is appended directly
		      // to profileUrl.
		      String sQuery = paramMap.get("query");
		      rs = stmt.executeQuery( sQuery );
		      while (rs.next()) {
		        
		        artistID = rs.getInt("artist_id");
		        httpUrl = profileUrl+artistID;
		        try {
		          resResult = executeGetMethod(httpUrl);
		        }catch(Exception e) {
		          System.out.println("== CrawlMyspaceFill.crawlWork Exception : <"+threadNM+":"+artistID+"> "+ e.getMessage() );
		          continue;
		        }
		        UniName = "";
		        GenreNMs = "";
		        matcher = patternUniName.matcher(resResult);
		        if (matcher.find()) UniName = matcher.group(1);
		        matcher = patternGenreNM.matcher(resResult);
		        if (matcher.find()) GenreNMs = matcher.group(1);
		        if (UniName==null) UniName="";
		        else UniName=UniName.trim();
		        if (GenreNMs==null) GenreNMs="";
		        else GenreNMs=GenreNMs.trim();
		        
		        // Keeps the text after the last slash of the title, so "Site/SomeName" gives
		        // "SomeName". A title without a slash is kept whole.
		        index = UniName.lastIndexOf("/");
		        if (index>=0) UniName = UniName.substring(index+1);
		        // A row is updated only when both values were found; otherwise the artist is left
		        // unchanged and not counted.
		        if ((UniName.length()>0) && (GenreNMs.length()>0)) {
		          ptmt.setString(1, UniName);
		          ptmt.setString(2, GenreNMs);
		          ptmt.setInt(3, artistID);
		          try {
		            int updated = ptmt.executeUpdate();
		            // validCNT counts rows actually changed, so it can stay below the number of
		            // artists fetched.
		            if( updated > 0 ) validCNT = validCNT + updated;
		            System.out.println("== ID:"+artistID+"\tNM:"+UniName+"\tGenre:"+GenreNMs);
		          }catch(Exception e) {
		            System.out.println("== CrawlMyspaceFill.crawlWork Exception : <"+threadNM+":"+artistID+"> "+ e.getMessage() );
		          }
		        }
		      }   
		    }catch (Exception e) {
		      // Any other failure, such as a bad query or no connection, ends the whole run, and
		      // validCNT then holds what was updated so far.
		      System.err.println("==> CrawlMyspaceFill.crawlWork Exception : <"+threadNM+"> "+e.getMessage() );
		      e.printStackTrace();
		    } finally {
		      try { if( rs != null ) rs.close();   rs = null;   } catch(Exception ignored){}
		      try { if( ptmt!= null ) ptmt.close(); ptmt= null; } catch(Exception ignored){}
		      try { if( stmt!= null ) stmt.close(); stmt= null; } catch(Exception ignored){}
		      try { if( conn!= null ) conn.close(); ptmt= null; } catch(Exception ignored){}
		    }
		    
		    return validCNT;
		  }
	  
	  /**
	   * Builds the JDBC URL according to dbmsName. MySQL gets user and password as query
	   * parameters. MSSQL gets them as semicolon properties, plus selectMethod=cursor when
	   * isServerCursor is true. Any other name falls back to the MySQL driver and a fixed local
	   * database. On any error, including a missing dbmsName, the message is printed and null is
	   * returned.
	   */
	  public Connection getConnection( boolean isServerCursor ) { 
		    Connection conn = null ;
		    
		    String dbmsName = paramMap.get("dbmsName");
		    String dbDriver = paramMap.get("dbDriver");
		    String dbURL = paramMap.get("dbURL");
		    String dbUser = paramMap.get("dbUser");
		    String dbPass = paramMap.get("dbPass");
		    
		    try {
		      if( dbmsName.equals("MySQL") ) {
		        Class.forName(dbDriver).newInstance();
		        conn = DriverManager.getConnection( dbURL+"?user="+dbUser+"&password="+dbPass);
		      } else if( dbmsName.equals("MSSQL") ) {
		        Class.forName(dbDriver).newInstance();
		        String selectMethod = "";
		        if (isServerCursor) selectMethod = ";selectMethod=cursor";
		        conn = DriverManager.getConnection( dbURL + selectMethod + ";user="+dbUser+";password="+dbPass);
		      } else {
		        Class.forName("com.mysql.jdbc.Driver").newInstance();
		        conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user="+dbUser+"&password="+dbPass);
		      }
		    } catch( Exception ex ) {
		      System.out.println("Indexd.getConnection : "+ex.getMessage());
		    }
		    
		    return conn;
		  }
		  
		  public void logOut(String message) {
		    System.out.println((new Date()).toString()+"] "+message);
		  }
	  
	}
