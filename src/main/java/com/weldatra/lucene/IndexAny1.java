/*
 * Runs a database-to-index batch job. main reads the command-line options, loads the XML settings
 * into an IndexAnyConf, then calls makeIndexOfSection once in batch mode, or repeatedly with a
 * sleep in any other mode. For each chosen section, makeIndexOfSection runs that section's SQL to
 * lock and select records, feeds the rows through a DocumentBuilder and DocumentIndexer loaded by
 * class name, then runs the completion SQL. The shared conf must be filled by parseConfig before
 * indexing, because section maps and the base directory come from it.
 */
package com.weldatra.lucene;

import com.weldatra.util.TextHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

public class IndexAny1 {
	/**
	 * Index date kept between calls; getIndexStep treats an empty value as meaning no index date
	 * has been set yet.
	 */
	String curIndexDate = "";
	/**
	 * Settings shared by every method here; the constructor creates an empty one and parseConfig
	 * fills it.
	 */
	IndexAnyConf conf = null;

	public IndexAny1() {
		this.conf = new IndexAnyConf();
	}

	public void logOut(String str) {
		System.out.println((new Date().toString()) + "] " + str);
	}

	public Connection getConnection() {
		return conf.getConnection();
	}

	/**
	 * The result depends only on indexBaseDir with every "?" removed, so a base of "idx?/" yields
	 * "idx/"; the YMD argument does not change it.
	 */
	public String getBaseIndexDirectory(String YMD) {
		return TextHandler.replace(this.conf.indexBaseDir, "?", "");
	}

	/**
	 * Writes the "qboxindex.ok" marker that checkIndexDirectory looks for; an IOException from
	 * opening or writing goes to the caller.
	 */
	public void makeSuccessFile(String dirDate) throws IOException {
		String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";
		File file = new File(fileName);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}

	/**
	 * Generates a JSP scriptlet with one String variable per section, named by LocationName and
	 * holding the base directory plus IndexFile. Nothing is written when no IndexJSP path is
	 * configured, and any exception is dropped silently.
	 */
	public void makeIndexConfigFile(String dateYMD) {
		String jspFileName = this.conf.jspFileName;
		if (jspFileName == null || jspFileName.length() == 0)
			return;

		StringBuffer bufJSP = new StringBuffer();
		String indexFile;
		String locationName;
		String baseIndexDir = getBaseIndexDirectory(dateYMD);
		// Backslashes are doubled so that they survive inside the generated Java string literal,
		// e.g. a directory of C:\idx\ is emitted as C:\\idx\\.
		baseIndexDir = TextHandler.replace(baseIndexDir, "\\", "\\\\");

		try {
			bufJSP.append("<%\n");
			HashMap sectionMap = conf.getSectionMap();
			Iterator iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				String sectionName = (String) iterator.next();
				HashMap hashMap = (HashMap) sectionMap.get(sectionName);
				indexFile = (String) hashMap.get("IndexFile");
				locationName = (String) hashMap.get("LocationName");
				bufJSP.append("    String ").append(locationName).append("=\"").append(baseIndexDir).append(indexFile)
						.append("\";\n");
			}
			bufJSP.append("%>\n");
			dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");
		} catch (Exception e) {
		}
	}

	/**
	 * Overwrites the file with the content in the given encoding; failures are only printed, so
	 * callers cannot tell whether the write succeeded.
	 */
	public void dumpToFile(String filepath, String content, String encoding) {
		try {
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			System.out.println("dumpToFile:" + e.getMessage());
		}
	}

	/**
	 * Indexes the named section, or every section when the name is "all". A single connection and
	 * Statement serve all sections, while the ResultSet and PreparedStatement are opened and
	 * closed once per section. The query value "NOOP" skips the lock, detail or complete step.
	 */
	public void makeIndexOfSection(String indexSectionName) {
		String sectionName;
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		String query, temp;
		ResultSet rs = null;
		int lockCount = 0;
		int indexCount;
		DocumentBuilder builder;
		DocumentIndexer indexer;
		HashMap hashMap = null;
		HashMap sectionMap = null;
		String indexFileName;

		try {
			conn = this.getConnection();
			stmt = conn.createStatement();

			sectionMap = this.conf.getSectionMap();
			Iterator iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				Date start = new Date();

				sectionName = (String) iterator.next();

				// The name is compared case-insensitively, so "News" and "news" both match a
				// section keyed "news"; "all" must be lower case, and main lowercases its
				// argument.
				if (indexSectionName.equals("all") == false && indexSectionName.equalsIgnoreCase(sectionName) == false)
					continue;

				hashMap = (HashMap) sectionMap.get(sectionName);

				indexFileName = (String) hashMap.get("IndexFile");
				indexFileName = getBaseIndexDirectory("") + indexFileName;
				logOut("Indexing : " + indexFileName);

				///////////////////// Lock NEWBIE records
				query = (String) hashMap.get("LockForNewQuery");
				// Only the lock step's update count is kept in lockCount, to be printed against
				// the completion count at the end.
				if (query.equals("NOOP") == false) {
					lockCount = stmt.executeUpdate(query);
					logOut("Lock records : " + lockCount);
				} else
					lockCount = 0;

				///////////////////// Select NEWBIE records
				query = (String) hashMap.get("SelectForNewQuery");
				rs = stmt.executeQuery(query);
				///////////////////// Make Document
				temp = (String) hashMap.get("SelectDetailQuery");
				// Without a detail query, the loader receives a null PreparedStatement and works
				// from the main result set alone.
				if (temp.equals("NOOP") == false) {
					pstmt = conn.prepareStatement(temp);
				} else
					pstmt = null;
				String docBuilderName = (String) hashMap.get("DocumentBuilder");
				String docIndexerName = (String) hashMap.get("DocumentIndexer");

				// Both classes need a public no-argument constructor and must implement the
				// matching interface, or the cast throws and the outer catch stops all remaining
				// sections.
				indexer = (DocumentIndexer) Class.forName(docIndexerName).newInstance();
				builder = (DocumentBuilder) Class.forName(docBuilderName).newInstance();
				SQLSourceLoader loader = new SQLSourceLoader(rs, builder, pstmt);
				///////////////////// INDEXING
				logOut("Add documents...");
				// openIndex runs outside the inner try, so a failure here skips closeIndex and
				// ends the loop for every remaining section.
				indexer.openIndex(indexFileName);
				indexer.setIndexName(sectionName);
				try {
					indexCount = indexer.makeIndex(loader);
					logOut(indexCount + " documents added");

					///////////////////// Complete NEWBIE records
					query = (String) hashMap.get("CompleteQuery");
					if (query.equals("NOOP") == false) {
						logOut("Unlock records");
						// indexCount is overwritten here with the update count of the completion
						// query, so the summary line shows locked versus completed rows, not
						// documents added.
						indexCount = stmt.executeUpdate(query);
					}
					System.out.print("===== Index [" + sectionName + "] Complete : " + lockCount + "/" + indexCount);
					Date end = new Date();
					System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");
				} catch (Exception e) {
					System.out.println("Make Index ERROR : " + e.getMessage());
					e.printStackTrace();
				} finally {
					// The index is closed whether or not indexing succeeded, and closing time is
					// logged on its own.
					Date closingStart = new Date();
					indexer.closeIndex();
					Date closingEnd = new Date();
					System.out.println("===== Index [" + sectionName + "] CLOSING Elepsed "
							+ ((closingEnd.getTime() - closingStart.getTime()) / 1000) + " Seconds]");

					try {
						if (rs != null)
							rs.close();
					} catch (Exception e) {
					}
					// Clearing rs and pstmt after each section stops the outer finally from
					// closing them a second time.
					rs = null;
					try {
						if (pstmt != null)
							pstmt.close();
					} catch (Exception e) {
					}
					pstmt = null;
				}
			}
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}
	}

	public void setIndexDate(String indexDate) {
		this.curIndexDate = indexDate;
	}

	public String getIndexDate() {
		return this.curIndexDate;
	}

	/**
	 * Returns the calendar's date as yyyyMMdd when the success marker exists, and an empty string
	 * when it does not.
	 */
	public String checkIndexDirectory(Calendar calendar) {
		String dateYMD, fileName;
		File file;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		dateYMD = formatter.format(calendar.getTime());

		fileName = getBaseIndexDirectory(dateYMD) + "qboxindex.ok";
		file = new File(fileName);
		if (file == null || file.isFile() == false)
			dateYMD = "";
		return dateYMD;
	}

	// return 1 or 0 depending on the index date, the make hour and the current index date
	public int getIndexStep(String indexDate) {
		// Returns 1 when indexDate is today. On an older or empty date it returns 0 during the
		// configured make hour; in other hours it returns 0 only while curIndexDate is empty. For
		// example, with makeHour 4 and an older date at 04:xx the result is 0, and at 10:xx with
		// curIndexDate set the result is 1.
		if (indexDate == null)
			indexDate = "";

		Calendar calendar = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strToday = formatter.format(calendar.getTime());

		int step = 1;

		if (strToday.equals(indexDate)) {
			// when index date is today
			step = 1;
		} else if (this.conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY)) {
			// when the current hour is the make hour
			step = 0;
		} else {
			if (curIndexDate.length() == 0)
				// when no index date has been set yet
				step = 0;
			else
				step = 1;
		}

		return step;
	}

	/**
	 * Creates a conf only if it is null, so a second call adds to and overwrites settings already
	 * loaded.
	 */
	public void parseConfig(String configXml, boolean isPrintSection) {
		if (this.conf == null)
			this.conf = new IndexAnyConf();

		this.conf.parseConfig(configXml);
		if (isPrintSection)
			this.conf.printSectionElement(System.out);
		logOut("Index base Dir : " + this.conf.indexBaseDir);
	}
	

	public static void main(String args[]) {
		long sleepMilliSec;
		String strSectionName = "all";
		String strMode = "batch";
		String strMilliSec = "30000";
		String configXml = "D:\\RawProject\\QBoxLib\\src\\IndexAny.xml";

		try {
			// Argument order is config path, section name, mode, then sleep milliseconds; any
			// trailing arguments may be left out.
			String usage = "java " + IndexAny1.class.getName() + " configxml [all|sectionName] [deamon|batch] [millisec]";

			if (args.length > 0)
				configXml = args[0];

			if (args.length > 1)
				strSectionName = args[1].toLowerCase();

			if (args.length > 2)
				strMode = args[2].toLowerCase();

			if (args.length > 3)
				strMilliSec = args[3];

			try {
				sleepMilliSec = Long.parseLong(strMilliSec);
			} catch (Exception e) {
				// A non-numeric value such as "abc" falls back to 30000 ms.
				sleepMilliSec = 3000 * 10;
			}

			// Sleep is clamped to at least 10 seconds, so "5000" becomes 10000.
			if (sleepMilliSec < 10000)
				sleepMilliSec = 10000;

			IndexAny1 indexAny = new IndexAny1();
			indexAny.logOut("START Indexing AnyBGM daemon");

			indexAny.logOut("Parsing config xml : " + configXml);
			indexAny.parseConfig(configXml, true);

			while (true) {
				try {
					// 인덱싱을한다.
					indexAny.makeIndexOfSection(strSectionName);

					// Batch mode leaves after one pass; any other mode loops forever, and an
					// exception in one pass is logged without stopping the loop.
					if (strMode.equalsIgnoreCase("batch"))
						break;

					indexAny.logOut("Job complete.");

					Thread.sleep(sleepMilliSec);
				} catch (Exception e) {
					indexAny.logOut(
							"AnyBGM daemon : caught a " + e.getClass() + "\n with message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("STOP Indexing AnyBGM daemon.");
			System.out.println();
		}
	}
	

}
