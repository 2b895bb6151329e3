/*
 * Runs a daemon that first refreshes per-member title and artist summary tables from QSLibrary,
 * then deletes and rebuilds search index entries for each configured section. main parses the XML
 * config once into the shared IndexMLDConf, then each pass calls makeLibraryTitleAndArtist
 * followed by makeIndexOfSection, sleeping between passes unless run in batch mode. The config
 * supplies database connections, the index base directory, image URL paths and a section map. Each
 * section names the SQL statements to run and the deleter, confirmer, builder and indexer classes,
 * which are loaded by reflection. Other helpers write a qboxindex.ok marker and a JSP file of
 * index locations, decide the index step from the date, and check jacket images over HTTP.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.DoingConfirmer;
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
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * The Indexer Class.
 * My Music Library Indexer
 */
public class IndexMLD1 {
	/**
	 * Empty means no index date has been recorded; getIndexStep treats that as a reason to build.
	 */
	String curIndexDate = "";
	/**
	 * Shared by every method for connections, paths and section definitions; filled by parseConfig
	 * before any indexing work.
	 */
	IndexMLDConf conf = null;

	public IndexMLD1() {
		this.conf = new IndexMLDConf();
	}

	/**
	 * Prefixes each message with the current time followed by "] ", so console output can be
	 * followed pass by pass.
	 */
	public void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}

	public Connection getConnection(boolean isServerCursor) {
		return conf.getConnection(isServerCursor);
	}

	/**
	 * Result is the configured base directory with every '?' removed; file and index names are
	 * appended to it directly without a separator.
	 */
	public String getBaseIndexDirectory(String YMD) {
		return TextHandler.replace(conf.indexBaseDir, "?", "");
	}

	/**
	 * Writes the word "success" into qboxindex.ok under the base directory, the same file that
	 * checkIndexDirectory tests for.
	 */
	public void makeSuccessFile(String dirDate) throws IOException {
		File file;

		String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";

		file = new File(fileName);
		FileOutputStream fos = new FileOutputStream(file);

		fos.write("success".getBytes());
		fos.close();
	}

	/**
	 * Writes a JSP scriptlet that declares one String variable per section, named by its
	 * LocationName and holding the base directory plus IndexFile. A null or empty jspFileName
	 * turns this step off.
	 */
	public void makeIndexConfigFile(String dateYMD) {
		String jspFileName = this.conf.jspFileName;

		if ((jspFileName == null) || (jspFileName.length() == 0))
			return;

		StringBuffer bufJSP = new StringBuffer();
		String baseIndexDir = getBaseIndexDirectory(dateYMD);

		// Backslashes are doubled so the path stays valid inside a Java string literal in the JSP,
		// for example a base directory of C:\idx\ becomes C:\\idx\\.
		baseIndexDir = TextHandler.replace(baseIndexDir, "\\", "\\\\");
		try {
			bufJSP.append("<%\n");

			HashMap<String, Object> sectionMap = conf.getSectionMap();
			Iterator<String> iterator = sectionMap.keySet().iterator();

			while (iterator.hasNext()) {
				String sectionName = (String) iterator.next();
				HashMap<String, Object> hashMap = (HashMap<String, Object>) sectionMap.get(sectionName);

				String indexFile = (String) hashMap.get("IndexFile");

				String locationName = (String) hashMap.get("LocationName");

				bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";\n");
			}

			bufJSP.append("%>\n");
			dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");
		} catch (Exception e) {
			// Any failure, such as a section map without the expected keys, ends the method
			// silently without writing the file.
			return;
		}
	}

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
	 * Copies distinct member/title rows whose idxState is 'M' into QSLibTitle, adding only those
	 * not already present. The caller owns conn: only the statements are closed here, and errors
	 * are printed and swallowed.
	 */
	public void makeLibraryTitle(Connection conn) {
		Statement stmt = null;
		PreparedStatement ptmt = null;
		ResultSet rs = null;

		try {
			System.out.println("START MAKE Library Title....");
			stmt = conn.createStatement();

			// Groups by member, title ID and title name, keeping the largest artist ID and name
			// and the smallest libraryID per group. The left join yields a null mapCNT when
			// QMTitle has no row, and the case expression turns that into 'N'.
			String sQuery = "SELECT o.memberID, o.titleID, o.titleNM, o.artistID, o.artistNM, o.libraryID, (case when t.mapCNT>0 then 'Y' else 'N' end) isMap"
					+ " FROM (SELECT memberID, titleID, titleNM, max(artistID) artistID, max(artistNM) artistNM, min(libraryID) libraryID"
					+ " FROM QSLibrary WHERE idxState='M' AND titleNM<>'' GROUP BY memberID, titleID, titleNM ) o"
					+ " left join QMTitle t on t.titleID=o.titleID";

			rs = stmt.executeQuery(sQuery);

			// Parameters 1 to 3 feed the existence check and 4 to 10 feed the insert, so memberID,
			// titleID and titleNM are bound twice per row. This lets reruns over the same 'M' rows
			// skip rows that already exist instead of adding duplicates.
			sQuery = "IF NOT EXISTS (SELECT * FROM QSLibTitle WHERE memberID=? AND titleID=? AND titleNM=?)" + " INSERT INTO QSLibTitle (memberID, titleID, titleNM, artistID, artistNM, libraryID, isMap)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)";

			ptmt = conn.prepareStatement(sQuery);

			while (rs.next()) {
				int memberID = rs.getInt("memberID");
				int titleID = rs.getInt("titleID");
				String titleNM = rs.getString("titleNM");
				int artistID = rs.getInt("artistID");
				String artistNM = rs.getString("artistNM");
				int libraryID = rs.getInt("libraryID");
				String isMap = rs.getString("isMap");

				ptmt.setInt(1, memberID);
				ptmt.setInt(2, titleID);
				ptmt.setString(3, titleNM);
				ptmt.setInt(4, memberID);
				ptmt.setInt(5, titleID);
				ptmt.setString(6, titleNM);
				ptmt.setInt(7, artistID);
				ptmt.setString(8, artistNM);
				ptmt.setInt(9, libraryID);
				ptmt.setString(10, isMap);
				// One round trip per source row, with no batching; the result set stays open on
				// the same connection while these inserts run.
				ptmt.executeUpdate();
			}

			System.out.println("FINISHED MAKE Library Title....");
		} catch (Exception e) {
			System.out.println("caught a " + e.getClass() + " makeLibraryTitle()\n with message: " + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
			try {
				if (ptmt != null) {
					ptmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Works the same way as makeLibraryTitle but for artists: it groups by member, artist ID and
	 * artist name, joins QMArtist for isMap, and inserts into QSLibArtist only when the row is
	 * absent.
	 */
	public void makeLibraryArtist(Connection conn) {
		Statement stmt = null;
		PreparedStatement ptmt = null;
		ResultSet rs = null;

		try {
			System.out.println("START MAKE Library Artist....");
			stmt = conn.createStatement();

			String sQuery = "SELECT o.memberID, o.artistID, o.artistNM, o.libraryID, (case when a.mapCNT>0 then 'Y' else 'N' end) isMap"
					+ " FROM (SELECT memberID, artistID, artistNM, min(libraryID) libraryID"
					+ " FROM QSLibrary WHERE idxState='M' AND artistNM<>'' GROUP BY memberID, artistID, artistNM ) o"
					+ " left join QMArtist a on a.artistID=o.artistID";

			rs = stmt.executeQuery(sQuery);

			// Positions 1 to 3 are the existence check and 4 to 8 are the inserted values, bound
			// in the same order in the loop below.
			sQuery = "IF NOT EXISTS (SELECT * FROM QSLibArtist WHERE memberID=? AND artistID=? AND artistNM=?)" + " INSERT INTO QSLibArtist (memberID, artistID, artistNM, libraryID, isMap)"
					+ " VALUES (?, ?, ?, ?, ?)";

			ptmt = conn.prepareStatement(sQuery);

			while (rs.next()) {
				int memberID = rs.getInt("memberID");
				int artistID = rs.getInt("artistID");
				String artistNM = rs.getString("artistNM");
				int libraryID = rs.getInt("libraryID");
				String isMap = rs.getString("isMap");

				ptmt.setInt(1, memberID);
				ptmt.setInt(2, artistID);
				ptmt.setString(3, artistNM);
				ptmt.setInt(4, memberID);
				ptmt.setInt(5, artistID);
				ptmt.setString(6, artistNM);
				ptmt.setInt(7, libraryID);
				ptmt.setString(8, isMap);
				ptmt.executeUpdate();
			}

			System.out.println("FINISHED MAKE Library Artist....");
		} catch (Exception e) {
			System.out.println("caught a " + e.getClass() + " makeLibraryArtist()\n with message: " + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
			try {
				if (ptmt != null) {
					ptmt.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Marks every 'N' row in QSLibrary as 'M' first, so that the title pass and the artist pass
	 * then read the same set of rows. This method opens the connection and closes it at the end.
	 */
	public void makeLibraryTitleAndArtist() {
		Connection conn = null;
		Statement stmt = null;

		try {
			String sQuery = "UPDATE QSLibrary SET idxState='M' WHERE idxState='N'";

			// conn is always null here, so this branch always opens a fresh server-cursor
			// connection.
			if (conn == null || conn.isClosed()) {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
				}
				conn = this.getConnection(true);
			}

			stmt = conn.createStatement();
			stmt.executeUpdate(sQuery);

			makeLibraryTitle(conn);

			// Reopens the connection only if the title pass left it closed. makeLibraryTitle
			// closes only its own statements, so normally the same connection is reused.
			if (conn == null || conn.isClosed()) {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
				}
				conn = this.getConnection(true);
			}
			makeLibraryArtist(conn);
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + " makeLibraryTitleAndArtist()\n with message: " + e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs the delete phase and then the build phase for each section whose name matches
	 * runSectionNM, or for every section when it is "all". Config values equal to "NOOP" skip that
	 * step. Each looked-up key must be present, because a null value makes the equals call throw
	 * and the outer catch ends the whole run.
	 */
	public void makeIndexOfSection(String runSectionNM) {
		Connection conn = null;
		Statement stmt = null;
		Statement stmt2 = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		HashMap<String, Object> hashMap = null;
		HashMap<String, Object> sectionMap = null;

		int processCount = 0;
		int lockCount = 0;

		try {
			sectionMap = this.conf.getSectionMap();
			Iterator<String> iterator = sectionMap.keySet().iterator();

			while (iterator.hasNext()) {
				String sectionNM = (String) iterator.next();

				// The check for "all" is case-sensitive, but main lowercases the argument, so
				// "ALL" on the command line still matches every section.
				boolean isMatched = (runSectionNM.equals("all")) ? true : runSectionNM.equalsIgnoreCase(sectionNM);

				if (isMatched == false)
					continue;

				System.out.println("\n== Started to Indexing : " + sectionNM);
				hashMap = (HashMap<String, Object>) sectionMap.get(sectionNM);

				HashMap<String, Object> partMap = (HashMap<String, Object>) hashMap.get("Partition");

				// A section without partitions is handled as one partition with an empty name and
				// value. The index file is then just IndexFile, and each SQL string gets only a
				// trailing space added.
				if (partMap == null) {
					partMap = new HashMap<String, Object>();
					partMap.put("", "");
				}

				Iterator<String> partIter = partMap.keySet().iterator();
				String indexFile = (String) hashMap.get("IndexFile");

				while (partIter.hasNext()) {
					String partName = (String) partIter.next();
					String partValue = (String) partMap.get(partName);
					String indexFileName = getBaseIndexDirectory("") + indexFile + partName;

					logOut("Indexing : " + indexFileName);
					// One connection and one scroll-insensitive, read-only statement are opened
					// lazily and then reused across all sections and partitions. They are reopened
					// only if the connection has been closed.
					if (conn == null || conn.isClosed()) {
						try {
							if (stmt != null) {
								stmt.close();
							}
						} catch (Exception e) {
						}
						conn = this.getConnection(true);
						stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					}

					Date start = new Date();
					String lockForDelete = (String) hashMap.get("LockForDelete");

					if (!lockForDelete.equals("NOOP")) {
						// The update count of the lock statement is kept only to report it as the
						// first number of the "lockCount/processCount" summary line.
						lockCount = stmt.executeUpdate(lockForDelete);
						logOut("Lock Deleting records : " + lockCount);
					} else {
						lockCount = 0;
					}

					String documentDeleter = (String) hashMap.get("DocumentDeleter");
					DocumentDeleter deleter = (DocumentDeleter) Class.forName(documentDeleter).newInstance();
					String doingConfirmer = (String) hashMap.get("DoingConfirmer");
					DoingConfirmer confirmer = null;

					if (!doingConfirmer.equals("NOOP")) {
						confirmer = (DoingConfirmer) Class.forName(doingConfirmer).newInstance();
						stmt2 = conn.createStatement();
					}

					String selectForDelete = (String) hashMap.get("SelectForDelete");

					try {
						if (!selectForDelete.equals("NOOP")) {
							rs = stmt.executeQuery(selectForDelete);
							logOut("Deleting documents...");
							deleter.openIndex(indexFileName);
							deleter.setIndexName(sectionNM);

							boolean isExist = false;

							// A row's index entry is deleted unless a confirmer exists and
							// reports, through the second statement, that the record still exists.
							// Without a confirmer every selected row is deleted.
							while (rs.next()) {
								if (confirmer == null) {
									isExist = false;
								} else {
									isExist = confirmer.isExist(rs, stmt2);
								}

								if (isExist == false) {
									deleter.deleteIndexAt(rs);
								}

								processCount++;
							}
						}

						String completeDelete = (String) hashMap.get("CompleteDelete");

						if (!completeDelete.equals("NOOP")) {
							logOut("Unlock Deleting records");
							// When CompleteDelete runs, its update count replaces the number of
							// rows walked, so the summary shows locked rows against unlocked rows.
							processCount = stmt.executeUpdate(completeDelete);
						}
						System.out.print("=== Complete Deleting Index [" + sectionNM + "] : " + lockCount + "/" + processCount);
						Date end = new Date();
						System.out.println("  [Elepsed " + (end.getTime() - start.getTime()) / 1000 + " Seconds]");
					} catch (Exception e) {
						System.out.println("Deleting Index ERROR : " + e.getMessage());
					} finally {
						// The deleter's index is closed even when selection or deletion failed. rs
						// is nulled so the finally block below does not close it a second time.
						deleter.closeIndex();
						try {
							if (rs != null) {
								rs.close();
							}
						} catch (Exception e) {
						}
						rs = null;
					}

					start = new Date();
					String lockForNew = (String) hashMap.get("LockForNew");

					if (!lockForNew.equals("NOOP")) {
						// The partition value is appended after a space, so it has to read as a
						// continuation of the configured SQL. The same suffix goes on SelectForNew
						// and CompleteNew, so all three work on the same slice of rows.
						lockCount = stmt.executeUpdate(lockForNew + " " + partValue);
						logOut("Lock Building records : " + lockCount);
					} else {
						lockCount = 0;
					}

					String selectForNew = (String) hashMap.get("SelectForNew");

					rs = stmt.executeQuery(selectForNew + " " + partValue);

					String detailForNew = (String) hashMap.get("DetailForNew");

					if (detailForNew.equals("NOOP")) {
						pstmt = null;
					} else // 상세 레코드정보......
					{
						// This per-row detail query is handed to SQLSourceLoader together with the
						// main result set. When it is "NOOP", the loader gets null instead.
						pstmt = conn.prepareStatement(detailForNew);
					}

					String docBuilderName = (String) hashMap.get("DocumentBuilder");
					String docIndexerName = (String) hashMap.get("DocumentIndexer");

					DocumentIndexer indexer = (DocumentIndexer) Class.forName(docIndexerName).newInstance();
					DocumentBuilder builder = (DocumentBuilder) Class.forName(docBuilderName).newInstance();
					SQLSourceLoader loader = new SQLSourceLoader(rs, builder, pstmt);

					logOut("Building documents...");
					// Each partition gets its own index at base directory + IndexFile + partition
					// name, analysed with a SirenAnalyzer built with true.
					indexer.openIndex(indexFileName, new SirenAnalyzer(true));
					indexer.setIndexName(sectionNM);

					try {
						indexer.setOptimizeType(true);
						// makeIndex returns the number of documents added. That count is logged
						// and then replaced by the CompleteNew update count when that statement
						// runs.
						processCount = indexer.makeIndex(loader);
						logOut(processCount + " documents added");

						String completeNew = (String) hashMap.get("CompleteNew");

						if (!completeNew.equals("NOOP")) {
							logOut("Unlock Building records");
							processCount = stmt.executeUpdate(completeNew + " " + partValue);
						}
						System.out.print("=== Complete Building Index [" + sectionNM + partName + "] : " + lockCount + "/" + processCount);
						Date end = new Date();
						System.out.println("  [Elepsed " + (end.getTime() - start.getTime()) / 1000 + " Seconds]");
					} catch (Exception e) {
						System.out.println("Building Index ERROR : " + e.getMessage());
						e.printStackTrace();
					} finally {
						// Closing is timed on its own because it is reported separately from the
						// build time, and it runs even if the build failed.
						Date closingStart = new Date();
						indexer.closeIndex();

						Date closingEnd = new Date();
						System.out.println("===== Index [" + sectionNM + partName + "] CLOSING Elepsed " + (closingEnd.getTime() - closingStart.getTime()) / 1000 + " Seconds]");

						try {
							if (rs != null) {
								rs.close();
							}
						} catch (Exception e) {
						}
						rs = null;
						try {
							if (pstmt != null) {
								pstmt.close();
							}
						} catch (Exception e) {
						}
						// rs and pstmt are nulled after closing so the next partition starts clean
						// and the outer finally does not close them again.
						pstmt = null;
					}
				} //END OF WHILE2
			} //END OF WHILE
		} catch (Exception e) {
			System.out.println("makeIndexOfSection : caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt2 != null) {
					stmt2.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the date that getIndexStep compares with; any non-empty value stops the "no date yet"
	 * rebuild case.
	 */
	public void setIndexDate(String indexDate) {
		this.curIndexDate = indexDate;
	}

	public String getIndexDate() {
		return this.curIndexDate;
	}

	/**
	 * 인덱스 경로에 qboxindex.ok 화일 확인
	 */
	public String checkIndexDirectory(Calendar calendar) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String dateYMD = formatter.format(calendar.getTime());
		String fileName = getBaseIndexDirectory(dateYMD) + "qboxindex.ok";
		File file = new File(fileName);

		dateYMD = (file == null || !file.isFile()) ? "" : dateYMD;
		return dateYMD;
	}

	/**
	 * Returns 1 when indexDate is today in yyyyMMdd form. Otherwise it returns 0 during the
	 * configured makeHour or when curIndexDate is empty, and 1 in every other case. For example,
	 * with makeHour 3, an indexDate from the day before and a current hour of 3, the result is 0.
	 * A null indexDate is treated as empty, so it can never equal today.
	 */
	public int getIndexStep(String indexDate) {
		int step = 0;
		if (indexDate == null)
			indexDate = "";

		Calendar calendar = new GregorianCalendar();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strToday = formatter.format(calendar.getTime());

		if (strToday.equals(indexDate)) {
			step = 1;
		} else if (this.conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY)) {
			step = 0; //create index....
		} else if (this.curIndexDate.length() == 0) {
			step = 0; //create index....
		} else {
			step = 1; //create index....done
		}
		return step;
	}

	/**
	 * Sends a GET for the large jacket URL and, only if that returns 200, a second GET for the
	 * small one. The result is "SUCCESS" when both answer 200, "FAILURE" for any other status, or
	 * a message describing the exception.
	 */
	public String isExistImageWithHttp(HttpClient httpClient, String jacketLarge, String jacketSmall) {
		GetMethod getMethod = null;
		int statusCode = 0;
		String processMsg = "FAILURE";
		String largeFull = conf.getImageFullPath(jacketLarge, false);
		String smallFull = conf.getImageFullPath(jacketSmall, false);

		// Prepare HTTP get
		try {
			getMethod = new GetMethod(largeFull);

			// Execute request. 
			statusCode = httpClient.executeMethod(getMethod);

			if (statusCode == HttpStatus.SC_OK) {
				// release.
				getMethod.releaseConnection();

				// Prepare HTTP get
				getMethod = new GetMethod(smallFull);

				// Execute request. 
				statusCode = httpClient.executeMethod(getMethod);

				if (statusCode == HttpStatus.SC_OK) {
					processMsg = "SUCCESS";
				}
			}
		} catch (HttpException e) {
			processMsg = "Fatal protocol violation: " + e.getMessage();
		} catch (IOException e) {
			processMsg = "Fatal transport error: " + e.getMessage();
		} finally {
			if (getMethod != null) {
				// release.
				getMethod.releaseConnection();
			}
		}
		return processMsg;
	}

	/**
	 * Checks both images by content type instead of status code: each must start with "image". A
	 * missing content type on the large image is logged and treated as empty, which gives
	 * "FAILURE".
	 */
	public String isExistImageWithURL(String jacketLarge, String jacketSmall) {
		String processMsg = "FAILURE";
		String largeFull = conf.getImageFullPath(jacketLarge, false);
		String smallFull = conf.getImageFullPath(jacketSmall, false);

		try {
			URL largeURL = new URL(largeFull);
			URLConnection conn = largeURL.openConnection();
			String contentType = conn.getContentType();

			((HttpURLConnection) conn).disconnect();
			if (contentType == null) {
				System.out.println("========================== ContentType is null: " + largeFull);
				contentType = "";
			}

			if (contentType.startsWith("image")) {
				URL smallURL = new URL(smallFull);
				conn = smallURL.openConnection();
				conn.setUseCaches(false);
				contentType = conn.getContentType();

				((HttpURLConnection) conn).disconnect();
				if (contentType != null && contentType.startsWith("image")) {
					processMsg = "SUCCESS";
				}
			}
		} catch (MalformedURLException me) {
			processMsg = "== MalformedURLException : " + me.getMessage();
		} catch (IllegalArgumentException ae) {
			processMsg = "== IllegalArgumentException : " + ae.getMessage();
		} catch (FileNotFoundException fe) {
			processMsg = "== FileNotFoundException : " + fe.getMessage();
		} catch (IOException ie) {
			processMsg = "== IOException : " + ie.getMessage();
			ie.printStackTrace();
		}

		return processMsg;
	}

	/**
	 * Creates the config holder if needed and parses the XML. When isPrintSection is true, it also
	 * prints the section elements to standard output.
	 */
	public void parseConfig(String configXml, boolean isPrintSection) {
		if (this.conf == null)
			this.conf = new IndexMLDConf();

		this.conf.parseConfig(configXml);

		if (isPrintSection == true) {
			this.conf.printSectionElement(System.out);
		}

		logOut("Index base Dir : " + this.conf.indexBaseDir);
	}

	/**
	 * The optional arguments are, in order: config path, section name, mode and sleep time in
	 * milliseconds. The section name and mode are lowercased.
	 */
	public static void main(String[] args) {
		String runSectionNM = "all";
		String strMode = "batch";
		String strMilliSecond = "30000";
		String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\bin\\indexMLD1.xml";

		try {
			if (args.length > 0)
				configXml = args[0];
			if (args.length > 1)
				runSectionNM = args[1].toLowerCase();
			if (args.length > 2)
				strMode = args[2].toLowerCase();

			if (args.length > 3)
				strMilliSecond = args[3];

			long sleepMilliSecond;

			try {
				sleepMilliSecond = Long.parseLong(strMilliSecond);
			} catch (Exception e) {
				// A sleep value that cannot be parsed falls back to 30000, and any value below
				// 10000 is raised to 10000. For example, "5000" ends up as a 10000 ms sleep.
				sleepMilliSecond = 30000;
			}

			if (sleepMilliSecond < 10000)
				sleepMilliSecond = 10000;

			IndexMLD1 indexMLD = new IndexMLD1();

			indexMLD.logOut("START Indexing My Music Library daemon");
			indexMLD.logOut("Parsing config xml : " + configXml);
			indexMLD.parseConfig(configXml, true);

			// In batch mode the loop ends after one full pass. In any other mode it logs, sleeps
			// and repeats. Exceptions inside a pass are logged and the loop continues.
			while (true) {
				try {
					indexMLD.makeLibraryTitleAndArtist();

					indexMLD.makeIndexOfSection(runSectionNM);

					if (strMode.equalsIgnoreCase("batch")) {
						break;
					}

					indexMLD.logOut("Job complete.");
					Thread.sleep(sleepMilliSecond);
				} catch (Exception e) {
					indexMLD.logOut("STOP Indexing My Music Library daemon : caught a " + e.getClass() + "\n with message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("FINISHED Indexing My Music Library daemon.");
			System.out.println();
		}
	}

}
