/*
 * Holds the header fields of one RSS channel and the items added to it, in insertion order; each
 * field stays null until it is set.
 */
package com.weldatra.net.rss;

import java.util.ArrayList;
import java.util.List;

public class Channel {
	private String title;
	private String link;
	private String description;
	private String language;
	private String pubDate;
	/**
	 * An untyped list; addItem adds only Item objects to it.
	 */
	private List items = new ArrayList();

	public Channel() {
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public String getPubDate() { return pubDate; }
	public void setPubDate(String pubDate) { this.pubDate = pubDate; }

	public void addItem(Item item) {
		items.add(item);
	}

	/**
	 * Returns the internal list itself, so changes made through it change the channel.
	 */
	public List getItemsToList() {
		return items;
	}
}
