/*
 * Keeps one JDBC connection for data-access subclasses and tracks the statements and result sets
 * opened on it so they can be closed together. A subclass sets the connection with connect or
 * setConnection before creating statements. Each created statement, and each result set passed to
 * attachResource, joins a shared list. freeAllResources closes them all, then the connection.
 */
package com.weldatra.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public abstract class DAOManager {
	private Connection conn = null;
	private Vector pool = null;
	
  protected  DAOManager() {
  	pool = new Vector();
  }

  /**
   * Looks up the data source by name in the given context and stores a new connection from it,
   * replacing the field's previous value.
   */
  protected void connect(InitialContext ctx, String dataSourceName) throws Exception {
  	DataSource ds = (DataSource)ctx.lookup(dataSourceName);
  	conn = ds.getConnection();
  	if (conn == null)
  		throw new Exception("Cannot connect to "+dataSourceName);
  }
  
  protected Statement createStatement() throws SQLException {
  	Statement stmt = null;
  	
  	// The connection must already be set; with conn still null this call throws
  	// NullPointerException.
  	stmt = conn.createStatement();
  	if (stmt == null)
  		throw new SQLException("com.weldatra.ResourceManager : Cannot create statement");
  		
  	pool.add(stmt);
  	
  	return stmt;
  }

  protected PreparedStatement prepareStatement(String query) throws SQLException {
  	PreparedStatement pstmt= null;
  	
  	pstmt = conn.prepareStatement(query);
  	if (pstmt == null)
  		throw new SQLException("com.weldatra.ResourceManager : Cannot prepare statement");
  		
  	pool.add(pstmt);
  	
  	return pstmt;
  }
  
  protected Connection getConnection() {
  	return conn;
  }
  
  protected void setConnection(Connection conn) {
  	this.conn = conn;
  }
  
  /**
   * Result sets are only tracked when passed here; they are not added when a tracked statement
   * produces them.
   */
  protected void attachResource(ResultSet rs) {
  	pool.add(rs);
  }
  
  private void freeResource(Object obj) throws Exception {
  	try {
	  	if (obj instanceof Statement)
	  		((Statement)obj).close();
	
	  	else if (obj instanceof PreparedStatement)
	  		((PreparedStatement)obj).close();
	
	  	else if (obj instanceof ResultSet)
	  		((ResultSet)obj).close();
	
	  	else
	  		throw new Exception("Invalid resource type : " + obj.getClass().getName());
  	}
  	catch (Exception e) {
			throw new Exception("com.weldatra.db.ResourceManager.freeResource() : " + e.getMessage());
  	}  
  }
  
  public void freeAllResources() {
  	int count = pool.size();
  	// A failure closing one item is printed and the loop goes on, so later items and the
  	// connection are still closed.
  	for (int i = 0; i < count; i++) {
  		Object obj = pool.get(i);
			try {
				freeResource(obj);
			} catch (Exception ex) {
				System.out.println("[com.weldatra.db.ResourceManager.freeAllResources()]"+ex.getMessage());
			}
  	}		  

  	try {
	  	if (conn != null)
	  		conn.close();
  	} catch (Exception e) {}
  	  		  	
  	pool.clear();
  	conn = null;
  }
  
  protected void finalize() throws Throwable {
  	freeAllResources();
  	super.finalize();
  }

}
