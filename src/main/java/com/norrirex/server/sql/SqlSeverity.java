/*
 * Message severity levels, listed in declaration order.
 */
package com.norrirex.server.sql;

enum SqlSeverity {
	PANIC,
	FATAL,
	ERROR,
	WARNING,
	NOTICE,
	DEBUG,
	INFO,
	LOG,
}
