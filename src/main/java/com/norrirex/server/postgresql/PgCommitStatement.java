/*
 * A parsed COMMIT in a session, carrying only its query text.
 */
package com.norrirex.server.postgresql;

class PgCommitStatement extends PgStatement {

  PgCommitStatement(PgSession parentSession, String query) {
    super(parentSession, query);
  }

  @Override
  Type getType() {
    return Type.COMMIT;
  }

}
