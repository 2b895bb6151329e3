/*
 * Extracts values from remote blog pages by regular expression. The vendor form of parse builds a
 * page URL from a blog id and gets capture group 1 of the first match through the URL form of
 * parse. It then adds a prefix to make a full address. daum needs two fetches, because the first
 * finds the page that holds the second value.
 */
package com.weldatra.net;

import java.io.BufferedReader;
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

public class RemoteHtmlParser{
	
	public RemoteHtmlParser() throws MalformedURLException {
		
	}
	
	public boolean send() throws Exception{
		
        HttpClient client = new HttpClient();
        GetMethod get = new GetMethod("http://blog.naver.com/BlogMain.nhn?blogId=sampleblogger");    
        
        get.setRequestHeader(
            new Header("Content-Type", 
                       "application/x-www-form-urlencoded;"));
       
        
        //get의 경우 body 부분은 안넘어감
        
        int statuscode = client.executeMethod(get);
		System.out.println(get.getResponseBodyAsString());	
		
		if (statuscode == HttpStatus.SC_OK){
	     	return true;
		}	
		
		return false;
	}
	
	public InputStream readStream(String url) throws IOException {
		  HttpClient client = new HttpClient();
		  
		  GetMethod get = new GetMethod(url);
		  get.setRequestHeader(new Header("Content-Type", "application/x-www-form-urlencoded; charset=euc-kr"));
		  
		  int statuscode = client.executeMethod(get);
		  
		  if (statuscode != HttpStatus.SC_OK) {
		   throw new IOException("HTTP status code =" + statuscode);
		  }
		  get.setFollowRedirects(true);
		  return get.getResponseBodyAsStream();
	}
	
	public String parse(String url,String pattern) throws IOException {
		InputStream is = readStream(url);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is)); String data = null;
		StringBuffer sb = new StringBuffer();
		while ((data = reader.readLine()) != null) {
			sb.append(data + "\r\n");
		}
		is.close();		
		
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(sb.toString());
		
		// Only the first match counts. The pattern needs a capture group, or group(1) throws
		// IndexOutOfBoundsException.
		if (m.find()) {
			System.out.println(m.groupCount());
			return m.group(1) ;
		}
		return null;
	}
	
	
	
	public String parse(String vendor,String blogid,String[] pattern) throws IOException {
		
		String url = null;
		
		// vendor must not be null. pattern needs one entry for naver or paran and two for daum,
		// and any other vendor returns null.
		if(vendor.equals("naver")){
			url = "http://blog.naver.com/BlogMain.nhn?blogId="+ blogid;
			
			return parse(url,pattern[0]);

		}else if(vendor.equals("daum")){
			url = "http://blog.daum.net/"+blogid;
			
			// Group 1 from the blog front page is a path under blog.daum.net, which is fetched
			// next with pattern[1].
			url = "http://blog.daum.net/"+ parse(url,pattern[0]);
			
			return "http://cfs" + parse(url,pattern[1]);

		}else if(vendor.equals("paran")){
			url = "http://blog.paran.com/"+blogid;
			
			return "http://blogfile.paran.com/"+parse(url,pattern[0]);

		}
		
		return null;
	}
	
	
}
