/*
 * Loads an indexing configuration from an XML file and makes it available through getters, a JDBC
 * connection factory and image URL builders. parseConfig is the entry point. It reads the first
 * Connection element into the database fields, then the URL, directory, hour, thread-count and JSP
 * settings, and finally one map per Section element into sectionMap. Every field starts with a
 * built-in default, so calls made before parseConfig, or after a parse that failed early, see
 * those defaults. getConnection, getImageFullPath and getJacketFullPath read the fields that
 * parseConfig sets, so they belong after it.
 */
package com.weldatra.siren;

import com.weldatra.util.XMLUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexSMDConf {

	
	String dbmsName = "MySQL";
	String dbDriver = "com.mysql.jdbc.Driver";
	String dbURL = "jdbc:mysql://localhost/appdb";
	String dbUser = "appuser";
	String dbPass = "";

	/**
	 * Keyed by each Section element's name attribute; each value is the map built by
	 * getMapOfSection. It is created once in the constructor and never cleared, so a second
	 * parseConfig adds to or replaces entries rather than starting fresh.
	 */
	HashMap<String,Object> sectionMap = null;
	/**
	 * Default hour, also restored whenever MakeHour is missing or not an integer.
	 */
	int makeHour = 4;
	String indexBaseDir = "";
	String jspFileName = "";
	String configXMLFile = "";
	String imageURL = "http://images.example:9090";
	String jacketURL = "";
	/**
	 * Default thread count, also restored whenever MaxThread is missing or not an integer.
	 */
	int maxThreadCNT = 3;

	public IndexSMDConf() {
		sectionMap = new HashMap<String,Object>();
	}

	public HashMap<String, Object> getSectionMap() {
		return sectionMap;
	}

	public int getMakeHour() {
		return makeHour;
	}

	public String getIndexBaseDir() {
		return indexBaseDir;
	}

	public String getJspFileName() {
		return jspFileName;
	}

	public String getConfigXMLFile() {
		return configXMLFile;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getJacketURL() {
		return jacketURL;
	}

	public int getMaxThreadCNT() {
		return maxThreadCNT;
	}

	/**
	 * All steps share one try block, so an exception stops the remaining steps and leaves later
	 * fields at their previous values; the error is printed, not rethrown.
	 */
	public void parseConfig(String configXml) {
		configXMLFile = configXml;
		
		try {
			
			Document xmldoc = XMLUtil.parseFromFile(configXml);
			Element rootElement = xmldoc.getDocumentElement();
			
			// get connection data
			NodeList conNodeList = rootElement.getElementsByTagName("Connection");
			// Only the first Connection element is read; without one the database fields keep
			// their defaults.
			if (conNodeList.getLength() > 0) {
				  this.getConnectionData(conNodeList.item(0));
			}
			
			
			
			// get ImageURL
			imageURL = XMLUtil.getTextValueOf(rootElement, "ImageURL");
			if (imageURL == null || imageURL.length() == 0) {
				imageURL = "http://images.example:9090";
			}
			
			// get JacketURL
			jacketURL = XMLUtil.getTextValueOf(rootElement, "JacketURL");
			// ImageURL must be resolved before this step, because an empty or missing JacketURL
			// falls back to it.
			if (jacketURL == null || jacketURL.length() == 0) {
				jacketURL = imageURL;
			}
			
			// get indexBaseDir
			indexBaseDir = XMLUtil.getTextValueOf(rootElement, "IndexBaseDir");
			if (indexBaseDir == null || indexBaseDir.length() == 0) {
				indexBaseDir = "D:\\appdata\\indices?\\";
			}
			// Ensures a trailing separator so file names can be appended directly; on Unix
			// "/data/idx" becomes "/data/idx/", while "/data/idx/" is left unchanged.
			if (indexBaseDir.charAt(indexBaseDir.length() - 1) != File.separatorChar) {
				indexBaseDir = indexBaseDir + File.separator;
			}
			
			// get makeHour
			String szTemp = XMLUtil.getTextValueOf(rootElement, "MakeHour");
			// A missing or non-numeric MakeHour, such as "four", makes parseInt throw, and the
			// inner catch resets the value to 4 instead of aborting the whole parse.
			try {
				makeHour = Integer.parseInt(szTemp);
			} catch (Exception e) {
				makeHour = 4;
			}
			
			// get maxThreadCount
			szTemp = XMLUtil.getTextValueOf(rootElement, "MaxThread");
			try {
				maxThreadCNT = Integer.parseInt(szTemp);
			} catch (Exception e) {
				maxThreadCNT = 3;
			}
			
			// get jspFileName
			jspFileName = XMLUtil.getTextValueOf(rootElement, "IndexJSP");
			
			NodeList sectionNodeList = rootElement.getElementsByTagName("Section");

			// A later Section with the same name replaces the earlier entry in sectionMap.
			for(int i=0; i<sectionNodeList.getLength(); i++){
						  
				String sectionName = XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name");
				HashMap<String,Object> hashMap = getMapOfSection(sectionNodeList.item(i));
				sectionMap.put(sectionName, hashMap);
			
			}

		} catch(Exception e) {
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Returns a map from each ArtistBuilder element's name attribute to its text, filled only when
	 * at least one IndexJSP element exists; otherwise the map is empty. It also overwrites
	 * jspFileName with the file attribute of the first IndexJSP, whereas parseConfig takes that
	 * element's text.
	 */
	public HashMap<String, String> parseLocation(Element rootElement) {

		HashMap<String, String> locationMap = new HashMap<String, String>();

		//get index directory
		NodeList jspNodeList = rootElement.getElementsByTagName("IndexJSP");
		if (jspNodeList.getLength() > 0) {
			this.jspFileName = XMLUtil.getAttrTextValueOf(jspNodeList.item(0), "file");
				
			NodeList locNodeList = rootElement.getElementsByTagName("ArtistBuilder");

			for (int i = 0; i < locNodeList.getLength(); i++) {
				String locName = XMLUtil.getAttrTextValueOf(
						locNodeList.item(i), "name");
				String locValue = XMLUtil.getTextValue(locNodeList.item(i));

				locationMap.put(locName, locValue);
			}

			return locationMap;
		}
		
		return locationMap;

	}

	/**
	 * Builds a flat map of the section's settings keyed by element name. Values are Strings except
	 * the optional "Partition" entry, which is itself a map from each Part's name attribute to its
	 * text, so callers must cast by key.
	 */
	public HashMap<String, Object> getMapOfSection(Node sectionNode) {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		String xmlValue = "";

		try {
			NodeList nodeList = ((Element) sectionNode).getElementsByTagName("Partition");

			if (nodeList.getLength() > 0) {
				// Part elements are collected from anywhere under the section node, not only
				// inside Partition; the Partition check only decides whether they are read. The
				// Partition key is left out when there are no Part elements.
				NodeList partList = ((Element) sectionNode).getElementsByTagName("Part");
				if (partList.getLength() > 0) {
					HashMap<String, String> partMap = new HashMap<String, String>();

					for (int i = 0; i < partList.getLength(); ++i) {
						String partName = XMLUtil.getAttrTextValueOf(partList.item(i), "name");
						String partValue = XMLUtil.getTextValue(partList.item(i));
						partMap.put(partName, partValue);
					}
					hashMap.put("Partition", partMap);
				}
			}
			
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
			hashMap.put("IndexFile", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LocationName");
			hashMap.put("LocationName", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentBuilder");
			hashMap.put("DocumentBuilder", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentIndexer");
			hashMap.put("DocumentIndexer", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentDeleter");
			hashMap.put("DocumentDeleter", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "WorkerClass");
			// Only WorkerClass is turned into an empty string here; the other keys store whatever
			// getTextValueOf returns.
			if (xmlValue == null) {
				xmlValue = "";
			}
			hashMap.put("WorkerClass", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForDelete");
			hashMap.put("LockForDelete", xmlValue);
					
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForDelete");
			hashMap.put("SelectForDelete", xmlValue);
					
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteDelete");
			hashMap.put("CompleteDelete", xmlValue);
					
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForCopy");
			hashMap.put("LockForCopy", xmlValue);
					
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForCopy");
			hashMap.put("SelectForCopy", xmlValue);
					
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteCopy");
			hashMap.put("CompleteCopy", xmlValue);
					
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForNew");
			hashMap.put("LockForNew", xmlValue);
					
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForNew");
			hashMap.put("SelectForNew", xmlValue);
			
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DetailForNew");
			hashMap.put("DetailForNew", xmlValue);
			
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteNew");
			hashMap.put("CompleteNew", xmlValue);
					
		} catch (Exception e) {
			// On failure the partly filled map is still returned, so keys after the failing step
			// may be absent.
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}

		return hashMap;
	}

	
	
	/**
	 * Overwrites all five connection fields from the node's children, including any that are not
	 * present in the XML, so after this call the built-in defaults no longer apply.
	 */
	public void getConnectionData(Node connectionNode) {
		try {
			
			this.dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			this.dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			this.dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			this.dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			this.dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
			
		} catch (Exception e) {
			System.out.println(" getConnection error: ");
			e.printStackTrace();
			System.out.println("===== END getConnection ERROR =====");
		}
	}
	
	/**
	 * Picks the URL format by dbmsName: "MySQL" appends query parameters, "MSSQL" appends
	 * semicolon properties, and any other name uses the built-in local URL with the configured
	 * user and password. If loading the driver or connecting throws, the message is printed and
	 * null is returned.
	 */
	public Connection getConnection(boolean isServerCursor) {
    	 
        Connection conn = null;
        
        try {
        	
        	if (dbmsName.equals("MySQL")) {
        		java.lang.Class.forName(dbDriver ).newInstance();
        		conn = DriverManager.getConnection(this.dbURL + 
					 				"?user=" + this.dbUser +
									"&password=" + this.dbPass);
        	}
        	else if (dbmsName.equals("MSSQL")) {
        		java.lang.Class.forName(dbDriver).newInstance();
        		String selectMethod = "";
        		if (isServerCursor) {
        			selectMethod = ";selectMethod=cursor";
        		}
        		conn = DriverManager.getConnection(this.dbURL + selectMethod +
							 	";user=" + this.dbUser +
							 	";password=" + this.dbPass);
        	}
        	else {
        		java.lang.Class.forName("com.mysql.jdbc.Driver").newInstance();
        		conn = DriverManager.getConnection("jdbc:mysql://localhost/appdb" +
                						"?user=" + this.dbUser +
										"&password=" + this.dbPass);
        	}
            
        } catch (Exception ex){
        	System.out.println("Indexd.getConnection : " + ex.getMessage());
        	
        }
        return conn;
    }

	/**
	 * Dumps sectionMap to the stream, printing map values through printHashMap, which adds two
	 * spaces of indent for each nesting level.
	 */
	public void printSectionElement(PrintStream out) {
		String gap = "";
		Iterator iter = sectionMap.keySet().iterator();

		while (iter.hasNext()) {
			String sectionName = (String) iter.next();
			Object obj = sectionMap.get(sectionName);
			// Map values are recognised by class-name suffix rather than instanceof.
			if (obj.getClass().getName().endsWith("HashMap")) {
				out.println(gap + "HashMap Name :" + sectionName);
				printHashMap(out, ((HashMap)obj), gap+"  ");
			} else {
				out.println(gap + sectionName + ":" + (String)(obj));				
			}
		}
		out.println("=====================================================================");
	}

	public void printHashMap(PrintStream out, HashMap<String, Object> hashMap, String gap) {
				
		out.println(gap + "---------------------------------------------");
		
		Iterator iter = hashMap.keySet().iterator();

		while (iter.hasNext()) {
			String strKey = (String) iter.next();
			Object obj = hashMap.get(strKey);
			
			// A null value falls through to the else branch and prints as "key:null".
			if (obj != null && obj.getClass().getName().endsWith("HashMap")) {
				out.println(gap + "HashMap Name :" + strKey);
				printHashMap(out, ((HashMap)obj), gap+"  ");
			} else {
				out.println(gap + strKey + ":" + (String)(obj));
			}
		}
		out.println(gap + "---------------------------------------------");
	}

	public String getImageFullPath(String imagePath, boolean isBlankImage) {
		
		String retUrl = "";
		
		if (imagePath != null) {
			try{
				retUrl = imageURL + URLEncoder.encode(
						imagePath,
						"utf-8").replaceAll("%2F", "/").replace("+", "%20");
			}
			catch ( Exception e ){
				System.out.println("GetImageFullPath : " + e.getMessage());
				retUrl = "";
			}
			
		}
		
		// A null path or an encoding failure leaves retUrl empty, and it is replaced by the blank
		// image under imageURL only when isBlankImage is true.
		if (retUrl.equals("") && isBlankImage) {
			retUrl = this.imageURL + "/Q/images/ml_blank.gif";
		}
		
		return retUrl;

	}

	/**
	 * Uses the same encoding steps as getImageFullPath, but based on jacketURL; a null path or an
	 * encoding failure returns an empty string.
	 */
	public String getJacketFullPath(String imagePath, boolean isBlankImage) {
			
			String retUrl = "";
			
			if (imagePath != null) {
				try{
					retUrl = this.jacketURL + URLEncoder.encode(
							imagePath,
							"utf-8").replaceAll("%2F", "/").replace("+", "%20");
				}
				catch ( Exception e ){
					System.out.println("GetJacketFullPath : " + e.getMessage());
					retUrl = "";
				}
				
			}
			
			return retUrl;

		}
	
}
