/*
 * Runs a loop that rebuilds dated index directories from database queries, and either repeats
 * after a pause or stops after one pass in batch mode. main reads an XML config, which sets the
 * shared static connection fields, the base directory and the rebuild hour, then reads the list of
 * Section nodes. On each pass it finds the newest "qboxindex.ok" marker, and getStep decides
 * whether a full daily rebuild is due. On a rebuild it refreshes play counts in the database and
 * clears today's directory. It then calls makeIndexOfSection for each selected section and writes
 * a new marker.
 */
package com.weldatra.lucene;

import com.weldatra.db.ResourceManager;
import com.weldatra.util.TextHandler;
import com.weldatra.util.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexBox {
	/**
	 * Connection settings shared by getResourceManager; getConnectionData overwrites all five from
	 * the first Connection element in the config.
	 */
	static String dbmsName = "MySQL";
	static String dbDriver = "com.mysql.jdbc.Driver";
	static String dbURL = "jdbc:mysql://localhost/qbox";
	static String dbUser = "qbox";
	static String dbPass = "";

	/**
	 * yyyyMMdd date of the last found or written marker, or empty when none was found.
	 */
	static String indexDate = "";
	/**
	 * Hour of day (0-23) at which getStep allows a full rebuild; set from MakeHour and reset to 4
	 * if that text doesn't parse as an integer.
	 */
	static int makeHour = 4;

	/**
	 * Path template whose "?" is passed to TextHandler.replace with a yyyyMMdd date to get one
	 * day's index directory; it is joined directly to file names, so it should end with a
	 * separator.
	 */
	static String indexBaseDir = "";

	/**
	 * Prefixes the message with the current Date's toString and "] ".
	 */
	public static void logOut(String message) {
		System.out.println(new Date().toString() + "] " + message);
	}

	public static void main(String[] args) {
		ResourceManager resMgmt = null;
		
		try {
			String usage = "java " + IndexBox.class
					+ " configxml all|sectionName  [batch|daemon] [millisec]";
			String strSectionName = "all";
			String strMode = "daemon";
			String strMilliSec = "30000";
			String configXml = "indexbox.xml";

			if (args.length == 0) {
				System.err.println("Usage: " + usage);
				System.exit(1);
			}
			configXml = args[0];
			if (args.length > 1) {
				strSectionName = args[1];
			}
			if (args.length > 2) {
				strMode = args[2];
			}
			if (args.length > 3) {
				strMilliSec = args[3];
			}
			
			// A non-numeric interval throws here and reaches the outer catch, so the daemon stops
			// before its first pass.
			long sec = Long.parseLong(strMilliSec);
			// Pauses shorter than 20 seconds are raised, e.g. an argument of 5000 becomes 20000
			// ms.
			if ( sec < 20000) sec = 20000;
			
			logOut("Start index daemon");
			logOut("Parsing config xml : " + configXml);
			
			Document xmldoc = XMLUtil.parseFromFile(configXml);
			Element rootElement = xmldoc.getDocumentElement();
			NodeList conNodeList = rootElement.getElementsByTagName("Connection");
			if (conNodeList.getLength() > 0) {
				getConnectionData(conNodeList.item(0));
			}
			indexBaseDir = XMLUtil.getTextValueOf(rootElement, "IndexBaseDir");
			if ( indexBaseDir == null || indexBaseDir.length() == 0 ) {
				indexBaseDir = "D:\\qbox\\indices?\\";
			}
			String szMakeHour = XMLUtil.getTextValueOf(rootElement, "MakeHour");
			if ( szMakeHour == null || szMakeHour.length() == 0 ) {
				szMakeHour = "4";
			}
			try{
				makeHour = Integer.parseInt(szMakeHour);
			} catch(Exception exm) {
				makeHour = 4;
			}			
			logOut("Index base Dir : " + indexBaseDir);
			NodeList sectionNodeList = rootElement.getElementsByTagName("Section");
			String[] sectionNames = new String[sectionNodeList.getLength()];
			for (int i = 0; i < sectionNames.length; i++) {
				sectionNames[i] = XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), 
						"name");			
			}
			
			// Runs until batch mode breaks out or an exception reaches the outer catch, e.g. from
			// Thread.sleep or from a second marker check.
			while ( true ) {
				// Today's marker is tried first, then yesterday's; if neither exists indexDate
				// stays empty and getStep returns 0.
				indexDate = checkIndexDirectory(new GregorianCalendar());
				if ( indexDate.length() == 0 ) {
					Calendar prevDay = new GregorianCalendar();
					prevDay.add(Calendar.DATE, -1);
					indexDate = checkIndexDirectory(prevDay);
				}
				
				int step = getStep(indexDate);
				
				try {
					resMgmt = getResourceManager();
					// Sections are written into the marker's directory unless the rebuild below
					// reaches the step that sets dirDate to today.
					String dirDate = indexDate;
					if ( step == 0 ) {
						Calendar calendar = new GregorianCalendar();
						calendar.add(Calendar.DATE, -1);
						// Play counts are summed for yesterday (yyyy-MM-dd), the last complete day
						// of t_playlog.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						String sumDate = formatter.format(calendar.getTime());
						Statement stmt = null;
						try {
							stmt = resMgmt.createStatement();
							String query = "truncate table s_playsum";
							stmt.executeUpdate(query);
							query = "INSERT INTO s_playsum (YMD, songtitle, artistname, playcnt) "
									 + "select date(dt) as YMD, songtitle, artistname, count(*) as playcnt from t_playlog "
									 + "where date(dt) = '" + sumDate + "'"
									 + "group by date(dt), songtitle, artistname";
							stmt.executeUpdate(query);
							// All songs and albums are reset to zero plays and idxstate 'N'. The
							// next two updates copy yesterday's counts back where title and artist
							// match s_playsum.
							query = "update t_songall set playcnt=0, idxstate='N'";
							stmt.executeUpdate(query);
							query = "update t_song set playcnt=0, idxstate='N'";
							stmt.executeUpdate(query);
							query = "update t_myalbum set idxstate='N'";
							stmt.executeUpdate(query);
							query = "update t_songall a, s_playsum b set a.playcnt = b.playcnt where a.songtitle=b.songtitle and a.artistname=b.artistname";
							stmt.executeUpdate(query);
							query = "update t_song a, s_playsum b set a.playcnt = b.playcnt where a.songtitle=b.songtitle and a.artistname=b.artistname";
							stmt.executeUpdate(query);
							// Moves the calendar from yesterday back to today, so the rebuilt
							// index goes into today's directory.
							calendar.add(Calendar.DATE, 1);
							formatter = new SimpleDateFormat("yyyyMMdd");
							dirDate = formatter.format(calendar.getTime());
							String dirName = TextHandler.replace(indexBaseDir, "?", dirDate);
							// Clears today's directory so the sections are indexed into an empty
							// directory.
							removeFile(dirName, true);
							
						} catch (Exception exm) {
							logOut("Daily rebuild failed : " + exm);
							exm.printStackTrace();
							// After a failure no marker is written in this pass, but sections are
							// still indexed into dirDate.
							step = 1;
						} finally {
							try {
								if ( stmt != null ) {
									stmt.close();
								}
							} catch (SQLException e) {
							}
						}	
					}
					for (int i = 0; i < sectionNames.length; i++) {
						// A section name other than "all" picks only the sections whose name
						// attribute matches it, ignoring case.
						if (!strSectionName.equalsIgnoreCase("all")) {
							if (!strSectionName.equalsIgnoreCase(sectionNames[i])) {
								continue;
							}
						}
						logOut("Lookup " + sectionNames[i] + "...");
						makeIndexOfSection(resMgmt, sectionNodeList.item(i), dirDate);
					}	
					// The marker is written only after a rebuild that did not fail, so the next
					// pass's getStep sees today's date and returns 1.
					if ( step == 0 ) {
						try {
							makeSuccessFile(indexBaseDir, dirDate);
							indexDate = dirDate;
						} catch ( Exception exm) {
						}
					}
					try {
						if (resMgmt != null) {
							resMgmt.freeAllResources();
						}
					} catch (Exception e) {
					}
					// Set to null so the finally block does not free the resources a second time.
					resMgmt = null;
					if ( strMode.equalsIgnoreCase("batch")) break;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (resMgmt != null) {
							resMgmt.freeAllResources();
						}
					} catch (Exception e) {
					}
				}
				
				logOut("Job complete.");
				Thread.sleep(sec);
			}
		} catch (Exception e) {
			logOut("Stop Indexing daemon : caught a " + e.getClass()
					+ "\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			logOut("Stop Indexing daemon.");
			System.out.println();
		}
	}
	/**
	 * Gives the calendar's date as yyyyMMdd when that day's directory holds a "qboxindex.ok" file,
	 * and an empty string otherwise.
	 */
	public static String checkIndexDirectory( Calendar calendar ) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String dateYMD = formatter.format(calendar.getTime());
		String fileName = TextHandler.replace(indexBaseDir, "?", dateYMD) + "qboxindex.ok";
		File file = new File(fileName);
		if ( file == null || (!file.isFile()) ) {
			dateYMD = "";
		}
		return dateYMD;		
	}
	
	public static void makeSuccessFile(String indexDir, String dirDate) throws IOException {
		// The directory comes from the static indexBaseDir and dirDate; the file holds the bytes
		// of "success".
		String fileName = TextHandler.replace(indexBaseDir, "?", dirDate) + "qboxindex.ok";
		File file = new File(fileName);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}
	
	/**
	 * dirName must end with a separator, because entry names are appended to it directly. A path
	 * that doesn't exist gives a null list and returns. Subdirectories are removed only when
	 * isDelDir is true. The last delete of dirName succeeds only if the directory ends up empty.
	 */
	public static void removeFile( 
			String dirName, boolean isDelDir ) throws IOException {
		File allFiles = new File(dirName);
		if ( allFiles == null) return;
		String[] fileList = allFiles.list();
		if (fileList == null || fileList.length == 0) return;
		for ( int i = 0; i < fileList.length; i++ ) {
			String fileName = dirName + fileList[i];
			File file = new File(fileName);
			if ( file.isDirectory() ) {
				if ( isDelDir) {
					removeFile(fileName + File.separator, isDelDir);
					file.delete();
				}
			} else {
				file.delete();				
			}
		}
		allFiles.delete();
	}
	
	public static ResourceManager getResourceManager() {
		ResourceManager resMgr = null;
	    try {
	    	// MySQL takes credentials as URL query parameters and MSSQL as semicolon properties.
	    	// Any other name falls back to the local MySQL driver and URL.
	    	if ( dbmsName.equals("MySQL")) {
	    		resMgr = ResourceManager.newInstance(dbDriver, 
	    					dbURL + "?user=" + dbUser + "&password=" + dbPass);
	    	}
	    	else if ( dbmsName.equals("MSSQL")) {
	    		resMgr = ResourceManager.newInstance(dbDriver, 
    					dbURL + ";user=" + dbUser + ";password=" + dbPass);
	    	} else {
	    		resMgr = ResourceManager.newInstance("com.mysql.jdbc.Driver", 
    					"jdbc:mysql://localhost/qbox" + "?user=" + dbUser + "&password=" + dbPass);	    		
	    	}
	    } catch (Exception e) {
	    	logOut("Cannot get database connection : " + e);
	    	e.printStackTrace();
	    }
	    // Null when creating the manager threw.
	    return resMgr;
	}
	
	/**
	 * Returns 0 (full rebuild) when no marker date is known, or when the marker is older than
	 * today and the current hour equals makeHour; otherwise 1. E.g. with makeHour 4 and only
	 * yesterday's marker, a pass at 04:10 gives 0, while one at 05:10 gives 1.
	 */
	public static int getStep(String indexDate) {
		if ( indexDate == null || indexDate.length() == 0) {
			return 0;
		}
		int retStep = 0;
		Calendar calendar = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String dateStr = formatter.format(calendar.getTime());
		if ( dateStr.equals(indexDate) ) {
			retStep = 1;
		} else {
			if (makeHour == calendar.get(Calendar.HOUR_OF_DAY)) {
				retStep = 0;
			} else {
				retStep = 1;
			}
		}
		return retStep;		
	}
	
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
	 * Each query element may hold "NOOP" to skip that update, except SelectForNewQuery, which
	 * always runs. The index path is the section's IndexFile name inside the dirDate directory.
	 */
	public static void makeIndexOfSection(ResourceManager resMgmt,
			Node sectionNode, String dirDate) {

		Statement stmt = null;
		try {

			String indexFileName = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
			indexFileName = TextHandler.replace(indexBaseDir, "?", dirDate) + indexFileName;
			String docBuilderName = XMLUtil.getTextValueOf(sectionNode,
					"DocumentBuilder");
			String docIndexerName = XMLUtil.getTextValueOf(sectionNode,
					"DocumentIndexer");

			String lockForCopyFromQuery = XMLUtil.getTextValueOf(sectionNode,
					"LockForCopyFromQuery");
			String copyFromQuery = XMLUtil.getTextValueOf(sectionNode,
					"CopyFromQuery");
			String completeCopyFromQuery = XMLUtil.getTextValueOf(sectionNode,
					"CompleteCopyFromQuery");

			String lockForNewQuery = XMLUtil.getTextValueOf(sectionNode,
					"LockForNewQuery");
			String selectForNewQuery = XMLUtil.getTextValueOf(sectionNode,
					"SelectForNewQuery");
			String completeQuery = XMLUtil.getTextValueOf(sectionNode,
					"CompleteQuery");

			stmt = resMgmt.createStatement();
			java.util.Date start = new java.util.Date();

			logOut("Indexing : " + indexFileName);
			int lockCount = 0;
			if (!lockForCopyFromQuery.equals("NOOP")) {
				// lockCount holds the row count of the last lock or unlock update that ran, and
				// that count is printed at the end.
				lockCount = stmt.executeUpdate(lockForCopyFromQuery);
				logOut("Lock source table records :" + lockCount);
			}
			int copyCount = 0;
			if (!copyFromQuery.equals("NOOP")) {
				copyCount = stmt.executeUpdate(copyFromQuery);
				logOut("Copy complete :" + copyCount);
			}
			if (!completeCopyFromQuery.equals("NOOP")) {
				lockCount = stmt.executeUpdate(completeCopyFromQuery);
				logOut("Unlock source table records :" + lockCount);
			}
			// Lock New records
			if (!lockForNewQuery.equals("NOOP")) {
				lockCount = stmt.executeUpdate(lockForNewQuery);
				logOut("Lock records : " + lockCount);
			}
			ResultSet rs = stmt.executeQuery(selectForNewQuery);
			// Registered with resMgmt, so the result set is closed when main frees all resources.
			resMgmt.attachResource(rs);
			// Both class names must name classes with a public no-argument constructor that
			// implement the named interfaces, or the cast or instantiation throws.
			DocumentIndexer indexer = (DocumentIndexer) (Class
					.forName(docIndexerName)).newInstance();
			DocumentBuilder builder = (DocumentBuilder) (Class
					.forName(docBuilderName)).newInstance();
			SQLSourceLoader loader = new SQLSourceLoader(rs, builder);

			logOut("Add documents...");
			indexer.openIndex(indexFileName);
			try {
				int addedCount = indexer.makeIndex(loader);
				logOut(addedCount + " documents added");
			} catch (Exception e) {
				System.out.println(e);
				// When indexing fails the method returns without running CompleteQuery, so locked
				// records keep their locked state. The finally block still closes the index.
				return;
			} finally {
				indexer.closeIndex();
			}
			// Un-Lock complete records
			int completeCount = 0;
			if (!completeQuery.equals("NOOP")) {
				logOut("Unlock records");
				completeCount = stmt.executeUpdate(completeQuery);
			}
			System.out.println("Indexing Complete : " + completeCount + " / "
					+ lockCount);
			java.util.Date end = new java.util.Date();
			System.out.print(end.getTime() - start.getTime());
			System.out.println(" total milliseconds");
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass()
					+ "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
}
