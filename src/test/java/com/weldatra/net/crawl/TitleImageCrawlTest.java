package com.weldatra.net.crawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.weldatra.Programs;

/** TitleImageCrawl: title and profile image of the Naver member blogs that still have the blank picture (appdb). */
public class TitleImageCrawlTest {
	@Test
	public void savesTitleAndImage() throws Exception {
		Programs.sql(Programs.mysql("appdb"), "DELETE FROM t_memberblog WHERE blogid='nmusic'",
			"INSERT INTO t_memberblog(blogurl, blogid, vendor, createdt) VALUES ('http://blog.naver.com/nmusic', 'nmusic', 'naver', '2007-01-02')");
		Programs.run(TitleImageCrawl.class);
		// The picture path is built from createdt as year/month/day and named blogid_vendor.
		assertEquals("N Music|/Q/images/web/memberblog/2007/01/02/nmusic_naver.jpg\n",
			Programs.rows(Programs.mysql("appdb"), "SELECT blogtitle, picture FROM t_memberblog WHERE blogid='nmusic'"));
		// the code's Windows folder c:/data/img is relative here: check the image, then remove the folder
		File image = new File("c:/data/img/2007/01/02/nmusic_naver.jpg");
		assertTrue(image.isFile());
		// Deletes the image, then each parent up to "c:". delete does nothing on a folder that is
		// not empty, so other files survive.
		for (File f = image; !f.getPath().equals("c:"); f = f.getParentFile()) f.delete();
		new File("c:").delete();
	}
}
