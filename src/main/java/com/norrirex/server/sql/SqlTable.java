package com.norrirex.server.sql;

import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;

/** A table or view of an SQL server's database, with its object_id in the metadata database. */
class SqlTable extends JdbcTable<SqlColumn> {
    private static final long serialVersionUID = 1L;

    /** The object_id of the table in sys.all_objects of the metadata database. */
    private int objectId;

    SqlTable() {
    }

    SqlTable(JdbcSchema<SqlColumn> schema, String name, String type, int objectId) throws SQLException {
        super(schema, name, type);

        this.objectId = objectId;
    }
}
