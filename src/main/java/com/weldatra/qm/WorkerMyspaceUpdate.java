/*
 * Refreshes stored artist and track rows from per-artist XML profile pages fetched over HTTP, and
 * keeps the QMInstance, QMZone and QMValidator tables in step with them. init builds the shared
 * HttpClient with a preset cookie, so it must run before work. work opens a connection through
 * getConnection and runs the configured query for artist_id values. For each artist it fetches the
 * page with executeGetMethod, parses it, and either retires the artist or upserts its tracks.
 * Tracks are first marked inactive and reactivated only when they appear in the feed, so tracks
 * still inactive afterwards lead to validator inserts and deletions.
 */
package com.weldatra.qm;

import com.weldatra.util.TextHandler;
import com.weldatra.util.XMLUtil;
import com.weldatra.worker.WorkerBase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WorkerMyspaceUpdate extends WorkerBase {
    /**
     * Shared by every executeGetMethod call and null until initHttpClient runs. If work runs
     * without init, each fetch fails inside executeGetMethod, and work treats that artist as a
     * missing page.
     */
    HttpClient mHttpClient = null;

    /**
     * Runs the base init before creating the client, so if super.init throws, no client is built.
     */
    @Override
    public void init(HashMap<String, Object> paramMap) throws Exception {
        super.init(paramMap);
        initHttpClient();
    }

    /**
     * Empty override, so nothing is released at finalization. HTTP connections are released per
     * request in executeGetMethod, and JDBC objects are closed at the end of work.
     */
    @Override
    public void finalize() {
    }

    public void initHttpClient() {
        mHttpClient = new HttpClient();
        // Socket read timeout of 10000 ms: a page read that stalls fails after ten seconds, and
        // work then counts that artist as missing.
        mHttpClient.getParams().setSoTimeout(10000);
        // A redirect chain that returns to an already visited URL fails instead of looping.
        mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
        mHttpClient.getParams().setParameter("http.socket.linger", 1);

        // Preset cookie for the given domain and path "/". A max age of -1 sets no expiry date, so
        // it lasts as long as this client does.
        Cookie mycookie = new Cookie("myspace.com", "USRLOC",
                "QXJlYUNvZGU9MCZDaXR5PVNlb3VsJkNvdW50cnlDb2RlPUtSJkNvdW50cnlOYW1lPUtvcmVhLCBSZXB1YmxpYyBvZiZEbWFDb2RlPTAmTGF0aXR1ZGU9MzcuNTY2NCZMb25naXR1ZGU9MTI2Ljk5OTcmUG9zdGFsQ29kZT0mUmVnaW9uTmFtZT0xMQ==",
                "/", -1, false);
        mHttpClient.getState().addCookie(mycookie);
    }

    public String executeGetMethod(String url) throws Exception {
        String resResult = "";
        int httpCode;
        InputStream is;
        BufferedReader reader = null;
        GetMethod getMethod = null;

        try {
            getMethod = new GetMethod(url);
            // The compatibility cookie policy applies lenient, browser-like cookie handling to
            // this request only.
            getMethod.getParams().setCookiePolicy("compatibility");

            httpCode = mHttpClient.executeMethod(getMethod);

            // Only status 200 produces a body; any other status code throws and is rewrapped by
            // the catch below.
            if (httpCode == 200) {
                is = getMethod.getResponseBodyAsStream();
                // The body is decoded with the charset that the response reports.
                reader = new BufferedReader(new InputStreamReader(is, getMethod.getResponseCharSet()));
                StringBuffer sb = new StringBuffer();

        		String strLine;

                // Lines are rejoined with the platform line separator, so the page's own line
                // endings are normalised and a separator follows the last line: "a\r\nb" becomes
                // "a", sep, "b", sep.
                while ((strLine = reader.readLine()) != null) {
                    sb.append(strLine);
                    sb.append(System.getProperty("line.separator"));
                }
                resResult = sb.toString();
            } else {
                throw new Exception("QCrawlUpdateMyspace.httpMethodError");
            }

        } catch (Exception e) {
            // Every failure, including the non-200 case above, is rethrown with this prefix. A 404
            // gives "QCrawlUpdateMyspace.HTTP Method Exception :
            // QCrawlUpdateMyspace.httpMethodError". work swallows it and treats the page as empty.
            String strMsg = "QCrawlUpdateMyspace.HTTP Method Exception : " + e.getMessage();
            throw new Exception(strMsg);
        } finally {
            // The reader is closed before the connection is released. Each step has its own try,
            // so a failing close still lets releaseConnection return the connection to the client.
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
        // Reached only after a 200 response; an empty body yields "".
        return resResult;
    }

    /**
     * Processes every row of the configured query and returns how many artists had no usable page.
     * Any other exception ends the whole run: it is printed, all JDBC objects are closed, and the
     * count so far is returned.
     */
    public int work() {
    	int validCNT = 0;
        Connection conn = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        Statement stmt1 = null;
        Statement stmt2 = null;
        Statement stmt3 = null;
        Statement stmt4 = null;
        Statement stmt5 = null;
        Statement stmt6 = null;
        Statement stmt7 = null;
        Statement stmt8 = null;
        Statement stmt9 = null;
        Statement stmt10 = null;
        PreparedStatement psmtMusicUpdate = null;
        PreparedStatement psmtMusicInsert = null;
        PreparedStatement psmtInstanceInsert = null;
        PreparedStatement psmtInstanceUpdate = null;
        PreparedStatement qmValidatorinsert = null;
        String threadNM = "";
        String name = "";

        try {
            StringBuffer sbSql = new StringBuffer();
            threadNM = (String) paramMap.get("threadNM");
            // The artist id is appended directly to profileUrl, so a prefix ending in "id=" with
            // artist 42 gives "...id=42".
            String profileUrl = (String) paramMap.get("profileUrl");
            // The query must return an artist_id column, and it is executed as given.
            String sQuery = (String) paramMap.get("query");

            // Server-cursor mode, used only in the MSSQL branch of getConnection, is requested
            // because rs1 stays open while stmt2, stmt3 and stmt4 run on the same connection. If
            // getConnection returns null, the next line throws and the run ends with a count of 0.
            conn = getConnection(true);
            // Separate statements are needed because executing another query on stmt1 would close
            // rs1, the outer result set. stmt4 alone carries the per-song lookup rs2.
            stmt1 = conn.createStatement();
            stmt2 = conn.createStatement();
            stmt3 = conn.createStatement();
            stmt4 = conn.createStatement();

            sbSql.setLength(0);
            sbSql.append("UPDATE m_music ");
            // Updating a track also sets active_yn back to 'Y', undoing the reset that runs at the
            // start of each artist.
            sbSql.append("   SET plays=?, comments=?, rate=?, update_dt=getutcdate(), active_yn='Y', title=?, imagedesc=? ");
            sbSql.append(" WHERE bsid=?");
            psmtMusicUpdate = conn.prepareStatement(sbSql.toString());

            sbSql.setLength(0);
            sbSql.append("INSERT INTO m_music (bsid, title, artist_id, songid, plays, ");
            sbSql.append("                     comments, rate, downloadable, imagename, imagedesc, ");
            sbSql.append("                     filename, url, lyrics, purl, durl, ");
            sbSql.append("                     token, update_dt, artistNM, fTrackID, active_yn ) ");
            // New tracks get an empty artistNM and fTrackID 0, and they start active.
            sbSql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, getutcdate(), '', 0, 'Y')");
            psmtMusicInsert = conn.prepareStatement(sbSql.toString());

            sbSql.setLength(0);
            sbSql.append("INSERT INTO QMInstance (itrackID,itrackNM, iartistID, iartistNM, playURL, sourceCD, createDT, updateDT, activeYN, isMap, idxState )");
            // Rows written here are tagged sourceCD 'M', with isMap and idxState 'N'; every later
            // lookup and delete in work filters on that tag.
            sbSql.append("VALUES ( ?, ?, ?, ?, ?, 'M', getutcdate(), getutcdate(), 'Y', 'N', 'N')");
            psmtInstanceInsert = conn.prepareStatement(sbSql.toString());

            sbSql.setLength(0);
            sbSql.append("UPDATE QMInstance SET updateDT=getutcdate(), itrackNM=? WHERE Instanceid=?");
            psmtInstanceUpdate = conn.prepareStatement(sbSql.toString());

            rs1 = stmt1.executeQuery(sQuery);

            while (rs1.next()) {
                int artist_id = rs1.getInt("artist_id");
                String httpUrl = profileUrl + artist_id;

                // Every track of the artist is marked inactive before the fetch. Only tracks
                // listed again in the feed are set back to 'Y', so if the fetch fails they all
                // stay 'N'.
                sQuery = "UPDATE m_music SET active_yn='N' WHERE artist_id=" + artist_id;
                stmt2.executeUpdate(sQuery);

                System.out.println(threadNM + "-" + artist_id + " Myspace Page Start!!!!");

                String resResult = "";
                try {
                    // Any fetch error becomes an empty result, so one bad page does not stop the
                    // loop.
                    resResult = executeGetMethod(httpUrl);
                } catch (Exception e) {
                    resResult = "";
                }

                // A blank body or the literal text "null" counts as a missing page. It is added to
                // validCNT, and the artist row and its instances are left untouched.
                if (resResult.trim().equals("") || resResult.equals("null")) {
                    System.out.println("해당 페이지 존재하지 않음" + httpUrl);
                    validCNT++;
                    continue;
                }

                // Three rewrites run before parsing. First, only the first, case-sensitive
                // "iso-8859-1" becomes "UTF-8". Next, a bare "&" before "h", which is not a valid
                // XML entity reference and would stop the parser, is escaped as "&amp;h".
                resResult = resResult.replaceFirst("iso-8859-1", "UTF-8");

				// 잘깨지는 부분
				resResult = resResult.replaceAll("&h", "&amp;h");


				// The \b in this Java literal is the backspace character, which XML 1.0 does not
				// allow in content, so every one is removed before parsing.
				resResult = resResult.replaceAll("\b","");
                // A parse error here is not caught locally, so it ends the whole run through the
                // outer catch.
                Document xmldoc = XMLUtil.parseFromXMLString(resResult);

                // Matches profile elements anywhere in the document; only the first one is read.
                NodeList nodeList = xmldoc.getElementsByTagName("profile");

                boolean isDeletedArtist = false;

               	// A missing profile element, an empty name, or exactly "This artist does not
               	// exist" all send the artist down the deletion branch.
               	if ( nodeList.getLength() < 1 ) {
               		isDeletedArtist = true;
               	} else {
                    name = XMLUtil.getTextValueOf(nodeList.item(0), "name").trim();
                    if (name.equals("This artist does not exist") || name.equals("")) {
                        isDeletedArtist = true;
                    }
                }

                if (isDeletedArtist) {
                    // profile 삭제된 경우 => m_artist를 비활성화
                    System.out.println("삭제된  " + artist_id + "MySpace Page");

                    sbSql.setLength(0);
                    sbSql.append("Update m_artist Set active_yn = 'N', update_dt = getutcdate() WHERE artist_id ="
                            + artist_id);
                    stmt3.executeUpdate(sbSql.toString());


            		sbSql.setLength(0);
            		// Must run before the deletes below, because it copies the artist's 'M' rows
            		// out of qminstance. Rows created in this branch carry action 'D' and errorCD
            		// EC_FIRPLAYERDEL.
            		sbSql.append("insert into QMValidator (instanceID,iartistID,itrackID,artistID,trackID,sourceCD,actionCD,errorCD,workState,createDT) " );
            		sbSql.append(" select instanceid,iartistID,itrackID,artistID,trackID,sourceCD,'D','EC_FIRPLAYERDEL','N', getutcdate() ");
            		sbSql.append(" From qminstance where sourcecd = 'M' and iartistid ="  + artist_id);
            		stmt3.executeUpdate(sbSql.toString());


                    // 해당 artist_id 의 QMInstance, QMZone 삭제
                    sbSql.setLength(0);
                    // QMZone goes first because its subquery finds instance ids through
                    // QMInstance; deleting QMInstance first would leave the zone rows behind.
                    // Without an active_yn filter, every track of the artist matches.
                    sbSql.append("DELETE FROM QMZone WHERE instanceID in ");
                    sbSql.append(" (SELECT i.instanceID FROM m_music m, QMInstance i ");
                    sbSql.append("   WHERE m.artist_id=" + artist_id + " AND m.bsid=i.itrackID AND i.sourceCD='M')");
                    stmt3.executeUpdate(sbSql.toString());

                    sbSql.setLength(0);
                    sbSql.append("DELETE FROM QMInstance WHERE instanceID in ");
                    sbSql.append(" (SELECT i.instanceID FROM m_music m, QMInstance i ");
                    sbSql.append("   WHERE m.artist_id=" + artist_id + " AND m.bsid=i.itrackID AND i.sourceCD='M')");
                    stmt3.executeUpdate(sbSql.toString());
                } else {
                    // The unescaped name is what new QMInstance rows store as iartistNM.
                    name = TextHandler.unescapeXML(name);

                    // For these profile counters, a missing or empty element gives 0, while
                    // non-numeric text throws NumberFormatException and ends the run.
                    int playstoday = integerCheck(XMLUtil.getTextValueOf(nodeList.item(0), "playstoday"));
                    int downtoday = integerCheck(XMLUtil.getTextValueOf(nodeList.item(0), "downtoday"));
                    int totalplays = integerCheck(XMLUtil.getTextValueOf(nodeList.item(0), "totalplays"));
                    int autoplay = integerCheck(XMLUtil.getTextValueOf(nodeList.item(0), "autoplay"));
                    int allowadd = integerCheck(XMLUtil.getTextValueOf(nodeList.item(0), "allowadd"));

                    // Collects song elements at any depth below the root element.
                    NodeList songNodeList = xmldoc.getDocumentElement().getElementsByTagName("song");

                    // With no songs, the artist row is not updated and its tracks stay inactive,
                    // but none of its instances are removed.
                    if (songNodeList != null && songNodeList.getLength() > 0) {
                        sQuery = "";
                        sQuery = "UPDATE m_artist SET update_dt=getutcdate(), active_yn='Y', playstoday="
                                + playstoday + ", " + "downtoday=" + downtoday + ", totalplays=" + totalplays + ", "
                                + "autoplay=" + autoplay + ", allowadd=" + allowadd + " WHERE artist_id=" + artist_id;

                        stmt3.executeUpdate(sQuery);

                        for (int i = 0; i < songNodeList.getLength(); i++) {
                            // bsid is the track key that links m_music.bsid to QMInstance.itrackID
                            // throughout work.
                            int bsid = integerCheck(XMLUtil.getAttrTextValueOf(songNodeList.item(i), "bsid"));
                            String title = XMLUtil.getAttrTextValueOf(songNodeList.item(i), "title");
                            title = TextHandler.unescapeXML(title);

                            // UPDATE m_music but if no records are updated, then INSERT a new record
                            psmtMusicUpdate.clearParameters();
                            psmtMusicUpdate.setInt(1, integerCheck(XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                    "plays")));
                            psmtMusicUpdate.setInt(2, integerCheck(XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                    "comments")));
                            psmtMusicUpdate.setInt(3, integerCheck(XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                    "rate")));
                            psmtMusicUpdate.setString(4, title);
                            psmtMusicUpdate.setString(5, XMLUtil.getAttrTextValueOf(songNodeList.item(i), "imagedesc"));
                            psmtMusicUpdate.setInt(6, bsid);
                            int retValue = psmtMusicUpdate.executeUpdate();

                            // An update count of zero means no m_music row has this bsid yet, so
                            // the full row is inserted with the song's attributes.
                            if (retValue <= 0) {
                                // INSERT a new m_music record
                            	psmtMusicInsert.clearParameters();
                                psmtMusicInsert.setInt(1, bsid);
                                psmtMusicInsert.setString(2, title);
                                psmtMusicInsert.setInt(3, artist_id);
                                psmtMusicInsert.setInt(4, integerCheck(XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                        "songid")));
                                psmtMusicInsert.setInt(5, integerCheck(XMLUtil.getAttrTextValueOf(songNodeList
                                        .item(i), "plays")));
                                psmtMusicInsert.setInt(6, integerCheck(XMLUtil.getAttrTextValueOf(songNodeList
                                        .item(i), "comments")));
                                psmtMusicInsert.setInt(7, integerCheck(XMLUtil.getAttrTextValueOf(songNodeList
                                        .item(i), "rate")));
                                psmtMusicInsert.setString(8, XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                        "downloadable"));
                                psmtMusicInsert.setString(9, XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                        "imagename"));
                                psmtMusicInsert.setString(10, XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                        "imagedesc"));
                                psmtMusicInsert.setString(11, XMLUtil.getAttrTextValueOf(songNodeList.item(i),
                                        "filename"));
                                psmtMusicInsert.setString(12, XMLUtil.getAttrTextValueOf(songNodeList.item(i), "url"));
                                psmtMusicInsert
                                        .setString(13, XMLUtil.getAttrTextValueOf(songNodeList.item(i), "lyrics"));
                                psmtMusicInsert.setString(14, XMLUtil.getAttrTextValueOf(songNodeList.item(i), "purl"));
                                psmtMusicInsert.setString(15, XMLUtil.getAttrTextValueOf(songNodeList.item(i), "durl"));
                                psmtMusicInsert
                                        .setString(16, XMLUtil.getAttrTextValueOf(songNodeList.item(i), "token"));
                                psmtMusicInsert.executeUpdate();
                            }

                            // Looks up this track's 'M' instance for this artist. If several rows
                            // match, only the first one is updated.
                            sQuery = "SELECT instanceID FROM QMInstance WHERE itrackid=" + bsid + " AND iartistid="
                                    + artist_id + " AND sourcecd='M'";

                            rs2 = stmt4.executeQuery(sQuery);

                            if (rs2.next() == false) {
                                // INSERT 시작
                                psmtInstanceInsert.setInt(1, bsid);
                                psmtInstanceInsert.setString(2, title);
                                psmtInstanceInsert.setInt(3, artist_id);
                                // Uses the profile name read for the current artist.
                                psmtInstanceInsert.setString(4, name);
                                // playURL stores the artist id as text, so artist 42 stores "42".
                                psmtInstanceInsert.setString(5, Integer.toString(artist_id));
                                psmtInstanceInsert.executeUpdate();
                            } else {
                                // UPDATE 시작
                            	int instanceID = integerCheck(rs2.getString("instanceID"));

                                // The instanceID read above was fetched as text and parsed back to
                                // int; only the track name and updateDT change.
                                psmtInstanceUpdate.setString(1, title);
                                psmtInstanceUpdate.setInt(2, instanceID);
                                psmtInstanceUpdate.executeUpdate();
                            }

                            // Closed per song and set to null so that the finally block does not
                            // close it a second time.
                            try {
                                if (rs2 != null) {
                                    rs2.close();
                                }
                            } catch (Exception err) {
                            }
                            rs2 = null;
                        } // song end

                    	sbSql.setLength(0);
                    	sbSql.append("insert into QMValidator (instanceID,iartistID,itrackID,artistID,trackID,sourceCD,actionCD,errorCD,workState,createDT) " );
                    	// After all songs are processed, tracks still inactive were absent from
                    	// the feed. Their 'M' instances are copied with action 'D' and errorCD
                    	// EC_CHANGEPLAYERDEL before the deletes below remove them.
                    	sbSql.append(" select a.instanceid,a.iartistID,a.itrackID,a.artistID,a.trackID,a.sourceCD,'D','EC_CHANGEPLAYERDEL','N', getutcdate() ");
                    	sbSql.append(" From qminstance a, m_music m where a.itrackid = m.bsid and a.sourcecd = 'M' and m.active_yn = 'N' and a.iartistid =" + artist_id);
                    	stmt3.executeUpdate(sbSql.toString());

	                    // 해당 artist_id 의 QMInstance, QMZone 삭제
                    	sbSql.setLength(0);
                    	// Same order as in the deletion branch, zones before instances, but
                    	// limited here to inactive tracks.
                    	sbSql.append("DELETE FROM QMZone WHERE instanceID in ");
                    	sbSql.append(" (SELECT i.instanceID FROM m_music m, QMInstance i ");
                    	sbSql.append("   WHERE m.artist_id=" + artist_id + " AND m.bsid=i.itrackID AND i.sourceCD='M' and m.active_yn = 'N')");
                    	stmt3.executeUpdate(sbSql.toString());

                    	sbSql.setLength(0);
                    	sbSql.append("DELETE FROM QMInstance WHERE instanceID in ");
                    	sbSql.append(" (SELECT i.instanceID FROM m_music m, QMInstance i ");
                    	sbSql.append("   WHERE m.artist_id=" + artist_id + " AND m.bsid=i.itrackID AND i.sourceCD='M' and m.active_yn = 'N')");
                    	stmt3.executeUpdate(sbSql.toString());
                    	System.out.println("Qminstance 삭제대상  :" +  artist_id);
                    }
                }
            } // artist_id while end
        } catch (Exception e) {
            // Reached on connection, SQL, parse or number errors. The current artist and all
            // remaining rows of rs1 are skipped.
            System.err.println("==> CrawlUpdateMyspace.crawlWork Exception : <" + threadNM + "> " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Each close has its own try, so one failure does not skip the rest. The connection is
            // closed last, after the statements made from it.
            try {
                if (rs1 != null) {
                    rs1.close();
                }
            } catch (Exception err) {
            }
            try {
                if (rs2 != null) {
                    rs2.close();
                }
            } catch (Exception err) {
            }
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception err) {
            }
            try {
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (Exception err) {
            }
            try {
                if (stmt3 != null) {
                    stmt3.close();
                }
            } catch (Exception err) {
            }
            try {
                if (stmt4 != null) {
                    stmt4.close();
                }
            } catch (Exception err) {
            }
            try {
                if (psmtMusicUpdate != null) {
                    psmtMusicUpdate.close();
                }
            } catch (Exception err) {
            }
            try {
                if (psmtMusicInsert != null) {
                    psmtMusicInsert.close();
                }
            } catch (Exception err) {
            }
            try {
                if (psmtInstanceInsert != null) {
                    psmtInstanceInsert.close();
                }
            } catch (Exception err) {
            }
            try {
                if (psmtInstanceUpdate != null) {
                    psmtInstanceUpdate.close();
                }
            } catch (Exception err) {
            }
            try {
                if (qmValidatorinsert != null) {
                    qmValidatorinsert.close();
                }
            } catch (Exception err) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception err) {
            }
        }
    	// Counts only missing or empty pages, not artists that were updated or retired.
    	return validCNT;
    }

    /**
     * Builds a JDBC connection from the paramMap entries dbmsName, dbDriver, dbURL, dbUser and
     * dbPass. Any failure, including a null dbmsName, is printed and null is returned.
     */
    public Connection getConnection(boolean isServerCursor) {
        Connection conn = null;

        String dbmsName = (String) paramMap.get("dbmsName");
        String dbDriver = (String) paramMap.get("dbDriver");
        String dbURL = (String) paramMap.get("dbURL");
        String dbUser = (String) paramMap.get("dbUser");
        String dbPass = (String) paramMap.get("dbPass");

        try {
            if (dbmsName.equals("MySQL")) {
                Class.forName(dbDriver).newInstance();
                conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
            } else if (dbmsName.equals("MSSQL")) {
                Class.forName(dbDriver).newInstance();
                String selectMethod = "";
                // The selectMethod=cursor property is added only when server cursors are
                // requested.
                if (isServerCursor) {
                    selectMethod = ";selectMethod=cursor";
                }
                // With a cursor the result is dbURL followed by
                // ";selectMethod=cursor;user=u;password=p"; without one, dbURL followed by
                // ";user=u;password=p".
                conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
            } else {
                // Any other dbmsName ignores dbDriver and dbURL and connects to a fixed local
                // MySQL database named qbox with the given user and password.
                Class.forName("com.mysql.jdbc.Driver").newInstance();
                conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
            }
        } catch (Exception ex) {
            System.out.println("Indexd.getConnection : " + ex.getMessage());
        }

        return conn;
    }

    public void logOut(String msg) {
        // Prints the current Date.toString() value, then "] " and the message.
        System.out.println(new Date().toString() + "] " + msg);
    }

    /**
     * Null, empty or whitespace-only text gives 0. Any other text is parsed as it stands, so "12"
     * gives 12, while " 12" or "abc" throw NumberFormatException.
     */
    public int integerCheck(String num) {
        if (num == null || num.trim().equals(""))
            return 0;
        else
            return Integer.parseInt(num);
    }
}
