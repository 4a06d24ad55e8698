/*
 * A BEGIN statement that also keeps the transaction-mode string given at construction, returned
 * unchanged by getTrxMode.
 */
package com.norrirex.server.postgresql;

class PgBeginStatement extends PgStatement {

  PgBeginStatement(PgSession parentSession, String query, String trxMode) {
    super(parentSession, query);
    this.trxMode = trxMode;
  }

  private final String trxMode;

  String getTrxMode() {
    return trxMode;
  }

  @Override
  Type getType() {
    return Type.BEGIN;
  }

}
