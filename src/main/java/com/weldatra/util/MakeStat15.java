/*
 * Runs an endless loop that queries a MySQL-style database for site statistics and writes them as
 * HTML fragments and XML files into one output directory. main takes the output directory, config
 * file and charset from its arguments and loads connection and locale settings from the XML config
 * into static fields. Each pass then opens a fresh connection and Statement and hands the
 * Statement, with a new StringWriter, to a make* method; dumpToFile writes that method's text to
 * disk. Recent-term and count files are rebuilt on every pass, about 1.5 s apart, the request,
 * play, registration, channel and hot-query files only after more than a minute, and the bgm and
 * artist rankings only after more than an hour. All settings live in static fields shared by every
 * method, so the config must be read before the bundle and the connection URL are built.
 */
package com.weldatra.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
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
 * 통계작업을 수행하고 파일로 덤프.
 */
public class MakeStat15 {
	
	/**
	 * Charset for every written file, for URL-encoding query links, and for the XML declarations
	 * and JSP page directives; the optional third argument replaces it.
	 */
	static String encodingCharSet = "euc-kr";

	/**
	 * Only the exact value "MySQL" makes main rebuild the connection URL from dbURL, dbUser and
	 * dbPass; any other name keeps the URL set at the top of main.
	 */
	static String dbmsName = "MySQL";

	static String dbDriver = "com.mysql.jdbc.Driver";

	/**
	 * Like the other connection fields, it is replaced by the matching child element of the first
	 * Connection element in the config file.
	 */
	static String dbURL = "jdbc:mysql://localhost/qbox";

	static String dbUser = "qbox";

	static String dbPass = "";
	
	static String localeLanguage = "ko";
	
	static String localeCountry = "KR";
	
	/**
	 * Built in main from localeLanguage and localeCountry after the config is read, and used only
	 * to choose msgBundle.
	 */
	static Locale locale;
	
	/**
	 * Supplies the templates makestat.001 to makestat.004, whose ?1 and ?2 markers are replaced
	 * with counts before output.
	 */
	static ResourceBundle msgBundle;
	
	/**
	 * Overwritten by the first argument; file names are appended to it directly, so the value has
	 * to end with a path separator, as the usage text's "outputdir/" shows.
	 */
	static String outputDir = "D:\\qbox\\Tomcat\\webapps\\ROOT\\Q\\"; //서비스 실 적용 디렉토리 명시 

	/**
	 * Main file.
	 * @param args 실행시 넘어오는 파라미터(outputdir, 설정파일, 인코딩)
	 */
	public static void main(String[] args) {
		// Always replaced by args[1], because fewer than two arguments ends the program before the
		// loop.
		String strConf = "makestat.xml";
		// Kept as the connection URL only when dbmsName is not "MySQL"; otherwise rebuilt from the
		// configured fields.
		String strUrl = "jdbc:mysql://localhost/qbox?user=qbox&password=CHANGE_ME";
		try {
			String usage = "java " + MakeStat15.class;
			// Both the output directory and the config file are required; otherwise usage is
			// printed and the process exits with status 1.
			if (args.length < 2) {
				System.err.println("Usage: "+ usage + "outputdir/ makestat.xml encoding");
				System.exit(1);
			} else {
				outputDir = args[0];
				System.out.println("Target dir : "+ outputDir);
				if (args.length > 1) {
					strConf = args[1];
				}
				if (args.length > 2) {
					encodingCharSet = args[2];
				}
				// Only the first Connection element and the first Locale element are read; if
				// either is missing, the matching static defaults stay in force.
				Document xmldoc = XMLUtil.parseFromFile(strConf);
				NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
				if (conNodeList.getLength() > 0) {
					Node conNode = conNodeList.item(0);
					getConnectionData(conNode);
				}				
				conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Locale");
				if (conNodeList.getLength() > 0) {
					Node conNode = conNodeList.item(0);
					getLocaleData(conNode);
				}
				// Built after getLocaleData so that configured values apply; a missing bundle
				// throws, and the outer catch then ends main before the loop starts.
				locale = new Locale(localeLanguage, localeCountry);
				msgBundle = ResourceBundle.getBundle(
						"com.weldatra.util.resource.MakeStatRes", locale);
				if (dbmsName.equals("MySQL")) {
					strUrl = dbURL + "?user=" + dbUser + "&password="+ dbPass;
				}
				// Loads the driver class by name so DriverManager can find it; a failure here also
				// ends main through the outer catch.
				Class.forName(dbDriver).newInstance();
			}
			
			// Starting both timestamps at 0 makes the first pass pass both interval checks, so
			// every file is written once at startup.
			long minTimeStamp = 0;
			long hourTimeStamp = 0;
			while (true) {				
				Connection conn = null;
				Statement stmt = null;
				StringWriter sout = new StringWriter();
				// Each pass opens its own connection and Statement and closes them in finally, so
				// a database outage costs only that pass; an exception skips the rest of the
				// pass's steps, and the loop carries on after the sleep.
				try {
					System.out.println("Connect to db");
					conn = DriverManager.getConnection(strUrl);
					stmt = conn.createStatement();
					System.out.println("...make recent_new term");
					sout = new StringWriter();
					// Each step uses a new StringWriter, so a file holds only its own method's
					// output; a make* method that fails partway still has its partial text
					// written.
					makeRecentTerm(stmt, sout);
					dumpToFile(outputDir+"recentterm_new.html", sout.toString());
					sout.close();
					sout = null;
					// Manages its own writers and writes nine XML files from the same Statement.
					makeRecentTermXmlAll(stmt);
					System.out.println("...make basic count");
					sout = new StringWriter();					
					// Template makestat.001 gets the blog count at ?1 and the bgm count at ?2;
					// each count is a span-wrapped number, "__" when no row comes back, or an
					// empty string after a query error.
					String message = msgBundle.getString("makestat.001");
					String strCount = makeBlogCount(stmt);
					message = TextHandler.replace(message, "?1", strCount);
					strCount = makeBgmCount(stmt);
					message = TextHandler.replace(message, "?2", strCount);
					sout.write(message+"\r\n");
					dumpToFile(outputDir+"basiccount.html", sout.toString());
					sout.close();
					sout = null;					
					
					System.out.println("...make per minute content");
					// One clock reading serves both interval checks. Example: a pass 61 000 ms
					// after the last minute run gives 61000 > 60000, so it rebuilds; a pass at
					// exactly 60 000 ms waits for the next pass.
					long nowTimeStamp = System.currentTimeMillis();
					if (nowTimeStamp - minTimeStamp > 60000) {						
						minTimeStamp = nowTimeStamp;
												
						System.out.println("...make rank_request");
						sout = new StringWriter();
						makeRankRequest(stmt, sout);
						dumpToFile(outputDir+"rank_request.html", sout.toString());
						sout.close();
						sout = null;
						
						System.out.println("...make rank_currentplay");
						sout = new StringWriter();
						makeRankCurrnetPlay(stmt, sout);
						dumpToFile(outputDir+"rank_currentplay.html", sout.toString());
						sout.close();
						sout = null;
						
						System.out.println("...make rank_newregist");
						sout = new StringWriter();
						makeRankNewRegist(stmt, sout);
						dumpToFile(outputDir+"rank_newregist.html", sout.toString());
						sout.close();
						sout = null;
					
						System.out.println("...make rank_channel");
						sout = new StringWriter();
						makeRankChannel(stmt, sout);
						dumpToFile(outputDir+"rank_channel.html", sout.toString());
						sout.close();
						sout = null;
						
						System.out.println("...make hot_query");
						sout = new StringWriter();
						makeHotQuery(stmt, sout);
						dumpToFile(outputDir+"hot_query.html", sout.toString());
						sout.close();
						sout = null;
						
						System.out.println("...make hot_channel_query");
						sout = new StringWriter();
						makeHotChannelQuery(stmt, sout);
						dumpToFile(outputDir+"hot_channel_query.html", sout.toString());
						sout.close();
						sout = null;
					}
					
					System.out.println("...make per hour content");
					// Same pattern with 3 600 000 ms, so these three files lag by up to one pass
					// beyond an hour.
					if (nowTimeStamp - hourTimeStamp > 3600000) {
						hourTimeStamp = nowTimeStamp;
						System.out.println("...make rank_bgmsong_monthly");
						sout = new StringWriter();
						makeRankBgmsongMonthly(stmt, sout);
						dumpToFile(outputDir+"rank_bgmsong_monthly.html", sout.toString());
						sout.close();
						sout = null;
	
						System.out.println("...make rank_bgmsong_weekly");
						sout = new StringWriter();
						makeRankBgmsongWeekly(stmt, sout);
						dumpToFile(outputDir+"rank_bgmsong_weekly.html", sout.toString());
						sout.close();
						sout = null;
						
						System.out.println("...make rank_artist");
						sout = new StringWriter();
						makeRankArtist(stmt, sout);
						dumpToFile(outputDir+"rank_artist.html", sout.toString());
						sout.close();
						sout = null;
					}
				} catch (Exception e) {
					// Exceptions from any step end up here and are printed; the finally below
					// still closes the Statement before the connection.
					e.printStackTrace();
				} finally {
					try {
						if (stmt != null) {
							stmt.close();
						}
					} catch (Exception ignored) {}
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (Exception ignored) {}
				}
				// The 1.5 s pause follows every pass, whether it succeeded or not; an interrupted
				// sleep is ignored and the loop goes on.
				logOut("... Sleep");
				try {
					Thread.sleep(1500);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			// Only failures outside the per-pass try reach this point, such as config parsing,
			// bundle lookup or driver loading; main then returns without entering the loop.
			System.out.println(" caught a " + e.getClass() + " with message: "
							+ e.getMessage());
		}
	}

	/**
	 * 로그 아웃
	 * @param message 출력되는 내용
	 */
	public static void logOut(String message) {
		// Prefixes the message with the current time in Date's default format.
		System.out.println((new Date()).toString() + "] " + message);
	}
	
	/**
	 * 접속에 대한 데이터를 읽어 온다.
	 * @param connectionNode
	 */
	public static void getConnectionData(Node connectionNode){
		try {
			// Values are read in order; if one lookup throws, the fields set before it keep their
			// new values and the rest keep their defaults.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public static void getLocaleData(Node connectionNode){
		try {
			// Same partial-update behaviour as getConnectionData: a failure on the country leaves
			// the new language in place.
			localeLanguage = XMLUtil.getTextValueOf(connectionNode, "LocaleLanguage");
			localeCountry = XMLUtil.getTextValueOf(connectionNode, "LocaleCountry");			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	

	/**
	 * 최근 검색어 중 인기있었던 주제를 만든다.
	 * 
	 * @param sout
	 */
	public static void makeHotQuery(Statement stmt, StringWriter sout) {
		ResultSet rs = null;
		// Any exception is swallowed, so sout keeps whatever was written before the failure,
		// possibly nothing.
		try {
			// The subquery finds the dt of the 2501st newest row, which limits the window to
			// roughly the latest 2500 searches; when fewer rows exist, IFNULL falls back to a
			// fixed early date, so the whole table counts. Only qtype 'A' rows are used, ranked by
			// distinct IPs, and 15 are fetched.
			String query = "select term, count(distinct ip) as cnt from t_queryterm where dt > IFNULL((select dt from t_queryterm order by dt desc limit 2500, 1),'2000-01-01') and qtype='A' group by term order by cnt desc limit 15";
			rs = stmt.executeQuery(query);

			// map is keyed by the lowercased, whitespace-free term and holds a pair of display
			// term and count; vector keeps each key once, in first-seen order, which is the
			// query's descending-count order.
			HashMap map = new HashMap(10);
			Vector vector = new Vector(10);

			while (rs.next()) {
				Pair pair = null;
				String term = rs.getString("term");
				// Rows whose term equals one of four fixed names are skipped entirely and take no
				// place in the output.
				if (term.equals("미상") || term.equals("Various Artists") || term.equals("OST") || term.equals("Original Sound Track")) {
					continue;
				}
				
				String cntStr = rs.getString("cnt");

				String noSpaceTerm = TextHandler.removeWhitespace(term)
						.toLowerCase();

				// Example: rows "Foo Bar" with cnt 5 and then "foobar" with cnt 3 share the key
				// "foobar", and the pair becomes ("Foo Bar", "8"), so the first spelling is kept.
				// Merging never changes the vector order, and the summed count is not written out.
				if (map.containsKey(noSpaceTerm)) {
					pair = (Pair) map.remove(noSpaceTerm);
					term = (String)pair.getA();

					String bStr = (String)pair.getB();
					int cnt = 0;
					try {
						// An unparsable stored count is treated as 0; an unparsable new count is
						// skipped, leaving the stored sum unchanged.
						cnt = Integer.parseInt(bStr);
					} catch (Exception ex) {
						cnt = 0;
					}

					try {
						cnt += Integer.parseInt(cntStr);
					} catch (Exception ignored) {}

					pair = Pair.makePair(term, Integer.toString(cnt));
				} else {
					pair = new Pair(term, cntStr);
					vector.add(noSpaceTerm);
				}

				map.put(noSpaceTerm, pair);
			}

			Iterator iterator = vector.iterator();
			// Writes at most seven comma-separated links; the term is URL-encoded in the href and
			// HTML-escaped in the link text.
			for (int i = 0; i < 7 && iterator.hasNext(); i++) {
				Pair pair = null;
				String noSpaceName = (String) iterator.next();
				pair = (Pair) map.get(noSpaceName);

				if (i > 0) {
					sout.write(", ");
				}
				sout.write("<a class=\"recentterm\" href=\"/Q/q.jsp?query=");
				sout.write(URLEncoder.encode((String)pair.getA(), encodingCharSet));
				sout.write("\">");
				sout.write(escapeHtml((String)pair.getA()));
				sout.write("</a>");
			}

		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 최근 검색어 중 인기있었던 채널 쿼리를 만든다.
	 * 
	 * @param sout
	 */
	public static void makeHotChannelQuery(Statement stmt, StringWriter sout) {
		ResultSet rs = null;
		try {
			// Uses the same window as makeHotQuery but for qtype 'C'; ten rows are fetched and the
			// first five are written with no merging or filtering.
			String query = "select term, count(distinct ip) as cnt from t_queryterm where dt > IFNULL((select dt from t_queryterm order by dt desc limit 2500, 1),'2000-01-01') and qtype='C' group by term order by cnt desc limit 10";
			rs = stmt.executeQuery(query);
			int maxcount = 5;
			// rs.next() is tested before the counter, so the loop ends after five links or as soon
			// as the rows run out.
			for (int i = 0; rs.next() && i < maxcount; i++) {
				if (i > 0) {
					sout.write(", ");
				}
				sout.write("<a class=\"recentterm\" href=\"/Q/q.jsp?query=");
				sout.write(URLEncoder.encode(rs.getString("term"), encodingCharSet));
				sout.write("\">");
				sout.write(escapeHtml(rs.getString("term")));
				sout.write("</a>");
			}

		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 총 QBlog 개수를 구한다.
	 * 
	 * @param stmt
	 */
	public static String makeBlogCount(Statement stmt){
		// The result is a span around the count, "__" when no row comes back, or an empty string
		// when the query throws, because nothing is appended before the swallowed exception.
		StringBuffer retBuf = new StringBuffer();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery("select count(*) as cnt from t_blog");
			if (rs.next()) {
				retBuf.append("<span class=\"count\">");
				retBuf.append(rs.getString("cnt"));
				retBuf.append("</span>");
			} else {
				retBuf.append("__");
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
		return retBuf.toString();
	}

	/**
	 * 총 배경음악 개수를 구한다.
	 * 
	 * @param stmt
	 */
	public static String makeBgmCount(Statement stmt){
		StringBuffer retBuf = new StringBuffer();
		ResultSet rs = null;
		try {
			// Same result rules as makeBlogCount but over t_bgmlist, and the error is printed
			// instead of silently swallowed.
			rs = stmt.executeQuery("select count(*) as cnt from t_bgmlist");
			if (rs.next()) {
				retBuf.append("<span class=\"count\">");
				retBuf.append(rs.getString("cnt"));
				retBuf.append("</span>");
			} else {
				retBuf.append("__");
			}
		} catch (Exception e) {
			System.out.println("makeBgmCount:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
		return retBuf.toString();
	}

	/**
	 * 최근 1달 동안 듣기 페이지에서 인기 많은 계시물들을 뽑아 놓는다. - 인기가 있는 것은 공개된 곡중 트랙에 담겨진 회수가 많은 것을 기준으로 한다.
	 * 
	 * @param sout
	 */
	public static void makeRankBgmsongMonthly(Statement stmt, StringWriter sout) {		
		// Every ranking fragment starts with a JSP page directive naming encodingCharSet, the same
		// charset dumpToFile writes with, and then opens a full-width table; the closing tags are
		// written inside the try after the rows.
		sout.write("<%@ page contentType=\"text/html;charset=" + encodingCharSet + "\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		
		ResultSet rs = null;
		try {
			// Takes open songs added within the last month, grouped by title, ranks them by how
			// many blogid entries each has and keeps the top 10.
			rs = stmt
					.executeQuery("select songtitle, artistname, count(blogid) as cnt from t_bgmlist where isopen='Y' and dt > DATE_SUB(now(),interval 1 month) group by songtitle order by cnt desc limit 10");
			while (rs.next()) {				
				sout.write("<TR><TD class=\"ROW\">");
				String url = "/Q/q.jsp?songtitle=" + rs.getString("songtitle")
				+ "&artistname=" + rs.getString("artistname");
				// The artist link carries the URL-encoded artist name as the query for the artist
				// filter.
				String artistUrl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
				// Each apostrophe is first turned into \' for the JavaScript string, and
				// escapeHtml then writes the quote as &#39;. Example: Don't becomes Don\'t, then
				// Don\&#39;t in the HTML; the browser decodes the attribute back to Don\'t, which
				// is the JavaScript literal Don't.
				String clickString = "<a href=\"#\" onclick=\"PlaySong('"
				        .concat(escapeHtml(rs.getString("songtitle").replaceAll("'", "\\\\'")))
				        .concat("','")
				        .concat(escapeHtml(rs.getString("artistname").replaceAll("'", "\\\\'")))
				        .concat("'); return false\" target=\"BLOGCAST\">") 
				        .concat(escapeHtml(rs.getString("songtitle"))).concat("</a>");
				sout.write(clickString);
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
		} catch (Exception e) {
			System.out.println("makeRankBgmsongMonthly:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 최근 일주일 동안 듣기 페이지에서 인기 많은 계시물들을 뽑아 놓는다. - 인기가 있는 것은 공개된 곡중 트랙에 담겨진 회수가 많은 것을 기준으로 한다.
	 * 
	 * @param sout
	 */
	public static void makeRankBgmsongWeekly(Statement stmt, StringWriter sout) {
		// Same layout and escaping as makeRankBgmsongMonthly; only the window differs.
		sout.write("<%@ page contentType=\"text/html;charset=" + encodingCharSet + "\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		
		ResultSet rs = null;
		try {
			// A seven-day window instead of one month, still grouped by title, ranked by blogid
			// count, top 10.
			rs = stmt
					.executeQuery("select songtitle, artistname, count(blogid) as cnt from t_bgmlist where isopen='Y' and dt > DATE_SUB(now(),interval 7 day) group by songtitle order by cnt desc limit 10");
			while (rs.next()) {
				sout.write("<TR><TD class=\"ROW\">");
				String url = "/Q/q.jsp?songtitle=" + rs.getString("songtitle")
				+ "&artistname=" + rs.getString("artistname");
				String artistUrl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
				String clickString = "<a href=\"#\" onclick=\"PlaySong('"
				        .concat(escapeHtml(rs.getString("songtitle").replaceAll("'", "\\\\'")))
				        .concat("','")
				        .concat(escapeHtml(rs.getString("artistname").replaceAll("'", "\\\\'")))
				        .concat("'); return false\" target=\"BLOGCAST\">") 
				        .concat(escapeHtml(rs.getString("songtitle"))).concat("</a>");
				sout.write(clickString);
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
		} catch (Exception e) {
			System.out.println("makeRankBgmsongWeekly:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 트랙요청 중 현재 많이 요청된 곡들을 발견해 놓는다.
	 * 
	 * @param sout
	 */
	
	public static void makeRankRequest(Statement stmt, StringWriter sout) {
		sout.write("<%@ page contentType=\"text/html;charset=" + encodingCharSet + "\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		
		ResultSet rs = null;
		try {
			// Counts rows per open request (iscomplete 'N') that join to t_request, grouped by
			// reqid, and keeps the 10 most frequent.
			rs = stmt
					.executeQuery("SELECT a.songtitle, a.artistname, count(a.reqid) as cnt FROM t_reqsong a, t_request b "
									+ " WHERE a.iscomplete='N' and a.reqid = b.reqid group by a.reqid ORDER BY cnt DESC LIMIT 10");
			// The makestat.002 template gets each row's count at ?1 and is written after four
			// non-breaking spaces beside the artist name.
			String message = msgBundle.getString("makestat.002");
			while (rs.next()) {
				sout.write("<TR><TD class=\"ROW\">");
				String url = "/Q/q.jsp?songtitle=" + rs.getString("songtitle") + "&artistname=" + rs.getString("artistname");
				// Here the title is plain escaped text, with no PlaySong link.
				sout.write(escapeHtml(rs.getString("songtitle")));				
				sout.write("</TD></TR><TR><TD align=\"right\">\r\n");
				sout.write("<span style=\"color:#AAAAAA;\">");
				sout.write(escapeHtml(rs.getString("artistname")));
				String strCount = Integer.toString(rs.getInt("cnt"));
				String strMsg = TextHandler.replace(message, "?1", strCount);
				sout.write("&nbsp;&nbsp;&nbsp;&nbsp;"+strMsg);				
				sout.write("</span></TD></TR>");
			}
			sout.write("</TABLE></div>");
		} catch (Exception e) {
			System.out.println("makeRankRequest:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 신규 등록된 곡들중 최신으로 앨범에 추가된 곡들을 10개 적용한다.
	 * 
	 * @param sout
	 */
	public static void makeRankNewRegist(Statement stmt, StringWriter sout) {
		sout.write("<%@ page contentType=\"text/html;charset=" + encodingCharSet + "\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");		
		
		ResultSet rs = null;
		try {
			// Takes songs with idxstate 'C', newest updatedt first, and keeps 10; no count is
			// shown.
			rs = stmt
					.executeQuery("SELECT songtitle, artistname FROM t_song WHERE idxstate='C' ORDER BY updatedt DESC LIMIT 10");
			while (rs.next()) {
				sout.write("<TR><TD class=\"ROW\">");
				String url = "/Q/q.jsp?songtitle=" + rs.getString("songtitle") + "&artistname=" + rs.getString("artistname");
				String artistUrl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
				String clickString = "<a href=\"#\" onclick=\"PlaySong('"
				        .concat(escapeHtml(rs.getString("songtitle").replaceAll("'", "\\\\'")))
				        .concat("','")
				        .concat(escapeHtml(rs.getString("artistname").replaceAll("'", "\\\\'")))
				        .concat("'); return false\" target=\"BLOGCAST\">") 
				        .concat(escapeHtml(rs.getString("songtitle"))).concat("</a>");
				// Same PlaySong link and artist link as the bgm rankings.
				sout.write(clickString);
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
		} catch (Exception e) {
			System.out.println("makeRankNewRegist:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 현재에서 최근 30분간 들어간 회수를 기준으로 인기 있는 곡들을 계산한다.
	 * 
	 * @param sout
	 */
	public static void makeRankCurrnetPlay(Statement stmt, StringWriter sout) {
		sout.write("<%@ page contentType=\"text/html;charset=" + encodingCharSet + "\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table class=\"ranktable\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");		
		
		ResultSet rs = null;
		try {
			// Counts plays from the last 30 minutes per musicID and joins them to t_qmusic for
			// title and artist; the top 10 by play count are written.
			String sQuery = "SELECT m.songtitle, m.artistname, count(p.musicID) as cnt FROM t_playlog p, t_qmusic m "
					+ "WHERE p.dt > SUBTIME(now(), '0:30:00') and p.musicID=m.musicID "
					+ "GROUP BY p.musicID ORDER BY cnt DESC LIMIT 10";
			
			rs = stmt.executeQuery(sQuery);
			while (rs.next()) {
				sout.write("<TR><TD class=\"ROW\">");
				String url = "/Q/q.jsp?songtitle=" + rs.getString("songtitle") + "&artistname=" + rs.getString("artistname");
				String artistUrl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
				String clickString = "<a href=\"#\" onclick=\"PlaySong('"
				        .concat(escapeHtml(rs.getString("songtitle").replaceAll("'", "\\\\'")))
				        .concat("','")
				        .concat(escapeHtml(rs.getString("artistname").replaceAll("'", "\\\\'")))
				        .concat("'); return false\" target=\"BLOGCAST\">")
				        .concat(escapeHtml(rs.getString("songtitle"))).concat("</a>");
				sout.write(clickString);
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
		} catch (Exception e) {
			System.out.println("makeRankCurrnetPlay:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 구독 회수가 많은 채널들을 뽑아 놓는다.
	 * 
	 * @param sout
	 */
	public static void makeRankChannel(Statement stmt, StringWriter sout) {	
		sout.write("<%@ page contentType=\"text/html;charset=" + encodingCharSet + "\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");		
		
		ResultSet rs = null;
		try {
			// Takes on-air albums with idxstate 'C', joined to their member for nickname and id,
			// and keeps the 10 with the highest cnt_subs.
			rs = stmt
					.executeQuery("SELECT cnt_subs, albumname, albumid, m.nickname, m.memberid FROM t_myalbum a, t_member m WHERE isonair='Y' and idxstate='C' and a.memberid=m.memberid ORDER BY cnt_subs DESC LIMIT 10");
			// The makestat.003 template gets cnt_subs at ?1 in the right-hand cell; the member
			// nickname goes on its own row spanning both columns.
			String message = msgBundle.getString("makestat.003");
			while (rs.next()) {				
				sout.write("<TR><TD class=\"ROW\">");
				// The album link is built from albumid and memberid exactly as the query returns
				// them.
				String url = "/Q/my_qbox.jsp?albumId=" + rs.getString("albumid") + "&memberId=" + rs.getString("memberid");
				sout.write("<a href=\"");
				sout.write(url);
				sout.write("\">");
				sout.write(escapeHtml(rs.getString("albumname")));
				sout.write("</a>");
				
				sout.write("</TD><TD align=\"right\">");
				String strCount = Integer.toString(rs.getInt("cnt_subs"));
				String strMsg = TextHandler.replace(message, "?1", strCount);
				sout.write(strMsg);				
				sout.write("</TD></TR>");
				sout.write("<TR><TD colspan=\"2\" align=\"right\"><span style=\"color:#AAAAAA;\">");
				sout.write(escapeHtml(rs.getString("nickname")));
				sout.write("</span></TD></TR>");
			}
			sout.write("</TABLE></div>");
		} catch (Exception e) {
			System.out.println("makeRankChannel:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 가수별 등록한 항목의 회수로 순위를 매겨 상위 10명을 보여지도록 한다.
	 * 
	 * @param sout
	 */
	public static void makeRankArtist(Statement stmt, StringWriter sout) {
		sout.write("<%@ page contentType=\"text/html;charset=" + encodingCharSet + "\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");		
		
		ResultSet rs = null;
		try {
			rs = stmt
					.executeQuery("select artistname, count(songtitle) as cnt from t_bgmlist group by artistname order by cnt desc limit 20");
			int count = 0;
			String message = msgBundle.getString("makestat.004");
			while (rs.next()) {
				String artist = rs.getString("artistname");
				// Three fixed artist names are skipped and do not count toward the ten.
				if (artist.equals("미상") || artist.equals("Various Artists") || artist.equals("Original Sound Track")) {
					continue;
				}
				// count rises only for kept rows, and the eleventh kept row breaks the loop.
				// Example: if rows 2 and 5 are excluded names, the ten links come from rows 1, 3,
				// 4 and 6 to 12.
				if (++count <= 10) {					
					String url = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(artist, encodingCharSet);
					sout.write("<TR><TD class=\"ROW\">");
					sout.write("<a href=\"");
					sout.write(url);
					sout.write("\">");
					sout.write(escapeHtml(artist));
					sout.write("</a></TD></TR>");															
					sout.write("<TR><TD colspan=\"2\" align=\"right\"><span style=\"color:#AAAAAA;\">");
					// The makestat.004 template gets the artist's song count at ?1.
					String strCount = Integer.toString(rs.getInt("cnt"));
					String strMsg = TextHandler.replace(message, "?1", strCount);
					sout.write(strMsg);
					sout.write("</span></TD></TR>");
					continue;
				} else {					
					break;
				}
			}
			sout.write("</TABLE></div>");
		} catch (Exception e) {
			System.out.println("makeRankArtist:"+e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}
	
	

	/**
	 * 최근 검색어를 날짜 역순으로 20개를 만든다.
	 * 
	 * @param sout
	 */
	public static void makeRecentTerm(Statement stmt, StringWriter sout) {
		PrintWriter out = null;
		ResultSet rs = null;
		try {
			// The PrintWriter wraps sout; closing it in finally also closes sout, and a closed
			// StringWriter keeps its buffer readable, so main can still call toString.
			out = new PrintWriter(sout);
			out.println("<table class=\"recent\">");
			out.println("<tr>");
			rs = stmt
					.executeQuery("select term, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 20");
			int i = 0;
			while (rs.next()) {
				// A row break is written before cells 0, 4, 8 and so on, so 20 terms fill five
				// rows of four cells.
				if ((i % 4) == 0) {
					out.println("</tr><tr>");
				}
				String caption = rs.getString("term");
				// The caption is cut to its first 15 characters plus "..." and has only < and >
				// escaped, while the href carries the full URL-encoded term.
				if (caption.length() > 15) {
					caption = caption.substring(0, 15) + "...";
				}
				caption = caption.replaceAll("<", "&lt;");
				caption = caption.replaceAll(">", "&gt;");
				out.println("<td class=\"recentterm\">");
				out
						.println("<a class=\"recentterm\" href=\"/Q/q.jsp?query="
								+ URLEncoder.encode(rs.getString("term"), encodingCharSet)
								+ "\">" + caption + "</a>");
				out.println("</td>");
				i++;
			}
			out.println("</tr>");
			out.println("</table>");

		} catch (Exception e) {
		} finally {
			if (out != null) {
				out.close();
			}
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * 최근 검색어를 전체, 가수, 곡별로 날짜순, 가나다순, 인기순의 XML 파일로 만든다.
	 * 
	 * @param stmt
	 */
	public static void makeRecentTermXmlAll(Statement stmt){
		StringWriter sout = null;				
		// Only IOException from closing the writers is caught; makeRecentTermXml swallows its own
		// errors, so a failed query still produces a file holding partial XML.
		try {

			System.out.println("...make recent term with XML (all)");
			sout = new StringWriter();
			// The date file lists the 200 most recently searched qtype 'A' terms; the abc and love
			// variants below reorder those same 200 by term and by count.
			String query = "select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 200";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_all_date.xml", sout.toString());
			sout.close();
			sout = null;

			sout = new StringWriter();
			query = "select term, cnt, recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 200 ) a order by term";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_all_abc.xml", sout.toString());
			sout.close();
			sout = null;

			sout = new StringWriter();
			query = "select term, cnt, recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 200 ) a order by cnt desc";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_all_love.xml", sout.toString());
			sout.close();
			sout = null;			
			
			System.out.println("...make recent term with XML (artist)");
			sout = new StringWriter();
			// The artist group starts from the 600 most recent terms, keeps those equal to some
			// distinct artist name in t_song, and caps the result at 200.
			query = "select a.term, a.cnt, a.recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 600 ) a "
							+ "join (select distinct artistname from t_song) b on a.term=b.artistname order by a.recent desc limit 200";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_artist_date.xml", sout.toString());
			sout.close();
			sout = null;

			sout = new StringWriter();
			query = "select a.term, a.cnt, a.recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 600 ) a "
							+ "join (select distinct artistname from t_song) b on a.term=b.artistname order by a.term limit 200";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_artist_abc.xml", sout.toString());
			sout.close();
			sout = null;

			sout = new StringWriter();
			query = "select a.term, a.cnt, a.recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 600 ) a "
							+ "join (select distinct artistname from t_song) b on a.term=b.artistname order by a.cnt desc limit 200";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_artist_love.xml", sout.toString());
			sout.close();
			sout = null;			
			
			System.out.println("...make recent term with XML (song)");
			sout = new StringWriter();
			// The song group starts from the 400 most recent terms and keeps only those matching
			// no artist name, found through the left join's null side, capped at 200.
			query = "select a.term, a.cnt, a.recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 400 ) a "
							+ "left join ( select distinct artistname from t_song) b on a.term=b.artistname where b.artistname is null order by a.recent desc limit 200";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_song_date.xml", sout.toString());
			sout.close();
			sout = null;

			sout = new StringWriter();
			query = "select a.term, a.cnt, a.recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 400 ) a "
							+ "left join ( select distinct artistname from t_song) b on a.term=b.artistname where b.artistname is null order by a.term limit 200";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_song_abc.xml", sout.toString());
			sout.close();
			sout = null;

			sout = new StringWriter();
			query = "select a.term, a.cnt, a.recent from ( select term, count(*) as cnt, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 400 ) a "
							+ "left join ( select distinct artistname from t_song) b on a.term=b.artistname where b.artistname is null order by a.cnt desc limit 200";
			makeRecentTermXml(stmt, sout, query);
			dumpToFile(outputDir + "recentterm_song_love.xml", sout.toString());
			sout.close();
			sout = null;			

		} catch (IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * 주어진 쿼리로 조회한 검색어, 회수, 최근 날짜를 XML로 만든다.
	 * 
	 * @param sout
	 */
	public static void makeRecentTermXml(Statement stmt, StringWriter sout, String query) {
		PrintWriter out = null;
		ResultSet rs = null;
		try {
			out = new PrintWriter(sout);
			// The declaration names encodingCharSet, the charset dumpToFile later encodes the file
			// with.
			out.println("<?xml version=\"1.0\" encoding=\"" + encodingCharSet + "\"?>");
			out.println("<ROOT>");
			rs = stmt.executeQuery(query);
			int i = 0;
			while (rs.next()) {
				String caption = rs.getString("term");
				String strCount = rs.getString("cnt");
				String strDate = rs.getString("recent");

				out.println("<row>");
				// Each row becomes three field elements named tag, cnt and dt; escapeXML has no
				// null check, so a null column ends the output at that row through the swallowed
				// exception.
				out.println("<field name=\"tag\">"
						+ escapeXML(caption) + "</field>");
				out.println("<field name=\"cnt\">"
						+ escapeXML(strCount) + "</field>");
				out.println("<field name=\"dt\">"
						+ escapeXML(strDate) + "</field>");
				out.println("</row>");
				i++;
			}
			out.println("</ROOT>");
		} catch (Exception e) {
		} finally {
			if (out != null)
				out.close();
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignored) {
			}
		}
	}
	
	public static String escapeXML(String generalStr) {
		// & is replaced first so the ampersands of entities added by the later replacements are
		// not escaped again; example "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are,
		// since the values go into element content.
		generalStr = generalStr.replaceAll("&", "&amp;");
		generalStr = generalStr.replaceAll("<", "&lt;");
		generalStr = generalStr.replaceAll(">", "&gt;");
		return generalStr;
	}

	private static String escapeHtml(String s) {
		// A null comes back unchanged; otherwise & goes first for the same reason as in escapeXML,
		// and both quote kinds are escaped so the result also fits inside quoted attribute values.
		if (s == null) return s;
		s = s.replaceAll("&", "&amp;");
		s = s.replaceAll("<", "&lt;");
		s = s.replaceAll(">", "&gt;");
		s = s.replaceAll("\"", "&quot;");
		s = s.replaceAll("'", "&#39;");
		return s;
	}

	public static void dumpToFile(String filepath, String content) {
		try {
			// FileOutputStream truncates an existing file, so each call replaces the whole file;
			// errors are only printed, so one failed write does not stop the pass.
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new OutputStreamWriter(fout, encodingCharSet);
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			System.out.println("dumpToFile:"+e.getMessage());
		}
	}

}
