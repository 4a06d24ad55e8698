/*
 * Lists the severity levels a PostgreSQL error or notice message can carry.
 */
package com.norrirex.server.postgresql;

enum PgSeverity {
  PANIC, FATAL, ERROR, WARNING, NOTICE, DEBUG, INFO, LOG
}
