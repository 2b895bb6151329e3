/*
 * Row source and saver used by run for rows of post URL and integer id. getVendor derives the
 * vendor from the URL host. save copies the post's image into localPath, named by the id, and then
 * writes text and image address. saveError marks the row through the error update bound to the
 * same id.
 */
package com.weldatra.musiclog;

import java.io.File;
import java.sql.PreparedStatement;

public class RecommendworldmusicDB extends DefaultDB {
	
	public String getVendor() throws Exception {
		String[] arr = MusiclogUtil.splitPostUrl(rs.getString(1));
		if (arr.length == 0) return "";
		else return arr[0];
	}
	
	public String getUrl() throws Exception {
		return rs.getString(1);
	}
	
	/**
	 * Binds only the column 2 id, as parameter 1.
	 */
	public void saveError() throws Exception {
		PreparedStatement pstmt = resMgmt.prepareStatement(errUpdateSql);
		pstmt.setInt(1, rs.getInt(2));
		pstmt.executeUpdate();
	}

	public void save(MusiclogData data) throws Exception {
		String url = getImageUrl(data);
		if (url != null) {
			String name = rs.getString(2)+MusiclogUtil.getExtension(url);
			if (isFileName(name))
				MusiclogUtil.imageSave(reader, getImageUrl(data), localPath+name);
		}
		saveText(data);
	}

	private static boolean isFileName(String name) {
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}
	
	/**
	 * The image address is stored whenever getImageUrl returns one, even if save rejected the file
	 * name and wrote nothing.
	 */
	public void saveText(MusiclogData data) throws Exception {
		PreparedStatement pstmt = resMgmt.prepareStatement(updateSql);
		pstmt.setString(1, data.getText());
		String url = null;
		if ((url = getImageUrl(data)) == null)
			pstmt.setString(2, null);
		else
			pstmt.setString(2, urlPath+rs.getString(2)+MusiclogUtil.getExtension(url));
			
		pstmt.setInt(3, rs.getInt(2));
		pstmt.executeUpdate();
	}
}
