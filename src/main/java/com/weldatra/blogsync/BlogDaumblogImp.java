/*
 * Scrapes a blog site in three chained fetches: the public page yields an inner blog id, the inner
 * page yields the status, title and a playlist id, and the playlist response is split into song
 * fields that are upserted into t_bgmlist. The inner blog id is stored by crawlingBlogTitle and
 * read by updateBgmList, so crawlingBlogTitle must run first on the same instance. All fetches
 * share one HttpClient through executeHttpMethod. Status codes are -1 when no inner id is found, 0
 * when the blog is restricted or a step fails, and 1 otherwise.
 */
package com.weldatra.blogsync;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * 다음 블로그에 대한 서비스를 제공한다.
 * 
 */

public class BlogDaumblogImp extends BlogHomeImp {
	HttpClient mHttpClient = null;

	/**
	 * Set only by crawlingBlogTitle; it stays empty until that call succeeds.
	 */
	private String mInnerBlogID;
	/**
	 * Playlist number taken from the inner page; updateBgmList sets it and uses it to build the
	 * playlist URL.
	 */
	private String mInnerBGMID;

	/**
	 * 생성자 BlogDaumblogImp의 기본 생성자
	 * 
	 */
	public BlogDaumblogImp() {
		super();
		mVendor = "daumblog";
		mBlogID = "";
		mBlogTitle = "";
		mInnerBlogID = "";
		mInnerBGMID = "";
		initHttpClient();
	}

	/**
	 * 생성자 BlogDaumblogImp의 다른 생성자
	 * 
	 * @param blogID
	 *            블로그 아이디
	 */
	public BlogDaumblogImp(String blogID) {
		super();
		mVendor = "daumblog";
		mBlogID = blogID;
		mBlogTitle = "";
		mInnerBlogID = "";
		mInnerBGMID = "";
		initHttpClient();
	}

	/**
	 * HttpClient를 이용한 초기화를 수행한다.
	 * 
	 */
	public void initHttpClient() {
		mHttpClient = new HttpClient();

		// Same settings as the other blog client: a 10-second read timeout, no circular redirects,
		// and a 1-second socket linger; no cookie is preset here.
		mHttpClient.getParams().setSoTimeout(10000);

		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
		mHttpClient.getParams().setParameter("http.socket.linger", Integer.valueOf(1));

	}

	/**
	 * 실제 HTTP Method를 수행한다.
	 * 
	 * @param url
	 *            접속 URL
	 * @return html 문자열
	 */
	public String executeHttpMethod(String url) throws Exception {
		String resResult = "";
		BufferedReader reader = null;
		InputStream is = null;
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(url);
			// No cookie policy is set on the request, so the client default applies.
			int httpCode = mHttpClient.executeMethod(getMethod);
			if (httpCode == 200) {
				is = getMethod.getResponseBodyAsStream();
				reader = new BufferedReader(new InputStreamReader(is));

				StringBuffer sb = new StringBuffer();
				String strLine;

				while ((strLine = reader.readLine()) != null) {
					sb.append(strLine);
					sb.append(System.getProperty("line.separator"));
				}

				resResult = sb.toString();
			} else {
				throw new Exception("DaumblogImp.httpMethodError");
			}
		} catch (Exception e) {
			// Wraps every failure, including the non-200 throw just above, as a new Exception with
			// only the prefixed message text.
			String strMsg = "DaumblogImp.HTTP Method Exception : " + e.getMessage();
			throw new Exception(strMsg);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (getMethod != null) {
					getMethod.releaseConnection();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return resResult;
	}

	/**
	 * InnerBlogID를 반환한다.
	 * 
	 * @param blogid
	 *            다음 블로그 아이디
	 * @return InnerBlogID
	 */
	String crawlingInnerBlogID(String blogid) throws Exception {
		String innerID = "";

		try {
			// The public page frames the real blog; group 1 of the frame's src query is the inner
			// id.
			String resResult = executeHttpMethod(("http://blog.daum.net/" + blogid));
			Pattern pattern = Pattern.compile("<frame SRC=\"/_blog/blog.do\\?blogid=([^\"]*)\" name=\"BlogMain\">");
			Matcher matcher = pattern.matcher(resResult);

			// The last matching frame wins; with no match the result is "", which
			// crawlingBlogTitle turns into -1.
			while (matcher.find()) {
				innerID = matcher.group(1);
			}

			return innerID;
		} catch (Exception e) {
			System.out.println("Daumblog.ceawlingInnerBlogID : " + e.getMessage());
			throw new Exception("Daumblog.ceawlingInnerBlogID : " + e.getMessage());
		}
	}

	/**
	 * InnerBlogID를 이용하여 InnerBGMID를 반환한다.
	 * 
	 * @param innerBlogid
	 *            InnerBlogID
	 * @return InnerBGMID
	 */
	String crawlingInnerBGMID(String innerBlogid) throws Exception {
		String innerID = "";

		try {
			String resResult = executeHttpMethod(("http://blog.daum.net/_blog/blog.do?blogid=" + innerBlogid));
			Pattern pattern = Pattern.compile("javascript\\:BlogBGMPlayList\\('([^']*)'\\)");
			Matcher matcher = pattern.matcher(resResult);

			while (matcher.find()) {
				innerID = matcher.group(1);
			}

			return innerID;
		} catch (Exception e) {
			System.out.println("Daumblog.crawlingInnerBGMID : " + e.getMessage());
			throw new Exception("Daumblog.crawlingInnerBGMID : " + e.getMessage());
		}
	}

	/**
	 * 해당 블로그의 폐쇄 여부 및 블로그제목을 받아온다.
	 * 
	 */
	public int crawlingBlogTitle() {
		int retCode = 1;
		String resResult = "";

		mBlogTitle = "";
		try {
			// Stores the inner id on the instance; updateBgmList builds both of its URLs from it.
			mInnerBlogID = crawlingInnerBlogID(mBlogID);
			if (mInnerBlogID.equals(""))
				return -1;

			resResult = executeHttpMethod(("http://blog.daum.net/_blog/blog.do?blogid=" + mInnerBlogID));
			// A fixed phrase for blogs shown only to certain other blogs returns 0 at once, before
			// the private-notice pattern is tried.
			if (resResult.indexOf("통하는 블로그들에게만 공개") != -1) {
				return 0;
			} else {
				// Matches the notice line followed by text up to the private marker; a match means
				// the blog is closed to visitors and returns 0.
				Pattern openPattern = Pattern.compile("지금 방문하신 이 블로그는<br>[^비]*비공개");
				Matcher matcher = openPattern.matcher(resResult);

				if (matcher.find()) {
					retCode = 0;
				} else {
					Pattern titlePattrn = Pattern.compile("<title>([^<]*)</title>");
					matcher = titlePattrn.matcher(resResult);

					// Takes the last title element in the page; if there is none the title stays
					// empty and the code is still 1.
					while (matcher.find()) {
						mBlogTitle = matcher.group(1);
					}
				}

			}
		} catch (Exception e) {
			System.out.println("DaumblogImp.crawlingBlogTitle:" + e.getMessage());
			retCode = 0;
		}
		return retCode;
	}

	/**
	 * 현재 홈피의 기본음악 리스트를 셋팅하여 음악리스트를 수집한다.
	 * 
	 */
	@SuppressWarnings("null")
	public int updateBgmList(Connection conn) {
		int musicCount = 0;
		String url = "";
		String resResult = "";

		PreparedStatement pstmt = null;

		try {
			updateOpenBgm(conn, "N");
			// Throws if the inner page cannot be fetched, and the catch below then turns that into
			// 0; an empty id also returns 0, after updateOpenBgm has already run.
			mInnerBGMID = crawlingInnerBGMID(mInnerBlogID);
			if (mInnerBGMID.equals(""))
				return 0;

			url = "http://blog.daum.net/_blog/hdn/BgmPlay.do?blogid=" + mInnerBlogID + "&bgmno=" + mInnerBGMID;
			resResult = executeHttpMethod(url);

			// On a duplicate key this upsert refreshes dt and sets isopen 'Y' and isfirst 'N', but
			// unlike the insert values it does not change songkey.
			pstmt = conn.prepareStatement("INSERT INTO t_bgmlist(blogid, vendor, songtitle, artistname, songkey, isopen, isfirst, orgkey, dt, createdt) VALUES(?,?,?,?,?,?,?,?, now(),now()) ON DUPLICATE KEY UPDATE dt=now(), isopen='Y', isfirst='N'");

			// The response is a pipe-separated list; the first two fields are skipped and each
			// later field is a song written as artist;title;key.
			String[] songlist = resResult.split("\\|");

			for (int i = 2; i < songlist.length; i++) {
				String[] songitem = songlist[i].split(";");
				// Fields with fewer than three semicolon parts are skipped and not counted; any
				// parts after the third are ignored.
				if (songitem != null && songitem.length >= 3) {
					pstmt.setString(1, mBlogID);
					pstmt.setString(2, mVendor);
					// Example: for the field "Artist;Title;K1" the title is Title, the artist is
					// Artist, and both songkey and orgkey are K1.
					pstmt.setString(3, songitem[1]);
					pstmt.setString(4, songitem[0]);
					pstmt.setString(5, songitem[2]);
					pstmt.setString(6, "Y");
					pstmt.setString(7, "N");
					pstmt.setString(8, songitem[2]);

					pstmt.executeUpdate();
					musicCount++;
				}
			}
		} catch (Exception e) {
			System.out.println("DaumblogImp.updateBgmList :" + e.getMessage());
			// Any exception reports 0, even if some upserts were already run on the connection.
			musicCount = 0;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
		}

		return musicCount;
	}

	/**
	 * 현재는 항상 true값 리턴
	 * 
	 */
	public boolean checkingService() {
		// Always true; no check against the service is made.
		boolean isRunning = true;

		return isRunning;
	}

}
