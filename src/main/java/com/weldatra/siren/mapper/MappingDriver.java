/*
 * Wraps a MappingSource with one ExactMapper and two writers so callers can map instances either
 * in bulk from caller-supplied SQL or one at a time by instanceID. Every constructor builds the
 * source from a data source name or JDBC settings plus index directories or paths, then calls
 * init() to create the mapper and writers. Both entry points send each row through mapping(),
 * which tries the mapper and, when it fails, may create simple meta instead. The shared request
 * map is refilled for each row before the writers run.
 */
package com.weldatra.siren.mapper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;

import org.apache.lucene.store.Directory;

public class MappingDriver {

	MappingSource ms = null;

	Mapper mapper = null;
	MapWriter mw = null;
	MapWriter dummy = null;
	HashMap<String, Object> request = null;

	/**
	 * When false, a row with sourcecd "Y" that the mapper misses stays unmapped instead of getting
	 * created meta.
	 */
	private boolean isAllMetaCreate = false;

	public void setAllMetaCreate(boolean setValue) {
		isAllMetaCreate = setValue;
	}

	public boolean getAllMetaCreate() {
		return isAllMetaCreate;
	}

	public MappingDriver(InitialContext ctx, String dataSourceName, Directory trackDirectory, Directory artistDirectory) throws Exception {
		ms = new MappingSource(ctx, dataSourceName, trackDirectory, artistDirectory);
		init();
	}

	public MappingDriver(String jdbcDriver, String jdbcUrl, Directory trackDirectory, Directory artistDirectory) throws Exception {
		ms = new MappingSource(jdbcDriver, jdbcUrl, trackDirectory, artistDirectory);
		init();
	}

	public MappingDriver(InitialContext ctx, String dataSourceName, String[] trackIndexDirs, String artistIndexDir) throws Exception {
		ms = new MappingSource(ctx, dataSourceName, trackIndexDirs, artistIndexDir);
		init();
	}

	public MappingDriver(String jdbcDriver, String jdbcUrl, String[] trackIndexDirs, String artistIndexDir) throws Exception {
		ms = new MappingSource(jdbcDriver, jdbcUrl, trackIndexDirs,	artistIndexDir);
		init();
	}

	private void init() throws Exception {
		mapper = new ExactMapper(ms);

		mw = MapWriter.create(
				"com.weldatra.siren.mapper.InstanceMapWriter",
				ms.getConnection());
		mw.init(new HashMap<String, Object>());
		dummy = MapWriter.create("com.weldatra.siren.mapper.DummyMapWriter", null);

		// The same map object is handed to dummy.init and refilled per row in the mapping methods.
		request = new HashMap<String, Object>();
		dummy.init(request);
	}

	/**
	 * Returns false for a null mappee and for any exception, which is printed rather than thrown;
	 * a MetaCreator is built fresh on each fallback.
	 */
	private boolean mapping(MappingSource ms, Mapper mapper, Mappee mappee) {

		boolean bMapped = false;

		try {
			if (mappee == null) return bMapped;

			// Use similar track map
			ms.setSimilarTrackFilter(mappee);

			// InstanceName map
			String instanceID = mappee.getAsString("instanceid");
			bMapped = mapper.map(mappee);
			// Puts back the instanceid read before mapping, so whatever map stored under that key
			// is replaced by the row's own id.
			mappee.setAsString("instanceid", instanceID);

			if (!bMapped) {
				
				// A row without sourcecd throws here; the catch below then makes the method return
				// false.
				if (!isAllMetaCreate && mappee.getAsString("sourcecd").equals("Y")) {
					bMapped = false;
				} else {
					// SimpleMeta create
					MetaCreator metaCreator = new MetaCreator(
							ms.getConnection());
					bMapped = metaCreator.createMeta(mappee);
				}
								
			}
		} catch (Exception e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
		return bMapped;
	}

	/**
	 * Each of the three queries may be the literal "NOOP" to skip it. With selectQuery "NOOP", rs
	 * stays null, iterate yields nothing, and the loop is skipped while completeQuery still runs.
	 */
	public void mappingBatch(String lockQuery, String selectQuery, String completeQuery) throws Exception {

		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = ms.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			
			int lockCount = 0;
			if (lockQuery.equals("NOOP"))
				lockCount = 0;
			else
				lockCount = stmt.executeUpdate(lockQuery);
			
			logOut("Lock Mapping records : " + lockCount);
			
			if (selectQuery.equals("NOOP"))
				rs = null;
			else
				rs = stmt.executeQuery(selectQuery);

			Iterator iterMappee = Mappee.iterate(rs);

			int count = 0;
			int mappedCountB = 0;
			int mappedCountC = 0;
			int mappedCountG = 0;

			// count also includes rows that come back null and are skipped.
			while (iterMappee.hasNext()) {
				count++;

				Mappee mappee = (Mappee) iterMappee.next();

				if (mappee == null)
					continue;

				request.put("trackname", mappee.getAsString("tracknm"));
				request.put("artistname", mappee.getAsString("artistnm"));
				request.put("instanceid", mappee.getAsString("instanceid"));

				if (count % 100 == 0)
					System.out.println("=================" + count);

				// Matching
				boolean isMapped = mapping(ms, mapper, mappee);

				if (isMapped) {
					dummy.write(mappee);
					// The code is trimmed so padded values compare equal; a successful map must
					// leave mappingcd set.
					String mappingCD = mappee.getAsString("mappingcd").trim();
					if (mappingCD.equals("B"))
						mappedCountB++;
					else if (mappingCD.equals("C"))
						mappedCountC++;
					else if (mappingCD.equals("G"))
						mappedCountG++;

					mw.write(mappee);
				} else {
					// The dummy writer sees every row; mw receives only mapped rows.
					dummy.write(mappee);
				}
			}

			// Runs only when the loop finishes without an exception, since any exception jumps to
			// the catch.
			if (completeQuery.equals("NOOP"))
				;
			else
				stmt.executeUpdate(completeQuery);

			System.out.println("Mapping result : " + mappedCountB + ","
					+ mappedCountC + "," + mappedCountG + "/" + count);

		} catch (Exception e) {
			// Rethrown with only the message, so the original exception and its stack trace are
			// not carried along.
			throw new Exception("MappingDriver.mappingBatch : " + e.getMessage());
		} finally {
			// Each close sits in its own try, so a failure closing rs still lets stmt close.
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}
			;
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			;
		}
	}

	/**
	 * Maps the single QMInstance row with this id and returns it, or null when no row exists. The
	 * id is an int, so the concatenated SQL contains only digits.
	 */
	public Mappee mappingInstance(int instanceID)
	throws Exception {

		Statement stmt = null;
		ResultSet rs = null;
		Mappee mappee = null;

		try {
			stmt = ms.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			String sQuery = "SELECT itrackNM as trackNM, iartistNM as artistnm, instanceID, sourceCD FROM QMInstance WHERE instanceID="+ instanceID;
			rs = stmt.executeQuery(sQuery);

			String mappingCD = "";
			Iterator iterMappee = Mappee.iterate(rs);
			
			if (iterMappee.hasNext())
				mappee = (Mappee) iterMappee.next();

			if (mappee != null) {
				request.put("trackname", mappee.getAsString("tracknm"));
				request.put("artistname", mappee.getAsString("artistnm"));
				request.put("instanceid", mappee.getAsString("instanceid"));

				// Matching
				boolean isMapped = mapping(ms, mapper, mappee);

				if (isMapped) {
					dummy.write(mappee);
					mw.write(mappee);
					mappingCD = mappee.getAsString("mappingcd").trim();
					
				} else {
					dummy.write(mappee);
					// "F" marks failure only in the log line; nothing is stored on the mappee.
					mappingCD = "F";
				}
			}

			// Logging
			if (mappee==null)
				System.out.println("Mapping result : " + instanceID + " NOT FOUND.");
			else
				System.out.println("Mapping result : " + mappingCD +" <trackNM:"+mappee.getAsString("tracknm")+">.");

		} catch (Exception e) {
			throw new Exception("MappingDriver.mappingOne : " + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}
			;
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			;
		}
		
		return mappee;
	}
	
	/**
	 * Returns 0 when no row is found; getAsInt throws NumberFormatException when the returned
	 * record lacks a numeric trackid.
	 */
	public int mappingAndGetTrackID(int instanceID)
			throws Exception {
		int trackID = 0;
		Mappee mappee = mappingInstance(instanceID);
		if (mappee!=null) {
			trackID = mappee.getAsInt("trackid");
		}
		
		return trackID;
	}
	
	public String mappingAndGetIDs(int instanceID)
	throws Exception {
		int trackID = 0;
		int artistID = 0;
		Mappee mappee = mappingInstance(instanceID);
		if (mappee!=null) {
			trackID = mappee.getAsInt("trackid");
			artistID = mappee.getAsInt("artistid");
		}
		
		// Yields "trackID=artistID", for example "12=7", or "0=0" when no row exists.
		return String.valueOf(trackID)+"="+String.valueOf(artistID);
	}
	
	/**
	 * Same result as mappingAndGetTrackID.
	 */
	public int mappingOne(int instanceID)
			throws Exception {
		
		return mappingAndGetTrackID(instanceID);
	}

	public void logOut(String str) {
		// Prefixes the message with the current time from Date.toString.
		System.out.println(new Date().toString() + "] " + str);
	}
	
	/**
	 * Errors from closing the source are ignored.
	 */
	public void close() {
		
		try {
			if (ms!=null) ms.close();
		} catch (Exception ignore) {}
		;
	}
}
