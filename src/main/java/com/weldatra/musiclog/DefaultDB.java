/*
 * Abstract base for the IDB workflow. It opens a ResourceManager with the MySQL JDBC driver class
 * name, runs the configured select and steps through its rows. For the current row, saveText
 * writes the text and an image URL through the configured update statement. Paths use a yyyy/MM/dd
 * folder. Subclasses supply getVendor, getUrl, saveError and, since save does nothing here, the
 * actual saving.
 */
package com.weldatra.musiclog;

import com.weldatra.db.ResourceManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class DefaultDB implements IDB {
	ResourceManager resMgmt;
	IReader reader;
	/**
	 * Shared by select, next, getString and saveText. Column 3 of the current row is the key bound
	 * into the update.
	 */
	ResultSet rs = null; 
	PreparedStatement pstmt = null; 
	String selectSql;
	String updateSql;
	String errUpdateSql;
	/**
	 * Set by setPath, and each ends with year, month and day folders followed by a slash.
	 */
	String localPath;
	String urlPath;
	
	public void setReader(IReader reader) {
		this.reader = reader;
	}
	//DB설정에 필요한경로, 아이디, 비번을 설정한다.
	public void setDB(String path) throws Exception{
		resMgmt  = ResourceManager.newInstance("com.mysql.jdbc.Driver",  path);
	}
	//select sql문을 설정한다.
	public void setQuery(String select,String update, String err)throws Exception{
		selectSql = select;
		updateSql = update;
		errUpdateSql = err;
	}
	abstract public String getVendor() throws Exception;
	abstract public String getUrl() throws Exception;
	/**
	 * Each call replaces rs and pstmt. The result set is attached to the resource manager so close
	 * frees it.
	 */
	public void select() throws Exception{
			pstmt  = resMgmt.prepareStatement(selectSql);
			rs = pstmt.executeQuery();
			resMgmt.attachResource(rs);
	}
	abstract public void saveError() throws Exception;
	
	public boolean next() throws Exception{
		return rs.next();
	}
	
	public String getString(int pos)throws Exception{
		return rs.getString(pos);
	}
	public void close() {
		// Exceptions from freeing resources are swallowed.
		try {
			if(resMgmt != null) {
				resMgmt.freeAllResources();
			}
		}catch(Exception e){
			
		}
	}
	/**
	 * Does nothing here, so a subclass must override it to store anything.
	 */
	public void save(MusiclogData data) throws Exception {
	}
	
	public boolean makePath(String preLocal, String preUrl){
		if ( setPath(preLocal, preUrl) == false)
			return false;
		MusiclogUtil.makeDir(localPath);
		return true;
	}
	//path를 설정한다.
	protected boolean setPath(String preLocal, String preUrl){
		if ( preLocal == null || preUrl == null)
			return false;
		Calendar startDate; 	
		SimpleDateFormat formatter;
		startDate  = Calendar.getInstance();
		// The date pattern contains slashes, so the date becomes three nested folders. For
		// example, "img" gives "img/" plus yyyy/MM/dd plus "/".
		formatter = new SimpleDateFormat ("yyyy/MM/dd");
		
		// Local and URL prefixes get the same check: a slash after index 0 at the end is reused,
		// otherwise one is added.
		if ( ( preLocal.indexOf("/", preLocal.length() - 1) > 0) || 
				 ( preLocal.indexOf("/", preLocal.length() - 1) > 0)){
			localPath	=  preLocal + formatter.format(startDate.getTime()) + "/" ;
		} else {
			localPath	=  preLocal+ "/" + formatter.format(startDate.getTime()) + "/" ;
		}
		
		if ( ( preUrl.indexOf("/", preUrl.length() - 1) > 0) || 
						 ( preUrl.indexOf("/", preUrl.length() - 1) > 0)){
			urlPath	=  preUrl + formatter.format(startDate.getTime()) + "/" ;
		} else {
			urlPath =  preUrl+ "/" + formatter.format(startDate.getTime()) + "/";
		}
		return true;
	}
	
	protected void saveText(MusiclogData data) throws Exception{
		PreparedStatement pstmt = null;
		// Uses the update statement from setQuery with three placeholders: the text, the public
		// image URL or null, and the row key.
		pstmt  = resMgmt.prepareStatement(updateSql);
		pstmt.setString(1,data.getText());
		String url = null;
		
		// Only the first image is considered. With none, null is passed for placeholder 2.
		if ((url = getImageUrl(data)) == null) {
			pstmt.setString(2,null);
		} else {
			// Built from urlPath, the current row's column-3 key and the image URL's extension.
			pstmt.setString(2,urlPath + rs.getString(3) +  MusiclogUtil.getExtension(url));
		}
		pstmt.setString(3, rs.getString(3));
		pstmt.executeUpdate();
		System.out.println("test");
	}
	
	protected String getImageUrl(MusiclogData data){
		// Returns the first image source, or null when the list is empty.
		String[] images = data.getImageSrcs();
		String imageUrl = null;
		
		/* 여러개의 이미지중에 첫번째 이미지를 가져온다. */
		if (images.length > 0) {
			imageUrl = images[0];	//첫 이미지 한개만 가져옴
		}
		
		return imageUrl;
}
}
