/*
 * Reads an XML data set from a Reader with CognosXmlResultSet. The column metadata comes from the
 * document's metadata items and the rows from its data section. Types map from XML Schema names to
 * SQL types, with length, precision and scale carried over. The second test shows two ways a bad
 * document is refused: SQLException when metadata is missing, IllegalArgumentException when an
 * item's type has no mapping.
 */
package com.norrirex.jdbc.cognos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import org.junit.Test;

/** The XML data set a stored report's run returns (RunReport). */
public class CognosXmlResultSetTest {

	/**
	 * The fifth item repeats the first name in lower case, and the second row stops after three
	 * values, its second one marked xsi:nil.
	 */
	private static final String DATASET = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<dataset xmlns=\"http://developer.cognos.com/schemas/xmldata/1/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
			+ "<metadata><item name=\"Product line\" type=\"xs:string\" length=\"30\"/><item name=\"Quantity\" type=\"xs:int\"/>"
			+ "<item name=\"Revenue\" type=\"xs:decimal\" precision=\"12\" scale=\"2\"/><item name=\"Shipped\" type=\"xs:dateTime\"/>"
			+ "<item name=\"product line\" type=\"xs:string\" length=\"10\"/></metadata>"
			+ "<data><row><value>Golf &amp; Tennis</value><value>1234</value><value>2345.50</value>"
			+ "<value>2023-02-06T16:05:00</value><value>Golf</value></row>"
			+ "<row><value>Camping Equipment</value><value xsi:nil=\"true\"/><value>-690.00</value></row></data></dataset>";

	@Test
	public void readsTheColumnsAndRowsOfTheDataSet() throws Exception {
		// No metadata is passed: the constructor builds it from the document, and a data element
		// with no metadata before it fails, as the second test shows.
		CognosXmlResultSet rs = new CognosXmlResultSet(null, new StringReader(DATASET), Locale.US);
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(5, md.getColumnCount());
		// The name product line clashes with Product line when case is ignored, so the later
		// column gets the suffix 2.
		assertEquals("product line 2", md.getColumnName(5));
		assertEquals(Types.VARCHAR, md.getColumnType(1));
		// For a string item the length attribute, 30, becomes the precision.
		assertEquals(30, md.getPrecision(1));
		assertEquals(Types.INTEGER, md.getColumnType(2));
		assertEquals(Types.DECIMAL, md.getColumnType(3));
		assertEquals(2, md.getScale(3));
		assertEquals(Types.TIMESTAMP, md.getColumnType(4));

		assertTrue(rs.next());
		assertEquals("Golf & Tennis", rs.getString(1));
		assertEquals(1234, rs.getInt(2));
		assertEquals(new BigDecimal("2345.50"), rs.getBigDecimal(3));
		assertEquals(Timestamp.valueOf("2023-02-06 16:05:00"), rs.getTimestamp(4));
		assertTrue(rs.next());
		assertEquals("Camping Equipment", rs.getString(1));
		// getInt gives a primitive, so the xsi:nil value is seen through wasNull.
		rs.getInt(2);
		assertTrue(rs.wasNull());
		// The sign and the trailing zero of -690.00 are kept at scale 2.
		assertEquals(new BigDecimal("-690.00"), rs.getBigDecimal(3));
		// values missing at the end of a row are null
		assertNull(rs.getTimestamp(4));
		assertNull(rs.getString(5));
		assertFalse(rs.next());
		rs.close();
	}

	@Test
	public void refusesAnOutputWithoutMetadataOrWithAnUnknownType() throws Exception {
		try {
			// Without a metadata section the first element met is data, and the message names it
			// in quotes.
			new CognosXmlResultSet(null, new StringReader("<dataset><data><row/></data></dataset>"), Locale.US);
			fail("an output without metadata is no list");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'data'"));
		}
		try {
			// xs:base64Binary has no SQL type in the mapping, so building the metadata throws
			// IllegalArgumentException naming the type, not SQLException.
			new CognosXmlResultSet(null, new StringReader(
					"<dataset><metadata><item name=\"x\" type=\"xs:base64Binary\"/></metadata><data/></dataset>"), Locale.US);
			fail("base64Binary has no SQL type here");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("base64Binary"));
		}
	}
}
