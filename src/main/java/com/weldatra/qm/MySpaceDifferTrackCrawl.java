/*
 * Refreshes one artist's stored profile and track list from a remote XML feed: updateMusicList
 * downloads the feed for an artist id through executeHttpMethod, parses it, and writes the results
 * through the JDBC connection the caller passes in. Tracks are handled mark-and-sweep style: every
 * track of the artist is first set inactive, each track still in the feed is updated back to
 * active or inserted, and deleteinstance and then deleteArtist remove whatever stayed inactive.
 * One HttpClient, built once in the constructor, is reused for every request, and setMusicXmlUrl
 * must be called before updateMusicList.
 */
package com.weldatra.qm;

import com.weldatra.util.TextHandler;
import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MySpaceDifferTrackCrawl {
    /**
     * Built by initHttpClient in the constructor and shared by all requests, so its cookie state
     * carries over from one call to the next.
     */
    HttpClient mHttpClient = null;
    /**
     * Prefix to which updateMusicList appends the artist id directly, with no separator; while
     * unset, the request URL starts with "null".
     */
    private String mMusicXmlUrl;

    public MySpaceDifferTrackCrawl() {
        initHttpClient();
    }

    public void setMusicXmlUrl(String MyspaceTrackurl) {
        this.mMusicXmlUrl = MyspaceTrackurl;
    }

    /**
     * Calling this again replaces the client, so any cookies gathered by earlier requests are
     * dropped and only the fixed cookie below is added back.
     */
    public void initHttpClient() {
        mHttpClient = new HttpClient();
        // A read that waits more than 10000 ms fails, and executeHttpMethod reports that as an
        // Exception.
        mHttpClient.getParams().setSoTimeout(10000);
        mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
        mHttpClient.getParams().setParameter("http.socket.linger", 1);

        // A maxAge of -1 gives the cookie no expiry date, and the path "/" makes it match every
        // path on its domain.
        Cookie mycookie = new Cookie("myspace.com", "USRLOC", "QXJlYUNvZGU9MCZDaXR5PVNlb3VsJkNvdW50cnlDb2RlPUtSJkNvdW50cnlOYW1lPUtvcmVhLCBSZXB1YmxpYyBvZiZEbWFDb2RlPTAmTGF0aXR1ZGU9MzcuNTY2NCZMb25naXR1ZGU9MTI2Ljk5OTcmUG9zdGFsQ29kZT0mUmVnaW9uTmFtZT0xMQ==", "/", -1,
            false);
        mHttpClient.getState().addCookie(mycookie);
    }

    /**
     * Returns the whole body of a GET response that answered 200, and throws for any other status
     * or any I/O failure.
     */
    public String executeHttpMethod(String url) throws Exception {

        String resResult = "";

        BufferedReader reader = null;
        GetMethod getMethod = null;
        try {
            getMethod = new GetMethod(url);

            // set cookie policy
            getMethod.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

            int httpCode;

            httpCode = mHttpClient.executeMethod(getMethod);
            if (httpCode == HttpStatus.SC_OK) {
                InputStream is = getMethod.getResponseBodyAsStream();
                // The body is always decoded as ISO-8859-1, whatever charset the server declares,
                // so each byte becomes exactly one char.
                reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String strLine;

                StringBuffer sb = new StringBuffer();
                // readLine drops each line ending and the platform separator is appended instead,
                // so the result always ends with a separator and mixed CRLF and LF endings come
                // out uniform.
                while ((strLine = reader.readLine()) != null) {
                    sb.append(strLine).append(System.getProperty("line.separator"));
                }
                resResult = sb.toString();

                return resResult;
            } else {
                throw new Exception("ArtistHomeImp.httpMethodError");
            }
        } catch (Exception e) {
            // This also catches the status exception thrown above, and only the message text of
            // the caught exception is carried into the new one.
            String strMsg = "ArtistHomeImp.HTTP Method Exception : " + e.getMessage();
            throw new Exception(strMsg);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            try {
                if (getMethod != null)
                    getMethod.releaseConnection();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Returns the number of feed tracks written to m_music, or 0 when the feed is empty, the
     * artist is missing, or a failure occurs outside the per-track loop.
     */
    public int updateMusicList(Connection conn, String artist_id) {
        PreparedStatement pstmt = null;
        PreparedStatement updatepstmt = null;
        PreparedStatement pstmt1 = null;

        int musicCount = 0;
        try {
            String musicFile = mMusicXmlUrl + "" + artist_id;
            String resResult = executeHttpMethod(musicFile);
            System.out.println("Music File:" + musicFile);
            // An empty or blank body returns 0 before any table is touched.
            if (resResult.trim().equals("")) {
                return musicCount;
            }
            // An ampersand directly followed by "h" is escaped so the XML parser reads it as a
            // literal character and not as the start of an entity reference.
            resResult = resResult.replaceAll("&h", "&amp;h");
            // The pattern is a literal backspace character, so this strips backspace characters,
            // which cannot appear in XML 1.0 text.
            resResult = resResult.replaceAll("\b", "");
            Document xmldoc = XMLUtil.parseFromXMLString(resResult);

            NodeList conNodeList = xmldoc.getElementsByTagName("profile");

            String name = XMLUtil.getTextValueOf(conNodeList.item(0), "name");
            name= name.trim();
            StringBuffer sbSql = new StringBuffer();

            // Both cases only deactivate the m_artist row and return 0 from inside the try, so the
            // cleanup calls at the end of the method are not reached.
            if (name.equals("This artist does not exist") || name.equals("")) {
                sbSql.append("UPDATE m_artist SET active_yn = 'N' ");
                sbSql.append("WHERE artist_id = ?");
                pstmt = conn.prepareStatement(sbSql.toString());

                pstmt.setInt(1, Integer.parseInt(artist_id));
                pstmt.executeUpdate();
                pstmt.close();
                pstmt = null;
                System.out.println("===> This artist does not exist : " + artist_id);
                return musicCount;
            }
            String playstoday = XMLUtil.getTextValueOf(conNodeList.item(0), "playstoday");
            String downtoday = XMLUtil.getTextValueOf(conNodeList.item(0), "downtoday");
            String totalplays = XMLUtil.getTextValueOf(conNodeList.item(0), "totalplays");
            String autoplay = XMLUtil.getTextValueOf(conNodeList.item(0), "autoplay");
            String allowadd = XMLUtil.getTextValueOf(conNodeList.item(0), "allowadd");

            name = TextHandler.unescapeXML(name);
            sbSql.setLength(0);
            sbSql.append("UPDATE m_artist SET artist_nm = ?, playstoday = ?, downtoday = ?, ");
            sbSql.append("                    totalplays = ?, autoplay = ?, allowadd = ?, update_dt = getdate()");
            sbSql.append("              WHERE artist_id = ?");

            pstmt = conn.prepareStatement(sbSql.toString());
            pstmt.setString(1, name);
            // integerCheck turns a missing or blank counter into 0 instead of failing the whole
            // update.
            pstmt.setInt(2, integerCheck(playstoday));
            pstmt.setInt(3, integerCheck(downtoday));
            pstmt.setInt(4, integerCheck(totalplays));
            pstmt.setString(5, autoplay);
            pstmt.setString(6, allowadd);
            pstmt.setInt(7, Integer.parseInt(artist_id));
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;

            // 等聪阑 按眉 辨埃 全淤 贸府
            sbSql.setLength(0);
            // Marks every track of the artist inactive; the loop below turns active again only the
            // tracks present in the feed, and the cleanup at the end removes the rest.
            sbSql.append("UPDATE m_music SET active_yn = 'N' where artist_id = ?");

            pstmt = conn.prepareStatement(sbSql.toString());
            pstmt.setInt(1, Integer.parseInt(artist_id));
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;

            NodeList playNode = xmldoc.getDocumentElement().getElementsByTagName("playlist");

            if (playNode == null) {
                return musicCount;
            }

            // Only the direct children of the first playlist element are read; the loop skips the
            // text and whitespace nodes among them.
            NodeList playNodeList = playNode.item(0).getChildNodes();

            int i;
            if (playNodeList != null && playNodeList.getLength() > 0) {

                // 诀单捞飘 抛捞喉 绝栏搁 眠啊
                sbSql.setLength(0);
                // The values are positional, so the 16 parameters plus the 4 trailing constants
                // must follow the column order of m_music.
                sbSql.append("INSERT INTO m_music values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, getdate(), '', 0, 'Y')");
                pstmt = conn.prepareStatement(sbSql.toString());

                sbSql.setLength(0);
                sbSql.append("UPDATE m_music SET title = ?, artist_id = ?, songid = ?, ");
                sbSql.append("                   plays = ?, comments = ?, rate = ?, ");
                sbSql.append("                   downloadable = ?, imagename = ?, imagedesc = ?, ");
                sbSql.append("                   filename = ?, url = ?, lyrics = ?, ");
                sbSql.append("                   purl = ?, durl = ?, token = ?, ");
                sbSql.append("                   update_dt = getdate(), active_yn = 'Y' ");
                sbSql.append("             WHERE bsid = ?");
                updatepstmt = conn.prepareStatement(sbSql.toString());

                sbSql.setLength(0);
                sbSql.append("INSERT INTO qminstance (itrackID,itrackNM, iartistID,iartistNM, playURL, sourceCD, createDT, updateDT,activeYN, isMap,idxState,mappingCD )");
                sbSql.append("\t\tvalues (?, ?, ?, ?, '', 'M',getdate(), getdate(), 'Y', 'N','N','')");
                // Every new track also gets a qminstance row keyed by its bsid as itrackID, with
                // fixed flags for source and state.
                pstmt1 = conn.prepareStatement(sbSql.toString());

                // musicCount is reset here and counts only the entries whose database writes
                // finished without an exception.
                for (musicCount = 0, i = 0; i < playNodeList.getLength(); i++) {
                    if (playNodeList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    int bsid = integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "bsid"));
                    String title = XMLUtil.getAttrTextValueOf(playNodeList.item(i), "title");
                    title = TextHandler.unescapeXML(title);

                    try {
                        updatepstmt.clearParameters();
                        updatepstmt.setString(1, title);
                        updatepstmt.setInt(2, integerCheck(artist_id));
                        updatepstmt.setInt(3, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "songid")));

                        updatepstmt.setInt(4, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "plays")));
                        updatepstmt.setInt(5, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "comments")));
                        updatepstmt.setInt(6, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "rate")));
                        updatepstmt.setString(7, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "downloadable"));
                        updatepstmt.setString(8, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagename"));
                        updatepstmt.setString(9, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagedesc"));
                        updatepstmt.setString(10, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "filename"));
                        updatepstmt.setString(11, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "url"));
                        updatepstmt.setString(12, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "lyrics"));
                        updatepstmt.setString(13, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "purl"));
                        updatepstmt.setString(14, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "durl"));

                        updatepstmt.setString(15, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "token"));
                        updatepstmt.setInt(16, bsid);

                        // An update is tried first: if bsid 123 already exists, its row is
                        // refreshed and set active again; if it matches no row, 0 rows change and
                        // the track is inserted into both m_music and qminstance.
                        if (updatepstmt.executeUpdate() == 0) {
                            pstmt.clearParameters();
                            pstmt.setInt(1, bsid);
                            pstmt.setString(2, title);
                            pstmt.setInt(3, integerCheck(artist_id));
                            pstmt.setInt(4, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "songid")));
                            pstmt.setInt(5, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "plays")));
                            pstmt.setInt(6, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "comments")));
                            pstmt.setInt(7, integerCheck(XMLUtil.getAttrTextValueOf(playNodeList.item(i), "rate")));
                            pstmt.setString(8, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "downloadable"));
                            pstmt.setString(9, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagename"));
                            pstmt.setString(10, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "imagedesc"));
                            pstmt.setString(11, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "filename"));
                            pstmt.setString(12, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "url"));
                            pstmt.setString(13, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "lyrics"));
                            pstmt.setString(14, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "purl"));
                            pstmt.setString(15, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "durl"));
                            pstmt.setString(16, XMLUtil.getAttrTextValueOf(playNodeList.item(i), "token"));
                            pstmt.executeUpdate();

                            pstmt1.clearParameters();
                            pstmt1.setInt(1, bsid);
                            pstmt1.setString(2, title);
                            pstmt1.setInt(3, integerCheck(artist_id));
                            // name is the trimmed and unescaped profile name read earlier in this
                            // method.
                            pstmt1.setString(4, name);
                            pstmt1.executeUpdate();

                        }

                        musicCount++;

                        logOut(" - " + title + "(" + bsid + ")");
                    } catch (Exception e) {
                        // A failure here affects only the current track; the loop goes on, and
                        // that track's row, if any, stays inactive and is deleted by the cleanup
                        // below.
                        System.err.println("ERROR ArtistID : " + artist_id + ", BSID : " + bsid);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("==> Error Artist ID : " + artist_id);
            e.printStackTrace();
            // Returning here skips the cleanup, so after a failure past the deactivation step the
            // inactive rows remain in m_music.
            return 0;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
                pstmt = null;
            } catch (Exception ignored) {
            }

            try {
                if (pstmt1 != null)
                    pstmt1.close();
                pstmt1 = null;
            } catch (Exception ignored) {
            }
            try {
                if (updatepstmt != null)
                    updatepstmt.close();
                updatepstmt = null;
            } catch (Exception ignored) {
            }
        }
        // 按眉 辨埃 八荤 角菩 皋聪绰 肚 昏力
        deleteinstance(conn, artist_id);
        // Runs after deleteinstance, which must come first because it finds the qminstance rows to
        // remove by looking up the same inactive m_music rows deleted here.
        deleteArtist(conn, artist_id);
        return musicCount;
    }

    /**
     * Deletes every track of the artist still marked inactive; errors are printed, not thrown.
     */
    public void deleteArtist(Connection conn, String artist_id) {
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement("delete from m_music where active_yn = 'N' and artist_id = ?");
            stmt.setString(1, artist_id);
            stmt.executeUpdate();

            stmt.close();
            stmt = null;

        } catch (Exception e) {
            System.err.println("==> Error Artist ID : " + artist_id);
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                stmt = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * For each inactive track of the artist, deletes the qminstance rows whose itrackid equals
     * that track's bsid.
     */
    public void deleteinstance(Connection conn, String artist_id) {
        PreparedStatement stmt = null;
        Statement stmt1 = null;
        String sQuery = "";

        ResultSet rs = null;
        try {
            sQuery = "SELECT  bsid from m_music where active_yn = 'N' and artist_id = ?";
            stmt = conn.prepareStatement(sQuery);
            stmt.setString(1, artist_id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String bsid = rs.getString("bsid");
                // A new Statement is created and closed for each row, so at most one stays open
                // next to the ResultSet.
                stmt1 = conn.createStatement();
                stmt1.executeUpdate("delete from qminstance where itrackid = " + bsid);
                stmt1.close();
                stmt1 = null;
            }

        } catch (Exception e) {
            System.err.println("==> Error Artist ID : " + artist_id);
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
            try {
                if (stmt1 != null)
                    stmt1.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Prints to standard output, prefixed with the current time from Date.toString and "] ".
     */
    public static void logOut(String message) {
        System.out.println(new Date().toString() + "] " + message);
    }

    /**
     * A null, empty or whitespace-only value gives 0, so "" and "  " both return 0 and "42"
     * returns 42.
     */
    public int integerCheck(String num) {
        if (num == null || num.trim().equals(""))
            return 0;

        // The text is parsed untrimmed, so " 42" or "4.2" throws NumberFormatException, which the
        // caller's catch handles.
        return Integer.parseInt(num);
    }
}
