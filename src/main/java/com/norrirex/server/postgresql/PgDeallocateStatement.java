/*
 * A parsed DEALLOCATE in a session, holding the query text and the statement name it was given.
 */
package com.norrirex.server.postgresql;

class PgDeallocateStatement extends PgStatement {

  PgDeallocateStatement(PgSession parentSession, String query, String stmtName) {
    super(parentSession, query);
    this.stmtName = stmtName;
  }

  private final String stmtName;

  String getStmtName() {
    return stmtName;
  }

  @Override
  final Type getType() {
    return Type.DEALLOCATE;
  }

}
