/*
 * Holds a PostgreSQL session query classed as unsupported, together with the offending keyword,
 * and prints as its type followed by that keyword in parentheses.
 */
package com.norrirex.server.postgresql;

class PgUnsupportedStatement extends PgStatement {
  private final String unsupportedKeyword;

  PgUnsupportedStatement(PgSession parentSession, String query, String unsupportedKeyword) {
    super(parentSession, query);
    this.unsupportedKeyword = unsupportedKeyword;
  }

  String getUnsupportedKeyword() {
    return unsupportedKeyword;
  }

  @Override
  final Type getType() {
    return Type.UNSUPPORTED;
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getType(), unsupportedKeyword);
  }

}
