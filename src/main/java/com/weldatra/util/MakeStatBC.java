/*
 * Runs forever as a background publisher: it reads an XML configuration, then every 30 seconds
 * opens a fresh JDBC connection and regenerates HTML fragments and one JSON file under the publish
 * folder of outputDir. The static fields hold configuration shared by every method. main fills
 * them from arguments and the XML before the loop, so msgBundle, imageURL and the connection
 * fields are set before any make* method runs. Each make* method queries through the connection or
 * statement main hands it, builds markup in a buffer and writes it in one go through dumpToFile.
 * Failures are printed and swallowed, so one failed section does not stop the loop.
 */
package com.weldatra.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MakeStatBC
{
	/**
	 * Charset for the HTML fragments written by dumpToFile; the third command-line argument
	 * overrides it.
	 */
	static String encodingCharSet = "utf-8";
	/**
	 * main builds the user/password URL from the fields below only when this equals "MySQL";
	 * otherwise the URL literal declared in main is used unchanged.
	 */
	static String dbmsName = "MySQL";
	static String dbDriver = "com.mysql.jdbc.Driver";
	/**
	 * These connection defaults are overwritten by getConnectionData when the config has a
	 * Connection element.
	 */
	static String dbURL = "jdbc:mysql://localhost/qbox";
	static String dbUser = "qbox";
	static String dbPass = "";
	
	static String localeLanguage = "ko";
	static String localeCountry = "KR";
	/**
	 * Built in main from localeLanguage and localeCountry after the Locale element is read;
	 * makeBasicCount and makeRankArtist take their message templates from msgBundle, so they
	 * depend on main having loaded it.
	 */
	static Locale locale;
	static ResourceBundle msgBundle;
	
	/**
	 * Windows-style path with a trailing separator; the make* methods append "publish\\<name>" and
	 * dumpToFile turns backslashes into the platform separator. The first argument overrides it.
	 */
	static String outputDir = "D:\\RawProject\\WebQBoxV10\\Tomcat-5.5.15\\webapps\\ROOT\\";
	/**
	 * Prefix for getImageFullPath; main reloads it from the ImageURL element and falls back to
	 * this same value when that is missing or empty.
	 */
	static String imageURL = "http://images.example:9090";
	
	public static void main(String[] args)
	{
		final String strConf = "D:\\RawProject\\QBoxLib\\src\\makestat.xml";//어플리케이션 설정 파일이름
		String strUrl = "jdbc:mysql://localhost/qbox?user=qbox&password=<DB_PASSWORD>";
		try
		{
			// Positional arguments: args[0] is the output directory, args[1] the config file,
			// args[2] the output charset; any that are absent keep their defaults.
			if( args.length > 0 )
			{
				outputDir = args[0];
			}
			
			String strConfig = strConf;
			if( args.length > 1 )
			{
				strConfig = args[1];
			}
			if( args.length > 2 )
			{
				encodingCharSet = args[2];
			}
			System.out.println( "Target dir : " + outputDir);
			Document xmldoc = XMLUtil.parseFromFile( strConfig );
			Element rootElement = xmldoc.getDocumentElement();
			
			NodeList nodeList = rootElement.getElementsByTagName( "Locale" );
			// Only the first Locale element is read; without one the ko/KR defaults stay.
			if( nodeList.getLength() > 0 )	getLocaleData(nodeList.item( 0 ));
			
			locale = new Locale( localeLanguage, localeCountry );
			// Loaded only after the locale fields are final, so the bundle matches the configured
			// locale.
			msgBundle = ResourceBundle.getBundle( "com.weldatra.util.resource.MakeStatRes", locale );
			
			imageURL = XMLUtil.getTextValueOf( rootElement, "ImageURL" );
			if( imageURL == null || imageURL.length() == 0 )	imageURL = "http://images.example:9090";

			nodeList = rootElement.getElementsByTagName( "Connection" );
			if( nodeList.getLength() > 0 )	getConnectionData(nodeList.item( 0 ));

			if( dbmsName.equals( "MySQL" ) )
			{
				strUrl = dbURL + "?user=" + dbUser + "&password=" + dbPass;
			}

			// Loads the configured driver class so DriverManager can resolve the URL in the loop.
			Class.forName( dbDriver ).newInstance();
			// Starting both at zero makes the minute and hour sections run on the first pass,
			// because now minus zero exceeds every threshold.
			long minTimeStamp = 0;
			long hourTimeStamp = 0;
			while(true)
			{
				Connection conn = null;
				Statement stmt = null;
				try
				{
					System.out.println( "Connect to db" );
					// A new connection each pass, closed in finally, means a dropped database
					// costs only that pass; the next iteration reconnects.
					conn = DriverManager.getConnection( strUrl );
					stmt = conn.createStatement();
					
					long nowTimeStamp = System.currentTimeMillis();
					// 60,000 ms. The loop sleeps 30 s plus work time, so this block runs about
					// every other pass: at t=0 it runs, at t=30 s it skips (30,000 is not above
					// 60,000), and at t=60 s plus work it runs again.
					if( nowTimeStamp - minTimeStamp > 1000*60)
					{
						System.out.println( "..PER MINUTE CONTENTS" );
						// Set before the work, so a pass that fails partway still waits a full
						// minute before these steps are retried.
						minTimeStamp = nowTimeStamp;
						
						System.out.println( "....make basic count" );						
						// The first two steps share stmt; each closes its own ResultSet.
						// makeAlbumRecentChanged takes conn because it creates its own statements.
						makeBasicCount(stmt);

						System.out.println( "....make Listener_Curent_Play" );
						makeListenerCurrentPlay(stmt);
								
						System.out.println( "....make Album_Recent_Changed" );
						makeAlbumRecentChanged(conn);
					}
					
					// 600,000 ms, measured against hourTimeStamp, which only the hourly block
					// below updates.
					if( nowTimeStamp - hourTimeStamp > 1000*60*10)
					{
						System.out.println( "....make BGMAlbum_Recent_Registered" );
						makeBGMAlbumRecentRegistered(stmt);
					}
					// 3,600,000 ms; the timestamp is updated before the rankings run, so a failing
					// ranking is not retried until the next hour.
					if( nowTimeStamp - hourTimeStamp > 1000*60*60)
					{
						System.out.println( "..PER HOUR CONTENTS" );
						hourTimeStamp = nowTimeStamp;
						
						System.out.println( "....make rank_bgmsong_monthly" );
						makeRankBgmsongMonthly(stmt);
							
						System.out.println( "....make rank_bgmsong_weekly" );
						makeRankBgmsongWeekly(stmt);
							
						System.out.println( "....make rank_artist" );
						makeRankArtist(stmt);
					}
				}
				catch( Exception e )
				{
					// An exception here skips the remaining steps of this pass; the loop itself
					// continues.
					e.printStackTrace();
				}
				finally
				{
					try{	if( stmt != null ) stmt.close();	}catch(Exception ex){}
					try{	if( conn != null ) conn.close();	}catch(Exception ex){}
				}
			
				// The sleep comes after the finally block, so no connection is held while idle.
				logOut( "... Sleep" );
				try
				{
					Thread.sleep( 1000*30); // 30 sec
				}
				catch( Exception ex )
				{
				}
			}
		}
		catch(Exception ex)
		{
			// Exceptions from setup (config parsing, bundle loading, driver loading) end up here,
			// and main then returns; exceptions inside the loop are handled by the inner catch.
			System.out.println( " caught a " + ex.getClass() +
				" with message: " + ex.getMessage() );
		}
	}

	public static void logOut( String message )
	{
		System.out.println( new Date().toString() + "] " + message );	
	}
	
	/**
	 * '&' is replaced first so the entities added by the later replacements are not escaped a
	 * second time; for example "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null yields an empty
	 * string.
	 */
	private static String escapingXMLEntity( String content )
	{
		if( content == null )	return "";
		String strReturn = content;
		strReturn = strReturn.replaceAll( "&", "&amp;" );
		strReturn = strReturn.replaceAll( "<", "&lt;" );
		strReturn = strReturn.replaceAll( ">", "&gt;" );
		strReturn = strReturn.replaceAll( "\"", "&quot;" );
		strReturn = strReturn.replaceAll( "'", "&apos;" );
		return strReturn;
	}

	/**
	 * Escapes only angle brackets; ampersands and quotes pass through unchanged. Null yields an
	 * empty string.
	 */
	private static String escapingCaption( String content )
	{
		if( content == null )	return "";
		String strReturn = content;
		strReturn = strReturn.replaceAll( "<", "&lt;" );
		strReturn = strReturn.replaceAll( ">", "&gt;" );
		return strReturn;
	}
	
	/**
	 * URL-encodes the path as UTF-8, puts slashes back and turns the '+' that URLEncoder uses for
	 * spaces into %20. Example: "/Q/a b.gif" becomes "%2FQ%2Fa+b.gif", then "/Q/a%20b.gif", then
	 * gets imageURL in front. A literal '+' in the input is encoded as %2B, so it is not affected.
	 */
	public static String getImageFullPath( String imagePath )
	{
		try
		{
			return imageURL + URLEncoder.encode( imagePath, "utf-8").replaceAll( "%2F", "/" ).replace("+", "%20");
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		// Reached only when encoding throws; the caller then gets the blank image under the same
		// prefix.
		return imageURL + "/Q/images/ml_blank.gif";
	}

	/**
	 * Each field is overwritten in turn with whatever getTextValueOf returns; if one call throws,
	 * the fields before it are updated and the rest keep their previous values.
	 */
	public static void getConnectionData( Node connectionNode )
	{
		try
		{
			dbmsName = XMLUtil.getTextValueOf( connectionNode, "DBMSName" );
			dbDriver = XMLUtil.getTextValueOf( connectionNode, "Driver" );
			
			dbURL = XMLUtil.getTextValueOf( connectionNode, "URL" );

			dbUser = XMLUtil.getTextValueOf( connectionNode, "UserID" );
			
			dbPass = XMLUtil.getTextValueOf( connectionNode, "Password" );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the language and country used by main to build locale; on an exception the fields not
	 * yet read keep their defaults.
	 */
	public static void getLocaleData( Node connectionNode )
	{
		try
		{
			localeLanguage = XMLUtil.getTextValueOf( connectionNode, "LocaleLanguage" );
			localeCountry = XMLUtil.getTextValueOf( connectionNode, "LocaleCountry" );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The backslash replacement lets the Windows-style paths built by the callers work on any
	 * platform. An existing file is truncated. Errors are only printed, so callers cannot tell
	 * whether the write succeeded.
	 */
	public static void dumpToFile( String filepath, String content, String charSet )
	{
		Writer writer = null;
		try
		{
			FileOutputStream fout = new FileOutputStream( filepath.replace('\\', java.io.File.separatorChar) );
			writer = new OutputStreamWriter( fout, charSet );
			writer.write( content );
			writer.flush();
		}
		catch( Exception ex )
		{
			System.out.println( "dumpToFile:" + ex.getMessage() );
		}
		finally
		{
			try{	if( writer != null ) writer.close();	}catch(Exception ex){}
		}
	}

	/**
	 * Lines are joined without their line terminators, so a file holding "a" and "b" on two lines
	 * returns "ab". Any failure returns an empty string or the text read so far.
	 */
	public static String readFromTextFile( String filepath, String charSet )
	{
		String textFile = "";
		BufferedReader reader = null;
		try
		{
			FileInputStream fin = new FileInputStream( filepath );
			reader = new BufferedReader( new InputStreamReader( fin, charSet) );
			String strLine = "";
			StringBuffer sb = new StringBuffer();
			while( (strLine = reader.readLine() ) != null )
			{
				sb.append( strLine );
			}
			textFile = sb.toString();
		}
		catch( Exception ex )
		{
			System.out.println( "dumpToFile:" + ex.getMessage() );
		}
		finally
		{
			try{	if( reader != null ) reader.close();	}catch(Exception ex){}
		}
		return textFile;
	}

	/**
	 * Template makestat.001 carries the placeholders ?1 and ?2, which get the blog and BGM count
	 * spans; the result is written to basiccount.html with a trailing CRLF.
	 */
	public static void makeBasicCount(Statement stmt)
	{
		String message = msgBundle.getString( "makestat.001");
		String strCount = makeBlogCount(stmt);
		message = TextHandler.replace(message, "?1", strCount);
	
		// Reuses the same Statement; makeBlogCount has already closed its ResultSet.
		strCount = makeBgmCount(stmt);
		message = TextHandler.replace(message, "?2", strCount);

		message = message + "\r\n";
		
		dumpToFile( outputDir+"publish\\basiccount.html", message, encodingCharSet );
	}

	/**
	 * Produces the same basiccount.html as makeBasicCount, but against its own hard-coded URL, on
	 * a connection it opens and closes itself; whichever of the two runs last decides the file's
	 * content.
	 */
	public static void makeBasicCountQBoxMine()
	{		
		String strUrl = "jdbc:mysql://db.example/qboxmine?user=qbox&password=<DB_PASSWORD>";
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = DriverManager.getConnection( strUrl );
			stmt = conn.createStatement();

			String message = msgBundle.getString( "makestat.001");
			String strCount = makeBlogCount(stmt);
			message = TextHandler.replace(message, "?1", strCount);
		
			strCount = makeBgmCount(stmt);
			message = TextHandler.replace(message, "?2", strCount);

			message = message + "\r\n";
			
			dumpToFile( outputDir+"publish\\basiccount.html", message, encodingCharSet );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			try{	if( stmt != null ) stmt.close();	}catch(Exception ex){}
			try{	if( conn != null ) conn.close();	}catch(Exception ex){}
		}
	}
	
	/**
	 * Returns the count wrapped in a span of class "count", "__" when no row comes back, and an
	 * empty string when the query fails, since the catch is empty.
	 */
	public static String makeBlogCount( Statement stmt )
	{
		StringBuffer retBuf = new StringBuffer();		
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery( "select count(*) as cnt from t_blog" );
			
			if(rs.next())
			{
				retBuf.append("<span class=\"count\">");
				retBuf.append( rs.getString("cnt") );
				retBuf.append("</span>");
			}
			else
			{
				retBuf.append("__");
			}
		}
		catch(Exception ex)
		{
		}	
		finally
		{
	      	try{	if( rs != null ) rs.close();	}catch(Exception ex){}
		}
		return retBuf.toString();
	}

	/**
	 * Same as makeBlogCount with class "count2", except that a failure is printed before the empty
	 * string is returned.
	 */
	public static String makeBgmCount( Statement stmt )
	{
		StringBuffer retBuf = new StringBuffer();		
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery( "select count(*) as cnt from t_bgmlist" );
			
			if(rs.next())
			{
				retBuf.append("<span class=\"count2\">");
				retBuf.append( rs.getString("cnt") );
				retBuf.append("</span>");
			}
			else
			{
				retBuf.append("__");
			}
		}
		catch(Exception ex)
		{
			System.out.println("makeBgmCount:"+ ex);
		}	
		finally
		{
	      	try{	if( rs != null ) rs.close();	}catch(Exception ex){}
		}
		return retBuf.toString();
	}

	/**
	 * Selects up to 30 members, one row each through group by, who created a type-B album in the
	 * last 10 days and have a picture other than the blank one. Each becomes a 135px tile linking
	 * to the member's page.
	 */
	public static void makeBGMAlbumRecentRegistered( Statement stmt)
	{
		ResultSet rs = null;
		StringBuffer strBuf = new StringBuffer();
		int iRowCount = 0;
		
		try
		{
			String strQuery = "select m.nickname, m.memberid, ifnull(m.picture,'') picture from t_albumbox a, t_member m , t_memberblog b where a.memberid=m.memberid and a.memberid = b.memberid and a.albumType='B' and a.createdt  > DATE_SUB(now(),INTERVAL 10 day) and m.picture is not null and m.picture!='/Q/images/ml_blank.gif' group by m.memberid order by a.createdt desc limit 30";
			rs = (ResultSet)stmt.executeQuery( strQuery );
			while( rs.next() )
			{
				String memberID = rs.getString( "memberid" );
				String nickname = rs.getString( "nickname" );
				String picture = rs.getString( "picture" );
				// The query excludes null pictures and the blank gif but not an empty string, so
				// '' can still arrive here and is swapped for the placeholder image.
				if( picture.equals("") || picture.equals("/Q/images/ml_blank.gif") )
					picture = "/Q/images/blank_today_bgm.gif";
				picture = getImageFullPath( picture );
				strBuf.append( "<div style=\"float:left;width:135px;\">" );
				strBuf.append( "<div style=\"border:0px solid;height:142px; overflow:hidden;padding-top:14px;\">" );
				
				strBuf.append("<a href=\"/Q/myq/myq.jsp?memberid="+memberID+"\">");
				strBuf.append("<img width=\"134px\" alt=\""+escapingXMLEntity(nickname)+" 님\" src=\""+picture+"\" border=0>");
				strBuf.append("</a>");
				strBuf.append("</div>");
				strBuf.append("<div style=\"font-size:8pt; color:#5D5D5D; width:97%; white-space:nowrap; text-overflow : ellipsis; overflow : hidden\">"+escapingXMLEntity(nickname)+"</div>");
				
				strBuf.append("</div>\n");

				iRowCount++;
			}
				
			// The container width is the tile count times 135, so the tiles sit on one row: 30
			// rows give 4050px, and no rows give an empty 0px wrapper.
			String front = "<div id=\"bgmImgList\" style=\"width:" + (iRowCount*135) + "px\">";				
			dumpToFile( outputDir+"publish\\bgmalbum_recent_registered.html",  front+strBuf.toString()+"</div>", encodingCharSet );
		
		}
		catch( Exception ex )
		{
			System.out.println( "makeBGMAlbumRecentRegistered:" + ex );
		}
		finally
		{
			try{	if( rs != null ) rs.close();	}catch(Exception ex){}
		}	
	}

	/**
	 * The inner query takes the 5,000 most recent played log rows, keeps each member's latest time
	 * (for member ids that sort before 'tmp'), and joins back to find the track. The outer query
	 * attaches the member and song and keeps the 18 latest. The same rows feed a horizontal HTML
	 * strip, a vertical HTML list and a JSON file.
	 */
	public static void makeListenerCurrentPlay( Statement stmt)
	{
		ResultSet rs = null;
		StringBuffer bufHori = new StringBuffer();
		StringBuffer bufVert = new StringBuffer();
		int iRowCount = 0;
		try
		{		
			String strQuery = "select m.memberid, m.nickname, p.dt, s.songtitle, s.artistname, m.picture from t_member m, "
				+ " ( "
			    +" select ib.memberID, max(ip.musicID) musicID, max(ib.dt) dt "
			    +" from t_playlog ip join ( "
			       +" select memberid, max(dt) dt "
			       +" from (select memberid, dt from t_playlog where playState='Y' order by dt desc limit 5000) a "
			       +" where 'tmp'>memberid group by memberid "
			      +" ) ib on ip.memberID=ib.memberID and ip.dt=ib.dt "
			    +" where ip.playState='Y' "
			    +" group by ib.memberID "
			   +" ) p, t_qmusic s "
			+" where p.memberid=m.memberID and (m.picture is not null and m.picture!='/Q/images/ml_blank.gif' and m.picture!='') and p.musicid=s.musicid "
			+" order by dt desc limit 18";
			rs = (ResultSet)stmt.executeQuery( strQuery );
			
			// Parallel arrays: index i in each one belongs to the same result row, so the JSON
			// consumer can zip them.
			JSONArray pictureArr = new JSONArray();
			JSONArray captionArr = new JSONArray();
			JSONArray memberidArr = new JSONArray();
			while( rs.next() )
			{
				iRowCount++;
				String memberID = rs.getString( "memberid" );
				String nickname = rs.getString( "nickname" );
				String picture = rs.getString( "picture" );		
				String songtitle = rs.getString( "songtitle" );		

				if( picture.equals("") || picture.equals("/Q/images/ml_blank.gif") )
					picture = "/Q/images/blank_today_bgm.gif";
				picture = getImageFullPath( picture );
				// The raw values go into the JSON, whose serializer escapes strings itself; the
				// escaped copies made below are used only in the HTML.
				pictureArr.add( picture );
				captionArr.add( nickname +" : "+songtitle );
				memberidArr.add( memberID );
				nickname = escapingXMLEntity( nickname );
				songtitle = escapingXMLEntity( songtitle );
			
				//------------------------------------------------------------------
				// horizontal listener current play list
				bufHori.append( "<div style=\"float:left;width:135px;\">" );
				bufHori.append( "<div style=\"border:0px solid;height:142px; overflow:hidden;padding-top:14px;\">" );
				
				bufHori.append("<a href=\"/Q/myq/myq.jsp?memberid="+memberID+"\" >");
				bufHori.append("<img width=\"134px\" alt=\""+nickname+" 님은 현재 "+songtitle+" 을 듣고있습니다.\" src=\""+picture+"\" border=0>");
				bufHori.append("</a>");

				bufHori.append("</div>");
				bufHori.append("<div style=\"font-size:8pt; color:#5D5D5D; width:97%; white-space:nowrap; text-overflow : ellipsis; overflow : hidden\">"+songtitle+"</div>");
				bufHori.append("</div>");

				//------------------------------------------------------------------
				// vertical listener current play list
				bufVert.append( "<div style=\"border:0px solid;height:183; overflow:hidden;padding-top:2px;filter:progid:DXImageTransform.Microsoft.Alpha"+
					"( Opacity=90, FinishOpacity=10, Style=1, StartX=0,  FinishX=0, StartY=0, FinishY=0)\">" );				
				bufVert.append(	"<a href=\"/Q/myq/myq.jsp?memberid="+memberID+"\">" +
					"<img width=\"276px\" src=\""+picture+"\" border=0 alt=\"\">" +
					"</a>" +
						"</div>" +
						"<div style=\"width:100%;font-size:8pt; font-family:dotum; border:0px solid;padding:2px 0px 10px 0px; line-height:15px;\">" );		
				bufVert.append( "<span style=\"color:#3176BB;\">"+nickname+"</span> 님은" +
					" <span style=\"color:F73785;\">'"+songtitle+"'</span>을 듣고있습니다.</div>" );
			}
				
			// Same width rule as the BGM strip, 135px per tile; both wrappers use the id
			// memImgList.
			String horiFront = "<div id=\"memImgList\" style=\"width:" + (iRowCount*135) + "px\">";	
			String vertFront = "<div id=\"memImgList\" style=\"display:inline;\">";				

			dumpToFile( outputDir+"publish\\listener_current_play_hori.html",  horiFront+bufHori.toString()+"</div>", encodingCharSet );
			dumpToFile( outputDir+"publish\\listener_current_play_vert.html",  vertFront+bufVert.toString()+"</div>", encodingCharSet );
			

			JSONObject bufJSon = new JSONObject();
			bufJSon.put( "picture", pictureArr );
			bufJSon.put( "caption", captionArr );
			bufJSon.put( "memberid", memberidArr );
			// Written as euc-kr whatever the configured charset, unlike the HTML fragments.
			dumpToFile( outputDir+"publish\\listener_current_play.json",  bufJSon.toString(), "euc-kr" );
		}
		catch( Exception ex )
		{
			System.out.println( "makeListenerCurrentPlay:" + ex );
		}
		finally
		{
			try{	if( rs != null ) rs.close();	}catch(Exception ex){}
		}	
	}

	/**
	 * Renders up to 4 song albums ('S') that were updated in the last 5 days and have songs and a
	 * custom picture, each as a quarter-width folder box listing its first five active songs. It
	 * creates and closes its own Statement and PreparedStatement; the connection belongs to main.
	 */
	public static void makeAlbumRecentChanged( Connection conn )
	{
		StringBuffer strBuf = new StringBuffer();
		int iRowCount = 0;
		
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSet songRS = null;
		try
		{
			// Prepared once and rebound for each album, giving at most five active songs in
			// orderNo order.
			pstmt = conn.prepareStatement("SELECT songtitle, artistname FROM t_albumsong WHERE albumid=? and isactive='Y' ORDER BY orderNo LIMIT 5");
			stmt = conn.createStatement();
			String strQuery = "SELECT a.albumid, a.memberid, m.nickname, a.albumname, a.cnt_subs, ifnull(a.picture, '') picture, a.cnt_songs "+
						"FROM t_albumbox a, t_member m "+
						"WHERE a.updatedt>date_sub(now(), interval 5 day) and a.albumType='S' AND a.cnt_songs>0 AND a.memberid = m.memberid "+
						"AND a.picture is not null AND a.picture!='/Q/images/blank_album_image.jpg' "+
						"ORDER BY a.updatedt desc LIMIT 4";
			rs = stmt.executeQuery( strQuery );
			int idx = 0;
			while( rs.next() )
			{
				String rowColor = "ADC8E4";
				// Alternating background: idx 0 and 2 get ADC8E4, idx 1 and 3 get EBEBEB.
				if( idx%2 == 1 )			rowColor = "EBEBEB";
					
				String strAlbumid = rs.getString( "albumid" );
				String strMemberid = rs.getString( "memberid" );
				String nickname = rs.getString( "nickname" );
				String myqUrl = "/Q/myq/myq.jsp?memberid="+strMemberid;
				String albumUrl = "/Q/album/album.jsp?albumid="+strAlbumid;
				String picture = rs.getString( "picture" );
				if( picture.equals("/Q/images/blank_album_image.jpg") )
					picture = "/Q/images/blank_today_album.gif";
				picture = getImageFullPath( picture );
				String strAlbumName = TextHandler.replaceHtmlToText( rs.getString( "albumname" ) );
				int subsCnt = 0;
				// A failed read of either counter falls back to 0 instead of aborting the whole
				// fragment.
				try{subsCnt = rs.getInt("cnt_subs");}catch(Exception ex){subsCnt = 0;}
				int songsCnt = 0;
				try{songsCnt = rs.getInt("cnt_songs");}catch(Exception ex){songsCnt = 0;}

				strBuf.append("<div style=\"width:25%; float:left;\">");
				strBuf.append("<div style=\"width:100%; height:10px; background-image:url('/Q/images/folder_album_tbg.gif');\">");
				strBuf.append("<div style=\"float:left; width:10px; height:10px;\"><img src=\"/Q/images/folder_album_tl.gif\"></div>");
				// idx 3 is the fourth and last box (LIMIT 4); only it gets the right-hand corner
				// and edge images, and its inner width is narrower (89% instead of 94%) to leave
				// room for the right border column.
				if(idx == 3 )
					strBuf.append("<div style=\"float:right; width:10px; height:10px;\"><img src=\"/Q/images/folder_album_tr.gif\"></div>");
				strBuf.append("</div>");
				strBuf.append("<div style=\"width:100%; height:100%;\">");
				strBuf.append("<div style=\"float:left; width:10px; height:100%; background-image:url('/Q/images/folder_album_lbg.gif'); background-repeat:repeat-y;\"></div>");
								
				if(idx != 3 )
					strBuf.append("<div style=\"float:left; width:94%;\">");
				else
					strBuf.append("<div style=\"float:left; width:89%;\">");
								
				strBuf.append("<div style=\"float:left; overflow:hidden; width:85px; height:79px; border:0px solid;\" title=\""+strAlbumName+"\">");				
				strBuf.append("<a href=\""+albumUrl+"\"><img src=\"" + picture + "\" width=\"100%\" border=\"0\" alt=\"" + strAlbumName + "\"></a>");
				strBuf.append("</div>");
				strBuf.append("<div style=\"font-size:8pt; padding-top:10px;\">");
				strBuf.append("<div style=\"width:100%;\">");
				strBuf.append("<div style=\"float:left;\">");
				strBuf.append("참여 <span style=\"color:orange; font-weight:bold\">"+subsCnt+"</span>명");
				strBuf.append("</div>");
				strBuf.append("<div style=\"float:right; padding-right:1px;\">");
				strBuf.append( "<a href=\"#\" onClick=\"playAlbumSongByAlbumId(true,'"+strAlbumid+"'); addAlbumLog('"+strAlbumid+"', '" + strMemberid + "', 'L'); return false;\">"
					   +"<img src=\"/Q/images/speaker.gif\" border=\"0\" alt=\"앨범듣기\" align=\"middle\">"
					   +"</a>" );
				strBuf.append("</div>");
				strBuf.append("</div>");
				strBuf.append("<div style=\"width:100%; background-color:#"+rowColor+"; font-size:8pt; white-space:nowrap; text-overflow:ellipsis; overflow:hidden;\" title=\""+strAlbumName+"\">");
				strBuf.append("<a class=\"none\" href=\""+albumUrl+"\">"+strAlbumName+"</a>");
				strBuf.append("</div>");
				strBuf.append("<div>");
				strBuf.append("<a class=\"blue\" href=\""+myqUrl+"\">"+TextHandler.replaceHtmlToText(nickname)+"</a>");
				strBuf.append("</div>");
				strBuf.append("</div>");
				strBuf.append("<div style=\"clear:both\"></div>");
				
				strBuf.append("<div style=\"padding:2px; font-size:8pt;\">");
				strBuf.append("<div id=\"albumsongdiv\" style=\"color:#656565;width:100%;overflow:hidden;\">");
				pstmt.setString(1, strAlbumid);
				songRS = pstmt.executeQuery();
				while(songRS.next())
				{
					String songtitle = songRS.getString("songtitle");
					String artistname = songRS.getString("artistname");
					// For the JavaScript string in onclick, single quotes are backslash-escaped
					// and double quotes become &quot; so they cannot end the HTML attribute;
					// "O'Neil" becomes "O\'Neil". The visible text goes through escapingXMLEntity
					// instead.
					String songtitle2 = songtitle.replaceAll("'", "\\\\'").replaceAll("\"", "&quot;");
					artistname = artistname.replaceAll("'", "\\\\'").replaceAll("\"", "&quot;");
					strBuf.append("<span style=\"cursor:pointer\" onclick=\"playSong('"+songtitle2+"', '"+artistname+"',true);return false;\">"+escapingXMLEntity(songtitle)+"</span>,");
				}
				// Each album's song ResultSet is closed here, because the finally block does not
				// close songRS.
				try{songRS.close();}catch(Exception ex){}
				songRS = null;
				// Every song ends with a comma, then "..." and the full-list button follow.
				strBuf.append("...&nbsp;");
				strBuf.append("<button class=\"none\" onclick=\"showAlbumSongList('"+strAlbumid+"', '"+strMemberid+"', 'today', 'S'); addAlbumLog('"+strAlbumid+"', '" + strMemberid + "', 'C'); return false;\">음악"+songsCnt+"곡</button>");
				strBuf.append("</div>");
				strBuf.append("</div>");				
				strBuf.append("</div>");

				if(idx == 3 )
					strBuf.append("<div style=\"float:right; width:10px; height:100%; background-image:url('/Q/images/folder_album_rbg.gif'); background-repeat:repeat-y;\"></div>");
				strBuf.append("</div>");
				strBuf.append("<div style=\"width:100%; height:10px; background-image:url('/Q/images/folder_album_bbg.gif');\">");
				strBuf.append("<div style=\"float:left; width:10px; height:10px;\"><img src=\"/Q/images/folder_album_bl.gif\"></div>");
				if(idx == 3 )
					strBuf.append("<div style=\"float:right; width:10px; height:10px;\"><img src=\"/Q/images/folder_album_br.gif\"></div>");
				strBuf.append("</div>");
				strBuf.append("</div>\n");

				idx++;
			}
			dumpToFile( outputDir+"publish\\album_recent_changed.html", strBuf.toString(), encodingCharSet );
		}
		catch( Exception ex )
		{
			System.out.println( "makeAlbumRecentChanged:" + ex );
		}
		finally
		{
			try{	if( rs != null ) rs.close();	}catch(Exception ex){}
			try{	if( stmt != null ) stmt.close();	}catch(Exception ex){}
			try{	if( pstmt != null ) pstmt.close();	}catch(Exception ex){}
		}	
	}

	/**
	 * Top 10 open song titles by number of BGM entries in the last month, each rendered as a play
	 * link with an eMotional Link icon and a right-aligned artist link underneath.
	 */
	public static void makeRankBgmsongMonthly(Statement stmt)
	{
		ResultSet rs = null;
		StringBuffer strBuf = new StringBuffer();
		try
		{
			strBuf.append("<div align=\"left\">");
			strBuf.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
			String strQuery = "select songtitle, artistname, count(blogid) as cnt from t_bgmlist where createdt > DATE_SUB(now(),interval 1 month) and isopen='Y' group by songtitle order by cnt desc limit 10";
			rs = stmt.executeQuery( strQuery );
			while( rs.next() )
			{
				strBuf.append("<TR><TD class=\"ROW\">");
				String artistUrl = "/Q/q_music.jsp?filter=artist&query="+rs.getString("artistname");
				// Quotes are backslash-escaped before entity escaping. The browser decodes the
				// attribute before running the script, so "Don't" is stored as "Don\&apos;t" and
				// the script sees Don\'t.
				strBuf.append("<a href=\"#\" onclick=\"PlaySong('" + escapingXMLEntity(rs.getString("songtitle").replaceAll("'", "\\\\'")) + "','" +escapingXMLEntity(rs.getString("artistname").replaceAll("'", "\\\\'")) + "'); return false\" target=\"BLOGCAST\">" + escapingXMLEntity(rs.getString("songtitle")) + "</a>");
				strBuf.append("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + escapingXMLEntity(rs.getString("songtitle").replaceAll("'", "\\\\'")) + "', '" + escapingXMLEntity(rs.getString("artistname").replaceAll("'", "\\\\'")) + "'); return false;\">" +
					"<img src=\"/Q/images/el.gif\" align=\"middle\" border=\"0\" alt=\"eMotional Link\"/></a>");					
				strBuf.append("</TD></TR>");
				strBuf.append("<TR><TD align=\"right\">");
				strBuf.append("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\""+escapingXMLEntity(artistUrl)+"\">"+escapingXMLEntity(rs.getString("artistname"))+"</a></span>");
				strBuf.append("</TD></TR>");
								
			}			
			strBuf.append("</TABLE></div>");
			dumpToFile( outputDir+"publish\\rank_bgmsong_monthly.html", strBuf.toString(), encodingCharSet );
		}
		catch( Exception ex )
		{
			System.out.println( "makeRankBgmsongMonthly:" + ex );
		}
		finally
		{
			try{	if( rs != null ) rs.close();	}catch(Exception ex){}
		}	
	}

	/**
	 * Same layout as the monthly ranking, over the last 7 days.
	 */
	public static void makeRankBgmsongWeekly(Statement stmt)
	{
		ResultSet rs = null;
		StringBuffer strBuf = new StringBuffer();
		try
		{
			strBuf.append("<div align=\"left\">");
			strBuf.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
			String strQuery = "select songtitle, artistname, count(blogid) as cnt from t_bgmlist where createdt > DATE_SUB(now(),interval 7 day) and isopen='Y' group by songtitle order by cnt desc limit 10";
			rs = stmt.executeQuery( strQuery );
			while( rs.next() )
			{
				strBuf.append("<TR><TD class=\"ROW\">");
				String url = "/Q/q.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+rs.getString("artistname");
				String artistUrl = "/Q/q_music.jsp?filter=artist&query="+rs.getString("artistname");
				strBuf.append("<a href=\"#\" onclick=\"PlaySong('" + escapingXMLEntity(rs.getString("songtitle").replaceAll("'", "\\\\'")) + "','" +escapingXMLEntity(rs.getString("artistname").replaceAll("'", "\\\\'")) + "'); return false\" target=\"BLOGCAST\">" + escapingXMLEntity(rs.getString("songtitle")) + "</a>");
				strBuf.append("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + escapingXMLEntity(rs.getString("songtitle").replaceAll("'", "\\\\'")) + "', '" + escapingXMLEntity(rs.getString("artistname").replaceAll("'", "\\\\'")) + "'); return false;\">" +
					"<img src=\"/Q/images/el.gif\" align=\"middle\" border=\"0\" alt=\"eMotional Link\"/></a>");					
				strBuf.append("</TD></TR>");
				
				strBuf.append("<TR><TD align=\"right\">");
				strBuf.append("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\""+escapingXMLEntity(artistUrl)+"\">"+escapingXMLEntity(rs.getString("artistname"))+"</a></span>");
				strBuf.append("</TD></TR>");
			}			
			strBuf.append("</TABLE></div>");
			dumpToFile( outputDir+"publish\\rank_bgmsong_weekly.html", strBuf.toString(), encodingCharSet );
		}
		catch( Exception ex )
		{
			System.out.println( "makeRankBgmsongWeekly:" + ex );
		}
		finally
		{
			try{	if( rs != null ) rs.close();	}catch(Exception ex){}
		}	
	}

	/**
	 * Top artists by open BGM entries over the last month. Placeholder artist names are skipped
	 * before counting, so they take none of the 10 displayed slots; fetching 20 rows leaves room
	 * for those skips. Template makestat.004 gets the count in place of ?1.
	 */
	public static void makeRankArtist(Statement stmt)
	{
		ResultSet rs = null;
		StringBuffer strBuf = new StringBuffer();
		try
		{
			strBuf.append("<div align=\"left\">");
			strBuf.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
			String strQuery = "select artistname, count(songtitle) as cnt from t_bgmlist where createdt > DATE_SUB(now(),interval 1 month) and isopen='Y' group by artistname order by cnt desc limit 20";
			rs = stmt.executeQuery( strQuery );
			String message = msgBundle.getString( "makestat.004");
			int count = 0;
			while( rs.next() )
			{
				String artist = rs.getString("artistname");				
				if( artist.equals( "미상" ) || artist.equals("Various Artists") || artist.equals("Original Sound Track") ) continue;
				
				// The pre-increment makes the 11th accepted artist stop the loop, so at most 10
				// are written.
				if( ++count > 10 )	break;

				String url = "/Q/q_music.jsp?filter=artist&query="+artist;
				strBuf.append("<TR><TD class=\"ROW\">");
				strBuf.append("<a href=\""+escapingXMLEntity(url)+"\">"+escapingXMLEntity(artist)+"</a></TD></TR>");
								
				strBuf.append("<TR><TD colspan=\"2\" align=\"right\"><span style=\"color:#AAAAAA;\">");
				String strCount = Integer.toString(rs.getInt("cnt"));
				String strMsg = TextHandler.replace(message, "?1", strCount);
				
				strBuf.append(strMsg );
				strBuf.append("</span></TD></TR>");
			}			
			strBuf.append("</TABLE></div>");
			dumpToFile( outputDir+"publish\\rank_artist.html", strBuf.toString(), encodingCharSet );
		}
		catch( Exception ex )
		{
			System.out.println( "makeRankArtist:" + ex );
		}
		finally
		{
			try{	if( rs != null ) rs.close();	}catch(Exception ex){}
		}	
	}

}
