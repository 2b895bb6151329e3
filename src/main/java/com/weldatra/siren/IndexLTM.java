/*
 * Runs a batch or looping job that, for each configured section and partition, removes index
 * documents for obsolete database records and then adds documents for new ones. Each section entry
 * supplies SQL strings for the lock, select and complete steps of deleting and of building, with
 * "NOOP" skipping a step, plus class names for the deleter, builder and indexer, which are loaded
 * by reflection. makeIndexOfSection shares one read-only scrollable connection and statement
 * across all sections and partitions, and closes them when the pass ends. main calls parseConfig
 * before the first pass, so conf is filled before any section is read.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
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

/* Index builder for the configured sections:
 * 1. delete index data of obsolete records
 * 2. build index data of new records
 */
public class IndexLTM {
/**
 * Date string in yyyyMMdd form, set through setIndexDate; getIndexStep treats the empty default as
 * meaning no index directory exists yet.
 */
String curIndexDate = "";	// current Index directory date; string("yyyyMMdd")
/**
 * Holds the parsed configuration: section map, base directory, JSP file name, build hour, image
 * paths and database connections.
 */
IndexLTMConf conf   = null;
	
public IndexLTM()
	{
	conf = new IndexLTMConf();
	}	

public void logOut(String msg)
	{
	System.out.println(new Date().toString() + "] " + msg);
	}
public Connection getConnection(boolean isServerCursor)
	{
	return conf.getConnection(isServerCursor);
	}	

/*
========================================================
[FUNC]  directory of base index files
========================================================
*/	
public String getBaseIndexDirectory(String dateYMD)
	{

	// dateYMD takes no part in the result, so every date yields the same directory; callers append
	// file names straight onto it, so the configured value must end with a path separator.
	String rslt = conf.indexBaseDir;
	rslt = TextHandler.replace(rslt, "?", "");	// make directory path
	
	return rslt;
	}

/*
========================================================
[FUNC]  make success file
========================================================
*/	
public void makeSuccessFile(String dirDate) throws IOException
	{
	// checkIndexDirectory looks for this marker file to decide whether an index run finished.
	String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";
	File file = new File(fileName);
	FileOutputStream fos = new FileOutputStream(file);
	fos.write("success".getBytes());
	fos.close();
	}


/*
========================================================
[FUNC]  write JSP file with index file locations
========================================================
*/	
public void makeIndexConfigFile(String dateYMD)
	{
	String jspFileName    = conf.jspFileName;
	// A null or empty JSP name means the feature is off, and no file is written.
	if (jspFileName == null || jspFileName.length() == 0)
		return;
		
	StringBuffer bufJSP  = new StringBuffer();
	String baseIndexDir  = getBaseIndexDirectory(dateYMD);
	// Doubling backslashes keeps a Windows path valid inside the Java string literal written to
	// the JSP; for example, C:\idx\ becomes C:\\idx\\.
	baseIndexDir         = TextHandler.replace(baseIndexDir, "\\", "\\\\");
	
	try
		{
		bufJSP.append("<%\n");
	    HashMap<String, Object> sectionMap = conf.getSectionMap();
	    for (Iterator<String> iterator = sectionMap.keySet().iterator(); iterator.hasNext();) 
	    	{
	    	String sectionName = iterator.next();
			HashMap<String, Object> hashMap = (HashMap<String, Object>)sectionMap.get(sectionName);
			String indexFile = (String)hashMap.get("IndexFile");
			String locationName = (String)hashMap.get("LocationName");
			// Emits one declaration per section, named by LocationName and pointing at base
			// directory plus IndexFile; partition suffixes used by makeIndexOfSection are not
			// included.
			bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";\n");
	    	}
		bufJSP.append("%>\n");
		
		// Any exception while building the text is swallowed, and dumpToFile logs its own write
		// errors, so the caller never sees a failure.
		dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");
		}
	catch(Exception e)
		{
		}
	}

/*
========================================================
[FUNC]  remove file/directory
========================================================
*/		
public void removeFile(String fileName, boolean isRemoveDir) throws IOException
    {
    File baseFile = new File(fileName);
    // new File never returns null, so this check never returns early.
    if (baseFile == null)
    	return;
    	
    // list() returns null for a plain file or a missing path; then only the final delete on
    // baseFile runs.
    String[] fileList = baseFile.list();
    if (fileList != null && fileList.length > 0)
    	{
    	for (int i=0; i<fileList.length; i++)
    		{
    		String removeName = baseFile.getAbsolutePath() + File.separator + fileList[i];
    		File file = new File(removeName);
    		if (file.isDirectory())
    			{
    			// With isRemoveDir false, subdirectories are kept, and since File.delete fails on
    			// a non-empty directory, the final delete of baseFile then leaves it in place
    			// without error.
    			if (isRemoveDir == true)
    				{
    				removeFile(removeName, isRemoveDir);
    				file.delete();
    				}
    			continue;
    			}
    		file.delete();
    		continue;
    		}
    	}
	baseFile.delete();
    }
/*
========================================================
[FUNC]  dump contents to a file
========================================================
*/	
public void dumpToFile(String filepath, String content, String encoding)
	{
	try
		{
		FileOutputStream fout = new FileOutputStream(filepath);
		// The encoding name selects the charset; an unknown name throws and ends up in the catch
		// below, which only prints the message.
		Writer  writer        = new OutputStreamWriter(fout, encoding);
		writer.write(content);
		writer.close();
		}
	catch(Exception e)
		{
		System.out.println("dumpToFile:" + e.getMessage());
		}
	}	
/*
========================================================
[FUNC]  check directory
========================================================
*/	
public boolean checkDirectory(String dirName)
	{
	// Returns true if the directory already existed or mkdirs created it, false if creation
	// failed.
	boolean success = new File(dirName).exists();	
	if (!success) 
		{
		success = new File(dirName).mkdirs();
		}
	
	return success;
	}	
	
/*
========================================================
[FUNC]  make index of each section
[ 1. Lock obsolete records
  2. Delete Index Data w/ Records
  3. Lock newly created records
  4. Insert Index Data]
========================================================
*/	
public void makeIndexOfSection()
	{
	Connection                conn       = null;
	Statement                 stmt       = null;
	PreparedStatement         pstmt      = null;
	ResultSet                 rs         = null;
	HashMap<String, Object>   hashMap    = null;
	HashMap<String, Object>   sectionMap = null;
	// processCount and lockCount carry over between sections and partitions and are only reset
	// where a step runs.
	int processCount = 0;
	int lockCount    = 0;

	try 
		{
		sectionMap = conf.getSectionMap();
	    for (Iterator<String> iterator = sectionMap.keySet().iterator(); iterator.hasNext();) 
	    	{
	    	String sectionNM = iterator.next();
			System.out.println("\n== Started to Indexing : " + sectionNM);
			
			hashMap                       = (HashMap<String, Object>)sectionMap.get(sectionNM);
			// The optional Partition map pairs a suffix for the index file name with an SQL
			// fragment appended to the new-record statements.
			HashMap<String, Object>   partMap = (HashMap<String, Object>)hashMap.get("Partition");
			if (partMap == null) {
				// Without partitions, a single empty entry makes the loop run once, with no file
				// suffix and an empty SQL fragment.
				partMap = new HashMap<String, Object>();
				partMap.put("", "");
			}
		    for (Iterator<String> partIter = partMap.keySet().iterator(); partIter.hasNext();) {
				String indexFile = (String)hashMap.get("IndexFile");

				String partName = partIter.next();
				String partValue = (String)partMap.get(partName);
	
				// For example, IndexFile "music" with partition "_a" gives the base directory
				// followed by "music_a".
				String indexFileName = getBaseIndexDirectory("") + indexFile + partName;
				logOut("Indexing : " + indexFileName);
				
				// open DB connection when none is usable
				if (conn == null || conn.isClosed()) {
					try
						{
						if (stmt != null)
							stmt.close();
						}
					catch (Exception e)
						{}
					conn  = getConnection(true);	// server site cursor,READ ONLY
					stmt  = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,  ResultSet.CONCUR_READ_ONLY);
				}
				
				// Delete Index Data and Records
				Date start = new Date();
				String lockForDelete = (String)hashMap.get("LockForDelete");
				// A missing key here gives a NullPointerException, which reaches the outer catch
				// and ends the whole pass; the delete SQL has no partition fragment, so it runs
				// again unchanged for each partition.
				if (!lockForDelete.equals("NOOP"))
					{
					lockCount = stmt.executeUpdate(lockForDelete);
					logOut("Lock Deleting records : " + lockCount);
					}
				else
					{
					lockCount = 0;
					}
				
				String docDeleterName = (String)hashMap.get("DocumentDeleter");
				// Class.newInstance needs the named class to have an accessible no-argument
				// constructor.
				DocumentDeleter deleter = (DocumentDeleter)Class.forName(docDeleterName).newInstance();
				String selectForDelete = (String)hashMap.get("SelectForDelete");
				try
					{
					// delete index data of obsolete records 
					if (!selectForDelete.equals("NOOP"))
						{
						// The result set belongs to stmt, so the CompleteDelete update below must
						// run only after deleteIndex has consumed it, because re-executing a JDBC
						// Statement closes its current result set.
						rs = stmt.executeQuery(selectForDelete);
						logOut("Deleting documents...");
						deleter.openIndex(indexFileName);
						deleter.setIndexName(sectionNM);
						processCount = deleter.deleteIndex(rs);
						}
					
					// unlock obsolete records
					String completeDelete = (String)hashMap.get("CompleteDelete");
					if (!completeDelete.equals("NOOP"))
						{
						logOut("Unlock Deleting records");
						// processCount is overwritten by the update count, so the printed
						// "lock/processed" pair reflects CompleteDelete when it runs; if both the
						// select and this step are NOOP, the value left over from earlier is
						// printed.
						processCount = stmt.executeUpdate(completeDelete);
						}
					
					System.out.print("=== Complete Deleting Index [" + sectionNM + "] : " +
										lockCount + "/" + processCount);

					Date end   = new Date();
					// Integer division truncates, so 2500 ms shows as 2 seconds.
					System.out.println("  [Elepsed " + (end.getTime() - start.getTime()) / 1000 + " Seconds]");
					}
				catch (Exception e)
					{
					System.out.println("Deleting Index ERROR : " + e.getMessage());
					}
				finally
					{
					// closeIndex runs even when SelectForDelete was NOOP and openIndex was never
					// called.
					deleter.closeIndex();
					try
						{
						if (rs != null)
							rs.close();	
						}
					catch (Exception e)
						{}
					rs = null;
					}

				start = new Date();
				
				// Build Index Data
				// lock new records
				String lockForNew = (String)hashMap.get("LockForNew");
				if (!lockForNew.equals("NOOP"))
					{
					// The partition fragment is appended after a space; with no partitions only a
					// trailing space is added.
					lockCount = stmt.executeUpdate(lockForNew + " " + partValue);
					logOut("Lock Building records : " + lockCount);
					}
				else
					{
					lockCount = 0;
					}	
				
				String selectForNew = (String)hashMap.get("SelectForNew");
				rs = stmt.executeQuery(selectForNew + " " + partValue);
				String detailForNew = (String)hashMap.get("DetailForNew");
				// The optional DetailForNew statement is handed to the loader alongside the main
				// result set; with NOOP the loader gets null.
				if (!detailForNew.equals("NOOP"))
					pstmt = conn.prepareStatement(detailForNew);
				else
					pstmt = null;
				String docBuilderName = (String)hashMap.get("DocumentBuilder");
				String docIndexerName = (String)hashMap.get("DocumentIndexer");

				DocumentIndexer indexer = (DocumentIndexer)Class.forName(docIndexerName).newInstance();
				DocumentBuilder builder = (DocumentBuilder)Class.forName(docBuilderName).newInstance();
				SQLSourceLoader loader = new SQLSourceLoader(rs, builder, pstmt);
				
				logOut("Building documents...");
				indexer.openIndex(indexFileName, new SirenAnalyzer(true));
				indexer.setIndexName(sectionNM);
				try
					{
					indexer.setOptimizeType(true);	// force to optimize
					// makeIndex pulls documents from the loader, which reads rs and builds each
					// document with the section's builder.
					processCount = indexer.makeIndex(loader);
					logOut(processCount + " documents added");
					
					// unlock posting records
					String completeNew = (String)hashMap.get("CompleteNew");
					if (!completeNew.equals("NOOP"))
						{
						logOut("Unlock Building records");
						// CompleteNew runs only when makeIndex returns normally; after an
						// exception it is skipped, and the records matched by LockForNew are not
						// passed through this step.
						processCount = stmt.executeUpdate(completeNew + " " + partValue);
						}
					
					System.out.print("=== Complete Building Index [" + sectionNM + partName + "] : " +
										lockCount + "/" + processCount);

					Date end   = new Date();
					System.out.println("  [Elepsed " + (end.getTime() - start.getTime()) / 1000 + " Seconds]");
					}
				catch (Exception e)
					{
					System.out.println("Building Index ERROR : " + e.getMessage());
					e.printStackTrace();
					}
				finally
					{
					// Closing is timed on its own because the optimize forced above makes
					// closeIndex a separate cost.
					Date start2 = new Date();
					indexer.closeIndex();
					Date end2   = new Date();
					System.out.println("===== Index [" + sectionNM + partName + 
									"] CLOSING Elepsed " + (end2.getTime() - start2.getTime()) / 1000 + " Seconds]");
					
					try
						{
						if (rs != null)
							rs.close();	
						}
					catch (Exception e)
						{}
					rs = null;
					try
						{
						if (pstmt != null)
							pstmt.close();	
						}
					catch (Exception e)
						{}
					pstmt = null;
					}

			}	// end loop of each partition
			}	// end loop of each section
		}
	catch (Exception e)
		{
		// Any exception escaping a step outside the inner try blocks, such as lock SQL or class
		// loading, stops every remaining section and partition in this pass.
		System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
		e.printStackTrace();
		}
	finally
		{
		try
			{
			if (rs != null)
				rs.close();	
			}
		catch (Exception e)
			{}
		try
			{
			if (stmt != null)
				stmt.close();	
			}
		catch (Exception e)
			{}
		try
			{
			if (pstmt != null)
				pstmt.close();	
			}
		catch (Exception e)
			{}
		try
			{
			if (conn != null)
				conn.close();
			}
		catch (Exception e)
			{}
		}
	}		
	
/*
========================================================
[FUNC]  set/get index date flag
========================================================
*/	
public void setIndexDate(String indexDate)
	{
	curIndexDate = indexDate;
	}

public String getIndexDate()
	{
	return curIndexDate;
	}

/*
========================================================
[FUNC]  check directory for index & success file
========================================================
*/	
public String checkIndexDirectory(Calendar calendar)
	{
	// Because the base directory does not depend on the date, the result depends only on whether
	// the marker file exists: today's yyyyMMdd if it does, otherwise "".
	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	String dateYMD   = formatter.format(calendar.getTime());
	String fileName = getBaseIndexDirectory(dateYMD) + "qboxindex.ok";

	File file = new File(fileName);
	if (file == null || file.isFile() != true)
		dateYMD = "";
		
	return dateYMD;
	}

/*
================================================================================
[FUNC] get integer value of statement code
 0	: Directory not exist
 1	: Job Done.
================================================================================
*/	
public int getIndexStep(String indexDate)
	{
	if (indexDate == null)
		indexDate = "";
		
	Calendar calendar = new GregorianCalendar();

	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	String strToday = formatter.format(calendar.getTime());
	// Order decides: a match with today gives 1; otherwise the configured build hour gives 0;
	// otherwise an empty curIndexDate gives 0; otherwise 1. For example, an empty indexDate
	// checked outside makeHour with curIndexDate "20240101" gives 1.
	int step = 1;
	if (strToday.equals(indexDate))
		{
		step = 1;
		}
	else if (conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY))
		{
		step = 0;
		}	

	else if (curIndexDate.length() == 0)	// index directory not exist
		{
		step = 0;
		}
	else
		{
		step = 1;
		}

	return step;
	}

/*
========================================================
[FUNC]  check existence of image files with http
========================================================
*/	
public String isExistImageWithHttp(HttpClient httpClient, String jacketLarge, String jacketSmall)
    {
	GetMethod getMethod	  = null;
	// Returns "SUCCESS" only when both images answer 200; any other status leaves "FAILURE", and
	// transport or protocol errors return their message.
	String processMsg = "FAILURE";
	
	String largeFull = conf.getImageFullPath(jacketLarge, false);
	String smallFull = conf.getImageFullPath(jacketSmall, false);
	
    try
    	{
		getMethod = new GetMethod(largeFull);
        int statusCode = httpClient.executeMethod(getMethod);
        if (statusCode == 200)
        	{
        	// The first request is released before the variable is replaced, since the finally
        	// block below releases only the last one.
        	getMethod.releaseConnection();
        	
			getMethod = new GetMethod(smallFull);
	        statusCode = httpClient.executeMethod(getMethod);
	        if (statusCode == 200)
	        	{
				processMsg = "SUCCESS";
	        	}	
        	}	
    	}
	catch(HttpException e)
		{
		processMsg = "Fatal protocol violation: " + e.getMessage();
		}
	catch(IOException e)
		{
		processMsg = "Fatal transport error: " + e.getMessage();
		}
	finally
		{
		if (getMethod!= null)
  			getMethod.releaseConnection();
		}
			
	return processMsg;
    }
/*
===================================================================
[FUNC] parse xml configuration
===================================================================
*/	
public void parseConfig(String configXml, boolean isPrintSection)
	{
	// conf is already built by the constructor; this guard only recreates it if it was cleared.
	if (conf == null)
		{
		conf = new IndexLTMConf();
		}
	conf.parseConfig(configXml);	
	if (isPrintSection)
		{
		conf.printSectionElement(System.out);
		}
	logOut("Index base Dir : " + conf.indexBaseDir);
	}
		
/*
===================================================================
[FUNC] make index of LTM
===================================================================
*/	
public static void main(String[] args)
	{
	String strMode    = "batch";

	String strMilliSec = "30000";	// every 30 seconds

	String configXml = "E:\\SS\\Qboxlib\\project\\src\\IndexLTM.xml";	

	try
		{
		if (args.length > 0)
			configXml = args[0];
		if (args.length > 1)
			strMode = args[1].toLowerCase();
		if (args.length > 2)
			strMilliSec = args[2];
		
		// A value that fails to parse keeps 30 seconds, and anything under 10 seconds is raised to
		// 10; for example, "5000" becomes 10000.
		long sleepMilliSec = 1000 * 30;			
		try
			{
			sleepMilliSec = Long.parseLong(strMilliSec);
			}
		catch (Exception e)
			{}
		if (sleepMilliSec < 10000)
			sleepMilliSec = 10000;		

		IndexLTM indexLTM = new IndexLTM();
			
		indexLTM.logOut("START Indexing Music MetaDB daemon");
		indexLTM.logOut("Parsing config xml : " + configXml);
		indexLTM.parseConfig(configXml, true);
		while (true)
			{ 
			try 
				{
				indexLTM.makeIndexOfSection();

				// Only batch mode ends after one pass; any other mode repeats forever, sleeping
				// between passes.
				if (strMode.equalsIgnoreCase("batch"))	// normal mode
					break;					

				indexLTM.logOut("Job complete.");
				Thread.sleep(sleepMilliSec);
				}
			catch (Exception e)
				{
				// An exception here skips the sleep, so the next pass starts at once; in batch
				// mode the loop also repeats, because the break was not reached.
				indexLTM.logOut("Stop Indexing MetaDB daemon : caught a " + e.getClass() + "\n with message: " + e.getMessage());
				e.printStackTrace();
				}
			}	// end LOOP
		}
	catch (Exception e)
		{
		e.printStackTrace();
		}
	finally
		{
		System.out.println("Finished Indexing MetaDB daemon.");
		System.out.println();
		}
	}	
}
