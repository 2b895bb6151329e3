/*
 * Loads indexing settings from an XML file into fields and per-section maps of named queries, then
 * opens a JDBC connection from those settings. parseConfig is the entry point: it reads the first
 * Connection element through getConnectionData, fills the base directory, hour and page name, and
 * builds one map per Section through getMapOfSection. Callers should run parseConfig before
 * getConnection or the getters, or the field defaults stand. Errors are printed rather than
 * thrown, so a failed parse leaves whatever fields were set up to that point.
 */
package com.weldatra.lucene;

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

public class IndexAnyConf {
	String dbmsName = "MySQL";
	String dbDriver = "com.mysql.jdbc.Driver";
	String dbURL = "jdbc:mysql://localhost/qbox";
	String dbUser = "qbox";
	String dbPass = "";

	/**
	 * Maps each section's name attribute to the map of query and class names built by
	 * getMapOfSection for that section.
	 */
	HashMap sectionMap = null;
	
	/**
	 * parseConfig falls back to 4 when MakeHour is absent or not an integer.
	 */
	int makeHour = 4;
	String indexBaseDir = "";
	String jspFileName = "";

	String configXMLFile = "";
	
	public IndexAnyConf() {
		sectionMap = new HashMap();
	}
	
	public HashMap getSectionMap() {
		return this.sectionMap;
	}
	
	public int getMakeHour() {
		return this.makeHour;
	}
	
	public String getIndexBaseDir() {
		return this.indexBaseDir;
	}

	public String getJspFileName() {
		return this.jspFileName;
	}

	public String getConfigXMLFile() {
		return this.configXMLFile;
	}

	public void parseConfig(String configXml) {
		this.configXMLFile = configXml;
		try {
			// Any exception from here on is caught below, so fields set before a failure keep
			// their new values and later fields keep their defaults.
			Document xmldoc = XMLUtil.parseFromFile(configXml);
			Element rootElement = xmldoc.getDocumentElement();

			NodeList conNodeList = rootElement.getElementsByTagName("Connection");
			// Only the first Connection element is read; with none, the connection fields keep
			// their defaults.
			if (conNodeList.getLength() > 0) {
				getConnectionData(conNodeList.item(0));
			}

			this.indexBaseDir = XMLUtil.getTextValueOf(rootElement, "IndexBaseDir");
			if (this.indexBaseDir == null || this.indexBaseDir.length() == 0)
				this.indexBaseDir = "D:\\qbox\\indices?\\";

			// The default above guarantees a non-empty string, so charAt never gets index -1; for
			// example "/data/idx" becomes "/data/idx/" where the separator is a slash.
			if (this.indexBaseDir.charAt(this.indexBaseDir.length() - 1) != File.separatorChar)
				this.indexBaseDir += File.separator;

			String szMakeHour = XMLUtil.getTextValueOf(rootElement, "MakeHour");
			try {
				// Integer.parseInt throws NumberFormatException for null or text such as "4am",
				// which resets the hour to 4; "03" gives 3.
				this.makeHour = Integer.parseInt(szMakeHour);
			} catch (Exception e) {
				this.makeHour = 4;
			}

			this.jspFileName = XMLUtil.getTextValueOf(rootElement, "IndexJSP");

			NodeList sectionNodeList = rootElement.getElementsByTagName("Section");
			for (int i = 0; i < sectionNodeList.getLength(); i++) {
				String sectionName = XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name");
				HashMap hashMap = getMapOfSection(sectionNodeList.item(i));
				// A section that repeats an earlier name replaces that earlier section's map.
				this.sectionMap.put(sectionName, hashMap);
			}

		} catch (Exception e) {
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites all five connection fields with the text found under the node, so a tag left out
	 * replaces the field default with whatever XMLUtil returns for it.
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

	public HashMap getMapOfSection(Node sectionNode) {
		String xmlValue;
		HashMap hashMap = new HashMap();

		// If a lookup throws, the map is still returned, holding only the keys put before the
		// failure.
		try {

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "IndexFile");
			hashMap.put("IndexFile", xmlValue);
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LocationName");
			hashMap.put("LocationName", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentBuilder");
			hashMap.put("DocumentBuilder", xmlValue);
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentIndexer");
			hashMap.put("DocumentIndexer", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForDeleteQuery");
			hashMap.put("LockForDeleteQuery", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForDeleteQuery");
			hashMap.put("SelectForDeleteQuery", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteDeleteQuery");
			hashMap.put("CompleteDeleteQuery", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForCopyFromQuery");
			hashMap.put("LockForCopyFromQuery", xmlValue);
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CopyFromQuery");
			hashMap.put("CopyFromQuery", xmlValue);
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteCopyFromQuery");
			hashMap.put("CompleteCopyFromQuery", xmlValue);

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "LockForNewQuery");
			hashMap.put("LockForNewQuery", xmlValue);
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForNewQuery");
			hashMap.put("SelectForNewQuery", xmlValue);
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectDetailQuery");
			hashMap.put("SelectDetailQuery", xmlValue);
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "CompleteQuery");
			hashMap.put("CompleteQuery", xmlValue);
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
		return hashMap;
	}

	public Connection getConnection() {
		Connection conn = null;
		try {
			// The DBMS name chooses the URL form: MySQL appends user and password as query
			// parameters, MSSQL as semicolon-separated properties.
			if (this.dbmsName.equals("MySQL")) {
				// Loading the driver class lets it register with DriverManager before the
				// connection is requested.
				Class.forName(this.dbDriver).newInstance();
				conn = DriverManager.getConnection(this.dbURL + "?user=" + this.dbUser + "&password=" + this.dbPass);
			} else if (this.dbmsName.equals("MSSQL")) {
				Class.forName(this.dbDriver).newInstance();
				conn = DriverManager.getConnection(this.dbURL + ";user=" + this.dbUser + ";password=" + this.dbPass);
			} else {
				// Any other DBMS name ignores the configured driver and URL and uses fixed MySQL
				// ones, keeping only the configured user and password.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox" + "?user=" + this.dbUser + "&password=" + this.dbPass);
			}
		} catch (Exception ex) {
			// Failures are only printed, so callers receive null and must check for it before use.
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}

		return conn;
	}

	public void printSectionElement(PrintStream out) {
		String sectionName, fieldName, fieldValue;
		// HashMap iteration order is unspecified, so sections and their fields print in no fixed
		// order.
		Iterator iterator = this.sectionMap.keySet().iterator();
		while (iterator.hasNext()) {
			sectionName = (String) iterator.next();
			HashMap hashMap = (HashMap) this.sectionMap.get(sectionName);
			Iterator inerIter = hashMap.keySet().iterator();
			out.println("Section Name:" + sectionName);

			while (inerIter.hasNext()) {
				fieldName = (String) inerIter.next();
				fieldValue = (String) hashMap.get(fieldName);
				out.println("    " + fieldName + ":" + fieldValue);
			}
		}
		out.println("=====================================================================");
	}
}
