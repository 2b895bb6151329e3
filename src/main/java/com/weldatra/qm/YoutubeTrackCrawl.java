/*
 * Crawls video listings by tag from a REST endpoint and stores the ones that look like an artist's
 * tracks as rows in CYTrack. crawlTrack runs a caller-supplied lock statement and then reads
 * artists from a select query. It calls crawlTrackWithArtist for each artist and runs the
 * completion statement last. crawlTrackWithArtist first asks for a single result to learn the
 * total count, then pages through the listing, inserting matching videos. Every request goes
 * through executeHttpMethod, which uses the one HttpClient built by the constructor.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class YoutubeTrackCrawl {
	/**
	 * Created once by the constructor through initHttpClient and reused for every request;
	 * executeHttpMethod needs it to be non-null.
	 */
	HttpClient mHttpClient = null;
	private String mMusicXmlUrl;
	private String mAPIUrl = "http://www.youtube.com/api2_rest";
	private String mAPIDevID = "YOUR_DEV_ID";
	private String mAPIMethod = "youtube.videos.list_by_tag";
	/**
	 * Used both as the per_page request value and as the step of the paging loop in
	 * crawlTrackWithArtist.
	 */
	private int mAPIPerPage = 100;

	public YoutubeTrackCrawl() {
		initHttpClient();		
	}

	
	public void setMusicXmlUrl(String musicXmlUrl) {
		this.mMusicXmlUrl = musicXmlUrl;
	}

	/**
	 * Sets a 10-second socket read timeout; calling it again replaces the shared client.
	 */
	public void initHttpClient() {
		mHttpClient = new HttpClient();
		mHttpClient.getParams().setSoTimeout(10000);
		mHttpClient.getParams().setParameter(
				"http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger", 1);
	}

	/**
	 * Returns the body decoded as UTF-8 on status 200. Any other status, and any I/O or parsing
	 * error, is rethrown as a plain Exception whose message carries the prefix and the original
	 * message.
	 */
	public String executeHttpMethod(String url) throws Exception {
		String resResult = "";
		BufferedReader reader = null;
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(url);
			getMethod.getParams().setCookiePolicy("compatibility");

			int httpCode = mHttpClient.executeMethod(getMethod);
			if (httpCode == HttpStatus.SC_OK) {

				InputStream is = getMethod.getResponseBodyAsStream();

				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				StringBuffer sb = new StringBuffer();
				String strLine;

				// readLine strips line terminators, so each line gets the platform separator
				// re-appended; a body without a final newline gains one.
				while ((strLine = reader.readLine()) != null) {
					sb.append(strLine);
					sb.append(System.getProperty("line.separator"));
				}
				resResult = sb.toString();
			} else {
				throw new Exception("ArtistHomeImp.httpMethodError");
			}
			
		} catch (Exception e) {
			String strMsg = "ArtistHomeImp.HTTP Method Exception : "
					+ e.getMessage();
			throw new Exception(strMsg);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the reader is closed so the connection goes back to the client only once
			// the stream is finished.
			try {
				if (getMethod != null)
					getMethod.releaseConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		return resResult;
	}
 
	/**
	 * Returns the number of rows inserted for this artist. On any exception it logs and returns
	 * the count reached so far, and rows already inserted stay issued on conn.
	 */
	public int crawlTrackWithArtist(Connection conn, int artistID, String artistNM) {
		PreparedStatement pstmt = null;
		int trackCNT = 0;
		
		try {
			String track;

			
			String uArtistNM = URLEncoder.encode(artistNM,"UTF-8");
			// This probe asks for one item on page 1 only to read the total from the response.
			String crawlUrl = mAPIUrl + "?dev_id=" + mAPIDevID
					+ "&method=" + mAPIMethod + "&tag=" + uArtistNM + "&per_page="
					+ "1" + "&page=" + "1";
			System.out.println(crawlUrl);

			Document xmldoc = null;
			Element rootElement = null;
			NodeList nodeList = null;
			String resResult = executeHttpMethod(crawlUrl);
			if(resResult.trim().equals("")) {
				return 0;
			}
			xmldoc = XMLUtil.parseFromXMLString(resResult);
			rootElement = xmldoc.getDocumentElement();
			
			String statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");
			if(statusNM.equals("fail")) {
				return 0;
			}
			
			String strTotal = XMLUtil.getTextValueOf(rootElement, "total");
			int totalCNT = 0;
			try {
				// A missing or non-numeric total becomes 0, so the paging loop fetches nothing.
				totalCNT = Integer.parseInt(strTotal);
			}catch(Exception e) {
				totalCNT = 0;
			}

			StringBuffer sbSql = new StringBuffer();
			sbSql.append("INSERT INTO CYTrack(trackNM, artistNM, artistID, playURL, thumbnailURL) ");
			sbSql.append("values (?, ?, ?, ?, ?)");
			pstmt = conn.prepareStatement(sbSql.toString());
			
			// at most 10 pages are fetched per artist
			int page = 1;
			String pageUrl;
			// i grows by 100 per page. A total of 250 gives i = 0, 100, 200 for pages 1 to 3, and
			// a total of 5000 stops after page 10.
			for(int i = 0; i< totalCNT && page < 11 ;i += mAPIPerPage, page++) {
				pageUrl = mAPIUrl + "?dev_id=" + mAPIDevID
								+ "&method=" + mAPIMethod + "&tag=" + uArtistNM + "&per_page="
								+ mAPIPerPage + "&page=" + page;

				System.out.print("=== artistNM:" + artistNM + " totalCNT=" + totalCNT
							+ " Page=" + page);
				resResult = executeHttpMethod(pageUrl);
				xmldoc = XMLUtil.parseFromXMLString(resResult);
				rootElement = xmldoc.getDocumentElement();
				
				statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");
				System.out.println("  " + statusNM);
				// A failed page is skipped and later pages are still requested.
				if(statusNM.equals("fail")) {
					continue;
				}
				
				nodeList = xmldoc.getElementsByTagName("video");
				for (int j = 0; j < nodeList.getLength(); j++) {
					track = XMLUtil.getTextValueOf(nodeList.item(j), "title");
					
					// Matching is a case-sensitive prefix or suffix test. Artist "Abc" matches
					// "Abc - Song" and "Song by Abc" but not "Song (Abc live)".
					if(track.startsWith(artistNM) || track.endsWith(artistNM)) {
						String playURL = XMLUtil.getTextValueOf(nodeList.item(j), "url");
						String thumbnailURL = XMLUtil.getTextValueOf(nodeList.item(j), "thumbnail_url");						
	
						// The one prepared statement is reused for every inserted row.
						pstmt.clearParameters();
						pstmt.setString(1, track);
						pstmt.setString(2, artistNM);
						pstmt.setInt(3, artistID);
						pstmt.setString(4, playURL);
						pstmt.setString(5, thumbnailURL);
						pstmt.executeUpdate();
						trackCNT++;
						
					}
				}
			}

			return trackCNT;
		} catch (Exception e) {
			System.err.println("==> Error Artist : " + artistNM+ " <" +artistID + ">");
			e.printStackTrace();
			return trackCNT;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
				
				pstmt = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns the total rows inserted across all artists. completeArtist runs only if every
	 * earlier step finished without an exception.
	 */
	public int crawlTrack(Connection conn, String lockArtist, String selectArtist,
			String completeArtist) {
		Statement stmt = null;
		ResultSet rs = null;
		int index = 1;
		int currentCNT = 0;
		int recordCNT = 0;
		
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(lockArtist);

			rs = stmt.executeQuery(selectArtist);

			int artistID;
			String artistNM;
			
			while (rs.next()) {
				artistNM = rs.getString("artistNM");
				artistID = rs.getInt("artistID");
	
				// The artist result set stays open while this call prepares and runs inserts on
				// the same connection.
				currentCNT = crawlTrackWithArtist(conn, artistID, artistNM);
				logOut("[" + index++ + "] " + rs.getString("artistNM") + " ("
						+ currentCNT + ")");

				recordCNT += currentCNT;
			}

			stmt.executeUpdate(completeArtist);
		} catch (Exception e) {
			System.out.println("CrawlTrackYoutube : caught a " + e.getClass()
					+ "\n with message: " + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
			}
		}
		return recordCNT;
	}

	public static void logOut(String message) {
		System.out.println(new Date().toString() + "] " + message);
	}
	
	/**
	 * Null or blank input gives 0; any other non-numeric text makes parseInt throw
	 * NumberFormatException.
	 */
	public int integerCheck( String num ){
		int intNum;
		if(num==null || num.trim().equals("")) {
			intNum = 0;
		} else {
			intNum = Integer.parseInt(num);
		}
		
		return intNum;
	}

}
