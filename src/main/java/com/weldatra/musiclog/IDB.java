/*
 * Declares the row-by-row workflow of a database-backed saver: set the connection, queries and
 * reader, build dated paths, run select, step rows with next, read or save each row, then close.
 */
package com.weldatra.musiclog;

public interface  IDB {
	//DB설정에 필요한경로, 아이디, 비번을 설정한다.
	public void setDB(String path) throws Exception;
	//select sql문을 설정한다.
	public void setQuery(String select,String update, String err)throws Exception;
	public void setReader(IReader reader);
	public boolean makePath(String preLocal, String preUrl);
	public String getVendor() throws Exception;
	public String getUrl() throws Exception;
	public void select() throws Exception;
	public void saveError() throws Exception;
	public boolean next() throws Exception;
	public String getString(int pos)throws Exception;
	public void save(MusiclogData data) throws Exception;
	public void close();
}
