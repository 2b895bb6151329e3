/*
 * Two manual integration tests that need a reachable database and the on-disk index directories
 * given to MappingSource. testSearch builds a query record from a plain map and prints every index
 * hit for it. testMap streams rows from qminstance through ExactMapper and prints each mapped row
 * next to a snapshot of its values taken before mapping, then counts of mapping codes B and C and
 * the elapsed seconds. Only testSearch asserts: any exception there fails the test, while testMap
 * just prints the stack trace.
 */
package com.weldatra.siren.mapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MapperTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSearch() {
		try {
			// Arguments are the JDBC driver class, the connection URL, the track index directories
			// and the artist index directory.
			MappingSource ms = new MappingSource(
					"com.microsoft.sqlserver.jdbc.SQLServerDriver",
					"jdbc:sqlserver://mapping-db.example:1435;databaseName=Siren;selectMethod=cursor;user=dbuser;password=PASSWORD_PLACEHOLDER",
					new String[] {  "C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mapping-A",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingABC",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingDEF",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingGHI",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingJKL",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingPQR",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingYZ-"},
					"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\artistmap");
			
			// Keys are already canonical; getAsString("trackname") below resolves through the
			// alias to tracknm and returns "love me do".
			HashMap<String,String> hm = new HashMap<String,String>();
			hm.put("artistnm", "beatles");
			hm.put("tracknm", "love me do");
			hm.put("sourcecd", "M");
			Mappee mappee = Mappee.create(hm);
			
			Iterator iter = ms.findArtistTrackFromIndex(mappee, 50);
			System.out.println( "Find for " + mappee.getAsString("trackname"));
			while (iter.hasNext()) {	
				mappee = (Mappee)iter.next();
				System.out.print(mappee.getAsString("trackname") + "(" + mappee.getAsString("trackid") + ") ");
				System.out.println(mappee.getAsString("artistname") + "(" + mappee.getAsString("artistid") + ")");
			}
			
		} catch (Exception e) {
			Assert.fail("DB Error:" + e);
		}
	}
	
	
	@Test
	public void testMap() {
		
		ResultSet rs = null;
		PreparedStatement pstmt = null, pstmtInsert = null;
		int mappedCountB=0;
		int mappedCountC=0;
		long startDt=0, endDt=0;
		int count=0;
		try {

			MappingSource ms = new MappingSource(
					"com.microsoft.sqlserver.jdbc.SQLServerDriver",
					"jdbc:sqlserver://mapping-db.example:1435;databaseName=Siren;selectMethod=cursor;user=dbuser;password=PASSWORD_PLACEHOLDER",
					new String[] {	
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mapping-A",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingABC",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingDEF",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingGHI",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingJKL",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingMNO",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingPQR",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingSTU",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingVWX",
									"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingYZ-"},
					"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\artistmap");
			
			// Autocommit is switched on for the shared connection before any statement is prepared
			// on it.
			ms.getConnection().setAutoCommit(true);
			
			Mapper mapper = new ExactMapper(ms);
			pstmtInsert = ms.getConnection().prepareStatement("INSERT INTO QMZone2 (trackID, artistID, instanceID) VALUES (?,?,?)");
			
			// Columns are aliased to tracknm and artistnm, so Mappee.create keeps them as
			// canonical keys; the cursor is forward-only and read-only for streaming.
			pstmt = ms.getConnection().prepareStatement("SELECT top 200000 itracknm as tracknm, iartistnm as artistnm, instanceid, sourcecd FROM qminstance", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			
			rs = pstmt.executeQuery();

			java.util.Iterator iter = Mappee.iterate(rs);
			
			count=0;
			mappedCountC=0;
			mappedCountB=0;
			startDt = System.currentTimeMillis();
			
			while (iter.hasNext()) {
				count++;
				
				// A snapshot record: starting from an empty map and copying with overwrite true
				// keeps the pre-mapping values, which later changes to mappee's own map do not
				// reach.
				HashMap<String,String> hm = new HashMap<String,String>();
				Mappee orgmappee = Mappee.create(hm);
				Mappee mappee = (Mappee)iter.next();
				orgmappee.copyFrom(mappee,true);
				
				if (mapper.map(mappee)==true) {
					System.out.print("성공" + mappee.getAsString("mappingcd") + ")");
					System.out.print(" [" + orgmappee.getAsString("trackname") + "/" + orgmappee.getAsString("artistname") + " ] ");
					System.out.print(mappee.getAsString("trackname") + "(" + mappee.getAsString("trackid") + ") ");
					System.out.print(mappee.getAsString("artistname") + "(" + mappee.getAsString("artistid") + ")");
					
					System.out.println();
	
					// mappingcd must be set on every successful map; a null here throws, and the
					// outer catch ends the whole loop.
					if (mappee.getAsString("mappingcd").equals("B"))
						mappedCountB++;
					else if (mappee.getAsString("mappingcd").equals("C"))
						mappedCountC++;
					// The progress line prints only when a row numbered as a multiple of 100 was
					// also mapped.
					if (count%100==0)
						System.out.println("--------------"+count);
				}
			}
			
			endDt = System.currentTimeMillis();
			System.out.println("Mapping result : " + mappedCountB + "," + mappedCountC+"/"+count);
			// Integer division of milliseconds: 2500 ms prints 2.
			System.out.println("Elappsed : " + ((endDt-startDt)/1000));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
