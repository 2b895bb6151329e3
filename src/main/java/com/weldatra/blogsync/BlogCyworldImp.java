/*
 * Scrapes one member's page on a blog site: it reads the blog's status and title, then reads the
 * member's background-music playlist and writes each song as a row of t_bgmlist. Every fetch goes
 * through executeHttpMethod, which shares the single HttpClient built in the constructor.
 * crawlingBlogTitle turns what it finds into a code: -1, 0 or 1. updateBgmList first calls the
 * inherited updateOpenBgm with "N", then upserts rows and returns how many insert statements it
 * ran.
 */
package com.weldatra.blogsync;

import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 싸이월드 블로그에 대한 서비스를 제공한다.
 * 
 * 
 */

public class BlogCyworldImp extends BlogHomeImp {

	/**
	 * Built once per instance by initHttpClient and reused for every request, so the cookie added
	 * there goes out on each fetch.
	 */
	HttpClient mHttpClient = null;

	/**
	 * 생성자 BlogCyworldImp의 기본생성자
	 * 
	 * 
	 * 
	 */
	public BlogCyworldImp() {
		super();
		mVendor = "cyworld";
		mBlogID = "";
		mBlogTitle = "";

		initHttpClient();
	}

	/**
	 * 생성자 BlogCyworldImp의 다른 생성자
	 * 
	 * 
	 * 
	 * @param blogID
	 *            블로그 아이디
	 */
	public BlogCyworldImp(String blogID) {
		super();
		mVendor = "cyworld";
		mBlogID = blogID;
		mBlogTitle = "";

		initHttpClient();
	}

	/**
	 * HttpClient를 이용한 초기화를 수행한다.
	 * 
	 */
	public void initHttpClient() {
		mHttpClient = new HttpClient();

		// A read that waits more than 10 seconds for data fails; circular redirects are refused,
		// and the socket lingers for 1 second on close.
		mHttpClient.getParams().setSoTimeout(10000);

		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.FALSE);
		mHttpClient.getParams().setParameter("http.socket.linger", Integer.valueOf(1));

		// A cookie with maxAge -1 has no expiry date and is not secure-only, so it is sent to that
		// domain over plain HTTP for the life of this client.
		Cookie mycookie = new Cookie("cyworld.nate.com", "tid2", "N", "/", -1, false);
		mHttpClient.getState().addCookie(mycookie);
	}

	/**
	 * 실제 HTTP Method를 수행한다.
	 * 
	 * @param url
	 *            접속 URL
	 * @return html 문자열
	 */
	public String executeHttpMethod(String url) throws Exception {
		// Returns the whole body with the system line separator after every line, including the
		// last. It decodes with the platform default charset, because the reader is given no
		// charset.
		String resResult = "";

		BufferedReader reader = null;
		InputStream is = null;
		GetMethod getMethod = null;

		try {
			getMethod = new GetMethod(url);
			getMethod.getParams().setCookiePolicy("compatibility");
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
				// This throw is caught by the catch below and wrapped again, so a non-200 reply
				// reaches the caller as "CyworldImp.HTTP Method Exception :
				// CyworldImp.httpMethodError".
				throw new Exception("CyworldImp.httpMethodError");
			}
		} catch (Exception e) {
			// Every failure comes out as a plain Exception that keeps only the message text; the
			// original cause and stack trace are dropped.
			String strMsg = "CyworldImp.HTTP Method Exception : " + e.getMessage();
			throw new Exception(strMsg);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Kept in its own try, so a failure while closing the reader does not stop the
			// connection from being released.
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
	 * 해당 블로그의 폐쇄 여부 및 블로그제목을 받아온다.
	 * 
	 */
	public int crawlingBlogTitle() {
		// Return codes: -1 when the page redirects to the withdrawal page, 0 when it redirects to
		// the blacklist page, contains the marker text, or any step throws, and 1 otherwise, even
		// when no title is found.
		int retCode = 1;
		String resResult = "";

		// Cleared first, so a failed or blocked crawl leaves an empty title rather than an old
		// one.
		mBlogTitle = "";
		try {
			String url = "http://minihp.cyworld.nate.com/pims/main/pims_main4.asp?tid=" + mBlogID + "&urlstr=main";
			resResult = executeHttpMethod(url);

			// mBlogID is placed into the regex as-is; group 1 captures the bold text inside the
			// link back to the blog's own main page.
			Pattern titlePattern = Pattern.compile("<a href=\"/pims/main/pims_main4\\.asp\\?tid=" + mBlogID
					+ "&urlstr=main\" id=\"[a-zA-Z0-9_]*\" name=\"[a-zA-Z0-9_]*\" style=\"[-a-zA-Z0-9_:; ]*\">"
					+ "<span id=\"[a-zA-Z0-9_]*\" name=\"[a-zA-Z0-9_]*\" style=\"[-a-zA-Z0-9_:; ]*\">"
					+ "<b>([^<]*)</b></span>");

			Pattern withdrawalPattern = Pattern.compile("parent\\.document\\.location\\.href='/pims/include/withdrawal\\.asp'");
			Pattern pausePattern = Pattern.compile("top\\.document\\.location\\.href='http://cyworld\\.nate\\.com/pims/include/black_list\\.asp'");
			Pattern emptyPattern = Pattern.compile("음악선물하기");
			Matcher withdrawalMatcher = withdrawalPattern.matcher(resResult);
			// The withdrawal check runs first, so a page that matches both the withdrawal and
			// blacklist patterns yields -1.
			if (withdrawalMatcher.find()) {
				retCode = -1;
			} else {
				Matcher pauseMatcher = pausePattern.matcher(resResult);
				Matcher emptyMatcher = emptyPattern.matcher(resResult);

				if (pauseMatcher.find() || emptyMatcher.find()) {
					retCode = 0;
				} else {
					Matcher titleMatcher = titlePattern.matcher(resResult);

					// Only the first matching link is used; if none matches, the code stays 1 and
					// the title stays empty.
					if (titleMatcher.find()) {
						mBlogTitle = titleMatcher.group(1);
					}
				}
			}
		} catch (Exception e) {
			retCode = 0;
			System.out.println("CyworldImp.crawlingBlogTitle:" + e.getMessage());
		}

		return retCode;
	}

	/**
	 * 현재 홈피의 기본음악 리스트를 셋팅하여 음악리스트를 수집한다.
	 * 
	 */
	public int updateBgmList(Connection conn) {
		int musicCount = 0;
		String resResult = "";
		PreparedStatement pstmt = null;

		try {
			// Runs before any fetch, so it still takes effect when the playlist turns out to be
			// empty or a later step fails.
			updateOpenBgm(conn, "N");
			String query;

			String bgmListUrl = "http://cyworld.nate.com/cymusic/pims/main/pims_backmusic.asp?tid=" + mBlogID + "&domain=&cast=";
			resResult = executeHttpMethod(bgmListUrl);
			Pattern pattern = Pattern.compile("objPlayer.URL = \"([^\"]*)");
			Matcher matcher = pattern.matcher(resResult);
			bgmListUrl = "";
			// 마지막으로 찾은 재생목록 URL을 사용한다.
			while (matcher.find()) {
				// Keeps overwriting, so the last objPlayer.URL assignment in the page wins; with
				// no match the URL stays empty.
				bgmListUrl = matcher.group(1);
			}

			if (bgmListUrl.equals("")) {
				return musicCount;
			} else {
				String resResult1 = executeHttpMethod(bgmListUrl);
				// Escapes every ampersand so that bare ones parse as XML; an entity already
				// escaped becomes double-escaped, e.g. &amp; parses back as the literal text
				// &amp;.
				resResult1 = resResult1.replaceAll("&", "&amp;");
				Document document = null;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

				factory.setValidating(false);
				factory.setNamespaceAware(false);
				// These settings stop the parser from loading external entities or an external DTD
				// named in the playlist text.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				DocumentBuilder builder = factory.newDocumentBuilder();

				document = builder.parse(new InputSource(new StringReader(resResult1)));
				Node node = document.getDocumentElement();
				// Each ENTRY element anywhere in the document is one song, with TITLE, AUTHOR and
				// a REF element whose HREF is the song key.
				NodeList bgmNodeList = ((Element) (node)).getElementsByTagName("ENTRY");
				if (bgmNodeList == null) {
					return musicCount;
				}
				int length = 0;

				length = bgmNodeList.getLength();
				if (length == 0) {
					return musicCount;
				}

				// MySQL upsert: on a duplicate key only dt, songkey (parameter 9) and isopen='Y'
				// change; orgkey and createdt keep their first values.
				query = "INSERT INTO t_bgmlist( blogid, vendor, songtitle, artistname, songkey, isopen, isfirst, orgkey, dt, createdt) VALUES( ?,?,?,?,?,?,?,?, now(),now()) ON DUPLICATE KEY UPDATE dt=now(), songkey=?, isopen='Y' ";
				pstmt = conn.prepareStatement(query);

				for (int i = 0; i < length; i++) {
					Node bgmNode = bgmNodeList.item(i);
					String songTitle = XMLUtil.getTextValueOf(bgmNode, "TITLE").trim();
					String artistName = XMLUtil.getTextValueOf(bgmNode, "AUTHOR").trim();
					Node refNode = XMLUtil.getFirstElementByTagName(bgmNode, "REF");
					String songKey = XMLUtil.getAttrTextValueOf(refNode, "HREF").trim();
					String orgKey = songKey;

					// Skips entries whose title starts with the fixed bracketed prefix, entries
					// with an empty title, artist or key, and entries whose title or artist
					// contains "??"; skipped entries are not counted.
					if (songTitle.startsWith("[노래방]") || songTitle.length() == 0 || artistName.length() == 0 || songKey.length() == 0
							|| songTitle.indexOf("??") >= 0 || artistName.indexOf("??") >= 0) {
						continue;
					}

					pstmt.setString(1, mBlogID);
					pstmt.setString(2, mVendor);
					pstmt.setString(3, songTitle);
					pstmt.setString(4, artistName);
					pstmt.setString(5, songKey);
					pstmt.setString(6, "Y");
					pstmt.setString(7, "N");
					pstmt.setString(8, orgKey);
					pstmt.setString(9, songKey);

					pstmt.executeUpdate();
					// Counts statements run, not rows newly inserted; a duplicate that only
					// updates still adds one.
					musicCount++;
				}
			}
		} catch (Exception e) {
			System.out.println("CyworldImp.updateBgmList :" + e.getMessage());
			// Any failure reports 0, even if some upserts already ran on this connection.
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
	 * 현재는 무조건 true값
	 * 
	 */
	public boolean checkingService() {
		// Always reports the service as available; nothing is checked.
		return true;
	}
}
