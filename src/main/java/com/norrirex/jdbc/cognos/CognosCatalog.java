package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.cognos.developer.schemas.bibus._3.Module;
import com.cognos.developer.schemas.bibus._3.Report;
import com.cognos.developer.schemas.bibus._3.ReportView;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3._package;
import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The catalog of a Cognos database: the package (or data module) and the configured report folders, as schemas,
 * tables and columns.
 * <ul>
 * <li>Every namespace of the package is a schema named after it, so that <code>[schema].[table]</code> is a valid
 * reference. Folders are flattened into their namespace (<code>mapSchemaFrom="PACKAGE"</code>), or are schemas of
 * their own (<code>mapSchemaFrom="MODEL"</code>); a flattened table takes its folder's name as a prefix when
 * <code>prependFolderName</code> is set or its name is taken.</li>
 * <li>Query subjects, filters, dimensions (one table per hierarchy) and measure dimensions are tables; the
 * calculations of a namespace are the columns of its calculations table. Every table except report tables has the
 * link column, whose expression is <code>1</code>.</li>
 * <li>Every configured report folder is a schema with a table per report, report view and query in it (or, with
 * sub-folders, below it); their columns are added when a report is run.</li>
 * </ul>
 * Hidden objects are left out.
 */
public class CognosCatalog extends JdbcCatalog<CognosColumn> implements AutoCloseable {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(CognosCatalog.class);
	/**
	 * Joins folder names, and level and property names, e.g. folder "Orders" in "Sales" gives
	 * "Sales-Orders".
	 */
	private static final String FOLDER_SEPARATOR = "-";
	private static final Pattern MODULE_NAME = Pattern.compile("/module\\[@name='(.*)'\\]$");
	private static final Pattern LAST_NAME = Pattern.compile("\\[@name='([^/]*)'\\]$");

	/** The interface of the package's data source, as far as report specifications depend on it. */
	enum DataSourceInterface {
		SQL, DB2, Oracle, Other
	}

	private DataSourceQueryType queryType = DataSourceQueryType.relational;
	private DataSourceInterface dsInterface = DataSourceInterface.Other;
	private final String linkColumnName;
	private final String calculationsTableName;
	private final boolean schemaPerFolder;
	private final boolean prependFolderName;

	CognosCatalog(CognosClient client) throws Exception {
		super(client.getConnectionSettings().getDatabase().getName());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.<init>(%s)", this, client));
		}

		CognosDataSourceConfiguration.Server server = client.getConnectionSettings().getServer();
		CognosDataSourceConfiguration.Database db = client.getConnectionSettings().getDatabase();
		this.linkColumnName = server.getLinkColumnName();
		this.calculationsTableName = server.getCalculationsTableName();
		// Any value but MODEL, ignoring case and null included, flattens folders into their
		// namespace.
		this.schemaPerFolder = "MODEL".equalsIgnoreCase(server.getMapSchemaFrom());
		this.prependFolderName = server.getPrependFolderName();

		// a personal database has no package
		if (db.getPackage() == null) {
			// Without a package the catalog gets neither model schemas nor report schemas.
			return;
		}

		BaseClass pkg = client._getPackageOrModule();
		StringProp group = pkg instanceof _package ? ((_package) pkg).getRoutingServerGroup() : ((Module) pkg).getRoutingServerGroup();
		// A blank routing server group is stored as null.
		db.setRoutingSrvGroup(group == null || group.getValue() == null || group.getValue().trim().isEmpty() ? null : group.getValue());

		if (pkg instanceof Module) {
			db.setModelPath(db.getPackage());
			loadModule(db.getPackage(), client._getModuleJson());
		} else {
			db.setModelPath(client._getModel().getSearchPath().getValue());
			loadPackage(client._getPackageXml());
		}

		// Reports are read after the model, so a report folder named like a namespace shares that
		// schema.
		loadReports(db, client._getFld2Rpts());
	}

	DataSourceQueryType getDataSourceQueryType() {
		return queryType;
	}

	DataSourceInterface getDataSourceInterface() {
		return dsInterface;
	}

	@Override
	public void close() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.close()", this));
		}
	}

	@Override
	protected JdbcTable<CognosColumn> createSystemTable() throws SQLException {
		CognosTable t = new CognosTable();
		t.setCognosTableType(TableType.querySubject);
		return t;
	}

	@Override
	protected CognosColumn createXColumn() throws SQLException {
		JdbcColumn c = super.createXColumn();
		// Level -1 marks a column that belongs to no hierarchy level.
		return new CognosColumn(null, c.getName(), c.getDataType(), "", ColumnUsage.attribute, ColumnType.queryItem, -1);
	}

	@Override
	protected CognosColumn createDatabaseColumn() throws SQLException {
		JdbcColumn c = super.createDatabaseColumn();
		return new CognosColumn(null, c.getName(), c.getDataType(), "", ColumnUsage.attribute, ColumnType.queryItem, -1);
	}

	/** Reads the package metadata: the data source, then the namespaces and what they hold. */
	private void loadPackage(String metadataXml) throws Exception {
		if (metadataXml == null) {
			throw new SQLException("The package metadata is empty.");
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External entities and DTDs are switched off, so parsing reads nothing beyond the given
		// text.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = dbf.newDocumentBuilder()
				.parse(new InputSource(new StringReader(metadataXml))).getDocumentElement();
		Element ds = find(root, "dataSource");
		if (ds != null) {
			queryType = "multidimensional".equalsIgnoreCase(prop(ds, "queryType")) ? DataSourceQueryType.multidimensional
					: DataSourceQueryType.relational;
			// A missing interface becomes "NULL" and so maps to Other.
			String code = String.valueOf(prop(ds, "interface")).toUpperCase();
			dsInterface = code.equals("SS") || code.equals("MS") ? DataSourceInterface.SQL
					: code.equals("D2") ? DataSourceInterface.DB2 : code.equals("OR") ? DataSourceInterface.Oracle
							: DataSourceInterface.Other;
		}
		loadObjects(root, null, null);
	}

	private void loadObjects(Element parent, JdbcSchema<CognosColumn> schema, String folder) throws SQLException {
		for (Element e : children(parent)) {
			// A hidden object is skipped together with everything below it.
			if ("true".equalsIgnoreCase(prop(e, "hidden"))) {
				continue;
			}
			String name = prop(e, "name");
			switch (localName(e)) {
			case "folder":
				// A namespace folder, or any folder under MODEL, becomes its own schema and starts
				// without a folder prefix.
				if ("true".equalsIgnoreCase(prop(e, "isNamespace")) || schemaPerFolder) {
					loadObjects(e, schema(name), null);
				} else {
					loadObjects(e, schema, folder == null ? name : folder + FOLDER_SEPARATOR + name);
				}
				break;
			case "querySubject":
				CognosTable qs = table(schema, name, folder, TableType.querySubject);
				if (qs != null) {
					addQueryItems(qs, e);
				}
				break;
			case "filter":
				table(schema, name, folder, TableType.filter);
				break;
			case "calculation":
				// A calculation outside any namespace goes to the schema named after the catalog.
				// The calculations table is made on the first calculation, takes no folder prefix,
				// and is shared by all calculations of the schema.
				CognosTable calcs = (CognosTable) schema(schema).getTable(calculationsTableName);
				if (calcs == null) {
					calcs = table(schema, calculationsTableName, null, TableType.calculations);
				}
				addColumn(calcs, e, name, ColumnType.calculation, -1);
				break;
			case "dimension":
				if ("measure".equalsIgnoreCase(prop(e, "type"))) {
					// If the name is taken, measures is null and every measure of the dimension is
					// left out.
					CognosTable measures = table(schema, name, folder, TableType.dimension);
					for (Element m : descendants(e, "measure")) {
						if (measures != null && !"true".equalsIgnoreCase(prop(m, "hidden"))) {
							addColumn(measures, m, prop(m, "name"), ColumnType.measure, -1);
						}
					}
				} else {
					for (Element h : descendants(e, "hierarchy")) {
						loadHierarchy(schema, h, folder);
					}
				}
				break;
			default:
				// a wrapper of model objects, the data source or a property
				loadObjects(e, schema, folder);
			}
		}
	}

	/** A hierarchy: its own column, a column per level (numbered from the top) and per level property. */
	private void loadHierarchy(JdbcSchema<CognosColumn> schema, Element h, String folder) throws SQLException {
		CognosTable t = table(schema, prop(h, "name"), folder, TableType.hierarchy);
		if (t == null) {
			return;
		}
		// The hierarchy column is level 0; levels count from 1.
		new CognosColumn(t, prop(h, "name"), JdbcDataType.createDataType(Types.VARCHAR), prop(h, "_ref"), ColumnUsage.attribute,
				ColumnType.hierarchy, 0);
		int level = 0;
		for (Element l : descendants(h, "level")) {
			// Hidden and skipped levels are counted too, so a level's number is its position in
			// the hierarchy: with the second level hidden, the third is still 3.
			level++;
			// A level whose name is already a column is left out together with its properties.
			if (!"true".equalsIgnoreCase(prop(l, "hidden")) && t.getColumn(prop(l, "name")) == null) {
				new CognosColumn(t, prop(l, "name"), JdbcDataType.createDataType(Types.VARCHAR), prop(l, "_ref"),
						ColumnUsage.attribute, ColumnType.level, level);
				for (Element qi : descendants(l, "queryItem")) {
					if (!"true".equalsIgnoreCase(prop(qi, "hidden"))) {
						// A property whose name is taken gets its level as a prefix, e.g.
						// "Year-Name". If that name is taken as well, addColumn leaves the
						// property out.
						addColumn(t, qi, t.getColumn(prop(qi, "name")) == null ? prop(qi, "name")
								: prop(l, "name") + FOLDER_SEPARATOR + prop(qi, "name"), ColumnType.levelProperty, level);
					}
				}
			}
		}
	}

	/** The query items of a query subject, those of query item folders included. */
	private void addQueryItems(CognosTable t, Element parent) throws SQLException {
		for (Element qi : descendants(parent, "queryItem")) {
			if (!"true".equalsIgnoreCase(prop(qi, "hidden"))) {
				addColumn(t, qi, prop(qi, "name"), ColumnType.queryItem, -1);
			}
		}
	}

	private void addColumn(CognosTable t, Element e, String name, ColumnType type, int level) throws SQLException {
		// The first definition wins.
		if (t.getColumn(name) != null) {
			LOGGER.warn(String.format("%s: column %s of %s is defined twice, the second is left out.", this, name, t));
			return;
		}
		String datatype = prop(e, "datatype");
		// A missing or unrecognised datatype becomes the UNKNOWN SQL type.
		int sqlType = datatype != null && CognosDataType.isValid(datatype) ? CognosUtils.fromCognosDataType(datatype)
				: CognosDataType.UNKNOWN.sqlType();
		int precision = toInt(prop(e, "precision"));
		ColumnUsage usage = type == ColumnType.measure ? ColumnUsage.fact : usage(prop(e, "usage"));
		// Size and scale are used only when precision is a positive number. A missing scale is
		// passed as -1.
		new CognosColumn(t, name, precision > 0 ? JdbcDataType.createDataType(sqlType, precision, toInt(prop(e, "scale")))
				: JdbcDataType.createDataType(sqlType), prop(e, "_ref"), usage, type, level);
	}

	/**
	 * Reads a data module's metadata: one schema named after the module, a table per query subject, a column per
	 * query item (those of query item folders included), referenced as [query subject].[query item].
	 */
	@SuppressWarnings("unchecked")
	private void loadModule(String modulePath, String json) throws Exception {
		Matcher m = MODULE_NAME.matcher(modulePath);
		JdbcSchema<CognosColumn> schema = schema(m.find() ? m.group(1) : getName());
		ScriptEngine js = new ScriptEngineManager().getEngineByName("javascript");
		// the text is parsed as data, never evaluated as script
		Bindings bindings = js.createBindings();
		// The text is passed in as a binding, never joined into the script, so it is parsed and
		// not run.
		bindings.put("json", json);
		Map<String, Object> module = (Map<String, Object>) js.eval("Java.asJSONCompatible(JSON.parse(json))", bindings);
		DefaultDBHelper types = new DefaultDBHelper();
		for (Map<String, Object> qs : list(module.get("querySubject"))) {
			if (Boolean.TRUE.equals(qs.get("hidden"))) {
				continue;
			}
			String qsId = (String) qs.get("identifier");
			CognosTable t = table(schema, label(qs), null, TableType.querySubject);
			List<Map<String, Object>> items = new ArrayList<>(list(qs.get("item")));
			// Folder items are appended to the list as it is walked, which flattens nested folders
			// of any depth. This needs an index loop: an iterator would fail on the growing list.
			// A null table skips all items.
			for (int i = 0; t != null && i < items.size(); i++) {
				Map<String, Object> folder = (Map<String, Object>) items.get(i).get("queryItemFolder");
				if (folder != null) {
					items.addAll(list(folder.get("item")));
				}
				Map<String, Object> qi = (Map<String, Object>) items.get(i).get("queryItem");
				if (qi == null || Boolean.TRUE.equals(qi.get("hidden")) || t.getColumn(label(qi)) != null) {
					continue;
				}
				String datatype = String.valueOf(qi.get("datatype")).trim();
				JdbcDataType jdt = JdbcDataType.createDataType(CognosDataType.UNKNOWN.sqlType());
				// "DECIMAL(10,2)" gives the name DECIMAL and the arguments "10,2"; "VARCHAR" gives
				// no arguments.
				Matcher dt = Pattern.compile("(\\w+)\\s*(?:\\((.*)\\))?").matcher(datatype);
				Integer type = dt.matches() ? types.getTypeByName(dt.group(1)) : null;
				if (type != null && CognosDataType.isValid(type)) {
					jdt = dt.group(2) == null ? JdbcDataType.createDataType(type) : types.getTypeByTypeName(dt.group(1), dt.group(2));
				}
				// Closing brackets in identifiers are doubled, e.g. "a]b" becomes [a]]b].
				new CognosColumn(t, label(qi), jdt, String.format("[%s].[%s]", escape(qsId), escape((String) qi.get("identifier"))),
						usage((String) qi.get("usage")), ColumnType.queryItem, -1);
			}
		}
	}

	/** A schema per configured report folder, a table per report found in or below it. */
	private void loadReports(CognosDataSourceConfiguration.Database db, TreeMap<String, List<BaseReport>> fld2Rpts)
			throws SQLException {
		for (JdbcDataSourceConfiguration.ReportFolder f : db.getReportFolders()) {
			JdbcSchema<CognosColumn> schema = schema(f.getName());
			// A configured folder without reports still gets an empty schema.
			for (BaseReport r : fld2Rpts.getOrDefault(f.getName(), new ArrayList<>())) {
				BaseClass parent = r.getParent() == null || r.getParent().getValue() == null
						|| r.getParent().getValue().length == 0 ? null : r.getParent().getValue()[0];
				// A report directly in the configured folder gets no prefix. One in a sub-folder
				// is prefixed with that sub-folder's name only. Paths are compared ignoring case.
				String folder = parent == null || parent.getSearchPath() == null
						|| f.getPath().equalsIgnoreCase(parent.getSearchPath().getValue()) ? null : nameOf(parent);
				TableType type = r instanceof Report ? TableType.report : r instanceof ReportView ? TableType.reportView
						: TableType.query;
				CognosTable t = table(schema, r.getDefaultName().getValue(), folder, type);
				if (t != null) {
					// The report is kept so it can be run later; its columns are added then.
					t.setReport(r);
				}
			}
		}
	}

	private JdbcSchema<CognosColumn> schema(String name) throws SQLException {
		JdbcSchema<CognosColumn> s = getSchema(name);
		// The constructor adds the new schema to this catalog.
		return s != null ? s : new JdbcSchema<CognosColumn>(this, name);
	}

	/** The schema of objects outside any namespace: named after the catalog. */
	private JdbcSchema<CognosColumn> schema(JdbcSchema<CognosColumn> schema) throws SQLException {
		return schema != null ? schema : schema(getName());
	}

	/**
	 * A new table; in a folder flattened into the schema its name takes the folder as a prefix when
	 * prependFolderName is set or the name is taken. Null when the name is taken all the same.
	 */
	private CognosTable table(JdbcSchema<CognosColumn> schema, String name, String folder, TableType type)
			throws SQLException {
		schema = schema(schema);
		// E.g. "Orders" in folder "Sales" becomes "Sales-Orders" when the option is set or
		// "Orders" is taken.
		if (folder != null && (prependFolderName || schema.getTable(name) != null)) {
			name = folder + FOLDER_SEPARATOR + name;
		}
		if (schema.getTable(name) != null) {
			LOGGER.warn(String.format("%s: table %s of %s is defined twice, the second is left out.", this, name, schema));
			return null;
		}
		CognosTable t = new CognosTable(schema, name, JdbcCatalog.TABLE, type);
		// Report tables get no link column.
		if (!type.isReport()) {
			new CognosColumn(t, linkColumnName, JdbcDataType.createDataType(Types.INTEGER), "1", ColumnUsage.attribute,
					ColumnType.queryItem, -1);
		}
		return t;
	}

	/** The name of an object: its default name, or else the last name of its search path. */
	private static String nameOf(BaseClass bc) {
		if (bc.getDefaultName() != null && bc.getDefaultName().getValue() != null) {
			return bc.getDefaultName().getValue();
		}
		Matcher m = LAST_NAME.matcher(bc.getSearchPath().getValue());
		// Without a matching name step, the whole search path is the name.
		return m.find() ? m.group(1) : bc.getSearchPath().getValue();
	}

	private static ColumnUsage usage(String usage) {
		for (ColumnUsage u : ColumnUsage.values()) {
			if (u.name().equalsIgnoreCase(usage)) {
				return u;
			}
		}
		return ColumnUsage.unknown;
	}

	private static int toInt(String s) {
		try {
			// Missing or non-numeric text gives -1.
			return s == null ? -1 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String escape(String name) {
		return name.replace("]", "]]");
	}

	private static String label(Map<String, Object> o) {
		return o.get("label") != null ? (String) o.get("label") : (String) o.get("identifier");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object o) {
		// Anything but a list, null included, reads as empty.
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
	}

	/** A property of a metadata object: its attribute, or else the text of its child element of that name. */
	private static String prop(Element e, String name) {
		if (e.hasAttribute(name)) {
			return e.getAttribute(name);
		}
		for (Element c : children(e)) {
			// Only a child element with no child elements counts as a property, so a nested object
			// of the same name is not mistaken for one.
			if (localName(c).equals(name) && children(c).isEmpty()) {
				return c.getTextContent();
			}
		}
		return null;
	}

	private static String localName(Node n) {
		// Drops a namespace prefix; with no colon, indexOf gives -1 and the whole name is kept.
		return n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
	}

	private static List<Element> children(Element parent) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				l.add((Element) n);
			}
		}
		return l;
	}

	/** The elements of that local name below parent, in document order, without those below a match. */
	private static List<Element> descendants(Element parent, String name) {
		List<Element> l = new ArrayList<>();
		for (Element c : children(parent)) {
			if (localName(c).equals(name)) {
				l.add(c);
			} else {
				// The search does not go below a match, so nested elements of the same name are
				// not returned twice.
				l.addAll(descendants(c, name));
			}
		}
		return l;
	}

	private static Element find(Element parent, String name) {
		List<Element> l = descendants(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}
}
