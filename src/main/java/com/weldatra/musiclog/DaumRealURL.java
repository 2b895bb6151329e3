/*
 * Resolves a real URL by fetching pages and pulling regex groups from them, with the steps chosen
 * by the action type. Any other type gives null.
 */
package com.weldatra.musiclog;

public class DaumRealURL extends DefaultRealURLParser {
	public DaumRealURL(IReader reader) {
		super(reader);
	}
	
	public String parse(int type, String url, String[] pattern) throws Exception {
		if ( type == POST){
			// Two greedy groups split the text after the base prefix at its last slash. For
			// example, prefix+"a/b/12" gives {"a/b","12"}, and the second part becomes the article
			// number.
			String[] arr = parseString(url, MusiclogUtil.DAUM_URL + "(.*)/(.*)");
			if ( arr.length < 2 ){
				throw new Exception("DaumRealURL.parse: url이 유효하지 않습니다.");
			}
			// Fetches the page at the prefix plus the first part, and the first group of
			// pattern[0] supplies the blogid value. If nothing matches, the result is null.
			String[] nId = parse(MusiclogUtil.DAUM_URL + arr[0], pattern[0]);
			if ( nId.length == 0)
				return null;
			return MusiclogUtil.DAUM_URL + "_blog/BlogView.do?blogid=" + 
																		 nId[0] + "&articleno=" + arr[1];
		}else if (  type == TITLE_IMAGE){
			String[] arr = parseString(url, MusiclogUtil.DAUM_URL + "(.*)");
			if ( arr.length == 0 ){
				throw new Exception("DaumRealURL.parse: url이 유효하지 않습니다.");
			}
			// Fetches twice. The first group of pattern[0] on the given page is appended to the
			// prefix, and that page is searched with pattern[1]. A missing match at either step
			// yields null.
			String[]  nUrl = parse(url, pattern[0]);
			
			if (nUrl.length == 0)
				return null;
			String[] url2 = parse(MusiclogUtil.DAUM_URL + nUrl[0], pattern[1]);
			if (url2.length == 0)
				return null;	
			
			return "http://cfs" + url2[0];
		}
		return null;
	}
}
