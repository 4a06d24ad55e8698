package com.norrirex.jdbc;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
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
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.OldOracleJoinBinaryExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubSelect;

public class SQLUtils {

    private static HashMap<String, KeywordHelper> khMap;

    private static final Pattern REGEX_EMPTY_GROUP_BY;

    private static final Pattern REGEX_REPLACE_MAX;

    private static final Pattern REGEX_OPTION_CLAUSE;

    private static abstract class AFunctionHelper {


        abstract JdbcDataType getReturnType(List<Expression> params) throws SQLException;

        abstract JdbcDataType getExpectParameterType(int paramIndex) throws SQLException;

        Function normalize(Function f) throws SQLException {
            return f;
        }
    }

    private static interface KeywordHelper {
        JdbcDataType getReturnType() throws SQLException;

        String normalizeName();
    }

    private static void putFunctionHelper(HashMap<String, AFunctionHelper> m, AFunctionHelper helper,
            String... names) {
        for (String n : names) {
            m.put(n, helper);
        }
    }

    private static void putKeywordHelper(HashMap<String, KeywordHelper> m, KeywordHelper helper,
            String... names) {
        for (String n : names) {
            m.put(n, helper);
        }
    }

    public static boolean isKeyword(String name) {

        return name == null ? false : khMap.containsKey(name.trim().toUpperCase());
    }

    public static void normalizeKeyword(Keyword k) {
        k.setName(khMap.get(k.getName().toUpperCase()).normalizeName());
    }

    private static HashMap<String, KeywordHelper> initKeywordHelpers() {
        HashMap<String, KeywordHelper> m = new HashMap<>();

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.DATE);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_DATE";
            }
        }, "CURRENT_DATE");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.TIME);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_TIME";
            }
        }, "CURRENT_TIME");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.TIMESTAMP);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_TIMESTAMP";
            }
        }, "CURRENT_TIMESTAMP");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "APP_USER";
            }
        }, "APP_USER");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "USER";
            }
        }, "DB_USER", "CURRENT_USER", "SESSION_USER", "USER");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_DATABASE";
            }
        }, "CURRENT_DATABASE");

        putKeywordHelper(m, new KeywordHelper() {
            @Override
            public JdbcDataType getReturnType() throws SQLException {
                return JdbcDataType.createDataType(Types.VARCHAR, 50);
            }

            @Override
            public String normalizeName() {
                return "CURRENT_SCHEMA";
            }
        }, "CURRENT_SCHEMA");
        return m;
    }

    public static void removeIrrelativeDimensions(PlainSelect ps) throws SQLException {
        TreeSet<String> relativeTables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // collect relative tables
        for (SelectItem si : ps.getSelectItems()) {
            if (si instanceof SelectExpressionItem) {
                Expression expr = ((SelectExpressionItem) si).getExpression();
                for (Column col : getRefColumns(expr)) {
                    if (col.getTable() == null || col.getTable().getName() == null) {
                        throw new SQLException(
                                String.format("Missing table name in column '%s'.", col));
                    }
                    relativeTables.add(col.getTable().getName());
                }
            } else {
                throw new SQLException(unsupportedSqlString(si));
            }
        }

        // remove irrelative tables and corresponding joins
        FromItem fi = null;
        if (ps.getJoins() != null && ps.getJoins().size() > 0) {
            for (int i = ps.getJoins().size() - 1; i >= 0; i--) {
                fi = ((Join) ps.getJoins().get(i)).getRightItem();
                if ((fi.getAlias() == null || !relativeTables.contains(fi.getAlias().getName()))
                        && (!(fi instanceof Table)
                                || !relativeTables.contains(((Table) fi).getName()))) {
                    ps.getJoins().remove(i);
                }
            }
            if (ps.getJoins().size() == 0) {
                ps.setJoins(null);
            }
        }
        fi = ps.getFromItem();
        if ((fi.getAlias() == null || !relativeTables.contains(fi.getAlias().getName()))
                && (!(fi instanceof Table) || !relativeTables.contains(((Table) fi).getName()))
                && ps.getJoins() != null && ps.getJoins().size() > 0) {
            ps.setFromItem(((Join) ps.getJoins().get(0)).getRightItem());
            ps.getJoins().remove(0);
        }
        if (ps.getJoins() != null && ps.getJoins().size() == 0) {
            ps.setJoins(null);
        }

        // remove irrelative where predicates
        if (ps.getWhere() != null) {
            ps.setWhere(removeIrrelativePredicates(ps.getWhere(), relativeTables));
        }

        // remove irrelative group by expressions
        List<Expression> groups = ps.getGroupByColumnReferences();
        if (groups != null) {
            for (int i = groups.size() - 1; i >= 0; i--) {
                if (!refRelativeTablesOnly(groups.get(i), relativeTables)) {
                    groups.remove(i);
                }
            }
        }

        // remove irrelative having predicates
        if (ps.getHaving() != null) {
            ps.setHaving(removeIrrelativePredicates(ps.getHaving(), relativeTables));
        }

        // remove irrelative order by expressions
        List<OrderByElement> orders = ps.getOrderByElements();
        if (orders != null) {
            for (int i = orders.size() - 1; i >= 0; i--) {
                Expression oe = orders.get(i).getExpression();
                if (oe instanceof Column && ((Column) oe).getTable() == null) {
                    // might be an alias, search and replace with corresponding expression
                    oe = getSelectExpressionItemByAliasName(ps, ((Column) oe).getColumnName())
                            .getExpression();
                }
                if (!refRelativeTablesOnly(oe, relativeTables)) {
                    orders.remove(i);
                }
            }
        }
    }

    private static Expression removeIrrelativePredicates(Expression expr,
            TreeSet<String> relativeTables) throws SQLException {
        if (expr instanceof Parenthesis) {
            Parenthesis p = (Parenthesis) expr;
            p.setExpression(removeIrrelativePredicates(p.getExpression(), relativeTables));
            if (p.getExpression() == null) {
                return null;
            }
            return p;
        }
        if (expr instanceof AndExpression || expr instanceof OrExpression) {
            BinaryExpression binExpr = (BinaryExpression) expr;
            Expression l =
                    removeIrrelativePredicates(binExpr.getLeftExpression(), relativeTables);
            Expression r =
                    removeIrrelativePredicates(binExpr.getRightExpression(), relativeTables);
            if (l != null & r != null) {
                binExpr.setLeftExpression(l);
                binExpr.setRightExpression(r);
                return binExpr;
            } else if (l != null) {
                return l;
            } else if (r != null) {
                return r;
            } else {
                return null;
            }
        }

        if (refRelativeTablesOnly(expr, relativeTables)) {
            return expr;
        }
        return null;
    }

    private static boolean refRelativeTablesOnly(Expression expr, TreeSet<String> relativeTables)
            throws SQLException {
        for (Column col : getRefColumns(expr)) {
            if (col.getTable() != null) {
                if (!relativeTables.contains(col.getTable().getName())) {
                    return false;
                }
            } else {
                throw new SQLException(String.format("Missing table name in column '%s'.", col));
            }
        }

        return true;
    }

    /**
     * Compare the precedence of two expressions
     * 
     * @return negative (expr1 binds tighter), 0 (same level), positive (expr2 binds tighter)
     */
    public static int comparePrecedence(Expression expr1, Expression expr2) {
        return getPrecedence(expr1).getLevel() - getPrecedence(expr2).getLevel();
    }

    public static Precedence getPrecedence(Expression expr) {
        if (expr == null)
            return Precedence.UNDEFINED;

        if (expr instanceof Column || expr instanceof Function || expr instanceof CastExpression
                || expr instanceof NullValue || expr instanceof LongValue
                || expr instanceof DoubleValue || expr instanceof DateValue
                || expr instanceof TimeValue || expr instanceof TimestampValue
                || expr instanceof StringValue || expr instanceof Parenthesis
                || expr instanceof CaseExpression || expr instanceof AJdbcParameter) {
            return Precedence.UNARY;
        }

        if (expr instanceof SignedExpression) {
            return Precedence.SIGN;
        }
        if (expr instanceof Addition) {
            return Precedence.SIGN;
        }
        if (expr instanceof Division) {
            return Precedence.DIVISION;
        }
        if (expr instanceof Multiplication) {
            return Precedence.MULTIPLICATION;
        }
        if (expr instanceof Subtraction) {
            return Precedence.SUBTRACTION;
        }
        if (expr instanceof Modulo) {
            return Precedence.MODULUS;
        }
        if (expr instanceof Concat) {
            return Precedence.CONCATENAION;
        }

        if (expr instanceof AndExpression) {
            return Precedence.AND;
        }
        if (expr instanceof OrExpression) {
            return Precedence.OR;
        }

        if ((expr instanceof OldOracleJoinBinaryExpression) && !(expr instanceof Matches)) {
            return Precedence.COMPARISON;
        }

        if (expr instanceof Between) {
            return Precedence.BETWEEN;
        }
        if (expr instanceof InExpression) {
            return Precedence.IN;
        }
        if (expr instanceof NotExpression) {
            return Precedence.NOT;
        }
        if (expr instanceof LikeExpression) {
            return Precedence.LIKE;
        }
        if (expr instanceof IsNullExpression) {
            return Precedence.ISNULL;
        }
        if (expr instanceof AllComparisonExpression) {
            return Precedence.ALL;
        }
        if (expr instanceof AnyComparisonExpression) {
            return Precedence.ANY;
        }
        if (expr instanceof Matches) {
            return Precedence.LIKE;
        }

        if (expr instanceof BitwiseAnd) {
            return Precedence.BITWISE_AND;
        }
        if (expr instanceof BitwiseOr) {
            return Precedence.BITWISE_OR;
        }
        if (expr instanceof BitwiseXor) {
            return Precedence.BITWISE_XOR;
        }

        return Precedence.UNDEFINED;
    }

    public enum Precedence {
        UNARY(0), BITWISE_NOT(1), MULTIPLICATION(2), DIVISION(2), MODULUS(2), SIGN(3), ADDITION(3), CONCATENAION(
                3), SUBTRACTION(3), BITWISE_AND(3), BITWISE_XOR(3), BITWISE_OR(3), COMPARISON(
                        4), NOT(5), AND(6), ALL(7), ANY(7), BETWEEN(7), IN(7), LIKE(7), ISNULL(
                                7), OR(7), SOME(7), ASSIGNMENT(8), UNDEFINED(Integer.MAX_VALUE);

        private int level = 0;

        private Precedence(int level) {
            this.level = level;
        }

        public int getLevel() {
            return this.level;
        }
    }

    /**
     * Convert to a quoted string value, doubling embedded single quotes
     */
    public static StringValue toStringValue(String value) {
        return new StringValue('\'' + value.replaceAll("'", "''") + '\'');
    }

    // escape LIKE wildcards with a backslash
    public static String escapeWildcard(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
    }

    public static List<SQLSegmentScanner.SQLSegment> getSegments(String query) {
        List<SQLSegmentScanner.SQLSegment> ret = new ArrayList<>();
        SQLSegmentScanner scanner = new SQLSegmentScanner(query);
        SQLSegmentScanner.SQLSegment seg = null;
        while ((seg = scanner.next()) != null) {
            ret.add(seg);
        }
        return ret;
    }

    public static String toString(List<SQLSegmentScanner.SQLSegment> segs) {
        StringBuilder sb = new StringBuilder();
        for (SQLSegmentScanner.SQLSegment s : segs) {
            sb.append(s.getText());
        }
        return sb.toString();
    }

    public static String removeComments(String query) {
        if (query == null) {
            return null;
        }
        if (query.length() <= 1) {
            return query;
        }
        List<SQLSegmentScanner.SQLSegment> segs = getSegments(query);
        removeComments(segs);
        return toString(segs);
    }

    // replace each comment segment with a single space
    public static void removeComments(List<SQLSegmentScanner.SQLSegment> segs) {
        for (SQLSegmentScanner.SQLSegment s : segs) {
            if (s.getType() == SQLSegmentScanner.Type.COMMENT_LINE
                    || s.getType() == SQLSegmentScanner.Type.COMMENT_BLOCK) {
                s.setText(" ");
            }
        }
    }

    public static void removeEmptyGroupBy(List<SQLSegmentScanner.SQLSegment> segs) {
        for (SQLSegmentScanner.SQLSegment s : segs) {
            if (s.getType() == SQLSegmentScanner.Type.NORMAL) {
                Matcher m = REGEX_EMPTY_GROUP_BY.matcher(s.getText());
                if (m.find()) {
                    s.setText(m.replaceAll(" "));
                }
            }
        }
    }

    // replace "max" lengths with a fixed length depending on the character type
    public static void replaceMaxLength(List<SQLSegmentScanner.SQLSegment> segs) {
        for (SQLSegmentScanner.SQLSegment s : segs) {
            if (s.getType() == SQLSegmentScanner.Type.NORMAL) {
                String txt = s.getText();
                StringBuilder sb = new StringBuilder();
                Matcher matcher = REGEX_REPLACE_MAX.matcher(txt);
                int lastEnd = 0;
                while (matcher.find()) {
                    sb.append(txt.substring(lastEnd, matcher.start()));
                    int length = 255;
                    String type = matcher.group().toUpperCase();
                    if (type.startsWith("NCHAR") || type.startsWith("NVARCHAR")) {
                        length = 4000;
                    } else if (type.startsWith("VARCHAR")) {
                        length = 8000;
                    } else {
                        length = 255;
                    }
                    sb.append(matcher.group().replace("max", String.valueOf(length)));
                    lastEnd = matcher.end();
                }
                sb.append(txt.substring(lastEnd));
                s.setText(sb.toString());
            }
        }
    }

    // cut the query at the option clause and blank out every following segment
    public static void removeOptionClause(List<SQLSegmentScanner.SQLSegment> segs) {
        for (int i = 0; i < segs.size(); i++) {
            SQLSegmentScanner.SQLSegment s = segs.get(i);
            String txt = s.getText();
            if (s.getType() == SQLSegmentScanner.Type.NORMAL) {
                Matcher m = REGEX_OPTION_CLAUSE.matcher(txt);
                if (m.find()) {
                    s.setText(txt.substring(0, m.start()));
                    for (i++; i < segs.size(); i++) {
                        s = segs.get(i);
                        s.setType(SQLSegmentScanner.Type.NORMAL);
                        s.setText("");
                    }
                }
            }
        }
    }

    public static SubSelect extractSpecialCaseExistsSubSelect(Expression expression) {
        if (expression instanceof GreaterThanEquals) {
            GreaterThanEquals gte = (GreaterThanEquals) expression;
            if (gte.getLeftExpression() instanceof SubSelect) {
                return (SubSelect) gte.getLeftExpression();
            }
            if (gte.getRightExpression() instanceof SubSelect) {
                return (SubSelect) gte.getRightExpression();
            }
            if (gte.getLeftExpression() instanceof Parenthesis) {
                Parenthesis p = (Parenthesis) gte.getLeftExpression();
                if (p.getExpression() instanceof SubSelect) {
                    return (SubSelect) p.getExpression();
                }
            }
            if (gte.getRightExpression() instanceof Parenthesis) {
                Parenthesis p = (Parenthesis) gte.getRightExpression();
                if (p.getExpression() instanceof SubSelect) {
                    return (SubSelect) p.getExpression();
                }
            }
        }
        if (expression instanceof ExistsExpression) {
            ExistsExpression exists = (ExistsExpression) expression;
            if (exists.getRightExpression() instanceof SubSelect) {
                SubSelect parentSs = (SubSelect) exists.getRightExpression();
                PlainSelect parentSelect = (PlainSelect) parentSs.getSelectBody();
                if (parentSelect.getFromItem() instanceof SubSelect) {
                    return (SubSelect) parentSelect.getFromItem();
                }
            }
        }
        return null;
    }

    // "(subselect aliased with CS) >= 1" stands for an EXISTS test
    public static boolean isSpecialCaseExists(Expression expression) {
        if (expression instanceof GreaterThanEquals) {
            GreaterThanEquals gte = (GreaterThanEquals) expression;
            if (gte.getLeftExpression() instanceof SubSelect
                    && gte.getRightExpression() instanceof LongValue) {
                SubSelect ss = (SubSelect) gte.getLeftExpression();
                LongValue countArgument = (LongValue) gte.getRightExpression();
                if (ss.getAlias() == null) {
                    return false;
                }
                String subSelectAlias = ss.getAlias().getName();
                return subSelectAlias.contains("CS")
                        && Objects.equals(Long.valueOf(countArgument.getValue()), Long.valueOf(1L));
            }
            if (gte.getLeftExpression() instanceof Parenthesis
                    && gte.getRightExpression() instanceof LongValue) {
                Parenthesis p = (Parenthesis) gte.getLeftExpression();
                LongValue countArgument = (LongValue) gte.getRightExpression();
                if (p.getExpression() instanceof SubSelect) {
                    SubSelect ss = (SubSelect) p.getExpression();
                    if (ss.getAlias() == null) {
                        return false;
                    }
                    String subSelectAlias = ss.getAlias().getName();
                    return subSelectAlias.contains("CS")
                            && Objects.equals(Long.valueOf(countArgument.getValue()), Long.valueOf(1L));
                }
            }
        }
        return false;
    }

}
