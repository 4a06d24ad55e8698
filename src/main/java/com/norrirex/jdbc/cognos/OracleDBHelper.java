/*
 * After the default mapping, caps the precision of VARCHAR, CHAR, NVARCHAR and NCHAR at
 * Oracle-specific limits held in JdbcDataType. Other types pass through unchanged.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;
import java.sql.Types;

class OracleDBHelper extends DefaultDBHelper {

    @Override
    protected JdbcDataType getType(Integer type, int precision, int scale) throws SQLException {
        JdbcDataType jDt = super.getType(type, precision, scale);
        switch (jDt.getType()) {
        case Types.VARCHAR:
            // Lengths above the limit are cut down to it, and shorter ones are kept. The type
            // itself never changes, unlike the DB2 helper.
            jDt.setPrecision(Math.min(jDt.getPrecision(), JdbcDataType.ORACLE_VARCHAR_LENGTH));
            break;
        case Types.CHAR:
            jDt.setPrecision(Math.min(jDt.getPrecision(), JdbcDataType.ORACLE_CHAR_LENGTH));
            break;
        case Types.NVARCHAR:
            jDt.setPrecision(Math.min(jDt.getPrecision(), JdbcDataType.ORACLE_NVARCHAR_LENGTH));
            break;
        case Types.NCHAR:
            jDt.setPrecision(Math.min(jDt.getPrecision(), JdbcDataType.ORACLE_NCHAR_LENGTH));
            break;
        }
        return jDt;
    }

}
