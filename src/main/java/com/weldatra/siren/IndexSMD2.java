/*
 * Builds search indexes from database rows, driven by an XML configuration, and runs either once
 * or in a loop. For each selected section it first deletes documents through a configured
 * DocumentDeleter fed by a query. It then adds documents through a DocumentIndexer that reads rows
 * via SQLSourceLoader and a configured DocumentBuilder. Class names and SQL come from the section
 * map, and "NOOP" skips most steps. Helpers write a success marker and a JSP file of index paths,
 * choose an index step from the clock, and probe image URLs. parseConfig must run before
 * makeIndexOfSection, which reads the shared conf.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.SQLSourceLoader;
import com.weldatra.siren.analysis.SirenAnalyzer;
import com.weldatra.util.TextHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

public class IndexSMD2 {
	/**
	 * Holds the parsed configuration (base directory, section map, JSP file name, make hour, image
	 * paths) that every other method reads.
	 */
	IndexSMDConf conf = null;

	public IndexSMD2() {
		conf = new IndexSMDConf();
	}

	public void logOut(String msg) {
		System.out.println(new Date().toString() + "] " + msg);
	}

	public Connection getConnection(boolean serverCursor) {
		return conf.getConnection(serverCursor);
	}

	/**
	 * The result comes only from conf.indexBaseDir passed through TextHandler.replace, so every
	 * date argument yields the same directory.
	 */
	public String getBaseIndexDirectory(String strYmd) {
	    return TextHandler.replace(conf.indexBaseDir, "?", "");
	}

	/**
	 * Writes the marker file that checkIndexDirectory later tests for; it is created in the base
	 * directory, which is assumed to end with a separator.
	 */
	public void makeSuccessFile(String strYmd) throws IOException {
		String filename = getBaseIndexDirectory(strYmd) + "qboxindex.ok";
		File fSuccess = new File(filename);
		FileOutputStream fos = new FileOutputStream(fSuccess);
		fos.write("success".getBytes());
		fos.close();
	}

	/**
	 * A null or empty jspFileName means no JSP is wanted, so nothing is written.
	 */
	public void makeIndexConfigFile(String strYmd) {
		String filename = conf.jspFileName;
		if (filename == null || filename.length() == 0)
			return;
		StringBuffer bufJSP = new StringBuffer();
		String baseDir = getBaseIndexDirectory(strYmd);
		// Backslashes are doubled so the path stays a valid Java string literal inside the
		// scriptlet, e.g. C:\idx\ becomes C:\\idx\\.
		baseDir = TextHandler.replace(baseDir, "\\", "\\\\");
		try {
			bufJSP.append("<%\n");
			HashMap sectionMap = conf.getSectionMap();
			Iterator it = sectionMap.keySet().iterator();
			while (it.hasNext()) {
				String storeNM = (String) it.next();
				HashMap parentElmt = (HashMap) sectionMap.get(storeNM);
				String indexName = (String) parentElmt.get("IndexFile");
				String locName = (String) parentElmt.get("LocationName");
				// Emits one String variable per section, named by LocationName and set to the base
				// directory plus IndexFile.
				bufJSP.append("    String " + locName + "=\"" + baseDir
						+ indexName + "\";\n");
			}
			bufJSP.append("%>\n");
			dumpToFile(filename, bufJSP.toString(), "euc-kr");
		} catch (Exception ex) {
		}
	}

	/**
	 * Failures are reported on standard output rather than thrown, so callers cannot tell whether
	 * the file was written.
	 */
	public void dumpToFile(String filename, String source, String encoding) {
		try {
			FileOutputStream fout = new FileOutputStream(filename);
			Writer out = new OutputStreamWriter(fout, encoding);
			out.write(source);
			out.close();
		} catch (Exception ex) {
			System.out.println("dumpToFile:" + ex.getMessage());
		}
	}

	/**
	 * "all" matches every section; any other value is compared with section names ignoring case.
	 * main lowercases it, so "ALL" also works.
	 */
	public void makeIndexOfSection(String pRunSection) {
		String indexFileName = null;
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		HashMap parentElmt = null;
		HashMap sectionMap = null;
		int cnt = 0;
		int lock = 0;
		try {
			sectionMap = conf.getSectionMap();
			Iterator it = sectionMap.keySet().iterator();
			while (it.hasNext()) {
				String storeNM = (String) it.next();
				if (!pRunSection.equals("all") && !pRunSection.equalsIgnoreCase(storeNM))
					continue;
				System.out.println("\n== Started to Indexing : " + storeNM);
				parentElmt = (HashMap) sectionMap.get(storeNM);
				indexFileName = (String) parentElmt.get("IndexFile");
				indexFileName = getBaseIndexDirectory("") + indexFileName;
				logOut("Indexing : " + indexFileName);
				// One connection and forward-only, read-only statement are opened lazily and
				// reused across sections; they are reopened only if the connection was closed.
				if (conn == null || conn.isClosed()) {
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception ex) {
					}
					conn = getConnection(true);
					stmt = conn.createStatement(
							java.sql.ResultSet.TYPE_FORWARD_ONLY,
							java.sql.ResultSet.CONCUR_READ_ONLY);
				}
				{
					Date sTime = new Date();
					// DELETED Records
					String lockSQL = (String) parentElmt.get("LockForDelete");
					// A failure in this lock update, or in loading the deleter class, is outside
					// the inner try, so it escapes to the outer catch and skips all remaining
					// sections.
					if (!lockSQL.equals("NOOP")) {
						lock = stmt.executeUpdate(lockSQL);
						logOut("Lock Deleting records : " + lock);
					} else {
						lock = 0;
					}
					Class cDD = Class.forName((String) parentElmt
							.get("DocumentDeleter"));
					DocumentDeleter indexDeleter = (DocumentDeleter) cDD
							.newInstance();
					try {
						String selectSQL = (String) parentElmt
								.get("SelectForDelete");
						if (!selectSQL.equals("NOOP")) {
							rs = stmt.executeQuery(selectSQL);
							logOut("Deleting documents...");
							indexDeleter.openIndex(indexFileName);
							indexDeleter.setIndexName(storeNM);
							// cnt first holds the deleted-document count and is then overwritten
							// by the CompleteDelete update count if that runs. The printed figure
							// is the lock count over the last cnt, e.g. "3/3".
							cnt = indexDeleter.deleteIndex(rs);
						}
						String completeSQL = (String) parentElmt
								.get("CompleteDelete");
						if (!completeSQL.equals("NOOP")) {
							logOut("Unlock Deleting records");
							cnt = stmt.executeUpdate(completeSQL);
						}
						System.out.print("=== Complete Deleting Index ["
								+ storeNM + "] : " + lock + "/" + cnt);
						Date eTime = new Date();
						System.out.println("  [Elepsed "
								+ ((eTime.getTime() - sTime.getTime()) / 1000)
								+ " Seconds]");
					} catch (Exception ex) {
						System.out.println("Deleting Index ERROR : "
								+ ex.getMessage());
					} finally {
						indexDeleter.closeIndex();
						try {
							if (rs != null)
								rs.close();
						} catch (Exception ex) {
						}
						// rs is reset after each phase so the outer finally does not close an
						// already closed result set.
						rs = null;
					}
				}
				{
					Date sTime = new Date();
					// NEW Records
					String lockSQL = (String) parentElmt.get("LockForNew");
					if (!lockSQL.equals("NOOP")) {
						lock = stmt.executeUpdate(lockSQL);
						logOut("Lock Building records : " + lock);
					} else {
						lock = 0;
					}
					String selectSQL = (String) parentElmt.get("SelectForNew");
					// Unlike the other SQL entries, SelectForNew is never checked for "NOOP" and
					// always runs.
					rs = stmt.executeQuery(selectSQL);
					String detailSQL = (String) parentElmt.get("DetailForNew");
					if (detailSQL.equals("NOOP")) {
						pstmt = null;
					} else {
						pstmt = conn.prepareStatement(detailSQL);
					}
					String builderNM = (String) parentElmt
							.get("DocumentBuilder");
					String indexerNM = (String) parentElmt
							.get("DocumentIndexer");

					Class cDI = Class.forName(indexerNM);
					DocumentIndexer indexer = (DocumentIndexer) cDI
							.newInstance();

					Class cDB = Class.forName(builderNM);
					DocumentBuilder builder = (DocumentBuilder) cDB
							.newInstance();

					// The loader pulls rows from rs, and when DetailForNew is set it runs that
					// prepared statement to fill in each document through the builder.
					SQLSourceLoader sourceList = new SQLSourceLoader(rs,
							builder, pstmt);
					logOut("Building documents...");
					// openIndex runs before the inner try, so a failure here skips this phase's
					// cleanup and falls to the outer handler.
					indexer.openIndex(indexFileName, new SirenAnalyzer(true));
					indexer.setIndexName(storeNM);
					try {
						indexer.setOptimizeType(true);
						cnt = indexer.makeIndex(sourceList);
						logOut(cnt + " documents added");
						String completeSQL = (String) parentElmt
								.get("CompleteNew");
						if (!completeSQL.equals("NOOP")) {
							logOut("Unlock Building records");
							// On success cnt changes from documents added to rows updated by
							// CompleteNew, which is what the summary line shows.
							cnt = stmt.executeUpdate(completeSQL);
						}
						System.out.print("=== Complete Building Index ["
								+ storeNM + "] : " + lock + "/" + cnt);
						Date eTime = new Date();
						System.out.println("  [Elepsed "
								+ ((eTime.getTime() - sTime.getTime()) / 1000)
								+ " Seconds]");
					} catch (Exception ex) {
						System.out.println("Building Index ERROR : "
								+ ex.getMessage());
						ex.printStackTrace();
					} finally {
						// Closing is timed separately because it is reported as its own elapsed
						// figure.
						Date sTime1 = new Date();
						indexer.closeIndex();
						Date eTime1 = new Date();
						System.out.println("===== Index [" + storeNM
								+ "] CLOSING Elepsed "
								+ ((eTime1.getTime() - sTime1.getTime()) / 1000)
								+ " Seconds]");
						try {
							if (rs != null)
								rs.close();
						} catch (Exception ex) {
						}
						rs = null;
						try {
							if (pstmt != null)
								pstmt.close();
						} catch (Exception ex) {
						}
						// pstmt is nulled, like rs, so the outer finally only closes resources
						// still open after an exception.
						pstmt = null;
					}
				}
			}
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: "
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ex) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Empty until setIndexDate is called; getIndexStep treats empty as "no index built yet".
	 */
	String curIndexDate = "";

	public void setIndexDate(String strYmd) {
		curIndexDate = strYmd;
	}

	public String getIndexDate() {
		return curIndexDate;
	}

	/**
	 * Returns the date as yyyyMMdd when a success marker exists in the base directory, otherwise
	 * an empty string.
	 */
	public String checkIndexDirectory(Calendar cal) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strYmd = formatter.format(cal.getTime());
		String filename = getBaseIndexDirectory(strYmd) + "qboxindex.ok";
		File fSuccess = new File(filename);
		if (fSuccess == null || !fSuccess.isFile())
			strYmd = "";
		return strYmd;
	}

	/**
	 * Returns 1 when indexDate equals today's yyyyMMdd. Otherwise it returns 0 during the
	 * configured makeHour or when no index date is recorded, and 1 in every other case. For
	 * example, with makeHour 3, at 03:xx with an older indexDate the result is 0.
	 */
	public int getIndexStep(String indexDate) {
		if (indexDate == null)
			indexDate = "";
		int step = 0;
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strToday = formatter.format(cal.getTime());
		if (strToday.equals(indexDate)) {
			step = 1;
		} else {
			if (conf.makeHour == cal.get(Calendar.HOUR_OF_DAY)) {
				step = 0;
			} else {
				if (curIndexDate.length() == 0) {
					step = 0;
				} else {
					step = 1;
				}
			}
		}
		return step;
	}

	/**
	 * Returns "SUCCESS" only when both the large and small image URLs answer HTTP 200. It returns
	 * "FAILURE" for any other status, or a message when an exception is thrown.
	 */
	public String isExistImageWithHttp(HttpClient client, String imageLarge,
			String imageSmall) {
		GetMethod get = null;
		String errorMsg = "FAILURE";
		String LargePath = conf.getImageFullPath(imageLarge, false);
		String SmallPath = conf.getImageFullPath(imageSmall, false);
		try {
			int statusCode = 0;
			get = new GetMethod(LargePath);
			statusCode = client.executeMethod(get);
			if (statusCode == 200) {
				// OK!
				get.releaseConnection();
				get = new GetMethod(SmallPath);
				statusCode = client.executeMethod(get);
				if (statusCode == 200) {
					errorMsg = "SUCCESS";
				}
			}
		} catch (HttpException e) {
			errorMsg = "Fatal protocol violation: " + e.getMessage();
		} catch (IOException e) {
			errorMsg = "Fatal transport error: " + e.getMessage();
		} finally {
			if (get != null)
				get.releaseConnection();
		}
		return errorMsg;
	}

	/**
	 * Judges existence by Content-Type: both URLs must report a type starting with "image" for
	 * "SUCCESS". A null type on the large image is logged and treated as a failure.
	 */
	public String isExistImageWithURL(String imageLarge, String imageSmall) {
		String errorMsg = "FAILURE";
		String LargePath = conf.getImageFullPath(imageLarge, false);
		String SmallPath = conf.getImageFullPath(imageSmall, false);
		try {
			URL urlLarge = new URL(LargePath);
			URLConnection conn = urlLarge.openConnection();
			String head = conn.getContentType();
			((HttpURLConnection) conn).disconnect();
			if (head == null) {
				System.out
						.println("========================== ContentType is null: "
								+ LargePath);
				head = "";
			}
			if (head.startsWith("image")) {
				URL urlSmall = new URL(SmallPath);
				conn = urlSmall.openConnection();
				conn.setUseCaches(false);
				head = conn.getContentType();
				((HttpURLConnection) conn).disconnect();
				if (head != null && head.startsWith("image"))
					errorMsg = "SUCCESS";
			}
		} catch (MalformedURLException me) {
			errorMsg = "== MalformedURLException : " + me.getMessage();
		} catch (IllegalArgumentException ae) {
			errorMsg = "== IllegalArgumentException : " + ae.getMessage();
		} catch (FileNotFoundException fe) {
			errorMsg = "== FileNotFoundException : " + fe.getMessage();
		} catch (IOException ie) {
			errorMsg = "== IOException : " + ie.getMessage();
			ie.printStackTrace();
		}
		return errorMsg;
	}

	/**
	 * Recreates conf if it was nulled, then loads the sections from the XML file; pPrint dumps the
	 * parsed sections to standard output.
	 */
	public void parseConfig(String pXmlName, boolean pPrint) {
		if (conf == null)
			conf = new IndexSMDConf();
		conf.parseConfig(pXmlName);
		if (pPrint)
			conf.printSectionElement(System.out);
		logOut("Index base Dir : " + conf.indexBaseDir);
	}

	/**
	 * Arguments in order: config XML path, section name or "all", "batch" or daemon mode, and
	 * sleep milliseconds. Each one is optional.
	 */
	public static void main(String[] args) {
		String runSection = "all";
		String runMode = "batch"; // "deamon"
		String runMilliSec = "30000"; // "30000(default)"
		String configXML = "D:\\RawProject\\QBoxLib\\project\\src\\IndexSMD2.xml";
		IndexSMD2 indexer;
		try {
			String commandLineUsage = "java " + IndexSMD1.class.getName()
					+ " configxml [all|sectionName] [deamon|batch] [millisec]";
			if (args.length > 0)
				configXML = args[0];
			if (args.length > 1)
				runSection = args[1].toLowerCase();
			if (args.length > 2)
				runMode = args[2].toLowerCase();
			if (args.length > 3)
				runMilliSec = args[3];
			long millisec = 30000;
			try {
				// A non-numeric value leaves the 30000 ms default.
				millisec = Long.parseLong(runMilliSec);
			} catch (Exception e) {
			}
			// Sleeps shorter than 10 seconds are raised, so "5000" becomes 10000.
			if (millisec < 10000)
				millisec = 10000;
			indexer = new IndexSMD2();
			indexer.logOut("START Indexing Music MetaDB daemon");
			indexer.logOut("Parsing config xml : " + configXML);
			indexer.parseConfig(configXML, true);
			// In batch mode the loop breaks after one pass. In any other mode it repeats forever,
			// and exceptions are logged without stopping the loop.
			while (true) {
				try {
					indexer.makeIndexOfSection(runSection);
					if (runMode.equalsIgnoreCase("batch"))
						break;
					indexer.logOut("Job complete.");
					Thread.sleep(millisec);
				} catch (Exception e) {
					indexer.logOut("Stop Indexing MetaDB daemon : caught a "
							+ e.getClass() + "\n with message: "
							+ e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("Finished Indexing MetaDB daemon.");
			System.out.println();
		}
	}
}
