/*
 * Reads an XML configuration file into database connection settings and a map of named sections,
 * then opens JDBC connections and prints the sections. Call parseConfig before getConnection, or
 * the field defaults are used. Each Section element becomes a map of IsRun, HomeDir and
 * ChartLoader, stored in sectionMap under its name attribute. Errors are printed and swallowed, so
 * callers may get partial maps or a null connection.
 */
package com.weldatra.siren;

import com.weldatra.util.XMLUtil;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadChartConf {
	/**
	 * These defaults are overwritten only when parseConfig finds a Connection element, and
	 * getConnection reads the fields when it is called.
	 */
	String dbmsName = "MSSQL";
	String dbDriver = "com.microsoft.jdbc.sqlserver.SQLServerDriver;";
	String dbURL = "jdbc:sqlserver://db.example:1435;databaseName=MUSICDB;";
	String dbUser = "DB_USER";
	String dbPass = "";
	/**
	 * Created in the constructor and filled by parseConfig. Repeated parses add new entries and
	 * replace any with the same name.
	 */
	HashMap sectionMap = null;

	String configXMLFile = "";

	public LoadChartConf() {
		sectionMap = new HashMap();
	}

	public HashMap getSectionMap() {
		return sectionMap;
	}
	public String getConfigXMLFile() {
		return configXMLFile;
	}
	public void parseConfig(String configXml) {

		configXMLFile = configXml;
		System.out.println("conf.java configXml = " + configXml);
		try {
			Document xmldoc = XMLUtil.parseFromFile(configXml);
			// Element Root .
			Element rootElement = xmldoc.getDocumentElement();
			// 1. Element Connection
			NodeList conNodeList = rootElement.getElementsByTagName("Connection");
			// Only the first Connection element is read, and any later ones are ignored.
			if (conNodeList.getLength() > 0)
				getConnectionData(conNodeList.item(0));
			// 2. Element Section
			NodeList sectionNodeList = rootElement.getElementsByTagName("Section");
			for (int i = 0; i < sectionNodeList.getLength(); i++) {
				// section Name
				String sectionName = XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name");
				HashMap hashMap = getMapOfSection(sectionNodeList.item(i));
				// When two sections share a name, the later one replaces the earlier.
				sectionMap.put(sectionName, hashMap);
			}
		} catch (Exception e) {
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}
	public HashMap getMapOfSection(Node sectionNode) {
		// A map is always returned. If one lookup throws, the keys after it are missing; for
		// example, a failing HomeDir lookup leaves only IsRun.
		HashMap hashMap = new HashMap();

		try {
			String xmlValue = null;
			// IsRun
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "IsRun");
			hashMap.put("IsRun", xmlValue);
			// HomeDir
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "HomeDir");
			hashMap.put("HomeDir", xmlValue);
			// ChartLoader
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "ChartLoader");
			hashMap.put("ChartLoader", xmlValue);
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
		return hashMap;
	}

	public void getConnectionData(Node connectionNode) {
		try {
			// If a lookup throws part way, fields read before it hold new values and the rest keep
			// their old ones.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		} catch (Exception e) {
			System.out.println(" getConnection error: ");
			e.printStackTrace();
			System.out.println("===== END getConnection ERROR =====");
		}

	}

	public Connection getConnection(boolean isServerCursor) {

		Connection conn = null;
		// Returns null if loading the driver or connecting fails, so callers must check the
		// result.
		try {
			// get type from config
			if (dbmsName.equals("MySQL")) {
				Class.forName(this.dbDriver).newInstance();
				// Credentials are added as a query string, giving for example URL +
				// "?user=u&password=p".
				conn = DriverManager.getConnection(this.dbURL + "?" + "user=" + this.dbUser + "&password="
						+ this.dbPass);
			} else if (dbmsName.equals("MSSQL")) {
				Class.forName(this.dbDriver).newInstance();

				String selectMethod = "";
				// isServerCursor affects only this branch, adding ";selectMethod=cursor" before
				// the credentials.
				if (isServerCursor)
					selectMethod = ";selectMethod=cursor";
				conn = DriverManager.getConnection(this.dbURL + selectMethod + ";user=" + this.dbUser + ";password="
						+ this.dbPass);
			}
			// default
			else {
				// Any other DBMS name uses a fixed local MySQL URL and ignores dbDriver and dbURL,
				// but still sends dbUser and dbPass.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?" + "user=" + this.dbUser + "&password=" + this.dbPass);
			}
		} catch (Exception ex) {
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn;
	}

	public void printSectionElement(PrintStream out) {
		String gap = "";
		for (Iterator iterator = sectionMap.keySet().iterator(); iterator.hasNext();) {
			String sectionName = (String) iterator.next();
			Object obj = sectionMap.get(sectionName);
			// Maps are detected by class-name suffix. Any value that is not a HashMap is cast to
			// String.
			if (obj.getClass().getName().endsWith("HashMap")) {
				out.println(gap + "HashMap Name :" + sectionName);
				printHashMap(out, (HashMap) obj, gap + "  ");
			} else {
				out.println(gap + sectionName + ":" + (String) obj);
			}

		}
		out.println("=====================================================================");
	}

	public void printHashMap(PrintStream out, HashMap hashMap, String gap) {
		out.println(gap + "---------------------------------------------");
		for (Iterator iterator = hashMap.keySet().iterator(); iterator.hasNext();) {
			String strKey = (String) iterator.next();
			Object obj = hashMap.get(strKey);
			// A null value, such as one from a missing element, prints as "key:null".
			if (obj != null && obj.getClass().getName().endsWith("HashMap")) {
				out.println(gap + "HashMap Name :" + strKey);
				// Nested maps recurse with two more spaces of indent.
				printHashMap(out, (HashMap) obj, gap + "  ");
			} else {
				out.println(gap + strKey + ":" + (String) obj);
			}
		}
		out.println(gap + "---------------------------------------------");
	}
}
