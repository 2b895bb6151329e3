/*
 * Runs one crawl worker on its own thread. The worker class is named at construction, created by
 * reflection in run, given a private copy of the parameters and then asked to crawl, and its
 * result and duration are logged. A shared Counter tracks live work: the constructor raises it,
 * and run lowers it in its finally block whether or not the crawl threw.
 */
package com.weldatra.qm;

import com.weldatra.util.Counter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CrawlThread extends Thread {
  Counter counter = null;
  HashMap<String, String> mParam;
  String mThreadNM;
  String mWorkerName;
  
  /**
   * The counter is raised when the object is built, not when the thread starts, so a CrawlThread
   * that is never started leaves it raised.
   */
  public CrawlThread(Counter counter, HashMap<String, String> paramMap, String workerName) {    
    this.counter = counter;
    this.counter.increase();
    
    copyParam(paramMap);
    mThreadNM = mParam.get("threadNM");
    if( mThreadNM==null ) mThreadNM = "Unnamed Thread";
    mWorkerName = workerName;
  }
  
  /**
   * Copies the entries into a new map so later changes to the caller's map do not reach this
   * thread. The keys and values themselves are the same strings.
   */
  private void copyParam(HashMap<String, String> paramMap) {
    mParam = new HashMap<String, String>();
    
    Map.Entry<String, String> entry;
    Iterator<Map.Entry<String, String>> iterator = paramMap.entrySet().iterator();
    while( iterator.hasNext() ) {
      entry = iterator.next();
      mParam.put(entry.getKey(), entry.getValue());
    }
  }
  
  public void run() {
    try{
      logOut("== <"+mThreadNM+"> Thread STARTED.");
      
      Calendar startDate = Calendar.getInstance();
      
      CrawlSite crawlSite = CrawlSite.create(mWorkerName);
      crawlSite.init(mParam);
      // The return value is only logged; CrawlMyspaceFill, for example, returns its count of
      // updated rows.
      int retVal = crawlSite.crawlWork();
      
      Calendar endDate = Calendar.getInstance();
      long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
      logOut(">> <"+mThreadNM+"> RETURN="+retVal+", Duration="+(diff/1000)+" Seconds");
      
      logOut("== <"+mThreadNM+"> COMPLETED.");
    }catch (Exception ex) {
        System.out.println("<"+mThreadNM+"> CrawlerMyspaceThread : caught a " + ex.getClass() +
            "\n with message: " + ex.getMessage());
    }finally{
      counter.decrease();
    }
  }
  
  public void logOut(String message) {
    System.out.println((new Date()).toString()+"] "+message);
  }
}
