/*
 * Kinds of column source; CognosXmlResultSet creates all of its columns as reportField.
 */
package com.norrirex.jdbc.cognos;

enum ColumnType {
    queryItem,
    calculation,
    level,
    levelSet,
    levelProperty,
    hierarchy,
    hierarchyProperty,
    measure,
    reportField
}
