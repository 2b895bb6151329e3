/*
 * Keeps three in-memory search indexes (artist, title, track) and a low-priority background thread
 * that refreshes them. init creates the indexes, publishes them as servlet-context attributes,
 * parses the config, flags for loading each index whose section has an IndexPath, and starts the
 * thread. On each pass, run fetches flagged playable and iseml codes from the database through
 * getPlayablePath, reloads flagged RAM indexes, and, unless indexing is stopped, runs
 * makeIndexOfSection, which applies SQL-driven deletes and additions to both a working index
 * directory and the matching RAM index. doGet only sets flags that the thread reads, and destroy
 * ends the loop and closes the indexes.
 */
package com.weldatra.lucene;

import com.weldatra.siren.analysis.SirenAnalyzer;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * Servlet implementation class RamIndexHandler
 */
public class RamIndexHandler extends HttpServlet implements Runnable {
	private static final long serialVersionUID = 1L;

	/**
	 * Loop condition for run; cleared by destory, so the thread leaves the loop after its current
	 * pass.
	 */
	private boolean threadContinue = true;
	/**
	 * Starts true, so no SQL indexing runs until an indexingstop request arrives with a target
	 * other than "true".
	 */
	private boolean isStopIndexing = true;

	private Thread thread;

	/**
	 * The same objects are stored in the servlet context, and makeIndexOfSection and destory fetch
	 * them back by attribute name.
	 */
	private RamIndex artistRamIndex;
	private RamIndex trackRamIndex;
	private RamIndex titleRamIndex;

	/**
	 * Set by init and doGet and cleared by run once the matching loadAny call returns; init
	 * overwrites these initial values.
	 */
	private boolean artistIndexChanged = true;
	private boolean trackIndexChanged = true;
	private boolean titleIndexChanged = true;

	/**
	 * Filled from the codeNM column by getPlayablePath and also published as context attributes of
	 * the same base name.
	 */
	private String playableArtistPath = "";
	private String playableTrackPath = "";
	private String playableTitlePath = "";

	/**
	 * Start true, so the first pass of run fetches every code; each stays set until its fetch
	 * succeeds and is retried on every later pass.
	 */
	private boolean playableArtistChanged = true;
	private boolean playableTrackChanged = true;
	private boolean playableTitleChanged = true;

	private String isemlArtistPath = "";
	private String isemlTrackPath = "";

	private boolean isemlArtistChanged = true;
	private boolean isemlTrackChanged = true;

	/**
	 * Parsed once in init; the indexpath action of doGet changes it while the thread is running.
	 */
	private RamIndexConf conf;
	private String configXmlFile;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public RamIndexHandler() {
		super();
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init must run first so that getInitParameter and getServletContext work below.
		super.init(config);

		ServletContext context = config.getServletContext();

		artistRamIndex = new RamIndex();
		trackRamIndex = new RamIndex();
		titleRamIndex = new RamIndex();

		// These attribute names are the lookup keys used by makeIndexOfSection and destory.
		context.setAttribute("artistRamIndex", artistRamIndex);
		context.setAttribute("trackRamIndex", trackRamIndex);
		context.setAttribute("titleRamIndex", titleRamIndex);

		/*
		 * load config XML
		 */
		configXmlFile = this.getInitParameter("configFile");
		// A missing init parameter becomes "", which is still passed to parseConfig.
		if (configXmlFile == null)
			configXmlFile = "";

		conf = new RamIndexConf();
		conf.parseConfig(configXmlFile);

		// Reset before the scan, so only sections that have a non-blank IndexPath get loaded on
		// the first pass.
		artistIndexChanged = false;
		trackIndexChanged = false;
		titleIndexChanged = false;

		/*
		 * mark RAM indexes to load for sections that have an index path
		 */
		HashMap<String, Object> sectionMap = conf.getSectionMap();
		Iterator<String> iterator = sectionMap.keySet().iterator();

		while (iterator.hasNext()) {
			String sectionNM = iterator.next();
			// Each section value is a map keyed by config names such as IndexPath, Partition, the
			// Lock/Select/Complete SQL strings and the Document* class names.
			HashMap<String, Object> hashMap = (HashMap<String, Object>) sectionMap.get(sectionNM);
			String indexPath = (String) hashMap.get("IndexPath");
			if (indexPath == null)
				indexPath = "";
			else
				indexPath = indexPath.trim();

			// A blank or whitespace-only path leaves the flag false; sections other than the three
			// named ones are ignored here.
			if (indexPath.length() > 0) {
				/*
				 * if index name is artist
				 */
				if (sectionNM.equals("qmartist")) {
					artistIndexChanged = true;
				}
				/*
				 * else if index name is title
				 */
				else if (sectionNM.equals("qmtitle")) {
					titleIndexChanged = true;
				}
				/*
				 * else if index name is track
				 */
				else if (sectionNM.equals("qmtrack")) {
					trackIndexChanged = true;
				}
			}
		}

		/*
		 * thread start
		 */
		thread = new Thread(this);
		// The thread starts last, so conf and the flags are already set when run first reads them.
		thread.setPriority(java.lang.Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * One pass fetches codes, then reloads RAM indexes, then optionally indexes from SQL, then
	 * sleeps; any exception inside a pass is printed and the loop goes on.
	 */
	public void run() {

		while (threadContinue) {
			try {
				/*
				 * check if playableArtist is changed
				 */
				if (playableArtistChanged) {
					// If getPlayablePath returns false, the flag stays set and the same fetch is
					// tried again on the next pass.
					String playableName = conf.getPlayableCode("playableArtist");
					boolean isSuccess = getPlayablePath(playableName, conf.getDataSourceName());
					if (isSuccess) {
						playableArtistChanged = false;
					}
				}

				/*
				 * check if playableTitle is changed
				 */
				if (playableTitleChanged) {
					String playableName = conf.getPlayableCode("playableTitle");
					boolean isSuccess = getPlayablePath(playableName, conf.getDataSourceName());
					if (isSuccess) {
						playableTitleChanged = false;
					}
				}

				/*
				 * check if playableTrack is changed
				 */
				if (playableTrackChanged) {
					String playableName = conf.getPlayableCode("playableTrack");
					boolean isSuccess = getPlayablePath(playableName, conf.getDataSourceName());
					if (isSuccess) {
						playableTrackChanged = false;
					}
				}

				/*
				 * check if isemlArtist is changed
				 */
				if (isemlArtistChanged) {
					String playableName = conf.getPlayableCode("isemlArtist");
					boolean isSuccess = getPlayablePath(playableName, conf.getDataSourceName());
					if (isSuccess) {
						isemlArtistChanged = false;
					}
				}

				/*
				 * check if isemlTrack is changed
				 */
				if (isemlTrackChanged) {
					String playableName = conf.getPlayableCode("isemlTrack");
					boolean isSuccess = getPlayablePath(playableName, conf.getDataSourceName());
					if (isSuccess) {
						isemlTrackChanged = false;
					}
				}

				/*
				 * load artist RAM index
				 */
				if (artistIndexChanged) {
					// The flag is cleared only after loadAny returns; if it throws, the catch
					// below skips the clear, so the load is retried on the next pass.
					artistRamIndex.loadAny(conf.makeIndexDirectory("qmartist"));
					artistIndexChanged = false;
				}
				/*
				 * load title RAM index
				 */
				if (titleIndexChanged) {
					titleRamIndex.loadAny(conf.makeIndexDirectory("qmtitle"));
					titleIndexChanged = false;
				}
				/*
				 * load track RAM index
				 */
				if (trackIndexChanged) {
					trackRamIndex.loadAny(conf.makeIndexDirectory("qmtrack"));
					trackIndexChanged = false;
				}

				/*
				 * if indexingStop flag is reset
				 */
				if (!isStopIndexing)
					makeIndexOfSection();

				// 20000 ms, so passes start about 20 seconds apart; an interrupt is printed and
				// the loop continues while threadContinue is true.
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				System.out.println("  RamIndexHandler.run() InterruptedExcepion :  ==");
				e.printStackTrace();
			} catch (Exception e) {
				System.out.println("  RamIndexHandler.run() Excepion :  ==");
				e.printStackTrace();
			}
		}
	}

	/**
	 * For every section and every partition, runs a delete phase and then an add phase, each
	 * applied first to the on-disk working index and then to the section's RAM index; the
	 * deprecated Class.newInstance calls are why warnings are suppressed.
	 */
	@SuppressWarnings("deprecation")
	public void makeIndexOfSection() {
		// One connection and statement serve all sections and partitions; they are opened lazily
		// and closed only in the outer finally.
		InitialContext ctx = null;
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement ptmt = null;
		ResultSet rs = null;

		int processCount = 0;
		int lockCount = 0;

		try {
			ServletContext context = this.getServletContext();
			String docBuilderName;
			String docIndexerName;
			String docDeleterName;

			String workIndexPath;

			HashMap<String, Object> sectionMap = conf.getSectionMap();
			Iterator<String> iterator = sectionMap.keySet().iterator();

			while (iterator.hasNext()) {
				String sectionNM = iterator.next();
				System.out.println("\n== Started to Indexing : " + sectionNM);

				String ramIndexName = "";
				/*
				 * if index name is artist
				 */
				if (sectionNM.equals("qmartist"))
					ramIndexName = "artistRamIndex";
				/*
				 * else if index name is title
				 */
				else if (sectionNM.equals("qmtitle"))
					ramIndexName = "titleRamIndex";
				/*
				 * else if index name is track
				 */
				else if (sectionNM.equals("qmtrack"))
					ramIndexName = "trackRamIndex";
				/*
				 * if index is not supported
				 */
				else
					ramIndexName = "";

				// Fetches the RAM index that init registered under this attribute name.
				RamIndex ramIndex = (RamIndex) context.getAttribute(ramIndexName);
				HashMap<String, Object> hashMap = (HashMap<String, Object>) sectionMap.get(sectionNM);

				// With no Partition map, a single partition with empty name and value is used, so
				// each SQL string gets only a trailing space and the section's base directory is
				// indexed.
				HashMap<String, String> partMap = (HashMap<String, String>) hashMap.get("Partition");
				if (partMap == null) {
					partMap = new HashMap<String, String>();
					partMap.put("", "");
				}

				Iterator<String> partIter = partMap.keySet().iterator();
				while (partIter.hasNext()) {
					String partName = partIter.next();
					// partValue is appended after a space to every lock, select and complete SQL
					// string for this partition.
					String partValue = partMap.get(partName);

					// The working index path is built per section and partition, so each partition
					// writes its own directory.
					workIndexPath = conf.makeIndexDirectory(sectionNM, partName);
					logOut("Indexing : " + workIndexPath);

					/*
					 * DB Connection
					 */

					// Create a Connection from the configured DataSource
					if (conn == null || conn.isClosed()) {
						// A statement left over from an earlier connection is closed before a new
						// one is created.
						try {
							if (stmt != null)
								stmt.close();
						} catch (Exception e) {
						}

						if (ctx == null)
							ctx = new InitialContext();

						DataSource ds = (DataSource) ctx.lookup(conf.getDataSourceName());
						conn = ds.getConnection();
						// Scroll-insensitive so rs.beforeFirst() can rewind the result set and
						// replay the same rows into the RAM index.
						stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					}

					/*
					 * DELETE Operation ====================================
					 */

					java.util.Date start = new java.util.Date();

					// The value "NOOP" skips the step; otherwise the update's row count is kept in
					// lockCount for the summary line.
					String lockForDelete = (String) hashMap.get("LockForDelete");
					/*
					 * Lock Records
					 */
					if (!lockForDelete.equals("NOOP")) {
						lockCount = stmt.executeUpdate(lockForDelete + " " + partValue);
						logOut("Lock Deleting records : " + lockCount);
					} else {
						lockCount = 0;
					}

					/*
					 * get deleter object
					 */
					docDeleterName = (String) hashMap.get("DocumentDeleter");
					// The deleter class is named in the config and is created by reflection, so it
					// needs a public no-argument constructor.
					DocumentDeleter deleter = (DocumentDeleter) Class.forName(docDeleterName).newInstance();

					String selectForDelete = (String) hashMap.get("SelectForDelete");

					try {
						/*
						 * get Records to Delete
						 */
						if (!selectForDelete.equals("NOOP")) {
							// The same rows drive deletion from the working index and then, after
							// rewinding, from the RAM index; processCount ends as the RAM pass
							// count.
							rs = stmt.executeQuery(selectForDelete + " " + partValue);
							logOut("Deleting documents... <" + workIndexPath + ">");
							deleter.openIndex(workIndexPath);
							deleter.setIndexName(sectionNM);
							processCount = deleter.deleteIndex(rs);

							rs.beforeFirst();
							logOut("Deleting documents... <RAMINDEX>");
							deleter.openIndex(ramIndex.getDirectory());
							processCount = deleter.deleteIndex(rs);
						}

						// The complete step runs only if both delete passes finished; on an
						// exception it is skipped, the message is printed, and the add phase still
						// runs.
						String completeDelete = (String) hashMap.get("CompleteDelete");
						/*
						 * Unlock : delete Records
						 */
						if (!completeDelete.equals("NOOP")) {
							logOut("Unlock Deleting records");
							// processCount is overwritten by the update count, so the summary
							// prints locked/completed, e.g. 5 locked and 5 completed gives "5/5".
							processCount = stmt.executeUpdate(completeDelete + " " + partValue);
						}

						System.out.print("=== Complete Deleting Index [" + sectionNM + "] : " + lockCount + "/"
								+ processCount);
						java.util.Date end = new java.util.Date();
						// Integer division truncates, e.g. 2500 ms prints as 2 seconds.
						System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");
					} catch (Exception e) {
						System.out.println("Deleting Index ERROR : " + e.getMessage());
					} finally {
						// closeIndex runs even after a failure; rs is set to null so the outer
						// finally does not close it again.
						deleter.closeIndex();

						try {
							if (rs != null)
								rs.close();
						} catch (Exception e) {
						}
						rs = null;
					}

					/*
					 * ADD Operation ========================================
					 */

					start = new java.util.Date();

					// The add phase follows the same lock, select, index twice, complete order as
					// the delete phase.
					String lockForNew = (String) hashMap.get("LockForNew");
					/*
					 * Lock Records
					 */
					if (!lockForNew.equals("NOOP")) {
						lockCount = stmt.executeUpdate(lockForNew + " " + partValue);
						logOut("Lock Building records : " + lockCount);
					} else {
						lockCount = 0;
					}

					String selectForNew = (String) hashMap.get("SelectForNew");
					// SelectForNew has no NOOP check, so this query is always executed.
					rs = stmt.executeQuery(selectForNew + " " + partValue);

					/*
					 * detail info query statement
					 */
					String detailForNew = (String) hashMap.get("DetailForNew");
					// The optional detail statement is handed to each SQLSourceLoader, or null
					// when the config says NOOP.
					if (detailForNew.equals("NOOP"))
						ptmt = null;
					else
						ptmt = conn.prepareStatement(detailForNew);

					/*
					 * get Builder/Indexer object
					 */
					docBuilderName = (String) hashMap.get("DocumentBuilder");
					docIndexerName = (String) hashMap.get("DocumentIndexer");
					// The indexer and builder classes also come from the config by reflection.
					DocumentIndexer indexer = (DocumentIndexer) Class.forName(docIndexerName).newInstance();
					DocumentBuilder builder = (DocumentBuilder) Class.forName(docBuilderName).newInstance();

					try {
						/*
						 * build document
						 */

						logOut("Building documents... <" + workIndexPath + ">");

						// makeIndex consumes the loader, which wraps the rows, builder and detail
						// statement, and returns the number of documents processed.
						SQLSourceLoader loader = new SQLSourceLoader(rs, builder, ptmt);
						indexer.openIndex(workIndexPath, new SirenAnalyzer(true));
						indexer.setIndexName(sectionNM);
						processCount = indexer.makeIndex(loader);

						// Rewinds the rows and builds a fresh loader so the same documents are
						// written again, this time into the RAM index's directory.
						rs.beforeFirst();
						logOut("Deleting documents... <RAMINDEX>");

						loader = new SQLSourceLoader(rs, builder, ptmt);
						indexer.openIndex(ramIndex.getDirectory(), new SirenAnalyzer(true));
						processCount = indexer.makeIndex(loader);

						logOut(processCount + " documents added");

						String completeNew = (String) hashMap.get("CompleteNew");
						/*
						 * Unlock : add Records
						 */
						if (!completeNew.equals("NOOP")) {
							logOut("Unlock Building records");
							// Runs only after both index passes succeed; its update count replaces
							// processCount for the summary.
							processCount = stmt.executeUpdate(completeNew + " " + partValue);
						}

						System.out.print("=== Complete Building Index [" + sectionNM + partName + "] : " + lockCount
								+ "/" + processCount);
						java.util.Date end = new java.util.Date();
						System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");
					} catch (Exception e) {
						System.out.println("Building Index ERROR : " + e.getMessage());
						e.printStackTrace();
					} finally {
						// Closing the indexer is timed separately and done even when building
						// failed.
						java.util.Date closingStart = new java.util.Date();
						indexer.closeIndex();
						java.util.Date closingEnd = new java.util.Date();
						System.out.println("===== Index [" + sectionNM + partName + "] CLOSING Elepsed "
								+ ((closingEnd.getTime() - closingStart.getTime()) / 1000) + " Seconds]");

						try {
							if (rs != null)
								rs.close();
						} catch (Exception e) {
						}
						rs = null;

						try {
							if (ptmt != null)
								ptmt.close();
						} catch (Exception e) {
						}
						// Reset so the next partition starts without a stale statement and the
						// outer finally does not close it twice.
						ptmt = null;
					}
				}
			}
		} catch (Exception e) {
			// An exception that escapes the inner blocks, such as a failing lock update or
			// connection, ends all remaining sections and partitions for this call.
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Each close has its own try, so a failure closing one resource does not skip the
			// rest.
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
				if (ptmt != null)
					ptmt.close();
			} catch (Exception e) {
			}

			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}

			try {
				if (ctx != null)
					ctx.close();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * read the playable code paths from QMCommonCode and publish them as
	 * servlet context attributes
	 */
	private boolean getPlayablePath(String playableName, String dataSourceName) {
		// Opens its own JNDI context and connection on each call and closes them in finally.
		InitialContext ctx = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean bResult = false;
		try {
			ServletContext context = this.getServletContext();

			ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(dataSourceName);
			conn = ds.getConnection();

			// Query the code table for the requested playable code
			String sQuery = "SELECT codeCD, codeNM FROM QMCommonCode WHERE codeTY='playable' AND codeCD=?";
			// The playable name is bound as a parameter; more than one row can match, and each is
			// handled below.
			stmt = conn.prepareStatement(sQuery);
			stmt.setString(1, playableName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Lowercased before comparison, so "PlayableArtist" in the table becomes
				// "playableartist" and matches.
				String codeCD = rs.getString("codeCD").toLowerCase();
				String codeNM = rs.getString("codeNM");

				/*
				 * update playableArtistPath value
				 */
				if (codeCD.equals("playableartist")) {
					playableArtistPath = codeNM;
					context.setAttribute("playableArtist", playableArtistPath);
					System.out.println("=== playableArtist : <" + playableArtistPath + ">");
				}
				/*
				 * update playableTrackPath value
				 */
				else if (codeCD.equals("playabletrack")) {
					playableTrackPath = codeNM;
					context.setAttribute("playableTrack", playableTrackPath);
					System.out.println("=== playableTrack : <" + playableTrackPath + ">");
				}
				/*
				 * update playableTitlePath value
				 */
				else if (codeCD.equals("playabletitle")) {
					playableTitlePath = codeNM;
					context.setAttribute("playableTitle", playableTitlePath);
					System.out.println("=== playableTitle : <" + playableTitlePath + ">");
				}
				/*
				 * update isemlArtistPath value
				 */
				else if (codeCD.equals("isemlartist")) {
					isemlArtistPath = codeNM;
					context.setAttribute("isemlArtist", isemlArtistPath);
					System.out.println("=== isemlArtist : <" + isemlArtistPath + ">");
				}
				/*
				 * update isemlTrackPath value
				 */
				else if (codeCD.equals("isemltrack")) {
					isemlTrackPath = codeNM;
					context.setAttribute("isemlTrack", isemlTrackPath);
					System.out.println("=== isemlTrack : <" + isemlTrackPath + ">");
				}
			}

			// Also true when no row matched, so the caller's flag is cleared without any attribute
			// changing.
			bResult = true;
		} catch (NamingException ne) {
			System.out.println("====== getPlayablePath NamingException : ===========");
			ne.printStackTrace();
		} catch (SQLException se) {
			System.out.println("====== getPlayablePath SQLException : =============");
			se.printStackTrace();
		} catch (Exception e) {
			System.out.println("====== getPlayablePath Exception : ============");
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
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}

			try {
				if (ctx != null)
					ctx.close();
			} catch (Exception e) {
			}
		}

		return bResult;
	}

	/**
	 * Only sets flags or config values shared with the thread, which acts on them in its next
	 * pass; unknown actions or targets change nothing and still answer "success" wrapped in HTML
	 * tags.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		/*
		 * set return data format of response
		 */
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		String strResult = "success";

		String action = request.getParameter("action");
		if (action == null)
			action = "";
		String target = request.getParameter("target");
		if (target == null)
			target = "";

		/*
		 * if action is "playablechange"
		 */
		if (action.equals("playablechange")) {
			/*
			 * if target is "artist"
			 */
			if (target.equals("artist")) {
				// Picked up by run on its next pass, which re-reads the code from the database.
				playableArtistChanged = true;
			}
			/*
			 * else if target is "title"
			 */
			else if (target.equals("title")) {
				playableTitleChanged = true;
			}
			/*
			 * else if target is "track"
			 */
			else if (target.equals("track")) {
				playableTrackChanged = true;
			}
			/*
			 * else if target is "all"
			 */
			else if (target.equals("all")) {
				playableArtistChanged = true;
				playableTitleChanged = true;
				playableTrackChanged = true;
			}
		}
		/*
		 * else if action is "isemlchange"
		 */
		else if (action.equals("isemlchange")) {
			/*
			 * if target is "artist"
			 */
			if (target.equals("artist")) {
				isemlArtistChanged = true;
			}
			/*
			 * else if target is "track"
			 */
			else if (target.equals("track")) {
				isemlTrackChanged = true;
			}
			/*
			 * else if target is "all"
			 */
			else if (target.equals("all")) {
				isemlArtistChanged = true;
				isemlTrackChanged = true;
			}
		}
		/*
		 * else if action is "indexpath"
		 */
		else if (action.equals("indexpath")) {
			// A missing path parameter is stored as "".
			String indexPath = request.getParameter("path");
			if (indexPath == null)
				indexPath = "";

			String sectionNM = "";

			if (target.equals("base"))
				sectionNM = "base";
			else if (target.equals("artist"))
				sectionNM = "qmartist";
			else if (target.equals("title"))
				sectionNM = "qmtitle";
			else if (target.equals("track"))
				sectionNM = "qmtrack";
			else
				sectionNM = "";

			// An unrecognised target passes "" as the section name; this sets no changed flag, so
			// an indexchange request is what makes run reload the index.
			conf.setIndexPath(sectionNM, indexPath);
		}
		/*
		 * else if action is "indexchange"
		 */
		else if (action.equals("indexchange")) {
			/*
			 * if target is "artist"
			 */
			if (target.equals("artist")) {
				// Unlike the other actions, indexchange has no "all" target.
				artistIndexChanged = true;
			}
			/*
			 * else if target is "title"
			 */
			else if (target.equals("title")) {
				titleIndexChanged = true;
			}
			/*
			 * else if target is "track"
			 */
			else if (target.equals("track")) {
				trackIndexChanged = true;
			}
		}
		/*
		 * else if action is "indexingstop"
		 */
		else if (action.equals("indexingstop")) {
			// Any target other than "true", including a missing one, turns SQL indexing on.
			if (target.equals("true"))
				isStopIndexing = true;
			else
				isStopIndexing = false;
		}
		/*
		 * else if action is "help"
		 */
		else if (action.equals("help")) {
			// Usage text returned inside the HTML body, with lines separated by <br/>.
			strResult = "SERVLET_NAME?action=indexpath&target=artist&path=xxxxx/xxxx (target=artist OR track OR title )<br/>";
			strResult += "SERVLET_NAME?action=indexchange&target=artist (target=artist OR track OR title )<br/>";
			strResult += "SERVLET_NAME?action=playablechange&target=artist (target=artist OR track OR title OR all)<br/>";
			strResult += "SERVLET_NAME?action=indexingstop&target=true (target=true, false)<br/>";
		}

		String responseString = "<html><head></head><body>" + strResult + "</body></html>";
		out.println(responseString);

	}

	/*
	 * servlet container shutdown hook
	 */
	@Override
	public void destroy() {
		// Called by the container at shutdown; all the work is in destory.
		destory();
	}

	/**
	 * Clears the loop flag, then closes each RAM index and removes it from the context.
	 */
	public void destory() {
		/*
		 * flag : finish thread
		 */
		threadContinue = false;

		RamIndex ramIndex = null;
		ServletContext servletContext = this.getServletContext();

		System.out.println("=== DISTORY RAMINDEX =================================================");

		/*
		 * destroy artist RAM index
		 */
		ramIndex = (RamIndex) servletContext.getAttribute("artistRamIndex");
		// Looked up by the attribute names init registered.
		ramIndex.close();
		servletContext.removeAttribute("artistRamIndex");

		System.out.println(">> Distoried artistRamIndex");

		/*
		 * destroy track RAM index
		 */
		ramIndex = (RamIndex) servletContext.getAttribute("trackRamIndex");
		ramIndex.close();
		servletContext.removeAttribute("trackRamIndex");

		System.out.println(">> Distoried trackRamIndex");

		/*
		 * destroy title RAM index
		 */
		ramIndex = (RamIndex) servletContext.getAttribute("titleRamIndex");
		ramIndex.close();
		servletContext.removeAttribute("titleRamIndex");

		System.out.println(">> Distoried titleRamIndex");

		System.out.println("======================================================================");
	}

	private void logOut(String message) {
		// Prefixes each message with the current date and time and a closing bracket.
		System.out.println(new Date().toString() + "] " + message);
	}
}
