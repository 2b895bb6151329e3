/*
 * Runs the mapping job as a console program. main reads a config path, a mode and a sleep interval
 * from the arguments, and parses the XML through MapperSMDConf. It then calls runMappingDriver
 * once in "batch" mode, or again and again with a sleep between runs in any other mode. Each run
 * builds a MappingDriver from the "track" and "artist" section values and the JDBC settings, runs
 * mappingBatch with the lock, select and complete queries, and closes it. parseConfig must run
 * before runMappingDriver, because the section map is empty until parsing fills it.
 */
package com.weldatra.siren;

import com.weldatra.siren.mapper.MappingDriver;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MapperSMD2
{
	/**
	 * Created by the constructor; parseConfig builds a new one only if this has been set to null.
	 */
	MapperSMDConf	conf		= null;

	public MapperSMD2()
	{
		conf = new MapperSMDConf();
	}

	public void logOut(String message)
	{
		System.out.println(new Date().toString() + "] " + message);
	}

	public void runMappingDriver()
	{
		MappingDriver mappingDriver = null;
		try
		{
			System.out.println("=== Started Mapping Process ===");

			HashMap sectionMap = conf.getSectionMap();
			// If the config has no "track" section this is null, and size() throws into the catch
			// below, so the run ends before any driver is built.
			HashMap trackMap = (HashMap) sectionMap.get("track");
			String[] trackIndices = new String[trackMap.size()];

			// Only the file values are kept, and their order follows HashMap key iteration, not
			// the order of the XML.
			Iterator iterator = trackMap.keySet().iterator();
			int iCount = 0;
			while (iterator.hasNext())
			{
				String indexNM = (String) iterator.next();
				String indexFile = (String) trackMap.get(indexNM);
				trackIndices[iCount++] = indexFile;
			}

			HashMap artisMap = (HashMap) sectionMap.get("artist");
			iterator = artisMap.keySet().iterator();
			// Only the first key of the "artist" map is used, and which key comes first depends on
			// HashMap order. An empty section throws NoSuchElementException, which the catch below
			// reports.
			String indexNM = (String) iterator.next();

			String artistIndex = (String) artisMap.get(indexNM);

			String jdbcDriver = conf.getJDBCDriver();
			String jdbcURL = conf.getJDBCUrl();

			mappingDriver = new MappingDriver(jdbcDriver,
					jdbcURL, trackIndices, artistIndex);
			{
				long startDT = System.currentTimeMillis();
				mappingDriver.mappingBatch(
						conf.getLockingQuery(),
						conf.getSelectQuery(),
						conf.getCompleteQuery());

				long endDT = System.currentTimeMillis();
				// Integer division gives whole seconds, so 2500 ms prints 2.
				System.out.println("Elappsed : " + (endDT - startDT) / 1000);
			}
		}
		catch (Exception e)
		{
			// The exception is printed and not rethrown, so a failed run does not stop main's
			// loop.
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();

		}
		finally
		{
			try
			{
				// Runs on success and on failure; any error from close is ignored.
				if (mappingDriver != null) mappingDriver.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public void parseConfig(String configXml, boolean isPrintSection)
	{
		if (conf == null)
		{
			conf = new MapperSMDConf();
		}

		conf.parseConfig(configXml);

		if (isPrintSection)
		{
			conf.printSectionElement(System.out);
		}

	}

	public void dumpToFile(String filepath, String content, String encoding)
	{

		try
		{
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new OutputStreamWriter(fout, encoding);

			writer.write(content);
			writer.close();
		}
		catch (Exception e)
		{
			System.out.println("dumpToFile:" + e.getMessage());
		}
	}

	public static void main(String args[])
	{
		String strMode = "batch";
		String strMilliSec = "30000";
		long sleepMilliSec;
		String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\MapperSMD2.xml";
		try
		{
			// Positional arguments are: config path, then mode, then sleep in milliseconds.
			if (args.length > 0) configXml = args[0];
			if (args.length > 1) strMode = args[1].toLowerCase();
			if (args.length > 2) strMilliSec = args[2];

			try
			{
				sleepMilliSec = Long.parseLong(strMilliSec);
			}
			catch (Exception e)
			{
				// Text that is not a number falls back to 30000 ms.
				sleepMilliSec = 30000;

			}
			// Sets a floor on the interval: "5000" becomes 10000.
			if (sleepMilliSec < 10000) sleepMilliSec = 10000;

			MapperSMD2 mapperSMD = new MapperSMD2();

			mapperSMD.logOut("START Mapper DAEMON");
			mapperSMD.logOut("CONDIF XML File: " + configXml);

			mapperSMD.parseConfig(configXml, true);

			while (true)
			{
				try
				{
					mapperSMD.runMappingDriver();

					// Batch mode leaves after the first run, so no "Job complete." line and no
					// sleep follow it.
					if (strMode.equalsIgnoreCase("batch")) break;

					mapperSMD.logOut("Job complete.");

					// Any other mode never ends the loop on its own; an exception in one pass is
					// logged and the next pass starts.
					Thread.sleep(sleepMilliSec);

				}
				catch (Exception e)
				{
					mapperSMD.logOut("Exception : caught a " + e.getClass() + "\n with message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			System.out.println("FINESHED Mapper DAEMON." + System.getProperty("line.separator"));
		}
	}

}
