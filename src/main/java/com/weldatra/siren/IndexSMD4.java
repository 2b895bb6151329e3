/*
 * Runs a batch or polling job that rebuilds search indexes from database rows, driven by sections
 * read from an XML configuration. The main method parses the configuration once and then calls
 * makeIndexOfSection, either a single time or repeatedly with a sleep between runs. For each
 * section and partition the job deletes stale documents through a reflectively loaded
 * DocumentDeleter, then adds new ones through a reflectively loaded DocumentIndexer fed by an
 * SQLSourceLoader, bracketing each phase with configured SQL lock and unlock updates. Helper
 * methods handle marker and JSP files, directory cleanup, deciding the index step from the date,
 * and checking over HTTP that image files exist.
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

public class IndexSMD4 {
	/**
	 * Date of the current index as set by setIndexDate; getIndexStep treats an empty value as a
	 * reason to build a new directory.
	 */
	String curIndexDate = "";
	/**
	 * Holds the parsed configuration; parseConfig fills it, and every connection, path and section
	 * lookup reads from it.
	 */
	IndexSMDConf conf = null;
	public IndexSMD4() {
		conf = new IndexSMDConf();
	}

	public void logOut(String message) {
		// Prefixes each message with the current Date.toString() and "] " so log lines can be
		// ordered by time.
		System.out.println(new Date().toString() + "] " + message);
	}
	public Connection getConnection(boolean isServerCursor) {
		return conf.getConnection(isServerCursor);
	}

	public String getBaseIndexDirectory(String dateYMD) {
		// The result is the configured base directory with every "?" removed; callers append file
		// names to it directly.
		return TextHandler.replace(conf.indexBaseDir, "?", "");
	}

	public void makeSuccessFile(String dirDate) throws IOException {
		// The marker name is appended to the base directory string with no separator, so the
		// configured directory must end with one for the file to land inside it;
		// checkIndexDirectory looks for this same name.
		String fileName = getBaseIndexDirectory(dirDate)+"qboxindex.ok";
		File file = new File(fileName);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}
	
	public void makeIndexConfigFile(String dateYMD) {
		String jspFileName = conf.jspFileName;
		// No JSP target is configured, so no file is written.
		if (jspFileName == null || jspFileName.length() == 0)
			return;
		
		StringBuffer bufJSP = new StringBuffer();
		String baseIndexDir = getBaseIndexDirectory(dateYMD);
		// Backslashes are doubled because the path is written into a Java string literal in the
		// JSP; for example a base of C:\idx\ becomes C:\\idx\\.
		baseIndexDir = TextHandler.replace(baseIndexDir, "\\", "\\\\");

		try {
			bufJSP.append("<%");
			bufJSP.append("\n");
			HashMap<String,Object> sectionMap = conf.getSectionMap(); 
			Iterator<String> iterator = sectionMap.keySet().iterator();
			// Writes one String variable per section, named by its LocationName and set to base
			// directory plus IndexFile; the order of lines follows HashMap iteration, so it is not
			// fixed.
			while (iterator.hasNext()) {
				String sectionName = (String) iterator.next();
				HashMap<String, Object> hashMap = (HashMap) sectionMap.get(sectionName);
				String indexFile = (String) hashMap.get("IndexFile");
				String locationName = (String) hashMap.get("LocationName");
				bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";");
				bufJSP.append("\n");
			}
			bufJSP.append("%>");
			bufJSP.append("\n");
			
			dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");
			
		} catch (Exception ignore) {
		}
	}

	public void removeFile(String fileName, boolean isRemoveDir) throws IOException {
		File baseFile = new File(fileName);
		if (baseFile == null)
			return;

		// list() returns null when the name is a plain file or does not exist, in which case the
		// loop is skipped and only the final delete runs.
		String[] fileList = baseFile.list();

		File file;
		String removeName;

		if (fileList != null && fileList.length > 0) {
			for (int i = 0; i < fileList.length; i++) {
				removeName = baseFile.getAbsolutePath()+File.separator+fileList[i];
				file = new File(removeName);
				// With isRemoveDir false, subdirectories are kept, so the base directory is not
				// empty and its final delete returns false without any error.
				if (file.isDirectory()) {
					if (isRemoveDir) {
						removeFile(removeName, isRemoveDir);
						file.delete();
					}
				} else {
					file.delete();
				}
			}
		}
		// Runs after the contents are removed because File.delete only removes an empty directory.
		baseFile.delete();
	}

	public void dumpToFile(String filepath, String content, String encoding) {
		// Write failures are printed rather than thrown, so callers cannot tell whether the file
		// was written.
		try {
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			System.out.println("dumpToFile:" + e.getMessage());
		}
	}

	public boolean checkDirectory(String dirName) {
		boolean success = false;
		
		// Returns true if the path already exists, even as a plain file, or if mkdirs created it;
		// false only when creation failed.
		success= new File(dirName).exists();
		if (!success) {
			success=new File(dirName).mkdirs();
		}
		
		return success;
	}

	/**
	 * Processes every section when runSectionNM is exactly "all", otherwise only the section whose
	 * name matches it ignoring case. One connection and statement are shared across all sections
	 * and partitions and closed in the outer finally. Any config key whose value is "NOOP" skips
	 * that SQL step.
	 */
	public void makeIndexOfSection(String runSectionNM) {
		Connection conn=null;
		Statement	stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		HashMap<String, Object> hashMap;

		HashMap<String,Object> sectionMap = null;

		int processCount=0;
		int lockCount=0;
		String sectionNM;
		
		try {
			sectionMap = conf.getSectionMap(); 
			Iterator<String> iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				sectionNM = (String) iterator.next();
				
				if (!(runSectionNM.equals("all") || runSectionNM.equalsIgnoreCase(sectionNM)))
					continue;

				System.out.println("\n== Started to Indexing : " + sectionNM);
				hashMap = (HashMap<String, Object>) sectionMap.get(sectionNM);
				
				String indexFile = (String)hashMap.get("IndexFile");
				
				HashMap<String,String> partMap = (HashMap<String,String>)hashMap.get("Partition");
				
				// Sections without partitions get a single partition with empty name and value, so
				// the index path is just base plus IndexFile and the SQL gets nothing after the
				// trailing space.
				if (partMap == null) {
					partMap = new HashMap<String,String>();
					partMap.put("","");
				}

				Iterator iterPart = partMap.keySet().iterator();

				String indexFileName, partName, partValue;

				while (iterPart.hasNext()) {
					partName = (String) iterPart.next();
					partValue = (String) partMap.get(partName);
	
					// Each partition gets its own index path; for IndexFile "music" and partition
					// "_a" the path ends in "music_a", and partValue is appended after a space to
					// every SQL string.
					indexFileName = getBaseIndexDirectory("")+indexFile+partName;
					logOut("Indexing : "+indexFileName);
	
					// The connection is reopened only when missing or closed, and the old
					// statement is closed first so it is not left open.
					if (conn == null || conn.isClosed()) {
						try {
							if (stmt != null) stmt.close();
						} catch (Exception ignore) {}
						conn=getConnection(true);
						// Forward-only, read-only results let the driver stream rows through a
						// server-side cursor instead of loading them all.
						stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);// SERVER_CURSOR 설정  
					}
	
					Date start = new Date();
		
					String lockForDelete = (String)hashMap.get("LockForDelete");
					if (!lockForDelete.equals("NOOP")) {
						// The update count is kept as lockCount and reported next to the unlock
						// count in the progress line.
						lockCount = stmt.executeUpdate(lockForDelete + " " + partValue);
						logOut("Lock Deleting records : " + lockCount);
					} else {
						lockCount = 0;
					}
					
					String docDeleterName = (String)hashMap.get("DocumentDeleter");		
					DocumentDeleter deleter = (DocumentDeleter)Class.forName(docDeleterName).newInstance();
		
					String selectForDelete = (String)hashMap.get("SelectForDelete");					
					// Errors in the delete phase are printed and the run goes on to the build
					// phase, while the finally block still closes the deleter and the result set.
					try {
						if (!selectForDelete.equals("NOOP")) {
							rs = stmt.executeQuery(selectForDelete + " " + partValue);
							
							logOut("Deleting documents...");				
							deleter.openIndex(indexFileName);
							deleter.setIndexName(sectionNM);
							processCount = deleter.deleteIndex(rs);
						}
						
						String completeDelete = (String)hashMap.get("CompleteDelete");
						if (!completeDelete.equals("NOOP")) {
							logOut("Unlock Deleting records");
							// processCount is overwritten by the unlock update count, so the
							// printed pair reads locked/unlocked, for example 5/5 when five rows
							// were locked and five released.
							processCount = stmt.executeUpdate(completeDelete + " " + partValue);
						}
						
						System.out.print("=== Complete Deleting Index [" + sectionNM + "] : "+lockCount+"/"+processCount);
						
						Date end = new Date();
						System.out.println("  [Elepsed " + ((end.getTime() - start.getTime())/1000) + " Seconds]");
						
					} catch (Exception e) {
						System.out.println("Deleting Index ERROR : " + e.getMessage());
					} finally {
						deleter.closeIndex();
						try {
							if (rs != null) rs.close();
						} catch (Exception ignore) {}
						rs = null;
					}
					
					// An exception from this point up to the inner try, such as from the lock or
					// select SQL, escapes to the outer catch and ends the run for all remaining
					// sections and partitions.
					start = new Date();
		
					String lockForNew = (String)hashMap.get("LockForNew");
					if (!lockForNew.equals("NOOP")) {
						lockCount = stmt.executeUpdate(lockForNew + " " + partValue);
						logOut("Lock Building records : " + lockCount);
					} else {
						lockCount = 0;
					}
					
					String selectForNew = (String)hashMap.get("SelectForNew");
					rs = stmt.executeQuery(selectForNew + " " + partValue);
		
					String detailForNew = (String)hashMap.get("DetailForNew");
					// With "NOOP" the loader receives a null detail statement; otherwise each row
					// can be expanded with this prepared query.
					if (detailForNew.equals("NOOP")) {
						pstmt = null;
					} else {
						pstmt = conn.prepareStatement(detailForNew);
					}
		
					String docBuilderName = (String)hashMap.get("DocumentBuilder");
					String docIndexerName = (String)hashMap.get("DocumentIndexer");		
					// Indexer and builder class names come from configuration and are created by
					// their no-argument constructors, so they must implement DocumentIndexer and
					// DocumentBuilder.
					DocumentIndexer indexer = (DocumentIndexer)Class.forName(docIndexerName).newInstance();
					DocumentBuilder builder = (DocumentBuilder)Class.forName(docBuilderName).newInstance();
					SQLSourceLoader loader = new SQLSourceLoader(rs, builder, pstmt);
				
					logOut("Building documents...");
					indexer.openIndex(indexFileName, new SirenAnalyzer(true));
					indexer.setIndexName(sectionNM);
					try {
						indexer.setOptimizeType(true);
						// The return value is the number of documents added and is logged before
						// the unlock update replaces it.
						processCount = indexer.makeIndex(loader);
						logOut(processCount+" documents added");
						
						String completeNew = (String)hashMap.get("CompleteNew");
						if (!completeNew.equals("NOOP")) {
							logOut("Unlock Building records");
							processCount = stmt.executeUpdate(completeNew + " " + partValue);
						}
						
						System.out.print("=== Complete Building Index [" + sectionNM + partName + "] : " + lockCount + "/" + processCount);
						
						Date end = new Date();
						System.out.println("  [Elepsed " + ((end.getTime() - start.getTime())/1000) + " Seconds]");
						
					} catch (Exception e) {
						System.out.println("Building Index ERROR : " + e.getMessage());
						e.printStackTrace();
					} finally {
						// Closing is timed separately because closing the index after an
						// optimizing build can take noticeable time.
						Date closingStart = new Date();
						indexer.closeIndex();
						Date closingEnd = new Date();
						System.out.println("===== Index [" + sectionNM + partName + "] CLOSING Elepsed " + ((closingEnd.getTime() - closingStart.getTime())/1000) + " Seconds]");
						try {
							if (rs != null) rs.close();
						} catch (Exception ignore) {}
						// Set to null so the outer finally does not close the same result set
						// again.
						rs = null;
						try {
							if (pstmt != null) pstmt.close();
						} catch (Exception ignore) {}
						pstmt = null;
					}
	
				}

			}

		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() +
				"\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception ignore) {}
			try {
				if (stmt != null) stmt.close();
			} catch (Exception ignore) {}
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception ignore) {}
			try {
				if (conn != null) conn.close();
			} catch (Exception ignore) {}
		}
	}

	public void setIndexDate(String indexDate) {
		curIndexDate = indexDate;
	}

	public String getIndexDate() {
		return curIndexDate;
	}

	/**
	 * 주어진 날짜의 인덱스 완료 파일(qboxindex.ok) 확인.
	 * 파일이 있으면 해당 날짜(yyyyMMdd)를, 없으면 빈 문자열을 리턴.
	 */
	public String checkIndexDirectory(Calendar calendar) {
		// The calendar is formatted as yyyyMMdd and that string is returned only when the marker
		// file exists as a regular file.
		SimpleDateFormat  formatter = new SimpleDateFormat ("yyyyMMdd");
		String dateYMD = formatter.format(calendar.getTime());

		String fileName = getBaseIndexDirectory(dateYMD)+"qboxindex.ok";
		File file = new File(fileName);
		if (file != null && file.isFile()) {
		} else {
			dateYMD = "";
		}
		
		return dateYMD;
	}

	/**
	 * indexDate : 생성해야할 날짜.
	 *
	 * @return 0 - 새로운 디렉토리 생성
	 *         1 - 현재 디렉토리 인덱싱 (insert)
	 */
	public int getIndexStep(String indexDate) {
		int step;

		if (indexDate == null) {
			indexDate = "";
		}
		
		// Decides by the current clock: step 1 when indexDate equals today's yyyyMMdd; otherwise
		// step 0 when the current hour equals conf.makeHour or curIndexDate is empty; else step 1.
		// For example, with makeHour 3 a call at 03:20 returns 0 unless indexDate is already
		// today.
		Calendar  calendar = new GregorianCalendar();    // 현재 날짜/시간  

		SimpleDateFormat  formatter = new SimpleDateFormat ("yyyyMMdd");
		String strToday = formatter.format(calendar.getTime());

		if (strToday.equals(indexDate)) { //현재결과 존재 
			step = 1; //insert
		} else if (conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY)) {
			step = 0; //새로운 디렉토리 생성
		} else if (curIndexDate.length()==0) {
			step = 0; //새로운 디렉토리 생성
		} else {
			step = 1; // insert
		}	
		
		return step;
	}

	/**
	 * 	Http로 이미지 존재 확인.
	 */
	public String isExistImageWithHttp(HttpClient httpClient, String jacketLarge, String jacketSmall) {
		GetMethod getMethod = null;

		int statusCode;

		String processMsg="FAILURE";

		// Both names are turned into full paths by the configuration before any request is made.
		String largeFull=conf.getImageFullPath(jacketLarge, false);
		String smallFull=conf.getImageFullPath(jacketSmall, false);
		
		try {
			getMethod = new GetMethod(largeFull);
			statusCode = httpClient.executeMethod(getMethod);
			// The small image is requested only after the large one answers 200, and the first
			// request is released before reusing the variable; any other status leaves "FAILURE".
			if (statusCode == 200) {
				getMethod.releaseConnection();
				getMethod = new GetMethod(smallFull);
				statusCode = httpClient.executeMethod(getMethod);
				if (statusCode == 200) {
					processMsg = "SUCCESS";
				}
			}
		} catch (HttpException e) {
			processMsg="Fatal protocol violation: "+e.getMessage();
		} catch (IOException e) {
			processMsg="Fatal transport error: "+e.getMessage();
		} finally {
			// Releases whichever request ran last, including after an exception.
			if (getMethod != null) getMethod.releaseConnection();
		}

		return processMsg;
	}

	/**
	 * 	URL로 이미지 존재 확인.
	 */
	public String isExistImageWithURL(String jacketLarge, String jacketSmall) {

		String contentType;
		URL largeURL;
		URL smallURL;
		String processMsg="FAILURE";

		// Existence is judged by the content type the server reports, not by the status code; both
		// images must report a type starting with "image".
		String largeFull=conf.getImageFullPath(jacketLarge, false);
		String smallFull=conf.getImageFullPath(jacketSmall, false);
	
		URLConnection conn;
		try {
	        	largeURL= new URL(largeFull);
	          conn = largeURL.openConnection();
		      contentType = conn.getContentType();
		        ((HttpURLConnection)conn).disconnect();

		        // A missing content type is treated as empty, so the check fails with "FAILURE"
		        // instead of throwing.
		        if (contentType == null) {
		        	System.out.println("========================== ContentType is null: "+largeFull);
		        	contentType="";
		        }
		        if (contentType.startsWith("image")) {
		        	smallURL= new URL(smallFull);
		          conn = smallURL.openConnection();
		          conn.setUseCaches(false);
			      	contentType = conn.getContentType();
	                ((HttpURLConnection)conn).disconnect();
		        	if (contentType != null && contentType.startsWith("image")) {
		        		processMsg = "SUCCESS";;
		        	}
		        }
	
		} catch (MalformedURLException ie) {
			// Each exception type returns its own message prefix in place of "FAILURE", so callers
			// can tell a failure from a missing image.
			processMsg = "== MalformedURLException : "+ie.getMessage();
			return processMsg;
		} catch (IllegalArgumentException ae) {
			processMsg = "== IllegalArgumentException : "+ae.getMessage();
			return processMsg;
		} catch (FileNotFoundException fe) {
			processMsg = "== FileNotFoundException : "+fe.getMessage();
			return processMsg;
		} catch (IOException ie) {
			processMsg = "== IOException : "+ie.getMessage();
			ie.printStackTrace();
	     return processMsg;
		}
		
		return processMsg;
	}

	/**
	 * 	초기설정.
	 */
	public void parseConfig(String configXml, boolean isPrintSection) {
		// Recreates the configuration holder if it was cleared, so parsing always has an object to
		// fill.
		if (conf == null) {
			conf = new IndexSMDConf();
		}
		
		conf.parseConfig(configXml);	
		
		if (isPrintSection)
			conf.printSectionElement(System.out);

		logOut("Index base Dir : "+ conf.indexBaseDir);
	}

	/**************************************************************************************
	* 실행
	**************************************************************************************/
	public static void main(String[] args) {
		long sleepMilliSec;
		String strMilliSec = "30000";
		String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\IndexSMD4.xml";
		String runSectionNM = "all";
		String strMode = "batch";

		try {
	    		// Arguments in order are config path, section name, run mode and sleep
	    		// milliseconds; section and mode are lowercased, and missing arguments keep the
	    		// defaults above.
	    		if (args.length > 0 ) {
	        			configXml = args[0];
	        		}
	    		if (args.length > 1 ) {
	        			runSectionNM = args[1].toLowerCase();
	        		}
	    		if (args.length > 2 ) {
	        			strMode = args[2].toLowerCase();
	        		}
	    		if (args.length > 3 ) {
	        			strMilliSec = args[3];
	        		}
	    		try {
	    			// An unparsable value falls back to 30000, and anything below 10000 is raised
	    			// to it; for example "5000" gives a 10-second sleep.
	    			sleepMilliSec = Long.parseLong(strMilliSec);
	    		} catch (Exception ignore) {
	    			sleepMilliSec = 30000;
	    		}
	    		
	    		if (sleepMilliSec < 10000)
	    			sleepMilliSec = 10000;

			IndexSMD4 indexSMD = new IndexSMD4();

			indexSMD.logOut("START Indexing Music MetaDB daemon");

			indexSMD.logOut("Parsing config xml : "+configXml);

	    		indexSMD.parseConfig(configXml, true);

			while (true) {
				try {
					indexSMD.makeIndexOfSection(runSectionNM);

					// In batch mode the method returns after one pass, and the outer finally still
					// prints the closing message.
					if (strMode.equalsIgnoreCase("batch")) return;

					indexSMD.logOut("Job complete.");
					Thread.sleep(sleepMilliSec);
				} catch (Exception e) {
					indexSMD.logOut("Stop Indexing MetaDB daemon : caught a " + e.getClass() +
							"\n with message: " + e.getMessage());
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
