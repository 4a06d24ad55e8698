/*
 * A parsed DISCARD in a session, holding its scope word as a Scope constant.
 */
package com.norrirex.server.postgresql;

class PgDiscardStatement extends PgStatement {

  enum Scope {
    ALL,
    PLANS,
    TEMP
  }

  PgDiscardStatement(PgSession parentSession, String query, String scope) {
    super(parentSession, query);
    // Both "temporary" and "temp" give TEMP; a word that matches no constant makes valueOf throw
    // IllegalArgumentException.
    this.scope = scope.equalsIgnoreCase("temporary") ? Scope.TEMP : Scope.valueOf(scope.toUpperCase());
  }

  private final Scope scope;

  Scope getScope() {
    return scope;
  }

  @Override
  Type getType() {
    return Type.DISCARD;
  }

}
