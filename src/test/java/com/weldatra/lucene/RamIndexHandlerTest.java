/*
 * Builds the two disk partitions of a qmtrack index from rows already marked 'Y', then starts
 * RamIndexHandler as a servlet with a data source bound under JNDI. It waits until the RAM index
 * the servlet puts in its context finds those rows. A new 'N' row is then inserted and an
 * indexingstop request is sent, after which the row must be found both in RAM and in disk
 * partition 01. A timestamp makes every word and folder unique to one run, so rows left by earlier
 * runs never match.
 */
package com.weldatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.weldatra.Programs;
import com.weldatra.siren.QMTrackDocumentBuilder;
import com.weldatra.siren.analysis.SirenAnalyzer;

public class RamIndexHandlerTest {
	/**
	 * Column list shared by every insert; each caller appends its own value tuple.
	 */
	static final String TRACK = "INSERT INTO QMTrack(trackNM, trackNMs, artistNM, artistNMs, idxClass, sourceCD, instanceCD, idxState) VALUES ";

	/** The servlet loads the qmtrack partitions into RAM, then indexes a row added to the DB into disk and RAM. */
	@Test
	public void keepsRamAndDiskIndexesInStepWithNewRows() throws Exception {
		// Used both as the folder suffix and as the suffix of each trackNMs value, so searches for
		// "old" + t hit only this run's rows.
		String t = Long.toString(System.currentTimeMillis());
		String base = "target/ramindex-" + t;
		// Limits all three new-row statements to sourceCD 'RT', the source every inserted row
		// uses.
		String rt = " AND sourceCD='RT'";
		// New rows go through three states: LockForNew turns 'N' into 'W', SelectForNew reads the
		// 'W' rows, and CompleteNew turns them into 'Y'. The part names 00 and 01 match the
		// folders built below, such as qmtrackindex01 for idxClass 1.
		Programs.write(base + "/RamIndexHandler.xml", "<RamIndex><DataSource>java:comp/env/jdbc/Siren</DataSource>"
				+ "<IndexBaseDir>" + base + "</IndexBaseDir><Section name=\"qmtrack\"><IndexPath>qmtrackindex</IndexPath>"
				+ "<Partition><Part name=\"00\">AND idxClass=0</Part><Part name=\"01\">AND idxClass=1</Part></Partition>"
				+ "<DocumentBuilder>com.weldatra.siren.QMTrackDocumentBuilder</DocumentBuilder>"
				+ "<DocumentIndexer>com.weldatra.lucene.ModifierDocumentIndexer</DocumentIndexer>"
				+ "<LockForNew>UPDATE QMTrack SET idxState='W' WHERE idxState='N'" + rt + "</LockForNew>"
				+ "<SelectForNew>SELECT trackID, trackNM, trackNMs, artistID, artistNM, artistNMs, sourceCD, playCNT, instanceID, "
				+ "instanceCD FROM QMTrack WHERE idxState='W'" + rt + "</SelectForNew>"
				+ "<CompleteNew>UPDATE QMTrack SET idxState='Y' WHERE idxState='W'" + rt + "</CompleteNew></Section></RamIndex>");

		// the partitions as a siren indexer builds them, from rows already indexed
		Programs.sql(Programs.sqlserver("Siren"), TRACK + "('Old', 'old" + t + "', 'A', 'a', 0, 'RT', 'X', 'Y')",
				TRACK + "('Other', 'other" + t + "', 'B', 'b', 1, 'RT', 'X', 'Y')");
		Connection con = Programs.sqlserver("Siren");
		for (int part = 0; part < 2; part++) {
			// Each pass reads only this run's rows of one idxClass: part 0 finds 'Old' and part 1
			// finds 'Other'.
			ResultSet rs = con.createStatement().executeQuery("SELECT * FROM QMTrack WHERE trackNMs LIKE '%" + t + "' AND idxClass=" + part);
			// The order open, make, close is followed for each partition, and closing before the
			// servlet starts lets the servlet read the finished index.
			ModifierDocumentIndexer indexer = new ModifierDocumentIndexer();
			indexer.openIndex(base + "/qmtrackindex/qmtrackindex0" + part, new SirenAnalyzer(true));
			indexer.makeIndex(new SQLSourceLoader(rs, new QMTrackDocumentBuilder()));
			indexer.closeIndex();
		}
		con.close();

		// Bound under the JNDI name that the config's DataSource element gives, before init needs
		// it.
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		ds.setUrl("jdbc:sqlserver://localhost:1433;databaseName=Siren");
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/Siren", ds);
		MockServletConfig config = new MockServletConfig(new MockServletContext(), "RamIndexHandler");
		// The servlet finds its XML through this init parameter.
		config.addInitParameter("configFile", base + "/RamIndexHandler.xml");
		RamIndexHandler handler = new RamIndexHandler();
		handler.init(config);
		try {
			// The servlet shares its RAM index as the "trackRamIndex" context attribute.
			RamIndex ram = (RamIndex) config.getServletContext().getAttribute("trackRamIndex");
			// Polled, because the hits may appear only some time after init returns.
			assertEquals(1, waitForHits(ram, "old" + t));
			assertEquals(1, waitForHits(ram, "other" + t));

			// idxClass 1 and state 'N' put the row in partition 01 and within reach of LockForNew.
			Programs.sql(Programs.sqlserver("Siren"), TRACK + "('New', 'new" + t + "', 'C', 'c', 1, 'RT', 'X', 'N')");
			// Once this request succeeds, the new row is expected in RAM and on disk.
			assertTrue(get(handler, "action=indexingstop&target=false").contains("success"));
			assertEquals(1, waitForHits(ram, "new" + t));
			// The disk check uses partition 01, the folder matching the row's idxClass.
			IndexReader disk = IndexReader.open(base + "/qmtrackindex/qmtrackindex01");
			assertEquals(1, disk.docFreq(new Term("contents_t", "new" + t)));
			disk.close();

			// The help page must name the target=true form of the stop action.
			assertTrue(get(handler, "action=help").contains("?action=indexingstop&target=true"));
		} finally {
			// destroy runs even when an assertion fails, so the handler is always shut down.
			handler.destroy();
		}
	}

	/**
	 * Retries up to 90 times with 500 ms pauses, about 45 seconds in all, and returns 0 if the
	 * word never shows up.
	 */
	static int waitForHits(RamIndex ram, String word) throws Exception {
		int hits = 0;
		for (int i = 0; i < 90 && hits == 0; i++) {
			try {
				// Opening a searcher may fail while the directory is still being filled, so any
				// exception just counts as no hits for this try.
				IndexSearcher searcher = new IndexSearcher(ram.getDirectory());
				hits = searcher.search(new TermQuery(new Term("contents_t", word))).length();
				searcher.close();
			} catch (Exception e) {
			}
			if (hits == 0) Thread.sleep(500);
		}
		return hits;
	}

	/**
	 * Turns "a=b&c=d" into request parameters, splitting each pair at its first '='. Values are
	 * not URL-decoded, and a pair without '=' throws StringIndexOutOfBoundsException.
	 */
	static String get(RamIndexHandler handler, String query) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/RamIndexHandler");
		for (String pair : query.split("&"))
			request.addParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		MockHttpServletResponse response = new MockHttpServletResponse();
		handler.doGet(request, response);
		return response.getContentAsString();
	}
}
