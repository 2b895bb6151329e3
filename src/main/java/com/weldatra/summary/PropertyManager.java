package com.weldatra.summary;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyManager {
	private Properties props = null;

	public PropertyManager(String fileName) {
		getPropertiesFromFileName(fileName);
	}

	public String getProperty(String name) {
		String propString = props.getProperty(name);
		// A missing key yields "", never null, so missing and empty values look the same.
		if (propString == null)
			return (new String());
		else
			return propString;
	}

	/**
	 * Initialize properties with filename.
	 * 
	 * @param fileName
	 *            name of properties file.
	 */
	public void getPropertiesFromFileName(String fileName) {
		// This is reset before the name check, so a null or blank name leaves an empty set and
		// getProperty still works.
		props = new Properties();
		if (fileName == null || fileName.trim().length() == 0) {
			return;
		}
		try {
			getPropertiesFromResource(fileName);
		} catch (IOException e) {
			System.out.println("There was an error loading the properties file ("
					+ fileName + "). Cause:  " + e.toString());
		}
	}

	private Properties getPropertiesFromResource(String resource)
			throws IOException {
		String fileName = resource;
		// Name the resource stream
		InputStream in = null;
		// Attempt to access the resource stream
		in = getResourceAsStream(fileName);
		// Load from stream
		props.load(in);
		// Close the stream
		in.close();
		return props;
	}

	/**
	 * The current class's loader is tried before the system loader. An IOException is thrown only
	 * when neither finds the name.
	 */
	private InputStream getResourceAsStream(String name) throws IOException {
		// name of the resource stream
		InputStream in = null;
		// try to load by current classLoader
		in = getClass().getClassLoader().getResourceAsStream(name);
		// try system classloader
		if (in == null) {
			in = ClassLoader.getSystemResourceAsStream(name);
		}
		// none worked?
		if (in == null) {
			// not found using any classloader
			throw new IOException("Could not find resource " + name);
		}
		return in;
	}

	/**
	 * Print the current contents of the property file to the supplied
	 * PrintStream.
	 * 
	 * @param pout
	 *            the PrintStream to print the contents of the property file to
	 */
	public void printToStream(PrintStream pout) {
		// Keys come out in hash order, not file order.
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String keyName = (String) e.nextElement();
			String valueStr = props.getProperty(keyName, "");
			pout.println(keyName + "=" + valueStr);
		}
	}
}
