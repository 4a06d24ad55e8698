/*
 * Wraps a single SELECT on the given connection and tracks its lifecycle in a status field.
 * prepare compiles the SQL once and caches the statement's result metadata. executeQuery then runs
 * that statement and wraps each result set together with the parent statement. cancel and close
 * act on the same prepared statement. prepare has to run first, and getMetaData throws an
 * SQLException if it has not.
 */
package com.norrirex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DatabaseSelectExecutor implements ISelectExecutor {
	// ============================ [ MEMBERS ] =======================================================================

	private final PreparedStatement parentStmt;
	private final Connection dbConn;

	private IExecutor.Status status;

	private String id;
	private String sql;
	private PreparedStatement pStmt;
	ResultSetMetaData rsMetaData;

	// ============================ [ CONSTRUCTOR ] ===================================================================

	public DatabaseSelectExecutor(PreparedStatement parentStmt, Connection dbConn) throws SQLException {
		this.parentStmt = parentStmt;
		this.dbConn = dbConn;
		this.status = IExecutor.Status.initialized;
	}

	// ============================ [ FUNCTIONS ] =====================================================================

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public synchronized final void prepare(String id, final String sql) throws SQLException {
		// A non-null id marks a successful prepare, so a second call with any SQL is rejected.
		if (this.id != null) {
			throw new SQLException(
					"Prepare method is already invoked and this object cannot be re-used for different sql. Please instantiate another instance.");
		}
		try {
			this.id = id;
			this.sql = sql;
			this.pStmt = dbConn.prepareStatement(this.sql);
			this.rsMetaData = this.pStmt.getMetaData();
			status = IExecutor.Status.prepared;
		} catch (SQLException e) {
			// Every field is reset so that a failed prepare leaves the object back in the
			// initialized state, and prepare can be retried.
			status = IExecutor.Status.initialized;
			this.id = null;
			this.sql = null;
			this.pStmt = null;
			this.rsMetaData = null;
			throw e;
		}
	}

	@Override
	public synchronized final ResultSetMetaData getMetaData() throws SQLException {
		if (rsMetaData == null) {
			throw new SQLException("prepare() method is not called yet.");
		}
		return rsMetaData;
	}

	@Override
	public synchronized final ResultSet executeQuery() throws SQLException {
		// While the query runs the status reads executing; afterwards it becomes succeeded or
		// failed, and the exception is rethrown unchanged.
		status = IExecutor.Status.executing;
		try {
			ResultSet rs = pStmt.executeQuery();
			// The caller receives the driver's result set wrapped together with the parent
			// statement, never the raw one.
			rs = new J2JResultSet(parentStmt, rs);
			status = IExecutor.Status.succeeded;
			return rs;
		} catch (SQLException e) {
			status = IExecutor.Status.failed;
			throw e;
		}
	}

	@Override
	public void cancel() throws SQLException {
		status = IExecutor.Status.canceling;
		try {
			pStmt.cancel();
		} finally {
			// The status becomes cancelled from the finally block, even when the driver's cancel
			// throws.
			status = IExecutor.Status.cancelled;
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			pStmt.close();
		} finally {
			// The status becomes closed from the finally block, even if closing the statement
			// fails.
			status = IExecutor.Status.closed;
		}
	}
}
