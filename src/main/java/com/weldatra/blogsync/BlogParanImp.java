/*
 * Crawls one vendor blog by mBlogID the same way as BlogNaverImp: a shared HttpClient set up at
 * construction, executeHttpMethod to fetch pages as text, and regular expressions over the HTML.
 * crawlingBlogTitle sets mBlogTitle and returns a status code. updateBgmList follows a chain of
 * three pages (blog, player iframe, playlist frame) to upsert background-music entries into
 * t_bgmlist. checkingService makes no network call and always reports the site as running.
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

public class BlogParanImp extends BlogHomeImp {
    
    /**
     * Created once per instance by initHttpClient and reused for every page in a crawl chain.
     */
    HttpClient mHttpClient = null; // HTTP Method를 위한 멤버
    
    public BlogParanImp( ) { 
        super( );
        mVendor  = "paran";
        mBlogID  = "";
        mBlogTitle = "";
        initHttpClient();
    }
    
    public BlogParanImp( String blogID ) { 
        super( );
        mVendor  = "paran";
        mBlogID  = blogID;
        mBlogTitle = "";        
        initHttpClient();
    }
    
    /**
     * Uses the same settings as BlogNaverImp: a 10,000 ms read timeout, no circular redirects and
     * a socket linger of 1 second.
     */
    public void initHttpClient( ) { 
        mHttpClient = new HttpClient();
        mHttpClient.getParams().setSoTimeout(1000*10);
        mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false );
        mHttpClient.getParams().setParameter("http.socket.linger",1);     
    }
    
    /**
     * Returns the body of a 200 response joined line by line with the platform separator. Any
     * other status or failure is rethrown with a "ParanImp.HTTP Method Exception : " prefix for
     * the caller's catch block.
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
                // The bytes are decoded with the JVM default charset, since none is given.
                br = new BufferedReader(new InputStreamReader(is) );                
                StringBuffer sb = new StringBuffer();
                String strLine;
                while ((strLine = br.readLine()) != null) { 
                   sb.append(strLine);
                   sb.append(System.getProperty("line.separator"));
                }           
                resResult = sb.toString();                        
            } else { 
                throw new Exception("ParanImp.httpMethodError");
            }
        } catch( Exception e ) { 
            String strMsg = "ParanImp.HTTP Method Exception : " + e.getMessage();
            throw new Exception( strMsg );
        } finally { 
            try { if( br != null ) {  br.close(); } } catch( Exception e ) { e.printStackTrace(); }
            // Released in finally, so the connection goes back to the client even when reading or
            // the status check fails.
            try { if( method != null ) { method.releaseConnection(); } } catch( Exception e ) { e.printStackTrace(); }
        }
        
        return resResult;
    }
    
    /**
     * Returns -1 when the page redirects to the no-blog notice, 0 when the fetch fails, and 1
     * otherwise, even if no title matched.
     */
    public int crawlingBlogTitle() { 
        
        int retCode = 1;
        mBlogTitle = "";
        
        try { 
            String url = "http://blog.paran.com/" + mBlogID;
            // Captures everything before the first '‥' and the space in front of it. For example,
            // "<title>Diary ‥ 파란 ∽ 블로그</title>" gives "Diary", which unlike in BlogNaverImp is not
            // trimmed afterwards.
            Pattern titlePattern  = Pattern.compile("<title>([^\\‥]*) \\‥ 파란 \\∽ 블로그</title>");
            Pattern withdrawalPattern = Pattern.compile("<META HTTP-EQUIV='REFRESH' content='0; url=http://blog\\.paran\\.com/gongji/noblogid\\.html'>");
            
            
            String resResult = executeHttpMethod( url );
            
            Matcher withdrawalMatcher = withdrawalPattern.matcher( resResult );
            if( withdrawalMatcher.find( ) ) { 
                retCode =  -1;
            } else { //일단은 항상 1로 기록 
                Matcher m = titlePattern.matcher( resResult );
                // The last match wins if the title pattern appears more than once.
                while( m.find( ) ) { 
                    mBlogTitle = m.group(1);
                }                
                retCode = 1;
            }            
        } catch( Exception e ) { 
            retCode =  0;
            System.out.println("ParanImp.crawlingBlogTitle:" + e.getMessage());
        }
        
        return retCode;        
    }
    
    /**
     * Returns the number of upsert statements run, or 0 when a link in the chain is missing or any
     * step throws.
     */
    public int updateBgmList( Connection conn) { 
        int musicCount = 0;
        PreparedStatement pstmt = null;
        try {
            // Runs before any fetch, so it takes effect even on the early returns below.
            updateOpenBgm( conn, "N" );
            
            String blogUrl = "http://blog.paran.com/" + mBlogID;
            String resResult = executeHttpMethod( blogUrl );
            
            Pattern pattern = Pattern.compile("iframe name=['\"]*bgmplayer['\"]* src=['\"]*([^'\"]*)['\"]*");
            Matcher matcher = pattern.matcher( resResult );
            String bgmPlayerUrl = "";
            // Keeps the src of the last bgmplayer iframe, which is then fetched unchanged.
            while( matcher.find( ) ) {
                bgmPlayerUrl = matcher.group(1);
            }
            
            if( bgmPlayerUrl.equals( "" )) { 
                return 0;
            }
                        
            resResult = executeHttpMethod( bgmPlayerUrl );
            
            pattern = Pattern.compile("<FRAME title='player' SRC='player7.asp([^']*)");
            matcher = pattern.matcher( resResult );
            String bgmListUrl = "";
            while( matcher.find( ) ) {
                // Only the part after player7.asp is taken from the page and appended to the fixed
                // base URL. For example, "?id=5" yields .../player7.asp?id=5, and the last frame
                // found wins.
                bgmListUrl = "http://clickpop.paran.com/bgm/blog2/player7.asp" + matcher.group(1); 
            }
            
            if( bgmListUrl.equals( "" ) ) { 
                return 0;
            }
            
            resResult = executeHttpMethod( bgmListUrl );
            // Group 3 is the song key, 4 the title and 5 the artist, each taken as the literal
            // text inside escape(...). Groups 1 and 2 are matched but not stored.
            pattern = Pattern.compile("add_playList\\('(\\d*)','([^']*)','([^']*)',escape\\('([^']*)'\\),escape\\('([^']*)'\\)");
            matcher = pattern.matcher( resResult );
            
            // Same upsert as BlogNaverImp: a repeat of the unique key refreshes dt, sets isopen to
            // 'Y' and rewrites songkey from parameter 9.
            String query = "INSERT INTO t_bgmlist( blogid, vendor, songtitle, artistname, songkey, " +
                   "isopen, isfirst, orgkey, dt, createdt) " + 
                   "VALUES( ?,?,?,?,?,?,?,?, now(),now()) " +
                   "ON DUPLICATE KEY UPDATE dt = now(), isopen='Y', songkey=?";
            pstmt = conn.prepareStatement(query);
            
            while( matcher.find( ) ) {
                String songTitle  = matcher.group(4).trim();
                String artistName = matcher.group(5).trim();
                String songKey    = matcher.group(3).trim();
                
                // Incomplete entries, and those whose title or artist contains "??", are skipped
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
                    musicCount++;
                }
            }            
        } catch( Exception e ) { 
            // Reset on any failure, although statements already executed are not undone by this
            // method.
            musicCount = 0;
            System.out.println("ParanImp.updateBgmList :" + e.getMessage() );
        } finally { 
            try { if( pstmt != null ) { pstmt.close(); } } catch( Exception ignore) { }
        }                
        
        return musicCount;
    }
    
    /**
     * Never contacts the site.
     */
    public boolean checkingService() { 
        return true;
    }
}
