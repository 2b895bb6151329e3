/*
 * Runs a batch job that splits the artist id space into ranges and starts one worker thread per
 * range, capping how many run at once. main reads the command-line arguments and an XML config
 * into the static fields, then calls crawlingArtistFill once or, in daemon mode, roughly once a
 * day. crawlingArtistFill reads range boundaries from the configured target query, builds a
 * per-range SELECT of artists whose UniName is null, and hands it to a WorkerThread along with the
 * connection settings. getConnectionData must run before getConnection so that the connection
 * fields hold the configured values.
 */
package com.weldatra.qm;

import com.weldatra.util.Counter;
import com.weldatra.util.XMLUtil;
import com.weldatra.worker.WorkerThread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrawlerMyspaceFill
{
    /**
     * Connection settings shared by getConnection and the worker parameter map; getConnectionData
     * overwrites all five when the config has a Connection element.
     */
    static String dbmsName = "MSSQL";
    static String dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    static String dbURL = "jdbc:sqlserver://203.0.113.10:1435;databaseName=Siren";
    static String dbUser = "DB_USER";
    static String dbPass = "";
    /**
     * True when the second argument is non-empty and not "batch"; main then loops forever instead
     * of running once.
     */
    static boolean daemonMode = false;
    /**
     * SQL read from Crawler/TargetQuery; it must return an artist_id column, and ids should come
     * back ascending so that consecutive ranges join without gaps or overlaps.
     */
    static String targetQuery = "";
    static String profileUrl = "http://profile.myspace.com/index.cfm?fuseaction=user.viewprofile&friendid=";

    /**
     * Zero or negative means no bound; crawlingArtistFill clamps both to 0.
     */
    static int mStartID = 0;
    static int mEndID = 0;
    static int mMaxThread = 10;
    /**
     * Fully qualified class name that WorkerThread receives, overridable through Crawler/Worker.
     */
    static String mWorker = "com.weldatra.qm.WorkerMyspaceFill";

    /**
     * Arguments: [0] config path, [1] "batch" or empty to run once and anything else for daemon
     * mode, [2] poll interval in milliseconds. Any failure while parsing the config ends the
     * program through the outer catch.
     */
    public static void main(String args[])
    {
        Connection conn = null;
        long sleep_time = 300000L;
        String tmp_time = "";

        String confFile = "D:\\RawProject\\QBoxLib\\project\\src\\crawlerMyspaceFill.xml";

        try
        {
            if (args.length > 0)
                confFile = args[0];

            if (args.length > 1)
                tmp_time = args[1];
            else
                tmp_time = "";

            if (tmp_time.length() != 0 && !tmp_time.equals("batch"))
                daemonMode = true;
            else
                daemonMode = false;

            // Without a third argument the interval defaults to 300000 ms (five minutes); a
            // non-numeric value falls back to the same default.
            if (args.length > 2)
                tmp_time = args[2];
            else
                tmp_time = Integer.toString(300000);

            try
            {
                sleep_time = Long.parseLong(tmp_time);
            }
            catch (Exception e)
            {
                sleep_time = 300000L;
            }

            logOut("START Myspace CRAWLER");
            logOut("Parsing config xml : " + confFile);

            Document xmldoc = XMLUtil.parseFromFile(confFile);
            NodeList nodeList = xmldoc.getDocumentElement().getElementsByTagName("Connection");

            // With no Connection element the compiled-in defaults stay in effect.
            if (nodeList.getLength() > 0)
            {
                getConnectionData(nodeList.item(0));
            }

            nodeList = xmldoc.getDocumentElement().getElementsByTagName("Crawler");
            // Only the first Crawler element is read.
            profileUrl = XMLUtil.getTextValueOf(nodeList.item(0), "ProfileUrl");
            targetQuery = XMLUtil.getTextValueOf(nodeList.item(0), "TargetQuery");

            tmp_time = XMLUtil.getTextValueOf(nodeList.item(0), "StartID");
            if (tmp_time == null || tmp_time.trim().length() == 0)
            {
                tmp_time = "0";
            }
            try
            {
                mStartID = Integer.parseInt(tmp_time);
            }
            catch (Exception e)
            {
                mStartID = 0;
            }

            tmp_time = XMLUtil.getTextValueOf(nodeList.item(0), "EndID");
            if (tmp_time == null || tmp_time.trim().length() == 0)
            {
                tmp_time = "0";
            }
            try
            {
                mEndID = Integer.parseInt(tmp_time);
            }
            catch (Exception e)
            {
                mEndID = 0;
            }

            // A blank, unparseable, zero or negative MaxThread all end up as 10.
            tmp_time = XMLUtil.getTextValueOf(nodeList.item(0), "MaxThread");
            if (tmp_time == null || tmp_time.trim().length() == 0)
            {
                tmp_time = "0";
            }
            try
            {
                mMaxThread = Integer.parseInt(tmp_time);
            }
            catch (Exception e)
            {
                mMaxThread = 0;
            }
            if (mMaxThread <= 0)
            {
                mMaxThread = 10;
            }

            tmp_time = XMLUtil.getTextValueOf(nodeList.item(0), "Worker");
            if (tmp_time == null || tmp_time.trim().length() == 0)
            {
                tmp_time = "com.weldatra.qm.WorkerMyspaceFill";
            }
            mWorker = tmp_time;

            // Starts at 0 so that the first pass always runs; after that a run happens only once
            // the stored timestamp is in the past.
            long one_hour_time_stamp = 0;
            long now_time_stamp;

            do
            {
                try
                {
                    now_time_stamp = System.currentTimeMillis();

                    // With the default five-minute sleep, the loop wakes 288 times a day, but only
                    // the pass after 86400000 ms have elapsed starts a crawl.
                    if ((now_time_stamp - one_hour_time_stamp) > 0)
                    {
                        // run again after one day
                        one_hour_time_stamp	= now_time_stamp + 86400000L;

                        if (conn == null || conn.isClosed())
                        {
                            conn = getConnection(true);        // cursor connection
                        }

                        System.out.println("..PER 24 HOUR CONTENTS");

                        crawlingArtistFill(conn);
                    }
                }
                catch (Exception e)
                {
                    System.out.println(" caught a " + e.getClass() +
                            "\n with message: " + e.getMessage());
                }
                finally
                {
                    // The connection is closed and cleared after every pass, so each daily run
                    // opens a fresh one.
                    try
                    {
                        if (conn != null)
                            conn.close();
                    }
                    catch (Exception e11){}
                    conn = null;
                }
                if (daemonMode == false)
                {
                    break;
                }
                else
                {
                    try
                    {
                        Thread.sleep(sleep_time);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            while (true);
        }
        catch (Exception e)
        {
            System.out.println("===========================================================");
            e.printStackTrace();
        }
        System.out.println("===========================================================");
        logOut("END Myspace CRAWLER");
    }

    /**
     * Builds a TreeMap from range start to range end, then starts one worker per range in
     * ascending start order. It polls the shared Counter before each start so that at most
     * threadNum workers are started while the count is below that limit. It returns without
     * starting any worker if the range query fails; this includes a null connection, since
     * createStatement then throws inside the try.
     */
    public static void crawlingArtistFill(Connection conn)
    {
        int nStart = 100;
        int threadNum = 10;
        Statement stmt = null;
        ResultSet rs = null;
        TreeMap<Integer, Integer> treeMap = new TreeMap<Integer, Integer>();

        logOut("START Crawling URL and Genre of Artist.");

        Calendar startDate = Calendar.getInstance();
        nStart = (mStartID <= 0) ? 0 : mStartID;
        int nEnd = (mEndID <= 0) ? 0 : mEndID;
        threadNum = (mMaxThread <= 0) ? 10 : mMaxThread;

        // split the id space into ranges bounded by the ids the target query returns
        try
        {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(targetQuery);
            // Each returned id closes the current range and the next one starts just after it.
            // Example: with StartID 0, EndID 0 and ids 500 and 1200 returned, the map becomes
            // {0→500, 501→1200, 1201→0}.
            while (rs.next())
            {
                nEnd = rs.getInt("artist_id");
                treeMap.put(new Integer(nStart), new Integer(nEnd));
                nStart = nEnd + 1;
            }
            nEnd = (mEndID <= 0) ? 0 : mEndID;
            // The final range always runs from just past the last returned id to EndID, or is
            // open-ended when EndID is 0.
            treeMap.put(new Integer(nStart), new Integer(nEnd));
        }
        catch (Exception e)
        {
            System.out.println("crawlingArtistFill 1 : caught a " + e.getClass() +
                    "\n with message: " + e.getMessage());
            return;
        }
        finally
        {
            try{ if(rs != null) rs.close(); } catch (Exception ignored) {}
            try{ if(stmt != null) stmt.close(); } catch (Exception ignored) {}
        }

        // Connection settings and profileUrl are passed to each worker; threadNM and query are
        // overwritten for every range.
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("dbmsName", dbmsName);
        paramMap.put("dbDriver", dbDriver);
        paramMap.put("dbURL", dbURL);
        paramMap.put("dbUser", dbUser);
        paramMap.put("dbPass", dbPass);
        paramMap.put("profileUrl", profileUrl);

        try
        {
            Counter counter = new Counter();
            Iterator<Map.Entry<Integer, Integer>> iterator = treeMap.entrySet().iterator();

            String sQuery;
            int order = 1;
            while (iterator.hasNext())
            {
                boolean isRuned = false;
                Map.Entry<Integer, Integer> entry = iterator.next();
                nStart = entry.getKey();
                nEnd = entry.getValue();

                sQuery = "SELECT artist_id, artist_nm FROM m_artist ";
                // An end of 0 marks the open-ended last range, so that range uses >= instead of
                // BETWEEN.
                if (nEnd <= 0)
                {
                    sQuery += "WHERE artist_id>=" + nStart;
                }
                else
                {
                    sQuery += "WHERE artist_id BETWEEN " + nStart + " AND " + nEnd;
                }
                sQuery += " AND UniName is null";

                // wait until a worker slot is free
                while (!isRuned)
                {
                    int tNum = counter.get();

                    if (tNum < threadNum)
                    {
                        // Label such as THREAD[2:501]: the start order, then the range's first id.
                        paramMap.put("threadNM", "THREAD[" + order + ":" + nStart + "]");
                        paramMap.put("query", sQuery);

                        WorkerThread workerThread = new WorkerThread(counter, paramMap, mWorker);
                        workerThread.start();
                        order++;
                        isRuned = true;
                    }
                    else
                    {
                        // Re-checks the counter every 10 seconds while the limit is reached.
                        Thread.sleep(10 * 1000);
                    }
                }
            }

            // The measured time runs until the last worker is started; the method does not wait
            // for the workers to finish.
            Calendar endDate = Calendar.getInstance();
            long diffForDays = endDate.getTimeInMillis() - startDate.getTimeInMillis();
            logOut(">> Duration=" + diffForDays / 1000 + "Seconds");
            logOut("=== COMPLETED Crawling URL and Genre of Artist. ===");
        }
        catch (Exception e)
        {
            System.out.println("crawlingArtistFill 2 : caught a " + e.getClass() +
                    "\n with message: " + e.getMessage());
        }
    }

    public static void logOut(String str)
    {
        System.out.println((new Date()).toString() + "] " + str);
    }

    /**
     * Builds the JDBC URL for the configured DBMS: MySQL takes user and password as query
     * parameters, while MSSQL takes semicolon-separated properties plus selectMethod=cursor when
     * isServerCursor is true. Any other name falls back to the MySQL driver and a fixed local
     * database with the configured credentials.
     */
    public static Connection getConnection(boolean isServerCursor)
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
                String selectMethod = "";

                if (isServerCursor)
                {
                    selectMethod = ";selectMethod=cursor";
                }

                conn = DriverManager.getConnection(dbURL + selectMethod + ";user=" + dbUser + ";password=" + dbPass);
            }
            else{
                Class.forName("com.mysql.jdbc.Driver").newInstance();
                conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
            }
        }
        catch (Exception ex)
        {
            // Returns null on any failure, so callers must be able to handle a null connection.
            System.out.println("Indexd.getConnection : " + ex.getMessage());
        }
        return conn;
    }

    /**
     * Copies the five connection values from child elements of the given node into the static
     * fields, replacing the defaults.
     */
    public static void getConnectionData(Node connectionNode)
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
}
