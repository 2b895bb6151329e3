/*
 * Uploads files through MultipartRequest with QFileRenamePolicy into a new folder named with the
 * current time. It checks that a .JPG keeps its name, that a second file with the same name
 * becomes cover[1].JPG on disk, and that a .txt upload throws and leaves no file behind.
 */
package com.oreilly.servlet.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.oreilly.servlet.MultipartRequest;

public class QFileRenamePolicyTest {
	/** upload.jsp: a .jpg is kept, under name[1].jpg when the name is taken; a .txt is refused. */
	@Test
	public void keepsImagesUnderNewNamesAndRefusesOthers() throws Exception {
		File dir = new File("target/upload-" + System.currentTimeMillis());
		dir.mkdirs();
		assertEquals("cover.JPG", upload(dir, "cover.JPG"));
		// cover.JPG already exists from the first upload, so the second one gets "[1]" inserted
		// before the extension.
		assertEquals("cover[1].JPG", upload(dir, "cover.JPG"));
		assertTrue(new File(dir, "cover[1].JPG").isFile());
		try {
			upload(dir, "notes.txt");
			fail("a .txt was taken");
		} catch (MultiPartRequestRuntimeException e) {
		}
		assertFalse(new File(dir, "notes.txt").exists());
	}

	static String upload(File dir, String name) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload.jsp");
		request.setContentType("multipart/form-data; boundary=XyZ");
		// A hand-built multipart body with boundary XyZ. Every part is declared image/jpeg
		// whatever its filename, so the accepted and refused cases differ only in the name.
		request.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: image/jpeg\r\n\r\nJFIF\r\n--XyZ--\r\n").getBytes("ISO-8859-1"));
		// The limit is 1 MB. getFilesystemName returns the name the file was actually saved under.
		return new MultipartRequest(request, dir.getPath(), 1024 * 1024, "UTF-8", new QFileRenamePolicy()).getFilesystemName("file");
	}
}
