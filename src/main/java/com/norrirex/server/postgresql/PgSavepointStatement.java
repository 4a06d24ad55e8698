/*
 * A parsed SAVEPOINT in a session, holding its query text and the savepoint name, reported as the
 * SAVEPOINT type.
 */
package com.norrirex.server.postgresql;

class PgSavepointStatement extends PgStatement {

  PgSavepointStatement(PgSession parentSession, String query, String savepointName) {
    super(parentSession, query);
    this.savepointName = savepointName;
  }

  private final String savepointName;

  String getSavepointName() {
    return savepointName;
  }

  @Override
  Type getType() {
    return Type.SAVEPOINT;
  }

}
