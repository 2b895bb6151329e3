/*
 * Builds search indexes from a configuration XML. main reads the config path, section name, mode
 * and sleep interval from the arguments and parses the config into an IndexSMDConf. It then calls
 * makeIndexOfSection once in batch mode, or repeatedly with a sleep between passes in any other
 * mode. makeIndexOfSection walks the configured sections and their partitions, passing database
 * settings and the section map through one shared parameter map. It polls a shared Counter and
 * starts a WorkerThread for a partition only while the counter is below the configured maximum.
 * The remaining methods write marker and JSP files, delete directory trees and check that two
 * image URLs both answer.
 */
package com.weldatra.siren;

import com.weldatra.util.Counter;
import com.weldatra.util.TextHandler;
import com.weldatra.worker.WorkerThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class IndexSMD5
{
	/**
	 * Only getIndexStep reads this besides the getter, and it returns step 0 when the value is
	 * empty.
	 */
	String curIndexDate	= "";

	/**
	 * Created in the constructor and filled by parseConfig, so parseConfig must run before the
	 * indexing and helper methods that read settings from it.
	 */
	IndexSMDConf conf = null;

	public IndexSMD5()
	{
		conf = new IndexSMDConf();
	}

	public void logOut(String message)
	{
		System.out.println(new Date().toString() + "] " + message);
	}

	public Connection getConnection(boolean isServerCursor)
	{
		return conf.getConnection(isServerCursor);
	}

	public String getBaseIndexDirectory(String dateYMD)
	{
		// Returns conf.indexBaseDir with every "?" removed. Callers append names such as
		// "qboxindex.ok" directly, with no separator added here.
		return TextHandler.replace(conf.indexBaseDir, "?", "");
	}

	public void makeSuccessFile(String dirDate) throws IOException
	{
		// checkIndexDirectory looks for this marker file when deciding whether an index date
		// exists.
		String fileName = getBaseIndexDirectory(dirDate) + "qboxindex.ok";

		File file = new File(fileName);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("success".getBytes());
		fos.close();
	}

	public void makeIndexConfigFile(String dateYMD)
	{
		String jspFileName = conf.jspFileName;
		// When no JSP target is configured, nothing is generated.
		if (jspFileName == null || jspFileName.length() == 0)
			return;

		StringBuffer bufJSP = new StringBuffer();

		String baseIndexDir = getBaseIndexDirectory(dateYMD);
		// Backslashes are doubled so the path stays valid inside the Java string literals written
		// into the JSP; for example C:\idx\ becomes C:\\idx\\.
		baseIndexDir = TextHandler.replace(baseIndexDir, "\\", "\\\\");
		try
		{
			bufJSP.append("<%\n");
			HashMap<String, Object> sectionMap = conf.getSectionMap();

			Iterator<String> iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext())
			{
				String sectionName = (String) iterator.next();
				HashMap<String, Object> hashMap = (HashMap<String, Object>) sectionMap.get(sectionName);
				String indexFile = (String) hashMap.get("IndexFile");
				String locationName = (String) hashMap.get("LocationName");
				// Each section yields one declaration: a variable named by LocationName, holding
				// the base directory followed by IndexFile.
				bufJSP.append("    String " + locationName + "=\"" + baseIndexDir + indexFile + "\";\n");
			}

			bufJSP.append("%>\n");
			dumpToFile(jspFileName, bufJSP.toString(), "euc-kr");

		}
		catch (Exception e)
		{

		}
	}

	// default Directory SKIP
	public void removeFile(String fileName, boolean isRemoveDir) throws IOException
	{
		File baseFile = new File(fileName);
		if (baseFile == null)
			return;

		// list() returns null for a plain file or an unreadable path, so such a path skips the
		// loop and is only removed by the final delete.
		String[] fileList = baseFile.list();

		if (fileList != null && fileList.length > 0)
		{
			for (int i = 0; i < fileList.length; i++)
			{
				String removeName = baseFile.getAbsolutePath() + File.separator + fileList[i];
				File file = new File(removeName);

				// Subdirectories are emptied recursively and then deleted only when isRemoveDir is
				// true; otherwise they stay, and so does any directory that contains them.
				if (file.isDirectory())
				{
					if (isRemoveDir)
					{
						removeFile(removeName, isRemoveDir);
						file.delete();
					}
				}
				else
				{
					file.delete();
				}
			}
		}
		// The base path goes last, after its entries, because File.delete removes only empty
		// directories.
		baseFile.delete();
	}

	public void dumpToFile(String filepath, String content, String encoding)
	{
		try
		{
			// Overwrites any existing file. Errors are only printed, so callers are not told when
			// the write fails.
			FileOutputStream fout = new FileOutputStream(filepath);
			Writer writer = new java.io.OutputStreamWriter(fout, encoding);
			writer.write(content);
			writer.close();
		}
		catch (Exception e)
		{
			System.out.println("dumpToFile:" + e.getMessage());
		}
	}

	public boolean checkDirectory(String dirName)
	{
		// exists() is also true for a plain file, so an existing file with this name counts as
		// success; otherwise the result is whether mkdirs created the path.
		boolean success = (new File(dirName)).exists();
		if (!success)
		{
			success = (new File(dirName)).mkdirs();
		}
		return success;
	}

	public void makeIndexOfSection(String runSectionNM)
	{
		int maxThreadCNT	= 3;
		int threadCNT		= 1;
		Counter counter		= new Counter();
		String workerClass	= "com.weldatra.siren.IndexSMD5Worker";

		try
		{
			// A zero or negative configured value falls back to 3 concurrent workers.
			maxThreadCNT = conf.getMaxThreadCNT();
			if (maxThreadCNT <= 0)
				maxThreadCNT = 3;

			// One map is reused for every worker; its per-partition entries are overwritten before
			// each thread is started.
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("dbmsName"	, conf.dbmsName);
			paramMap.put("dbDriver"	, conf.dbDriver);
			paramMap.put("dbURL"	, conf.dbURL);
			paramMap.put("dbUser"	, conf.dbUser);
			paramMap.put("dbPass"	, conf.dbPass);
			HashMap<String, Object> sectionMap = conf.getSectionMap();

			Iterator<String> iterator = sectionMap.keySet().iterator();
			while (iterator.hasNext())
			{
				String sectionNM = (String) iterator.next();
				// "all" selects every section; any other value selects only the section whose name
				// matches it ignoring case.
				if (!(runSectionNM.equals("all") || runSectionNM.equalsIgnoreCase(sectionNM)))
				{
					continue;
				}
				System.out.println("\n== Started to Indexing : "+sectionNM);

				@SuppressWarnings("unchecked")
				HashMap<String, Object> hashMap = (HashMap<String, Object>) sectionMap.get(sectionNM);
				String indexFile = (String) hashMap.get("IndexFile");

				@SuppressWarnings("unchecked")
				HashMap<String, String> partMap = (HashMap<String, String>) hashMap.get("Partition");

				// A section without partitions gets one entry with empty name and value, so the
				// loop runs once and the empty value adds nothing to the worker's SQL.
				if (partMap == null)
				{
					partMap = new HashMap<String, String>();
					partMap.put("", "");
				}
				Iterator<String> partIter = partMap.keySet().iterator();
				while (partIter.hasNext())
				{
					String partName = partIter.next();
					String partValue = (String)partMap.get(partName);

					workerClass = (String) hashMap.get("WorkerClass");
					String workingIndexDir = "";
					// Example: with IndexFile "song" and partition "01", the directory is base +
					// "song" + separator + "song01"; without partitions it is base + "song".
					if (partName.length() == 0)
						workingIndexDir = getBaseIndexDirectory("") + indexFile;
					else
						workingIndexDir = getBaseIndexDirectory("") + indexFile + File.separator + indexFile + partName;

					paramMap.put("sectionNM", sectionNM);
					paramMap.put("partName", partName);
					paramMap.put("partValue", partValue);
					paramMap.put("indexDir" , workingIndexDir);
					paramMap.put("section"	, hashMap);
					// threadCNT rises once per started thread across all sections, so thread names
					// are distinct within one call.
					String threadNM = "THREAD[" + threadCNT + "]";
					logOut("== <"+threadNM+"> Index Dir:" + workingIndexDir);

					// wait until a worker slot is free
					boolean isWaiting = true;
					// Polls every 10 seconds until the counter is below maxThreadCNT; the loop
					// ends only by starting this partition's thread.
					while (isWaiting)
					{
						int threadCount = counter.get();
						if (threadCount < maxThreadCNT)
						{
							paramMap.put("threadNM" , threadNM);
							new WorkerThread(counter, paramMap, workerClass).start();
							threadCNT++;
							isWaiting = false;
						}
						else
						{
							Thread.sleep(10000);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception here stops the loop, so no further sections or partitions are started
			// in this pass.
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void setIndexDate(String indexDate)
	{
		curIndexDate = indexDate;
	}

	public String getIndexDate()
	{
		return curIndexDate;
	}

	public String checkIndexDirectory(Calendar calendar)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		// Returns this yyyyMMdd date only when the marker file exists under the base directory;
		// otherwise returns an empty string.
		String dateYMD = formatter.format(calendar.getTime());

		String fileName = getBaseIndexDirectory(dateYMD) + "qboxindex.ok";

		File file = new File(fileName);
		if (file == null || file.isFile() == false)
			dateYMD = "";

		return dateYMD;
	}

	public int getIndexStep(String indexDate)
	{
		if (indexDate == null)
			indexDate = "";

		Calendar calendar = new GregorianCalendar();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strToday = formatter.format(calendar.getTime());
		// The result is 1 when indexDate is today. Otherwise it is 0 when the current hour equals
		// conf.makeHour or no curIndexDate is recorded, and 1 in every other case. For example,
		// indexDate "" at the make hour gives 0.
		int step = 1;
		if (strToday.equals(indexDate))
		{
			step = 1;
		}
		else if (conf.makeHour == calendar.get(Calendar.HOUR_OF_DAY))
		{
			step = 0;
		}
		else if (curIndexDate.length() == 0)
		{
			step = 0;
		}
		else
		{
			step = 1;
		}
		return step;
	}

	public String isExistImageWithHttp(HttpClient httpClient, String jacketLarge, String jacketSmall)
	{
		/* Implements using Jakarta Commons-HttpClient */
		// Create a method instance.
		GetMethod getMethod = null;
		String processMsg = "FAILURE";
		// Returns "SUCCESS" only when both images answer HTTP 200, and the small one is requested
		// only after the large one succeeds. A protocol or transport error returns a message
		// instead of "FAILURE".
		String largeFull = conf.getImageFullPath(jacketLarge, false);
		String smallFull = conf.getImageFullPath(jacketSmall, false);

		try
		{
			getMethod = new GetMethod(largeFull);
			// Execute the method.
			int statusCode = httpClient.executeMethod(getMethod);

			if (statusCode == HttpStatus.SC_OK)
			{
				// The first request is released here because the finally block releases only the
				// method object held last.
				getMethod.releaseConnection();
				getMethod = new GetMethod(smallFull);
				statusCode = httpClient.executeMethod(getMethod);
				if (statusCode == HttpStatus.SC_OK)
				{
					processMsg = "SUCCESS";
				}
			}

		}
		catch (HttpException e)
		{
			processMsg = "Fatal protocol violation: " + e.getMessage();
			return processMsg;
		}
		catch (IOException e)
		{
			processMsg="Fatal transport error: " + e.getMessage();
			return processMsg;
		}
		finally
		{
			// Release the connection.
			if (getMethod != null)
				getMethod.releaseConnection();
		}
		return processMsg;
	}

	public String isExistImageWithURL(String jacketLarge, String jacketSmall)
	{
		String processMsg = "FAILURE";
		String largeFull = conf.getImageFullPath(jacketLarge, false);
		String smallFull = conf.getImageFullPath(jacketSmall, false);
		String contentType = "";

		try
		{
			URL largeURL = new URL(largeFull);

			//Connect to the large image
			URLConnection conn = largeURL.openConnection();

			//CHECK IF REAL IMAGE
			contentType = conn.getContentType();
			((HttpURLConnection) conn).disconnect();
			// A null type becomes empty so the startsWith check fails instead of throwing.
			if (contentType == null)
			{
				System.out.println("========================== ContentType is null: " + largeFull);
				contentType = "";
			}
			if (contentType.startsWith("image"))
			{
				URL smallURL = new URL(smallFull);
				conn = smallURL.openConnection();
				conn.setUseCaches(false);
				contentType = conn.getContentType();
				((HttpURLConnection) conn).disconnect();
				if (contentType != null && contentType.startsWith("image"))
				{
					processMsg = "SUCCESS";
				}
			}
		}
		catch (MalformedURLException me)
		{
			processMsg="== MalformedURLException : " + me.getMessage();
		}
		catch (IllegalArgumentException ae)
		{
			processMsg="== IllegalArgumentException : " + ae.getMessage();
		}
		catch (FileNotFoundException fe)
		{
			processMsg="== FileNotFoundException : " + fe.getMessage();
		}
		catch (IOException ie)
		{
			processMsg="== IOException : " + ie.getMessage();
			ie.printStackTrace();
		}

		return processMsg;
	}

	public void parseConfig(String configXml, boolean isPrintSection)
	{
		if (conf == null)
		{
			conf = new IndexSMDConf();
		}
		// The config is parsed into the existing IndexSMDConf, which is created first if absent.
		conf.parseConfig(configXml);
		if (isPrintSection)
		{
			conf.printSectionElement(System.out);
		}
		logOut("Index base Dir : " + conf.indexBaseDir);
	}

	public static void main(String[] args)
	{
		// Defaults: every section, batch mode and a 30-second interval; arguments override them in
		// the order config path, section, mode, milliseconds.
		String runSectionNM	= "all";
		String strMode		= "batch";
		String strMilliSececond	= "30000";
		String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\bin\\indexSMD5.xml";
		long sleepMilliSecond = 30000;
		try
		{
			if (args.length > 0)
			{
				configXml	= args[0];
			}
			if (args.length > 1)
			{
				runSectionNM = args[1].toLowerCase();
			}
			if (args.length > 2)
			{
				strMode	= args[2].toLowerCase();
			}
			if (args.length > 3)
			{
				strMilliSececond	= args[3];
			}
			try
			{
				// An unparsable interval falls back to 30000, and any value below 10000 is raised
				// to 10000.
				sleepMilliSecond	= Long.parseLong(strMilliSececond);
			}
			catch (Exception e)
			{
				sleepMilliSecond	= 30000;
			}
			if (sleepMilliSecond < 10000)
				sleepMilliSecond	= 10000;

			IndexSMD5 indexSMD	= new IndexSMD5();

			indexSMD.logOut("START Indexing Music MetaDB daemon");
			indexSMD.logOut("Parsing config xml : " + configXml);
			indexSMD.parseConfig(configXml, true);

			while (true)
			{
				try
				{
					indexSMD.makeIndexOfSection(runSectionNM);
					// Batch mode returns after a single pass, and the finally block still prints
					// the finish message; any other mode loops forever.
					if (strMode.equalsIgnoreCase("batch"))
					{
						return;
					}
					indexSMD.logOut("Job complete.");
					Thread.sleep(sleepMilliSecond);
				}
				catch (Exception e)
				{
					// A failure in one pass is logged, and the loop continues with the next pass.
					indexSMD.logOut("Stop Indexing MetaDB daemon : caught a " + e.getClass() + "\n with message: " + e.getMessage());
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
			System.out.println("Finished Indexing MetaDB daemon.");
			System.out.println();
		}
	}
}
