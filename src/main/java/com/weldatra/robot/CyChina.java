/*
 * Crawls minihompy pages listed in a MySQL work-queue table, handling one blog id per loop pass.
 * For each id, main fetches the index page for a domain link, the home page and nine memo pages
 * for friend ids, and the bgm page for title, artist and Base64-encoded path arrays. Friend ids go
 * back into t_robotjob as new 'N' jobs and songs go into t_bgm. The job row then gets its domain
 * and a state of 'D' when any title was found, or 'I' otherwise. The regex fields are shared by
 * the extractor methods, and main sets log before any of them run.
 */
package com.weldatra.robot;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.Base64;

/**
 * CyWorld China 크롤러. 
 * Usage: java CyChina
 * 미니홈피에서 도메인, 친구, 배경음악 정보를 추출해서 DB에 저장합니다. 
 * 
 * Domain 을 얻는 패턴 <a href="http://www.cyworld.com.cn/..." title="...">
 */
public class CyChina {
	 /**
	  * Set by main before crawling starts; getDomain logs through it.
	  */
	 Logger log;
	 /**
	  * Each of these three patterns matches a script assignment such as titles[0] = 'x'; with the
	  * index in group 1 and the quoted value in group 2.
	  */
	 Pattern titlePattern = Pattern.compile("titles\\[(\\d+)\\]\\s*=\\s*'([^']*)'\\s*;");
	 Pattern artistPattern = Pattern.compile("aritsts\\[(\\d+)\\]\\s*=\\s*'([^']*)'\\s*;");
	 Pattern musicPattern = Pattern.compile("musics\\[(\\d+)\\]\\s*=\\s*'([^']*)'\\s*;");
	 Pattern idPattern = Pattern.compile("open_minihompy\\s*\\(\\s*'(\\d+)'");
	 /**
	  * Captures the numeric mh_id from a ps_index link.
	  */
	 Pattern friendUrlPattern = Pattern.compile("/ps/ps_index.php\\?mh_id=(\\d+)");
	 /**
	  * Captures the numeric id passed as the second argument to viewNameUI.
	  */
	 Pattern memoFriendUrlPattern = Pattern.compile("viewNameUI\\(event,'(\\d+)'");
	 /**
	  * Captures the path after the site host in an anchor whose href is followed by a title
	  * attribute; group 1 is what main stores as the domain.
	  */
	 Pattern domainPattern = Pattern.compile("<a\\s*href=\"http://www.cyworld.com.cn/([^\"]*)\"\\s*title");
	 
	 /**
	  * Copies the Vector into an array of the same size and order; an empty Vector gives an empty
	  * array.
	  */
	 private String[] toStrings(Vector v) { 
		 String[] sa = new String[v.size()];
		 for(int i=0;i<sa.length;i++) {
			 sa[i] = (String) v.get(i);
		 }
		 return sa;
	 }
	 
	 /**
	  * Adds every element; a set keeps one copy of a repeated id.
	  */
	 private void addTo(String[] strarr, Set set) {
		 for(int i=0;i<strarr.length;i++) {
			 set.add(strarr[i]);
		 }
	 }
	 
	 /**
	  * Puts each value at the index given in the script, so titles[0] and titles[1] in that order
	  * give a two-element array; Vector.add throws when an index is larger than the count already
	  * stored, so indexes must appear from 0 upward.
	  */
	 private String[] getTitles(String html) {
		 Matcher m = this.titlePattern.matcher(html);
		 Vector v = new Vector();
		 while (m.find() && m.groupCount() >= 2) {
			 int idx = Integer.parseInt(m.group(1));
			 v.add(idx, m.group(2));
		 }
		 return toStrings(v);
	 }
	 
	 /**
	  * Same index rule as getTitles, using the aritsts assignments.
	  */
	 private String[] getArtists(String html) {
		 Matcher m = this.artistPattern.matcher(html);
		 Vector v = new Vector();
		 while (m.find() && m.groupCount() >= 2) {
			 int idx = Integer.parseInt(m.group(1));
			 v.add(idx, m.group(2));
		 }
		 return toStrings(v);
	 }
	 
	 /**
	  * Same index rule as getTitles; values are the encoded song paths that main decodes.
	  */
	 private String[] getMusics(String html) {
		 Matcher m = this.musicPattern.matcher(html);
		 Vector v = new Vector();
		 while (m.find() && m.groupCount() >= 2) {
			 int idx = Integer.parseInt(m.group(1));
			 v.add(idx, m.group(2));
		 }
		 return toStrings(v);
	 }
	 
	 /**
	  * Returns every captured id in page order, duplicates included; main removes duplicates
	  * through its set.
	  */
	 private String[] getFriends(String html) {
		 Matcher m = this.friendUrlPattern.matcher(html);
		 Vector v = new Vector();
		 while (m.find() && m.groupCount() >= 1) {
			 v.add(m.group(1));
		 }
		 return toStrings(v);
	 }
	 
	 private String[] getMemoFriends(String html) {
		 Matcher m = this.memoFriendUrlPattern.matcher(html);
		 Vector v = new Vector();
		 while (m.find() && m.groupCount() >= 1) {
			 v.add(m.group(1));
		 }
		 return toStrings(v);
	 }
	 
	 /**
	  * Logs each match with its full anchor text; main keeps only the first result.
	  */
	 private String[] getDomain(String html) {
		 Matcher m = this.domainPattern.matcher(html);
		 Vector v = new Vector();
		 while (m.find() && m.groupCount() >= 1) {
			 log.info("Found domain[" + m.group(1) + "] from " + m.group(0));
			 v.add(m.group(1));
		 }
		 return toStrings(v);
	 }

	 /**
	  * Crawling from URL in utf-8 encoding 
	  */
		public String crawling(String url) throws Exception {
			// Decodes the response as UTF-8 and rejoins lines with CRLF, so each line ends in CRLF
			// whatever the server sent.
			try {
				URL agent = new URL(url); // URL 지정
				URLConnection connection = agent.openConnection();
				connection.setDoOutput(false);
				connection.setRequestProperty("Accept","*/*");
				connection.setRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; i-NavFourF; .NET CLR 1.1.4322)");
	
				InputStream is = connection.getInputStream();
	
				BufferedReader br = new BufferedReader(new InputStreamReader(is,"utf-8"));
	
				String line;
				StringWriter sout = new StringWriter();

				while ((line = br.readLine()) != null) { 
					sout.write(line);
					sout.write("\r\n");
				}

				String content = sout.toString();
				br.close();

				return content;
			}
			catch (Exception e) {
				// Rethrows unchanged, so a failed fetch reaches main's outer catch and ends the
				// whole run.
				throw e;
			}
		}

		/**
		 * 글보기 페이지 크롤러
		 */
		public String crawlingMemo(String id, int pageno) throws Exception {
			try {
				String html = null;
				// Page 1 omits startpos; later pages pass pageno as startpos, e.g. pageno 3 gives
				// startpos=3.
				if (pageno > 1) // 페이지 번호에 따라 다른 방식
					html = crawling("http://www.cyworld.com.cn/ps/ps_memo_view.php?startpos=" + pageno + "&mh_id=" + id + "&menuid=13&folderid=4&view_type=");
				else 
					html = crawling("http://www.cyworld.com.cn/ps/ps_memo_view.php?mh_id=" + id + "&menuid=13&folderid=4&view_type=");

				return html;
			}
			catch (Exception e) {
				throw e;
			}
		}

		public static void main(String[] args) {
			Connection conn = null;
			Statement stmt = null;
			PreparedStatement pstmtUpdateDomain = null;
			PreparedStatement pstmtInsertJob = null;
			PreparedStatement pstmtInsertBgm = null;
			CyChina robot = new CyChina();
	
			try {
				robot.log = Logger.getLogger("global");
				
				robot.log.info("Connection to db...");
				// Loads the MySQL driver class so DriverManager can find it.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://db.example/qboxchina?" + "user=robot&password=PASSWORD&useUnicode=true");
	
				stmt = conn.createStatement();
				pstmtUpdateDomain = conn.prepareStatement("UPDATE t_robotjob SET domain=?, state=? WHERE blogid=?");
				// INSERT IGNORE makes an already-known blogid insert no row and return 0, which
				// the save loop logs as already registered.
				pstmtInsertJob = conn.prepareStatement("INSERT IGNORE INTO t_robotjob(blogid, state, createdt, refreshdt) VALUES(?,'N',now(), now())");
				pstmtInsertBgm = conn.prepareStatement("INSERT IGNORE INTO t_bgm(blogid, songtitle, artistname, songkey, createdt, refreshdt) VALUES(?,?,?,?,now(),now())");
	
				// Handles at most 10000 jobs per run and stops early once no 'N' row remains.
				for (int cnt = 0;cnt < 10000;cnt++) {
					robot.log.info("Fetch robot job #" + cnt);
					// Takes one row still in state 'N'; the update at the end of the pass sets it
					// to 'D' or 'I', so the next pass picks another row.
					ResultSet rs = stmt.executeQuery("select * from t_robotjob where state='N' limit 1");
					String id = null;
					if (rs.next()) {
						id = rs.getString("blogid");
						robot.log.info("Crawling : " + id);
					}
					else {
						robot.log.warning("작업할 아이템이 없습니다.");
						break;
					}
					
					String html = robot.crawling("http://www.cyworld.com.cn/ps/ps_index.php?mh_id=" + id);
					String[] saDomain = robot.getDomain(html);
					HashSet friendSet = new HashSet();
					
					html = robot.crawling("http://www.cyworld.com.cn/ps/ps_home1_view.php?mh_id=" + id);
					String[] saFriends = robot.getFriends(html);
					robot.addTo(saFriends, friendSet);
					
					// Fetches memo pages 1 through 9 for each id.
					for(int pageno=1;pageno<10;pageno++) {
						html = robot.crawlingMemo(id, pageno);
						String[] saMemoFriends = robot.getMemoFriends(html);
						robot.addTo(saMemoFriends, friendSet);
					}
	
					//저장
					for(Iterator iter = friendSet.iterator();iter.hasNext();) {
						String friendId = (String) iter.next();
						pstmtInsertJob.clearParameters();
						pstmtInsertJob.setString(1, friendId);
						
						int record = pstmtInsertJob.executeUpdate();
						if (record == 0) 
							robot.log.info("이미 등록된 미니홈피:" + friendId);
						else 
							robot.log.info("새로운 미니홈피:" + friendId);
					}
					
					html = robot.crawling("http://www.cyworld.com.cn/ps/ps_bgm2.php?mh_id=" + id);
					String[] saTitles = robot.getTitles(html);
					String[] saArtists = robot.getArtists(html);
					String[] saMusics = robot.getMusics(html);
	
					// The MIME decoder skips line separators inside the encoded text; decoded
					// bytes become a String in the platform default charset.
					Base64.Decoder dec = Base64.getMimeDecoder();
					// Artists and musics are read with the same index as titles, so the bgm page
					// must list all three arrays with matching indexes.
					for (int i = 0; i < saTitles.length; i++) {
						String path = new String(dec.decode(saMusics[i]));
						Logger.global.info(saTitles[i] + "/" + saArtists[i] + "/" + path);
						pstmtInsertBgm.clearParameters();
						pstmtInsertBgm.setString(1, id);
						pstmtInsertBgm.setString(2, saTitles[i]);
						pstmtInsertBgm.setString(3, saArtists[i]);
						pstmtInsertBgm.setString(4, path);
						pstmtInsertBgm.executeUpdate();
					}
	
					// Stores an empty domain when no domain link was found.
					pstmtUpdateDomain.clearParameters();
					if (saDomain.length > 0) {
						pstmtUpdateDomain.setString(1, saDomain[0]);
					}
					else {
						pstmtUpdateDomain.setString(1, "");
					}
					// 'D' marks a job whose bgm page had at least one title, 'I' one with none.
					if (saTitles.length > 0) {
						pstmtUpdateDomain.setString(2, "D");
					}
					else {
						pstmtUpdateDomain.setString(2, "I");
					}
					pstmtUpdateDomain.setString(3, id);
					pstmtUpdateDomain.executeUpdate();
					
					// Waits one second between jobs; an interrupt is ignored.
					try {Thread.sleep(1000); } catch(Exception ex){}
				}
			}
			catch (Exception ex) {
				// Any failure ends the loop; the current job keeps state 'N', so the next run
				// picks it again.
				robot.log.severe(ex.getMessage());
				ex.printStackTrace();
			}
			finally {
				// Each close sits in its own try, so one failure does not skip the rest; the
				// connection closes last.
				try {
					if (stmt != null)
						stmt.close();
				}
				catch (Exception e) {/* ignore exception */
				}
				try {
					if (pstmtUpdateDomain != null)
						pstmtUpdateDomain.close();
				}
				catch (Exception e) {/* ignore exception */
				}
				try {
					if (pstmtInsertJob != null)
						pstmtInsertJob.close();
				}
				catch (Exception e) {/* ignore exception */
				}
				try {
					if (pstmtInsertBgm != null)
						pstmtInsertBgm.close();
				}
				catch (Exception e) {/* ignore exception */
				}
				try {
					if (conn != null)
						conn.close();
				}
				catch (Exception e) {/* ignore exception */
				}
			}
		} // main method
}
