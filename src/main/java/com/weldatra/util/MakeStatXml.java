/*
 * Runs a polling loop that reads database settings from an XML config file, then keeps
 * regenerating song-ranking XML files from the database. Each pass opens a new connection and
 * statement. Two timestamps gate the work: the current-play and new-registration rankings run
 * about once a minute, and the monthly and weekly rankings about once an hour. Each ranking method
 * runs one query of up to 25 rows and writes two files, one with the first 10 songs and one with
 * all 25. The static fields are set in main before the loop and are read by every ranking method
 * and by dumpToFile.
 */
package com.weldatra.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MakeStatXml {

	/**
	 * Used both in the XML declaration and as the writer's charset, so the declared encoding and
	 * the bytes written agree; the optional third argument replaces it.
	 */
	static String encodingCharSet = "utf-8";
	/**
	 * Only the value "MySQL" makes main rebuild the connection URL from the config parts; any
	 * other name leaves the default URL in place.
	 */
	static String dbmsName = "MySQL";
	static String dbDriver = "com.mysql.jdbc.Driver";
	static String dbURL = "jdbc:mysql://localhost/qbox";
	static String dbUser = "qbox";
	static String dbPass = "";
	static String lineSeparator = "\n";
	/**
	 * File names are appended straight onto this prefix, so it must end with a path separator; the
	 * first argument replaces it.
	 */
	static String outputDir = "D:\\qbox\\Tomcat\\webapps\\ROOT\\Q\\";

	public static void main(String[] args) {

		String   strUrl = "";
		String   strConf = "makestate.xml";

		/***********************************************/
		// default connectionURL, replaced by the config values for MySQL
		strUrl = "jdbc:mysql://localhost/qbox?user=qbox&password=DB_PASSWORD_PLACEHOLDER";
		/***********************************************/


		try {

			String usage = "java " + MakeStatXml.class;
			// Fewer than two arguments prints the usage line and exits with status 1, so the
			// output directory and config path are always supplied.
			if (args.length < 2) {
				System.err.println("Usage: " + usage + "outputdir/ makestate.xml encoding");
				System.exit(1);
			}

			outputDir = args[0];
			if (args.length>1)
				strConf = args[1];
			if (args.length>2)
				encodingCharSet = args[2];
			Document xmldoc = XMLUtil.parseFromFile(strConf);

			// Only the first Connection element is read; with none, the static connection defaults
			// stay in effect.
			NodeList conNodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");
			if (conNodeList.getLength()>0) {
				getConnectionData(conNodeList.item(0));
			}

			// Get platform - dependent string
			lineSeparator = System.getProperty("line.separator");

			if (dbmsName.equals("MySQL")) {
				strUrl = dbURL+"?user="+dbUser+"&password="+dbPass;
			}

			// register the driver
			Class.forName(dbDriver).newInstance();
			// Both timestamps start at 0, so the first pass runs all four rankings, since any
			// current time minus 0 exceeds both thresholds.
			long minTimeStamp = 0;
			long hourTimeStamp = 0;
			// Each pass connects, runs whatever tasks are due, closes, then sleeps 30 seconds. The
			// loop has no exit, so the process runs until it is stopped.
			while (true) {

                // Declared inside the loop so each pass starts from null and the finally block
                // closes only what that pass opened.
                Connection conn = null;
                Statement  stmt = null;
                ResultSet  rs   = null;

				try {
					System.out.println("Connect to db");
					// get a Connection to this URL
					// connect to database
					conn = DriverManager.getConnection(strUrl);
					stmt = conn.createStatement();

					long nowTimeStamp = System.currentTimeMillis();
					// 분당작업
					if (nowTimeStamp - minTimeStamp > 60000) { // 1분마다
						// The timestamp is set before the tasks run. The ranking methods catch
						// their own errors, so a failed ranking is not retried until the next
						// interval. A failed connection throws before this line, so it is retried
						// on the next pass.
						minTimeStamp = nowTimeStamp;
						System.out.println("..PER MINUTE CONTENTS");
						System.out.println("....make pl_currentplay");
						// Both ranking calls share one Statement. Each opens its own ResultSet and
						// closes it before returning.
						makeRankCurrnetPlay(stmt);
						System.out.println("....make pl_newregist");
						makeRankNewRegist(stmt);
					}
					// Hour TASK
					if (nowTimeStamp - hourTimeStamp >  3600000 /* hour */) {
						System.out.println("..PER HOUR CONTENTS");
						hourTimeStamp = nowTimeStamp;
						System.out.println("....make bgmsong_monthly");
						makeRankBgmsongMonthly(stmt);
						System.out.println("....make bgmsong_weekly");
						makeRankBgmsongWeekly(stmt);
					}


				} catch (Exception e) {
					e.printStackTrace();
				} finally {
            		// The statement is closed before the connection, and each close swallows its
            		// own error, so a failing statement close still lets the connection close.
            		try { if ( stmt != null ) stmt.close(); } catch ( Exception e ) { }
            		try { if ( conn != null ) conn.close(); } catch ( Exception e ) { }
				}

				logOut("... Sleep");
				try {
					// An interrupt is ignored, so the loop simply continues.
					Thread.sleep(30000); // 30초 Sleep
				} catch (Exception e) {}

			}

		} // try
		catch (Exception e) {
			// catch any errors
			System.out.println(
				" caught a " + e.getClass() +
				" with message: " + e.getMessage());
		} // catch
	}

	public static void logOut(String message) {
		// Prefixes the message with the current time from Date.toString.
		System.out.println((new Date()).toString()+"] "+message);
	}

	/**
	 reads the jdbc connection data from the Connection node
	 1. dbmsName : ex) MySQL
	 2. dbDriver : ex) com.mysql.jdbc.Driver
	 3. dbURL, dbUser, dbPass
	 */
	public static void getConnectionData(Node connectionNode) {
		try {
			// Fields are assigned in order. If a lookup throws, fields read before it keep their
			// config values and the rest keep their previous values.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");

		} catch (Exception re) {
			re.printStackTrace();
		}
	}

	/**
	 * Counts open blog entries per song title from the past month and keeps the 25 most frequent.
	 * Both files are written in the finally block, so they are replaced on every call, even when
	 * the query fails.
	 */
	public static void makeRankBgmsongMonthly(Statement stmt) {
		StringBuffer bufXml25 = new StringBuffer();
		StringBuffer bufXml10 = new StringBuffer();
		StringBuffer buf = null;

		bufXml25.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");
		bufXml10.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");

	    ResultSet rs = null;

		try {
			String strQuery = "select songtitle, artistname, count(blogid) as cnt from t_bgmlist where createdt > DATE_SUB(now(),interval 1 month) and isopen='Y' group by songtitle order by cnt desc limit 25";


			rs = stmt.executeQuery(strQuery);
			bufXml25.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			bufXml10.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			int idx=0;
	        while (rs.next()) {
				String songtitle = rs.getString("songtitle");
				String artistname =  rs.getString("artistname");

				// escape xml special characters
				songtitle = songtitle.replaceAll("&", "&amp;");
				// The ampersand pass above must run first; otherwise the & inside &lt; and &gt;
				// would be escaped again. For example, "R&B <Live>" becomes "R&amp;B
				// &lt;Live&gt;".
				songtitle = songtitle.replaceAll("<", "&lt;");
				songtitle = songtitle.replaceAll(">", "&gt;");
				artistname = artistname.replaceAll("&", "&amp;");
				artistname = artistname.replaceAll("<", "&lt;");
				artistname = artistname.replaceAll(">", "&gt;");

				buf = new StringBuffer();
				buf.append("<Song>"+"<SongTitle>"+songtitle+"</SongTitle>");
				buf.append("<ArtistName>"+artistname+"</ArtistName>"+"</Song>"+"\n");
				bufXml25.append(buf.toString());
				// idx counts rows from 0, so rows 0 to 9 go to both files. With 25 rows the
				// 10-file holds the first 10; with 4 rows both files hold the same 4 songs.
				if (idx<10)
					bufXml10.append(buf.toString());

				idx++;
			}
			bufXml25.append("</SongList>"+"</QBoxResult>");
			bufXml10.append("</SongList>"+"</QBoxResult>");

		} catch (Exception e) {
			System.out.println("makeRankBgmsongMonthly:"+e);

			// The error element is appended after whatever the buffers already hold. If
			// executeQuery throws, each file is just the XML declaration followed by this
			// resultCode 400 element.
			buf = new StringBuffer();
			buf.append("<QBoxResult resultCode=\"400\">");
			buf.append("<Message>");
			buf.append(" caught a " + e.getClass() +
				"\n with message: " + e.getMessage());
			buf.append("</Message>");
			buf.append("</QBoxResult>");

			bufXml25.append(buf.toString());
			bufXml10.append(buf.toString());
		} finally {
	        try { if ( rs != null ) rs.close(); } catch ( Exception e ) { }

	        // The 10 and 25 files are written from the same query, so they always agree on order.
	        dumpToFile(outputDir+"pl_bgmsong_monthly10.xml", bufXml10.toString());
	        dumpToFile(outputDir+"pl_bgmsong_monthly25.xml", bufXml25.toString());
		}

	}

	/**
	 * Same steps as the monthly ranking, but over a 7-day window and written to the weekly file
	 * names.
	 */
	public static void makeRankBgmsongWeekly(Statement stmt) {
		StringBuffer bufXml25 = new StringBuffer();
		StringBuffer bufXml10 = new StringBuffer();
		StringBuffer buf = null;

		bufXml25.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");
		bufXml10.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");

	    ResultSet rs = null;

		try {
			String strQuery = "select songtitle, artistname, count(blogid) as cnt from t_bgmlist where createdt > DATE_SUB(now(),interval 7 day) and isopen='Y' group by songtitle order by cnt desc limit 25";


			rs = stmt.executeQuery(strQuery);
			bufXml25.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			bufXml10.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			int idx=0;
	        while (rs.next()) {
				String songtitle = rs.getString("songtitle");
				String artistname =  rs.getString("artistname");

				// escape xml special characters
				songtitle = songtitle.replaceAll("&", "&amp;");
				songtitle = songtitle.replaceAll("<", "&lt;");
				songtitle = songtitle.replaceAll(">", "&gt;");
				artistname = artistname.replaceAll("&", "&amp;");
				artistname = artistname.replaceAll("<", "&lt;");
				artistname = artistname.replaceAll(">", "&gt;");

				buf = new StringBuffer();
				buf.append("<Song>"+"<SongTitle>"+songtitle+"</SongTitle>");
				buf.append("<ArtistName>"+artistname+"</ArtistName>"+"</Song>"+"\n");
				bufXml25.append(buf.toString());
				if (idx<10)
					bufXml10.append(buf.toString());

				idx++;
			}
			bufXml25.append("</SongList>"+"</QBoxResult>");
			bufXml10.append("</SongList>"+"</QBoxResult>");

		} catch (Exception e) {
			System.out.println("makeRankBgmsongWeekly:"+e);

			buf = new StringBuffer();
			buf.append("<QBoxResult resultCode=\"400\">");
			buf.append("<Message>");
			buf.append(" caught a " + e.getClass() +
				"\n with message: " + e.getMessage());
			buf.append("</Message>");
			buf.append("</QBoxResult>");

			bufXml25.append(buf.toString());
			bufXml10.append(buf.toString());
		} finally {
	        try { if ( rs != null ) rs.close(); } catch ( Exception e ) { }

	        dumpToFile(outputDir+"pl_bgmsong_weekly10.xml", bufXml10.toString());
	        dumpToFile(outputDir+"pl_bgmsong_weekly25.xml", bufXml25.toString());
		}

	}

	/**
	 * Ranks songs by how many rows were created in the last 24 hours. Grouping is by both title
	 * and artist, and unlike the monthly and weekly queries there is no isopen filter.
	 */
	public static void makeRankNewRegist(Statement stmt) {
		StringBuffer bufXml25 = new StringBuffer();
		StringBuffer bufXml10 = new StringBuffer();
		StringBuffer buf = null;

		bufXml25.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");
		bufXml10.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");

	    ResultSet rs = null;

		try {
			String strQuery = "select songtitle, artistname, count(*) cnt, max(createdt) dt from t_bgmlist where createdt > date_sub(now(), interval 24 hour) group by songtitle, artistname order by cnt desc limit 25";


			rs = stmt.executeQuery(strQuery);
			bufXml25.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			bufXml10.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			int idx=0;
	        while (rs.next()) {
				String songtitle = rs.getString("songtitle");
				String artistname =  rs.getString("artistname");

				// escape xml special characters
				songtitle = songtitle.replaceAll("&", "&amp;");
				songtitle = songtitle.replaceAll("<", "&lt;");
				songtitle = songtitle.replaceAll(">", "&gt;");
				artistname = artistname.replaceAll("&", "&amp;");
				artistname = artistname.replaceAll("<", "&lt;");
				artistname = artistname.replaceAll(">", "&gt;");

				buf = new StringBuffer();
				buf.append("<Song>"+"<SongTitle>"+songtitle+"</SongTitle>");
				buf.append("<ArtistName>"+artistname+"</ArtistName>"+"</Song>"+"\n");
				bufXml25.append(buf.toString());
				if (idx<10)
					bufXml10.append(buf.toString());

				idx++;
			}
			bufXml25.append("</SongList>"+"</QBoxResult>");
			bufXml10.append("</SongList>"+"</QBoxResult>");

		} catch (Exception e) {
			System.out.println("makeRankNewRegist:"+e);

			buf = new StringBuffer();
			buf.append("<QBoxResult resultCode=\"400\">");
			buf.append("<Message>");
			buf.append(" caught a " + e.getClass() +
				"\n with message: " + e.getMessage());
			buf.append("</Message>");
			buf.append("</QBoxResult>");

			bufXml25.append(buf.toString());
			bufXml10.append(buf.toString());
		} finally {
	        try { if ( rs != null ) rs.close(); } catch ( Exception e ) { }

	        dumpToFile(outputDir+"pl_newregist10.xml", bufXml10.toString());
	        dumpToFile(outputDir+"pl_newregist25.xml", bufXml25.toString());
		}

	}

	/**
	 * Ranks songs by play-log rows from the last 30 minutes, joined to the music table on musicID
	 * and grouped per musicID.
	 */
	public static void makeRankCurrnetPlay(Statement stmt) {
		StringBuffer bufXml25 = new StringBuffer();
		StringBuffer bufXml10 = new StringBuffer();
		StringBuffer buf = null;

		bufXml25.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");
		bufXml10.append("<?xml version=\"1.0\" encoding=\""+encodingCharSet+"\"?>");

	    ResultSet rs = null;

		try {
			String strQuery = "SELECT m.songtitle, m.artistname, count(p.musicID) as cnt FROM t_playlog p, t_qmusic m WHERE p.dt > SUBTIME(now(), '0:30:00') and p.musicID=m.musicID GROUP BY p.musicID ORDER BY cnt DESC LIMIT 25";


			rs = stmt.executeQuery(strQuery);
			bufXml25.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			bufXml10.append("<QBoxResult resultCode=\"200\">"+"<SongList>"+"\n");
			int idx=0;
	        while (rs.next()) {
				String songtitle = rs.getString("songtitle");
				String artistname =  rs.getString("artistname");

				// escape xml special characters
				songtitle = songtitle.replaceAll("&", "&amp;");
				songtitle = songtitle.replaceAll("<", "&lt;");
				songtitle = songtitle.replaceAll(">", "&gt;");
				artistname = artistname.replaceAll("&", "&amp;");
				artistname = artistname.replaceAll("<", "&lt;");
				artistname = artistname.replaceAll(">", "&gt;");

				buf = new StringBuffer();
				buf.append("<Song>"+"<SongTitle>"+songtitle+"</SongTitle>");
				buf.append("<ArtistName>"+artistname+"</ArtistName>"+"</Song>"+"\n");
				bufXml25.append(buf.toString());
				if (idx<10)
					bufXml10.append(buf.toString());

				idx++;
			}
			bufXml25.append("</SongList>"+"</QBoxResult>");
			bufXml10.append("</SongList>"+"</QBoxResult>");

		} catch (Exception e) {
			System.out.println("makeRankCurrnetPlay:"+e);

			buf = new StringBuffer();
			buf.append("<QBoxResult resultCode=\"400\">");
			buf.append("<Message>");
			buf.append(" caught a " + e.getClass() +
				"\n with message: " + e.getMessage());
			buf.append("</Message>");
			buf.append("</QBoxResult>");

			bufXml25.append(buf.toString());
			bufXml10.append(buf.toString());
		} finally {
	        try { if ( rs != null ) rs.close(); } catch ( Exception e ) { }

	        dumpToFile(outputDir+"pl_currentplay10.xml", bufXml10.toString());
	        dumpToFile(outputDir+"pl_currentplay25.xml", bufXml25.toString());
		}

	}

	/**
	 * Creates or truncates the file and writes the content in encodingCharSet. Any failure, such
	 * as a bad path or an unknown charset, is printed and swallowed, so the calling ranking method
	 * and the main loop go on.
	 */
	public static void dumpToFile(String  filepath, String content) {
		try {
			FileOutputStream fout = new FileOutputStream(filepath);
	        Writer writer = new OutputStreamWriter(fout, encodingCharSet);

	        writer.write(content);
	        // Closing the writer flushes the encoded text and closes the underlying file stream.
	        writer.close();

		} catch (Exception e) {
			System.out.println("dumpToFile:"+e.getMessage());
		}
	}
}
