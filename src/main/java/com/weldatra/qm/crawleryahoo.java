/*
 * Fetches an XML search response for one title and takes the Url of the first Result element. It
 * downloads that image into a directory bucketed by title ID and records the URL on the title's
 * qmtitle row. executeHttpMethod uses the shared client that the constructor configures for the
 * XML request, while imagecrawlwork builds its own client for the image. The caller owns the
 * Connection, and the outcome comes back as a boolean.
 */
package com.weldatra.qm;

import com.weldatra.util.XMLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class crawleryahoo {
	
	HttpClient mHttpClient = null;
	int limitLine = 1000;
	private String profileUrl;
	
	public crawleryahoo(){
		initHttpClient();
	}
	
	/**
	 * The 5000 ms read timeout and disabled circular redirects apply only to requests sent through
	 * mHttpClient.
	 */
	public void initHttpClient() {		
		mHttpClient = new HttpClient();	
		mHttpClient.getParams().setSoTimeout(5000);
		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger", 1);
	}
	
	/**
	 * Prints the status code of every response, then returns the body on 200 and "ERR" otherwise.
	 * Exceptions are rethrown as a new Exception carrying a fixed label and the original message
	 * only.
	 */
	public String executeHttpMethod(String url)throws Exception {
		String resResult = "";
		BufferedReader reader = null;		
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(url);		
			getMethod.getParams().setCookiePolicy("compatibility");			
			int httpCode = mHttpClient.executeMethod(getMethod);			
			System.out.println("코드 : "+httpCode);			
			if(httpCode==200) {
				// Http 반환 데이터 읽기
				InputStream is = getMethod.getResponseBodyAsStream();
				// The body is decoded as UTF-8 regardless of the declared charset, and lines are
				// rejoined with the platform line separator.
				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				StringBuffer  sb = new StringBuffer();
				String strLine;
				while((strLine = reader.readLine()) != null){
					sb.append(strLine);
					sb.append(System.getProperty("line.separator"));
				}
				resResult = sb.toString();
			} else 
				return "ERR";
		} catch (Exception e) {
			String strMsg = "ArtistHomeImp.HTTP Method Exception : " + e.getMessage();			
			throw new Exception(strMsg);
		} finally {
			try { if (reader != null) { reader.close(); } } catch (Exception e) {  e.printStackTrace();}
			// Runs on every path, including the "ERR" return, so the connection is always
			// released.
			try { if (getMethod != null) { getMethod.releaseConnection(); } } catch (Exception e) {  e.printStackTrace();}
		}	
		return resResult;
	}

	/**
	 * Returns false on an "ERR" or blank response, a root status of "fail", a non-200 image
	 * response or any exception. Returns true when the image file already exists, with no database
	 * change, or after the file is written and the row updated. imgPath must end with a separator
	 * because it is prefixed directly.
	 */
	public boolean  imagecrawlwork(Connection conn,  int titleID , String url  , String imgPath) {
		
		PreparedStatement pstmt = null;
		Statement stmt = null;
		PreparedStatement qmtitle_update = null;
		ResultSet rs = null;		
		
		String path = "";
		String fileName  = "";

		
		StringBuffer sbSql  = new StringBuffer();
		
		try {
			
			sbSql.setLength(0);
			sbSql.append("UPDATE qmtitle SET jacketURL = ?, updatedt = getutcdate(), imagechk = 'Y' ");
			sbSql.append(" WHERE titleID =?");		
			qmtitle_update = conn.prepareStatement(sbSql.toString());
			
				String resResult = executeHttpMethod(url);
				
				if(resResult.equals("ERR"))
					return false;
				
				if(resResult.trim().equals(""))
					return false;				

				// XML문서 파싱
				Document xmldoc = XMLUtil.parseFromXMLString(resResult);			

				// 문서의 ROOT 요소 확인
				Element rootElement = xmldoc.getDocumentElement();	
				NodeList nodeList = null;
				String statusNM =  XMLUtil.getAttrTextValueOf(rootElement, "status");				
				if(statusNM.equals("fail")){
					System.out.println("XML 파싱 실패");					
					return false;
				}					
				// Only the first Result element is read; its Url child text is both downloaded and
				// stored in jacketURL.
				nodeList =  (NodeList)xmldoc.getElementsByTagName("Result");
				
				if(nodeList == null) {
					System.out.println("nodelist 파싱 실패");
					return false;
				}	
				String imageurl  = XMLUtil.getTextValueOf(nodeList.item(0), "Url");	
				 
				GetMethod method = new GetMethod(imageurl);
				 
				fileName = titleID+".jpg";				
				path =imgPath +fileName;		 
				// A default client, so the settings from initHttpClient do not govern the image
				// download.
				HttpClient httpclient = new HttpClient();				 
				int statuscode = httpclient.executeMethod(method);				 
				if (statuscode != HttpStatus.SC_OK) { 
					 System.out.println("이미지 저장 실패."); 
					 return false; 
				} 
				
				

				// Buckets by ten thousand: titleID 98765 gives tID 9 and, padded, "090000"; 250000
				// gives 25 and "250000". Integer division already truncates, so floor changes
				// nothing.
				int tID = (int)Math.floor(titleID/10000);
				
				String strDir = null;

				if(tID>=10) {					
					strDir = String.valueOf(tID) + "0000";
				}else {				
				    strDir = "0"+String.valueOf(tID) + "0000";
				}
				
				// 이미지 파일을 저장해준다.
				 fileName = titleID+".jpg";
					
				String path1 = imgPath+ strDir;

					path = path1+"//" +fileName;
					
					System.out.println("이미지 저장 " + path);
					
					int count; 
					File f1 = new File(path);
					
					// An existing file returns true before streaming and before the update,
					// leaving the row as it was.
					if(f1.exists() )  {

						return true;
					}	
					makeDir(path1);
					BufferedInputStream bis = new BufferedInputStream(method.getResponseBodyAsStream());
					FileOutputStream fos = new FileOutputStream(path);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					byte[] bytes = new byte[8393]; 
					count = bis.read(bytes); 
					
					while(count != -1 && count <=8393 ) { 
						fos.write(bytes,0, count); 
							    
					count = bis.read(bytes); }
				
					if(count != -1) 
						fos.write(bytes,0,count); 
					fos.close();
					
					bis.close();
					method.releaseConnection();
				
					
					// Placeholder order is image URL, then titleID; this runs only after the file
					// has been written.
					qmtitle_update.setString(1,imageurl);
					qmtitle_update.setInt(2,titleID);		
					qmtitle_update.executeUpdate();
		} catch (Exception e) {
			
			e.printStackTrace();
			return false;
		}
		try{ if(rs!= null) rs.close(); } catch(Exception e){ }
		
		return true;
	}

	public static void logOut(String str){
		System.out.println(new Date().toString()+"] "+str);
	}


	/**
	 * Null or blank input gives 0. Otherwise the untrimmed string is parsed, so spaces around
	 * digits make parseInt throw NumberFormatException.
	 */
	public int integerCheck(String num){
		if(num!=null && !(num.trim().equals(""))){
			return Integer.parseInt(num);
		}else{
			return 0;
		}
	}

	/**
	 * mkdirs creates missing parent directories as well; an existing directory is left alone.
	 */
	public void makeDir(String filePath) {
		File createDir = new File(filePath);
		if(!createDir.exists()) { // 폴더 없으면 생성
			createDir.mkdirs();
		}
	}
}
