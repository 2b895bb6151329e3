/*
 * Holds one text string and an ordered list of image source strings.
 */
package com.weldatra.musiclog;

import java.util.Vector;

public class MusiclogData {
	private String text;
	private Vector imageSrcs;
	
	public MusiclogData() {
		text = "";
		imageSrcs = new Vector();
	}
	
	public void addText(String text) {
		// Replaces the stored text rather than appending to it.
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public void addImageSrc(String text) {
		imageSrcs.add(text);
	}
	
	public String[] getImageSrcs() {
		// Returns a new array, so changing it leaves the stored list unchanged.
		return (String[])imageSrcs.toArray(new String[0]);
	}
}
