/*
 * Crawls paged XML video listings for one artist and copies matching videos into two database
 * tables. executeHttpMethod GETs a URL with the shared HttpClient configured by initHttpClient and
 * returns the UTF-8 body. updateMusicList fetches page 1 to check the root status attribute,
 * prepares its statements, then walks up to nine pages, keeping videos whose title starts or ends
 * with the artist name. A kept video is inserted into Y_music when its videoid is new, and then
 * into qminstance when its play URL is new, using the musicid looked up from Y_music. After the
 * loop the artist's pool row is marked as crawled.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AllYoutubeCrawer {
	
	HttpClient mHttpClient = null;
    private String mMusicXmlUrl;
    
    /**
     * Page size assumed when deciding to stop paging: the loop ends once total is at most page
     * number times 100.
     */
    private int mAPIPerPage = 100;
    
	public AllYoutubeCrawer(){
		 initHttpClient();
	}
	
    public void setMusicXmlUrl(String musicXmlUrl){
    	mMusicXmlUrl = musicXmlUrl;
    }
    
	
	public void initHttpClient(){
		mHttpClient = new HttpClient();
		// Sets a 10-second socket read timeout, refuses circular redirects and sets socket linger
		// to 1.
		mHttpClient.getParams().setSoTimeout(10*1000);
		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger", 1);
	}
	
	public String executeHttpMethod(String url) throws Exception{
		
		String resResult = "";
		BufferedReader reader = null;
		
		GetMethod getMethod = null;		
		
		try{
			getMethod = new GetMethod(url);
			
			getMethod.getParams().setCookiePolicy("compatibility");
			
			// Only status 200 reads the body; any other status throws.
			int httpCode = mHttpClient.executeMethod(getMethod);
			System.out.println("");
				
			// Read the content
			if(httpCode == 200) {
				InputStream is = getMethod.getResponseBodyAsStream();
	
				reader = new BufferedReader(new InputStreamReader(is,"utf-8"));

				StringBuffer sb = new StringBuffer();
				String strLine;
				while((strLine = reader.readLine()) != null) {					
					sb.append(strLine);
					// A line separator is appended after every line, so a non-empty result always
					// ends with one.
					sb.append(System.getProperty("line.separator"));
				}

				resResult = sb.toString();
				
			}else{
				// This exception is caught just below, like any other failure in the block, and
				// rethrown as a new Exception whose message adds the "ArtistHomeImp.HTTP Method
				// Exception : " prefix.
				throw new Exception("ArtistHomeImp.httpMethodError");
			}
		
		}catch(Exception e){
			
			String strMsg = "ArtistHomeImp.HTTP Method Exception : " + e.getMessage();
			throw new Exception(strMsg);
			
		}finally{
			// Runs on success and failure alike, closing the reader and releasing the connection;
			// errors while closing are printed, not thrown.
			try{if(reader != null)reader.close();}catch (Exception e) {e.printStackTrace();}
			try{if(getMethod != null)getMethod.releaseConnection();}catch (Exception e) {e.printStackTrace();}
		}
					
		return resResult;
	}

	
	/**
	 * Returns how many title-matching videos were processed. Exceptions are printed, not thrown,
	 * and the count reached so far is returned. TrackXmlUrl must already contain a query string
	 * because "&page=N" is appended. The caller owns conn, which is never closed here.
	 */
	public int updateMusicList(Connection conn, String artistid, String artistnm, String poolid, String TrackXmlUrl){

		int trackCNT = 0;
		
		PreparedStatement y_music_insert = null;
		PreparedStatement qminstance_insert = null;
		PreparedStatement y_music_select = null;
		PreparedStatement y_music_select1 = null;
		PreparedStatement qminstance_select = null;
		PreparedStatement qmartistpool_update = null;
		
		 ResultSet rs = null;
		 ResultSet rs1 = null;
		 ResultSet rs2 = null;
		
		// Page 1 is fetched here only to check emptiness and status; the loop below fetches it
		// again.
		String crawlUrl = TrackXmlUrl + "&page=" + 1;
		
		 

		try
		{
			String resResult = executeHttpMethod(crawlUrl); // 노드 xml을 가져온다
		
			// An empty body returns 0; a non-200 response throws inside executeHttpMethod, is
			// caught below, and also returns 0.
			if(resResult.trim().equals("")){
				return 0;
			}	
		
			Document xmldoc = XMLUtil.parseFromXMLString(resResult);
			Element rootElement =  xmldoc.getDocumentElement();
		
			NodeList nodeList = null;
		
			String statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");
		
			// A root status of "fail" skips everything, including the qmartistpool update.
			if(statusNM.equals("fail")){
				// 트랙 없음: 아무것도 하지 않는다.
			}else{		
			
				String strTotal = XMLUtil.getTextValueOf(rootElement, "total");
				
				int totalCNT =0;
				// A missing or non-numeric total becomes 0, so the loop stops after its first
				// successful page, since 0 <= 1*100.
				try{
					totalCNT =Integer.parseInt(strTotal);
				} catch (Exception e) {
					totalCNT =0;
				}
				
				StringBuffer sbSql = new StringBuffer();
			
				//Y_music 테이블에 쓸것.
				sbSql.setLength(0);
				sbSql.append("INSERT INTO Y_music(title, artistNM, artistID, playURL, videoid, thumbnailURL)");
				sbSql.append("values (?, ?, ?, ?, ?, ?)");
				y_music_insert =conn.prepareStatement(sbSql.toString());
			
				//qminstance 에 쓸것.
				sbSql.setLength(0);
				sbSql.append("INSERT INTO qminstance (itrackNM, itrackid, iartistID,iartistNM, playURL, sourceCD, createDT, updateDT,activeYN, isMap,idxState)");
				// Only five values are bound per row; source code, timestamps and flags are fixed
				// in the SQL.
				sbSql.append("\t\tvalues (?, ?, ?, ?, ?, 'Y',getutcdate(), getutcdate(), 'Y', 'N','N')");
				qminstance_insert =conn.prepareStatement(sbSql.toString());
				
				//Y_music 테이블 중복 검사용.
				sbSql.setLength(0);
				sbSql.append("select count(*) as cout from Y_music(nolock) where videoid =?");
				y_music_select =conn.prepareStatement(sbSql.toString());
				
				//qminstance 테이블 중복 검사용.
				sbSql.setLength(0);
				sbSql.append("select count(*) as cout from qminstance(nolock) where playurl =?");
				qminstance_select =conn.prepareStatement(sbSql.toString());			
				
				//qminstance에 musicid를 넣기 위해  musicid 가져온다.
				sbSql.setLength(0);
				// Retrieves the musicid of the Y_music row inserted moments earlier, matched by
				// play URL.
				sbSql.append("select top 1 musicid from Y_music(nolock) where playurl =?");
				y_music_select1 =conn.prepareStatement(sbSql.toString());
			
				
				//qmartistpool에  iscrawl='Y' 처리용.
				sbSql.setLength(0);
				sbSql.append("UPDATE qmartistpool SET iscrawl = 'Y', updatedt = getutcdate() WHERE poolid =?"); 			
				qmartistpool_update = conn.prepareStatement(sbSql.toString());
				
				// 최대 9페이지까지 수집한다.
				TrackXmlUrl = TrackXmlUrl + "&page=";
				// Pages 1 through 9.
				for(int i=1;i<10;i++){
					
					crawlUrl = TrackXmlUrl +i;				
					resResult = executeHttpMethod(crawlUrl); // 노드 xml을 가져온다
					
					// Unlike the first fetch, there is no empty-body check here; a parse failure
					// ends the whole crawl through the outer catch.
					xmldoc = XMLUtil.parseFromXMLString(resResult);
					rootElement =  xmldoc.getDocumentElement();   
					statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");
					
					// A failed page is skipped without breaking, so later pages are still fetched.
					if(statusNM.equals("fail")){						
						// 실패한 페이지는 건너뛴다.
					}else{					
						nodeList = xmldoc.getElementsByTagName("video");
						
						for(int j=0;j<nodeList.getLength();j++){
							
							System.out.println("1.노드 : "+j);

							String videoid = XMLUtil.getTextValueOf(nodeList.item(j), "id");	//videoid
							String title = XMLUtil.getTextValueOf(nodeList.item(j), "title");	//타이틀(가수이름,곡명)
							
							
							/****************************
							// 가수이름 처리
							// (타이틀 앞/뒤에 가수이름이 있는지 체크)
							 ***************************/
							
							if((!title.startsWith(artistnm)) && (!title.endsWith(artistnm))){
								continue;
							}
							
							System.out.println("2.가수이름 처리 : "+j);
							
							String playURL = XMLUtil.getTextValueOf(nodeList.item(j), "url");	// 	play url
							String thumbnailURL = XMLUtil.getTextValueOf(nodeList.item(j), "thumbnail_url");						
							
							
							/*******************************************************************
							 *  y_music Table에 insert 및 qminstance 테이블에 insert
							 ******************************************************************/				
				
							y_music_select.setString(1,videoid);
							rs = y_music_select.executeQuery();	
							
							System.out.println("3.Y_music에  중복체크 : "+j);
							
							// A count query returns one row; a count below 1 means the videoid is
							// not yet in Y_music.
							if(rs.next()){
								
								if(rs.getInt("cout") < 1 ){

									System.out.println("4.Y_music에  중복체크 : "+j);
																	
									y_music_insert.setString(1, title);
									y_music_insert.setString(2, artistnm);
									y_music_insert.setString(3, artistid);
									y_music_insert.setString(4, playURL);
									y_music_insert.setString(5, videoid);
									y_music_insert.setString(6, thumbnailURL);
								
									y_music_insert.executeUpdate();

									System.out.println("5.Y_music에  insert : "+j);
									
									// The qminstance check runs only for a video just inserted
									// into Y_music.
									qminstance_select.setString(1, playURL);
									rs1 = qminstance_select.executeQuery();
									
									if(rs1.next()){
										
										if(rs1.getInt("cout") < 1 ){
											
											System.out.println("6.qminstance에  중복체크 : "+j);
											
											qminstance_insert.setString(1, title);
										
											y_music_select1.setString(1, playURL);
											rs2 = y_music_select1.executeQuery();
											
											if(rs2.next()){
												System.out.println("7.ymusic에서 musicid : "+rs2.getString("musicid"));
												
												System.out.println("8.ymusic에서 musicid값 가져오기 : "+j);
																							
												qminstance_insert.setString(2, rs2.getString("musicid"));
												
											}
											// rs2 is closed on every iteration, so each video runs
											// a fresh lookup.
											try{if(rs2 != null)rs2.close();rs2 = null;}catch(Exception e)	{}
											
											qminstance_insert.setString(3, artistid);
											qminstance_insert.setString(4, artistnm);
											qminstance_insert.setString(5, playURL);									
											qminstance_insert.executeUpdate();
											
											System.out.println("9.qminstance에  insert : "+j);
											
										}							
									}
									try{if(rs1 != null)rs1.close(); rs1 = null;}catch(Exception e){}
									
									System.out.println(artistnm +" - "+playURL+"  INSERT!!");
								}
								// Counts both newly inserted videos and ones already present in
								// Y_music.
								trackCNT ++;
							}
							try{if(rs != null)rs.close(); rs = null;}catch(Exception e){}
						}
						System.out.print("=== artistNM:"+artistnm +" totalCNT="+totalCNT+" Page="+i+" insert record="+trackCNT+"\n");		
						// Example: with total 150, page 1 continues (150 > 100) and page 2 breaks
						// (150 <= 200).
						if(totalCNT <= (i*mAPIPerPage)) break;
					}
				}
				// Reached even when no video was inserted, but not when an exception escapes the
				// loop.
				qmartistpool_update.setString(1, poolid);
				qmartistpool_update.executeUpdate();			
			}
		}
		catch(Exception e)
		{
			// Rows inserted before the failure are not undone here; whether they persist depends
			// on the caller's connection commit mode.
			System.err.println("==> Error Artist : " + artistnm + " <"+ artistid +">");
			e.printStackTrace();
		}finally{
			
			// Closes every result set and statement that was opened, but not the connection.
			try{if(rs != null)rs.close(); rs = null;}catch(Exception e){}
			try{if(rs1 != null)rs1.close(); rs1 = null;}catch(Exception e){}
			try{if(rs2 != null)rs2.close(); rs2 = null;}catch(Exception e){}

			try{if(y_music_insert != null)y_music_insert.close(); y_music_insert = null;}	catch(Exception e)	{}
			try{if(qminstance_insert != null)qminstance_insert.close(); qminstance_insert = null;}	catch(Exception e)	{}
			try{if(y_music_select != null)y_music_select.close(); y_music_select = null;}catch(Exception e){}
			try{if(y_music_select1 != null)y_music_select1.close(); y_music_select1 = null;}	catch(Exception e)	{}
			try{if(qminstance_select != null)qminstance_select.close(); qminstance_select = null;}catch(Exception e){}
			try{if(qmartistpool_update != null)qmartistpool_update.close(); qmartistpool_update = null;}catch(Exception e){}
		}
		
		return trackCNT;

	}
	
	/**
	 * Prints the message with the current date as a prefix.
	 */
	public static void logOut(String str){
		System.out.println(new Date().toString() + "] " + str);
	}
	
	
	/**
	 * Null or blank input returns 0. Otherwise the untrimmed string is parsed, so " 12" throws
	 * NumberFormatException even though it passes the trimmed blank check.
	 */
	public int integerCheck(String num) {
	    if (num == null || num.trim().equals(""))
	        return 0;
	    else
	        return Integer.parseInt(num);
	}

}
