/*
 * Reads the RamIndex XML configuration into a JNDI data source name, an index base directory and
 * one map per Section, then builds index directory paths from them. parseConfig fills the fields,
 * and getMapOfSection turns each Section element into a map keyed by element name, with a nested
 * part-name map under "Partition". makeIndexDirectory and setIndexPath read and change those maps
 * later, so parseConfig is expected to run first. Before it runs, every section lookup finds
 * nothing and every path comes back empty.
 */
package com.weldatra.lucene;

import com.weldatra.util.XMLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Config of RamIndexHandler (dialect B, like siren.IndexSMDConf).
 *
 * <pre>
 * &lt;RamIndex&gt;
 *   &lt;DataSource&gt;java:comp/env/jdbc/Siren&lt;/DataSource&gt;
 *   &lt;IndexBaseDir&gt;indices/&lt;/IndexBaseDir&gt;
 *   &lt;Section name="qmtrack"&gt;
 *     &lt;IndexPath&gt;qmtrackindex&lt;/IndexPath&gt;
 *     &lt;Partition&gt;
 *       &lt;Part name="00"&gt;AND idxClass=0&lt;/Part&gt;
 *       &lt;Part name="01"&gt;AND idxClass=1&lt;/Part&gt;
 *     &lt;/Partition&gt;
 *     &lt;DocumentBuilder&gt;...&lt;/DocumentBuilder&gt;
 *     &lt;DocumentIndexer&gt;...&lt;/DocumentIndexer&gt;
 *     &lt;DocumentDeleter&gt;com.weldatra.lucene.CommonDocumentDeleter&lt;/DocumentDeleter&gt;
 *     &lt;LockForDelete&gt;NOOP&lt;/LockForDelete&gt;  &lt;SelectForDelete&gt;...&lt;/SelectForDelete&gt;  &lt;CompleteDelete&gt;...&lt;/CompleteDelete&gt;
 *     &lt;LockForNew&gt;...&lt;/LockForNew&gt;  &lt;SelectForNew&gt;...&lt;/SelectForNew&gt;
 *     &lt;DetailForNew&gt;NOOP&lt;/DetailForNew&gt;  &lt;CompleteNew&gt;...&lt;/CompleteNew&gt;
 *   &lt;/Section&gt;
 * &lt;/RamIndex&gt;
 * </pre>
 *
 * Index directories : base + IndexPath (no partition) or
 * base + IndexPath + separator + name(IndexPath) + partName (as siren.IndexSMD5).
 */
public class RamIndexConf {

	/**
	 * Value stored for each optional step in NOOP_ELEMENTS whose element is absent or blank.
	 */
	private static final String NOOP = "NOOP";
	/**
	 * Deleter class name used when a section has no DocumentDeleter or a blank one.
	 */
	private static final String DEFAULT_DELETER = "com.weldatra.lucene.CommonDocumentDeleter";

	/*
	 * optional SQL steps : "NOOP" when the element is absent
	 */
	private static final String[] NOOP_ELEMENTS = { "LockForDelete", "SelectForDelete", "CompleteDelete", "LockForNew",
			"DetailForNew", "CompleteNew" };

	/**
	 * Both stay non-null strings, since every assignment goes through trimValue, directly or
	 * through setBaseDirectory.
	 */
	String dataSourceName = "";
	String indexBaseDir = "";

	/**
	 * Maps each section name to that section's map. It is created as a LinkedHashMap, so sections
	 * keep config order, and a repeated section name replaces the earlier map in its first
	 * position.
	 */
	HashMap<String, Object> sectionMap = null;

	public RamIndexConf() {
		sectionMap = new LinkedHashMap<String, Object>();
	}

	/**
	 * Returns the live map, not a copy, so changes made through it are seen by makeIndexDirectory
	 * and setIndexPath.
	 */
	public HashMap<String, Object> getSectionMap() {
		return sectionMap;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	/*
	 * codeCD of QMCommonCode (codeTY='playable') for playableArtist,
	 * playableTitle, playableTrack, isemlArtist, isemlTrack : the name lower-cased,
	 * as siren.SyncMSS writes them (playableartist, playabletitle, playabletrack).
	 */
	public String getPlayableCode(String name) {
		// A null name throws NullPointerException, and the lower-casing uses the default locale.
		return name.toLowerCase();
	}

	/**
	 * Any exception is printed and swallowed, so a failed parse keeps whatever fields and sections
	 * were set before the failure, and the method still returns normally.
	 */
	public void parseConfig(String configXml) {
		try {
			Document xmldoc = XMLUtil.parseFromFile(configXml);
			Element rootElement = xmldoc.getDocumentElement();

			// get JNDI DataSource name
			dataSourceName = trimValue(XMLUtil.getTextValueOf(rootElement, "DataSource"));

			// get indexBaseDir
			setBaseDirectory(XMLUtil.getTextValueOf(rootElement, "IndexBaseDir"));

			// get sections
			NodeList sectionNodeList = rootElement.getElementsByTagName("Section");
			// getElementsByTagName matches Section elements at any depth under the root, in
			// document order.
			for (int i = 0; i < sectionNodeList.getLength(); i++) {
				String sectionName = trimValue(XMLUtil.getAttrTextValueOf(sectionNodeList.item(i), "name"));
				HashMap<String, Object> hashMap = getMapOfSection(sectionNodeList.item(i));
				sectionMap.put(sectionName, hashMap);
			}

			System.out.println("RamIndexConf : " + configXml + " [base=" + indexBaseDir + ", dataSource="
					+ dataSourceName + ", sections=" + sectionMap.keySet() + "]");
		} catch (Exception e) {
			System.out.println("parseConfig : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private HashMap<String, Object> getMapOfSection(Node sectionNode) {

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		String xmlValue = "";

		try {
			NodeList nodeList = ((Element) sectionNode).getElementsByTagName("Partition");

			// Parts are read only when a Partition element exists, but the Part lookup runs over
			// the whole section element. An empty part list leaves no Partition key, which
			// makeIndexDirectory treats as unpartitioned.
			if (nodeList.getLength() > 0) {
				NodeList partList = ((Element) sectionNode).getElementsByTagName("Part");
				if (partList.getLength() > 0) {
					// The LinkedHashMap keeps part order for the joined directory list; a repeated
					// part name keeps its first place but takes the last value.
					HashMap<String, String> partMap = new LinkedHashMap<String, String>();

					for (int i = 0; i < partList.getLength(); ++i) {
						String partName = trimValue(XMLUtil.getAttrTextValueOf(partList.item(i), "name"));
						String partValue = trimValue(XMLUtil.getTextValue(partList.item(i)));
						partMap.put(partName, partValue);
					}
					hashMap.put("Partition", partMap);
				}
			}

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "IndexPath");
			hashMap.put("IndexPath", trimValue(xmlValue));

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentBuilder");
			hashMap.put("DocumentBuilder", trimValue(xmlValue));

			xmlValue = XMLUtil.getTextValueOf(sectionNode, "DocumentIndexer");
			hashMap.put("DocumentIndexer", trimValue(xmlValue));

			// A blank deleter falls back to DEFAULT_DELETER, so this value is not left empty.
			xmlValue = trimValue(XMLUtil.getTextValueOf(sectionNode, "DocumentDeleter"));
			if (xmlValue.length() == 0)
				xmlValue = DEFAULT_DELETER;
			hashMap.put("DocumentDeleter", xmlValue);

			// SelectForNew has no default, so an absent element is stored as an empty string, not
			// NOOP.
			xmlValue = XMLUtil.getTextValueOf(sectionNode, "SelectForNew");
			hashMap.put("SelectForNew", trimValue(xmlValue));

			// Each of the six optional steps is stored as its trimmed text, or as NOOP when the
			// element is absent or blank.
			for (int i = 0; i < NOOP_ELEMENTS.length; i++) {
				xmlValue = trimValue(XMLUtil.getTextValueOf(sectionNode, NOOP_ELEMENTS[i]));
				if (xmlValue.length() == 0)
					xmlValue = NOOP;
				hashMap.put(NOOP_ELEMENTS[i], xmlValue);
			}

		} catch (Exception e) {
			// After any error, the partly filled map is still returned and stored under the
			// section name.
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}

		return hashMap;
	}

	/*
	 * all index directories of the section, joined by "," (RamIndex.loadAny)
	 */
	@SuppressWarnings("unchecked")
	public synchronized String makeIndexDirectory(String section) {
		// An unknown or null section gives an empty string.
		HashMap<String, Object> hashMap = getSection(section);
		if (hashMap == null)
			return "";

		// Example: base indices/, IndexPath qmtrackindex and parts 00 and 01 give
		// indices/qmtrackindex/qmtrackindex00,indices/qmtrackindex/qmtrackindex01 when the
		// separator is /. Without parts, the result is the single unpartitioned directory.
		HashMap<String, String> partMap = (HashMap<String, String>) hashMap.get("Partition");
		if (partMap == null || partMap.size() == 0)
			return makeIndexDirectory(section, "");

		StringBuffer buf = new StringBuffer();
		Iterator<String> iterator = partMap.keySet().iterator();
		while (iterator.hasNext()) {
			String partName = iterator.next();
			if (buf.length() > 0)
				buf.append(",");
			buf.append(makeIndexDirectory(section, partName));
		}
		return buf.toString();
	}

	/*
	 * one working index directory of the section
	 */
	public synchronized String makeIndexDirectory(String section, String partName) {
		HashMap<String, Object> hashMap = getSection(section);
		if (hashMap == null)
			return "";

		String indexPath = (String) hashMap.get("IndexPath");
		// Without an IndexPath no directory is built, even when a base directory is set.
		if (indexPath == null || indexPath.length() == 0)
			return "";

		// This is plain concatenation, which works because setBaseDirectory has already ended any
		// non-empty base with a separator.
		String indexDir = indexBaseDir + indexPath;

		if (partName == null || partName.length() == 0)
			return indexDir;

		// The part directory lies inside the section directory and is named after the last path
		// element of IndexPath plus the part name. For example, IndexPath data/qm and part 01 give
		// base + data/qm/qm01.
		return indexDir + File.separator + new File(indexPath).getName() + partName;
	}

	/*
	 * section "base" : base directory, otherwise IndexPath of the section
	 */
	public synchronized void setIndexPath(String section, String path) {
		// A null or empty section changes nothing.
		if (section == null || section.length() == 0) {
			System.out.println("RamIndexConf.setIndexPath : unknown target <" + path + ">");
			return;
		}
		if (path == null)
			path = "";

		// The name base always means the base directory, so a section called base cannot have its
		// IndexPath changed here.
		if (section.equals("base")) {
			setBaseDirectory(path);
			System.out.println("RamIndexConf.setIndexPath : base <" + indexBaseDir + ">");
			return;
		}

		HashMap<String, Object> hashMap = getSection(section);
		if (hashMap == null) {
			System.out.println("RamIndexConf.setIndexPath : unknown section " + section + " <" + path + ">");
			return;
		}

		// Replaces IndexPath in the section map in place, so directories built afterwards use the
		// new path. A null path has become empty by this point, and an empty IndexPath makes
		// makeIndexDirectory return an empty string.
		hashMap.put("IndexPath", path.trim());
		System.out.println("RamIndexConf.setIndexPath : " + section + " <" + path.trim() + ">");
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getSection(String section) {
		if (section == null)
			return null;
		return (HashMap<String, Object>) sectionMap.get(section);
	}

	/**
	 * Trims the path and adds a trailing separator when it is non-empty. For example, indices
	 * becomes indices plus File.separator, indices/ is kept as is, and a blank path stays empty so
	 * IndexPath is used on its own.
	 */
	private void setBaseDirectory(String baseDir) {
		baseDir = trimValue(baseDir);
		if (baseDir.length() > 0 && !baseDir.endsWith("/") && !baseDir.endsWith(File.separator))
			baseDir = baseDir + File.separator;
		indexBaseDir = baseDir;
	}

	/**
	 * Maps null to an empty string, so callers can test length() without a null check.
	 */
	private static String trimValue(String value) {
		if (value == null)
			return "";
		return value.trim();
	}
}
