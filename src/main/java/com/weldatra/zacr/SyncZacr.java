/*
 * Links rows of t_qmusic that have no track id to track ids found in a Lucene track index, as a
 * one-shot batch or a repeating daemon. parseConfig must run first: it fills the connection
 * fields, indexBaseDir and indexMap, and processSynchronization reads all of them.
 * processSynchronization claims pending rows through a syncState flag, selects them and passes the
 * open ResultSet and IndexSearcher to synchronizeMusic. synchronizeMusic cleans each title and
 * artist with the remove* helpers, queries through searchZacr, picks one hit and writes its
 * trackid into four tables. main calls parseConfig once and then runs processSynchronization in a
 * loop.
 */
package com.weldatra.zacr;

import com.weldatra.lucene.QueryParserNoSyntax;
import com.weldatra.util.TextHandler;
import com.weldatra.util.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncZacr {

	/**
	 * Defaults that stay in force only when the config has no Connection element; otherwise
	 * getConnectionData overwrites all five in order.
	 */
	String dbmsName = "MySQL", dbDriver = "com.mysql.jdbc.Driver", dbURL = "jdbc:mysql://localhost/qbox", dbUser = "qbox", dbPass = ""; // 데이타베이스 접속
	int makeHour = 4 ;

	/**
	 * Set by parseConfig, which always leaves a trailing separator so that file and index names
	 * can be appended directly.
	 */
	String indexBaseDir ="" ;
	/**
	 * Raw map from each IndexName element's name attribute to its text; processSynchronization
	 * reads the "ztrack" entry, so values are cast to String.
	 */
	HashMap indexMap = null ;
	String configXMLFile = "";

	public SyncZacr()  {
		indexMap = new HashMap ();
	}

	/**
	 * Each log line is prefixed with Date.toString() followed by "] ".
	 */
	public void logOut ( String message ) {
		System.out.println (  new Date().toString() + "] " + message);
	}

	/**
	 *
	 * Config xml 을 파싱한다.
	 *
	 *  <?xml version="1.0" encoding="euc-kr"?>
	 *<syncEngine>
	 *  <Connection>
	 *  	<DBMSName>MySQL</DBMSName>
	 *      <Driver>com.mysql.jdbc.Driver</Driver>
	 *      <URL>...</URL>
	 *      <UserID>...</UserID> <Password>...</Password>
	 *  </Connection>
	 *
	 *  <DictionaryBaseDir>D:\qbox\parsedpf?\</DictionaryBaseDir>
	 *  <IndexBaseDir>D:\qbox\indices?\</IndexBaseDir>
	 *
	 *  <IndexName name="zdict">termdict</IndexName>
	 *  <IndexName name="zacr">qboxmusic</IndexName>
	 *  <syncEngine>

	 *
	 *
	 * @param configXml
	 *
	 */

	public void parseConfig(String configXml) {
		// Stored before parsing, so the path is kept even if parsing throws.
		configXMLFile = configXml;

		try {
			Document xmldoc = XMLUtil.parseFromFile(configXml);
			Element rootElement = xmldoc.getDocumentElement();
			NodeList conNodeList = rootElement.getElementsByTagName("Connection");
			// Only the first Connection element is read; with none, the field defaults remain.
			if (conNodeList.getLength() > 0) getConnectionData(conNodeList.item(0));

			indexBaseDir = XMLUtil.getTextValueOf(rootElement,"IndexBaseDir");
			// A missing or empty IndexBaseDir falls back to the built-in default path.
			if (indexBaseDir == null || indexBaseDir.length() == 0 ) indexBaseDir = "D:\\qbox\\indices?\\";
			// Appends the platform separator when absent, e.g. "/data/idx" becomes "/data/idx/",
			// so that getBaseIndexDirectory(...) + name forms a child path.
			if (indexBaseDir.charAt(indexBaseDir.length()-1) != File.separatorChar) indexBaseDir += File.separator;

			logOut("Index base Dir : " + indexBaseDir);

			NodeList indexNodeList = rootElement.getElementsByTagName("IndexName");
			String indexName , indexValue;
			// A repeated name attribute overwrites the earlier entry, because HashMap.put keeps
			// the last value.
			for (int i = 0 ; i < indexNodeList.getLength() ; i++) {
				indexName = XMLUtil.getAttrTextValueOf(indexNodeList.item(i),"name");
				indexValue = XMLUtil.getTextValue(indexNodeList.item(i));
				indexMap.put(indexName,indexValue);
			}
		} catch (Exception e) {
			// Errors are printed and not rethrown, so the caller proceeds with whatever fields
			// were set before the failure.
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 *
	 * 데이타베이스 접속에 필요한 자료를 수집한다.
	 *
	 *     <Connection>
	 *    		<DBMSName>MySQL</DBMSName>
	 *            <Driver>com.mysql.jdbc.Driver</Driver> <URL>...</URL>
	 *            <UserID>...</UserID> <Password>...</Password>
	 *        </Connection>
	 *
	 *
	 * @param connectionNode
	 */
	public void getConnectionData(Node connectionNode) {
		try {
			// If one read throws, the fields assigned before it keep their new values and the
			// later ones keep their defaults.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");

		} catch (Exception e) {
			System.out.println(" getConnection error: ");
			e.printStackTrace();
			System.out.println("===== END getConnection ERROR =====");
		}

	}

	/**
	 * 환경 변수에 세팅된 정보로 접속한다.
	 *
	 *
	 * @return
	 */
	public Connection getConnection() {
		Connection conn = null;

		try {
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" +
												   dbUser +
												   "&password=" + dbPass);
			}
			else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + ";user=" +
												   dbUser +
												   ";password=" + dbPass);
			}
			else {
				// Any other dbmsName ignores dbDriver and dbURL, but still uses the configured
				// user and password.
				Class.forName("com.mysql.jdbc.Driver").newInstance();

				conn = DriverManager.getConnection(
						"jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}

		}
		catch (Exception ex) {
			// Failure is only printed and null is returned; processSynchronization then throws on
			// createStatement, and its own catch logs the error.
			System.out.println("Indexd.getConnection : " +
							   ex.getMessage());

		}
		return conn;
	}

	/**
	 * index base Directory 를 치환해서 원하는 index base directory 값을 얻어온다.
	 *
	 * @return
	 */
	public String getBaseIndexDirectory(String YMD) {
		// Callers append names straight onto this result, relying on the separator that
		// parseConfig added.
		return TextHandler.replace(indexBaseDir, "?", "") ;
	}

	/**
	 * 지정한 디렉토리의 모든 파일을 삭제
	 * 파일 및 디렉토리 삭제
	 *
	 *
	 * @param dirName
	 * @exception IOException
	 */
	public void removeFile(String dirName , boolean isDelDir) throws IOException {

		File allFiles = new File(dirName);
		if (allFiles == null) return; // 디렉토리가 안 만들어 졌을때.

		String fileList[] = allFiles.list();
		// File.list() returns null when dirName is not a directory or cannot be read; in that case
		// nothing is deleted.
		if (fileList == null || fileList.length == 0) return;

		String fileName;
		File file;
		for (int i = 0; i < fileList.length; i++) {

			// 이름을 만들어서
			fileName = dirName + fileList[i];
			file = new File(fileName);
			if (file.isDirectory()) { // 디렉토리 인경우
				if (isDelDir) {
					// Recurses first because File.delete removes only empty directories; without
					// isDelDir, subdirectories are skipped and the final delete of dirName then
					// returns false.
					removeFile(fileName +"\\",isDelDir);
					file.delete();
				}
				else {
					continue;
				}
			}
			else { // 일반 파일인경우
				file.delete();
			}
		}
		allFiles.delete();
	}

	public void makeSuccessFile(String dirDate) throws IOException {
		// Overwrites any existing qboxindex.ok marker with the bytes of "success" in the platform
		// default charset.
		String  fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";
		File    file = new File(fileName);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}

	/**
	 * 지정한 파일에 내용을 저장
	 * @param filepath
	 * @param content
	 */
	public void dumpToFile(String filepath, String content, String encoding) {
		try {
			// Overwrites filepath; an unsupported encoding name or an I/O error is caught and only
			// printed.
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
		}
		catch (Exception e) {
			System.out.println("dumpToFile:" + e.getMessage()
							   );
		}
	}

	/**
	 * 문자열의 ( ), [ ], { } 등을 삭제한다.
	 *
	 * @param contents
	 * @return
	 */
	public String removeParentheses(String contents) {
		String removed = "";
		// (?x) makes the spaces in the pattern insignificant. Each alternative matches one bracket
		// pair that has no bracket of the same kind inside it, so a single pass removes only
		// innermost groups. "Song (Live) [Remix]" becomes "Song", but "A (b (c))" becomes "A (b
		// )".
		String thePattern = "(?x) \\( [^\\(\\)]* \\)  | \\[ [^\\[\\]]* \\] | \\{ [^\\{\\}]* \\}";
		Pattern pattern = Pattern.compile(thePattern);
		Matcher match = pattern.matcher(contents);

		if (match.find()) {
			// replaceAll resets the matcher and removes every match, not only the one that find
			// located.
			removed = match.replaceAll("");
		}
		else {
			removed = contents;
		}
		return removed.trim();
	}

	/**
	 * 곡명과 아티스트명에 "-" 유의 미한 수식을 삭제한다.
	 *
	 * @param contents
	 * @return
	 */
	public String removeOther(String contents) {
		String removed = contents;
		// Everything from the first hyphen to the end of the line is dropped: "Title - Remastered"
		// gives "Title", and "Jay-Z" gives "Jay".
		Pattern pattern = Pattern.compile("-.*");

		Matcher match = pattern.matcher(removed);

		if (match.find()) {
			removed = match.replaceAll("");
		}

		return removed.trim();
	}

	/**
	 * 불용어를 삭제한다.
	 *
	 * @param contents
	 * @return
	 */
	public String removeStopWord(String contents) {
		String removed = "";

		// Case-insensitive stop words, each of which must have whitespace on both sides; the quote
		// alternatives remove "'s" and quotes that touch whitespace.
		String thePattern =
				"(?i)\\s+a\\s+|\\s+about\\s+|\\s+an\\s+|\\s+and\\s+|\\s+are\\s+|\\s+as\\s+|\\s+at\\s+|\\s+b\\s+|\\s+be\\s+|\\s+but\\s+|\\s+by\\s+" +
				"|\\s+c\\s+|\\s+can\\s+" +
				"|\\s+d\\s+|\\s+do\\s+" +
				"|\\s+e\\s+" +
				"|\\s+f\\s+|\\s+for\\s+" +
				"|\\s+g\\s+" +
				"|\\s+h\\s+" +
				"|\\s+i\\s+|\\s+if\\s+|\\s+in\\s+|\\s+into\\s+|\\s+is\\s+|\\s+it\\s+" +
				"|\\s+j\\s+"  +
				"|\\s+k\\s+"  +
				"|\\s+l\\s+|\\s+ll\\s+" +
				"|\\s+m\\s+" +
				"|\\s+n\\s+|\\s+no\\s+|\\s+not\\s+" +
				"|\\s+o\\s+|\\s+of\\s+|\\s+on\\s+|\\s+or\\s+" +
				"|\\s+p\\s+" +
				"|\\s+q\\s+" +
				"|\\s+r\\s+" +
				"|\\s+s\\s+|\\s+such\\s+" +
				"|\\s+t\\s+|\\s+that\\s+" +
				"|\\s+the\\s+|\\s+their\\s+|\\s+them\\s+|\\s+then\\s+|\\s+there\\s+|\\s+these\\s+|\\s+they\\s+|\\s+this\\s+|\\s+to\\s+" +
				"|\\s+u\\s+" +
				"|\\s+v\\s+" +
				"|\\s+w\\s+|\\s+was\\s+|\\s+will\\s+|\\s+with\\s+|\\s+where\\s+|\\s+who\\s+|\\s+why\\s+" +
				"|\\s+z\\s+" +
				"|\\s+y\\s+" +
				"|\\s+z\\s+" +
				"|'s\\s+" +
				"|\\s+'" +
				"|'\\s+";

		Pattern pattern = Pattern.compile(thePattern);

		boolean matching = true;

		while (matching) {
			// The padding lets the first and last words match.
			Matcher match = pattern.matcher(" " + contents + " ");

			if (match.find()) {
				// Each replacement shortens the text, so the loop ends. Example: "The Sound of
				// Silence" gives "Sound Silence" after one pass, and the second pass finds
				// nothing. A title made only of stop words comes back empty.
				removed = match.replaceAll(" ");
			}
			else {
				removed = contents;
				matching = false;
			}
			contents = removed.trim();
		}
		return contents;
	}



	/**
	 *
	 * 인덱스객체가 생성되었다면 검색result(Hits)를 리턴한다. 예외시는 null 리턴
	 *
	 * @param queryString
	 * @return
	 */
	public Hits searchZacr(String queryString, IndexSearcher indexSearcher) {
		Hits hits = null;
		Query query = null;

		try {

			// Parses over the default field "contents"; any parse problem arrives as the
			// java.text.ParseException caught below.
			QueryParserNoSyntax qp = new QueryParserNoSyntax("contents", null);
			qp.parse(queryString);

			query = qp.getQuery();

			// Orders hits by relevance, and breaks ties by rlsdate reversed, so the later-sorting
			// release dates come first.
			Sort sort = new Sort(new SortField[] {SortField.FIELD_SCORE,
					new SortField("rlsdate", true)});

			try {
				// If the sorted search throws a RuntimeException, it is retried without sorting;
				// if that also fails, hits stays null.
				hits = indexSearcher.search(query, sort);
			}
			catch (RuntimeException re) {
				// 정렬 검색이 실패하면 정렬 없이 다시 검색
				try {
					hits = indexSearcher.search(query);

				}
				catch (Exception ex) {}
			}

		}
		catch (ParseException pe) {
			// Both failures return null, which synchronizeMusic treats as no result for the row.
			hits = null;
		}
		catch (IOException e) {
			hits = null;
		}

		return hits;
	}

	/**
	 * 검색결과를 화면에 출력한다.
	 *
	 * @param hits
	 * @param index
	 */
	public void docPrint(Hits hits, int index) {

		// Prints the stored fields of one hit; an absent field prints as null, and a bad index is
		// caught and reported.
		System.out.println("====== INDEX : " + index + " ==========");
		try {
			org.apache.lucene.document.Document doc = hits.doc(index);
			float score = hits.score(index);

			String docKey = doc.get("dockey");
			String docTitleID = doc.get("titleid");
			String docTrackID = doc.get("trackid");
			String docTitleName = doc.get("titlename");
			String docTrackName = doc.get("trackname");
			String docArtistName = doc.get("artistname");
			String docScore = doc.get("score");
			String docRlsdate = doc.get("rlsdate");
			String docContents = doc.get("contents");
			String docUpdateDT = doc.get("updatedt");

			System.out.println("유사도 : <" + score + ">");

			System.out.println("dockey : <" + docKey + ">");
			System.out.println("titleid : <" + docTitleID + ">");
			System.out.println("trackid : <" + docTrackID + ">");
			System.out.println("titlename : <" + docTitleName + ">");
			System.out.println("trackname : <" + docTrackName + ">");
			System.out.println("artistname : <" + docArtistName + ">");
			System.out.println("score : <" + docScore + ">");
			System.out.println("rlsdate : <" + docRlsdate + ">");
			System.out.println("contents : <" + docContents + ">");
			System.out.println("updatedt : <" + docUpdateDT + ">");
		}
		catch (Exception e) {
			System.out.println("docPrint ERROR : " + e.getMessage());
		}
	}

	/**
	 *
	 * 가수이름이 "미상", "UNKNOWN"이면 true
	 * @param artistName
	 * @return
	 */
	public boolean isUnknownArtist(String artistName) {
		// Exact match after lower-casing and trimming against a fixed list of placeholder names; a
		// null argument would throw, which is why synchronizeMusic replaces null with "" first.
		String artist = artistName.toLowerCase().trim();

		if (artist.equals("미상")) return true;
		if (artist.equals("unknown")) return true;
		if (artist.equals("v.a.")) return true;
		if (artist.equals("v.a")) return true;
		if (artist.equals("various artist")) return true;
		if (artist.equals("various artists")) return true;
		if (artist.equals("o.s.t")) return true;
		if (artist.equals("ost")) return true;
		if (artist.equals("original sound track")) return true;
		if (artist.equals("original tv sound track")) return true;
		if (artist.equals("original tv soundtrack")) return true;

		return false;
	}


	public void synchronizeMusic(Connection conn, ResultSet rs ,IndexSearcher indexSearcher) throws Exception {

		int trackID = 0;
		Statement stmt = null;
		boolean isOnlySongSearch = false;

		try {
			// One statement, separate from the one that produced rs, is reused for every UPDATE
			// while rs is still being read.
			stmt = conn.createStatement();

			while (rs.next()) {
				Hits hits;
				isOnlySongSearch = false;
				// Reset per row so that a previous row's match cannot be written again.
				trackID = 0; // 일단 초기화
				int musicID =0;

				try {
					// An unreadable musicID becomes 0, and such rows are skipped.
					musicID = rs.getInt ("musicID") ;
				} catch (Exception e) {
					musicID = 0;
				}

				if (musicID == 0) continue; // 무조건 뭐이건 넘어간다.

				String songTitle = rs.getString("songTitle");
				if (songTitle == null) continue; // 곡명이 없으면 넘어간다.
				String artistName = rs.getString("artistName");
				if (artistName == null) artistName = "";
				// Placeholder artists are blanked so that they add no terms to the query.
				if (isUnknownArtist (artistName)) artistName = ""; // 이름이 없다치고

				// 검색엔진 조회
				String ridSong1 = removeParentheses(songTitle);
				String ridSong2 = removeOther(ridSong1);
				ridSong1 = removeStopWord(ridSong2);
				if (ridSong1.length() == 0) ridSong1 = ridSong2; // 한곡명이 없어질때.

				// Artist names lose brackets and stop words, but not their hyphen tails.
				String ridArtist = removeParentheses(artistName);
				ridArtist = removeStopWord(ridArtist);

				// Title plus artist is tried first; with a blank artist this is just the title and
				// a trailing space.
				hits = searchZacr(ridSong1 + " " +
									   ridArtist, indexSearcher);
				// Retries with the title alone when the first search failed or was empty; hits
				// from this search count only on an exact title match.
				if (hits == null || hits.length() == 0) {
					 isOnlySongSearch = true;
					 hits = searchZacr(ridSong1, indexSearcher);
				}

				// A skipped row is still set to 'A' later by processSynchronization's
				// completeQuery, so it is not retried.
				if (hits == null) continue;

				System.out.println("== SongTitle:<" + songTitle + "> ArtistName: <" +
								   artistName + "> Hit.length=" + hits.length());

				// Hits are scanned in sort order, and the first one with a positive, parseable
				// trackid wins.
				for (int i = 0; i < hits.length(); i++) {
					org.apache.lucene.document.Document doc = hits.doc(i);
					String docTrackID = doc.get("trackid");
					String docTrackName = doc.get("trackname");

					try {
						trackID = Integer.parseInt(docTrackID);
					} catch (Exception e1) {
						trackID = 0;
					}

					// 곡명만으로 검색한 경우 곡명이 정확히 같아야 인정
					if (isOnlySongSearch) {
						// Lower-case comparison: "My Song" matches a stored trackname of "my song
						// ".
						ridSong1 = ridSong1.toLowerCase().trim();
						docTrackName = docTrackName.toLowerCase().trim();
						if (!ridSong1.equals(docTrackName)) trackID = 0;
					}

					if (trackID > 0) break;
				}

				if (trackID > 0) {
					// 우선 Tracking 을 매핑
					try {
					// The same trackID is written to all four tables by musicid; if one UPDATE
					// throws, the remaining ones for that row are skipped and the loop continues.
					String sQuery = "UPDATE t_qmusic SET trackid=" +
									trackID + " WHERE musicid=" + musicID;
					stmt.executeUpdate(sQuery);

					sQuery = "UPDATE t_qmusicpool SET trackid=" +
							trackID + " WHERE musicid=" + musicID;
					stmt.executeUpdate(sQuery);

					sQuery = "UPDATE t_qmusicvendor SET trackid=" +
							trackID + " WHERE musicid=" + musicID;
					stmt.executeUpdate(sQuery);

					sQuery = "UPDATE t_bgmlist SET trackid=" +
							trackID + " WHERE musicid=" + musicID;
					stmt.executeUpdate(sQuery);
					} catch (Exception e1) {}
				}
			}
		}
		catch (Exception ex) {
			// Only the message of the original exception is carried up to processSynchronization.
			throw new Exception ("synchronizeMusic ERROR : " + ex.getMessage());
		}
		finally {
			try {
				// Only the statement created here is closed; rs and conn belong to the caller.
				if (stmt != null) stmt.close();
			}
			catch (Exception ex2) {}
		}
	}

	/**
	 *
	 *
	 * Zacr 과 Index 를 비교하여 t_qmusic Table <trackID 정보가 0인것만> 을 Index 에서 검색해서<br>
	 * 동기화 한다.<br>
	 *
	 */
	public void processSynchronization() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		IndexSearcher indexSearcher = null;

		// syncState moves from 'N' to 'W' when rows are claimed and from 'W' to 'A' when the run
		// ends. Rows are claimed before the select, so rows added during a run wait for the next
		// one.
		String lockForNewQuery = "UPDATE t_qmusic SET syncState='W' WHERE trackID=0 and syncState='N'";
		// Selects every 'W' row, so rows left in 'W' by a failed earlier run are processed again.
		String selectForNewQuery = "SELECT musicID, songTitle, artistName FROM t_qmusic WHERE syncState='W'";
		String completeQuery =  "UPDATE t_qmusic SET syncState='A' WHERE syncState='W'";

		try {
			Date startDate = new Date();

			conn = getConnection();
			stmt = conn.createStatement();

			String trackIndex = (String) indexMap.get("ztrack");
			// The config must provide an IndexName whose name is "ztrack"; the index is opened
			// fresh on each run and closed in finally.
			String indexFileDir = getBaseIndexDirectory("") + trackIndex;

			indexSearcher = new IndexSearcher (indexFileDir);

			int lockCount = stmt.executeUpdate(lockForNewQuery);
			logOut("Lock records : " + lockCount);

			rs = stmt.executeQuery(selectForNewQuery);

			// If this throws, completeQuery is skipped and the claimed rows stay 'W'.
			synchronizeMusic(conn, rs, indexSearcher );

			// 처리가 완료 되었다면 플래그 수정
			int processCNT = stmt.executeUpdate(completeQuery);

			Date endDate = new Date();

			System.out.print ("===== SYNC Zacr to BGM Complete : " + lockCount +"/" + processCNT);
			System.out.println("  [Elepsed " +((endDate.getTime() - startDate.getTime()) / 1000) + " Seconds]");
		}
		catch (Exception ex3) {
			System.out.println("ERROR: caught a " + ex3.getClass() +
							"\n with message: " + ex3.getMessage());
			ex3.printStackTrace();
		}
		finally {
			try {
				// Each close has its own try, so one failure does not prevent the others.
				if (rs != null) rs.close();
			}
			catch (Exception ex1) {}
			try {
				if (stmt != null) stmt.close();
			}
			catch (Exception ex2) {}

			try {
				if (conn != null) {
					conn.close();
				}
			}
			catch (Exception ex4) {}

			try {
				if (indexSearcher != null) indexSearcher.close ();
			}
			catch (Exception ex6) {}
		}
	}

	public static void main(String args[]) {
		// Arguments in order: config path, section name, mode and sleep milliseconds.
		String strSectionName = "all", strMode = "batch", strMilliSec = "30000",	configXml = "D:\\RawProject\\QBoxLib\\src\\syncZacr.xml";
		long sleepMilliSec;

		try {
			String syntaxCommand = "java " + SyncZacr.class.getName() + " configxml [all|sectionName] [deamon|batch] [millisec]";

			if (args.length > 0) configXml = args[0];
			if (args.length > 1) strSectionName = args[1].toLowerCase();
			if (args.length > 2) strMode = args[2].toLowerCase();
			if (args.length > 3) strMilliSec = args[3];

			try {
				sleepMilliSec = Long.parseLong(strMilliSec);
			} catch (Exception e){
				sleepMilliSec = 30000;
			}
			// The interval is at least 10000 ms: "5000" becomes 10000, and a non-numeric value
			// becomes 30000.
			if (sleepMilliSec < 10000) sleepMilliSec = 10000;

			SyncZacr syncZacr =   new SyncZacr();

			syncZacr.logOut ("START SYNC Zacr to BGM daemon");
			syncZacr.logOut ("Parsing config xml : " + configXml ) ;

			syncZacr.parseConfig(configXml);

			// Batch mode leaves after one run. Any other mode sleeps and repeats, and logs and
			// continues after an exception.
			while (true) {
				try {
					syncZacr.processSynchronization ();
					if (strMode.equalsIgnoreCase("batch")) break;

					syncZacr.logOut("Job complete.");
					Thread.sleep(sleepMilliSec);

				} catch (Exception e) {
					syncZacr.logOut ("Stop SYNC Zacr to BGM daemon : " + "caught a " + e.getClass() +
							"\n with message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Reached when batch mode ends or an exception escapes the outer try.
			System.out.println("Stop SYNC Zacr to BGM daemon.");
			System.out.println();
		}
	}
}
