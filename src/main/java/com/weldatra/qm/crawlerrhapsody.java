/*
 * Looks up a title by name in an XML album listing and follows the matching album's data-href to a
 * second page. It picks the large album art there and saves the image on disk under a directory
 * bucketed by title ID. It then writes two records: the local web path into qmtitle and the remote
 * image address into QmtitleImageUrl. executeHttpMethod, backed by the client the constructor
 * configures, fetches both pages, while the image is downloaded with a separate client. The caller
 * owns the Connection; the two prepared statements are created and, on success, closed inside
 * imagecrawlwork.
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

public class crawlerrhapsody {

	HttpClient mHttpClient = null;
	int limitLine = 100000;
	private String profileUrl;

	public crawlerrhapsody(){
		initHttpClient();
	}

	/**
	 * The 10000 ms read timeout applies only to the page requests made through executeHttpMethod.
	 */
	public void initHttpClient() {
		mHttpClient = new HttpClient();
		mHttpClient.getParams().setSoTimeout(10000);
		mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects", false);
		mHttpClient.getParams().setParameter("http.socket.linger", 1);
	}

	/**
	 * Returns the body on status 200 and "ERR" on any other status. resResult is assigned only
	 * after the whole body has been read, so callers cannot tell a failed request from an empty
	 * body.
	 */
	public String executeHttpMethod(String url)throws Exception {
		String resResult = "";
		BufferedReader reader = null;		
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(url);
			// Cookies from responses are neither stored nor sent back.
			getMethod.getParams().setCookiePolicy("ignoreCookies");
			int httpCode = mHttpClient.executeMethod(getMethod);	

			if(httpCode==200)
				System.out.println("코드 : "+httpCode);

			if(httpCode==200) {
				// Http 반환 데이터 읽기
				InputStream is = getMethod.getResponseBodyAsStream();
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
			// 예외 발생 시 지금까지의 결과(빈 문자열)를 반환
			return resResult;
		} finally {
			try { if (reader != null) { reader.close(); } } catch (Exception e) {  e.printStackTrace();}
			try { if (getMethod != null) { getMethod.releaseConnection(); } } catch (Exception e) {  e.printStackTrace();}
		}
		return resResult;
	}

	/**
	 * Returns false on any exception or a non-200 image response, which also stops the scan of the
	 * remaining albums. Otherwise returns true, including when no album name matches and nothing
	 * is updated. The first response goes to the parser as is, with no check for "ERR" or an empty
	 * body.
	 */
	public boolean imagecrawlwork(Connection conn, int titleID , String url , String titlenm , String imgPath) {
		
		
		PreparedStatement pstmt = null;
		Statement stmt = null;
		PreparedStatement qmtitle_update = null;
		PreparedStatement qmtitleimage_update = null;
		ResultSet rs = null;

		String imageurl=null;

		String path = "";
		String fileName  = "";

		StringBuffer sbSql  = new StringBuffer();

		try {

			String resResult = executeHttpMethod(url);
			
			System.out.println("문서크기 :"+titleID +"-"+ resResult.length());
			System.out.println("URL주소 :"+ url);
			
			stmt= conn.createStatement();



			sbSql.setLength(0);
			// qmtitle receives the local web path (savePath1), not the remote address, together
			// with the database's current UTC time and imagechk 'Y'.
			sbSql.append("UPDATE qmtitle SET jacketURL = ?, updatedt = getutcdate(), imagechk = 'Y' WHERE titleID =?");
			qmtitle_update = conn.prepareStatement(sbSql.toString());



			sbSql.setLength(0);
			// QmtitleImageUrl receives the remote image address that was chosen for download.
			sbSql.append("UPDATE QmtitleImageUrl SET jacketURL = ? WHERE titleID =?");
			qmtitleimage_update = conn.prepareStatement(sbSql.toString());


			Document xmldoc = XMLUtil.parseFromXMLString(resResult);			
			Element rootElement = xmldoc.getDocumentElement();	
		
			NodeList PUBrootElement= 	(NodeList)xmldoc.getDocumentElement().getElementsByTagName("albums");

			NodeList nodeList1 = xmldoc.getElementsByTagName("album");

			// Every album element is checked, so several matches repeat the fetch and both
			// updates, and the values from the last match stay in the database.
			for (int i=0; i<nodeList1.getLength(); i++) { 

			String albumname  =  XMLUtil.getAttrTextValueOf(nodeList1.item(i), "name");
			
			String rcid=  XMLUtil.getAttrTextValueOf(nodeList1.item(i), "rcid");

			String datahref=  XMLUtil.getTextValueOf(nodeList1.item(i), "data-href");
			
			// 공백 제거 후 대문자로 비교
			albumname = 	albumname.replace(" ", "").trim();
			
			// titlenm is normalized again on each pass, with the same result after the first.
			// Example: name "Blue Sky" and titlenm "blue sky" both become "BLUESKY" and match.
			// trim only strips whitespace other than plain spaces at the ends.
			titlenm = 	titlenm.replace(" ", "").trim();
			
			albumname = albumname.toUpperCase();
			titlenm = titlenm.toUpperCase();
			
			System.out.println(albumname+":"+titlenm+"-"+"-"+rcid+"-"+datahref);
			if(albumname.equals(titlenm)) {

				System.out.println("앨범발견!!!"+albumname);
				System.out.println(datahref+"주소로이동");
				
				String resResult1 = executeHttpMethod(datahref);
				
				Document xmldoc1 = XMLUtil.parseFromXMLString(resResult1);			
				Element rootElement1 = xmldoc.getDocumentElement();	

				NodeList nodeList1_1 = null;
				NodeList nodeList1_2 = null;
				
				nodeList1_1 = xmldoc1.getElementsByTagName("album-art");
				nodeList1_2 = xmldoc1.getElementsByTagName("img");
				
				String imagesrc = "";

				// The album-art and img lists are paired by index, so the h-th img is taken as the
				// picture of the h-th album-art. When several are "large" the last one wins; with
				// none, imagesrc stays empty.
				for(int h=0; h<nodeList1_1.getLength(); h++) {
					
					
					String size =  XMLUtil.getAttrTextValueOf(nodeList1_1.item(h), "size");



					String  imgsrc = XMLUtil.getAttrTextValueOf(nodeList1_2.item(h), "src");



					if(size.equals("large") ) {

						 imagesrc  = imgsrc;
						 
						System.out.println("!!!!앨범이미지주소11!!!"+imagesrc);

					}
 				
				}
				
				
				
	
				// 이미지 다운로드
				GetMethod method = new GetMethod(imagesrc);
				 
				 fileName = titleID+".jpg";
				
				path =imgPath +fileName;
				
				HttpClient httpclient = new HttpClient();
				 
				 int statuscode = httpclient.executeMethod(method);
				 
				 if (statuscode != HttpStatus.SC_OK) { 
					 System.out.println("이미지 저장 실패."); 
					 return false; 
				} 
				
								
				// Same bucketing by ten thousand: titleID 123456 gives "120000", and 7001 gives
				// tID 0 and "000000".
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

				// Web-relative counterpart of path1; for titleID 123456 the stored value is
				// "/images/title/120000/123456.jpg".
				String path2 = "/images/title/" +strDir;
				
				String savePath = path1+"/" +fileName;
				String savePath1 = path2+"/"+fileName;
					
					System.out.println("이미지 저장 " + savePath);
					
					int count; 
					File f1 = new File(savePath);
					
					// Downloads only when the file is missing. The two updates below run in both
					// cases, so an existing file still gets both addresses recorded.
					if(!f1.exists() )  {
					 
					makeDir(path1);
					BufferedInputStream bis = new BufferedInputStream(method.getResponseBodyAsStream());
					FileOutputStream fos = new FileOutputStream(savePath);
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
				
					}
					qmtitle_update.setString(1,savePath1);
					qmtitle_update.setInt(2,titleID);
					qmtitle_update.executeUpdate();
					qmtitleimage_update.setString(1,imagesrc);
					qmtitleimage_update.setInt(2,titleID);
					qmtitleimage_update.executeUpdate();

				}
			}

		} catch (Exception e) {

			System.err.println("==> amazoneImage Crawling Exception :"+e.getMessage() +url);

			e.printStackTrace();

			return false;
		}
		// Reached only when the method is about to return true; the two prepared statements are
		// closed here.
		try{ if(qmtitle_update != null) qmtitle_update.close(); } catch(Exception e){};
		qmtitle_update = null;

		try{ if(qmtitleimage_update != null) qmtitleimage_update.close(); } catch(Exception e){};
		qmtitleimage_update = null;


		return true;
	}
	


	public static void logOut(String str){
		System.out.println(new Date().toString()+"] "+str);
	}


	/**
	 * Null, empty or whitespace-only input yields 0. Otherwise the untrimmed string is parsed, so
	 * surrounding spaces make Integer.parseInt throw NumberFormatException.
	 */
	public int integerCheck(String num){
		if(num!=null && !(num.trim().equals(""))){
			return Integer.parseInt(num);
		}else{
			return 0;
		}
	}

	/**
	 * mkdirs also creates missing parent directories; an existing directory is left untouched.
	 */
	public void makeDir(String filePath) {
		File createDir = new File(filePath);
		if(!createDir.exists()) { // 폴더 없으면 생성
			createDir.mkdirs();
		}
	}


}
