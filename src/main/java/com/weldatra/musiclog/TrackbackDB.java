/*
 * Reads the current row's columns (1 a URL, 2 a vendor, 3 a key value) and writes results back for
 * that key. save stores any image, then updates the row's text and image path. saveError passes
 * the key to errUpdateSql.
 */
package com.weldatra.musiclog;

import java.sql.PreparedStatement;

public class TrackbackDB extends DefaultDB{

	public TrackbackDB() {
	}

	public String getVendor()throws Exception{
		return rs.getString(2);
	}
	public String getUrl() throws Exception{
		return rs.getString(1);
	}	
	public void saveError() throws Exception{
		PreparedStatement pstmt = resMgmt.prepareStatement(errUpdateSql);
		pstmt.setString(1, rs.getString(3));
		pstmt.executeUpdate();
	}

	/**
	 * Column 3 names the saved image file here and its public URL in saveText, so the two stay in
	 * step for one row.
	 */
	public void save(MusiclogData data) throws Exception{
		
		String url = null;
		if((url = getImageUrl(data)) != null){
			MusiclogUtil.imageSave(reader,getImageUrl(data) ,
				   				   localPath + rs.getString(3)
				   				   	+ MusiclogUtil.getExtension(url));
		}
		saveText(data);
	}
	
	protected  void saveText(MusiclogData data) throws Exception{		
		PreparedStatement pstmt = resMgmt.prepareStatement(updateSql);
		pstmt.setString(1, data.getText());
		String url = null;
		
		if((url = getImageUrl(data)) == null){
			pstmt.setString(2, null);
		}else{
			pstmt.setString(2, urlPath + rs.getString(3) 
								+ MusiclogUtil.getExtension(url));
		}
		pstmt.setString(3, rs.getString(3));
		pstmt.executeUpdate();
	}
	
	public void close(){
		try{
			if(resMgmt != null) 
				resMgmt.freeAllResources();
		}catch(Exception e){
			
		}
	}
}
