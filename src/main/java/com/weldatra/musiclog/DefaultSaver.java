/*
 * Saves a MusiclogData by downloading image URLs through an IReader into local files and printing
 * its text under a banner. The reader must be set by the constructor or setReader before any image
 * is saved.
 */
package com.weldatra.musiclog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DefaultSaver implements ISaver {
	protected IReader reader;

	public DefaultSaver(IReader reader) {
			this.reader = reader;
	}
	public DefaultSaver() {
}
	public void setReader(IReader reader) {
		this.reader = reader;
}

	public void imageSave(String url, String path) throws Exception {
		// A null URL or path is skipped silently rather than treated as an error.
		if ( url == null || path == null)
			return ;
			 InputStream is = reader.readStream(url);
			 BufferedInputStream bis = new BufferedInputStream(is);
			 FileOutputStream fos = new FileOutputStream(path);
			 new BufferedOutputStream(fos);
			 byte[] bytes = new byte[8192];
			 int count = 0;
			
	     // Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
	     count = bis.read(bytes);
	     while (count != -1 && count <= 8192) {
	            fos.write(bytes, 0, count);
	            count = bis.read(bytes);
	     }
	     if (count != -1) {
	            fos.write(bytes, 0, count);
	     }
	     fos.close();
	     bis.close();
	}

	public void imageSave(MusiclogData data, String[] path) throws Exception {
		String[] images = data.getImageSrcs();

		// Images and paths are paired by index up to the shorter array. For example, three images
		// and two paths save only the first two.
		for (int i = 0; i < images.length && i < path.length; i++) {
			imageSave(images[i], path[i]);
		}
	}

	public void saveText(MusiclogData data) throws Exception {
		System.out.println("=========================contents=====================");
		System.out.println(data.getText());
}
	/**
	 * Prints the text just as saveText does and downloads no images.
	 */
	public void save(MusiclogData data) throws Exception {
		System.out.println("=========================contents=====================");
		System.out.println(data.getText());
	}
}
