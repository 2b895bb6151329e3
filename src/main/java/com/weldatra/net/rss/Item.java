/*
 * Holds the title, link, description, category and publication date of one RSS item as plain
 * strings, each null until set; Channel collects these through addItem.
 */
package com.weldatra.net.rss;

public class Item {
	private String title;
	private String link;
	private String description;
	private String category;
	/**
	 * Kept as raw text, not parsed into a date.
	 */
	private String pubDate;

	public Item() {
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }
	public String getPubDate() { return pubDate; }
	public void setPubDate(String pubDate) { this.pubDate = pubDate; }
}
