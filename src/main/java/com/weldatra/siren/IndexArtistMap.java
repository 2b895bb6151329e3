/*
 * Builds and refreshes one search index per configured section from SQL queries, with every path,
 * query and class name taken from an IndexSMDConf filled by parsing a config XML. main reads the
 * arguments and calls Start, which parses the config and runs makeIndexOfSection once in batch
 * mode, or repeatedly with a sleep between passes otherwise. For each selected section, a delete
 * pass feeds rows to a reflectively created DocumentDeleter, then an add pass feeds rows through
 * an SQLSourceLoader to a reflectively created DocumentIndexer; optional lock and unlock updates
 * surround each pass, and the query value "NOOP" skips a step. The other methods write a success
 * marker file and a JSP listing index paths, choose an index step from the date and hour, and
 * check that image URLs respond.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.SQLSourceLoader;
import com.weldatra.siren.analysis.LowercaseAnalyzer;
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

public class IndexArtistMap {

	/**
	 * Read by getIndexStep, where an empty value makes it return 0 unless today's date was passed
	 * in.
	 */
	String curIndexDate = "";
	/**
	 * Created in the constructor and filled by parseConfig; it must be parsed before
	 * makeIndexOfSection or makeIndexConfigFile can find any sections.
	 */
	IndexSMDConf conf = null;
	
	public IndexArtistMap() {
		conf = new IndexSMDConf();
	}
	
	public void logOut(String message) {
		System.out.println(new Date().toString() + "] " + message);
	}

	public Connection getConnection(boolean isServerCursor) {
		return conf.getConnection(isServerCursor);
	}

	/**
	 * The dateYMD argument is not used; the result is conf.indexBaseDir with "?" replaced by an
	 * empty string, so callers get the same directory for any date.
	 */
	public String getBaseIndexDirectory(String dateYMD) {
		return TextHandler.replace(conf.indexBaseDir, "?", "");
	}

	/**
	 * Writes the bytes "success" to qboxindex.ok, the marker that checkIndexDirectory tests for;
	 * the name is appended to the base directory with no separator, so indexBaseDir must already
	 * end with one.
	 */
	public void makeSuccessFile(String dirDate) throws IOException {
		String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";
		File file = new File(fileName);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}

	// 인덱스 디렉터리를 포함하는 JSP파일을 생성한다.
	public void makeIndexConfigFile(String dateYMD) {
		String jspFileName = conf.jspFileName;
		// With no JSP file name configured, nothing is written.
		if(jspFileName == null || jspFileName.length() == 0) return;
		
		StringBuffer bufJSP = new StringBuffer();
		String indexFile;
		String locationName;
		String baseIndexDir = getBaseIndexDirectory(dateYMD);
		// Doubles each backslash so the path is a valid Java string literal inside the generated
		// scriptlet, e.g. C:\idx\ becomes C:\\idx\\.
		baseIndexDir = TextHandler.replace(baseIndexDir, "\\", "\\\\");
		try {
			bufJSP.append("<%\n");
			HashMap sectionMap = conf.getSectionMap();
			Iterator iterator = sectionMap.keySet().iterator();
			String sectionName;
			HashMap hashMap;
			while (iterator.hasNext()) {
				sectionName = (String) iterator.next();
				hashMap = (HashMap) sectionMap.get(sectionName);
				indexFile = (String) hashMap.get("IndexFile");
				locationName = (String) hashMap.get("LocationName");
				// Emits one declaration per section, e.g. LocationName artistIdx and IndexFile
				// artist gives String artistIdx="<base>artist"; LocationName must therefore be a
				// valid Java identifier.
				bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";\n");
			}
			bufJSP.append("%>\n");
			
			dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");
		} catch (Exception ex2) {
		}
	}
	/**
	 * Overwrites the file at filepath with content in the given encoding; failures are printed,
	 * not thrown.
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
	public void makeIndexOfSection(String runSectionNM) {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		HashMap hashMap = null, sectionMap = null;
		String indexFileName;
		String sectionNM;
		int processCount = 0, lockCount = 0;
		try {
			sectionMap = conf.getSectionMap();
			Iterator iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				sectionNM = (String) iterator.next();
				// Runs every section for the exact string "all", otherwise only sections whose
				// name matches case-insensitively; main lowercases the argument, so "ALL" also
				// works there.
				if (!runSectionNM.equals("all") && !runSectionNM.equalsIgnoreCase(sectionNM)) continue;
				// -- init index section
				System.out.println("\n== Started to Indexing : " + sectionNM);
				hashMap = (HashMap) sectionMap.get(sectionNM);
				indexFileName = (String) hashMap.get("IndexFile");
				indexFileName = getBaseIndexDirectory("") + indexFileName;
				logOut("Indexing : " + indexFileName);

				// -- init DB connection
				if (conn == null || conn.isClosed()) {
					// The connection is opened for the first selected section and reused for later
					// ones; only if it has been closed is the old statement closed and a new
					// connection and scroll-insensitive read-only statement created.
					try { if (stmt != null) stmt.close(); } catch (Exception ex2) {}
					conn = getConnection(true);
					stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				}
				
                // DELETE
				// -- LockForDelete 
				Date start = new Date();
                // Each query key must be present: a missing one makes equals throw a
                // NullPointerException, which the outer catch handles, so all remaining sections
                // are skipped.
                String lockForDelete = (String) hashMap.get("LockForDelete");
                if (!lockForDelete.equals("NOOP")) {
                	lockCount = stmt.executeUpdate(lockForDelete);
                	logOut("Lock Deleting records : " + lockCount);
                } else {
                	lockCount = 0;
                }
                
                // -- DOCUMENT DELETER
				String docDeleterName = (String) hashMap.get("DocumentDeleter");
				// The configured class must have a public no-argument constructor and implement
				// DocumentDeleter.
				DocumentDeleter deleter = (DocumentDeleter) Class.forName(docDeleterName).newInstance();
								
				// -- SelectForDelete
				String selectForDelete = (String) hashMap.get("SelectForDelete");
                // Errors in the delete pass are printed and the build pass still runs; the finally
                // block closes the deleter and the result set before the statement is reused.
                try {
					if (!selectForDelete.equals("NOOP")) {	                	
						rs = stmt.executeQuery(selectForDelete);
						// INDEX DELETE
						logOut("Deleting documents...");
						deleter.openIndex(indexFileName);
						deleter.setIndexName(sectionNM);
						// This count is replaced by the CompleteDelete update count whenever that
						// update runs, so the printed pair is locked rows over either deleted
						// documents or unlocked rows.
						processCount = deleter.deleteIndex(rs);
					}
					// -- CompleteDelete
					String completeDelete = (String) hashMap.get("CompleteDelete");
					if(!completeDelete.equals("NOOP")) {
						logOut("Unlock Deleting records");
						processCount = stmt.executeUpdate(completeDelete);
					}
	                System.out.print("=== Complete Deleting Index [" + sectionNM + "] : " + lockCount + "/" + processCount);
	        		Date end = new Date();
	        		// Integer division gives whole seconds, e.g. 2500 ms prints 2.
	        		System.out.println("  [Elepsed " + ((end.getTime()-start.getTime())/1000) + " Seconds]");
                } catch (Exception ex) {
					System.out.println("Deleting Index ERROR : " + ex.getMessage());
                } finally {
                	deleter.closeIndex();
                	try{if(rs!=null)rs.close();}catch(Exception ex2){}
                	rs = null;
                }

                // -- LockForNew
				start = new Date();
                String lockForNew = (String) hashMap.get("LockForNew");
                if (!lockForNew.equals("NOOP")) {
                	lockCount = stmt.executeUpdate(lockForNew);
                	logOut("Lock Building records : " + lockCount);
                } else {
                	lockCount = 0;
                }
				//SELECT 
				String selectForNew = (String) hashMap.get("SelectForNew");
				// Unlike the other keys, SelectForNew has no "NOOP" check and is always executed.
				rs = stmt.executeQuery(selectForNew);
				// -- DetailForNew
				String detailForNew = (String) hashMap.get("DetailForNew");
				// With "NOOP" the loader gets a null detail statement; otherwise it is prepared on
				// the same connection and handed to the SQLSourceLoader with the main result set
				// and the builder.
				if(detailForNew.equals("NOOP")) {
					pstmt = null;
				} else {
					pstmt = conn.prepareStatement(detailForNew);
				}
				// -- DocumentBuilder
				String docBuilderName = (String) hashMap.get("DocumentBuilder");
				// -- DocumentIndexer
				String docIndexerName = (String) hashMap.get("DocumentIndexer");
				DocumentIndexer indexer = (DocumentIndexer) Class.forName(docIndexerName).newInstance();
				// Set before openIndex so the option is in place when the index is opened.
				indexer.setOptimizeType(true);
				DocumentBuilder builder = (DocumentBuilder) Class.forName(docBuilderName).newInstance();
				SQLSourceLoader loader = new SQLSourceLoader(rs, builder, pstmt);
				
				// INDEXING
				logOut("Building documents...");
				// Opens the same path the deleter used, with a LowercaseAnalyzer.
				indexer.openIndex(indexFileName, new LowercaseAnalyzer() );
				indexer.setIndexName(sectionNM);
				// Errors in makeIndex or CompleteNew are printed; the finally block closes the
				// index, timing the close, and releases the result set and prepared statement so
				// the next section starts with neither, while the statement and connection stay
				// open.
				try {
					processCount = indexer.makeIndex(loader);
					logOut(processCount + " documents added");
                	
					
					// -- CompleteNew
					String completeNew = (String) hashMap.get("CompleteNew");
					if(!completeNew.equals("NOOP")) {
						logOut("Unlock Building records");
						// Replaces the added-document count with the number of rows the unlock
						// update touched.
						processCount = stmt.executeUpdate(completeNew);
					}
	                System.out.print("=== Complete Building Index [" + sectionNM + "] : " + lockCount + "/" + processCount);
	        		Date end = new Date();
	        		System.out.println("  [Elepsed " + ((end.getTime()-start.getTime())/1000) + " Seconds]");
				} catch (Exception ex) {
					System.out.println("Building Index ERROR : " + ex.getMessage());
					ex.printStackTrace();
				} finally {
            		Date closingStart = new Date();
    				indexer.closeIndex();
            		Date closingEnd = new Date();
            		System.out.println("===== Index [" + sectionNM + "] CLOSING Elepsed " + ((closingEnd.getTime()-closingStart.getTime())/1000) + " Seconds]");
					
					try{if(rs!=null)rs.close();}catch(Exception ex2){}
					rs = null;
					try{if(pstmt!=null)pstmt.close();}catch(Exception ex2){}					
					pstmt = null;
					
				}
			} // end while(iterator)
		} catch (Exception ex) {
			// Reached by failures outside the inner try blocks, such as lock updates, SelectForNew
			// or class loading; the loop over the remaining sections ends, and the finally block
			// closes all JDBC resources.
			System.out.println(" caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			try{if(rs!=null)rs.close();}catch(Exception ex2){}
			try{if(stmt!=null)stmt.close();}catch(Exception ex2){}
			try{if(pstmt!=null)pstmt.close();}catch(Exception ex2){}
			try{if(conn!=null)conn.close();}catch(Exception ex2){}
		}
	}


	public void setIndexDate(String indexDate) {
		this.curIndexDate = indexDate;
	}

	public String getIndexDate() {
		return this.curIndexDate;
	}

	// 디렉터리를 확인한다. 호출시 과거의 시간을 설정해 주어야 한다.
	public String checkIndexDirectory(Calendar calendar) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		// Formats the calendar as yyyyMMdd, but because the base directory ignores the date, the
		// result depends only on whether qboxindex.ok exists: that date string if it does, "" if
		// not.
		String dateYMD = formatter.format(calendar.getTime());
		String fileName = getBaseIndexDirectory(dateYMD) + "qboxindex.ok";

		File file = new File(fileName);
		if (file != null && file.isFile()) {
			// success file exists
		} else {
			dateYMD = "";
		}
		return dateYMD;
	}

	/**
	 * Returns 1 when indexDate equals today's yyyyMMdd; otherwise 0 when the current hour equals
	 * conf.makeHour or curIndexDate is empty, else 1. A null indexDate is treated as "", so with
	 * no date set and the current hour not equal to makeHour the result is 0.
	 */
	public int getIndexStep(String indexDate) {
		if(indexDate == null) indexDate = "";
		Calendar calendar = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strToday = formatter.format(calendar.getTime());
		int step = 1;
		if(strToday.equals(indexDate)) {
			step = 1;
		} else if (conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY)) {
			step = 0;
		} else if (curIndexDate.length() == 0) {
			step = 0;
		} else {
			step = 1;
		}
		return step;
	}

	/**
	 * Sends a GET for the large image, then the small one only if the first returned 200; both 200
	 * gives "SUCCESS", any other status gives "FAILURE", and exceptions return a message string
	 * instead.
	 */
	public String isExistImageWithHttp(HttpClient httpClient, String jacketLarge, String jacketSmall) {
		GetMethod getMethod = null;
		String processMsg = "FAILURE";
		String largeFull = conf.getImageFullPath(jacketLarge, false);
		String smallFull = conf.getImageFullPath(jacketSmall, false);
		try {

			getMethod = new GetMethod(largeFull);
			int statusCode = httpClient.executeMethod(getMethod);
			if (statusCode == 200) {
				// The first method's connection is released before getMethod is reassigned; the
				// finally block releases whichever method is held last.
				getMethod.releaseConnection();
				getMethod = new GetMethod(smallFull);
				statusCode = httpClient.executeMethod(getMethod);
				if (statusCode == 200) {
					processMsg = "SUCCESS";
				}
			}
		} catch (HttpException e) {
			processMsg = "Fatal protocol violation: " + e.getMessage();
			return processMsg;
		} catch (IOException e) {
			processMsg = "Fatal transport error: " + e.getMessage();
			return processMsg;
		} finally {
			// Release the connection.
			if (getMethod != null)
				getMethod.releaseConnection();
		}
		return processMsg;
	}

	/**
	 * Succeeds only when the content type of both URLs starts with "image"; the casts require HTTP
	 * connections, and any other connection type raises a ClassCastException that reaches the
	 * caller.
	 */
	public String isExistImageWithURL(String jacketLarge, String jacketSmall) {
		String processMsg = "FAILURE";
		String largeFull = conf.getImageFullPath(jacketLarge, false);
		String smallFull = conf.getImageFullPath(jacketSmall, false);
		try {
			URL largeURL;
			URLConnection conn;
			String contentType;

			// check large jacket
			largeURL = new URL(largeFull);
			conn = largeURL.openConnection();
			contentType = conn.getContentType();
			((HttpURLConnection) conn).disconnect();
			if (contentType == null) {
				System.out.println("========================== ContentType is null: " + largeFull);
				// A missing content type becomes "", so the startsWith check below yields
				// "FAILURE" instead of throwing.
				contentType = "";
			}

			if (contentType.startsWith("image")) {
				// check small jacket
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
	 * Creates conf only if it is null, fills it from the XML, and optionally prints the section
	 * elements.
	 */
	public void parseConfig(String configXml, boolean isPrintSection) {
		if (this.conf == null)
			this.conf = new IndexSMDConf();
		this.conf.parseConfig(configXml);
		if (isPrintSection) {
			this.conf.printSectionElement(System.out);
		}

		this.logOut("Index base Dir : " + this.conf.indexBaseDir);
	}

	public void Start(String configXml, String runSectionNM, String strMode, long sleepMilliSec) {
		try {

			String useMessage = "java " + IndexSMD1.class.getName() + " configxml [all|sectionName] [deamon|batch] [millisec]";

			this.logOut("START Indexing Music MetaDB daemon");
			this.logOut("Parsing config xml : " + configXml);
			this.parseConfig(configXml, true);

			// Any mode other than "batch" (case-insensitive) loops forever; exceptions within a
			// pass, including an interrupted sleep, are logged and the next pass starts.
			while (true) {
				try {
					this.makeIndexOfSection(runSectionNM);
					if (strMode.equalsIgnoreCase("batch"))
						break; // finish

					// daemon mode
					this.logOut("Job complete.");
					Thread.sleep(sleepMilliSec);
				} catch (Exception ex) {
					this.logOut("Stop Indexing MetaDB daemon : caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			System.out.println("Finished Indexing MetaDB daemon.");
			System.out.println();
		}
	}

	/**
	 * Positional arguments: config path, section name, mode and sleep milliseconds; the section
	 * name and mode are lowercased before use.
	 */
	public static void main(String[] args) {
		String runSectionNM = "all";
		String strMode = "batch"; // deamon or batch
		String strMilliSec = "30000";
		String configXml = "D:\\RawProject\\QBoxLib\\src\\IndexSMMD1.xml";

		try {
			String useMessage = "java " + IndexSMD1.class.getName() + " configxml [all|sectionName] [deamon|batch] [millisec]";

			if (args.length > 0)	configXml = args[0];
			if (args.length > 1)	runSectionNM = args[1].toLowerCase();
			if (args.length > 2)	strMode = args[2].toLowerCase();
			if (args.length > 3)	strMilliSec = args[3];
			
			long sleepMilliSec;
			try {
				sleepMilliSec = Long.parseLong(strMilliSec);
			} catch (Exception e) {  
				// A sleep value that does not parse falls back to 30000 ms.
				sleepMilliSec = 1000 * 30; 
			} 
			// Enforces a minimum of 10000 ms, e.g. "5000" becomes 10000.
			sleepMilliSec = sleepMilliSec < 10000 ? 10000 : sleepMilliSec;
			IndexArtistMap app = new IndexArtistMap();
			app.Start(configXml, runSectionNM, strMode, sleepMilliSec);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			System.out.println("Finished Indexing MetaDB daemon.");
			System.out.println();
		}

	} // end of main()
}
