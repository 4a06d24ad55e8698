/*
 * Holds the parameter name of a SHOW statement and reports Type.SHOW, so callers can branch on
 * getType.
 */
package com.norrirex.server.postgresql;

class PgShowStatement extends PgStatement {

  PgShowStatement(PgSession parentSession, String query, String paramName) {
    super(parentSession, query);
    this.paramName = paramName;
  }
  
  private final String paramName;
  
  String getParamName() {
    return paramName;
  }

  @Override
  final Type getType() {
    return Type.SHOW;
  }
  
}
