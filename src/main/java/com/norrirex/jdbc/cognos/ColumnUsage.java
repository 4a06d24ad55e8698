/*
 * Usage roles for a column; columns read from report XML are given unknown.
 */
package com.norrirex.jdbc.cognos;

enum ColumnUsage {
    identifier,
    attribute,
    fact,
    unknown,
    automatic
}
