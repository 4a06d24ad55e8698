/*
 * A parsed OPEN of a cursor: it keeps the cursor name and its SELECT, and splits the optional
 * argument text into parameter values. Each comma-separated item is either positional and appended
 * to a list, or named with := and put into a map keyed without regard to case. One OPEN may use
 * only one of the two forms; mixing them throws SQLException. Each value passes through
 * SQLUtils.getCharacterValue before it is stored.
 */
package com.norrirex.server.postgresql;

import com.norrirex.jdbc.SQLUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PgOpenStatement extends PgStatement {

  /**
   * One comma separated value; commas inside quoted literals do not separate.
   */
  private static final Pattern CSV_P =
    Pattern.compile("(?:[^,']|'(?:''|[^'])*')+",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * A named value, e.g. "p1 := 5".
   */
  private static final Pattern NV_P =
    Pattern.compile("((?:\\w+)|\"(?:(?:\"\")|(?:[^\"]))*\")\\s*:=\\s*(.*)",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  PgOpenStatement(PgSession parentSession, String query, String cursorName, PgSelectStatement selectStmt,
                  String paramValues) throws SQLException {
    super(parentSession, query);
    this.cursorName = cursorName;
    this.selectStmt = selectStmt;
    if (paramValues != null) {
      // CSV_P does not split at commas inside single-quoted literals, so "'a,b', 3" yields the two
      // items "'a,b'" and " 3".
      Matcher m = CSV_P.matcher(paramValues);
      while (m.find()) {
        // Trimming drops the space left after each comma before NV_P must match the whole item.
        String str = m.group().trim();
        Matcher nvm = NV_P.matcher(str);
        if (nvm.matches()) {
          // named value (OPEN c(p1 := 5))
          if (paramValueList.size() > 0) {
            throw new SQLException("Cannot mix indexed and named parameters.");
          }
          paramValueMap.put(SQLUtils.removeDoubleQuotes(nvm.group(1)), SQLUtils.getCharacterValue(nvm.group(2).trim()));
        } else {
          // indexed value (OPEN c(5))
          if (paramValueMap.size() > 0) {
            throw new SQLException("Cannot mix indexed and named parameters.");
          }
          // The list keeps the order in which the items appear in the text.
          paramValueList.add(SQLUtils.getCharacterValue(str));
        }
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

  private final List<String> paramValueList = new ArrayList<String>();

  List<String> getParamValueList() {
    return paramValueList;
  }

  /**
   * Keys compare without regard to case, so p1 and P1 are one entry, and a repeated name keeps the
   * last value.
   */
  private final TreeMap<String, String> paramValueMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  TreeMap<String, String> getParamValueMap() {
    return paramValueMap;
  }

  @Override
  final Type getType() {
    return Type.OPEN;
  }

}
