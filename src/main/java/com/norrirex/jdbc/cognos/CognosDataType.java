/*
 * Maps java.sql.Types codes and Cognos type names to enum constants, each carrying a SQL type code
 * and a result set value type code. Two lookup maps, built once at class load, serve the reverse
 * lookups, and the from methods throw on unknown input.
 */
package com.norrirex.jdbc.cognos;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Cognos SDK types, mapped to SQL types and result set value types.
 */
enum CognosDataType {
    INT16(Types.SMALLINT, 1),
    INT32(Types.INTEGER, 1),
    INT64(Types.BIGINT, 1),
    FLOAT32(Types.REAL, 9),
    FLOAT64(Types.DOUBLE, 9),
    DECIMAL(Types.DECIMAL, 2),
    NUMERIC(Types.NUMERIC, 2),
    CHARACTER(Types.CHAR, 3),
    CHARACTERLENGTH16(Types.VARCHAR, 3),
    NCHAR(Types.NCHAR, 3),
    NVARCHAR(Types.NVARCHAR, 3),
    DATE(Types.DATE, 7),
    TIME(Types.TIME, 8),
    DATETIME(Types.TIMESTAMP, 4),
    TIMESTAMPTZ(Types.TIMESTAMP, 4),
    TEXTBLOB(Types.VARCHAR, 3),
    UNKNOWN(Types.VARCHAR, 3);

    private int sqlType;
    private int rsType;
    private static final Map<Integer, CognosDataType> SQL_COG;
    private static final Map<String, CognosDataType> NAME_COG;

    static {
        SQL_COG = new HashMap<Integer, CognosDataType>();
        for (CognosDataType cogType : CognosDataType.values()) {
            // TEXTBLOB and UNKNOWN share VARCHAR with CHARACTERLENGTH16, so skipping them keeps
            // Types.VARCHAR resolving to CHARACTERLENGTH16.
            if (cogType.equals(TEXTBLOB) || cogType.equals(UNKNOWN))
                continue;

            // Later constants overwrite earlier ones with the same code, so Types.TIMESTAMP
            // resolves to TIMESTAMPTZ rather than DATETIME.
            SQL_COG.put(new Integer(cogType.sqlType), cogType);
        }
        // Types.FLOAT has no constant of its own and is added as an alias of FLOAT64.
        SQL_COG.put(new Integer(Types.FLOAT), FLOAT64);
        // Replaces the NUMERIC entry put by the loop, so Types.NUMERIC resolves to DECIMAL.
        SQL_COG.put(new Integer(Types.NUMERIC), DECIMAL);
    }

    static {
        NAME_COG = new HashMap<String, CognosDataType>();
        for (CognosDataType cogType : CognosDataType.values()) {

            NAME_COG.put(cogType.name(), cogType);
        }
    }

    private CognosDataType(int sqlType, int rsType) {
        this.sqlType = sqlType;
        this.rsType = rsType;
    }

    int sqlType() {
        return sqlType;
    }

    int rsType() {
        return rsType;
    }

    static CognosDataType fromSqlType(int sqlType) throws IllegalArgumentException {
        CognosDataType cogType = SQL_COG.get(sqlType);
        if (null != cogType) {
            return cogType;
        }
        throw new IllegalArgumentException(String.format("Invalid sql type %d.", sqlType));
    }

    static CognosDataType fromCognosDataTypeName(String typeName) throws IllegalArgumentException {
        if (null == typeName) {
            throw new NullPointerException("Parameter typeName is null.");
        }
        // Upper-casing makes the lookup case-insensitive, so "int32" resolves to INT32.
        CognosDataType cogType = NAME_COG.get(typeName.toUpperCase());
        if (null != cogType) {
            return cogType;
        }
        throw new IllegalArgumentException(String.format("Invalid sql type %s.", typeName));
    }

    static boolean isValid(String cognosDataTypeName) {
        // A null name throws NullPointerException from toUpperCase.
        return NAME_COG.containsKey(cognosDataTypeName.toUpperCase());
    }

    static boolean isValid(int sqlType) {
        return SQL_COG.containsKey(new Integer(sqlType));
    }

}
