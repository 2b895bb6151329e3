/*
 * Seeds five pending BGM rows and runs BgmMusicPyramid without arguments. It then checks the
 * artist, music and vendor rows it builds and the ids it writes back.
 */
package com.weldatra.meta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** BgmMusicPyramid (musicbox): artists, musics and vendors from the pending BGM rows, with the permits of their blogs. */
public class BgmMusicPyramidTest {
	@Test
	public void buildsArtistsMusicsAndVendors() throws Exception {
		// TRUNCATE resets MySQL's auto-increment counters, so the first artist and music get id 1.
		Programs.sql(Programs.mysql("musicbox"), "TRUNCATE t_bgmlist", "TRUNCATE t_qartistpool", "TRUNCATE t_qartist", "TRUNCATE t_qmusicpool",
			"TRUNCATE t_qmusic", "TRUNCATE t_qmusicvendor",
			"INSERT INTO t_bgmlist(blogid, vendor, songtitle, artistname, songkey, isfirst, createdt, permit) VALUES"
				+ " ('b1', 'naver', 'Song One', 'Artist A', 'K1', 'N', '2007-01-01', 'Y'), ('b2', 'naver', 'Song One', 'Artist A', 'K2', 'N', '2007-01-02', 'Y'),"
				+ " ('b3', 'daumblog', 'Song One', 'Artist A', 'K3', 'N', '2007-01-03', 'Y'), ('b4', 'paran', 'Song Two', 'Artist A', 'K4', 'N', '2007-01-04', 'P'),"
				+ " ('b5', 'naver', 'Song Three', 'Artist B', 'K5', 'Y', '2007-01-05', 'Y')");
		Programs.run(BgmMusicPyramid.class);
		// Only Artist A appears: b5, the one row with isfirst 'Y', is not turned into an artist.
		assertEquals("1|Artist A|1\n", Programs.rows(Programs.mysql("musicbox"),
			"SELECT a.artistID, a.artistname, p.artistID FROM t_qartist a JOIN t_qartistpool p ON p.poolID=a.artistID"));
		// One music per title, each carrying its rows' permit: 'P' for Song Two, from b4.
		assertEquals("1|Song One|1|Y|Y\n2|Song Two|1|Y|P\n", Programs.rows(Programs.mysql("musicbox"),
			"SELECT p.musicID, m.songtitle, m.artistID, p.isBGM, p.permit FROM t_qmusicpool p JOIN t_qmusic m ON m.musicID=p.musicID ORDER BY p.musicID"));
		// One row per music and vendor: Song One's two naver rows, b1 and b2, collapse into one
		// with the earlier date 2007-01-01.
		assertEquals("1|daumblog|Y|2007-01-03\n1|naver|Y|2007-01-01\n2|paran|P|2007-01-04\n", Programs.rows(Programs.mysql("musicbox"),
			"SELECT musicid, blogVendor, permit, date(createDT) FROM t_qmusicvendor ORDER BY musicid, blogVendor"));
		// b1 to b4 receive their ids and state 'C', while b5 stays at 0, 0 and 'N'.
		assertEquals("b1|1|1|C\nb2|1|1|C\nb3|1|1|C\nb4|2|1|C\nb5|0|0|N\n", Programs.rows(Programs.mysql("musicbox"),
			"SELECT blogid, musicID, artistID, idxstate FROM t_bgmlist ORDER BY blogid"));
	}
}
