/*
 * Builds a blog record from a vendor name and a member's domain id by joining one of four fixed
 * base addresses to the id; only the "cyworld" branch also fetches the member's page over HTTP to
 * read the stored id, while the others reuse the domain id directly.
 */
package com.weldatra.member;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class MemberBlog {
	
	private String blogUrl;
	private String blogId;
	private String vendor;

	public MemberBlog(String aBlogUrl, String aVendor, String aBlogId) {
		blogUrl = aBlogUrl;
		blogId = aBlogId;
		vendor = aVendor;
	}
	
	public String getBlogUrl() {
		return blogUrl;
	}
	
	public String getBlogID() {
		return blogId;
	}
	
	private String getVendor() {
		return vendor;
	}
	
	public static MemberBlog getMemberBlog(String aBlogUrl, String aVendor, String aBlogId) throws Exception {
		return new MemberBlog(aBlogUrl, aVendor, aBlogId);
	}
	
	/**
	 * Vendor matching is exact and case-sensitive; an unrecognised vendor yields null, and a null
	 * vendor throws NullPointerException.
	 */
	public static MemberBlog parse(String vendor, String domainId) throws Exception {
		if(vendor.equals("cyworld")) {
			return new MemberBlog("http://www.cyworld.com/" + domainId, vendor, parseCyId(domainId));
		} else if(vendor.equals("naver")) {
			return new MemberBlog("http://blog.naver.com/" + domainId, vendor, domainId);
		} else if(vendor.equals("paran")) {
			return new MemberBlog("http://blog.paran.com/" + domainId, vendor, domainId);
		} else if(vendor.equals("daum")) {
			return new MemberBlog("http://blog.daum.net/"  + domainId, vendor, domainId);
		} else {
			return null;
		}
	}
	
	// Reads the 8-character value following "tid=" from the member's home page.
	public static String parseCyId(String domainId) throws Exception {
		HttpClient client = new HttpClient();
		String url = "http://www.cyworld.com/";
		// The base already ends with "/", so the path holds two slashes.
		GetMethod get = new GetMethod(url + "/" + domainId);
		int statuscode = client.executeMethod(get);
		if(statuscode != 200) {
			throw new Exception("No URL");
		}
		String html = get.getResponseBodyAsString();
		// Only the first "tid=" counts; for "tid=ABCDEFGH&x", skipping four characters returns
		// "ABCDEFGH", and fewer than eight following characters throws
		// StringIndexOutOfBoundsException.
		int pos = html.indexOf("tid=");
		if(pos ==-1) {
			throw new Exception("tid not founded");
		}
		pos = pos + 4;
		return html.substring(pos, pos+8);
	}
}
