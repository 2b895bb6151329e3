/*
 * For each artist row returned by a configured SQL query, this worker fetches paged XML search
 * results over HTTP. It keeps only the videos whose title starts or ends with the artist name and
 * stores new ones in Y_music and qminstance, then marks the artist as crawled in qmartist.
 * executeHttpMethod supplies the XML text, getConnection opens the JDBC connection, and work ties
 * the two together. Both work and getConnection read their settings from the inherited paramMap,
 * and every HTTP call goes through the shared mHttpClient.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;
import com.weldatra.worker.WorkerBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkerYoutubeNew extends WorkerBase {

	/**
	 * Reused by every executeHttpMethod call, and replaced with a fresh instance each time
	 * initHttpClient runs.
	 */
	HttpClient mHttpClient = null;
	int limitLine = 1000;
	private String profileUrl;
	
	public WorkerYoutubeNew()
	{		
		initHttpClient(); // 스레드 생성 시에 초기화
	}
	
	
	public void init(HashMap<String, Object> paramMap) throws Exception
	{
		super.init(paramMap);

		initHttpClient(); // 스레드 생성 시에 초기화
	}
	
	/**
	 * Rebuilds the client from scratch, so any cookies or state held by the previous instance are
	 * dropped.
	 */
	public void initHttpClient(){
		mHttpClient = new HttpClient();
		// A 20000 ms read timeout makes a stalled response fail the fetch with an exception
		// instead of blocking the worker thread.
		mHttpClient.getParams().setSoTimeout(20000); // 20초  
		mHttpClient.getParams()  
		              .setParameter(  
		                "http.protocol.allow-circular-redirects", false);  
		    
		mHttpClient.getParams().setParameter("http.socket.linger", 1);  
	}

	
	/**
	 * Returns the whole UTF-8 body of a GET, rejoined line by line with the platform line
	 * separator, so non-empty text always ends with one. Any status other than 200, and any I/O or
	 * parse error, surfaces as a new Exception whose message carries a prefix; the original stack
	 * trace is not kept.
	 */
	public String executeHttpMethod(String url) throws Exception
	{

		String resResult = "";
		BufferedReader reader = null;

    	GetMethod getMethod=null;


		try {

			getMethod = new GetMethod(url);
			getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY); 

			int httpCode = mHttpClient.executeMethod(getMethod);

			if(httpCode == HttpStatus.SC_OK) {

				InputStream is = getMethod.getResponseBodyAsStream();
				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

				StringBuffer sb = new StringBuffer();
				String strLine = null;

				while ( (strLine=reader.readLine()) != null ) {
					sb.append(strLine);
					sb.append(System.getProperty("line.separator"));
				}

				resResult = sb.toString();

			} else {
				throw new Exception("ArtistHomeImp.httpMethodError");
			}
		} catch (Exception e) {
			String strMsg = "ArtistHomeImp.HTTP Method Exception : ";
			strMsg += e.getMessage();
			throw new Exception (strMsg);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {e.printStackTrace();}
			try {
				if (getMethod != null) getMethod.releaseConnection();
			} catch (Exception e) {e.printStackTrace();}


		}

		return resResult;
	}	
	
	/**
	 * Returns 0 on every path, including failure, so the result says nothing about success.
	 */
	public int work() 
	{
		Connection conn 		 		= null;
		Statement stmt 			 		= null;
		PreparedStatement insertymusic 		= null;
		PreparedStatement insertqminstance 	= null;
		PreparedStatement y_music_select 	= null;
		PreparedStatement qminstance_select = null;
		PreparedStatement y_music_select1 	= null;
		PreparedStatement qmartist_update 	= null;
		
		ResultSet rs							= null;
		ResultSet rs1							= null;
		ResultSet rs2 							= null;
		ResultSet rs3 							= null;
		
		StringBuffer sbSql = new StringBuffer();
		
		String threadNM = (String)paramMap.get("threadNM");
		
		// The base URL must end where the search term goes, because the URL-encoded artist name is
		// appended directly after it.
		String TrackXmlUrl = (String)paramMap.get("profileUrl");
		String TrackXmlUrl1 = (String)paramMap.get("profileUrl");
		String TrackXmlUrl2 = (String)paramMap.get("profileUrl");
		
		try {
			
			// getConnection returns null on failure; the first prepareStatement then throws, and
			// the catch below ends the run.
			conn = getConnection(true);
			
			// All six statements are prepared once and rebound for each video, rather than being
			// rebuilt per row.
			sbSql.append("INSERT INTO Y_music(title, artistNM, artistID, playURL, videoid, thumbnailURL)");
			sbSql.append("values (?, ?, ?, ?, ?, ?)");
			
			insertymusic = conn.prepareStatement(sbSql.toString());
			
			sbSql.setLength(0);
			
			sbSql.append("INSERT INTO qminstance (itrackNM, itrackid, iartistID," +
					"iartistNM, playURL, sourceCD, createDT, updateDT," +
					"activeYN, isMap,idxState)");
			sbSql.append("		values (?, ?, ?, ?, ?, 'Y',getutcdate(), getutcdate(), 'Y', 'N','N')");

			insertqminstance = conn.prepareStatement(sbSql.toString());		

			sbSql.setLength(0);
			
			sbSql.append("select count(*) as cout from Y_music(nolock) where videoid =?");

			y_music_select = conn.prepareStatement(sbSql.toString());

			sbSql.setLength(0);
			
			sbSql.append("select top 1 musicid from Y_music(nolock) where playurl =?");
			
			y_music_select1 = conn.prepareStatement(sbSql.toString());

			sbSql.setLength(0);
			
			sbSql.append("select count(*) as cout from qminstance(nolock) where playurl =?");

			qminstance_select = conn.prepareStatement(sbSql.toString());
			
			sbSql.setLength(0);
			
			sbSql.append("UPDATE qmartist SET iscrawl = 'Y', updatedt = getutcdate() WHERE artistid =?");
			
			qmartist_update = conn.prepareStatement(sbSql.toString());
			
			// The configured query must return artistid and artistnm columns.
			String sQuery = (String)paramMap.get("query");
	
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sQuery);		
			
			while(rs.next())
			{
				
				int artistID = rs.getInt("artistid");
				String artistNM = rs.getString("artistnm");
				// Rows with a null name are skipped and are not marked as crawled.
				if (artistNM == null) continue;
				
				TrackXmlUrl1 = TrackXmlUrl+URLEncoder.encode(artistNM, "utf-8") + "&page=1"; //1페이지
				
				TrackXmlUrl2 = TrackXmlUrl+URLEncoder.encode(artistNM, "utf-8");
				
				String resResult = executeHttpMethod(TrackXmlUrl1); 
			
				System.out.println("주소 : " + threadNM + " - " + TrackXmlUrl1);
				
				// A blank page 1 skips the artist without updating qmartist.
				if(resResult.trim().equals("")) {
					continue;
				}
				//xml파싱
				Document xmldoc = XMLUtil.parseFromXMLString(resResult);
				Element rootElement = xmldoc.getDocumentElement();
				NodeList nodeList = null;
				
				String statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");
				
				if(statusNM.equals("fail"))
				{
					System.out.println("XML 파싱 실패");
					continue;
				}
				else
				{
				
				// An unparsable total falls back to 0, which still yields one page.
				String strTotal = XMLUtil.getTextValueOf(rootElement, "total");
				int totalCNT =0;
				try {
					totalCNT = Integer.parseInt(strTotal);
					
				}catch(Exception e) {
					totalCNT = 0;
				}
				
				System.out.println("토탈 :" + totalCNT);
				
				// Requests up to 100 results per page: a total of 0 gives 1 page, 250 gives 3, 200
				// gives 3, and 2000 gives 21, which is capped to 11.
				int pageCount = totalCNT/100+1;
				
				if(pageCount > 11) pageCount = 11;
				
				System.out.println("kkk :" + pageCount);
				
				// The loop starts at page 1, so the first page is requested again here and its
				// videos are processed.
				for(int page = 1;  page <= pageCount;  page++) {
					
				String yxmlurl =TrackXmlUrl2+"&page=" + page;

				System.out.println("쓰레드  - 파싱 url 페이지 :" + threadNM+ "-" +yxmlurl);
				
				resResult = executeHttpMethod(yxmlurl);
				
				//xml파싱
				xmldoc = XMLUtil.parseFromXMLString(resResult);
				rootElement = xmldoc.getDocumentElement();
				
				 statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");

				// A failed page only skips that page; the remaining pages are still fetched.
				if(statusNM.equals("fail"))
				{
					continue;
				}
				
				nodeList = xmldoc.getElementsByTagName("video");

					for(int j = 0; j < nodeList.getLength(); j++){

						String videoid = XMLUtil.getTextValueOf(nodeList.item(j), "id");
						String title = XMLUtil.getTextValueOf(nodeList.item(j), "title");							
							
						//목록에서 비정상 아티스트제외
						if(!(title.startsWith(artistNM) || title.endsWith(artistNM))) {
							// The match is exact and case-sensitive; for an artist named X, "X -
							// Song" passes and "Song by X live" is dropped.
							continue;
						}
												
						String playURL = XMLUtil.getTextValueOf(nodeList.item(j), "url");
						String thumbnailURL = XMLUtil.getTextValueOf(nodeList.item(j), "thumbnail_url");
						

						// Y_music is deduplicated by videoid, and a video already present skips
						// both inserts below.
						y_music_select.setString(1, videoid);
						rs1 = y_music_select.executeQuery();
						
						while(rs1.next()){

							System.out.println("뮤직 카운드값: " + threadNM+" - "+rs1.getInt("cout"));
							
							if(rs1.getInt("cout")==0)
							{
								
								insertymusic.clearParameters();
								insertymusic.setString(1, title);
								insertymusic.setString(2, artistNM);
								insertymusic.setInt(3, artistID);
								insertymusic.setString(4, playURL);
								insertymusic.setString(5, videoid);
								insertymusic.setString(6, thumbnailURL);

								insertymusic.executeUpdate();
							
								// qminstance is deduplicated by playURL rather than by videoid.
								qminstance_select.setString(1, playURL);
								rs2 = qminstance_select.executeQuery();
								
								while(rs2.next())
								{
																		
										if(rs2.getInt("cout")==0)
										{
											insertqminstance.setString(1,title);
											
											// Looks up by playURL the musicid of the Y_music row
											// just inserted and uses it as itrackid.
											y_music_select1.setString(1, playURL);
											rs3 = y_music_select1.executeQuery();
											
											if(rs3.next())
											{
												insertqminstance.setString(2, rs3.getString("musicid"));
											}
											
											try
											{
												// Closing each cursor inside the loop keeps open
												// result sets from piling up on the connection.
												if(rs3 != null) rs3.close();
											}catch(Exception ex){}
											rs3 = null;
											insertqminstance.setInt(3,artistID);
											insertqminstance.setString(4,artistNM);
											insertqminstance.setString(5,playURL);
											
											insertqminstance.executeUpdate();					
										}
									
									}
								
								try
								{
									if(rs2 != null) rs2.close();
								}catch(Exception ex){}
								rs2 = null;
							}
						}
						
						try
						{
							if(rs1 != null) rs1.close();
						}catch(Exception ex){}
						rs1 = null;

					} //nodelist for문
				
				yxmlurl = "";
				}
				// Runs after every page has been tried, even if some pages were skipped as failed.
				qmartist_update.setInt(1, artistID);
				qmartist_update.executeUpdate();
			}
				
			} //while
					
		} catch (Exception ex) {

			// Any exception abandons all remaining artists; artists already processed keep their
			// committed rows.
			System.err.println("==> WorkerMyspaceNew.work Exception : <" + threadNM + "> " + ex.getMessage());
			ex.printStackTrace();
			
			return 0;
			
		}finally {
			
			// Each close has its own try, so one failing close does not stop the others from being
			// released.
			try
			{
				if(rs != null) rs.close();
			}catch(Exception ex){}
			rs = null;
			
			try
			{
				if(rs1 != null) rs1.close();
			}catch(Exception ex){}
			
			rs1 = null;
			
			try
			{
				if(rs2 != null) rs2.close();
			}catch(Exception ex){}
			rs2 = null;
			
			try
			{
				if(rs3 != null) rs3.close();
			}catch(Exception ex){}

			rs3 = null;
			
			try
			{
				if(qmartist_update != null) qmartist_update.close();
			}catch(Exception ex){}
			qmartist_update = null;

			try
			{
				if(y_music_select1 != null) y_music_select1.close();
			}catch(Exception ex){}							
			y_music_select1 = null;
			
			try
			{
				if(qminstance_select != null) qminstance_select.close();
			}catch(Exception ex){}		
			qminstance_select = null;
			

			
			try{
				
				if(y_music_select != null) y_music_select.close();
				
			}
			catch(Exception ex){}
			y_music_select = null;
			

			try
			{
				if(insertqminstance != null) insertqminstance.close();
			}catch(Exception ex){}
			
			insertqminstance = null;

			
			try
			{
				if(insertymusic != null) insertymusic.close();
			}catch(Exception ex){}
			insertymusic = null;
			
	
			try
			{
				if(stmt != null) stmt.close();
			}catch(Exception ex){}
			stmt = null;
			
			try
			{
				if(conn != null) conn.close();
			}catch(Exception ex){}
			conn = null;			
			
		}
		
		return 0;
	}
	
	/**
	 * Builds the connection URL according to dbmsName: MySQL gets URL query parameters, and MSSQL
	 * gets semicolon properties plus selectMethod=cursor when isServerCursor is true. Any other
	 * value connects to a fixed local MySQL database named qbox. Any error, including a missing
	 * dbmsName, is printed and null is returned.
	 */
	public Connection getConnection(boolean isServerCursor)
	{
		Connection conn = null;

		String dbmsName = (String)paramMap.get("dbmsName");
		String dbDriver = (String)paramMap.get("dbDriver");
		String dbURL = (String)paramMap.get("dbURL");
		String dbUser = (String)paramMap.get("dbUser");
		String dbPass = (String)paramMap.get("dbPass");

		try
		{
			if(dbmsName.equals("MySQL"))
			{
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			}
			else if(dbmsName.equals("MSSQL"))
			{
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if(isServerCursor) selectMethod = ";selectMethod=cursor";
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
	
	/**
	 * Prefixes the message with the current date so console lines can be ordered.
	 */
	public static void logOut(String message)
	{
		System.out.println(new java.util.Date().toString() +"] " + message);
	}
	
	/**
	 * Null or blank input gives 0; otherwise the untrimmed text is parsed, so " 7 " passes the
	 * check and parseInt then throws NumberFormatException.
	 */
	public int integerCheck(String num)
	{
		int intNum = 0; 
		
		if(num != null && !num.trim().equals(""))
		{
			intNum = Integer.parseInt(num);
		}
		return intNum;
	}
}
