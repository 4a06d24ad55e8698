package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;

/**
 * CognosTable represents a cognos report as a relational table.
 * It may be a query, a report or a sub report. 
 * 
 */
class CognosTable extends JdbcTable<CognosColumn> {
    private static final long serialVersionUID = 1L;

    private TableType cogTblType = null;
    private BaseReport rpt = null;

    CognosTable() {
    }

    CognosTable(JdbcSchema<CognosColumn> schema, String name, String type, TableType cogTblType)
            throws SQLException {
        super(schema, name, type);
        setCognosTableType(cogTblType);
    }

    public TableType getCognosTableType() {
        return cogTblType;
    }

    public void setCognosTableType(TableType cogTblType) {
        this.cogTblType = cogTblType;
    }

    /**
     * @return the report
     */
    public BaseReport getReport() {
        return rpt;
    }

    public void setReport(BaseReport rpt) {
        this.rpt = rpt;
    }

}
