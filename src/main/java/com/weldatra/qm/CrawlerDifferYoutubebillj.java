/*
 * Runs as a polling daemon that reads database and crawl settings from an XML config, then
 * connects to SQL Server, marks pending artist rows, and passes each artist from the configured
 * query to YoutubeDifferCrawbill.updateMusicList with a per-artist search URL. State is shared
 * through static fields: getConnectionData fills the connection settings and main fills
 * ArtistQuery and TrackXmlUrl, so main must parse the config before its loop calls crawlTrack. The
 * connection is closed and set to null after every loop pass, so each pass that crawls opens a new
 * one.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrawlerDifferYoutubebillj{

    /**
     * Defaults that stay in effect only when the config has no Connection element; otherwise
     * getConnectionData replaces them.
     */
    static String dbmsName = "MSSQL";
    static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    static String dbURL = "jdbc:sqlserver://localhost:1435;databaseName=Siren_Test";
    static String dbUser = "sa";
    static String dbPass = "";
    /**
     * Set by crawlTrack to the run's start day in yyyyMMdd form.
     */
    static String executeDate = "";    
    
   
    
    static int makeHour = 5;
   static String outputDir = "E:\\";
     static String cySongkeyDate ="";
    /**
     * When false, main stops after a single loop pass instead of sleeping and repeating.
     */
    static boolean daemonMode=true;
    
    /**
     * Assigned in main; moves every artist row from flag N to W at the start of each crawl pass.
     */
    static String lockArtist = ""; // 플래그 세팅
    static String selectArtist = ""; // 아티스트 셀렉트 쿼리 
    static String completeArtist = "";
    static String ArtistQuery = "";
    /**
     * Configured base URL plus fixed query parameters, ending in "tag=" so an encoded artist name
     * can be appended.
     */
    static String TrackXmlUrl = "";
    /**
     * Per-artist working copy, rebuilt from TrackXmlUrl for every row so names never pile up.
     */
    static String TrackXmlUrl1 = "";
    
    
    
    public static void main(String[] args) {
        Connection conn=null;
        Statement stmt=null;
        String siteName = "Youtube"; 
        
        // 5*1000*60 = 300000 ms, the sleep between loop passes.
        long milliSecond = 5*1000*60; //5분
        String strMilliSec = ""+milliSecond;
        String confFile = "C:\\Siren\\Daemon\\CrawlerMyspace.xml";
        lockArtist = "UPDATE Y_artist SET flag='W' WHERE flag='N'";
        
        try {
            
           

            if(args.length > 0){
                confFile = args[0];    
            }

            // Falls back to 60000 ms (one minute) if the text does not parse.
            try{
                milliSecond = Long.parseLong(strMilliSec);
            }catch(Exception e){  
                milliSecond = 1000*60; //1분
            }

            logOut("START "+siteName+" CRAWLER");
            logOut("Parsing config xml : "+confFile);

            Document xmldoc = XMLUtil.parseFromFile(confFile);
            NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
            // Only the first Connection element is read.
            if(conNodeList.getLength() > 0){
                getConnectionData(conNodeList.item(0));
            }
            String strUrl = dbURL+";user="+dbUser+";password="+dbPass;

            NodeList musicNodeList = xmldoc.getDocumentElement().getElementsByTagName("CrawlTrackYoutube");
            
            ArtistQuery = XMLUtil.getTextValueOf(musicNodeList.item(0), "ArtistQuery");
            TrackXmlUrl = XMLUtil.getTextValueOf(musicNodeList.item(0), "TrackXmlUrl");
            // 모든 요청해야하는 정보 추가
            TrackXmlUrl+="method=youtube.videos.list_by_category_and_tag&" ;
            TrackXmlUrl+="dev_id=YOUTUBE_DEV_ID&" ;
            TrackXmlUrl+="category_id=10&" ;
            TrackXmlUrl+="per_page=100" ;
            TrackXmlUrl+="&tag=";

            // Starts at 0 so the first pass crawls at once. Each crawl then pushes it to now +
            // 86400000 ms (24 h), so with 5-minute sleeps the passes in between only sleep.
            long oneHourTimeStamp = 0;
            while(true){
                try{
                	long nowTimeStamp = System.currentTimeMillis();
                	if(nowTimeStamp - oneHourTimeStamp > 0) {
                		oneHourTimeStamp = nowTimeStamp + (1000*60*60*24);
                        
                        if(conn==null) conn = getConnection(strUrl);
                        stmt = conn.createStatement();
                        // Runs before crawlTrack so pending rows are flagged W before the artist
                        // query is read.
                        stmt.executeUpdate(lockArtist);
                        System.out.println(TrackXmlUrl);
                          crawlTrack(conn); // 곡 정보
                	}
                    
                }catch(Exception e) {
                    System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
                }finally {
                    // Closing and nulling here makes the next crawling pass reconnect through
                    // getConnection.
                    try{
                        if (conn != null) conn.close();
                    } catch (Exception e1) {}
                    conn = null;
                }
                if(daemonMode == false) {
                    break;
                }
                try{
                    Thread.sleep(milliSecond);
                }catch (InterruptedException ie) {}
                System.out.print(".");
            }
            
        } catch(Exception e){
            System.out.println("===========================================================");
            
            e.printStackTrace();
        } 
        
        System.out.println("===========================================================");

        logOut("END "+siteName+" CRAWLER");      
    }

    

    

   
    public static void crawlTrack(Connection conn){ 
      
         Statement stmt = null;
         ResultSet rs = null;
         HashMap hm = null;
         
         
         try{
          
              logOut("Crawling Track in Youtube - JOB START.");
     
              Calendar startDate = Calendar.getInstance();
              SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
              executeDate = formatter.format(startDate.getTime());
              int recordCount = 0;
              YoutubeDifferCrawbill trackCrawl = new YoutubeDifferCrawbill();
              
              int i = 1;    
              stmt = conn.createStatement();
              rs = stmt.executeQuery(ArtistQuery);
               
               
   // Rows whose artistnm is null are skipped without advancing i.
   while(rs.next()){ 
	   if (rs.getString("artistnm") == null) continue;
	   
	   TrackXmlUrl1=TrackXmlUrl; // 기본 xml파싱 
       
    System.out.println(" ");
    logOut("["+i+"] " + rs.getString("artistid"));
    logOut("["+i+"] " + rs.getString("artistnm"));
    
    // xml파싱 링크에 검색하고자 하는 가수 이름 추가(한글)
    TrackXmlUrl1+=URLEncoder.encode(rs.getString("artistnm"),"utf-8");
   
       
        // Each artist's return value is added to recordCount.
        recordCount += trackCrawl.updateMusicList(conn, String.valueOf(rs.getInt("artistid")),String.valueOf(rs.getString("artistnm")),  TrackXmlUrl1);
   
       
        TrackXmlUrl1="";
         
       
          i++;
         
}


Calendar endDate = Calendar.getInstance();
// Elapsed milliseconds; diff/1000 in the log truncates to whole seconds, e.g. 4999 ms logs 4.
long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();

System.out.println(" ");
           
// i starts at 1 and rises once per processed artist, so three artists log a count of 4.
logOut(">> Music Total Count = " +(i)+ ",  Duration=" + diff/1000 +"초");
logOut("=== Crawling Track in Youtube - JOB COMPLETE. ===");
         }catch(Exception e)
         {
                    System.out.println("Crawling Track in Youtube : caught a " + e.getClass() + "\n with message: " + e.getMessage());
         }
          
            
        }
       
   public static void logOut(String str){
        System.out.println((new Date()).toString() + "] " + str);
    }

    /**
     * Loads the driver class named by dbDriver, possibly from config, before opening the URL.
     * Failures propagate to main's loop handler.
     */
    public static Connection getConnection(String strUrl) throws Exception {
        System.out.println("Connection DBMS...");         
        Class.forName(dbDriver).newInstance();
        return DriverManager.getConnection(strUrl);
    }

    public static void getConnectionData(Node connectionNode){
        // On an exception the fields set before the failing read keep their new values and the
        // rest keep their defaults.
        try{
            dbmsName = XMLUtil.getTextValueOf(connectionNode,"DBMSName");
            dbDriver = XMLUtil.getTextValueOf(connectionNode,"Driver");
            dbURL = XMLUtil.getTextValueOf(connectionNode,"URL");
            dbUser = XMLUtil.getTextValueOf(connectionNode,"UserID");
            dbPass = XMLUtil.getTextValueOf(connectionNode,"Password");
           
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
