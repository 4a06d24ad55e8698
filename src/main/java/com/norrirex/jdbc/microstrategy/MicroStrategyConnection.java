/*
 * A JDBC connection for a MicroStrategy server: connecting creates a MicroStrategy client bound to
 * this connection, and closing first closes every prepared statement it handed out, then that
 * client. Each statement from prepareStatement is tracked both in a per-connection list and by the
 * shared statement governor. The package-access getters give those statements the client and the
 * inherited database connection. Metadata is built from the client's catalog, so it needs a
 * connect that succeeded.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.AJdbcConnection;
import com.norrirex.jdbc.JdbcDatabaseMetaData;
import com.norrirex.jdbc.JdbcStatementGovernor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A {@link Connection} implementation for MicroStrategy server.
 */
public class MicroStrategyConnection extends AJdbcConnection {

	/** Logger. */
	private final Logger LOGGER = Logger.getLogger(MicroStrategyConnection.class);

	/** MicroStrategy client. */
	private MicroStrategyClient mstrClient;

	/** Child statements. */
	private List<MicroStrategyPreparedStatement> childStmts = new ArrayList<>();
	
	/**
	 * Constructs {@link MicroStrategyConnection} from {@code mstrSettings}.
	 * @param mstrSettings - MicroStrategy connection settings.
	 * @throws SQLException
	 */
	public MicroStrategyConnection(MicroStrategyConnectionSettings mstrSettings) throws SQLException {
		super(mstrSettings);
	}

	/**
	 * @return {@link MicroStrategyClient} of this connection (<b>package access</b>).
	 */
	MicroStrategyClient getMicroStrategyClient() {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.getMicroStrategyClient() => %s", this, mstrClient));
		return mstrClient;
	}

	/**
	 * @return database {@link Connection} of this connection (<b>package access</b>).
	 */
	Connection getDbConnection() {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.getDbConnection() => %s", this, dbConn));
		return dbConn;
	}

	@Override
	public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.prepareStatement(%s)", this, sql));
		// closed is the inherited flag that doClose sets at its end.
		if (closed)
			throw new SQLException("Connection is closed.");

		MicroStrategyPreparedStatement pStmt = new MicroStrategyPreparedStatement(this, sql);
		// Kept here so doClose can close the statement with its connection.
		childStmts.add(pStmt);
		JdbcStatementGovernor.getInstance().addStatement(pStmt);
		return pStmt;
	}

	@Override
	protected void doClose() throws SQLException {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace(String.format("%s.doClose()", this));

		// Walking from the end keeps remove(i) from shifting entries not yet visited; with three
		// statements it handles index 2, then 1, then 0.
		for (int i = childStmts.size() - 1 ; i >= 0 ; i--) {
			MicroStrategyPreparedStatement pStmt = childStmts.get(i);
			try {
				if (pStmt != null && !pStmt.isClosed())
					pStmt.close();
			} catch(SQLException e) {
				LOGGER.warn(String.format("Failed to close child statement '%s' of '%s'.", pStmt, this), e);
			} finally {
				// In finally, so a statement whose close failed is still dropped after the warning
				// is logged.
				childStmts.remove(i);
			}
		}

		// closed becomes true even if closing the client throws, and that exception still
		// propagates.
		try {
			mstrClient.close();
		} finally {
			closed = true;
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new JdbcDatabaseMetaData<>(this, mstrClient.getCatalog());
	}

	@Override
	protected void doConnect() throws SQLException {
		try {
	     	// If the constructor throws, mstrClient keeps its earlier value. Whatever is still
	     	// held is closed, cleanup failures are only logged, and the original exception is
	     	// rethrown.
	     	mstrClient = new MicroStrategyClient(this);
		} catch(SQLException e) {
			if (mstrClient != null) {
				try {
					mstrClient.close();
				} catch(SQLException ee) {
					LOGGER.warn(String.format("Failed to close '%s' within '%s'.", mstrClient, this),ee);
				}
			}
			if (dbConn != null) {
				try {
					dbConn.close();
				} catch(SQLException ee) {
					LOGGER.warn(String.format("Failed to close '%s' within '%s'.", dbConn, this),ee);
				}
			}
			throw e;
		}
	}
}
