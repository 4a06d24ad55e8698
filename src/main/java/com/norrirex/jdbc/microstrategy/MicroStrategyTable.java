/*
 * A JDBC table that stands for one MicroStrategy object and fills its column list on first use.
 * Each column accessor first calls checkColumns, which, while the inherited list is empty, passes
 * the table to its catalog to be populated. Which catalog calls run depends on the table's
 * TableType. The type and object fields are set by the constructor or setters before any columns
 * are read.
 */
package com.norrirex.jdbc.microstrategy;

import com.microstrategy.web.objects.WebObjectInfo;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;

import java.sql.SQLException;
import java.util.List;

class MicroStrategyTable extends JdbcTable<MicroStrategyColumn> {
	private static final long serialVersionUID = 1L;
	private TableType mstrTblType = null;
	private WebObjectInfo mstrObj = null;

	MicroStrategyTable() {
	}

	MicroStrategyTable(JdbcSchema<MicroStrategyColumn> schema, String name, String type, TableType mstrTableType,
			WebObjectInfo mstrObj) throws SQLException {
		super(schema, name, type);

		setMicroStrategyTableType(mstrTableType);
		setMicroStrategyObject(mstrObj);
	}

	public TableType getMicroStrategyTableType() {
		return mstrTblType;
	}

	void setMicroStrategyTableType(TableType mstrTableType) {
		this.mstrTblType = mstrTableType;
	}

	WebObjectInfo getMicroStrategyObject() {
		return mstrObj;
	}

	void setMicroStrategyObject(WebObjectInfo mstrObj) {
		this.mstrObj = mstrObj;
	}

	@Override
	synchronized public List<MicroStrategyColumn> getColumns() throws SQLException {
		checkColumns();
		return super.getColumns();
	}

	@Override
	synchronized public MicroStrategyColumn getColumn(int columnIndex) throws SQLException {
		checkColumns();
		return super.getColumn(columnIndex);
	}

	@Override
	synchronized public MicroStrategyColumn getColumn(String columnName) throws SQLException {
		checkColumns();
		return super.getColumn(columnName);
	}

	/**
	 * Only acts while the inherited list is empty, and report tables get nothing added, so for
	 * them the check repeats on every access. Being synchronized keeps concurrent callers from
	 * populating the same table twice.
	 */
	synchronized private void checkColumns() throws SQLException {
		List<MicroStrategyColumn> l = super.getColumns();
		if (l.size() == 0) {
			// The cast requires this table's catalog to be a MicroStrategyCatalog.
			MicroStrategyCatalog cat = (MicroStrategyCatalog) getSchema().getCatalog();
			// mstrTblType must be set before columns are read, since equals is called on it.
			if (mstrTblType.equals(TableType.attribute)) {
				// Attribute and metric tables receive a link column before their folder contents.
				cat.addLinkColumn(this);
				cat.addAttributesUnderFolder(mstrObj, this);
			} else if (mstrTblType.equals(TableType.metric)) {
				cat.addLinkColumn(this);
				cat.addMetricsUnderFolder(mstrObj, this);
			} else if (mstrTblType.equals(TableType.cube)) {
				cat.addCubeColumns(mstrObj, this);
			} else if (mstrTblType.equals(TableType.report)) {
				//Nothing to do.
			} else {
				throw new SQLException(String.format("Unexpected object '%s' for table %s.", mstrObj, this));
			}
		}
	}
}
