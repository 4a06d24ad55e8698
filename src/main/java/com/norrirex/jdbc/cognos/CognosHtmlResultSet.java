package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.ARFJdbcResultSet;
import com.norrirex.jdbc.JdbcDataType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

/**
 * Result set for data that comes in HTML format from Cognos.
 * 
 */
public class CognosHtmlResultSet extends ARFJdbcResultSet {
    private static final Logger LOGGER = Logger.getLogger(CognosHtmlResultSet.class);

    /** Data rows */
    Iterator<Element> rows = null;
    /** Cells of the current row */
    Elements row = null;

    /**
     * Constructor
     * 
     * @param parentStmt statement
     * @param rsMetaData meta data
     * @param is HTML input stream
     * @param hasHeader the table has header row in HTML, in RSVP the table does not have any header
     * @param topN maximum number of rows, all rows if not positive
     */
    public CognosHtmlResultSet(Statement parentStmt, ResultSetMetaData rsMetaData, InputStream is, boolean hasHeader, long topN)
            throws SQLException, SAXException, ParserConfigurationException, IOException {
        super(parentStmt, rsMetaData);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s<ini>(parentStmt = %s, rsMetaData = %s, is = %s, hasHeader = %s, topN = %d)",
                    CognosHtmlResultSet.class.getSimpleName(), parentStmt, rsMetaData, is, hasHeader, topN));
        }

        // The bytes are decoded with the platform default charset, so the HTML must be written in
        // that encoding.
        Document doc = Jsoup.parse(is, Charset.defaultCharset().displayName(), "");

        // Rows of the table with lid List1. The descendant selector also picks up rows of tables
        // nested inside it.
        List<Element> list = doc.select("table[lid='List1'] tr");

        // Drop the header row. The empty check avoids subList(1, 0), which would throw.
        if (hasHeader && !list.isEmpty()) {
            list = list.subList(1, list.size());
        }

        if (topN > 0) {
            // Cap at topN; for example, topN 10 with 4 rows keeps 4. The min keeps the int cast
            // within the list size.
            list = list.subList(0, (int) Math.min(topN, list.size()));
        }

        rows = list.iterator();
    }

    @Override
    protected boolean hasNext() throws SQLException {
        return rows.hasNext();
    }

    @Override
    protected void doNext() throws SQLException {
        row = rows.next().children();
    }

    @Override
    protected void doClose() throws SQLException {
        row = null;
        rows = null;
    }

    @Override
    protected Object getCellValue(int columnIndex, int type) throws SQLException {
        // Column indexes are 1-based, as in JDBC.
        if (columnIndex < 1 || columnIndex > row.size()) {
            throw new SQLException(String.format("Column index %d is out of range 1 to %s.", columnIndex, row.size()));
        }

        Elements spans = row.get(columnIndex - 1).select("span");
        // The cell text is the inner HTML of the last span in the cell, so every cell needs at
        // least one span.
        String str = spans.get(spans.size() - 1).html();

        if (null == str || 0 == str.length()) {
            // An empty cell reads as an empty string for string columns and as null for all other
            // types.
            return JdbcDataType.isString(type) ? str : null;
        }

        // A literal backslash followed by 0 marks a null string value.
        if (JdbcDataType.isString(type) && "\\0".equals(str)) {
            return null;
        }

        if (JdbcDataType.isString(type)) {
            // strings may contain "&#39;" like in 'Earth's Atmosphere'
            // also strings must not be null, but "\\0" which was processed above
            return StringEscapeUtils.unescapeHtml(str).replaceAll("\u00A0", " ");
        } else {
            return super.parseValue(str, columnIndex, type);
        }
    }
}
