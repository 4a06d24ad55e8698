package com.norrirex.server.postgresql;

import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;

class PgColumn extends JdbcColumn {
  private static final long serialVersionUID = 1L;

  /**
   * @param table the table to add the column to, or null.
   * @param attnum the attribute number, pg_attribute.attnum; 0 if not a table column.
   * @param typmod the type modifier, pg_attribute.atttypmod; -1 if none.
   */
  PgColumn(PgTable table, String name, PgType pgType, short attnum, int typmod) throws SQLException {
    super(table, name, null, toJdbcType(pgType, typmod));
    this.pgType = pgType;
    this.num = attnum;
    this.relId = table == null ? 0 : table.getOid();
  }

  PgColumn(PgTable table, String name, JdbcDataType type, short attnum) throws SQLException {
    super(table, name, null, type);
    this.pgType = PgType.fromJdbcType(type.getType());
    this.num = attnum;
    this.relId = table == null ? 0 : table.getOid();
  }

  private static JdbcDataType toJdbcType(PgType pgType, int typmod) throws SQLException {
    JdbcDataType jdt = pgType.toJdbcType();
    if (typmod != -1) {
      short precision = pgType.getPrecision(typmod);
      if (precision > 0) {
        jdt.setPrecision(precision);
      }
      short scale = pgType.getScale(typmod);
      if (scale >= 0) {
        jdt.setScale(scale);
      }
    }
    return jdt;
  }

  private final PgType pgType;

  PgType getPgType() {
    return pgType;
  }

  private final short num;

  short getNum() {
    return num;
  }

  /**
   * The object id of the column's table; 0 if not a table column.
   */
  private int relId;

  int getRelId() {
    return relId;
  }

  void setRelId(int relId) {
    this.relId = relId;
  }

}
