/*
 * Copies every row of a result set into a local temporary table that takes the target table's
 * name. The column definitions come from the result set's metadata. The method declares the table
 * first, with rows kept across commits, then runs one positional INSERT per row, binding each
 * value with the setter that matches its JDBC type. The input result set is closed when the copy
 * ends, whether it succeeded or failed.
 */
package com.norrirex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import net.sf.jsqlparser.schema.Table;

import org.apache.log4j.Logger;

/**
 * Sync a result set to a database table.
 */
public class DatabaseSink implements IResultSetSink {
	// ============================ [ MEMBERS ] =======================================================================

	private static final Logger LOGGER = Logger.getLogger(DatabaseSink.class);

	private Connection dbConn;

	private Table table;

	// ============================ [ CONSTRUCTOR ] ===================================================================

	public DatabaseSink(Connection dbConn, Table table) {
		this.dbConn = dbConn;
		this.table = table;
	}

	// ============================ [ FUNCTIONS ] =====================================================================

	@Override
	public void dump(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		StringBuilder sb = new StringBuilder(1024);
		// create temp table in database
		sb.append("DECLARE LOCAL TEMPORARY TABLE \"").append(table.getName()).append("\" (");
		// Columns are named by their labels and each definition ends with a comma; the trailing
		// comma is removed afterwards.
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			JdbcDataType jDataType = null;
			/*
			 * on HyperSQL, NCHAR columns are declared as NVARCHAR with the same precision
			 */
			if (dbConn.getMetaData().getURL().toLowerCase().startsWith("jdbc:hsqldb:")
					&& meta.getColumnType(i) == java.sql.Types.NCHAR) {
				// Only the precision is passed for this HyperSQL NCHAR case; no scale is given.
				jDataType = JdbcDataType.createDataType(java.sql.Types.NVARCHAR, meta.getPrecision(i));
			} else {
				jDataType = JdbcDataType.createDataType(meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i));
			}
			sb.append(String.format("\"%s\" %s", meta.getColumnLabel(i), jDataType.toString())).append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(") ON COMMIT PRESERVE ROWS");
		String declareSql = sb.toString();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Declare temp table: %s", declareSql));
		}

		// insert records to temp table
		sb = new StringBuilder();
		// The array is indexed from 1, like JDBC columns, so slot 0 stays unused; with 3 columns
		// its length is 4, and the loop below runs i = 1..3.
		int types[] = new int[meta.getColumnCount() + 1];
		sb.append("INSERT INTO \"").append(table.getName()).append("\" VALUES(");
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// For 3 columns this builds INSERT INTO "name" VALUES(?,?,?).
			sb.append("?,");
			types[i] = meta.getColumnType(i);
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		String insertSql = sb.toString();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Insert sql: %s", insertSql));
		}

		try {
			// The declare statement is executed before the insert is prepared, so the table exists
			// when the insert runs.
			try (PreparedStatement declareStmt = dbConn.prepareStatement(declareSql);) {
				declareStmt.execute();
				try (PreparedStatement insertStmt = dbConn.prepareStatement(insertSql);) {
					// The row count is used only to report which row failed.
					int row = 0;
					while (rs.next()) {
						row++;
						for (int i = 1; i < types.length; i++) {
							switch (types[i]) {
							case java.sql.Types.NCHAR:
							case java.sql.Types.NVARCHAR:
							case java.sql.Types.CHAR:
							case java.sql.Types.VARCHAR:
								insertStmt.setString(i, rs.getString(i));
								break;
							case java.sql.Types.BIGINT:
								insertStmt.setLong(i, rs.getLong(i));
								break;
							case java.sql.Types.DECIMAL:
							case java.sql.Types.NUMERIC:
								insertStmt.setBigDecimal(i, rs.getBigDecimal(i));
								break;
							case java.sql.Types.INTEGER:
								insertStmt.setInt(i, rs.getInt(i));
								break;
							case java.sql.Types.SMALLINT:
								insertStmt.setShort(i, rs.getShort(i));
								break;
							case java.sql.Types.REAL:
								insertStmt.setFloat(i, rs.getFloat(i));
								break;
							case java.sql.Types.FLOAT:
							case java.sql.Types.DOUBLE:
								insertStmt.setDouble(i, rs.getDouble(i));
								break;
							case java.sql.Types.DATE:
								insertStmt.setDate(i, rs.getDate(i));
								break;
							case java.sql.Types.TIME:
								insertStmt.setTime(i, rs.getTime(i));
								break;
							case java.sql.Types.TIMESTAMP:
								insertStmt.setTimestamp(i, rs.getTimestamp(i));
								break;
							// Any other type, such as BOOLEAN or BLOB, aborts the copy part way
							// through, and the finally block still closes the result set.
							default:
								throw new SQLException(String.format("Unsupported data type: name %s, type %d.",
										meta.getColumnTypeName(i), meta.getColumnType(i)));
							}
							// The primitive getters return 0 for SQL NULL, so wasNull, checked
							// right after each get, replaces the bound value with a typed NULL.
							if (rs.wasNull()) {
								insertStmt.setNull(i, types[i]);
							}
						}
						// execute returns true only when the first result is a result set; an
						// INSERT yields an update count, so true is treated as failure.
						if (insertStmt.execute()) {
							throw new SQLException(String.format("Row %d is not inserted.", row));
						}
					}
				}
			}
		} finally {
			// The caller's result set is closed here, whether the copy succeeded or failed.
			rs.close();
		}
	}
}
