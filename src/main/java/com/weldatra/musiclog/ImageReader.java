/*
 * Downloads one fixed image address through URLReader and writes its bytes to a fixed local file.
 * It prints a line, then copies in chunks of up to 8192 bytes until read returns -1.
 */
package com.weldatra.musiclog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageReader {
	URLReader reader;
	public void save() throws Exception{
		// A new URLReader is created on every call.
		reader = new URLReader() ;
		 InputStream is = reader.readStream("http://blogfiles4.naver.net/data18/2006/5/31/163/%B7%AF%BA%EA%C0%CC%B9%CC%C1%F6111-sampleuser.jpg");
		 BufferedInputStream bis = new BufferedInputStream(is);
		
		 FileOutputStream fos = new FileOutputStream("c:\\b.jpg");
		 new BufferedOutputStream(fos);
		 System.out.println("Reading file");
		 byte[] bytes = new byte[8192];
		 int count = 0;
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
}
