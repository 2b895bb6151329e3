/*
 * Loads an XML configuration file and holds the database connection settings, per-section index
 * maps and three mapper query strings built from it. parseConfig fills the fields that the
 * getters, getConnection and the print methods read. Until it runs, the field initialisers supply
 * MySQL defaults. Parsing errors are printed, and any field assigned before the failure keeps its
 * new value.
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

public class MapperSMDConf
{
	String		dbmsName		= "MySQL";
	String		dbDriver		= "com.mysql.jdbc.Driver";
	String		dbURL			= "jdbc:mysql://localhost/qbox";
	String		dbUser			= "qbox";
	String		dbPass			= "";

	/**
	 * Maps each Section element's name attribute to the map returned by getMapOfSection; the print
	 * methods also handle plain String values.
	 */
	HashMap<String, Object>		sectionMap		= null;

	String		configXMLFile	= "";
	String		indexBase		= "";

	String		lockForMap		= "";
	String		selectForMap	= "";
	String		completeMap		= "";
	boolean		aproxExactMapper	= true;
	
	public MapperSMDConf()
	{
		sectionMap = new HashMap<String, Object>();
	}

	public HashMap<String, Object> getSectionMap()
	{
		return sectionMap;

	}

	public String getJDBCDriver()
	{
		return dbDriver;
	}

	public String getJDBCUrl()
	{
		// With user "u" and password "p", this gives dbURL + "?user=u&password=p". Any other name,
		// MSSQL or not, gets ";user=u;password=p", unlike getConnection, which falls back to the
		// fixed MySQL URL for unknown names.
		if ("MySQL".equals(dbmsName))
			return dbURL + "?user=" + dbUser + "&password=" + dbPass;
		return dbURL + ";user=" + dbUser + ";password=" + dbPass;
	}

	public String getLockingQuery()
	{
		return lockForMap;
	}

	public String getSelectQuery()
	{
		return selectForMap;
	}

	public String getCompleteQuery()
	{
		return completeMap;
	}
	
	public boolean isAproxExactMapper()
	{
		return aproxExactMapper;
	}

	public void parseConfig(String configXml)
	{
		Document xmldoc;
		Element rootElement;
		configXMLFile = configXml;
		try
		{
			xmldoc = XMLUtil.parseFromFile(configXml);
			rootElement = xmldoc.getDocumentElement();

			/*-- connection section */
			NodeList nodeList = rootElement.getElementsByTagName("Connection");

			// Only the first Connection element is used; without one, the connection defaults stay
			// in place.
			if (nodeList.getLength() > 0)
			{
				getConnectionData(nodeList.item(0));
			}

			/*-- indexbase properties --*/
			indexBase = XMLUtil.getTextValueOf(rootElement, "IndexBase");
			if (indexBase == null || indexBase.length() == 0) indexBase = "";

			/*-- section properties --*/
			nodeList = rootElement.getElementsByTagName("Section");
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				// A repeated section name replaces the map stored for the earlier section.
				String sectionName = XMLUtil.getAttrTextValueOf(nodeList.item(i), "name");

				HashMap hashMap = getMapOfSection(nodeList.item(i));

				sectionMap.put(sectionName, hashMap);
			}
			
			/*---- DMBS Functions --------*/
			lockForMap = XMLUtil.getTextValueOf(rootElement, "LockForMap");
			// A missing or empty query element becomes "NOOP", so the getters return that marker
			// rather than an empty string.
			if (lockForMap == null || lockForMap.length() == 0) lockForMap = "NOOP";
			
			selectForMap = XMLUtil.getTextValueOf(rootElement, "SelectForMap");
			if (selectForMap == null || selectForMap.length() == 0) selectForMap = "NOOP";
			
			completeMap = XMLUtil.getTextValueOf(rootElement, "CompleteMap");
			if (completeMap == null || completeMap.length() == 0) completeMap = "NOOP";
			
			String runMapper = XMLUtil.getTextValueOf(rootElement, "AproxExactMapper"); 
			// Only the text "yes", in any letter case, enables the mapper; every other value
			// disables it.
			if( runMapper.toLowerCase().equals("yes"))
				aproxExactMapper = true;
			else
				aproxExactMapper = false;
			
		}
		catch (Exception e)
		{
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public HashMap<String, String> getMapOfSection(Node sectionNode)
	{
		NodeList nodeList;
		Node oneNode = null;
		HashMap<String, String> hashMap = new HashMap<String, String>();

		try
		{
			// getElementsByTagName matches Index elements at any depth under the section, not only
			// its direct children.
			nodeList = ((Element) sectionNode).getElementsByTagName("Index");
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				oneNode = nodeList.item(i);
				String nodeName = XMLUtil.getAttrTextValueOf(oneNode, "name");
				String nodeValue = XMLUtil.getTextValue(oneNode);

				// If two Index elements share a name, the later one's text wins.
				hashMap.put(nodeName, nodeValue);

			}

			return hashMap;
		}
		catch (Exception e)
		{
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();

		}
		return hashMap;
	}

	public void getConnectionData(Node connectionNode)
	{
		try
		{
			// The fields are assigned in this order; if a lookup throws, the fields after it keep
			// their previous values.
			dbmsName = XMLUtil.getTextValueOf(connectionNode, "DBMSName");
			dbDriver = XMLUtil.getTextValueOf(connectionNode, "Driver");
			dbURL = XMLUtil.getTextValueOf(connectionNode, "URL");
			dbUser = XMLUtil.getTextValueOf(connectionNode, "UserID");
			dbPass = XMLUtil.getTextValueOf(connectionNode, "Password");
		}
		catch (Exception e)
		{
			System.out.println(" getConnection error: ");
			e.printStackTrace();
			System.out.println("===== END getConnection ERROR =====");
		}

	}

	public Connection getConnection()
	{
		Connection conn = null;
		try
		{
			if (dbmsName.equals("MySQL"))
			{
				// Loading the driver class lets it register itself with DriverManager before the
				// connection is requested.
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + "?user=" + dbUser + "&password=" + dbPass);
			}
			else if (dbmsName.equals("MSSQL"))
			{
				Class.forName(dbDriver).newInstance();
				conn = DriverManager.getConnection(dbURL + ";user=" + dbUser + ";password=" + dbPass);
			}
			else
			// default MySQL
			{
				// For an unrecognised DBMS name, the configured driver and URL are ignored, and
				// only the user and password are carried over.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection("jdbc:mysql://localhost/qbox?user=" + dbUser + "&password=" + dbPass);
			}
		}
		catch (Exception ex)
		{
			// On any failure, the message is printed and the method returns null, so callers must
			// check the result.
			System.out.println("Indexd.getConnection : " + ex.getMessage());
		}
		return conn;
	}

	public void printSectionElement(PrintStream out)
	{
		String gap = "";
		Iterator iterator = (Iterator) sectionMap.keySet().iterator();
		Object obj;
		while (iterator.hasNext())
		{
			String sectionName = (String) iterator.next();

			obj = sectionMap.get(sectionName);

			// Values are told apart by whether their runtime class name ends in "HashMap"; every
			// other value is cast to String.
			if (obj.getClass().getName().endsWith("HashMap"))
			{
				out.println(gap + "HashMap Name :" + sectionName);
				printHashMap(out, (HashMap) obj, gap + "  ");
			}
			else
			{
				out.println(gap + sectionName + ":" + (String) obj);
			}
		}
		out.println("=====================================================================");
	}

	public void printHashMap(PrintStream out, HashMap<String, Object> hashMap, String gap)
	{
		out.println(gap + "---------------------------------------------");
		Iterator iterator = (Iterator) hashMap.keySet().iterator();
		Object obj;
		while (iterator.hasNext())
		{
			String strKey = (String) iterator.next();
			obj = hashMap.get(strKey);

			if (obj.getClass().getName().endsWith("HashMap"))
			{
				out.println(gap + "HashMap Name :" + strKey);
				// Each nested level indents two more spaces, and the dashed lines bracket each
				// map.
				printHashMap(out, ((HashMap<String, Object>) obj), gap + "  ");

			}
			else
			{
				out.println(gap + strKey + ":" + (String) obj);
			}
		}
		out.println(gap + "---------------------------------------------");
	}

}
