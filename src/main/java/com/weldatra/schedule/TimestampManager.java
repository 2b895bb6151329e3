/*
 * Reads and writes rows of the t_sync table, each a JobTimestamp keyed by source table, target
 * table and operation and carrying a last-update date. Outside this class, instances come from
 * newInstance, which looks up the named data source through a JNDI InitialContext and connects
 * with the inherited DAOManager. loadAllTimestamp fills an in-memory list that getItems and
 * getCount expose. Update and Delete write straight to the table and do not touch that list.
 */
package com.weldatra.schedule;

import com.weldatra.model.DAOManager;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import javax.naming.InitialContext;

public class TimestampManager extends DAOManager {
	private boolean loaded = false;
	/**
	 * Only loadAllTimestamp fills this list, and the list is never cleared, so loading twice adds
	 * every row again.
	 */
	Collection list = new ArrayList();

	private TimestampManager() {
		
	}
	
	public static TimestampManager newInstance(String datasourceName) throws Exception {
		TimestampManager obj = new TimestampManager();
		InitialContext ctx = new InitialContext();
		obj.connect(ctx, datasourceName);
		return obj;
	}

	public void loadAllTimestamp() throws SQLException {
		Statement stmt = createStatement();
		ResultSet rs = stmt.executeQuery("select * from t_sync");
		this.attachResource(rs);

		while (rs.next()) {
			JobTimestamp st = new JobTimestamp();
			st.setSourceTable(rs.getString("stbl"));
			st.setTargetTable(rs.getString("ttbl"));
			st.setOperation(rs.getString("op"));
			st.setLastUpdateDate(rs.getDate("lastdt"));
			list.add(st);
		}
	}

	public Collection getItems() {
		return list;
	}

	public int getCount() {
		return list.size();
	}

	public String getDescription() {
		return "Desc.";
	}
	

	public void Update(JobTimestamp stamp) throws Exception {
		// This is an upsert: it inserts a new row, or on a duplicate key rewrites only lastdt,
		// which is why the date is bound twice, as parameters 4 and 5.
		PreparedStatement pstmt = prepareStatement("INSERT INTO t_sync(stbl, ttbl, op, lastdt) values (?,?,?,?) ON DUPLICATE KEY UPDATE lastdt = ?");
		pstmt.setString(1, stamp.getSourceTable());
		pstmt.setString(2, stamp.getTargetTable());
		pstmt.setString(3, stamp.getOperation());
		// A null last-update date throws NullPointerException here.
		pstmt.setDate(4, new java.sql.Date(stamp.getLastUpdateDate().getTime()));
		pstmt.setDate(5, new java.sql.Date(stamp.getLastUpdateDate().getTime()));

		pstmt.executeUpdate();
	}
	
	public void Delete(JobTimestamp stamp) throws Exception {
		PreparedStatement pstmt = prepareStatement("DELETE FROM t_sync WHERE stbl=? and ttbl=? and op=?");
		pstmt.setString(1, stamp.getSourceTable());
		pstmt.setString(2, stamp.getTargetTable());
		pstmt.setString(3, stamp.getOperation());

		pstmt.executeUpdate();
	}
	
}
