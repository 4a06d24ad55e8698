/*
 * Describes a SQL column type as a JDBC type code plus precision, scale and a signed flag, and
 * converts between type codes, type names and Java classes. The static block builds the lookup
 * maps and the shared instances for fixed-size types; every lookup and factory depends on it
 * having finished. Callers get instances from the createDataType overloads or from parse, which
 * turns text such as "DECIMAL(10, 2)" into a code and its arguments. The private constructors call
 * setType, then setPrecision, then setScale, and each of these checks against the fields set
 * before it. Instance and static predicates sort codes into numeric, string and date groups.
 */
package com.norrirex.jdbc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JdbcDataType implements Serializable
{
	/**
	 * Used only by setPrecision, to log at debug level when a requested precision is clamped.
	 */
	private static final Logger LOGGER = Logger.getLogger(JdbcDataType.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The numeric type codes have the same values as the matching java.sql.Types constants, so
	 * codes from a JDBC driver can be passed straight in.
	 */
	public static final int TINYINT = -6;

	public static final int SMALLINT = 5;

	public static final int INTEGER = 4;

	public static final int BIGINT = -5;

	public static final int REAL = 7;

	public static final int DOUBLE = 8;

	public static final int FLOAT = 6;

	public static final int DECIMAL = 3;

	public static final int NUMERIC = 2;

	public static final int CHAR = 1;

	public static final int NCHAR = -15;

	public static final int VARCHAR = 12;

	public static final int NVARCHAR = -9;

	public static final int DATE = 91;

	public static final int TIME = 92;

	public static final int TIMESTAMP = 93;

	public static final int BOOLEAN = 16;

	/**
	 * Sentinel for a type that has not been set. It is deliberately absent from TYPE_NAME, so
	 * setPrecision and setScale reject it, and the static predicates throw for it.
	 */
	public static final int UNKNOWN = Integer.MAX_VALUE;

	public static final String TN_TINYINT = "TINYINT";

	public static final String TN_SMALLINT = "SMALLINT";

	/**
	 * The names below that do not appear in TYPE_NAME are accepted only as aliases. The static
	 * block maps them onto a canonical code in NAME_TYPE; for example, INT maps to INTEGER and
	 * TEXT maps to VARCHAR.
	 */
	public static final String TN_INT = "INT";

	public static final String TN_INTEGER = "INTEGER";

	public static final String TN_BIGINT = "BIGINT";

	public static final String TN_LONG = "LONG";

	public static final String TN_REAL = "REAL";

	public static final String TN_DOUBLE = "DOUBLE";

	public static final String TN_FLOAT = "FLOAT";

	public static final String TN_DECIMAL = "DECIMAL";

	public static final String TN_NUMERIC = "NUMERIC";

	public static final String TN_CHAR = "CHAR";

	public static final String TN_NCHAR = "NCHAR";

	public static final String TN_WCHAR = "WCHAR";

	public static final String TN_VARCHAR = "VARCHAR";

	public static final String TN_NVARCHAR = "NVARCHAR";

	public static final String TN_WVARCHAR = "WVARCHAR";

	public static final String TN_TEXT = "TEXT";

	public static final String TN_NTEXT = "NTEXT";

	public static final String TN_WTEXT = "WTEXT";

	public static final String TN_LONGVARCHAR = "LONGVARCHAR";

	public static final String TN_NLONGVARCHAR = "NLONGVARCHAR";

	public static final String TN_WLONGVARCHAR = "WLONGVARCHAR";

	public static final String TN_DATE = "DATE";

	public static final String TN_TIME = "TIME";

	public static final String TN_TIMESTAMP = "TIMESTAMP";

	public static final String TN_TIMESTAMPTZ = "TIMESTAMPTZ";

	public static final String TN_BOOLEAN = "BOOLEAN";

	/**
	 * Prepended to every key of NAME_TYPE to build SQL_NAME_TYPE. As a result, both "SQL_VARCHAR"
	 * and "SQL_TEXT" resolve to VARCHAR.
	 */
	public static final String SQL_PREFIX = "SQL_";

	public static final String SQL_TN_TINYINT = SQL_PREFIX + TN_TINYINT;

	public static final String SQL_TN_SMALLINT = SQL_PREFIX + TN_SMALLINT;

	public static final String SQL_TN_INTEGER = SQL_PREFIX + TN_INTEGER;

	public static final String SQL_TN_BIGINT = SQL_PREFIX + TN_BIGINT;

	public static final String SQL_TN_REAL = SQL_PREFIX + TN_REAL;

	public static final String SQL_TN_DOUBLE = SQL_PREFIX + TN_DOUBLE;

	public static final String SQL_TN_FLOAT = SQL_PREFIX + TN_FLOAT;

	public static final String SQL_TN_DECIMAL = SQL_PREFIX + TN_DECIMAL;

	public static final String SQL_TN_NUMERIC = SQL_PREFIX + TN_NUMERIC;

	public static final String SQL_TN_CHAR = SQL_PREFIX + TN_CHAR;

	public static final String SQL_TN_NCHAR = SQL_PREFIX + TN_NCHAR;

	public static final String SQL_TN_WCHAR = SQL_PREFIX + TN_WCHAR;

	public static final String SQL_TN_VARCHAR = SQL_PREFIX + TN_VARCHAR;

	public static final String SQL_TN_NVARCHAR = SQL_PREFIX + TN_NVARCHAR;

	public static final String SQL_TN_WVARCHAR = SQL_PREFIX + TN_WVARCHAR;

	public static final String SQL_TN_TEXT = SQL_PREFIX + TN_TEXT;

	public static final String SQL_TN_NTEXT = SQL_PREFIX + TN_NTEXT;

	public static final String SQL_TN_WTEXT = SQL_PREFIX + TN_WTEXT;

	public static final String SQL_TN_LONGVARCHAR = SQL_PREFIX + TN_LONGVARCHAR;

	public static final String SQL_TN_NLONGVARCHAR = SQL_PREFIX + TN_NLONGVARCHAR;

	public static final String SQL_TN_WLONGVARCHAR = SQL_PREFIX + TN_WLONGVARCHAR;

	public static final String SQL_TN_DATE = SQL_PREFIX + TN_DATE;

	public static final String SQL_TN_TIME = SQL_PREFIX + TN_TIME;

	public static final String SQL_TN_TIMESTAMP = SQL_PREFIX + TN_TIMESTAMP;

	public static final String SQL_TN_BOOLEAN = SQL_PREFIX + TN_BOOLEAN;

	/**
	 * setType assigns these as the default precision, and getPrecisionLimit returns them. For
	 * NUMERIC and DECIMAL, the value 38 is also the upper bound that setPrecision clamps to.
	 */
	public static final int TINYINT_PRECISION = 3;

	public static final int SMALLINT_PRECISION = 5;

	public static final int INTEGER_PRECISION = 10;

	public static final int BIGINT_PRECISION = 19;

	public static final int REAL_PRECISION = 7;

	public static final int DOUBLE_PRECISION = 15;

	public static final int FLOAT_PRECISION = 15;

	public static final int DECIMAL_PRECISION = 38;

	public static final int NUMERIC_PRECISION = DECIMAL_PRECISION;

	/**
	 * Maximum and default lengths of the character types. setPrecision clamps larger requests down
	 * to these values; for example, NVARCHAR(5000) becomes 4000.
	 */
	public static final int CHAR_LENGTH = 8000;

	public static final int VARCHAR_LENGTH = 8000;

	public static final int NCHAR_LENGTH = 4000;

	public static final int NVARCHAR_LENGTH = 4000;

	/**
	 * Used both as the precision that setType assigns and as the value getDisplaySize returns for
	 * these types.
	 */
	public static final int DATE_DISPLAY_LENGTH = 10;

	public static final int TIME_DISPLAY_LENGTH = 8;

	public static final int TIMESTAMP_DISPLAY_LENGTH = 19;

	public static final int BOOLEAN_LENGTH = 1;

	public static final int ORACLE_CHAR_LENGTH = 2000;

	public static final int ORACLE_NCHAR_LENGTH = 1000;

	public static final int ORACLE_VARCHAR_LENGTH = 4000;

	public static final int ORACLE_NVARCHAR_LENGTH = 2000;

	/**
	 * Scale given to NUMERIC and DECIMAL by createDataType(int). In parse, it is capped by the
	 * precision when no scale is written.
	 */
	public static final int NUMERIC_SCALE_DEFAULT = 8;

	/**
	 * These stay null until the static block assigns them. copy and the createDataType overloads
	 * then return the same shared instance to every caller, instead of building a new one.
	 */
	public static ImmutableJdbcDataType DT_TINYINT = null;
	public static ImmutableJdbcDataType DT_SMALLINT = null;
	public static ImmutableJdbcDataType DT_INTEGER = null;
	public static ImmutableJdbcDataType DT_BIGINT = null;
	public static ImmutableJdbcDataType DT_REAL = null;
	public static ImmutableJdbcDataType DT_DOUBLE = null;
	public static ImmutableJdbcDataType DT_FLOAT = null;
	public static ImmutableJdbcDataType DT_DATE = null;
	public static ImmutableJdbcDataType DT_TIME = null;
	public static ImmutableJdbcDataType DT_TIMESTAMP = null;
	public static ImmutableJdbcDataType DT_BOOLEAN = null;
	public static ImmutableJdbcDataType DT_CHAR_MAX = null;
	public static ImmutableJdbcDataType DT_NCHAR_MAX = null;
	public static ImmutableJdbcDataType DT_VARCHAR_MAX = null;
	public static ImmutableJdbcDataType DT_NVARCHAR_MAX = null;

	/**
	 * The keys of this map define which type codes are supported. The static predicates and
	 * typeToName reject any code that is not a key here.
	 */
	private static final Map<Integer, String> TYPE_NAME;

	/**
	 * A case-insensitive TreeMap holding the canonical names plus aliases, so "varchar", "Text"
	 * and "LONGVARCHAR" all resolve to VARCHAR (12).
	 */
	private static final Map<String, Integer> NAME_TYPE;

	/**
	 * Holds the same entries as NAME_TYPE, with SQL_PREFIX added to each key. It is also
	 * case-insensitive.
	 */
	private static final Map<String, Integer> SQL_NAME_TYPE;

	/**
	 * The Java class of values for each supported code. Both TINYINT and SMALLINT map to Short,
	 * and FLOAT maps to Double, the same class as DOUBLE.
	 */
	private static final Map<Integer, Class<?>> TYPE_CLASS;

	/**
	 * Returns the canonical name only; an alias such as "INT" is never returned. A code outside
	 * TYPE_NAME, such as UNKNOWN, throws.
	 */
	public static String typeToName(int type) throws SQLException
	{
		String n = TYPE_NAME.get(type);

		if (n == null)
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		return n;
	}

	/**
	 * The name first goes through SQLUtils.trimIdentifier and is then looked up
	 * case-insensitively, so an alias resolves to its canonical code. For example, "ntext" gives
	 * NVARCHAR (-9). The error message shows the name as the caller passed it.
	 */
	public static int nameToType(String name) throws SQLException
	{
		Integer t = NAME_TYPE.get(SQLUtils.trimIdentifier(name));

		if (t == null)
		{
			throw new SQLException(String.format("Unsupported data type name %s.", name));
		}

		return t;
	}

	/**
	 * Works like nameToType, but the name must carry the SQL_ prefix; a bare name such as
	 * "VARCHAR" throws here.
	 */
	public static int sqlNameToType(String sqlName) throws SQLException
	{
		Integer t = SQL_NAME_TYPE.get(SQLUtils.trimIdentifier(sqlName));

		if (t == null)
		{
			throw new SQLException(String.format("Unsupported data sql type name %s.", sqlName));
		}

		return t;
	}

	/**
	 * Stays UNKNOWN only for objects built with the private no-argument constructor, until copy
	 * fills it in.
	 */
	private int type = UNKNOWN;

	/**
	 * For character types this holds the length; for date, time and boolean types it holds the
	 * display length; for numeric types it holds the digit count.
	 */
	private int precision = 0;

	private int scale = 0;

	/**
	 * setType sets this to true only for the numeric codes. copy carries it over as it is.
	 */
	private boolean signed;

	/**
	 * Leaves every field at its default. copy uses this constructor to fill the fields directly
	 * without running setType validation.
	 */
	private JdbcDataType()
	{
		super();
	}

	/**
	 * setType both validates the code and assigns the default precision, so a precision is in
	 * place before any setPrecision call.
	 */
	JdbcDataType(int type) throws SQLException
	{
		this();

		setType(type);
	}

	private JdbcDataType(int type, int length) throws SQLException
	{
		this(type);

		setPrecision(length);
	}

	/**
	 * Precision must be set before scale, because setScale compares against it. setPrecision runs
	 * while scale is still 0, so its precision-less-than-scale check cannot fail at this point.
	 */
	private JdbcDataType(int type, int precision, int scale) throws SQLException
	{
		this(type);

		setPrecision(precision);
		setScale(scale);
	}

	/**
	 * For fixed-size types, returns the shared DT_ instance itself rather than a new object. For
	 * any other type, builds a plain JdbcDataType with the same four fields. Because equals
	 * compares classes, copying DT_CHAR_MAX gives an object that is not equal to DT_CHAR_MAX.
	 */
	public JdbcDataType copy()
	{
		switch (type)
		{
			case TINYINT:
				return DT_TINYINT;

			case SMALLINT:
				return DT_SMALLINT;

			case INTEGER:
				return DT_INTEGER;

			case BIGINT:
				return DT_BIGINT;

			case REAL:
				return DT_REAL;

			case DOUBLE:
				return DT_DOUBLE;

			case FLOAT:
				return DT_FLOAT;

			case DATE:
				return DT_DATE;

			case TIME:
				return DT_TIME;

			case TIMESTAMP:
				return DT_TIMESTAMP;

			case BOOLEAN:
				return DT_BOOLEAN;

			default:
				JdbcDataType t = new JdbcDataType();
				t.type = type;
				t.precision = precision;
				t.scale = scale;
				t.signed = signed;

				return t;
		}
	}

	public int getType()
	{
		return type;
	}

	/**
	 * this.type is assigned before validation happens. An unsupported code therefore throws only
	 * after type and signed have changed; the constructors that call this method then fail without
	 * returning the object.
	 */
	private void setType(int type) throws SQLException
	{
		this.type = type;

		switch (type)
		{
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
			case REAL:
			case DOUBLE:
			case FLOAT:
			case DECIMAL:
			case NUMERIC:
				signed = true;
				break;

			default:
				signed = false;
		}

		// Each supported code starts at its maximum precision, or at its display length for date,
		// time and boolean types. For example, VARCHAR starts at 8000 and TIMESTAMP starts at 19.
		switch (this.type)
		{
			case TINYINT:
				precision = TINYINT_PRECISION;
				break;

			case SMALLINT:
				precision = SMALLINT_PRECISION;
				break;

			case INTEGER:
				precision = INTEGER_PRECISION;
				break;

			case BIGINT:
				precision = BIGINT_PRECISION;
				break;

			case REAL:
				precision = REAL_PRECISION;
				break;

			case FLOAT:
				precision = FLOAT_PRECISION;
				break;

			case DOUBLE:
				precision = DOUBLE_PRECISION;
				break;

			case DECIMAL:
				precision = DECIMAL_PRECISION;

			case NUMERIC:
				precision = NUMERIC_PRECISION;
				break;

			case CHAR:
				precision = CHAR_LENGTH;
				break;

			case VARCHAR:
				precision = VARCHAR_LENGTH;
				break;

			case NCHAR:
				precision = NCHAR_LENGTH;
				break;

			case NVARCHAR:
				precision = NVARCHAR_LENGTH;
				break;

			case DATE:
				precision = DATE_DISPLAY_LENGTH;
				break;

			case TIME:
				precision = TIME_DISPLAY_LENGTH;
				break;

			case TIMESTAMP:
				precision = TIMESTAMP_DISPLAY_LENGTH;
				break;

			case BOOLEAN:
				precision = BOOLEAN_LENGTH;
				break;

			default:
				throw new SQLException(String.format("Unsupported data type %d.", type));
		}
	}

	/**
	 * Returns null when the type is UNKNOWN, because UNKNOWN has no entry in TYPE_NAME.
	 */
	public String getTypeName()
	{
		return TYPE_NAME.get(type);
	}

	public String getLocalTypeName()
	{
		return TYPE_NAME.get(type);
	}

	public int getPrecision()
	{
		return precision;
	}

	/**
	 * Only NUMERIC, DECIMAL and the four character types take a caller-supplied precision. Every
	 * other supported type returns without changing the precision that setType assigned.
	 */
	public void setPrecision(int precision) throws SQLException
	{
		if (type == UNKNOWN)
		{
			throw new SQLException("Type is not defined.");
		}

		int limit = 0;

		switch (type)
		{
			// NUMERIC continues into the DECIMAL case; both constants are 38, so either way the
			// limit ends up as 38.
			case NUMERIC:
				limit = NUMERIC_PRECISION;

			case DECIMAL:
				limit = DECIMAL_PRECISION;
				break;

			case CHAR:
				limit = CHAR_LENGTH;
				break;

			case VARCHAR:
				limit = VARCHAR_LENGTH;
				break;

			case NCHAR:
				limit = NCHAR_LENGTH;
				break;

			case NVARCHAR:
				limit = NVARCHAR_LENGTH;
				break;

			case FLOAT:
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
			case REAL:
			case DOUBLE:
			case DATE:
			case TIME:
			case TIMESTAMP:
			case BOOLEAN:
				return;

			default:
				throw new SQLException(String.format("Unsupported data type %s.", TYPE_NAME.get(type)));
		}

		// A value over the limit is lowered to the limit. For example, VARCHAR with 9000 is stored
		// as 8000, and no exception reaches the caller.
		if (precision > limit)
		{
			/*
			 * A precision beyond the type's maximum is clamped to the maximum instead of being rejected.
			 */
			String warn = String.format("Precision of %s is changed from %d to %d.", TYPE_NAME.get(type), precision, limit);

			// The SQLException built here is never thrown. It only gives the debug log entry a
			// stack trace that shows where the oversized precision came from.
			if (LOGGER.isDebugEnabled())
			{
				String err = String.format("Precision %d is greater than the maximum limit %d for %s.", precision, limit,
						TYPE_NAME.get(type));

				LOGGER.debug(warn, new SQLException(err));
			}

			precision = limit;
		}

		// Compares the new precision against the scale already stored. A non-positive precision
		// skips this check because it is replaced by the limit on the next line.
		if (precision > 0 && precision < scale)
		{
			throw new SQLException(String.format("Precision %d is less than scale %d.", precision, scale));
		}

		// A precision of zero or below selects the type's maximum. For example, NCHAR with 0
		// becomes 4000.
		this.precision = (precision > 0) ? precision : limit;
	}

	public int getScale()
	{
		return scale;
	}

	/**
	 * Negative values are rejected for every type. For types other than NUMERIC and DECIMAL, a
	 * valid scale is accepted but not stored, so their scale stays 0.
	 */
	public void setScale(int scale) throws SQLException
	{
		if (type == UNKNOWN)
		{
			throw new SQLException("Type is not defined.");
		}

		if (scale < 0)
		{
			throw new SQLException(String.format("Parameter scale %d is less than 0.", scale));
		}

		switch (type)
		{
			case NUMERIC:
			case DECIMAL:
				// Checks against the precision already set; the caller must therefore set
				// precision first. For example, DECIMAL(5) with scale 7 throws.
				if (scale > precision)
				{
					throw new SQLException(String.format("Parameter scale %d is greater than precision %d.", scale,
							precision));
				}

				this.scale = (scale > 0) ? scale : 0;
				break;

			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
			case FLOAT:
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
			case REAL:
			case DOUBLE:
			case DATE:
			case TIME:
			case TIMESTAMP:
			case BOOLEAN:
				break;

			default:
				throw new SQLException(String.format("Unsupported data type %s.", TYPE_NAME.get(type)));
		}
	}

	public boolean isNumber()
	{
		boolean number = false;

		switch (type)
		{
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
			case NUMERIC:
			case DECIMAL:
			case REAL:
			case DOUBLE:
			case FLOAT:
				number = true;
				break;
		}

		return number;
	}

	public boolean isIntegerNumber()
	{
		boolean number = false;

		switch (type)
		{
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
				number = true;
				break;
		}

		return number;
	}

	public boolean isFractionNumber()
	{
		boolean number = false;

		switch (type)
		{
			case NUMERIC:
			case DECIMAL:
			case REAL:
			case DOUBLE:
			case FLOAT:
				number = true;
				break;
		}

		return number;
	}

	/**
	 * Only the four fixed and variable character types count as strings here. Text aliases count
	 * as well, because they resolve to these codes.
	 */
	public boolean isString()
	{
		switch (type)
		{
			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
				return true;
		}

		return false;
	}

	public boolean isDate()
	{
		switch (type)
		{
			case DATE:
			case TIME:
			case TIMESTAMP:
				return true;
		}

		return false;
	}

	/**
	 * True only for the types whose precision setPrecision actually changes. For every other type,
	 * precision is fixed by setType.
	 */
	public boolean hasPrecision()
	{
		switch (type)
		{
			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
			case NUMERIC:
			case DECIMAL:
				return true;
		}

		return false;
	}

	public boolean hasScale()
	{
		switch (type)
		{
			case NUMERIC:
			case DECIMAL:
				return true;
		}

		return false;
	}

	/**
	 * Reflects the flag that setType set, or the flag that copy carried over.
	 */
	public boolean isSigned()
	{
		return signed;
	}

	public boolean isSearchable()
	{
		return true;
	}

	/**
	 * Integer codes report one more than their precision, except TINYINT, which reports 3 like its
	 * precision. For example, INTEGER reports 11 and BIGINT reports 20. NUMERIC and DECIMAL report
	 * precision + 2, so DECIMAL(10, 2) gives 12. UNKNOWN gives 0.
	 */
	public int getDisplaySize()
	{
		switch (type)
		{
			case TINYINT:
				return 3;

			case SMALLINT:
				return 6;

			case INTEGER:
				return 11;

			case BIGINT:
				return 20;

			case REAL:
				return 9;

			case FLOAT:
			case DOUBLE:
				return 17;

			case CHAR:
			case VARCHAR:
				return precision;

			case NCHAR:
			case NVARCHAR:
				return precision;

			case DATE:
				return DATE_DISPLAY_LENGTH;

			case TIME:
				return TIME_DISPLAY_LENGTH;

			case TIMESTAMP:
				return TIMESTAMP_DISPLAY_LENGTH;

			case BOOLEAN:
				return BOOLEAN_LENGTH;

			case NUMERIC:
				return precision + 2;

			case DECIMAL:
				return precision + 2;

			default:
				return 0;
		}
	}

	/**
	 * Returns null when the type is UNKNOWN. In that case getJavaClassName throws
	 * NullPointerException when it calls getName.
	 */
	public Class<?> getJavaClass()
	{
		return TYPE_CLASS.get(type);
	}

	public String getJavaClassName()
	{
		return TYPE_CLASS.get(type).getName();
	}

	/**
	 * Uses getClass instead of instanceof. An ImmutableJdbcDataType never equals a plain
	 * JdbcDataType, even when all four fields match.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}

		if (other == null)
		{
			return false;
		}

		if (getClass() != other.getClass())
		{
			return false;
		}

		JdbcDataType otherDataType = (JdbcDataType) other;

		if (type != otherDataType.type)
		{
			return false;
		}

		if (precision != otherDataType.precision)
		{
			return false;
		}

		if (scale != otherDataType.scale)
		{
			return false;
		}

		if (signed != otherDataType.signed)
		{
			return false;
		}

		return true;
	}

	/**
	 * Combines the same four fields that equals compares, so equal objects produce equal hashes.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int i = 1;
		i = prime * i + type;
		i = prime * i + precision;
		i = prime * i + scale;
		i = prime * i + (signed ? 1 : 0);

		return i;
	}

	/**
	 * Character types print their length, for example VARCHAR(100). NUMERIC and DECIMAL print
	 * precision and scale, for example DECIMAL(10, 2). Other types print the bare name.
	 */
	@Override
	public String toString()
	{
		switch (type)
		{
			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
				return String.format("%s(%d)", TYPE_NAME.get(type), precision);

			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
			case REAL:
			case DOUBLE:
			case FLOAT:
			case DATE:
			case TIME:
			case TIMESTAMP:
			case BOOLEAN:
				return TYPE_NAME.get(type);

			case DECIMAL:
			case NUMERIC:
				return String.format("%s(%d, %d)", TYPE_NAME.get(type), precision, scale);

			default:
				return String.format("%s(%d, %d)", TYPE_NAME.get(type), precision, scale);
		}
	}

	/**
	 * Each static predicate first rejects codes missing from TYPE_NAME, so an unsupported code
	 * throws instead of returning false.
	 */
	public static boolean isNumber(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		boolean number = false;

		switch (type)
		{
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
			case NUMERIC:
			case DECIMAL:
			case REAL:
			case DOUBLE:
			case FLOAT:
				number = true;
				break;
		}

		return number;
	}

	public static boolean isIntegerNumber(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		boolean integer = false;

		switch (type)
		{
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
				integer = true;
				break;
		}

		return integer;
	}

	public static boolean isFractionNumber(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		boolean fraction = false;

		switch (type)
		{
			case NUMERIC:
			case DECIMAL:
			case REAL:
			case DOUBLE:
			case FLOAT:
				fraction = true;
				break;
		}

		return fraction;
	}

	public static boolean isString(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		switch (type)
		{
			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
				return true;
		}

		return false;
	}

	public static boolean isSigned(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		switch (type)
		{
			case SMALLINT:
			case INTEGER:
			case BIGINT:
			case REAL:
			case FLOAT:
			case DOUBLE:
			case NUMERIC:
			case DECIMAL:
				return true;
		}

		return false;
	}

	public static boolean isDate(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		switch (type)
		{
			case DATE:
			case TIME:
			case TIMESTAMP:
				return true;
		}

		return false;
	}

	/**
	 * Returns -1 for DATE, TIME, TIMESTAMP and BOOLEAN, because their precision cannot be set by
	 * the caller.
	 */
	public static int getPrecisionLimit(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		switch (type)
		{
			case TINYINT:
				return TINYINT_PRECISION;

			case SMALLINT:
				return SMALLINT_PRECISION;

			case INTEGER:
				return INTEGER_PRECISION;

			case BIGINT:
				return BIGINT_PRECISION;

			case REAL:
				return REAL_PRECISION;

			case FLOAT:
				return FLOAT_PRECISION;

			case DOUBLE:
				return DOUBLE_PRECISION;

			case NUMERIC:
				return NUMERIC_PRECISION;

			case DECIMAL:
				return DECIMAL_PRECISION;

			case CHAR:
				return CHAR_LENGTH;

			case VARCHAR:
				return VARCHAR_LENGTH;

			case NCHAR:
				return NCHAR_LENGTH;

			case NVARCHAR:
				return NVARCHAR_LENGTH;
		}

		return -1;
	}

	/**
	 * The default precision is the type's maximum, so VARCHAR defaults to 8000.
	 */
	public static int getDefaultPrecision(int type) throws SQLException
	{
		return getPrecisionLimit(type);
	}

	/**
	 * Returns 0 for NUMERIC and DECIMAL and -1 for every other supported type.
	 */
	public static int getDefaultScale(int type) throws SQLException
	{
		if (!TYPE_NAME.containsKey(Integer.valueOf(type)))
		{
			throw new SQLException(String.format("Unsupported data type %d.", type));
		}

		switch (type)
		{
			case NUMERIC:
			case DECIMAL:
				return 0;
		}

		return -1;
	}

	/**
	 * Types without parameters come back as shared instances. Character types get their maximum
	 * length. NUMERIC and DECIMAL get precision 38 and scale 8.
	 */
	public static JdbcDataType createDataType(int type) throws SQLException
	{
		switch (type)
		{
			case TINYINT:
				return DT_TINYINT;

			case SMALLINT:
				return DT_SMALLINT;

			case INTEGER:
				return DT_INTEGER;

			case BIGINT:
				return DT_BIGINT;

			case REAL:
				return DT_REAL;

			case DOUBLE:
				return DT_DOUBLE;

			case FLOAT:
				return DT_FLOAT;

			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
				return new JdbcDataType(type, getDefaultPrecision(type));

			case NUMERIC:
			case DECIMAL:
				return new JdbcDataType(type, getDefaultPrecision(type), NUMERIC_SCALE_DEFAULT);

			case DATE:
				return DT_DATE;

			case TIME:
				return DT_TIME;

			case TIMESTAMP:
				return DT_TIMESTAMP;

			case BOOLEAN:
				return DT_BOOLEAN;

			default:
				throw new SQLException(String.format("Unsupported data type %d.", type));
		}
	}

	public static JdbcDataType createDataType(String typeName) throws SQLException
	{
		return createDataType(nameToType(typeName));
	}

	/**
	 * The length argument is ignored for types without parameters. NUMERIC and DECIMAL get scale 0
	 * here rather than 8; for example, DECIMAL with 12 becomes DECIMAL(12, 0).
	 */
	public static JdbcDataType createDataType(int type, int length) throws SQLException
	{
		switch (type)
		{
			case TINYINT:
				return DT_TINYINT;

			case SMALLINT:
				return DT_SMALLINT;

			case INTEGER:
				return DT_INTEGER;

			case BIGINT:
				return DT_BIGINT;

			case REAL:
				return DT_REAL;

			case DOUBLE:
				return DT_DOUBLE;

			case FLOAT:
				return DT_FLOAT;

			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
				return new JdbcDataType(type, length);

			case NUMERIC:
			case DECIMAL:
				return new JdbcDataType(type, length, getDefaultScale(type));

			case DATE:
				return DT_DATE;

			case TIME:
				return DT_TIME;

			case TIMESTAMP:
				return DT_TIMESTAMP;

			case BOOLEAN:
				return DT_BOOLEAN;

			default:
				throw new SQLException(String.format("Unsupported data type %d.", type));
		}
	}

	public static JdbcDataType createDataType(String typeName, int precision) throws SQLException
	{
		return createDataType(nameToType(typeName), precision);
	}

	/**
	 * Precision and scale pass through to the constructor, so setPrecision clamps an oversized
	 * precision and setScale rejects a scale greater than the precision.
	 */
	public static JdbcDataType createDataType(int type, int precision, int scale) throws SQLException
	{
		switch (type)
		{
			case TINYINT:
				return DT_TINYINT;

			case SMALLINT:
				return DT_SMALLINT;

			case INTEGER:
				return DT_INTEGER;

			case BIGINT:
				return DT_BIGINT;

			case REAL:
				return DT_REAL;

			case DOUBLE:
				return DT_DOUBLE;

			case FLOAT:
				return DT_FLOAT;

			case CHAR:
			case VARCHAR:
			case NCHAR:
			case NVARCHAR:
				return new JdbcDataType(type, precision);

			case NUMERIC:
			case DECIMAL:
				return new JdbcDataType(type, precision, scale);

			case DATE:
				return DT_DATE;

			case TIME:
				return DT_TIME;

			case TIMESTAMP:
				return DT_TIMESTAMP;

			case BOOLEAN:
				return DT_BOOLEAN;

			default:
				throw new SQLException(String.format("Unsupported data type %d.", type));
		}
	}

	public static JdbcDataType createDataType(String typeName, int precision, int scale) throws SQLException
	{
		return createDataType(nameToType(typeName), precision, scale);
	}

	/**
	 * Static initializers run in textual order. The DT_ fields are set to null by their
	 * declarations above, then filled in here. TYPE_NAME must be filled before the instances are
	 * built, because setPrecision reads it.
	 */
	static
	{
		TYPE_NAME = new HashMap<>();

		TYPE_NAME.put(Integer.valueOf(TINYINT), TN_TINYINT);
		TYPE_NAME.put(Integer.valueOf(SMALLINT), TN_SMALLINT);
		TYPE_NAME.put(Integer.valueOf(INTEGER), TN_INTEGER);
		TYPE_NAME.put(Integer.valueOf(BIGINT), TN_BIGINT);
		TYPE_NAME.put(Integer.valueOf(REAL), TN_REAL);
		TYPE_NAME.put(Integer.valueOf(DOUBLE), TN_DOUBLE);
		TYPE_NAME.put(Integer.valueOf(FLOAT), TN_FLOAT);
		TYPE_NAME.put(Integer.valueOf(DECIMAL), TN_DECIMAL);
		TYPE_NAME.put(Integer.valueOf(NUMERIC), TN_NUMERIC);
		TYPE_NAME.put(Integer.valueOf(CHAR), TN_CHAR);
		TYPE_NAME.put(Integer.valueOf(NCHAR), TN_NCHAR);
		TYPE_NAME.put(Integer.valueOf(VARCHAR), TN_VARCHAR);
		TYPE_NAME.put(Integer.valueOf(NVARCHAR), TN_NVARCHAR);
		TYPE_NAME.put(Integer.valueOf(DATE), TN_DATE);
		TYPE_NAME.put(Integer.valueOf(TIME), TN_TIME);
		TYPE_NAME.put(Integer.valueOf(TIMESTAMP), TN_TIMESTAMP);
		TYPE_NAME.put(Integer.valueOf(BOOLEAN), TN_BOOLEAN);

		// Reuses the canonical names from TYPE_NAME as keys, then adds the aliases below on top of
		// them.
		NAME_TYPE = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		for (Map.Entry<Integer, String> e : TYPE_NAME.entrySet())
		{
			NAME_TYPE.put(e.getValue(), e.getKey());
		}

		NAME_TYPE.put(TN_INT, INTEGER);
		NAME_TYPE.put(TN_LONG, BIGINT);

		NAME_TYPE.put(TN_WCHAR, NCHAR);
		NAME_TYPE.put(TN_WVARCHAR, NVARCHAR);

		NAME_TYPE.put(TN_TEXT, VARCHAR);
		NAME_TYPE.put(TN_NTEXT, NVARCHAR);
		NAME_TYPE.put(TN_WTEXT, NVARCHAR);

		NAME_TYPE.put(TN_LONGVARCHAR, VARCHAR);
		NAME_TYPE.put(TN_NLONGVARCHAR, NVARCHAR);
		NAME_TYPE.put(TN_WLONGVARCHAR, NVARCHAR);

		NAME_TYPE.put(TN_TIMESTAMPTZ, TIMESTAMP);

		// Built after the aliases have been added, so it also contains SQL_INT, SQL_TEXT,
		// SQL_TIMESTAMPTZ and the other alias entries.
		SQL_NAME_TYPE = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		for (Map.Entry<String, Integer> e : NAME_TYPE.entrySet())
		{
			SQL_NAME_TYPE.put(SQL_PREFIX + e.getKey(), e.getValue());
		}

		TYPE_CLASS = new HashMap<>();

		TYPE_CLASS.put(Integer.valueOf(TINYINT), Short.class);
		TYPE_CLASS.put(Integer.valueOf(SMALLINT), Short.class);
		TYPE_CLASS.put(Integer.valueOf(INTEGER), Integer.class);
		TYPE_CLASS.put(Integer.valueOf(BIGINT), BigInteger.class);
		TYPE_CLASS.put(Integer.valueOf(REAL), Float.class);
		TYPE_CLASS.put(Integer.valueOf(DOUBLE), Double.class);
		TYPE_CLASS.put(Integer.valueOf(FLOAT), Double.class);
		TYPE_CLASS.put(Integer.valueOf(DECIMAL), BigDecimal.class);
		TYPE_CLASS.put(Integer.valueOf(NUMERIC), BigDecimal.class);
		TYPE_CLASS.put(Integer.valueOf(CHAR), String.class);
		TYPE_CLASS.put(Integer.valueOf(NCHAR), String.class);
		TYPE_CLASS.put(Integer.valueOf(VARCHAR), String.class);
		TYPE_CLASS.put(Integer.valueOf(NVARCHAR), String.class);
		TYPE_CLASS.put(Integer.valueOf(DATE), Date.class);
		TYPE_CLASS.put(Integer.valueOf(TIME), Time.class);
		TYPE_CLASS.put(Integer.valueOf(TIMESTAMP), Timestamp.class);
		TYPE_CLASS.put(Integer.valueOf(BOOLEAN), Boolean.class);

		// The constructors throw a checked SQLException, which a static block cannot let escape.
		// Wrapping it in ExceptionInInitializerError makes the class fail to load.
		try
		{
			DT_TINYINT = new ImmutableJdbcDataType(TINYINT, 0, 0);
			DT_SMALLINT = new ImmutableJdbcDataType(SMALLINT, 0, 0);
			DT_INTEGER = new ImmutableJdbcDataType(INTEGER, 0, 0);
			DT_BIGINT = new ImmutableJdbcDataType(BIGINT, 0, 0);
			DT_REAL = new ImmutableJdbcDataType(REAL, 0, 0);
			DT_DOUBLE = new ImmutableJdbcDataType(DOUBLE, 0, 0);
			DT_FLOAT = new ImmutableJdbcDataType(FLOAT, 0, 0);
			DT_DATE = new ImmutableJdbcDataType(DATE, 0, 0);
			DT_TIME = new ImmutableJdbcDataType(TIME, 0, 0);
			DT_TIMESTAMP = new ImmutableJdbcDataType(TIMESTAMP, 0, 0);
			DT_BOOLEAN = new ImmutableJdbcDataType(BOOLEAN, 0, 0);

			// Maximum-length character types. They go through setPrecision, which stores the given
			// length as it is, because it equals the limit.
			DT_CHAR_MAX = new ImmutableJdbcDataType(CHAR, CHAR_LENGTH, 0);
			DT_NCHAR_MAX = new ImmutableJdbcDataType(NCHAR, NCHAR_LENGTH, 0);
			DT_VARCHAR_MAX = new ImmutableJdbcDataType(VARCHAR, VARCHAR_LENGTH, 0);
			DT_NVARCHAR_MAX = new ImmutableJdbcDataType(NVARCHAR, NVARCHAR_LENGTH, 0);
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The pattern runs against upper-cased input. It accepts a name of three or more letters only,
	 * so names with digits or underscores such as SQL_VARCHAR never match. After the name comes an
	 * optional parenthesised precision or MAX, and then an optional comma and scale.
	 */
	private static Pattern typePattern = Pattern
			.compile("^([A-Z]{3,})\\s*(?:\\(\\s*(?:(\\d+|MAX)(?:\\s*,\\s*(\\d+))?)\\s*\\))?$");

	/**
	 * For example, "varchar(100)" becomes VARCHAR(100) and "decimal" becomes DECIMAL(38, 8).
	 * "number" fails, because nameToType does not know the name.
	 */
	public static JdbcDataType parse(String typeString) throws SQLException
	{
		if (typeString == null || typeString.trim().length() == 0)
		{
			throw new SQLException("Parameter typeString is null or empty.");
		}

		Matcher m = typePattern.matcher(typeString.trim().toUpperCase());

		if (m.matches())
		{
			// The matched name may be an alias, so "TEXT(200)" gives VARCHAR(200).
			int type = nameToType(m.group(1));

			String precision = m.group(2);
			String scale = m.group(3);

			switch (type)
			{
				case CHAR:
				case NCHAR:
					// Both a missing length and MAX select the type's maximum, so "CHAR(MAX)"
					// gives CHAR(8000) and "NCHAR" gives NCHAR(4000).
					if (precision == null || "MAX".equalsIgnoreCase(precision))
					{
						return createDataType(type,
								(type == NCHAR) ? NCHAR_LENGTH : CHAR_LENGTH);
					}
					else
					{
						return createDataType(type, Integer.parseInt(precision));
					}

				case VARCHAR:
				case NVARCHAR:
					if (precision == null || "MAX".equalsIgnoreCase(precision))
					{
						return createDataType(type,
								(type == NVARCHAR) ? NVARCHAR_LENGTH : VARCHAR_LENGTH);
					}
					else
					{
						return createDataType(type, Integer.parseInt(precision));
					}

				// Without a scale, the scale becomes the smaller of 8 and the precision. So
				// "DECIMAL(5)" gives DECIMAL(5, 5) and "DECIMAL(12)" gives DECIMAL(12, 8).
				// "NUMERIC(5, 7)" throws in setScale.
				case NUMERIC:
				case DECIMAL:
					return createDataType(type,
							(precision != null) ? Integer.parseInt(precision) : DECIMAL_PRECISION,
							(scale != null) ? Integer.parseInt(scale) : Math.min(NUMERIC_SCALE_DEFAULT,
									(precision != null) ? Integer.parseInt(precision) : DECIMAL_PRECISION));

				case TINYINT:
				case SMALLINT:
				case INTEGER:
				case BIGINT:
				case REAL:
				case FLOAT:
				case DOUBLE:
				case DATE:
				case TIME:
				case TIMESTAMP:
				case BOOLEAN:
					// These types accept no arguments. "INT(5)" leaves this switch without
					// returning and reaches the invalid-type exception below.
					if (precision == null && scale == null)
					{
						return createDataType(type);
					}
			}

			throw new SQLException(String.format("Invalid data type '%s'.", typeString));
		}

		// Reached when the text does not match the pattern at all, for example "VARCHAR(10" or
		// "DECIMAL(a)".
		throw new SQLException(String.format("Invalid data type '%s'.", typeString));
	}
}
