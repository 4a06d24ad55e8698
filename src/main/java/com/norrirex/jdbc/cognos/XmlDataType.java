/*
 * Maps XML Schema simple type names to java.sql.Types codes. A static table keyed by constant name
 * lets fromXmlTypeName find a type case-insensitively after dropping any namespace prefix. INT and
 * INTEGER share INTEGER, and STRING and NORMALIZEDSTRING share VARCHAR.
 */
package com.norrirex.jdbc.cognos;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

enum XmlDataType {
    SHORT(Types.SMALLINT),
    INT(Types.INTEGER),
    INTEGER(Types.INTEGER),
    LONG(Types.BIGINT),
    FLOAT(Types.FLOAT),
    DOUBLE(Types.DOUBLE),
    DECIMAL(Types.DECIMAL),
    STRING(Types.VARCHAR),
    NORMALIZEDSTRING(Types.VARCHAR),
    DATE(Types.DATE),
    DATETIME(Types.TIMESTAMP),
    TIME(Types.TIME),
    
    ;
    private int sqlType = Integer.MAX_VALUE;
    
    XmlDataType(int sqlType) {
        this.sqlType = sqlType;
    }
    
    int sqlType() { return sqlType; }
    
    /**
     * Filled in the static block below, which runs after all constants exist.
     */
    private static final Map<String, XmlDataType> NAME_TYPE = new HashMap<String, XmlDataType>();
    
    static {
        for (XmlDataType xdt : XmlDataType.values()) {
            NAME_TYPE.put(xdt.name(), xdt);
        }
    }
    
    static XmlDataType fromXmlTypeName(String name) {
        if (name == null)
            throw new NullPointerException("Parameter typeName is null.");
        // strip a namespace prefix such as "xs:"
        int idxOfColon = name.indexOf(':');
        if ( idxOfColon > -1 && idxOfColon < name.length()) {
            name = name.substring(idxOfColon + 1);
        }
        // For example, "xs:dateTime" becomes "dateTime", then "DATETIME", giving Types.TIMESTAMP.
        // Names not in the table throw IllegalArgumentException.
        XmlDataType xdt = NAME_TYPE.get(name.toUpperCase());
        if (xdt == null) {
            throw new IllegalArgumentException(String.format("Invalid XML data type %s.", name));
        }
        return xdt;
    }
}
