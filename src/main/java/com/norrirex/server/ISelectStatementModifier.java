/*
 * Callback that alters a SelectStatement in place and may throw SQLException.
 */
package com.norrirex.server;

import java.sql.SQLException;

public interface ISelectStatementModifier {
    void modify(SelectStatement selectStmt) throws SQLException;
}
