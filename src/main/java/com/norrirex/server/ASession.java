/*
 * Base session type; subclasses supply the JDBC Connection it works with.
 */
package com.norrirex.server;

import java.sql.Connection;

public abstract class ASession {
    public abstract Connection getJdbcConnection();
}
