/*
 * Maps the server's PostgreSQL type catalogue to JDBC types and back, one enum constant per type
 * with its oid, name, length and optional base type. Lookup tables built once from the constants
 * resolve oids, names and java.sql.Types codes to constants. Other methods build a JdbcDataType
 * from a constant or from a type string such as "varchar(30)". getMod packs precision and scale
 * into a type modifier that getPrecision and getScale unpack again.
 */
package com.norrirex.server.postgresql;

import com.norrirex.jdbc.JdbcDataType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of -1 marks a variable-length type, and getMod relies on that value. A non-null base
 * type points at the constant the type is built on.
 */
enum PgType {
  INT2       ( 21, "int2",         (short)2,  null),
  INT4       ( 23, "int4",         (short)4,  null),
  INT8       ( 20, "int8",         (short)8,  null),
  FLOAT4     (700, "float4",       (short)4,  null),
  FLOAT8     (701, "float8",       (short)8,  null),
  NUMERIC    (1700,"numeric",      (short)-1, null),
  
  BOOL       ( 16, "bool",         (short)1,  null),
  
  CHAR       ( 18, "char",         (short)1,  null),
  BPCHAR     (1042,"bpchar",       (short)-1, null),
  VARCHAR    (1043,"varchar",      (short)-1, null),
  TEXT       ( 25, "text",         (short)-1, null),

  DATE       (1082,"date",         (short)4,  null),
  TIME       (1083,"time",         (short)8,  null),
  TIMESTAMP  (1114,"timestamp",    (short)8,  null),
  TIMESTAMPTZ(1184,"timestamptz",  (short)8,  null),
  
  OID        ( 26, "oid",          (short)4,  null),
  NAME       ( 19, "name",         (short)511,null),
  PG_NODE_TREE(194,"pg_node_tree", (short)-1, null),
  REGPROC    ( 24, "regproc",      (short)4,  null),
  INT2VECTOR ( 22, "int2vector",   (short)-1, null),
  _INT2      (1005,"_int2",        (short)-1, INT2),
  
  CARDINAL_NUMBER
             (12661, "cardinal_number", (short)4,  INT4),
  CHARACTER_DATA
             (12663, "character_data",  (short)-1, VARCHAR),
  SQL_IDENTIFIER
             (12664, "sql_identifier",  (short)-1, VARCHAR),
  TIME_STAMP (12668, "time_stamp",      (short)8,  TIMESTAMPTZ),
  YES_OR_NO  (12669, "yes_or_no",       (short)7,  VARCHAR);

  private final int oid;
  private final String name;
  private final short len;
  private final PgType baseType;

  PgType(int oid, String name, short len, PgType baseType) {
    this.oid = oid;
    this.name = name;
    this.len = len;
    this.baseType = baseType;
  }

  int getOid() {
    return oid;
  }

  String getName() {
    return name;
  }
  
  short getLen() {
    return len;
  }

  PgType getBaseType() {
    return baseType;
  }
  
  int getJdbcType() {
    return pg2JType.get(this);
  }

  /**
   * Enum static fields run after all constants exist, so values() already returns every constant
   * here.
   */
  private static HashMap<Integer, PgType> oid2Type = initOid2Type();;
  private static HashMap<Integer, PgType> initOid2Type() {
    HashMap<Integer, PgType> m = new HashMap<Integer, PgType>();
    for (PgType t : PgType.values()) {
      m.put(t.getOid(), t);
    }
    return m;
  }

  /**
   * Throws IllegalArgumentException for an oid that no constant carries rather than returning
   * null.
   */
  static PgType fromOid(int oid)
  {
    PgType t = oid2Type.get(oid);
    if (t == null) {
      throw new IllegalArgumentException(String.format("Invalid oid %d.", oid));
    }
    return t;
  }

  /**
   * Keys are upper-cased so fromName and parseJdbcDataType match names regardless of case.
   */
  private static HashMap<String, PgType> name2Type = initName2Type();;
  private static HashMap<String, PgType> initName2Type() {
    HashMap<String, PgType> m = new HashMap<String, PgType>();
    for (PgType t : PgType.values()) {
      m.put(t.getName().toUpperCase(), t);
    }
    return m;
  }

  /**
   * Names are trimmed and upper-cased before lookup, so " Int4 " finds INT4. A null or blank name
   * throws NullPointerException, and an unknown name throws IllegalArgumentException.
   */
  static PgType fromName(String name)
  {
    if (name == null || name.trim().length() == 0) {
      throw new NullPointerException("Parameter name is null.");
    }

    PgType t = name2Type.get(name.trim().toUpperCase());
    if (t == null) {
      throw new IllegalArgumentException(String.format("Invalid name %s.", name));
    }
    return t;
  }

  private static HashMap<Integer, PgType> j2PgType = initJ2PgType();;
  /**
   * Several JDBC codes share one target: DOUBLE and FLOAT both give FLOAT8, and CHAR and NCHAR
   * both give BPCHAR. A round trip can change the code, since CHAR goes to BPCHAR, which pg2JType
   * maps to NCHAR.
   */
  private static HashMap<Integer, PgType> initJ2PgType() {
    HashMap<Integer, PgType> m = new HashMap<Integer, PgType>();
    m.put(new Integer(Types.SMALLINT), INT2);
    m.put(new Integer(Types.INTEGER), INT4);
    m.put(new Integer(Types.BIGINT), INT8);
    m.put(new Integer(Types.REAL), FLOAT4);
    m.put(new Integer(Types.DOUBLE), FLOAT8);
    m.put(new Integer(Types.FLOAT), FLOAT8);
    m.put(new Integer(Types.DECIMAL), NUMERIC);
    m.put(new Integer(Types.NUMERIC), NUMERIC);

    m.put(new Integer(Types.CHAR), BPCHAR);
    m.put(new Integer(Types.NCHAR), BPCHAR);
    m.put(new Integer(Types.VARCHAR), VARCHAR);
    m.put(new Integer(Types.NVARCHAR), VARCHAR);

    m.put(new Integer(Types.DATE), DATE);
    m.put(new Integer(Types.TIME), TIME);
    m.put(new Integer(Types.TIMESTAMP), TIMESTAMP);
    m.put(new Integer(Types.BOOLEAN), BOOL);
    return m;
  }

  static PgType fromJdbcType(int jType)
  {
    PgType t = j2PgType.get(new Integer(jType));
    if (t == null) {
      throw new IllegalArgumentException(String.format("Unsupported JDBC data type %d.", jType));
    }
    return t;
  }

  /**
   * Each of the 26 constants has an entry, so getJdbcType and toJdbcType always find a code for
   * any constant.
   */
  private static HashMap<PgType, Integer> pg2JType = initPg2JType();;
  private static HashMap<PgType, Integer> initPg2JType() {
    HashMap<PgType, Integer> m = new HashMap<PgType, Integer>();
    m.put(INT2, new Integer(Types.SMALLINT));
    m.put(INT4, new Integer(Types.INTEGER));
    m.put(INT8, new Integer(Types.BIGINT));
    m.put(FLOAT4, new Integer(Types.REAL));
    m.put(FLOAT8, new Integer(Types.DOUBLE));
    m.put(NUMERIC, new Integer(Types.NUMERIC));
    m.put(CHAR, new Integer(Types.NCHAR));
    m.put(BPCHAR, new Integer(Types.NCHAR));
    m.put(VARCHAR, new Integer(Types.NVARCHAR));
    m.put(DATE, new Integer(Types.DATE));
    m.put(TIME, new Integer(Types.TIME));
    m.put(TIMESTAMP, new Integer(Types.TIMESTAMP));
    m.put(TIMESTAMPTZ, new Integer(Types.TIMESTAMP));
    m.put(BOOL, new Integer(Types.BOOLEAN));
    m.put(TEXT, new Integer(Types.VARCHAR));
    m.put(OID, new Integer(Types.INTEGER));
    m.put(NAME, new Integer(Types.VARCHAR));
    m.put(PG_NODE_TREE, new Integer(Types.VARCHAR));
    m.put(REGPROC, new Integer(Types.INTEGER));
    m.put(INT2VECTOR, new Integer(Types.VARCHAR));
    m.put(_INT2, new Integer(Types.VARCHAR));
    m.put(CARDINAL_NUMBER, new Integer(Types.INTEGER));
    m.put(CHARACTER_DATA, new Integer(Types.NVARCHAR));
    m.put(SQL_IDENTIFIER, new Integer(Types.NVARCHAR));
    m.put(TIME_STAMP, new Integer(Types.TIMESTAMP));
    m.put(YES_OR_NO, new Integer(Types.VARCHAR));
    return m;
  }

  /**
   * The code from pg2JType sets the base JDBC type. Fixed-size catalogue types then get a set
   * precision, for example 511 for NAME and SQL_IDENTIFIER.
   */
  JdbcDataType toJdbcType() throws SQLException
  {
    Integer t = pg2JType.get(this);
    
    JdbcDataType jdt = JdbcDataType.createDataType(t.intValue());
    switch(this) {
    case NAME:
    case SQL_IDENTIFIER:
      jdt.setPrecision(511);
      break;
    case CHAR:
      jdt.setPrecision(1);
      break;
    case YES_OR_NO:
      jdt.setPrecision(3);
      break;
    }
    return jdt;
  }

  /**
   * Returns -1 when the type has a fixed length, whatever precision or scale is passed. Character
   * types add 4 to the precision, so VARCHAR with precision 20 gives 24. NUMERIC puts precision in
   * the high 16 bits and scale in the low bits: precision 10, scale 2 gives (10 << 16) | 2 =
   * 655362.
   */
  static int getMod(PgType pgType, int precision, int scale) {
    if (pgType.len != -1) {
      return -1;
    }
    switch (pgType) {
    case SQL_IDENTIFIER:
    case TEXT:
    case PG_NODE_TREE:
    case INT2VECTOR:
    case _INT2:
    case CHARACTER_DATA:
      return -1;
    case BPCHAR:
    case VARCHAR:
      return 4 + precision;
    case NUMERIC:
      return (precision << 16) | scale;
    default:
      throw new RuntimeException(String.format("Unexpected pg_type %s", pgType));
    }
  }

  /**
   * Reverses getMod: a VARCHAR mod of 24 gives 24 - 4 = 20, and a NUMERIC mod of 655362 shifted
   * right by 16 gives 10. Catalogue types return fixed values, and other types return -1.
   */
  short getPrecision(int mod) {
    switch(this) {
    case NAME:
    case SQL_IDENTIFIER:
      return 511;
    case CHAR:
    case YES_OR_NO:
      return 1;
    case BPCHAR:
    case VARCHAR:
      return (short)(mod - 4);
    case NUMERIC:
      return (short)(mod >> 16);
    default:
      return -1;
    }
  }
  
  /**
   * Only NUMERIC has a scale, taken from the low 8 bits of the mod, so 655362 & 0xff gives 2.
   */
  short getScale(int mod) {
    switch(this) {
    case NUMERIC:
      return (short)(mod & 0xff);
    default:
      return -1;
    }
  }
  
  /**
   * Matches a name of at least four letters, underscores or the digits 2, 4 and 8, with an
   * optional "(p)" or "(p, s)" suffix. Group 1 is the name, group 2 the precision and group 3 the
   * scale.
   */
  private static Pattern typePattern =
    Pattern.compile("^([A-Za-z248_]{4,})\\s*(?:\\(\\s*(?:(\\d+)(?:\\s*,\\s*(\\d+))?)\\s*\\))?$");

  static JdbcDataType parseJdbcDataType(String typeString) throws SQLException {
    if (typeString == null || typeString.trim().length() == 0) {
      throw new SQLException("Parameter typeString is null or empty.");
    }
    // Strings that fail the pattern raise SQLException here, before any name lookup.
    Matcher m = typePattern.matcher(typeString.trim().toUpperCase());
    if (!m.matches()) {
      throw new SQLException(String.format("Invalide data type '%s'.", typeString));
    }
    // A name missing from the table, such as "integer", skips the switch and goes to
    // JdbcDataType.parse with the untrimmed original string.
    PgType pgType = name2Type.get(m.group(1).trim().toUpperCase());
    String precision = m.group(2);
    String scale = m.group(3);
    if (pgType != null) {
      // Types in this first group ignore any precision or scale in the string and use toJdbcType.
      switch(pgType) {
      case NAME:
      case SQL_IDENTIFIER:
      case YES_OR_NO:
      case PG_NODE_TREE:
      case INT2VECTOR:
      case _INT2:
      case INT2:
      case INT4:
      case INT8:
      case FLOAT4:
      case FLOAT8:
      case BOOL:
      case DATE:
      case TIME:
      case TIMESTAMP:
      case TIMESTAMPTZ:
      case OID:
      case REGPROC:
      case CARDINAL_NUMBER:
      case TIME_STAMP:
        return pgType.toJdbcType();
      case CHAR:
        // "char" without a length gives JDBC CHAR with precision 1, and "char(5)" gives precision
        // 5.
        return JdbcDataType.createDataType(Types.CHAR, precision != null ? Integer.parseInt(precision) : 1);
      case BPCHAR:
      case VARCHAR:
      case TEXT:
      case CHARACTER_DATA:
        // All four names here become JDBC VARCHAR, using the given length or
        // JdbcDataType.VARCHAR_LENGTH when none is given.
        return JdbcDataType.createDataType(Types.VARCHAR, precision != null ? Integer.parseInt(precision) : JdbcDataType.VARCHAR_LENGTH); 
      case NUMERIC:
        // "numeric(10)" gives precision 10 and a scale of the default scale or 10, whichever is
        // smaller, so the scale never exceeds the precision. Plain "numeric" uses
        // JdbcDataType.NUMERIC_PRECISION for the precision.
        return JdbcDataType.createDataType(Types.NUMERIC,
                                           precision != null ? Integer.parseInt(precision) : JdbcDataType.NUMERIC_PRECISION,
                                           scale != null ? Integer.parseInt(scale) : Math.min(JdbcDataType.NUMERIC_SCALE_DEFAULT, precision != null ? Integer.parseInt(precision) : JdbcDataType.NUMERIC_PRECISION));
      default:
        throw new SQLException(String.format("Invalide data type '%s'.", typeString));
      }
    } else {
      return JdbcDataType.parse(typeString);
    }
  }
}
