/*
 * Rewrites an incoming SELECT in stages: segment-level cleanup, conversion of N-prefixed literals
 * and bracketed identifiers, then parsing and rewriting to decide where the query runs. A parse of
 * the query, with the OpenTable and RunReport calls preprocessed, is checked by getFromSource for
 * catalog-schema tables. Catalog queries are rewritten for the metadata connection. Other queries
 * are reparsed from the converted text, with table-function calls swapped for generated
 * placeholder names that are put back after rewriting. Mixing catalog and user tables raises an
 * SQLException.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.HsqlSelectRewriter;
import com.norrirex.jdbc.SQLSegmentScanner;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.jdbc.TableFunctionPreprocessor;
import com.norrirex.server.ISelectStatementModifier;
import com.norrirex.server.SelectStatement;
import com.norrirex.util.FunctionFinder;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.SelectBody;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class SqlSelectStatementModifier implements ISelectStatementModifier{
	
	private static final Logger LOGGER = LogManager.getLogger(SqlSelectStatementModifier.class);

	private final SqlSession session;
	private static final int CAT_REF_FLAG = 0;
	private static final int USER_REF_FLAG = 1;
	SqlSelectStatementModifier(final SqlSession session) {
		this.session = session;
	}
	
	@Override
	public void modify(SelectStatement selectStmt) throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s: modify(%s)", this, selectStmt));
		}
		String orgQuery = selectStmt.getQuery().trim();

		//do unique statement transformations
		List<SQLSegmentScanner.SQLSegment> segs = SQLUtils.getSegments(orgQuery);
		SQLUtils.removeEmptyGroupBy(segs);
		SQLUtils.replaceMaxLength(segs);
		SQLUtils.removeOptionClause(segs);
		orgQuery = SQLUtils.toString(segs);

		//do generic statement transformations
		SelectBody sBody = null;
		StringBuilder sb = new StringBuilder(orgQuery.length()+128);
		SQLSegmentScanner scanner = new SQLSegmentScanner(orgQuery);
		SQLSegmentScanner.SQLSegment seg = null;
		while ((seg = scanner.next()) != null) {
			String str = seg.getText();
			switch (seg.getType()) {
			case SINGLE_QUOTE:
				// An N prefix on a quoted literal is dropped, so N'abc' is emitted as 'abc'.
				if (str.charAt(0) == 'N') {
					sb.append(str.substring(1));
				} else {
					sb.append(str);
				}
				break;
			case SQUARE_BRACKET_QUOTE:
				// A bracket-quoted identifier becomes double-quoted: inner ]] turns back into ]
				// and each " is doubled, so [a"b] becomes "a""b".
				str = str.substring(1, str.length() - 1);
				str = str.replaceAll("]]", "]").replaceAll("\"", "\"\"");
				sb.append('"').append(str).append('"');
				break;
			default:
				sb.append(seg.getText());
			}
		}
		orgQuery = sb.toString();

		String tmpQuery = orgQuery;
		tmpQuery = new TableFunctionPreprocessor("OpenTable").process(tmpQuery);
		tmpQuery = new TableFunctionPreprocessor("RunReport").process(tmpQuery);
		
		sBody = new SelectParser().parse(tmpQuery);
		SQLUtils.replaceEnvVariables(sBody, selectStmt.getSession().getJdbcConnection());

		sBody = new SqlSelectRewriter(session).rewrite(sBody);
		
		// Remove database name if there is one
		sBody.accept(new SelectParser.Visitor() {
			public void visit(Table tbl) {
				if (SqlServer.INFORMATION_SCHEMA.equalsIgnoreCase(tbl.getSchemaName())) {
					tbl.setSchemaName(SqlServer.SQL_INFORMATION);
				}
				// The database qualifier is cleared on every table, and an INFORMATION_SCHEMA
				// schema is renamed to SQL_INFORMATION before the flags are computed.
				tbl.setDatabase(null);
			}
		});

		// getFromSource throws before either branch runs if both catalog and user tables appear.
		boolean[] flags = getFromSource(sBody);
		selectStmt.setCatalogQuery(flags[CAT_REF_FLAG]);
		if (selectStmt.isCatalogQuery()) {
			sBody = new HsqlSelectRewriter().rewrite(sBody);
			String mQuery = sBody.toString();
			// All double quotes are stripped from the catalog query text, including any produced
			// by the bracket conversion.
			mQuery = mQuery.replaceAll("\"", "");
			selectStmt.setQuery(mQuery);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s run against metadata connecdtion, mQuery = %s", this, mQuery));
			}
		} else {
			String jQuery = orgQuery;
			Map<String, String> tblFunctionMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			// Table-function calls are cut out before parsing and kept in tblFunctionMap under
			// placeholder names, so the parser only sees plain identifiers.
			jQuery = replaceTableFunctions(jQuery, "OpenTable", tblFunctionMap);
			jQuery = replaceTableFunctions(jQuery, "RunReport", tblFunctionMap);
			sBody = new SelectParser().parse(jQuery);
			SQLUtils.replaceEnvVariables(sBody, selectStmt.getSession().getJdbcConnection());
			sBody = new SqlSelectRewriter(session).rewrite(sBody);
			jQuery = sBody.toString();
			for (Map.Entry<String, String> e : tblFunctionMap.entrySet()) {
				// Each placeholder is expected to come back double-quoted in the rewritten text;
				// replaceFirst restores the original call text there, and quoteReplacement keeps
				// any $ or \ in it literal.
				jQuery = jQuery.replaceFirst('"' + e.getKey() + '"', Matcher.quoteReplacement(e.getValue()));
			}

			selectStmt.setQuery(jQuery);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s run against BI server connection, jQuery = %s", this, jQuery));
			}
		}
	}

	static String replaceTableFunctions(String query, String functionName, Map<String, String> tblFunctionMap) throws SQLException {
		StringBuilder sb = new StringBuilder();
		FunctionFinder ff = new FunctionFinder(query, functionName);
		int lastEnd = 0;
		while (ff.next()) {
			// The placeholder is 'T' plus the last group of a random UUID, which is 12 hex digits,
			// so it is a 13-character name starting with a letter.
			String tid = UUID.randomUUID().toString();
			tid = tid.substring(tid.lastIndexOf('-') + 1);
			tid = 'T' + tid;
			tblFunctionMap.put(tid, query.substring(ff.start(), ff.end()));
			// Text up to extendedStart is copied, and the span up to extendedEnd is replaced by
			// the space-padded placeholder, while the map stores only the start-to-end call text.
			sb.append(query.substring(lastEnd, ff.extendedStart()));
			sb.append(' ').append(tid).append(' ');
			lastEnd = ff.extendedEnd();
		}
		sb.append(query.substring(lastEnd));

		return sb.toString();
	}

	/**
	 * Returns two flags indexed by CAT_REF_FLAG and USER_REF_FLAG; tables in the SESSION schema
	 * set neither.
	 */
	private static boolean[] getFromSource(SelectBody sBody) throws SQLException {
		final boolean[] ret = new boolean[2];
		sBody.accept(new SelectParser.Visitor() {
			public void visit(Table tbl) {
				String schName = tbl.getSchemaName();
				// A table with no schema counts as a user table, because none of these comparisons
				// match null.
				if (SqlServer.sys.equalsIgnoreCase(schName) || SqlServer.INFORMATION_SCHEMA.equalsIgnoreCase(schName) || SqlServer.SQL_INFORMATION.equalsIgnoreCase(schName)) {
					ret[CAT_REF_FLAG] = true;
				} else if (!"SESSION".equalsIgnoreCase(schName)) {
					ret[USER_REF_FLAG] = true;
				}
			}
		});

		if (ret[CAT_REF_FLAG] && ret[USER_REF_FLAG]) {
			throw new SQLException(String.format("Cannot select from both catalog tables (%s.* or %s.*) and user tables.", SqlServer.sys, SqlServer.INFORMATION_SCHEMA));
		}

		return ret;
	}
}
