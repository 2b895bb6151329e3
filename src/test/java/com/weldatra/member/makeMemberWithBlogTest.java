/*
 * Seeds three blogs whose ids start with mm, two in state 'N' and one in 'C', and runs
 * makeMemberWithBlog with a JDBC URL. It then checks the member and member blog built for each new
 * blog and that every mm blog ends in state 'C'.
 */
package com.weldatra.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

/** makeMemberWithBlog: a placeholder member and member blog for each new (xstate 'N') blog of t_blog. */
public class makeMemberWithBlogTest {
	@Test
	public void makesMembersForNewBlogs() throws Exception {
		// Members go first because their subquery reads t_memberblog rows that the next statement
		// removes.
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_member WHERE memberid IN (SELECT memberid FROM t_memberblog WHERE blogid LIKE 'mm%')",
			"DELETE FROM t_memberblog WHERE blogid LIKE 'mm%'", "DELETE FROM t_blog WHERE blogid LIKE 'mm%'",
			"INSERT INTO t_blog(blogid, vendor, blogtitle, buydate, refreshdt, xstate) VALUES"
				+ " ('mmcy1', 'cyworld', 'Member Blog', '2007-01-02', '2007-01-03 10:00:00', 'N'), ('mmnv1', 'naver', '', '2007-01-02', NULL, 'N'),"
				+ " ('mmold', 'naver', 'Old Blog', '2007-01-02', NULL, 'C')");
		String out = Programs.run(makeMemberWithBlog.class, "jdbc:mysql://localhost/qbox?user=qbox&password=x");
		// Two of two new blogs are processed, and mmold is not counted.
		assertTrue(out, out.contains("Job completed (2/2)"));
		// The blog URL is built from the vendor and the blogid. An empty title makes the nickname
		// fall back to the blogid, and a null refreshdt stays null. The last column is 1 when the
		// member's email equals its memberid and its blogUrl equals the member blog's.
		assertEquals("mmcy1|cyworld|http://cyworld.nate.com/pims/main/pims_main.asp?tid=mmcy1|2007-01-02|2007-01-03 10:00:00|Member Blog|Y|Member Blog|1\n"
			+ "mmnv1|naver|http://blog.naver.com/mmnv1|2007-01-02|null||Y|mmnv1|1\n", Programs.rows(Programs.mysql("qbox"),
			"SELECT b.blogid, b.vendor, b.blogurl, date(b.createdt), cast(b.refreshdt AS char), b.blogtitle, b.isparse, m.nickname, m.email=m.memberid AND m.blogUrl=b.blogurl"
				+ " FROM t_memberblog b JOIN t_member m ON m.memberid=b.memberid WHERE b.blogid LIKE 'mm%' ORDER BY b.blogid"));
		// The two new blogs are now 'C', and mmold stays 'C'.
		assertEquals("mmcy1|C\nmmnv1|C\nmmold|C\n", Programs.rows(Programs.mysql("qbox"), "SELECT blogid, xstate FROM t_blog WHERE blogid LIKE 'mm%' ORDER BY blogid"));
	}
}
