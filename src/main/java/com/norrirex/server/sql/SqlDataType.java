/*
 * Describes each supported column data type by its name, numeric system type id, maximum length,
 * precision, scale and java.sql.Types code, and offers three static lookups over the constants.
 * fromSystemTypeID and fromName search maps built from every constant, so fromName(t.getName())
 * gives back t. fromJdbcType instead reads a hand-written table, so it can return only some of the
 * constants. Each lookup throws when nothing matches rather than returning null.
 */
package com.norrirex.server.sql;

import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.GenUShort;

import java.sql.Types;
import java.util.HashMap;

public enum SqlDataType {
    /**
     * Arguments are name, system type id, maximum length, precision, scale and JDBC type.
     * Character types carry precision and scale 0, and several constants share one JDBC type; for
     * example MONEY, SMALLMONEY and DECIMAL all report Types.DECIMAL.
     */
    BIT("bit", 0x68, 1, 1, 0, Types.BOOLEAN), // 104
    TINYINT("tinyint", 0x30, 1, 3, 0, Types.TINYINT), // 48
    SMALLINT("smallint", 0x34, 2, 5, 0, Types.SMALLINT), // 52
    INT("int", 0x38, 4, 10, 0, Types.INTEGER), // 56
    BIGINT("bigint", 0x7F, 8, 19, 0, Types.BIGINT), // 127
    REAL("real", 0x3B, 4, 24, 0, Types.REAL), // 59
    FLOAT("float", 0x3E, 8, 53, 0, Types.FLOAT), // 62
    DECIMAL("decimal", 0x6A, 17, 38, 38, Types.DECIMAL), // 106
    NUMERIC("numeric", 0x6C, 17, 38, 38, Types.NUMERIC), // 108
    MONEY("money", 0x3C, 8, 19, 4, Types.DECIMAL), // 60
    SMALLMONEY("smallmoney", 0x7A, 4, 10, 4, Types.DECIMAL), // 122
    CHAR("char", 0xAF, 8000, 0, 0, Types.CHAR), // 175
    VARCHAR("varchar", 0xA7, 8000, 0, 0, Types.VARCHAR), // 167
    TEXT("text", 0x23, 16, 0, 0, Types.VARCHAR), // 35
    /**
     * 8000 / 2 evaluates to 4000, half the CHAR and VARCHAR limit.
     */
    NCHAR("nchar", 0xEF, 8000 / 2, 0, 0, Types.NCHAR), // 239
    NVARCHAR("nvarchar", 0xE7, 8000 / 2, 0, 0, Types.NVARCHAR), // 231
    NTEXT("ntext", 0x63, 16, 0, 0, Types.NVARCHAR), // 99
    DATE("date", 0x28, 3, 10, 0, Types.DATE), // 40
    TIME("time", 0x29, 5, 16, 7, Types.TIME), // 41
    DATETIME2("datetime2", 0x2A, 8, 27, 7, Types.TIMESTAMP), // 42
    DATETIME("datetime", 0x3D, 8, 23, 3, Types.TIMESTAMP), // 61
    SMALLDATETIME("smalldatetime", 0x3A, 4, 16, 0, Types.TIMESTAMP), // 58
    DATETIMEOFFSET("datetimeoffset", 0x2B, 10, 34, 7, Types.TIMESTAMP), // 43
    UNIQUEIDENTIFIER("uniqueidentifier", 0x24, 16, 0, 0, Types.NVARCHAR); // 36

    private final String name;
    private final GenUByte systemTypeID;
    private final GenUShort maxLength;
    private final GenUByte precision;
    private final GenUByte scale;
    private final int jdbcType;

    /**
     * The int arguments are narrowed by casts to byte and short, which keep only the low 8 or 16
     * bits, so an id such as 0xAF (175) becomes a negative byte before it is wrapped. Every value
     * listed fits those widths, with 8000 being the largest length.
     */
    SqlDataType(String name, int systemTypeID, int maxLength, int precision, int scale, int jdbcType) {
        this.name = name;
        this.systemTypeID = new GenUByte((byte) systemTypeID);
        this.maxLength = new GenUShort((short) maxLength);
        this.precision = new GenUByte((byte) precision);
        this.scale = new GenUByte((byte) scale);
        this.jdbcType = jdbcType;
    }

    public String getName() {
        return name;
    }

    public GenUByte getSystemTypeID() {
        return systemTypeID;
    }

    public GenUShort getMaxLength() {
        return maxLength;
    }

    public GenUByte getPrecision() {
        return precision;
    }

    public GenUByte getScale() {
        return scale;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    /**
     * Enum static fields are initialised after all constants exist, so values() is complete here.
     * The map is keyed by each id's intValue, and fromSystemTypeID looks up the caller's int in
     * it.
     */
    private static HashMap<Integer, SqlDataType> systemID2Type = initSystemID2Type();

    private static HashMap<Integer, SqlDataType> initSystemID2Type() {
        HashMap<Integer, SqlDataType> m = new HashMap<>();

        for (SqlDataType t : SqlDataType.values()) {
            m.put(t.systemTypeID.intValue(), t);
        }

        return m;
    }

    public static SqlDataType fromSystemTypeID(int systemTypeID) {
        SqlDataType t = systemID2Type.get(systemTypeID);

        if (null == t) {
            throw new IllegalArgumentException(String.format("Invalid system_type_id %d.", systemTypeID));
        } else {
            return t;
        }
    }

    private static HashMap<String, SqlDataType> name2Type = initName2Type();

    private static HashMap<String, SqlDataType> initName2Type() {
        HashMap<String, SqlDataType> m = new HashMap<>();

        for (SqlDataType t : SqlDataType.values()) {
            m.put(t.name.toUpperCase(), t);
        }

        return m;
    }

    /**
     * Trims and uppercases the argument before lookup, so " nvarchar " finds NVARCHAR. A null or
     * all-blank name raises NullPointerException, and an unknown name raises
     * IllegalArgumentException quoting the untrimmed input.
     */
    public static SqlDataType fromName(String name) {
        if (null == name || 0 == name.trim().length()) {
            throw new NullPointerException("Parameter name is null.");
        }

        SqlDataType t = name2Type.get(name.trim().toUpperCase());

        if (null == t) {
            throw new IllegalArgumentException(String.format("Invalid name %s.", name));
        } else {
            return t;
        }
    }

    /**
     * This table is not the reverse of getJdbcType: DECIMAL maps to NUMERIC, both DOUBLE and FLOAT
     * map to FLOAT, and TIMESTAMP maps to DATETIME2. As a result DECIMAL, MONEY, SMALLMONEY, TEXT,
     * NTEXT, DATETIME, SMALLDATETIME, DATETIMEOFFSET and UNIQUEIDENTIFIER are never returned.
     */
    private static HashMap<Integer, SqlDataType> j2SqlType = initJ2SqlType();

    private static HashMap<Integer, SqlDataType> initJ2SqlType() {
        HashMap<Integer, SqlDataType> m = new HashMap<>();

        m.put(Types.TINYINT, SqlDataType.TINYINT);
        m.put(Types.SMALLINT, SqlDataType.SMALLINT);
        m.put(Types.INTEGER, SqlDataType.INT);
        m.put(Types.BIGINT, SqlDataType.BIGINT);

        m.put(Types.REAL, SqlDataType.REAL);
        m.put(Types.DOUBLE, SqlDataType.FLOAT);
        m.put(Types.FLOAT, SqlDataType.FLOAT);

        m.put(Types.DECIMAL, SqlDataType.NUMERIC);
        m.put(Types.NUMERIC, SqlDataType.NUMERIC);

        m.put(Types.CHAR, SqlDataType.CHAR);
        m.put(Types.NCHAR, SqlDataType.NCHAR);

        m.put(Types.VARCHAR, SqlDataType.VARCHAR);
        m.put(Types.NVARCHAR, SqlDataType.NVARCHAR);

        m.put(Types.DATE, SqlDataType.DATE);
        m.put(Types.TIME, SqlDataType.TIME);
        m.put(Types.TIMESTAMP, SqlDataType.DATETIME2);

        m.put(Types.BOOLEAN, SqlDataType.BIT);

        return m;
    }

    /**
     * For example, MONEY.getJdbcType() is Types.DECIMAL, and passing that here yields NUMERIC
     * rather than MONEY. Codes outside the table raise IllegalArgumentException.
     */
    public static SqlDataType fromJdbcType(int jType) {
        SqlDataType t = j2SqlType.get(jType);

        if (null == t) {
            throw new IllegalArgumentException(String.format("Unsupported JDBC data type %d.", jType));
        } else {
            return t;
        }
    }
}
