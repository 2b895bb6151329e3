/*
 * Polls a MySQL database in an endless loop and regenerates small HTML fragment files that a web
 * front end includes. main reads connection and locale settings from an XML file into static
 * fields, loads the driver, and then, on each pass, opens a fresh Connection and Statement. Every
 * pass rebuilds the recent-search table. At most once a minute it also rebuilds the ranking,
 * hot-query, album and notice output. Each generator builds a string and writes it through
 * dumpToFile under the shared outputDir in encodingCharSet. The notice path first adjusts t_notice
 * rows per vendor from BlogState checks, then advances notice states and fills a template.
 */
package com.weldatra.util;

import com.weldatra.blogsync.BlogState;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All state is static and configured once in main before the loop, so every generator reads the
 * same outputDir, encodingCharSet and msgBundle.
 */
public class MakeStat {
	/** 
	 * 출력되는 대상 인코딩 지정자
	 */
	static String encodingCharSet="euc-kr";
	/**
	 * 사용될 DBMS 명 
	 */
	static String dbmsName="MySQL";
	/**
	 * DB 에 접속하는 데 필요한 드라이버명 
	 */
	static String dbDriver="com.mysql.jdbc.Driver";
	/** 
	 * 접근 대상 DB의 URL <br/>
	 * * 예> jdbc:mysql://localhost/qbox
	 */
	static String dbURL="jdbc:mysql://localhost/qboxsv";
	/** 
	 * 접근할 DB 에 대한 사용자 ID
	 */
	static String dbUser="qboxsv";
	/**
	 * 접근할 DB 에 대한 사용자 패스워드
	 */
	static String dbPass="";
	/** 
	 * i18n 관련 언어지정 코드
	 */
	static String localeLanguage="ko";
	/** 
	 * i18n 관련 국가 지정 코드
	 */
	static String localeCountry="KR";
	
	/**
	 * Created once in main and passed to makeNoticeMessage on every minute pass, so whatever it
	 * holds persists across passes.
	 */
	static BlogState mBlogState = null;
	
	/**
	 * 현재 지정된 i18n 설정
	 */
	static Locale locale;
	
	/**
	 * i18n 관련 다국어 메시지를 갖고 있는 resource bundle
	 */
	static ResourceBundle msgBundle;
	
	/** 
	 * 통계 데이터를 출력 목적 디렉토리
	 */
	static String outputDir="D:\\RawProject\\WebQBoxV10\\Tomcat-5.5.15\\webapps\\ROOT\\";
	/**
	 * 프로그램 시작 지점<br/>
	 * 3개의 입력 argument 처리 후 다양한 수행 진행 <br/>
	 * 1. 다국어 설정정보 준비<br/>
	 * 2. 일정 시간(epoch은 1500ms) 단위마다 DB 조회를 통해 각종 통계 데이터를 생성하고 문자열화된 내용은 파일 형태로 출력
	 * 
	 * @param args [0] : output Dir, [1]: makestat.xml file path, [2]: 출력 인코딩
	 */
	public static void main(String args[]){
		// Default configuration path, used only when fewer than two arguments are given.
		String strConf="D:\\RawProject\\QBoxLib\\src\\makestat.xml";
		// This URL is used unchanged unless the configured DBMS name is exactly "MySQL", in which
		// case it is rebuilt from the connection fields.
		String strUrl="jdbc:mysql://localhost/qbox?user=qbox&password=<DB_PASSWORD>"; 
		try{
			// Arguments are positional, and each overrides its static default only when present,
			// so a single argument changes only outputDir.
			if(args.length>0){
				outputDir=args[0];
			}
			if(args.length>1){
				strConf=args[1];
			}
			if(args.length>2){
				encodingCharSet=args[2];
 			}
			System.out.println("Target dir : " + outputDir);
			// A parse failure here skips the loop entirely; the outer catch prints it and main
			// returns.
			Document xmldoc = XMLUtil.parseFromFile(strConf);

			// Only the first Connection element is read; without one, the static connection
			// defaults stay in effect.
			NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (conNodeList.getLength() > 0)
				getConnectionData(conNodeList.item(0));
			
			conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Locale");
			if (conNodeList.getLength() > 0)
				getLocaleData(conNodeList.item(0));
			
			// Must follow getLocaleData, which sets the two fields read here; a missing resource
			// bundle throws and ends main through the outer catch.
			locale = new Locale(localeLanguage, localeCountry);
			msgBundle = ResourceBundle.getBundle("com.weldatra.util.resource.MakeStatRes", locale);
			
			//jdbc driver 설정
			if(dbmsName.equals("MySQL")){
				// Credentials are appended as URL query parameters, giving the form
				// dbURL?user=dbUser&password=dbPass.
				strUrl=dbURL+"?user="+dbUser+"&password="+dbPass;
			}
			// Loads the driver class by name so DriverManager can resolve the URL; an unknown
			// class ends main before the loop starts.
			Class.forName(dbDriver).newInstance();
			
			// Both stamps start at zero, so the first pass runs the minute block (and reaches the
			// hour block) immediately, because now minus zero exceeds both thresholds.
			long minTimeStamp = 0;
			long hourTimeStamp = 0;
			
			mBlogState = new BlogState();
			
			//계속 스탯 만들기 반복수행
			while(true){
				// A new connection per pass; the finally block closes it, so no connection is held
				// during the sleep.
				Connection conn=null;
				Statement stmt=null;
				try{
					System.out.println("Connect to db");
					conn=DriverManager.getConnection(strUrl);
					stmt=conn.createStatement();
					
					//PER RENEWAL
					System.out.println("..PER SECONDS CONTENTS");
					System.out.println("....make recent term");
					// Runs on every pass, roughly every 1.5 seconds plus query time.
					makeRecentTerm(stmt);
					
					long nowTimeStamp = System.currentTimeMillis();
				 	// 60,000 ms. The stamp is taken before the generators run, so if one starts at
				 	// second 0, the next minute block runs on the first pass that begins after
				 	// second 60.
				 	if (nowTimeStamp-minTimeStamp > 1000*60){
				 		System.out.println("..PER MINUTE CONTENTS");
					 	minTimeStamp = nowTimeStamp;
				 		System.out.println("....make rank_currentplay"); 		
					 	// These generators share one Statement. Each closes its own ResultSet
					 	// before returning, so the next call can reuse stmt.
					 	makeRankCurrnetPlay( stmt );
					 	System.out.println("....make rank_newregist");
					 	makeRankNewRegist( stmt );
					 	System.out.println("....make hot_query");
					  makeHotQuery( stmt );
					  System.out.println("....make popular channel");
					  makePopularChannel(stmt); 
					  System.out.println("....make Notice Message");
					  // Takes the Connection rather than stmt because it creates its own
					  // statements and a PreparedStatement.
					  makeNoticeMessage(conn, mBlogState); 
				 	}
				 	
					// The hour block only advances its stamp; no output is produced there.
					if (nowTimeStamp-hourTimeStamp>1000*60*60){
					 	//PER HOUR
					 	System.out.println("..PER HOUR CONTENTS");
					 	hourTimeStamp = nowTimeStamp;	
					}
				}catch(Exception e){
					// A failing pass is printed and the loop continues with a new connection on
					// the next pass.
					e.printStackTrace();
				}finally{
					try{if(stmt!=null) stmt.close();}catch(Exception e){;}
					try{if(conn!=null) conn.close();}catch(Exception e){;}
				}	
				logOut("... Sleep");
				// Fixed 1.5 second pause between passes; an interrupt is ignored.
				try{Thread.sleep(1500);}catch(Exception e){}
			}
		}catch(Exception e){
        // Only failures during setup reach here, because the loop body catches its own exceptions;
        // main then returns.
        System.out.println(" caught a " + e.getClass() +
                           " with message: " + e.getMessage());
		}
	}
	
	public static void logOut(String message){
		// Prefixes each message with the current Date.toString() followed by "] ".
		System.out.println(new Date().toString() + "] " + message);

	}
	
	/**
	 * Replaces the five characters & < > " and ' with entities; null comes back as null. Example:
	 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return text;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Escapes backslashes first so that the backslashes added for quotes and line breaks are not
	 * doubled. The result is then HTML-escaped because it sits inside an onclick attribute.
	 * Example: O'Neil becomes O\'Neil, then O\&#39;Neil, which the browser decodes back to O\'Neil
	 * before running the script. text must not be null.
	 */
	private static String toScriptArg(String text) {
		String s = text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
		return escapeHtml(s);
	}
	
	/**
	 * DB 접속에 필요한 내용 셋업을 진행
	 * 
	 * @param connectionNode
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
			// Fields are assigned in order, so if a lookup throws partway, earlier fields keep the
			// new values and later ones keep their previous values.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * i18n 관련 데이터 셋업을 진행
	 * @param connectionNode
	 */
	public static void getLocaleData(Node connectionNode) {
		try {
			// Same partial-update behaviour as getConnectionData: language may change even if the
			// country lookup throws.
			localeLanguage = XMLUtil.getTextValueOf(connectionNode, "LocaleLanguage");
			localeCountry = XMLUtil.getTextValueOf(connectionNode, "LocaleCountry");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/** 
	 * 인기검색어 관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
	public static void makeHotQuery(Statement stmt ){
		ResultSet rs = null;
		
		StringBuffer bufServ = new StringBuffer();
		StringBuffer bufProm = new StringBuffer();
		try{

			// The cutoff is the dt of the 2,501st newest row in the whole table, or a fixed early
			// date when there are fewer rows. Terms of type A newer than that are counted by
			// distinct IP, and the top 15 are kept.
			String query = "select term, count(distinct ip) as cnt from t_queryterm where dt > IFNULL((select dt from t_queryterm order by dt desc limit 2500, 1),'2000-01-01') and qtype='A' group by term order by cnt desc limit 15";
			rs=stmt.executeQuery(query);
			// map holds the merged Pair per normalized key; vector keeps the first-seen order of
			// keys, which follows the query's descending count.
			HashMap map = new HashMap(10);
			Vector  vector = new Vector(10);
			
			while(rs.next()){
			  
			  Pair pair = null;
			  String term = rs.getString("term");
			  // Rows whose term is in this fixed exclusion list are skipped before merging.
			  if ( term.equals("\uBBF8\uC0C1") || term.equals("Various Artists") || term.equals("V.A.") || term.equals("O.S.T") || 
			      term.equals("OST") || term.equals("Original Sound Track") ) 
			    continue;
			  
			  // The count is kept as a string in the Pair and only parsed when two rows merge.
			  String cntStr= rs.getString("cnt");
			  
			  //공백문자를 제거한 뒤에 비교해서 합산한다.
			  String noSpaceTerm = TextHandler.removeWhitespace(term).toLowerCase();
			  
			  // When two raw terms normalize to the same key, the first spelling is kept and the
			  // counts are summed. Example: "Foo Bar" with 9 and "foobar" with 4 give "Foo Bar"
			  // with 13. The entry keeps its original position in vector.
			  if ( map.containsKey(noSpaceTerm) ) {
			    pair = (Pair)map.remove(noSpaceTerm);
			    term = (String)pair.getA();
			    String bStr = (String)pair.getB();

			    int cnt = 0;
			    // A non-numeric stored count is treated as 0, and a non-numeric new count is not
			    // added.
			    try{ cnt = Integer.parseInt(bStr); }catch(Exception e) {cnt=0;}
          try{ cnt += Integer.parseInt(cntStr); }catch(Exception e) {}
			    
			    pair = Pair.makePair(term, Integer.toString(cnt));
			  } else {
			    pair = new Pair( term, cntStr );
			    vector.add( noSpaceTerm );
			  }
			  
			  map.put( noSpaceTerm, pair );
			}
			
			Iterator keys = vector.iterator();
			// Emits at most 7 merged entries out of up to 15 query rows, in vector order.
			for ( int i=0; keys.hasNext() && i < 7; ++i ) {
			  Pair pair = (Pair)map.get( keys.next() );
			  String strTerm = (String)pair.getA();
			  // The visible text goes through TextHandler.adjustStringToRestrictedWidth with 20
			  // and is then escaped, while the link carries the full term URL-encoded in
			  // encodingCharSet.
			  String strShort = escapeHtml(TextHandler.adjustStringToRestrictedWidth(strTerm,20));
			  // A separator is written before every entry except the first.
			  if(i>0) bufServ.append(", ");
        bufServ.append("<a class=\"white\" href=\"/Q/search/search.jsp?query=");
        bufServ.append(URLEncoder.encode(strTerm,encodingCharSet));
        bufServ.append("\">");
        bufServ.append(strShort);
        bufServ.append("</a>");
        if(i>0) bufProm.append(", ");
        bufProm.append("<a class=\"recentterm\" href=\"/Q/search/search.jsp?query=");
        bufProm.append(URLEncoder.encode(strTerm,encodingCharSet));
        bufProm.append("\" onclick=\"addClickLog('Q');\" target=\"_PROMOTION\">");
        bufProm.append(strShort);
        bufProm.append("</a>");
			}
			
      // Both files are written only if the loop finishes; any exception is swallowed silently and
      // the previously written files remain.
      dumpToFile(outputDir+"Q\\hot_query.html", bufServ.toString(), encodingCharSet);
      		    
      dumpToFile(outputDir+"Q\\hot_query_promotion.html", bufProm.toString(), encodingCharSet);
		    
		}catch(Exception e){
		}finally{
			try{if(rs!=null) rs.close();}catch(Exception e){;}
		}
		
	}
	
	/** 
	 * 추천앨범  관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
	public static void makePopularChannel( Statement stmt ) {
	  ResultSet rs = null;
	  StringBuffer bufProm = new StringBuffer();
	  
	  try{

      // Takes rank rows of type C and order N with rank below 6, matching t_ranksong.artistname
      // against t_albumbox.albumID, in rank order.
      String sQuery = "select r.rank, a.albumID, a.albumName from t_albumbox a, t_ranksong r where r.rankType='C' and r.rankOrder='N' and r.rank<6 and r.artistname=a.albumID order by rank";
      rs=stmt.executeQuery(sQuery);
      
      while(rs.next()){
        // Entries are separated by a comma plus the platform line separator.
        if ( bufProm.length() > 0 ) bufProm.append(","+System.getProperty("line.separator"));
        bufProm.append("<a class=\"recentterm\" href=\"http://kr.songsite.example/Q/album/album.jsp?albumid=");
        bufProm.append(URLEncoder.encode(rs.getString("albumID"),encodingCharSet));
        bufProm.append("\" onclick=\"addClickLog('A');\" target=\"_PROMOTION\">");
        bufProm.append(escapeHtml(rs.getString("albumName")));
        bufProm.append("</a>");
      }
      
      // Overwritten on each minute pass; an empty result writes an empty file.
      dumpToFile(outputDir+"Q\\popular_channel_promotion.html", bufProm.toString(), encodingCharSet);
      		    
	  }catch(Exception e){
    }finally{
      try{if(rs!=null) rs.close();}catch(Exception e){;}
    }
	}
	
	/**
	 * Needs msgBundle loaded: key makestat.001 must contain ?1 for the blog count and ?2 for the
	 * BGM count.
	 */
	public static void makeBasicCount( Statement stmt ) {
	  //Q\basiccount.html
	  String message = msgBundle.getString("makestat.001");
	  String strCount = makeBlogCount(stmt);
	  message = TextHandler.replace(message, "?1", strCount);
	  
	  strCount = makeBgmCount(stmt);
    message = TextHandler.replace(message, "?2", strCount);
    
	  dumpToFile(outputDir+"Q\\basiccount.html", message+"\r\n", encodingCharSet);
	  
	  
	}
	
	public static String makeBlogCount(Statement stmt) {
		// The result is the count wrapped in a span, "__" when no row is returned, or usually an
		// empty string when the query throws, since the exception is swallowed.
		StringBuffer retBuf = new StringBuffer();
		ResultSet rs = null;
		
		try{
			String sQuery = "select count(*) as cnt from t_blog";
			rs=stmt.executeQuery(sQuery);
			
			if(rs.next()){
				retBuf.append("<span class=\"count\">");
				retBuf.append(rs.getString("cnt"));
				retBuf.append("</span>");
			}else{
				retBuf.append("__");
			}
			
		}catch(Exception e){
		}finally{
			try{if(rs!=null) rs.close();}catch(Exception e){}
		}
		
		return retBuf.toString();
	}

public static String makeBgmCount(Statement stmt) {
		
		// Same contract as makeBlogCount, except that a failure is also printed.
		StringBuffer retBuf = new StringBuffer();
		
		ResultSet rs = null;
		
		try{
			String sQuery = "select count(*) as cnt from t_bgmlist";
			
			rs=stmt.executeQuery(sQuery);
			
			
			if(rs.next()){
				
				retBuf.append("<span class=\"count\">");
				
				retBuf.append(rs.getString("cnt"));
				
				retBuf.append("</span>");
				
			}else{
				
				retBuf.append("__");
				
			}
			
			
		}catch(Exception e){
			System.out.println("makeBgmCount:"+e);
		}finally{
			
			try{if(rs!=null) rs.close();}catch(Exception e){}
			
		}
		
		return retBuf.toString();
		
	}		
	/** 
	 * 최근 한 달 음악순위 관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
		public static void makeRankBgmsongMonthly(Statement stmt){
			
			// The whole table is built in memory and only written to disk once the loop completes.
			StringWriter sout = new StringWriter();
			
			ResultSet rs = null;
			
			try{
				sout.write("<div align=\"left\">");
				sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
				
				// Top 10 song titles by the number of open entries created in the last month.
				// Grouping is by title only, so each title appears once.
				String strQuery = "select songtitle, artistname, count(blogid) as cnt"+
													" from t_bgmlist"+
													" where createdt > DATE_SUB(now(),interval 1 month)"+
													" and isopen='Y'"+
													" group by songtitle"+
													" order by cnt desc limit 10";							
														
				rs=stmt.executeQuery(strQuery);
				
				// Each row produces two table rows: the title with play and link actions, then a
				// right-aligned artist search link.
				while(rs.next()){
					sout.write("<TR><TD class=\"ROW\">");
					
					String songUrl = "/Q/search/search.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+rs.getString("artistname");     
					String artistUrl = "/Q/search/search.jsp?filter=artist&query="+URLEncoder.encode(rs.getString("artistname"),encodingCharSet);
					
					// Script arguments pass through toScriptArg and the visible title through
					// escapeHtml, because the same value lands in two different contexts.
					sout.write("<a href=\"#\" onclick=\"PlaySong('" + toScriptArg(rs.getString("songtitle")) + "','" + toScriptArg(rs.getString("artistname")) + "'); return false\" target=\"BLOGCAST\">" + escapeHtml(rs.getString("songtitle"))  + "</a>");
					sout.write("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + toScriptArg(rs.getString("songtitle")) + "', '" + toScriptArg(rs.getString("artistname")) + "'); return false;\"><img src=\"/Q/images/el.gif\" align=\"middle\" border=\"0\" alt=\"eMotional Link\"/></a>");
					sout.write("</TD></TR>");
					sout.write("<TR><TD align=\"right\">");
					sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
					sout.write(artistUrl);
					sout.write("\">");
					sout.write(escapeHtml(rs.getString("artistname")));
					sout.write("</a></span>");
					sout.write("</TD></TR>");
					
					
				}
				sout.write("</TABLE></div>");
				
			    // A failure before this point leaves the previous file on disk, and the error is
			    // printed.
			    dumpToFile(outputDir+"Q\\rank_bgmsong_monthly.html", sout.toString(), encodingCharSet);
			}catch(Exception e){
				System.out.println("makeRankBgmsongMonthly:"+e);
			}finally{
				try{if(rs!=null) rs.close();}catch(Exception e){;}
				try{if(sout!=null) sout.close();}catch(Exception e){;}
			}
		}
		
	/** 
	 * 최근 7일 음악순위 관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
		public static void makeRankBgmsongWeekly(Statement stmt){
			
			StringWriter sout = new StringWriter();
			
			ResultSet rs = null;
			
			try{
				sout.write("<div align=\"left\">");
				sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
				
				// Identical to the monthly ranking except that the window is 7 days and the output
				// goes to rank_bgmsong_weekly.html.
				String strQuery = "select songtitle, artistname, count(blogid) as cnt"+
													" from t_bgmlist"+
													" where createdt > DATE_SUB(now(),interval 7 day)"+
													" and isopen='Y'"+
													" group by songtitle"+
													" order by cnt desc limit 10";							
														
				rs=stmt.executeQuery(strQuery);
				
				while(rs.next()){
					sout.write("<TR><TD class=\"ROW\">");
					
					String songUrl = "/Q/search/search.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+rs.getString("artistname");     
					String artistUrl = "/Q/search/search.jsp?filter=artist&query="+URLEncoder.encode(rs.getString("artistname"),encodingCharSet);
					
					sout.write("<a href=\"#\" onclick=\"PlaySong('" + toScriptArg(rs.getString("songtitle")) + "','" + toScriptArg(rs.getString("artistname")) + "'); return false\" target=\"BLOGCAST\">" + escapeHtml(rs.getString("songtitle")) + "</a>");
					sout.write("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + toScriptArg(rs.getString("songtitle")) + "', '" + toScriptArg(rs.getString("artistname")) + "'); return false;\"><img src=\"/Q/images/el.gif\" align=\"middle\" border=\"0\" alt=\"eMotional Link\"/></a>");
					sout.write("</TD></TR>");
					sout.write("<TR><TD align=\"right\">");
					sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
					sout.write(artistUrl);
					sout.write("\">");
					sout.write(escapeHtml(rs.getString("artistname")));
					sout.write("</a></span>");
					sout.write("</TD></TR>");
					
					
				}
				sout.write("</TABLE></div>");
				
			    dumpToFile(outputDir+"Q\\rank_bgmsong_weekly.html", sout.toString(), encodingCharSet);
			}catch(Exception e){
				System.out.println("makeRankBgmsongWeekly:"+e);
			}finally{
				try{if(rs!=null) rs.close();}catch(Exception e){;}
				try{if(sout!=null) sout.close();}catch(Exception e){;}
			}
		}
		
	/** 
	 * 금일 신규 음악순위 관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
		public static void makeRankNewRegist(Statement stmt){
			
			StringWriter sout = new StringWriter();
			
			ResultSet rs = null;
			
			try{
				sout.write("<div align=\"left\">");
				sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
				
					// Entries from the last 24 hours grouped by both title and artist, regardless
					// of isopen; the top 10 by count are kept.
					String strQuery = "select songtitle, artistname, count(*) cnt, max(createdt) dt from t_bgmlist where createdt > date_sub(now(), interval 24 hour) group by songtitle, artistname order by cnt desc limit 10";							
														
				rs=stmt.executeQuery(strQuery);
				
				while(rs.next()){
					sout.write("<TR><TD class=\"ROW\">");
					
					String songUrl = "/Q/search/search.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+rs.getString("artistname");     
					String artistUrl = "/Q/search/search.jsp?filter=artist&query="+URLEncoder.encode(rs.getString("artistname"),encodingCharSet);
					
					// Unlike the other song rankings, only the play action is written here, with
					// no second link icon.
					sout.write("<a href=\"#\" onclick=\"PlaySong('" + toScriptArg(rs.getString("songtitle")) + "','" + toScriptArg(rs.getString("artistname")) + "'); return false\" target=\"BLOGCAST\">" + escapeHtml(rs.getString("songtitle"))  + "</a>");
					sout.write("</TD></TR>");
					sout.write("<TR><TD align=\"right\">");
					sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
					sout.write(artistUrl);
					sout.write("\">");
					sout.write(escapeHtml(rs.getString("artistname")));
					sout.write("</a></span>");
					sout.write("</TD></TR>");
					
					
				}
				sout.write("</TABLE></div>");
				
				dumpToFile(outputDir+"Q\\rank_newregist.html", sout.toString(), encodingCharSet);
			}catch(Exception e){
				System.out.println("makeRankNewRegist:"+e);
			}finally{
				try{if(rs!=null) rs.close();}catch(Exception e){;}
				try{if(sout!=null) sout.close();}catch(Exception e){;}
			}
		}
		
	/** 
	 * 현재 재생 많이한 음악순위 관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
		public static void makeRankCurrnetPlay(Statement stmt) {

			ResultSet rs = null;
			StringWriter sout = new StringWriter();
			
			try{					

				sout.write("<div align=\"left\">");
				sout.write("<table class=\"ranktable\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
				
				//현재 재생 많이한 음악 순위	
				String strQuery = "SELECT m.songtitle, m.artistname, count(p.musicID) as cnt FROM t_playlog p, t_qmusic m " + 
						"WHERE p.dt > SUBTIME(now(),'0:30:00') and p.musicID=m.musicID GROUP BY p.musicID ORDER BY cnt DESC LIMIT 10";
				// Play-log rows from the last 30 minutes are joined to t_qmusic and grouped per
				// musicID; the 10 most played are kept.
				rs = stmt.executeQuery(strQuery);
				
				while(rs.next()){
					
					sout.write("<TR><TD class=\"ROW\">");
					
					String songUrl = "/Q/search/search.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+rs.getString("artistname");     
					String artistUrl = "/Q/search/search.jsp?filter=artist&query="+URLEncoder.encode(rs.getString("artistname"),encodingCharSet);
					
					sout.write("<a href=\"#\" onclick=\"PlaySong('" + toScriptArg(rs.getString("songtitle")) + "','" + toScriptArg(rs.getString("artistname")) + "'); return false\" target=\"BLOGCAST\">" + escapeHtml(rs.getString("songtitle"))  + "</a>");
					sout.write("&nbsp;<a href=\"#\" onclick=\"javascript:showEL('" + toScriptArg(rs.getString("songtitle")) + "', '" + toScriptArg(rs.getString("artistname")) + "'); return false;\"><img src=\"/Q/images/el.gif\" align=\"middle\" border=\"0\" alt=\"eMotional Link\"/></a>");
					sout.write("</TD></TR>");
					sout.write("<TR><TD align=\"right\">");
					sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
					sout.write(artistUrl);
					sout.write("\">");
					sout.write(escapeHtml(rs.getString("artistname")));
					sout.write("</a></span>");
					sout.write("</TD></TR>");

				}
				sout.write("</TABLE></div>");
				
				dumpToFile(outputDir+"Q\\rank_currentplay.html", sout.toString(), encodingCharSet);
				
			}catch(Exception e){
				System.out.println("makeRankCurrnetPlay:"+e);
			}finally{
				try{if(rs!=null) rs.close();}catch(Exception e){;}
				try{if(sout!=null) sout.close();}catch(Exception e){;}
			}
		}
		
	/** 
	 * 인기 아티스트 관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
	public static void makeRankArtist(Statement stmt){
		ResultSet rs = null;
		StringWriter sout = new StringWriter();
		
		try{
			sout.write("<div align=\"left\">");
			sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
			
			// Up to 20 artists are fetched so that enough remain after skipping excluded names.
			String strQuery = "select artistname, count(songtitle) as cnt"+
												" from t_bgmlist"+
												" where createdt > DATE_SUB(now(),interval 1 month)"+
												" and isopen='Y'"+
												" group by artistname"+
												" order by cnt desc limit 20";							
													
			rs=stmt.executeQuery(strQuery);
			String message = msgBundle.getString("makestat.004");
			int count=0;
			while(rs.next()){
				String artist=rs.getString("artistname");
				// Excluded names are skipped before the counter advances, so they never use one of
				// the 10 slots.
				if(artist.equals("미상") ||
				   artist.equals("Various Artists") ||
				   artist.equals("Original Sound Track"))
					continue;
				// The pre-increment means the eleventh accepted artist stops the loop, so at most
				// 10 are written.
				if(++count > 10)
					break;
				String url = "/Q/search/search.jsp?filter=artist&query="+URLEncoder.encode(artist,encodingCharSet);				
				sout.write("<TR><TD class=\"ROW\">");		
				sout.write("<a href=\"");
				sout.write(url);
				sout.write("\">");
				sout.write(escapeHtml(artist));
				sout.write("</a></TD></TR>");	
				sout.write("<TR><TD colspan=\"2\" align=\"right\"><span style=\"color:#AAAAAA;\">");
				
				// The count is placed at ?1 of the bundle message makestat.004.
				String strCount = Integer.toString(rs.getInt("cnt"));
				String strMsg = TextHandler.replace(message, "?1", strCount);
				sout.write(strMsg);
				sout.write("</span></TD></TR>");

				
			}
			sout.write("</TABLE></div>");
			dumpToFile(outputDir+"Q\\rank_artist.html", sout.toString(), encodingCharSet);
		}catch(Exception e){
			System.out.println("makeRankArtist:"+e);
		}finally{
			try{if(rs!=null) rs.close();}catch(Exception e){;}
			try{if(sout!=null) sout.close();}catch(Exception e){;}
		}
	}
	
	/** 
	 * 최근 검색어 관련 DB 조회 및 파일 생성 작업을 진행
	 *  
	 *  @param stmt 1 회성 DB 조회 작업을 수행하기 위한 statement
	 */
	public static void makeRecentTerm(Statement stmt){
		StringWriter sout = null;
		ResultSet rs = null;
		
		try{
			sout = new StringWriter();
			sout.write("<table class=\"recent\">"); //tableStart
			sout.write("<tr>");
			
			// The inner query takes the 200 newest type-A rows; the outer query keeps each
			// distinct term once, ordered by its latest time, limited to 20.
			String strQuery = "select term, max(dt) as recent from "+
					"( select term, dt from t_queryterm where qtype='A' order by dt desc limit 200) a "+
					"group by term order by recent desc limit 20";
			rs=stmt.executeQuery(strQuery);
			// i counts written cells, and a row break is emitted before cells 0, 4, 8 and so on.
			// With 20 terms that gives 5 rows of 4 after the opening row.
			int i=0;
			while(rs.next()){
				//4 갯수마다 줄바꿈을 한다.
				if(i%4==0)
					sout.write("</tr><tr>");
				
				String caption= rs.getString("term");
				// Example: an 18-character term displays as its first 15 characters followed by
				// "...".
				if( caption.length() > 15 ){
					caption = caption.substring(0,15)+"...";
				}
				// The caption has its angle brackets replaced here, while the href uses the
				// untruncated term URL-encoded.
				caption = caption.replaceAll("<", "&lt;");
				caption = caption.replaceAll(">", "&gt;");
				
					
				sout.write("<td class=\"recentterm\">");
				sout.write("<a class=\"recentterm\" href=\"/Q/search/search.jsp?query=");
				sout.write(URLEncoder.encode(rs.getString("term"),encodingCharSet));
				sout.write("\">");
				sout.write(caption);
				sout.write("</a>");
				sout.write("</td>");
				i++;
			}
			//표의 끝에 /tr를 무조건 더한다.
			sout.write("</tr>");
			sout.write("</table>");//tableEnd
			
			// Written only when the whole table was built; exceptions are swallowed without
			// output.
			dumpToFile(outputDir+"Q\\recentterm_new.html", sout.toString(), encodingCharSet);
			
		}catch(Exception e){
		}finally{
			try{if(sout!=null) sout.close();}catch(IOException e){}
			try{if(rs!=null) rs.close();}catch(Exception e){;}
		}
	}
	/**
	 * 주어진 내용을 지정된 문자셋으로 파일에 저장함.
	 * 
	 * @param filepath 생성되는 파일의 절대경로
	 * @param content 파일에 들어가는 내용
	 * @param charSet 파일생성시 인코딩 문자셋
	 */
	public static void dumpToFile(String filepath, String content, String charSet)
	{
		Writer writer = null;
		try
		{
			// Backslashes become the platform separator so the hard-coded "Q\\" paths work on any
			// OS. The file is created or truncated.
			FileOutputStream fout = new FileOutputStream(filepath.replace('\\', java.io.File.separatorChar));
			writer = new OutputStreamWriter(fout, charSet);

			writer.write(content);
			writer.flush();
		}
		catch(Exception e)
		{
			// Errors are printed, not thrown, so callers cannot tell whether the file was written.
			System.out.println("dumpToFile:"+e.getMessage());
		}
		finally
		{
			try{ if(writer!=null) writer.close(); }catch(Exception e1){;}
		}
	}
	
	/**
	 * 텍스트 파일을 지정된 문자셋으로 읽어옴.
	 * 
	 * @param filepath 데이터를 읽어오고자 하는 대상 파일의 절대경로
	 * @param charSet 파일 데이터를 읽는 과정에서 로드할 문자셋
	 * @return 구해진 파일 데이터를 문자열 형태로 리턴
	 */
	public static String readFromTextFile(String filepath, String charSet)
	{
		// Returns "" on any failure, including a missing file or an unknown charset.
		String textFile = "";
		BufferedReader reader = null;
		try
		{
			FileInputStream fin = new FileInputStream(filepath.replace('\\', java.io.File.separatorChar));
			
			reader = new BufferedReader(new InputStreamReader(fin, charSet));
			
			String strLine;
			StringBuffer sb = new StringBuffer();
			while ((strLine = reader.readLine()) != null)
			{
				sb.append(strLine);
				// Every line, including the last, gets the platform line separator, so line
				// endings are normalized and a trailing separator is always present.
				sb.append(System.getProperty("line.separator"));
			}
			
			textFile = sb.toString();	
		}
		catch(Exception e)
		{
			System.out.println("readFromTextFile: "+e.getMessage());
		}
		finally
		{
			try{ if(reader!=null) reader.close(); }catch(Exception e1){;}
		}
		
		return textFile;
	}
	
	/**
	 * nowDate must be "yyyy-MM-dd HH:mm:ss" text as built in makeNoticeMessage.
	 */
	public static void settingEmergenceCheck(Connection conn, String nowDate, String vendor, boolean isRelease)
	{
		Statement stmt = null;
		
		try
		{
			stmt = conn.createStatement();
			
			String sQuery;
			// Release mode ends the vendor's waiting T notices one minute before now, e.g.
			// 09:59:00 for now 10:00:00, so the next sweep sees todt in the past.
			if(isRelease==true)
			{
				sQuery = "update t_notice set todt=date_sub('"+nowDate+"', interval 1 minute) "
				+"where vendor='"+vendor+"' and noticeType='T' and state='W'";
			}
			else
			{
				// Activate mode sets every T notice of the vendor to run from one minute ago until
				// one day ahead and to state R. The entrance update in makeNoticeMessage then
				// switches it to W.
				sQuery = "update t_notice set fromdt=date_sub('"+nowDate+"', interval 1 minute), "
				+"todt=date_add('"+nowDate+"', interval 1 day), state='R' "
				+"where vendor='"+vendor+"' and noticeType='T'";
			}
			// Failures are swallowed, and the statement is always closed in the finally block.
			stmt.executeUpdate(sQuery);
		}
		catch(Exception e)
		{
		}
		finally
		{
			try{if(stmt!=null) stmt.close();}catch(Exception e){;}
		}
	}
	
	public static void confirmEmergenceCheck(Connection conn, BlogState blogState, String nowDate)
	{
		Statement stmt = null;
		ResultSet rs = null;
		
		// Only these fixed vendor keys are checked; notices for other vendors are never adjusted
		// here.
		String[] vendors = {"naver", "cyworld", "daumplanet", "daumblog"};
		
		try
		{
			stmt = conn.createStatement();
			
			for(int i=0; i<vendors.length; i++)
			{
				String vendor = vendors[i];

				// Each vendor's T notice is released or activated based on this check and on which
				// R and T notices already exist.
				boolean isRunning = blogState.checkingSiteService(vendor);
				
				if(isRunning==false)
				{
					//개별공지 등록<R
					String exist;
					// Yields 'Y' if any R notice in state R starts within one minute from now,
					// else 'N'.
					String sQuery = "select if(count(*)=0,'N','Y') exist from t_notice where vendor='"+vendor+"' and noticeType='R' and state='R' "
												 +"and fromdt<=date_add('"+nowDate+"', interval 1 minute)";
					rs = stmt.executeQuery(sQuery);
					if(rs.next()) exist = rs.getString("exist");
					else exist = "N";
					// Each ResultSet is closed before the next query on the same Statement.
					try{ if(rs!=null) rs.close(); }catch(Exception e){;}
					rs = null;
					
					// For a vendor that is not running but has a starting R notice, a waiting T
					// notice is released so that the two do not show together.
					if(exist.equals("Y"))
					{
						//종합공지 등록<T
						sQuery = "select if(count(*)=0,'N','Y') exist from t_notice where vendor='"+vendor+"' and noticeType='T' and state='W'";
						rs = stmt.executeQuery(sQuery);
						if(rs.next()) exist = rs.getString("exist");
						else exist = "N";
						try{ if(rs!=null) rs.close(); }catch(Exception e){;}
						rs = null;
						
						if(exist.equals("Y"))
						{
							//이미 등록된 종합공지를 기간 해제
							settingEmergenceCheck(conn, nowDate, vendor, true);
						}
					}
					else
					{
						//종합공지가 등록되고,<T
						sQuery = "select if(count(*)=0,'N','Y') exist from t_notice where vendor='"+vendor+"' and noticeType='R' and state='W'";
						rs = stmt.executeQuery(sQuery);
						if(rs.next()) exist = rs.getString("exist");
						else exist = "N";
						try{ if(rs!=null) rs.close(); }catch(Exception e){;}
						rs = null;
						
						String exist2="N";
						sQuery = "select if(count(*)=0,'N','Y') exist from t_notice where vendor='"+vendor+"' and noticeType='T' and state='W'";
						rs = stmt.executeQuery(sQuery);
						if(rs.next()) exist2 = rs.getString("exist");
						else exist2 = "N";
						try{ if(rs!=null) rs.close(); }catch(Exception e){;}
						rs = null;
						
						if(exist.equals("Y"))//개별공지가 등록되고,
						{
							// A waiting R notice takes precedence, so any waiting T notice is
							// released.
							if(exist2.equals("Y"))//종합공지가 등록된 상태면,
							{
								//종합공지 등록 해제(중지)
								settingEmergenceCheck(conn, nowDate, vendor, true);
							}
						}
						else//공지가 없는 상태면,
						{
							// With neither notice waiting, the T notice is activated; if it is
							// already waiting, nothing changes.
							if(exist2.equals("N"))//종합공지가 해제된 상태면,
							{
								//종합공지를 기간에 맞게 등록함
								settingEmergenceCheck(conn, nowDate, vendor, false);
							}
						}
					}
				}
				else
				{
					//이미 등록된 종합공지를 기간 해제
					String exist;
					// A running vendor has any waiting T notice released.
					String sQuery = "select if(count(*)=0,'N','Y') exist from t_notice where vendor='"+vendor+"' and noticeType='T' and state='W'";
					rs = stmt.executeQuery(sQuery);
					if(rs.next()) exist = rs.getString("exist");
					else exist = "N";
					if(exist.equals("Y"))
					{
						settingEmergenceCheck(conn, nowDate, vendor, true);
					}
					try{ if(rs!=null) rs.close(); }catch(Exception e){;}
					rs = null;
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			// Statements are closed but exceptions from any query are silently dropped, so a
			// failure stops the remaining vendors for this pass.
			try{ if(stmt!=null) stmt.close(); }catch(Exception e){;}
			try{ if(rs!=null) rs.close(); }catch(Exception e){;}
		}
	}
	
	/**
	 * Runs in this order: adjust T notices, complete expired ones, promote starting ones, then
	 * rewrite the site flags and the notice file only if something changed.
	 */
	public static void makeNoticeMessage(Connection conn, BlogState blogState)
	{
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = conn.createStatement();
			
			// Local time formatted as text, compared against t_notice datetimes inside the SQL.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar today = Calendar.getInstance();
			String nowDate = formatter.format(today.getTime());
			
			confirmEmergenceCheck(conn, blogState, nowDate);
			
			String NAVER="Y";
			String CYWORLD="Y";
			String PARAN="Y";
			String DAUMBLOG="Y";
			String DAUMPLANET="Y";
			
			String noticeMsg="";
			int complateCnt=0, entranceCnt=0;
			
			String noticeIDs="";
			String sQuery = "SELECT noticeID, vendor FROM t_notice WHERE state='W' AND todt<'"+nowDate+"'";
			rs = stmt.executeQuery(sQuery);
			while(rs.next())
			{
				int noticeID = rs.getInt("noticeID");
				String vendor = rs.getString("vendor");
				
				// An expired waiting notice is completed only when checkingSiteService returns
				// true for its vendor; otherwise it stays in state W.
				boolean isRunning = blogState.checkingSiteService(vendor);
				if(isRunning)
				{
					// Builds an ID list such as " 12, 15" for the IN clause.
					if(noticeIDs.length()>0) noticeIDs += ",";
					noticeIDs += " "+noticeID;
				}
			}
			try{ if(rs!=null) rs.close(); }catch(Exception e){;}
			rs = null;
			
			if(noticeIDs.length()>0)
			{
				//완료처리
				sQuery = "UPDATE t_notice SET state='C' WHERE noticeID in ("+noticeIDs+")";
				complateCnt = stmt.executeUpdate(sQuery);
			}
			
			//시작공지로 변경
			sQuery = "UPDATE t_notice SET state='W' WHERE fromdt<=DATE_ADD('"+nowDate+"', INTERVAL 1 MINUTE) AND '"+nowDate+"'<todt AND state='R'";
			// R notices whose fromdt is at most one minute ahead and whose todt is still after now
			// become W.
			entranceCnt = stmt.executeUpdate(sQuery);
			
			// Skipped when no state changed, so systemmsg.html and t_playsite keep their last
			// values between changes.
			if(complateCnt>0 || entranceCnt>0)
			{
				sQuery = "SELECT noticeID, vendor, message FROM t_notice WHERE state='W' order by fromdt";
				rs = stmt.executeQuery(sQuery);
				while(rs.next())
				{
					// Messages of all waiting notices are joined with leading spaces in fromdt
					// order.
					noticeMsg += " "+rs.getString("message");
					String vendor = rs.getString("vendor").toLowerCase();
					// A vendor with a waiting notice gets "N"; every other flag stays "Y".
					if(vendor.equals("naver")) NAVER="N";
					else if(vendor.equals("cyworld")) CYWORLD="N";
					else if(vendor.equals("paran")) PARAN="N";
					else if(vendor.equals("daumblog")) DAUMBLOG="N";
					else if(vendor.equals("daumplanet")) DAUMPLANET="N";
				}
				
				// Parameters bind in column order, which differs from the order the local flags
				// were declared.
				pstmt = conn.prepareStatement("UPDATE t_playsite SET naver=?, cyworld=?, daumblog=?, daumplanet=?, paran=? WHERE memberID='ALL'");
				pstmt.setString(1, NAVER);
				pstmt.setString(2, CYWORLD);
				pstmt.setString(3, DAUMBLOG);
				pstmt.setString(4, DAUMPLANET);
				pstmt.setString(5, PARAN);
				pstmt.executeUpdate();
				
				String filePath = outputDir+"Q\\systemmsg.template";
				
				// The template is read and the result written in euc-kr, regardless of
				// encodingCharSet.
				String templateHtml = readFromTextFile(filePath, "euc-kr");
				String systemHtml;
				// When no message text remains, the <!--NOTICE--> marker is replaced by the blank
				// text; otherwise a bold header precedes the messages.
				if(noticeMsg.trim().length()==0)
				{
					systemHtml = TextHandler.replace(templateHtml, "<!--NOTICE-->", noticeMsg);
				}
				else
				{
					systemHtml = TextHandler.replace(templateHtml, "<!--NOTICE-->", "<div style=\"font-weight:bold;\">※ QBOX 서비스 안내</div>"+noticeMsg);
				}  
				dumpToFile(outputDir+"Q\\systemmsg.html", systemHtml, "euc-kr");
			}
		}
		catch(Exception e)
		{
			System.out.println("makeNoticeMessage: "+e.getMessage());
		}
		finally
		{
			try{ if(rs!=null) rs.close(); }catch(Exception e){;}
			try{ if(stmt!=null) stmt.close(); }catch(Exception e){;}
			try{ if(pstmt!=null) pstmt.close(); }catch(Exception e){;}
		}
	}
	
}
