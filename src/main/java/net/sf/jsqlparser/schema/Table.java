/*
 * Represents a table reference with an optional database, schema, alias and pivot. Schema and
 * table names are each kept twice, normalized through JSQLParserEnv.name and as typed, and
 * printing uses the typed form when there is one. equals and hashCode use only the schema, the
 * name and the alias name, uppercased with double quotes removed, so the database and pivot never
 * affect equality. copy gives a table with its own alias, which Column.copy relies on so that a
 * copy's table can be renamed independently.
 */
package net.sf.jsqlparser.schema;

import net.sf.jsqlparser.JSQLParserEnv;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.ASTNodeAccessImpl;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.IntoTableVisitor;
import net.sf.jsqlparser.statement.select.Pivot;

/**
 * A table reference. Two tables are equal when their schema names, names and alias names are equal, ignoring case
 * and double quotes, so that a table noted before parsing finds the same table in the parsed statement.
 */
public class Table extends ASTNodeAccessImpl implements FromItem, MultiPartName {

    private Database database;
    private String schemaName;
    private String name;
    /** The schema name and name as the parser read them unquoted, else null. */
    private String typedSchemaName;
    private String typedName;
    private Alias alias;
    private Pivot pivot;

    public Table() {
    }

    public Table(String name) {
        setName(name);
    }

    public Table(String schemaName, String name) {
        setSchemaName(schemaName);
        setName(name);
    }

    public Table(Database database, String schemaName, String name) {
        this.database = database;
        setSchemaName(schemaName);
        setName(name);
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = JSQLParserEnv.name(schemaName);
        this.typedSchemaName = JSQLParserEnv.typed(schemaName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = JSQLParserEnv.name(name);
        this.typedName = JSQLParserEnv.typed(name);
    }

    @Override
    public Alias getAlias() {
        return alias;
    }

    @Override
    public void setAlias(Alias alias) {
        this.alias = alias;
    }

    @Override
    public Pivot getPivot() {
        return pivot;
    }

    @Override
    public void setPivot(Pivot pivot) {
        this.pivot = pivot;
    }

    public Table copy() {
        // The constructor re-runs the setters on already normalized names, so the typed forms are
        // copied back afterwards; the pivot is shared with this table, not copied.
        Table copy = new Table(database, schemaName, name);
        copy.typedSchemaName = typedSchemaName;
        copy.typedName = typedName;
        copy.alias = alias == null ? null : alias.copy();
        copy.pivot = pivot;
        return copy;
    }

    @Override
    public String getFullyQualifiedName() {
        StringBuilder sb = new StringBuilder();
        String db = database == null ? "" : database.getFullyQualifiedName();
        if (!db.isEmpty()) {
            // With a database part, the schema slot is always printed, even when empty, so
            // database db and table t without a schema give db..t.
            sb.append(db).append('.').append(schemaName == null ? "" : identifier(typedSchemaName, schemaName)).append('.');
        } else if (schemaName != null) {
            sb.append(identifier(typedSchemaName, schemaName)).append('.');
        }
        // A table with a schema and no name prints as the schema followed by a dot.
        if (name != null) {
            sb.append(identifier(typedName, name));
        }
        return sb.toString();
    }

    @Override
    public void accept(FromItemVisitor fromItemVisitor) {
        fromItemVisitor.visit(this);
    }

    public void accept(IntoTableVisitor intoTableVisitor) {
        intoTableVisitor.visit(this);
    }

    @Override
    public String toString() {
        // The pivot sits between the name and the alias, and Alias.toString adds its own leading
        // space and optional AS.
        return getFullyQualifiedName() + (pivot != null ? " " + pivot : "") + (alias != null ? alias.toString() : "");
    }

    private static String identifier(String typed, String name) {
        return typed != null ? typed : JSQLParserEnv.identifier(name);
    }

    private static String key(String identifier) {
        // Double quotes are dropped and letters uppercased, so "Orders" in double quotes and
        // ORDERS give the same key, ORDERS.
        return identifier == null ? null : identifier.replace("\"", "").toUpperCase();
    }

    private String aliasKey() {
        // The alias is keyed by its normalized name, not the typed one.
        return alias == null ? null : key(alias.getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Table)) {
            return false;
        }
        Table other = (Table) obj;
        // The database is left out, so two tables that differ only in their database are equal.
        return java.util.Objects.equals(key(schemaName), key(other.schemaName))
            && java.util.Objects.equals(key(name), key(other.name))
            && java.util.Objects.equals(aliasKey(), other.aliasKey());
    }

    @Override
    public int hashCode() {
        // Built from the same three keys as equals, so equal tables hash alike in maps and sets.
        return java.util.Objects.hash(key(schemaName), key(name), aliasKey());
    }
}
