package com.norrirex.server.postgresql;

import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PgDeclareStatement extends PgStatement {

  /**
   * One parameter definition of a cursor, a name and a PostgreSQL type, e.g. "p1 int4" or
   * "p2 varchar(10)".
   */
  private static final Pattern PARAM_DEF_P =
    Pattern.compile("((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s+([a-zA-Z]\\w*\\s*(?:\\(\\s*\\d+\\s*(?:,\\s*\\d+\\s*)?\\))?)",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  PgDeclareStatement(PgSession parentSession, String query, String cursorName, PgSelectStatement selectStmt,
                     String paramDefs) throws SQLException {
    super(parentSession, query);
    this.cursorName = cursorName;
    this.selectStmt = selectStmt;
    if (paramDefs != null) {
      Matcher m = PARAM_DEF_P.matcher(paramDefs);
      while (m.find()) {
        paramMap.put(SQLUtils.removeDoubleQuotes(m.group(1)), PgType.parseJdbcDataType(m.group(2).trim()).getType());
      }
    }
  }

  private final String cursorName;

  String getCursorName() {
    return cursorName;
  }

  private final PgSelectStatement selectStmt;

  PgSelectStatement getSelectStatement() {
    return selectStmt;
  }

  /**
   * The parameter names with their JDBC types, in the order of their definition.
   */
  private final LinkedHashMap<String, Integer> paramMap = new LinkedHashMap<String, Integer>();

  LinkedHashMap<String, Integer> getParameters() {
    return paramMap;
  }

  @Override
  final Type getType() {
    return Type.DECLARE;
  }

}
