/*
 * Turns a blog post link into the address of the page that holds the post body, using the
 * inherited reader and regex helpers. Type 1 rewrites the URL directly, type 2 builds the blog's
 * main-page address and returns the first result of the inherited two-argument parse, and any
 * other type returns null.
 */
package com.weldatra.musiclog;

public class NaverRealURL extends DefaultRealURLParser {

	public NaverRealURL(IReader reader) {
		super(reader);
	}
	public String parse(int type, String url, String[] pattern) throws Exception {
		String postNo = "";
		String id = "";
		

		// make a real url
		if (type == 1) {
			// Both URL forms end with blog id then post number; the Redirect form also captures
			// the host part first, so its groups are shifted down one place.
			String[] arr = parseString(url, "http://blog.naver.com/(.*)/(.*)");
			if(arr.length < 2) {
				arr = parseString(url, "http://blog.(.*).com/(.*)\\?Redirect=Log&logNo=(.*)");
				if (arr.length < 3) throw new Exception("NaverRealURL.parse: url이 유효하지 않습니다.");
				arr[0] = arr[1];
				arr[1] = arr[2];
			}
			return MusiclogUtil.NAVER_URL+"post/postView.jsp?blogId="+arr[0]+"&logNo="+arr[1];
			
		// find a real url
		} else if (type == 2) {
			String[] arr = parseString(url, "http://blog.naver.com/(.*)");
			
			if (arr.length == 0) {
				throw new Exception("NaverRealURL.parse: url이 유효하지 않습니다.");
			}
			
			String[] nArr = parse(MusiclogUtil.NAVER_URL+"BlogMain.nhn?blogId="+arr[0], pattern[0]);

			if (nArr.length == 0) {
				return null;
			} else return nArr[0];
		}
		return null;
	}
}
