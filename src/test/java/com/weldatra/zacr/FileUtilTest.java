package com.weldatra.zacr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.weldatra.Programs;

/** FileUtil's main: copies the jacket folder of 2006-10-03's upload into the web root (Windows names, relative folders here). */
public class FileUtilTest {
	@Test
	public void copiesTheJacketFolder() throws Exception {
		// On systems other than Windows these backslashed names are each one relative folder name
		// in the working directory, so the test runs there too.
		File src = new File("D:\\RawProject\\WebWork\\WebWork"), dst = new File("D:\\RawProject\\WebQBoxV10\\Tomcat-5.5.15\\webapps\\ROOT");
		try {
			Programs.write(src.getPath() + "/20061003/image/jacket/large/00001000/7.jpg", "large seven");
			dst.mkdirs();
			Programs.run(FileUtil.class);
			assertEquals("large seven", new String(Files.readAllBytes(new File(dst, "jacket/large/00001000/7.jpg").toPath()), "UTF-8"));
		} finally {
			// Both trees are removed even when the copy fails, so a later run starts without the
			// jacket already in place.
			LoadZacrTest.delete(src);
			LoadZacrTest.delete(dst);
		}
	}
}
