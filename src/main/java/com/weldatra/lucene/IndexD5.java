/*
 * Runs a daemon that rebuilds Lucene indices from database rows on a daily cycle. parseConfig must
 * run first, because it fills the connection settings, the dated index directory template, and two
 * maps that every later method reads: sectionMap (per-section SQL and class names) and builderMap
 * (MusicPyramid classes). Each pass of main runs the builders and then picks a step with
 * checkIndexDirectory and getIndexStep. Step 0 resets play counts and index flags in the database
 * and wipes today's directory through makeInitStateIndexing; step 1 reuses an existing index date.
 * In both cases makeIndexOfSection then indexes each section. After a step-0 pass succeeds, a
 * marker file and a JSP of index paths are written. currentIndexDate carries the date in use from
 * one pass to the next.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexD5
{
	String dbmsName;
	String dbDriver;
	String dbURL;
	String dbUser;
	String dbPass;
	/**
	 * Compared against Calendar.HOUR_OF_DAY (0–23) in getIndexStep; parseConfig resets it to 4
	 * when MakeHour is missing or not an integer.
	 */
	int makeHour;// 이 시각이 지나면 초기화 단계를 다시 돈다.
	/**
	 * Path template whose "?" getBaseIndexDirectory fills with a yyyyMMdd date, giving one
	 * directory per day; parseConfig makes sure it ends with the file separator, so file names can
	 * be appended directly.
	 */
	String indexBaseDir;
	/**
	 * Section name mapped to the HashMap built by getMapOfSection; makeIndexOfSection and
	 * makeIndexConfigFile walk it in HashMap order, not in the order of the XML.
	 */
	HashMap sectionMap;
	/**
	 * Builder name mapped to the class name of a MusicPyramid implementation; makeMusicAndArtist
	 * creates a fresh instance of each on every pass.
	 */
	HashMap builderMap;
	/**
	 * yyyyMMdd date of the index in use; empty until main records one, and getIndexStep treats
	 * empty as needing a full step-0 rebuild.
	 */
	String currentIndexDate;

	/**
	 * Target path for makeIndexConfigFile; when empty, no JSP is written.
	 */
	String jspFileName;
	String configXMLFile;

	String lineSeparator;

	/**
	 * These defaults stay in effect when the XML has no Connection element; the maps are created
	 * here so parseConfig can add to them.
	 */
	public IndexD5()
	{
		dbmsName = "MySQL";
		dbDriver = "com.mysql.jdbc.Driver";
		dbURL = "jdbc:mysql://localhost/qboxmine";
		dbUser = "qbox";
		dbPass = "";
		makeHour = 4;
		indexBaseDir = "";
		sectionMap = null;
		builderMap = null;
		currentIndexDate = "";

		jspFileName = "";
		configXMLFile = "";

		lineSeparator = "\n";

		sectionMap = new HashMap();
		builderMap = new HashMap();

	}

	public void logOut(String message) {

		System.out.println((new Date()).toString() + "] " + message);
	}

	/**
	 * Reads only the first Connection element, and any failure is rethrown as RuntimeException, so
	 * main stops before its loop starts. A Section or MBuilder with a duplicate name replaces the
	 * earlier entry.
	 */
	public void parseConfig(String configXml)
	{
		configXMLFile = configXml;

		Document xmldoc;
		Element rootElement;
		HashMap hashMap;
		String szMakeHour;
		NodeList conNodeList;

		try
		{
			// 문서를 파싱한다.
			xmldoc = XMLUtil.parseFromFile(configXml);

			// root Element
			rootElement = xmldoc.getDocumentElement();

			conNodeList = rootElement.getElementsByTagName("Connection");
			if (conNodeList.getLength() > 0)
			{
				getConnectionData(conNodeList.item(0));
			}
			indexBaseDir = XMLUtil.getTextValueOf(rootElement, "IndexBaseDir");
			// The fallback keeps the string non-empty, so the charAt check below cannot go out of
			// range.
			if (indexBaseDir == null || indexBaseDir.length() == 0)
				indexBaseDir = "D:\\qbox\\indices?\\";

			if (indexBaseDir.charAt(indexBaseDir.length() - 1) != File.separatorChar)
				indexBaseDir = indexBaseDir + File.separator;
			logOut("Index base Dir : " + indexBaseDir);
			szMakeHour = XMLUtil.getTextValueOf(rootElement, "MakeHour");
			try
			{
				// parseInt throws on null or non-numeric text, and the catch then restores the
				// default hour.
				makeHour = Integer.parseInt(szMakeHour);
			}
			catch (Exception e)
			{
				makeHour = 4;
			}
			jspFileName = XMLUtil.getTextValueOf(rootElement, "IndexJSP");

			// getElementsByTagName matches descendants at any depth, not only direct children of
			// the root.
			NodeList sectionNodeList = rootElement.getElementsByTagName("Section");
			for (int i = 0; i < sectionNodeList.getLength(); i++)
			{
				String sectionName = XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name");
				hashMap = getMapOfSection(sectionNodeList.item(i));
				sectionMap.put(sectionName, hashMap);
			}

			NodeList builderNodeList = rootElement.getElementsByTagName("MBuilder");
			for (int i = 0; i < builderNodeList.getLength(); i++)
			{
				String builderName = XMLUtil.getAttrTextValueOf(builderNodeList.item(i), "name");
				// The element's text content is the fully qualified class name later passed to
				// Class.forName.
				String builderClass = XMLUtil.getTextValue(builderNodeList.item(i));
				builderMap.put(builderName, builderClass);
			}

			// set line separator
			lineSeparator = System.getProperty("line.separator");

		}

		catch (Exception e)
		{
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	// 날짜폴더에 맞는 index path를 돌려준다.
	public String getBaseIndexDirectory(String dateYMD)
	{
		// Example: with indexBaseDir "/idx/?/" and a date string, the result is "/idx/" followed
		// by that date and "/".
		return TextHandler.replace(indexBaseDir, "?", dateYMD);
	}

	/**
	 * Stores all fourteen keys, each with whatever getTextValueOf returns. If reading fails
	 * partway, the error is printed and the partial map is returned. makeIndexOfSection calls
	 * equals on LockForNew, DetailForNew and CompleteNew, so those need text, and the value "NOOP"
	 * there means skip the step.
	 */
	public HashMap getMapOfSection(Node sectionNode)
	{
		String xmlValue;
		HashMap hashMap = new HashMap();

		try
		{
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
			hashMap.put("IndexFile", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LocationName");
			hashMap.put("LocationName", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentBuilder");
			hashMap.put("DocumentBuilder", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentIndexer");
			hashMap.put("DocumentIndexer", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForDelete");
			hashMap.put("LockForDelete", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForDelete");
			hashMap.put("SelectForDelete", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteDelete");
			hashMap.put("CompleteDelete", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForCopy");
			hashMap.put("LockForCopy", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForCopy");
			hashMap.put("SelectForCopy", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteCopy");
			hashMap.put("CompleteCopy", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForNew");
			hashMap.put("LockForNew", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForNew");
			hashMap.put("SelectForNew", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DetailForNew");
			hashMap.put("DetailForNew", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteNew");
			hashMap.put("CompleteNew", xmlValue);
		}
		catch (Exception e)
		{
			System.out.println(" caught a " + e.getClass() + "\n with message: "
					+ e.getMessage());
			e.printStackTrace();
		}
		return hashMap;
	}

	/**
	 * Overwrites the constructor defaults field by field; if one read fails, the fields after it
	 * keep their previous values.
	 */
	public void getConnectionData(Node connectionNode)
	{
		try
		{
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * dbmsName selects the credential syntax. "MySQL" appends "?user=…&password=…", "MSSQL"
	 * appends ";user=…;password=…", and any other name ignores dbDriver and dbURL for a fixed
	 * local MySQL URL. Returns null after printing the message if creation fails.
	 */
	public ResourceManager getResourceManager()
	{
		ResourceManager resMgr = null;

		try
		{
			if (dbmsName.equals("MySQL"))
				resMgr = ResourceManager.newInstance(dbDriver, dbURL + "?user=" + dbUser + "&password="
						+ dbPass);
			else if (dbmsName.equals("MSSQL"))
				resMgr = ResourceManager.newInstance(dbDriver, dbURL + ";user=" + dbUser + ";password="
						+ dbPass);
			else
				resMgr = ResourceManager.newInstance("com.mysql.jdbc.Driver",
						"jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);

		}
		catch (Exception ex) {
			System.out.println("Indexd.getResourceManager : " + ex.getMessage());
		}

		return resMgr;
	}

	/**
	 * Uses the same three URL forms as getResourceManager; Class.forName loads the driver class
	 * before DriverManager is asked for a connection. On any failure it prints the message and
	 * returns null, so a caller's first use of the connection throws and lands in that caller's
	 * catch block.
	 */
	public Connection getConnection()
	{
		Connection conn = null;

		try
		{
			if (dbmsName.equals("MySQL"))
			{
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			}
			else if (dbmsName.equals("MSSQL"))
			{
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + ";user=" + dbUser + ";password=" + dbPass);
			}
			else
			{
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}

		}
		catch (Exception ex)
		{
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}

		return conn;
	}

	// 전체 인덱스를 다시 만들기 위한 초기화 과정
	public String makeInitStateIndexing(Calendar calendarWork) throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		String query;
		String sToday = "";

		try
		{
			System.out.println("========== START Initialization of Index ");
			conn = getConnection();

			Calendar calendar = calendarWork;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// Formatted before the Calendar is shifted, so the returned index date is the
			// calendar's own day.
			sToday = formatter.format(calendar.getTime());

			calendar.add(Calendar.DAY_OF_MONTH, -1);
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			String sYesterday = formatter.format(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, -7);
			String sDeleteday = formatter.format(calendar.getTime());

			if (dbURL.toLowerCase().indexOf("test.musicdb.example") >= 0) {
				sYesterday = "2006-11-14"; // test getting yesterday record.
				sDeleteday = "2006-11-07";
			}

			stmt = conn.createStatement();

			// ==== s_playcnt 만들기 ================================================
			// 일별 분석 데이터를 지운다.
			query = "DELETE FROM s_playcnt WHERE YMD<='" + sDeleteday + "'";
			// Drops rows at or before sDeleteday, so the table keeps only the rolling window of
			// days after it.
			stmt.executeUpdate(query);
			query = "DELETE FROM s_playcnt WHERE YMD='" + sYesterday + "'";
			// Yesterday's rows are removed before the insert below, so running the reset twice on
			// one day does not double the counts.
			stmt.executeUpdate(query);

			// 어제 재생 로그를 집계해서 옮긴다.
			query = "INSERT INTO s_playcnt (YMD, musicID, artistID, playcnt, trackID) select p.YMD, p.musicID, m.artistID, p.playcnt, m.trackID from (select date(dt) as YMD, musicID, count(*) as playcnt from t_playlog where dt between '"
					+ sYesterday
					+ " 00:00:00' and '"
					+ sYesterday
					+ " 23:59:59' group by YMD, musicID) p, t_qmusic m "
					+ "where m.musicID=p.musicID";
			// The inner join with t_qmusic drops play-log entries whose musicID has no t_qmusic
			// row.
			stmt.executeUpdate(query);

			// ==== 아티스트 재생수 초기화 ====================================
			query = "update t_qartist set playcnt=0, idxstate='N'";
			// Zeroing the counts and setting idxstate to 'N' makes every row a candidate again;
			// rows absent from s_playcnt keep 0, because the aggregate updates below only touch
			// matching IDs.
			stmt.executeUpdate(query);

			// ==== 곡 재생수 초기화 ====================================
			query = "update t_qmusicpool set playcnt=0, idxstate='N', permit='Y'";
			stmt.executeUpdate(query);
			query = "update t_qmusicpool v, ( select musicid, max(permit) permit from t_bgmlist group by musicid having permit<'Y') m set v.permit=m.permit where v.musicid=m.musicid";
			// permit is first set to 'Y' for all rows, then lowered to the largest t_bgmlist value
			// for the music when that value compares below 'Y' as a string.
			stmt.executeUpdate(query);

			query = "update t_qmusicvendor set playcnt=0, idxstate='N', permit='Y'";
			stmt.executeUpdate(query);
			query = "update t_qmusicvendor v, ( select musicid, vendor, max(permit) permit from t_bgmlist group by musicid, vendor having permit<'Y') m set v.permit=m.permit where v.musicid=m.musicid and v.blogvendor=m.vendor";
			stmt.executeUpdate(query);

			query = "update t_albumbox set idxstate='N'";
			stmt.executeUpdate(query);
			query = "update t_trackback set idxstate='N'";
			stmt.executeUpdate(query);


			// ==== 재생수 집계 ====
			// 아티스트 재생수
			query = "update t_qartist a, (select artistID, sum(playcnt) playcnt from s_playcnt group by artistID) b "
					+ "set a.playcnt=b.playcnt where a.artistID=b.artistID";
			// Sums over every s_playcnt row left after the deletes, so counts cover the days newer
			// than sDeleteday, not only yesterday.
			stmt.executeUpdate(query);
			query = "update t_qartistpool a, (select artistID, sum(playcnt) playcnt from s_playcnt group by artistID) b set a.playcnt=b.playcnt where a.artistID=b.artistID";
			stmt.executeUpdate(query);
			// 곡 재생수
			query = "update t_qmusic a, (select musicID, sum(playcnt) playcnt from s_playcnt group by musicID) b "
					+ "set a.playcnt=b.playcnt where a.musicID=b.musicID";
			stmt.executeUpdate(query);
			query = "update t_qmusicpool a, (select musicID, sum(playcnt) playcnt from s_playcnt group by musicID) b set a.playcnt=b.playcnt where a.musicID=b.musicID";
			stmt.executeUpdate(query);
			query = "update t_qmusicvendor a, (select musicID, sum(playcnt) playcnt from s_playcnt group by musicID) b set a.playcnt=b.playcnt  where a.musicID=b.musicID";
			stmt.executeUpdate(query);

			// 기존 파일들을 모두 날린다.
			removeFile(getBaseIndexDirectory(sToday), true);

			System.out.println("========== END Initialization of Index ");

		}
		catch (Exception e)
		{
			throw new Exception("Initialization Error : " + e.getMessage());
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException ss) {
			}
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (Exception e) {
			}
		}

		return sToday;
	}

	/**
	 * Recurses into subdirectories only when isRemoveDir is true; otherwise they stay, and the
	 * final delete of the non-empty base directory returns false. Every File.delete result is
	 * ignored, and a missing path simply lists as null.
	 */
	public void removeFile(String fileName, boolean isRemoveDir) throws IOException
	{
		String removeName;
		File file;

		File baseFile = new File(fileName);
		if (baseFile == null)
			return;

		String fileList[] = baseFile.list();
		if (fileList != null && fileList.length > 0)
		{
			for (int i = 0; i < fileList.length; i++)
			{
				removeName = baseFile.getAbsolutePath() + File.separator + fileList[i];
				file = new File(removeName);

				if (file.isDirectory())
				{
					if (isRemoveDir == true)
					{
						removeFile(removeName, isRemoveDir);
						file.delete();
					}
				}
				else
				{
					file.delete();
				}
			}
		}

		// 디렉토리 삭제
		baseFile.delete();
	}

	// 성공 파일 남기기
	public void makeSuccessFile(String dirDate) throws IOException
	{
		// checkIndexDirectory looks for this marker name; FileOutputStream throws IOException if
		// the dated directory does not exist.
		String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";
		File file = new File(fileName);

		FileOutputStream fos = new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}

	// 인덱스 경로를 담은 jsp 파일 만들기
	public void makeIndexConfigFile(String dateYMD)
	{
		// Writes a JSP scriptlet that declares one String per section, named by LocationName and
		// holding the full index path. A write failure is passed to dumpToFile, which only prints
		// it, and any other exception is silently dropped.
		if (jspFileName == null || jspFileName.length() == 0)
			return;

		StringBuffer bufJSP = new StringBuffer();

		String baseIndexDir = getBaseIndexDirectory(dateYMD);
		// Doubles each backslash so Windows paths stay valid inside the generated Java string
		// literals, e.g. C:\idx\ becomes C:\\idx\\.
		baseIndexDir = TextHandler.replace(baseIndexDir, "\\", "\\\\");

		try {
			bufJSP.append("<%\n");

			String sectionName, indexFile, locationName;
			HashMap hashMap;

			Iterator iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext())
			{
				sectionName = (String) iterator.next();
				hashMap = (HashMap) sectionMap.get(sectionName);

				indexFile = (String) hashMap.get("IndexFile");
				locationName = (String) hashMap.get("LocationName");
				bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile
						+ "\";\n");
			}

			bufJSP.append("%>\n");

			dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");
		}
		catch (Exception ex)
		{

		}
	}

	// 내용을 파일로 덤프
	public void dumpToFile(String filepath, String content, String encoding)
	{
		try
		{
			FileOutputStream fout = new FileOutputStream(filepath);
			// Overwrites any existing file; the content is encoded with the given charset name.
			Writer writer = new OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
		}
		catch (Exception e)
		{
			System.out.println("dumpToFile:" + e.getMessage());
		}
	}

	/**
	 * Prints every section's keys and values in HashMap order, for startup diagnostics.
	 */
	public void printSectionElement(PrintStream out)
	{
		Iterator inIter;
		String sectionName, fieldName, fieldValue;
		HashMap hashMap;

		Iterator iterator = sectionMap.keySet().iterator();
		while (iterator.hasNext())
		{
			sectionName = (String) iterator.next();
			hashMap = (HashMap) sectionMap.get(sectionName);

			inIter = hashMap.keySet().iterator();
			out.println("Section Name:" + sectionName);
			while (inIter.hasNext())
			{
				fieldName = (String) inIter.next();
				fieldValue = (String) hashMap.get(fieldName);
				out.println("    " + fieldName + ":" + fieldValue);
			}
		}
		out.println("=====================================================================");
	}

	// 해당 section에 대한 index를 작성한다.
	public void makeIndexOfSection(String indexDate, String indexSectionName)
	{
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			conn = getConnection();
			stmt = conn.createStatement();

			HashMap hashMap = null;
			String lockForNew, selectForNew, detailForNew, docBuilderName, docIndexerName, completeQuery, indexPath, sectionName;
			int lockCount, processCount;
			Date start, end, closeStart, closeEnd;
			Iterator iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext())
			{
				start = new Date();
				sectionName = (String) iterator.next();
				if (!indexSectionName.equals("all")
						&& !indexSectionName.equalsIgnoreCase(sectionName))
					continue;

				hashMap = (HashMap) sectionMap.get(sectionName);

				indexPath = (String) hashMap.get("IndexFile");
				indexPath = getBaseIndexDirectory(indexDate) + indexPath;

				logOut("Indexing : " + indexPath);

				// 해당 section의 document를 lock한다.
				lockForNew = (String) hashMap.get("LockForNew");
				// lockCount stays 0 for "NOOP", and the completion log line reports that value.
				if (!lockForNew.equals("NOOP"))
				{
					lockCount = stmt.executeUpdate(lockForNew);
					logOut("Lock records : " + lockCount);
				}
				else
				{
					lockCount = 0;
				}

				// select
				selectForNew = (String) hashMap.get("SelectForNew");
				// This result set comes from the shared stmt, so it must be fully read by
				// makeIndex before stmt runs anything else; executing the statement again closes
				// its current result set.
				rs = stmt.executeQuery(selectForNew);

				detailForNew = (String) hashMap.get("DetailForNew");
				if (detailForNew.equals("NOOP"))
				{
					pstmt = null;
				}
				else
				{
					pstmt = conn.prepareStatement(detailForNew);
				}

				// 해당 section에 대한 indexer를 선언한다.
				docBuilderName = (String) hashMap.get("DocumentBuilder");
				docIndexerName = (String) hashMap.get("DocumentIndexer");

				DocumentIndexer indexer = (DocumentIndexer) Class.forName(docIndexerName)
						.newInstance();
				DocumentBuilder builder = (DocumentBuilder) Class.forName(docBuilderName)
						.newInstance();

				// document loader
				SQLSourceLoader loader = new SQLSourceLoader(rs, builder, pstmt);

				// add document
				logOut("Add documents...");

				indexer.openIndex(indexPath, new CJKAnalyzer());
				indexer.setIndexName(sectionName);

				try {
					processCount = indexer.makeIndex(loader);

					logOut(processCount + " documents added");

					// 해당 section의 document를 unlock한다.
					completeQuery = (String) hashMap.get("CompleteNew");
					if (!completeQuery.equals("NOOP"))
					{
						logOut("Unlock records");
						// processCount is overwritten with this update count, so the line below
						// prints locked rows against unlocked rows; when CompleteNew is "NOOP" it
						// shows documents added.
						processCount = stmt.executeUpdate(completeQuery);
					}

					System.out.print("========== Index [" + sectionName + "] Complete : " + lockCount
							+ "/" + processCount);

					end = new Date();
					// Integer division by 1000 truncates, e.g. 2500 ms shows as 2 seconds.
					System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000)
							+ " Seconds]");
				}
				catch (Exception e) {
					System.out.println("Make Index ERROR : " + e.getMessage());
					e.printStackTrace();
					throw e;
				}
				finally {
					closeStart = new Date();
					// Runs even after a failure, so the index is closed before the exception
					// leaves.
					indexer.closeIndex();
					closeEnd = new Date();
					System.out.println("========== Index Closed  [Elepsed "
							+ ((closeEnd.getTime() - closeStart.getTime()) / 1000) + " Seconds]");

					try { if (rs != null) rs.close(); } catch (Exception ex) {}
					// Nulling these keeps the outer finally from closing the same objects again.
					rs = null;
					try { if (pstmt != null) pstmt.close(); } catch (Exception ex) {}
					pstmt = null;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			try { if (rs != null) rs.close(); } catch (Exception e) {}
			try { if (stmt != null) stmt.close(); } catch (Exception e) {}
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
			try { if (conn != null) conn.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * All builders share one connection and run in HashMap order. The first exception stops the
	 * remaining builders, but it is only printed, so main continues with indexing.
	 */
	public void makeMusicAndArtist() 
	{
		Connection conn = null;
		
		try
		{
			conn = this.getConnection();
			
			String builderName, builderClass;
			MusicPyramid builder;
			
			Iterator iterator = builderMap.keySet().iterator();
			while (iterator.hasNext())
			{
				builderName = (String) iterator.next();				
				builderClass = (String) builderMap.get(builderName);
				
				builder = (MusicPyramid) Class.forName(builderClass).newInstance();
				builder.makeMusicPyramid(conn);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			try { if (conn != null) conn.close(); } catch (Exception ignored) {}
		}
	}

	// 현재 진행되고 있는 index 날짜 기록
	public void setCurrentIndexDate(String indexDate)
	{
		currentIndexDate = indexDate;
	}

	// 현재 진행되고 있는 index 날짜 반환
	public String getCurrentIndexDate()
	{
		return currentIndexDate;
	}

	/**
	 * Returns the calendar's yyyyMMdd date only when that day's qboxindex.ok marker exists,
	 * otherwise an empty string; earlier days are not checked.
	 */
	public String checkIndexDirectory( Calendar calendarWork )
	{
		SimpleDateFormat formatter;
		Calendar calendar;

		calendar = calendarWork;
		formatter = new SimpleDateFormat("yyyyMMdd");
		String dateYMD = formatter.format(calendar.getTime());

		String fileName = getBaseIndexDirectory(dateYMD) + "qboxindex.ok";
		File file = new File(fileName);

		if (file == null || file.isFile() == false)
		{
			// 기존에 성공한 인덱스가 없음
			dateYMD = "";
		}

		return dateYMD;
	}

	/**
	 * Returns 1 when indexDate is today. Otherwise it returns 0 from makeHour onward, and before
	 * makeHour it returns 0 only if currentIndexDate is empty. Example with makeHour 4: at 02:00
	 * with no marker for the new day but a date from the previous day, it returns 1 and keeps
	 * updating that index; at 05:00 it returns 0 and a rebuild starts.
	 */
	public int getIndexStep( String indexDate, Calendar calendarWork )
	{
		int step;

		if (indexDate == null)
			indexDate = "";

		// 오늘 인덱스가 있으면 쳐다보지 않는다.
		SimpleDateFormat formatter;
		Calendar calendar;

		calendar = calendarWork;
		formatter = new SimpleDateFormat("yyyyMMdd");
		String strToday = formatter.format(calendar.getTime());

		if (strToday.equals(indexDate))
		{
			step = 1;
		}
		else
		{
			// makeHour 이후에는 초기화단계로 되돌아간다.
			if (makeHour <= calendar.get(Calendar.HOUR_OF_DAY))
			{
				step = 0;

			}
			else
			{
				if (currentIndexDate.length() == 0)
					step = 0;
				else
					step = 1;
			}
		}

		return step;
	}

	/**
	 * Arguments in order are config path, section name (lowercased), mode ("batch" ends after one
	 * pass), and sleep milliseconds. The sleep falls back to 5000 when unparseable and is raised
	 * to at least 1000.
	 */
	public static void main(String[] args)
	{
		String strSectionName = "all";
		String strMode = "daemon";
		String strMilliSec = "5000";
		String configXml = "D:\\RawProject\\QBoxLib\\src\\indexD5.xml";

		try {
			if (args.length > 0)
				configXml = args[0];
			if (args.length > 1)
				strSectionName = args[1].toLowerCase();
			if (args.length > 2)
				strMode = args[2].toLowerCase();
			if (args.length > 3)
				strMilliSec = args[3];

			long sleepMilliSec;
			try { sleepMilliSec = Long.parseLong(strMilliSec); }
			catch (Exception e) { sleepMilliSec = 5000; }
			if (sleepMilliSec < 1000) sleepMilliSec = 1000;

			IndexD5 indexDaemon = new IndexD5();
			indexDaemon.logOut("Start index daemon");
			indexDaemon.logOut("Parsing config xml : " + configXml);

			indexDaemon.parseConfig(configXml);
			indexDaemon.printSectionElement(System.out);

			int	step;
			String indexDate;

			while (true)
			{
				try
				{
					// 날짜정보 획득
					Calendar calendarToday = new GregorianCalendar();					
					
					// 노래와 가수 만들기.
					indexDaemon.makeMusicAndArtist();					
					
					indexDate = indexDaemon.checkIndexDirectory(calendarToday);
					step = indexDaemon.getIndexStep(indexDate, calendarToday);

					if (step == 1)
					{
						// 기존 인덱스 날짜가 없으면서 현재 진행되고 있는 인덱스 날짜도 없음
						if (indexDate.equals(""))
							indexDate = indexDaemon.getCurrentIndexDate();
						// A step-1 pass needs some date to index into, so with neither a marker
						// date nor a current date it falls back to a full rebuild.
						if (indexDate.equals(""))
							step = 0;
					}

					// data 초기화
					if (step == 0)
						indexDate = indexDaemon.makeInitStateIndexing(calendarToday);

					// 인덱싱
					indexDaemon.makeIndexOfSection(indexDate, strSectionName);

					// Reached only when makeIndexOfSection returned normally, so the marker is
					// written only for a complete rebuild. If writing it fails, currentIndexDate
					// and the JSP are skipped too.
					if (step == 0)
					{
						try
						{
							indexDaemon.makeSuccessFile(indexDate);
							indexDaemon.setCurrentIndexDate(indexDate);

							// 인덱스 만들어진 정보를 jsp에 끼워넣는다.
							indexDaemon.makeIndexConfigFile(indexDate);
						}
						catch (Exception ignored)
						{
							// 파일 작업 오류는 무시한다.
						}
					}
					else
					{
						// Records the date on the first step-1 pass after startup, when the daemon
						// found a marker for today.
						if( indexDaemon.getCurrentIndexDate().equals("") )
							indexDaemon.setCurrentIndexDate(indexDate);
					}

					if (strMode.equalsIgnoreCase("batch") == true)
						break;

					indexDaemon.logOut("Job complete.");

				}
				catch (Exception e)
				{
					indexDaemon.logOut("ERROR Indexing : caught a " + e.getClass() + "\n with message: "
							+ e.getMessage());
					e.printStackTrace();
					// In daemon mode an error only ends this pass; the loop sleeps and then
					// retries.
					if (strMode.equalsIgnoreCase("batch") == true)
						break;
				}

				// sleep
				Thread.sleep(sleepMilliSec);
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			System.out.println("Stop Indexing daemon.");
			System.out.println();
		}
	}
}
