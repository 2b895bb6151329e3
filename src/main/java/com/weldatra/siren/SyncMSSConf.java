/*
 * Loads a sync configuration XML into fields and maps, which other code reads through the getters.
 * parseConfig drives the loading: it records the file path, takes the database settings from the
 * first Connection element, and normalizes the index directory and build hour. For each Playable
 * and ISEml element it stores four child values under the element's name attribute. getConnection
 * then opens a JDBC connection from those settings, and printHashMap prints nested maps with
 * indentation.
 */
package com.weldatra.siren;

import com.weldatra.util.XMLUtil;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncMSSConf {
	String dbmsName = "MySQL";
	String dbDriver = "com.mysql.jdbc.Driver";
	String dbURL = "jdbc:mysql://localhost/qbox";
	String dbUser = "qbox";
	String dbPass = "";	
	
	/**
	 * Outer key is an element's name attribute; the inner map holds Group, DataType, SelectData
	 * and NoticeURL. A repeated name replaces the earlier entry.
	 */
	HashMap<String, HashMap<String, String>> playableMap = null;
	HashMap<String, HashMap<String, String>> isemlMap = null;
	
	int makeHour = 4;
	String indexBaseDir="";
	String configXMLFile="";
	
	public SyncMSSConf() {
		playableMap = new HashMap<String, HashMap<String, String>>();
		isemlMap = new HashMap<String, HashMap<String, String>>();
	}

    public HashMap<String, HashMap<String, String>> getPlayableMap() {    	
    	return playableMap;
    }
    
    public HashMap<String, HashMap<String, String>> getIsemlMap() {
    	return isemlMap;
    }
    
    public String getConfigXMLFile() {
    	return configXMLFile;
    }
    
    public int getMakeHour() {
    	return makeHour;
    }
    
    public String getIndexBaseDir() {
    	return indexBaseDir;
    }
        
    /**
     * The maps are never cleared here, so calling this again merges new entries over the old ones.
     */
    public void parseConfig(String configXml) {
    	configXMLFile = configXml;
    	try {
	    	Document xmldoc = XMLUtil.parseFromFile(configXml);
			Element rootElement = xmldoc.getDocumentElement();
			NodeList nodeList = rootElement.getElementsByTagName("Connection");
	        if( nodeList.getLength()>0 )
	            getConnectionData(nodeList.item(0));

	        indexBaseDir = XMLUtil.getTextValueOf(rootElement, "IndexBaseDir");
	        if( indexBaseDir==null || indexBaseDir.length()==0 )
	        	indexBaseDir = "D:\\qbox\\indices?\\";
	        // Adds a trailing separator so callers can append file names directly; on Windows
	        // "idx" becomes "idx\", and a value already ending in one is left alone.
	        if( indexBaseDir.charAt(indexBaseDir.length()-1)!= File.separatorChar)
	        	indexBaseDir = indexBaseDir+File.separator;
	        
	        String szMakeHour = XMLUtil.getTextValueOf(rootElement, "MakeHour");
	        // A missing or non-numeric MakeHour resets the hour to 4.
	        try { makeHour = Integer.parseInt(szMakeHour); } catch(Exception e) { makeHour = 4; }
	        
	        nodeList = rootElement.getElementsByTagName("Playable");
			for( int i=0; i<nodeList.getLength(); i++ ) {
				String playableNM = XMLUtil.getAttrTextValueOf(nodeList.item(i), "name");
				HashMap<String, String> hashMap = getPlayableData(nodeList.item(i));
				playableMap.put(playableNM, hashMap);
			}
			nodeList = rootElement.getElementsByTagName("ISEml");
			for( int i=0; i<nodeList.getLength(); i++ ) {
				String isemlNM = XMLUtil.getAttrTextValueOf(nodeList.item(i), "name");
				// ISEml elements are read with the same four-field reader as Playable ones.
				HashMap<String, String> hashMap = getPlayableData(nodeList.item(i));
				isemlMap.put(isemlNM, hashMap);
			}			
    	} catch(Exception e) {
    		System.out.println("parseConfig : " + e.getMessage());
    		e.printStackTrace();
    	}
    }

    /**
     * If a lookup throws, the keys stored up to that point are returned.
     */
    public HashMap<String, String> getPlayableData(Node node) {
    	HashMap<String, String> hashMap = new HashMap<String, String>();
    	
        try {
        	String xmlValue;
            
            xmlValue = XMLUtil.getTextValueOf(node, "Group");
            hashMap.put("Group", xmlValue);
            
            xmlValue = XMLUtil.getTextValueOf(node, "DataType");
            hashMap.put("DataType", xmlValue);
            
            xmlValue = XMLUtil.getTextValueOf(node, "SelectData");
            hashMap.put("SelectData", xmlValue);
            
            xmlValue = XMLUtil.getTextValueOf(node, "NoticeURL");
            hashMap.put("NoticeURL", xmlValue);
        } catch (Exception e) {
            System.out.println(" caught a " + e.getClass() +"\n with message: " + e.getMessage());
            e.printStackTrace();
        }
        return hashMap;
    }

    public void getConnectionData(Node connectionNode) {
    	try {
    		dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
    		dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
            dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
            dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
            dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");            
    	} catch(Exception e) {
    		System.out.println(" getConnection error: ");
    		e.printStackTrace();
    		System.out.println("===== END getConnection ERROR =====");
    	}
    }

    /**
     * isServerCursor matters only for MSSQL, where it adds selectMethod=cursor; the other branches
     * ignore it. Any failure is printed and yields null.
     */
    public Connection getConnection(boolean isServerCursor){
    	Connection conn = null;
        
        try {
    		if( dbmsName.equals("MySQL") ) {
    			Class.forName(dbDriver).newInstance();
    			conn = DriverManager.getConnection(dbURL+"?user="+dbUser+"&password="+dbPass);
    		} else if( dbmsName.equals("MSSQL") ) {
    			Class.forName(dbDriver).newInstance();
    			String selectMethod = "";
    			if( isServerCursor )
    				selectMethod = ";selectMethod=cursor";
    			conn = DriverManager.getConnection(dbURL+selectMethod+";user="+dbUser+";password="+dbPass);    			
    		} else {
    			Class.forName("com.mysql.jdbc.Driver").newInstance();
    			conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user="+dbUser+"&password="+dbPass);
    		}
        } catch (Exception ex) {
            System.out.println("Indexd.getConnection : " + ex.getMessage());
        } 
        return conn;
    }
    
    /**
     * Expects each value to be a String or a map whose class name ends in "HashMap". Maps are
     * printed recursively with two more spaces of indent per level; a null value, or a value of
     * any other type, throws.
     */
    public void printHashMap(PrintStream out, HashMap<String, Object> hashMap, String gap) {
    	out.println(gap+"---------------------------------------------");
    	Iterator<String> iterator = hashMap.keySet().iterator();
    	while( iterator.hasNext() ){
    		String strKey = iterator.next();
    		Object obj = hashMap.get(strKey);
    		if( obj.getClass().getName().endsWith("HashMap") ) {
    			out.println(gap+"HashMap Name :"+strKey);
    			printHashMap(out, (HashMap<String, Object>)obj, gap+"  ");
    		} else out.println(gap+strKey+":"+(String)obj);    		    		
    	}
    	out.println(gap+"---------------------------------------------");
    }
}
