/*
 * Read-only view of an album: its name, ID, owner ID and its songs as an ISongList.
 */
package com.weldatra.meta;

public interface IMyAlbum {
	/////////////////////////////////////////////////////////////////
	// Methods

	public String getAlbumName();
	public String getAlbumID();
	public String getOwnerID();
	public ISongList getSongList();
}
