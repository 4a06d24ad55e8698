/*
 * Joins two HTML result pages into one stream and reads them through CognosHtmlResultSet with a
 * three-column metadata and a limit of three rows. The test shows which markup counts. Only rows
 * of the table marked lid List1 are read, with the text span of each cell and its entities
 * decoded. The null marker and empty cells read as SQL NULL, and no rows come past the limit even
 * when a later page has them.
 */
package com.norrirex.jdbc.cognos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcResultSetMetaData;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

/** The HTML fragments of a sampling query's run, page after page. */
public class CognosHtmlResultSetTest {

	@Test
	public void readsTheRowsOfListOneOverThePages() throws Exception {
		// Page one has two List1 rows, one with an icon span before the date, and a Totals table
		// whose row must not be returned.
		String page1 = "<table lid=\"List1\"><tr><td><span>Camping &amp; Hiking</span></td><td><span>12</span></td>"
				+ "<td><span class=\"icon\"></span><span>2023-01-12</span></td></tr>"
				+ "<tr><td><span>\\0</span></td><td><span></span></td><td><span>2023-02-03</span></td></tr></table>"
				+ "<table lid=\"Totals\"><tr><td><span>not a row</span></td></tr></table>";
		// Page two holds the third row and a fourth that the limit of 3 cuts off.
		String page2 = "<table lid=\"List1\"><tr><td><span>Trail&nbsp;Chef</span></td><td><span>7</span></td>"
				+ "<td><span>2023-03-08</span></td></tr><tr><td><span>beyond top 3</span></td><td><span>1</span></td>"
				+ "<td><span>2023-04-01</span></td></tr></table>";
		JdbcResultSetMetaData md = new JdbcResultSetMetaData(Arrays.asList(
				new JdbcColumn(null, "Product line", null, JdbcDataType.createDataType(Types.VARCHAR, 30)),
				new JdbcColumn(null, "Quantity", null, JdbcDataType.createDataType(Types.INTEGER)),
				new JdbcColumn(null, "Order date", null, JdbcDataType.createDataType(Types.DATE))));
		// The pages follow each other in one stream encoded in the platform charset; the last
		// argument, 3, caps the rows next() returns.
		CognosHtmlResultSet rs = new CognosHtmlResultSet(null, md,
				new ByteArrayInputStream((page1 + page2).getBytes(Charset.defaultCharset())), false, 3);

		assertTrue(rs.next());
		assertEquals("Camping & Hiking", rs.getString(1));
		assertEquals(12, rs.getInt(2));
		// The empty icon span is passed over; the date comes from the span that has text.
		assertEquals(Date.valueOf("2023-01-12"), rs.getDate(3));
		assertTrue(rs.next());
		// Backslash-zero reads as null, and the empty Quantity span reads as null through wasNull.
		assertNull(rs.getString(1));
		rs.getInt(2);
		assertTrue(rs.wasNull());
		assertTrue(rs.next());
		// The third row comes from page two, with &nbsp; turned into an ordinary space.
		assertEquals("Trail Chef", rs.getString(1));
		// A fourth List1 row exists but is past the limit.
		assertFalse(rs.next());
	}
}
