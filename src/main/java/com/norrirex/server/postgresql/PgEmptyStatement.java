/*
 * A session statement with no SQL; it passes an empty query string up.
 */
package com.norrirex.server.postgresql;

class PgEmptyStatement extends PgStatement {

  PgEmptyStatement(PgSession parentSession) {
    super(parentSession, "");
  }

  @Override
  final Type getType() {
    return Type.EMPTY;
  }

}
