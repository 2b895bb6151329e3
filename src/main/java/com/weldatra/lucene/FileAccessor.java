/*
 * Looks up a pass flag for a numeric id in a file of one byte per id. The byte at offset id - 1
 * decides the answer, and the file stays open until close. cnt counts lookups and is printed on
 * close.
 */
package com.weldatra.lucene;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

class FileAccessor implements IExternalAccessor {
	String fileNM;
	RandomAccessFile file;
	int cnt = 0;
	
	public FileAccessor(String aFileNM) throws FileNotFoundException {
		fileNM = aFileNM;
		file = new RandomAccessFile(aFileNM, "r");
	}

	public boolean isPass(String id) throws Exception {
		byte ch;
		cnt ++;
		// Ids start at 1, so id "5" reads byte 4. Id "0" gives a negative offset, which seek
		// rejects, and an id past the end of the file makes readByte throw.
		file.seek(Integer.parseInt(id) - 1);
		ch = file.readByte();
		if (ch == 'y')
			return true;
		return false;
	}

	 public void close() throws Exception {
		 System.out.println("FileAccessor Count:"  +cnt);
		 file.close();
	 }
}
