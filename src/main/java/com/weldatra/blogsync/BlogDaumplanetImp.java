/*
 * Crawls a Daum planet blog over HTTP and syncs its title and background-music list into the
 * database, as the "daum" vendor variant of BlogHomeImp. crawlingBlogTitle first turns the plain
 * blog ID into an encoded home key through the gate page, then reads the title from the home page.
 * updateBgmList reuses that key, so crawlingBlogTitle must run first on the same instance. Every
 * page is fetched through executeHttpMethod on the one HttpClient that both constructors build.
 */
package com.weldatra.blogsync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class BlogDaumplanetImp extends BlogHomeImp {
	/**
	 * Home key parsed by crawlingBlogTitle; it is "" until then, and stays "" when the gate page
	 * holds no redirect.
	 */
	String mEncodedBlogID;
	HttpClient mHttpClient = null;
	public BlogDaumplanetImp() {
		super();
		mVendor = "daum";
		mBlogID = "";
		mBlogTitle = "";
		mEncodedBlogID = "";
		initHttpClient();
	}
	public BlogDaumplanetImp(String blogID){
		super();
		mVendor = "daum";
		mBlogID = blogID;
		mBlogTitle = "";
		mEncodedBlogID = "";
		initHttpClient();
		
		
	}
	/**
	 * Socket reads time out after 10000 ms, so a stalled server ends in an exception rather than a
	 * hang; circular redirects are refused.
	 */
	public void initHttpClient() {
        mHttpClient = new HttpClient();
        mHttpClient.getParams().setSoTimeout(10000);
        mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
        mHttpClient.getParams().setParameter("http.socket.linger",1);
           
    }
	@Override
    public String executeHttpMethod(String url) throws Exception{
        String resResult = "";
        String strLine = "";
        BufferedReader reader = null;
        GetMethod getMethod = null;
        
        try {
            getMethod = new GetMethod(url);
           
            int httpCode = mHttpClient.executeMethod(getMethod);
                               
            // Only status 200 yields a body. Any other status is thrown and then rewrapped by the
            // catch below, so its message reads "DaumplanetImp.HTTP Method Exception :
            // DaumplanetImp.httpMethodError".
            if ( httpCode == 200 ) {
                InputStream is = getMethod.getResponseBodyAsStream();
                reader = new BufferedReader( new InputStreamReader(is));
                StringBuffer sb = new StringBuffer();
                
                while(( strLine = reader.readLine()) != null ) {
                    sb.append(strLine).append(System.getProperty("line.separator"));
                }
                resResult = sb.toString();
                
            } else {
                throw new Exception("DaumplanetImp.httpMethodError");
            }                               
            
        } catch( Exception e) {
            String strMsg = "DaumplanetImp.HTTP Method Exception : " + e.getMessage();
            throw new Exception(strMsg);
        } finally {
            try { if ( reader != null ){ reader.close(); reader = null;}} catch( Exception e) {e.printStackTrace();}
            try { if ( getMethod != null ){ getMethod.releaseConnection(); getMethod = null;}} catch( Exception e) {e.printStackTrace();}
        }
        
        return resResult;
    }
	
	/**
	 * Fetches the gate page and captures the PCPHOMEUSER value from the script that points the
	 * mainArea frame at the home page. If several matches appear the last wins; if none, the
	 * result is "". Fetch errors are printed and rethrown with a prefix.
	 */
	String crawlingEncodedBlogID(String blogid) throws Exception{
		String encodedID = "";
		try {
			String url = "http://planet.daum.net/pcp/Gate.do?daumid="+blogid;
	
			String resResult = executeHttpMethod(url);
	
			Pattern pattern = Pattern.compile("frames\\['mainArea'\\]\\.window\\.location\\.href = \"/pcp/home/ShowHome\\.do\\?PCPHOMEUSER=([^\"]*)\"");
			Matcher matcher = pattern.matcher(resResult);
	
			while (matcher.find()) {
				encodedID = matcher.group(1);
			}
		} catch (Exception e) {
			System.out.println("Daumplanet.crawlingEncodedBlogID : " + e.getMessage());
			throw new Exception("Daumplanet.crawlingEncodedBlogID : " + e.getMessage());
		}
		return encodedID;
	}
	/**
	 * Returns -1 when no home key is found, 0 on any exception, and otherwise 1. It returns 1 even
	 * when no title link matches, which leaves mBlogTitle as "".
	 */
	@Override
	public int crawlingBlogTitle() {
		int retCode = 1;
		mBlogTitle = "";
		try {
			mEncodedBlogID = crawlingEncodedBlogID(mBlogID);

			if (mEncodedBlogID.equals("")) {
                // 다른사용자가 접근할 수 없는 블로그인 경우
                return -1;
            }				
			String url = "http://planet.daum.net/pcp/home/ShowHome.do?PCPHOMEUSER="+mEncodedBlogID;
	
			String resResult = executeHttpMethod(url);
	
			// The title is the text of the anchor that links back to the same home key; as above,
			// the last match is kept.
			Pattern pattern = Pattern.compile("<a href=\"/pcp/home/ShowHome\\.do\\?PCPHOMEUSER="+mEncodedBlogID+"\" style=[^>]*>([^<]*)</a>");
			Matcher matcher = pattern.matcher(resResult);
	
			while (matcher.find()) {
				mBlogTitle = matcher.group(1);
			}			
			
		} catch (Exception e) {
			System.out.println("DaumplanetImp.crawlingBlogTitle:" + e.getMessage());
			retCode = 0;
		}
		
		return retCode;
	}
	@Override
	    public int updateBgmList(Connection conn) {
	     PreparedStatement pstmt = null;
        int musicCount = 0;
        
        // Every open song is closed first, so after the upserts below only songs still listed are
        // open; a song dropped from the blog keeps isopen N.
        try {	           
            // bgm을 일단 다 닫는다
            updateOpenBgm(conn, "N");
                        
            String url = "http://planet.daum.net/pcp/bgm/get_bgm_file.do?PCPHOMEUSER="+mEncodedBlogID;
            String resResult = executeHttpMethod(url);
                    
            // A duplicate key only refreshes dt and reopens the row with isfirst N; a new row is
            // inserted open with isfirst N.
            pstmt = conn.prepareStatement("INSERT INTO t_bgmlist(blogid, vendor, songtitle, artistname, songkey, isopen, isfirst, orgkey, dt, createdt) VALUES(?,?,?,?,?,?,?,?, now(),now()) ON DUPLICATE KEY UPDATE dt = now(), isopen='Y', isfirst='N'");
            
            String[] songlist = resResult.split("\\|");
            
            // The reply is '|'-separated and its first two fields are skipped. For
            // "x|y|Song;Artist;K1|bad" only "Song;Artist;K1" has three ';' fields, so one row is
            // written with K1 as both songkey and orgkey, and the count is 1.
            for( int i = 2; i < songlist.length; i++) {
                String[] songitem = songlist[i].split(";");
                if ( songitem != null && songitem.length >= 3) {
                    // id, vendor, songtitle, artistname, songkey, isopen, isfirst, orgkey
                    pstmt.setString(1, mBlogID);
                    pstmt.setString(2, mVendor);
                    pstmt.setString(3, songitem[0]);
                    pstmt.setString(4, songitem[1]);
                    pstmt.setString(5, songitem[2]);
                    pstmt.setString(6, "Y");
                    pstmt.setString(7, "N");
                    pstmt.setString(8, songitem[2]);
                       
                    pstmt.executeUpdate();         
                    
                    musicCount++;
                }                
            }
          
        } catch( Exception e) {
            System.out.println("DaumplanetImp.updateBgmList :" + e.getMessage());
            musicCount = 0;            
        } finally {
            try { if ( pstmt != null) pstmt.close();} catch(Exception e) {}
        }
        
        return musicCount;
	    }
	
	/**
	 * Always reports the service as available.
	 */
	@Override
	    public boolean checkingService() {
	        return true;
	    }

}
