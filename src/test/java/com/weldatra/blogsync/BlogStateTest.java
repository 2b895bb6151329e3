package com.weldatra.blogsync;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.weldatra.Programs;

/** BlogState: Naver is "Checking" while its blog page shows the maintenance notice; the other vendors are always running. */
public class BlogStateTest {
	@Test
	public void reportsNaverMaintenance() throws Exception {
		// Only this page puts naver into maintenance. It is removed afterwards so other tests see
		// naver running.
		File page = Programs.page("blog.naver.com", "sampleuser",
			"<body background='http://blogimgs.naver.com/imgs/error_01.gif'>네이버 블로그 서비스 점검</body>\n");
		try {
			// The \r is removed so the expected text matches on any line ending.
			assertEquals("Vendor <naver> is Checking.\nVendor <cyworld> is Running.\nVendor <daumblog> is Running.\n"
				+ "Vendor <daum> is Running.\nVendor <paran> is Running.\n", Programs.run(BlogState.class).replace("\r", ""));
		} finally {
			page.delete();
		}
	}
}
