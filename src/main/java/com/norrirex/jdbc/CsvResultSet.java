/*
 * Presents a CSV character stream as JDBC result rows: the constructor optionally drops a header
 * line, then hands the same buffered reader to a Commons CSV parser whose iterator feeds one
 * record per row. The base class drives the rows through hasNext, doNext and doClose, and asks
 * getCellValue to convert a 1-based cell of the current record. Date, time and timestamp text is
 * tried against caller-supplied format lists that are kept sorted by pattern precision and
 * reordered after each successful match. Everything else goes to the inherited parseValue, which
 * uses the locale-based number formats set up in the constructor.
 */
package com.norrirex.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.log4j.Logger;

public class CsvResultSet extends ARFJdbcResultSet {
	// ============================ [ MEMBERS ] =======================================================================
	private static final Logger LOGGER = Logger.getLogger(CsvResultSet.class);

	/**
	 * Each list is empty until its setter is called, and while it is empty cells of that type fall
	 * through to parseValue; getCellValue reorders these lists in place, so their order changes as
	 * rows are read.
	 */
	private List<DateFormat> dateParsers = new ArrayList<>();
	private List<DateFormat> timeParsers = new ArrayList<>();
	private List<DateFormat> timestampParsers = new ArrayList<>();
	/**
	 * Owns the underlying reader from construction until doClose closes it.
	 */
	private CSVParser csvParser;
	private Iterator<CSVRecord> recordIt;
	/**
	 * Stays null until the first doNext, and getCellValue dereferences it, so cells can only be
	 * read after a row has been advanced to.
	 */
	private CSVRecord currRecord;

	// ============================ [ CONSTRUCTOR ] ===================================================================

	public CsvResultSet(Statement parentStmt, final ResultSetMetaData rsMetaData, Reader reader, Character delimiter,
			String terminator, Character qualifier, boolean hasHeader, Locale locale) throws SQLException {
		super(parentStmt, rsMetaData);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s<ini>(parentStmt = %s, rsMetaData = %s, reader = %s, delimiter = %s, terminator = %s, qualifier = %s, hasHeader = %s, locale = %s)",
					CsvResultSet.class.getSimpleName(),
					parentStmt,
					rsMetaData,
					reader, delimiter, terminator.replaceAll("\\r", "CR").replaceAll("\\n", "LF"), qualifier, hasHeader,
					locale));
		}
		try {
			// The parser must read from the same BufferedReader that skipped the header;
			// characters that readLine buffered ahead would otherwise be lost.
			BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader
					: new BufferedReader(reader);
			// Drops exactly one physical line, ended by CR, LF or CRLF as readLine defines it,
			// whatever terminator was configured.
			if (hasHeader) {
				// skip first line which is assumed to contain column headers
				br.readLine();
			}
			// Blank lines are not skipped, so they come back as rows.
			CSVFormat csvFormat = CSVFormat.DEFAULT.withDelimiter(delimiter).withRecordSeparator(terminator)
					.withQuote(qualifier).withQuoteMode(QuoteMode.MINIMAL).withIgnoreEmptyLines(false);
			csvParser = new CSVParser(br, csvFormat);
			csvParser.getRecordNumber();
			recordIt = csvParser.iterator();
			currRecord = null;

			// Locale-specific formats used by the inherited parseValue; the DecimalFormat parses
			// to BigDecimal using that locale's separators.
			setNumberFormat(NumberFormat.getInstance(locale));

			DecimalFormat decimalFormat = new DecimalFormat();
			decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
			decimalFormat.setParseBigDecimal(true);
			setDecimalFormat(decimalFormat);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	// ============================ [ FUNCTIONS ] =====================================================================

	public List<DateFormat> getDateParsers() {
		// A read-only view that reflects later reordering by getCellValue.
		return Collections.unmodifiableList(dateParsers);
	}

	/**
	 * dateFormats will be sorted first.
	 * 
	 * @param dateFormats
	 *            a list of {@link SimpleDateFormat} objects for parsing date
	 *            values
	 */
	public void setDateParsers(List<DateFormat> dateFormats) {
		// Null or empty input is rejected before the current list is cleared, so a failed call
		// leaves the previous parsers in place.
		if (dateFormats == null || dateFormats.size() == 0) {
			throw new NullPointerException("Parameter dateFormats is null or empty.");
		}

		dateParsers.clear();
		dateParsers.addAll(dateFormats);
		// Sorting puts the finest pattern first, so a short pattern cannot claim a prefix of
		// longer text; for example, a day-only pattern is not tried on a value that also carries a
		// time.
		sort(dateParsers);
	}

	public List<DateFormat> getTimeParsers() {
		return Collections.unmodifiableList(timeParsers);
	}

	/**
	 * timeFormats will be sorted first.
	 * 
	 * @param timeFormats
	 *            a list of {@link SimpleDateFormat} objects for parsing time
	 *            values
	 */
	public void setTimeParsers(List<DateFormat> timeFormats) {
		if (timeFormats == null || timeFormats.size() == 0) {
			throw new NullPointerException("Parameter timeFormats is null or empty.");
		}

		timeParsers.clear();
		timeParsers.addAll(timeFormats);
		sort(timeParsers);
	}

	public List<DateFormat> getTimestampParsers() {
		return Collections.unmodifiableList(timestampParsers);
	}

	/**
	 * timestampFormats will be sorted first.
	 * 
	 * @param timestampFormats
	 *            a list of {@link SimpleDateFormat} objects for parsing
	 *            timestamp values
	 */
	public void setTimestampParsers(List<DateFormat> timestampFormats) {
		if (timestampFormats == null || timestampFormats.size() == 0) {
			throw new NullPointerException("Parameter timestampFormats is null or empty.");
		}

		timestampParsers.clear();
		timestampParsers.addAll(timestampFormats);
		sort(timestampParsers);
	}

	@Override
	protected boolean hasNext() throws SQLException {
		// Returns true while the parser has another record; the base class is expected to call
		// this before doNext.
		return recordIt.hasNext();
	}

	@Override
	protected void doNext() throws SQLException {
		currRecord = recordIt.next();
	}

	@Override
	protected void doClose() throws SQLException {
		// clear buffered records
		try {
			// Clearing the references first ensures no stale record survives even if closing the
			// parser throws.
			this.currRecord = null;
			this.recordIt = null;
			csvParser.close();
			csvParser = null;
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override
	protected Object getCellValue(int columnIndex, int type) throws SQLException {
		// A record with 3 values accepts indexes 1 to 3; the bound is per record, so rows may
		// differ in width.
		if (columnIndex < 1 || columnIndex > currRecord.size()) {
			throw new SQLException(String.format("Column index %d is out of range 1 to %s, row number %d.", columnIndex,
					currRecord.size(), getRow()));
		}

		String str = currRecord.get(columnIndex - 1);

		// An empty cell stays an empty string for string types and becomes SQL NULL for every
		// other type.
		if (str == null || str.length() == 0) {
			if (JdbcDataType.isString(type)) {
				return str;
			}
			return null;
		}

		// The two-character text backslash-zero marks NULL in string columns only.
		if (JdbcDataType.isString(type) && "\\0".equals(str)) {
			// this is actually a null value
			return null;
		}

		// Tries each parser in list order; the first one that parses the whole prefix of the text
		// wins.
		if (type == Types.DATE && dateParsers.size() > 0) {
			for (int i = 0; i < dateParsers.size(); i++) {
				try {
					Date d = new Date(dateParsers.get(i).parse(str).getTime());
					// Move-to-front without re-sorting, so a date pattern that last matched stays
					// first even ahead of finer patterns.
					dateParsers.add(0, dateParsers.remove(i)); // the matching pattern is tried first next time
					return d;
				} catch (ParseException e) {
					// When the last parser fails too, the current head is moved to the end before
					// throwing, so the next value starts with a different parser.
					if (i < dateParsers.size() - 1) {
						continue;
					}
					dateParsers.add(dateParsers.remove(0));
					throw new SQLException(String.format("Failed to parse date value '%s'.", str), e);
				}
			}
		} else if (type == Types.TIME && timeParsers.size() > 0) {
			for (int i = 0; i < timeParsers.size(); i++) {
				try {
					Time t = new Time(timeParsers.get(i).parse(str).getTime());
					timeParsers.add(0, timeParsers.remove(i));
					// List.sort is stable, so after move-to-front and re-sort the match leads only
					// among patterns of equal precision; a seconds pattern that matched still
					// yields to a millisecond pattern.
					sort(timeParsers); // the matching pattern is tried first among patterns of equal precision next time
					return t;
				} catch (ParseException e) {
					if (i < timeParsers.size() - 1) {
						continue;
					}
					timeParsers.add(timeParsers.remove(0));
					// The ParseException is not attached as the cause here, unlike the date
					// branch.
					throw new SQLException(String.format("Failed to parse time value '%s'.", str));
				}
			}
		} else if (type == Types.TIMESTAMP && timestampParsers.size() > 0) {
			for (int i = 0; i < timestampParsers.size(); i++) {
				try {
					Timestamp ts = new Timestamp(timestampParsers.get(i).parse(str).getTime());
					timestampParsers.add(0, timestampParsers.remove(i));
					sort(timestampParsers); // the matching pattern is tried first among patterns of equal precision next time
					return ts;
				} catch (ParseException e) {
					if (i < timestampParsers.size() - 1) {
						continue;
					}
					timestampParsers.add(timestampParsers.remove(0));
					throw new SQLException(String.format("Failed to read timestamp value '%s'.", str));
				}
			}
		}
		// Types without parsers, and other types, are converted by the base class.
		return super.parseValue(str, columnIndex, type);
	}

	/**
	 * Orders formats by ascending precision rank, finest first; every entry must be a
	 * SimpleDateFormat or the cast throws ClassCastException.
	 */
	private static void sort(List<DateFormat> formats) {
		formats.sort(new Comparator<DateFormat>() {
			@Override
			public int compare(DateFormat df1, DateFormat df2) {
				// Ranks run from 0 to 8, so subtraction cannot overflow.
				return getPrecision((SimpleDateFormat) df1) - getPrecision(((SimpleDateFormat) df2));
			}

			// Ranks by the finest field letter present, for example "yyyy-MM-dd HH:mm:ss.SSS"
			// gives 1, "HH:mm" gives 3 and "yyyy-MM-dd" gives 6; a pattern with none of these
			// letters gives 0 and sorts first.
			private int getPrecision(SimpleDateFormat sdf) {
				String p = sdf.toPattern();
				if (p.indexOf('S') > -1) {
					return 1;
				} else if (p.indexOf('s') > -1) {
					return 2;
				} else if (p.indexOf('m') > -1) {
					return 3;
				} else if (p.indexOf('H') > -1) {
					return 4;
				} else if (p.indexOf('h') > -1) {
					return 5;
				} else if (p.indexOf('d') > 0) {
					return 6;
				} else if (p.indexOf('M') > 0) {
					return 7;
				} else if (p.indexOf('y') > 0) {
					return 8;
				}
				return 0;
			}
		});
	}
}
