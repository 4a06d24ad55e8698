/*
 * Turns a type name plus an optional argument string such as "10,2" into a JdbcDataType. A
 * case-insensitive name table maps each accepted name to a java.sql.Types code.
 * getTypeBySqlTypeName strips a "SQL_" prefix and delegates to getTypeByTypeName, which parses
 * precision and scale and then calls getType. Subclasses override getTypeByName or getType to
 * change the lookup or adjust the result, while both entry points are final.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;
import java.util.TreeMap;

class DefaultDBHelper extends DatabaseHelper {

    static final TreeMap<String, Integer> DEFAULT_TYPE_NAME_MAP = initDefaultTypeNameMap();
    
    private static TreeMap<String, Integer> initDefaultTypeNameMap() {
        try {
            // CASE_INSENSITIVE_ORDER lets "varchar" and "VARCHAR" hit the same entry.
            TreeMap<String, Integer> m = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
            m.put("SMALLINT", new Integer(JdbcDataType.nameToType("SMALLINT")));
            m.put("INTEGER", new Integer(JdbcDataType.nameToType("INTEGER")));
            m.put("BIGINT", new Integer(JdbcDataType.nameToType("BIGINT")));
            m.put("REAL", new Integer(JdbcDataType.nameToType("REAL")));
            // Aliases share a code: DOUBLE uses FLOAT's code here, WCHAR and WVARCHAR reuse the N
            // types, and NLONGVARCHAR reuses WLONGVARCHAR.
            m.put("DOUBLE", new Integer(JdbcDataType.nameToType("FLOAT")));
            m.put("FLOAT", new Integer(JdbcDataType.nameToType("FLOAT")));
            m.put("DECIMAL", new Integer(JdbcDataType.nameToType("DECIMAL")));
            m.put("NUMERIC", new Integer(JdbcDataType.nameToType("NUMERIC")));

            m.put("CHAR", new Integer(JdbcDataType.nameToType("CHAR")));
            m.put("VARCHAR", new Integer(JdbcDataType.nameToType("VARCHAR")));
            m.put("NCHAR", new Integer(JdbcDataType.nameToType("NCHAR")));
            m.put("NVARCHAR", new Integer(JdbcDataType.nameToType("NVARCHAR")));
            m.put("WCHAR", new Integer(JdbcDataType.nameToType("NCHAR")));
            m.put("WVARCHAR", new Integer(JdbcDataType.nameToType("NVARCHAR")));
            m.put("TEXT", new Integer(JdbcDataType.nameToType("TEXT")));
            m.put("NTEXT", new Integer(JdbcDataType.nameToType("NTEXT")));
            m.put("WTEXT", new Integer(JdbcDataType.nameToType("WTEXT")));
            m.put("LONGVARCHAR", new Integer(JdbcDataType.nameToType("LONGVARCHAR")));
            m.put("NLONGVARCHAR", new Integer(JdbcDataType.nameToType("WLONGVARCHAR")));
            m.put("WLONGVARCHAR", new Integer(JdbcDataType.nameToType("WLONGVARCHAR")));

            m.put("DATE", new Integer(JdbcDataType.nameToType("DATE")));
            m.put("TIME", new Integer(JdbcDataType.nameToType("TIME")));
            m.put("TIMESTAMP", new Integer(JdbcDataType.nameToType("TIMESTAMP")));
            return m;
        } catch (SQLException ex) {
            // A failed name lookup while building the table stops the class from initializing
            // instead of leaving a partial table.
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    @Override
    final JdbcDataType getTypeByTypeName(String typeName, String args) throws SQLException {
        // Unknown names come back as null from the lookup and are reported as an SQLException.
        Integer type = getTypeByName(typeName);
        if (type == null) {
            throw new SQLException(String.format("Invalid data type name %s.", typeName));
        }
        int precision = 0;
        int scale = 0;
        if (args != null) {
            // With null args, precision and scale stay 0. Trailing empty pieces are dropped by
            // split, so "10, 2" gives 10 and 2, "10," or "10, " gives scale 0, and "," yields no
            // parts at all, which takes the else branch. Non-numeric pieces throw
            // NumberFormatException.
            String[] parts = args.split(",");
            if (parts.length > 0) {
                precision = Integer.parseInt(parts[0].trim());
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    scale = Integer.parseInt(parts[1].trim());
                }
            } else {
                throw new SQLException(String.format("Invalid SQL type %s(%s)", typeName, args));
            }
        }
        return getType(type, precision, scale);
    }
    
    @Override
    final JdbcDataType getTypeBySqlTypeName(String typeName, String args) throws SQLException {
        // The prefix test ignores case. For example, "sql_varchar" becomes "varchar"; a bare
        // "SQL_" leaves an empty name that the table rejects.
        if (typeName == null || !typeName.toUpperCase().startsWith("SQL_") || typeName.length() < 4) {
            throw new SQLException(String.format("Invalid SQL type name %s.", typeName));
        }
        return getTypeByTypeName(typeName.substring(4), args);
    }

    /**
     * Hook for subclasses to swap the name table; it returns null for names it does not know.
     */
    protected Integer getTypeByName(String typeName) throws SQLException {
        return DEFAULT_TYPE_NAME_MAP.get(typeName);
    }


    /**
     * type must be non-null. Subclasses call this first and then adjust the returned object.
     */
    protected JdbcDataType getType(Integer type, int precision, int scale)  throws SQLException {
        return JdbcDataType.createDataType(type.intValue(), precision, scale); 
    }
}
