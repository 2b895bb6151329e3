/*
 * Static helpers and site-specific constants shared by the crawler. They cover regex capture
 * extraction, classification of blog post URLs, extension parsing, directory creation and copying
 * a fetched image into a local file. The pattern and start-tag strings are passed to the URL
 * resolvers and to the HTML handler, which parses the start tag as markup and compares it node by
 * node.
 */
package com.weldatra.musiclog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusiclogUtil {
	
	private MusiclogUtil(){}
	public static String NAVER_URL = "http://blog.naver.com/";
	public static String DAUM_URL = "http://blog.daum.net/";
	public static String NAVER_POST_PATTERN = "";
	public static String NAVER_POST_STARTTAG = "<td style='padding: 15 10 35 10' colspan='2' width='572' class='view'>";
	public static String NAVER_TITLE_IMAGE_PATTERN = "<img src='(.*)' width='155'>";
	public static String DAUM_POST_PATTERN = "<frame SRC=\"/_blog/blog.do\\?blogid\\=(.*)\" name=\"BlogMain\">";
	public static String DAUM_POST_STARTTAG = "<div id='cContentBody' onactivate='__dummy__'>";
	public static String DAUM_TITLE_IMAGE_PATTERN_1 = "<frame SRC=\"/(.*)\" name=\"BlogMain\">";
	public static String DAUM_TITLE_IMAGE_PATTERN_2 = "<img src=\"http://cfs(.*)\" width=\"150\"><br>";
	
	/**
	 * The boolean from mkdirs is ignored, so a failure only shows when a later write under the
	 * path fails.
	 */
	public static void makeDir(String filePath) {
		File createDir = new File(filePath);
		if(!createDir.exists()) {
			createDir.mkdirs();
		}	
	}
	
	/**
	 * Returns the capture groups of the first match only, in group order, e.g. pattern 'a(.)c' on
	 * 'xabc' gives {"b"}; no match, or a pattern without groups, gives an empty array, and a group
	 * that took no part in the match is stored as null.
	 */
	public static String[] parseString(String url, String pattern) throws Exception {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(url);
		
		if(m.find()) {
			int c = m.groupCount();
			Vector v = new Vector();
			
			for (int i=1;i<=c;i++) {
				v.add(m.group(i));
			}
			return (String[])v.toArray(new String[0]);
		}
		return new String[0];
	}
	
	public static String[] splitPostUrl(String url) throws Exception {
		if (url == null) return new String[0];
		
		String[] arr = null;
		arr = parseString(url, "http://blog.(.*).com/(.*)/(.*)");
		if (arr.length != 0) return arr;
		arr = parseString(url, "http://blog.(.*).com/(.*)\\?Redirect=Log&logNo=(.*)");
		if (arr.length != 0) return arr;
		arr = parseString(url, "http://blog.(.*).net/(.*)/(.*)");
		if (arr.length != 0) return arr;
		return new String[0];
	}
	
	
	public static String getExtension(String url){
		String ext = url.substring(url.lastIndexOf('.'));
		if(ext.indexOf('/') >= 0 || ext.indexOf('\\') >= 0){
			return "";
		}
		return ext;
	}

	/**
	 * Does nothing when url or path is null; otherwise copies the stream in 8 KB reads into path,
	 * replacing any existing file there.
	 */
	public static void imageSave(IReader reader, String url, String path) throws Exception {
		
		if (url == null || path == null) return;

		InputStream is = reader.readStream(url);
		BufferedInputStream bis = new BufferedInputStream(is);
		FileOutputStream fos = new FileOutputStream(path);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		byte[] bytes = new byte[1024*8];
		int count = bis.read(bytes);
		while (count != -1 && count <= 1024*8) {
			fos.write(bytes, 0,count);
			count = bis.read(bytes);
		}
		if (count != -1) fos.write(bytes, 0,count);
		fos.close();
		bis.close();
	}
}
