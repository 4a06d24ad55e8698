/*
 * Kinds of MicroStrategy object a table can represent, selecting how its columns are populated.
 */
package com.norrirex.jdbc.microstrategy;

enum TableType {
	report,
	cube,
	attribute,
	metric
}
