/*
 * Crawls a profile's paged friend list over HTTP and records friend links in a database.
 * crawlingFriends drives the work: it POSTs for each page through executePostMethod, reads the
 * paging counts with getCountPage and the next postback token with getViewSate, and inserts one
 * row per friend link it matches. The viewState field carries that token from one page's response
 * into the next page's request. Once every page has been read, the artist row is flagged as
 * crawled.
 */
package com.weldatra.qm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class MyspaceFriendCrawl {
	
	/**
	 * One client is reused for every request, so settings changed on it, such as the protocol
	 * version in executePostMethod, stay in force for all later calls.
	 */
	HttpClient	mHttpClient		= null;
	/**
	 * Hidden postback token taken from the last page read and sent with the next page's request.
	 * It is only sent when page > 1, so an old value is never sent for another artist's first
	 * page.
	 */
	String		viewState		= "";
	private String mMusicXmlUrl;	
	private String mFriendUrl	= "http://friends.myspace.com/Modules/ViewFriends/FriendsView.aspx?friendID=";
	/**
	 * Upper bound on pages per artist: crawlingFriends stops after page 100 even if the listing
	 * reports more friends.
	 */
	int			limitPage		= 100;	
	
	public MyspaceFriendCrawl() {
		initHttpClient();
	}
	
	public void setMusicXmlUrl(String musicXmlUrl) {
		mMusicXmlUrl = musicXmlUrl;
	}
	
	public void setFriendUrl(String friendUrl) {
		mFriendUrl = friendUrl;
	}
	
	/**
	 * Read timeout is 5000 ms. Circular redirects are refused, and socket linger is set to 1.
	 */
	public void initHttpClient() {
		mHttpClient = new HttpClient();
		mHttpClient.getParams().setSoTimeout(5000);
		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger", 1);
	}
	

	/**
	 * Same flow as executePostMethod, but the paging fields are set as method parameters, not as a
	 * request body.
	 */
	public String executeGetMethod(String url, int page, String viewState) throws Exception {
		String resResult = "";
		BufferedReader reader = null;
		InputStream is = null;
		GetMethod getMethod = null;
		
    	try {
    		getMethod = new GetMethod(url);
    		getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

    		// Page 1 is a plain request. Later pages copy an ASP.NET pager postback, with the page
    		// number as the event argument.
    		if (page > 1) {
    			getMethod.getParams().setParameter("__VIEWSTATE", viewState);
    			getMethod.getParams().setParameter("__EVENTTARGET", "ctl00$cpMain$pagerTop");
    			getMethod.getParams().setParameter("__EVENTARGUMENT", Integer.toString(page));
    		}
    	
    		// Execute the GET method
    		int httpCode = mHttpClient.executeMethod(getMethod);
    		if (httpCode == HttpStatus.SC_OK) {
    			is = getMethod.getResponseBodyAsStream();
    			reader = new BufferedReader(new InputStreamReader(is));
    			
    			StringBuffer sb = new StringBuffer();
    			String strLine = "";
    			while((strLine = reader.readLine()) != null) {
    				sb.append(strLine);
    				sb.append(System.getProperty("line.separator"));
    			}
    			resResult= sb.toString();
    		} 
    		else {
    			throw new Exception("CrawlFriendMyspace.postMethodError");
    		}
    	}
		catch (Exception e) {
			String strMsg = "CrawlFriendMyspace.postMethod Exception : " + e.getMessage();
			throw new Exception(strMsg);
		} 
		finally {
			try {
				if (reader != null) {reader.close();}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (getMethod != null) {getMethod.releaseConnection();}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resResult;
	
	}
		
	/**
	 * Returns the whole response body with each line ending in the platform line separator. A
	 * non-200 status, or any failure while sending or reading, is rethrown as a plain Exception
	 * whose message carries the cause's message.
	 */
	public String executePostMethod(String url, int page, String viewState) throws Exception {

		String resResult = "";
		BufferedReader reader = null;
		InputStream is = null;
		PostMethod postMethod = null;
		
    	try {
    		postMethod = new PostMethod(url);
    		postMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

    		if (page > 1) {
    			NameValuePair[] parameter = {
    					new NameValuePair("__VIEWSTATE", viewState), 
    					new NameValuePair("__EVENTTARGET", "ctl00$cpMain$pagerTop"),
    					new NameValuePair("__EVENTARGUMENT", Integer.toString(page))
    			};
    			// The form body is only set for pages after the first, so page 1 is POSTed with no
    			// parameters.
    			postMethod.setRequestBody(parameter);
    		}
    	
    		HttpClientParams params = mHttpClient.getParams();
    		// This changes the shared client's parameters, so every later GET or POST on this
    		// instance also uses HTTP/1.0.
    		params.setVersion(HttpVersion.HTTP_1_0);
    		mHttpClient.setParams(params);
    		
    		// Execute the POST method
    		int httpCode = mHttpClient.executeMethod(postMethod);

    		if (httpCode == HttpStatus.SC_OK) {
    			is = postMethod.getResponseBodyAsStream();
    			reader = new BufferedReader(new InputStreamReader(is));
    			
    			StringBuffer sb = new StringBuffer();
    			String strLine = "";
    			while((strLine = reader.readLine()) != null) {
    				sb.append(strLine);
    				sb.append(System.getProperty("line.separator"));
    			}
    			resResult= sb.toString();
    		} 
    		else {
    			throw new Exception("CrawlFriendMyspace.postMethodError");
    		}
    	}
		catch (Exception e) {
			String strMsg = "CrawlFriendMyspace.postMethod Exception : " + e.getMessage();
			throw new Exception(strMsg);
		} 
		finally {
			try {
				if (reader != null) {reader.close();}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (postMethod != null) {postMethod.releaseConnection();}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resResult;
	
	}
	
	/*
	****************************************************************
	* Get total number of friends of current page using regex

	* Extract result[0]~result[2] and return them to result.
	*
	* Return Type : int[3]
	* result[0] = the first number of current page
	* result[1] = the last number of current page
	* result[2] = Total Number of Friends
	****************************************************************
	*/
	private int[] getCountPage(String resResult) {
		// If the paging text is absent, the array stays all zeros, which crawlingFriends reads as
		// no friends.
		int countPage[] = new int[3];
		
		try {
			String    patString = "<div class=\"pagingLeft\">Listing ([0-9]+)-([0-9]+) of ([0-9]+)";
			Pattern    pattern = Pattern.compile(patString);
			Matcher m = pattern.matcher(resResult);
			// Example: "Listing 1-40 of 95" gives {1, 40, 95}.
			if (m.find()) {
				countPage[0] = Integer.parseInt(m.group(1));
				countPage[1] = Integer.parseInt(m.group(2));
				countPage[2] = Integer.parseInt(m.group(3));
			}
		}
		catch (Exception e) {
			countPage[0] = 0;countPage[1] = 0;countPage[2] = 0;
			System.out.println("CrawlFriendMyspace.getCountFriend:" + e.getMessage());
		}
		
		return countPage;
	}
	
	/**
	 * Returns "" when the hidden __VIEWSTATE input is not found. That empty token is then sent
	 * with the next page.
	 */
	private String getViewSate(String resResult) {
		String viewState = "";
		
		try {
			String    patString = "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"([^\"]+)\"[\\s]*/>";
			Pattern    pattern = Pattern.compile(patString);
			Matcher m = pattern.matcher(resResult);
			if (m.find()) {
				viewState   = m.group(1);
			}
		}
		catch (Exception e) {
			System.out.println("CrawlFriendMyspace.getViewsatte:" + e.getMessage());
		}
		
		return viewState;
	}
	
	/*
	 ****************************************************************
	 * return int  0 : No Friends
	 *             0 > : Success
	 * Crawl Friends of the url and insert it to DB
	 * 
	 * 	  Step 1 : Find Total Friend count from the first Page
	 * Step 1-1 : If a page comes back empty, return 0 
	 * 	  Step 2 : Insert Friends to the first page
	 * 	  Step 3 : Find the rest of the Friends list and insert
	 * 	  Step 4 : Return the number of new FIENDS.
	 ****************************************************************
	 */
	public int crawlingFriends(Connection conn, int artistID) {
		PreparedStatement ptmt = null;	
		Statement stmt = null;			// For updating isCrawl = "Y" to m_artist
		
		int page = 1;
		int totalFriend = 0;
		int currentFriend = 0;
		int validFriend = 0;
		
		try {
			StringBuffer sbSql = new StringBuffer();
			// The first placeholder is bound to the friend ID, so a row is inserted only when the
			// friend is itself a row in m_artist and the pair is not stored yet. Re-crawling
			// therefore adds no duplicates.
			sbSql.append("if exists (select artist_id from m_artist where artist_id=?) ");			
			sbSql.append("if not exists (SELECT artist_id FROM m_artistFriend WHERE artist_id=" + artistID + " AND friend_id=?) ");
			sbSql.append("INSERT INTO m_artistFriend (artist_id, friend_id) VALUES(" + artistID + ",?)");
			ptmt = conn.prepareStatement(sbSql.toString());
			
			String strUrl = mFriendUrl + artistID;
			String    patString = "<a href=\"http://profile.myspace.com/index.cfm\\?[\\s]*fuseaction=user.viewprofile&friendid=([0-9]+)\">([^<]+)</a>";
			Pattern    pattern = Pattern.compile(patString);
			Matcher m;
			while (true) {
					// A response that is blank after trimming ends the method at once with 0. The
					// artist is then not marked as crawled, and any inserts already made on
					// earlier pages are not counted.
					String resResult = executePostMethod(strUrl, page, viewState);
					if (!resResult.trim().equals("")) {

						int[] countPage = getCountPage(resResult);
						// The total is taken from the first page that reports one and kept for the
						// later pages.
						if (totalFriend == 0) {
							totalFriend = countPage[2];	
						}
						currentFriend = countPage[1];
						// With no "Listing" range on the page, the last index is taken as the
						// total, so the loop stops after this page.
						if (currentFriend == 0) {currentFriend = totalFriend;}
						
						// With no friends in the link URL, skip straight to marking the artist as crawled
						if (totalFriend != 0) {
							viewState   = getViewSate(resResult);

							m = pattern.matcher(resResult);
							// Each profile link on the page yields one friend ID. A link back to
							// the artist's own ID is skipped.
							while (m.find()) {
								
								int friendID = Integer.parseInt(m.group(1));

								// 1. Pass if it is the owner
								if (artistID == friendID) continue;
								ptmt.setInt(1, friendID);
								ptmt.setInt(2, friendID);
								ptmt.setInt(3, friendID);
								try {
									// A failed insert is logged and skipped so the remaining
									// friends on the page are still processed. Only rows actually
									// inserted add to the return value.
									int inserted = ptmt.executeUpdate();
									if (inserted > 0) {
										validFriend = validFriend + inserted;
									}
								}
								catch (Exception e) {
									System.out.println("== crawlingFriends Exception : <"+artistID+":"+friendID+"> " + e.getMessage());
								}

							}
							
							page++;
							// Example with total 95 and 40 per page: after page 1 (index 40) and
							// page 2 (index 80) the loop continues, and page 3 reaches 95, which
							// leads to the update below.
							if (currentFriend < totalFriend && page <= limitPage) {
								continue;
							}
						}

						// Update isCrawl to Y from m_artist table
						stmt = conn.createStatement();
						// Reached on the last page, or at once when the total is 0, so artists
						// with no friends are still marked as crawled.
						stmt.executeUpdate("UPDATE m_artist SET isCrawl='Y' WHERE artist_id=" + artistID);
						
						System.out.println("=== FIND Friends : ArtistID="+artistID+" PAGE="+page+" TOTAL="+totalFriend+" ===");
						break;

					} 
					else {
						return 0;
					}
				
			}
		}
		catch (Exception err) {
			System.err.println("==> Error Artist ID : " + artistID);
			err.printStackTrace();
		}
		finally {
			try { if (ptmt != null) {ptmt.close();} ptmt = null;}
			catch (Exception e) { }
			try { if (stmt != null) {stmt.close();} stmt = null;}
			catch (Exception e) { }
		}

		return validFriend;
	}


	public static void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}
	
}
