/*
 * Runs an indexing daemon that reads its settings from an XML file and then loops, or runs once in
 * batch mode. Each cycle it first runs the configured MusicPyramid builders. It then decides
 * between a full daily rebuild and an incremental add to the current dated index directory. For
 * each selected section it locks rows, selects them, feeds them through a SQLSourceLoader into a
 * DocumentIndexer and DocumentBuilder created by reflection, then runs the completion query. After
 * a full rebuild it writes a qboxindex.ok marker and a JSP fragment listing the index paths.
 * parseConfig must run first, because sectionMap, builderMap, makeHour, indexBaseDir and the
 * connection fields all come from it, and curIndexDate carries the live date from one cycle to the
 * next.
 */
package com.weldatra.lucene;

import com.weldatra.db.ResourceManager;
import com.weldatra.meta.MusicPyramid;
import com.weldatra.util.TextHandler;
import com.weldatra.util.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Indexd4 {	
	/**
	 * Default connection settings, overwritten by getConnectionData when the config has a
	 * Connection element; dbmsName picks the URL syntax in getConnection and getResourceManager.
	 */
	String dbmsName="MySQL";
	String dbDriver="com.mysql.jdbc.Driver";
	String dbURL="jdbc:mysql://localhost/qbox";
	
	String dbUser="qbox";
	String dbPass="";

	/**
	 * Hour of day, 0 to 23 as given by HOUR_OF_DAY, at which getIndexStep asks for a full rebuild;
	 * it falls back to 4 when MakeHour is missing or is not a number.
	 */
	int     makeHour   = 4;
	/**
	 * Path template whose "?" is replaced by a yyyyMMdd date in getBaseIndexDirectory; after
	 * parseConfig it always ends with the file separator.
	 */
	String  indexBaseDir="";
	/**
	 * Section name mapped to the HashMap built by getMapOfSection; HashMap iteration order is
	 * unspecified, so sections are processed in no fixed order.
	 */
	HashMap sectionMap=null;
	/**
	 * Builder name mapped to the fully qualified MusicPyramid class name that makeMusicAndArtist
	 * instantiates.
	 */
	HashMap builderMap=null;
	
	/**
	 * yyyyMMdd date of the index directory now in use; while it is empty, getIndexStep asks for a
	 * full rebuild.
	 */
	String  curIndexDate="";
	
	String  jspFileName="";
	String  configXMLFile="";
	
	public Indexd4() {
		sectionMap=new HashMap();
		builderMap=new HashMap();
	}
	
	public void logOut(String message) {
		System.out.println(new Date().toString() + "] " + message);
	}
	
	public void parseConfig(String configXml) {
		// 환경설정 정보 읽기
		configXMLFile=configXml;
		try {
			Document xmldoc=XMLUtil.parseFromFile(configXml);
			Element rootElement=xmldoc.getDocumentElement();
			
		    // connection element 읽기 
		    NodeList conNodeList=rootElement.getElementsByTagName("Connection");
			// Only the first Connection element is read; with none, the field defaults stay.
			if(conNodeList.getLength() > 0) {
				 Node connectionNode=conNodeList.item(0);
				 getConnectionData(connectionNode);
			}
			
			indexBaseDir=XMLUtil.getTextValueOf(rootElement,"IndexBaseDir");
			// The default is applied before the separator check below, which keeps charAt from
			// running on an empty string.
			if(indexBaseDir == null || indexBaseDir.length()==0) {
				indexBaseDir="D:\\qbox\\indices?\\";
			}
			// A base of /data/idx? becomes /data/idx?/, and for a date string D the index
			// directory is then /data/idxD/.
			if(indexBaseDir.charAt(indexBaseDir.length()-1) != File.separatorChar) {
				indexBaseDir=indexBaseDir + File.separator;
			}
			logOut("Index base Dir : " + indexBaseDir);
			
			String szMakeHour=XMLUtil.getTextValueOf(rootElement,"MakeHour");
			// A missing MakeHour gives null, which parseInt rejects, so the default hour is kept.
			try {
				makeHour=Integer.parseInt(szMakeHour);
			} catch(Exception e) {
				makeHour=4;
			}
			
			jspFileName=XMLUtil.getTextValueOf(rootElement,"IndexJSP");

			// Section Element 읽기
			NodeList sectionNodeList=rootElement.getElementsByTagName("Section");
			for(int i=0;i < sectionNodeList.getLength(); i++) {
				// Sections with the same name overwrite each other, and the last one wins.
				String sectionName=XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name");
				HashMap hashMap=getMapOfSection(sectionNodeList.item(i));
				sectionMap.put(sectionName,hashMap);
		    }
			
		    NodeList builderNodeList=rootElement.getElementsByTagName("MBuilder");
			for(int i=0;i < builderNodeList.getLength(); i++) {
				String builderName=XMLUtil.getAttrTextValueOf(builderNodeList.item(i), "name");
				String builderClass=XMLUtil.getTextValue(builderNodeList.item(i));
				builderMap.put(builderName,builderClass);
		    }
		} catch(Exception e) {
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Without a "?" in the base directory every date resolves to the same directory.
	 */
	public String getBaseIndexDirectory(String YMD) {
		return TextHandler.replace(indexBaseDir,"?",YMD);
	}
	
	public HashMap getMapOfSection(Node sectionNode) {
		// Every key is stored even when its element is absent; the lock and complete queries may
		// hold the literal "NOOP", which makeIndexOfSection treats as "skip this query".
		HashMap hashMap=new HashMap();
	    try {
	    	// 색인파일명
	    	String indexFileName=XMLUtil.getTextValueOf(sectionNode,"IndexFile");
	    	hashMap.put("IndexFile",indexFileName);

	    	String indexLocation=XMLUtil.getTextValueOf(sectionNode,"LocationName");
	    	hashMap.put("LocationName",indexLocation);
	    	
	    	// DocumentBuilder
	    	String docBuilderName=XMLUtil.getTextValueOf(sectionNode,"DocumentBuilder");
	    	hashMap.put("DocumentBuilder",docBuilderName);
	    	
	    	// DocIndexer
	    	String docIndexerName=XMLUtil.getTextValueOf(sectionNode,"DocumentIndexer");
	    	hashMap.put("DocumentIndexer",docIndexerName);
	    	
	    	// DeleteQuery
	    	String lockForDeleteQuery=XMLUtil.getTextValueOf(sectionNode,"LockForDeleteQuery");
	    	hashMap.put("LockForDeleteQuery",lockForDeleteQuery);
	    	String selectForDeleteQuery=XMLUtil.getTextValueOf(sectionNode,"SelectForDeleteQuery");
	    	hashMap.put("SelectForDeleteQuery",selectForDeleteQuery);
	    	String completeDeleteQuery=XMLUtil.getTextValueOf(sectionNode,"CompleteDeleteQuery");
	    	hashMap.put("CompleteDeleteQuery",completeDeleteQuery);
	    	
	    	// CopyFromQuery
	    	String lockForCopyFromQuery=XMLUtil.getTextValueOf(sectionNode,"LockForCopyFromQuery");
	    	hashMap.put("LockForCopyFromQuery",lockForCopyFromQuery);
	    	String copyFromQuery=XMLUtil.getTextValueOf(sectionNode,"CopyFromQuery");
	    	hashMap.put("CopyFromQuery",copyFromQuery);
	    	String completeCopyFromQuery=XMLUtil.getTextValueOf(sectionNode,"CompleteCopyFromQuery");
	    	hashMap.put("CompleteCopyFromQuery",completeCopyFromQuery);
	    	
	    	// NewQuery
	    	String lockForNewQuery=XMLUtil.getTextValueOf(sectionNode,"LockForNewQuery");
	    	hashMap.put("LockForNewQuery",lockForNewQuery);
	    	String selectForNewQuery=XMLUtil.getTextValueOf(sectionNode,"SelectForNewQuery");
	    	hashMap.put("SelectForNewQuery",selectForNewQuery);
	    	String completeQuery=XMLUtil.getTextValueOf(sectionNode,"CompleteQuery");
	    	hashMap.put("CompleteQuery",completeQuery);
	    } catch (Exception e) {
	    	System.out.println(" caught a " + e.getClass() +
	      			"\n with message: " + e.getMessage());
	    	e.printStackTrace();
		}
		return hashMap;
	}
	
	public void getConnectionData(Node connectionNode) {
	    try {
	    	dbmsName=XMLUtil.getTextValueOf(connectionNode,"DBMSName");
	    	dbDriver=XMLUtil.getTextValueOf(connectionNode,"Driver");
	    	dbURL=XMLUtil.getTextValueOf(connectionNode,"URL");
	    	dbUser=XMLUtil.getTextValueOf(connectionNode,"UserID");
	    	dbPass=XMLUtil.getTextValueOf(connectionNode,"Password");
	    } catch (Exception e) {
		      e.printStackTrace();
		}
	}
	
	public ResourceManager getResourceManager() {
		 ResourceManager resMgr=null;
			try {
				// MySQL takes credentials as ?user=&password= URL parameters and MSSQL as
				// ;user=;password= properties. Any other name falls back to a local MySQL URL and
				// ignores the configured driver and URL, though the configured user and password
				// are still used.
				if(dbmsName.equals("MySQL")) {
					resMgr=ResourceManager.newInstance(dbDriver,dbURL + "?user=" + dbUser + "&password="+ dbPass);
				} else if(dbmsName.equals("MSSQL")) {
					resMgr=ResourceManager.newInstance(dbDriver,dbURL + ";user=" + dbUser + ";password="+ dbPass);
				} else {
					resMgr=ResourceManager.newInstance("com.mysql.jdbc.Driver","jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
				}
			} catch(Exception ex) {
				// On failure only a message is printed and null is returned.
				System.out.println("Indexd.getResourceManager : " + ex.getMessage());
			}
			return resMgr;
	}

	public Connection getConnection() {
		 Connection conn=null;
		 try {
				if(dbmsName.equals("MySQL")) {
					// Loading the driver class registers it with DriverManager before the connect
					// call.
					Class.forName(dbDriver).newInstance();
					conn=DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password="+ dbPass);
				} else if(dbmsName.equals("MSSQL")) {
					Class.forName(dbDriver).newInstance();
					conn=DriverManager.getConnection(dbURL + ";user=" + dbUser + ";password="+ dbPass);
				} else {
					Class.forName("com.mysql.jdbc.Driver").newInstance();
					conn=DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
				} 
			} catch(Exception ex) {
				// Returns null on failure; callers then fail on conn.createStatement, and their
				// own catch blocks handle that.
				System.out.println("Indexd.getConnection : " + ex.getMessage());
			}
			return conn;
	}
	
	/**
	 * Performs the daily reset and returns today's yyyyMMdd date, or an empty string on any
	 * failure, which main treats as a failed reset.
	 */
	public String makeInitStateIndexing() {
		Connection conn=null;
		Statement stmt=null;
		String query;
		String strToday="";
	      try {
				conn=getConnection();
		        // 1. 어제 데이터를 취합하여 통계 업데이트
				Calendar calendar=new GregorianCalendar();
				// Going back one day makes the summary below cover the whole previous calendar
				// day, from 00:00:00 to 23:59:59.
				calendar.add(Calendar.DAY_OF_MONTH,-1);
				SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
				String strYesterday=formatter.format(calendar.getTime());

				stmt=conn.createStatement();
				// Truncating first leaves only yesterday's totals in s_playsum.
				query="truncate table s_playsum";
				stmt.executeUpdate(query);
				
		        query="INSERT INTO s_playsum (YMD, songtitle, artistname, playcnt) select date(dt) as YMD, songtitle, artistname, count(*) as playcnt from t_playlog "+
                "where dt between '"+ strYesterday +" 00:00:00' and '"+ strYesterday +" 23:59:59' group by YMD, songtitle, artistname";
				stmt.executeUpdate(query);
		        
		         // 2. playcnt, 검색테이블별 색인 상태, permit 플래그 초기화  
		         query="update t_qartist set playcnt=0, idxstate='N'";
		         stmt.executeUpdate(query);
		         // Every row gets permit 'Y', and then the next query lowers it for music ids
		         // whose highest t_bgmlist permit sorts below 'Y'.
		         query="update t_qmusicpool set playcnt=0, idxstate='N', permit='Y'";
		         stmt.executeUpdate(query);
				 query="update t_qmusicpool v join ( select musicid, max(permit) permit from t_bgmlist group by musicid having permit<'Y') m on v.musicid=m.musicid set v.permit=m.permit";
				 stmt.executeUpdate(query);

				 query="update t_qmusicvendor set playcnt=0, idxstate='N', permit='Y'";
				 stmt.executeUpdate(query);
				 // Same lowering as above, but per vendor, matched on blogvendor.
				 query="update t_qmusicvendor v join ( select musicid, vendor, max(permit) permit from t_bgmlist group by musicid, vendor having permit<'Y') m on v.musicid=m.musicid and v.blogvendor=m.vendor set v.permit=m.permit";
				 stmt.executeUpdate(query);

		         query="update t_myalbum set idxstate='N'";
				 stmt.executeUpdate(query);
				 query="update t_trackback set idxstate='N'";
				 stmt.executeUpdate(query);

		         // 3. 검색테이블별 playcnt 업데이트
				 query="update t_qartist a, (select artistname, sum(playcnt) playcnt from s_playsum group by artistname) b set a.playcnt=b.playcnt where a.artistname=b.artistname";
				 stmt.executeUpdate(query);
				 query="update t_qmusicpool a, s_playsum b set a.playcnt = b.playcnt where a.songtitle=b.songtitle and a.artistname=b.artistname";
				 stmt.executeUpdate(query);
				 query="update t_qmusicvendor a, s_playsum b set a.playcnt = b.playcnt where a.songtitle=b.songtitle and a.artistname=b.artistname";
				 stmt.executeUpdate(query);
				 
				 // Adding one day returns the calendar to today; the format switches to yyyyMMdd
				 // to match the directory names.
				 calendar.add(Calendar.DAY_OF_MONTH,1);
				 formatter=new SimpleDateFormat("yyyyMMdd");
				 strToday=formatter.format(calendar.getTime());
				 // Empties and removes today's directory so the rebuild starts from nothing.
				 removeFile(getBaseIndexDirectory(strToday),true);
	      } catch(Exception e) {
	    	  logOut("makeInitStateIndexing : " + e.getMessage());
	    	  e.printStackTrace();
	    	  strToday="";
	      } finally {
	    	  try {
	    		  if (stmt!=null) stmt.close();
	    	  } catch (SQLException e) {
	    	  }
			  try {
	    		  if (conn!=null) conn.close();
			  } catch(Exception e) {
			  }
	      }
	      return strToday;
	}
	
	/**
	 * dirName must end with a separator, because entry names are appended to it directly. A
	 * missing directory, or one with no entries, returns early and the directory is left in place.
	 * When isDelDir is false, subdirectories are kept, so the final delete leaves the non-empty
	 * directory. Results of delete are not checked.
	 */
	public void removeFile(String dirName,boolean isDelDir) throws IOException {
		File allFiles=new File(dirName);
		if (allFiles == null) return;
		String fileList[]=allFiles.list();
		if(fileList == null || fileList.length == 0) return;
		
		for (int i=0; i < fileList.length; i++) {
			String fileName=dirName + fileList[i];
			File file=new File(fileName);
		     if (file.isDirectory()) {
		    	 if (isDelDir) {
		    		 // Adds the separator so the recursive call keeps the trailing-separator
		    		 // precondition.
		    		 removeFile(fileName + File.separator,isDelDir);
		    		 file.delete();
		    	 }
		     } else {
		    	 file.delete();
		     }
		}
		allFiles.delete();
	}
	
	public void makeSuccessFile(String dirDate) throws IOException {
		// checkIndexDirectory treats this file as proof that the index for that date is complete;
		// the FileOutputStream throws if the directory does not exist.
		String fileName=getBaseIndexDirectory(dirDate) + "qboxindex.ok";
		File file=new File(fileName);
		FileOutputStream fos=new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}
	
	/**
	 * Does nothing when no IndexJSP is configured. Otherwise it writes one String variable per
	 * section, named by LocationName and holding the dated directory plus IndexFile.
	 */
	public void makeIndexConfigFile(String dateYMD) {
		if(jspFileName == null || jspFileName.length()==0) return ;
		StringBuffer bufJSP=new StringBuffer();
		String baseIndexDir=getBaseIndexDirectory(dateYMD);
		// Doubles each backslash so Windows paths stay valid inside the generated Java string
		// literal; for example C:\idx\ becomes C:\\idx\\.
		baseIndexDir=TextHandler.replace(baseIndexDir,"\\","\\\\");
		try {
			bufJSP.append("<%\n");
			Iterator iterator=sectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				String sectionName=(String) iterator.next();
				HashMap hashMap=(HashMap) sectionMap.get(sectionName);
				// 색인파일명
				String indexFile=(String) hashMap.get("IndexFile");
				String locationName=(String) hashMap.get("LocationName");
				bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";\n");
			}
			bufJSP.append("%>\n");
			// Exceptions are discarded, so a failed write leaves the previous JSP file unchanged
			// or partly written.
			dumpToFile(jspFileName,bufJSP.toString(),"euc-kr");
		} catch(Exception e) {
		}
	}
	public void dumpToFile(String filepath,String content,String encoding) {
		try {
		  // Any existing file is overwritten; errors are printed only.
		  FileOutputStream fout=new FileOutputStream(filepath);
		  Writer writer=new OutputStreamWriter(fout,encoding);
		  writer.write(content);
		  writer.close();
		} catch(Exception e) {
			System.out.println("dumpToFile:"+e.getMessage());
		}
	}
	
	/**
	 * Diagnostic dump of every section's settings, printed once at startup.
	 */
	public void printSectionElement(PrintStream out) {
		Iterator iterator=sectionMap.keySet().iterator();
		while (iterator.hasNext()) {
			String sectionName=(String) iterator.next();
			HashMap hashMap=(HashMap) sectionMap.get(sectionName);
			Iterator inerIter=hashMap.keySet().iterator();
			out.println("Section Name:" + sectionName);
			while (inerIter.hasNext()) {
				String fieldName=(String) inerIter.next();
				String fieldValue=(String) hashMap.get(fieldName);
				out.println("    " + fieldName + ":" + fieldValue); 
			}
		}
		out.println("==========================================================");
	}
	
	/**
	 * "all" selects every section, and any other name is compared without case. Each selected
	 * section runs its lock query, its select, its indexer and then its completion query. Rows go
	 * into the index file under the dated directory of indexDate.
	 */
	public void makeIndexOfSection(String indexDate, String indexSectionName) {
		Connection conn=null;
		Statement stmt=null;
		ResultSet rs=null;
		HashMap hashMap=null;
		try {
			conn=getConnection();
			stmt=conn.createStatement();
			
			Iterator iterator=sectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				Date start=new Date();

				String sectionName=(String) iterator.next();
				// main lowercases the section argument, so "all" given in any case selects every
				// section.
				if(indexSectionName.equals("all") || indexSectionName.equalsIgnoreCase(sectionName)) {
					// 색인파일명
					hashMap=(HashMap) sectionMap.get(sectionName);
					String indexFileName=(String) hashMap.get("IndexFile");
					indexFileName=getBaseIndexDirectory(indexDate) + indexFileName;

					logOut("Indexing : " + indexFileName);
					
					// Lock 건
					String  lockForNewQuery=(String) hashMap.get("LockForNewQuery");
					int lockCount=0;
					// A null query here throws, and the outer catch then ends the whole run,
					// including any remaining sections.
					if(!lockForNewQuery.equals("NOOP")) {
						lockCount=stmt.executeUpdate(lockForNewQuery);
						logOut("Lock records : " + lockCount);
					}
					
					// 새 항목
					String  selectForNewQuery=(String) hashMap.get("SelectForNewQuery");
					rs=stmt.executeQuery(selectForNewQuery);
 
					String docBuilderName=(String) hashMap.get("DocumentBuilder");
					String docIndexerName=(String) hashMap.get("DocumentIndexer");
					
					// Both class names come from the config; a failed lookup or cast also ends the
					// whole run through the outer catch.
					DocumentIndexer indexer=(DocumentIndexer)Class.forName(docIndexerName).newInstance();
					DocumentBuilder builder=(DocumentBuilder)Class.forName(docBuilderName).newInstance();
					SQLSourceLoader loader=new SQLSourceLoader(rs,builder);

					int processCount=0;
					logOut("Add documents...");
					indexer.openIndex(indexFileName);
					indexer.setIndexName(sectionName);
					// This inner catch keeps one failing section from stopping the others; in that
					// case the completion query is skipped and the rows stay as the lock query
					// left them.
					try {
						processCount=indexer.makeIndex(loader);
						logOut(String.valueOf(processCount) + " documents added");
						String completeQuery=(String) hashMap.get("CompleteQuery");
						if(!completeQuery.equals("NOOP")) {
							logOut("Unlock records");
							// processCount is overwritten here with the completion query's update
							// count, so the log below shows locked rows against released rows.
							processCount=stmt.executeUpdate(completeQuery);
						}
						System.out.print("========== Index [" + sectionName + "] Complete : " + lockCount + "/" + processCount);
						Date end=new Date();
						System.out.println("  [Elepsed " + (end.getTime() - start.getTime()) / 1000 + " Seconds]");
					} catch(Exception e) {
						System.out.println("Make Index ERROR : " + e.getMessage());
						e.printStackTrace();
					} finally {
						indexer.closeIndex();
						try { if(rs!=null) rs.close() ; } catch(Exception ex) {};
						// Clearing rs stops the outer finally from closing the same result set a
						// second time.
						rs=null;
					}
				}
			} // while
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() +
			      			"\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try { if(rs!=null) rs.close() ; } catch(Exception e) {} ;
			try { if(stmt!=null) stmt.close() ; } catch(Exception e) { };
			try { if(conn!=null) conn.close() ; } catch(Exception e) { };
		}
	}

	// 설정된 MBuilder 클래스들을 실행한다.
	public void makeMusicAndArtist() {
		// One connection is shared by every builder, and the first builder to throw stops the ones
		// after it.
		Connection conn=null;
		try {
			conn=getConnection();
			Iterator iterator=builderMap.keySet().iterator();
			while (iterator.hasNext()) {
				String builderName=(String) iterator.next();
				String builderClass=(String) builderMap.get(builderName);
				MusicPyramid builder=(MusicPyramid)Class.forName(builderClass).newInstance();
				builder.makeMusicPyramid(conn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if(conn!=null) conn.close() ; } catch(Exception e) { };
		}
	}
	
	public void setIndexDate(String indexDate) {
		curIndexDate=indexDate;
	}
	
	public String getIndexDate() {
		return curIndexDate;
	}
	
	/**
	 * Returns the calendar's yyyyMMdd date only when that date's qboxindex.ok marker exists,
	 * otherwise an empty string.
	 */
	public String checkIndexDirectory(Calendar calendar) {
		SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");
		String dateYMD=formatter.format(calendar.getTime());
		String fileName=getBaseIndexDirectory(dateYMD) + "qboxindex.ok";
		File file=new File(fileName);
		if(file==null || !file.isFile()) dateYMD="";
		return dateYMD;
	}

	// 0: 초기화 후 전체 색인, 1: 기존 색인에 추가
	public int getIndexStep(String indexDate) {
		// Null is treated as an empty date, which never equals today's date.
		if(indexDate==null) indexDate="";
		Calendar calendar=new GregorianCalendar();
		SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd");
		String strToday=formatter.format(calendar.getTime());

		// Checks run in order. Today's marker present gives 1, even during makeHour; the current
		// hour equal to makeHour gives 0; no current date gives 0; anything else gives 1. With
		// makeHour 4, the first cycle at 04:xx rebuilds and writes today's marker, so the
		// following cycles that hour only append.
		int step=1;
		if(strToday.equals(indexDate)) {
			step=1;
		} else if(makeHour == calendar.get(Calendar.HOUR_OF_DAY) ) {
			step=0;
		} else if(curIndexDate.length()==0) {
			step=0;
		} else
			step=1;
		return step;
	}
	
	public static void main(String args[]) {
		// Defaults: every section, daemon mode, a 5000 ms pause and a built-in config path.
		String strSectionName="all",strMode="daemon",strMilliSec="5000";
		String configXml="D:\\RawProject\\QBoxLib\\src\\indexd4.xml";
		try {
			String usage="java " + Indexd4.class.getName() + " configxml [all|sectionName] [deamon|batch] [millisec]"; 
			if(args.length > 0) configXml=args[0];
			if(args.length > 1) strSectionName=args[1].toLowerCase();
			if(args.length > 2) strMode=args[2].toLowerCase();
			if(args.length > 3) strMilliSec=args[3];
			
			long sleepMilliSec=0L;
			try {
				sleepMilliSec=Long.parseLong(strMilliSec);
			} catch(Exception e) {
				sleepMilliSec=5000L;
			}
			// Pauses below one second are raised to 1000 ms.
			if(sleepMilliSec < 1000) sleepMilliSec=1000L;
			
			
			Indexd4 indexDaemon=new Indexd4();
			indexDaemon.logOut("Start index daemon");
			indexDaemon.logOut("Parsing config xml : " + configXml);
			indexDaemon.parseConfig(configXml);
			indexDaemon.printSectionElement(System.out);
			
			while(true) {
				try {
					indexDaemon.makeMusicAndArtist();
					
					// Today's date if its marker exists, otherwise an empty string.
					String indexDate=indexDaemon.checkIndexDirectory(new GregorianCalendar());
					int step=indexDaemon.getIndexStep(indexDate);
					if(step==0) {
						indexDate=indexDaemon.makeInitStateIndexing();
						// A failed reset skips indexing: batch mode stops, and daemon mode waits
						// and tries again.
						if(indexDate.equals("")) {
							indexDaemon.logOut("Daily reset failed.");
							if(strMode.equalsIgnoreCase("batch")) break;
							Thread.sleep(sleepMilliSec);
							continue;
						}
					} else {
						// Step 1 without today's marker happens only when curIndexDate is set, so
						// indexing appends to the directory from the last rebuild.
						if(indexDate.equals(""))	indexDate=indexDaemon.getIndexDate();
					}
					
					indexDaemon.makeIndexOfSection(indexDate, strSectionName);
					// makeIndexOfSection only logs its errors, so the marker, the date and the JSP
					// fragment are written as soon as it returns.
					if(step == 0) {
						try {
							indexDaemon.makeSuccessFile(indexDate);
							indexDaemon.setIndexDate(indexDate);
							// JSP설정 파일을 생성한다.
							indexDaemon.makeIndexConfigFile(indexDate);
						} catch(Exception e) {
						}
					} else {
						// After a restart with today's marker present, the first incremental run
						// adopts that date.
						if(indexDaemon.getIndexDate().equals(""))
							indexDaemon.setIndexDate(indexDate);
					}
					if(strMode.equalsIgnoreCase("batch")) break;
					indexDaemon.logOut("Job complete.");
					Thread.sleep(sleepMilliSec);
				} catch(Exception e) {
					indexDaemon.logOut("Stop Indexing daemon : caught a " + e.getClass() +
							"\n with message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("Stop Indexing daemon.");
			System.out.println();
		}
	}
}
