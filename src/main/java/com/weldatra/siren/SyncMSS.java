/*
 * Runs a polling daemon that keeps a music catalogue database in step with queued change rows in
 * QMValidator and keeps byte-per-ID flag files up to date. main loads the configuration into conf
 * and then loops. At the configured hour each day it calls makePlayableStateOfMeta, which builds
 * fresh flag files and records their paths in QMCommonCode. Whenever its ten-second deadline has
 * passed it calls synchronizationMusic, which claims new rows as 'W', deactivates deleted sources,
 * recomputes isMap, and patches the recorded flag files before marking the rows 'Y'. Every step
 * shares one Connection and depends on that 'W' state, so the order of the steps matters.
 */
package com.weldatra.siren;

import com.weldatra.util.TextHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class SyncMSS {
	String curIndexDate = "";
	/**
	 * Holds the parsed configuration, which supplies connections, the index base directory, the
	 * playable entries and the daily build hour.
	 */
	SyncMSSConf conf = null;

	public SyncMSS() {
		conf = new SyncMSSConf();
	}
	public void logOut(String message){
		System.out.println( new Date().toString() + "] " + message);
	}
	public Connection getConnection(boolean isServerCursor) {
		return conf.getConnection(isServerCursor);
	}
	/**
	 * The result is joined directly to a folder name by makePlayableStateOfMeta, so the configured
	 * base directory needs a trailing separator for files to land inside it.
	 */
	public String getBaseIndexDirectory(String YMD) {
		return TextHandler.replace(conf.indexBaseDir, "?", "");
	}
	/**
	 * Deletes a plain file, or empties a directory and then deletes it. Subdirectories are emptied
	 * recursively only when isRemoveDir is true. Otherwise they stay, and the final delete of the
	 * non-empty base just returns false without an error.
	 */
	public void removeFile(String fileName, boolean isRemoveDir) throws IOException {
		File baseFile = new File(fileName);
		if(baseFile == null)
			return;
		String[] fileList = baseFile.list();
		// File.list returns null for a plain file, so plain files and empty directories are
		// deleted here directly.
		if (fileList == null || fileList.length <= 0) {
			baseFile.delete();
			return;
		}

		for (int i = 0; i < fileList.length; i++) {
			String removeName = baseFile.getAbsolutePath() + File.separator + fileList[i];
			File file = new File(removeName);
			if (file.isDirectory()) {
				if (isRemoveDir == true) {
					removeFile(removeName, isRemoveDir);
					file.delete();
				}
			} else {
				file.delete();
			}
		}
		baseFile.delete();
	}
	/**
	 * Writes content in the named charset and replaces any existing file. Failures such as an
	 * unknown encoding or an unwritable path are only printed, so the caller gets no signal.
	 */
	public void dumpToFile(String filepath, String content, String encoding) {
		Writer writer = null;
		try {
			FileOutputStream fout = new FileOutputStream(filepath);
			writer = new OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
			return;

		} catch (Exception e) {
			System.out.println("dumpToFile:"+ e.getMessage());
		}
	}
	/**
	 * Returns true if the path already exists (even as a plain file) or if mkdirs created it
	 * together with its missing parents.
	 */
	public boolean checkDirectory(String dirName) {
		boolean success = (new File(dirName)).exists();
		if(!success) {
			success = (new File(dirName)).mkdirs();
		}
		return success;
	}
	/**
	 * For each claimed deletion row, sourceCD picks the table. 'M' with instanceID 0 deactivates
	 * an artist in m_artist, other 'M' rows deactivate a track in m_music, 'Y' deactivates
	 * y_music, and any other code is skipped. The result is the total number of rows updated; two
	 * 'M' track rows matching one row each plus one unknown code give 2. A second Statement is
	 * used because running the updates on selStmt would close the result set being read.
	 */
	public int synchronizationSoundSource(Connection conn) {
		Statement selStmt = null, upStmt = null;
		ResultSet rs = null;
		String sQuery = "";
		int processCNT = 0;

		try {
			selStmt = conn.createStatement();
			upStmt  = conn.createStatement();

			sQuery = "SELECT instanceID, iartistID, itrackID, sourceCD FROM QMValidator WHERE workState='W' AND actionCD='D'";
			rs = selStmt.executeQuery(sQuery);
			while (rs.next()) {
				int instanceID = rs.getInt ("instanceID");
				int iartistID = rs.getInt ("iartistID");
				int itrackID = rs.getInt ("itrackID");
				String sourceCD = rs.getString ("sourceCD") ;

				if ("M".equals(sourceCD)) {
					if (instanceID == 0)
						sQuery = "UPDATE m_artist SET active_yn='N' WHERE artist_id=" + iartistID;
					else
						sQuery = "UPDATE m_music SET active_yn='N' WHERE bsid=" + itrackID;
				} else if ("Y".equals(sourceCD)) {
					sQuery = "UPDATE y_music SET active_yn='N' WHERE musicid=" + itrackID;
				}else
					sQuery = "";

				if(sQuery.length() > 0)
					processCNT += upStmt.executeUpdate(sQuery);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try{	if(selStmt != null) { selStmt.close(); } }catch(Exception e){}
			try{	if(upStmt  != null) { upStmt.close(); }  }catch(Exception e){}
			try{	if(rs      != null) { rs.close(); }      }catch(Exception e){}
		}
		return processCNT;
	}
	/**
	 * For each distinct artist in the claimed rows, sets QMArtist.isMap to 'Y' when the artist has
	 * at least one QMZone row and to 'N' otherwise. The LEFT JOIN with count(zo.artistID) gives 0
	 * for an artist with no zones. The flag is then copied into QMArtistPool. The return value
	 * counts artists handled, not rows changed.
	 */
	public int synchronizationArtistIsmap(Connection conn) {
		Statement selStmt = null, upStmt = null;
		ResultSet rs = null;
		String sQuery = "";
		int processCNT = 0;

		try {
			selStmt = conn.createStatement();
			upStmt  = conn.createStatement();

			sQuery = "SELECT distinct artistID FROM QMValidator WHERE workState='W' AND artistID>0";
			rs = selStmt.executeQuery(sQuery);
			while (rs.next()) {
				int artistID = rs.getInt ("artistID");

				sQuery = "UPDATE ar SET ar.isMap=(CASE tz.cnt WHEN 0 THEN 'N' ELSE 'Y' END) FROM QMArtist ar, "
						+ "(SELECT a.artistID, count(zo.artistID) cnt FROM QMArtist a LEFT JOIN QMZone zo ON a.artistID=zo.artistID "
						+ "WHERE a.artistID=" + artistID + "GROUP BY a.artistID ) tz "
						+ "WHERE ar.artistID=tz.artistID";
				upStmt.executeUpdate(sQuery);

				sQuery = "UPDATE ap SET ap.isMap=ar.isMap FROM QMArtistPool ap, QMArtist ar WHERE ar.artistID=" + artistID + " AND ar.artistID=ap.artistID";
				upStmt.executeUpdate(sQuery);

				processCNT++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try{	if(selStmt != null) { selStmt.close(); } }catch(Exception e){}
			try{	if(upStmt  != null) { upStmt.close(); }  }catch(Exception e){}
			try{	if(rs      != null) { rs.close(); }      }catch(Exception e){}
		}
		return processCNT;
	}
	/**
	 * For each changed track, the title step runs first. Every title containing the track is
	 * recounted over all of its tracks, so a title is 'Y' when any of its tracks has a zone.
	 * Example: title 5 holds tracks 1 and 2 and only track 2 is in QMZone. A change to track 1
	 * counts one zone row for title 5, so the title stays 'Y' while track 1 becomes 'N'. Each new
	 * flag is then copied into its pool table.
	 */
	public int synchronizationTrackIsmap(Connection conn) {
		Statement selStmt = null, upStmt = null;
		ResultSet rs = null;
		String sQuery = "";
		int processCNT = 0;

		try {
			selStmt = conn.createStatement();
			upStmt  = conn.createStatement();

			sQuery = "SELECT distinct trackID FROM QMValidator WHERE workState='W' AND trackID>0";
			rs = selStmt.executeQuery(sQuery);
			while (rs.next()) {
				int trackID = rs.getInt ("trackID");

				//..Title
				sQuery = "UPDATE ti SET ti.isMap=(CASE tz.cnt WHEN 0 THEN 'N' ELSE 'Y' END) FROM QMTitle ti, "
						+ "( select tt.titleID, count(zo.trackID) cnt from (select titleID, trackID from QMTitleTrack WHERE titleID in (select titleID from QMTitleTrack WHERE trackID = " + trackID + ") ) tt "
						+ "LEFT JOIN QMZone zo ON zo.trackID=tt.trackID "
						+ "group by tt.titleID) tz "
		    		+ "WHERE ti.titleID=tz.titleID";
				upStmt.executeUpdate(sQuery);
				sQuery = "UPDATE tp SET tp.isMap=ti.isMap FROM QMTitlePool tp, QMTitle ti, "
						+ "(SELECT titleID FROM QMTitleTrack WHERE trackID=" + trackID + ") tt "
						+ "WHERE tt.titleID=ti.titleID AND ti.titleID=tp.titleID";
				upStmt.executeUpdate(sQuery);

				//..Track
				sQuery = "UPDATE tr SET tr.isMap=(CASE tz.cnt WHEN 0 THEN 'N' ELSE 'Y' END) FROM QMTrack tr, "
						+ "(SELECT tr.trackID, count(zo.trackID) cnt FROM QMTrack tr LEFT JOIN QMZone zo ON tr.trackID=zo.trackID "
						+ "WHERE tr.trackID=" + trackID + "GROUP BY tr.trackID ) tz "
						+ "WHERE tr.trackID=tz.trackID";
				upStmt.executeUpdate(sQuery);

				sQuery = "UPDATE tp SET tp.isMap=tr.isMap FROM QMTrackPool tp, QMTrack tr WHERE tr.trackID=" + trackID + " AND tr.trackID=tp.trackID";
				upStmt.executeUpdate(sQuery);

				processCNT++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try{	if(selStmt != null) { selStmt.close(); } }catch(Exception e){}
			try{	if(upStmt  != null) { upStmt.close(); }  }catch(Exception e){}
			try{	if(rs      != null) { rs.close(); }      }catch(Exception e){}
		}
		return processCNT;
	}
	/**
	 * Runs after the isMap updates so the files receive the fresh flags. Each helper opens its own
	 * statement and only prints its errors, so a failure in one file does not stop the others.
	 */
	public void synchronizationPlayable(Connection conn) {
		synchronizationPlayableTrack(conn);
		synchronizationPlayableTitle(conn);
		synchronizationPlayableArtist(conn);
	}

	/**
	 * Reads the file path that makePlayableStateOfMeta stored under codeCD 'playabletrack';
	 * without that row nothing is written. Each changed track sets the byte at offset trackID, and
	 * writeBoolean stores 1 for isMap 'Y' (any case) and 0 otherwise. For example, track 1234 with
	 * 'y' writes 1 at byte 1234. Mode "rw" creates a missing file, and seeking past the end
	 * extends it.
	 */
	public void synchronizationPlayableTrack(Connection conn) {
		Statement stmt = null;
		ResultSet rs = null;
		RandomAccessFile raf = null;
		String sQuery = "";

		try {
			stmt = conn.createStatement();

			//..playableTrack
			sQuery = "SELECT codeNM FROM QMCommonCode WHERE codeTY='playable' AND codeCD='playabletrack'";
			rs = stmt.executeQuery(sQuery);
			// An empty string means no file is registered, and the length check below then skips
			// all writing.
			String playableFileNM = rs.next() ? rs.getString("codeNM").trim() : "";
			try{	if(rs != null)  { rs.close(); }   } catch (Exception e) {}
			rs = null;

			if(playableFileNM.length() > 0) {
				raf = new RandomAccessFile(playableFileNM, "rw");
				sQuery = "SELECT tr.trackID, tr.isMap FROM " +
						 "(SELECT distinct trackID FROM QMValidator WHERE workState='W' AND trackID>0) qv, QMTrack tr " +
						 "WHERE tr.trackID=qv.trackID";
				rs = stmt.executeQuery(sQuery);
				while (rs.next()) {
					int trackID = rs.getInt ("trackID");
					String isMap = rs.getString("isMap");
					raf.seek(trackID);
					raf.writeBoolean(isMap.equalsIgnoreCase("Y"));
				}
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{ if(stmt != null) { stmt.close(); }   } catch (Exception e) {}
			try{ if(rs != null)   { rs.close(); }     } catch (Exception e) {}
			try{ if(raf != null)  { raf.close(); }    } catch (Exception e) {}
		}
	}
	/**
	 * Uses the same byte-per-ID layout for titles reached through QMTitleTrack from changed
	 * tracks. DISTINCT keeps a title with several changed tracks from being written more than
	 * once.
	 */
	public void synchronizationPlayableTitle(Connection conn) {
		Statement stmt = null;
		ResultSet rs = null;
		RandomAccessFile raf = null;
		String sQuery = "";

		try {
			stmt = conn.createStatement();

			//..playableTitle
			sQuery = "SELECT codeNM FROM QMCommonCode WHERE codeTY='playable' AND codeCD='playabletitle'";
			rs = stmt.executeQuery(sQuery);
			String playableFileNM = rs.next() ? rs.getString("codeNM").trim() : "";
			try{	if(rs != null)  { rs.close(); }   } catch (Exception e) {}
			rs = null;

			if(playableFileNM.length() > 0) {
				raf = new RandomAccessFile(playableFileNM, "rw");
				sQuery = "SELECT DISTINCT tt.titleID, ti.isMap FROM QMTitleTrack tt,"
					+ "( SELECT distinct trackID FROM QMValidator WHERE workState='W' AND trackID>0) qv, QMTitle ti "
					+ "WHERE tt.trackID=qv.trackID AND tt.titleID=ti.titleID";
				rs = stmt.executeQuery(sQuery);
				while (rs.next()) {
					int titleID = rs.getInt ("titleID");
					String isMap = rs.getString("isMap");
					raf.seek(titleID);
					raf.writeBoolean(isMap.equalsIgnoreCase("Y"));

				}
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{ if(stmt != null) { stmt.close(); }   } catch (Exception e) {}
			try{ if(rs != null)   { rs.close(); }     } catch (Exception e) {}
			try{ if(raf != null)  { raf.close(); }    } catch (Exception e) {}
		}
	}
	/**
	 * Uses the same byte-per-ID layout, for each distinct changed artist, and reads its path from
	 * codeCD 'playableartist'.
	 */
	public void synchronizationPlayableArtist(Connection conn) {
		Statement stmt = null;
		ResultSet rs = null;
		RandomAccessFile raf = null;
		String sQuery = "";

		try {
			stmt = conn.createStatement();

			//..playableArtist
			sQuery = "SELECT codeNM FROM QMCommonCode WHERE codeTY='playable' AND codeCD='playableartist'";
			rs = stmt.executeQuery(sQuery);
			String playableFileNM = rs.next() ? rs.getString("codeNM").trim() : "";
			try{	if(rs != null)  { rs.close(); }   } catch (Exception e) {}
			rs = null;

			if(playableFileNM.length() > 0) {
				raf = new RandomAccessFile(playableFileNM, "rw");
				sQuery = "SELECT ta.artistID, ta.isMap "
					+ "FROM (SELECT distinct artistID FROM QMValidator WHERE workState='W' AND artistID>0) qv, QMArtist ta "
					+ "WHERE ta.artistID=qv.artistID";
				rs = stmt.executeQuery(sQuery);
				while (rs.next()) {
					int artistID = rs.getInt ("artistID");
					String isMap = rs.getString("isMap");
					raf.seek(artistID);
					raf.writeBoolean(isMap.equalsIgnoreCase("Y"));
				}
				raf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{ if(stmt != null) { stmt.close(); }   } catch (Exception e) {}
			try{ if(rs != null)   { rs.close(); }     } catch (Exception e) {}
			try{ if(raf != null)  { raf.close(); }    } catch (Exception e) {}
		}
	}
	/**
	 * Moving 'N' rows to 'W' claims a batch. Rows that arrive during the cycle stay 'N' for the
	 * next one, because every helper filters on 'W' and only 'W' rows become 'Y' at the end. The
	 * printed figure pairs the number of claimed rows with the number of rows deactivated.
	 */
	public void synchronizationMusic(Connection conn) {
		Statement stmt = null;
		int processCNT = 0;
		int lockCNT = 0;

		try {
			Date start = new Date();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			//..Building Table Lock
			lockCNT = stmt.executeUpdate("UPDATE QMValidator SET workState='W' WHERE workState='N'");
			logOut("Lock Building records : " + lockCNT);

			//..Sound source
			processCNT = synchronizationSoundSource(conn);

			//..Is Map
			synchronizationTrackIsmap(conn);
			synchronizationArtistIsmap(conn);

			//..Playable File
			synchronizationPlayable(conn);

			// Runs only after every step above has returned without throwing.
			stmt.executeUpdate("UPDATE QMValidator SET workState='Y' WHERE workState='W'");
			System.out.print("=== Complete Building Index : " + lockCNT + "/" + processCNT);

			Date end = new Date();
			System.out.println("  [Elepsed " + ((end.getTime()-start.getTime())/1000) + " Seconds]");
		} catch (Exception e) {
			System.out.println("Building Index ERROR : " + e.getMessage());
			e.printStackTrace();
		} finally {
			try{ if(stmt != null) { stmt.close(); } } catch (Exception e) {}
		}
		return;
	}
	/**
	 * Recreates conf if it is null, so a configuration can be loaded even after conf has been
	 * cleared.
	 */
	public void parseConfig(String configXml, boolean isPrintSection) {
		if(conf == null)
			conf = new SyncMSSConf();
		conf.parseConfig(configXml);
	}
	public boolean existsFile(String fileName) {
		return (new File(fileName)).exists();
	}
	/**
	 * Sends a GET request and, only on status 200, returns the body with each line followed by the
	 * platform line separator. The body is decoded with the default charset. Any other status or
	 * I/O error is rethrown as a plain Exception with a prefixed message. The finally block always
	 * releases the connection.
	 */
	public String executeHttpMethod(HttpClient mHttpClient, String url) throws Exception {
		String resResult = "";
		BufferedReader reader = null;
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(url);
			getMethod.getParams().setCookiePolicy("compatibility");
			int httpCode = mHttpClient.executeMethod(getMethod);
			if (httpCode == 200) {
				InputStream is = getMethod.getResponseBodyAsStream();
				reader = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String strLine;
				while ((strLine = reader.readLine()) != null) {
					sb.append(strLine);
					sb.append(System.getProperty("line.separator"));
				}
				resResult = sb.toString();
			} 
			else{
				throw new Exception("executeHttpMethod.httpMethodError httpCode:"+String.valueOf(httpCode));
			}
		} 
		catch (Exception e) {
		   	String strMsg = "executeHttpMethod.HTTPMethodException : " + e.getMessage();
		    throw new Exception(strMsg);
		} 
		finally {
			try{ if(reader != null)  { reader.close(); } } catch (Exception e) { e.printStackTrace(); }
			try{ if(getMethod != null)  { getMethod.releaseConnection(); } } catch (Exception e) { e.printStackTrace(); }
		}
		return resResult;
	}
	/**
	 * Uses a 10-second socket timeout and refuses circular redirects. The response is discarded,
	 * and a failure is only printed, so the file already built and registered is kept.
	 */
	public void runNotice(String noticeURL){
		HttpClient mHttpClient = null;
		try{
			mHttpClient = new HttpClient();
		    mHttpClient.getParams().setSoTimeout(10000);
		    mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		    mHttpClient.getParams().setParameter("http.socket.linger", 1);
		    executeHttpMethod(mHttpClient, noticeURL);
		}
		catch (Exception e){
			System.out.println( e.getMessage() );
		}
	}
	/**
	 * Walks each configured entry, a map holding Group, SelectData and NoticeURL. "all" takes
	 * every entry; any other groupNM takes entries whose Group matches or that have no Group. The
	 * path is the base directory, then supportindex, then the entry name, the eight-digit yyyyMMdd
	 * date and ".dat". An existing path is skipped, so each file is built at most once per day.
	 * The SelectData query must return playableID and isPlayable columns.
	 */
	public void makePlayableStateOfMeta(Connection conn, String groupNM)
    {
		Statement stmt = null;
        ResultSet rs = null;
        HashMap<String, String> hashMap = null;
        HashMap<String, HashMap<String, String>> playableMap = null;
		RandomAccessFile raf = null;
        try{
        	playableMap =  conf.getPlayableMap();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

        	Calendar   calendar  =  new  GregorianCalendar(); 
        	SimpleDateFormat   formatter   =   new   SimpleDateFormat ("yyyyMMdd"); 
			String sToday = formatter.format(calendar.getTime());

			Iterator<String> iterator = playableMap.keySet().iterator();
        	while(iterator.hasNext()) {
        		String playableNM = iterator.next();
        		System.out.println("\n== Started to make Playable File : " + playableNM);
        		hashMap = playableMap.get(playableNM);

        		//...Entries without a Group are made for every group
				if(!groupNM.equals("all")) {
					String group = hashMap.get("Group");
					if( (group == null) || group.equals(groupNM) ) {
					}else{
						continue;
					}
				}
    			// checkDirectory makes sure the supportindex folder exists before the file is
    			// opened inside it.
    			String playableFileNM = getBaseIndexDirectory("") + "supportindex" + File.separator;
    			checkDirectory(playableFileNM);
    			playableFileNM += playableNM + sToday + ".dat";

    			boolean exists = (new File(playableFileNM)).exists();
    			if (exists){
    				logOut( "Playable File <" + playableFileNM + "> exists." );
    				continue;
    			}
    			else{
    				logOut( "Playable File <" + playableFileNM + "> making....");
    			}
    			Date start = new Date();
				String sQuery = hashMap.get("SelectData");
				// A failure here is printed and the loop moves on to the next entry. QMCommonCode
				// then still points at the previous file, which the sync methods keep patching.
				try {
					rs = stmt.executeQuery(sQuery);
					raf = new RandomAccessFile(playableFileNM, "rw");
					while (rs.next()) {
						int playableID = rs.getInt ("playableID");
						// Any positive isPlayable value is stored as 1 and zero or less as 0, at
						// byte offset playableID.
						int isPlayable = rs.getInt("isPlayable");
						raf.seek(playableID);
						raf.writeBoolean(isPlayable > 0);
					}
					raf.close();
					raf = null;

					// A Transact-SQL if exists/else batch upserts the path. This is how
					// synchronizationPlayableTrack and its siblings find the newest file, so it
					// must run only after the file is complete.
					sQuery = "if exists (SELECT codeCD FROM QMCommonCode WHERE codeTY='playable' AND codeCD='" + playableNM + "') " +
							 "UPDATE QMCommonCode SET codeNM='" + playableFileNM + "' WHERE codeTY='playable' AND codeCD='" + playableNM + "' " +
							 "else " +
							 "INSERT INTO QMCommonCode (codeTY, codeCD, codeNM) VALUES ('playable', '" + playableNM + "', '" + playableFileNM + "')";
					stmt.executeUpdate(sQuery);

					String noticeURL = hashMap.get("NoticeURL");
					runNotice(noticeURL);

	    			System.out.println("\n== Complete to make Playable FILE : " + playableNM);
	    			Date end = new Date();
	    			System.out.println("  [Elepsed " + ((end.getTime()-start.getTime())/1000) + " Seconds]");
				} catch (Exception e) {
					System.out.println("MAKE Playable_File ERROR : " + e.getMessage());
				} finally {
					try{ if(rs != null)   { rs.close(); }     } catch (Exception e) {}
					rs = null;
					try{ if(raf != null)  { raf.close(); }    } catch (Exception e) {}
					raf = null;
				}
        	}
        }
        catch (Exception e){
        	System.out.println(" caught a " + e.getClass() +"\n with message: " + e.getMessage());		
        	e.printStackTrace();		            
        }
        finally {
			try{ if(raf != null)  { raf.close(); }    } catch (Exception e) {}
			try{ if(rs != null)   { rs.close(); }     } catch (Exception e) {}
			try{ if(stmt != null) { stmt.close(); }   } catch (Exception e) {}
        }
    }

	/**
	 * Arguments are the config path, the mode and the sleep time in milliseconds. A sleep value
	 * that is missing, unparsable or below 10000 becomes 10000.
	 */
	public static void main(String[] args) {
		String strMode = "batch";
		String strMilliSec = "10000";
		String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\bin\\SyncMSS.xml";

		Connection conn = null;
		try {
			if(args.length > 0){
				configXml = args[0];
			}
			if(args.length > 1){
				strMode = args[1].toLowerCase();
			}
			if(args.length > 2){
				strMilliSec = args[2];
			}

			long sleepMilliSec = 0;
			try {
				sleepMilliSec = Long.parseLong(strMilliSec);
			} catch (Exception e) {
				sleepMilliSec = 10000;
			}
			if(sleepMilliSec < 10000){
				sleepMilliSec = 10000;
			}

			SyncMSS syncMSS = new SyncMSS();
			syncMSS.logOut("START <Tune MUSIC SOUND SOURCE> Daemon");
			syncMSS.logOut("Parsing config xml : " + configXml);
			syncMSS.parseConfig(configXml, true);

			int makeHour = syncMSS.conf.getMakeHour();
			long current;
			long syncZoneTime = 0;
			long playableTime = 0;

			// playableTime starts at 0, so the first pass builds the files at once. The next run
			// is then set to makeHour tomorrow: with makeHour 3, a pass at 15:00 sets 03:00:00 the
			// following day. A first pass at 02:00 also sets tomorrow, so the build at 03:00 today
			// does not happen.
			while(true) {
				try{
					current = System.currentTimeMillis();
					//..Once a day at makeHour: playable files
					if( (current - playableTime) > 0) {
						System.out.println(".. RUN EVERY ONE DAY.");
						Calendar dayCalendar =  Calendar.getInstance();
						dayCalendar.set(Calendar.HOUR_OF_DAY, makeHour);
						dayCalendar.set(Calendar.MINUTE,      0);
						dayCalendar.set(Calendar.SECOND,      0);
						dayCalendar.add(Calendar.DAY_OF_MONTH,1);
						playableTime = dayCalendar.getTimeInMillis(); 

						// The connection is reopened only when missing or closed, and it is reused
						// across passes.
						if(conn == null || conn.isClosed())
							conn = syncMSS.getConnection(true);
						
						System.out.println(".... making playable file.");
						syncMSS.makePlayableStateOfMeta(conn, "playable");
						
						System.out.println(".... making iseml file.");
						syncMSS.makePlayableStateOfMeta(conn, "iseml");
					}

					//..Every ten seconds: synchronize music
					if( (current-syncZoneTime) > 0) {
						System.out.println(".. RUN EVERY TEN SECOND."); 
						syncZoneTime = current + 10000;
						if(conn == null || conn.isClosed()) {
							conn = syncMSS.getConnection(true);
						}
						//..Synchronization<QMZone,QMTitle,QMTrack...>
						syncMSS.synchronizationMusic(conn);
					}
					// In batch mode, one pass without an exception ends the program. An exception
					// caught below skips both this break and the sleep, so the pass repeats at
					// once. The daily build has already been rescheduled by then, so only the sync
					// step runs again.
					if(strMode.equalsIgnoreCase("batch")) {
						break;
					}
					syncMSS.logOut("Job complete.");
					Thread.sleep(sleepMilliSec);
					
				}catch (Exception e) {
					syncMSS.logOut("Exception : caught a " + e.getClass()+ "\n with message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("Finished <Tune MUSIC SOUND SOURCE> Daemon.");
			System.out.println();
		}
	}
}
