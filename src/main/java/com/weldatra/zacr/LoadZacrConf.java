/*
 * Loads settings from an XML file into fields and nested maps, then uses them to open JDBC
 * connections and to build encoded image URLs. parseConfig is the entry point. It reads connection
 * values through getConnectionData, then URLs and directories with fallback defaults, then fills
 * one inner map per named MakeArtist or Section element, and refills jacketMap from the first
 * MakeJacket. Getters, getConnection and the path builders only read this state, so they return
 * the defaults until parseConfig has run. parseLocation is separate and parseConfig does not call
 * it.
 */
package com.weldatra.zacr;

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

public class LoadZacrConf {

	/**
	 * Defaults until getConnectionData runs; that method replaces all five with whatever XMLUtil
	 * returns, with no fallback, unlike the URL and directory fields. dbmsName chooses the branch
	 * in getConnection.
	 */
	String   dbmsName = "MySQL";
	String	 dbDriver = "com.mysql.jdbc.Driver" ;
	String	 dbURL    = "jdbc:mysql://localhost/qbox";
	String   dbUser   = "appuser";
	String   dbPass   = "";

	/**
	 * Keyed by each MakeArtist element's name attribute; a repeated name overwrites the earlier
	 * entry.
	 */
	HashMap	artistMap  	= null;

	/**
	 * Keyed by each Section element's name attribute, with the same overwrite on a repeated name.
	 */
	HashMap	sectionMap  = null;

	/**
	 * This map object is cleared and refilled by getMakeJacket rather than replaced, so a
	 * reference obtained earlier from getJacketMap sees the new values.
	 */
	HashMap	jacketMap  	= null;
	
	/**
	 * Stays 4 when MakeHour is missing or not an integer.
	 */
	int makeHour = 4;

	String indexBaseDir		= "";
	String	jspFileName			= "";
	String  configXMLFile   = "";

	/**
	 * Prefix for getImageFullPath, and the fallback for jacketURL.
	 */
	String imageURL				= "http://images.example:9090";
	String jacketURL			= "";

	String zacrUploadDir	= "";
	String zacrJacketDir	= "";
	
	/**
	 * The maps are created once, so a second parseConfig call adds to artistMap and sectionMap,
	 * replacing only same-named entries.
	 */
	public LoadZacrConf() {
		artistMap 	= new HashMap();
		sectionMap 	= new HashMap();
		jacketMap		= new HashMap();
	}

	public HashMap getArtistMap() {
		return artistMap;
	}

	public HashMap getSectionMap() {
		return sectionMap;
	}

	public HashMap getJacketMap() {
		return jacketMap;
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

	public String getZacrUploadDir() {
		return zacrUploadDir;
	}

	public String getZacrJacketDir() {
		return zacrJacketDir;
	}

	public String getDBMSName() {
		return dbmsName;
	}

	/**
	 * Steps run in order inside one try. An exception stops the remaining steps and leaves later
	 * fields at their earlier values; it is printed and not rethrown.
	 */
	public void parseConfig(String configXml) {
		String szMakeHour = "";

		configXMLFile     = configXml;

		try {
			Document xmldoc;
			Element  rootElement;
			xmldoc      = XMLUtil.parseFromFile(configXml);
			rootElement = xmldoc.getDocumentElement();

			NodeList nodeLst;

			// Connection 파싱
			nodeLst = rootElement.getElementsByTagName("Connection");
			if(nodeLst.getLength() > 0) {
				getConnectionData(nodeLst.item(0)); 
			}

			// Image Root URL 파싱
			imageURL = XMLUtil.getTextValueOf(rootElement, "ImageURL");		
			if(imageURL == null || imageURL.length() == 0) {
				imageURL = "http://images.example:9090";
			}

			// Jacket Root URL 파싱
			jacketURL = XMLUtil.getTextValueOf(rootElement, "JacketURL");		
			// jacketURL falls back to the already resolved imageURL, so this step must stay after
			// the imageURL step.
			if(jacketURL == null || jacketURL.length() == 0) {
				jacketURL = imageURL;
			}

			zacrUploadDir = XMLUtil.getTextValueOf(rootElement, "ZacrUploadDir");		
			if(zacrUploadDir == null || zacrUploadDir.length() == 0) {
				zacrUploadDir = "D:\\qbox\\zacrDB\\";
			}
			// charAt is safe because an empty value was replaced above. Where File.separatorChar
			// is '/', the backslash-ended default does not match, so "/" is appended as well.
			if(zacrUploadDir.charAt(zacrUploadDir.length() - 1) != File.separatorChar) {		// 맨끝이 \\로 안 끝날경우를 대비해서
				zacrUploadDir = zacrUploadDir + File.separator;
			}

			zacrJacketDir = XMLUtil.getTextValueOf(rootElement, "ZacrJacketDir");		
			if(zacrJacketDir == null || zacrJacketDir.length() == 0) {
				zacrJacketDir = "D:\\qbox\\zacrDB\\";
			}
			if(zacrJacketDir.charAt(zacrJacketDir.length() - 1) != File.separatorChar) {		// 맨끝이 \\로 안 끝날경우를 대비해서
				zacrJacketDir = zacrJacketDir + File.separator;
			}

			// Artist Builder 파싱
			nodeLst = rootElement.getElementsByTagName("MakeArtist");

			// getElementsByTagName matches descendants at any depth, not only direct children of
			// the root.
			for(int i=0; i<nodeLst.getLength(); i++) {
				String sectionName = XMLUtil.getAttrTextValueOf(nodeLst.item(i), "name");
				HashMap hashMap = getMapOfMakeArtist(nodeLst.item(i));
				artistMap.put(sectionName, hashMap);
			}

			// Index Base Directory 파싱
			indexBaseDir = XMLUtil.getTextValueOf(rootElement, "IndexBaseDir");		
			if(indexBaseDir == null || indexBaseDir.length() == 0) {
				indexBaseDir = "D:\\qbox\\indices?\\";
			}
			if(indexBaseDir.charAt(indexBaseDir.length() - 1) != File.separatorChar) {		// 맨끝이 \\로 안 끝날경우를 대비해서
				indexBaseDir = indexBaseDir + File.separator;
			}

			// Make Hour 파싱
			szMakeHour = XMLUtil.getTextValueOf(rootElement, "MakeHour");
			// parseInt does not trim. " 5", "4h" and a null value all throw, and each resets
			// makeHour to 4.
			try {
				makeHour = Integer.parseInt(szMakeHour);
			} catch(Exception iex) {
				makeHour = 4;
			}

			// Index JSP page 파싱
			jspFileName = XMLUtil.getTextValueOf(rootElement, "IndexJSP");
			
			// Section 파싱
			nodeLst = rootElement.getElementsByTagName("Section");

			for(int i=0; i<nodeLst.getLength(); i++) {
				String sectionName = XMLUtil.getAttrTextValueOf(nodeLst.item(i), "name");
				HashMap hashMap = getMapOfSection(nodeLst.item(i));
				sectionMap.put(sectionName, hashMap);
			}

			// MakeJacket 파싱
			nodeLst = rootElement.getElementsByTagName("MakeJacket");
			// Only the first MakeJacket element is read; later ones are ignored.
			if(nodeLst.getLength() > 0) {
				getMakeJacket(nodeLst.item(0), jacketMap); 
			}
		} catch(Exception ex) { 
			System.out.println("parseConfig : " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Overwrites the connection fields one by one; if one read throws, the fields before it are
	 * already changed and the rest keep their old values.
	 */
	public void getConnectionData(Node connectionNode) {
		try {
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL    = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser   = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass   = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch(Exception ex) {
			System.out.println(" getConnection error: ");
			ex.printStackTrace();
			System.out.println("===== END getConnection ERROR =====");
		}
	}

	/**
	 * Clears the caller's map before reading, so old entries are gone even if a read then fails.
	 * Returns the same map object it was given.
	 */
	public HashMap getMakeJacket(Node jacketNode, HashMap hashMap) {
		String xmlValue;

		hashMap.clear();
		
		try {
			xmlValue = XMLUtil.getTextValueOf(jacketNode, "LockForJacket");
			hashMap.put("LockForJacket", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(jacketNode, "SelectForJacket");
			hashMap.put("SelectForJacket", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(jacketNode, "UpdateForJacket");
			hashMap.put("UpdateForJacket", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(jacketNode, "CompleteJacket");
			hashMap.put("CompleteJacket", xmlValue);
		} catch (Exception ex) {
			System.out.println(" caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
			ex.printStackTrace();
		}
		return hashMap;
	}

	/**
	 * Reads the file attribute of the first IndexJSP, unlike parseConfig, which reads its text.
	 * Without an IndexJSP it returns an empty map and leaves jspFileName unchanged; otherwise it
	 * maps each ArtistBuilder name attribute to its text.
	 */
	public HashMap parseLocation(Element rootElement) {

		NodeList nodeLst;
		HashMap locationMap = new HashMap();

		nodeLst = rootElement.getElementsByTagName("IndexJSP");
				 
		if(nodeLst.getLength() > 0) {
			jspFileName = XMLUtil.getAttrTextValueOf(nodeLst.item(0), "file");
		} else {
			return locationMap;
		}

		nodeLst = rootElement.getElementsByTagName("ArtistBuilder");
		for(int i=0; i<nodeLst.getLength(); i++) {
			String locName = XMLUtil.getAttrTextValueOf(nodeLst.item(i), "name");
			String locValue = XMLUtil.getTextValue(nodeLst.item(i));
			locationMap.put(locName, locValue);
		}

		return locationMap;
	}

	/**
	 * Each key matches its child element name. On an exception, the returned map holds only the
	 * keys read before the failure.
	 */
	public HashMap getMapOfSection(Node sectionNode) {
		HashMap hashMap = new HashMap();
		String xmlValue;

		try {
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
		} catch (Exception ex) {
			System.out.println(" caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
			ex.printStackTrace();
		}
		return hashMap;
	}

	/**
	 * Same pattern with nine keys. ArtistBuilder is stored as the text of the child element.
	 */
	public HashMap getMapOfMakeArtist(Node artistNode) {
		HashMap hashMap = new HashMap();
		String xmlValue;

		try {
			xmlValue = XMLUtil.getTextValueOf(artistNode, "ArtistBuilder");
			hashMap.put("ArtistBuilder", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "LockForArtist");
			hashMap.put("LockForArtist", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "MasterForArtist");
			hashMap.put("MasterForArtist", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "DetailForArtist");
			hashMap.put("DetailForArtist", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "InsertForArtist");
			hashMap.put("InsertForArtist", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "UpdateForArtist");
			hashMap.put("UpdateForArtist", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "SupplementForArtist");
			hashMap.put("SupplementForArtist", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "CompleteArtist");
			hashMap.put("CompleteArtist", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(artistNode, "ExceptionForArtist");
			hashMap.put("ExceptionForArtist", xmlValue);
		} catch (Exception ex) {
			System.out.println(" caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
			ex.printStackTrace();
		}
		return hashMap;
	}

	
	public Connection getConnection(boolean isServerCursor) {
		Connection conn = null;

		try {
			if (dbmsName.equals("MySQL") ) {
				(Class.forName( dbDriver )).newInstance();
				conn = DriverManager.getConnection(dbURL+"?"+"user="+dbUser+"&password="+dbPass);
			} else if (dbmsName.equals("MSSQL")) {
				(Class.forName( dbDriver )).newInstance();
				String selectMethod="";
				if ( isServerCursor ) {
					selectMethod = ";selectMethod=cursor";
				} 
				// MSSQL takes semicolon-separated properties. isServerCursor has an effect only in
				// this branch.
				conn = DriverManager.getConnection(dbURL+selectMethod+";user="+dbUser+";password="+dbPass); 
			} else {
				(Class.forName("com.mysql.jdbc.Driver")).newInstance();			// Default
				// Any other dbmsName ignores dbDriver and dbURL and uses the fixed MySQL driver
				// and URL with only dbUser and dbPass.
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user="+dbUser+"&password="+dbPass);
			}
		} catch(Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn ;
	}

	/**
	 * Iterates HashMap key sets, so the order of sections and fields is unspecified.
	 */
	public void printSectionElement(PrintStream out) {
		String sectionName;
		Iterator iterator;
		Iterator inerIter;
		HashMap  hashMap;

		for(iterator=sectionMap.keySet().iterator(); iterator.hasNext();) {
			sectionName = (String)iterator.next();
			hashMap = (HashMap)sectionMap.get(sectionName);
			inerIter = hashMap.keySet().iterator();
			out.println("Section Name:" + sectionName);
			for(; inerIter.hasNext();) {
				String fieldName = (String)inerIter.next();
				String fieldValue= (String)hashMap.get(fieldName);
				out.println("    " + fieldName + ":" + fieldValue);
			}
		}
		out.println("=====================================================================");
	}

	/**
	 * URLEncoder does form encoding. Turning "%2F" back into "/" keeps path separators, and
	 * turning "+" into "%20" gives URL-style spaces. For example, "a b/c.jpg" becomes imageURL +
	 * "a%20b/c.jpg". A literal "+" in the input was already encoded as "%2B", so it is not
	 * affected. No separator is inserted after imageURL.
	 */
	public String getImageFullPath(String imagePath, boolean isBlankImage) {
		String retUrl = "";
		if(imagePath != null) {
			try {
				retUrl = imageURL + 
						URLEncoder.encode(imagePath, "utf-8").replaceAll("%2F", "/").replace("+", "%20");
			} catch(Exception ex) {
				System.out.println("GetImageFullPath : " + ex.getMessage());
				retUrl = "";
			}
		}
		// Only a null imagePath or an encoding failure leaves retUrl empty. An empty imagePath
		// yields imageURL itself, so it gets no blank image.
		if(retUrl.equals("") && isBlankImage) {
			retUrl = imageURL + "/Q/images/ml_blank.gif";
		}
		return retUrl;
	}

	/**
	 * Same encoding, but with jacketURL as the prefix. isBlankImage is never read, so a null
	 * imagePath gives "".
	 */
	public String getJacketFullPath(String imagePath, boolean isBlankImage) {
		String retUrl = "";
		if(imagePath != null) {
			try {
				retUrl = jacketURL + 
						URLEncoder.encode(imagePath, "utf-8").replaceAll("%2F", "/").replace("+", "%20");
			} catch(Exception ex) {
				System.out.println("GetJacketFullPath : " + ex.getMessage());
				retUrl = "";
			}
		}
		return retUrl;
	}

}
