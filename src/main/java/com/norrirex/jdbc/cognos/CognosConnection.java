/*
 * Implements a JDBC connection over a pooled Cognos client. doConnect borrows a client from
 * CognosClientPool only long enough to build the database metadata from its catalog and copy its
 * database list, then returns it to the pool. prepareStatement creates CognosPreparedStatement
 * objects, records each one in childStmts and registers it with JdbcStatementGovernor. doClose
 * later closes those statements in reverse creation order. Statements reach the inherited dbConn
 * through getDbConnection.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.AJdbcConnection;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDatabaseMetaData;
import com.norrirex.jdbc.JdbcStatementGovernor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CognosConnection extends AJdbcConnection  {
    private static final Logger LOGGER = Logger.getLogger(CognosConnection.class);
    private JdbcDatabaseMetaData<CognosColumn> dbMetaData;
    private List<JdbcDataSourceConfiguration.Database> availableDatabases;
    /**
     * Holds every statement made by prepareStatement so that doClose can close them; entries are
     * removed only in doClose.
     */
    private List<CognosPreparedStatement> childStmts = new ArrayList<>();
    
    public CognosConnection(CognosConnectionSettings cogSettings) throws SQLException {
        super(cogSettings);
    }

    Connection getDbConnection() {
        if (LOGGER.isTraceEnabled()) LOGGER.debug(String.format("%s.%s() => %s", this, "getDbConnection", dbConn));
        return dbConn;
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
        if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("%s.%s(%s)", this, "prepareStatement", sql));
        // Refuses to create new statements once the connection is flagged closed.
        if (closed) {
            throw new SQLException("Connection is closed.");
        }

        CognosPreparedStatement pStmt = new CognosPreparedStatement(this, sql);
        childStmts.add(pStmt);
        JdbcStatementGovernor.getInstance().addStatement(pStmt);
        return pStmt;
    }

    @Override
    protected void doClose() throws SQLException {
        if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("%s.%s()", this, "doClose"));

        // Walks backwards so remove(i) never shifts entries not yet visited; with three statements
        // it closes indices 2, 1, 0, and the finally block drops each one even if its close fails,
        // leaving the list empty.
        for (int i = childStmts.size() - 1; i >= 0; --i) {
            CognosPreparedStatement pStmt = childStmts.get(i);
            try {
                if (pStmt != null && !pStmt.isClosed()) {
                    pStmt.close();
                }
            } catch (SQLException exc) {
                // A failed close is only logged, with the stack trace attached at debug level, so
                // the remaining statements still get closed.
                LOGGER.warn(String.format("%s: Failed to close child statement %s. Caused by: %s", this, pStmt, exc.getMessage()), LOGGER.isDebugEnabled() ? exc : null);
            } finally {
                childStmts.remove(i);
            }
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Stays null until doConnect has succeeded.
        return dbMetaData;
    }

	@Override
	protected void doConnect() throws SQLException {
        CognosClientPool cogClientPool = CognosClientPool.getInstance();
        CognosClient cogClient = null;
        try {
            cogClient = cogClientPool.borrowObject((CognosConnectionSettings) connSettings);
            dbMetaData = new JdbcDatabaseMetaData<CognosColumn>(this, cogClient.getCatalog());
            availableDatabases = new ArrayList<>();
            availableDatabases.addAll(cogClient.getAvailableDatabases());
        } catch (Exception exc) {
            // An SQLException passes through unchanged; any other failure is wrapped, with the
            // server's dispatchers in the message.
            if (exc instanceof SQLException) {
                throw (SQLException) exc;
            }
            throw new SQLException(String.format("Failed connecting to Cognos at '%s', inner exception: %s", ((CognosConnectionSettings) connSettings).getServer().getDispatchers(), exc.getMessage()), exc);
        } finally {
            // The client goes back to the pool whether or not loading succeeded, and the
            // connection keeps no reference to it.
            if (cogClient != null) {
                cogClientPool.returnObject((CognosConnectionSettings) connSettings, cogClient);
            }
        }
	}

	@Override
	protected List<JdbcDataSourceConfiguration.Database> getAvailableDatabases() {
		// Null before doConnect has run; afterwards it holds this connection's own list filled
		// from the client.
		return availableDatabases;
	}
}
