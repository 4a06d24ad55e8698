/*
 * Does all its querying in the constructor. It picks the list and its query and translates each
 * data item, which records the referenced tables for from() and the item's SQL for later
 * references. It then builds one SELECT, and execute() reads the columns and rows once. csv, html
 * and xml only render those stored rows, so they can be called repeatedly and in any order.
 */
package standin.cognos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the report service's query engine, relational packages only: the query of a report's list (its
 * source must be the model) becomes one SQL statement over the data set. Data items are translated expressions (item
 * references [namespace].[query subject].[query item], the Cognos summaries, cast and extract; other syntax passes
 * unchanged); with auto summary on, items that are not aggregated group the rows and facts take their aggregate
 * (total by default); detail filters restrict the rows, post-aggregation ones the groups, running-count(...) &lt;= n
 * the number of rows; the list's sort list orders them; ?name? takes the parameter's value. The rows are then written
 * as CSV, XML data set or HTML pages, formatted by the list columns' data formats.
 */
final class ReportRun {
	private static final Pattern TOKEN = Pattern.compile("(\\[(?:[^\\]]|\\]\\])*\\](?:\\.\\[(?:[^\\]]|\\]\\])*\\])*)"
			+ "|('(?:[^']|'')*')|\\?([^?\\s]+)\\?|([A-Za-z_][A-Za-z0-9_]*)|([(),])");
	private static final Pattern RUNNING_COUNT = Pattern
			.compile("running-count\\s*\\(\\s*count\\s*\\(\\s*1\\s*\\)\\s*/\\s*count\\s*\\(\\s*1\\s*\\)\\s*\\)\\s*<=\\s*(\\d+)");
	private static final Map<String, String> SUMMARIES = new HashMap<>();
	private static final Map<String, String> AGGREGATES = new HashMap<>();

	static {
		String[][] s = { { "TOTAL", "SUM", "total" }, { "COUNT", "COUNT", "count" }, { "AVERAGE", "AVG", "average" },
				{ "MINIMUM", "MIN", "minimum" }, { "MAXIMUM", "MAX", "maximum" } };
		for (String[] e : s) {
			SUMMARIES.put(e[0], e[1]);
			AGGREGATES.put(e[2], e[1]);
		}
	}

	/** A translated expression. */
	private static final class Expr {
		final StringBuilder sql = new StringBuilder();
		boolean summary;
		boolean fact;
		boolean refs;
	}

	/** An output column: the list column's label, its type in the result, its data format. */
	private static final class Col {
		String label;
		int index;
		int type;
		int precision;
		int scale;
		Element format;
	}

	private final PackageModel model;
	private final Connection data;
	private final Map<String, List<String>> params;
	private final Set<String> tables = new LinkedHashSet<>();
	private final Map<String, String> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<Col> columns = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	ReportRun(Dispatcher dispatcher, Element report, Map<String, List<String>> params) throws SQLException {
		this.params = params;
		this.data = dispatcher.data;
		this.model = dispatcher.model(dispatcher.store.packageOf(Dispatcher.nonNull(Dispatcher.text(report, "modelPath"), "")));
		Element list = first(report, "list");
		if (list == null) {
			throw Dispatcher.unsupported("reports without a list");
		}
		Element query = null;
		for (Element q : children(first(report, "queries"), "query")) {
			// With an empty refQuery every query matches, so the last one in the specification is
			// used.
			if (q.getAttribute("name").equals(list.getAttribute("refQuery")) || list.getAttribute("refQuery").isEmpty()) {
				query = q;
			}
		}
		if (query == null) {
			throw new SQLException(String.format("The list refers to the unknown query '%s'.", list.getAttribute("refQuery")));
		}
		Element source = children(first(query, "source"), null).get(0);
		if (!"model".equals(source.getNodeName())) {
			throw Dispatcher.unsupported("query sources other than the model (" + source.getNodeName() + ")");
		}

		// data items: grouped by the ones not aggregated when auto summary is on
		Element selection = first(query, "selection");
		boolean autoSummary = !"false".equals(selection.getAttribute("autoSummary"));
		List<String> select = new ArrayList<>();
		List<String> groupBy = new ArrayList<>();
		boolean aggregated = false;
		for (Element item : children(selection, null)) {
			if (!"dataItem".equals(item.getNodeName())) {
				throw Dispatcher.unsupported("dimensional data items (" + item.getNodeName() + ")");
			}
			Expr x = translate(Dispatcher.text(item, "expression"));
			String sql = x.sql.toString();
			String aggregate = item.getAttribute("aggregate");
			boolean agg = x.summary;
			// For example, a fact item X becomes SUM(X) and an item with aggregate="average"
			// becomes AVG(X). An unaggregated reference joins the GROUP BY instead.
			if (autoSummary && !agg && AGGREGATES.containsKey(aggregate)) {
				sql = AGGREGATES.get(aggregate) + '(' + sql + ')';
				agg = true;
			} else if (autoSummary && !agg && x.fact && !"none".equals(aggregate)) {
				sql = "SUM(" + sql + ')';
				agg = true;
			} else if (!agg && x.refs) {
				groupBy.add(sql);
			}
			aggregated |= agg;
			items.put(item.getAttribute("name"), sql);
			select.add(sql + " AS " + quote(item.getAttribute("name")));
		}

		// detail filters
		List<String> where = new ArrayList<>();
		List<String> having = new ArrayList<>();
		String limit = null;
		for (Element f : children(first(query, "detailFilters"), "detailFilter")) {
			String text = Dispatcher.text(f, "filterExpression").trim();
			Matcher m = RUNNING_COUNT.matcher(text);
			boolean post = "true".equals(f.getAttribute("postAutoAggregation"));
			if (post && m.matches()) {
				limit = m.group(1);
			} else {
				(post && aggregated ? having : where).add('(' + translate(text).sql.toString() + ')');
			}
		}

		// sort
		List<String> orderBy = new ArrayList<>();
		for (Element s : children(first(list, "sortList"), "sortItem")) {
			orderBy.add(quote(s.getAttribute("refDataItem")) + ("descending".equals(s.getAttribute("sortOrder")) ? " DESC" : ""));
		}

		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(autoSummary && !aggregated ? "DISTINCT " : "").append(String.join(", ", select));
		sql.append(" FROM ").append(from());
		sql.append(where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));
		sql.append(autoSummary && aggregated && !groupBy.isEmpty() ? " GROUP BY " + String.join(", ", groupBy) : "");
		sql.append(having.isEmpty() ? "" : " HAVING " + String.join(" AND ", having));
		sql.append(orderBy.isEmpty() ? "" : " ORDER BY " + String.join(", ", orderBy));
		sql.append(limit == null ? "" : " LIMIT " + limit);
		execute(sql.toString(), list, children(selection, null));
	}

	/** The names of the ?parameters? in a specification's filters and items. */
	static Set<String> parameters(Element report) {
		Set<String> names = new LinkedHashSet<>();
		Matcher m = TOKEN.matcher(report.getTextContent());
		while (m.find()) {
			if (m.group(3) != null) {
				names.add(m.group(3));
			}
		}
		return names;
	}

	private void execute(String sql, Element list, List<Element> dataItems) throws SQLException {
		List<String> names = new ArrayList<>();
		Map<String, String> labels = new HashMap<>();
		for (Element item : dataItems) {
			names.add(item.getAttribute("name"));
			labels.put(item.getAttribute("name"), item.hasAttribute("label") ? item.getAttribute("label") : item.getAttribute("name"));
		}
		synchronized (data) {
			try (PreparedStatement stmt = data.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				for (Element lc : children(first(list, "listColumns"), "listColumn")) {
					Element ref = withRef(lc);
					Col c = new Col();
					c.index = names.indexOf(ref == null ? null : ref.getAttribute("refDataItem"));
					if (c.index < 0) {
						throw new SQLException("A list column refers to no data item of the query.");
					}
					c.label = labels.get(names.get(c.index));
					c.type = md.getColumnType(c.index + 1);
					c.precision = md.getPrecision(c.index + 1);
					c.scale = md.getScale(c.index + 1);
					Element format = first(lc, "dataFormat");
					c.format = format == null || children(format, null).isEmpty() ? null : children(format, null).get(0);
					columns.add(c);
				}
				while (rs.next()) {
					Object[] row = new Object[columns.size()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getObject(columns.get(i).index + 1);
					}
					rows.add(row);
				}
			}
		}
	}

	/** Translates a Cognos expression into HSQLDB SQL. */
	private Expr translate(String expression) throws SQLException {
		Expr x = new Expr();
		Matcher m = TOKEN.matcher(expression);
		Deque<Object[]> commas = new ArrayDeque<>(); // {paren depth, replacement} of cast( and extract(
		String pending = null;
		int depth = 0;
		int last = 0;
		while (m.find()) {
			x.sql.append(expression, last, m.start());
			last = m.end();
			boolean call = expression.substring(last).trim().startsWith("(");
			if (m.group(1) != null) {
				x.sql.append(reference(m.group(1), x));
			} else if (m.group(2) != null) {
				x.sql.append(m.group(2));
			} else if (m.group(3) != null) {
				x.sql.append(parameter(m.group(3)));
			} else if (m.group(4) != null) {
				String word = m.group(4).toUpperCase();
				if (call && SUMMARIES.containsKey(word)) {
					x.sql.append(SUMMARIES.get(word));
					x.summary = true;
				} else if (call && (word.equals("CAST") || word.equals("EXTRACT"))) {
					x.sql.append(word);
					pending = word.equals("CAST") ? " AS " : " FROM ";
				} else if (call && word.equals("RANK")) {
					throw Dispatcher.unsupported("rank()");
				} else {
					x.sql.append(m.group(4));
				}
			} else if (m.group(5).equals("(")) {
				depth++;
				if (pending != null) {
					commas.push(new Object[] { depth, pending });
					pending = null;
				}
				x.sql.append('(');
			} else if (m.group(5).equals(")")) {
				if (!commas.isEmpty() && (Integer) commas.peek()[0] == depth) {
					commas.pop();
				}
				depth--;
				x.sql.append(')');
			} else if (!commas.isEmpty() && (Integer) commas.peek()[0] == depth && commas.peek()[1] != null) {
				x.sql.append(commas.peek()[1]);
				commas.peek()[1] = null;
			} else {
				x.sql.append(',');
			}
		}
		x.sql.append(expression.substring(last));
		return x;
	}

	/** A query item of the model, or a data item of the query. */
	private String reference(String ref, Expr x) throws SQLException {
		String[] parts = ref.substring(1, ref.length() - 1).split("\\]\\.\\[");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].replace("]]", "]");
		}
		if (parts.length == 1 && items.containsKey(parts[0])) {
			x.refs = true;
			return '(' + items.get(parts[0]) + ')';
		}
		if (parts.length == 3 && parts[0].equalsIgnoreCase(model.namespace) && model.tables.containsKey(parts[1])) {
			for (PackageModel.Column c : model.tables.get(parts[1]).values()) {
				if (c.name.equalsIgnoreCase(parts[2])) {
					tables.add(c.table);
					x.refs = true;
					x.fact |= "fact".equals(c.usage);
					return quote(c.table) + '.' + quote(c.name);
				}
			}
		}
		if (parts.length == 2) {
			throw Dispatcher.unsupported("calculations, filters or query references (" + ref + ")");
		}
		throw new SQLException(String.format("Unknown item %s.", ref));
	}

	private String parameter(String name) throws SQLException {
		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			throw new SQLException(String.format("No value for the parameter '%s'.", name));
		}
		List<String> literals = new ArrayList<>();
		for (String v : values) {
			// A multi-valued parameter joins its values with commas, so it fits only where a list
			// is allowed, as in in (?p?).
			literals.add(v.matches("-?\\d+(\\.\\d+)?") ? v : '\'' + v.replace("'", "''") + '\'');
		}
		return String.join(", ", literals);
	}

	/** The referenced query subjects, joined along the shortest paths of relationships (cross joined without one). */
	private String from() {
		if (tables.isEmpty()) {
			return "(VALUES (0)) AS \"DUAL\"(\"X\")";
		}
		List<String> joined = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (String t : tables) {
			if (joined.isEmpty()) {
				sb.append(table(t));
				joined.add(t);
				continue;
			}
			// breadth-first search from the joined tables to t
			Map<String, String[]> via = new LinkedHashMap<>();
			Deque<String> queue = new ArrayDeque<>(joined);
			for (String j : joined) {
				via.put(j, null);
			}
			// via maps each reached table to the relationship that first reached it. The loop
			// below walks back from t to the joined set to emit the joins in order.
			while (!queue.isEmpty() && !via.containsKey(t)) {
				String cur = queue.poll();
				for (String[] r : model.relationships) {
					for (int end = 0; end <= 2; end += 2) {
						if (r[end].equals(cur) && !via.containsKey(r[2 - end])) {
							via.put(r[2 - end], r);
							queue.add(r[2 - end]);
						}
					}
				}
			}
			if (!via.containsKey(t)) {
				sb.append(" CROSS JOIN ").append(table(t));
				joined.add(t);
				continue;
			}
			Deque<String[]> path = new ArrayDeque<>();
			for (String cur = t; via.get(cur) != null; cur = via.get(cur)[0].equals(cur) ? via.get(cur)[2] : via.get(cur)[0]) {
				path.push(via.get(cur));
			}
			for (String[] r : path) {
				String next = joined.contains(r[0]) ? r[2] : r[0];
				sb.append(" JOIN ").append(table(next)).append(" ON ").append(quote(r[0])).append('.').append(quote(r[1]))
						.append(" = ").append(quote(r[2])).append('.').append(quote(r[3]));
				joined.add(next);
			}
		}
		return sb.toString();
	}

	private String table(String t) {
		return quote(model.schema) + '.' + quote(t) + ' ' + quote(t);
	}

	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/** CSV in the content store's layout: a header line of labels, then the formatted rows. */
	byte[] csv(Element config, Locale locale) throws SQLException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CSVFormat format = CSVFormat.DEFAULT.withDelimiter(config.getAttribute("csvDelimiter").charAt(0))
				.withRecordSeparator(config.getAttribute("csvTerminator"))
				.withQuote(config.getAttribute("csvQualifier").charAt(0)).withQuoteMode(QuoteMode.MINIMAL);
		try (Writer w = new OutputStreamWriter(bytes, config.getAttribute("csvEncoding")); CSVPrinter p = new CSVPrinter(w, format)) {
			w.write('\uFEFF');
			List<String> record = new ArrayList<>();
			for (Col c : columns) {
				record.add(c.label);
			}
			p.printRecord(record);
			for (Object[] row : rows) {
				record.clear();
				for (int i = 0; i < row.length; i++) {
					record.add(format(row[i], columns.get(i), locale));
				}
				p.printRecord(record);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
		return bytes.toByteArray();
	}

	/** HTML fragments of at most rowsPerPage rows each: one table of the list per page, no column titles. */
	List<String> html(int rowsPerPage, Locale locale) {
		List<String> pages = new ArrayList<>();
		rowsPerPage = Math.max(1, rowsPerPage);
		// The start == 0 test gives an empty result one page holding an empty table.
		for (int start = 0; start == 0 || start < rows.size(); start += rowsPerPage) {
			StringBuilder sb = new StringBuilder("<table class=\"ls\" lid=\"List1\">");
			for (Object[] row : rows.subList(start, Math.min(rows.size(), start + rowsPerPage))) {
				sb.append("<tr>");
				for (int i = 0; i < row.length; i++) {
					sb.append("<td class=\"lc\"><span>")
							.append(StringEscapeUtils.escapeHtml(format(row[i], columns.get(i), locale)))
							.append("</span></td>");
				}
				sb.append("</tr>");
			}
			pages.add(sb.append("</table>").toString());
		}
		return pages;
	}

	/** The XML data set: metadata items with their XML schema types, then the rows, values locale-neutral. */
	byte[] xml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<dataset xmlns=\"http://developer.cognos.com/schemas/xmldata/1/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><metadata>");
		for (Col c : columns) {
			String type = xmlType(c.type);
			sb.append(String.format("<item name=\"%s\" type=\"xs:%s\"", StringEscapeUtils.escapeXml(c.label), type));
			sb.append(type.equals("string") ? String.format(" length=\"%d\"", c.precision) : "");
			sb.append(type.equals("decimal") ? String.format(" precision=\"%d\" scale=\"%d\"", c.precision, c.scale) : "");
			sb.append("/>");
		}
		sb.append("</metadata><data>");
		SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (Object[] row : rows) {
			sb.append("<row>");
			for (Object v : row) {
				if (v == null) {
					sb.append("<value xsi:nil=\"true\"/>");
					continue;
				}
				String s = v instanceof Timestamp ? dateTime.format(v)
						: v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue()).toPlainString()
								: v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
				sb.append("<value>").append(StringEscapeUtils.escapeXml(s)).append("</value>");
			}
			sb.append("</row>");
		}
		sb.append("</data></dataset>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String xmlType(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
			return "short";
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "long";
		case Types.REAL:
			return "float";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "double";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "decimal";
		case Types.DATE:
			return "date";
		case Types.TIME:
			return "time";
		case Types.TIMESTAMP:
			return "dateTime";
		default:
			return "string";
		}
	}

	/** A value as the list column's data format renders it in the content locale; a missing value as whenMissing. */
	private static String format(Object v, Col c, Locale locale) {
		Element f = c.format;
		String pattern = f == null ? "" : f.getAttribute("pattern");
		if (v == null) {
			return f == null ? "" : f.getAttribute("whenMissing");
		} else if (v instanceof Number) {
			// Without a pattern, 2.50 with scale 2 prints 2.5 and 1234 prints 1234, with no
			// grouping.
			pattern = pattern.isEmpty() ? (c.scale > 0 || v instanceof Double ? "0.##########" : "0") : pattern;
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(v);
		} else if (v instanceof java.util.Date) {
			pattern = pattern.isEmpty()
					? v instanceof Timestamp ? "yyyy-MM-dd HH:mm:ss" : v instanceof Time ? "HH:mm:ss" : "yyyy-MM-dd"
					: pattern;
			return new SimpleDateFormat(pattern, locale).format(v);
		}
		return v.toString();
	}

	private static Element first(Element parent, String tag) {
		NodeList nl = parent == null ? null : parent.getElementsByTagName(tag);
		return nl == null || nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	private static Element withRef(Element e) {
		if (e.hasAttribute("refDataItem")) {
			return e;
		}
		for (Element c : children(e, null)) {
			Element r = withRef(c);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
				l.add((Element) n);
			}
		}
		return l;
	}
}
