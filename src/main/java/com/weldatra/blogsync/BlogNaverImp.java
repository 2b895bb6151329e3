/*
 * Crawls one vendor blog identified by mBlogID. It builds page URLs from the ID, fetches them with
 * executeHttpMethod over a shared HttpClient configured at construction, and scans the returned
 * HTML with regular expressions. crawlingBlogTitle classifies the blog and stores its title in
 * mBlogTitle. updateBgmList upserts the blog's background-music entries into t_bgmlist through a
 * caller-supplied JDBC connection, and checkingService reports whether the site shows its
 * maintenance page. Each of these three public crawl methods catches its own exceptions and turns
 * them into a return value.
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
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

@SuppressWarnings("deprecation")
public class BlogNaverImp extends BlogHomeImp {
    
    /**
     * One client per instance, created by initHttpClient from both constructors and reused by
     * every fetch.
     */
    HttpClient mHttpClient = null; // HTTP Method를 위한 멤버
    
    /**
     * Leaves mBlogID empty, so any URL built later ends with an empty ID until mBlogID is set.
     */
    public BlogNaverImp( ) { 
        super( );
        mVendor  = "naver";
        mBlogID  = "";
        mBlogTitle = "";
        initHttpClient();
    }
    
    public BlogNaverImp( String blogID ) { 
        super( );
        mVendor  = "naver";
        mBlogID  = blogID;
        mBlogTitle = "";        
        initHttpClient();
    }
    
    /**
     * The read timeout is 1000*10 = 10,000 ms, circular redirects make the request fail instead of
     * looping, and socket linger is set to 1 second.
     */
    public void initHttpClient( ) { 
        mHttpClient = new HttpClient();
        mHttpClient.getParams().setSoTimeout(1000*10);
        mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false );
        mHttpClient.getParams().setParameter("http.socket.linger",1);     
    }
    
    /**
     * Issues a GET and returns the whole body as text, with each line followed by the platform
     * line separator, so a body "a\nb" becomes "a"+sep+"b"+sep. Any status other than 200, and any
     * I/O failure, surfaces as an Exception whose message is prefixed with "NaverImp.HTTP Method
     * Exception : ", which the callers catch themselves.
     */
    public String executeHttpMethod( String url ) throws Exception { 
        String    resResult = "";
        BufferedReader br   = null;
        GetMethod method    = null;    
        try { 
            
            method = new GetMethod(url);
            
            int httpCode = mHttpClient.executeMethod(method);
            
            if(httpCode == HttpStatus.SC_OK) { 
                InputStream is = method.getResponseBodyAsStream();             
                // No charset is given, so the bytes are decoded with the JVM default charset.
                br = new BufferedReader(new InputStreamReader(is) );                
                StringBuffer sb = new StringBuffer();
                String strLine;
                while ((strLine = br.readLine()) != null) { 
                   sb.append(strLine);
                   sb.append(System.getProperty("line.separator"));
                }           
                resResult = sb.toString();                        
            } else { 
                throw new Exception("NaverImp.httpMethodError");
            }
        } catch( Exception e ) { 
            String strMsg = "NaverImp.HTTP Method Exception : " + e.getMessage();
            throw new Exception( strMsg );
        } finally { 
            // Each cleanup step has its own try, so a failed close still lets the connection be
            // released.
            try { if( br != null ) {  br.close(); } } catch( Exception e ) { e.printStackTrace(); }
            try { if( method != null ) { method.releaseConnection(); } } catch( Exception e ) { e.printStackTrace(); }
        }        
        return resResult;
    }
    
    /**
     * Returns -1 when the error page says the blog does not exist. It returns 0 for any other
     * error page, for a page that references the hidden player with musicYN=0, or for a failed
     * fetch, and 1 otherwise.
     */
    public int crawlingBlogTitle() { 
        
        int retCode = 1;
        // Cleared first, so every path other than a title match leaves it empty.
        mBlogTitle = "";
        
        try { 
            String url = "http://blog.naver.com/" + mBlogID;
            Pattern titlePattern  = Pattern.compile("<title>([^:]*)::\\s+네이버\\s+블로그</title>");
            Pattern errorPattern  = Pattern.compile("background='http://blogimgs\\.naver\\.com/imgs/error_01\\.gif'");
            Pattern playerPattern = Pattern.compile("NBlogHidden\\.nhn\\?blogId="+mBlogID+"&musicYN=0");
                        
            String resResult = executeHttpMethod( url );
            
            Matcher errorMatcher = errorPattern.matcher( resResult );
            
            // The error-page background image marks a page with no normal blog content, and the
            // "no such blog" text then separates a missing blog (-1) from other errors (0).
            if( errorMatcher.find( ) ) { 
                
                Pattern withdrawalPattern  = Pattern.compile("해당 블로그가 없습니다.");
                Matcher withdrawalMatcher = withdrawalPattern.matcher( resResult );
                
                if( withdrawalMatcher.find( ) ) { 
                    retCode =  -1;
                } else { 
                    retCode =  0;    
                }
            } else {
                
                Matcher playerMatcher = playerPattern.matcher( resResult );
                if( playerMatcher.find( ) ) { 
                    
                    retCode =  0;
                } else { 
                    Matcher matcher = titlePattern.matcher( resResult );
                    // Keeps the last match. For example, "<title>My Blog :: 네이버 블로그</title>"
                    // captures "My Blog " and trim gives "My Blog".
                    while( matcher.find( ) ) {
                        mBlogTitle = matcher.group(1).trim( );
                    }                
                    retCode = 1;
                }                
            }
        } catch( Exception e ) { 
            retCode =  0;
            System.out.println("NaverImp.crawlingBlogTitle:" + e.getMessage());
        }        
        return retCode;        
    }
    
    /**
     * Returns the number of upsert statements run, or 0 on a profile redirect, when no entry
     * matches, or on any failure.
     */
    public int updateBgmList( Connection conn) { 
        int musicCount = 0;
        PreparedStatement pstmt = null;        
        try {
            // Called before any fetch, so it runs even when the method returns 0 early or a later
            // step throws.
            updateOpenBgm( conn, "N" );
            
            String  postListUrl = "http://blog.naver.com/PostList.nhn?blogId=" + mBlogID;
            String resResult = executeHttpMethod( postListUrl );
            
            // check regular-blog or blog-in
            Pattern pattern = Pattern.compile("\\.location\\.href\\s*=\\s*'http://profile\\.blog\\.naver\\.com/([^\\.]*)\\.do'");
            Matcher matcher = pattern.matcher(resResult);
            // A match means the page redirects to a profile page, so no music list is fetched and
            // nothing is written.
            if( matcher.find( ) ) {
                return 0;
            }
            
            String  bgmListUrl = "http://blog.naver.com/NBlogHidden.nhn?blogId=" +
                                    mBlogID + "&musicYN=1";
            
            String resResult1 = executeHttpMethod( bgmListUrl );
            // Each addBlogMusic call yields seven groups: group 1 is the title, 4 the artist and 7
            // the song key, while groups 2, 3, 5 and 6 are matched but not stored.
            Pattern pattern1 = Pattern.compile("addBlogMusic\\(\"([^\"]*)\"\\.replace\\(([^\\)]*)\\)[\\s,]*\"(\\d*)\"[\\s,]*\"([^\"]*)\"\\.replace\\(([^\\)]*)\\)[\\s,]*\"(\\d*)\"[\\s,]*\"([^\"]*)\"\\)");
            Matcher matcher1 = pattern1.matcher(resResult1);
            // Parameter 9 reuses the song key. A row hitting an existing key gets dt refreshed,
            // isopen set to 'Y' and songkey rewritten, while its other columns, such as createdt
            // and isfirst, keep their stored values.
            String query = "INSERT INTO t_bgmlist( blogid, vendor, songtitle, artistname, songkey, " +
                           "isopen, isfirst, orgkey, dt, createdt) " + 
                           "VALUES( ?,?,?,?,?,?,?,?, now(),now()) " +
                           "ON DUPLICATE KEY UPDATE dt = now(), isopen='Y', songkey=?";
            pstmt = conn.prepareStatement(query);
            while( matcher1.find( ) ) {
                String songTitle  = matcher1.group(1).trim();
                String artistName = matcher1.group(4).trim();
                String songKey    = matcher1.group(7).trim();
                
                // Entries with an empty field, or with "??" in the title or artist, are skipped
                // and not counted.
                if( songTitle.length( ) != 0 && artistName.length( ) != 0 && 
                    songKey.length( ) != 0 && 
                    ( songTitle.indexOf( "??") < 0 && artistName.indexOf( "??") < 0 ) ) {    

                    pstmt.setString(1, mBlogID );
                    pstmt.setString(2, mVendor );
                    pstmt.setString(3, songTitle );
                    pstmt.setString(4, artistName );
                    pstmt.setString(5, songKey );
                    pstmt.setString(6, "Y" );
                    pstmt.setString(7, "N" );
                    pstmt.setString(8, songKey );
                    pstmt.setString(9, songKey );
                    pstmt.executeUpdate( );                            
                    // Counts executed statements, whether each inserted a new row or updated an
                    // existing one.
                    musicCount++;
                }
            }                
        } catch( Exception e ) { 
            // The count reads 0 even though statements executed before the failure are not rolled
            // back by this method.
            musicCount = 0;
            System.out.println("NaverImp.updateBgmList :" + e.getMessage() );
        } finally { 
            try { if( pstmt != null ) { pstmt.close(); } } catch( Exception ignore) { }
        }                
        return musicCount;
    }    
    /**
     * Returns false only when the error page also contains the maintenance text. A normal page,
     * another error page or a failed fetch all count as running.
     */
    public boolean checkingService() { 
        boolean isRunning = true;
        
        try { 
            String url = "http://blog.naver.com/" + mBlogID;
            Pattern errorPattern  = Pattern.compile("background='http://blogimgs\\.naver\\.com/imgs/error_01\\.gif'");
                        
            String resResult = executeHttpMethod( url );
            
            Matcher errorMatcher = errorPattern.matcher( resResult );
            
            if( errorMatcher.find( ) ) { 
                Pattern checkPattern = Pattern.compile("네이버 블로그 서비스 점검");
                Matcher checkMatcher = checkPattern.matcher( resResult );
                
                if( checkMatcher.find( ) ) { 
                    isRunning =  false;
                }
            } 
        } catch( Exception e ) { 
            isRunning =  true;
            System.out.println("NaverImp.checkingService:" + e.getMessage());
        }        
        return isRunning;        
    }
}
