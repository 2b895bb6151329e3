/*
 * Saver for RSS item rows whose first column is the post URL and whose next two columns, joined
 * with the post number from that URL, name the saved image. save downloads the post's image when
 * such a name can be formed, then always writes the text and image address. The update and the
 * error update both bind the row's first three columns as its key.
 */
package com.weldatra.musiclog;

import java.io.File;
import java.sql.PreparedStatement;

public class RSSDBSaver extends DBSaver {
	
	String postid;
	private String getPostid() throws Exception {
		
		String[] arr = MusiclogUtil.splitPostUrl(rs.getString(1));
		if (arr.length == 3) {
			return rs.getString(2)+"_"+rs.getString(3)+"_"+arr[2];
		} else return null;
	}

	public RSSDBSaver(IReader reader) {
		super(reader);
	}
	
	public void save(MusiclogData data) throws Exception {
		String url = getImageUrl(data);
		String id = getPostid();
		if (url !=null && id !=null) {
			String name = id+MusiclogUtil.getExtension(url);
			if (isFileName(name))
				imageSave(getImageUrl(data), localPath+name);
		}
		saveText(data);
	}

	/**
	 * Accepts only a bare name with no directory part and not '.' or '..', so the file is always
	 * written directly inside localPath.
	 */
	private static boolean isFileName(String name) {
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}
	
	public void saveText(MusiclogData data) throws Exception {
		// Parameter 2 is urlPath plus the same name save used, or null when there is no image URL
		// or no post id; it is set even if save skipped the file because the name was rejected.
		PreparedStatement pstmt = resMgmt.prepareStatement(updateSql);
		pstmt.setString(1, data.getText());

		String url = null;
		if ((url = getImageUrl(data)) == null)
			pstmt.setString(2, null);
		else{
			String id = getPostid();
			if (id == null) {
				pstmt.setString(2, null);
			} else
				pstmt.setString(2, urlPath+id+MusiclogUtil.getExtension(url));
		}	
		pstmt.setString(3, rs.getString(1));
		pstmt.setString(4, rs.getString(2));
		pstmt.setString(5, rs.getString(3));
		pstmt.executeUpdate();
	}

	public void updateError() throws Exception {
		PreparedStatement pstmt = resMgmt.prepareStatement(errUpdateSql);
		pstmt.setString(1, rs.getString(1));
		pstmt.setString(2, rs.getString(2));
		pstmt.setString(3, rs.getString(3));
		pstmt.executeUpdate();
	}
}
