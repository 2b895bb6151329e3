package com.weldatra.robot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/**
 * CyChina: each waiting minihompy (t_robotjob state 'N') gives its domain, its friends (home page and memo pages, new
 * jobs) and its BGM songs (base64 paths decoded) into qboxchina; it ends when no job is left.
 */
public class CyChinaTest {
	@Test
	public void crawlsTheMinihompiesAndTheirFriends() throws Exception {
		// Every waiting job is deleted, not only this test's, so 2001 is the only one. The run
		// ends when none is left.
		Programs.sql(Programs.mysql("qboxchina"), "DELETE FROM t_robotjob WHERE state='N' OR blogid LIKE '200_'",
				"DELETE FROM t_bgm WHERE blogid LIKE '200_'", "INSERT INTO t_robotjob(blogid, state) VALUES ('2001', 'N')");
		Programs.run(CyChina.class);
		// 2001 ends as 'D' with its domain. Its friends 2002 and 2003 are added as jobs in state
		// 'I' with no domain.
		assertEquals("2001|D|mini2001\n2002|I|\n2003|I|\n", Programs.rows(Programs.mysql("qboxchina"),
				"SELECT blogid, state, domain FROM t_robotjob WHERE blogid LIKE '200_' ORDER BY blogid"));
		// The second song's Korean title and artist must be stored unchanged.
		assertEquals("2001|Song A|Artist A|http://localhost/a.mp3\n2001|노래 B|가수 B|http://localhost/b.mp3\n",
				Programs.rows(Programs.mysql("qboxchina"), "SELECT blogid, songtitle, artistname, songkey FROM t_bgm"
						+ " WHERE blogid LIKE '200_' ORDER BY songkey"));
	}
}
