/*
 * Writes a CastInfo document with one blog and two songs to target/castinfo.xml, runs
 * CastInfoImplTest on that path and checks the text it prints.
 */
package com.weldatra.test;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weldatra.Programs;

/** CastInfoImplTest (a harness): parses one CastInfo document and prints its blog and songs. */
public class CastInfoImplTestTest {
	@Test
	public void printsTheCastInfo() throws Exception {
		String xml = "<CastInfo version=\"1.0\"><BlogInfo><BlogVendor>naver</BlogVendor><BloggerID>castblog</BloggerID><BlogTitle>My Blog</BlogTitle></BlogInfo>"
			+ "<SongList><Song><SongKey>k1</SongKey><SongTitle>Hello World</SongTitle><ArtistName>Foo</ArtistName></Song>"
			+ "<Song><SongKey>k2</SongKey><SongTitle>사랑해</SongTitle><ArtistName>Bar</ArtistName></Song></SongList></CastInfo>";
		String out = Programs.run(CastInfoImplTest.class, Programs.write("target/castinfo.xml", xml).getPath());
		// Carriage returns are stripped first so Windows line endings still match. The length 2
		// matches the two Song elements, and the titles follow in document order.
		assertTrue(out, out.replace("\r", "").contains("CastInfo version:1.0\nBlogVendor:naver\nBlogID:castblog\nBlogTitle:My Blog\n"
			+ "IBgmList.getLength()2\nHello World\n사랑해\n"));
	}
}
