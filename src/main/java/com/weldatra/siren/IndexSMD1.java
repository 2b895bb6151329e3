/*
 * Rebuilds search indexes from SQL, one configured section at a time, and can run once or repeat
 * with a pause between runs. For each selected section, makeIndexOfSection first removes changed
 * documents through a DocumentDeleter, then adds new ones through a DocumentIndexer fed by an
 * SQLSourceLoader. Each phase can run optional lock, select and completion statements, and any
 * statement whose text is "NOOP" is skipped. The shared conf object supplies the section map, base
 * directory, connections and image URLs, so main calls parseConfig before the indexing loop. The
 * remaining methods write a success marker, write a JSP file of index path variables, and check
 * over HTTP whether both images of a pair exist.
 */
package com.weldatra.siren;

import com.weldatra.lucene.DocumentBuilder;
import com.weldatra.lucene.DocumentDeleter;
import com.weldatra.lucene.DocumentIndexer;
import com.weldatra.lucene.SQLSourceLoader;
import com.weldatra.siren.analysis.SirenAnalyzer;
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

/**
 *
 * @Brief : 음악 시범서비스용 인덱싱
 * @Launcher: java IndexSMD1 configxml [all|sectionName] [deamon|batch] [millisec]
 *
 */
public class IndexSMD1 {
    /**
     * Set only through setIndexDate; getIndexStep reads it, and an empty value means no index date
     * has been recorded yet.
     */
    String curIndexDate = "";
    IndexSMDConf conf = null;

    /**
     * parseConfig reuses this instance and creates a new one only if conf has become null.
     */
    public IndexSMD1() {
        conf = new IndexSMDConf();
    }

    /**
     * 로그 문자열 출력
     * @param message String : 문자열
     * @return void
     */
    public void logOut(String message) {
        // Each log line is the current Date's toString, then "] ", then the message.
        System.out.println(new Date().toString()+"] "+message);
    }

    /**
     * DB Connection 반환
     * @param isServerCursor boolean : true or false
     * @return Connection : DB Connection Object
     */
    public Connection getConnection(boolean isServerCursor) {
        return conf.getConnection(isServerCursor);
    }

    /**
     * The YMD argument is not used, so every date maps to the same directory: conf.indexBaseDir
     * passed through TextHandler.replace with "?" and "". Callers append file names directly, so
     * the configured base must end with a path separator.
     */
    public String getBaseIndexDirectory(String YMD) {
        return TextHandler.replace(conf.indexBaseDir,"?","");
    }

    /**
     * 색인성공 파일생성
     * @return void
     */
    public void makeSuccessFile(String dirDate) throws IOException {
        // checkIndexDirectory looks for this same file name, so the two must stay in step.
        String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";
        File file = new File(fileName);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write("success".getBytes());
        fos.close();
    }

    /**
     * 색인디렉토리 설정파일 생성
     * @param  dateYMD String : "YYYYMMDD"
     * @return void
     */
    public void makeIndexConfigFile(String dateYMD) {
        String jspFileName = conf.jspFileName;

        // With no JSP file configured, the method returns without writing anything.
        if(jspFileName==null||jspFileName.length()==0) {
            return ;
        }

        StringBuffer bufJSP = new StringBuffer();
        String baseIndexDir = getBaseIndexDirectory(dateYMD);
        // Each backslash is doubled so a Windows path can sit inside a Java string literal in the
        // JSP. For example, D:\idx\ becomes D:\\idx\\.
        baseIndexDir = TextHandler.replace(baseIndexDir,"\\","\\\\");

        try {
            bufJSP.append("<%\n");

            HashMap sectionMap = conf.getSectionMap();
            HashMap hashMap = null;
            String sectionNM = null;
            String indexFile = null;
            String locationName = null;

            // Writes one declaration per section. For example, LocationName song and IndexFile
            // song_idx give String song="<base>song_idx";. HashMap iteration order is unspecified,
            // so the line order can change from run to run.
            for (Iterator iterator = sectionMap.keySet().iterator(); iterator.hasNext(); ) {
                sectionNM = (String) iterator.next();
                hashMap = (HashMap)sectionMap.get(sectionNM);

                indexFile            = (String)hashMap.get("IndexFile");
                locationName         = (String)hashMap.get("LocationName");
                bufJSP.append("    String "+locationName+"=\""+baseIndexDir+ indexFile+"\";\n" );
            }

            bufJSP.append("%>\n");
            // The file is written in euc-kr. Any exception is dropped by the empty catch, so a
            // failure produces no file and no log line.
            dumpToFile(jspFileName, bufJSP.toString(),"euc-kr" );
        } catch(Exception e) {
        }
    }

    /**
     * 파일 생성
     * @param  filepath file path
     * @param  content String File Content
     * @param  encoding String
     * @return void
     */
    public void dumpToFile(String filepath, String content, String encoding ) {
        FileOutputStream fout;
        Writer writer;

        try {
            // An existing file at filepath is replaced. close() flushes the writer, and errors are
            // printed rather than thrown.
            fout = new FileOutputStream( filepath );
            writer = new OutputStreamWriter(fout, encoding);
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            System.out.println("dumpToFile:"+e.getMessage());
        }
    }

    /**
     * 섹션단위 색인생성
     * @param  runSectionNM String : all 또는 SECTION명
     * @return void
     */
    public void makeIndexOfSection(String runSectionNM ) {
        // One connection and one scrollable statement are shared by all sections in a run. They
        // are opened lazily on the first matching section and closed in the outer finally.
        Connection conn=null;
        Statement stmt=null;
    PreparedStatement pstmt = null;
        ResultSet rs=null;
        HashMap hashMap = null;
        HashMap sectionMap = null;
        String sectionNM = null;
        String indexFileName = null;
        String docIndexerName = null;
        String docBuilderName = null;
        String docDeleterName = null;
        String selectForNew = null;
        String detailForNew = null;
        String completeNew = null;
        String selectForDelete = null;
        String completeDelete = null;
    int processCount = 0;
        int lockCount = 0;

        try {
            /* 섹션정보 */
            sectionMap = conf.getSectionMap();
            String lockForNew = null;
            String lockForDelete = null;

            Date startDate = null;

            // 섹션명이 all이면 전체색인, 특정섹션이면 특정섹션색인
            for (Iterator iterator = sectionMap.keySet().iterator(); iterator.hasNext(); ) {
                sectionNM = (String) iterator.next();

                    // runSectionNM is compared to "all" exactly, but main lowercases it, so "ALL"
                    // also works. Section names are matched ignoring case.
                    if( runSectionNM.equals("all") || runSectionNM.equalsIgnoreCase(sectionNM) ) {
                    System.out.println( "\n== Started to Indexing : "+sectionNM);

                    hashMap = (HashMap)sectionMap.get(sectionNM);
                    indexFileName        = (String)hashMap.get("IndexFile");
                    // The index path is the base directory plus IndexFile, and no date is part of
                    // it.
                    indexFileName        = getBaseIndexDirectory("")+indexFileName;
                    logOut("Indexing : "+indexFileName);

                    // A connection that is missing or closed is reopened, and the old statement is
                    // closed first so it is not left open.
                    if( conn == null || conn.isClosed()) {
                try {if(stmt!=null) stmt.close(); }catch(Exception ee){}
                        conn = getConnection(true);
                        // The statement is scroll-insensitive and read-only. getConnection(true)
                        // passes the server-cursor flag.
                        stmt =  conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                    }

                    startDate = new Date();
                    /*
                     * -------- 변화된 자료 삭제 및 추가 ---------------
                     */
                    /* 삭제대상 Table Lock*/
                    lockForDelete = (String)hashMap.get("LockForDelete");
                    // The text "NOOP" means skip the step. Otherwise the update count is kept as
                    // lockCount for the summary line. A missing key makes equals throw, and the
                    // outer catch then ends the whole run.
                    if (!lockForDelete.equals("NOOP")) {
                        lockCount = stmt.executeUpdate(lockForDelete);
                        logOut("Lock Deleting records : "+lockCount);
                    } else {
                        lockCount = 0;
                    }

                    // 삭제 문서 리더 Class Name
                    docDeleterName = (String)hashMap.get("DocumentDeleter");
                    // The deleter class is loaded by name and needs a public no-argument
                    // constructor. A load failure escapes to the outer catch and stops the
                    // remaining sections.
                    DocumentDeleter deleter = (DocumentDeleter)Class.forName(docDeleterName).newInstance();

                    /* 삭제대상 Query 실행 */
                    selectForDelete = (String)hashMap.get("SelectForDelete");

                    // Errors in the delete phase are caught here, so the add phase for the same
                    // section still runs.
                    try {
                        // 삭제대상 Query가 NOOP이면 Skip
                        if( !selectForDelete.equals("NOOP")) {
                            rs = stmt.executeQuery(selectForDelete);

                            // 색인 파일 오픈
                            logOut("Deleting documents...");
                            deleter.openIndex(indexFileName);
                            deleter.setIndexName(sectionNM);

                            // 색인문서 삭제
                            processCount = deleter.deleteIndex(rs);
                        }

                        // 삭제완료 표시 Update
                        completeDelete = (String)hashMap.get("CompleteDelete");
                        // CompleteDelete runs even when SelectForDelete is "NOOP".
                        if( !completeDelete.equals("NOOP")) {
                            logOut("Unlock Deleting records");
                            processCount = stmt.executeUpdate(completeDelete);
                        }

                        System.out.print("=== Complete Deleting Index ["+sectionNM+"] : "+lockCount+"/"+processCount);
                        Date endDate = new Date();
                        System.out.println("  [Elepsed "+((endDate.getTime()-startDate.getTime())/1000) +" Seconds]");
                    } catch(Exception e) {
                        System.out.println("Deleting Index ERROR : "+e.getMessage());
                    } finally {
                        // 색인 파일 클로즈
                        deleter.closeIndex();
                        /* ResultSet 종료 */
                        try{ if( rs != null) rs.close(); } catch (Exception e_rs) {}
                        // rs is set to null so that the outer finally does not close it a second
                        // time.
                        rs = null;
                    }

                    /*
                     * -------- 변화된 자료를 추가 ---------------
                     */
                    startDate = new Date();

                    /* 처리대상 Table Lock */
                    lockForNew = (String)hashMap.get("LockForNew");
                    if (!lockForNew.equals("NOOP")) {
                        lockCount = stmt.executeUpdate(lockForNew);
                        logOut("Lock Building records : "+lockCount);
                    } else  {
                            lockCount = 0;
                    }

                    /* 색인 기본내용 Query */
                    selectForNew = (String)hashMap.get("SelectForNew");
                    // This query sits outside the inner try, so a failure here goes to the outer
                    // catch and no further sections are indexed.
                    rs = stmt.executeQuery(selectForNew);

                    // 상세 Query가 NOOP이 아니면 PreparedStatement 생성
                    detailForNew = (String)hashMap.get("DetailForNew");
                    // The detail statement is optional. When it is "NOOP", the loader receives a
                    // null PreparedStatement.
                    if( detailForNew.equals("NOOP") ) pstmt = null;
                    else pstmt = conn.prepareStatement(detailForNew);

                    // 색인문서 생성기 Class Name
                    docBuilderName = (String)hashMap.get("DocumentBuilder");
        
                    // 색인파일 쓰기 Class Name
                    docIndexerName = (String)hashMap.get("DocumentIndexer");
                /* 색인작성기 Class객체 생성 */
            DocumentIndexer indexer = (DocumentIndexer)Class.forName(docIndexerName).newInstance();
                // Like the deleter, both classes are created by reflection and need public
                // no-argument constructors.
                DocumentBuilder builder = (DocumentBuilder)Class.forName(docBuilderName).newInstance();
                
                // RS + 디테일 색인 문서 생성기
                SQLSourceLoader loader = new SQLSourceLoader(rs,builder,pstmt);

                logOut("Building documents...");
                    // The index is opened with SirenAnalyzer(true) before the try, so an open
                    // failure skips the inner catch and finally and ends the run.
                    indexer.openIndex(indexFileName, new SirenAnalyzer(true));
                    indexer.setIndexName(sectionNM);

                    try {
                        // This count is logged as the number of documents added, then replaced by
                        // the CompleteNew update count when that statement runs.
                        processCount = indexer.makeIndex(loader);
                        logOut(processCount+" documents added" );

                        /* 완료표시 Update */
                        completeNew = (String)hashMap.get("CompleteNew");
                        if( !completeNew.equals("NOOP")) {
                            logOut("Unlock Building records");
                            processCount = stmt.executeUpdate(completeNew);
                        }

                        System.out.print("=== Complete Building Index ["+sectionNM+"] : "+lockCount+"/"+processCount);
                        Date endDate = new Date();
                        System.out.println("  [Elepsed "+((endDate.getTime()-startDate.getTime())/1000) +" Seconds]");
                    } catch(Exception e) {
                        System.out.println("Building Index ERROR : "+e.getMessage());
                e.printStackTrace();
            } finally {
                    Date startDate1 = new Date();

                    // The close time is measured on its own and reported in whole seconds, so a
                    // close under one second prints 0.
                    indexer.closeIndex();

                    Date endDate1= new Date();
                System.out.println("===== Index ["+sectionNM+"] CLOSING Elepsed "+((endDate1.getTime()-startDate1.getTime())/1000) +" Seconds]");

                // ResultSet 종료
                try{ if( rs != null) rs.close(); } catch (Exception e_rs) {}
                // rs and pstmt are set to null so the outer finally does not close them again.
                rs = null;
                    try{ if( pstmt != null) pstmt.close(); } catch (Exception e_rs) {}
                    pstmt = null;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(" caught a " + e.getClass() +
                           "\n with message: " + e.getMessage());
        e.printStackTrace();
    } finally {
            // The connection is closed after every run, so each daemon cycle opens a fresh one.
            try{ if( rs != null) rs.close(); } catch (Exception e) {}
            try{ if( stmt != null) stmt.close(); } catch (Exception e) {}
            try{ if( pstmt != null) pstmt.close(); } catch (Exception e) {}
        try{ if( conn != null) conn.close(); } catch (Exception e) {}
    }
    }

    public void setIndexDate(String indexDate) {
        curIndexDate = indexDate;
    }
    public String getIndexDate() {
        return curIndexDate;
    }

    /**
     * 지정된 날짜의 색인디렉토리가 존재하는 지 확인.
     * @param  calendar java.util.Calendar : 대상 Calendar 객체
     * @return String : 없는경우 빈문자열, 있는경우 YYYYMMDD
     */
    public String checkIndexDirectory(Calendar calendar) {
        // getBaseIndexDirectory ignores the formatted date, so the same marker file is checked for
        // any calendar. The date string is returned only if that file exists; otherwise the result
        // is "".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateYMD = formatter.format(calendar.getTime());
        String fileName =  getBaseIndexDirectory(dateYMD) + "qboxindex.ok";

        File file = new File(fileName);
        if (file==null||!file.isFile()) {
            dateYMD = "";
        }
        return dateYMD;
    }

    /**
     * 오늘날짜에 해당하는 색인디렉토리 존재여부 및 Step 확인
     * @param  indexDate String : 체크대상 날자
     * @return int
     *            1 : 당일 색인이 존재, 색인할 시간이 아님
     *            0 : 색인이 가능한 시간
     */
    public int getIndexStep(String indexDate) {
        // Returns 1 when indexDate is today's yyyyMMdd. Otherwise it returns 0 when the current
        // hour equals conf.makeHour. Outside that hour it returns 0 if curIndexDate is empty and 1
        // if not.
        if(indexDate==null)
            indexDate = "";

        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String strToday = formatter.format(calendar.getTime());

    // 1. 오늘 색인이 있는지 체크
    int step = 1;
    if( strToday.equals(indexDate) ) {
        step = 1;
    // 2. 오늘 생성시간인지 확인
    } else if ( conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY)) {
        step = 0;

    // 3. 가능한 가장 최신의 색인이라도 있는지 확인
    } else {
            // 4. 없으면 0
            if( curIndexDate.length()==0) {
            step = 0;
            // 5. 있으면 1
            } else {
            step = 1;
        }
    }
    return step;
    }

    /**
     * 이미지 존재유무 확인
     * @param  httpClient HttpClient
     * @param  jacketLarge String 대자이미지
     * @param  jacketSmall String 소자이미지
     * @return String : "SUCCESS", "FAILURE" 또는 오류메시지
     */
    public String isExistImageWithHttp(HttpClient httpClient, String jacketLarge, String jacketSmall) {
        GetMethod getMethod = null;
        String processMsg = "FAILURE";
        // The image names are expanded to full URLs by conf.getImageFullPath with the flag false.
        String largeFull = conf.getImageFullPath(jacketLarge,false);
        String smallFull = conf.getImageFullPath(jacketSmall,false);

        try {
                getMethod = new GetMethod(largeFull);
                // The small image is requested only when the large one returns 200. Any other
                // status leaves the result as "FAILURE".
                int statusCode = httpClient.executeMethod(getMethod);

                // 대자이미지가 없으면 소자이미지 필요없다.
                if (statusCode == HttpStatus.SC_OK) {
                    // The first request is released before getMethod is replaced, because the
                    // finally block releases only the last one.
                    getMethod.releaseConnection();

                    getMethod = new GetMethod(smallFull);
                    statusCode = httpClient.executeMethod(getMethod);

                    // 대,소자 이미지가 있을때만 SUCCESS
                    if (statusCode == HttpStatus.SC_OK) {
                        processMsg = "SUCCESS";
                    }
                }
            } catch (HttpException e) {
                // Exceptions are returned as message text instead of being thrown, so callers must
                // compare the result with "SUCCESS".
                processMsg = "Fatal protocol violation: " + e.getMessage();
            } catch (IOException e) {
                processMsg = "Fatal transport error: " + e.getMessage();
            } finally {
                if( getMethod != null) getMethod.releaseConnection();
            }
        return processMsg;
    }

    /**
     * 이미지 존재유무 확인
     * @param  jacketLarge String 대자이미지
     * @param  jacketSmall String 소자이미지
     * @return String : "SUCCESS", "FAILURE" 또는 오류메시지
     */
    public String isExistImageWithURL(String jacketLarge, String jacketSmall) {
        String processMsg = "FAILURE";

        String largeFull = conf.getImageFullPath(jacketLarge,false);
        String smallFull = conf.getImageFullPath(jacketSmall,false);

        try {
            // 대자이미지 처리 스태프
            URL largeURL = new URL(largeFull);
            URLConnection conn = largeURL.openConnection();
            String contentType = conn.getContentType();
            ((HttpURLConnection) conn).disconnect();
            // A null content type becomes "" so the startsWith check gives FAILURE instead of
            // throwing.
            if (contentType==null) {
                System.out.println("========================== ContentType is null: "+largeFull);
                contentType="";
            }

            if( contentType.startsWith("image")) {
                // 소자이미지에 Caching 설정해제
                URL smallURL = new URL(smallFull);
                conn = smallURL.openConnection();
                // Caching is turned off only for the small-image request.
                conn.setUseCaches(false);
                contentType = conn.getContentType();
                ((HttpURLConnection) conn).disconnect();

                // 대,소 이미지 모두 있어야 SUCCESS
                if( contentType != null && contentType.startsWith("image")) {
                    processMsg = "SUCCESS";
                }
            }
        }
        catch (MalformedURLException me) {
            processMsg = "== MalformedURLException : "+me.getMessage();
        } catch (IllegalArgumentException ae) {
            processMsg = "== IllegalArgumentException : "+ae.getMessage();
        } catch (FileNotFoundException fe) {
            processMsg = "== FileNotFoundException : "+fe.getMessage();
        } catch (IOException ie) {
            processMsg = "== IOException : "+ie.getMessage();
        ie.printStackTrace();
        }
        return processMsg;
    }

    /**
     * Config Xml Parse
     * @param  configXml String : Index 설정파일
     * @param  isPrintSection boolean : 섹션데이터 출력유무
     * @return void :
     */
    public void parseConfig(String configXml, boolean isPrintSection ) {
    // A null conf is rebuilt here before parsing, so this method also works after conf has been
    // cleared.
    if(conf==null) {
            conf = new IndexSMDConf();
        }

        /* IndexConfig Parsing */
        conf.parseConfig(configXml);

        /* Config xml에 등록된 데이터 출력*/
        if( isPrintSection ) {
            // When isPrintSection is true, the parsed section entries are printed to standard
            // output.
            conf.printSectionElement(System.out);
        }
        logOut("Index base Dir : "+conf.indexBaseDir);
    }

    /**
     * MAIN함수
     * @param args java IndexSMD1 configxml [all|sectionName] [deamon|batch] [millisec]
     * @return void
     */
    public static void main(String[] args) {
        // Launcher Parameters
        String runSectionNM = "all";
        String strMode = "batch";
        String strMilliSec = "30000";
        // This built-in path is used only when no arguments are given.
        String configXml = "D:\\RawProject\\QBoxLib\\src\\IndexSMMD1.xml";

        try {
            String usage = "java "+IndexSMD1.class.getName() + " configxml [all|sectionName] [deamon|batch] [millisec]";

            if (args.length > 0) configXml = args[0];
            // The section name and mode are lowercased, so later comparisons with "all" and
            // "batch" do not depend on case.
            if (args.length > 1) runSectionNM = args[1].toLowerCase();
            if (args.length > 2) strMode = args[2].toLowerCase();
            if (args.length > 3) strMilliSec = args[3];

            long sleepMilliSec = 1000*30; // 기본 30초
            // A value that does not parse leaves the 30-second default in place.
            try { sleepMilliSec = Long.parseLong(strMilliSec); } catch(Exception e) {}

            // 최소 10초,
            if( sleepMilliSec < 1000L*10) {
                // The pause has a floor of ten seconds. For example, "5000" becomes 10000.
                sleepMilliSec = 1000L*10;
            }

            /**
             * IndexSMD기본 설정
             **/
            IndexSMD1 indexSMD = new IndexSMD1();
            indexSMD.logOut("START Indexing Music MetaDB daemon");
        indexSMD.logOut("Parsing config xml : "+configXml);
        indexSMD.parseConfig(configXml,true);

        while(true) {
            try { 
                    /**
                     * 색인생성
                     ***/
                indexSMD.makeIndexOfSection(runSectionNM);
                    // Only "batch" ends the loop after one run. Any other mode, such as "deamon",
                    // repeats forever.
                    if(strMode.equalsIgnoreCase("batch")) {
                            break;
                        }
    
                    /**
                     * sleep Time만큼 대기
                     ***/
                indexSMD.logOut("Job complete.");
                    // The pause happens after each completed run. An exception here or in indexing
                    // is logged and the loop goes on.
                    Thread.sleep(sleepMilliSec);
                } catch (Exception e) {
                        indexSMD.logOut("Stop Indexing MetaDB daemon : caught a " + e.getClass() +
                        "\n with message: " + e.getMessage());
                        e.printStackTrace();
                }
        }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Reached only when batch mode leaves the loop or when setup before the loop throws.
            System.out.println("Finished Indexing MetaDB daemon.");
            System.out.println();
        }
    }
}
