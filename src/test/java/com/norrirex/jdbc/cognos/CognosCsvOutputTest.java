/*
 * Feeds fixed CSV text through CsvResultSet and checks the typed values it reads back. The
 * delimiter, terminator, qualifier and encoding come from a server settings fragment. The read
 * helper builds the settings from that XML and fixes a four-column metadata, so each test varies
 * only the settings, the bytes and the locale. One test uses the defaults with tab-separated
 * UTF-16LE text; the other sets every option and reads a decimal comma.
 */
package com.norrirex.jdbc.cognos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrirex.jdbc.CsvResultSet;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcResultSetMetaData;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/** The CSV output of a query's run, read as CognosClient reads it with the server's RSVP.CSV settings. */
public class CognosCsvOutputTest {

	/**
	 * Wraps the settings fragment in a server element, so an empty fragment yields a bare server
	 * element and leaves every RSVP.CSV option at the defaults of Settings.
	 */
	private static ResultSet read(String settings, byte[] csv, Locale locale) throws Exception {
		CognosDataSourceConfiguration.Settings s = new CognosDataSourceConfiguration.Settings();
		s.load(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<server>" + settings + "</server>"))).getDocumentElement());
		// The four columns give each field position its type: the reader converts the first field
		// as VARCHAR(40), the second as SMALLINT, the third as DECIMAL(12,2) and the fourth as
		// TIMESTAMP.
		JdbcResultSetMetaData md = new JdbcResultSetMetaData(Arrays.asList(
				new JdbcColumn(null, "Retailer", null, JdbcDataType.createDataType(Types.VARCHAR, 40)),
				new JdbcColumn(null, "Quantity", null, JdbcDataType.createDataType(Types.SMALLINT)),
				new JdbcColumn(null, "Revenue", null, JdbcDataType.createDataType(Types.DECIMAL, 12, 2)),
				new JdbcColumn(null, "Shipped", null, JdbcDataType.createDataType(Types.TIMESTAMP))));
		// Only the first character of the delimiter and qualifier settings is used, so both must
		// be non-empty; the terminator is passed as the whole setting string. The true argument
		// goes with texts whose first line is a header, and the tests expect next() to return the
		// data after it.
		return new CsvResultSet(null, md, new InputStreamReader(new ByteArrayInputStream(csv), s.get("RSVP.CSV.ENCODING")),
				s.get("RSVP.CSV.DELIMITER").charAt(0), s.get("RSVP.CSV.TERMINATOR"), s.get("RSVP.CSV.QUALIFIER").charAt(0),
				true, locale);
	}

	@Test
	public void readsTheDefaultLayout() throws Exception {
		// Row one has a tab inside a double-quoted field, row two holds only the backslash-zero
		// marker and empty fields, and row three starts with an empty field.
		String csv = "Retailer\tQuantity\tRevenue\tShipped\n"
				+ "\"Alpine\tOutfitters\"\t120\t690.5\t2023-01-14 09:30:00\n"
				+ "\\0\t\t\t\n"
				+ "\t8\t1572\t2023-02-06 16:05:00\n";
		// With no settings, the text is written as UTF-16LE with tabs and newlines, which the
		// defaults must read.
		ResultSet rs = read("", csv.getBytes("UTF-16LE"), Locale.US);
		assertTrue(rs.next());
		assertEquals("Alpine\tOutfitters", rs.getString(1));
		assertEquals(120, rs.getShort(2));
		assertEquals(new BigDecimal("690.5"), rs.getBigDecimal(3));
		assertEquals(Timestamp.valueOf("2023-01-14 09:30:00"), rs.getTimestamp(4));
		assertTrue(rs.next());
		// A field of backslash-zero reads as SQL NULL, not as two characters.
		assertNull(rs.getString(1));
		// getShort returns a primitive, so the empty field shows as null only through wasNull,
		// which must be asked straight after this call.
		rs.getShort(2);
		assertTrue(rs.wasNull());
		assertNull(rs.getBigDecimal(3));
		assertNull(rs.getTimestamp(4));
		assertTrue(rs.next());
		// An empty text field, unlike the backslash-zero marker, stays an empty string.
		assertEquals("", rs.getString(1));
		assertFalse(rs.next());
	}

	@Test
	public void readsAConfiguredLayoutWithTheContentLocale() throws Exception {
		// Every option is set: UTF-8, a semicolon delimiter, the terminator given by the name
		// CRLF, and a single quote as qualifier.
		String settings = "<setting name=\"RSVP.CSV.ENCODING\" value=\"UTF-8\"/><setting name=\"RSVP.CSV.DELIMITER\" value=\";\"/>"
				+ "<setting name=\"RSVP.CSV.TERMINATOR\" value=\"CRLF\"/><setting name=\"RSVP.CSV.QUALIFIER\" value=\"'\"/>";
		// The qualified first field holds the delimiter, doubled qualifiers and a CRLF, so one
		// record spans two physical lines.
		String csv = "Retailer;Quantity;Revenue;Shipped\r\n'Nordic;''Trail''\r\nline two';300;1234,56;2023-02-21 08:00:00\r\n";
		ResultSet rs = read(settings, csv.getBytes("UTF-8"), Locale.GERMANY);
		assertTrue(rs.next());
		// Inside the qualifiers each doubled '' becomes one ', and the embedded ; and CRLF are
		// kept as text.
		assertEquals("Nordic;'Trail'\r\nline two", rs.getString(1));
		// Read with Locale.GERMANY, the text 1234,56 gives 1234.56.
		assertEquals(new BigDecimal("1234.56"), rs.getBigDecimal(3));
		assertFalse(rs.next());
	}
}
