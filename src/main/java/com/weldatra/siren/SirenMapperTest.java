/*
 * JUnit 4 tests that drive SirenMapper by hand and print results instead of asserting. Only
 * testSingleMapping carries @Test; testCompare and testMapping run only when called directly. Each
 * test builds its own SirenMapper. The mapping tests print one line per result for FULL_MATCHED,
 * TRACK_MATCHED or ARTIST_MATCHED, and nothing for any other quality.
 */
package com.weldatra.siren;

import com.weldatra.siren.analysis.SirenAnalyzer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SirenMapperTest {

	@Before
	public void setUp() throws Exception {
	}
	
	@After
	public void tearDown() throws Exception {
	}

		
	/**
	 * Builds a mapper over no index paths, so only compare is exercised. It passes
	 * SirenAnalyzer(true) for the source and SirenAnalyzer(false) for the target, the reverse of
	 * the order mapping uses.
	 */
	public void testCompare() throws Exception{
		String[] indexPaths = {};
		SirenMapper mapper = new SirenMapper(indexPaths);
		
		SirenAnalyzer a1 = new SirenAnalyzer(true);
		SirenAnalyzer a2 = new SirenAnalyzer(false);
		
		boolean rtn = mapper.compare("The Modern Day Saint", a1, "The Modern Day Saint", a2);
		System.out.println(rtn);
	}
	
	@Test
	public void testSingleMapping() throws Exception{
		
		// Ten local index directories are opened as one combined index. If one cannot be opened,
		// the constructor throws outside the try below and the test fails.
		String[] indexPaths = {
				"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mapping-A",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingABC",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingDEF",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingGHI",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingJKL",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingMNO",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingPQR",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingSTU",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingVWX",
			"C:\\QBoxProject\\indices\\qboxindex\\indicesF\\mappingYZ-"
		};
		
		SirenMapper mapper = new SirenMapper(indexPaths);
		
		String artistnm = "The Modern Day Saint";
		String tracknm = "Reverse Alchemy";
		
		// Any exception from mapping is caught and ignored, so the test then ends without output.
		try {
			MappingResult result = mapper.mapping(artistnm, tracknm);
		
			if (result.getQuality() == MappingResult.MappingQuality.FULL_MATCHED) {
				System.out.print("[" + artistnm + " / " + tracknm  + "] = ");  
				System.out.print("[" + result.getArtistName() + " / ");
				System.out.println(result.getTrackName() + "]");
			}
			else if (result.getQuality() == MappingResult.MappingQuality.TRACK_MATCHED)
			{
				System.out.print("not exists artist : ");
				System.out.print("[" + artistnm + " / " + result.getArtistName()  + "] = ");  
				System.out.println("[" + tracknm + "/" + result.getTrackName() + "]");
			}
			else if (result.getQuality() == MappingResult.MappingQuality.ARTIST_MATCHED)
			{
				System.out.println("ONLY ARTIST: [" + artistnm + " / " + result.getArtistName()  + "] = " + result.getArtistId()); 
			}
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Mapping Test
	 */
	public void testMapping() throws SQLException {
		
		// All three resources start null so the finally block closes only those actually created.
		Connection conn = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
		// Loads the JDBC driver class by name, then connects with settings given in one URL.
		try {
			// db setting
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
			
			conn = DriverManager.getConnection("jdbc:sqlserver://db.example:1435;databaseName=Siren;selectMethod=cursor;;user=app_user;password=CHANGE_ME");
			
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
            	    ResultSet.CONCUR_READ_ONLY);
            
            // Selects only rows with isMap = 'N' whose artist name sorts from a up to but not
            // including b. It renames musicnm to tracknm for the loop below.
            rs = stmt.executeQuery("select artistnm, musicnm as tracknm from QMInstanceTemp where artistnm >= 'a' and artistnm < 'b' and isMap = 'N'");
            
            // index open .
			String[] indexPaths = {
					"C:\\QBoxProject\\index\\indicesF\\mapping-A",
					"C:\\QBoxProject\\index\\indicesF\\mappingABC",
			};
			// The mapper is opened once and reused for every row.
			SirenMapper mapper = new SirenMapper(indexPaths);

			while (rs.next()) {
				String artistnm = rs.getString("artistnm");
				String tracknm = rs.getString("tracknm");
				
				MappingResult result = mapper.mapping(artistnm, tracknm);
				
				if (result.getQuality() == MappingResult.MappingQuality.FULL_MATCHED) {
					System.out.print("[" + artistnm + " / " + tracknm  + "] = ");  
					System.out.print("[" + result.getArtistName() + " / ");
					System.out.println(result.getTrackName() + "]");
				}
				else if (result.getQuality() == MappingResult.MappingQuality.TRACK_MATCHED)
				{
					System.out.print("not exists artist : ");
					System.out.print("[" + artistnm + " / " + result.getArtistName()  + "] = ");  
					System.out.println("[" + tracknm + "/" + result.getTrackName() + "]");
				}
				else if (result.getQuality() == MappingResult.MappingQuality.ARTIST_MATCHED)
				{
					System.out.println("ONLY ARTIST: [" + artistnm + " / " + result.getArtistName()  + "] = " + result.getArtistId()); 
				}
				
			}
		}catch(Exception ex) {
			// Any failure, from loading the driver to a single mapping, ends the loop and is
			// printed, and the finally block still runs.
			ex.printStackTrace();
		} finally {
	         // Resources are closed in reverse order of creation. A SQLException from close leaves
	         // the method through its throws clause.
	         if (rs != null) rs.close();
	         if (stmt != null) stmt.close();
	         if (conn != null) conn.close();

		}

	}

}
