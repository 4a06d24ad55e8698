/*
 * Holds the transaction mode text of a START statement and reports Type.START; getType is not
 * final here, so subclasses may override it.
 */
package com.norrirex.server.postgresql;

class PgStartStatement extends PgStatement {

  PgStartStatement(
      PgSession parentSession, String query, String trxMode) {
    super(parentSession, query);
    this.trxMode = trxMode;
  }
  
  private final String trxMode;
  
  String getTrxMode() {
    return trxMode;
  }

  @Override
  Type getType() {
    return Type.START;
  }
  
}
