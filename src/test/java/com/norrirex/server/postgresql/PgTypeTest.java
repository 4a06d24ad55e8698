/*
 * Tests how PgType maps PostgreSQL types to type modifiers, OIDs, names and JDBC types, each way.
 * It checks packing precision and scale into a modifier and reading them back, lookups by JDBC
 * type, OID and name, and parsing type names with optional arguments.
 */
package com.norrirex.server.postgresql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

public class PgTypeTest {

    @Test
    public void typeModifiersCarryPrecisionAndScale() throws Exception {
        // Precision 12 and scale 3 go into one modifier int, and getPrecision and getScale each
        // take their part back out.
        int mod = PgType.getMod(PgType.NUMERIC, 12, 3);
        assertEquals(12, PgType.NUMERIC.getPrecision(mod));
        assertEquals(3, PgType.NUMERIC.getScale(mod));
        // For VARCHAR of length 20 the modifier is 24, four more than the length, and getPrecision
        // gives back 20.
        mod = PgType.getMod(PgType.VARCHAR, 20, 0);
        assertEquals(24, mod);
        assertEquals(20, PgType.VARCHAR.getPrecision(mod));
        // fixed length and unbounded types have no modifier
        assertEquals(-1, PgType.getMod(PgType.INT4, 10, 0));
        assertEquals(-1, PgType.getMod(PgType.TEXT, 100, 0));
    }

    @Test
    public void jdbcTypesMapBothWays() throws Exception {
        assertEquals(PgType.VARCHAR, PgType.fromJdbcType(Types.NVARCHAR));
        assertEquals(PgType.BPCHAR, PgType.fromJdbcType(Types.CHAR));
        assertEquals(PgType.NUMERIC, PgType.fromJdbcType(Types.DECIMAL));
        assertEquals(Types.BIGINT, PgType.fromOid(20).toJdbcType().getType());
        assertEquals(511, PgType.fromName("name").toJdbcType().getPrecision());
        // a domain of the information schema is described by its base type
        assertEquals(PgType.INT4, PgType.fromOid(12661).getBaseType());
        try {
            // A JDBC type with no mapping throws IllegalArgumentException, whereas
            // parseJdbcDataType below reports an unknown name as an SQLException.
            PgType.fromJdbcType(Types.BLOB);
            fail("BLOB has no PostgreSQL type here");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void postgresTypeNamesParse() throws Exception {
        assertEquals(Types.INTEGER, PgType.parseJdbcDataType("int4").getType());
        assertEquals(Types.DOUBLE, PgType.parseJdbcDataType("FLOAT8").getType());
        // Arguments in parentheses become the precision, and for numeric(10,2) the second becomes
        // the scale.
        JdbcDataType jdt = PgType.parseJdbcDataType("varchar(10)");
        assertEquals(Types.VARCHAR, jdt.getType());
        assertEquals(10, jdt.getPrecision());
        assertEquals(10, PgType.parseJdbcDataType("char(10)").getPrecision());
        jdt = PgType.parseJdbcDataType("numeric(10,2)");
        assertEquals(10, jdt.getPrecision());
        assertEquals(2, jdt.getScale());
        // names PostgreSQL does not own go to the driver's types
        assertEquals(Types.INTEGER, PgType.parseJdbcDataType("integer").getType());
        try {
            PgType.parseJdbcDataType("no_such_type");
            fail("an unknown type name was accepted");
        } catch (SQLException expected) {
        }
    }
}
