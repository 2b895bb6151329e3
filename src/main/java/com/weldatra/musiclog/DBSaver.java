/*
 * Opens a ResourceManager with the MySQL JDBC driver class name and reads rows from the configured
 * select. For the current row, it downloads a MusiclogData's first image into a dated local
 * folder, naming the file after the row's third column. Call setDB, setQuery and setPath or
 * makePath first, then select, and step through the rows with next. getUrl, getVendor, updateError
 * and save all read the current row of the shared result set. save ends with the inherited
 * saveText, which only prints the text.
 */
package com.weldatra.musiclog;

import com.weldatra.db.ResourceManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DBSaver extends DefaultSaver{
	
	/**
	 * Created by setDB. Every query method dereferences it, so setDB must run first.
	 */
	ResourceManager resMgmt;
	/**
	 * This field hides DefaultSaver's protected reader within this class. imageSave reads through
	 * the inherited field, which the one-argument constructor or setReader sets.
	 */
	private IReader reader;
	/**
	 * Result set of the last select. Columns 1 and 2 back getUrl and getVendor, and column 3 is
	 * the row key used for the error update and the image file name.
	 */
	ResultSet rs = null; 
	PreparedStatement pstmt = null; 
	String selectSql;
	String updateSql;
	String errUpdateSql;
	/**
	 * Set by setPath, and both end with a date folder followed by a slash.
	 */
	String localPath;
	String urlPath;
	
	public DBSaver(IReader reader) {
		super(reader);
	}
	public DBSaver(){
		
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
	public String getVendor() throws Exception{
		return rs.getString(2);
	}
	public String getUrl() throws Exception{
		return rs.getString(1);
	}
	public void select() throws Exception{
			pstmt  = resMgmt.prepareStatement(selectSql);
			rs = pstmt.executeQuery();
			// The result set is attached to the resource manager so close can free it.
			resMgmt.attachResource(rs);
	}
	/**
	 * Binds each array element in order to the select's placeholders, starting at index 1, so the
	 * array supplies one string per placeholder.
	 */
	public void select(String[] rss) throws Exception{
		pstmt  = resMgmt.prepareStatement(selectSql);
		for ( int i = 0; i < rss.length; i ++){
			pstmt.setString(i + 1, rss[i]);
		}
		rs = pstmt.executeQuery();
		resMgmt.attachResource(rs);
}
	
	public boolean makePath(String preLocal, String preUrl){
		// When setPath rejects a null prefix, no directory is made, and false tells the caller no
		// paths were set.
		if ( setPath(preLocal, preUrl) == false)
			return false;
		MusiclogUtil.makeDir(localPath);
		return true;
	}
	//path를 설정한다.
	public boolean setPath(String preLocal, String preUrl){
		if ( preLocal == null || preUrl == null)
			return false;
		Calendar startDate; 	
		SimpleDateFormat formatter;
		// Both paths are formatted from the same Calendar, so the local and URL folders always
		// carry the same date.
		startDate  = Calendar.getInstance();
		formatter = new SimpleDateFormat ("yyyyMMdd");
		
		// A prefix that already ends in a slash after its first character gets only the date
		// folder appended; otherwise a slash is inserted first. For example, both "img" and "img/"
		// become "img/" plus today's yyyyMMdd plus "/".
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
	
	public void updateError() throws Exception{
		PreparedStatement pstmt = null;
		pstmt  = resMgmt.prepareStatement(errUpdateSql);
		// Uses the current row's column-3 key, so select and next must have positioned the result
		// set first.
		pstmt.setString(1, rs.getString(3));
		pstmt.executeUpdate();
	}
	/**
	 * Runs the SQL passed in, not the configured update statement, binding rss elements to
	 * placeholders 1 onward.
	 */
	public void update(String sql, String[] rss) throws Exception{
		PreparedStatement pstmt = null;
		pstmt  = resMgmt.prepareStatement(sql);
		for ( int i = 0; i < rss.length; i ++){
			pstmt.setString(i + 1, rss[i]);
		}
		pstmt.executeUpdate();
	}
	
	
	public boolean next() throws Exception{
		return rs.next();
	}
	
	public String getString(int pos)throws Exception{
		return rs.getString(pos);
	}
		
	protected String getImageUrl(MusiclogData data){
		// Returns null when the data has no images, which save treats as nothing to download.
		String[] images = data.getImageSrcs();
		String imageUrl = null;
		
		/* 여러개의 이미지중에 첫번째 이미지를 가져온다. */
		if (images.length > 0) {
			imageUrl = images[0];	//첫 이미지 한개만 가져옴
		}
		
		return imageUrl;
	}
	
	/* 이미지를 저장한다. */
	public void save(MusiclogData data) throws Exception {
		/* 이미지 정보를 fetch하고 저장한다. */
		String url = null;
		
		if ((url = getImageUrl(data)) != null) {
			// The file name is the row's column-3 key plus the extension taken from the image URL,
			// placed under the dated localPath.
			imageSave(getImageUrl(data), localPath + rs.getString(3) +  MusiclogUtil.getExtension(url));
		}
		
		/* 텍스트를 저장한다. */
		saveText(data);
	}
	
	public void close() {
		try {
			if(resMgmt != null) {
				// Any exception while freeing resources is swallowed, so close never throws.
				resMgmt.freeAllResources();
			}
		}catch(Exception e){
			
		}
	}
}
