/*
 * Exercises PlayableMap through one fixed file path: testMake fills it from a database connection,
 * while the other two tests set or print flags only when open returns true, each closing the map
 * afterwards.
 */
package com.weldatra.siren;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PlayableMapTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testMake() {
		Connection conn = null;
		try{
			// Instantiating the driver class registers it with DriverManager, which must happen
			// before getConnection can resolve the jdbc:sqlserver URL.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
			conn = DriverManager.getConnection(
					"jdbc:sqlserver://db-host.example:1435;" +
					"databaseName=Siren;" +
					"selectMethod=cursor;" +
					"user=USER;password=PASSWORD;" +
					"selectMethod=cursor");
			PlayableMap pmap = new PlayableMap();
			pmap.open("c:/temp/playable.map");
			pmap.make(conn);
			pmap.close();
		}catch(Exception e){
			// Any exception from loading the driver, connecting or building the map prints its
			// trace and fails the test.
			e.printStackTrace();
			Assert.fail("Not yet implemented");
		}		
	}
	
	@Test
	public void testConcurrentSet() {
		PlayableMap pmap1 = new PlayableMap();
		if(pmap1.open("c:/temp/playable.map")){
			pmap1.setFlag(0x1L, true);
			pmap1.close();
		}
	}
	
	@Test
	public void testConcurrentGet(){
		PlayableMap pmap1 = new PlayableMap();
		if(pmap1.open("c:/temp/playable.map")){
			// Indexes run from 0x20 up to but not including 0x32, so 18 values, 32 through 49, are
			// printed.
			for(int i = 0x20; i< 0x32; i ++){
					System.out.println("I=" + i + " Value:" + pmap1.getFlag(i));
			}
			pmap1.close();
		}
	}	
}
