package com.norrirex.server.postgresql;

import com.norrirex.jdbc.AColumnEnhancer;
import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

/**
 * PostgreSQL column enhancer, copies and populates the {@link Column} properties a row description
 * needs.
 * <ul>
 *     <li><b>atttypid</b> - the {@link PgType} of the column</li>
 *     <li><b>attnum</b> - the attribute number (Short), 0 if not a table column</li>
 *     <li><b>attrelid</b> - the object id of the table (Integer), 0 if not a table column</li>
 * </ul>
 */
class PgColumnEnhancer extends AColumnEnhancer<PgColumn> {

  static final String ATTTYPID = "atttypid";
  static final String ATTNUM = "attnum";
  static final String ATTRELID = "attrelid";

  @Override
  public void copyProperties(PgColumn pgColumn, Column dest) throws SQLException {
    if (pgColumn == null) {
      throw new SQLException("Parameter pgColumn is null.");
    }
    if (dest == null) {
      throw new SQLException("Parameter dest is null.");
    }
    checkSet(pgColumn, dest, ATTTYPID, pgColumn.getPgType());
    checkSet(pgColumn, dest, ATTNUM, pgColumn.getNum());
    checkSet(pgColumn, dest, ATTRELID, pgColumn.getRelId());
  }

  @Override
  public void copyProperties(Column src, Column dest) throws SQLException {
    if (src == null) {
      throw new SQLException("Parameter src is null.");
    }
    if (dest == null) {
      throw new SQLException("Parameter dest is null.");
    }
    getCheckSet(src, dest, ATTTYPID);
    getCheckSet(src, dest, ATTNUM);
    getCheckSet(src, dest, ATTRELID);
  }

  @Override
  public void populateProperties(Expression expr, Column dest) throws SQLException {
    if (expr == null) {
      throw new SQLException("Parameter expr is null.");
    }
    if (dest == null || dest.getColumnName() == null) {
      throw new SQLException("Parameter dest or its name is null.");
    }
    // an expression of unknown type is sent as varchar, as the session does for select items
    JdbcDataType jDataType = dest.getJdbcDataType();
    checkSet(expr, dest, ATTTYPID, jDataType == null ? PgType.VARCHAR : PgType.fromJdbcType(jDataType.getType()));
    checkSet(expr, dest, ATTNUM, (short) 0);
    checkSet(expr, dest, ATTRELID, 0);
  }

}
