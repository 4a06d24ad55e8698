/*
 * Exposes a report's XML output as a JDBC result set by streaming it with StAX. The constructor
 * sets locale-based number formats and a timestamp format, opens the XML reader with DTD support
 * and external entities turned off, then calls getColumns, which consumes the metadata section and
 * builds the result set metadata. Rows are then read one at a time. hasNext moves to the next tag
 * and accepts it only if it is a row start. doNext starts from that row tag and copies each value
 * element's text into the shared currRecord array, which getCellValue reads. doClose releases the
 * XML reader and then the underlying Reader.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.ARFJdbcResultSet;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.SQLUtils;

import java.io.Reader;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

class CognosXmlResultSet extends ARFJdbcResultSet {

    private static final Logger LOGGER = Logger.getLogger(CognosXmlResultSet.class);

    /**
     * Kept so that doClose can close the source stream after the XML reader is closed.
     */
    private Reader reader = null;
    private XMLStreamReader xmlReader = null;
    /**
     * Holds one slot per column for the current row, in document order; a null slot means no value
     * was read.
     */
    private String[] currRecord = null;

    public CognosXmlResultSet(Statement parentStmt, Reader reader, Locale locale) throws SQLException {
        setParentStatement(parentStmt);
        setNumberFormat(NumberFormat.getInstance(locale));
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
        decimalFormat.setParseBigDecimal(true);
        setDecimalFormat(decimalFormat);        
        // Timestamp text is expected as year-month-day, a literal T, then hours, minutes and
        // seconds, with no zone or fraction.
        setTimestampFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));
        this.reader = reader;
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // With DTDs and external entities turned off, the parser does not fetch or expand outside
        // content named in the report XML.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            xmlReader = inputFactory.createXMLStreamReader(reader);
        } catch (XMLStreamException e) {
            throw new SQLException("Faild to read output xml.", e);
        }
        // This must run before any row is read, because it consumes the metadata section and
        // leaves the reader just past it.
        List<CognosColumn> columns = getColumns();
        setMetaData(new JdbcResultSetMetaData(columns));
        // Sized from the metadata, so a row can never hold more stored values than there are
        // columns.
        currRecord = new String[columns.size()];
    }

    /**
     * Builds one column for each item element found before the closing metadata tag. It reads the
     * name, type, length, precision and scale attributes, fills in type defaults, and clamps the
     * sizes to the type's limits.
     */
    List<CognosColumn> getColumns() throws SQLException {
        List<CognosColumn> columns = new ArrayList<CognosColumn>();
        // Compares names without regard to case, so "Amount" and "AMOUNT" are counted as the same
        // name.
        TreeMap<String, Integer> nameCounts = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        try {
            // The first nextTag reaches the root element and the second reaches its first child
            // element, which must be metadata.
            xmlReader.nextTag();
            xmlReader.nextTag();
            if (!xmlReader.getLocalName().equalsIgnoreCase("metadata")) {
                throw new SQLException(String.format(
                        "Unexpected element tag '%s', please make sure report contains only a list object.",
                        xmlReader.getLocalName()));
            }
            
            while (xmlReader.hasNext()) {
                if (xmlReader.isStartElement()) {
                    if (xmlReader.getLocalName().equals("item")) {
                        String name = null;
                        String type = null;
                        // Zero stands for an absent attribute; zero and negative values are
                        // replaced with type defaults below.
                        int length = 0;
                        int precision = 0;
                        int scale = 0;
                        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                            switch (xmlReader.getAttributeLocalName(i)) {
                            case "name":
                                name = SQLUtils.trimIdentifier(xmlReader.getAttributeValue(i));
                                break;
                            case "type":
                                type = xmlReader.getAttributeValue(i);
                                break;
                            case "length":
                                length = Integer.parseInt(xmlReader.getAttributeValue(i));
                                break;
                            case "precision":
                                precision = Integer.parseInt(xmlReader.getAttributeValue(i));
                                break;
                            case "scale":
                                scale = Integer.parseInt(xmlReader.getAttributeValue(i));
                                break;
                            }
                        }
                        // The type attribute decides the java.sql.Types code, and that code drives
                        // the defaults and limits that follow.
                        int jDataType = XmlDataType.fromXmlTypeName(type).sqlType();
                        length = length <= 0 ? JdbcDataType.getDefaultPrecision(jDataType) : length;
                        precision  = precision <= 0 ? JdbcDataType.getDefaultPrecision(jDataType) : precision;
                        scale = scale <= 0 ? JdbcDataType.getDefaultScale(jDataType) : scale;
                        
                        // For character types the length becomes the precision. For example, with
                        // a limit of 4000, a length of 5000 is logged and cut to 4000.
                        int precisionLimit = JdbcDataType.getPrecisionLimit(jDataType);
                        switch (jDataType) {
                        case Types.NCHAR:
                        case Types.NVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                            precision = length;
                            if (precision > precisionLimit) {
                                LOGGER.warn(
                                        String.format("Length %d of field %s is greater than limitation, set it to %d, ",
                                                precision, name, precisionLimit));
                                precision = precisionLimit;
                            }
                            break;
                        // Precision is capped first, then scale is kept no larger than the
                        // precision. For example, with a limit of 38, a precision of 40 and a
                        // scale of 45 become 38 and 38.
                        case Types.NUMERIC:
                        case Types.DECIMAL:
                            if (precision > precisionLimit) {
                                LOGGER.warn(String.format(
                                        "Precision %d of field %s is greater than limitation, set it to %d, ",
                                        precision, name, precisionLimit));
                                precision = precisionLimit;
                            }
                            if (scale > precision) {
                                LOGGER.warn(String.format(
                                        "Scale %d of field %s is greater than precision, set it to %d, ",
                                        scale, name, precision));
                                scale = precision;
                            }
                            break;
                        }
                        
                        // duplicate column names get a running number appended
                        Integer c = nameCounts.get(name);
                        // The first occurrence keeps its name and records a count of 1. With three
                        // columns named Amount, the second and third become "Amount 2" and "Amount
                        // 3".
                        if (c == null) {
                            nameCounts.put(name, new Integer(1));
                        } else {
                            c = new Integer(c + 1);
                            nameCounts.put(name, c);
                            name = name + ' ' + c;
                        }
                        // Every column read from this XML is created as a reportField with unknown
                        // usage.
                        CognosColumn col = new CognosColumn(null, name,
                                JdbcDataType.createDataType(jDataType, precision, scale), name, ColumnUsage.unknown,
                                ColumnType.reportField, -1);
                        columns.add(col);
                    }
                } else if (xmlReader.isEndElement() && xmlReader.getLocalName().equals("metadata")) {
                    // parsing finished.
                    xmlReader.nextTag();
                    break;
                }
                // This advances one event at a time, so attributes and text between item tags are
                // skipped.
                xmlReader.next();
            }
            return columns;
        } catch (XMLStreamException e) {
            throw new SQLException("Faild to extract column information from Cognos output xml.", e);
        }
    }

    /**
     * Returns true only when the next tag is a ROW start tag, in any case. Any other tag, such as
     * the closing tag of the container, ends the rows and leaves the reader there.
     */
    @Override
    protected boolean hasNext() throws SQLException {
        try {
            xmlReader.nextTag();
            return (xmlReader.isStartElement() && xmlReader.getLocalName().toUpperCase().equals("ROW"));
        } catch (XMLStreamException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Must follow a true hasNext, since it walks from that ROW start tag. It stores each VALUE
     * element's text in order and stops at the ROW end tag, where the next nextTag call continues.
     */
    @Override
    protected void doNext() throws SQLException {
        try {
            int idx = 0;
            while (xmlReader.hasNext()) {
                if (xmlReader.isStartElement()) {
                    if (xmlReader.getLocalName().toUpperCase().equals("VALUE")) {
                        // getElementText leaves the reader on the VALUE end tag, so the next()
                        // below moves past it.
                        currRecord[idx++] = xmlReader.getElementText();
                    }
                } else if (xmlReader.isEndElement()) {
                    if (xmlReader.getLocalName().toUpperCase().equals("ROW")) {
                        break;
                    }
                }
                xmlReader.next();
            }
            // Slots not filled by this row are cleared, so a short row reads as nulls rather than
            // as the previous row's values.
            for (int i = idx; i < currRecord.length; i++) {
                currRecord[i] = null;
            }
        } catch (XMLStreamException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Closes the XML reader and then the source Reader, even if the first close fails, and
     * rethrows the first failure as an SQLException.
     */
    @Override
    protected void doClose() throws SQLException {
        SQLException sqle = null;
        try {
            xmlReader.close();
        } catch (XMLStreamException xe) {
            sqle = new SQLException(xe);
        } finally {
            try {
                reader.close();
            } catch (Exception ioe) {
                // If both closes fail, the exception from the XML reader is kept and the one from
                // the source Reader is dropped.
                if (sqle == null) {
                    sqle = new SQLException(ioe);
                }
            }
        }
        if (sqle != null) {
            throw sqle;
        }
    }

    /**
     * Takes a 1-based column index into the current row. Missing or empty text returns SQL NULL.
     * Any other text goes to the inherited parseValue together with the requested type.
     */
    @Override
    protected Object getCellValue(int columnIndex, int type) throws SQLException {
        if (columnIndex < 1 || columnIndex > currRecord.length) {
            throw new SQLException(
                    String.format("Column index %d is out of range 1 to %s.", columnIndex, currRecord.length));
        }
        String str = currRecord[columnIndex - 1];
        if (str == null || str.length() == 0) {
            return null;
        }
        return parseValue(str, columnIndex, type);

    }

}
