/*
 * Plain holder for one sync record: source table, target table, operation and a last update date,
 * with no checks on any value.
 */
package com.weldatra.schedule;

import java.util.Date;

/**
 * One row of t_sync(stbl, ttbl, op, lastdt).
 */
public class JobTimestamp {
	private String sourceTable;
	private String targetTable;
	private String operation;
	/**
	 * The setter stores the given Date object itself, so later changes to that object show here.
	 */
	private Date lastUpdateDate;

	public JobTimestamp() {
	}

	public String getSourceTable() { return sourceTable; }
	public void setSourceTable(String sourceTable) { this.sourceTable = sourceTable; }
	public String getTargetTable() { return targetTable; }
	public void setTargetTable(String targetTable) { this.targetTable = targetTable; }
	public String getOperation() { return operation; }
	public void setOperation(String operation) { this.operation = operation; }
	public Date getLastUpdateDate() { return lastUpdateDate; }
	public void setLastUpdateDate(Date lastUpdateDate) { this.lastUpdateDate = lastUpdateDate; }
}
