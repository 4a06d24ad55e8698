/*
 * Tells the two kinds of MicroStrategy column apart: attribute forms and metrics.
 */
package com.norrirex.jdbc.microstrategy;

enum ColumnType {
	attributeForm,
	metric
}
