/*
 * Runs one pass, or a timed loop, that matches chart track records against search indices and
 * writes the matches back. mapping reads the track and artist index paths and JDBC settings from a
 * MapperSMDConf and builds a MappingSource. It chains an ExactMapper with an AproxExactMapper and
 * creates two MapWriters: one fed only successful matches, and a dummy fed every record. Three
 * configured queries frame the pass, a locking update, a select that supplies the records and a
 * completion update, and each may be the literal NOOP to skip it. main parses the configuration
 * once and repeats mapping in batch or daemon mode.
 */
package com.weldatra.siren;

import com.weldatra.siren.mapper.AproxExactMapper;
import com.weldatra.siren.mapper.ExactMapper;
import com.weldatra.siren.mapper.MapWriter;
import com.weldatra.siren.mapper.Mappee;
import com.weldatra.siren.mapper.Mapper;
import com.weldatra.siren.mapper.MappingSource;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MapperSMD1 {
	MapperSMDConf conf = null;

	public MapperSMD1() {
		conf = new MapperSMDConf();
	}

	public void logOut(String str) {
		System.out.println(new Date().toString() + "] " + str);
	}

	public void mapping() {
		MappingSource ms = null;
		Statement stmt = null;
		ResultSet rs = null;
		int lockCount = 0;
		try {
			System.out.println("=== Started Mapping Process ===");
			HashMap sectionMap = conf.getSectionMap();
			int iCount = 0;
			// Every value of the track section is an index file path; all are collected into
			// trackIndices in the map's iteration order.
			HashMap trackMap = (HashMap) sectionMap.get("track");
			String[] trackIndices = new String[trackMap.size()];// 복수 방어
			Iterator iterator = trackMap.keySet().iterator();
			while (iterator.hasNext()) {
				String indexNM = (String) iterator.next();
				String indexFile = (String) trackMap.get(indexNM);
				trackIndices[iCount++] = indexFile;
			}
			HashMap artistMap = (HashMap) sectionMap.get("artist");
			iterator = artistMap.keySet().iterator();
			// Only the first entry of the artist section is used; an empty artist section makes
			// next() throw and ends the pass in the outer catch.
			String indexNM = (String) iterator.next();
			String artistIndex = (String) artistMap.get(indexNM);

			String jdbcDriver = conf.getJDBCDriver();
			String jdbcURL = conf.getJDBCUrl();
			ms = new MappingSource(jdbcDriver, jdbcURL, trackIndices, artistIndex);

			/* Mapper */
			Mapper mapper = new ExactMapper(ms);
			// Exact matching is set up first, with the approximate mapper chained after it.
			mapper.addMapperChain(new AproxExactMapper(ms));

			/* MapWriter */
			/*
			 * 1. Qmchart에 반영 2. Result Dump
			 */
			MapWriter mw = MapWriter.create("com.weldatra.siren.mapper.qmchartMapWriter", ms.getConnection());
			// The chart writer uses the MappingSource connection, the same one closed in finally.
			mw.init(new HashMap());
			MapWriter dummy = MapWriter.create("com.weldatra.siren.mapper.DummyMapWriter", null);
			// This same map, passed to dummy.init, is overwritten below with each record's track
			// name, artist name and chart track id.
			HashMap<String, Object> request = new HashMap<String, Object>();
			dummy.init(request);

			stmt = ms.getConnection().createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			String sQuery = conf.getLockingQuery().trim();
			// A literal NOOP skips the lock update and reports 0 locked records.
			if(sQuery.equals("NOOP")) lockCount = 0;
			else lockCount = stmt.executeUpdate(sQuery);
			logOut("Lock Mapping records : " + lockCount);

			sQuery = conf.getSelectQuery().trim();
			// With NOOP no select runs and rs stays null, which is then handed to Mappee.iterate.
			if(sQuery.equals("NOOP")) rs = null;
			else rs = stmt.executeQuery(sQuery);

			Iterator iter = Mappee.iterate(rs);
			int count = 0;
			int mappedCountC = 0;
			int mappedCountB = 0;
			long startDT = System.currentTimeMillis();
			while (iter.hasNext()) {
				count++;
				Mappee mappee = (Mappee) iter.next();

				request.put("trackname", mappee.getAsString("tracknm"));
				request.put("artistname", mappee.getAsString("artistnm"));

				request.put("charttrackid", mappee.getAsString("charttrackid"));

				System.out.println("Find for " + mappee.getAsString("tracknm") + "/" + mappee.getAsString("artistnm")
						+ "/" + mappee.getAsString("charttrackid"));

				// The filter is set per record, before map is called, so it reflects the current
				// Mappee.
				ms.setSimilarTrackFilter(mappee);

				System.out.println("ID:" + mappee.getAsString("charttrackid"));

				String m = "--------------";
				// Progress marker every 100 records, e.g. at 100 and 200.
				if (count % 100 == 0)
					System.out.println(m + count);
				// A successful map is counted by mappingcd B or C and written to both writers;
				// unmatched records go only to the dummy writer.
				if (mapper.map(mappee)) {
					dummy.write(mappee);
					//print for result check
					if(mappee.getAsString("mappingcd").equals("B")) mappedCountB++;
					else if(mappee.getAsString("mappingcd").equals("C")) mappedCountC++;
					mw.write(mappee);
				} else {
					dummy.write(mappee);
				}

			}// while(iter.hasNext())
			
			sQuery = conf.getCompleteQuery().trim();
			// The completion update runs only after every record was processed without an
			// exception.
			if(!sQuery.equals("NOOP")) stmt.executeUpdate(sQuery);
			
			long endDT = System.currentTimeMillis();
			// Printed as B count, C count / total, e.g. "12,30/200"; other codes count only in the
			// total.
			System.out.println("Mapping result : " + mappedCountB + "," + mappedCountC + "/" + count);
			System.out.println("Elappsed : " + ((endDT - startDT)/1000));

		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			try {
				if (ms != null)
					ms.getConnection().close();
			} catch (Exception e) {
			}
		}
	}

	public void parseConfig(String configXml, boolean isPrintSection) {
		if (conf == null)
			conf = new MapperSMDConf();

		conf.parseConfig(configXml);

		if (isPrintSection)
			conf.printSectionElement(System.out);

	}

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

	public static void main(String[] args) {
		String strMode = "batch";
		String strMilliSec = "30000";

		String configXml = "D:\\RawProject\\QBoxLib\\project\\src\\MapperSMD1.xml";
		try {
			String javaCommand = "java " + MapperSMD1.class.getName() + " configxml [deamon|batch] [millisec]";

			if (args.length > 0)
				configXml = args[0];
			// Mode is lowercased here; in this command the mode is args[1] and the pause is
			// args[2].
			if (args.length > 1)
				strMode = args[1].toLowerCase();

			if (args.length > 2)
				strMilliSec = args[2];

			long sleepMilliSec = 30000;
			try {
				sleepMilliSec = Long.parseLong(strMilliSec);
			} catch (Exception e) {
				sleepMilliSec = 30000;
			}

			// A pause that fails to parse becomes 30000 ms, and anything below 10000 ms is raised
			// to 10000.
			if (sleepMilliSec < 10000)
				sleepMilliSec = 10000;

			MapperSMD1 mapperSMD = new MapperSMD1();

			mapperSMD.logOut("START Mapper DAEMON");
			mapperSMD.logOut("CONDIF XML File: " + configXml);
			mapperSMD.parseConfig(configXml, true);
			while (true) {
				try {
					mapperSMD.mapping();
					if (strMode.equalsIgnoreCase("batch"))
						break;
					mapperSMD.logOut("Job complete.");
					Thread.sleep(sleepMilliSec);
				} catch (Exception e) {
					mapperSMD.logOut("Exception : caught a " + e.getClass() + "\n with message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.out.println("FINESHED Mapper DAEMON." + System.getProperty("line.separator"));
		}
	}

}
