/*
 * Converts albums stored as rows of t_myalbum, each holding an XML song list, into rows of
 * t_albumbox and t_albumsong. For albums flagged on air, it also builds a shared copy of the album
 * and its member list in t_albumshare. main reads database settings from an XML config through
 * parseConfig, which must run before convertAlbum so that getConnection uses them; otherwise the
 * field defaults apply. convertAlbum locks pending rows, converts each one through makeAlbumSong,
 * an album insert and makeAlbumShare, and then marks the locked rows done. One Connection is
 * passed through these calls, and most methods print errors instead of throwing them.
 */
package com.weldatra.test;

import com.weldatra.db.ResourceManager;
import com.weldatra.util.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConvertAlbum {
	
	/**
	 * Connection settings start with these defaults and stay in use until getConnectionData
	 * overwrites them from the config file.
	 */
	String dbmsName = "MySQL", dbDriver = "com.mysql.jdbc.Driver",
	dbURL  = "jdbc:mysql://db.example/appdb",
	dbUser = "appuser", dbPass = "";
	/**
	 * Holds the path last passed to parseConfig.
	 */
	String configXMLFile = "";
	
	public void logOut(String message) {
		// Each line is prefixed with the current time and "] ", for example "Mon ... 2024] Lock
		// records : 3".
		System.out.println(new Date().toString() + "] " + message);
	}
	
	public void getConnectionData(Node connectionNode) {
		try {
			// The five values are read in order. If one read throws, the fields before it are
			// already updated and the later ones keep their previous values.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL    = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser   = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass   = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ResourceManager getResourceManager() {
		ResourceManager resMgr = null;
		try {
			// The credentials go into the URL in the form each driver expects. With user u and
			// password p, MySQL gets dbURL+"?user=u&password=p" and MSSQL gets
			// dbURL+";user=u;password=p".
			if (dbmsName.equals("MySQL")) {
				resMgr =  ResourceManager.newInstance(
						dbDriver,
						dbURL + "?user=" + dbUser + "&password=" + dbPass
						);
			}
			else if (dbmsName.equals("MSSQL")) {
				resMgr =  ResourceManager.newInstance(
						dbDriver,
						dbURL + ";user=" + dbUser + ";password=" + dbPass
						);
			}
			else {
				// Any other dbmsName falls back to a local MySQL database with the same
				// credentials.
				resMgr = ResourceManager.newInstance("com.mysql.jdbc.Driver",
				"jdbc:mysql://localhost/localdb?user=" + dbUser + "&password=" + dbPass);
			}
		}
		catch (Exception ex) {
			System.out.println("Indexd.getResourceManager : " + ex.getMessage());
		}
		// Returns null when creation fails, because the exception is only printed.
		return resMgr;
	}
	
	public Connection getConnection() {
		Connection conn = null;
		try {
			if (dbmsName.equals("MySQL")) {
		        // Loading and instantiating the driver class lets DriverManager find it for the
		        // URL built next.
		        Class.forName(dbDriver).newInstance();
		        conn = DriverManager.getConnection(
		        		dbURL + "?user=" + dbUser + "&password=" + dbPass
		        		);
			}
			else if (dbmsName.equals("MSSQL")) {
		        Class.forName(dbDriver).newInstance();
		        conn = DriverManager.getConnection(
		        		dbURL + ";user=" + dbUser + ";password=" + dbPass
		        		);
			}
			else {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager
						.getConnection("jdbc:mysql://localhost/localdb?user=" + dbUser + "&password=" + dbPass);
			}
		}
		catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		// Returns null on failure. convertAlbum then fails at createStatement, and its outer catch
		// reports that.
		return conn;
	}

	public void parseConfig(String configXml) {
		configXMLFile = configXml;

		try {
			Document xmldoc = XMLUtil.parseFromFile(configXml);
			Element rootElement = xmldoc.getDocumentElement();

			NodeList conNodeList = rootElement.getElementsByTagName("Connection");
			// Only the first Connection element is used. If there is none, the connection fields
			// keep their current values.
			if (conNodeList.getLength() > 0) getConnectionData(conNodeList.item(0));
		} catch (Exception e) {
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void removeFile(String dirName, boolean isDelDir) throws java.io.IOException {
		// File (or directory) to be deleted
		File allFiles = new File(dirName);
		
		if (allFiles == null) return;
		
		// Child names are appended directly to dirName, so dirName must already end with a
		// separator; the recursive call adds a backslash for that reason.
		String[] fileList = allFiles.list();
		if ((fileList != null) && (fileList.length != 0)) {
			for (int i = 0; i < fileList.length; i++) {
				String fileName = dirName + fileList[i];
				File file = new File(fileName);
				
				if (file.isDirectory()) {
					// With isDelDir false, subdirectories are left alone. The final delete of a
					// non-empty directory then returns false without any error.
					if (isDelDir) {
						removeFile(fileName + "\\", isDelDir);
						file.delete();
					}
				}
				else {
					// Deletes plain files whatever the value of isDelDir.
					file.delete();
				}
			}
			
			// Delete the directory
			allFiles.delete();
		}
	}
	
	/* 파일을 생성한다. */
	public void dumpToFile(String filepath, String content, String encoding) {
		try {
			// The content is encoded with the named charset. An unknown encoding or an unwritable
			// path is only printed.
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
		}
		catch (Exception e) {
			System.out.println("dumpToFile:" + e.getMessage());
		}
	}

	// Caption에 대한 인용부호 처리
	private String escapingCaption(String content) {
		if (content == null) return "";
		
		String strReturn = content;
		
		// Only angle brackets are turned into entities; replaceAll treats "<" and ">" as literal
		// characters here. A null caption becomes an empty string.
		strReturn = strReturn.replaceAll("<", "&lt;");
		strReturn = strReturn.replaceAll(">", "&gt;");
		
		return strReturn;
	}

	/* Shared된 Albmu의 갯수 */
	public int getAlbumSharedCount(Connection conn, String albumid) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String strQuery;
		int subCnt = 0;
		
		try {
			// Counts the t_subscribe rows for the album. makeAlbumShare treats this count as the
			// number of earlier shares.
			strQuery = "select count(*) cnt from t_subscribe where albumid=?";
			stmt = conn.prepareStatement(strQuery);
			stmt.setString(1, albumid);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				subCnt = rs.getInt("cnt");
			}
		}
		catch (Exception e) {
			// Any query failure is reported as zero, so the caller cannot tell an error from an
			// album with no subscribers.
			subCnt = 0;
		}
		finally {
			try { if (rs != null) rs.close(); } catch (Exception ignored) {}
			try { if (stmt != null) stmt.close(); } catch (Exception ignored) {}
		}
		
		return subCnt;
	}
	
	/* Share된 Album처리 */
	public void makeAlbumShare(Connection conn, String albumid, String memberid) {
	    PreparedStatement ptmt = null;
	    // Each call creates a fresh ID with the "ALB_" prefix, so repeated calls for one album
	    // produce separate shared copies.
	    String shareAlbumID = "ALB_" + UUID.randomUUID().toString();
	    String strQuery;
	    
	    try {
	    	// Share 횟수를 받아온다.
	    	int sharedCount = getAlbumSharedCount(conn, albumid);
	    	if (sharedCount < 0) sharedCount = 0;
	    	// The count includes this new share. Two existing subscriptions, for example, make
	    	// sharedCount 3, which is stored in cnt_subs until the update below replaces it.
	    	sharedCount += 1;
	    	
	    	// t_albumbox => t_albumbox
	    	strQuery = "insert into t_albumbox (albumid, memberid, createdt, " +
	    				"updatedt, isMyOwn, cnt_subs, albumname, albumType, " + 
	    				"superAlbumID, superMemberID, editorid, cnt_songs) " +
	    				"select ?, memberid, createdt, updatedt, 'Y', ? , " + 
	    				" albumname, 'S',  albumid, memberid, editorid, cnt_songs " +
	    				"from t_albumbox where albumid=?";
	    	// Copies the source album row under the new ID with albumType 'S', keeping the
	    	// original albumid and memberid as superAlbumID and superMemberID.
	    	ptmt = conn.prepareStatement(strQuery);
	    	ptmt.setString(1, shareAlbumID);
	    	ptmt.setInt(2, sharedCount);
	    	ptmt.setString(3, albumid);
	    	
	    	ptmt.executeUpdate();
	    	try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
	    	ptmt = null;
	    	
	    	
	    	/* t_albumsong => t_albumsong */
	    	strQuery = "insert into t_albumsong (albumid, memberid, orderNo, " + 
	    				"songtitle, artistname, musicID, artistID, createdt, " + 
	    				"albumtype, editorid) " + 
	    				"select ?, memberid, orderNo, " + 
	    				"songtitle, artistname, musicID, artistID, createdt, " + 
	    				"'S', editorid " + 
	    				"from t_albumsong where albumid=?";
	    	
	    	// Copies every song of the source album to the new ID, with albumtype 'S'.
	    	ptmt = conn.prepareStatement(strQuery);
	    	ptmt.setString(1, shareAlbumID);
	    	ptmt.setString(2, albumid);
	    	ptmt.executeUpdate();
	    	try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
	    	ptmt = null;
	    	
	    	
	    	/* t_subscribe => t_albumshare  */
	    	// Share된 앨범의 회원 목록을 구성한다.
	    	/* 2차적으로 Share된 횟수가 1 이상이면 (하위로 Share된 경우가 있으면) */
	    	if (sharedCount > 1) {
	    	 	// Runs only when sharedCount exceeds 1, that is, when at least one subscription
	    	 	// existed. Each subscriber becomes a share row, with its subscriberid stored as
	    	 	// shareid.
	    	 	strQuery = "insert into t_albumshare (albumid, shareid, memberid, " + 
							"createdt) " + 
							"select ?, subscriberid, memberid, scribedt " + 
							"from t_subscribe where albumid=?";
		    	
		    	ptmt = conn.prepareStatement(strQuery);
		    	ptmt.setString(1, shareAlbumID);
		    	ptmt.setString(2, albumid);
		    	ptmt.executeUpdate();
		    	try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
		    	ptmt = null;
	    	}
	    	
    		/* 앨범등록자를 t_albumshare에 넣는다. */
	    	strQuery = "insert into t_albumshare (albumid, shareid, memberid, createdt) " + 
	    				"select ?, memberid, memberid, createdt " + 
	    				"from t_albumbox where albumid=?";
	    	
	    	// The album owner is always added as a share row, using memberid both as shareid and
	    	// as member.
	    	ptmt = conn.prepareStatement(strQuery);
	    	ptmt.setString(1, shareAlbumID);
	    	ptmt.setString(2, albumid);
	    	ptmt.executeUpdate();
	    	try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
	    	ptmt = null;
	    	
	    	/* t_albumbox => 쉐어된 횟수를 Update */
			strQuery = "update t_albumbox " + 
						"set cnt_subs=(select count(albumid) from t_albumshare where albumid=?) " + 
						"where albumid=?";
			// Replaces cnt_subs with the real number of share rows for the new ID. Two subscribers
			// plus the owner row gives 3.
			ptmt = conn.prepareStatement(strQuery);
			ptmt.setString(1, shareAlbumID);
			ptmt.setString(2, shareAlbumID);
			ptmt.executeUpdate();
	    	try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
	    	ptmt = null;
	    	
	    	System.out.println("  SHARE Album ID=" + shareAlbumID + " maked!!! (Shared Count=" + sharedCount + ")" );
	    }
	    catch (Exception e) {
	    	// A failure part way leaves the rows already inserted in place, because each statement
	    	// runs on its own.
	    	System.out.println("   == EXCEPTION(makeAlbumShare) (albumid=" + albumid + ") : " + e.getMessage());
	    }
	    finally {
	    	try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
	    }
	}

	/* Album의 곡정보를 만든다. */
	public int makeAlbumSong(
		Connection conn,
		String albumid,
		String memberid,
		String createdt,
		String xmlSong) 
	{
	    PreparedStatement ptmt = null;
	    String strQuery = "";
	    int songCount = 0;
	    
	    try {
	    	// Songs are looked up in t_qmusic by exact artist name and title. A song with no match
	    	// inserts nothing.
	    	strQuery = "insert into t_albumsong (" + 
	    				"albumid, memberid, orderNo, songtitle, artistname, " +
	    				"musicID, artistID, createdt, albumType, editorid" +
	    				") " +
	    				"select ?, ?, ?, songtitle, artistname, " +
	    				"musicID, artistID, ?, 'N', ? " +
	    				"from t_qmusic " +
	    				"where artistname=? and songtitle=?";

	    	ptmt = conn.prepareStatement(strQuery);
	    	
	    	Document xmldoc = XMLUtil.parseFromXMLString(xmlSong);
	    	Element rootElement = xmldoc.getDocumentElement();

	    	/*---------- Song Data */
			NodeList nodeList = rootElement.getElementsByTagName("Song");
			for (int i = 0; i < nodeList.getLength(); i++) {
				try {
					String songtitle = XMLUtil.getTextValueOf(nodeList.item(i), "SongTitle");
					String artistname =XMLUtil.getTextValueOf(nodeList.item(i), "ArtistName");
					
					ptmt.setString(1, albumid);
					ptmt.setString(2, memberid);
					// orderNo advances only after a successful insert, so gaps close up. If the
					// second of three songs is not found, the stored order numbers are 1 and 2. If
					// several t_qmusic rows match one song, they all get the same orderNo and the
					// counter rises by one.
					ptmt.setInt(3, songCount + 1);
					ptmt.setString(4, createdt);
					// The owner's memberid is also stored as editorid.
					ptmt.setString(5, memberid);
					ptmt.setString(6, artistname);
					ptmt.setString(7, songtitle);
					if (ptmt.executeUpdate() > 0) songCount++;
				}
				catch (Exception e) {
					// A failing song is skipped and the loop goes on with the next one.
					System.out.println("  == EXCEPTION(makeAlbumSong INNER)(albumid=" + albumid + ") : " + e.getMessage());
				}
			}

	    	System.out.println("  SONG " + songCount + "곡 inserted!");
	    }
	    catch (Exception e) {
	    	System.out.println("   == EXCEPTION(makeAlbumSong) (albumid=" + albumid + ") : " + e.getMessage());
	    }
	    finally {
	    	try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
	    }
	    
	    // The returned count becomes cnt_songs in the album row that convertAlbum inserts next.
	    return songCount;
	}
	
	/*[전체 Album을 변환한다.] */
	public void convertAlbum() {
		Connection conn = null;
		Statement stmt = null;
	    PreparedStatement ptmt = null;
	    ResultSet rs = null;
	    int processCount = 0;
	    int lockCount;
	    String strQuery = "";
	   
	    try {
	    	Date start = new Date();

	        /* DB연결*/
	        conn = getConnection();
	    	stmt = conn.createStatement();
	    	
	    	/*t_myalbum => t_albumbox */
	    	strQuery = "insert into t_albumbox (albumid, memberid, createdt, " + 
	    				"updatedt, isMyOwn, cnt_subs, albumname, albumType, " +
	    				"editorid, cnt_songs) " + 
	    				" values (?, ?, ?, ?, 'Y', 0, ?, 'N', ?, ?)";
	    	// Prepared once and reused for every album row in the loop.
	    	ptmt = conn.prepareStatement(strQuery);
	    	
	    	/* Lock */
	    	strQuery = "UPDATE t_myalbum SET converted='W' WHERE converted='N'";
	    	// Marks every pending row 'W' before reading, so rows added during the run keep 'N'
	    	// and wait for the next run.
	    	lockCount = stmt.executeUpdate(strQuery);
	    	logOut("Lock records : " + lockCount);
	    	
	    	/* 한개의 Album Row */
			strQuery = "select albumid, albumname, xmlcontent, " + 
						"isOnair, cnt_subs, memberid, createdt, " + 
						"updatedt from t_myalbum where converted='W'";
			// The result set stays open on stmt while other statements on the same connection
			// insert rows for each album.
			rs = stmt.executeQuery(strQuery);
	
			while (rs.next()) {
				String albumid = rs.getString("albumid");
				String albumname = rs.getString("albumname");
				String xmlcontent = rs.getString("xmlcontent");
				String isOnair = rs.getString("isOnair");
				int cnt_subs = rs.getInt("cnt_subs");
				String memberid = rs.getString("memberid");
				String createdt = rs.getString("createdt");
				String updatedt = rs.getString("updatedt");
				int cnt_songs;
				
				try {
					// Songs are inserted before the album row because the album row needs their
					// count.
					cnt_songs = makeAlbumSong(conn, albumid, memberid, createdt, xmlcontent);
					
			    	ptmt.setString(1, albumid);
			    	ptmt.setString(2, memberid);
			    	ptmt.setString(3, createdt);
			    	ptmt.setString(4, updatedt);
			    	ptmt.setString(5, albumname);
			    	ptmt.setString(6, memberid);
			    	ptmt.setInt(7, cnt_songs);
			    	
			    	// 앨범을 넣는다.
			    	ptmt.executeUpdate();
			    	
			    	System.out.println("ALBUM <" + albumid + "> <" + albumname + "> INSERTED!");
			    	
			    	// On Air앨범이면 Share를 시작한다.
			    	if ("Y".equalsIgnoreCase(isOnair)) {
			    		makeAlbumShare(conn, albumid, memberid);
			    	}
				}
				catch (Exception e) {
					// makeAlbumSong and makeAlbumShare catch their own errors, so this catch
					// mostly sees a failed album insert.
					System.out.println("   EXCEPTION(convertAlbum)(albumid=" + albumid + ") : " + e.getMessage());
					PreparedStatement rtmt = null;
					try {
						// Removes the rows this album got and resets it to 'N'. The final 'W' to
						// 'C' update then skips it, and the next run retries it.
						rtmt = conn.prepareStatement("DELETE FROM t_albumsong WHERE albumid=?");
						rtmt.setString(1, albumid);
						rtmt.executeUpdate();
						rtmt.close();
						rtmt = conn.prepareStatement("DELETE FROM t_albumbox WHERE albumid=?");
						rtmt.setString(1, albumid);
						rtmt.executeUpdate();
						rtmt.close();
						rtmt = conn.prepareStatement("UPDATE t_myalbum SET converted='N' WHERE albumid=?");
						rtmt.setString(1, albumid);
						rtmt.executeUpdate();
					}
					catch (Exception ignored) {}
					finally {
						try { if (rtmt != null) rtmt.close(); } catch (Exception ignored) {}
					}
				}
				// Counts every row it handles, including those that failed and were rolled back.
				processCount++;
			}

	    	// Only rows still marked 'W' are completed; failed rows were already returned to 'N'.
	    	strQuery = "UPDATE t_myalbum SET converted='C' WHERE converted='W'";
	    	stmt.executeUpdate(strQuery);

			System.out.print("========== convert album Complete : " + lockCount + "/" + processCount);
			Date end = new Date();
			// Whole seconds come from integer division, for example 12,345 ms becomes 12.
			System.out.println("  [Elepsed " + ((end.getTime() - start.getTime())/1000) + " Seconds]");
		}
	    catch(Exception e) {
			System.out.println(" convertAlbum : caught a " + e.getClass() +
       			"\n with message: " + e.getMessage());
			e.printStackTrace();
		}
	    finally {
			try { if (rs != null) rs.close(); } catch (Exception ignored) {}
			try { if (stmt != null) stmt.close(); } catch (Exception ignored) {}
			try { if (ptmt != null) ptmt.close(); } catch (Exception ignored) {}
			try { if (conn != null) conn.close(); } catch (Exception ignored) {}
		}
	}
	
	/**
	 * 임의 데몬 서비스
	 */
	public static void main(String[] args) {
		// Config path read once before the conversion starts.
		String configXml = "D:\\RawProject\\QBoxLib\\src\\indexD5.xml";
		long sleepMilliSec = 10000L;
		ConvertAlbum convertAlbum = new ConvertAlbum();

		convertAlbum.logOut("Start Album Convert");
		convertAlbum.parseConfig(configXml);

		// The loop ends after the first convertAlbum call that returns; a thrown exception is
		// printed and the call is repeated.
		while (true) {
			try {
				convertAlbum.convertAlbum();
				
				convertAlbum.logOut("Job complete.");
				break;
			}
			catch (Exception e) {
				System.out.println("========================================================================================");
				convertAlbum.logOut("Converting Album daemon : caught a " + e.getClass() +
	       			"\n with message: " + e.getMessage());
				e.printStackTrace();
				System.out.println("========================================================================================");
			}
		}
	}

} // End of class
