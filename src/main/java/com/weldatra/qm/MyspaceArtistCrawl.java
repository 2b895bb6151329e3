/*
 * Fetches music listing pages over HTTP, pulls artist and genre fields out of the HTML with
 * regular expressions, and writes them to database tables through JDBC. One HttpClient, built in
 * the constructor with a preset cookie, serves every fetch made through executeHttpMethod. The
 * refresh methods read the genre ID, genre name and alphabet fields, so the matching setters must
 * be called first. Each refresh method prepares its own statements on the caller's connection and
 * closes them before returning. main opens a connection with getConnection and, for two fixed
 * genres, loads ten pages of top-ranked artists into the top-artist table.
 */
package com.weldatra.qm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * An instance holds one genre selection at a time; to crawl another genre, call setGenre or
 * setGenreHash between refresh calls, as main does.
 */
public class MyspaceArtistCrawl {
	
	/**
	 * Numeric genre ID kept as text. It is pasted into request URLs and parsed with
	 * Integer.parseInt for each artist-genre row, so a non-numeric value makes each of those
	 * writes fail and be printed.
	 */
	private String mGenreID;
	
	/**
	 * Read only in log lines, never in URLs or SQL.
	 */
	private String mGenreName;
	
	/**
	 * Read only by refreshDirArtist; if it was never set, it goes into the URL as the text "null".
	 */
	private String mAlphabet;

	/**
	 * Created by initHttpClient and reused by every executeHttpMethod call, so the cookie in its
	 * state is sent with each request to a matching domain.
	 */
	HttpClient mHttpClient = null;
	
	/**
	 * The client is built here, so executeHttpMethod works right after construction with no other
	 * setup.
	 */
	public MyspaceArtistCrawl() {
		initHttpClient();
	}
	
	public void setGenreID( String genre_id ) {
		this.mGenreID = genre_id;
	}
	
	public void setGenreName( String genre_nm ) {
		this.mGenreName = genre_nm;
	}
	
	//Genre Id & Name
	public void setGenre( String genre_id, String genre_nm) {
		setGenreID( genre_id );
		setGenreName( genre_nm );
	}
	
	//Genre Id & Name
	public void setGenreHash( HashMap<String, String> hm) {
		// String.valueOf turns a missing "id" or "nm" key into the text "null" rather than a null
		// reference, so later Integer.parseInt calls on the ID fail.
		setGenreID( String.valueOf(hm.get("id")) );
		setGenreName( String.valueOf(hm.get("nm")) );
	}
	
	public void setAlphabet(String alphabet){
		this.mAlphabet = alphabet;
	}
	
	/**
	 * initial Http client
	 */
	public void initHttpClient(){
		// create HTTP connection
		this.mHttpClient = new HttpClient();
		// A read that stalls for 10000 ms throws instead of blocking the crawl; callers see that
		// failure through executeHttpMethod's wrapped exception.
		this.mHttpClient.getParams().setSoTimeout(10000);
		// With circular redirects refused, a redirect loop ends in an exception rather than in
		// repeated requests.
		this.mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects",false);
		this.mHttpClient.getParams().setParameter("http.socket.linger",1);
		
		// The cookie is scoped to that domain and the root path, so it applies to every page
		// fetched there; its value is passed through unchanged.
		Cookie mycookie = new Cookie(
				"myspace.com",
				"USRLOC",
				"QXJlYUNvZGU9MCZDaXR5PVNlb3VsJkNvdW50cnlDb2RlPUtSJkNvdW50cnlOYW1lPUtvcmVhLCBSZXB1YmxpYyBvZiZEbWFDb2RlPTAmTGF0aXR1ZGU9MzcuNTY2NCZMb25naXR1ZGU9MTI2Ljk5OTcmUG9zdGFsQ29kZT0mUmVnaW9uTmFtZT0xMQ==",
				"/", -1, false);
		
		// The cookie sits in the client state, not on single requests, so calling initHttpClient
		// again replaces the client and drops every cookie collected so far.
		this.mHttpClient.getState().addCookie(mycookie);	
	}
	
	/**
	 * http request
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public String executeHttpMethod(String url) throws Exception{
		// Stays empty unless a 200 response is read; the artist crawls treat an empty result as a
		// failed fetch.
		String			resResult = "";	
		BufferedReader	reader = null;
		GetMethod		getMethod = null;
		
		try{
			
			//Construct our GET method
			getMethod = new GetMethod(url);					
			// Set on each request because every GetMethod carries its own parameters.
			getMethod.getParams().setCookiePolicy("compatibility");
			
			//execute
			int httpCode = mHttpClient.executeMethod(getMethod);
			
			//read result
			if (httpCode == HttpStatus.SC_OK) {
				InputStream is		= getMethod.getResponseBodyAsStream();
				
				// Without an explicit charset, InputStreamReader decodes with the platform
				// default, so non-ASCII names depend on the JVM's setting.
				reader				= new BufferedReader(new InputStreamReader(is));
				StringBuffer sb		= new StringBuffer();// 문자열 버퍼
				String strLine		= "";
				while((strLine = reader.readLine())!= null)
				{
					sb.append(strLine);
					// A separator follows every line, the last one included: a body with lines "a"
					// and "b" becomes "a", separator, "b", separator. An empty body still returns
					// "".
					sb.append(System.getProperty("line.separator")); // 개행 
				}
				
				resResult = sb.toString(); // 최종 리턴 할 string
				
			}else{
				// Any status other than 200 becomes an exception, which the catch below rewraps
				// with the common prefix.
				throw new Exception( "ArtistSync.httpMethodError" );
			}
		}catch(Exception e){
			// Only the message text carries over, so a bad status reaches callers as
			// "ArtistSync.HTTP Method Exception : ArtistSync.httpMethodError", without the
			// original exception type or stack.
			String strMsg = new StringBuilder()
			.append( "ArtistSync.HTTP Method Exception : " )
			.append( e.getMessage() )
			.toString();
			
			throw new Exception( strMsg );
		}finally{
			
			try{
				// Closed in its own try so that a close failure can't skip the connection release
				// below. The reader is still null when the status wasn't 200.
				if (reader != null)
					reader.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				// Runs in finally on success and on every failure, so the shared client's
				// connection is freed before the next request.
				if (getMethod != null)
					getMethod.releaseConnection();	// release the Method Connection
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		
		return resResult;
	}


	/**
	 * 
	 * @param conn
	 * @return
	 */	
	public boolean refreshGenre(Connection conn){
		// Turns false on the first exception, such as a failed fetch, a statement error or an ID
		// too large for parseInt, and that exception also ends the loop.
		boolean			retVal = true;
		PreparedStatement	pstmt = null;
		
		try{
	
			int genreCount                   = 0;
			// Only the option list on this one page is used as the source of genres.
			String genreListUrl              = "http://collect.myspace.com/index.cfm?fuseaction=music.topBands&page=0&GenreID=0";
			String resResult                 = executeHttpMethod( genreListUrl );	
			
			// Captures the digits of each option value and the label up to the next '<'. For
			// example, <option value="21">Hip Hop yields "21" and "Hip Hop".
			Pattern pattern                  = Pattern.compile("<option value=\"([0-9]+)\">([^<]+)");
			Matcher matcher    				 = pattern.matcher(resResult);
			
			// The existence check makes repeat runs add no duplicate genre rows and leaves
			// existing names unchanged. The ID is bound twice: once for the check and once for the
			// insert.
			String genreQuery                = "if not exists (select genre_id from m_genre where genre_id=?) INSERT INTO m_genre(genre_id, genre_nm) VALUES(?, ?)";
				
			pstmt   				         = conn.prepareStatement( genreQuery );
			
			while(matcher.find()){

				String genreID   = matcher.group(1).trim();
				
				// Empty IDs and the ID 0 are skipped and not counted.
				if(genreID.length() == 0 )
				{
					continue;
				}
				else if(Integer.parseInt(genreID) == 0 )
				{
					continue;
				}
				
				String genreName = matcher.group(2).trim();
				
				// insert music genre 
				pstmt.clearParameters();
				// parseInt throws for IDs beyond int range, and the outer catch then ends the
				// whole loop.
				pstmt.setInt(1,    Integer.parseInt(genreID));
				pstmt.setInt(2,    Integer.parseInt(genreID));
				pstmt.setString(3, genreName);
				pstmt.executeUpdate();
				
				// Counts statements executed, including those where the genre already existed and
				// nothing was inserted.
				genreCount++;
			}
			
			logOut( "* Genre Total Count : " + genreCount );

		}catch(Exception e){
			System.out.println(" caught a " + e.getClass() 
		               	+ "\n with message: " + e.getMessage());
			retVal = false;
		}finally{
			
			try{
				if (pstmt != null)
					pstmt.close();
				pstmt = null;
			}catch(Exception e){}
		}
		
		return retVal; 
	}	

	/**
	 * 
	 * @param conn
	 * @return
	 */	
	public int refreshArtistWithGenre(Connection conn){
		// Counts every matched artist whether or not its database writes succeeded, because the
		// increment sits outside the per-row try blocks.
		int artistCount                = 0;
		PreparedStatement	insertArtistPstmt = null;
		PreparedStatement	updateArtistPstmt = null;
		PreparedStatement	insertGenrePstmt  = null;
		PreparedStatement	updateGenrePstmt  = null;
		
		try{
			//================================
			//Find Artist List by Genre
			//================================
			logOut("[" + mGenreName + "] Searching ...");
			
			// Seven groups per artist block: friend ID, picture URL, name, genre text, then three
			// counts (plays, views and fans in the order they are read below) that may contain
			// commas and spaces. The [^:]+ runs skip markup up to each label's colon, so a changed
			// page layout yields no matches, which ends paging.
			Pattern pattern                = Pattern.compile("friendID=([0-9]+)\"><img src=\"([^\"]+)\"[^&]+&friendID=[0-9]+\">([^<]+)[^:]+:</b>([^<]+)[^:]+:[^:]+:[^:]+:</b>([0-9, ]+)[^:]+:</b>([0-9, ]+)[^:]+:</b>([0-9, ]+)");
			StringBuffer sbSql             = new StringBuffer();
			
			sbSql.append("INSERT INTO m_artist (artist_id, artist_nm, genreNMs, picture_url, totalplays, totalviews, fans, create_dt, update_dt, active_yn) ");
			// Both timestamps come from the database clock in UTC, and every new row starts
			// active.
			sbSql.append("     VALUES (?, ?, ?, ?, ?, ?, ?, getutcdate(), getutcdate(), 'Y')");
			
			insertArtistPstmt              = conn.prepareStatement( sbSql.toString() );
			
			sbSql.setLength(0);
			sbSql.append("UPDATE m_artist SET artist_nm=?, genreNMs=?, picture_url=?, totalplays=?, totalviews=?, ");
			sbSql.append("                    fans=?, update_dt=getutcdate(), ");
			sbSql.append("                    active_yn='Y' ");
			sbSql.append("              WHERE artist_id=?");			
			
			// The update runs first and the insert only when no row matched, giving an
			// update-or-insert per artist.
			updateArtistPstmt              = conn.prepareStatement( sbSql.toString() );			
			
			sbSql.setLength(0);
			sbSql.append("INSERT INTO m_artistgenre (genre_id, artist_id, active_yn) ");
			sbSql.append("     VALUES (?, ?, 'Y')");
			
			insertGenrePstmt               = conn.prepareStatement( sbSql.toString() );
			
			sbSql.setLength(0);
			sbSql.append("UPDATE m_artistgenre SET active_yn = 'Y' ");
			sbSql.append("                   WHERE genre_id = ? AND artist_id = ?");
			
			updateGenrePstmt               = conn.prepareStatement( sbSql.toString() );
		
			int pageNum    = 0;
			boolean loopStop = false;
			
			while( !loopStop) {

				String artistListUrl = "http://collect.myspace.com/index.cfm?fuseaction=music.search&OrderBy=5&page=" + pageNum + "&GenreID=" + mGenreID;
				String resResult     = "";
				// Fixed 2-second pause between attempts. With the retryCount check below, a page
				// gets at most five attempts and four pauses, about 8 seconds of waiting.
				long milliSecond     = 2000;  // Default 2 sec
				int retryCount       = 0;			
				
				while( true ) {
					try{						
						resResult  = executeHttpMethod( artistListUrl );		
						
						if ( resResult.length() > 0) 					
							break;
						
					}catch(Exception e){						
						logErrOut("ArtistSync.executeHttpMethod :" + e.getMessage());
					
					};				
					
					// Checked before the increment: at retryCount 0 to 3 another attempt follows,
					// and the fifth failure (retryCount 4) gives up with resResult still empty.
					if ( retryCount > 3 ) 
						break;
					
					retryCount++;
					
					// Thread sleep
					try{
						// An interrupt only cuts this pause short; the retries go on.
						Thread.sleep( milliSecond );
					} catch(InterruptedException ie){}	
				}
				
				// Still empty after all retries, so paging ends for this genre; artists from
				// earlier pages stay counted.
				if( resResult.equals("")){
					loopStop = true;
					break;
				}		
				
				Matcher mPattern = pattern.matcher(resResult);	
				boolean found = false;
					
				while(mPattern.find()){
					found = true;
					String artistID     = mPattern.group(1).trim();
					String pictureUrl   = mPattern.group(2).trim();
					String artistNM     = mPattern.group(3).trim();
					String genreNMs     = mPattern.group(4).trim();
					// Commas are removed, so "1,234" parses as 1234. trim strips only the ends, so
					// a space inside the digits makes parseInt throw.
					String plays        = mPattern.group(5).trim().replaceAll(",", "");
					String views        = mPattern.group(6).trim().replaceAll(",", "");
					String fans         = mPattern.group(7).trim().replaceAll(",", "");
					
					// A field of spaces alone trims to "" and is mapped to "0" so that parseInt
					// gets a number.
					if( plays.length()==0 ) plays = "0";
					if( views.length()==0 ) views = "0";
					if( fans.length()==0  ) fans  = "0";
					
					// The first artist with zero plays stops this genre: break skips the rest of
					// the page, and loopStop ends paging after pageNum is incremented. This
					// parseInt sits outside the per-row try, so a plays value it can't parse ends
					// the crawl through the outer catch.
					if( Integer.parseInt(plays) == 0 ) {
						loopStop = true;
						break;
					}
					
					// 1. Update music artist
					try{
						updateArtistPstmt.clearParameters();
						updateArtistPstmt.setString(1, artistNM);
						updateArtistPstmt.setString(2, genreNMs);
						updateArtistPstmt.setString(3, pictureUrl);
						updateArtistPstmt.setInt(4,    Integer.parseInt(plays));
						updateArtistPstmt.setInt(5,    Integer.parseInt(views));
						updateArtistPstmt.setInt(6,    Integer.parseInt(fans));
						updateArtistPstmt.setInt(7,    Integer.parseInt(artistID));
						
						// An affected-row count of 0 means no artist with this ID exists yet.
						int cnt = updateArtistPstmt.executeUpdate();
						
						if( cnt == 0 ){
							insertArtistPstmt.setInt(1, Integer.parseInt(artistID));
							insertArtistPstmt.setString(2, artistNM);
							insertArtistPstmt.setString(3, genreNMs);
							insertArtistPstmt.setString(4, pictureUrl);
							insertArtistPstmt.setInt(5, Integer.parseInt(plays));
							insertArtistPstmt.setInt(6, Integer.parseInt(views));
							insertArtistPstmt.setInt(7, Integer.parseInt(fans));
							insertArtistPstmt.executeUpdate();
						}
					}
					catch( Exception se ) {
						System.out.println("Error Message : at Artist " + se.getMessage()) ;
					}
					
					// 2. Update music artist genre
					try{
						updateGenrePstmt.clearParameters();
						// mGenreID is parsed for every row; a non-numeric value makes this block
						// fail for each artist while the artist writes above still run.
						updateGenrePstmt.setInt(1, Integer.parseInt(mGenreID));
						updateGenrePstmt.setInt(2, Integer.parseInt(artistID));								
						updateGenrePstmt.executeUpdate();					
						int cnt = updateGenrePstmt.executeUpdate();
					
						if( cnt == 0 ){
							insertGenrePstmt.clearParameters();
							insertGenrePstmt.setInt(1,    Integer.parseInt(mGenreID));
							insertGenrePstmt.setInt(2,    Integer.parseInt(artistID));
							insertGenrePstmt.executeUpdate();
						}
					}
					catch( Exception se ) {

						System.out.println("Error Message : at Genre " + se.getMessage()) ;
					}			

					artistCount++;
					
					logOut("GenreID(" + mGenreID + ") PageNum(" + pageNum + ") Artist(" + artistID + ") Plays(" + plays + ")");									
				} // end of while	
				// A page with no matches ends paging.
				if (!found) break;

				pageNum++;	
			} // end of while		
			
			logOut("=====================================================");
			logOut("====> Genre <" + mGenreName + "> : " + artistCount );
			logOut("=====================================================");
			
		}catch(Exception e){
			// A failure outside the per-row blocks ends the crawl but still returns the count
			// reached so far; refreshTopArtist and refreshDirArtist reset theirs to 0 instead.
			System.err.println("ArtistSync.refreshArtist :" + e.getMessage());
			e.printStackTrace();
		}finally{
			
			try{
				if (insertArtistPstmt != null)
					insertArtistPstmt.close();
				insertArtistPstmt = null;
			}catch(Exception e){}				
				
			try{
				if (updateArtistPstmt != null)
					updateArtistPstmt.close();
				updateArtistPstmt = null;
			}catch(Exception e){}
			
			try{
				if (insertGenrePstmt != null)
					insertGenrePstmt.close();
				insertGenrePstmt = null;
			}catch(Exception e){}
			
			try{
				if (updateGenrePstmt != null)
					updateGenrePstmt.close();
				updateGenrePstmt = null;
			}catch(Exception e){}
		}
		
		return artistCount;
	}	
	

	/**
	 * 
	 * @param conn
	 * @return
	 */	
	public int refreshGenreField(Connection conn){
		// Counts every matched artist, including those whose update touched no row.
		int artistCount                = 0;
		PreparedStatement	updateArtistPstmt = null;
	
		try{
			//================================
			//Find Artist List by Genre
			//================================
			logOut("[" + mGenreName + "] Searching ...");
			
			Pattern pattern             = Pattern.compile("friendID=([0-9]+)\"><img src=\"([^\"]+)\"[^&]+&friendID=[0-9]+\">([^<]+)[^:]+:</b>([^<]+)[^:]+:[^:]+:[^:]+:</b>([0-9, ]+)[^:]+:</b>([0-9, ]+)[^:]+:</b>([0-9, ]+)");
			StringBuffer sbSql          = new StringBuffer();
			
			sbSql.append("UPDATE m_artist ");
			sbSql.append("SET artist_nm=?, genreNMs=?, picture_url=?, totalplays=?, totalviews=?, ");
			sbSql.append(" fans=?, update_dt=getutcdate(), ");
			sbSql.append(" active_yn='Y' ");
			sbSql.append("WHERE artist_id=?");
			
			// Update only: artists not already in m_artist stay absent, and no artist-genre links
			// are written.
			updateArtistPstmt           = conn.prepareStatement( sbSql.toString() );
		
			int pageNum    = 0;
			boolean loopStop = false;
			
			// Paging, retries and stop rules match refreshArtistWithGenre, including the stop at
			// the first artist with zero plays.
			while( !loopStop) {

				String artistListUrl = "http://collect.myspace.com/index.cfm?fuseaction=music.search&OrderBy=5&page=" + pageNum + "&GenreID=" + mGenreID;
				String resResult     = "";
				long milliSecond     = 2000;  // Default 2 sec
				int retryCount       = 0;			
				
				while( true ) {
					try{						
						resResult  = executeHttpMethod( artistListUrl );		
						
						if ( resResult.length() > 0) 					
							break;
						
					}catch(Exception e){						
						logErrOut("ArtistSync.executeHttpMethod :" + e.getMessage());
					
					};				
					
					if ( retryCount > 3 ) 
						break;
					
					retryCount++;
					
					// Thread sleep
					try{
						Thread.sleep( milliSecond );
					} catch(InterruptedException ie){}	
				}
				
				if( resResult.equals("")){
					loopStop = true;
					break;
				}		
				
				Matcher mPattern = pattern.matcher(resResult);	
				boolean found = false;
					
				while(mPattern.find()){
					found = true;
					String artistID     = mPattern.group(1).trim();
					String pictureUrl   = mPattern.group(2).trim();
					String artistNM     = mPattern.group(3).trim();
					String genreNMs     = mPattern.group(4).trim();
					String plays        = mPattern.group(5).trim().replaceAll(",", "");
					String views        = mPattern.group(6).trim().replaceAll(",", "");
					String fans         = mPattern.group(7).trim().replaceAll(",", "");
					
					if( plays.length()==0 ) plays = "0";
					if( views.length()==0 ) views = "0";
					if( fans.length()==0  ) fans  = "0";
					
					if( Integer.parseInt(plays) == 0 ) {
						loopStop = true;
						break;
					}
					
					// 1. Update music artist
					try{
						updateArtistPstmt.clearParameters();
						updateArtistPstmt.setString(1, artistNM);
						updateArtistPstmt.setString(2, genreNMs);
						updateArtistPstmt.setString(3, pictureUrl);
						updateArtistPstmt.setInt(4,    Integer.parseInt(plays));
						updateArtistPstmt.setInt(5,    Integer.parseInt(views));
						updateArtistPstmt.setInt(6,    Integer.parseInt(fans));
						updateArtistPstmt.setInt(7,    Integer.parseInt(artistID));
						
						// The affected-row count is ignored, so a missing artist leaves no trace
						// beyond the log line.
						updateArtistPstmt.executeUpdate();
					}
					catch( Exception se ) {
						System.out.println("Error Message : at Artist " + se.getMessage()) ;
					}
					
					artistCount++;
					
					logOut("GenreID(" + mGenreID + ") PageNum(" + pageNum + ") Artist(" + artistID + ") Plays(" + plays + ")");									
				} // end of while	
				if (!found) break;

				pageNum++;	
			} // end of while		
			
			logOut("=====================================================");
			logOut("====> Genre <" + mGenreName + "> : " + artistCount );
			logOut("=====================================================");
			
		}catch(Exception e){
			System.err.println("ArtistSync.refreshArtistGenre :" + e.getMessage());
			e.printStackTrace();
		}finally{
			
			try{
				if (updateArtistPstmt != null)
					updateArtistPstmt.close();
				updateArtistPstmt = null;
			}catch(Exception e){}
			
		}
		
		return artistCount;
	}	
		
	/**
	 * 
	 * @param conn
	 * @return
	 */	
	public int refreshTopArtist(Connection conn, int pageNum){
		// Counts only artists whose row update or insert succeeded.
		int artistCount                = 0;
		PreparedStatement insertArtistPstmt = null;
		PreparedStatement updateArtistPstmt = null;
		PreparedStatement insertGenrePstmt  = null;
		PreparedStatement updateGenrePstmt  = null;

		try{
			//================================
			//Find Top Rank Artist List
			//================================
			String artistListUrl = "http://collect.myspace.com/index.cfm?fuseaction=music.topBands&page=" + pageNum + "&GenreID=" + mGenreID ;
			// Reads one page per call, with no retry; the caller chooses pageNum and calls again
			// for more pages.
			String resResult     = executeHttpMethod( artistListUrl );		
				
			// Takes only the friend ID and the picture URL, which runs over non-whitespace
			// characters up to a closing quote.
			Pattern pattern                  = Pattern.compile("friendID=([0-9]+)\"><img src=\"([^\\s]+)\"");
			Matcher matcher    				 = pattern.matcher(resResult);	

			// These statements set the permit column, whereas the search-based crawls set
			// active_yn.
			String insertArtistQuery         = "INSERT INTO m_artist(artist_id, picture_url, permit) VALUES(?, ?, 'Y')";
			String updateArtistQuery         = "UPDATE m_artist SET picture_url = ?, permit = 'Y' WHERE artist_id = ?";
			String insertGenreQuery          = "INSERT INTO m_artistgenre(genre_id, artist_id, permit) VALUES(?, ?, 'Y')";
			String updateGenreQuery          = "UPDATE m_artistgenre SET permit = 'Y' WHERE genre_id = ? AND artist_id = ?";
							
			insertArtistPstmt                = conn.prepareStatement( insertArtistQuery );
			updateArtistPstmt                = conn.prepareStatement( updateArtistQuery );
			insertGenrePstmt                 = conn.prepareStatement( insertGenreQuery );
			updateGenrePstmt                 = conn.prepareStatement( updateGenreQuery );
		
			while(matcher.find()){
				String artistID     = matcher.group(1).trim();
				String pictureUrl   = matcher.group(2).trim();
				
				try{
					// 1. Update music artist
					updateArtistPstmt.clearParameters();
					updateArtistPstmt.setString(1, pictureUrl);
					updateArtistPstmt.setInt(2, Integer.parseInt(artistID));				
					int cnt = updateArtistPstmt.executeUpdate();
					
					// Same update-then-insert order as the search crawl; an inserted row gets only
					// ID, picture and permit from this statement.
					if( cnt == 0 ){
						insertArtistPstmt.clearParameters();
						insertArtistPstmt.setInt(1, Integer.parseInt(artistID));
						insertArtistPstmt.setString(2, pictureUrl);
						insertArtistPstmt.executeUpdate();
					}
					
					// Incremented only after the artist write succeeds, so failed rows are not
					// counted.
					artistCount++;
				}
				catch( Exception se ) {

					System.out.println("Error Message : at Artist " + se.getMessage()) ;
				}
				
				try{
					// 2. Update music artist genre
					updateGenrePstmt.clearParameters();
					updateGenrePstmt.setInt(1, Integer.parseInt(mGenreID));
					updateGenrePstmt.setInt(2, Integer.parseInt(artistID));								
					updateGenrePstmt.executeUpdate();					
					int cnt = updateGenrePstmt.executeUpdate();
					
					if( cnt == 0 ){
						insertGenrePstmt.clearParameters();
						insertGenrePstmt.setInt(1, Integer.parseInt(mGenreID));
						insertGenrePstmt.setInt(2, Integer.parseInt(artistID));
						insertGenrePstmt.executeUpdate();
					}
				}
				catch( Exception se ) {
					
					System.out.println("Error Message : at Genre " + se.getMessage()) ;
				}			
			}				

		}catch(Exception e){
			System.out.println("ArtistSync.refreshTopArtist :" + e.getMessage());
			// A failed fetch or statement setup returns 0 rather than a partial count.
			artistCount = 0;
		}finally{
			
			try{
				if (insertArtistPstmt != null)
					insertArtistPstmt.close();
				insertArtistPstmt = null;
			}catch(Exception e){}				
				
			try{
				if (updateArtistPstmt != null)
					updateArtistPstmt.close();
				updateArtistPstmt = null;
			}catch(Exception e){}
			
			try{
				if (insertGenrePstmt != null)
					insertGenrePstmt.close();
				insertGenrePstmt = null;
			}catch(Exception e){}
			
			try{
				if (updateGenrePstmt != null)
					updateGenrePstmt.close();
				updateGenrePstmt = null;
			}catch(Exception e){}					
		}
		
		return artistCount;
	}
	
	/**
	 * 
	 * @param conn
	 * @return
	 */	
	public int refreshDirArtist(Connection conn, int pageNum){
		// Counts artist inserts that succeed; any failed insert is printed and not counted.
		int artistCount                = 0;
		PreparedStatement insertArtistPstmt = null;
		PreparedStatement updateArtistPstmt = null;
		PreparedStatement insertGenrePstmt  = null;
		PreparedStatement updateGenrePstmt  = null;
		
		//================================
		//Find Directory Artist List
		//================================
		try{
			// mAlphabet and mGenreID are appended as they are, with no encoding, so both must be
			// set first.
			String artistListUrl = "http://collect.myspace.com/index.cfm?fuseaction=music.directory&page=" + pageNum + "&GenreID=" + mGenreID + "&alpha=" + mAlphabet ;
			String resResult     = executeHttpMethod( artistListUrl );		
			
			// Group 1 gives the ID, group 2 the picture URL, and group 4 the display name up to
			// the closing </a></td>.
			Pattern pattern                  = Pattern.compile("friendID=([0-9]+)\"><img src=\"([^\"]+)\"[^&]+&friendID=([0-9]+)\">([^<]+)</a></td>");
			Matcher matcher    				 = pattern.matcher(resResult);	
			
			String insertArtistQuery         = "INSERT INTO m_artist(artist_id, artist_nm, picture_url, permit) VALUES(?, ?, ?, 'Y')";
			String updateArtistQuery         = "UPDATE m_artist SET artist_nm = ?, picture_url = ?, permit = 'Y' WHERE artist_id = ?";
			String insertGenreQuery          = "INSERT INTO m_artistgenre(genre_id, artist_id, permit) VALUES(?, ?, 'Y')";
			String updateGenreQuery          = "UPDATE m_artistgenre SET permit = 'Y' WHERE genre_id = ? AND artist_id = ?";
							
			insertArtistPstmt                = conn.prepareStatement( insertArtistQuery );
			updateArtistPstmt                = conn.prepareStatement( updateArtistQuery );
			insertGenrePstmt                 = conn.prepareStatement( insertGenreQuery );
			updateGenrePstmt                 = conn.prepareStatement( updateGenreQuery );
		
			while(matcher.find()){
				String artistID     = matcher.group(1).trim();
				String pictureUrl   = matcher.group(2).trim();
				String artistName   = matcher.group(4).trim();
				
				// insert music artist
				try{
					// Insert only, with no prior update, so this method adds new artists but never
					// refreshes existing rows.
					insertArtistPstmt.clearParameters();
					insertArtistPstmt.setInt(1, Integer.parseInt(artistID));
					insertArtistPstmt.setString(2, artistName);
					insertArtistPstmt.setString(3, pictureUrl);
					insertArtistPstmt.executeUpdate();
					
					artistCount++;
				}
				catch( Exception se ) {

					System.out.println("Error Message : at Artist " + se.getMessage()) ;
				}
				
				try{
					// insert music artist genre
					insertGenrePstmt.clearParameters();
					insertGenrePstmt.setInt(1, Integer.parseInt(mGenreID));
					insertGenrePstmt.setInt(2, Integer.parseInt(artistID));
					insertGenrePstmt.executeUpdate();
				}
				catch( Exception se ) {

					System.out.println("Error Message : at Genre " + se.getMessage()) ;
				}			
					
				System.out.println("========> Artist : " + artistName + " - " );
			} // end of while
			
		}catch(Exception e){
			System.out.println("ArtistSync.refreshDirArtist :" + e.getMessage());
			artistCount = 0;
		}finally{
			
			try{
				if (insertArtistPstmt != null)
					insertArtistPstmt.close();
				insertArtistPstmt = null;
			}catch(Exception e){}				
				
			try{
				if (updateArtistPstmt != null)
					updateArtistPstmt.close();
				updateArtistPstmt = null;
			}catch(Exception e){}
			
			try{
				if (insertGenrePstmt != null)
					insertGenrePstmt.close();
				insertGenrePstmt = null;
			}catch(Exception e){}
			
			try{
				if (updateGenrePstmt != null)
					updateGenrePstmt.close();
				updateGenrePstmt = null;
			}catch(Exception e){}					
		}
		
		return artistCount;
	}
	
	/**
	 * Prints to standard output: the Date.toString timestamp, then "] ", then the message.
	 */
	public static void logOut(String str){		
		System.out.println( new StringBuilder()
		.append( (new Date()).toString() )
		.append( "] " )
		.append( str )
		.toString() );
	}		

	/**
	 * Same format as logOut, sent to standard error.
	 */
	public static void logErrOut(String str){		
		System.err.println( new StringBuilder()
		.append( (new Date()).toString() )
		.append( "] " )
		.append( str )
		.toString() );
	}		
	
	public int getTodayTopArtist(Connection conn, 
								  int pageNO,
								  int genreID) {
		// Sum of rows actually inserted. An artist ID absent from m_artist makes the INSERT ...
		// SELECT add no row, so that artist adds 0.
		int insertCNT                      = 0;
		PreparedStatement ptmt             = null;
		
		//==============================
		//Find Artist List
		//==============================
		try{   
			String artistListUrl = "http://collect.myspace.com/index.cfm?fuseaction=music.topBands&page=" + pageNO +"&GenreID=" + genreID;
			String resResult = executeHttpMethod( artistListUrl );				

			
			Pattern mPattern   = Pattern.compile("fuseaction=user.viewprofile&friendID=([0-9]+)\"><img src=\"([^\"]+)\"");
			Matcher mMatcher   = mPattern.matcher(resResult);
				
			// genreID is an int, so it is appended as a literal. Rank and type come from one bound
			// counter, computed in the database from integer division and remainder by 3.
			String Query  = new StringBuilder()
			.append("insert into m_topArtist ")
			.append("(genreID, rankNO, artistTY, artistID, artistNM, urlImage) ")
			.append("select " ).append(genreID).append(", ")
			.append("?/3+1, ")
			.append("?%3+1, ")
			.append("?, ")
			.append("artist_nm, ?")
			.append(" FROM m_artist WHERE artist_id=?")
			.toString();							

			ptmt = conn.prepareStatement(Query);
			
			// Thirty positions per page: page 0 starts at 0 and page 1 at 30. A position p gives
			// rankNO p/3+1 and artistTY p%3+1, so 30, 31 and 32 all become rank 11 with types 1, 2
			// and 3, and 33 starts rank 12.
			int matchCNT = pageNO * 10 * 3;
		
			while(mMatcher.find()) {

				String artistID     = mMatcher.group(1).trim();
				String imageUrl     = mMatcher.group(2).trim();
				
				// insert music artist
				try{
					ptmt.clearParameters();
					ptmt.setInt(1,    matchCNT);
					ptmt.setInt(2,    matchCNT);
					ptmt.setInt(3,    Integer.parseInt(artistID));
					ptmt.setString(4, imageUrl);
					ptmt.setInt(5,    Integer.parseInt(artistID));
					// The artist name is copied from m_artist inside the statement; only the ID
					// and the image URL come from the page.
					insertCNT += ptmt.executeUpdate();
				}
				catch( Exception se ) {
					System.out.println("Error Message : at Artist " + se.getMessage()) ;
				}
				// Advanced for every match, failed inserts included, so later artists keep their
				// page positions.
				matchCNT++;
			}	
		}catch(Exception e){
			System.out.println("ArtistSync.getTodayTopArtist :" + e.getMessage());
			// A failed fetch or statement preparation returns 0.
			insertCNT = 0;
		}finally{
			
			try{
				if (ptmt != null)
					ptmt.close();
			}catch(Exception e){}	
			
		}
		return insertCNT;
	}
	
    /**
     * DB connection
     * @return
     */
    public static Connection getConnection(){

        String dbDriver ="com.microsoft.sqlserver.jdbc.SQLServerDriver";
        					
        String dbURL ="jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren;selectMethod=cursor";
        
        String dbUser = "DB_USER"; 
        String dbPass = "DB_PASSWORD";
        Connection conn = null;
          
        try 
        { 
            // Loading the driver class by name registers it with DriverManager before the
            // connection is requested.
            Class.forName(dbDriver).newInstance();
            conn = DriverManager.getConnection(dbURL+";user="+dbUser+";password="+dbPass);

        }
        catch (Exception ex) {
            System.out.println("Indexd.getConnection : " + ex.getMessage());
        }

        // Null when loading the driver or connecting fails; the error is only printed, so callers
        // get null back.
        return conn;
    }  
    
	/**
	 * Main function
	 * @param args
	 */
	public static void main(String[] args) {
		Connection conn = null;

		// One crawler, and so one HTTP client, serves all genres in turn.
		MyspaceArtistCrawl artistSync = new MyspaceArtistCrawl();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("21", "Hip Hop");
		hashMap.put("38", "Rock");
		
		// The connection isn't checked for null; if it is null, each getTodayTopArtist call fails
		// at prepareStatement after its fetch and returns 0.
		conn = MyspaceArtistCrawl.getConnection();
		// HashMap iteration order is unspecified, so the two genres may be processed in either
		// order.
		Iterator it = hashMap.keySet().iterator();
		while ( it.hasNext() ) {
			String genreID = (String) it.next();
			String genreNM = hashMap.get(genreID);
			artistSync.setGenre(genreID, genreNM );
			int totalCNT = 0;
			// Pages 0 to 9 at 30 positions each span ranks 1 to 100: page 9 starts at position 270
			// (rank 91) and ends at 299 (rank 100).
			for(int pageNO=0; pageNO<10; pageNO++)
			{
				totalCNT += artistSync.getTodayTopArtist(conn, pageNO, Integer.parseInt(genreID));
			}
		}

     }	
}
