/*
 * Picks where an uploaded file is stored: it refuses any name whose extension is not .gif or .jpg
 * (case-insensitive), then adds a bracketed counter until no file of that name exists in the same
 * directory.
 */
package com.oreilly.servlet.multipart;

import java.io.File;

public class QFileRenamePolicy implements FileRenamePolicy 
{
    public File rename(File f) 
	{
      	// 디렉토리 + 파일명 + 확장자로 조합된다.
      	String dirName = f.getParent();            
      	String[] names = splitFileName(f.getName());
      	String baseName = names[0];            
      	String extName  = names[1];
      	  
      	// 확장자가 gif, jpg가 아닌 것은 	예외를 발생시킨다.
      	if ((!extName.equalsIgnoreCase(".gif")) && (!extName.equalsIgnoreCase(".jpg"))) {
           		throw new MultiPartRequestRuntimeException("확장자가 gif, 또는 jpg 형식의 파일만 업로드 가능합니다.");
      	}

      	// 파일이름[인덱스].확장자로 조합되도록한다.
      	for (int count = 1; f.exists(); count++) {
        	// Example: if photo.jpg exists, photo[1].jpg is tried, then photo[2].jpg, and so on;
        	// each try is built from the original base name, not from the last try.
        	f = new File(dirName,baseName + "[" + count + "]" + extName);
      	}
      	
      	return f;
	}
	
    private String[] splitFileName(String fileName) {
	    String[] names = new String[2];
	    // Splits at the last dot, so a.b.jpg gives a.b and .jpg; a name with no dot gets an empty
	    // extension, which the extension check then refuses.
	    int pos = fileName.lastIndexOf('.');
	    if (pos == -1) {
	      	names[0] = fileName;
	      	names[1] = "";
    	}
	    else {
			names[0] = fileName.substring(0, pos);
			names[1] = fileName.substring(pos);
	    }
	
	    return names;
  	}

}
