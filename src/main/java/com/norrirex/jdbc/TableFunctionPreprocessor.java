/*
 * Rewrites a SQL query so that each call of the configured table function becomes the table named
 * by its first positional argument, and records the call's named parameters for that table.
 * process scans the query with FunctionFinder, copies the text between calls, parses the table
 * name and any alias after the call, and files the parameters under a Table carrying that alias.
 * The map lives in the instance, is read through getFunctionParams, and keeps entries from earlier
 * process calls.
 */
package com.norrirex.jdbc;

import com.norrirex.util.FunctionFinder;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.TokenMgrError;
import net.sf.jsqlparser.schema.Table;

/**
 * Preprocess table functions into a table. Collects the parameters of the table
 * function and converts the table function call into a table name.
 *
 */
public class TableFunctionPreprocessor {
	public static final String OpenTable = "OpenTable";
	public static final String RunReport = "RunReport";

	private final String funcName;
	/**
	 * Parameters of each replaced call, keyed by its table; each parameter name maps to every
	 * value given for it.
	 */
	private final Map<Table, TreeMap<String /* paramName */, List<String /* value */>>> tblParams;

	public TableFunctionPreprocessor(String funcName) {
		// A blank name is rejected with NullPointerException as well, not only null.
		if (funcName == null || funcName.trim().length() == 0) {
			throw new NullPointerException("Parameter funcName is null or blank.");
		}
		this.funcName = funcName.trim();
		tblParams = new HashMap<Table, TreeMap<String, List<String>>>();
	}

	@SuppressWarnings("unchecked")
	public String process(final String query) throws SQLException {
		StringBuilder sb = new StringBuilder();
		FunctionFinder ff = new FunctionFinder(query, funcName);
		int lastEnd = 0;
		while (ff.next()) {
			// The first positional argument is the table name, so a call without one cannot be
			// rewritten.
			if (ff.getIndexedArgs().size() == 0) {
				throw new SQLException(
						String.format("Missing table name in function call '%s'.", query.substring(ff.start(), ff.end())));
			}
			String tableName = ff.getIndexedArgs().get(0);
			// Copies the text from the end of the previous call up to this one, then puts the
			// table name in the call's place, padded with spaces so it stays apart from
			// neighbouring tokens.
			sb.append(query.substring(lastEnd, ff.extendedStart()));
			sb.append(" " + tableName + " ");

			Table table = null;
			try {
				table = new CCJSqlParser(new StringReader(tableName)).Table();
			} catch (ParseException e) {
				throw new SQLException(String.format("Invalid table name '%s'.", tableName), e);
			}
			// Finds table alias; without one, the table is known by its name, as SelectParser names it.
			Pattern pattern = Pattern.compile("((?:[^\\s^\"]+)|(?:\"(?:.*?)\"))");
			// Takes the first token after the call, either a run of characters other than
			// whitespace, ^ and double quotes, or a double-quoted string; for ' AS "t 1" WHERE'
			// the tokens are AS, then "t 1".
			Matcher matcher = pattern.matcher(query.subSequence(ff.extendedEnd(), query.length()));
			String aliasName = matcher.find() ? matcher.group(1) : "";
			if (aliasName.equalsIgnoreCase("AS")) {
				matcher.find();
				aliasName = matcher.group(1);
			}
			try {
				aliasName = SQLUtils.trimIdentifier(new CCJSqlParser(new StringReader(aliasName)).RelObjectName());
			} catch (ParseException | TokenMgrError e) {
				// a keyword, a comma or nothing follows the function call
				aliasName = SQLUtils.trimIdentifier(table.getName());
			}
			table.setAlias(new Alias(aliasName, true));

			// Case-insensitive keys merge names that differ only in case, such as Foo and foo,
			// into one value list.
			TreeMap<String, List<String>> params = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			tblParams.put(table, params);

			for (Map.Entry<String, List<String>> e : ff.getNamedParams().entrySet()) {
				List<String> set = params.get(e.getKey());
				if (set == null) {
					set = new ArrayList<String>();
					params.put(e.getKey(), set);
				}
				set.addAll(e.getValue());
			}
			// Copying resumes right after the call, so an alias that follows it stays in the
			// output after the table name.
			lastEnd = ff.extendedEnd();
		}
		if (ff.extendedEnd() < query.length()) {
			sb.append(query.substring(lastEnd));
		}

		return sb.toString();
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public Map<Table, TreeMap<String, List<String>>> getFunctionParams() {
		return tblParams;
	}

}
