/*
 * Downloads a page to a time-stamped file and reports which lines differ from an earlier saved
 * copy. main must call setUrl, setPath, setOrgFileName and createFile before start, since start
 * writes to path plus newFileName. compare then reads that file beside the original. Differences
 * are kept in the lines field, which compare never clears.
 */
package com.weldatra.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class CyworldChecker{
	
	private String path;
	public String orgFileName;
	public String newFileName;
	private String url;
	
	public CyworldChecker() throws MalformedURLException {
		
	}
	
	public InputStream read2Stream(String url) throws IOException {
		  HttpClient client = new HttpClient();
		  
		  GetMethod get = new GetMethod(url);
		  get.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded; charset=euc-kr"));
		  
		  int statuscode = client.executeMethod(get);
		  
		  if (statuscode != HttpStatus.SC_OK) {
		   throw new IOException("HTTP status code =" + statuscode);
		  }
		 
		  return get.getResponseBodyAsStream();
	}
	
	public StringBuffer read2StringBuffer(String url) throws IOException {
		
		InputStream is = read2Stream(url);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is)); String data = null;
		StringBuffer sb = new StringBuffer();
		while ((data = reader.readLine()) != null) {
			sb.append(data + "\r\n");
		}

		is.close();
		
		return sb;
	}
	/**
	 * Shared across calls, so a second compare on the same instance also returns the earlier
	 * differences.
	 */
	Vector lines = new Vector();
	
	public Line[] compare() throws IOException{		
		boolean ret = true;
		
        File of = new File(path + orgFileName);
	    File nf = new File(path + newFileName);
        
        int os = (int)of.length();
	    int ns = (int)nf.length();
	    BufferedReader or = new BufferedReader(new FileReader(of));
	    BufferedReader nr = new BufferedReader(new FileReader(nf));
	    String line = null;
	    String line2 = null;
	    int linenum = 1;
	    // Lines are matched by position only, and reading stops when either file ends. An inserted
	    // line therefore makes every later line differ, and extra trailing lines go unreported.
	    while((line = or.readLine()) != null){
	    	if((line2 = nr.readLine()) == null){
	    		break;
	    	}
	    	if(!line.equals(line2)){
	    		// The original file's line is stored, not the new one.
	    		lines.add(new Line(linenum,line));
	    	}
	    	linenum++;
	    }
	    or.close();
	    nr.close();

		return (Line[])lines.toArray(new Line[0]);
	}   
	
  private String makeTime() {
    // H is unpadded, so 5 March at 9:07 gives (0305-907) and at 19:07 gives (0305-1907).
    SimpleDateFormat formatter = new SimpleDateFormat("(MMdd-Hmm)");
    Date today = new Date();
    String output = formatter.format(today);
    return output;
  }
  
  public void setPath(String path){
	  this.path = path;
  }
  
  public void setOrgFileName(String org){
	  orgFileName = org;
  }
  
  public void createFile(String vendor){
	  // Example: vendor abc at that time gives abc(0305-907).html. The path and this name are
	  // joined directly, so the path needs its trailing separator.
	  newFileName = vendor + makeTime() + ".html";
  }
  
  public void setUrl(String aUrl){
	  url = aUrl;
  }
	
	public StringBuffer start() throws Exception {
		StringBuffer sb = read2StringBuffer(url);	
		
		File f = new File(path + newFileName);
		FileWriter fw = new FileWriter(f); 
		fw.write(sb.toString());  
		fw.close();			
		
		return sb;		
	}


  public static void main(String args[]) {
    try {
    	String usage = "java -cp;..."+CyworldChecker.class+"url path 초기파일 vendor";
    	// Exactly four arguments are required: url, path, original file name and vendor.
    	if(args.length != 4){
    	      System.err.println("Usage: " + usage);
    	      System.exit(1);
    	}
    	
    	CyworldChecker cyworldChecker = new CyworldChecker();
    	cyworldChecker.setUrl(args[0]);
    	cyworldChecker.setPath(args[1]);
    	cyworldChecker.setOrgFileName(args[2]);
    	cyworldChecker.createFile(args[3]);
      	cyworldChecker.start();
      	Line[] lines = cyworldChecker.compare();

	    System.out.println("");
	    System.out.println("");
	    System.out.println("<<<"+args[3]+" 결과>>>");
	    
	    // At most the first five differences are printed, but the count below covers all of them.
	    for(int i=0;(i<lines.length && i<5);i++){
	    	System.out.println("line번호["+lines[i].num+"] :"+lines[i].contents);
	    }
	    
	    System.out.println(lines.length+"건이상의 다른 라인이 발견되었습니다.");
      	
    } catch (Exception e) {
      // Any failure, including a non-200 status, is printed here and main ends normally.
      System.out.println(" caught a " + e.getClass() +
			 "\n with message: " + e.getMessage());
      e.printStackTrace();
    }
  }	

}
