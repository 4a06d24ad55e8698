/*
 * Answers JDBC metadata queries from an in-memory catalog model by writing each matching catalog,
 * schema, table or column entry as one tab-separated, newline-terminated line of text and wrapping
 * that text in a CsvResultSet. Each call also builds a JdbcResultSetMetaData that fixes the column
 * names and types of its result. The listing methods turn their name-pattern arguments into
 * regexes with SQLUtils.getPattern and walk the catalog, then its schemas, then their tables, then
 * their columns. The catalog is read anew on every call and nothing is cached, so results follow
 * its state at call time. Primary-key and cross-reference queries return column headers with no
 * rows.
 */
package com.norrirex.jdbc;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class JdbcDatabaseMetaData<C extends JdbcColumn> extends AJdbcDatabaseMetaData {
    /**
     * Connection handed back by getConnection and asked for the user name; it is not used to build
     * any result set.
     */
    private final AJdbcConnection jConn;
    /**
     * Single catalog model that every listing method walks; only this one catalog is ever
     * reported.
     */
    private final JdbcCatalog<C> jCatalog;

    /**
     * Declared size of every VARCHAR column in the result sets built here.
     */
    public final static int NAME_LENGTH = 255;

    public JdbcDatabaseMetaData(AJdbcConnection jConn, JdbcCatalog<C> jCatalog) {
	this.jConn = jConn;
	this.jCatalog = jCatalog;
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
	List<JdbcColumn> columns = new ArrayList<>();
	columns.add(new JdbcColumn(null, "TABLE_CAT", "TABLE_CAT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	JdbcResultSetMetaData rsMetaData = new JdbcResultSetMetaData(columns);
	CsvResultSet rs=new CsvResultSet(null,rsMetaData, new StringReader(jCatalog.getName() == null ? "\\0" : jCatalog.getName()), '\t', "\n", null, false,Locale.getDefault());
	return rs;
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
	// Delegates with both filters null, so every schema of the catalog is listed.
	return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
	// A null pattern from SQLUtils means no schema filter; the loop below tests for that before
	// matching.
	Pattern schemaRegex = SQLUtils.getPattern(schemaPattern, null, false);
	
	List<JdbcColumn> columns = new ArrayList<>();
	columns.add(new JdbcColumn(null, "TABLE_SCHEM", "TABLE_SCHEM", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TABLE_CATALOG", "TABLE_CATALOG", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	JdbcResultSetMetaData rsMetaData = new JdbcResultSetMetaData(columns);
	
	StringBuilder sb=new StringBuilder();
	

	// A null catalog argument accepts the model's catalog; any other value must equal its name
	// ignoring case, or the result has no rows.
	if (catalog == null || catalog.equalsIgnoreCase(jCatalog.getName())) {
	    for (JdbcSchema<C> jSchema : jCatalog.getSchemas()) {
		if (schemaRegex == null || schemaRegex.matcher(jSchema.getName()).matches()) {
		    // Each row is schema then catalog, matching the column order declared above; the
		    // backslash-zero token stands where a name is null.
		    sb.append(jSchema.getName() == null ? "\\0" : jSchema.getName()).append('\t')
		    .append(jCatalog.getName() == null ? "\\0" : jCatalog.getName()).append("\n");
		}
	    }
	}
	// The text is parsed with the same tab and newline separators used to build it, so a name
	// containing either character would split a row.
	CsvResultSet rs=new CsvResultSet(null,rsMetaData, new StringReader(sb.toString()), '\t', "\n", null, false,Locale.getDefault());
	return rs;
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
	Pattern schemaRegex = SQLUtils.getPattern(schemaPattern, null, false);
	Pattern tableRegex = SQLUtils.getPattern(tableNamePattern, null, false);

	// A null types array leaves typeSet null and disables the type filter, while an empty array
	// yields an empty set that matches no table.
	Set<String> typeSet = null;
	if (types != null) {
	    typeSet = new HashSet<>();
	    for (String s : types) {
		// Requested types are upper-cased but table types are compared as stored, so a table only
		// matches when its type is already upper case, e.g. "TABLE" matches a request for "table".
		typeSet.add(s.toUpperCase());
	    }
	}

	List<JdbcColumn> columns = new ArrayList<>();
	columns.add(new JdbcColumn(null, "TABLE_CAT", "TABLE_CAT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TABLE_SCHEM", "TABLE_SCHEM", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TABLE_NAME", "TABLE_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TABLE_TYPE", "TABLE_TYPE", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "REMARKS", "REMARKS", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TYPE_CAT", "TYPE_CAT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TYPE_SCHEM", "TYPE_SCHEM", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TYPE_NAME", "TYPE_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "SELF_REFERENCING_COL_NAME", "SELF_REFERENCING_COL_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "REF_GENERATION", "REF_GENERATION", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	JdbcResultSetMetaData rsMetaData = new JdbcResultSetMetaData(columns);

	
	StringBuilder sb=new StringBuilder();
	// SESSION-schema rows collect here apart from the rest so they can be placed in front at the
	// end.
	StringBuilder sbSys=new StringBuilder();
	
	
	if (catalog == null || catalog.equalsIgnoreCase(jCatalog.getName())) {
	    for (JdbcSchema<C> jSchema : jCatalog.getSchemas()) {
		if (schemaRegex == null || schemaRegex.matcher(jSchema.getName()).matches()) {
		    for (JdbcTable<C> jTable : jSchema.getTables()) {
			if((tableRegex == null || tableRegex.matcher(jTable.getName()).matches()) && (typeSet == null || typeSet.contains(jTable.getType()))) {
			    
			    // Writes ten fields to match the ten declared columns: catalog, schema, table name
			    // and type, then six backslash-zero tokens for REMARKS through REF_GENERATION.
			    String line=String.format("%s\t%s\t%s\t%s\t\\0\t\\0\t\\0\t\\0\t\\0\t\\0\n",
				    (jCatalog.getName() == null ? "\\0" : jCatalog.getName()),
				    (jSchema.getName() == null ? "\\0" : jSchema.getName()),
				    jTable.getName(),
				    jTable.getType());
			    
			    // tables of the SESSION schema are listed before all others
			    if("SESSION".equalsIgnoreCase(jSchema.getName())) {
				sbSys.append(line);
			    }
			    else {
				sb.append(line);
			    }
			}
		    }
		}
	    }
	}
	// Appending the other rows after the SESSION rows is what puts them first; within each group
	// rows keep the catalog's schema and table order.
	sbSys.append(sb);
	CsvResultSet rs=new CsvResultSet(null,rsMetaData, new StringReader(sbSys.toString()), '\t', "\n", null, false,Locale.getDefault());
	return rs;
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
	Pattern schemaRegex = SQLUtils.getPattern(schemaPattern, null, false);
	Pattern tableRegex = SQLUtils.getPattern(tableNamePattern, null, false);
	Pattern columnRegex = SQLUtils.getPattern(columnNamePattern, null, false);
	
	// Twenty-four result columns; the row writer below must append exactly one field per column in
	// this same order, 23 tabs and a closing newline.
	List<JdbcColumn> jColumns = new ArrayList<>();
	jColumns.add(new JdbcColumn(null, "TABLE_CAT", "TABLE_CAT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "TABLE_SCHEM", "TABLE_SCHEM", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "TABLE_NAME", "TABLE_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "COLUMN_NAME", "COLUMN_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "DATA_TYPE", "DATA_TYPE", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "TYPE_NAME", "TYPE_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "COLUMN_SIZE", "COLUMN_SIZE", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "BUFFER_LENGTH", "BUFFER_LENGTH", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "DECIMAL_DIGITS", "DECIMAL_DIGITS", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "NUM_PREC_RADIX", "NUM_PREC_RADIX", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "NULLABLE", "NULLABLE", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "REMARKS", "REMARKS", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "COLUMN_DEF", "COLUMN_DEF", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "SQL_DATA_TYPE", "SQL_DATA_TYPE", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "SQL_DATETIME_SUB", "SQL_DATETIME_SUB", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "CHAR_OCTET_LENGTH", "CHAR_OCTET_LENGTH", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "ORDINAL_POSITION", "ORDINAL_POSITION", JdbcDataType.createDataType(Types.INTEGER)));
	jColumns.add(new JdbcColumn(null, "IS_NULLABLE", "IS_NULLABLE", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "SCOPE_CATALOG", "SCOPE_CATALOG", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "SCOPE_SCHEMA", "SCOPE_SCHEMA", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "SCOPE_TABLE", "SCOPE_TABLE", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "SOURCE_DATA_TYPE", "SOURCE_DATA_TYPE", JdbcDataType.createDataType(Types.SMALLINT)));
	jColumns.add(new JdbcColumn(null, "IS_AUTOINCREMENT", "IS_AUTOINCREMENT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	jColumns.add(new JdbcColumn(null, "IS_GENERATEDCOLUMN", "IS_GENERATEDCOLUMN", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	
	JdbcResultSetMetaData rsMetaData = new JdbcResultSetMetaData(jColumns);

	StringBuilder sb=new StringBuilder();

	if (catalog == null || catalog.equalsIgnoreCase(jCatalog.getName())) {
	    for (JdbcSchema<C> jSchema : jCatalog.getSchemas()) {
		if (schemaRegex == null || schemaRegex.matcher(jSchema.getName()).matches()) {
		    for (JdbcTable<C> jTable : jSchema.getTables()) {
			if(tableRegex == null || tableRegex.matcher(jTable.getName()).matches()) {
			    // An index loop is used instead of for-each because the index supplies
			    // ORDINAL_POSITION.
			    for(int i=0;i<jTable.getColumns().size();i++) {
				JdbcColumn jColumn=jTable.getColumns().get(i);
				JdbcDataType jDataType=jColumn.getDataType();
				if(columnRegex == null || columnRegex.matcher(jColumn.getName()).matches()) {
				    sb.append(jCatalog.getName() == null ? "\\0" : jCatalog.getName()).append('\t');
				    sb.append(jSchema.getName() == null ? "\\0" : jSchema.getName()).append('\t');
				    sb.append(jTable.getName()).append('\t');
				    sb.append(jColumn.getName()).append('\t');
				    // DATA_TYPE is the numeric java.sql.Types code; COLUMN_SIZE on the line after
				    // next is the type's precision.
				    sb.append(jDataType.getType()).append('\t');
				    sb.append(jDataType.getTypeName()).append('\t');
				    sb.append(jDataType.getPrecision()).append('\t');
				    // BUFFER_LENGTH, like SQL_DATA_TYPE, SQL_DATETIME_SUB and SOURCE_DATA_TYPE
				    // further down, is left as an empty cell, which is not the same text as the
				    // backslash-zero token.
				    sb.append('\t'); //BUFFER_LENGTH
				    
				    //DECIMAL_DIGITS
				    if(jDataType.getType() == Types.DECIMAL || jDataType.getType() == Types.NUMERIC)
					sb.append(jDataType.getScale()).append('\t');
				    else
					sb.append('\t');
				    
				    //NUM_PREC_RADIX
				    if(jDataType.isNumber()) 
					sb.append(10).append('\t');
				    else
					sb.append('\t');
				    
				    // Writes the ResultSetMetaData nullability constant as a number; IS_NULLABLE
				    // below spells out the same value.
				    sb.append(jColumn.isNullable()).append('\t'); //NULLABLE
				    sb.append("\\0").append('\t'); //REMARKS
				    sb.append("\\0").append('\t');  //COLUMN_DEF
				    
				    sb.append('\t');  //SQL_DATA_TYPE
				    sb.append('\t');  //SQL_DATETIME_SUB
				    
				    //CHAR_OCTET_LENGTH
				    if (jDataType.getType() == Types.VARCHAR || jDataType.getType() == Types.CHAR)
					sb.append(jDataType.getPrecision()).append('\t');
				    else
					if (jDataType.getType() == Types.NVARCHAR || jDataType.getType() == Types.NCHAR)  
					    sb.append((jDataType.getPrecision() * 2)).append('\t');
					else
					    sb.append('\t');
				    
				    // The index counts every column of the table, not only matches, so a filter
				    // that keeps only the third column still reports position 3.
				    sb.append(i+1).append('\t'); //ORDINAL_POSITION
				    // columnNullable gives YES and columnNoNulls gives NO; any other value, such
				    // as columnNullableUnknown, gives an empty string.
				    sb.append((jColumn.isNullable() == ResultSetMetaData.columnNullable ? "YES" : (jColumn.isNullable() == ResultSetMetaData.columnNoNulls ? "NO" : ""))).append('\t'); //IS_NULLABLE
				    
				    
				    sb.append("\\0").append('\t'); //SCOPE_CATALOG
				    sb.append("\\0").append('\t'); //SCOPE_SCHEMA
				    sb.append("\\0").append('\t'); //SCOPE_TABLE
				    sb.append('\t'); //SOURCE_DATA_TYPE
				    // Unlike IS_NULLABLE this never leaves the cell empty: a column is reported as
				    // either auto-incrementing or not.
				    sb.append(jColumn.isAutoIncrement() ? "YES" : "NO").append('\t'); //IS_AUTOINCREMENT
				    sb.append("\\0").append('\n'); //IS_GENERATEDCOLUMN

				}
			    }
			}
		    }
		}
	    }
	}
	// The result has no rows when no column matches; getColumns returns an empty set rather than
	// failing.
	CsvResultSet rs=new CsvResultSet(null,rsMetaData, new StringReader(sb.toString()), '\t', "\n", null, false,Locale.getDefault());
	return rs;
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
	List<JdbcColumn> columns = new ArrayList<>();

	columns.add(new JdbcColumn(null, "TABLE_TYPE", "TABLE_TYPE", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	JdbcResultSetMetaData rsMetaData = new JdbcResultSetMetaData(columns);

	StringBuilder sb=new StringBuilder();
	
	sb.append("TABLE").append('\n');
	sb.append("SYSTEM TABLE").append('\n');
	
	CsvResultSet rs=new CsvResultSet(null,rsMetaData, new StringReader(sb.toString()), '\t', "\n", null, false,Locale.getDefault());
	return rs;  
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
	List<JdbcColumn> columns = new ArrayList<>();
	columns.add(new JdbcColumn(null, "TABLE_CAT", "TABLE_CAT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TABLE_SCHEM", "TABLE_SCHEM", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "TABLE_NAME", "TABLE_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "COLUMN_NAME", "COLUMN_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "KEY_SEQ", "KEY_SEQ", JdbcDataType.createDataType(Types.SMALLINT)));
	columns.add(new JdbcColumn(null, "PK_NAME", "PK_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	JdbcResultSetMetaData rsMetaData = new JdbcResultSetMetaData(columns);
	StringBuilder sb=new StringBuilder();
	CsvResultSet rs=new CsvResultSet(null,rsMetaData, new StringReader(sb.toString()), '\t', "\n", null, false,Locale.getDefault());
	return rs;
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema,
            String foreignTable) throws SQLException {
	List<JdbcColumn> columns = new ArrayList<>();
	columns.add(new JdbcColumn(null, "PKTABLE_CAT", "PKTABLE_CAT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "PKTABLE_SCHEM", "PKTABLE_SCHEM", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "PKTABLE_NAME", "PKTABLE_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "PKCOLUMN_NAME", "PKCOLUMN_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "FKTABLE_CAT", "FKTABLE_CAT", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "FKTABLE_SCHEM", "FKTABLE_SCHEM", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "FKTABLE_NAME", "FKTABLE_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "FKCOLUMN_NAME", "FKCOLUMN_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "KEY_SEQ", "KEY_SEQ", JdbcDataType.createDataType(Types.SMALLINT)));
	columns.add(new JdbcColumn(null, "UPDATE_RULE", "UPDATE_RULE", JdbcDataType.createDataType(Types.SMALLINT)));
	columns.add(new JdbcColumn(null, "DELETE_RULE", "DELETE_RULE", JdbcDataType.createDataType(Types.SMALLINT)));
	columns.add(new JdbcColumn(null, "FK_NAME", "FK_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "PK_NAME", "PK_NAME", JdbcDataType.createDataType(Types.VARCHAR, NAME_LENGTH)));
	columns.add(new JdbcColumn(null, "DEFERRABILITY", "DEFERRABILITY", JdbcDataType.createDataType(Types.SMALLINT)));
	JdbcResultSetMetaData rsMetaData = new JdbcResultSetMetaData(columns);

StringBuilder sb=new StringBuilder();
	CsvResultSet rs=new CsvResultSet(null,rsMetaData, new StringReader(sb.toString()), '\t', "\n", null, false,Locale.getDefault());
	return rs;
    }

    @Override
    public String getUserName() throws SQLException {
	// Taken from the connection's settings on each call, so a change to those settings shows up
	// here.
	return jConn.getConnectionSettings().getUid();
    }

    @Override
    public Connection getConnection() throws SQLException {
	// Returns the very connection passed to the constructor.
	return jConn;
    }
}
