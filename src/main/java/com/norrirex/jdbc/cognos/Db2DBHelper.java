/*
 * Adjusts the default type mapping for DB2. CHAR longer than 255 becomes VARCHAR at the library's
 * standard length, and NCHAR longer than 63 becomes NVARCHAR. DECIMAL and NUMERIC keep their type,
 * but precision is capped at 31.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;
import java.sql.Types;

class Db2DBHelper extends DefaultDBHelper {
    
    @Override
    protected JdbcDataType getType(Integer type, int precision, int scale) throws SQLException {
        JdbcDataType jDt = super.getType(type, precision, scale);
        switch (jDt.getType()) {
        case Types.CHAR:
            if (jDt.getPrecision() > 255) {
                jDt = JdbcDataType.createDataType(Types.VARCHAR, JdbcDataType.VARCHAR_LENGTH);
            }
            break;
        case Types.NCHAR:
            if (jDt.getPrecision() > 63) {
                jDt = JdbcDataType.createDataType(Types.NVARCHAR, JdbcDataType.NVARCHAR_LENGTH);
            }
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            // For example, a requested DECIMAL(40,2) is set to precision 31 here, while shorter
            // precisions stay as they are.
            jDt.setPrecision(Math.min(jDt.getPrecision(), 31));
            break;
        }
        return jDt;
    }

}
