/*
 * Base for crawl workers: a caller builds one by class name, hands it a parameter map through
 * init, then runs crawlWork.
 */
package com.weldatra.qm;

import java.util.HashMap;

public abstract class CrawlSite {
  protected HashMap<String, String> paramMap;
  
  protected CrawlSite() {
  }
  
  /**
   * The named class must be a CrawlSite subclass with a public no-argument constructor, or create
   * throws.
   */
  public static CrawlSite create(String className) throws Exception {
    CrawlSite crawSite = (CrawlSite) Class.forName(className).newInstance();
    
    return crawSite;
  }
  
  public void init(HashMap<String, String> paramMap) throws Exception {
    this.paramMap = paramMap;        
  }
  
  public abstract int crawlWork();
  
}
