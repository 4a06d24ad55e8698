/*
 * A statement of type CLOSE that carries the cursor name given at construction. Its type is final,
 * so subclasses cannot change it.
 */
package com.norrirex.server.postgresql;

class PgCloseStatement extends PgStatement {

  PgCloseStatement(PgSession parentSession, String query, String cursorName) {
    super(parentSession, query);
    this.cursorName = cursorName;
  }

  private final String cursorName;

  String getCursorName() {
    return cursorName;
  }

  @Override
  final Type getType() {
    return Type.CLOSE;
  }

}
