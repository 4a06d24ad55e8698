/*
 * The two query styles a data source can be: relational or multidimensional.
 */
package com.norrirex.jdbc.cognos;

enum DataSourceQueryType {
    relational,
    multidimensional
}
