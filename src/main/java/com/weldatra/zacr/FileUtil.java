/*
 * Static helpers that copy, move, rename and delete files and directory trees through java.io.File
 * and byte streams. Directory copying recurses through copyDirectory and uses the single-file copy
 * for each non-directory entry. rename relies on confirmDirectory to create parent folders first,
 * and remove recurses to empty a tree before deleting its root. No state is shared between calls.
 */
package com.weldatra.zacr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {	
	
	/**
	 * Copies bytes in 1 KB chunks and returns true on success; any I/O failure is thrown instead.
	 */
	public static boolean copy(File srcFile, File dstFile) throws Exception {
		InputStream in = new FileInputStream(srcFile);
		OutputStream out = new FileOutputStream(dstFile);
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream, so the loop stops there.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.flush();
		out.close();
		return true;
	}
	
	public static boolean copy(String srcName, String dstName) throws Exception {
		File srcFile = new File(srcName);
		File dstFile = new File(dstName);
				
		return copy(srcFile, dstFile);
	}
	
	public static boolean copyDirectory(File srcDirFile, File dstDirFile) throws Exception {
		boolean retVal = true;
		
		// A non-directory source falls through to a plain file copy.
		if (srcDirFile.isDirectory()) {
			if (!dstDirFile.exists()) {
				// mkdir creates only the last level, so the destination's parent must already
				// exist.
				dstDirFile.mkdir();
			}
			
			String[] children = srcDirFile.list();
			for (int i=0; i<children.length; i++) {
				File newSrc = new File(srcDirFile, children[i]);
				File newDst = new File(dstDirFile, children[i]);				
								
				if (newSrc.isDirectory()) {	
					retVal = copyDirectory(newSrc, newDst);
				}
				else {
					retVal = copy(newSrc, newDst);
				}
				
				if (retVal==false) {
					throw new Exception("Failure Copy <copyDirectory>");
				}
			}
		}
		else {
			retVal = copy(srcDirFile, dstDirFile);
			if (retVal==false) {
				throw new Exception("Failure Copy <copyDirectory>");
			}
		}
		
		return retVal;	
	}
	
	public static boolean copyDirectory(String srcDir, String dstDir) throws Exception {
		File srcDirFile = new File(srcDir);
		
		// Returns false without copying anything when the source is missing or is a plain file.
		if (!srcDirFile.isDirectory()) {			
			return false;
		}
		
		File dstDirFile = new File(dstDir);
		return copyDirectory(srcDirFile, dstDirFile);
	}
	
	public static boolean move(String srcName, String dstDir) {
		File srcFile = new File(srcName);
		File dstFile = new File(dstDir);
		
		if(!dstFile.exists() ) {
			dstFile.mkdirs();
		}

		// Keeps the file's own name inside the target directory; renameTo reports failure as false
		// rather than throwing.
		return srcFile.renameTo(new File(dstFile, srcFile.getName()));
	}
	
	public static boolean rename(String oldName, String newName) {
		File oldFile = new File(oldName);
		// Creates the parent folders of the new path first, e.g. "a/b/c.txt" leads to "a/b/".
		confirmDirectory(newName);
		
		File newFile = new File(newName);
		
		return oldFile.renameTo(newFile);
	}
	
	public static void remove(String fileName, boolean isRemoveDir) throws IOException {
		File baseFile = new File(fileName);
		if(baseFile == null) return;
		// list returns null for a plain file, so a file skips the loop and is deleted directly
		// below.
		String[] fileList = baseFile.list();
		
		if(fileList != null && fileList.length > 0) {
		
			String removeName = null;
			File file = null;
			for(int i=0;i<fileList.length;i++) {
				removeName = baseFile.getAbsolutePath() + File.separator + fileList[i];
				file = new File(removeName);
				if(file.isDirectory()) {
					// When isRemoveDir is false, subdirectories stay, so the final delete of a
					// non-empty base directory fails silently.
					if(isRemoveDir) {
						remove(removeName, isRemoveDir);
						file.delete();
					}
				} else {
					file.delete();
				}
			}
		}
		baseFile.delete();	
	}
	
	public static void remove(String fileName) throws IOException {
		remove(fileName, true);
	}
	
	public static void confirmDirectory(String filePath) {
		String dirPath	= "";
		int index 		= filePath.lastIndexOf(File.separatorChar);
		
		if(index >= 0) {
			// Keeps the trailing separator: "a/b/c.txt" gives "a/b/". A path with no separator
			// creates nothing.
			dirPath	= filePath.substring(0, index + 1);
		} else {
			return;
		}
		
		File createDir = new File(dirPath);
		
		if( !createDir.exists() ) {
			createDir.mkdirs();
		}
	}
	
	/**
	 * Copies one fixed jacket-image directory into a fixed web root; exceptions are swallowed.
	 */
	public static void main(String args[]) {
		try {
			String workDate  = "20061003";
			String srcDir    = "D:\\RawProject\\WebWork\\WebWork" + File.separator + workDate + File.separator + "image" + File.separator + "jacket";
			String dstDir    = "D:\\RawProject\\WebQBoxV10\\Tomcat-5.5.15\\webapps\\ROOT" + File.separator + "jacket";
						
			FileUtil.copyDirectory(srcDir, dstDir);
				
		} catch(Exception e) {
			
		}
	}
}
