/*
 * Builds search indexes from SQL query results, either once or repeatedly as a daemon. main reads
 * the arguments and calls makeIndexOfSection once in batch mode, or in an endless loop with a
 * sleep between runs. makeIndexOfSection walks the section table from makeSectionMap and opens one
 * connection and statement that every partition shares. For each partition it runs the optional
 * lock update, the select and the optional completion update, and feeds the rows through
 * reflectively loaded builder and indexer classes into a directory under the base path. The file
 * helpers manage that base directory and the qboxindex.ok marker that makeSuccessFile writes and
 * checkIndexDirectory looks for.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.SQLSourceLoader;
import com.weldatra.siren.analysis.SirenAnalyzer;
import com.weldatra.util.TextHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

public class IndexMySpace 
{
	/**
	 * Selects the branch in getConnection: "MySQL" and "MSSQL" use the fields below, and any other
	 * value falls back to a fixed local MySQL URL.
	 */
	String dbmsName = "MSSQL";
	String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren";
	String dbUser = "siren";
	String dbPass = "DB_PASSWORD_PLACEHOLDER";
	
	/**
	 * The "?" is a placeholder that getBaseIndexDirectory strips, so the real base directory is
	 * this path without it, still ending in a separator so file names can be appended directly.
	 */
	String indexBaseDir = "D:\\Siren\\indicesQM?\\";

	public void logOut(String message) {
		System.out.println ( new Date().toString() + "] " + message );
	}

	/**
	 * Returns null when driver loading or connecting throws, because the exception is only
	 * printed, so callers must handle a null connection.
	 */
	public Connection getConnection(boolean isServerCursor) {
		Connection conn = null;
		try {
			if ( dbmsName.equals("MySQL") ) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL+"?user="+dbUser+"&password="+dbPass);
			}
			else if ( dbmsName.equals("MSSQL") ) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				// Asking for a server-side cursor lets the forward-only select in
				// makeIndexOfSection stream large result sets instead of buffering them.
				if ( isServerCursor ) selectMethod = ";selectMethod=cursor";
				conn = DriverManager.getConnection(dbURL+selectMethod+";user="+dbUser+";password="+dbPass);
			}
			else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user="+dbUser+"&password="+dbPass);
			}
		}
		catch (Exception ex) {
			System.out.println("Indexd.getConnection : "+ex.getMessage());
		}
		return conn;
	}
	
	/**
	 * The YMD argument is ignored; every caller gets the same base directory with the "?" removed.
	 */
	public String getBaseIndexDirectory(String YMD) {
		return TextHandler.replace(indexBaseDir, "?", "");
	}
	
	/**
	 * Writes the word "success" into qboxindex.ok in the base directory, which is the file
	 * checkIndexDirectory tests for.
	 */
	public void makeSuccessFile(String dirDate) throws IOException {
		String fileName = getBaseIndexDirectory(dirDate)+"qboxindex.ok";
        File  file = new File(fileName);
        FileOutputStream fos = new FileOutputStream(file);
        String successFlag = "success";
        fos.write(successFlag.getBytes());
        fos.close();
	}
	
	/**
	 * Deletes the files inside a directory and then the directory itself; a plain file has no
	 * listing, so only the final delete runs.
	 */
	public void removeFile(String fileName, boolean isRemoveDir) throws IOException {
		File baseFile = new File(fileName);
		if ( baseFile == null ) return;
		String[] fileList = baseFile.list();
		if (( fileList != null ) && ( fileList.length > 0 )) {
			for ( int i=0; i<fileList.length; i++ ) {
				String removeName = baseFile.getAbsolutePath()+File.separator+fileList[i];
				File file = new File(removeName);
				if ( file.isDirectory() ) {
					if ( isRemoveDir ) {
						// Recursion empties the subdirectory first, because File.delete cannot
						// remove a non-empty directory.
						removeFile(removeName, isRemoveDir);
						file.delete();
					}
				}
				else {
					file.delete();
				}
			}
		}
		// When isRemoveDir is false, subdirectories are left in place, so this delete fails
		// quietly for a directory that still holds them.
		baseFile.delete();
	}

	/**
	 * Exceptions are printed rather than thrown, so a failed write is visible only on the console.
	 */
	public void dumpToFile( String filepath, String content, String encoding) {
		 try {
		    FileOutputStream fout = new FileOutputStream(filepath);
		    Writer writer = new OutputStreamWriter(fout, encoding);
		    writer.write(content);
		    writer.close();
		} catch (Exception e) { 
			System.out.println( "dumpToFile:" + e.getMessage());
		}
	}

	/**
	 * Returns true if the directory already exists or mkdirs creates it with any missing parents,
	 * and false only when creation fails.
	 */
	public boolean checkDirectory(String dirName) {
		boolean success = (new File(dirName)).exists();
		if ( !success ) {
			success = (new File(dirName)).mkdirs();
		}
		return success;
	}
	
	/**
	 * Each section maps to the keys makeIndexOfSection reads. "NOOP" marks a step to skip, and
	 * there is no "Partition" entry, so the section builds one unpartitioned index.
	 */
	private HashMap < String, Object > makeSectionMap() {
		HashMap < String, Object > sectionMap = new HashMap< String, Object >();
		HashMap < String, Object > hashMap = new HashMap< String, Object >();
		hashMap.put("IndexFile", "msartistindex");
		hashMap.put("LockForNew", "NOOP");
		hashMap.put("SelectForNew", "SELECT artist_id, artist_nm, picture_url, isEML FROM m_artist where artist_nm is not null");
		hashMap.put("DetailForNew", "NOOP");
		hashMap.put("DocumentBuilder", "com.weldatra.siren.MSArtistDocumentBuilder");
		hashMap.put("DocumentIndexer", "com.weldatra.lucene.SimpleDocumentIndexer");
		hashMap.put("CompleteNew", "NOOP");
		sectionMap.put("msartist", hashMap);
		
		return sectionMap;
	}

    /**
     * Errors while building one partition are caught inside the loop, so later partitions still
     * run. Errors elsewhere, such as a null connection or a class that fails to load, end the
     * whole run in the outer catch.
     */
    public void makeIndexOfSection() 
	{
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
	    
		HashMap < String, Object > hashMap = null;
		HashMap < String, Object > sectionMap = null;
		String sectionNM;
		int    processCount = 0;
		int    lockCount = 0;
		try {
			sectionMap = makeSectionMap();
			Iterator < String > iterator1 = sectionMap.keySet().iterator();
			while (iterator1.hasNext()) {
				sectionNM = (String)iterator1.next();
				System.out.println("\n== Started to Indexing : "+sectionNM);
				hashMap = (HashMap< String, Object >)sectionMap.get(sectionNM);
				HashMap < String, Object > partMap = (HashMap< String, Object >)hashMap.get("Partition");
				// Without partitions, a single entry "" -> "" stands in, so the index name is just
				// IndexFile and the SQL gets only a trailing space.
				if ( partMap == null ) {
					partMap = new HashMap< String, Object >();
					partMap.put("","");
				}
				Iterator < String > iterator2 = partMap.keySet().iterator();
				String  indexFile = (String)hashMap.get("IndexFile");
				String indexFileName;
				String partName;
				String partValue;
				while (iterator2.hasNext()) {
					partName = (String)iterator2.next();
					partValue = (String)partMap.get(partName);
				    // For example, base directory plus "msartistindex" plus partition "" gives the
				    // msartistindex directory under the base path.
				    indexFileName = getBaseIndexDirectory("")+indexFile+partName;

					logOut( "Indexing : " + indexFileName);

					// The connection is kept across partitions and reopened only when missing or
					// closed; the old statement is closed first so it is not leaked.
					if ( conn == null || conn.isClosed() ) {
						try {
							if ( stmt != null ) stmt.close();
						} catch (Exception ex) {}
						conn = getConnection(true);
						stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					}

			        Date start = new Date();
			        String lockForNew = (String)hashMap.get("LockForNew");
			        if ( !lockForNew.equals("NOOP")) {
			        	// Each SQL template has the partition value appended after a space, so a
			        	// partition value must be a valid SQL continuation such as a WHERE
			        	// fragment.
			        	lockCount = stmt.executeUpdate(lockForNew + " " + partValue);
						logOut( "Lock Building records : " + lockCount);
			        }
			        else lockCount = 0;
		            String selectForNew = (String)hashMap.get("SelectForNew");
			        rs = stmt.executeQuery(selectForNew + " " + partValue);
			        String detailForNew = (String)hashMap.get("DetailForNew");
			        // A null pstmt tells SQLSourceLoader there is no per-row detail query.
			        if ( detailForNew.equals("NOOP") ) pstmt = null;
			        else pstmt = conn.prepareStatement(detailForNew);
			        
			        String docBuilderName = (String)hashMap.get("DocumentBuilder");
			        String docIndexerName = (String)hashMap.get("DocumentIndexer");
			        
			        // These names come from the section map and must name classes with no-argument
			        // constructors that implement the interfaces, or the cast throws.
			        DocumentIndexer indexer = (DocumentIndexer)Class.forName(docIndexerName).newInstance();
					DocumentBuilder builder = (DocumentBuilder)Class.forName(docBuilderName).newInstance();
					SQLSourceLoader loader = new SQLSourceLoader(rs,builder, pstmt);
					
					logOut( "Building documents...");
					indexer.openIndex(indexFileName, new SirenAnalyzer(true));
					indexer.setIndexName(sectionNM);
					// setOptimizeType is called before makeIndex, so the index-building step has
					// the setting in place.
					try {
						indexer.setOptimizeType(true);
						processCount = indexer.makeIndex(loader);
						logOut( processCount + " documents added");
			            String completeNew = (String)hashMap.get("CompleteNew");
	                    if ( !completeNew.equals("NOOP")) {
							logOut("Unlock Building records");
			            	// processCount is overwritten with the update count of the completion
			            	// statement, so the summary shows locked rows against completed rows,
			            	// not documents added.
			            	processCount = stmt.executeUpdate(completeNew + " " + partValue);
			            }
					    System.out.print ("=== Complete Building Index [" + sectionNM+partName+"] : "+lockCount+"/"+processCount);
					    Date end = new Date();
					    System.out.println("  [Elepsed "+(end.getTime()-start.getTime())/1000 + " Seconds]");
					}
					catch (Exception ex) {
						// Indexing failures are only logged, so the finally block still closes the
						// index and releases this partition's cursor.
						System.out.println("Building Index ERROR : "+ex.getMessage());
						ex.printStackTrace();
					}
					finally {
				        Date closingStart = new Date();
			            // The index is closed even after a failure, and the close is timed
			            // separately because closing can take long.
			            indexer.closeIndex();
				        Date closingEnd = new Date();
					    System.out.println("===== Index ["+sectionNM+partName+"] CLOSING Elepsed "+(closingEnd.getTime()-closingStart.getTime())/1000 + " Seconds]");
				        try { if ( rs != null ) rs.close(); } catch (Exception ex) {}
				        rs = null;
				        try { if ( pstmt != null ) pstmt.close(); } catch (Exception ex) {}
				        pstmt = null;
					}
				}
			}
		}
		catch (Exception e) {
			System.out.println(" caught a " + e.getClass() +
					"\n with message: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
	        // The final cleanup closes whatever is still open when the loop ends or fails.
	        try { if ( rs != null ) rs.close(); } catch (Exception ex) {}
	        try { if ( stmt != null ) stmt.close(); } catch (Exception ex) {}
	        try { if ( pstmt != null ) pstmt.close(); } catch (Exception ex) {}
	        try { if ( conn != null ) conn.close(); } catch (Exception ex) {}
		}
    }
    
    /**
     * Returns the calendar's date as yyyyMMdd when qboxindex.ok exists in the base directory, and
     * "" otherwise; the date itself does not change which directory is checked.
     */
    public String checkIndexDirectory(Calendar calendar) {
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
        String dateYMD = formatter.format(calendar.getTime());
        String fileName = getBaseIndexDirectory(dateYMD)+"qboxindex.ok";
        File file = new File(fileName);
        // File is never null here, so only isFile decides, and a directory with that name also
        // counts as missing.
        if ( file == null || !file.isFile() ) dateYMD = "";
        
        return dateYMD;
    }

	public static void main(String[] args) 
	{
    	String strMode   = "batch";
    	String strMilliSec = "30000"; // Default 30000 milliseconds = 30 seconds
    	String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\IndexMyspace.xml";

	    try {
	    	
	    	/* Get Argument List */
	        if ( args.length > 0 ) configXml = args[0];
	        // The mode is lower-cased, but main compares it with equalsIgnoreCase anyway; only
	        // "batch" stops after one run.
	        if ( args.length > 1 ) strMode = args[1].toLowerCase();
	        if ( args.length > 2 ) strMilliSec = args[2];

	        long sleepMilliSec = 0;
	        try {
	        	sleepMilliSec = Long.parseLong(strMilliSec);
	        } catch (Exception ex) { sleepMilliSec = 30000; }
	        // Values that do not parse fall back to 30000, and anything below 10000 is raised to
	        // 10000. For example, "5000" sleeps for 10 seconds.
	        if ( sleepMilliSec < 10000 ) sleepMilliSec = 10000;

	        IndexMySpace indexMyspace = new IndexMySpace();
	        indexMyspace.logOut("START Indexing Myspace DATA");

        	/* Main Loop DAEMON */
        	while ( true ) {
        		try {
        			indexMyspace.makeIndexOfSection();

                    // In batch mode the loop breaks before the sleep, so the process ends right
                    // after a single indexing pass.
                    if ( strMode.equalsIgnoreCase("batch") ) break;

                    indexMyspace.logOut("Job complete.");

                    // An interrupt here lands in the catch below, and the loop starts the next
                    // pass at once without sleeping.
                    Thread.sleep(sleepMilliSec);
                } catch (Exception ex) {
                    // The message says "Stop", but the loop keeps running after logging the
                    // exception.
                    indexMyspace.logOut("Stop Indexing Myspace DATA : caught a " + ex.getClass() +"\n with message: " + ex.getMessage());
    				ex.printStackTrace();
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
