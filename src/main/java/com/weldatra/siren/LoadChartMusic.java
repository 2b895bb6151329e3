/*
 * Command-line driver that runs the chart loaders named in a configuration file. main parses the
 * XML once through a LoadChartConf, then calls loadOfSection either once in batch mode or
 * repeatedly with a pause in any other mode. loadOfSection walks the parsed sections and skips
 * those whose IsRun is NO. For each remaining section it instantiates the ChartLoader class by
 * reflection and hands it a shared connection and the section's home directory. The connection is
 * opened per loadOfSection call and closed at its end.
 */
package com.weldatra.siren;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class LoadChartMusic {

	/**
	 * Owns the configuration; parseConfig must fill it before loadOfSection has any sections to
	 * run.
	 */
	LoadChartConf conf = null;

	public LoadChartMusic() {
		conf = new LoadChartConf();
	}

	public void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);

	}

	public Connection getConnection(boolean isServerCursor) {
		return conf.getConnection(isServerCursor);
	}

	/**
	 * Writes content in the given encoding, replacing any existing file; errors are only printed.
	 */
	public void dumpToFile(String filepath, String content, String encoding) {

		try {
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			System.out.println("dumpToFile:" + e.getMessage());
		}

	}

	public void loadOfSection() {
		Connection conn = null;
		HashMap hashMap = null;

		HashMap sectionMap = null;

		int processCount = 0;
		try {
			sectionMap = conf.getSectionMap();
			// One server-cursor connection is shared by every section in this pass.
			conn = getConnection(true);

			for (Iterator iterator = sectionMap.keySet().iterator(); iterator.hasNext();) {
				String sectionNM = (String) iterator.next();
				hashMap = (HashMap) sectionMap.get(sectionNM);
				String isRun = (String) hashMap.get("IsRun");
				// Only the exact value NO skips a section; any other value, including lowercase
				// no, runs it.
				if (isRun.equals("NO"))
					continue;

				System.out.println("\n== Started to Loading : " + sectionNM);
				String homeDir = (String) hashMap.get("HomeDir");
				String loaderName = (String) hashMap.get("ChartLoader");

				// ChartLoader must name a fully qualified class with a public no-argument
				// constructor; a failure here is caught by the outer catch and ends the whole
				// pass.
				ChartLoader loader = (ChartLoader) Class.forName(loaderName).newInstance();

				Date start = new Date();

				logOut("loading CHARTs...");
				// Reopens the connection if an earlier loader closed it or the first open returned
				// null.
				if ((conn == null) || (conn.isClosed()))
					conn = getConnection(true);
				try {
					// A loader exception is caught here, so the remaining sections still run.
					processCount = loader.load(conn, homeDir);
					logOut(processCount + " tracks loaded :HomeDIR <" + homeDir + ">");
					Date end = new Date();
					// Elapsed time is in whole seconds by integer division, e.g. 2500 ms prints 2.
					System.out.println("  [Elepsed " + ((end.getTime() - start.getTime()) / 1000) + " Seconds]");

				} catch (Exception e) {
					System.out.println("Loading ERROR : " + e.getMessage());
				}

			}
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}

	}

	public void parseConfig(String configXml, boolean isPrintSection) {

		if (conf == null)
			conf = new LoadChartConf();

		conf.parseConfig(configXml);

		if (isPrintSection)
			conf.printSectionElement(System.out);

	}

	public static void main(String[] args) {
		String strMode = "batch";
		String strMilliSec = "30000";
		String configXml = "C:\\qbox\\QDaemon\\loadChartMusic.xml";
		try {

			String javaCommand = "java " + LoadChartMusic.class.getName()
					+ " configxml [all|sectionName] [deamon|batch] [millisec]";

			// Arguments are positional: config path at index 0, mode at index 2 and pause at index
			// 3.
			if (args.length > 0)
				configXml = args[0];
			if (args.length > 2)
				strMode = args[2];
			if (args.length > 3)
				strMilliSec = args[3];

			long sleepMilliSec = 30000;
			try {
				sleepMilliSec = Long.parseLong(strMilliSec);
			} catch (Exception e) {
				sleepMilliSec = 30000;
			}
			// A non-numeric pause falls back to 30000 ms, and anything below 10000 ms is raised to
			// 10000, e.g. "5000" becomes 10000.
			if (sleepMilliSec < 10000)
				sleepMilliSec = 10000;

			LoadChartMusic loadChart = new LoadChartMusic();
			loadChart.logOut("START Load Chart Music");
			loadChart.logOut("Parsing config xml : " + configXml);
			loadChart.parseConfig(configXml, true);
			while (true) {

				try {

					loadChart.loadOfSection();
					// The mode compare ignores case; any mode other than batch loops forever with
					// the pause between passes.
					if (strMode.equalsIgnoreCase("batch"))
						break;
					loadChart.logOut("Job complete.");
					Thread.sleep(sleepMilliSec);
				} catch (Exception e) {
					loadChart.logOut("STOP Load Chart Music : caught a " + e.getClass() + "\n with message: "
							+ e.getMessage());
					e.printStackTrace();
				}
			}// end of whole while
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("Finished Load Chart Music DAEMON.");
		}
	}
}
