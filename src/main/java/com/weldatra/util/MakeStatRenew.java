/*
 * Runs as an endless batch job that builds HTML and JSP fragments from database queries. It reads
 * connection settings from an XML config, then on each pass opens a JDBC connection and calls a
 * series of make methods. Each make method appends its markup to a StringWriter and handles its
 * own exceptions. main hands each buffer to dumpToFile, which writes it into the output directory
 * named by the first argument. Recent-term and count fragments are rebuilt on every pass, rank and
 * hot-query fragments after more than a minute, and the monthly, weekly and artist ranks after
 * more than an hour.
 */
package com.weldatra.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MakeStatRenew {

	/**
	 * Used for three things: URL-encoding link parameters, the charset in each JSP page directive,
	 * and the encoding of every written file. main replaces it with the third argument when one is
	 * given.
	 */
	static String encodingCharSet = "utf-8";
	/**
	 * This field and the four below are defaults. getConnectionData overwrites them when the
	 * config has a Connection element. main builds the URL from them only while dbmsName equals
	 * "MySQL".
	 */
	static String dbmsName = "MySQL";
	static String dbDriver = "com.mysql.jdbc.Driver";
	static String dbURL = "jdbc:mysql://localhost/qbox";
	static String dbUser = "qbox";
	static String dbPass = "";
	

	
	public static void main(String[] args) {
		// Relative to the working directory; replaced by the second argument when one is given.
		String strConf = "makestate.xml";
		// Used unchanged as the JDBC URL when dbmsName is anything other than "MySQL".
		String strUrl = "jdbc:mysql://localhost/qbox?user=qbox&password=PASSWORD";
		
		try {
			String className = MakeStatRenew.class.toString();
			String usage = "java " + className;
			// Only the output directory is required. args[0] is joined to each file name with no
			// separator, so it must end with one: "out/" gives "out/recentterm.html".
			if (args.length < 1) {
				System.err.println("Usage: " + usage + "outputdir/ makestate.xml encoding");
				System.exit(1);
			}
			
			System.out.println("Target dir : " + args[0]);
			
			if (args.length > 1) {
				strConf = args[1];
			}
			if (args.length > 2) {
				encodingCharSet = args[2];
			}

			// Only the first Connection element is read; if there is none, the static defaults
			// stay in effect.
			Document xmldoc = XMLUtil.parseFromFile(strConf);
			NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (conNodeList.getLength() > 0)
				getConnectionData(conNodeList.item(0));

			// Prepare strUrl
			if (dbmsName.equals("MySQL")) {
				// User and password are appended after a '?', so dbURL is expected to carry no
				// query part of its own.
				strUrl = dbURL + "?user=" + dbUser + "&password=" + dbPass;
			}

			// Prepare Driver
			Class.forName(dbDriver).newInstance();

			// These hold the time of the last per-minute and per-hour builds. Starting at zero
			// makes the first pass build both groups.
			long minTimeStamp = 0;
			long hourTimeStamp = 0;
			
			// The loop never exits normally. Each pass opens a new connection and closes it in
			// finally. If the database is down, that pass prints a stack trace and the next one
			// retries after the sleep.
			while(true) {
				Connection conn = null;
				Statement stmt = null;
				ResultSet rs = null;
				// Each output file gets its own buffer, because dumpToFile writes the whole buffer
				// content.
				StringWriter sout = new StringWriter();
				
				try {
					System.out.println("Connect to db");
					conn = DriverManager.getConnection(strUrl);
					stmt = conn.createStatement();


					System.out.println("...make recent term");
					// makeRecentTerm closes the PrintWriter that wraps sout, which closes sout as
					// well. Closing a StringWriter has no effect, so toString still returns the
					// built text.
					makeRecentTerm(stmt, sout);
					dumpToFile(args[0]+"recentterm.html", sout.toString());
					
					sout.close();
					sout = null;
					
					
					System.out.println("...make recent_new term");
					sout = new StringWriter();
					makeRecentTermNew(stmt, sout);
					dumpToFile(args[0]+"recentterm_new.html", sout.toString());
					
					sout.close();
					sout = null;
										
					
					System.out.println("...make basic count");
					sout = new StringWriter();
					// One file holds both counts. The fixed text between them is written here, so
					// makeBlogCount must run before this write and makeBgmCount after it.
					makeBlogCount(stmt, sout);
					sout.write("명의 블로거가 ");
					makeBgmCount(stmt, sout);
					sout.write("곡을 방송중 입니다.\r\n");
					dumpToFile(args[0]+"basiccount.html", sout.toString());
					
					sout.close();
					sout = null;

					System.out.println("...make per minute content");
					// The time is read once so that the minute and hour checks in this pass
					// compare against the same instant.
					long nowTimeStamp = System.currentTimeMillis();
					// The test is strictly greater, so exactly 60000 ms does not trigger a
					// rebuild. Because each pass also sleeps 1.5 s plus query time, rebuilds land
					// a little over a minute apart. The timestamp is stored before the builds run,
					// so a pass that fails midway waits a full minute before retrying this group.
					if(nowTimeStamp - minTimeStamp > 60 * 1000 ) {
						minTimeStamp = nowTimeStamp;
						
						System.out.println("...make rank_request");
						sout = new StringWriter();
						makeRankRequest(stmt, sout);
						dumpToFile(args[0]+"rank_request.html", sout.toString());
						
						sout.close();
						sout = null;
						
						
						System.out.println("...make rank_currentplay");
						sout = new StringWriter();
						makeRankCurrnetPlay(stmt, sout);
						dumpToFile(args[0]+"rank_currentplay.html", sout.toString());
						
						sout.close();
						sout = null;					
						
						
						System.out.println("...make rank_newregist");
						sout = new StringWriter();
						makeRankNewRegist(stmt, sout);
						dumpToFile(args[0]+"rank_newregist.html", sout.toString());
						
						sout.close();
						sout = null;


						System.out.println("...make rank_channel");
						sout = new StringWriter();
						makeRankChannel(stmt, sout);
						dumpToFile(args[0]+"rank_channel.html", sout.toString());
						
						sout.close();
						sout = null;
						

						System.out.println("...make hot_query");
						sout = new StringWriter();
						makeHotQuery(stmt, sout);
						dumpToFile(args[0]+"hot_query.html", sout.toString());
						
						sout.close();
						sout = null;

						
						System.out.println("...make hot_channel_query");
						sout = new StringWriter();
						makeHotChannelQuery(stmt, sout);
						dumpToFile(args[0]+"hot_channel_query.html", sout.toString());
						
						sout.close();
						sout = null;

					}
					System.out.println("...make per hour content");
					// 60 * 1000 * 60 is 3,600,000 ms, one hour, with the same strict comparison as
					// the minute check.
					if(nowTimeStamp - hourTimeStamp > 60 * 1000 * 60) {
						hourTimeStamp = nowTimeStamp;
						
						System.out.println("...make rank_bgmsong_monthly");
						sout = new StringWriter();
						makeRankBgmsongMonthly(stmt, sout);
						dumpToFile(args[0]+"rank_bgmsong_monthly.html", sout.toString());
						
						sout.close();
						sout = null;
						
						System.out.println("...make rank_bgmsong_weekly");
						sout = new StringWriter();
						makeRankBgmsongWeekly(stmt, sout);
						dumpToFile(args[0]+"rank_bgmsong_weekly.html", sout.toString());
						
						sout.close();
						sout = null;
						

						System.out.println("...make rank_artist");
						sout = new StringWriter();
						makeRankArtist(stmt, sout);
						dumpToFile(args[0]+"rank_artist.html", sout.toString());
						
						sout.close();
						sout = null;
						
					}



				} catch (Exception e) {
					// An exception here skips the rest of the pass, so files later in the sequence
					// keep their previous content. The make methods and dumpToFile catch their own
					// exceptions, so this mostly catches connection or statement failures.
					e.printStackTrace();
				}
				finally {
					// The statement is closed before the connection. Each close has its own catch,
					// so a failure closing the statement does not stop the connection from being
					// closed.
					try { if ( stmt != null ) stmt.close(); } catch ( Exception e ){}
					try { if ( conn != null ) conn.close(); } catch ( Exception e ){}
				}
				// After the sleep the loop reconnects; the pause keeps the job from querying
				// continuously.
				logOut("... Sleep");
				try {
		          Thread.sleep(1500);
		      } catch (Exception ee) {
		      }
				
			}// while true
		} catch (Exception e) {
			// Reached only when setup fails, for example config parsing or driver loading, because
			// each loop pass catches its own exceptions.
			System.out.println(" caught a " + e.getClass() + " with message: " + e.getMessage());
		}		
	}
	
	/**
	 * Prints the current Date in its default string form, then "] " and the message.
	 */
	public static void logOut(String str) {
		System.out.println(new Date().toString()+"] "+str);
	}	

	/**
	 * Replaces the five HTML-special characters with entities and returns null for null. For
	 * example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
	 * Escapes a value for a single-quoted JavaScript string literal. A null argument throws at
	 * s.length(). Callers also pass the result through escapeHtml, because the literal sits inside
	 * a double-quoted onclick attribute. For example, O'Neil becomes O\'Neil, then O\&#39;Neil;
	 * the browser decodes the attribute back to O\'Neil before the script runs.
	 */
	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads the five child values in order. If one lookup throws, the fields already assigned keep
	 * their new values and the rest keep their defaults. The exception is printed, not rethrown,
	 * so main goes on with that mix.
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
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
	 * The query returns up to 10 type 'A' terms from the last hour, ranked by how often each was
	 * searched, and the loop keeps the first 7. Every link, including the last, is followed by ",
	 * ". An empty result writes nothing.
	 */
	public static void makeHotQuery(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	    try {
	    	String sQuery = "select term, count(term) as cnt from t_queryterm where dt > SUBTIME(now(), '1:00:00') and qtype='A' group by term order by cnt desc limit 10";
	    	rs = stmt.executeQuery(sQuery);
	 
	    	int maxcount = 7;
	    	int i = 0;
	    	while (rs.next() && i < maxcount) {
	    		sout.write("<a class=\"recentterm\" href=\"/Q/q.jsp?query=");
	    		// The term is URL-encoded for the href and HTML-escaped separately for the link
	    		// text.
	    		sout.write(URLEncoder.encode(rs.getString("term"), encodingCharSet));
	    		sout.write("\">");
	    		sout.write(escapeHtml(rs.getString("term")));
	    		sout.write("</a>, ");
	    		i++;
	    	}
	    } catch (Exception e) { } finally { try { if ( rs != null ) rs.close(); } catch ( Exception e ){} }		
	}
	
	/**
	 * Same as makeHotQuery, but for type 'C' terms and capped at 5 links.
	 */
	public static void makeHotChannelQuery(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	    try {
	    	String sQuery = "select term, count(term) as cnt from t_queryterm where dt > SUBTIME(now(), '1:00:00') and qtype='C' group by term order by cnt desc limit 10";
	    	rs = stmt.executeQuery(sQuery);
	 
	    	int maxcount = 5;
	    	int i = 0;
	    	while (rs.next() && i < maxcount) {
	    		sout.write("<a class=\"recentterm\" href=\"/Q/q.jsp?query=");
	    		sout.write(URLEncoder.encode(rs.getString("term"), encodingCharSet));
	    		sout.write("\">");
	    		sout.write(escapeHtml(rs.getString("term")));
	    		sout.write("</a>, ");
	    		i++;
	    	}
	    } catch (Exception e) { } finally { try { if ( rs != null ) rs.close(); } catch ( Exception e ){} }		
	}
	
	/**
	 * Writes the t_blog row count inside a count span, or "__" when no row comes back. Query
	 * errors are swallowed and leave nothing appended.
	 */
	public static void makeBlogCount(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	    try {
	    	String sQuery = "select count(*) as cnt from t_blog";
	    	rs = stmt.executeQuery(sQuery);
	 
	    	if (rs.next()) {
	    		sout.write("<span class=\"count\">");
	    		sout.write(rs.getString("cnt"));
	    		sout.write("</span>");
	    	} else {
	    		sout.write("__");
	    	}
	    	
	    } catch (Exception e) {} finally { try { if ( rs != null ) rs.close(); } catch ( Exception e ){} }		
	}
	
	/**
	 * Same shape as makeBlogCount for t_bgmlist, except that errors are printed.
	 */
	public static void makeBgmCount(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	    try {
	    	String sQuery = "select count(*) as cnt from t_bgmlist";
	    	rs = stmt.executeQuery(sQuery);
	 
	    	if (rs.next()) {
	    		sout.write("<span class=\"count\">");
	    		sout.write(rs.getString("cnt"));
	    		sout.write("</span>");
	    	} else {
	    		sout.write("__");
	    	}
	    	
	    } catch (Exception e) {
	    	System.out.println("makeBgmCount:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}
	
	/**
	 * The page directive and opening tags are written before the query runs. If the query fails,
	 * the file still gets them but no closing tags. Rows are the 10 open songs with the most blogs
	 * over the past month, grouped by title.
	 */
	public static void makeRankBgmsongMonthly(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	    
		sout.write("<%@ page contentType=\"text/html;charset="+encodingCharSet+"\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		
	    try {
	    	String sQuery = "select songtitle, artistname, count(blogid) as cnt from t_bgmlist where isopen='Y' and dt > DATE_SUB(now(),interval 1 month) group by songtitle order by cnt desc limit 10";
	    	rs = stmt.executeQuery(sQuery);
	    	while (rs.next()) {
	    		sout.write("<TR><TD class=\"ROW\">");
	    		String songurl = "/Q/q.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+ rs.getString("artistname");
	    		// If artistname is null, URLEncoder throws. That ends the loop through the catch,
	    		// so the closing tags are not written.
	    		String artisturl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
	    		// The link does nothing by itself: the onclick calls PlaySong with the title and
	    		// artist, then returns false so the "#" href is not followed.
	    		sout.write("<a href=\"#\" onclick=\"PlaySong('"+escapeHtml(escapeJs(rs.getString("songtitle")))+"','"+escapeHtml(escapeJs(rs.getString("artistname")))+"'); return false\" target=\"BLOGCAST\">"+escapeHtml(rs.getString("songtitle"))+"</a>");
	    		sout.write("</TD></TR>");
	    		sout.write("<TR><TD align=\"right\">");
	    		sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
	    		sout.write(artisturl);
	    		sout.write("\">");
	    		sout.write(escapeHtml(rs.getString("artistname")));
	    		sout.write("</a></span>");
	    		sout.write("</TD></TR>");    		
	    	}
	    	// Written only when every row was processed without error.
	    	sout.write("</TABLE></div>");
	    	
	    } catch (Exception e) {
	    	System.out.println("makeRankBgmsongMonthly:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}
	
	/**
	 * Same markup as makeRankBgmsongMonthly, over a 7-day window instead of one month.
	 */
	public static void makeRankBgmsongWeekly(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;

		sout.write("<%@ page contentType=\"text/html;charset="+encodingCharSet+"\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");

	    try {
	    	String sQuery = "select songtitle, artistname, count(blogid) as cnt from t_bgmlist where isopen='Y' and dt > DATE_SUB(now(),interval 7 day) group by songtitle order by cnt desc limit 10";
	    	rs = stmt.executeQuery(sQuery);
	    	while (rs.next()) {
	    		sout.write("<TR><TD class=\"ROW\">");
	    		String songurl = "/Q/q.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+ rs.getString("artistname");
	    		String artisturl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
	    		sout.write("<a href=\"#\" onclick=\"PlaySong('"+escapeHtml(escapeJs(rs.getString("songtitle")))+"','"+escapeHtml(escapeJs(rs.getString("artistname")))+"'); return false\" target=\"BLOGCAST\">"+escapeHtml(rs.getString("songtitle"))+"</a>");
	    		sout.write("</TD></TR>");
	    		sout.write("<TR><TD align=\"right\">");
	    		sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
	    		sout.write(artisturl);
	    		sout.write("\">");
	    		sout.write(escapeHtml(rs.getString("artistname")));
	    		sout.write("</a></span>");
	    		sout.write("</TD></TR>");    		
	    	}
	    	sout.write("</TABLE></div>");

	    } catch (Exception e) {
	    	System.out.println("makeRankBgmsongWeekly:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}

	/**
	 * Lists incomplete requests joined to t_request, counting rows per reqid. The 10
	 * most-requested are written as plain text, not links.
	 */
	public static void makeRankRequest(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;

		sout.write("<%@ page contentType=\"text/html;charset="+encodingCharSet+"\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");

	    try {
	    	String sQuery = "SELECT a.songtitle, a.artistname, count(a.reqid) as cnt FROM t_reqsong a, t_request b "
	    					+" WHERE a.iscomplete='N' and a.reqid = b.reqid group by a.reqid ORDER BY cnt DESC LIMIT 10";

	    	rs = stmt.executeQuery(sQuery);
	    	while (rs.next()) {
	    		sout.write("<TR><TD class=\"ROW\">");
	    		String songurl = "/Q/q.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+ rs.getString("artistname");
	    		sout.write( escapeHtml(rs.getString("songtitle")) );
	    		sout.write("</TD></TR>");
	    		sout.write("<TR><TD align=\"right\">\r\n");
	    		sout.write("<span style=\"color:#AAAAAA;\">");
	    		sout.write( escapeHtml(rs.getString("artistname")) );
	    		// The count is written directly after the escaped artist name, with no separator,
	    		// and is followed by a fixed suffix.
	    		sout.write(Integer.toString(rs.getInt("cnt")) + "명이 요청하였습니다.");
	    		sout.write("</span>");
	    		sout.write("</TD></TR>");
	    	}
	    	sout.write("</TABLE></div>");

	    } catch (Exception e) {
	    	System.out.println("makeRankRequest:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}
	
	/**
	 * Lists the 10 most recently updated songs whose idxstate is 'C', newest first, with the same
	 * play-link and artist-link markup as the song rankings.
	 */
	public static void makeRankNewRegist(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	   
		sout.write("<%@ page contentType=\"text/html;charset="+encodingCharSet+"\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		
	    try {
	    	String sQuery = "SELECT songtitle, artistname FROM t_song WHERE idxstate='C' ORDER BY updatedt DESC LIMIT 10";
	    	rs = stmt.executeQuery(sQuery);
	    	
	    	while (rs.next()) {
	    		sout.write("<TR><TD class=\"ROW\">");
	    		String songurl = "/Q/q.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+ rs.getString("artistname");
	    		String artisturl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
	    		sout.write("<a href=\"#\" onclick=\"PlaySong('"+escapeHtml(escapeJs(rs.getString("songtitle")))+"','"+escapeHtml(escapeJs(rs.getString("artistname")))+"'); return false\" target=\"BLOGCAST\">"+escapeHtml(rs.getString("songtitle"))+"</a>");
	    		sout.write("</TD></TR>");
	    		sout.write("<TR><TD align=\"right\">");
	    		sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
	    		sout.write(artisturl);
	    		sout.write("\">");
	    		sout.write(escapeHtml(rs.getString("artistname")));
	    		sout.write("</a></span>");
	    		sout.write("</TD></TR>");    
	    	}
	    	
	    	sout.write("</TABLE></div>");

	    } catch (Exception e) {
	    	System.out.println("makeRankNewRegist:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}
	
	/**
	 * Counts play-log entries from the last 30 minutes per musicID, joins titles from t_qmusic and
	 * ranks the top 10. Unlike the other tables, this one carries the ranktable class.
	 */
	public static void makeRankCurrnetPlay(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
		sout.write("<%@ page contentType=\"text/html;charset="+encodingCharSet+"\"%>\r\n");
		sout.write("<div align=\"left\">");
		sout.write("<table class=\"ranktable\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		
	    try {
	    	String sQuery = "SELECT m.songtitle, m.artistname, count(p.musicID) as cnt " +
	    					"FROM t_playlog p, t_qmusic m " +
	    					"WHERE p.dt > SUBTIME(now(), '0:30:00') " +
	    					"and p.musicID=m.musicID " +
	    					"GROUP BY p.musicID ORDER BY cnt DESC LIMIT 10";
	    	
	    	rs = stmt.executeQuery(sQuery);
	    	while (rs.next()) {
	    		sout.write("<TR><TD class=\"ROW\">");
	    		String songurl = "/Q/q.jsp?songtitle="+rs.getString("songtitle")+"&artistname="+ rs.getString("artistname");
	    		String artisturl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
	    		sout.write("<a href=\"#\" onclick=\"PlaySong('"+escapeHtml(escapeJs(rs.getString("songtitle")))+"','"+escapeHtml(escapeJs(rs.getString("artistname")))+"'); return false\" target=\"BLOGCAST\">"+escapeHtml(rs.getString("songtitle"))+"</a>");
	    		sout.write("</TD></TR>");
	    		sout.write("<TR><TD align=\"right\">");
	    		sout.write("<span style=\"color:#AAAAAA;\"><a class=\"sidebarlink\" href=\"");
	    		sout.write(artisturl);
	    		sout.write("\">");
	    		sout.write(escapeHtml(rs.getString("artistname")));
	    		sout.write("</a></span>");
	    		sout.write("</TD></TR>");    
	    	}
	    	
	    	sout.write("</TABLE></div>");

	    } catch (Exception e) {
	    	System.out.println("makeRankCurrnetPlay:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}
	
	/**
	 * Ranks up to 10 on-air albums by cnt_subs. Each album gets two rows: the album link with its
	 * subscriber count, then the owner's nickname spanning both columns.
	 */
	public static void makeRankChannel(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
		sout.write("<%@ page contentType=\"text/html;charset="+encodingCharSet+"\"%>\r\n");
		
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");

	    try {
	    	
	    	String sQuery = "SELECT cnt_subs, albumname, albumid, m.nickname, m.memberid " +
	    					"FROM t_myalbum a, t_member m " +
	    					"WHERE isonair='Y' and idxstate='C' and a.memberid=m.memberid " +
	    					"ORDER BY cnt_subs DESC LIMIT 10";	    	

	    	rs = stmt.executeQuery(sQuery);
	    	while (rs.next()) {
	    		sout.write("<TR><TD class=\"ROW\">");

	    		// albumid and memberid are read as strings and URL-encoded before being placed in
	    		// the link.
	    		String url = "/Q/my_qbox.jsp?albumId="+URLEncoder.encode(rs.getString("albumid"), encodingCharSet)+"&memberId="+ URLEncoder.encode(rs.getString("memberid"), encodingCharSet);
	    		sout.write("<a href=\""+url+"\">");
	    		sout.write( escapeHtml(rs.getString("albumname")) );

	    		sout.write("</a>");

	    		sout.write("</TD><TD align=\"right\">");
	    		sout.write(Integer.toString(rs.getInt("cnt_subs")));
	    		sout.write("명</TD></TR>");

	    	
	    		sout.write("<TR><TD colspan=\"2\" align=\"right\"><span style=\"color:#AAAAAA;\">");
	    		sout.write(escapeHtml(rs.getString("nickname")));
	    		sout.write("</span></TD></TR>");
	    		
	    	}
	    	
	    	sout.write("</TABLE></div>");

	    } catch (Exception e) {
	    	System.out.println("makeRankChannel:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}
	
	/**
	 * Fetches 20 artists by count of songtitle rows in t_bgmlist so that filtered names do not
	 * shrink the list. For example, if 3 of the 20 are filtered out, the first 10 of the remaining
	 * 17 are shown.
	 */
	public static void makeRankArtist(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
		sout.write("<%@ page contentType=\"text/html;charset="+encodingCharSet+"\"%>\r\n");
		
		sout.write("<div align=\"left\">");
		sout.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");

	    try {
	    	String sQuery = "select artistname, count(songtitle) as cnt from t_bgmlist group by artistname order by cnt desc limit 20";
	    	
	    	rs = stmt.executeQuery(sQuery);
	    	
	    	int count = 0;
	    	

	    	while (rs.next()) {
	    		

	    		// A null artist name throws at equals, which ends the loop through the catch and
	    		// leaves the table unclosed.
	    		String tmpo = rs.getString("artistname");
	    		// Generic artist names are not ranked
	    		if(tmpo.equals("미상")  || tmpo.equals("Various Artists") || tmpo.equals("Original Sound Track"))
	    		{
	    			
	    		}
	    		else
	    		{
	    			// count increases only for artists that pass the filter, so the cap applies to
	    			// shown entries, not to fetched rows.
	    			count++;
	    			
	    			// Rows after the tenth kept artist are still read from the result set but
	    			// produce no output.
	    			if(count<=10)
	    			{
	    				String artisturl = "/Q/q_music.jsp?filter=artist&query=" + URLEncoder.encode(rs.getString("artistname"), encodingCharSet);
	    				
			    		sout.write("<TR><TD class=\"ROW\">");
			    		
			    		sout.write("<a href=\"");
			    		sout.write(artisturl);
			    		sout.write("\">");
			    		sout.write(escapeHtml(rs.getString("artistname")));
			    		sout.write("</a>");
			    		sout.write("</TD></TR>");
			    		
			    		sout.write("<TR><TD colspan=\"2\" align=\"right\"><span style=\"color:#AAAAAA;\">");
			    		// cnt is the number of t_bgmlist rows for this artist, shown with a fixed
			    		// suffix.
			    		sout.write(Integer.toString(rs.getInt("cnt")));
			    		sout.write("개 블로그에서 방송 중");
			    		sout.write("</span></TD></TR>");
	    			}
	    		}
	    		
	    		
	    	
	    		
	    	}
	    	
	    	sout.write("</TABLE></div>");

	    } catch (Exception e) {
	    	System.out.println("makeRankArtist:"+e);
	    }
	    finally {
	    	try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    }		
	}
	
	/**
	 * Lists the 20 type 'A' terms searched most recently, four per row, between two horizontal
	 * rules.
	 */
	public static void makeRecentTerm(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	    PrintWriter out = null;
	    try {
	    	out = new PrintWriter(sout);

	    	out.println("<div align=\"center\">");
	    	out.println("<table border=\"0\"  cellspacing=\"0\" cellpadding=\"0\">");
	    	out.println("<tr>");
	    	out.println("<td colspan=\"5\" style=\"font-size:9pt;\">");
	    	out.println("최근 아래와 같은 키워드가 검색되었습니다.");
	    	out.println("<hr width=\"650\" noshade size=\"1\">");
	    	out.println("</td>");
	    	out.println("</tr>");
	    	out.println("<tr>");

	    	String sQuery = "select term, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 20";
	    	rs = stmt.executeQuery(sQuery);
	    	int i = 0;
	    	while (rs.next()) {
	    		// At i = 0 this closes the row opened above, leaving one empty row first. After
	    		// that a new row starts every 4 terms, so 20 terms fill 5 rows.
	    		if (i % 4 == 0) out.println("</tr><tr>");
	    		
	    		String caption = rs.getString("term");
	    		
	    		// Only the shown caption is shortened: a 20-character term displays its first 15
	    		// characters plus "...", while the href still encodes the full term.
	    		if(caption.length() > 15) caption = caption.substring(0, 15) + "...";

	    		// Escaping happens after truncation, so an entity such as &amp; is never cut in
	    		// half.
	    		caption = escapeHtml(caption);
	    		
	    		out.println("<td width=\"25%\">");
	    		out.println("<a href=\""+"/Q/q.jsp?query="+
	    				URLEncoder.encode(rs.getString("term"), encodingCharSet)
	    				+"\">"+caption+"</a>");
	    		out.println("</td>");
	    		i++;
	    	}
	    	out.println("</tr>");
	    	out.println("<tr>");
	    	out.println("<td colspan=\"5\">");
	    	out.println("<hr width=\"650\" noshade size=\"1\">");
	    	out.println("</td>");
	    	out.println("</tr>");
	    	out.println("</table>");
	    	out.println("</div>");
	    } catch (Exception e) {
	    } finally {
	        // PrintWriter never throws on write and records errors internally, so problems while
	        // writing markup do not reach the catch.
	        if ( out != null ) out.close();
	        try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    } 
	}
	
	/**
	 * Same query and four-per-row grid as makeRecentTerm, but with CSS classes instead of inline
	 * layout and no header or rules.
	 */
	public static void makeRecentTermNew(Statement stmt, StringWriter sout) {
	    ResultSet rs = null;
	    PrintWriter out = null;
	    try {
	    	out = new PrintWriter(sout);

	    	out.println("<table class=\"recent\">");
	    	out.println("<tr>");

	    	String sQuery = "select term, max(dt) as recent from t_queryterm where qtype='A' group by term order by recent desc limit 20";
	    	rs = stmt.executeQuery(sQuery);
	    	int i = 0;
	    	while (rs.next()) {
	    		if (i % 4 == 0) out.println("</tr><tr>");

	    		String caption = rs.getString("term");
	    		
	    		if(caption.length() > 15) caption = caption.substring(0, 15) + "...";

	    		caption = escapeHtml(caption);

	    		out.println("<td class=\"recentterm\">");
	    		out.println("<a class=\"recentterm\" href=\"/Q/q.jsp?query="+
	    				URLEncoder.encode(rs.getString("term"), encodingCharSet)
	    				+"\">"+caption+"</a>");
	    		out.println("</td>");
	    		i++;
	    	}
	    	out.println("</tr>");

	    	out.println("</table>");
	    } catch (Exception e) {
	    } finally {
	        if ( out != null ) out.close();
	        try { if ( rs != null ) rs.close(); } catch ( Exception e ){}
	    } 
	}
	
	/**
	 * Creates or overwrites the file, writing content in encodingCharSet. Errors print only their
	 * message and return, so the main loop carries on with the next fragment.
	 */
	public static void dumpToFile(String filepath, String content){
    	OutputStreamWriter fout;
		try {
			fout = new OutputStreamWriter(new FileOutputStream(filepath), encodingCharSet);
	        fout.write(content);
	        fout.close();
		} catch (Exception e) {
			System.out.println("dumpToFile:"+e.getMessage());
		}
	}
}
