/*
 * Type lookup contract that turns a type name and an argument string into a JdbcDataType, either
 * by native name or by SQL type name, and may throw SQLException.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;

abstract class DatabaseHelper {

    abstract JdbcDataType getTypeByTypeName(String typeName, String args) throws SQLException;

    abstract JdbcDataType getTypeBySqlTypeName(String typeName, String args) throws SQLException;

}
