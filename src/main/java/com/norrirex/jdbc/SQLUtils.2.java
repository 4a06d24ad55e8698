package com.norrirex.jdbc;

import com.norrirex.util.NamedObjectList;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanFunction;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.ExceptOp;
import net.sf.jsqlparser.statement.select.Fetch;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.IntersectOp;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.MinusOp;
import net.sf.jsqlparser.statement.select.Offset;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Top;
import net.sf.jsqlparser.statement.select.UnionOp;

import org.apache.log4j.Logger;

public class SQLUtils {

	private static final Logger LOGGER = Logger.getLogger(SQLUtils.class);

	
	public static Expression clone(Expression expr) throws SQLException {
		Object o = null;
		if (expr == null) {
			return null;
		} else if (expr instanceof Column) {
			o = ((Column)expr).copy();
		} else if (expr instanceof Function) {
			Function o1 = (Function) expr;
			Function f = (o1 instanceof BooleanFunction) ? new BooleanFunction() : new Function();

			f.setName(o1.getName());
			f.setParameters(o1.getParameters() == null ? null : new ExpressionList(clone(o1.getParameters().getExpressions())));
			f.setAllColumns(o1.isAllColumns());
			f.setAttribute(o1.getAttribute());
			f.setDistinct(o1.isDistinct());
			f.setEscaped(o1.isEscaped());
			f.setKeep(o1.getKeep());
			if (o1 instanceof BooleanFunction) {
				((BooleanFunction) f).setNot(((BooleanFunction) o1).isNot());
			}
			o = f;
		} else if (expr instanceof Keyword) {
			Keyword k = (Keyword) expr;
			o = new Keyword(k.getName());
		} else if (expr instanceof CastExpression) {
			CastExpression o1 = (CastExpression) expr;
			CastExpression c = new CastExpression();
			c.setLeftExpression(clone(o1.getLeftExpression()));
			c.setType(o1.getType());
			c.setUseCastKeyword(o1.isUseCastKeyword());
			o = c;
		} else if (expr instanceof NullValue) {
			o = new NullValue();
		} else if (expr instanceof LongValue) {
			o = new LongValue(((LongValue)expr).toString());
		} else if (expr instanceof DoubleValue) {
			o = new DoubleValue(((DoubleValue)expr).toString());
		} else if (expr instanceof DateValue) {
			o = new DateValue('\'' + ((DateValue) expr).getValue().toString() + '\'');
		} else if (expr instanceof TimeValue) {
			o = new TimeValue('\'' + ((TimeValue) expr).getValue().toString() + '\'');
		} else if (expr instanceof TimestampValue) {
			o = new TimestampValue('\'' + ((TimestampValue) expr).getValue().toString() + '\'');
		} else if (expr instanceof StringValue) {
			o = new StringValue(((StringValue) expr).toString());
		} else if (expr instanceof SignedExpression) {
			SignedExpression o1 = (SignedExpression) expr;
			SignedExpression se = new SignedExpression(o1.getSign(), clone((Expression) o1.getExpression()));
			o = se;
		} else if (expr instanceof Parenthesis) {
			Parenthesis p1 = (Parenthesis) expr;
			Parenthesis p2 = new Parenthesis(clone((Expression) p1.getExpression()));
			if (p1.isNot()) {
				p2.setNot();
			}
			o = p2;
		} else if (expr instanceof BinaryExpression) {
			BinaryExpression o1 = (BinaryExpression) expr;
			BinaryExpression o2 = null;	
			if (o1 instanceof AndExpression) {
				o2 = new AndExpression(null, null);
			} else if (o1 instanceof OrExpression) {
				o2 = new OrExpression(null, null);
			} else {
				try {
					o2 = o1.getClass().newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new SQLException(unsupportedSqlString(o1), e);
				}
			}
	    	o2.setLeftExpression(clone(o1.getLeftExpression()));
	    	o2.setRightExpression(clone(o1.getRightExpression()));
	    	if (o1.isNot()) {
	    		o2.setNot();
	    	}
	    	
	    	if (expr instanceof LikeExpression) {
	    		((LikeExpression) o2).setEscape(((LikeExpression) o1).getEscape());
	    	}
	    	o = o2;
		} else if (expr instanceof Between) {
			Between o1 = (Between) expr;
			Between b = new Between();
			b.setLeftExpression(clone(o1.getLeftExpression()));
			b.setBetweenExpressionStart(clone(o1.getBetweenExpressionStart()));
			b.setBetweenExpressionEnd(clone(o1.getBetweenExpressionEnd()));
			b.setNot(o1.isNot());
			o  = b;
		} else if (expr instanceof InExpression) {
			InExpression o1 = (InExpression) expr;
			InExpression ie = new InExpression();
			if (o1.getLeftExpression() != null) {
				ie.setLeftExpression(clone(o1.getLeftExpression()));
			} else if (o1.getLeftItemsList() != null) {
				ie.setLeftItemsList(clone(o1.getLeftItemsList()));
			} else {
				throw new SQLException("Left side of IN expression is empty.");
			}
			ie.setRightItemsList(clone(o1.getRightItemsList()));
			ie.setNot(o1.isNot());
			o = ie;
		} else if (expr instanceof ExistsExpression) {
			ExistsExpression o1 = (ExistsExpression) expr;
			ExistsExpression exists = new ExistsExpression();
			exists.setRightExpression(clone(o1.getRightExpression()));
			exists.setNot(o1.isNot());
			o = exists;
		} else if (expr instanceof IsNullExpression) {
			IsNullExpression o1 = (IsNullExpression) expr;
			IsNullExpression isNull = new IsNullExpression();
			isNull.setLeftExpression(clone(o1.getLeftExpression()));
			isNull.setNot(o1.isNot());
			o = isNull;
		} else if (expr instanceof ExtractExpression) {
			ExtractExpression o1 = (ExtractExpression) expr;
			ExtractExpression extract = new ExtractExpression();
			extract.setExpression(clone(o1.getExpression()));
			extract.setName(o1.getName());
			o = extract;
		} else if (expr instanceof NotExpression) {
			NotExpression o1 = (NotExpression) expr;
			o = new NotExpression(clone(o1.getExpression()));
		} else if (expr instanceof CaseExpression) {
			CaseExpression o1 = (CaseExpression) expr;
			CaseExpression c = new CaseExpression();
			c.setSwitchExpression(clone(o1.getSwitchExpression()));
			c.setWhenClauses(clone(o1.getWhenClauses()));
			c.setElseExpression(clone(o1.getElseExpression()));
			o = c;
		} else if (expr instanceof WhenClause) {
			WhenClause o1 = (WhenClause) expr;
			WhenClause wc = new WhenClause();
			wc.setWhenExpression(clone(o1.getWhenExpression()));
			wc.setThenExpression(clone(o1.getThenExpression()));
			o = wc;
		} else if (expr instanceof SubSelect) {
			SubSelect ss = (SubSelect) expr;
			o = clone(ss);
		} else if (expr instanceof AJdbcParameter) {
			o = expr;
		} else {
			throw new SQLException(unsupportedSqlString(expr));
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "clone", expr, o));
		}
		return (Expression)o;
	}

	private static List<Expression> clone(List<Expression> l) throws SQLException {
		if (l == null) {
			return null;
		}
		List<Expression> nl = new ArrayList<>();
		for (Expression e : l) {
			nl.add(clone(e));
		}
		return nl;
	}

	private static ItemsList clone(ItemsList il) throws SQLException {
		if (il == null) {
			return null;
		} else if (il instanceof ExpressionList) {
			return new ExpressionList(clone(((ExpressionList)il).getExpressions()));
		} else if (il instanceof SubSelect) {
			return clone((SubSelect)il);
		} else {
			throw new SQLException(unsupportedSqlString(il));
		}
	}

	private static Distinct clone(Distinct distinct) throws SQLException {
		if (distinct == null) {
			return null;
		}
		Distinct copy = new Distinct();
		if (distinct.getOnSelectItems() != null) {
			List<SelectItem> l = new ArrayList<>() ;
			for (SelectItem si : distinct.getOnSelectItems()) {
				if (si instanceof SelectExpressionItem) {
					l.add((clone((SelectExpressionItem) si)));
				} else if (si instanceof AllTableColumns) {
					l.add(new AllTableColumns(((AllTableColumns) si).getTable().copy()));
				} else if (si instanceof AllColumns) {
					l.add(new AllColumns());
				} else {
					throw new SQLException(unsupportedSqlString(si));
				}	
			}
			copy.setOnSelectItems(l);
		}
		return copy;
	}

	private static Fetch clone(Fetch fetch) {
		if (fetch == null) {
			return null;
		}
		Fetch copy = new Fetch();
		copy.setRowCount(fetch.getRowCount());
		copy.setFetchJdbcParameter(fetch.isFetchJdbcParameter());
		copy.setFetchParamFirst(fetch.isFetchParamFirst());
		copy.setFetchParam(fetch.getFetchParam());
		return copy;
	}

	private static Top clone(Top top) {
		if (top == null) {
			return null;
		}
		Top copy = new Top();
		copy.setRowCount(top.getRowCount());
		return copy;
	}

	private static Limit clone(Limit limit) {
		if (limit == null) {
			return null;
		}
		Limit copy = new Limit();
		copy.setLimitAll(limit.isLimitAll());
		copy.setLimitNull(limit.isLimitNull());
		copy.setOffset(limit.getOffset());
		copy.setOffsetJdbcParameter(limit.isOffsetJdbcParameter());
		copy.setRowCount(limit.getRowCount());
		copy.setRowCountJdbcParameter(limit.isRowCountJdbcParameter());
		return copy;
	}

	private static Offset clone(Offset offset) {
		if (offset == null) {
			return null;
		}
		Offset copy = new Offset();
		copy.setOffset(offset.getOffset());
		copy.setOffsetJdbcParameter(offset.isOffsetJdbcParameter());
		copy.setOffsetParam(offset.getOffsetParam());
		return copy;
	}

	private static OrderByElement clone(OrderByElement obe) throws SQLException {
		OrderByElement copy = new OrderByElement();
		copy.setAsc(obe.isAsc());
		copy.setAscDescPresent(obe.isAscDescPresent());
		copy.setExpression(clone(obe.getExpression()));
		copy.setNullOrdering(obe.getNullOrdering());
		return copy;
	}

	private static SetOperation clone(SetOperation o) throws SQLException {
		if (o instanceof ExceptOp) {
			return new ExceptOp();
		} else if (o instanceof IntersectOp) {
			return new IntersectOp();
		} else if (o instanceof MinusOp) {
			return new MinusOp();
		} else if (o instanceof UnionOp) {
			UnionOp u = new UnionOp();
			u.setAll(((UnionOp) o).isAll());
			u.setDistinct(((UnionOp) o).isDistinct());
			return u;
		} else {
			throw new SQLException(unsupportedSqlString(o));
		}
	}

	private static Alias clone(Alias alias) {
		if (alias == null) {
			return null;
		} else {
			return new Alias(alias.getName(), alias.isUseAs());
		}
	}

	public static JdbcResultSetMetaData getResultSetMetaData(SelectBody sBody, JdbcCatalog<?> catalog) throws SQLException {
		if (sBody instanceof SetOperationList) {
			SetOperationList sol = (SetOperationList) sBody;
			return getResultSetMetaData(sol.getSelects().get(0), catalog);
		} else if (sBody instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) sBody;
			JdbcResultSetMetaData rsMetaData = null;
			List<JdbcColumn> jColumns = new ArrayList<>();
			for (SelectItem si : ps.getSelectItems()) {
				if (si instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) si;
					if(sei.getAlias() != null) {
						String aliasName = sei.getAlias().getName();
						JdbcDataType jDt = SQLUtils.getJdbcDataType(sei.getExpression());
						jDt = (jDt == null) ? JdbcDataType.DT_VARCHAR_MAX : jDt;
						JdbcColumn jColumn = new JdbcColumn(null, aliasName, aliasName, jDt);
						jColumns.add(jColumn);
					} else {
						throw new SQLException(String.format("%s is not given an alias yet.", si));
					}
				} else {
					throw new SQLException(String.format("%s is not expended to individual items.", si));
				}
			}
			rsMetaData = new JdbcResultSetMetaData(jColumns);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("%s.%s(%s, %s) => %s", SQLUtils.class.getSimpleName(), "prepare", sBody, catalog, rsMetaData));
			}	
			return rsMetaData;
		} else {
			throw new SQLException(unsupportedSqlString(sBody));
		}
	}

	public static <T extends JdbcColumn> Map<String, Map<String, NamedObjectList<Column>>> convertToSqlColumn(JdbcCatalog<T> jCatalog, SelectBody sBody, IColumnEnhancer<T> columnEnhancer) throws SQLException {
		if (sBody == null) {
			throw new NullPointerException("Parameter SelectBody is null.");
		}
		sBody = SQLUtils.clone(sBody);
		Set<Table> refTables = new HashSet<Table>(SQLUtils.getRefTables(sBody));
		for (Table t : refTables) {
			if (t.getSchemaName() == null) {
				t.setSchemaName(getTable(jCatalog, t.getName()).getSchemaName());
			}
		}

		Map<String, Map<String, NamedObjectList<Column>>> database = new TreeMap<String, Map<String, NamedObjectList<Column>>>(String.CASE_INSENSITIVE_ORDER);	
		for (Table refTable : refTables) {
			for (JdbcSchema<T> jSchema : jCatalog.getSchemas()) {
				if (refTable.getSchemaName().equalsIgnoreCase(jSchema.getName())) {
					Map<String, NamedObjectList<Column>> schema = database.get(jSchema.getName());
					if (schema == null) {
						schema = new TreeMap<String, NamedObjectList<Column>>(String.CASE_INSENSITIVE_ORDER);
						database.put(jSchema.getName(), schema);
					}

					for (JdbcTable<T> jTable : jSchema.getTables()) {
						if (refTable.getName().equalsIgnoreCase(jTable.getName())) {
							NamedObjectList<Column> table = schema.get(jTable.getName());
							if (table == null) {
								table = new NamedObjectList<Column>();
								schema.put(jTable.getName(), table);
							}

							for (T jColumn : jTable.getColumns()) {
								Column c = new Column(new Table(jColumn.getTable().getName()), jColumn.getName(), jColumn.getDataType().copy());
								if (columnEnhancer != null) {
									columnEnhancer.copyProperties(jColumn, c);
								}
								table.add(jColumn.getName(), c);
							}
						}
					}
				}
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s, %s) => %s", SQLUtils.class.getSimpleName(), "convertToSqlColumn", jCatalog, columnEnhancer, database));
		}	
		return database;
	}

	public static ColDataType convertToSqlDataType(JdbcDataType jDt) {
		ColDataType type = new ColDataType();
		type.setDataType(jDt.getTypeName());
		if (jDt.hasPrecision()) {
			List<String> args = new ArrayList<String>();
			if (jDt.hasPrecision()) {
				args.add(String.valueOf(jDt.getPrecision()));
			}
			if (jDt.hasScale()) {
				args.add(String.valueOf(jDt.getScale()));
			}
			type.setArgumentsStringList(args);
		} else {
			type.setArgumentsStringList(null);
		}
		return type;
	}

	public static List<FromItem> getChildFromItems(PlainSelect ps) {
		List<FromItem> fis = null;
		fis = new ArrayList<>();
		getChildFromItem(ps.getFromItem(), fis);
		if (ps.getJoins() != null) {
			for (Join j : ps.getJoins()) {
				getChildFromItem(j.getRightItem(), fis);
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("%s.%s(%s) => %s", SQLUtils.class.getSimpleName(), "getFromItems", ps, fis));
		}
		return fis;
	}

	private static void getChildFromItem(FromItem fi, List<FromItem> fis) {
		if (fi instanceof Table) {
			fis.add(fi);
		} else if (fi instanceof SubSelect) {
			fis.add(fi);
		} else if (fi instanceof SubJoin) {
			SubJoin sj = (SubJoin) fi;
			getChildFromItem(sj.getLeft(), fis);
			getChildFromItem(sj.getJoin().getRightItem(), fis);
		} else {
			throw new IllegalArgumentException(unsupportedSqlString(fi));
		}
	}
	
	public static PlainSelect getFirstPlainSelect(SelectBody sBody) throws SQLException {
		PlainSelect ps = null;
		while (true) {
			if (sBody instanceof PlainSelect) {
				ps = (PlainSelect) sBody;
				break;
			} else if (sBody instanceof SetOperationList) {
				sBody = ((SetOperationList) sBody).getSelects().get(0);
			} else {
				throw new SQLException(unsupportedSqlString(sBody));
			}
		}
		return ps;
	}



}
