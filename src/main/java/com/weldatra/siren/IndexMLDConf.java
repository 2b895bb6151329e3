/*
 * Loads indexing settings from an XML file into fields and into a per-section map, then serves
 * them to callers: database connection details, base URLs for images and jackets, an index
 * directory, an hour value and a JSP name. parseConfig has to run first. It fills the connection
 * fields through getConnectionData and builds one map per Section element through getMapOfSection,
 * storing each map in sectionMap under the section's name attribute. getConnection then assembles
 * a JDBC connection string from the stored fields, and getImageFullPath and getJacketFullPath turn
 * relative paths into URLs on the configured bases. Parse and connect errors are printed and
 * swallowed, so fields keep their defaults or whatever was set before the failure.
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

public class IndexMLDConf {

	/**
	 * These connection defaults stay in effect only when the config has no Connection element;
	 * otherwise getConnectionData overwrites all five.
	 */
	String dbmsName = "MySQL";
	String dbDriver = "com.mysql.jdbc.Driver";
	String dbURL = "jdbc:mysql://localhost/qbox";
	String dbUser = "dbuser";
	String dbPass = "";
	/**
	 * Maps a section name to the HashMap built by getMapOfSection; a repeated section name
	 * replaces the earlier entry.
	 */
	HashMap<String, Object> sectionMap = null;
	/**
	 * Falls back to 4 whenever the MakeHour text is missing or not an integer.
	 */
	int makeHour = 4;	
	String indexBaseDir = "";		
	String jspFileName = "";
	String configXMLFile = "";
	String imageURL = "http://www.media-host.example:9090";
	String jacketURL = "";
	
	public IndexMLDConf (){
		sectionMap = new HashMap<String, Object>();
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

	/**
	 * @return the imageURL
	 */
	public String getImageURL() {
		return imageURL;
	}

	/**
	 * @return the jacketURL
	 */
	public String getJacketURL() {
		return jacketURL;
	}

	public void parseConfig(String configXml) {
		configXMLFile = configXml;

		try {
			Document xmldoc = XMLUtil.parseFromFile(configXml);			
			Element rootElement = xmldoc.getDocumentElement(); 

			// get connection properties
			NodeList conNodeList = rootElement.getElementsByTagName("Connection");
			// Only the first Connection element is read, and getElementsByTagName matches
			// descendants at any depth, not just direct children.
			if (conNodeList.getLength() > 0)
			    getConnectionData(conNodeList.item(0));

			// get image base URL
			imageURL = XMLUtil.getTextValueOf(rootElement, "ImageURL");
			if(imageURL == null || imageURL.length() == 0)
				imageURL = "http://beta2.media-host.example:9090";
			
			// jacket base URL, defaults to the image base URL
			jacketURL = XMLUtil.getTextValueOf(rootElement, "JacketURL");
			// ImageURL is resolved first so that a missing JacketURL can default to the
			// already-resolved image base.
			if(jacketURL == null || jacketURL.length() == 0)
				jacketURL = imageURL;
			
			// index base directory
			indexBaseDir = XMLUtil.getTextValueOf(rootElement, "IndexBaseDir");
			if(indexBaseDir == null || indexBaseDir.length() == 0)
				indexBaseDir = "D:\\qbox\\indices?\\";
			// Guarantees a trailing separator so callers can append file names directly; for
			// example "/data/idx" becomes "/data/idx/" on Unix.
			if (indexBaseDir.charAt(indexBaseDir.length()-1) != File.separatorChar) {
				indexBaseDir += File.separator;
			}

			// make Hour
			String szMakeHour = XMLUtil.getTextValueOf(rootElement, "MakeHour");
			try {
				// parseInt throws on null or non-numeric text, and the catch below restores the
				// default.
				makeHour = Integer.parseInt(szMakeHour);				
			} catch (Exception e) {
				makeHour = 4;
			}

			// used jsp file
			jspFileName = XMLUtil.getTextValueOf(rootElement, "IndexJSP");
			
			// get sections
			NodeList sectionNodeList = rootElement.getElementsByTagName("Section");
			// Each Section element at any depth gets its own map; its name attribute becomes the
			// key.
			for (int i=0; i < sectionNodeList.getLength(); i++) {				
				String sectionName = XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name");
				
				HashMap<String, Object> hashMap =  getMapOfSection(sectionNodeList.item(i));
				
				sectionMap.put(sectionName, hashMap);
			}

		} catch (Exception e) {
			// Any exception skips every remaining step, leaving later fields at their previous
			// values.
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	// get location Elements
	public HashMap<String, String> parseLocation( Element rootElement) {		
		// Collects name-to-text pairs from ArtistBuilder elements, but only when an IndexJSP
		// element exists; otherwise it returns an empty map. It also overwrites jspFileName with
		// IndexJSP's file attribute, replacing the element text that parseConfig stored.
		HashMap<String, String> locationMap = new HashMap<String, String>();
		
		NodeList jspNodeList = rootElement.getElementsByTagName("IndexJSP");
		if (jspNodeList.getLength() > 0) {
			jspFileName = XMLUtil.getAttrTextValueOf(jspNodeList.item(0), "file");
			
			NodeList locNodeList = rootElement.getElementsByTagName("ArtistBuilder");
			for (int i=0; i < locNodeList.getLength(); i++) {				
				String locName = XMLUtil.getAttrTextValueOf(locNodeList.item(i), "name");				
				String locValue = XMLUtil.getTextValue(locNodeList.item(i));
				locationMap.put( locName, locValue);				
			}
			return locationMap;
		} else {
			return locationMap;
		}
	}
	

	
	/**
	 * Returns a map holding sixteen string entries read from the section's child elements, plus a
	 * nested "Partition" map when parts exist. If an exception occurs, the partly filled map is
	 * still returned.
	 */
	public HashMap<String, Object> getMapOfSection(Node sectionNode){
		HashMap<String, Object> hashMap = new HashMap<String, Object>();

		try {
			String partitionName = "";

			// get a partition 
			NodeList nodeList = ((Element)sectionNode).getElementsByTagName("Partition");
			// Parts are gathered only when a Partition element is present, yet Part elements are
			// searched across the whole section, not only inside the Partition. A duplicate Part
			// name keeps the last value.
			if (nodeList.getLength() > 0) {
				
				partitionName = XMLUtil.getAttrTextValueOf(nodeList.item(0), "name");
				NodeList partList = ((Element)sectionNode).getElementsByTagName("Part");
				if (partList.getLength() > 0) {
					HashMap<String, String> partMap = new HashMap<String, String>();
					for (int i=0; i < partList.getLength(); i++) {				
						String partName = XMLUtil.getAttrTextValueOf(partList.item(i), "name");				
						String partValue = XMLUtil.getTextValue(partList.item(i));
						partMap.put( partName, partValue);				
					}				
					hashMap.put("Partition", partMap);
				} else {
					partitionName = "";
				}
			}

			// get index file
			String xmlValue = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
			hashMap.put("IndexFile", xmlValue);			
			
			// get location name
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LocationName");
			hashMap.put("LocationName", xmlValue);
			
			// get document builder name
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentBuilder");		
			hashMap.put("DocumentBuilder", xmlValue);
			
			// get document indexer name
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentIndexer");
			hashMap.put("DocumentIndexer", xmlValue);

			// get document deleter name
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentDeleter");		
			hashMap.put("DocumentDeleter", xmlValue);
			
			// get doing confirmer
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DoingConfirmer");
			hashMap.put("DoingConfirmer", xmlValue);
			
			// get lock SQL for deleting 
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForDelete");
			hashMap.put("LockForDelete", xmlValue);

			// get select SQL for deleting 
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForDelete");
			hashMap.put("SelectForDelete", xmlValue);
			
			// get complete SQL for deleting
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteDelete");
			hashMap.put("CompleteDelete", xmlValue);
			
			// get lock SQL for copying 
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForCopy");
			hashMap.put("LockForCopy", xmlValue);
			
			// get select SQL for copying
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForCopy");
			hashMap.put("SelectForCopy", xmlValue);

			// get complete SQL for copying
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteCopy");
			hashMap.put("CompleteCopy", xmlValue);
			
			// get lock SQL for newing 
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForNew");
			hashMap.put("LockForNew", xmlValue);

			// get select SQL for newing
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForNew");
			hashMap.put("SelectForNew", xmlValue);
			
			// get detail SQL for newing
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DetailForNew");
			hashMap.put("DetailForNew", xmlValue);
			
			// get complete SQL for newing
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteNew");
			hashMap.put("CompleteNew", xmlValue);

		} catch (Exception e) {
			System.out.println (" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
		return hashMap;		
	}	
	
	public void getConnectionData (Node connectionNode) {
		try {
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		}catch (Exception e) {
			System.out.println(" getConnection error: ");
			e.printStackTrace();
			System.out.println ("===== END getConnection ERROR =====");
		}
	}

	/**
	 * Builds the URL in the style of the configured DBMS and returns null if loading the driver or
	 * connecting fails.
	 */
	public Connection getConnection(boolean isServerCursor) {

		Connection conn = null;
		try {
			if (dbmsName.equals("MySQL")) {
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			}else if (dbmsName.equals("MSSQL")) {
				Class.forName(dbDriver).newInstance();
				String selectMethod = "";
				if (isServerCursor)
					selectMethod = ";selectMethod=cursor";
				// With isServerCursor true, a dbURL of "jdbc:x" becomes
				// "jdbc:x;selectMethod=cursor;user=u;password=p".
				conn = DriverManager.getConnection(dbURL + selectMethod +  
					";user=" + dbUser + ";password=" + dbPass);		
			}else {
				// Any other dbmsName uses a fixed local database URL but keeps the configured user
				// and password.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);		
			}
			
		} catch (Exception ex){
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}


		return conn;
	}

	
	/**
	 * Prints each section name followed by its settings. The order follows HashMap iteration and
	 * is not the order in the file.
	 */
	public void printSectionElement(PrintStream out){
		String gap  ="";
		
		Iterator<String> iterator = sectionMap.keySet().iterator();
		while (iterator.hasNext()) {
			String sectionName = (String)iterator.next();
			Object obj = sectionMap.get(sectionName);
			String className = obj.getClass().getName();
			
			// The class-name check decides whether to recurse into a nested map or to cast the
			// value to String.
			if (className.endsWith("HashMap")) {
				out.println(gap + "HashMap Name :" + sectionName);
				printHashMap(out, (HashMap<String, Object>) obj, gap+ "  ");
			}else{
				out.println(gap + sectionName + ":" + (String)obj );
			}
		}
		out.println("=====================================================================");
	}
	
	/**
	 * Recurses into nested maps such as "Partition", adding two spaces of indent per level.
	 */
	public void printHashMap(PrintStream out, HashMap<String, Object> hashMap, String gap){
	
		out.println(gap + "---------------------------------------------");
		Iterator<String> iterator = hashMap.keySet().iterator();
		
		while (iterator.hasNext()) {
			String strKey = (String)iterator.next();
			Object obj = hashMap.get(strKey);
			// A null value, for example a missing section child, gives an empty class name and
			// prints as "key:null".
			String className = (obj == null) ? "" : obj.getClass().getName();
			
			if (className.endsWith("HashMap")) {
				out.println(gap + "HashMap Name :" + strKey);
				printHashMap(out, (HashMap<String, Object>) obj, gap+ "  ");
			}else{
				out.println(gap + strKey + ":" + (String)obj );
			}
		}
		out.println(gap + "---------------------------------------------");
	}

	/**
	 * Appends the encoded path directly to imageURL with no separator, so the path must supply its
	 * own leading slash.
	 */
	public String getImageFullPath( String imagePath, boolean isBlankImage) {
		String retUrl = "";

		if (imagePath != null)
			try {
				// For example "a b/c.jpg" encodes to "a+b%2Fc.jpg", restoring slashes gives
				// "a+b/c.jpg", and the plus sign becomes "%20", giving "a%20b/c.jpg". A literal
				// plus in the input was already encoded as "%2B" and is left alone.
				retUrl = imageURL 
				+ (URLEncoder.encode(imagePath, "utf-8")).replaceAll("%2F", "/").replace("+", "%20");

			} catch (Exception e) {
				System.out.println("GetImageFullPath : " + e.getMessage());
				retUrl="";
			}

		// The blank image is used when the path is null, when encoding failed, or when the path is
		// empty, since an empty path encodes to "".
		if (retUrl.equals("") && isBlankImage == true) {

			retUrl = imageURL + "/Q/images/ml_blank.gif";
		}

		return retUrl;
	}

	/**
	 * Builds the URL the same way on jacketURL but has no blank-image fallback, returning "" for a
	 * null path or a failed encoding.
	 */
	public String getJacketFullPath( String imagePath, boolean isBlankImage) {
		String retUrl = "";

		if (imagePath != null) {
			try {
				retUrl = jacketURL 
				+ (URLEncoder.encode(imagePath, "utf-8")).replaceAll("%2F", "/").replace("+", "%20");

			} catch (Exception e) {
				System.out.println("GetJacketFullPath : " + e.getMessage());
				retUrl="";
			}
		}
		return retUrl;

	}

}
