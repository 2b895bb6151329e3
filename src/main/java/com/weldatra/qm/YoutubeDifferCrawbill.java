/*
 * Crawls a paged XML video feed for one artist and stores the videos that match. updateMusicList
 * reads status and total from page 1, then walks the pages, parsing each one with XMLUtil. It
 * keeps videos whose title starts or ends with the artist name and inserts those not yet in
 * Y_music. When no qminstance row has the same play URL, it adds one that points at the new
 * Y_music musicid. All SQL runs on the caller's connection; the HTTP fetches share one client
 * built in the constructor.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Description: 유튜브 동영상 크롤링</p>
 */

public class YoutubeDifferCrawbill
{
    HttpClient      mHttpClient	= null;

    private String  mMusicXmlUrl = null;
    private int     mAPIPerPage  = 100;

    public YoutubeDifferCrawbill()
    {
        initHttpClient();
    }

    public void setMusicXmlUrl(String musicXmlUrl)
    {
        mMusicXmlUrl = musicXmlUrl;
    }

    public void initHttpClient()
    {
        mHttpClient = new HttpClient();

        mHttpClient.getParams().setSoTimeout(10000);
        mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
        mHttpClient.getParams().setParameter("http.socket.linger",  1);
    }

    public String executeHttpMethod(String strUrl) throws Exception
    {
        String resResult = "";
        
        BufferedReader  reader      = null;
        GetMethod       getMethod   = null;

        try
        {
            getMethod = new GetMethod(strUrl);
            getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
            
            // The returned status decides whether the body is read; output is flushed with a blank
            // line.
            int httpCode = mHttpClient.executeMethod(getMethod);
            System.out.println("");
            
            if (httpCode == HttpStatus.SC_OK)
            {    
                InputStream is = getMethod.getResponseBodyAsStream();
                
                reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

                StringBuffer sb = new StringBuffer();
                String       strLine = null;

                while ((strLine = reader.readLine()) != null)
                {
					sb.append(strLine);
					sb.append(System.getProperty("line.separator"));
				}

                resResult = sb.toString();
            }
            else
            {
                // Non-200 responses throw here and are rewrapped with the same prefix in the catch
                // below.
                throw new Exception("ArtistHomeImp.httpMethodError");
            }
        }
        catch(Exception e)
        {
            String strMsg = "ArtistHomeImp.HTTP Method Exception : " + e.getMessage();
            throw new Exception(strMsg);
        }
        finally
        {
            try{if(reader != null) reader.close();} catch(Exception ex) {ex.printStackTrace();}
            try{if(getMethod != null) getMethod.releaseConnection();} catch(Exception ex) {ex.printStackTrace();}
        }

        return resResult;
    }

	/**
	 * Returns the number of matching videos checked against Y_music, both newly inserted and
	 * already stored. The caller keeps ownership of conn, which is not closed here; on any error
	 * it prints the artist and returns the count so far.
	 */
	public int updateMusicList(Connection conn, String artistid, String artistnm, String TrackXmlUrl)
	{
        String crawlUrl = null;
        String resResult = null;
        
        int trackCNT = 0;
        PreparedStatement pstmt = null;
        Statement stmt = null;

        try
        {
            // Page 1 is fetched here only to read status and total; the loop below fetches it
            // again.
            crawlUrl = TrackXmlUrl + "&page=1";
            resResult = executeHttpMethod(crawlUrl);
            // An empty response ends the method with 0 before any statement is prepared.
            if(resResult.trim().equals("")) return 0;
            
			Document       xmldoc      = XMLUtil.parseFromXMLString(resResult);
			Element        rootElement = xmldoc.getDocumentElement();
			NodeList       nodeList	= null;
			       
			String statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");
			
			if(statusNM.equals("fail")) return 0;
					
			String strTotal = XMLUtil.getTextValueOf(rootElement, "total");
			int totalCNT = 0;
			try
			{
				// A missing or non-numeric total becomes 0, so the page loop does not run.
				totalCNT = Integer.parseInt(strTotal);
			}
			catch(Exception e)
			{
				totalCNT = 0;
			}
	
			StringBuffer sbSql = new StringBuffer();
		    PreparedStatement    stmt1   = null;
		    PreparedStatement    stmt2   = null;
		    PreparedStatement    stmt3   = null;
		    PreparedStatement    pstmt1   = null;
		    ResultSet    rs      = null;
		    ResultSet    rs1     = null;
		    ResultSet    rs3     = null;  
		   
			sbSql.append("INSERT INTO Y_music(title, artistNM, artistID, playURL, videoid, thumbnailURL)");
			sbSql.append("values (?, ?, ?, ?, ?, ?)");	
			         
			pstmt = conn.prepareStatement(sbSql.toString());
			
			sbSql.setLength(0);
		   
			sbSql.append("INSERT INTO qminstance (itrackNM, itrackid, iartistID,iartistNM, playURL, sourceCD, createDT, updateDT,activeYN, isMap,idxState)");
			sbSql.append("		values (?, ?, ?, ?, ?, 'Y',getutcdate(), getutcdate(), 'Y', 'N','N')");	
			         
			pstmt1 = conn.prepareStatement(sbSql.toString());

		
			// i stays 0, so the test only requires totalCNT above zero. page runs from 1 to 9, so
			// at most nine pages are read.
			for(int i =0, page=1; i < totalCNT && page < 10; page++)
			{
			    crawlUrl = TrackXmlUrl + "&page=" + page;
			    resResult = executeHttpMethod(crawlUrl);
			    
				xmldoc      = XMLUtil.parseFromXMLString(resResult);
				rootElement = xmldoc.getDocumentElement();
				  statusNM = XMLUtil.getAttrTextValueOf(rootElement, "status");
				// A page reporting fail is skipped, and the next page is still tried.
				if(statusNM.equals("fail")) continue;
				nodeList	= xmldoc.getElementsByTagName("video");
			       
			    for(int j =0; j < nodeList.getLength(); j++)
				{
					String videoid = XMLUtil.getTextValueOf(nodeList.item(j), "id");
					String title = XMLUtil.getTextValueOf(nodeList.item(j), "title");

					// With artistnm "Foo", "Foo - Song" and "Song by Foo" match, but "Song Foo
					// Live" does not.
					if(title.startsWith(artistnm) || title.endsWith(artistnm))
					{
						String playURL = XMLUtil.getTextValueOf(nodeList.item(j), "url");		
						String thumbnailURL = XMLUtil.getTextValueOf(nodeList.item(j), "thumbnail_url");
	                 
						pstmt.clearParameters();

						
						pstmt.setString(1, title);	
						
						pstmt.setString(2, artistnm);
						pstmt.setString(3, artistid);
						pstmt.setString(4, playURL);
						pstmt.setString(5, videoid);
						pstmt.setString(6, thumbnailURL);
						
					    // count(*) returns one row, so the loop body runs once per matching video.
					    String ArtistQuery1   = "select count(*) as cout from Y_music where videoid = ?";
					    stmt1 = conn.prepareStatement(ArtistQuery1);
					    stmt1.setString(1, videoid);
					    rs = stmt1.executeQuery();
						while(rs.next())
						{
							int count = rs.getInt("cout");
							
							// A videoid already in Y_music is never inserted again by this method.
							if( count < 1 )
							{    								
								pstmt.executeUpdate();
								
								//	qminstance세팅	
								String ArtistQuery2   = "select count(*) as cout from qminstance where playurl = ?";
							    stmt2 = conn.prepareStatement(ArtistQuery2);
							    stmt2.setString(1, playURL);
							    rs1 = stmt2.executeQuery();
							    
							    while(rs1.next()){
							    	int count1 = rs1.getInt("cout");
									if( count1 < 1 )
									{ 
										// Reads back the musicid of the Y_music row just inserted;
										// parameter 2 is set only from this result.
										String ArtistQuery3   = "select top 1 musicid from Y_music where playurl = ?";
										stmt3 = conn.prepareStatement(ArtistQuery3);
										stmt3.setString(1, playURL);
										rs3 = stmt3.executeQuery();
																		
										pstmt1.clearParameters();
										pstmt1.setString(1, title);	
										while(rs3.next())
										{
											System.out.println("rs3 music :"+rs3.getString("musicid"));
											pstmt1.setString(2, rs3.getString("musicid"));						
										}		
											
										rs3.close();
										stmt3.close();
										pstmt1.setString(3, artistid);
										pstmt1.setString(4, artistnm);
										pstmt1.setString(5, playURL);																					
										pstmt1.executeUpdate();
										System.out.println("qm인서트");
									}
							    }
							    rs1.close();
							    stmt2.close();
							    
							    
							}
							
							// Counted whether or not the insert ran.
							trackCNT++;
						}
						rs.close();
						stmt1.close();
	                }
					// Printed once for each video on the page, matching or not.
					System.out.print("=== artistNM:" + artistnm + " totalCNT=" + totalCNT + " Page=" + page + " insert record=" + trackCNT + "\n");
				}
			}
			pstmt1.close();
        }
        catch(Exception e)
        {
            System.err.println("==> Error Artist : " + artistnm + " <" + artistid + ">");
            e.printStackTrace();
        }
        finally
        {
            // pstmt is closed here on every path.
            try{if(pstmt != null) pstmt.close(); pstmt = null;} catch(Exception ex) { }
        }

        return trackCNT;
    }

   

    public static void logOut(String message)
    {
        System.out.println(new Date().toString() + "] " + message);
    }

    public int integerCheck (String num)
    {
        // Null or blank gives 0. Otherwise untrimmed text goes to parseInt, which throws on " 5"
        // or "x".
        if (num == null || num.trim().equals("")) return 0;
        else return Integer.parseInt(num);
    }
}
