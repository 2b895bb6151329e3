/*
 * Declares saving a MusiclogData's images and text, or one image from a URL to a path.
 */
package com.weldatra.musiclog;

public interface ISaver {
	public void imageSave(MusiclogData data, String[] path) throws Exception;
	public void imageSave(String url, String path) throws Exception;
	public void saveText(MusiclogData data) throws Exception;
	public void save(MusiclogData data) throws Exception;
}
