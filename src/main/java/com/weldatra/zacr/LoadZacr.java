/*
 * Runs a batch or looping job that refreshes a music-title database and its search indexes, all
 * driven by the configuration object that parseConfig fills in, which must happen before any other
 * step uses it. main runs one pass in a fixed order: the daily data load, artist-name building,
 * jacket-image URL checking, and then index rebuilding for one section or all of them. Each
 * section's index is rebuilt in two phases: first deleting documents, then adding new ones. Both
 * phases use SQL text taken from the configuration, and any statement whose text is "NOOP" is
 * skipped. Each worker method opens its own connection, logs timings in whole seconds, and catches
 * its own errors so that a failing section or row does not stop the job.
 */
package com.weldatra.zacr;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.SQLSourceLoader;
import com.weldatra.util.TextHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class LoadZacr {

    /**
     * Date string of the index in use, empty until setIndexDate is called. getIndexStep treats an
     * empty value as having no index yet.
     */
    String		curIndexDate	= "";
    /**
     * Shared configuration read by every step. It is created empty by the constructor and filled
     * by parseConfig.
     */
    LoadZacrConf	conf			= null;

    public LoadZacr() {
        conf = new LoadZacrConf();
    }

    /**
     * Every log line is prefixed with the current date and time so the daemon's output can be
     * followed across passes.
     */
    public void logOut(String msg) {
        System.out.println(new Date().toString() + "] " + msg);
    }

    /**
     * Each caller gets a fresh connection from the configuration and must close it itself, as
     * every method here does in its finally block.
     */
    public Connection getConnection() {
        return conf.getConnection(true);
    }

    /**
     * Builds the directory from conf.indexBaseDir with "?" replaced by an empty string through
     * TextHandler.replace; the index file names are appended directly to it, so the configured
     * value is expected to end with a separator.
     */
    public String getBaseIndexDirectory(String dateYMD) {
        return TextHandler.replace(conf.indexBaseDir, "?", "");
    }

    /**
     * Make "qboxindex.ok" file of index directory
     * 
     * @param dirDate
     * @throws IOException
     */
    public void makeSuccessFile(String dirDate) throws IOException {
        // Writes the marker file that checkIndexDirectory looks for; an index directory counts as
        // usable only once this file exists.
        String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";
        File file = new File(fileName);
        FileOutputStream fos = new FileOutputStream(file);

        String ok = "success";
        fos.write(ok.getBytes());
        fos.close();
    }

    /**
     * generate jsp file for indexfile
     * 
     * @param dateYMD
     */
    public void makeIndexConfigFile(String dateYMD) {
        // A missing or empty JSP file name turns this step off without touching the file system.
        String jspFileName = conf.jspFileName;
        if (jspFileName == null || jspFileName.length() == 0)
            return;

        StringBuffer bufJSP = new StringBuffer();
        String baseIndexDir = getBaseIndexDirectory(dateYMD);
        // Backslashes are doubled because the path is placed inside a Java string literal in the
        // JSP; for example a base directory of a\b\ is written as a\\b\\.
        baseIndexDir = TextHandler.replace(baseIndexDir, "\\", "\\\\");
        try {
            bufJSP.append("<%\n");

            // Emits one String declaration per section, named by its LocationName and holding the
            // base directory plus its IndexFile, so JSP pages can find each index. Any exception
            // ends the method without writing the file or logging anything.
            HashMap sectionMap = conf.getSectionMap();
            Iterator iterator = sectionMap.keySet().iterator();
            while (iterator.hasNext()) {
                String sectionName = (String) iterator.next();
                HashMap sectionInfo = (HashMap) sectionMap.get(sectionName);

                String indexFile = (String) sectionInfo.get("IndexFile");
                String locationName = (String) sectionInfo.get("LocationName");
                bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";\n");
            } // while

            bufJSP.append("%>\n");
            dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites the file at filepath with content in the given encoding. Failures are printed
     * with their message rather than thrown, so callers cannot tell whether the write succeeded.
     */
    public void dumpToFile(String filepath, String content, String encoding) {
        try {
            FileOutputStream fout = new FileOutputStream(filepath);
            Writer writer = new OutputStreamWriter(fout, encoding);

            writer.write(content);
            writer.close();
        } catch (Exception e) {
            System.out.println("dumpToFile:" + e.getMessage());
        }
    }

    /**
     * Pass "all" to process every configured section, or a section name, matched without regard to
     * case, to process just that one. main lowercases its argument, so "ALL" also means every
     * section. Per-section errors in either phase are caught, but an exception outside those inner
     * try blocks, such as a failing lock update or a class that cannot be loaded, lands in the
     * outer catch and ends the loop for the remaining sections.
     */
    public void makeIndexOfSection(String indexSectionName) {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        HashMap sectionInfo = null;
        HashMap sectionMap = null;
        int processCount = 0;
        int lockCount = 0;

        try {
            conn = getConnection();
            stmt = conn.createStatement();

            sectionMap = conf.getSectionMap();
            Iterator iterator = sectionMap.keySet().iterator();
            while (iterator.hasNext()) {
                String sectionName = (String) iterator.next();
                // The "all" test is case-sensitive, while section names are compared with
                // equalsIgnoreCase.
                if (!indexSectionName.equals("all") && !indexSectionName.equalsIgnoreCase(sectionName)) {
                    continue;
                }

                sectionInfo = (HashMap) sectionMap.get(sectionName);

                // index file path
                String indexFileName = (String) sectionInfo.get("IndexFile");
                indexFileName = getBaseIndexDirectory("") + indexFileName;
                logOut("Indexing : " + indexFileName);
                Date start = new Date();

                // delete index
                String lockForDelete = (String) sectionInfo.get("LockForDelete");
                // The lock update marks the rows to be deleted, and its row count is printed later
                // as the left-hand number of the "lockCount/processCount" summary.
                if (!lockForDelete.equals("NOOP")) {
                    lockCount = stmt.executeUpdate(lockForDelete);
                    logOut("Lock Deleting records : " + lockCount);
                } else {
                    lockCount = 0;
                }

                String docDeleterName = (String) sectionInfo.get("DocumentDeleter");
                // The deleter class is named in the configuration and created by reflection, so it
                // needs a public no-argument constructor.
                DocumentDeleter deleter = (DocumentDeleter) Class.forName(docDeleterName).newInstance();
                String selectForDelete = (String) sectionInfo.get("SelectForDelete");
                try {
                    // The deleter receives the result set of the select and returns how many
                    // documents it removed. That count is replaced by the CompleteDelete update
                    // count when that statement runs.
                    if (!selectForDelete.equals("NOOP")) {
                        rs = stmt.executeQuery(selectForDelete);
                        logOut("Deleting documents...");

                        deleter.openIndex(indexFileName);
                        deleter.setIndexName(sectionName);
                        processCount = deleter.deleteIndex(rs);
                    }

                    // unlock deleting status
                    String completeDelete = (String) sectionInfo.get("CompleteDelete");
                    if (!completeDelete.equals("NOOP")) {
                        logOut("Unlock Deleting records");
                        processCount = stmt.executeUpdate(completeDelete);
                    }

                    System.out.print("=== Complete Deleting Index [" + sectionName + "] : " + lockCount + "/" + processCount);
                    Date end = new Date();
                    System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");
                } catch (Exception e) {
                    System.out.println("Deleting Index ERROR : " + e.getMessage());
                } finally {
                    deleter.closeIndex();
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (Exception e) {}
                    // Nulling rs after closing it stops the outer finally block from closing the
                    // same result set again.
                    rs = null;
                }

                // build new index
                // lock new indexing status
                start = new Date();
                String lockForNew = (String) sectionInfo.get("LockForNew");
                if (!lockForNew.equals("NOOP")) {
                    lockCount = stmt.executeUpdate(lockForNew);
                    logOut("Lock Building records : " + lockCount);
                } else {
                    lockCount = 0;
                }

                String selectForNew = (String) sectionInfo.get("SelectForNew");
                // SelectForNew has no "NOOP" check, so every section must supply a real query for
                // it.
                rs = stmt.executeQuery(selectForNew);

                String detailForNew = (String) sectionInfo.get("DetailForNew");
                // The optional detail statement is handed to the source loader together with the
                // main result set; it is null when the configuration says "NOOP".
                if (detailForNew.equals("NOOP")) {
                    pstmt = null;
                } else {
                    pstmt = conn.prepareStatement(detailForNew);
                }

                String docBuilderName = (String) sectionInfo.get("DocumentBuilder");
                String docIndexerName = (String) sectionInfo.get("DocumentIndexer");

                DocumentIndexer indexer = (DocumentIndexer) Class.forName(docIndexerName).newInstance();
                // Optimization is requested before the index is opened, so it applies to this
                // build.
                indexer.setOptimizeType(true);

                DocumentBuilder builder = (DocumentBuilder) Class.forName(docBuilderName).newInstance();

                // create the souce
                SQLSourceLoader loader = new SQLSourceLoader(rs, builder, pstmt);
                logOut("Building documents...");

                indexer.openIndex(indexFileName);
                indexer.setIndexName(sectionName);
                try {
                    processCount = indexer.makeIndex(loader);
                    logOut(processCount + " documents added");

                    // unlock new indexing status
                    String completeNew = (String) sectionInfo.get("CompleteNew");
                    // The unlock update runs only if makeIndex succeeded, so rows locked by
                    // LockForNew stay locked after a failed build.
                    if (!completeNew.equals("NOOP")) {
                        logOut("Unlock Building records");
                        processCount = stmt.executeUpdate(completeNew);
                    }

                    System.out.print("=== Complete Building Index [" + sectionName + "] : " + lockCount + "/" + processCount);
                    Date end = new Date();
                    // Elapsed time uses integer division, so for example 2500 ms prints as 2
                    // seconds.
                    System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");
                }
                catch (Exception e) {
                    System.out.println("Building Index ERROR : " + e.getMessage());
                    e.printStackTrace();
                }
                finally {
                    // 시간 측정
                    Date closingStart = new Date();
                    // The close is timed on its own because it is reported on a separate line; it
                    // runs even when makeIndex fails.
                    indexer.closeIndex();
                    Date closingEnd = new Date();
                    System.out
                            .println("===== Index [" + sectionName + "] CLOSING Elepsed " + ((closingEnd.getTime() - closingStart.getTime()) / 1000)
                                    + " Seconds]");

                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (Exception e) {}
                    rs = null;
                    try {
                        if (pstmt != null) {
                            pstmt.close();
                        }
                    } catch (Exception e) {}
                    // Both handles are nulled after closing so the next section and the outer
                    // finally block start clean.
                    pstmt = null;
                }
            } // while
        } catch (Exception e) {
            System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // close JDBC objects
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {}
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {}
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {}
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {}
        }
    }

    public void setIndexDate(String indexDate) {
        // Stores the date of the index currently in use, which getIndexStep checks when deciding
        // the step.
        curIndexDate = indexDate;
    }

    public String getIndexDate() {
        return curIndexDate;
    }

    /**
     * Returns the date of the calendar as yyyyMMdd when the success marker exists in the base
     * index directory, and an empty string otherwise.
     */
    public String checkIndexDirectory(Calendar calendar) {

        // 1. 해당 디렉토리 만들어진 날짜 확인
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateYMD = formatter.format(calendar.getTime());

        // 2. 해당 디렉토리 정상적인지 확인
        String fileName = getBaseIndexDirectory(dateYMD) + "qboxindex.ok";
        File file = new File(fileName);

        // 3. 해당 날짜 정보 set
        if (file == null || !file.isFile()) {
            dateYMD = "";
        }

        return dateYMD;
    }

    /**
     * Returns 1 when indexDate matches today's yyyyMMdd date. Otherwise it returns 0 when the
     * current hour equals conf.makeHour, 0 when no index date has been set, and 1 in every other
     * case. For example, with an older indexDate, an hour other than makeHour and curIndexDate
     * already set, the result is 1. A null indexDate is treated as empty, so it never matches
     * today.
     */
    public int getIndexStep(String indexDate) {
        if (indexDate == null) {
            indexDate = "";
        }

        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String strToday = formatter.format(calendar.getTime());

        // 1. today index
        // 2. yesterday created index
        // 3. make today index
        // 4. incremental updating - plus

        int step = 1;

        if (strToday.equals(indexDate)) { // case 1
            step = 1;
        }
        else {
            if (conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY)) { // case 3
                step = 0;
            }
            else {
                if (curIndexDate.length() == 0) { // case 2
                    step = 0;
                }
                else { // case 1
                    step = 1;
                }
            }
        }

        return step;
    }

    /**
     * Runs every artist section in the configuration through its own builder class, and all of
     * them share one connection.
     */
    public void makeArtistnameOfZacr() {
        Connection conn = null;
        HashMap artistMap = null;
        HashMap sectionMap = null;

        try {
            conn = getConnection();

            // make artistName information
            artistMap = conf.getArtistMap();
            Iterator iterator = artistMap.keySet().iterator();
            while (iterator.hasNext()) {
                Date start = new Date();
                String sectionName = (String) iterator.next();
                sectionMap = (HashMap) artistMap.get(sectionName);
                String builderName = (String) sectionMap.get("ArtistBuilder");

                logOut("Making ArtistName : " + sectionName);
                // The builder class named by ArtistBuilder is created by reflection, so a missing
                // class ends the loop for the remaining sections. Errors raised inside makeArtist
                // are caught per section.
                ArtistBuilder builder = (ArtistBuilder) Class.forName(builderName).newInstance();
                builder.setDBMSVendor(conf.getDBMSName());
                try {
                    // The builder receives the whole section map, so any SQL or settings it needs
                    // come from the configuration.
                    int processCount = builder.makeArtist(conn, sectionMap);

                    System.out.print("========== Make artistName [" + sectionName + "] Complete : " + processCount);
                    Date end = new Date();
                    System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");
                }
                catch (Exception e) {
                    System.out.println("Process Artist Section ERROR : " + e.getMessage());
                    e.printStackTrace();
                }
            } // while
        } catch (Exception e) {
            System.out.println("makeArtistnameOfZacr caught a " + e.getClass() + "\n with message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // close JDBC objects
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Returns "SUCCESS" only when GET requests for both the large and the small image URLs answer
     * 200. The small one is requested only after the large one succeeds. Any other status gives
     * "FAILURE", and exceptions give a message describing them.
     */
    public String isExistImageWithHttp(HttpClient httpClient, String jacketLarge, String jacketSmall) {
        GetMethod getMethod = null;

        String processMsg = "FAILURE";
        String largeFull = conf.getImageFullPath(jacketLarge, false);
        String smallFull = conf.getImageFullPath(jacketSmall, false);

        try {
            getMethod = new GetMethod(largeFull);
            int statusCode = httpClient.executeMethod(getMethod);

            // There is large image
            if (statusCode == HttpStatus.SC_OK) {
                // The first response is released before the variable is reused, because the
                // finally block releases only the last request.
                getMethod.releaseConnection();
                getMethod = new GetMethod(smallFull);
                statusCode = httpClient.executeMethod(getMethod);
                if (statusCode == HttpStatus.SC_OK) {
                    processMsg = "SUCCESS";
                }
            }
        } catch (HttpException e) {
            processMsg = "Fatal protocol violation: " + e.getMessage();
        } catch (IOException e) {
            processMsg = "Fatal transport error: " + e.getMessage();
        } catch (Exception e) {
            processMsg = "Exception: " + e.getMessage();
        } finally {
            if (getMethod != null) {
                getMethod.releaseConnection();
            }
        }

        return processMsg;
    }

    /**
     * Judges the images by their Content-Type header instead of the status code; both must start
     * with "image" for "SUCCESS". A large image with no content type is treated as missing.
     */
    public String isExistImageWithURL(String jacketLarge, String jacketSmall) {

        String processMsg = "FAILURE";
        String largeFull = conf.getImageFullPath(jacketLarge, false);
        String smallFull = conf.getImageFullPath(jacketSmall, false);

        try {
            URL largeURL = new URL(largeFull);
            URLConnection conn = largeURL.openConnection();
            String contentType = conn.getContentType();

            ((HttpURLConnection) conn).disconnect();
            if (contentType == null) {
                System.out.println("========================== ContentType is null: " + largeFull);
                contentType = "";
            }

            // There is large image
            if (contentType.startsWith("image")) {
                URL smallURL = new URL(smallFull);
                conn = smallURL.openConnection();
                conn.setUseCaches(false);
                contentType = conn.getContentType();
                ((HttpURLConnection) conn).disconnect();
                if (contentType != null && contentType.startsWith("image")) {
                    processMsg = "SUCCESS";
                }
            }
        }

        catch (MalformedURLException me) {
            processMsg = "== MalformedURLException : " + me.getMessage();
        } catch (IllegalArgumentException ae) {
            processMsg = "== IllegalArgumentException : " + ae.getMessage();
        } catch (FileNotFoundException fe) {
            processMsg = "== FileNotFoundException : " + fe.getMessage();
        } catch (IOException ie) {
            processMsg = "== IOException : " + ie.getMessage();
            ie.printStackTrace();
        }

        return processMsg;
    }

    /**
     * Locks the jacket rows and checks each selected title's large and small image URLs over HTTP.
     * Titles whose images both exist are updated, and then the lock is released. Returns the
     * number of rows examined, not the number updated.
     */
    public int makeJacketURL() {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement psmt = null;
        ResultSet rs = null;
        int processCount = 0;
        String titleName = "";

        HashMap jacketMap = conf.getJacketMap();
        String lockQuery = (String) jacketMap.get("LockForJacket");
        String selectQuery = (String) jacketMap.get("SelectForJacket");
        String updateQuery = (String) jacketMap.get("UpdateForJacket");
        String completeQuery = (String) jacketMap.get("CompleteJacket");

        logOut("Making Jacket URL");
        Date start = new Date();

        try {
            // open JDBC objects
            conn = getConnection();
            // The update statement is prepared once and reused for every row. Its parameters are
            // the large URL, the small URL and the title id, in that order.
            psmt = conn.prepareStatement(updateQuery);
            stmt = conn.createStatement();

            // lock jacket records
            int lockCount = stmt.executeUpdate(lockQuery);
            logOut("Lock records : " + lockCount);

            HttpClient httpClient = new HttpClient();
            // The socket timeout is 10000 ms, so a server that does not answer costs at most about
            // that long per read; circular redirects are refused.
            httpClient.getParams().setSoTimeout(10000);
            httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
            httpClient.getParams().setParameter("http.socket.linger", 1);

            rs = stmt.executeQuery(selectQuery);
            while (rs.next()) {
                int titleID = 0;
                try {
                    titleID = rs.getInt("titleID");
                    titleName = rs.getString("titleName");
                    String jacketLarge = rs.getString("jacketLarge");
                    String jacketSmall = rs.getString("jacketSmall");

                    String processMsg = isExistImageWithHttp(httpClient, jacketLarge, jacketSmall);

                    if (processMsg.equals("SUCCESS")) {
                        psmt.setString(1, jacketLarge);
                        psmt.setString(2, jacketSmall);
                        psmt.setInt(3, titleID);
                        psmt.executeUpdate();
                    }

                    // Every examined row is counted, whether the images were found or not, so the
                    // log shows progress against the lock count.
                    ++processCount;
                    System.out.println(lockCount + "/" + processCount + " (" + processMsg + ") " + titleName);
                    if (processCount % 1000 == 0) {
                        // A garbage collection is requested every 1000 rows.
                        System.gc();
                    }
                } catch (Exception e) {
                    System.out.println(" makeJacketURL (title:" + titleName + ") ERROR : " + e.getMessage());
                }
            } // while

            logOut("Unlock records :" + processCount);
            // The unlock runs only when the whole loop finishes; an earlier exception skips it and
            // leaves the rows locked.
            stmt.executeUpdate(completeQuery);

            System.out.print("========== Make Jacket URL Complete : " + processCount);
            Date end = new Date();
            System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");
        } catch (Exception e) {
            System.out.println("makeJacketURL caught a " + e.getClass() + "\n with message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // close JDBC objects
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {}
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {}
            try {
                if (psmt != null) {
                    psmt.close();
                }
            } catch (Exception e) {}
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {}
        }

        return processCount;
    }

    /**
     * Creates the configuration if it is missing, parses the XML into it, and optionally prints
     * the sections before logging the main directories.
     */
    public void parseConfig(String configXml, boolean isPrintSection) {
        if (conf == null)
            conf = new LoadZacrConf();

        conf.parseConfig(configXml);

        if (isPrintSection) {
            conf.printSectionElement(System.out);
        }

        // display zacr config
        logOut("Zacr DB Upload Dirrectory : " + conf.zacrUploadDir);
        logOut("Zacr Jacket Image Dirrectory : " + conf.zacrJacketDir);
        logOut("Index base Dir : " + conf.indexBaseDir);
    }

    public void loadDailyZacrData() {
        System.out.println("======================================================================");
        logOut("== START Load Daily ZACR Data");
        Date startDate = new Date();

        // The daily load uses the same configuration object, so parseConfig must have run first.
        LoadDailyZacr loadDailyZacr = new LoadDailyZacr(conf);
        loadDailyZacr.loadDailyZacrData();

        logOut("== END Load Daily ZACR Data");
        Date endDate = new Date();
        System.out.println("  [Elepsed " + ((endDate.getTime() - startDate.getTime()) / 1000) + " Seconds]");
        System.out.println("======================================================================");
    }

    public static void main(String[] args) {
        String strSectionName = "all";
        String strMode = "batch";
        String strMilliSec = "30000";
        String configXml = "D:\\RawProject\\QBoxLib\\src\\loadZacr_MSSQL.xml";

        // Arguments are the config XML, then "all" or a section name, then "deamon" or "batch",
        // then the sleep time in milliseconds.
        String format = "java " + LoadZacr.class.getName() + " configxml [all|sectionName] [deamon|batch] [millisec]";
        try {
            // check parameter
            if (args.length > 0)
                configXml = args[0];
            if (args.length > 1)
                strSectionName = args[1].toLowerCase();
            if (args.length > 2)
                strMode = args[2].toLowerCase();
            if (args.length > 3)
                strMilliSec = args[3];

            // A sleep value that cannot be parsed falls back to 30000, and anything below 10000 is
            // raised to 10000; for example "5000" becomes a 10-second pause.
            long sleepMilliSec = 0;
            try {
                sleepMilliSec = Long.parseLong(strMilliSec);
            } catch (Exception e) {
                sleepMilliSec = 30000;
            }
            if (sleepMilliSec < 10000) {
                sleepMilliSec = 10000;
            }

            LoadZacr loadZacr = new LoadZacr();
            loadZacr.logOut("START Load_ZacrDB daemon");
            loadZacr.logOut("Parsing config xml : " + configXml);
            loadZacr.parseConfig(configXml, true);
            // Each pass runs the four steps in this order. Batch mode stops after one pass, and
            // any other mode sleeps and then repeats.
            while (true) {
                try {
                    // load daily ZACR data
                    loadZacr.loadDailyZacrData();

                    // making ArtistName information
                    loadZacr.makeArtistnameOfZacr();

                    // Make JacketURL
                    loadZacr.makeJacketURL();

                    // make new index
                    loadZacr.makeIndexOfSection(strSectionName);

                    if (strMode.equalsIgnoreCase("batch")) {
                        break;
                    } else {
                        loadZacr.logOut("Job complete.");
                        Thread.sleep(sleepMilliSec);
                    }
                } catch (Exception e) {
                    loadZacr.logOut("Stop ZacrDB daemon : caught a " + e.getClass() + "\n with message: " + e.getMessage());
                    e.printStackTrace();
                }
            } // while(true)
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Printed whenever main exits, whether normally or through an exception.
            System.out.println("Stop ZacrDB daemon.");
            System.out.println();
        }
    }
}
