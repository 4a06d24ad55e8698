/*
 * Implements a forward-only, read-only ResultSet over rows that subclasses deliver one at a time.
 * next asks the subclass hasNext and then doNext, and counts the rows. Every typed getter goes
 * through getValue, which checks state, reads the column type from the metadata, and either asks
 * the subclass for the cell or synthesizes a row number. parseValue turns cell text into a Java
 * value by SQL type, and the getters then coerce that value to the requested type. The metadata
 * must be set before any cell or label is read.
 */
package com.norrirex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

/**
 * Template of forward-only, read-only result sets that read their rows one by one, mostly as text.
 * Subclasses supply the rows ({@link #hasNext()}, {@link #doNext()}), the cells ({@link #getCellValue(int, int)},
 * usually through {@link #parseValue(String, int, int)}) and the clean-up ({@link #doClose()}).
 */
@SuppressWarnings("deprecation")
public abstract class ARFJdbcResultSet implements ResultSet {

  /**
   * Statement returned by getStatement; it stays null when the no-argument constructor is used and
   * no setter supplies one.
   */
  private Statement parentStmt;
  /**
   * Source of the column count, labels and types; getValue and findColumn dereference it, so it
   * must be set before the first read.
   */
  private ResultSetMetaData md;
  /**
   * Default-locale NumberFormat for the integer and floating types. Its parse reads the longest
   * leading number and ignores the rest, so "12abc" gives 12. Grouping follows the locale, so
   * "1,234" gives 1234 in an English locale.
   */
  private NumberFormat numberFormat = NumberFormat.getInstance();
  /**
   * A separate DecimalFormat for DECIMAL and NUMERIC, which the constructor switches to BigDecimal
   * parsing so that values such as "0.1" keep every digit instead of passing through double.
   */
  private DecimalFormat decimalFormat = new DecimalFormat();
  /**
   * Null selects JDBC escape parsing through Timestamp.valueOf; a format set here is used only by
   * parseValue.
   */
  private DateFormat timestampFormat = null;
  /**
   * Count of rows entered by next, 0 before the first call; it also supplies the value of
   * row-number columns.
   */
  private int row = 0;
  /**
   * Set when hasNext first reports false; from then on next returns false at once, so hasNext is
   * never asked again.
   */
  private boolean afterLast = false;
  /**
   * Set by the first close; after that, next and every getter that goes through getValue throw.
   */
  private boolean closed = false;
  /**
   * Null flag of the latest getValue call, whichever getter or column made it.
   */
  private boolean wasNull = false;

  /**
   * Turns on BigDecimal parsing, because DecimalFormat.parse otherwise returns Long or Double and
   * long decimals would lose digits. Instances built here have no metadata until setMetaData is
   * called.
   */
  protected ARFJdbcResultSet() {
    decimalFormat.setParseBigDecimal(true);
  }

  /**
   * Calls this() first so the BigDecimal parsing setting applies to this constructor too.
   */
  protected ARFJdbcResultSet(Statement parentStmt, ResultSetMetaData md) throws SQLException {
    this();
    this.parentStmt = parentStmt;
    this.md = md;
  }

  /**
   * For subclasses that learn their statement after construction; getStatement returns whatever
   * was set last, or null.
   */
  protected void setParentStatement(Statement parentStmt) {
    this.parentStmt = parentStmt;
  }

  /**
   * Must be called before the first getter or findColumn, since both read the metadata.
   */
  protected void setMetaData(ResultSetMetaData md) {
    this.md = md;
  }

  /**
   * Each parse reads the current field, so a new format affects all later reads, including reads
   * of the current row.
   */
  protected void setNumberFormat(NumberFormat numberFormat) {
    this.numberFormat = numberFormat;
  }

  /**
   * A replacement format without setParseBigDecimal(true) makes parse return Long or Double.
   * parseValue then builds the BigDecimal from that number's toString, so digits beyond double
   * precision are already gone.
   */
  protected void setDecimalFormat(DecimalFormat decimalFormat) {
    this.decimalFormat = decimalFormat;
  }

  /**
   * Applies only to TIMESTAMP columns in parseValue; getTimestamp on a text column still uses
   * Timestamp.valueOf.
   */
  protected void setTimestampFormat(DateFormat timestampFormat) {
    this.timestampFormat = timestampFormat;
  }

  /**
   * Whether another row follows; called once per {@link #next()} and never again after it returned false.
   */
  protected abstract boolean hasNext() throws SQLException;

  /**
   * Moves to the next row.
   */
  protected abstract void doNext() throws SQLException;

  /**
   * Releases the resources; called once by {@link #close()}.
   */
  protected abstract void doClose() throws SQLException;

  /**
   * Returns the value of a cell of the current row.
   * @param columnIndex 1-based column index.
   * @param sqlType declared {@link Types} of the column.
   */
  protected abstract Object getCellValue(int columnIndex, int sqlType) throws SQLException;

  /**
   * Converts the text of a cell to the Java object of its column type.
   */
  protected Object parseValue(String text, int columnIndex, int sqlType) throws SQLException {
    // Null text stands for SQL NULL and returns before any parsing; getValue turns it into wasNull
    // being true.
    if (text == null) return null;
    // One catch covers ParseException from the formats and IllegalArgumentException from valueOf,
    // toBoolean and the BigDecimal constructor, whose NumberFormatException is a subclass of it.
    try {
      switch (sqlType) {
      case Types.TINYINT:
      case Types.SMALLINT:
        // Text is trimmed because the formats fail on leading spaces. TINYINT also maps to Short,
        // and shortValue narrows without a range check, so "70000" becomes 4464.
        return Short.valueOf(numberFormat.parse(text.trim()).shortValue());
      case Types.INTEGER:
        // intValue drops any fraction, so "3.7" becomes 3.
        return Integer.valueOf(numberFormat.parse(text.trim()).intValue());
      case Types.BIGINT:
        // parse returns a Long for whole numbers within long range; anything larger comes back as
        // a Double, and longValue cannot restore its lost digits.
        return Long.valueOf(numberFormat.parse(text.trim()).longValue());
      case Types.REAL:
        // REAL maps to Float, while FLOAT and DOUBLE both map to Double.
        return Float.valueOf(numberFormat.parse(text.trim()).floatValue());
      case Types.FLOAT:
      case Types.DOUBLE:
        return Double.valueOf(numberFormat.parse(text.trim()).doubleValue());
      case Types.DECIMAL:
      case Types.NUMERIC:
        Number n = decimalFormat.parse(text.trim());
        // With BigDecimal parsing on, n already is a BigDecimal; otherwise its text is converted,
        // as described at setDecimalFormat.
        return (n instanceof BigDecimal) ? n : new BigDecimal(n.toString());
      case Types.DATE:
        // Date.valueOf accepts only yyyy-[m]m-[d]d; any other shape throws
        // IllegalArgumentException, which is reported as a parse failure.
        return Date.valueOf(text.trim());
      case Types.TIME:
        // Time.valueOf needs the form hh:mm:ss.
        return Time.valueOf(text.trim());
      case Types.TIMESTAMP:
        // Without a format, the text must be yyyy-mm-dd hh:mm:ss with an optional fraction down to
        // nanoseconds.
        if (timestampFormat == null) return Timestamp.valueOf(text.trim());
        // Through a DateFormat only milliseconds survive, and any text after what the pattern
        // consumes is ignored.
        return new Timestamp(timestampFormat.parse(text.trim()).getTime());
      case Types.BOOLEAN:
        // BIT is not matched here, so BIT columns come back as text; getBoolean still converts
        // that text.
        return toBoolean(text);
      default:
        // CHAR, VARCHAR and every other type return the raw text, untrimmed.
        return text;
      }
    } catch (ParseException | IllegalArgumentException e) {
      // The message carries the text, the 1-based column and the numeric Types code, and the
      // original exception is kept as the cause.
      throw new SQLException(String.format("Failed to parse value '%s' of column %d as type %d.", text, columnIndex, sqlType), e);
    }
  }

  @Override
  public boolean next() throws SQLException {
    // The closed check comes first, so next after close throws instead of returning false.
    checkOpen();
    if (afterLast) return false;
    if (!hasNext()) {
      afterLast = true;
      return false;
    }
    // doNext runs before row++, so the count rises only for rows actually entered; if doNext
    // throws, row stays unchanged.
    doNext();
    row++;
    return true;
  }

  @Override
  public void close() throws SQLException {
    // A repeated close is a no-op.
    if (closed) return;
    // The flag is set before doClose, so if doClose throws, the set still counts as closed and
    // doClose is not run again.
    closed = true;
    doClose();
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  @Override
  public int getRow() throws SQLException {
    // Returns 0 before the first row and after the last, as ResultSet.getRow requires.
    return afterLast ? 0 : row;
  }

  @Override
  public Statement getStatement() throws SQLException {
    return parentStmt;
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    return md;
  }

  @Override
  public boolean wasNull() throws SQLException {
    // Only getValue updates the flag, so it reflects the last object or typed getter, and it is
    // false before any read.
    return wasNull;
  }

  @Override
  public int findColumn(String columnLabel) throws SQLException {
    // A linear, case-insensitive scan over the labels, where the lowest index wins for duplicates.
    // With labels ID, Name, name, findColumn("NAME") returns 2. Every label-based getter repeats
    // this scan.
    for (int i = 1; i <= md.getColumnCount(); i++) {
      if (columnLabel.equalsIgnoreCase(md.getColumnLabel(i))) return i;
    }
    // An unknown label throws instead of returning an index.
    throw new SQLException(String.format("Column '%s' is not found.", columnLabel));
  }

  @Override
  public Object getObject(int columnIndex) throws SQLException {
    // Returns the value exactly as parseValue or the subclass produced it, with no further
    // coercion.
    return getValue(columnIndex);
  }

  @Override
  public String getString(int columnIndex) throws SQLException {
    Object v = getValue(columnIndex);
    if (v == null) return null;
    // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is returned as 1000.
    return (v instanceof BigDecimal) ? ((BigDecimal) v).toPlainString() : v.toString();
  }

  @Override
  public boolean getBoolean(int columnIndex) throws SQLException {
    Object v = getValue(columnIndex);
    // SQL NULL maps to false; wasNull is what tells it apart from a stored false.
    if (v == null) return false;
    if (v instanceof Boolean) return (Boolean) v;
    // Any non-zero number counts as true, for example 0.5.
    if (v instanceof Number) return ((Number) v).doubleValue() != 0;
    try {
      // Text is accepted only as true, false, 1 or 0, ignoring case and surrounding spaces; "yes"
      // raises a conversion error.
      return toBoolean(v.toString());
    } catch (IllegalArgumentException e) {
      throw conversionError(v, columnIndex, "BOOLEAN");
    }
  }

  @Override
  public byte getByte(int columnIndex) throws SQLException {
    Number n = getNumber(columnIndex);
    // SQL NULL gives 0, and byteValue keeps only the low eight bits, so 300 becomes 44.
    return (n == null) ? 0 : n.byteValue();
  }

  @Override
  public short getShort(int columnIndex) throws SQLException {
    Number n = getNumber(columnIndex);
    return (n == null) ? 0 : n.shortValue();
  }

  @Override
  public int getInt(int columnIndex) throws SQLException {
    Number n = getNumber(columnIndex);
    // intValue narrows in the same way, so a BigDecimal 2.9 becomes 2.
    return (n == null) ? 0 : n.intValue();
  }

  @Override
  public long getLong(int columnIndex) throws SQLException {
    Number n = getNumber(columnIndex);
    return (n == null) ? 0 : n.longValue();
  }

  @Override
  public float getFloat(int columnIndex) throws SQLException {
    Number n = getNumber(columnIndex);
    // A null becomes 0, matching the JDBC rule for primitive getters.
    return (n == null) ? 0 : n.floatValue();
  }

  @Override
  public double getDouble(int columnIndex) throws SQLException {
    Number n = getNumber(columnIndex);
    return (n == null) ? 0 : n.doubleValue();
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    Number n = getNumber(columnIndex);
    // Null and BigDecimal pass straight through. Other numbers go through toString, so Double 0.1
    // becomes exactly 0.1, while NaN or Infinity cannot be converted and raise a conversion error.
    if (n == null || n instanceof BigDecimal) return (BigDecimal) n;
    try {
      return new BigDecimal(n.toString());
    } catch (NumberFormatException e) {
      throw conversionError(n, columnIndex, "DECIMAL");
    }
  }

  @Override
  public Date getDate(int columnIndex) throws SQLException {
    Object v = getValue(columnIndex);
    // A Timestamp or other java.util.Date keeps its full millisecond value, time of day included,
    // in the returned Date.
    if (v == null || v instanceof Date) return (Date) v;
    if (v instanceof java.util.Date) return new Date(((java.util.Date) v).getTime());
    try {
      // Text is read with Date.valueOf, so a VARCHAR column holding yyyy-mm-dd still converts.
      return Date.valueOf(v.toString().trim());
    } catch (IllegalArgumentException e) {
      throw conversionError(v, columnIndex, "DATE");
    }
  }

  @Override
  public Time getTime(int columnIndex) throws SQLException {
    Object v = getValue(columnIndex);
    // Follows the same pattern as getDate: a Time passes through, other dates convert by
    // milliseconds, and text must be hh:mm:ss.
    if (v == null || v instanceof Time) return (Time) v;
    if (v instanceof java.util.Date) return new Time(((java.util.Date) v).getTime());
    try {
      return Time.valueOf(v.toString().trim());
    } catch (IllegalArgumentException e) {
      throw conversionError(v, columnIndex, "TIME");
    }
  }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    Object v = getValue(columnIndex);
    // A Date or Time value converts by its milliseconds into a Timestamp.
    if (v == null || v instanceof Timestamp) return (Timestamp) v;
    if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
    try {
      // Text goes through Timestamp.valueOf even when a timestamp format is set, so only the JDBC
      // escape form is accepted here.
      return Timestamp.valueOf(v.toString().trim());
    } catch (IllegalArgumentException e) {
      throw conversionError(v, columnIndex, "TIMESTAMP");
    }
  }

  @Override
  public Object getObject(String columnLabel) throws SQLException {
    // Each label overload resolves the index with findColumn and then uses the index getter, so an
    // unknown label fails before any cell is read.
    return getObject(findColumn(columnLabel));
  }

  @Override
  public String getString(String columnLabel) throws SQLException {
    return getString(findColumn(columnLabel));
  }

  @Override
  public boolean getBoolean(String columnLabel) throws SQLException {
    return getBoolean(findColumn(columnLabel));
  }

  @Override
  public byte getByte(String columnLabel) throws SQLException {
    return getByte(findColumn(columnLabel));
  }

  @Override
  public short getShort(String columnLabel) throws SQLException {
    return getShort(findColumn(columnLabel));
  }

  @Override
  public int getInt(String columnLabel) throws SQLException {
    return getInt(findColumn(columnLabel));
  }

  @Override
  public long getLong(String columnLabel) throws SQLException {
    return getLong(findColumn(columnLabel));
  }

  @Override
  public float getFloat(String columnLabel) throws SQLException {
    return getFloat(findColumn(columnLabel));
  }

  @Override
  public double getDouble(String columnLabel) throws SQLException {
    return getDouble(findColumn(columnLabel));
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    return getBigDecimal(findColumn(columnLabel));
  }

  @Override
  public Date getDate(String columnLabel) throws SQLException {
    return getDate(findColumn(columnLabel));
  }

  @Override
  public Time getTime(String columnLabel) throws SQLException {
    return getTime(findColumn(columnLabel));
  }

  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    return getTimestamp(findColumn(columnLabel));
  }

  /**
   * Called only from next and getValue; the unsupported methods throw their own exception whether
   * or not the set is closed.
   */
  private void checkOpen() throws SQLException {
    if (closed) throw new SQLException("Result set is closed.");
  }

  private Object getValue(int columnIndex) throws SQLException {
    checkOpen();
    // Before the first next (row 0) or after the end, there is no current row to read.
    if (row == 0 || afterLast) throw new SQLException("Result set has no current row.");
    // The declared type chooses the parser, and for row-number columns it also chooses the Java
    // type.
    int sqlType = md.getColumnType(columnIndex);
    // get(columnIndex - 1) maps the 1-based JDBC index onto the 0-based column list.
    boolean isRowNumber = (md instanceof JdbcResultSetMetaData)
        && ((JdbcResultSetMetaData) md).getColumns().get(columnIndex - 1).isRowNumber();
    // Row-number columns are never read from the subclass: the row count is parsed as text into
    // the column type, so on the third row an INTEGER column gives Integer 3.
    Object v = isRowNumber ? parseValue(String.valueOf(row), columnIndex, sqlType) : getCellValue(columnIndex, sqlType);
    // Recorded on every read, replacing the previous flag.
    wasNull = (v == null);
    return v;
  }

  /**
   * Shared by every primitive numeric getter and by getBigDecimal.
   */
  private Number getNumber(int columnIndex) throws SQLException {
    Object v = getValue(columnIndex);
    if (v == null || v instanceof Number) return (Number) v;
    // Booleans become 1 or 0, so getInt on a BOOLEAN column works.
    if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
    try {
      // Text is parsed with BigDecimal after trimming, not with the locale number format, so " 42
      // " gives 42 but "1,234" raises a conversion error.
      return new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      throw conversionError(v, columnIndex, "NUMBER");
    }
  }

  private static Boolean toBoolean(String text) {
    // Trims before comparing, while the error message keeps the untrimmed text.
    String s = text.trim();
    // "1" and "0" match only exactly after trimming, so "01" or "2" fail.
    if (s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
    if (s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
    throw new IllegalArgumentException(String.format("Invalid boolean value '%s'.", text));
  }

  /**
   * Returns the exception without throwing it, so callers write throw conversionError(...); no
   * cause is attached.
   */
  private static SQLException conversionError(Object value, int columnIndex, String target) {
    return new SQLException(String.format("Cannot convert value '%s' of column %d to %s.", value, columnIndex, target));
  }

  /**
   * unwrap and isWrapperFor throw instead of answering, so wrapper checks on this result set end
   * in an exception.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * The scaled getBigDecimal is deprecated in ResultSet and, like getUnicodeStream below, throws
   * here.
   */
  @Override
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Byte and stream access are not offered; cells are read only as objects, strings, numbers,
   * booleans and dates.
   */
  @Override
  public byte[] getBytes(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public byte[] getBytes(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * getWarnings throws instead of returning null, so code that polls warnings after reading gets
   * this exception.
   */
  @Override
  public SQLWarning getWarnings() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void clearWarnings() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public String getCursorName() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Position queries throw; getRow is the only position information this class gives.
   */
  @Override
  public boolean isBeforeFirst() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isAfterLast() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isFirst() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean isLast() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * No repositioning is possible: only next moves the cursor, and only forward.
   */
  @Override
  public void beforeFirst() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void afterLast() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean first() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean last() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean absolute(int row) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean relative(int rows) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean previous() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Fetch direction and fetch size can neither be set nor read.
   */
  @Override
  public void setFetchDirection(int direction) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getFetchDirection() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void setFetchSize(int rows) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getFetchSize() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Type and concurrency are not reported, even though the cursor behaves as forward-only and
   * read-only.
   */
  @Override
  public int getType() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public int getConcurrency() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean rowUpdated() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean rowInserted() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public boolean rowDeleted() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Every update method throws, so rows cannot be changed through this result set.
   */
  @Override
  public void updateNull(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateShort(int columnIndex, short x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateInt(int columnIndex, int x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateLong(int columnIndex, long x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateString(int columnIndex, String x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNull(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateShort(String columnLabel, short x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateInt(String columnLabel, int x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateLong(String columnLabel, long x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateString(String columnLabel, String x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Row insertion, update, deletion and refresh are not available either.
   */
  @Override
  public void insertRow() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateRow() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void deleteRow() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void refreshRow() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void cancelRowUpdates() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void moveToInsertRow() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void moveToCurrentRow() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * Custom type maps are not supported; the single-argument getObject is the working form.
   */
  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Ref getRef(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Blob getBlob(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Clob getClob(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Array getArray(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Ref getRef(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Blob getBlob(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Clob getClob(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Array getArray(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * The Calendar variants throw; only the plain date and time getters convert, and they apply no
   * time-zone adjustment.
   */
  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * getURL throws, even for text cells that hold a URL.
   */
  @Override
  public URL getURL(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public URL getURL(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public RowId getRowId(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public RowId getRowId(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * getHoldability throws instead of reporting a holdability.
   */
  @Override
  public int getHoldability() throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNString(int columnIndex, String x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNString(String columnLabel, String x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNClob(int columnIndex, NClob x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNClob(String columnLabel, NClob x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public NClob getNClob(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * getNString throws, although getString reads the same cell.
   */
  @Override
  public String getNString(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public String getNString(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  /**
   * The getObject overloads that take a Class throw; a typed getter such as getInt serves instead.
   */
  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    throw new UnsupportedOperationException("Not implmeneted yet.");
  }
}
