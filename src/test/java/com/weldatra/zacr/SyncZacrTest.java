/*
 * Loads the LoadZacrTest upload into its own base so that a track index exists, then seeds three
 * t_qmusic songs and pool, vendor and bgmlist rows for song 91001. It runs SyncZacr on a copy of
 * conf/SyncZacr.xml aimed at that index and reads back every trackID and syncState in one query.
 */
package com.weldatra.zacr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.weldatra.Programs;

/** SyncZacr: songs of t_qmusic get the ZACR trackID found in the track index that LoadZacr wrote (by title alone when the artist is NULL). */
public class SyncZacrTest {
	@Test
	public void mapsSongsToTracksThroughTheIndex() throws Exception {
		// A base of its own, since UCanAccess keeps the Access file of a path open for the rest of
		// the JVM.
		LoadZacrTest.delete(new File("target/zacrsync"));
		LoadZacrTest.upload("target/zacrsync/");
		new File(LoadZacrTest.WWW).mkdirs();
		Programs.run(LoadZacr.class, LoadZacrTest.config("target/zacrsync/"), "all", "batch");
		// Only the jackets go; the indices under target/zacrsync are what SyncZacr reads.
		LoadZacrTest.deleteJackets();
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_qmusic WHERE musicID IN (91001, 91002, 91003)",
			"DELETE FROM t_qmusicpool WHERE musicid=91001", "DELETE FROM t_qmusicvendor WHERE musicid=91001",
			"DELETE FROM t_bgmlist WHERE blogid='zacrsync'",
			"INSERT INTO t_qmusic(musicID, songtitle, artistname, trackID, syncState) VALUES (91001, 'Winter Rain (Remix)', '푸른밤', 0, 'N'),"
				+ " (91002, 'No Such Song', 'Nobody', 0, 'N'), (91003, 'Winter Rain', NULL, 0, 'N')",
			"INSERT INTO t_qmusicpool(musicid) VALUES (91001)", "INSERT INTO t_qmusicvendor(musicid) VALUES (91001)",
			"INSERT INTO t_bgmlist(blogid, vendor, songkey, songtitle, artistname, musicID) VALUES ('zacrsync', 'naver', 'k1', 'Winter Rain', '푸른밤', 91001)");
		// IndexBaseDir without its trailing separator: SyncZacr adds this machine's own
		String conf = Programs.write("target/zacrsync/SyncZacr.xml", new String(java.nio.file.Files.readAllBytes(new File("conf/SyncZacr.xml")
			.toPath()), "UTF-8").replace("indices/", "target/zacrsync/indices")).getPath();
		Programs.run(SyncZacr.class, conf, "all", "batch");

		Statement st = Programs.mysql("qbox").createStatement();
		ResultSet rs = st.executeQuery("SELECT (SELECT concat(trackID, syncState) FROM t_qmusic WHERE musicID=91001),"
			+ " (SELECT concat(trackID, syncState) FROM t_qmusic WHERE musicID=91002), (SELECT trackid FROM t_qmusicpool WHERE musicid=91001),"
			+ " (SELECT trackid FROM t_qmusicvendor WHERE musicid=91001), (SELECT trackid FROM t_bgmlist WHERE blogid='zacrsync'),"
			+ " (SELECT concat(trackID, syncState) FROM t_qmusic WHERE musicID=91003)");
		rs.next();
		// Song 91001 gets track 91001002 and state A despite its "(Remix)" suffix, and its pool,
		// vendor and bgmlist rows get the same id. Song 91002 keeps trackID 0 yet also ends in
		// state A. Song 91003, whose artist is NULL, matches on its title alone.
		assertEquals("91001002A 0A 91001002 91001002 91001002 91001002A",
			rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5) + " " + rs.getString(6));
		st.getConnection().close();
	}
}
