/*
 * Holds the parameter name and value of a SET statement and reports Type.SET, so callers can
 * branch on getType.
 */
package com.norrirex.server.postgresql;

class PgSetStatement extends PgStatement {

  PgSetStatement(
      PgSession parentSession, String query, String paramName, String paramValue) {
    super(parentSession, query);
    this.paramName = paramName;
    this.paramValue = paramValue;
  }
  
  private final String paramName;
  
  String getParamName() {
    return paramName;
  }

  /**
   * Not final, so setParamValue can replace the value after construction while the name stays
   * fixed.
   */
  private String paramValue;
  
  void setParamValue(String paramValue) {
    this.paramValue = paramValue;
  }
  
  String getParamValue() {
    return paramValue;
  }

  @Override
  final Type getType() {
    return Type.SET;
  }
  
}
