/*
 * Builds a JDBC-style catalog of a MicroStrategy project when it is constructed. Visible
 * attributes become tables in an Attributes schema. Visible metrics become columns of one shared
 * stand-alone table, or folder tables, in a Metrics schema. Reports from each configured report
 * folder become tables in a schema named after that folder. The constructor and the recursive
 * helpers walk folder listings from the client in two passes, direct items first and subfolders
 * second, carrying a Folder chain used to make names unique. Package-level helpers later add
 * attribute, metric and cube columns to existing tables, and DssDataType maps API data type codes
 * to java.sql.Types.
 */
package com.norrirex.jdbc.microstrategy;

import com.microstrategy.web.objects.WebAttribute;
import com.microstrategy.web.objects.WebAttributeForm;
import com.microstrategy.web.objects.WebFolder;
import com.microstrategy.web.objects.WebMetric;
import com.microstrategy.web.objects.WebObjectInfo;
import com.microstrategy.web.objects.WebReportDefinitionImpl;
import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * All schemas and tables are created in the constructor, so building an instance makes every
 * top-level folder listing call to the server before it returns.
 */
public class MicroStrategyCatalog extends JdbcCatalog<MicroStrategyColumn>
{
	private static final long serialVersionUID = 1L;

	/** log4j logger */
	private static final Logger LOGGER = Logger.getLogger(MicroStrategyCatalog.class);
	
	/**
	 * Fixed schema names; report schemas instead take the name of each configured report folder.
	 */
	public static final String ATTRIBUTES_SCHEMA_NAME = "Attributes";
	public static final String METRICS_SCHEMA_NAME = "Metrics";
	/**
	 * Table in the Metrics schema that collects metrics found directly in the top metrics listing
	 * rather than inside a subfolder.
	 */
	public static final String STAND_ALONE_METRICS = "Stand-alone Metrics";
	
	/** reference to the parent client */
	private final MicroStrategyClient mstrClient;
	
	/** reference to the client connection settings */
	private final MicroStrategyConnectionSettings mstrSettings;
	
	/**
	 * Load all schemas, tables and columns for client.
	 * 
	 * @param mstrClient - client used to login and query the MSTR server
	 * @throws SQLException
	 */
	public MicroStrategyCatalog(MicroStrategyClient mstrClient) throws SQLException {
		// The catalog is named after the database in the connection settings; the super call must
		// come first, so the fields below are not yet set here.
		super(mstrClient.getConnection().getConnectionSettings().getDatabase().getName());
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.<init>(%s)", this, mstrClient));
		}
		
		this.mstrClient = mstrClient;
		// The cast throws ClassCastException if the connection carries any other settings type;
		// addLinkColumn later reads the link column name from these settings.
		this.mstrSettings = (MicroStrategyConnectionSettings) this.mstrClient.getConnection().getConnectionSettings();
		
		JdbcSchema<MicroStrategyColumn> jSchema = null;
		MicroStrategyTable mstrTable = null;
		WebFolder wf = null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.<init> - loop through attributes.", this));
		}
		// loop through the attributes
		jSchema = new JdbcSchema<MicroStrategyColumn>(this, ATTRIBUTES_SCHEMA_NAME);
		// A null folder lists from the top, while the recursive helpers pass a folder object
		// instead.
		wf = this.mstrClient.getAttributes(null);
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			if (wo.isHidden()) {
				continue;
			} else if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s.<init> - new table %s.", this, wo.getDisplayName()));
			}
			// A top-level attribute gets its own table holding the link column and then one column
			// per form, named with no prefix because parentFolder is null. A folder gets an empty
			// table in the same schema, and its contents are not listed here. Any other visible
			// type aborts the whole catalog with SQLException.
			if (wo.getType() == 12) {
				// if wo is an attribute (type 12):
				// create a table w/ the attribute name and add a link column to it
				mstrTable = new MicroStrategyTable(jSchema, wo.getDisplayName(), "TABLE", TableType.attribute, wo);
				addLinkColumn(mstrTable);
				// add the attribute forms as columns to mstrTable
				addAttribute((WebAttribute)wo, null, mstrTable);
			} else if (wo.getType() == 8) {
				// if wo is a folder (type 8) then create a table w/ the folder name
				mstrTable = new MicroStrategyTable(jSchema, wo.getDisplayName(), "TABLE", TableType.attribute, wo);
			} else {
				// unexpected object
				throw new SQLException(String.format("Unexpected object %s under attributes folder.", wo));
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.<init> - loop through metrics.", this));
		}
		// loop through the metrics
		jSchema = new JdbcSchema<MicroStrategyColumn>(this, METRICS_SCHEMA_NAME);
		wf = this.mstrClient.getMetrics(null);
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			if (wo.isHidden()) {
				continue;
			}
			if (wo.getType() == 4) {
				// if wo is a metric (type 4) then add the metric to STAND_ALONE_METRICS table
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s.<init> - STAND_ALONE_METRICS table", this));
				}
				// The lookup by name makes every top-level metric share one table, which is
				// created with its link column only on the first visible metric, when the lookup
				// returns null.
				mstrTable = (MicroStrategyTable) jSchema.getTable(STAND_ALONE_METRICS);
				if (mstrTable == null) {
					mstrTable = new MicroStrategyTable(jSchema, STAND_ALONE_METRICS, "TABLE", TableType.metric, wo);
					addLinkColumn(mstrTable);
				}
				addMetric((WebMetric)wo, null, mstrTable);
			} else if (wo.getType() == 8) {
				// if wo is a folder (type 8) then create a table w/ the folder name
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s.<init> - new table %s.", this, wo.getDisplayName()));
				}
				// Folder tables are created with no columns at this point.
				mstrTable = new MicroStrategyTable(jSchema, wo.getDisplayName(), "TABLE", TableType.metric, wo);
			} else {
				// unexpected object
				throw new SQLException(String.format("Unexpected object %s under metrics folder.", wo));
			}			
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.<init> - loop through reports.", this));
		}
		// loop through the reports
		for (JdbcDataSourceConfiguration.ReportFolder rptFolder : mstrSettings.getDatabase().getReportFolders()) {
			jSchema = new JdbcSchema<MicroStrategyColumn>(this, rptFolder.getName());
			wf = this.mstrClient.getReports(rptFolder.getPath());
			for (int i = 0 ; i < wf.size() ; i++) {
				WebObjectInfo wo = wf.get(i);
				if (wo.isHidden()) {
					continue;
				} else if (wo.getType() == 3) {
					// report definition (type 3)
					addReport((WebReportDefinitionImpl)wo, null, jSchema);
				}
			}
			// Runs only after all direct reports are named, so reports in subfolders are the ones
			// that get prefixed when a name clashes; direct report entries are skipped on this
			// pass.
			if (rptFolder.isIncludeSubfolder()) {
				for (int i = 0 ; i < wf.size() ; i++) {
					WebObjectInfo wo = wf.get(i);
					if (wo.isHidden() || wo.getType() == 3) {
						continue;
					} else if (wo.getType() == 8) {
						// The chain starts at the subfolder's own name. For example, a report
						// Sales in subfolder East that clashes with a top-level Sales becomes the
						// table East-Sales.
						addReportsUnderFolder(wo, new Folder(null, wo.getDisplayName()), jSchema);
					} else {
						// unexpected object
						throw new SQLException(String.format("Unexpected object %s under metrics folder.", wo));
					}					
				}
			}
		}
	}

	/**
	 * Adds one column per form of wa to mstrTable, renaming on clashes only when parentFolder is
	 * set, that is when the attribute came from a folder walk.
	 */
	private void addAttribute(WebAttribute wa, Folder parentFolder, MicroStrategyTable mstrTable)
			throws SQLException
	{			
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addAttribute(%s, %s, %s)", this, wa, parentFolder, mstrTable));
		}
		
		for (int i = 0 ; i < wa.getForms().size() ; i++) {
			WebAttributeForm waf = wa.getForms().get(i);
			MicroStrategyColumn mstrColumn = new MicroStrategyColumn();
			// set column data type 
			DssDataType ddt = waf.hasBaseAttributeForm() ? DssDataType.fromDssType(waf.getBaseAttributeFormDataType()) : DssDataType.DssDataTypeVarChar;
			JdbcDataType jdt = JdbcDataType.createDataType(ddt.sqlType);
			mstrColumn.setDataType(jdt);
			mstrColumn.setId(waf.getID());
			mstrColumn.setParentId(wa.getID());
			mstrColumn.setColType(ColumnType.attributeForm);
			
			if (parentFolder == null) {
				// the attribute is directly under the Attributes schema
				mstrColumn.setName(waf.getDisplayName());
			} else {
				// the mstrTable obj is the folder obj
				if (waf.getDisplayName().toUpperCase().startsWith(wa.getDisplayName().toUpperCase())) {
					// form name already starts with the attribute name
					mstrColumn.setName(waf.getDisplayName());
				} else {
					// prefix the form name with the attribute name
					mstrColumn.setName(wa.getDisplayName() + " " + waf.getDisplayName());
				}
				
				// check for name conflict
				Folder folder = parentFolder;
				// Prefixes folder names from the innermost outward while the name is taken. With
				// chain A > B and Year ID taken, it tries B-Year ID, then A-B-Year ID.
				while (folder != null && mstrTable.getColumn(mstrColumn.getName()) != null) {
					// duplicate column name: prefix with the folder ancestry
					mstrColumn.setName(folder.name + "-" + mstrColumn.getName());
					folder = folder.parent;
				}
				String baseName = mstrColumn.getName();
				// If every folder prefix still clashes, numeric suffixes from 2 are tried:
				// A-B-Year ID-2, then -3, until one is free.
				for (int n = 2 ; mstrTable.getColumn(mstrColumn.getName()) != null ; n++) {
					mstrColumn.setName(baseName + "-" + n);
				}
			}
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s.addAttribute() - map attribute form %s to column %s.", this, waf, mstrColumn));
			}
			mstrTable.addColumn(mstrColumn);
		}
	}

	/**
	 * Package-level entry that starts a new Folder chain rooted at the given folder's display
	 * name.
	 */
	void addAttributesUnderFolder(WebObjectInfo mstrFolder, MicroStrategyTable mstrTable) throws SQLException
	{
		addAttributesUnderFolder(mstrFolder, new Folder(null, mstrFolder.getDisplayName()), mstrTable);
	}
	
	private void addAttributesUnderFolder(WebObjectInfo f, Folder parentFolder, MicroStrategyTable mstrTable)
		throws SQLException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addAttributes(%s, %s, %s)", this, f, parentFolder, mstrTable));
		}

		// wf contains attributes and folders		
		WebFolder wf = mstrClient.getAttributes(f);
		
		// loop through the attributes first and add attribute columns to mstrTable
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			// First pass: direct attributes claim names before anything found in deeper folders.
			if (wo.isHidden() || wo.getType() != 12) {
				continue;
			}
			addAttribute((WebAttribute)wo, parentFolder, mstrTable);
		}
		// loop through the folders next and call addAttributesUnderFolder() again
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			// Second pass recurses into subfolders, extending the chain with f's display name; any
			// visible object that is neither an attribute nor a folder throws.
			if (wo.isHidden() || wo.getType() == 12) {
				continue;
			} else if (wo.getType() == 8) {
				addAttributesUnderFolder(wo, new Folder(parentFolder, f.getDisplayName()), mstrTable);
			} else {
				// unexpected object
				throw new SQLException(String.format("Unexpected object %s under attributes folder.", wo));
			}			
		}
	}
	
	/**
	 * Builds a single DOUBLE metric column with the metric's display name and adds it to
	 * mstrTable, renaming on clashes the same way as attribute forms.
	 */
	private void addMetric(WebMetric wm, Folder parentFolder, MicroStrategyTable mstrTable) throws SQLException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addMetric(%s, %s, %s)", this, wm, parentFolder, mstrTable));
		}
		
		MicroStrategyColumn mstrColumn = new MicroStrategyColumn();
		// create column name
		mstrColumn.setName(wm.getDisplayName());
		// all metrics are DOUBLE
		mstrColumn.setDataType(JdbcDataType.DT_DOUBLE);
		mstrColumn.setId(wm.getID());
		// Metric columns carry an empty parent id, whereas attribute form columns carry their
		// attribute's id.
		mstrColumn.setParentId("");
		mstrColumn.setColType(ColumnType.metric);
		
		// Top-level metrics in the stand-alone table (null parentFolder) are added under their
		// plain name with no clash check.
		if (parentFolder != null) {
			// check for name conflict
			while (parentFolder != null && mstrTable.getColumn(mstrColumn.getName()) != null) {
				// duplicate column name: prefix with the folder ancestry
				mstrColumn.setName(parentFolder.name + "-" + mstrColumn.getName());
				// Reassigns only the local parameter, so the caller's Folder chain is left
				// unchanged.
				parentFolder = parentFolder.parent;
			}
			String baseName = mstrColumn.getName();
			for (int n = 2 ; mstrTable.getColumn(mstrColumn.getName()) != null ; n++) {
				mstrColumn.setName(baseName + "-" + n);
			}
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addMetric() - map metric %s to column %s.", this, wm, mstrColumn));
		}
		mstrTable.addColumn(mstrColumn);
	}
	
	/**
	 * Package-level entry mirroring addAttributesUnderFolder for metrics.
	 */
	void addMetricsUnderFolder(WebObjectInfo mstrFolder, MicroStrategyTable mstrTable) throws SQLException
	{
		addMetricsUnderFolder(mstrFolder, new Folder(null, mstrFolder.getDisplayName()), mstrTable);
	}
	
	private void addMetricsUnderFolder(WebObjectInfo f, Folder parentFolder, MicroStrategyTable mstrTable)
		throws SQLException
	{
		// wf contains metrics and folders
		WebFolder wf = mstrClient.getMetrics(f);
		
		// loop through the metrics first
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			// First pass adds the visible metrics in this folder before any subfolder is visited.
			if (wo.isHidden() || wo.getType() != 4) {
				continue;
			} else if (wo.getType() == 4) {
				addMetric((WebMetric)wo, parentFolder, mstrTable);
			}
		}
		// loop through the folders next
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			// Second pass recurses into subfolders; the error reports only the class name of the
			// unexpected object.
			if (wo.isHidden() || wo.getType() == 4) {
				continue;
			} else if (wo.getType() == 8) {
				addMetricsUnderFolder(wo, new Folder(parentFolder, f.getDisplayName()), mstrTable);
			} else {
				// unexpected object
				throw new SQLException(String.format("Unexpected object %s under metrics folder.", wo.getClass().getName()));
			}					
		}
	}
	
	/**
	 * Creates one table for a report in jSchema, with a name made unique within that schema; no
	 * columns are added here.
	 */
	private void addReport(WebReportDefinitionImpl rpt, Folder parentFolder, JdbcSchema<MicroStrategyColumn> jSchema)
			throws SQLException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addReport(%s, %s, %s)", this, rpt, parentFolder, jSchema));
		}

		String tblName = rpt.getDisplayName();
		// Same clash rule as columns, but checked against table names in the schema: folder
		// prefixes from the innermost outward, then numeric suffixes from 2.
		while (parentFolder != null && jSchema.getTable(tblName) != null) {
			tblName = parentFolder.name + "-" + tblName;
			parentFolder = parentFolder.parent;
		}
		String baseName = tblName;
		for (int n = 2 ; jSchema.getTable(tblName) != null ; n++) {
			tblName = baseName + "-" + n;
		}
		// subtype 776 is a cube
		TableType tt = rpt.getSubType() == 776 ? TableType.cube : TableType.report;
		
		// Subtype decides whether the table is typed as a cube or as a report.
		MicroStrategyTable mstrTable = new MicroStrategyTable(jSchema, tblName, "TABLE", tt, rpt);
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addReport() - map report %s to table %s.", this, rpt, mstrTable));
		}
	}
	
	/**
	 * Recursive walk of a report folder: reports first, so they get names before nested ones, then
	 * subfolders; any other visible type throws.
	 */
	private void addReportsUnderFolder(WebObjectInfo f, Folder parentFolder, JdbcSchema<MicroStrategyColumn> jSchema)
		throws SQLException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addReportdUnderFolder(%s, %s, %s)", this, f, parentFolder, jSchema));
		}
		
		// wf contains reports and folders
		WebFolder wf = mstrClient.getReports(f);
		
		// loop through the reports first
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			if (wo.isHidden() || wo.getType() != 3) {
				continue;
			} else if (wo.getType() == 3) {
				addReport((WebReportDefinitionImpl)wo, parentFolder, jSchema);
			}
		}
		
		// loop through the folders next
		for (int i = 0 ; i < wf.size() ; i++) {
			WebObjectInfo wo = wf.get(i);
			if (wo.isHidden() || wo.getType() == 3) {
				continue;
			} else if (wo.getType() == 8) {
				addReportsUnderFolder(wo, new Folder(parentFolder, f.getDisplayName()), jSchema);
			} else {
				// unexpected object
				throw new SQLException(String.format("Unexpected object %s with report search result.", wo.getClass().getName()));
			}				
		}
	}
	
	/**
	 * Copies the columns returned by the client into mstrTable in list order, without any
	 * renaming.
	 */
	void addCubeColumns(WebObjectInfo mstrObj, MicroStrategyTable mstrTable)
		throws SQLException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.addCubeColumns(%s, %s)", this, mstrObj, mstrTable));
		}
		
		List<MicroStrategyColumn> columns = mstrClient.getCubeColumns(mstrObj);
		for (MicroStrategyColumn c : columns) {
			mstrTable.addColumn(c);
		}
	}

	/**
	 * Builds an attribute form column with the same name and type rules as addAttribute's folder
	 * case, but with no clash check and without adding it to any table.
	 */
	static MicroStrategyColumn createColumn(WebAttribute wa, WebAttributeForm waf) throws SQLException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.createColumn(%s, %s)", MicroStrategyCatalog.class.getSimpleName(), wa, waf));
		}
		
		MicroStrategyColumn mstrColumn = new MicroStrategyColumn();
		// create column name
		if (waf.getDisplayName().toUpperCase().startsWith(wa.getDisplayName().toUpperCase()))
			// form name already starts with the attribute name
			mstrColumn.setName(waf.getDisplayName());
		else
			// prefix the form name with the attribute name
			mstrColumn.setName(wa.getDisplayName() + " " + waf.getDisplayName());
		// set column data type 
		DssDataType ddt = waf.hasBaseAttributeForm() ? DssDataType.fromDssType(waf.getBaseAttributeFormDataType()) : DssDataType.DssDataTypeVarChar;
		JdbcDataType jdt = JdbcDataType.createDataType(ddt.sqlType);
		mstrColumn.setDataType(jdt);
		mstrColumn.setId(waf.getID());
		mstrColumn.setParentId(wa.getID());
		mstrColumn.setColType(ColumnType.attributeForm);
		return mstrColumn;
	}

	/**
	 * Metric counterpart of createColumn: DOUBLE type, empty parent id, not attached to a table.
	 */
	static MicroStrategyColumn createColumn(WebMetric wm) throws SQLException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s.createColumn(%s)", MicroStrategyCatalog.class.getSimpleName(), wm));
		}
		
		MicroStrategyColumn mstrColumn = new MicroStrategyColumn();
		// create column name
		mstrColumn.setName(wm.getDisplayName());
		// all metrics are DOUBLE
		mstrColumn.setDataType(JdbcDataType.createDataType(Types.DOUBLE));
		mstrColumn.setId(wm.getID());
		mstrColumn.setParentId("");
		mstrColumn.setColType(ColumnType.metric);
		return mstrColumn;
	}

	/**
	 * Gives every attribute table and the stand-alone metrics table an INTEGER column named from
	 * the server settings and typed as a metric column. The table goes to the column's
	 * constructor, and addColumn is not called here.
	 */
	void addLinkColumn(MicroStrategyTable table) throws SQLException
	{
		new MicroStrategyColumn(table, mstrSettings.getServer().getLinkColumnName(), JdbcDataType.createDataType(Types.INTEGER),
				"1", "", ColumnType.metric);
	}

	/**
	 * System table typed as an attribute table so it has a MicroStrategy table type like the
	 * catalog's other tables.
	 */
	@Override
	protected JdbcTable<MicroStrategyColumn> createSystemTable() throws SQLException
	{
		MicroStrategyTable mstrTbl = new MicroStrategyTable();
		mstrTbl.setMicroStrategyTableType(TableType.attribute);
		return mstrTbl;
	}

	/**
	 * Rewraps the base class column as a MicroStrategyColumn, keeping its name and data type, with
	 * no table, empty strings and metric type.
	 */
	@Override
	protected MicroStrategyColumn createXColumn() throws SQLException
	{
		JdbcColumn c = super.createXColumn();
		return new MicroStrategyColumn(null, c.getName(), c.getDataType(), "", "", ColumnType.metric);
	}

	/**
	 * Same rewrapping as createXColumn, applied to the base database column.
	 */
	@Override
	protected MicroStrategyColumn createDatabaseColumn() throws SQLException
	{
		JdbcColumn c = super.createDatabaseColumn();
		return new MicroStrategyColumn(null, c.getName(), c.getDataType(), "", "", ColumnType.metric);
	}

	/**
	 * Singly linked folder path from the innermost folder back to the root; the clash-renaming
	 * loops read name first, then follow parent.
	 */
	private static class Folder {
		Folder parent;
		String name;
		
		private Folder(Folder parent, String name)
		{
			this.parent = parent;
			this.name = name;
		}

		/**
		 * Two folders are equal when their names and every ancestor name match case-insensitively
		 * and both chains have the same length; null names match only null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Folder that = (Folder) obj;
			if (this.name == null) {
				if (that.name != null) {
					return false;
				}
			} else if (!this.name.equalsIgnoreCase(that.name)) {
				return false;
			}
			
			Folder f1 = this.parent;
			Folder f2 = that.parent;
			// Walks both ancestor chains in step, failing when that's chain ends first or a name
			// differs.
			while (f1 != null) {
				if (f2 == null) {
					return false;
				}
				
				if (f1.name == null) {
					if (f2.name != null) {
						return false;
					}
				} else if (!f1.name.equalsIgnoreCase(f2.name)) {
					return false;
				}
				f1 = f1.parent;
				f2 = f2.parent;
			}
			
			// That's chain is longer than this one's.
			if (f2 != null) {
				return false;
			}
			
			return true;
		}

		/**
		 * Uses uppercase names to stay in line with equalsIgnoreCase, folding each ancestor in
		 * with factor 31, innermost first.
		 */
		@Override
		public int hashCode() {
			int i = this.name == null ? 0 : this.name.toUpperCase().hashCode();
			for (Folder f = this.parent ; f != null ; f = f.parent) {
				i = i * 31 + (f.name == null ? 0 : f.name.toUpperCase().hashCode());
			}
			return i;
		}

		/**
		 * Prints root first: Folder(Folder(null, "A"), "B") gives " > A > B".
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(" > ").append(this.name);
			for (Folder p = this.parent ; p != null ; p = p.parent) {
				sb.insert(0, " > " + p.name);
			}
			return sb.toString();
		}
		
	}
	/**
	 * Maps MicroStrategy data types to java.sql.Types codes; several distinct types, such as
	 * binary, boolean and pattern, all collapse to VARCHAR.
	 */
	public enum DssDataType
	{
		DssDataTypeBigDecimal(Types.DECIMAL),
		DssDataTypeBinary(Types.VARCHAR),
		DssDataTypeBool(Types.VARCHAR),
		DssDataTypeCellFormatData(Types.VARCHAR),
		DssDataTypeChar(Types.CHAR),
		DssDataTypeDate(Types.DATE),
		DssDataTypeDecimal(Types.DECIMAL),
		DssDataTypeDouble(Types.DOUBLE),
		DssDataTypeFloat(Types.REAL),
		DssDataTypeInt64(Types.BIGINT),
		DssDataTypeInteger(Types.INTEGER),
		DssDataTypeLong(Types.BIGINT),
		DssDataTypeLongVarBin(Types.VARCHAR),
		DssDataTypeLongVarChar(Types.VARCHAR),
		DssDataTypeMBChar(Types.VARCHAR),
		DssDataTypeNumeric(Types.NUMERIC),
		DssDataTypePattern(Types.VARCHAR),
		DssDataTypeReal(Types.REAL),
		DssDataTypeReserved(Types.VARCHAR),
		DssDataTypeShort(Types.SMALLINT),
		DssDataTypeTime(Types.TIME),
		DssDataTypeTimeStamp(Types.TIMESTAMP),
		DssDataTypeUnknown(Integer.MAX_VALUE),
		DssDataTypeUnsigned(Types.BIGINT),
		DssDataTypeVarBin(Types.VARCHAR),
		DssDataTypeVarChar(Types.VARCHAR),
		DssDataTypeNChar(Types.NCHAR),
		DssDataTypeNVarChar(Types.NVARCHAR);
		
		/**
		 * java.sql.Types code handed to JdbcDataType.createDataType by addAttribute and
		 * createColumn.
		 */
		int sqlType;
		/**
		 * Built once in the static block below; each key appears once, so every code maps to
		 * exactly one constant.
		 */
		private static Map<Integer, DssDataType> dssMap = new HashMap<Integer, MicroStrategyCatalog.DssDataType>();
		// keys are the DSS data type codes reported by the MSTR api
		static {
			dssMap.put(new Integer(30), DssDataTypeBigDecimal);
			dssMap.put(new Integer(11), DssDataTypeBinary);
			dssMap.put(new Integer(24), DssDataTypeBool);
			dssMap.put(new Integer(31), DssDataTypeCellFormatData);
			dssMap.put(new Integer(8), DssDataTypeChar);
			dssMap.put(new Integer(14), DssDataTypeDate);
			dssMap.put(new Integer(4), DssDataTypeDecimal);
			dssMap.put(new Integer(6), DssDataTypeDouble);
			dssMap.put(new Integer(7), DssDataTypeFloat);
			dssMap.put(new Integer(34), DssDataTypeInt64);
			dssMap.put(new Integer(1), DssDataTypeInteger);
			dssMap.put(new Integer(22), DssDataTypeLong);
			dssMap.put(new Integer(13), DssDataTypeLongVarBin);
			dssMap.put(new Integer(10), DssDataTypeLongVarChar);
			dssMap.put(new Integer(23), DssDataTypeMBChar);
			dssMap.put(new Integer(3), DssDataTypeNumeric);
			dssMap.put(new Integer(25), DssDataTypePattern);
			dssMap.put(new Integer(5), DssDataTypeReal);
			dssMap.put(new Integer(0), DssDataTypeReserved);
			dssMap.put(new Integer(21), DssDataTypeShort);
			dssMap.put(new Integer(15), DssDataTypeTime);
			dssMap.put(new Integer(16), DssDataTypeTimeStamp);
			dssMap.put(new Integer(-1), DssDataTypeUnknown);
			dssMap.put(new Integer(2), DssDataTypeUnsigned);
			dssMap.put(new Integer(12), DssDataTypeVarBin);
			dssMap.put(new Integer(9), DssDataTypeVarChar);
			dssMap.put(new Integer(17), DssDataTypeNChar);
			dssMap.put(new Integer(18), DssDataTypeNVarChar);			
		}
		DssDataType(int sqlType)
		{
			this.sqlType = sqlType;
		}
		/**
		 * Looks up a type code: 9 gives DssDataTypeVarChar, whose sqlType is Types.VARCHAR, while
		 * a code absent from the map, such as 19, throws IllegalArgumentException.
		 */
		static DssDataType fromDssType(int dssType) {
			DssDataType dt = dssMap.get(new Integer(dssType));
			if (dt == null) {
				throw new IllegalArgumentException(String.format("Invalid DSS Data Type %d.", dssType));
			}
			return dt;
		}
	}
}
