package net.sf.jsqlparser.schema;

import java.util.HashMap;
import java.util.Map;

import com.norrirex.jdbc.JdbcDataType;

import net.sf.jsqlparser.JSQLParserEnv;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.parser.ASTNodeAccessImpl;

/**
 * A column reference. Besides the parser's table and name it carries the column's JDBC data type and a map of
 * properties that the rewriters attach to it.
 */
public class Column extends ASTNodeAccessImpl implements Expression, MultiPartName {

    private Table table;
    private String columnName;
    /** The name as the parser read it unquoted, else null. */
    private String typedColumnName;
    private JdbcDataType jdbcDataType;
    private final Map<String, Object> properties = new HashMap<>();

    public Column() {
    }

    public Column(Table table, String columnName) {
        this.table = table;
        setColumnName(columnName);
    }

    public Column(Table table, String columnName, JdbcDataType jdbcDataType) {
        this(table, columnName);
        this.jdbcDataType = jdbcDataType;
    }

    public Column(String columnName) {
        this(null, columnName);
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = JSQLParserEnv.name(columnName);
        this.typedColumnName = JSQLParserEnv.typed(columnName);
    }

    public JdbcDataType getJdbcDataType() {
        return jdbcDataType;
    }

    public void setJdbcDataType(JdbcDataType jdbcDataType) {
        this.jdbcDataType = jdbcDataType;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * @return a copy with its own table, so that renaming the copy's table leaves this column alone.
     */
    public Column copy() {
        Column copy = new Column(table == null ? null : table.copy(), columnName, jdbcDataType);
        copy.typedColumnName = typedColumnName;
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public String getFullyQualifiedName() {
        String tableName = table == null ? "" : table.getFullyQualifiedName();
        String name = columnName == null ? "" : typedColumnName != null ? typedColumnName : JSQLParserEnv.identifier(columnName);
        return tableName.isEmpty() ? name : tableName + "." + name;
    }

    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
