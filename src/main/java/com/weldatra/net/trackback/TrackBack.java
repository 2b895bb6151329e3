/*
 * Holds the four values of one TrackBack ping as strings, each null until its setter is called.
 */
package com.weldatra.net.trackback;

/**
 * TrackBack Ping data: url, title, blog_name and excerpt.
 */
public class TrackBack {
	private String url;
	private String title;
	/**
	 * Holds the ping's blog_name value; its getter and setter are named Blogname.
	 */
	private String blogname;
	private String excerpt;

	public TrackBack() {
	}

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getBlogname() { return blogname; }
	public void setBlogname(String blogname) { this.blogname = blogname; }
	public String getExcerpt() { return excerpt; }
	public void setExcerpt(String excerpt) { this.excerpt = excerpt; }
}
