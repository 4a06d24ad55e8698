/*
 * Presents a MicroStrategySelectExecutor as a JDBC prepared statement bound to an open
 * MicroStrategyConnection. The constructor refuses a closed connection, generates an identifier,
 * and prepares the SQL on the executor at once, so preparation errors surface when the statement
 * is created. Metadata, execution, cancellation and closing all delegate to that one executor, and
 * signalCancel routes through cancel. Parameter metadata is always empty.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.AJdbcPreparedStatement;
import com.norrirex.jdbc.JdbcParameterMetaData;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A {@link java.sql.PreparedStatement} implementation for MicroStrategy server.
 */
public class MicroStrategyPreparedStatement extends AJdbcPreparedStatement {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(MicroStrategyPreparedStatement.class);

	/** Parent MicroStrategyConnection. */
	private final MicroStrategyConnection parentConn;
	
	/** SQL statement. */
	private final String sql;

	/** MicroStrategy select executor. */
	private final MicroStrategySelectExecutor mstrExec;
	
	/** UUID for this executor. */
	private final String uuid;

	/**
	 * Constructs {@link MicroStrategyPreparedStatement} with parent connection {@code mstrConn} and {@code sql}.
	 * @param mstrConn - parent connection.
	 * @param sql - SQL statement.
	 * @throws SQLException
	 */
	public MicroStrategyPreparedStatement(final MicroStrategyConnection mstrConn, final String sql) throws SQLException {

		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("%s.init<>(%s, %s)", this, mstrConn, sql));

		if (mstrConn.isClosed()) {
			throw new SQLException("Parent connection is closed.");
		}

		this.parentConn = mstrConn;
		this.sql = sql;
		// A random UUID is lowercased and its hyphens become underscores, for example
		// 1b4e28ba_2fa1_11d2_883f_0016d3cca427, before it is passed to prepare.
		uuid = UUID.randomUUID().toString().toLowerCase().replace("-", "_");
		mstrExec = new MicroStrategySelectExecutor(this);
		// Preparation runs inside the constructor, so any SQLException it raises is thrown at
		// statement creation rather than at the first query.
		mstrExec.prepare(uuid, this.sql);
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("%s.%s() => %s", this, "getConnection", parentConn));
		return parentConn;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.%s()", this, "getMetaData"));
		return mstrExec.getMetaData();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.%s()", this, "executeQuery"));
		return mstrExec.executeQuery();
	}

	@Override
	public void signalCancel() throws SQLException {
		// Both cancellation paths go through cancel, so they log and reach the executor in the
		// same way.
		this.cancel();
	}

	@Override
	public void cancel() throws SQLException {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.%s()", this, "cancel"));
		mstrExec.cancel();
	}

	@Override
	public void close() throws SQLException {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.%s()", this, "close"));
		try {
			mstrExec.close();
		}finally {
			// The flag is set in finally, so the statement counts as closed even when closing the
			// executor throws.
			closed = true;
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		// The parameter list is always empty, so callers see zero parameters whatever the SQL
		// contains.
		JdbcParameterMetaData jpmd = new JdbcParameterMetaData();
		jpmd.setParams(new ArrayList<>());
		return jpmd;
	}
}
