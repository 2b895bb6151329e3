/*
 * Runs a polling loop that keeps database tables in step: main reads connection settings and a
 * blog selection query from an XML file. On each pass it opens a fresh JDBC connection and runs
 * the song-key job once its 10-minute deadline has passed and the blog job once its one-hour
 * deadline has passed, then closes the connection and sleeps. The jobs share state through static
 * fields: the connection settings from the config, a song-key watermark carried from run to run,
 * and the date stamp of the latest blog run. Helpers build a vendor filter from a settings table
 * and read or write text files.
 */
package com.weldatra.blogsync;

import com.weldatra.util.XMLUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.NodeList;

public class BlogSync {
    static String dbmsName = "MySQL";
    static String dbDriver = "com.mysql.jdbc.Driver";
    static String dbURL = "jdbc:mysql://db.example/appdb";
    static String dbUser = "dbuser";
    static String dbPass = "";
    /**
     * Set by blogSynchronization to the current day as yyyyMMdd; getStep compares a value of this
     * form with today.
     */
    static String executeDate = "";
    /**
     * Hour of day (0-23) from which getStep allows a new day's step; with 5, a day not yet run
     * returns 1 only from 05:00 on.
     */
    static int makeHour = 5;
    static String outputDir = "D:\\RawProject\\WebQBoxV10\\Tomcat-5.5.15\\webapps\\ROOT\\";
    /**
     * Song-key watermark: empty means the first run scans the last 10 minutes, "ALL" means a full
     * rescan, otherwise a "yyyy-MM-dd HH:mm:ss" lower bound for changed rows.
     */
    static String cySongkeyDate = "";
    /**
     * When false, main makes a single pass and exits instead of looping.
     */
    static boolean daemonMode = true;
    /**
     * Default blog selection, replaced by the SyncQuery element of the config; it must end inside
     * a WHERE clause because blogSynchronization may append " AND vendor in (...)".
     */
    static String syncQuery = "select vendor, blogid, permit from t_blog where permit>'D' and refreshdt<DATE_SUB(now(),INTERVAL 1 DAY)";


    /**
     * Main method
     */
    public static void main(String args[]) {
        Connection conn = null;
        // Sleep between passes defaults to 5 minutes (300000 ms) and is overridden by the third
        // argument.
        long milliSecond = 5*60*1000L;
        String strMilliSec = "300000";
        String confFile = "D:\\RawProject\\QBoxLib\\src\\blogsync.xml";

        try {
            //
            // 컨픽 파라미터를 각각 파일명, 총색경로, 데몬스레드 주기(millisecond)
            //
            if (args.length>0)
                confFile = args[0];
            if (args.length>1)
                outputDir = args[1];
            if (args.length>2)
                strMilliSec = args[2];
            //
            // to long
            //    
          try {
              milliSecond = Long.parseLong(strMilliSec);       	
          }
          catch (Exception e) {
              // An unparsable third argument falls back to one minute, not to the 5-minute
              // default.
              milliSecond = 1000*60;
          }
            //
            // Parsing Configration XML File
    		//
            logOut("START BLOG SYNCHRONIZATION");
            logOut("Parsing config xml : " + confFile);

                org.w3c.dom.Document xmldoc = XMLUtil.parseFromFile(confFile);
                org.w3c.dom.Element rootElement = xmldoc.getDocumentElement();

                // Connection
                NodeList conNodeList = rootElement.getElementsByTagName("Connection");
                // Without a Connection element the built-in connection defaults stay in effect.
                if (conNodeList.getLength()>0)
                    getConnectionData(conNodeList.item(0));

            // Built only after getConnectionData so that configured values are used; the password
            // travels in the URL query string.
            String strUrl = dbURL+"?user="+dbUser+"&password="+dbPass;

            // [SyncQuery] Content Synchronization
            syncQuery = XMLUtil.getTextValueOf(rootElement, "SyncQuery");

    		
            // Zero deadlines make both jobs run on the first pass.
            long oneMinTimeStamp = 0L;
            long tenMinTimeStamp = 0L;
            long oneHourTimeStamp = 0L;
            
    		while (true) {
    	        try {
            		long nowTimeStamp = System.currentTimeMillis();
            		
            		// Each deadline is the previous run's start plus the interval; with a 5-minute
            		// sleep, the 10-minute job runs about every second pass.
            		if ((nowTimeStamp-tenMinTimeStamp)>0L) {
            			tenMinTimeStamp = nowTimeStamp+(10*60*1000);

            			// Opened lazily so a pass where neither deadline has passed opens no
            			// connection.
            			if (conn==null)
                            conn = getConnection(strUrl);

       	                System.out.println("..PER 10 MINUTE CONTENTS");
            			
            			cyworldSongkeySynchronization(conn);
            		}

            		if ((nowTimeStamp-oneHourTimeStamp)>0L) {
            			oneHourTimeStamp = nowTimeStamp+(60*60*1000);

            			if (conn==null)
                            conn = getConnection(strUrl);

                        System.out.println("..PER 1 HOUR CONTENTS");
            			
            			blogSynchronization(conn);
            		}
            		
	            } catch(Exception e) {
	                System.out.println(" caught a " + e.getClass() +
	                 "\n with message: " + e.getMessage());
	            }	            
	            finally {
	              // The connection is closed and cleared after every pass, even after an
	              // exception, so each pass that runs a job reconnects.
	              try { if (conn != null) conn.close(); } catch (Exception ce) { }
	              conn = null;
	            }

	          if (!daemonMode)
	        	break;
	          else {
	            try {
					// An interrupt only cuts the sleep short; the loop goes on.
					Thread.sleep(milliSecond);
				} catch (InterruptedException e) {
				}
	          }
    		}
        }
        catch(Exception e) {
        	System.out.println("===========================================================");
        	e.printStackTrace();
        }

        System.out.println("===========================================================");
        logOut("END BLOG SYNCHRONIZATION");
    }

    /**
     * Song Key Synchronization
     */
    public static void cyworldSongkeySynchronization(Connection conn) {
        // Finds music entries changed since the watermark, and for each one whose current song key
        // differs from the stored one, writes the key to both key tables; the watermark advances
        // only when the whole job succeeds.
        PreparedStatement ptmt = null;
        Statement stmt =null;
        ResultSet rs=null;
        ResultSet rs2=null;
        String sQuery="";
        int recordCount = 0;

        try {
        	logOut("SONGKEY Synchronization Job Start.");

        	Calendar startDate = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // On the first run the scan window starts 10 minutes before now.
            if (cySongkeyDate.length()==0) {
                Calendar tempDate = startDate;
                tempDate.add(Calendar.MINUTE, -10);             // 10 minutes ago
            	cySongkeyDate = formatter.format(tempDate.getTime()); 
            }

            stmt = conn.createStatement();

            // Create Temporary Table
            // -- 코박스에서 음악이 바뀐 컨텐츠 리스트 추출
            sQuery = "drop table IF EXISTS t_cysongkey_tmp";
            // Drops any temporary table left by an earlier run that failed before its own drop.
            stmt.executeUpdate(sQuery);
            // Holds one row per musicID with its latest change time, so each changed entry is
            // processed once.
            sQuery  = "create table t_cysongkey_tmp ( musicID int not null default 0, " +
                      "updateDT datetime not null default '2006-12-01 00:00:00', "+
                      "KEY (musicID) ) ENGINE=MyISAM";
            stmt.executeUpdate(sQuery);

            if (cySongkeyDate.equals("ALL")) {
                sQuery  = "insert into t_cysongkey_tmp (musicID, updateDT) ";
                sQuery += "select musicID, max(dt) dt from t_bgmlist "+
                          "where vendor='cyworld' and musicID>0 group by musicID";
            }
            else {
                sQuery  = "insert into t_cysongkey_tmp (musicID, updateDT) ";
                sQuery += "select musicID, max(dt) dt from t_bgmlist "+
                          "where dt>'" + cySongkeyDate +"' "+
                          "and vendor='cyworld' "+
                          "and musicID>0 group by musicID";
            }
            // The watermark is pasted into the SQL text, so it must stay in the formatter's date
            // format or be "ALL".
            stmt.executeUpdate(sQuery);

            // Select Contents from Temporary Table
            sQuery = "select musicID, updateDT from t_cysongkey_tmp";
            rs = stmt.executeQuery(sQuery);

            // Select song key and update mode for each changed content
            sQuery  = "select b.musicID, b.songkey, ";
            // A missing t_cysongkey row gives a NULL songKey, so qMode is 'I' (insert); a row that
            // exists gives 'U' (update).
            sQuery += "if(c.songKey is null, 'I', 'U') qMode, ";
            // The comparison is NULL when no stored key exists, and IF treats NULL as false, so
            // isSame is 'N' and the insert path runs.
            sQuery += "if(c.songKey=b.songkey, 'Y', 'N') isSame ";
            sQuery += "from (select musicID, songkey from t_bgmlist ";
            sQuery += " where musicID=? and dt>=? limit 1) b ";
            sQuery += "left join t_cysongkey c on c.musicID=b.musicID";
            // Prepared once and rebound per musicID; the subquery takes one t_bgmlist row at or
            // after the recorded change time.
            ptmt = conn.prepareStatement(sQuery);

            while(rs.next()) {
            	int musicID = rs.getInt("musicID");
            	String updateDT = rs.getString("updateDT");

            	ptmt.setInt(1,musicID);	
            	ptmt.setString(2,updateDT);
            	
                // Defaults to "Y" so an ID whose lookup returns no row is logged as unchanged.
                String isSame="Y";
                rs2 = ptmt.executeQuery();
                if (rs2.next()) {
                    String songKey = rs2.getString("songkey");
                    String qMode = rs2.getString("qMode");
                    isSame = rs2.getString("isSame");

                    // Update t_cysongkey/t_bgmlist
                    if (isSame.equals("N")) {
                        // Example: stored key "A" and current key "B" give qMode 'U', isSame 'N',
                        // so t_cysongkey is updated, then every matching t_bgmlist row gets "B".
                        PreparedStatement uptmt = null;
                        try {
                            if (qMode.equals("U")) {
                                sQuery = "update t_cysongkey set songkey=? where musicID=? ";
                                uptmt = conn.prepareStatement(sQuery);
                                uptmt.setString(1, songKey);
                                uptmt.setInt(2, musicID);
                            }
                            else {
                                sQuery = "insert into t_cysongkey (musicID, songKey) values (?, ?)";
                                uptmt = conn.prepareStatement(sQuery);
                                uptmt.setInt(1, musicID);
                                uptmt.setString(2, songKey);
                            }
                            uptmt.executeUpdate();
                            // Closed before reassignment so the first statement is released before
                            // the t_bgmlist update is prepared.
                            try { uptmt.close(); } catch (Exception ce) { }
                            sQuery = "update t_bgmlist set songkey=? where ";
                            sQuery+= "musicID=? and vendor='cyworld'";
                            uptmt = conn.prepareStatement(sQuery);
                            uptmt.setString(1, songKey);
                            uptmt.setInt(2, musicID);
                            uptmt.executeUpdate();
                        }
                        finally {
                            try { if (uptmt != null) uptmt.close(); } catch (Exception ce) { }
                        }
                    }
                }
                try { if (rs2!=null) rs2.close(); } catch (Exception e) { }
                rs2 = null;
                
                System.out.println("  Refreshed SONGKEY <"+musicID+"> <"+(isSame.equals("N")?"Changed":"Unchanged")+">");

                recordCount++;
            }

            // Closed before stmt runs the drop, since executing on a Statement closes its open
            // ResultSet.
            try { if (rs!=null) rs.close(); } catch (Exception e) { }
            rs = null;
            
            // Drop the temporary table
            sQuery = "drop table IF EXISTS t_cysongkey_tmp";
            stmt.executeUpdate(sQuery);
            
            // The watermark becomes the start time of the run, so changes made while the job ran
            // fall inside the next window.
            cySongkeyDate = formatter.format(startDate.getTime());

            Calendar endDate = Calendar.getInstance();
            long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
            logOut(">> Count="+recordCount + " Duration="+(diff/1000)+"초");
        	logOut("=== SONGKEY Synchronization Job complete. ======");
        }
        catch(Exception e) {
            // On failure the watermark keeps its old value, so the next run scans the same window
            // again.
            System.out.println("SONGKEY Synchronization : caught a " + e.getClass() +
             "\n with message: " + e.getMessage());
        }
        finally {
          try { if (rs != null) rs.close(); } catch (Exception ce) { }
          try { if (rs2 != null) rs2.close(); } catch (Exception ce) { }
          try { if (stmt != null) stmt.close(); } catch (Exception ce) { }
          try { if (ptmt != null) ptmt.close(); } catch (Exception ce) { }
        }

    }


    /**
     * Blog Synchronization
     */
    public static void blogSynchronization(Connection conn) {
        Statement stmt =null;
        ResultSet rs=null;
        String sQuery="";

        try {
        	logOut("BLOG Synchronization Job Start.");

            // Set the Calendar date and time
			Calendar startDate = Calendar.getInstance();

			// Records today's date as yyyyMMdd in the shared executeDate.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            executeDate = formatter.format(startDate.getTime());

            stmt = conn.createStatement();
            // Returns "ALL", a comma-separated list of quoted vendor names, or an empty string
            // when the settings row is missing or has no flag set.
            String vendors = getPlaySite(conn);
            sQuery = syncQuery;
            // The filter is added only when some vendors are switched off.
            if (!vendors.equals("ALL")) {
                sQuery +=" AND vendor in ("+vendors+")";            	
            }

            int recordCount=0;

            // One BlogHome is reused for all rows; setBlog must come before refreshBlog for each
            // row.
            BlogHome blogHome = new BlogHome();

            rs = stmt.executeQuery(sQuery);
            while(rs.next()) {
                String vendor = rs.getString("vendor");
                String blogid = rs.getString("blogid");
                String permit = rs.getString("permit");
                
                blogHome.setBlog(vendor, blogid, permit);

                blogHome.refreshBlog(conn);

                // Prints the permit as held by blogHome after the refresh, which can differ from
                // the permit value selected.
                System.out.println("  Refreshed <"+vendor+"> <"+blogid+"> <"+blogHome.getPermit()+">");

                recordCount++;
            }

            Calendar endDate = Calendar.getInstance();
            long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
            logOut(">> Count="+recordCount + " Duration="+(diff/1000)+"초");
        	logOut("=== BLOG Synchronization Job complete. =========");
        }
        catch(Exception e) {
            System.out.println("BLOG Synchronization : caught a " + e.getClass() +
             "\n with message: " + e.getMessage());
        }
        finally {
          try { if (rs != null) rs.close(); } catch (Exception ce) { }
          try { if (stmt != null) stmt.close(); } catch (Exception ce) { }
        }

    }


    /**
    * Create a JDBC connection to the specified database
    * @param strUrl
    * @return Connection
    * @throws Exception
    */
   public static Connection getConnection(String strUrl) throws Exception {
        System.out.println("Connection DBMS...");
        // Loading the driver class registers it with DriverManager before the connection is
        // requested.
        Class.forName(dbDriver).newInstance();
        return DriverManager.getConnection(strUrl);
    }

    /**
    * Show log message with date/time stamp
    */
   public static void logOut(String str) {
      // Prefixes the message with the current date and time in Date.toString form.
      System.out.println(new java.util.Date().toString()+"] "+str);
   }

    /**
    * Select next execute step
    */
   public static int getStep(String execDate) {
   	   // An empty or null date means no step has run yet, so step 1 is returned at once.
   	   if ((execDate==null) || (execDate.length()==0))
       	return 1;
   	   
   	   int retStep = 0;
       Calendar cal = Calendar.getInstance();

       SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
       String dateStr = formatter.format(cal.getTime());

       // Returns 0 when the step already ran today; otherwise 1 only once the hour reaches
       // makeHour, for example 0 at 04:59 and 1 at 05:00.
       if (dateStr.equals(execDate))
       	retStep = 0;
       else if (makeHour<=cal.get(Calendar.HOUR_OF_DAY))
       	retStep = 1;
       else
       	retStep = 0;

       return retStep;
   }

   /**
    * Copies five child values of the Connection element into the static settings; if one lookup
    * throws, the fields assigned before it keep their new values and the rest keep their defaults.
    */
   public static void getConnectionData(org.w3c.dom.Node connectionNode) {
       try {
           dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");       
           dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
           dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
           dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
           dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");      
       }
       catch(Exception e) {
           e.printStackTrace();
       }
   }

   public static void dumpToFile(String filepath, String content, String charSet) {
       java.io.Writer writer=null;
       try {
           // Creates or overwrites the file; failures are printed and not rethrown.
           FileOutputStream fout = new FileOutputStream(filepath);
           writer = new OutputStreamWriter(fout, charSet);
           writer.write(content);
           writer.flush();
       } catch(Exception e) {
           System.out.println("dumpToFile:"+e.getMessage());           
       }
       finally {
           try { if (writer!=null) writer.close(); } catch (Exception e) { }
       }
   }

   public static java.lang.String readFromTextFile(String filepath, String charSet) {
       String textFile = "";
       java.io.BufferedReader reader = null;
       try {
           FileInputStream fin = new FileInputStream(filepath);
           reader = new BufferedReader(new InputStreamReader(fin,charSet));
           String strLine;
           StringBuffer sb = new StringBuffer();
           // readLine drops line terminators, so lines are joined with no separator: a file with
           // "a" and "b" on two lines yields "ab".
           while ((strLine = reader.readLine())!=null) {
               sb.append(strLine);
           }
           // Assigned only after the whole file is read, so any read error returns an empty
           // string.
           textFile = sb.toString();
       } catch(Exception e) {
           System.out.println("readFromTextFile: "+e.getMessage());           
       }
       finally {
           try { if (reader!=null) reader.close(); } catch (Exception e) { }
       }
       
       return textFile;
   }

   /**
    * getPlaySite
    */
   public static String getPlaySite(Connection conn) throws Exception {
       Statement stmt =null;
       ResultSet rs = null;
       String sQuery = "";

       // play site setting
       String vendors="";
       // Counts enabled vendor flags; all five set means no filter is needed.
       int siteCount=0;
       
       try {
           sQuery  = "SELECT naver, cyworld, paran, daumblog, daumplanet FROM t_playsite WHERE memberID='ALL'";
           stmt = conn.createStatement();
           rs = stmt.executeQuery(sQuery);
           if (rs.next()) {
               String Naver = rs.getString("naver");
               String Cyworld = rs.getString("cyworld");
               String Paran = rs.getString("paran");
               String Daumblog = rs.getString("daumblog");
               String Daumplanet = rs.getString("daumplanet");

               // Each flag equal to "Y" adds a quoted name, with a comma before every name after
               // the first; with only the first and third set, the result is the first and third
               // names, quoted and comma-joined.
               if (Naver.equals("Y")) {
                   if (vendors.length()>0)
                       vendors+=",";
                   vendors+="'naver'";
                   siteCount++;
               }
               
               if (Cyworld.equals("Y")) {
                   if (vendors.length()>0)
                       vendors+=",";
                   vendors+="'cyworld'";
                   siteCount++;
               }

               if (Paran.equals("Y")) {
                   if (vendors.length()>0)
                       vendors+=",";
                   vendors+="'paran'";
                   siteCount++;
               }

               if (Daumblog.equals("Y")) {
                   if (vendors.length()>0)
                       vendors+=",";
                   vendors+="'daumblog'";
                   siteCount++;
               }

               if (Daumplanet.equals("Y")) {
                   if (vendors.length()>0)
                       vendors+=",";
                   // The fifth column adds a value that differs from its column name, so the
                   // filter matches that stored vendor value.
                   vendors+="'daum'";
                   siteCount++;
               }
               
               // "ALL" tells blogSynchronization to leave the query unfiltered.
               if (siteCount==5)
                   vendors="ALL";
           }
       }
       catch(Exception e) {
           // Any failure, including a NULL flag column, is rethrown with the method name prefixed;
           // the caller's catch then ends the blog job for this pass.
           throw new Exception("getPlaySite : "+e.getMessage());
       }
       finally {
          try { if (rs != null) rs.close(); } catch (Exception ce) { }
          try { if (stmt != null) stmt.close(); } catch (Exception ce) { }
       }
       
       return vendors;
   }

    
}
