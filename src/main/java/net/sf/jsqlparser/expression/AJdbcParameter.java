/*
 * Holds a JDBC parameter's data type, mode and value, and turns the value into SQL literal text.
 * getValueString branches first on the category of the data type (number, string, date, boolean)
 * and then on the Java class of the value. It throws SQLException when that pair cannot be
 * rendered. The three shared date formats are used only through formatDate, which serializes
 * access to each one.
 */
package net.sf.jsqlparser.expression;

import com.norrirex.jdbc.JdbcDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class AJdbcParameter implements Expression {
	
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
	public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Locks on the format instance itself because SimpleDateFormat keeps mutable parse state and
	 * these formats are shared static fields.
	 */
	private static String formatDate(DateFormat format, Object date) {
		synchronized (format) {
			return format.format(date);
		}
	}
	
	private JdbcDataType dataType;
	private int mode;
	private Object value;

	public JdbcDataType getDataType() {
		return dataType;
	}

	public void setDataType(JdbcDataType dataType) {
		this.dataType = dataType;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * A null value yields the keyword null whatever the type; for any other value dataType must
	 * already be set.
	 */
	public String getValueString() throws SQLException {
		if (value == null) {
			return "null";
		} else if (dataType.isNumber()) {
			if (value instanceof Number || value instanceof String) {
				// A String is parsed as BigDecimal, so text that is not numeric fails with
				// NumberFormatException rather than SQLException.
				Number n = value instanceof Number ? (Number) value : new BigDecimal((String) value);
				switch (dataType.getType()) {
				case Types.SMALLINT:
					// Narrowing wraps silently, e.g. 70000 becomes 4464.
					return Short.toString(n.shortValue());
				case Types.INTEGER:
					return Integer.toString(n.intValue());
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					return Double.toString(n.doubleValue());
				case Types.DECIMAL:
				case Types.NUMERIC:
					// String input always reaches here as BigDecimal and keeps its exact digits,
					// e.g. "1E+3" gives 1000; other Number types go through double.
					if (n instanceof BigDecimal) {
						return ((BigDecimal) n).toPlainString();
					}
					return Double.toString(n.doubleValue());
				case Types.BIGINT:
					// Tests the original value, so a BigInteger beyond long range keeps all
					// digits, while others are truncated to long first, e.g. 2.9 gives 2.
					if (value instanceof BigInteger) {
						return value.toString();
					} else {
						return BigInteger.valueOf(n.longValue()).toString();
					}
				default:
					throw new SQLException(String.format("Unexpected parameter data type %d(%s).", dataType.getType(), dataType.getTypeName()));
				}
			} else {
				throw new SQLException(String.format("Cannot convert value %s(%s) to parameter %d(%s).", value, value.getClass().getSimpleName(), dataType.getType(), dataType.getTypeName()));
			}
		} else if (dataType.isString()) {
			if (value instanceof Number) {
				return "'" + value.toString() + "'";
			} else if (value instanceof String) {
				// Doubles embedded single quotes, e.g. O'Brien becomes 'O''Brien'.
				return "'" + ((String) value).replaceAll("'", "''")+ "'";
			} else if (value instanceof Date) {
				return "'" + formatDate(DATE_FORMAT, value) + "'";
			} else if (value instanceof Time) {
				return "'" + formatDate(TIME_FORMAT, value) + "'";
			} else if (value instanceof Timestamp) {
				return "'" + formatDate(TIMESTAMP_FORMAT, value) + "'";
			} else {
				throw new SQLException(String.format("Cannot convert value %s(%s) to parameter %d(%s).", value, value.getClass().getSimpleName(), dataType.getType(), dataType.getTypeName()));
			}
		} else if (dataType.isDate()) {
			// Any java.util.Date is accepted; the declared SQL type, not the value's class, picks
			// the format.
			if (value instanceof java.util.Date) {
				switch (dataType.getType()) {
				case Types.DATE:
					return "'" + formatDate(DATE_FORMAT, value) + "'";
				case Types.TIME:
					return "'" + formatDate(TIME_FORMAT, value) + "'";
				// Every other date type, such as TIMESTAMP, is written with date, time and
				// milliseconds.
				default:
					return "'" + formatDate(TIMESTAMP_FORMAT, value) + "'";
				}
			} else {
				throw new SQLException(String.format("Cannot convert value %s(%s) to parameter %d(%s).", value, value.getClass().getSimpleName(), dataType.getType(), dataType.getTypeName()));
			}
		} else if (dataType.getType() == Types.BOOLEAN) {
			if (value instanceof Boolean) {
				return value.toString();
			} else {
				throw new SQLException(String.format("Cannot convert value %s(%s) to parameter %d(%s).", value, value.getClass().getSimpleName(), dataType.getType(), dataType.getTypeName()));
			}
		} else {
			throw new SQLException(String.format("Unexpected data type %d(%s).", dataType.getType(), dataType.getTypeName()));
		}
	}
}
