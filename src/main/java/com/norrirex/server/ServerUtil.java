/*
 * Runs a SQL script read from a stream as one transaction, turning auto-commit off and restoring
 * its earlier value in every case. Lines are collected until a line whose first two characters,
 * uppercased, equal the uppercased delimiter. The collected text then has each replacement applied
 * and is executed if it is non-empty. On SQLException the last query taken is logged, the
 * transaction is rolled back and the exception is rethrown.
 */
package com.norrirex.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServerUtil {

    private static final Logger LOG = Logger.getLogger(ServerUtil.class);

    public static void executeQueries(Connection conn, InputStream is, String delimiter, Map<String, String> replacement) throws SQLException, IOException {
        delimiter = delimiter.toUpperCase();
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);

        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String query = null;
        String line = null;

        try (Statement stmt = conn.createStatement()) {
            while ((line = r.readLine()) != null) {
                // Only two characters are compared, so with delimiter "go" a line "GO now" also
                // ends a statement.
                if (line.substring(0, Math.min(2, line.length())).toUpperCase().equals(delimiter)) {
                    query = sb.toString();
                    sb = new StringBuilder();

                    // perform needed replacement
                    for (Map.Entry<String, String> e : replacement.entrySet()) {
                        // Keys are regular expressions, so characters such as . or $ in a key act
                        // as pattern syntax.
                        query = query.replaceAll(e.getKey(), e.getValue());
                    }

                    if (query.length() > 0) {
                        stmt.execute(query);
                    }
                } else if (!line.startsWith("--") && (sb.length() > 0 || line.length() > 0)) {
                    sb.append(line).append(System.lineSeparator());
                }
            }

            conn.commit();
        } catch (SQLException ex) {
            LOG.error(String.format("Failed to execute query: %s", query));

            try {
                conn.rollback();
            } catch (SQLException e) {
            }

            throw ex;
        } finally {
            conn.setAutoCommit(autoCommit);
        }
    }
}
