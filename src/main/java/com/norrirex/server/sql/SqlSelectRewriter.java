/*
 * Rewrites a parsed SELECT in place, in two passes over the same SelectBody. The first pass hands
 * expressions to an anonymous rewriter that does several things: it turns date plus or minus a
 * number into DATEADD, CONVERT into CAST, and numeric date arguments into DATEADD day offsets from
 * a base date. It also replaces property functions with stored constants and user variables with
 * session values or named parameters. The second pass walks tables, subqueries, joins, columns and
 * select items with a SelectParser.Visitor to strip square-bracket quoting. The session given to
 * the constructor is read only for user variable values.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.AExpressionRewriter;
import com.norrirex.jdbc.ASelectRewriter;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectParser;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.Keyword;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.UserVariable;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Database;
import net.sf.jsqlparser.schema.Server;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

/** SQL SELECT statement re-writer */
 public class SqlSelectRewriter extends ASelectRewriter {
    /**
     * All four formatters are used only inside the block synchronized on DF_8. That lock
     * serialises access, because these shared static SimpleDateFormat instances are not
     * thread-safe.
     */
    private static final SimpleDateFormat DF_8 = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat DF_10 = new SimpleDateFormat("yyyy-MM-dd");

    private static final SimpleDateFormat DF_17 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    private static final SimpleDateFormat DF_19 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Day zero for numberToDate: a number n becomes n days after this date.
     */
    private static final String BLANK_DATE = "1900-01-01";

    private final SqlSession session;

    public SqlSelectRewriter(SqlSession session) {
        this.session = session;
    }

    /**
     * Returns the same sBody it was given, modified by both passes; the expression pass runs first
     * and the bracket pass second.
     */
    public SelectBody rewrite(SelectBody sBody) throws SQLException {
        SQLUtils.rewriteExpression(new AExpressionRewriter() {
            public Expression rewrite(Expression expr) throws SQLException {
                if (null == expr) {
                    return null;
                }

                if (expr instanceof Addition) {
                    Addition add = (Addition) expr;

                    Expression left = add.getLeftExpression();
                    JdbcDataType leftDt = SQLUtils.getJdbcDataType(left);
                    // An operand whose type SQLUtils cannot determine is handled as if it were
                    // DT_DOUBLE; the right operand below gets the same treatment.
                    JdbcDataType leftType = leftDt == null ? JdbcDataType.DT_DOUBLE : leftDt;

                    Expression right = add.getRightExpression();
                    JdbcDataType rightDt = SQLUtils.getJdbcDataType(right);
                    JdbcDataType rightType = rightDt == null ? JdbcDataType.DT_DOUBLE : rightDt;

                    List<Expression> params = new ArrayList<>();

                    // The first DATEADD argument is the DAY unit. The number always goes second
                    // and the date third, whichever side of the + each was on, so both 3 + d and d
                    // + 3 become DATEADD(DAY, 3, d).
                    params.add(new Column("DAY"));

                    // A date plus a non-number, including date plus date, raises SQLException.
                    // When neither side is a date, the addition is returned unchanged.
                    if (leftType.isDate()) {
                        if (rightType.isNumber()) {
                            params.add(right);
                            params.add(left);
                        } else {
                            throw new SQLException(String.format("Adding %s to %s is not supported: %s.", rightType,
                                    leftType, expr));
                        }
                    } else if (rightType.isDate()) {
                        if (leftType.isNumber()) {
                            params.add(left);
                            params.add(right);
                        } else {
                            throw new SQLException(String.format("Adding %s to %s is not supported: %s", rightType,
                                    leftType, expr));
                        }
                    } else {
                        return expr;
                    }

                    Function f = new Function();
                    f.setName("DATEADD");
                    f.setParameters(new ExpressionList(params));

                    return f;
                } else if (expr instanceof Subtraction) {
                    Subtraction sub = (Subtraction) expr;

                    Expression left = sub.getLeftExpression();
                    JdbcDataType leftDt = SQLUtils.getJdbcDataType(left);
                    JdbcDataType leftType = leftDt == null ? JdbcDataType.DT_DOUBLE : leftDt;

                    Expression right = sub.getRightExpression();
                    JdbcDataType rightDt = SQLUtils.getJdbcDataType(right);
                    JdbcDataType rightType = rightDt == null ? JdbcDataType.DT_DOUBLE : rightDt;

                    List<Expression> params = new ArrayList<>();
                    params.add(new Keyword("DAY"));

                    // Only date minus number is rewritten. Date minus date and number minus date
                    // both raise SQLException, and two non-dates are left unchanged.
                    if (leftType.isDate()) {
                        if (rightType.isNumber()) {
                            // d - n becomes DATEADD(DAY, -1 * n, d). When right's precedence level
                            // exceeds MULTIPLICATION's, it is wrapped in parentheses so the -1
                            // factor applies to the whole operand.
                            Multiplication multi = new Multiplication();
                            multi.setLeftExpression(new LongValue("-1"));
                            multi.setRightExpression(SQLUtils.getPrecedence(right).getLevel() >
                                    SQLUtils.Precedence.MULTIPLICATION.getLevel() ? new Parenthesis(right) : right);

                            params.add(multi);
                            params.add(left);

                            Function f = new Function();
                            f.setName("DATEADD");
                            f.setParameters(new ExpressionList(params));

                            return f;
                        } else {
                            throw new SQLException(String.format("Substracting %s from %s is not supported: %s.",
                                    rightType, leftType, expr));
                        }
                    } else if (rightType.isDate()) {
                        throw new SQLException(String.format("Substracting %s from %s is not supported: %s.", rightType,
                                leftType, expr));
                    } else {
                        return expr;
                    }
                } else if (expr instanceof Function) {
                    Function f = (Function) expr;
                    String fn = f.getName().toUpperCase();
                    // A call with no argument list gets a fresh empty list. Otherwise the
                    // params.set calls below write into the list taken from the function, and the
                    // function itself is then returned by the final return expr.
                    List<Expression> params = (null == f.getParameters() ? new ArrayList<>()
                            : f.getParameters().getExpressions());

                    if ("CONVERT".equals(fn)) {
                        // CONVERT(...) as CAST(...)
                        Expression value = null;
                        Expression type = null;

                        // The escaped form takes (value, type) and the plain form takes (type,
                        // value); any third argument is ignored.
                        if (f.isEscaped()) {
                            value = params.get(0);
                            type = params.get(1);
                        } else { // convert(type, value)
                            value = params.get(1);
                            type = params.get(0);
                        }

                        CastExpression cast = new CastExpression();
                        // The value is rewritten first, and the finished CAST goes through rewrite
                        // again so the CAST branch below renames its type and converts numeric or
                        // string operands. For example, CONVERT(datetime, x) becomes CAST(x AS
                        // timestamp), with x turned into a DATEADD when it is numeric.
                        cast.setLeftExpression(rewrite(value));

                        ColDataType colDT = new ColDataType();

                        // A type given as a Column contributes only its name. One given as a
                        // Function, such as varchar(10), also contributes its arguments as
                        // strings.
                        if (type instanceof Column) {
                            colDT.setDataType(((Column) type).getColumnName());
                        } else if (type instanceof Function) {
                            colDT.setDataType(((Function) type).getName());
                            colDT.setArgumentsStringList(((Function) type).getParameters().getExpressions().stream()
                                    .map(e -> e.toString()).collect(Collectors.toList()));
                        }

                        cast.setType(colDT);

                        return rewrite(cast);
                    } else if ("DATEPART".equals(fn)) {
                        // Date arguments of DATEPART (second), DATEDIFF (second and third) and
                        // DATEADD (third) may be day numbers, and numberToDate converts them.
                        // DATEPART therefore needs at least two arguments and the other two
                        // functions need three.
                        params.set(1, numberToDate(params.get(1)));
                    } else if ("DATEDIFF".equals(fn)) {
                        params.set(1, numberToDate(params.get(1)));
                        params.set(2, numberToDate(params.get(2)));
                    } else if ("DATEADD".equals(fn)) {
                        params.set(2, numberToDate(params.get(2)));
                    } else if ("SERVERPROPERTY".equals(fn)) {
                        // The whole call is replaced by the constant stored under the property
                        // name. The argument must be a string literal, or the cast fails.
                        return SqlServer.SERVER_PROPS
                                .get(((StringValue) params.get(0)).getNotExcapedValue());
                    } else if ("DATABASEPROPERTYEX".equals(fn)) {
                        // Only the second argument, the property name, selects the constant; the
                        // database named in the first argument is not consulted.
                        return SqlSession.DB_PROPS
                                .get(((StringValue) params.get(1)).getNotExcapedValue());
                    }
                } else if (expr instanceof CastExpression) {
                    CastExpression castExpr = (CastExpression) expr;

                    Expression left = castExpr.getLeftExpression();
                    JdbcDataType leftDt = SQLUtils.getJdbcDataType(left);
                    // asDt keeps the type name as written, so the checks below still see DATETIME
                    // after it is renamed to timestamp. DATETIME2 is renamed but never converted.
                    String asDt = castExpr.getType().getDataType().toUpperCase();

                    if ("DATETIME".equals(asDt) || "DATETIME2".equals(asDt)) {
                        castExpr.getType().setDataType("timestamp");
                    } else if ("BIT".equals(asDt)) {
                        castExpr.getType().setDataType("integer");
                    }

                    // A numeric operand cast to DATE or DATETIME is replaced by its day offset
                    // from BLANK_DATE, built by numberToDate.
                    if ((null != leftDt) && leftDt.isNumber()
                            && ("DATE".contentEquals(asDt) || "DATETIME".equals(asDt))) {
                        // CAST(<number> AS DATE|DATETIME)
                        castExpr.setLeftExpression(numberToDate(left));
                    } else if (left instanceof StringValue
                            && ("DATE".contentEquals(asDt) || "DATETIME".equals(asDt))) {
                        // CAST(<date string> AS DATE|DATETIME) or CAST(<datetime string> AS
                        // DATE|DATETIME)
                        String str = ((StringValue) left).getValue();

                        try {
                            synchronized (DF_8) {
                            // Only the compact 8-character yyyyMMdd and 17-character yyyyMMdd
                            // HH:mm:ss literals are reformatted into dashed form. A length-8
                            // literal is parsed with DF_8 and printed with DF_10, for example; any
                            // other length is kept as written.
                            switch (str.length()) {
                            case 8:
                                // yyyyMMdd to yyyy-MM-dd
                                str = DF_10.format(DF_8.parse(str));
                                break;
                            case 17:
                                // yyyyMMdd hh:mm:ss to yyyy-MM-dd hh:mm:ss
                                str = DF_19.format(DF_17.parse(str));
                                break;
                            }
                            }

                            ((StringValue) left).setValue(str);
                        } catch (ParseException e) {
                            // A compact literal that DF_8 or DF_17 cannot parse becomes an
                            // SQLException quoting the literal.
                            throw new SQLException(String.format("Invalid date/time literal '%s'.", str));
                        }
                    }

                    return castExpr;
                } else if (expr instanceof UserVariable) {
                    UserVariable var = (UserVariable) expr;
                    // A variable whose value is stored in the session is replaced by that
                    // expression. Otherwise it becomes a JdbcNamedParameter carrying the same
                    // name.
                    Expression value = session.getUserValues().get(var.getName());

                    if (null != value) {
                        return value;
                    } else {
                        JdbcNamedParameter p = new JdbcNamedParameter();
                        p.setName(var.getName());

                        return p;
                    }
                }

                return expr;
            }
        } , sBody);

        // In the bracket pass, each override strips brackets from the names it is given and then
        // defers to super.visit.
        SelectParser.Visitor visitor = new SelectParser.Visitor() {
            @Override
            public void visit(Table tbl) {
                removeBracket(tbl);
                removeBracket(tbl.getAlias());
                super.visit(tbl);
            }

            @Override
            public void visit(SubSelect ss) {
                removeBracket(ss.getAlias());
                super.visit(ss);
            }

            @Override
            public void visit(SubJoin sj) {
                removeBracket(sj.getAlias());
                removeBracket(sj.getLeft().getAlias());
                removeBracket(sj.getJoin().getRightItem().getAlias());
                super.visit(sj);
            }

            @Override
            public void visit(Column col) {
                // Column names lose both enclosing characters without gaining double quotes,
                // unlike table, schema and alias names. The check assumes a non-empty name that
                // ends in ']'.
                if (col.getColumnName().charAt(0) == '[') {
                    col.setColumnName(col.getColumnName().substring(1, col.getColumnName().length() - 1));
                }

                removeBracket(col.getTable());
                super.visit(col);
            }

            @Override
            public void visit(SelectExpressionItem sei) {
                if (null != sei) {
                    removeBracket(sei.getAlias());
                }
                super.visit(sei);
            }
        };

        // Any SelectBody other than a SetOperationList is cast to PlainSelect, so other body types
        // throw ClassCastException.
        if (sBody instanceof SetOperationList) {
            visitor.visit((SetOperationList) sBody);
        } else {
            visitor.visit((PlainSelect) sBody);
        }

        return sBody;
    }

    /**
     * CAST/CONVERT(val AS DATE/DATETIME)<br>
     * DATEPART(DAY, val)<br>
     * numbers to date functions
     *
     * @param val The number expression.
     * @return The date expression equivalent to the number.
     * @throws SQLException If failed.
     */
    private static Expression numberToDate(Expression val) throws SQLException {
        // A numeric 5 becomes DATEADD(DAY, 5, BLANK_DATE), and 0 gives the base date itself. An
        // expression whose type is unknown or non-numeric is returned unchanged.
        JdbcDataType valDt = SQLUtils.getJdbcDataType(val);

        if ((null != valDt) && valDt.isNumber()) {
            Function f = new Function();

            f.setName("DATEADD");
            List<Expression> params = new ArrayList<>();

            params.add(new Column("DAY"));
            params.add(val);
            params.add(new StringValue(String.format("'%s'", BLANK_DATE)));

            f.setParameters(new ExpressionList(params));

            return f;
        }

        return val;
    }

    /**
     * Each name part that starts with '[' loses its first and last characters and is wrapped in
     * double quotes, so [Order Details] becomes "Order Details". The walk goes table name, schema,
     * database, server, instance, and stops at the first missing Database or Server.
     */
    private static void removeBracket(net.sf.jsqlparser.schema.Table tbl) {
        if (null == tbl) {
            return;
        }

        if (null != tbl.getName()) {
            if (tbl.getName().charAt(0) == '[') {
                tbl.setName('"' + tbl.getName().substring(1, tbl.getName().length() - 1) + '"');
            }
        }

        if (null != tbl.getSchemaName()) {
            if (tbl.getSchemaName().charAt(0) == '[') {
                tbl.setSchemaName('"' + tbl.getSchemaName().substring(1, tbl.getSchemaName().length() - 1) + '"');
            }
        }

        Database db = tbl.getDatabase();

        if (null == db) {
            return;
        }

        if (null != db.getDatabaseName()) {
            if (db.getDatabaseName().startsWith("[")) {
                db.setDatabaseName('"' + db.getDatabaseName().substring(1, db.getDatabaseName().length() - 1) + '"');
            }
        }

        Server svr = db.getServer();

        if (null == svr) {
            return;
        }

        if (null != svr.getServerName()) {
            if (svr.getServerName().startsWith("[")) {
                svr.setServerName('"' + svr.getServerName().substring(1, svr.getServerName().length() - 1) + '"');
            }
        }

        if (null != svr.getInstanceName()) {
            if (svr.getInstanceName().startsWith("[")) {
                svr.setInstanceName('"' + svr.getInstanceName().substring(1, svr.getInstanceName().length() - 1) + '"');
            }
        }
    }

    /**
     * Alias names get the same [x] to "x" treatment as table names; a null alias or null alias
     * name is skipped.
     */
    private static void removeBracket(Alias alias) {
        if (null == alias) {
            return;
        }

        if (null != alias.getName()) {
            if (alias.getName().charAt(0) == '[') {
                alias.setName('"' + alias.getName().substring(1, alias.getName().length() - 1) + '"');
            }
        }
    }
}
