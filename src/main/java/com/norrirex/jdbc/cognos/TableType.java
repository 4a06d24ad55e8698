/*
 * Kinds of table; isReport is true only for report, reportView and query, so filter and all the
 * others return false.
 */
package com.norrirex.jdbc.cognos;

enum TableType {
    report,
    reportView,
    query,
    querySubject,
    hierarchy,
    dimension,
    calculations,
    
    filter;
    
    boolean isReport() {
        return equals(report) || equals(reportView) || equals(query);
    }
}
