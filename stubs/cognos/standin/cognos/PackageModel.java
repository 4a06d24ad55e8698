/*
 * Builds a package's model from the data set's JDBC metadata in two passes. The first pass gathers
 * table names plus primary-key and foreign-key columns, so any column that takes part in a key
 * becomes an identifier. The second pass reads the columns in order. metadata() then writes the
 * model as XML, with references bracketed and any "]" doubled, so a name like a]b becomes [a]]b].
 */
package standin.cognos;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * Stands in for the relational model of a Cognos package: one namespace whose query subjects are the tables of the
 * package's schema in the data set and whose query items are their columns. Key columns are identifiers, other
 * numeric columns facts, the rest attributes; the foreign keys are the relationships reports join along.
 */
final class PackageModel {
	static final class Column {
		final String table;
		final String name;
		final int type;
		final int precision;
		final int scale;
		final String usage;

		Column(String table, String name, int type, int precision, int scale, String usage) {
			this.table = table;
			this.name = name;
			this.type = type;
			this.precision = precision;
			this.scale = scale;
			this.usage = usage;
		}
	}

	final String namespace;
	final String schema;
	private final Element pkg;
	/** Query subject name to its query items, in column order. */
	final Map<String, Map<String, Column>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/** Foreign keys: {referencing table, column, referenced table, column}. */
	final List<String[]> relationships = new ArrayList<>();

	PackageModel(Connection data, Element pkg) throws SQLException {
		this.pkg = pkg;
		this.namespace = pkg.getAttribute("namespace");
		this.schema = pkg.getAttribute("schema");
		DatabaseMetaData md = data.getMetaData();
		Set<String> keys = new HashSet<>();
		List<String> names = new ArrayList<>();
		try (ResultSet rs = md.getTables(null, schema, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		for (String t : names) {
			try (ResultSet rs = md.getPrimaryKeys(null, schema, t)) {
				while (rs.next()) {
					keys.add(t + '.' + rs.getString("COLUMN_NAME"));
				}
			}
			try (ResultSet rs = md.getImportedKeys(null, schema, t)) {
				while (rs.next()) {
					keys.add(t + '.' + rs.getString("FKCOLUMN_NAME"));
					relationships.add(new String[] { t, rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"),
							rs.getString("PKCOLUMN_NAME") });
				}
			}
		}
		for (String t : names) {
			Map<String, Column> columns = new LinkedHashMap<>();
			try (ResultSet rs = md.getColumns(null, schema, t, "%")) {
				while (rs.next()) {
					String c = rs.getString("COLUMN_NAME");
					int type = rs.getInt("DATA_TYPE");
					String usage = keys.contains(t + '.' + c) ? "identifier" : isNumber(type) ? "fact" : "attribute";
					columns.put(c, new Column(t, c, type, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), usage));
				}
			}
			tables.put(t, columns);
		}
	}

	static boolean isNumber(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return true;
		default:
			return false;
		}
	}

	private static String datatype(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
			return "int16";
		case Types.INTEGER:
			return "int32";
		case Types.BIGINT:
			return "int64";
		case Types.REAL:
			return "float32";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "float64";
		case Types.DECIMAL:
			return "decimal";
		case Types.NUMERIC:
			return "numeric";
		case Types.CHAR:
			return "character";
		case Types.DATE:
			return "date";
		case Types.TIME:
			return "time";
		case Types.TIMESTAMP:
			return "dateTime";
		default:
			return "characterLength16";
		}
	}

	/** The package metadata as the report service returns it for a metadataRequest. */
	String metadata() {
		StringBuilder sb = new StringBuilder("<Metadata>");
		String ns = ref(namespace);
		sb.append(String.format("<folder name=\"%s\" _ref=\"%s\" isNamespace=\"true\" hidden=\"false\">", xml(namespace),
				xml(ns)));
		for (Map.Entry<String, Map<String, Column>> t : tables.entrySet()) {
			String qs = ns + '.' + ref(t.getKey());
			sb.append(String.format("<querySubject name=\"%s\" _ref=\"%s\" hidden=\"false\">", xml(t.getKey()), xml(qs)));
			for (Column c : t.getValue().values()) {
				sb.append(String.format(
						"<queryItem name=\"%s\" _ref=\"%s\" datatype=\"%s\" precision=\"%d\" scale=\"%d\" usage=\"%s\" hidden=\"false\"/>",
						xml(c.name), xml(qs + '.' + ref(c.name)), datatype(c.type), c.precision, c.scale, c.usage));
			}
			sb.append("</querySubject>");
		}
		sb.append("</folder>");
		sb.append(String.format("<dataSource name=\"%s\" interface=\"%s\" queryType=\"relational\"/>",
				xml(pkg.getAttribute("dataSource")), xml(pkg.getAttribute("interface"))));
		return sb.append("</Metadata>").toString();
	}

	private static String ref(String name) {
		return '[' + name.replace("]", "]]") + ']';
	}

	private static String xml(String s) {
		return StringEscapeUtils.escapeXml(s);
	}
}
