/*
 * Runs as an endless batch loop that rebuilds music chart files from a MySQL database and writes
 * HTML fragments, RSS feeds and plain XML lists under outputDir. main loads settings from program
 * arguments and an XML config into the static fields, then schedules work by due-time stamps: the
 * realtime chart runs on every pass, and the other groups run every minute, ten minutes, hour or
 * day. Each chart stored in t_ranksong follows one order of steps per rank type. It rotates the
 * previous 'N' snapshot to 'O', inserts a fresh numbered 'N' snapshot, fetches the new rows joined
 * to the old ones to get rank movement, and renders them. Rows pass from fetch to render methods
 * as Vectors of String Vectors, with a fixed column order for each chart.
 */
package com.weldatra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MakeChart {
	/**
	 * Character set used for the HTML fragments and the plain XML lists, both in their XML
	 * declaration and when dumpToFile encodes the bytes. The third program argument replaces it.
	 * The RSS writers do not use it and keep their own fixed euc-kr.
	 */
	static String encodingCharSet= "euc-kr";

	//configuration 설정
	static String dbmsName		= "MySQL";
  /**
   * These connection settings, and dbmsName above, are defaults that getConnectionData overwrites
   * from the config's Connection element. main builds the JDBC URL from dbURL, dbUser and dbPass
   * only when dbmsName is exactly the text MySQL.
   */
  static String dbDriver  	=	"com.mysql.jdbc.Driver"; 		//JDBC Driver
  static String dbURL   		=	"jdbc:mysql://localhost/qboxmine";	//Database Url 
  static String dbUser  		=	"chartuser"; 	    //사용자 아이디 
  static String dbPass  		=	""; 	  //암호
  /**
   * Language and country codes that main turns into the Locale used to load the MakeStatRes
   * bundle. The config's Locale element overrides both.
   */
  static String localeLanguage  	= "ko";
  static String localeCountry  	= "KR";
  /**
   * main replaces this with the platform line.separator property before the loop starts.
   */
  static String lineSeparator = "\n";
  /**
   * Prefix that getImageFullPath puts before every encoded image path. main replaces it with the
   * config's ImageURL text and restores this same default when that text is null or empty.
   */
  static String imageURL = "http://images.example:9090";

  static Locale locale;
  static ResourceBundle msgBundle;

	/**
	 * Root folder that every output path is built on. The first program argument replaces it, and
	 * main appends a separator when it lacks one.
	 */
	static String outputDir = "D:\\RawProject\\WebQBoxV10\\Tomcat-5.5.15\\webapps\\ROOT\\";
	/**
	 * Subfolder under outputDir that receives every file except the extra realtime feed copy. Its
	 * backslash, like the other hard-coded ones, becomes the platform separator inside dumpToFile.
	 */
	static String outputMid = "publish\\";

  /**
   * Takes up to three optional positional arguments: the output folder, the config file path and
   * the character set. Setup failures, such as an unparsable config, a missing resource bundle or
   * a driver class that cannot be loaded, reach the outer catch, print one line and end the
   * program. Failures inside a pass are caught per pass, so the loop keeps running.
   */
  public static void main(String[] args) {
  	
		// Config path used when no second argument is given.
		String strConf = "D:\\RawProject\\QBoxLib\\src\\makeChart.xml";
		// Connection URL used only when dbmsName is not MySQL; the MySQL branch below overwrites
		// it with a URL built from the configured pieces.
		String strUrl = "jdbc:mysql://chart-db.example/chart?user=chartuser&password=CHANGE_ME";

		try {
			//Argument로 부터 설정치 획득
			if(args.length>0) {outputDir	= args[0];	}
			if(args.length>1) {strConf		= args[1];	}
			if(args.length>2) {encodingCharSet		= args[2];	}
			// Guarantees a trailing separator, so the file names concatenated later land inside
			// the folder; for example /data/out becomes /data/out/ on Unix. An empty first
			// argument makes charAt(-1) throw, which ends main through the outer catch.
			if(outputDir.charAt(outputDir.length()-1)!=File.separatorChar) {
				outputDir	+= File.separator;
			}
			System.out.println("Target dir : " + outputDir);
		
			Document xmldoc = null;
			NodeList conNodeList = null;
			// The config is read once, before the loop, so changes to it take effect only after a
			// restart.
			xmldoc = XMLUtil.parseFromFile(strConf);

		  //-- get Element
		  Element rootElement			= xmldoc.getDocumentElement();
			// Only the first Connection element is read; when there is none, the field defaults
			// above stay in force.
			conNodeList								= rootElement.getElementsByTagName("Connection");
			if(conNodeList.getLength()>0) {
				getConnectionData(conNodeList.item(0));
			}

			// Same rule for Locale: the first element wins, and when it is absent the built-in ko
			// and KR codes are used.
			conNodeList								= rootElement.getElementsByTagName("Locale");
			if(conNodeList.getLength()>0) {
				getLocaleData(conNodeList.item(0));
			}
			
	  	// The bundle is looked up with the locale built from the possibly overridden codes. If no
	  	// bundle of that family exists, getBundle throws MissingResourceException and main ends
	  	// through the outer catch.
	  	locale = new Locale(localeLanguage, localeCountry);
	  	msgBundle = ResourceBundle.getBundle("com.weldatra.util.resource.MakeStatRes", locale);
		  	
			imageURL = XMLUtil.getTextValueOf(rootElement, "ImageURL");
			// An ImageURL element that is missing or has empty text falls back to the built-in
			// prefix, so getImageFullPath always has a prefix.
			if(imageURL==null || imageURL.length()==0) {
				imageURL = "http://images.example:9090";
			}
			
		  lineSeparator = System.getProperty("line.separator");

       
	    //- MySQL은 url에 user와 password를 붙여야 한다.
	    if(dbmsName.equals("MySQL")) {
	    	strUrl	= dbURL+"?user="+dbUser+"&password="+dbPass;
	    	
	    }

		  //-- DB Driver Loading
	    Class.forName(dbDriver).newInstance();	//jdbc 드라이버 로드

      // Each stamp holds the time in milliseconds when its group is next due, and starting at 0
      // makes every group run on the first pass. A group runs when now exceeds its stamp, and the
      // stamp then moves forward from the current time. For example, a pass at t = 1,000,000 sets
      // the one-minute stamp to 1,060,000, so passes about 7 seconds apart skip that group until
      // one starts after 1,060,000. The real spacing is therefore the period, plus up to one
      // sleep, plus the pass's own run time.
      long OneMinuteTimeStamp = 0;
      long TenMinuteTimeStamp = 0;
      long OneHourTimeStamp = 0;
      long OneDayTimeStamp = 0;
		  // Each pass opens a fresh Connection and Statement and closes both in finally, so no
		  // JDBC object outlives a pass.
		  while(true) {
	    	Connection conn = null;
	      Statement stmt = null;

	      try {
	      	long nowTimeStamp = System.currentTimeMillis();

					//-- DB 연결 	    	
		    	System.out.println("Connect to db");
		    	// If the database is unreachable, getConnection throws, the pass is logged by the
		    	// catch below, and the next attempt comes after the sleep.
		    	conn = DriverManager.getConnection(strUrl);
		    	stmt = conn.createStatement();

		    	System.out.println("..PER SECONDS CONTENTS");
		    	System.out.println("....Ranking realtime play song");
		    	// The realtime chart is rebuilt on every pass, before any due group, on the shared
		    	// Statement. The later Statement-based charts reuse that same object one after
		    	// another.
		    	makeRankRealtimePlaySong(stmt);

		    	if(nowTimeStamp - OneMinuteTimeStamp > 0) {

		    		System.out.println("..PER ONE MINUTE CONTENTS");

		    		// The stamp is advanced before the work runs, so a group whose methods fail is
		    		// not retried until its next period.
		    		OneMinuteTimeStamp = nowTimeStamp + (60 * 1000); // 1분

		    		System.out.println("....Make popular music log");

		    		// The music log and query-term groups take the Connection rather than the
		    		// Statement, because each of their methods opens and closes its own Statement
		    		// or PreparedStatement.
		    		makeRankPopularMusicLog(conn);

		    		System.out.println("....Make registrant music log");

		    		makeRankRegistrantMusicLog(conn);
		    	}

		    	if(nowTimeStamp - TenMinuteTimeStamp > 0) {

		    		System.out.println("..PER TEN MINUTE CONTENTS");

		    		// 600 * 1000 ms is ten minutes; the stamp again counts from the start of this
		    		// pass.
		    		TenMinuteTimeStamp = nowTimeStamp + (600 * 1000); // 10분

		    		System.out.println("....Making Popular to query term and play music");

		    		makePopularTermAndPlay(conn);
		    	}

		    	if(nowTimeStamp - OneHourTimeStamp > 0) {
		    	
		    		System.out.println("..PER ONE HOUR CONTENTS");

		    		// 3600 * 1000 ms is one hour.
		    		OneHourTimeStamp = nowTimeStamp + (3600 * 1000); // 1시간

		    		System.out.println("....Ranking new registered BGM");

		    		makeRankRegisteredBGMSong(stmt);
		    	}

		    	if(nowTimeStamp - OneDayTimeStamp > 0) {
		    	
		    		System.out.println("..PER ONE DAY CONTENTS");

		    		// 익일 새벽 1시로 셋팅
		    		Calendar calendar = Calendar.getInstance();
		    		calendar.set(Calendar.HOUR_OF_DAY, 1);
		    		calendar.set(Calendar.MINUTE, 0);
		    		calendar.set(Calendar.SECOND, 0);
		    		calendar.add(Calendar.DATE, 1);
		    		OneDayTimeStamp = calendar.getTimeInMillis();

		    		System.out.println("....Ranking popular play song");
		    	
		    		// The daily charts run in this order on the shared Statement. Each one catches
		    		// its own exceptions, so one failing chart does not stop the next.
		    		makeRankPopularPlaySong(stmt);

		    		System.out.println("....Ranking popular BGM song");
		    	
		    		makeRankPopularBGMSong(stmt);

		    		System.out.println("....Ranking popular BGM artist");

		    		makeRankPopularBGMArtist(stmt);

		    		System.out.println("....Ranking popular channel");
		    	
		    		makeRankPopularChannel(stmt);
		    	}
	      }
	      catch (Exception e) {
		    	// Reached mainly when the connection or Statement cannot be created, since every
		    	// chart method catches its own exceptions. The rest of the pass is abandoned and
		    	// retried after the sleep.
		    	e.printStackTrace();
	      } finally {
	        //-- 종료
	        try { if(stmt!=null) { stmt.close(); } }	catch(Exception ee) {}
	        try { if(conn!=null) { conn.close(); } }	catch(Exception ee) {}
	      }

				logOut("..Sleep");
		    
		    // Fixed 7-second pause between passes. It starts after the connection is closed, so no
		    // connection is held while idle.
		    try {Thread.sleep(7 * 1000L);}catch(Exception xx){}
      }
    } 
		catch (Exception e) {
			// Only setup failures arrive here, since the loop itself never ends normally. After
			// printing, main returns and the program stops.
			System.out.println(" caught a "+e.getClass()+" with message: "+e.getMessage());
    }
    
  }

  /**
   * Prefixes the message with the current Date.toString text and "] ", for example "Mon ... 2024]
   * ..Sleep", and prints it to standard output.
   */
  public static void logOut(String str) {
  	System.out.println(new Date().toString()+"] "+str);
  }
  
  /**
   * Copies five child texts of the Connection element into the static settings, in this order. If
   * a read throws, the fields already assigned keep their new values and the rest keep their
   * defaults. The exception is printed, not rethrown, so main continues with whatever mix results.
   */
  private static void getConnectionData(Node connectionNode) {
  	
  	try {
  		dbmsName	= XMLUtil.getTextValueOf(connectionNode, "DBMSName");
  		dbDriver	= XMLUtil.getTextValueOf(connectionNode, "Driver");
  		dbURL			= XMLUtil.getTextValueOf(connectionNode, "URL");
  		dbUser		= XMLUtil.getTextValueOf(connectionNode, "UserID");
  		dbPass		= XMLUtil.getTextValueOf(connectionNode, "Password");
  	} catch(Exception e) {
			e.printStackTrace();
  	}

  }

  /**
   * Reads the language code and then the country code. A failure on the second leaves the new
   * language with the default country, and main still builds the Locale from both.
   */
  private static void getLocaleData(Node connectionNode) {
  	try {
  		localeLanguage	= XMLUtil.getTextValueOf(connectionNode, "LocaleLanguage");
  		localeCountry		= XMLUtil.getTextValueOf(connectionNode, "LocaleCountry");
  	} catch(Exception e) {
			e.printStackTrace();
  	}
  }

  /**
   * Writes content to filepath in one piece, encoding characters with the given charset, and
   * replaces an existing file rather than appending to it. Backslashes in the path become the
   * platform separator, so the hard-coded Windows-style segments also work on Unix. Errors such as
   * a missing folder or an unknown charset print one line and return, so callers never learn that
   * a file was not written.
   */
  private static void dumpToFile(String filepath, String content, String encoding) {
  	try {
	  	FileOutputStream fout = new FileOutputStream(filepath.replace('\\', File.separatorChar));
	  	Writer writer = new OutputStreamWriter(fout, encoding);
	  	writer.write(content);
	  	writer.close();
	  } catch(Exception e) {
	  	System.out.println("dumpToFile:" + e.getMessage());
	  }
  }

  /**
   * Replaces the five XML special characters with entities, for element text and attribute values;
   * null becomes an empty string. The ampersand goes first so that the & inside the later entities
   * is not escaped again. For example, A&B<C becomes A&amp;B&lt;C, whereas escaping < first would
   * give A&amp;B&amp;lt;C.
   */
  private static String escapingXMLEntity(String content) {
  	if(content==null) { return ""; }
  	String strReturn = content;
  	strReturn = strReturn.replaceAll("&", "&amp;"); //must be first
		strReturn = strReturn.replaceAll("<", "&lt;"); 
		strReturn = strReturn.replaceAll(">", "&gt;"); 
		strReturn = strReturn.replaceAll("\"", "&quot;"); 
		strReturn = strReturn.replaceAll("'", "&apos;"); 
		return strReturn;
  }

  /**
   * Escapes only the angle brackets, which is enough to stop a caption from opening a tag.
   * Ampersands and quotes pass through, so applying it twice changes nothing further: a<b gives
   * a&lt;b both times.
   */
  private static String escapingCaption(String content) {
  	if(content==null) { return ""; }
  	String strReturn = content;
		strReturn = strReturn.replaceAll("<", "&lt;"); 
		strReturn = strReturn.replaceAll(">", "&gt;"); 
		return strReturn;
  }
  
  /**
   * Prepares text to sit inside a single-quoted JavaScript string that is itself inside a
   * double-quoted onclick attribute. replaceAll treats backslashes specially in both the pattern
   * and the replacement, so the first call matches one backslash and writes two. Backslashes are
   * doubled before each apostrophe gets its own backslash, so the added backslash is not doubled
   * again. For example, Rock 'n' Roll becomes Rock \'n\' Roll, and a\b becomes a\\b.
   */
  private static String escapingScriptArg(String content) {
  	if(content==null) { return ""; }
  	String strReturn = content;
  	strReturn = strReturn.replaceAll("\\\\", "\\\\\\\\"); //must be first
  	strReturn = strReturn.replaceAll("'", "\\\\'");
  	// The HTML entities follow, with & first for the same reason as in escapingXMLEntity; &quot;
  	// keeps a double quote from ending the onclick attribute.
  	strReturn = strReturn.replaceAll("&", "&amp;");
  	strReturn = strReturn.replaceAll("\"", "&quot;");
  	strReturn = strReturn.replaceAll("<", "&lt;");
  	strReturn = strReturn.replaceAll(">", "&gt;");
  	return strReturn;
  }

  /**
   * Builds an absolute image address by appending the UTF-8 URL-encoded path to imageURL.
   * URLEncoder encodes slashes as %2F and spaces as +, which suit form data, so both are turned
   * back: /img/a b.jpg becomes /img/a%20b.jpg. A literal + in the path is encoded as %2B first, so
   * the later replace only touches former spaces.
   */
  public static  String getImageFullPath(String imagePath) {
  	try {
  		return imageURL + URLEncoder.encode(imagePath, "utf-8").replaceAll("%2F","/").replace("+","%20");
  	} catch(Exception e) {
  		// If encoding throws, the stack trace is printed and a blank placeholder image under the
  		// same prefix is returned, so the caller always gets a string.
  		e.printStackTrace();
  		return imageURL + "/Q/images/ml_blank.gif";
  	}
  }
  
  //********************************************************************
  //  1. 실시간 곡듣기 차트
  //********************************************************************
  public static void makeRankRealtimePlaySong(Statement stmt) {

		// Realtime chart, rank type R. Any failure in the SQL steps skips the remaining rendering
		// for this pass and is printed with the method name.
		try {
			String strQuery = "";
	
			// The order matters: the old 'O' snapshot is deleted first, and then the current 'N'
			// rows become 'O', so each rank type holds at most one old and one new snapshot.
			// Running the update before the delete would remove the snapshot just rotated, and
			// every entry would then show as new.
			stmt.executeUpdate("delete from t_ranksong where rankType='R' and rankOrder='O'");
			stmt.executeUpdate("update t_ranksong set rankOrder='O' where rankType='R' and rankOrder='N'");
	
			// Ranks the songs heard in the latest 500 play-log entries. Those entries are grouped
			// by musicID and counted, and the top 100 by count get consecutive ranks from the
			// session variable @rowID, which the one-row subquery a resets to 0. dt keeps each
			// song's latest play time within that window, and the date-sorted feeds sort on it.
			// Songs with equal counts have no further ordering.
			strQuery =		  ""
					+ "insert into t_ranksong (rankType, rankOrder, rank, songtitle, artistname, contentID, playCnt, dt) "
					+ "select 'R', 'N', @rowID:=@rowID+1 as rank, songtitle, artistname, musicid, cnt, dt "
				+ "from (select @rowID:=0) a, "
					+ "(select m.songtitle, m.artistname, z.musicID, count(z.musicID) cnt, max(z.dt) dt "
						+ "from (select musicid, dt from t_playlog order by dt desc limit 500) z, t_qmusic m where m.musicID=z.musicID "
						+ "group by z.musicID "
						+ "order by cnt desc "
						+ "limit 100 "
					+ ") b";
			
			stmt.executeUpdate(strQuery);

			// The rank-ordered list feeds both the HTML fragments and the main feeds. The second
			// fetch, sorted by latest play, feeds only the _date feeds, and the third adds jacket
			// images for the jacket feed. All three read the snapshot just inserted, so they must
			// run after it.
			Vector vector = fetchRankRealtimePlaySong(stmt, 0);

			makeHtmlRealtimePlaySong(vector);
			
			makeRSSRealtimePlaySong(vector, 0);

			//---- By Date
			vector = fetchRankRealtimePlaySong(stmt, 1);

			makeRSSRealtimePlaySong(vector, 1);
			
			//---- jacket
			vector = fetchRankRealtimeSongJacket(stmt);
			
			makeRSSRealtimeSongJacket(vector);
			
		} catch(Exception e) {
			System.out.println("makeRankRealtimePlaySong : " + e.getMessage());
		}

  }

  //-- 실시간 곡듣기 차트를 Vector에 저장
	  private static Vector fetchRankRealtimePlaySong(Statement stmt, int sortType) {

			ResultSet rs = null;
			Vector vecRec = new Vector();
		  try {
	      // Joins the new snapshot to the old one by contentID. diff is the old rank minus the new
	      // rank, so moving from 7 to 3 gives 4 (up) and moving from 3 to 7 gives -4 (down). A
	      // song absent from the old snapshot has no match, and IFNULL turns the null into the
	      // text new; because the column mixes numbers and text, it is read as a String.
	      String strQuery = "select n.songtitle, n.artistname, n.contentID, n.rank, IFNULL(o.rank-n.rank,'new') as diff, n.playCnt, n.dt from ( "
	      	+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='R' and rankOrder='N' "
		      + ") n left join ( "
		      + "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='R' and rankOrder='O' "
		      + ") o on n.contentID=o.contentID";

	      // A sortType of 1 orders the rows by latest play time, newest first; any other value
	      // orders them by rank.
	      if(sortType==1) {
	      	strQuery += " order by n.dt desc";
	      } else {
	      	strQuery += " order by n.rank";
	      }
	      
	      rs = stmt.executeQuery(strQuery);
	      while(rs.next()) {
		  		String songtitle = rs.getString("songtitle");
		  		String artistname = rs.getString("artistname");
		  		String strRank = rs.getString("rank");
		  		String strDiff = rs.getString("diff");
		  		String strCnt = rs.getString("playCnt");
		  		String strDate = rs.getString("dt");
		  		String contentID = rs.getString("contentID");

		  		// Row layout that the realtime renderers rely on: 0 title, 1 artist, 2 rank, 3
		  		// diff, 4 play count, 5 latest play time, 6 contentID.
		  		Vector lineVec = new Vector();
		  		lineVec.add(songtitle);
		  		lineVec.add(artistname);
		  		lineVec.add(strRank);
		  		lineVec.add(strDiff);
		  		lineVec.add(strCnt);
		  		lineVec.add(strDate);
		  		lineVec.add(contentID);

		  		vecRec.add(lineVec);
	      }
	    } catch(Exception e) {
	  	  // A query failure is printed, and the rows gathered so far are returned. The renderers
	  	  // then write a partial or empty chart rather than stopping.
	  	  System.out.println("fetchRankRealtimePlaySong : " + e.getMessage());
	    } finally {
	  	  try{ if(rs!=null) { rs.close(); } }catch(Exception e){}
	    }

			return vecRec;
		}
  
  
  //-- html 실시간 곡듣기 차트 생성
  private static void makeHtmlRealtimePlaySong(Vector vecRank) {

		// Builds two variants of the same top list. The left fragment shows the full title, with
		// the artist link floated right on the same row. The right fragment shows the title after
		// TextHandler.adjustStringToRestrictedWidth with 24 and puts the artist link on a cleared
		// line below. Both use encodingCharSet.
		String fileCharSet = encodingCharSet;

		try {
			StringBuffer bufRight = new StringBuffer();
			StringBuffer bufLeft = new StringBuffer();

			Iterator iter = vecRank.iterator();

			int iLine = 1;
			int orderType = 0;
			// orderType is reassigned in every branch below, so no value carries over from the
			// previous row.
			while(iter.hasNext()) {
				Vector lineVec = (Vector) iter.next();

				String songtitle	= (String) lineVec.get(0);
				String songApos = escapingScriptArg(songtitle);	//- '를 \'로..
				String songCaption = escapingCaption(songtitle);

				String artistname	= (String) lineVec.get(1);
				String artistApos = escapingScriptArg(artistname);	//- '를 \'로..
				String artistCaption = escapingCaption(artistname);

				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				int orderDiff = 0;

	    	// orderType selects the arrow: 3 for an entry marked new, 1 for a positive diff, 2 for
	    	// a negative diff, and 0 for zero. For a negative diff, orderDiff is made positive for
	    	// display, so -4 shows as a down arrow with 4. A diff that does not parse counts as 0
	    	// and shows no movement.
	    	if(strDiff.equals("new")) {
	    		orderType = 3;
				} else {
	    		try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
	    		if(orderDiff>0) {
	    			orderType = 1;
	    		} else if(orderDiff<0) {
	    			orderType = 2;
	    			orderDiff = orderDiff * -1;
	    		} else {
	    			orderType = 0;
	    		}
	    	}

	    	StringBuffer buf = new StringBuffer();

	    	//-- tag1
	    	if(iLine<=10) {
	    		buf.append("<div id=\"realsong" + strRank + "\" class=\"realsonglist\" style=\"clear:both;display:block;padding:4px;\">");
	    	} else {
	    		buf.append("<div id=\"realsong" + strRank + "\" class=\"realsonglist\" style=\"clear:both;display:none;padding:4px;\">");
	    	}

	    	//-- tag1.1
        buf.append("<div style=\"float:left\"><input type=\"checkbox\" name=\"chartChk\" onClick=\"SongCheckMoveStop(this)\" checked=\"true\"></div>");

	    	//-- tag2
	    	buf.append("<div style=\"float:left; width:30px;text-align:center\">" + strRank + ".</div>");

	    	//-- tag3
	    	buf.append("<div id=\"SONGTITLE_\" style=\"float:left\"><a href=\"#\"");
				buf.append("onclick=\"PlaySong('" + songApos + "','" + artistApos + "'); return false\" target=\"BLOGCAST\">");
				// The shared prefix in buf, holding the row div, checkbox, rank and the start of
				// the play link, is copied into both fragments. Each fragment then gets its own
				// title span, and both keep the full title, XML-escaped, in the title attribute.
				bufLeft.append(buf.toString());
				
				// The shortened title is used only in the right fragment; it is escaped with
				// escapingCaption when appended.
				String shortTitle = TextHandler.adjustStringToRestrictedWidth(songtitle, 24);
				bufLeft.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + songCaption + "</span></a>");
				bufRight.append(buf.toString());
				bufRight.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + escapingCaption(shortTitle) + "</span></a>");

	    	// buf is restarted so that the second shared part, the link icon and the movement
	    	// cell, can again be copied into both fragments after their different title spans.
	    	buf = new StringBuffer();
				buf.append("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + songApos + "', '" + artistApos + "'); return false;\">");
				buf.append("<img src=\"/Q/images/el.gif\" align=\"absmiddle\" border=\"0\" alt=\"eMotional Link\"/></a>");

		   	buf.append("</div>");

			  //-- tag4
			  buf.append("<div style=\"float:right; width:40px;text-align:left; padding-left:5px;\">");
			  // Up and down show the step count after the arrow; new and unchanged show the arrow
			  // image only. Each case also closes the movement cell's div.
			  switch(orderType) {
			  case 1:
						buf.append("<img src=\"/Q/images/arrow_up.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
						break;
				case 2:
						buf.append("<img src=\"/Q/images/arrow_down.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
						break;
				case 3:
						buf.append("<img src=\"/Q/images/arrow_new.gif\" align=\"absmiddle\"></div>");
						break;
				default:
						buf.append("<img src=\"/Q/images/arrow_none.gif\" align=\"absmiddle\"></div>");
			  }
			  bufLeft.append(buf.toString());
			  bufLeft.append("<div id=\"DIVIDER_\" style=\"float:left;\"></div>");
			  bufLeft.append("<div id=\"ARTISTNAME_\" style=\"float:right;\">");
			  // The artist search link URL-encodes the raw artist name as euc-kr, whatever
			  // encodingCharSet holds; a space, for example, becomes +.
			  bufLeft.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
			  bufLeft.append(artistCaption + "</a></div>");
			  
			  //-- tag end
			  bufLeft.append("</div>\n");

			  bufRight.append(buf.toString());
			  bufRight.append("<div id=\"DIVIDER_\" style=\"clear:both;\"></div>");
			  bufRight.append("<div id=\"ARTISTNAME_\" style=\"float:left; margin-left:25px;\">");
			  bufRight.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
			  bufRight.append(artistCaption + "</a></div>");
	
			  //-- tag end
			  bufRight.append("</div>\n");

			  // The counter is incremented and then tested, so after the 50th row iLine becomes 51
			  // and the loop ends. At most 50 of the up to 100 ranked rows reach the HTML.
			  if(++iLine > 50) { break; }
			}

			// Both fragments are rewritten in full on every pass, since dumpToFile replaces
			// existing files.
			dumpToFile(outputDir+outputMid + "rank_realtime_playsong050_left.html", bufLeft.toString(), fileCharSet);

			dumpToFile(outputDir+outputMid + "rank_realtime_playsong050_right.html", bufRight.toString(), fileCharSet);

  	} catch(Exception e) {
	  	System.out.println("makeHtmlRealtimePlaySong : " + e.getMessage());
  	}
  }

  //-- rss 실시간 곡듣기 차트 생성
  private static void makeRSSRealtimePlaySong(Vector vecRank, int sortType) {

		// The feeds always declare and encode euc-kr, independent of encodingCharSet.
		String charSet = "euc-kr";

  	try {
  		StringBuffer bufRSS050 = new StringBuffer();
  		StringBuffer bufRSS100 = new StringBuffer();

  		Iterator iter = vecRank.iterator();

  		int iLine = 1;
  		int orderType = 0;

	  	//-- 50개용
  		
			StringBuffer bufRSS = new StringBuffer();
			// The channel header is built once and copied into both feeds. The feeds differ only
			// in the fixed total element and in how many items they receive; total reads 50 or 100
			// whatever the actual row count. lastBuildDate uses Date.toString in the default
			// locale and time zone.
			bufRSS.append("<?xml version=\"1.0\" encoding=\""+charSet+"\"?>");
			bufRSS.append("<rss version=\"2.0\">");
			bufRSS.append("<channel>");
			bufRSS.append("<title>Real 음악차트</title>");
			bufRSS.append("<link>http://chart.example/Q/q_rank.jsp</link>");
			bufRSS.append("<description>Q~ 차트 - Real 음악차트</description>");
			bufRSS.append("<lastBuildDate>"+new Date().toString()+"</lastBuildDate>");
			bufRSS050.append(bufRSS.toString());
			bufRSS050.append("<total>50</total>");

			bufRSS100.append(bufRSS.toString());
			bufRSS100.append("<total>100</total>");

	  	while(iter.hasNext()) {
	  		// bufRSS is reused per item, so each item is assembled alone and can then be appended
	  		// to one or both feeds.
	  		bufRSS = new StringBuffer();

	  		Vector lineVec = (Vector) iter.next();

				// Title and artist are XML-escaped once here, because they go into element text.
				// Rank, count and date are written as the database returned them.
				String songtitle	= escapingXMLEntity((String) lineVec.get(0));
				String artistname	= escapingXMLEntity((String) lineVec.get(1));
				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				String strCnt	= (String) lineVec.get(4);
				String strDate	= (String) lineVec.get(5);

				int orderDiff = 0;
		  	
	    	if(strDiff.equals("new")) {
	    		orderType = 3;
	    	} else {
	    		try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
	    		if(orderDiff>0) {
	    			orderType = 1;
	    		} else if(orderDiff<0) {
	    			orderType = 2;
	    			orderDiff = orderDiff * -1;
	    		} else {
	    			orderType = 0;
	    		}
	    	}
				
				//--RSS
				bufRSS.append("<item>");
				// The item title reads rank, a dot, then title/artist, for example 3. Song/Singer.
				// The description holds the Korean movement text, with the step count for a rise
				// or fall.
				bufRSS.append("<title>"+strRank+". "+songtitle+"/"+artistname+"</title>");
				switch(orderType) {
					case 1:
						bufRSS.append("<description>"+orderDiff+" 단계 상승</description>");
						break;
					case 2:
						bufRSS.append("<description>"+orderDiff+" 단계 하락</description>");
						break;
					case 3:
						bufRSS.append("<description>신규진입</description>");
						break;
					default:
						bufRSS.append("<description>변동없음</description>");
				}
				bufRSS.append("<rank>"+strRank+"</rank>");
				bufRSS.append("<songtitle>"+songtitle+"</songtitle>");
				bufRSS.append("<artistname>"+artistname+"</artistname>");
				// fluctuation is the absolute step count, so it is 0 both for unchanged and for
				// new entries; the direction element tells them apart.
				bufRSS.append("<fluctuation>"+orderDiff+"</fluctuation>");
				switch(orderType) {
					case 1:
						bufRSS.append("<direction>up</direction>");
						break;
					case 2:
						bufRSS.append("<direction>down</direction>");
						break;
					case 3:
						bufRSS.append("<direction>new</direction>");
						break;
					default:
						bufRSS.append("<direction>none</direction>");
				}
				bufRSS.append("<actionDate>"+strDate+"</actionDate>");
				bufRSS.append("</item>");

				// Every item goes to the 100 feed, and only the first 50 in the current sort order
				// also go to the 50 feed. For the date-sorted list, that means the 50 most
				// recently played of the ranked songs, not the top 50 by rank.
				if(iLine<=50) {
					bufRSS050.append(bufRSS.toString());
				}
				bufRSS100.append(bufRSS.toString());
				
				iLine++;
			}
			
			bufRSS050.append("</channel></rss>");
			bufRSS100.append("</channel></rss>");

			// A sortType of 0 writes the rank-ordered feeds, including an extra copy of the 50
			// feed under Q\chart\ directly in outputDir. Any other value writes the _date
			// variants.
			if(sortType==0) {
	
				//-- XML 출력
				dumpToFile(outputDir+"Q\\chart\\" + "rank_realtime_playsong050.xml", bufRSS050.toString(), charSet);
				
				dumpToFile(outputDir+outputMid + "rank_realtime_playsong050.xml", bufRSS050.toString(), charSet);
	
				dumpToFile(outputDir+outputMid + "rank_realtime_playsong100.xml", bufRSS100.toString(), charSet);
				
			} else {

				dumpToFile(outputDir+outputMid + "rank_realtime_playsong050_date.xml", bufRSS050.toString(), charSet);

				dumpToFile(outputDir+outputMid + "rank_realtime_playsong100_date.xml", bufRSS100.toString(), charSet);
			}
			
  	} catch(Exception e) {
	  	System.out.println("makeRSSRealtimePlaySong : " + e.getMessage());
  	}
  }

  
  //********************************************************************
  //  4-5. 실시간 듣기 Jacket
  //********************************************************************
  private static Vector fetchRankRealtimeSongJacket(Statement stmt) {
		ResultSet rs = null;
		Vector vecRec = new Vector();
	  try {
      // Computes the same movement as fetchRankRealtimePlaySong. The snapshot rows are then joined
      // through t_qmusic, z_trackArtist and z_titleArtist to a small jacket image, and rows whose
      // jacketSmall is empty are dropped. Rows with no match in any of those tables drop out as
      // well, because these are inner joins, and the result is always in rank order.
      String strQuery = "select "
				+ "r.songtitle, r.artistname, r.contentID, r.rank, r.diff, r.playCnt, r.dt, t.jacketSmall as jacketURL from ( "
      		+ "select n.songtitle, n.artistname, n.contentID, n.rank, IFNULL(o.rank-n.rank,'new') as diff, n.playCnt, n.dt from ( "
      		+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='R' and rankOrder='N' "
      		+ ") n left join ( "
      		+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='R' and rankOrder='O' "
      		+ ") o on n.contentID=o.contentID "
      	+ ") r "
				+ "join t_qmusic m on r.contentID=m.musicID "
				+ "join z_trackArtist k on m.trackID=k.trackID "
				+ "join z_titleArtist t on k.titleID=t.titleID "
				+ "where t.jacketSmall!='' "
				+ "order by r.rank ";

	      rs = stmt.executeQuery(strQuery);
	      while(rs.next()) {
		  		String songtitle = rs.getString("songtitle");
		  		String artistname = rs.getString("artistname");
		  		String strRank = rs.getString("rank");
		  		String strDiff = rs.getString("diff");
		  		String strCnt = rs.getString("playCnt");
		  		String strDate = rs.getString("dt");
		  		String contentID = rs.getString("contentID");
		  		String jacketURL = rs.getString("jacketURL");
		  		
		  		// Same layout as the realtime rows, plus index 7 for the jacket path.
		  		Vector lineVec = new Vector();
		  		lineVec.add(songtitle);
		  		lineVec.add(artistname);
		  		lineVec.add(strRank);
		  		lineVec.add(strDiff);
		  		lineVec.add(strCnt);
		  		lineVec.add(strDate);
		  		lineVec.add(contentID);
		  		lineVec.add(jacketURL);
		  		
		  		vecRec.add(lineVec);
	      }
	    } catch(Exception e) {
	  	  System.out.println("fetchRankRealtimeSongJacket : " + e.getMessage());
	    } finally {
	  	  try{ if(rs!=null) { rs.close(); } }catch(Exception e){}
	    }

			return vecRec;
		}

  private static void makeRSSRealtimeSongJacket(Vector vecRank) {

		// Writes a single feed of at most 50 items, each followed by a newline.
		String charSet = "euc-kr";

  	try {
  		StringBuffer bufRSS050 = new StringBuffer();

  		Iterator iter = vecRank.iterator();

  		int iLine = 1;
  		int orderType = 0;

	  	//-- 50개용
  		
			StringBuffer bufRSS = new StringBuffer();
			bufRSS.append("<?xml version=\"1.0\" encoding=\""+charSet+"\"?>");
			bufRSS.append("<rss version=\"2.0\">");
			bufRSS.append("<channel>");
			bufRSS.append("<title>Real 음악차트</title>");
			bufRSS.append("<link>http://chart.example/Q/q_rank.jsp</link>");
			bufRSS.append("<description>Q~ 차트 - Real 음악차트</description>");
			bufRSS.append("<lastBuildDate>"+new Date().toString()+"</lastBuildDate>");
			bufRSS050.append(bufRSS.toString());
			// Only the 50 header is built, since this chart has no 100 or date variant.
			bufRSS050.append("<total>50</total>\n");

	  	while(iter.hasNext()) {
	  		bufRSS = new StringBuffer();

	  		Vector lineVec = (Vector) iter.next();

				String songtitle	= escapingXMLEntity((String) lineVec.get(0));
				String artistname	= escapingXMLEntity((String) lineVec.get(1));
				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				String strCnt	= (String) lineVec.get(4);
				String strDate	= (String) lineVec.get(5);
				String jacketURL	= (String) lineVec.get(7);

				String sDescription = "";
				String sDirection	= "";

				int orderDiff = 0;

	    	if(strDiff.equals("new")) {
	    		orderType = 3;
	    	} else {
	    		try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
	    		if(orderDiff>0) {
	    			orderType = 1;
	    		} else if(orderDiff<0) {
	    			orderType = 2;
	    			orderDiff = orderDiff * -1;
	    		} else {
	    			orderType = 0;
	    		}
	    	}

				
				//--RSS
				bufRSS.append("<item>");
				// The title and the rank element use the loop counter, not the stored rank, so
				// numbering stays contiguous after rows without jackets were dropped: stored ranks
				// 1, 2 and 4 appear as 1, 2 and 3. Movement still comes from the stored diff.
				bufRSS.append("<title>" + iLine + ". " + songtitle + "/" + artistname + "</title>");

				switch(orderType) {
					case 1:
						sDescription = "<description>" + orderDiff + " 단계 상승</description>";
						sDirection = "<direction>up</direction>";
						break;
					case 2:
						sDescription = "<description>" + orderDiff + " 단계 하락</description>";
						sDirection = "<direction>down</direction>";
						break;
					case 3:
						sDescription = "<description>신규진입</description>";
						sDirection = "<direction>new</direction>";
						break;
					default:
						sDescription = "<description>변동없음</description>";
						sDirection = "<direction>none</direction>";
				}
				bufRSS.append(sDescription);

				// The link is XML text, so its query parameters are separated by &amp; rather than
				// a bare ampersand, and the names are URL-encoded as euc-kr.
				bufRSS.append("<link>http://chart.example/qboxmap/q.jsp?songtitle=" + URLEncoder.encode(songtitle, "euc-kr") + "&amp;artistname=" + URLEncoder.encode(artistname, "euc-kr") + "</link>");

				bufRSS.append("<rank>" + iLine + "</rank>");
				bufRSS.append("<songtitle>" + songtitle + "</songtitle>");
				bufRSS.append("<artistname>" + artistname + "</artistname>");
				bufRSS.append("<fluctuation>" + orderDiff + "</fluctuation>");

				bufRSS.append(sDirection);

				//jacket
				bufRSS.append("<jacket>" + getImageFullPath(jacketURL) + "</jacket>");

				bufRSS.append("<actionDate>"+strDate+"</actionDate>");
				bufRSS.append("</item>\n");

				// Items past 50 are built but not written anywhere, and only this one file is
				// produced.
				if(iLine<=50) {
					bufRSS050.append(bufRSS.toString());
				}

				iLine++;
			}
			
			bufRSS050.append("</channel></rss>");
	
			dumpToFile(outputDir+outputMid + "rank_realplay_jacket.xml", bufRSS050.toString(), charSet);
			
  	} catch(Exception e) {
	  	System.out.println("makeRSSRealtimeSongJacket : " + e.getMessage());
  	}
  }
  
  
  //********************************************************************
  //  2. 신규 등록된 BGM 차트
  //********************************************************************
  public static void makeRankRegisteredBGMSong(Statement stmt) {
		
		// Newly registered BGM chart, rank type N, refreshed hourly by main. The rotation below
		// follows the same delete-then-relabel order as the realtime chart.
		try {
			String strQuery = "";

			stmt.executeUpdate("delete from t_ranksong where rankType='N' and rankOrder='O'");
			stmt.executeUpdate("update t_ranksong set rankOrder='O' where rankType='N' and rankOrder='N'");

			// Counts bgm list entries created in the last 24 hours for each title and artist pair,
			// leaving out any blog whose t_blog buydate falls in the same 24 hours, and keeps the
			// top 100 by count. The window is rolling, not a calendar day, and dt is the newest
			// createdt in each group. contentID receives musicID, which the movement join matches
			// on.
			strQuery = "insert into t_ranksong (rankType, rankOrder, rank, songtitle, artistname, contentID, playCnt, dt) select 'N', 'N', @rowID:=@rowID+1 as rank, songtitle, artistname, musicID, cnt, dt from (select @rowID:=0) a, (select songtitle, artistname, musicID, count(*) cnt, max(createdt) dt from t_bgmlist where createdt > date_sub(now(), interval 24 hour) and (vendor, blogid) not in (select vendor, blogid from t_blog where buydate > date_sub(now(), interval 24 hour)) group by songtitle, artistname order by cnt desc limit 100) b";

			stmt.executeUpdate(strQuery);

			//---- By BGMList count
			Vector vector = fetchRankRegisteredBGMSong(stmt, 0);

			makeHtmlRegisteredBGMSong(vector);
			makeRSSRegisteredBGMSong(vector, 0);

			//---- By Date
			vector = fetchRankRegisteredBGMSong(stmt, 1);

			makeRSSRegisteredBGMSong(vector, 1);
			
		} catch(Exception e) {
			System.out.println("makeRankRegisteredBGMSong : " + e.getMessage());
		}

  }
  
  //-- 신규 등록 BGM 차트를 Vector에 저장
  private static Vector fetchRankRegisteredBGMSong(Statement stmt, int sortType) {

		ResultSet rs = null;
		Vector vecRec = new Vector();
	  try {
      // Rank type N counterpart of the realtime fetch, with the same columns, diff rule and row
      // layout.
      String strQuery = "select n.songtitle, n.artistname, n.contentID, n.rank, IFNULL(o.rank-n.rank,'new') as diff, n.playCnt, n.dt from ( "
      	+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='N' and rankOrder='N' "
	      + ") n left join ( "
	      + "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='N' and rankOrder='O' "
	      + ") o on n.contentID=o.contentID ";
      
      if(sortType==1) {
      	strQuery += " order by n.dt desc";
      } else {
      	strQuery += " order by n.rank";
      }
      
      rs = stmt.executeQuery(strQuery);
      while(rs.next()) {
	  		String songtitle = rs.getString("songtitle");
	  		String artistname = rs.getString("artistname");
	  		String strRank = rs.getString("rank");
	  		String strDiff = rs.getString("diff");
	  		String strCnt = rs.getString("playCnt");
	  		String strDate = rs.getString("dt");
	  		String contentID = rs.getString("contentID");

	  		Vector lineVec = new Vector();
	  		lineVec.add(songtitle);
	  		lineVec.add(artistname);
	  		lineVec.add(strRank);
	  		lineVec.add(strDiff);
	  		lineVec.add(strCnt);
	  		lineVec.add(strDate);
	  		lineVec.add(contentID);

	  		vecRec.add(lineVec);
      }
    } catch(Exception e) {
  	  System.out.println("fetchRankRegisteredBGMSong : " + e.getMessage());
    } finally {
  	  try{ if(rs!=null) { rs.close(); } }catch(Exception e){}
    }

		return vecRec;
	}
 
  //-- html 신규 등록 BGM 차트 생성
  private static void makeHtmlRegisteredBGMSong(Vector vecRank) {

		// Same two-fragment layout and 50-row cap as the realtime HTML. The div ids are newsong
		// plus the rank, and the checkbox has no onClick handler.
		String fileCharSet = encodingCharSet;

  	try {
			StringBuffer bufRight = new StringBuffer();
			StringBuffer bufLeft = new StringBuffer();

			Iterator iter = vecRank.iterator();

			int iLine = 1;
			int orderType = 0;
			while(iter.hasNext()) {
				Vector lineVec = (Vector) iter.next();

				String songtitle	= (String) lineVec.get(0);
				String songApos = escapingScriptArg(songtitle);	//- '를 \'로..
				String songCaption = escapingCaption(songtitle);

				String artistname	= (String) lineVec.get(1);
				String artistApos = escapingScriptArg(artistname);	//- '를 \'로..
				String artistCaption = escapingCaption(artistname);

				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				int orderDiff = 0;

	    	if(strDiff.equals("new")) {
	    		orderType = 3;
				} else {
	    		try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
	    		if(orderDiff>0) {
	    			orderType = 1;
	    		} else if(orderDiff<0) {
	    			orderType = 2;
	    			orderDiff = orderDiff * -1;
	    		} else {
	    			orderType = 0;
	    		}
	    	}

	    	StringBuffer buf = new StringBuffer();

	    	//-- tag1
	    	if(iLine<=10) {
	    		// As with the realtime chart, only the first ten rows start visible.
	    		buf.append("<div id=\"newsong" + strRank + "\" style=\"clear:both;display:block;padding:4px;\">");
	    	} else {
	    		buf.append("<div id=\"newsong" + strRank + "\" style=\"clear:both;display:none;padding:4px;\">");
	    	}

	    	//-- tag1.1
        buf.append("<div style=\"float:left\"><input type=\"checkbox\" name=\"chartChk\" checked=\"true\"></div>");

	    	//-- tag2
	    	buf.append("<div style=\"float:left; width:30px;text-align:center\">" + strRank + ".</div>");

	    	//-- tag3
	    	buf.append("<div id=\"SONGTITLE_\" style=\"float:left\"><a href=\"#\"");
				buf.append("onclick=\"PlaySong('" + songApos + "','" + artistApos + "'); return false\" target=\"BLOGCAST\">");
				bufLeft.append(buf.toString());
				
				String shortTitle = TextHandler.adjustStringToRestrictedWidth(songtitle, 24);
				bufLeft.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + songCaption + "</span></a>");
				bufRight.append(buf.toString());
				bufRight.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + escapingCaption(shortTitle) + "</span></a>");

	    	buf = new StringBuffer();
				buf.append("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + songApos + "', '" + artistApos + "'); return false;\">");
				buf.append("<img src=\"/Q/images/el.gif\" align=\"absmiddle\" border=\"0\" alt=\"eMotional Link\"/></a>");

		   	buf.append("</div>");

			  //-- tag4
			  buf.append("<div style=\"float:right; width:40px;text-align:left; padding-left:5px;\">");
			  switch(orderType) {
			  case 1:
						buf.append("<img src=\"/Q/images/arrow_up.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
						break;
				case 2:
						buf.append("<img src=\"/Q/images/arrow_down.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
						break;
				case 3:
						buf.append("<img src=\"/Q/images/arrow_new.gif\" align=\"absmiddle\"></div>");
						break;
				default:
						buf.append("<img src=\"/Q/images/arrow_none.gif\" align=\"absmiddle\"></div>");
			  }
			  bufLeft.append(buf.toString());
			  bufLeft.append("<div id=\"DIVIDER_\" style=\"float:left;\"></div>");
			  bufLeft.append("<div id=\"ARTISTNAME_\" style=\"float:right;\">");
			  bufLeft.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
			  bufLeft.append(artistCaption + "</a></div>");
			  
			  //-- tag end
			  bufLeft.append("</div>\n");

			  bufRight.append(buf.toString());
			  bufRight.append("<div id=\"DIVIDER_\" style=\"clear:both;\"></div>");
			  bufRight.append("<div id=\"ARTISTNAME_\" style=\"float:left; margin-left:25px;\">");
			  bufRight.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
			  bufRight.append(artistCaption + "</a></div>");
	
			  //-- tag end
			  bufRight.append("</div>\n");

			  // The counter is incremented and then tested, so writing stops after the 50th row.
			  if(++iLine > 50) { break; }
			}

			dumpToFile(outputDir+outputMid + "rank_registered_bgmsong050_left.html", bufLeft.toString(), fileCharSet);

			dumpToFile(outputDir+outputMid + "rank_registered_bgmsong050_right.html", bufRight.toString(), fileCharSet);

  	} catch(Exception e) {
	  	System.out.println("makeRankRegisteredBGMSong : " + e.getMessage());
  	}
  }
  
  //-- rss 신규 등록 BGM 차트 생성
  private static void makeRSSRegisteredBGMSong(Vector vecRank, int sortType) {

		// Same feed structure as the realtime feeds, titled for newly registered BGM, and without
		// the extra Q\chart copy.
		String charSet = "euc-kr";

  	try {
  		StringBuffer bufRSS050 = new StringBuffer();
  		StringBuffer bufRSS100 = new StringBuffer();

  		Iterator iter = vecRank.iterator();

  		int iLine = 1;
  		int orderType = 0;

	  	//-- 50개용
  		
			StringBuffer bufRSS = new StringBuffer();
			bufRSS.append("<?xml version=\"1.0\" encoding=\""+charSet+"\"?>");
			bufRSS.append("<rss version=\"2.0\">");
			bufRSS.append("<channel>");
			bufRSS.append("<title>새로 등록된 BGM</title>");
			bufRSS.append("<link>http://chart.example/Q/q_rank.jsp</link>");
			bufRSS.append("<description>Q~ 차트 - 새로 등록된 BGM</description>");
			bufRSS.append("<lastBuildDate>"+new Date().toString()+"</lastBuildDate>");
			bufRSS050.append(bufRSS.toString());
			bufRSS050.append("<total>50</total>");

			bufRSS100.append(bufRSS.toString());
			bufRSS100.append("<total>100</total>");

	  	while(iter.hasNext()) {
	  		bufRSS = new StringBuffer();

	  		Vector lineVec = (Vector) iter.next();

				String songtitle	= escapingXMLEntity((String) lineVec.get(0));
				String artistname	= escapingXMLEntity((String) lineVec.get(1));
				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				String strCnt	= (String) lineVec.get(4);
				String strDate	= (String) lineVec.get(5);

				int orderDiff = 0;
		  	
	    	if(strDiff.equals("new")) {
	    		orderType = 3;
	    	} else {
	    		try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
	    		if(orderDiff>0) {
	    			orderType = 1;
	    		} else if(orderDiff<0) {
	    			orderType = 2;
	    			orderDiff = orderDiff * -1;
	    		} else {
	    			orderType = 0;
	    		}
	    	}
				
				//--RSS
				bufRSS.append("<item>");
				bufRSS.append("<title>"+strRank+". "+songtitle+"/"+artistname+"</title>");
				switch(orderType) {
					case 1:
						bufRSS.append("<description>"+orderDiff+" 단계 상승</description>");
						break;
					case 2:
						bufRSS.append("<description>"+orderDiff+" 단계 하락</description>");
						break;
					case 3:
						bufRSS.append("<description>신규진입</description>");
						break;
					default:
						bufRSS.append("<description>변동없음</description>");
				}
				bufRSS.append("<rank>"+strRank+"</rank>");
				bufRSS.append("<songtitle>"+songtitle+"</songtitle>");
				bufRSS.append("<artistname>"+artistname+"</artistname>");
				bufRSS.append("<fluctuation>"+orderDiff+"</fluctuation>");
				switch(orderType) {
					case 1:
						bufRSS.append("<direction>up</direction>");
						break;
					case 2:
						bufRSS.append("<direction>down</direction>");
						break;
					case 3:
						bufRSS.append("<direction>new</direction>");
						break;
					default:
						bufRSS.append("<direction>none</direction>");
				}
				bufRSS.append("<actionDate>"+strDate+"</actionDate>");
				bufRSS.append("</item>");

				// Only the first 50 items in the current order go to the 50 feed; all of them go
				// to the 100 feed.
				if(iLine<=50) {
					bufRSS050.append(bufRSS.toString());
				}
				bufRSS100.append(bufRSS.toString());
				
				iLine++;
			}
			
			bufRSS050.append("</channel></rss>");
			bufRSS100.append("</channel></rss>");

			// A sortType of 0 writes the rank-ordered pair; any other value writes the _date pair.
			if(sortType==0) {
	
				//-- XML 출력
				dumpToFile(outputDir+outputMid + "rank_registered_bgmsong050.xml", bufRSS050.toString(), charSet);
	
				dumpToFile(outputDir+outputMid + "rank_registered_bgmsong100.xml", bufRSS100.toString(), charSet);
			} else {

				dumpToFile(outputDir+outputMid + "rank_registered_bgmsong050_date.xml", bufRSS050.toString(), charSet);

				dumpToFile(outputDir+outputMid + "rank_registered_bgmsong100_date.xml", bufRSS100.toString(), charSet);
			}
			
  	} catch(Exception e) {
	  	System.out.println("makeRankRegisteredBGMSong : " + e.getMessage());
  	}
  }
  
  //********************************************************************
  //  5. 일간 TOP 100
  //********************************************************************
  public static void makeRankPopularPlaySong(Statement stmt) {
  	
		String strQuery = "";
  	// Daily top-100 chart, rank type P, which main runs in its daily group after 01:00.
  	try {
  		stmt.executeUpdate("delete from t_ranksong where rankType='P' and rankOrder='O'");
  		stmt.executeUpdate("update t_ranksong set rankOrder='O' where rankType='P' and rankOrder='N'");

  		//하루를 자정부터 다음날 자정까지로 간주
  		strQuery = ""
  			+ "insert into t_ranksong (rankType, rankOrder, rank, songtitle, artistname, contentID, playCnt, dt) "
  			+ "select 'P', 'N', @rowID:=@rowID+1 as rank, songtitle, artistname, musicID, cnt, dt from (select @rowID:=0) a, "
  			+ "(select m.songtitle, m.artistname, p.musicID, count(p.musicID) cnt, max(p.dt) dt from t_playlog p, t_qmusic m "
  				+ "where date(date_sub(now(), interval 1 day)) <= p.dt and p.dt < date(now()) and m.musicID=p.musicID "
  				+ "group by p.musicID order by cnt desc limit 100) b";

  		// The window is the previous calendar day. date(now() - 1 day) is yesterday at 00:00 and
  		// date(now()) is today at 00:00, so a run on day D counts plays from 00:00 on D-1 up to
  		// but not including 00:00 on D. Running the chart early on D therefore captures a complete
  		// day.
  		stmt.executeUpdate(strQuery);

  		//---- By rank
			Vector vector = fetchRankPopularPlaySong(stmt, 0);

			makeHtmlPopularPlaySong(vector);

			makeRSSPopularPlaySong(vector, 0);

  		//---- By Date
			vector = fetchRankPopularPlaySong(stmt, 1);

			makeRSSPopularPlaySong(vector, 1);
						
  	} catch(Exception e) {
	  	System.out.println("makeRankPopularPlaySong : " + e.getMessage());
  	}
  }

  //-- DB Fetch(일간 탑 100)
  private static Vector fetchRankPopularPlaySong(Statement stmt, int sortType) {

		Vector vecRec = new Vector();
			
		ResultSet rs = null;
		String strQuery = "";
	  try {
	  	// Rank type P version of the shared movement query; a sortType of 1 orders by the latest
	  	// play in that day.
	  	strQuery = "select n.songtitle, n.artistname, n.contentID, n.rank, IFNULL(o.rank-n.rank,'new') as diff, n.playCnt, n.dt from ( "
	    		+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='P' and rankOrder='N' "
	    		+ ") n left join ( "
	    		+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='P' and rankOrder='O' "
	    		+ ") o on n.contentID=o.contentID";
	  	
	  	if(sortType==1) {
	  		strQuery += " order by n.dt desc";
	  	} else {
	  		strQuery += " order by n.rank";
	  	}

	  	rs = stmt.executeQuery(strQuery);

	  	while(rs.next()) {
	  		String songtitle = rs.getString("songtitle");
	  		String artistname = rs.getString("artistname");
	  		String strRank = rs.getString("rank");
	  		String strDiff = rs.getString("diff");
	  		String strCnt = rs.getString("playCnt");
	  		String strDate = rs.getString("dt");
	  		String contentID = rs.getString("contentID");
	    		
	  		Vector lineVec = new Vector();
	  		lineVec.add(songtitle);
	  		lineVec.add(artistname);
	  		lineVec.add(strRank);
	  		lineVec.add(strDiff);
	  		lineVec.add(strCnt);
	  		lineVec.add(strDate);
	  		lineVec.add(contentID);

	  		vecRec.add(lineVec);
	  	}
	  } catch(Exception e) {
	  	System.out.println("fetchRankPopularPlaySong : " + e.getMessage());
	  } finally {
	    try{ if(rs!=null) { rs.close(); } }catch(Exception e){}
	  }
			
		return vecRec;
  }
  
  //-- html 차트 생성(일간 탑 100)
  private static void makeHtmlPopularPlaySong(Vector vecRank) {

  	// Unlike the other song fragments, this loop has no 50-row cap, so all the up to 100 rows are
  	// written, which matches the 100 in the file names.
  	String fileCharSet = encodingCharSet;

  	try {
			StringBuffer bufRight = new StringBuffer();
			StringBuffer bufLeft = new StringBuffer();

			Iterator iter = vecRank.iterator();

			int iLine = 1;
			int orderType = 0;
			while(iter.hasNext()) {
				Vector lineVec = (Vector) iter.next();

				String songtitle	= (String) lineVec.get(0);
				String songApos = escapingScriptArg(songtitle);	//- '를 \'로..
				String songCaption = escapingCaption(songtitle);

				String artistname	= (String) lineVec.get(1);
				String artistApos = escapingScriptArg(artistname);	//- '를 \'로..
				String artistCaption = escapingCaption(artistname);

				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				int orderDiff = 0;

				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}

				StringBuffer buf = new StringBuffer();

				//-- tag1
				if(iLine<=10) {
					// The div ids are dailytop plus the rank, and rows past ten are hidden as in
					// the other charts.
					buf.append("<div id=\"dailytop" + strRank + "\" style=\"clear:both;display:block;padding:4px;\">");
				} else {
					buf.append("<div id=\"dailytop" + strRank + "\" style=\"clear:both;display:none;padding:4px;\">");
				}

				//-- tag1.1
        buf.append("<div style=\"float:left\"><input type=\"checkbox\" name=\"chartChk\" checked=\"true\"></div>");

	    	//-- tag2
	    	buf.append("<div style=\"float:left; width:30px;text-align:center\">" + strRank + ".</div>");

				buf.append("<div id=\"SONGTITLE_\" style=\"float:left\"><a href=\"#\"");
				buf.append("onclick=\"PlaySong('" + songApos + "','" + artistApos + "'); return false\" target=\"BLOGCAST\">");
				bufLeft.append(buf.toString());

				String shortTitle = TextHandler.adjustStringToRestrictedWidth(songtitle, 24);
				bufLeft.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + songCaption + "</span></a>");
				bufRight.append(buf.toString());
				bufRight.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + escapingCaption(shortTitle) + "</span></a>");

				buf = new StringBuffer();
				buf.append("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + songApos + "', '" + artistApos + "'); return false;\">");
				buf.append("<img src=\"/Q/images/el.gif\" align=\"absmiddle\" border=\"0\" alt=\"eMotional Link\"/></a>");

				buf.append("</div>");

				//-- tag4
				buf.append("<div style=\"float:right; width:40px;text-align:left; padding-left:5px;\">");
				switch(orderType) {
				case 1:
					buf.append("<img src=\"/Q/images/arrow_up.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
					break;
				case 2:
					buf.append("<img src=\"/Q/images/arrow_down.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
					break;
				case 3:
					buf.append("<img src=\"/Q/images/arrow_new.gif\" align=\"absmiddle\"></div>");
					break;
				default:
					buf.append("<img src=\"/Q/images/arrow_none.gif\" align=\"absmiddle\"></div>");
				}
				bufLeft.append(buf.toString());
				bufLeft.append("<div id=\"DIVIDER_\" style=\"float:left;\"></div>");
				bufLeft.append("<div id=\"ARTISTNAME_\" style=\"float:right;\">");
				bufLeft.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
				bufLeft.append(artistCaption + "</a></div>");
				bufLeft.append("</div>\n");
	
				bufRight.append(buf.toString());
				bufRight.append("<div id=\"DIVIDER_\" style=\"clear:both;\"></div>");
				bufRight.append("<div id=\"ARTISTNAME_\" style=\"float:left; margin-left:25px;\">");
				bufRight.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
				bufRight.append(artistCaption + "</a></div>");
		
				//-- tag end
				bufRight.append("</div>\n");

				// Here iLine only drives the ten-row visibility split, because nothing stops the
				// loop early.
				iLine++;
  		}

  		dumpToFile(outputDir+outputMid + "rank_popular_playsong100_left.html", bufLeft.toString(), fileCharSet);

  		dumpToFile(outputDir+outputMid + "rank_popular_playsong100_right.html", bufRight.toString(), fileCharSet);

  	} catch(Exception e) {
	  	System.out.println("makeHtmlPopularPlaySong : " + e.getMessage());
  	}
  }

  //-- rss 차트 생성(일간 탑 100)
  private static void makeRSSPopularPlaySong(Vector vecRank, int sortType) {

		// Same feed layout as the other song charts, titled as the daily top 100.
		String charSet = "euc-kr";

  	try {
  		StringBuffer bufRSS050 = new StringBuffer();
  		StringBuffer bufRSS100 = new StringBuffer();

  		Iterator iter = vecRank.iterator();

  		int iLine = 1;
  		int orderType = 0;

  		//-- 100개용
  		StringBuffer bufRSS = new StringBuffer();
  		bufRSS.append("<?xml version=\"1.0\" encoding=\""+charSet+"\"?>");
  		bufRSS.append("<rss version=\"2.0\">");
  		bufRSS.append("<channel>");
  		bufRSS.append("<title>일간 TOP 100</title>");
  		bufRSS.append("<link>http://chart.example/Q/q_rank.jsp</link>");
			bufRSS.append("<description>Q~ 차트 - 일간 TOP 100</description>");
  		bufRSS.append("<lastBuildDate>"+new Date().toString()+"</lastBuildDate>");
  		bufRSS050.append(bufRSS.toString());
  		bufRSS050.append("<total>50</total>");

  		bufRSS100.append(bufRSS.toString());
  		bufRSS100.append("<total>100</total>");

  		while(iter.hasNext()) {
	  		bufRSS = new StringBuffer();

	  		Vector lineVec = (Vector) iter.next();

	  		String songtitle	= escapingXMLEntity((String) lineVec.get(0));
	  		String artistname	= escapingXMLEntity((String) lineVec.get(1));
				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				String strCnt	= (String) lineVec.get(4);
				String strDate	= (String) lineVec.get(5);

				int orderDiff = 0;

				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}

				//--RSS
				bufRSS.append("<item>");
				bufRSS.append("<title>"+strRank+". "+songtitle+"/"+artistname+"</title>");
				switch(orderType) {
					case 1:
						bufRSS.append("<description>"+orderDiff+" 단계 상승</description>");
						break;
					case 2:
						bufRSS.append("<description>"+orderDiff+" 단계 하락</description>");
						break;
					case 3:
						bufRSS.append("<description>신규진입</description>");
						break;
					default:
						bufRSS.append("<description>변동없음</description>");
				}
				bufRSS.append("<rank>"+strRank+"</rank>");
				bufRSS.append("<songtitle>"+songtitle+"</songtitle>");
				bufRSS.append("<artistname>"+artistname+"</artistname>");
				bufRSS.append("<fluctuation>"+orderDiff+"</fluctuation>");
				switch(orderType) {
					case 1:
						bufRSS.append("<direction>up</direction>");
						break;
					case 2:
						bufRSS.append("<direction>down</direction>");
						break;
					case 3:
						bufRSS.append("<direction>new</direction>");
						break;
					default:
						bufRSS.append("<direction>none</direction>");
				}
				bufRSS.append("<actionDate>"+strDate+"</actionDate>");
				bufRSS.append("</item>");

				// The first 50 items also go to the 50 feed; every item goes to the 100 feed.
				if(iLine<=50) {
					bufRSS050.append(bufRSS.toString());
				}
				bufRSS100.append(bufRSS.toString());

				iLine++;
  		}
  		bufRSS050.append("</channel></rss>");
  		bufRSS100.append("</channel></rss>");

  		if(sortType==0) {
	  		//-- XML 출력
	  		dumpToFile(outputDir+outputMid + "rank_popular_playsong050.xml", bufRSS050.toString(), charSet);

	  		dumpToFile(outputDir+outputMid + "rank_popular_playsong100.xml", bufRSS100.toString(), charSet);
  		} else {

  			dumpToFile(outputDir+outputMid + "rank_popular_playsong050_date.xml", bufRSS050.toString(), charSet);

  			dumpToFile(outputDir+outputMid + "rank_popular_playsong100_date.xml", bufRSS100.toString(), charSet);
  		}

  	} catch(Exception e) {
	  	System.out.println("makeRSSPopularPlaySong : " + e.getMessage());
  	}
  }

  
  //********************************************************************
  //  6. BGM 인기곡 차트
  //********************************************************************
  public static void makeRankPopularBGMSong(Statement stmt) {

	  	String strQuery = "";
			
		  // Popular BGM song chart, rank type B, refreshed daily. Its rotation keeps the same
		  // delete-then-relabel order.
		  try {
				stmt.executeUpdate("delete from t_ranksong where rankType='B' and rankOrder='O'");
				stmt.executeUpdate("update t_ranksong set rankOrder='O' where rankType='B' and rankOrder='N'");
	
				// Counts bgm list entries from the seven whole days before today, that is, from
				// 00:00 seven days ago up to just before 00:00 today, per musicID. Equal counts
				// are ordered by the newer latest createdt, and the top 100 are numbered.
				strQuery = "insert into t_ranksong (rankType, rankOrder, rank, songtitle, artistname, contentID, playCnt, dt) "
					+ "select 'B', 'N', @rowID:=@rowID+1 as rank, songtitle, artistname, musicID, cnt, dt "
					+ "from (select @rowID:=0) a, "
						+ "(select songtitle, artistname, musicID, count(musicID) cnt, max(createdt) dt "
							+ "from t_bgmlist where date(date_sub(now(), interval 7 day)) <= createdt and createdt < date(now()) group by musicID order by cnt desc, dt desc limit 100) b";

				stmt.executeUpdate(strQuery);

				//---- By BGMList count
				Vector vector = fetchRankPopularBGMSong(stmt, 0);

				makeHtmlPopularBGMSong(vector);
				makeRSSPopularBGMSong(vector, 0);

				//---- By Date
				vector = fetchRankPopularBGMSong(stmt, 1);

				makeRSSPopularBGMSong(vector, 1);
			} catch(Exception e) {
				System.out.println("makeRankPopularBGMSong : " + e.getMessage());
			}
			
  }

  //-- DB Fetch(BGM 인기곡 차트)
  private static Vector fetchRankPopularBGMSong(Statement stmt, int sortType) {

		Vector vecRec = new Vector();
			
		ResultSet rs = null;
		String strQuery = "";
	  try {
      // Rank type B version of the shared movement query, matched on contentID (the musicID).
      strQuery = "select n.songtitle, n.artistname, n.contentID, n.rank, IFNULL(o.rank-n.rank,'new') as diff, n.playCnt, n.dt from ( "
	    	+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='B' and rankOrder='N' "
	    	+ ") n left join ( "
	    	+ "select songtitle, artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='B' and rankOrder='O' "
	    	+ ") o on n.contentID=o.contentID ";
      
      if(sortType==1) {
      	strQuery += " order by n.dt desc";
      } else {
      	strQuery += " order by n.rank";
      }

      rs = stmt.executeQuery(strQuery);

      while(rs.next()) {
	  		String songtitle = rs.getString("songtitle");
	  		String artistname = rs.getString("artistname");
	  		String strRank = rs.getString("rank");
	  		String strDiff = rs.getString("diff");
	  		String strCnt = rs.getString("playCnt");
	  		String strDate = rs.getString("dt");
	  		String contentID = rs.getString("contentID");

	  		Vector lineVec = new Vector();
	  		lineVec.add(songtitle);
	  		lineVec.add(artistname);
	  		lineVec.add(strRank);
	  		lineVec.add(strDiff);
	  		lineVec.add(strCnt);
	  		lineVec.add(strDate);
	  		lineVec.add(contentID);

	  		vecRec.add(lineVec);
      }
    } catch(Exception e) {
  	  System.out.println("fetchRankPopularBGMSong : " + e.getMessage());
    } finally {
  	  try{ if(rs!=null) { rs.close(); } }catch(Exception e){}
    }
			
		return vecRec;
  }
  

  //-- html 차트 생성(BGM 인기곡 차트)
  private static void makeHtmlPopularBGMSong(Vector vecRank) {

		// Same two-fragment layout and 50-row cap as the realtime HTML, with div ids lovesong plus
		// the rank.
		String fileCharSet = encodingCharSet;

  	try {
			StringBuffer bufRight = new StringBuffer();
			StringBuffer bufLeft = new StringBuffer();

			Iterator iter = vecRank.iterator();

			int iLine = 1;
			int orderType = 0;
			while(iter.hasNext()) {
				Vector lineVec = (Vector) iter.next();

				String songtitle	= (String) lineVec.get(0);
				String songApos = escapingScriptArg(songtitle);	//- '를 \'로..
				String songCaption = escapingCaption(songtitle);

				String artistname	= (String) lineVec.get(1);
				String artistApos = escapingScriptArg(artistname);	//- '를 \'로..
				String artistCaption = escapingCaption(artistname);

				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				int orderDiff = 0;

				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}

				StringBuffer buf = new StringBuffer();

				//-- tag1
				if(iLine<=10) {
					buf.append("<div id=\"lovesong" + strRank + "\" style=\"clear:both;display:block;padding:4px;\">");
				} else {
					buf.append("<div id=\"lovesong" + strRank + "\" style=\"clear:both;display:none;padding:4px;\">");
				}

				//-- tag1.1
        buf.append("<div style=\"float:left\"><input type=\"checkbox\" name=\"chartChk\" checked=\"true\"></div>");

	    	//-- tag2
	    	buf.append("<div style=\"float:left; width:30px;text-align:center\">" + strRank + ".</div>");

				buf.append("<div id=\"SONGTITLE_\" style=\"float:left\"><a href=\"#\"");
				buf.append("onclick=\"PlaySong('" + songApos + "','" + artistApos + "'); return false\" target=\"BLOGCAST\">");
				bufLeft.append(buf.toString());

				String shortTitle = TextHandler.adjustStringToRestrictedWidth(songtitle, 24);
				bufLeft.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + songCaption + "</span></a>");
				bufRight.append(buf.toString());
				bufRight.append("<span id=\"songtitle\" title=\"" + escapingXMLEntity(songtitle) + "\">" + escapingCaption(shortTitle) + "</span></a>");

				buf = new StringBuffer();
				buf.append("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + songApos + "', '" + artistApos + "'); return false;\">");
				buf.append("<img src=\"/Q/images/el.gif\" align=\"absmiddle\" border=\"0\" alt=\"eMotional Link\"/></a>");
				buf.append("</div>");

				//-- tag4
				buf.append("<div style=\"float:right; width:40px;text-align:left; padding-left:5px;\">");
				switch(orderType) {
				case 1:
					buf.append("<img src=\"/Q/images/arrow_up.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
					break;
				case 2:
					buf.append("<img src=\"/Q/images/arrow_down.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
					break;
				case 3:
					buf.append("<img src=\"/Q/images/arrow_new.gif\" align=\"absmiddle\"></div>");
					break;
				default:
					buf.append("<img src=\"/Q/images/arrow_none.gif\" align=\"absmiddle\"></div>");
				}
				bufLeft.append(buf.toString());
				bufLeft.append("<div id=\"DIVIDER_\" style=\"float:left;\"></div>");
				bufLeft.append("<div id=\"ARTISTNAME_\" style=\"float:right;\">");
				bufLeft.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
				bufLeft.append(artistCaption + "</a></div>");
				bufLeft.append("</div>\n");

				bufRight.append(buf.toString());
				bufRight.append("<div id=\"DIVIDER_\" style=\"clear:both;\"></div>");
				bufRight.append("<div id=\"ARTISTNAME_\" style=\"float:left; margin-left:25px;\">");
				bufRight.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
				bufRight.append(artistCaption + "</a></div>");
		
				//-- tag end
				bufRight.append("</div>\n");

				// Writing stops after 50 rows, as in the other capped fragments.
				if(++iLine > 50) { break; }
			}

			dumpToFile(outputDir+outputMid + "rank_popular_bgmsong050_left.html", bufLeft.toString(), fileCharSet);

			dumpToFile(outputDir+outputMid + "rank_popular_bgmsong050_right.html", bufRight.toString(), fileCharSet);

  	} catch(Exception e) {
	  	System.out.println("makeHtmlPopularBGMSong : " + e.getMessage());
  	}
  }

  //-- rss 차트 생성(BGM 인기곡 차트)
  private static void makeRSSPopularBGMSong(Vector vecRank, int sortType) {

		// Same feed layout as the other song charts, titled as the popular BGM songs.
		String charSet = "euc-kr";

  	try {
  		StringBuffer bufRSS050 = new StringBuffer();
  		StringBuffer bufRSS100 = new StringBuffer();

  		Iterator iter = vecRank.iterator();

  		int iLine = 1;
  		int orderType = 0;

  		//-- 100개용
  		StringBuffer bufRSS = new StringBuffer();
  		bufRSS.append("<?xml version=\"1.0\" encoding=\""+charSet+"\"?>");
  		bufRSS.append("<rss version=\"2.0\">");
  		bufRSS.append("<channel>");
  		bufRSS.append("<title>BGM 인기곡</title>");
  		bufRSS.append("<link>http://chart.example/Q/q_rank.jsp</link>");
			bufRSS.append("<description>Q~ 차트 - BGM 인기곡</description>");
  		bufRSS.append("<lastBuildDate>"+new Date().toString()+"</lastBuildDate>");
  		bufRSS050.append(bufRSS.toString());
  		bufRSS050.append("<total>50</total>");

  		bufRSS100.append(bufRSS.toString());
  		bufRSS100.append("<total>100</total>");

  		while(iter.hasNext()) {
	  		bufRSS = new StringBuffer();

	  		Vector lineVec = (Vector) iter.next();

	  		String songtitle	= escapingXMLEntity((String) lineVec.get(0));
	  		String artistname	= escapingXMLEntity((String) lineVec.get(1));
				String strRank	= (String) lineVec.get(2);
				String strDiff	= (String) lineVec.get(3);
				String strCnt	= (String) lineVec.get(4);
				String strDate	= (String) lineVec.get(5);

				int orderDiff = 0;

				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}

				//--RSS
				bufRSS.append("<item>");
				bufRSS.append("<title>"+strRank+". "+songtitle+"/"+artistname+"</title>");
				switch(orderType) {
					case 1:
						bufRSS.append("<description>"+orderDiff+" 단계 상승</description>");
						break;
					case 2:
						bufRSS.append("<description>"+orderDiff+" 단계 하락</description>");
						break;
					case 3:
						bufRSS.append("<description>신규진입</description>");
						break;
					default:
						bufRSS.append("<description>변동없음</description>");
				}
				bufRSS.append("<rank>"+strRank+"</rank>");
				bufRSS.append("<songtitle>"+songtitle+"</songtitle>");
				bufRSS.append("<artistname>"+artistname+"</artistname>");
				bufRSS.append("<fluctuation>"+orderDiff+"</fluctuation>");
				switch(orderType) {
					case 1:
						bufRSS.append("<direction>up</direction>");
						break;
					case 2:
						bufRSS.append("<direction>down</direction>");
						break;
					case 3:
						bufRSS.append("<direction>new</direction>");
						break;
					default:
						bufRSS.append("<direction>none</direction>");
				}
				bufRSS.append("<actionDate>"+strDate+"</actionDate>");
				bufRSS.append("</item>");

				// The 50 feed receives the first 50 items in the current order; the 100 feed
				// receives them all.
				if(iLine<=50) {
					bufRSS050.append(bufRSS.toString());
				}
				bufRSS100.append(bufRSS.toString());

				iLine++;
  		}
  		bufRSS050.append("</channel></rss>");
  		bufRSS100.append("</channel></rss>");

  		if(sortType==0) {
	  		//-- XML 출력
	  		dumpToFile(outputDir+outputMid + "rank_popular_bgmsong050.xml", bufRSS050.toString(), charSet);

	  		dumpToFile(outputDir+outputMid + "rank_popular_bgmsong100.xml", bufRSS100.toString(), charSet);
  		} else {

  			dumpToFile(outputDir+outputMid + "rank_popular_bgmsong050_date.xml", bufRSS050.toString(), charSet);

  			dumpToFile(outputDir+outputMid + "rank_popular_bgmsong100_date.xml", bufRSS100.toString(), charSet);
  		}

  	} catch(Exception e) {
	  	System.out.println("makeRSSPopularBGMSong : " + e.getMessage());
  	}
  }

  
  //********************************************************************
  //  7. BGM 인기가수 차트
  //********************************************************************
  public static void makeRankPopularBGMArtist(Statement stmt) {

  	String strQuery = "";
		
	  // Popular BGM artist chart, rank type A, refreshed daily with the same rotation order.
	  try {
			stmt.executeUpdate("delete from t_ranksong where rankType='A' and rankOrder='O'");
			stmt.executeUpdate("update t_ranksong set rankOrder='O' where rankType='A' and rankOrder='N'");

			// Ranks artists by bgm list entries over the same seven whole days, grouped by
			// artistname, and excludes placeholder names used for compilations, soundtracks and
			// unknown artists. songtitle is left unset, and contentID receives artistID, which the
			// movement join matches on.
			strQuery = "insert into t_ranksong (rankType, rankOrder, rank, artistname, contentID, playCnt, dt) "
				+ "select 'A', 'N', @rowID:=@rowID+1 as rank, artistname, artistID, cnt, dt "
				+ "from (select @rowID:=0) a, "
					+ "(select artistname, artistID, count(*) cnt, max(createdt) dt "
						+ "from t_bgmlist "
						+ "where date(date_sub(now(), interval 7 day)) <= createdt and createdt < date(now()) "
						+ "and artistname not in ('V.A.', 'V.A', 'Various Artist', 'Various Artists', 'Original Sound Track', 'O.S.T', 'OST', 'unknown', '미상') "
					+ "group by artistname "
					+ "order by cnt desc limit 100 "
				+ ") b";

			stmt.executeUpdate(strQuery);

			Vector vector = fetchRankPopularBGMArtist(stmt, 0);

			makeHtmlPopularBGMArtist(vector);
			makeRSSPopularBGMArtist(vector, 0);

			vector = fetchRankPopularBGMArtist(stmt, 1);

			makeRSSPopularBGMArtist(vector, 1);
		} catch(Exception e) {
			System.out.println("makeRankPopularBGMArtist : " + e.getMessage());
		}
  }
  
  //-- DB Fetch(BGM 인기가수 차트)
  private static Vector fetchRankPopularBGMArtist(Statement stmt, int sortType) {

		ResultSet rs = null;
		String strQuery = "";
		Vector vecRec = new Vector();
	  try {
	  	// Artist rows have no title, so the query selects only artist columns, and movement is
	  	// matched on contentID, which holds the artistID.
	  	strQuery = "select n.artistname, n.contentID, n.rank, IFNULL(o.rank-n.rank,'new') as diff, n.playCnt, n.dt from ( "
	    	+ "select artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='A' and rankOrder='N' "
	    	+ ") n left join ( "
	    	+ "select artistname, contentID, rank, playCnt, dt from t_ranksong where rankType='A' and rankOrder='O' "
	    	+ ") o on n.contentID=o.contentID";

		    if(sortType==1) {
		    	strQuery += " order by n.dt desc";
		    } else {
		    	strQuery += " order by n.rank";
		    }

	    rs = stmt.executeQuery(strQuery);
	    
	    while(rs.next()) {
		  		String artistname = rs.getString("artistname");
		  		String strRank = rs.getString("rank");
		  		String strDiff = rs.getString("diff");
		  		String strCnt = rs.getString("playCnt");
		  		String strDate = rs.getString("dt");
		  		String contentID = rs.getString("contentID");
	
		  		// Row layout for the artist renderers, shifted by one because there is no title: 0
		  		// artist, 1 rank, 2 diff, 3 count, 4 latest date, 5 artistID.
		  		Vector lineVec = new Vector();
		  		lineVec.add(artistname);
		  		lineVec.add(strRank);
		  		lineVec.add(strDiff);
		  		lineVec.add(strCnt);
		  		lineVec.add(strDate);
		  		lineVec.add(contentID);
	
		  		vecRec.add(lineVec);
	    }
	  } catch(Exception e) {
	    System.out.println("fetchRankPopularBGMArtist : " + e.getMessage());
	  } finally {
	  	try{ if(rs!=null) { rs.close(); } }catch(Exception e){}
	  }
	
	  return vecRec;
  }
  
  //-- html 차트 생성(BGM 인기가수 차트)
  private static void makeHtmlPopularBGMArtist(Vector vecRank) {
  	
  	// Builds a single fragment in which each row shows the rank, an artist search link and the
  	// movement cell, with no checkbox or play link. The div ids are artist plus the rank, and the
  	// 50-row cap applies.
  	String fileCharSet = encodingCharSet;
  	
  	try {
			StringBuffer bufHtml = new StringBuffer();

			Iterator iter = vecRank.iterator();

			int iLine = 1;
			int orderType = 0;
			while(iter.hasNext()) {
				Vector lineVec = (Vector) iter.next();

				String artistname	= (String) lineVec.get(0);
				String artistCaption = escapingCaption(artistname);

				String strRank	= (String) lineVec.get(1);
				String strDiff	= (String) lineVec.get(2);
				int orderDiff = 0;

				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}

				StringBuffer buf = new StringBuffer();

				//-- tag1
				if(iLine<=10) {
					buf.append("<div id=\"artist" + strRank + "\" style=\"clear:both;display:block;padding:4px;\">");
				} else {
					buf.append("<div id=\"artist" + strRank + "\" style=\"clear:both;display:none;padding:4px;\">");
				}

	    	//-- tag2
			  buf.append("<div style=\"float:left; width:30px;text-align:center\">" + strRank + ".</div>");

			  buf.append("<div id=\"ARTISTNAME_\" style=\"float:left;\">");
			  // The search link encodes the artist name as euc-kr, as the song fragments do.
			  buf.append("<a class=\"sidebarlink\" href=\"/Q/search/search.jsp?filter=artist&query=" + URLEncoder.encode(artistname, "euc-kr") + "\">");
			  buf.append(artistCaption + "</a></div>");

			  //-- tag4
			  buf.append("<div style=\"float:right; width:40px;text-align:left; padding-left:5px;\">");
			  switch(orderType) {
			  case 1:
				buf.append("<img src=\"/Q/images/arrow_up.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
				break;
			  case 2:
				buf.append("<img src=\"/Q/images/arrow_down.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
				break;
			  case 3:
				buf.append("<img src=\"/Q/images/arrow_new.gif\" align=\"absmiddle\"></div>");
				break;
			  default:
				buf.append("<img src=\"/Q/images/arrow_none.gif\" align=\"absmiddle\"></div>");
			  }
			  buf.append("</div>\n");
			  bufHtml.append(buf.toString());

			  if(++iLine > 50) { break; }
			}

			dumpToFile(outputDir+outputMid + "rank_popular_bgmartist050.html", bufHtml.toString(), fileCharSet);

  	} catch(Exception e) {
	  	System.out.println("makeHtmlPopularBGMArtist : " + e.getMessage());
  	}
  }

  //-- rss 차트 생성(BGM 인기가수 차트)
  private static void makeRSSPopularBGMArtist(Vector vecRank, int sortType) {

		// Same two-feed structure; the items have no songtitle element and carry a search link per
		// artist.
		String charSet = "euc-kr";

  	try {
  		StringBuffer bufRSS050 = new StringBuffer();
  		StringBuffer bufRSS100 = new StringBuffer();

  		Iterator iter = vecRank.iterator();

  		int iLine = 1;
  		int orderType = 0;

  		//-- 100개용
  		StringBuffer bufRSS = new StringBuffer();
  		bufRSS.append("<?xml version=\"1.0\" encoding=\""+charSet+"\"?>");
  		bufRSS.append("<rss version=\"2.0\">");
  		bufRSS.append("<channel>");
  		bufRSS.append("<title>BGM 인기가수</title>");
  		bufRSS.append("<link>http://chart.example/Q/q_rank.jsp</link>");
			bufRSS.append("<description>Q~ 차트 - BGM 인기가수</description>");
  		bufRSS.append("<lastBuildDate>"+new Date().toString()+"</lastBuildDate>");
  		bufRSS050.append(bufRSS.toString());
  		bufRSS050.append("<total>50</total>");

  		bufRSS100.append(bufRSS.toString());
  		bufRSS100.append("<total>100</total>");

			while(iter.hasNext()) {
	  		bufRSS = new StringBuffer();

	  		Vector lineVec = (Vector) iter.next();

	  		String artistname	= escapingXMLEntity((String) lineVec.get(0));
				String strRank	= (String) lineVec.get(1);
				String strDiff	= (String) lineVec.get(2);
				String strCnt	= (String) lineVec.get(3);
				String strDate	= (String) lineVec.get(4);

				int orderDiff = 0;

				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}

				//--RSS
				bufRSS.append("<item>");
				bufRSS.append("<title>"+strRank+". "+artistname+"</title>");
				switch(orderType) {
					case 1:
						bufRSS.append("<description>"+orderDiff+" 단계 상승</description>");
						break;
					case 2:
						bufRSS.append("<description>"+orderDiff+" 단계 하락</description>");
						break;
					case 3:
						bufRSS.append("<description>신규진입</description>");
						break;
					default:
						bufRSS.append("<description>변동없음</description>");
				}
				// The link sits in XML text, so the separator between its parameters is written as
				// &amp;.
				bufRSS.append("<link>http://chart.example/Q/search/search.jsp?filter=artist&amp;query="+URLEncoder.encode(artistname, "euc-kr")+"</link>");
				bufRSS.append("<rank>"+strRank+"</rank>");
				bufRSS.append("<artistname>"+artistname+"</artistname>");
				bufRSS.append("<fluctuation>"+orderDiff+"</fluctuation>");
				switch(orderType) {
					case 1:
						bufRSS.append("<direction>up</direction>");
						break;
					case 2:
						bufRSS.append("<direction>down</direction>");
						break;
					case 3:
						bufRSS.append("<direction>new</direction>");
						break;
					default:
						bufRSS.append("<direction>none</direction>");
				}
				bufRSS.append("<actionDate>"+strDate+"</actionDate>");
				bufRSS.append("</item>");
				
				if(iLine<=50) {
					bufRSS050.append(bufRSS.toString());
				}
				bufRSS100.append(bufRSS.toString());
				
				iLine++;
			}
			bufRSS050.append("</channel></rss>");
			bufRSS100.append("</channel></rss>");

			if(sortType==0) {
				//-- XML 출력
				dumpToFile(outputDir+outputMid + "rank_popular_bgmartist050.xml", bufRSS050.toString(), charSet);

				dumpToFile(outputDir+outputMid + "rank_popular_bgmartist100.xml", bufRSS100.toString(), charSet);
			} else {

				dumpToFile(outputDir+outputMid + "rank_popular_bgmartist050_date.xml", bufRSS050.toString(), charSet);

				dumpToFile(outputDir+outputMid + "rank_popular_bgmartist100_date.xml", bufRSS100.toString(), charSet);
			}

		} catch(Exception e) {
			System.out.println("makeRSSPopularBGMArtist : " + e.getMessage());
		}
  }

  
  //********************************************************************
  //  8. 인기 채널
  //********************************************************************
  public static void makeRankPopularChannel(Statement stmt) {

		// Popular channel chart, rank type C, refreshed daily, with albums ranked by activity and
		// the same rotation order.
		try {
			String strQuery = "";
	
			stmt.executeUpdate("delete from t_ranksong where rankType='C' and rankOrder='O'");
			stmt.executeUpdate("update t_ranksong set rankOrder='O' where rankType='C' and rankOrder='N'");
	
			strQuery =		  ""
					+ "insert into t_ranksong (rankType, rankOrder, rank, artistname, songtitle, playCnt, dt) "
					+ "select 'C', 'N', @rowID:=@rowID+1 as rank, albumid, memberid, cnt, dt "
				+ "from (select @rowID:=0) a, "
					+ "(SELECT l.albumid, a.memberid, l.score cnt, a.updatedt dt from t_albumbox a join ( "
							+ "select albumid, sum(CASE actionType WHEN 'C' THEN 1 WHEN 'L' THEN 7 ELSE 2 END) score from t_albumlog  where date_sub(now(), interval 1 day) <createdt group by albumid order by score desc limit 100) l on a.albumid=l.albumid "
					+ ") b";
			
			// Scores each album over the last 24 hours of t_albumlog: a C action counts 1, an L
			// action 7 and any other action 2, so three C, one L and two others give 3 + 7 + 4 =
			// 14. The top 100 scores are joined to t_albumbox for the owner and its updatedt. The
			// generic columns are reused: artistname holds albumid, songtitle holds memberid,
			// playCnt holds the score and dt holds updatedt.
			stmt.executeUpdate(strQuery);

			Vector vector = fetchRankPopularChannel(stmt, 0);

			makeHtmlPopularChannel(vector);

			makeRSSPopularChannel(vector, 0);

			//---- By Date
			vector = fetchRankPopularChannel(stmt, 1);

			makeRSSPopularChannel(vector, 1);
			
		} catch(Exception e) {
			System.out.println("makeRankPopularChannel : " + e.getMessage());
		}

  }

  //-- 인기 채널 차트를 Vector에 저장
  private static Vector fetchRankPopularChannel(Statement stmt, int sortType) {

		ResultSet rs = null;
		Vector vecRec = new Vector();
	  try {
      String strQuery = "";
			// Movement matches old and new rows on both albumid and memberid, stored in artistname
			// and songtitle. The result is joined back to t_albumbox for the name and picture, and
			// left-joined to t_member, so a member without a row yields the nickname N/A.
			strQuery = "select s.albumid, a.albumname, s.memberid, ifnull(m.nickname,'N/A') nickname, s.rank, s.diff, s.playcnt, s.dt, a.picture from t_albumbox a "
				+ "join ("
					+ "select n.artistname albumid, n.songtitle memberid, n.rank, IFNULL(o.rank-n.rank,'new') as diff, n.playCnt, n.dt from ( "
						+ "select artistname, songtitle, rank, playCnt, dt from t_ranksong where rankType='C' and rankOrder='N' "
						+ ") n left join ( "
						+ "select artistname, songtitle, rank, playCnt, dt from t_ranksong where rankType='C' and rankOrder='O' "
						+ ") o on n.artistname=o.artistname and n.songtitle=o.songtitle"
					+ ") s on a.albumid=s.albumid "
				+ "left join t_member m on s.memberid=m.memberid ";

			// A sortType of 1 orders by the album's updatedt, newest first; otherwise the rows
			// come in rank order.
			if(sortType==1) {
	    	strQuery += " order by s.dt desc";
			} else {
				strQuery += " order by s.rank";
			}
	      
			rs = stmt.executeQuery(strQuery);
				
		 	while(rs.next()) {
		  		String albumid = rs.getString("albumid");
		  		String albumname = rs.getString("albumname");
		  		String memberid = rs.getString("memberid");
		  		String nickname = rs.getString("nickname");
		  		String strRank = rs.getString("rank");
		  		String strDiff = rs.getString("diff");
		  		String strCnt = rs.getString("playcnt");
		  		String strDate = rs.getString("dt");
		  		String picture = rs.getString("picture");

		  		// Row layout for the channel renderers: 0 albumid, 1 album name, 2 memberid, 3
		  		// nickname, 4 rank, 5 diff, 6 score, 7 updatedt, 8 picture path.
		  		Vector lineVec = new Vector();
		  		lineVec.add(albumid);
		  		lineVec.add(albumname);
		  		lineVec.add(memberid);
		  		lineVec.add(nickname);
		  		lineVec.add(strRank);
		  		lineVec.add(strDiff);
		  		lineVec.add(strCnt);
		  		lineVec.add(strDate);
		  		lineVec.add(picture);

		  		vecRec.add(lineVec);
		 	}
		} catch(Exception e) {
			System.out.println("fetchRankPopularChannel : " + e.getMessage());
		} finally {
			try{ if(rs!=null) { rs.close(); } }catch(Exception e){}
		}
			
		return vecRec;
  }
 
  //-- html 인기 채널 차트 생성
  private static void makeHtmlPopularChannel(Vector vecRank) {

  	// The left fragment is a text list; the right fragment adds a 48-pixel album picture through
  	// getImageFullPath. Both number their rows with the loop counter, while the div ids use the
  	// stored rank.
  	String fileCharSet = encodingCharSet;
  	
		try {
			StringBuffer bufRight = new StringBuffer();
			StringBuffer bufLeft = new StringBuffer();

			Iterator iter = vecRank.iterator();

			int iLine = 1;
			int orderType = 0;
			while(iter.hasNext()) {
				Vector lineVec = (Vector) iter.next();

				String albumid	= (String) lineVec.get(0);
				String albumname = (String) lineVec.get(1);

				String memberid	= (String) lineVec.get(2);

				String nickname	= (String) lineVec.get(3);

				String strRank	= (String) lineVec.get(4);
				String strDiff	= (String) lineVec.get(5);
				String strCnt = (String) lineVec.get(6);
				String strDate = (String) lineVec.get(7);
				String picture = (String) lineVec.get(8);

				int orderDiff = 0;

				// Same orderType rule as the song charts: new, up, down with the count made
				// positive, or unchanged.
				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}
				

        //-- left
				if(iLine<=10) {
					bufLeft.append("<div id=\"channel" + strRank + "\" style=\"clear:both;display:block;padding:4px;\">");
				} else {
					bufLeft.append("<div id=\"channel" + strRank + "\" style=\"clear:both;display:none;padding:4px;\">");
				}

	    	bufLeft.append("<div style=\"float:left; width:30px;text-align:center\">" + iLine + ".</div>");

	    	bufLeft.append("<div id=\"CHANNEL_\" style=\"float:left\">");
        String strTemp = escapingCaption(albumname);
	    	bufLeft.append("<a href=\"/Q/album/album.jsp?albumid=" + albumid + "\">" + strTemp + "</a></div>");

	    	bufLeft.append("<div style=\"float:right; width:40px;text-align:left; padding-left:5px;\">");
	    	switch(orderType) {
					case 1:
						bufLeft.append("<img src=\"/Q/images/arrow_up.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
						break;
					case 2:
						bufLeft.append("<img src=\"/Q/images/arrow_down.gif\" align=\"absmiddle\"> " + orderDiff + "</div>");
						break;
					case 3:
						bufLeft.append("<img src=\"/Q/images/arrow_new.gif\" align=\"absmiddle\"></div>");
						break;
					default:
						bufLeft.append("<img src=\"/Q/images/arrow_none.gif\" align=\"absmiddle\"></div>");
	    	}

	    	bufLeft.append("<div id=\"DIVIDER_\" style=\"float:left;\"></div>");
				strTemp = escapingCaption(nickname);
				bufLeft.append("<div id=\"MEMBER_\" style=\"float:right;\">");
				// N/A, the fallback from the fetch query, shows Q~ in place of a member link; any
				// other nickname links to the member page by memberid.
				if(nickname.equals("N/A")) {
					bufLeft.append("Q~");
				} else {
		  		bufLeft.append("<a class=\"blue\" href=\"/Q/myq/myq.jsp?memberid=" + memberid + "\">" + strTemp + "</a>");
				}
				bufLeft.append("</div>");
				bufLeft.append("</div>\n");
	
	
	      //-- right
				if(iLine<=10) {
					// The right fragment reuses the channel plus rank ids and the same ten-row
					// visibility split, with its own padding and full width.
					bufRight.append("<div id=\"channel" + strRank + "\" style=\"width:100%; clear:both;display:block; padding:0px 2px 7px 2px;\">");
				} else {
					bufRight.append("<div id=\"channel" + strRank + "\" style=\"width:100%; clear:both;display:none; padding:0px 2px 7px 2px;\">");
				}
	
				//rank
				bufRight.append("<div style=\"float:left; width:20px; text-align:center;\">"+iLine+".</div>");
				//jacket
				bufRight.append("<div style=\"float:left; padding-right:5pt; height:50px; overflow:hidden;\">");
				bufRight.append("<div style=\"width:48px; border:1px solid #EFEFEF; padding:1px;\">");
				// The picture path becomes an absolute image address with spaces encoded as %20.
				bufRight.append("<img width=\"48\" src=\"" + getImageFullPath(picture) + "\" align=\"absmiddle\"></div>");
				bufRight.append("</div>");
				//tags
				bufRight.append("<div style=\"float:left; width:140px; white-space:nowrap; text-overflow : ellipsis; overflow : hidden;\">");
				bufRight.append("<div id=\"CHANNEL_\"><a href=\"/Q/album/album.jsp?albumid=" + albumid + "\">" + escapingCaption(albumname) + "</a></div>");
				bufRight.append("<div id=\"MEMBER_\">");
				if(nickname.equals("N/A")) {
					bufRight.append("Q~");
				} else {
		  		bufRight.append("<a class=\"blue\" href=\"/Q/myq/myq.jsp?memberid=" + memberid + "\">" + escapingCaption(nickname) + "</a>");
				}
				bufRight.append("</div>");
				bufRight.append("</div>");
				//rank diff
				bufRight.append("<div style=\"float:right; width:30px; padding-top:3px;\">");
	    	switch(orderType) {
				case 1:
					bufRight.append("<img src=\"/Q/images/arrow_up.gif\" align=\"absmiddle\"> " + orderDiff);
					break;
				case 2:
					bufRight.append("<img src=\"/Q/images/arrow_down.gif\" align=\"absmiddle\"> " + orderDiff);
					break;
				case 3:
					bufRight.append("<img src=\"/Q/images/arrow_new.gif\" align=\"absmiddle\">");
					break;
				default:
					bufRight.append("<img src=\"/Q/images/arrow_none.gif\" align=\"absmiddle\">");
	    	}
	    	bufRight.append("</div>");

			  bufRight.append("</div>\n");

			  // Both fragments stop after 50 rows.
			  if(++iLine > 50) { break; }
			}

			dumpToFile(outputDir+outputMid + "rank_popular_channel050_left.html", bufLeft.toString(), fileCharSet);

			dumpToFile(outputDir+outputMid + "rank_popular_channel050_right.html", bufRight.toString(), fileCharSet);

		} catch(Exception e) {
		  System.out.println("makeHtmlPopularChannel : " + e.getMessage());
		}
  }

  
  //-- rss 인기 채널 차트 생성
  private static void makeRSSPopularChannel(Vector vecRank, int sortType) {

		// The items carry the XML-escaped album name and owner nickname, plus an album link keyed
		// by albumid; there are no song or artist elements.
		String charSet = "euc-kr";

  	try {
  		StringBuffer bufRSS050 = new StringBuffer();
  		StringBuffer bufRSS100 = new StringBuffer();

  		Iterator iter = vecRank.iterator();

  		int iLine = 1;
  		int orderType = 0;

  		//-- 100개용
  		StringBuffer bufRSS = new StringBuffer();
  		bufRSS.append("<?xml version=\"1.0\" encoding=\""+charSet+"\"?>");
  		bufRSS.append("<rss version=\"2.0\">");
  		bufRSS.append("<channel>");
  		bufRSS.append("<title>인기 채널</title>");
  		bufRSS.append("<link>http://chart.example/Q/q_rank.jsp</link>");
			bufRSS.append("<description>Q~ 차트 - 인기 채널</description>");
  		bufRSS.append("<lastBuildDate>"+new Date().toString()+"</lastBuildDate>");
  		bufRSS050.append(bufRSS.toString());
  		bufRSS050.append("<total>50</total>");

  		bufRSS100.append(bufRSS.toString());
  		bufRSS100.append("<total>100</total>");

  		while(iter.hasNext()) {
	  		bufRSS = new StringBuffer();

	  		Vector lineVec = (Vector) iter.next();

				String albumid	= (String) lineVec.get(0);
	  		String albumname	= escapingXMLEntity((String) lineVec.get(1));
	  		String memberid	= (String) lineVec.get(2);
				String nickname	= escapingXMLEntity((String) lineVec.get(3));
	  		String strRank	= (String) lineVec.get(4);
				String strDiff	= (String) lineVec.get(5);
	  		// The date sits at index 7; index 6, the score, is not read for the feed.
	  		String strDate	= (String) lineVec.get(7);

				int orderDiff = 0;

				if(strDiff.equals("new")) {
					orderType = 3;
				} else {
					try{ orderDiff = Integer.parseInt(strDiff); } catch(Exception eee) { orderDiff = 0; }
					if(orderDiff>0) {
						orderType = 1;
					} else if(orderDiff<0) {
						orderType = 2;
						orderDiff = orderDiff * -1;
					} else {
						orderType = 0;
					}
				}

				//--RSS
				bufRSS.append("<item>");
				bufRSS.append("<title>"+strRank+". "+albumname+"/"+nickname+"</title>");
				switch(orderType) {
					case 1:
						bufRSS.append("<description>"+orderDiff+" 단계 상승</description>");
						break;
					case 2:
						bufRSS.append("<description>"+orderDiff+" 단계 하락</description>");
						break;
					case 3:
						bufRSS.append("<description>신규진입</description>");
						break;
					default:
						bufRSS.append("<description>변동없음</description>");
				}
				bufRSS.append("<link>http://chart.example/Q/album/album.jsp?albumid=" + albumid + "</link>");
				bufRSS.append("<rank>"+strRank+"</rank>");
				bufRSS.append("<fluctuation>"+orderDiff+"</fluctuation>");
				switch(orderType) {
					case 1:
						bufRSS.append("<direction>up</direction>");
						break;
					case 2:
						bufRSS.append("<direction>down</direction>");
						break;
					case 3:
						bufRSS.append("<direction>new</direction>");
						break;
					default:
						bufRSS.append("<direction>none</direction>");
				}
				bufRSS.append("<actionDate>"+strDate+"</actionDate>");
				bufRSS.append("<album>"+albumname+"</album>");
				bufRSS.append("<owner>"+nickname+"</owner>");
				bufRSS.append("</item>");

				if(iLine<=50) {
					bufRSS050.append(bufRSS.toString());
				}
				bufRSS100.append(bufRSS.toString());

				iLine++;
			}
			bufRSS050.append("</channel></rss>");
			bufRSS100.append("</channel></rss>");

			// A sortType of 0 writes the rank-ordered pair, and any other value writes the _date
			// pair, as in the song feeds.
			if(sortType==0) {
				//-- XML 출력
				dumpToFile(outputDir+outputMid + "rank_popular_channel050.xml", bufRSS050.toString(), charSet);

				dumpToFile(outputDir+outputMid + "rank_popular_channel100.xml", bufRSS100.toString(), charSet);
			} else {

				dumpToFile(outputDir+outputMid + "rank_popular_channel050_date.xml", bufRSS050.toString(), charSet);

				dumpToFile(outputDir+outputMid + "rank_popular_channel100_date.xml", bufRSS100.toString(), charSet);
			}

		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("makeRSSPopularChannel : " + e.getMessage());
		}
  }
  

  //********************************************************************
  //  9. (Tag Cloud-실시간태그)
  //********************************************************************
  public static void makeRankPopularMusicLog(Connection conn) {
  				
		// Writes the HTML fragment and then three XML lists of the same top artists, sorted by
		// count, by latest date and by name. Each call opens and closes its own Statement on the
		// shared connection.
		makeHtmlPopularMusicLog(conn);
    makeXmlPopularMusicLog(conn, 0);
  	makeXmlPopularMusicLog(conn, 1);
  	makeXmlPopularMusicLog(conn, 2);
	}
  
  /**
   * Lists the 50 ids with the most t_trackback rows, keyed by id2, left-joined to t_qartist for a
   * name. An id with no artist row gets a null name, which escapingXMLEntity turns into an empty
   * tag. The inner limit decides which 50 are chosen, and the outer order only re-sorts them.
   */
  public static void makeXmlPopularMusicLog(Connection conn, int sortType) {
  	
  	String charSet = encodingCharSet;

  	Statement stmt = null;
  	ResultSet rs = null;
  	String fileName = "";
  	String strQuery = "";
  	try {
			strQuery = "select t.artistid, a.artistname, t.postCnt, t.dt from ( "
				+ "select id2 artistid, count(id2) postCnt, max(dt) dt from t_trackback group by id2 order by postCnt desc limit 50 "
				+ ") t left join t_qartist a on t.artistid=a.artistid ";

			// The default branch is written first, but Java matches cases 1 and 2 wherever they
			// appear, so 0 and every other value take the default.
			switch(sortType) {
				default:
					strQuery += " order by postCnt desc";
					fileName = outputDir + outputMid + "rank_popular_musiclog100.xml";
					break;
				case 1:
					strQuery += " order by dt desc";
					fileName = outputDir + outputMid + "rank_popular_musiclog100_date.xml";
					break;
				case 2:
					strQuery += " order by artistname";
					fileName = outputDir + outputMid + "rank_popular_musiclog100_abc.xml";
					break;
			}

			// The Statement is created only after the query text and file name are settled, and
			// finally closes it even when the query fails.
			stmt = conn.createStatement();
			rs = stmt.executeQuery(strQuery);

  		StringBuffer bufXml = new StringBuffer();

  		bufXml.append("<?xml version=\"1.0\" encoding=\"" + charSet + "\"?>\n");
  		bufXml.append("<ROOT>\n");

  		// Each row becomes one line of field elements. The artist name is labelled tag, and only
  		// the name is escaped.
  		while(rs.next()) {
	  		String artistID = rs.getString("artistid");
	  		String artistName = escapingXMLEntity(rs.getString("artistname"));
  			String postCnt = rs.getString("postCnt");
  			String dt = rs.getString("dt");

  			bufXml.append("<row>");
  			bufXml.append("<field name=\"artistid\">" + artistID + "</field>");
  			bufXml.append("<field name=\"tag\">" + artistName + "</field>");
  			bufXml.append("<field name=\"cnt\">" + postCnt + "</field>");
  			bufXml.append("<field name=\"dt\">" + dt + "</field>");
   			bufXml.append("</row>\n");
  		}


  		bufXml.append("</ROOT>");

  		dumpToFile(fileName, bufXml.toString(), charSet);
  	} catch(Exception e) {
			e.printStackTrace();
	  	System.out.println("makeRSSPopularMusicLog : " + e.getMessage());
  	} finally {
  		try{ if(rs!=null){rs.close();}}catch(Exception ee){}
  		try{ if(stmt!=null){stmt.close();}}catch(Exception ee){}
  	}
  }

  
  /**
   * Ranks artists by summed counts in t_tbartistcnt, keeping the top 50, and lists under each
   * artist up to two blogs with the highest counts for that artist. Unlike the XML lists, it reads
   * t_tbartistcnt rather than t_trackback.
   */
  public static void makeHtmlPopularMusicLog(Connection conn) {

  	String fileCharSet = encodingCharSet;
  	
  	ResultSet rs1 = null;
  	ResultSet rs2 = null;

  	String strQuery = "";
  	Statement stmt = null;
  	PreparedStatement psmt = null;
  	try {
  		stmt = conn.createStatement();
  		
  		strQuery = ""
  			+ "select vendor, blogid, blogname, cnt from t_tbartistcnt where artistID=? order by cnt desc limit 2";
  		
  		// Prepared once before the outer query and reused for every artist, so the per-artist
  		// lookup is not re-parsed 50 times.
  		psmt = conn.prepareStatement(strQuery);

  		strQuery = ""
    		+ "select t.artistID, a.artistName, sum(t.cnt) postCnt from t_tbartistcnt t "
    			+ "left join t_qartist a on t.artistID=a.artistID "
    			+ "group by t.artistID order by postCnt desc limit 50";
  		rs1 = stmt.executeQuery(strQuery);
  		
  		StringBuffer bufHtml = new StringBuffer();

  		int iLine = 1;
  		while(rs1.next()) {
  			String artistID = rs1.getString("artistID");
  			String artistName = rs1.getString("artistName");
  			String postCnt = rs1.getString("postCnt");

  			// The name is passed through adjustStringToRestrictedWidth with 30 and then has its
  			// angle brackets escaped.
  			artistName = escapingCaption(TextHandler.adjustStringToRestrictedWidth(artistName, 30));
  			
  			// The first ten rows start visible, and the div ids use the line number rather than a
  			// stored rank, for example musiclog3.
  			if(iLine<=10) {
		    	bufHtml.append("<div id=\"musiclog" + iLine + "\" style=\"clear:both;display:block;padding:4px;font-size:8pt;\">");
				} else {
		    	bufHtml.append("<div id=\"musiclog" + iLine + "\" style=\"clear:both;display:none;padding:4px;font-size:8pt;\">");
				}
  			bufHtml.append("<div style=\"float:left; width:22px;text-align:center;\">" + iLine + ".</div>");
  			bufHtml.append("<div style=\"float:left;\"><a href=\"#\" onClick=\"moveMLartist('" + artistID + "'); return false\">" + artistName + "</a></div>");
  			bufHtml.append("<div style=\"float:right; color:#666666;\">" + postCnt + "</div>");
  			bufHtml.append("<div style=\"clear:both\"></div>");
  			
  			// The prepared statement is rebound for each artist; executing it again replaces the
  			// previous result set, which is also closed explicitly below.
  			psmt.setString(1, artistID);
  			rs2 = psmt.executeQuery();
  			
  			int iInner = 0;
  			while(rs2.next()) {
  				String vendor = rs2.getString("vendor");
  				String blogid = rs2.getString("blogid");
  				String blogName = rs2.getString("blogname");

  				blogName = escapingCaption(TextHandler.adjustStringToRestrictedWidth(blogName, 13));
  				// A second escapingCaption pass changes nothing, because the first pass leaves no
  				// angle brackets and the ampersands it adds are not touched: a<b stays a&lt;b.
  				blogName = escapingCaption(blogName);

  				String count = rs2.getString("cnt");

  				// The first blog goes in a padded left column and the second follows after a |
  				// separator, both as links that call moveMLregister with script-escaped vendor and
  				// blog id.
  				if(iInner==0) {
            bufHtml.append("<div style=\"float:left; padding-left:21px; width:47%\">");
  	  			bufHtml.append("<a class=\"sidebarlink\" href=\"#\" onClick=\"moveMLregister('" + escapingScriptArg(vendor) + "', '" + escapingScriptArg(blogid) + "'); return false;\">" + blogName + "(" + count + ")</a></div>");
  				} else {
            bufHtml.append("<div style=\"float:left; width:51% color:#666666\">|&nbsp;");
  	  			bufHtml.append("<a class=\"sidebarlink\" href=\"#\" onClick=\"moveMLregister('" + escapingScriptArg(vendor) + "', '" + escapingScriptArg(blogid) + "'); return false;\">" + blogName + "(" + count + ")</a></div>");
  				}

  				// Stops after two blogs, matching the limit of 2 in the prepared query.
  				if(++iInner>1) { break; }
  			}

  			try{ if(rs2!=null){ rs2.close(); }}catch(Exception ee){}
  			// Nulling rs2 after closing means the finally block only closes a result set still
  			// open from an iteration that was cut short.
  			rs2 = null;
  			
  			bufHtml.append("</div>\n");
  			
  			++iLine;
  		}
  		dumpToFile(outputDir+outputMid + "rank_popular_musiclog100.html", bufHtml.toString(), fileCharSet);

  	} catch(Exception e) {
	  	System.out.println("makeRankPopularMusicLog : " + e.getMessage());
  	} finally {
  		try{ if(rs1!=null){rs1.close();}}catch(Exception ee){}
  		try{ if(rs2!=null){rs2.close();}}catch(Exception ee){}
  		
  		try{ if(stmt!=null){stmt.close();}}catch(Exception ee){}
  		try{ if(psmt!=null){psmt.close();}}catch(Exception ee){}
  	}
  }
  
  
  //********************************************************************
  //  10. 신규등록 자동등록된 블로그 차트
  //********************************************************************
  public static void makeRankRegistrantMusicLog(Connection conn) {
	  	
		// Blog counterpart of the artist music log: the HTML fragment first, then three XML
		// orderings of the same top blogs.
		makeHtmlRegistrantMusicLog(conn);

    makeXmlRegistrantMusicLog(conn, 0);
    makeXmlRegistrantMusicLog(conn, 1);
    makeXmlRegistrantMusicLog(conn, 2);
	}


  /**
   * Ranks blogs, keyed by vendor and blogid, by their summed counts in t_tbartistcnt; the top 50
   * are chosen by count and then re-sorted by sortType, with 2 sorting by blog name. blogname is
   * the greatest name seen for that blog, since a blog can appear on several rows.
   */
  public static void makeXmlRegistrantMusicLog(Connection conn, int sortType) {
  	
  	String charSet = encodingCharSet;

  	Statement stmt = null;
  	ResultSet rs = null;
  	String fileName = "";
  	String strQuery = "";
  	try {
  		strQuery = ""
				+ "select vendor, blogid, blogname, postCnt, dt from ( "
  			+ "select vendor, blogid, max(blogname) blogname, sum(cnt) postCnt, max(dt) dt from t_tbartistcnt group by vendor, blogid order by postCnt desc limit 50 "
  			+ ") a ";

			// As in the artist list, the default branch catches 0 and every value other than 1 and
			// 2.
			switch(sortType) {
			default:
				strQuery += " order by postCnt desc";
				fileName = outputDir + outputMid + "rank_registrant_ML100.xml";
				break;
			case 1:
				strQuery += " order by dt desc";
				fileName = outputDir + outputMid + "rank_registrant_ML100_date.xml";
				break;
			case 2:
				strQuery += " order by blogname";
				fileName = outputDir + outputMid + "rank_registrant_ML100_abc.xml";
				break;
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(strQuery);

  		StringBuffer bufXml = new StringBuffer();

  		bufXml.append("<?xml version=\"1.0\" encoding=\"" + charSet + "\"?>\n");
  		bufXml.append("<ROOT>\n");

  		while(rs.next()) {
	  		String vendor = rs.getString("vendor");
	  		String blogid = rs.getString("blogid");
	  		// Only the blog name is escaped; vendor, blogid, count and date are written as
	  		// returned.
	  		String blogname = escapingXMLEntity(rs.getString("blogname"));
  			String postCnt = rs.getString("postCnt");
  			String dt = rs.getString("dt");

  			bufXml.append("<row>");
  			bufXml.append("<field name=\"vendor\">" + vendor + "</field>");
  			bufXml.append("<field name=\"blogid\">" + blogid + "</field>");
  			bufXml.append("<field name=\"tag\">" + blogname + "</field>");
  			bufXml.append("<field name=\"cnt\">" + postCnt + "</field>");
  			bufXml.append("<field name=\"dt\">" + dt + "</field>");
   			bufXml.append("</row>\n");
  		}

  		bufXml.append("</ROOT>");

  		dumpToFile(fileName, bufXml.toString(), charSet);
  	} catch(Exception e) {
			e.printStackTrace();
	  	System.out.println("makeXmlRegistrantMusicLog : " + e.getMessage());
  	} finally {
  		try{ if(rs!=null){rs.close();}}catch(Exception ee){}
  		try{ if(stmt!=null){stmt.close();}}catch(Exception ee){}
  	}
  }
  

  /**
   * Lists the same top 50 blogs by count. Each blog is a link whose full name, XML-escaped, sits
   * in the title attribute, while the caption is passed through adjustStringToRestrictedWidth with
   * 32.
   */
  public static void makeHtmlRegistrantMusicLog(Connection conn) {

  	String fileCharSet = encodingCharSet;
  	
  	ResultSet rs1 = null;
  	ResultSet rs2 = null;

  	String strQuery = "";
  	Statement stmt = null;
  	PreparedStatement psmt = null;
  	try {
  		stmt = conn.createStatement();

  		strQuery = ""
    		+ "select vendor, blogid, max(blogname) blogname, sum(cnt) postCnt, max(dt) dt from t_tbartistcnt "
    			+ " group by vendor, blogid order by postCnt desc limit 50";
  		rs1 = stmt.executeQuery(strQuery);
  		
  		StringBuffer bufHtml = new StringBuffer();

  		int iLine = 1;
  		while(rs1.next()) {
  			String vendor = rs1.getString("vendor");
  			String blogid = rs1.getString("blogid");
  			String blogname = rs1.getString("blogname");
  			String postCnt = rs1.getString("postCnt");
  			rs1.getString("dt");

        // The first ten rows start visible, and the div ids are regML plus the line number.
        if(iLine<=10) {
        	bufHtml.append("<div id=\"regML" + iLine + "\" style=\"clear:both;display:block;padding:4p; font-size:8pt;\">");
        } else {
        	bufHtml.append("<div id=\"regML" + iLine + "\" style=\"clear:both;display:none;padding:4p; font-size:8pt;\">");
        }
  			String tempTitle = escapingCaption(TextHandler.adjustStringToRestrictedWidth(blogname, 32));
        bufHtml.append("<div style=\"float:left;\"><a href=\"#\" onClick=\"moveMLregister('" + escapingScriptArg(vendor) + "', '" + escapingScriptArg(blogid) + "'); return false;\" title=\"" + escapingXMLEntity(blogname) + "\">" + tempTitle + "</a></div>");
  			bufHtml.append("<div style=\"float:right;color:#666666;\">" + postCnt + "</div>");
  			bufHtml.append("</div>\n");
  			
  			++iLine;
  		}
  		dumpToFile(outputDir+outputMid + "rank_registrant_ML100.html", bufHtml.toString(), fileCharSet);

  	} catch(Exception e) {
	  	System.out.println("makeHtmlRegistrantMusicLog : " + e.getMessage());
  	} finally {
  		try{ if(rs1!=null){rs1.close();}}catch(Exception ee){}
  		try{ if(rs2!=null){rs2.close();}}catch(Exception ee){}
  		
  		try{ if(stmt!=null){stmt.close();}}catch(Exception ee){}
  		try{ if(psmt!=null){psmt.close();}}catch(Exception ee){}
  	}
  }

  
  //********************************************************************
  //  11. (최신 플레이 경향과 동시에 관심있는 음악가)
  //********************************************************************
  public static void makePopularTermAndPlay(Connection conn) {
    // Writes the artist lists before the music lists, each in count, date and title order. The six
    // calls are independent, and each one handles its own failures.
    makePopularTermAndPlayToArtist(conn, 0);
  	makePopularTermAndPlayToArtist(conn, 1);
  	makePopularTermAndPlayToArtist(conn, 2);

    makePopularTermAndPlayToMusic(conn, 0);
  	makePopularTermAndPlayToMusic(conn, 1);
  	makePopularTermAndPlayToMusic(conn, 2);
	}
  
  //--질의어 전체에서 샘플링(playable items 우선)
  public static void makePopularTermAndPlayToMusic(Connection conn, int sortType) {
  	
  	// Samples titles from recent plays and search terms in one list, preferring terms that match a
  	// playable song.
  	String charSet = encodingCharSet;

  	Statement stmt = null;
  	ResultSet rs = null;
  	String fileName = "";
  	String strQuery = "";
  	try {
  		// Merges two sources: the 100 most played songs of the last 24 hours, and up to 32 of the
  		// 200 most frequent type A search terms from the same window that match no artist name,
  		// carried with empty ids and artist. Rows are grouped by title, with counts summed and max
  		// taken for the other columns, and the top 100 are kept. The outer filter then drops rows
  		// whose artist is still empty, so a term survives only when a played song shares its
  		// title. For example, term X searched 5 times plus song X played 3 times gives one row X
  		// with count 8 and the song's artist, because the empty string sorts lowest for max.
  		strQuery = ""
				+ "select songtitle, cnt, dt, musicid, artistname, artistid from ( "
  			+ "select songtitle, sum(cnt) cnt, max(dt) dt, max(musicid) musicid, max(artistname) artistname, max(artistid) artistid from ( "
  			+ "select m.songtitle, s.cnt, s.dt, s.musicid, m.artistname, m.artistid from "
  				+ "(select musicid, count(musicid) cnt, max(dt) dt from t_playlog where dt>date_sub(now(), interval 24 hour) group by musicid order by cnt desc limit 100) s "
  				+ "join t_qmusic m on m.musicid=s.musicid "
  			+ "union "
  			+ "select songtitle, cnt, dt, musicid, artistname, artistid from ( "
  			+ "select q.term songtitle, q.cnt cnt, q.dt dt, '' musicid, '' artistname, '' artistid from "
  				+ "(select term, count(term) cnt, max(dt) dt from t_queryterm where dt>date_sub(now(), interval 24 hour) and qtype='A' group by term order by cnt desc limit 200) q "
  				+ "left join t_qartist a on a.artistname=q.term "
  				+ "where a.artistid is null order by cnt desc limit 32 "
  			+ ") a "
  			+ ") b group by songtitle order by cnt desc limit 100 "
  			+ ") c where artistname <> '' ";

			switch(sortType) {
				default:
					strQuery += " order by cnt desc";
					// These file names leave out outputDir, which is prepended when the file is
					// written below.
					fileName = outputMid + "PopularTermAndPlay_music_love.xml";
					break;
				case 1:
					strQuery += " order by dt desc";
					fileName = outputMid + "PopularTermAndPlay_music_date.xml";
					break;
				case 2:
					strQuery += " order by songtitle";
					fileName = outputMid + "PopularTermAndPlay_music_abc.xml";
					break;
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(strQuery);

  		StringBuffer bufXml = new StringBuffer();

  		bufXml.append("<?xml version=\"1.0\" encoding=\"" + charSet + "\"?>\n");
  		bufXml.append("<ROOT>\n");

  		while(rs.next()) {
  			// Title and artist name are XML-escaped, while the ids, count and date are written as
  			// returned.
  			String songtitle = escapingXMLEntity(rs.getString("songtitle"));
  			String cnt = rs.getString("cnt");
  			String dt = rs.getString("dt");
  			String musicid = rs.getString("musicid");
  			String artistname = escapingXMLEntity(rs.getString("artistname"));
  			String artistid = rs.getString("artistid");

  			bufXml.append("<row>");
  			bufXml.append("<field name=\"tag\">" + songtitle + "</field>");
  			bufXml.append("<field name=\"cnt\">" + cnt + "</field>");
  			bufXml.append("<field name=\"dt\">" + dt + "</field>");
  			bufXml.append("<field name=\"musicid\">" + musicid + "</field>");
  			bufXml.append("<field name=\"artistname\">" + artistname + "</field>");
  			bufXml.append("<field name=\"artistid\">" + artistid + "</field>");
   			bufXml.append("</row>\n");
  		}

  		bufXml.append("</ROOT>");

  		dumpToFile(outputDir+fileName, bufXml.toString(), charSet);
  	} catch(Exception e) {
			e.printStackTrace();
	  	System.out.println("makePopularTermAndPlayToMusic : " + e.getMessage());
  	} finally {
  		try{ if(rs!=null){rs.close();}}catch(Exception ee){}
  		try{ if(stmt!=null){stmt.close();}}catch(Exception ee){}
  	}
  }
  
  //--검색질의에서 인기가수를 샘플링.
  public static void makePopularTermAndPlayToArtist(Connection conn, int sortType) {
  	
  	// Samples popular artists from recent plays and artist searches.
  	String charSet = encodingCharSet;

  	Statement stmt = null;
  	ResultSet rs = null;
  	String fileName = "";
  	String strQuery = "";
  	try {
  		// Takes the top 73 artists by plays in the last 24 hours, joined to their names, and
  		// unions them with up to 32 of the 200 most frequent type A search terms that exactly
  		// match an artist name. Grouping by artistid keeps the larger of the two counts rather
  		// than their sum: 10 plays and 4 searches give 10. The top 100 are then re-sorted by
  		// sortType.
  		strQuery = ""
				+ "select artistname, cnt, dt, artistid from ( "
  			+ "select artistname, max(cnt) cnt, max(dt) dt, artistid from ( "
  			//1. 먼저 playlog에서 artistID 추출
  			+ "select a.artistname, s.cnt, s.dt, s.artistid from (select artistid, count(artistid) cnt, max(dt) dt from t_playlog where dt>date_sub(now(), interval 24 hour) group by artistid order by cnt desc limit 73) s join t_qartist a on a.artistid=s.artistid "
  			+ "union "
  			//2. 질의어에서도 artistID 추출
			+ "select artistname, cnt, dt, artistid from ( "
  			+ "select q.term artistname, q.cnt cnt, q.dt dt, a.artistid from (select term, count(term) cnt, max(dt) dt from t_queryterm where dt>date_sub(now(), interval 24 hour) and qtype='A' group by term order by cnt desc limit 200) q join t_qartist a on a.artistname=q.term order by cnt desc limit 32 "
  			+ ") a "
  			//3. 1, 2에서 조합하여 artistID 기준으로 aggregation
  			+ ") c group by artistid order by cnt desc limit 100) d ";

			switch(sortType) {
				default:
					strQuery += " order by cnt desc";
					// Same file naming as the music variant: love for count order, date for the
					// newest first, abc for name order, with outputDir added at write time.
					fileName = outputMid + "PopularTermAndPlay_artist_love.xml";
					break;
				case 1:
					strQuery += " order by dt desc";
					fileName = outputMid + "PopularTermAndPlay_artist_date.xml";
					break;
				case 2:
					strQuery += " order by artistname";
					fileName = outputMid + "PopularTermAndPlay_artist_abc.xml";
					break;
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(strQuery);

  		StringBuffer bufXml = new StringBuffer();

  		bufXml.append("<?xml version=\"1.0\" encoding=\"" + charSet + "\"?>\n");
  		bufXml.append("<ROOT>\n");

  		while(rs.next()) {
  			String artistname = escapingXMLEntity(rs.getString("artistname"));
  			String cnt = rs.getString("cnt");
  			String dt = rs.getString("dt");
  			String artistid = rs.getString("artistid");

  			bufXml.append("<row>");
  			bufXml.append("<field name=\"tag\">" + artistname + "</field>");
  			bufXml.append("<field name=\"cnt\">" + cnt + "</field>");
  			bufXml.append("<field name=\"dt\">" + dt + "</field>");
  			bufXml.append("<field name=\"artistid\">" + artistid + "</field>");

   			bufXml.append("</row>\n");
  		}

  		bufXml.append("</ROOT>");

  		// The list is written in encodingCharSet, the same set named in its XML declaration.
  		dumpToFile(outputDir+fileName, bufXml.toString(), charSet);
  	} catch(Exception e) {
			e.printStackTrace();
	  	System.out.println("makePopularTermAndPlayToArtist : " + e.getMessage());
  	} finally {
  		try{ if(rs!=null){rs.close();}}catch(Exception ee){}
  		try{ if(stmt!=null){stmt.close();}}catch(Exception ee){}
  	}
  }

}
