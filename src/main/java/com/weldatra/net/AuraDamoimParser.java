/*
 * Scrapes a paged movie search listing into one EUC-KR XML document. start requests each page with
 * a one-second pause, read2StringBuffer downloads it through read2Stream, and parse turns every
 * link match into userid, movieid and desc elements inside a single root. The result is also
 * written to a fixed local file path. send is separate: it fetches one fixed page, prints its body
 * and reports whether the status was 200.
 */
package com.weldatra.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class AuraDamoimParser{
	
	public AuraDamoimParser() throws MalformedURLException {
	}
	
	public boolean send() throws Exception{
		
        HttpClient client = new HttpClient();
        GetMethod get = new GetMethod("http://cyworld.nate.com/cymusic/pims/main/pims_backmusic.asp?tid=12345678");    
        
        get.setRequestHeader(
            new Header("Content-Type", 
                       "application/x-www-form-urlencoded;"));
       
        
        //get의 경우 body 부분은 안넘어감
        
        int statuscode = client.executeMethod(get);
		// The body is printed whatever the status; only a 200 yields true.
		System.out.println(get.getResponseBodyAsString());	
		
		if (statuscode == HttpStatus.SC_OK){
	     	return true;
		}	
		
		return false;
	}
	
	public InputStream read2Stream(String url) throws IOException {
		  HttpClient client = new HttpClient();
		  
		  GetMethod get = new GetMethod(url);
		  get.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded; charset=euc-kr"));
		  
		  int statuscode = client.executeMethod(get);
		  
		  // Any non-200 status becomes an IOException, so callers never get an error page's body.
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
			// Line breaks are normalized to CRLF, and characters are decoded with the platform
			// default charset, not the euc-kr named in the request header.
			sb.append(data + "\r\n");
		}

		is.close();
		
		return sb;
	}
	public String parse(StringBuffer sb,String pattern) throws IOException {
		// The pattern argument is replaced here, so every call uses this expression: groups 1 and
		// 2 are the Istyleopen arguments, and group 3 is the underlined text.
		pattern = "<a href=\"javascript:Istyleopen\\((.*),(.*)\\);\"><font color=\"#045C74\"><u>(.*)</u>";	
		
		StringBuffer rSb = new StringBuffer();
		
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(sb);
		while (m.find()) {	
			rSb.append("<userid>" + m.group(1) + "</userid>");
			rSb.append("<movieid>" + m.group(2) + "</movieid>");
			rSb.append("<desc>" + m.group(3) + "</desc>");
			rSb.append("\r\n");
		}
		return rSb.toString();
	}
	
	public StringBuffer start() throws Exception {
		
		StringBuffer sbXml = new StringBuffer();		

		sbXml.append("<?xml version=\"1.0\" encoding=\"EUC-KR\" ?>");
		sbXml.append("\r\n");
		sbXml.append("<root>");
		// Pages 1 through 475, so 475 requests and at least 475 seconds of sleep.
		for(int i=1;i<476;i++){
			String url = "http://search01.damoim.net/searchMovie/Searchmovie.asp?" +
						 "searchTxt=10010&searchorder=DATE&ftype=NONE&page="+i +
						 "&toby=1&searchobject=1";
			
			Thread.sleep(1000);
			
			sbXml.append(parse(read2StringBuffer(url),""));
		}
		sbXml.append("</root>");
		
		File f = new File("D:\\develop\\Tomcat 5.5\\webapps\\src\\com\\weldatra\\net\\damoim.xml");
		FileWriter fw = new FileWriter(f); 
		fw.write(sbXml.toString());  
		fw.close();	
		
		return sbXml;
	}
	
	
}
