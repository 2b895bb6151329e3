/*
 * Base for crawl jobs picked by class name at runtime: create instantiates the named subclass,
 * init stores its parameters, then crawlWork runs it.
 */
package com.weldatra.qm;

import java.util.HashMap;

public abstract class WorkerCrawl
{
	protected WorkerCrawl() {}
	
	public static WorkerCrawl create(String className) throws Exception {
		WorkerCrawl crawSite =  (WorkerCrawl) Class.forName(className).newInstance();
		return crawSite;
	}
	
    public void init(HashMap<String, String> paramMap) throws Exception {
    	this.paramMap = paramMap;
    }
    
    protected HashMap<String, String> paramMap;

    public abstract int crawlWork();
}
