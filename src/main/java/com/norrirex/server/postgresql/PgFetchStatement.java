/*
 * A parsed FETCH in a session: the cursor to read from and how many rows, where 0 asks for all of
 * them.
 */
package com.norrirex.server.postgresql;

class PgFetchStatement extends PgStatement {

  /**
   * @param fetchSize the number of rows to fetch, 0 for all.
   */
  PgFetchStatement(PgSession parentSession, String query, String cursorName, int fetchSize) {
    super(parentSession, query);
    this.cursorName = cursorName;
    this.fetchSize = fetchSize;
  }

  private final String cursorName;

  String getCursorName() {
    return cursorName;
  }

  /**
   * Not checked here; a negative count is stored as given.
   */
  private final int fetchSize;

  int getFetchSize() {
    return fetchSize;
  }

  @Override
  final Type getType() {
    return Type.FETCH;
  }

}
