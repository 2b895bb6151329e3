/*
 * Runs a periodic harvest over every row of t_memberblog. For each row it fetches the blog's RSS
 * feed through RssClient with a Digester rule file, then upserts the channel into t_rsschannel and
 * its items into t_rssitem. For naver and daum rows not yet marked parsed, it also scrapes a title
 * image into a dated folder and stores the image's URL in the member row. The methods share the
 * database handle from setInfo, the cursor from selectRsMemberBlog and the paths from setPath, so
 * setInfo and makePath must come before run.
 */
package com.weldatra.net.rss;

import com.weldatra.db.ResourceManager;
import com.weldatra.musiclog.DaumRealURL;
import com.weldatra.musiclog.IRealURLParser;
import com.weldatra.musiclog.MusiclogUtil;
import com.weldatra.musiclog.NaverRealURL;
import com.weldatra.musiclog.URLReader;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class RssParser {
	ResourceManager resMgmt ;
	/**
	 * Cursor over member rows; run and saveImage read it by column index in the select's order:
	 * vendor, blogid, picture, isparse.
	 */
	ResultSet rsMemberBlog = null;
	String rule;
	String localPath;
	String urlPath;
	String defaultImage;
	
	public RssParser() {
	}
	
	/**
	 * Opens a fresh MySQL-backed ResourceManager from path on each call; main calls this every
	 * cycle because run frees the previous one in its finally block.
	 */
	public void setInfo( String path, String rule, String image) throws Exception
	{
		resMgmt = ResourceManager.newInstance( "com.mysql.jdbc.Driver", path);
		this.rule = rule;
		defaultImage = image;
	}
	
	/**
	 * Null arguments return false before any directory is created.
	 */
	public boolean makePath( String preLocal, String preUrl) {
		if( setPath( preLocal, preUrl) == false)
			return false;
		
		makeDir( localPath);
		return true;
	}
	
	private void makeDir( String filePath) {
		File createDir = new File( filePath);
		if( createDir.exists() == false) createDir.mkdirs();
	}
	
	/**
	 * Appends today's yyyy/MM/dd folder and a trailing slash. The test is true only when the last
	 * character is "/" at an index above 0, so "/img" and "/img/" both become "/img/yyyy/MM/dd/",
	 * while "/" alone gives "//yyyy/MM/dd/".
	 */
	public boolean setPath( String preLocal, String preUrl) {
		if( preLocal == null || preUrl == null)
			return false;
		
		Calendar startDate = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		
		if( preLocal.indexOf( "/", preLocal.length()-1) > 0 || preLocal.indexOf( "/", preLocal.length()-1) > 0)
			localPath=preLocal+formatter.format(startDate.getTime())+ "/";
		else
			localPath=preLocal+"/"+formatter.format(startDate.getTime())+ "/";
		
		if( preUrl.indexOf( "/", preUrl.length()-1) > 0 || preUrl.indexOf( "/", preUrl.length()-1) > 0)
			urlPath=preUrl+formatter.format(startDate.getTime())+ "/";
		else
			urlPath=preUrl+"/"+formatter.format(startDate.getTime())+ "/";
			
		return true;
	}
	
	/*
	 *  select rs
	 */
	public void selectRsMemberBlog() throws Exception
	{
		// Selects every member row; rows already marked parsed are skipped later, inside
		// saveImage.
		PreparedStatement pstmt = resMgmt.prepareStatement("select vendor,blogid, picture,isparse from t_memberblog");
		rsMemberBlog = pstmt.executeQuery();
	}
	
	
	public boolean saveImage( String vendor, String blogid) throws Exception
	{
		// Reads isparse from the cursor's current row, not from the arguments, so the cursor must
		// sit on the matching row. A NULL isparse throws NullPointerException, which run catches
		// and records with saveError.
		if( rsMemberBlog.getString( 4).equals( "Y"))
		{
			System.out.println( "memberblog was already parsed...");
			return true;
		}
			
	      String url = null;
	      // Only naver and daum get an image; any other vendor returns false, and run then calls
	      // saveError.
	      if( vendor == null) {
	    	  System.out.println( "venodr is null...");
	    	  return false;
	      } else if( vendor.equalsIgnoreCase( "naver")){
	   	      url = "http://blog.naver.com/"+blogid;
	      } else if( vendor.equalsIgnoreCase( "daum")){
	   	    url = "http://blog.daum.net/"+blogid;
	      } else {
	    	  return false;
	      }
	      
		   IRealURLParser realNaver = null;
		   IRealURLParser realDaum = null;
		   realNaver = new NaverRealURL(new URLReader() );
		   realDaum = new DaumRealURL(new URLReader() );
		   
		   String imageUrl = null;
		   if( vendor != null && vendor.equalsIgnoreCase( "naver")) {
		   	imageUrl = realNaver.parse( 2, url, new String[] { MusiclogUtil.NAVER_TITLE_IMAGE_PATTERN});
		   	if( imageUrl != null) {
		   		MusiclogUtil.imageSave( new URLReader(), imageUrl, localPath+blogid+MusiclogUtil.getExtension( imageUrl));
		   	}
		   } else if( vendor != null && vendor.equalsIgnoreCase( "daum")) {
			  imageUrl = realDaum.parse( 2, url, new String[] { MusiclogUtil.DAUM_TITLE_IMAGE_PATTERN_1, MusiclogUtil.DAUM_TITLE_IMAGE_PATTERN_2});
			  if( imageUrl != null){
			    MusiclogUtil.imageSave( new URLReader(), imageUrl, localPath+blogid+MusiclogUtil.getExtension( imageUrl));
		   	  }
		   }
		   
		   // isparse becomes 'Y' whether or not an image was found, so later cycles skip this step
		   // for the row.
		   PreparedStatement pstmt = resMgmt.prepareStatement("update t_memberblog set picture = ? , isparse='Y' where vendor = ? and blogid =?");
		   
		   if( imageUrl != null)
			   pstmt.setString( 1, urlPath+blogid+MusiclogUtil.getExtension( imageUrl));
		   else 
			   pstmt.setString( 1, defaultImage	);

		   pstmt.setString( 2, vendor);
		   pstmt.setString( 3, blogid	);

		   pstmt.executeUpdate();
		
		System.out.println( "saved image :"+ imageUrl);
		return true;
	}
	
	/**
	 * Marks every row with this blogid as parsed under any vendor, plus every row whose blogid is
	 * empty.
	 */
	public void saveError( String blogid)  throws Exception
	{
		PreparedStatement pstmt = resMgmt.prepareStatement("update t_memberblog set isparse = 'Y' where blogid =? or length(blogid) < 1");
		pstmt.setString( 1, blogid	);

		pstmt.executeUpdate();
	}
	
	public boolean nextMemberBlog() throws Exception
	{
		return rsMemberBlog.next();
	}
	
	/**
	 * A null vendor throws NullPointerException, which run catches; vendors other than naver or
	 * daum return null, which run treats as an error.
	 */
	public Channel parseRss( String vendor, String blogid) throws Exception
	{
		RssClient rss = new RssClient();
		Channel channel = null;
		
		System.out.println( "vendor : "+ vendor+"  blogid : "+ blogid);
		if( vendor.equalsIgnoreCase( "naver"))
			rss.setRssAddress(new Naver(), blogid);
		else if( vendor.equalsIgnoreCase( "daum"))
			rss.setRssAddress(new Daum(), blogid);
		else {
			System.out.println( "vendor : etc(skip)");
			return null;
		}
		
		return rss.readRss( "euc-kr", rule);
	}
	
	public void saveChannel( Channel channel, String vendor, String blogid) throws Exception
	{
		// When the insert hits an existing unique key, parameters 8 to 12 overwrite the five feed
		// fields and dt is refreshed; vendor and blogid are written only on insert.
		PreparedStatement pstmt = resMgmt.prepareStatement("INSERT INTO t_rsschannel(title, link, description, language, pubDate,dt,vendor,blogid) "
				  +  "values(?,?,?,?,?,now(),?,?) "
				  +  "ON DUPLICATE KEY UPDATE title =?, link=?, description=?, language=?, pubDate=?,dt=now() ");

		pstmt.setString( 1, channel.getTitle());
		pstmt.setString( 2, channel.getLink());
		pstmt.setString( 3, channel.getDescription());
		pstmt.setString( 4, channel.getLanguage());
		pstmt.setString( 5, channel.getPubDate());
		pstmt.setString( 6, vendor);
		pstmt.setString( 7, blogid);

		pstmt.setString( 8, channel.getTitle());
		pstmt.setString( 9, channel.getLink());
		pstmt.setString( 10, channel.getDescription());
		pstmt.setString( 11, channel.getLanguage());
		pstmt.setString( 12, channel.getPubDate());

		pstmt.executeUpdate();
		System.out.println( "saved channel...");
	}
	
	public void saveItems( Channel channel, String vendor, String blogid) throws Exception 
	{
		PreparedStatement pstmt = null;
		
		Item i = null;

        List l = channel.getItemsToList();
        for(Iterator it = l.iterator(); it.hasNext(); )
        {
        
            i = (Item)it.next();
            
			// One statement is prepared for each item. The update branch leaves link and
			// clickcount untouched, so a re-fetched item keeps its click count; an empty item list
			// writes nothing.
			pstmt = resMgmt.prepareStatement("INSERT INTO t_rssitem(title ,link,description,category,pubDate,dt,clickcount,vendor,blogid)" 
					  +  " values(?,?,?,?,?,now(),0,?,?)"
					  +  " ON DUPLICATE KEY "
			          +  " UPDATE title =?, description=?, category=?, pubDate=?,dt=now() ");
	
	        pstmt.setString(  1, i.getTitle());
	        pstmt.setString(  2, i.getLink());
	        pstmt.setString(  3, i.getDescription());
	        pstmt.setString(  4, i.getCategory());
	        pstmt.setString(  5, i.getPubDate());
	        
			pstmt.setString(  6, vendor);
			pstmt.setString(  7, blogid);
	        
	        pstmt.setString( 8, i.getTitle());
	        pstmt.setString( 9, i.getDescription());
	        pstmt.setString( 10, i.getCategory());
	        pstmt.setString( 11, i.getPubDate());
	
	        pstmt.executeUpdate();
							
			System.out.println( "saved item...");
        }	
	}
	
	/**
	 * For each row the order is parseRss, saveImage, saveChannel, saveItems; when the image step
	 * fails, saveError is called, yet the channel and items are still stored. An exception inside
	 * one row marks that row and moves on to the next. An exception from the select, or from
	 * saveError itself, reaches the outer catch and ends the cycle.
	 */
	public void run( ) throws Exception {
		try {
			selectRsMemberBlog(	);
			int cnt = 0;
			System.out.println("==============================<start>================================");
			while( nextMemberBlog())
			{
				try {
					Channel channel = parseRss( rsMemberBlog.getString( 1), rsMemberBlog.getString( 2));
					if( channel == null) {
						saveError( rsMemberBlog.getString( 2));
						continue;
					}
					if( saveImage( rsMemberBlog.getString( 1), rsMemberBlog.getString( 2)) == false)
							saveError( rsMemberBlog.getString( 2));
					saveChannel( channel, rsMemberBlog.getString( 1), rsMemberBlog.getString( 2));
					saveItems( channel, rsMemberBlog.getString( 1), rsMemberBlog.getString( 2));
				} catch( Exception e) {
					saveError( rsMemberBlog.getString( 2));
					System.out.println( "update(error info)");
				}
			}
		} catch( Exception ee) {
			System.out.println( ee.toString());
		} finally {
			close();
		}
		System.out.println("==============================< end >================================");
	}
	
	public void close() {
		try {
			if( resMgmt !=null)
				resMgmt.freeAllResources();
		} catch( Exception e) {}
	}
	
	/**
	 * makePath runs only once, before the loop, so every cycle keeps the dated folder computed at
	 * startup.
	 */
	public static void main(String args[]) throws Exception
	{
		// args: dbPath, rule, defaultImage, preLocal, preUrl, interval (minutes)
		RssParser parser = new RssParser();
		
		parser.makePath( args[3], args[4]);
			
		// args[5] is minutes turned into milliseconds: "5" gives 300000; values above 35791
		// overflow int.
		int sleepTime = 1000 * 60 * Integer.parseInt( args[5]);
		while( true) {
			parser.setInfo( args[0], args[1], args[2]);
			parser.run( );
			parser.close();
			Thread.sleep(sleepTime);
		}
	}	
}
