/*
 * Refreshes one artist's rows from a remote XML feed. updateMusicList appends the artist id to the
 * configured base URL and fetches it through executeHttpMethod on the shared client built by
 * initHttpClient. It then parses the profile and playlist and writes the artist and track tables
 * over the caller's JDBC connection. setMusicXmlUrl has to be called before updateMusicList,
 * because the base URL is only concatenated. Every track of the artist is marked inactive first;
 * then each track in the feed is updated by bsid, or inserted if no row matched. deleteArtist
 * removes an artist's rows from three tables.
 */
package com.weldatra.qm;

import com.weldatra.util.TextHandler;
import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyspaceTrackCrawl {
	/**
	 * Created once by the constructor and reused for every fetch, so the cookie and parameters set
	 * in initHttpClient apply to each request.
	 */
	HttpClient mHttpClient = null;
	
	/**
	 * Base address to which updateMusicList appends the artist id with no separator.
	 */
	private String mMusicXmlUrl; //xml url
	
	public void setMusicXmlUrl(String musicXmlUrl) {
		mMusicXmlUrl = musicXmlUrl;
	}


	public MyspaceTrackCrawl()
	{
		// Building the client here lets executeHttpMethod be called right after construction.
		initHttpClient();
	}
	
	
	/**
	 * USRLOC 쿠키가 설정된 httpClient를 생성한다
	 *
	 */
	public void initHttpClient(){
		mHttpClient = new HttpClient();
		// A read that stalls for 10000 ms fails the fetch instead of blocking the crawl.
		mHttpClient.getParams().setSoTimeout(10000);

		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger", 1);
		
		// Sent for the given domain and path "/"; maxage -1 and the false secure flag are passed
		// as given.
		Cookie mycookie = new Cookie(
				"myspace.com",			//Domain
				"USRLOC",			//name
				"QXJlYUNvZGU9MCZDaXR5PVNlb3VsJkNvdW50cnlDb2RlPUtSJkNvdW50cnlOYW1lPUtvcmVhLCBSZXB1YmxpYyBvZiZEbWFDb2RlPTAmTGF0aXR1ZGU9MzcuNTY2NCZMb25naXR1ZGU9MTI2Ljk5OTcmUG9zdGFsQ29kZT0mUmVnaW9uTmFtZT0xMQ==",	//value
				"/",				//path
				-1,				//Maxage
				false);
		
		// Kept in the client state, so it goes out with every matching request.
		mHttpClient.getState().addCookie(mycookie);
	}
	
	/**
	 * 실행
	 * @param url
	 * @return String
	 * @throws Exception
	 */
	public String executeHttpMethod(String url) throws Exception {
		String resResult = "";
		BufferedReader reader = null;
		GetMethod getMethod = null;

		try {
			getMethod =  new GetMethod(url);
			// Uses the library's browser-compatible cookie handling for this request.
			getMethod.getParams().setCookiePolicy("compatibility");
			
			// Method 실행에 대한 result 값으로 status code를 return한다.
			int httpCode = mHttpClient.executeMethod(getMethod);
			// Only status 200 reads the body; any other status throws, and the catch below wraps
			// that exception.
			if ( httpCode == 200 ) {		// 성공(200)
				// 실제 data가 return된다.
				InputStream is = getMethod.getResponseBodyAsStream();
				
				// Decodes with the platform default charset, since no encoding is given.
				reader = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				
				String strLine;
				while ((strLine = reader.readLine()) != null) {
					sb.append(strLine);
					// Every line, the last included, gets the platform separator, so a non-empty
					// result always ends with one.
					sb.append(System.getProperty("line.separator"));
				}
				resResult = sb.toString();
				return resResult;
			} else {
				throw new Exception("ArtistHomeImp.httpMethodError");
			}
		} catch ( Exception e ) {
			// All failures are rethrown as a plain Exception; only the message text is kept.
			String strMsg = "ArtistHomeImp.HTTP Method Exception : " + e.getMessage();
			throw new Exception(strMsg);
		} finally {
			// Each cleanup step has its own guard, so a failing close still lets the connection be
			// released.
			try {
				if(reader!=null) reader.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				if(getMethod!=null) getMethod.releaseConnection();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns how many playlist entries were written. It returns 0 for a blank feed, an unknown
	 * artist or an empty playlist, and the count so far if a later step throws. Errors are
	 * printed, never thrown.
	 */
	public int updateMusicList(Connection conn, String artist_id) {
		PreparedStatement pstmt = null;
		PreparedStatement updatepstmt = null;
		String resResult = "";
		
		int musicCount = 0;
		try {
			String musicFile = mMusicXmlUrl + artist_id;
			resResult = executeHttpMethod(musicFile);
			// A blank body ends the call before any database write.
			if(resResult.trim().equals("")) return 0;
			// Turns a bare "&" before "h" into an entity so the parser reads it as text.
			resResult = resResult.replaceAll("&h", "&amp;h");//decoding Error
			// "\b" here is the backspace character, which XML does not allow, so it is stripped
			// before parsing.
			resResult = resResult.replaceAll("\b", "");//decoding Error

			// Document() Parsing
			Document xmldoc = XMLUtil.parseFromXMLString(resResult);
			
			// Artist Check
			NodeList conNodeList = xmldoc.getElementsByTagName("profile");
			// Reads the name from the first profile element only.
			String name = XMLUtil.getTextValueOf(conNodeList.item(0), "name").trim();
			
			StringBuffer sbSql = new StringBuffer();
			// The sentinel text or an empty name makes the artist and all of its tracks inactive,
			// and the method returns 0.
			if(name.equals("This artist does not exist") || name.equals("")) {
				sbSql.append("UPDATE m_artist SET active_yn = 'N' WHERE artist_id = ?");
				pstmt = conn.prepareStatement(sbSql.toString());
				// An artist_id that is not an integer throws here, and the outer catch returns 0.
				pstmt.setInt(1, Integer.parseInt(artist_id));
				pstmt.executeUpdate();
				pstmt.close(); pstmt = null;
				
				sbSql.setLength(0);
				sbSql.append("UPDATE m_music SET active_yn = 'N' WHERE artist_id = ?");
				pstmt = conn.prepareStatement(sbSql.toString());
				pstmt.setInt(1, Integer.parseInt(artist_id));
				pstmt.executeUpdate();
				pstmt.close(); pstmt = null;
				
				System.out.println("===> This artist does not exist : "+artist_id);
				
				return 0;
			}
			
			// The numeric fields go through integerCheck, so a missing or blank value is stored as
			// 0.
			String playstoday = XMLUtil.getTextValueOf(conNodeList.item(0), "playstoday");
			String downtoday = XMLUtil.getTextValueOf(conNodeList.item(0), "downtoday");
			String totalplays = XMLUtil.getTextValueOf(conNodeList.item(0), "totalplays");
			String autoplay = XMLUtil.getTextValueOf(conNodeList.item(0), "autoplay");
			String allowadd = XMLUtil.getTextValueOf(conNodeList.item(0), "allowadd");
			// Unescaped only after the sentinel check, so that check compares the raw text.
			name = TextHandler.unescapeXML(name);
			
			sbSql.setLength(0);
			sbSql.append("UPDATE m_artist SET artist_nm = ?, playstoday = ?, downtoday = ?, ");
			sbSql.append("                    totalplays = ?, autoplay = ?, allowadd = ?, update_dt=getutcdate()");
			sbSql.append("              WHERE artist_id = ?");
			pstmt = conn.prepareStatement(sbSql.toString());
			
			pstmt.setString(1, name);
			pstmt.setInt(2, integerCheck(playstoday));
			pstmt.setInt(3, integerCheck(downtoday));
			pstmt.setInt(4, integerCheck(totalplays));
			pstmt.setString(5, autoplay);
			pstmt.setString(6, allowadd);
			pstmt.setInt(7, Integer.parseInt(artist_id));
			pstmt.executeUpdate();
			pstmt.close(); pstmt = null;
			
			// Music List
			sbSql.setLength(0);
			// All tracks are deactivated first; the loop reactivates those still in the feed, so
			// tracks that have dropped out stay 'N'.
			sbSql.append("UPDATE m_music SET active_yn = 'N' where artist_id = ?");
			pstmt = conn.prepareStatement(sbSql.toString());
			pstmt.setInt(1, Integer.parseInt(artist_id));
			pstmt.executeUpdate();
			pstmt.close(); pstmt = null;
			
			// bsid : db primary key
			NodeList playNode = xmldoc.getDocumentElement().getElementsByTagName("playlist");
			if(playNode == null) return 0;
			// Only the first playlist element's children are read.
			NodeList playNodeList = playNode.item(0).getChildNodes();
			if(playNodeList == null || playNodeList.getLength() <= 0) return 0;
			
			sbSql.setLength(0);
			// The values are positional, so the sixteen parameters and the trailing constants must
			// match the column order of m_music.
			sbSql.append("INSERT INTO m_music values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, getdate(), '', 0, 'Y')");
			pstmt = conn.prepareStatement(sbSql.toString());
			
			sbSql.setLength(0);
			sbSql.append("UPDATE m_music SET title = ?, artist_id = ?, songid = ?, ");
			sbSql.append("                   plays = ?, comments = ?, rate = ?, ");
			sbSql.append("                   downloadable = ?, imagename = ?, imagedesc = ?, ");
			sbSql.append("                   filename = ?, url = ?, lyrics = ?, ");
			sbSql.append("                   purl = ?, durl = ?, token = ?, ");
			sbSql.append("                   update_dt = getdate(), active_yn = 'Y' ");
			sbSql.append("             WHERE bsid = ?");
			// Both statements are prepared once and reused for every track through
			// clearParameters.
			updatepstmt = conn.prepareStatement(sbSql.toString());
			
			int bsid;
			String title;
			for (int i = 0; i < playNodeList.getLength(); i++) {
				// Skips whitespace text and other non-element children between entries.
				if (playNodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
				// A missing bsid becomes 0.
				bsid = integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "bsid"));
				
				title = XMLUtil.getAttrTextValueOf(playNodeList.item(i), "title");				
				title = TextHandler.unescapeXML(title);
				
				// One bad track is printed and skipped, without adding to the count, and the loop
				// goes on.
				try {
					//update query
					updatepstmt.clearParameters();
					updatepstmt.setString(1, title);
					updatepstmt.setInt(2, integerCheck(artist_id));
					updatepstmt.setInt(3, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "songid")));
					updatepstmt.setInt(4, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "plays")));
					updatepstmt.setInt(5, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "comments")));
					updatepstmt.setInt(6, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "rate")));
					updatepstmt.setString(7, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "downloadable"));
					updatepstmt.setString(8, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagename"));
					updatepstmt.setString(9, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagedesc"));
					updatepstmt.setString(10, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "filename"));
					updatepstmt.setString(11, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "url"));
					updatepstmt.setString(12, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "lyrics"));
					updatepstmt.setString(13, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "purl"));
					updatepstmt.setString(14, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "durl"));
					updatepstmt.setString(15, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "token"));
					updatepstmt.setInt(16, bsid);
					// Update first, then insert. If bsid 5 exists, the update touches 1 row and
					// nothing is inserted. For a new bsid 7 it touches 0 rows, so the insert runs.
					if(updatepstmt.executeUpdate() == 0){
						//insert query
						pstmt.clearParameters();
						pstmt.setInt(1, bsid);
						pstmt.setString(2, title);
						pstmt.setInt(3, integerCheck(artist_id));
						pstmt.setInt(4, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "songid")));
						pstmt.setInt(5, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "plays")));
						pstmt.setInt(6, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "comments")));
						pstmt.setInt(7, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "rate")));
						pstmt.setString(8, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "downloadable"));
						pstmt.setString(9, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagename"));
						pstmt.setString(10, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagedesc"));
						pstmt.setString(11, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "filename"));
						pstmt.setString(12, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "url"));
						pstmt.setString(13, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "lyrics"));
						pstmt.setString(14, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "purl"));
						pstmt.setString(15, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "durl"));
						pstmt.setString(16, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "token"));
						pstmt.executeUpdate();
					}
					
					// Updates and inserts count alike.
					musicCount = musicCount + 1;
					this.logOut(" - "+title+"("+bsid+")");
					
				} catch (Exception e) {
					System.err.println("ERROR ArtistID : "+artist_id+", BSID : "+bsid);
					e.printStackTrace();
				}
			}
			
			return musicCount;

		} catch (Exception e) {
			System.err.println("==> Error Artist ID : "+artist_id);
			e.printStackTrace();
			return musicCount;
		} finally {
			// Closes the statements left open by an early return or an exception.
			try {if(pstmt!=null)pstmt.close();pstmt=null;}catch(Exception e){}
			try {if(updatepstmt!=null)updatepstmt.close();updatepstmt=null;}catch(Exception e){}
		}
	}
	


	/**
	 * Children go first (tracks, then genre links), so no rows still point at the artist row when
	 * it is deleted.
	 */
	public void deleteArtist(Connection conn, String artist_id) {
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement("delete from m_music where artist_id = ?");
			// The id is bound as a string here, unlike the int binding in updateMusicList.
			stmt.setString(1, artist_id);
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			
			stmt = conn.prepareStatement("delete from m_artistgenre where artist_id = ?");
			stmt.setString(1, artist_id);
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			
			stmt = conn.prepareStatement("delete from m_artist where artist_id = ?");
			stmt.setString(1, artist_id);
			stmt.executeUpdate();
			stmt.close(); stmt = null;
			
		} catch (Exception e) {
			System.err.println("==> Error Artist ID : "+artist_id);
			e.printStackTrace();
		} finally {
			try {if(stmt!=null)stmt.close();stmt=null;}catch(Exception e){}
		}
	}

	
	public static void logOut(String str) {
		// Prefixes the current date's toString with "] ".
		System.out.println((new Date().toString())+"] "+str);
	}
	/**
	 * Null or whitespace-only text gives 0 (for example "" or "  "). "42" gives 42, and
	 * non-numeric text throws NumberFormatException to the caller.
	 */
	public int integerCheck(String num) {
		if(num == null || (num.trim()).equals(""))
			return 0;
		else
			return Integer.parseInt(num);
	}

}
