/*
 * Keeps one boolean flag per track id in a random-access file, using the id itself as the byte
 * offset. open must succeed before setFlag or getFlag do anything; until then both return false.
 * make fills the file from qmtrack rows in id order, and close releases the file, which finalize
 * also calls.
 */
package com.weldatra.siren;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PlayableMap {
	RandomAccessFile raf = null;
	
	public boolean open(String path) {
		try {
			raf = new RandomAccessFile(path, "rw");
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	public boolean setFlag(long trackid, boolean flag) {
		try {
			if( raf == null ) return false;
			
			// The id is the byte offset and writeBoolean writes one byte, so id 500 is stored at
			// byte 500; writing past the end grows the file.
			raf.seek(trackid);
			raf.writeBoolean(flag);
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Returns false when no file is open, when the offset is past the end, or when the stored byte
	 * is false, and these cases cannot be told apart.
	 */
	public boolean getFlag(long trackid) {
		try {
			if( raf == null ) return false;
			
			raf.seek(trackid);
			return raf.readBoolean();
		} catch (Exception ex) {
			return false;
		}
	}
	
	public void make(Connection conn) throws SQLException, FileNotFoundException {
		String sql = "select trackid, ismap from qmtrack order by trackid";
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			while( rs.next() ) {
				long id = rs.getLong("trackid");
				// "Y" or "y" gives true; null or any other text gives false.
				boolean flag = "Y".equalsIgnoreCase(rs.getString("ismap"));
				
				// The result of setFlag is not checked, so one failed write does not stop the
				// loop.
				setFlag(id, flag);
			}
		} catch (SQLException ex) {
			// SQL errors end the build quietly
			return;
		} finally {
			// The result set is closed before its statement; the connection belongs to the caller
			// and stays open.
			free(rs);
			free(stmt);
			System.out.println("THIS:"+raf);
		}
	}
	
	public void close() {
		if( raf != null ) {
			try {
				raf.close();
				raf = null;
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Closes the object according to its runtime type. Null and other types are ignored, and
	 * errors from close are swallowed.
	 */
	private void free(Object obj) {
		try{
			if( obj instanceof Statement ) {
				((Statement)obj).close();
			} else if ( obj instanceof Connection ) {
				((Connection)obj).close();
			} else if ( obj instanceof RandomAccessFile ) {
				((RandomAccessFile)obj).close();
			} else if ( obj instanceof ResultSet ) {
				((ResultSet)obj).close();
			}
			obj = null;
		} catch(Exception e) {}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
}
