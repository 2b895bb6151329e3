/*
 * Seeds cyworld blog 21559057 with permit P in t_blog and in t_memberblog, then runs BlogHome on
 * the qbox database given as a JDBC URL. It checks that both tables now have the title Cy Home and
 * that the permit in t_blog became Y. The deletes make the test repeatable.
 */
package com.weldatra.blogsync;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weldatra.Programs;

/** BlogHome: refreshes the cyworld blog 21559057 (title, permit) in the database of args[0]. */
public class BlogHomeTest {
	@Test
	public void refreshesCyworldBlog() throws Exception {
		Programs.sql(Programs.mysql("qbox"), "DELETE FROM t_blog WHERE blogid='21559057'", "DELETE FROM t_memberblog WHERE blogid='21559057'",
			"INSERT INTO t_blog(blogid, vendor, permit) VALUES ('21559057', 'cyworld', 'P')",
			"INSERT INTO t_memberblog(blogid, vendor) VALUES ('21559057', 'cyworld')");
		Programs.run(BlogHome.class, "jdbc:mysql://localhost/qbox?user=qbox&password=x");
		assertEquals("Cy Home|Y\n", Programs.rows(Programs.mysql("qbox"), "SELECT blogtitle, permit FROM t_blog WHERE blogid='21559057'"));
		assertEquals("Cy Home\n", Programs.rows(Programs.mysql("qbox"), "SELECT blogtitle FROM t_memberblog WHERE blogid='21559057'"));
	}
}
