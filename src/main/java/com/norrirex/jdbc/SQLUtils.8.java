package com.norrirex.jdbc;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;

public class SQLUtils {
	
    private static final Map<String, String> DATE_PART_UNIT_MAP;

	private static abstract class AFunctionHelper {
		abstract JdbcDataType getReturnType(List<Expression> params) throws SQLException;
		abstract JdbcDataType getExpectParameterType(int index) throws SQLException;
		Function normalize(Function f) throws SQLException {
			return f;
		}
	}

	private static HashMap<String, AFunctionHelper> initFunctionHelpers() {
		HashMap<String, AFunctionHelper> m = new HashMap<>();
		
		// ===============   Aggregate Functions   ===============
		// Both int and bigint return bigint
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				Expression first = params.get(0);
				JdbcDataType jdt = getJdbcDataType(first);
				if (jdt == null) { // should not happen
					throw new SQLException("Operand data type NULL is invalid for sum/total function.");
				}
				if (jdt.isNumber()) { // numeric, float and double and any integer types. 
					if (jdt.isIntegerNumber()) {
						return JdbcDataType.DT_BIGINT;
					} else if (jdt.hasScale()) {
						return jdt;
					} else {  
						return JdbcDataType.DT_DOUBLE;
					}
				} else if (first instanceof StringValue) {  // sum / total ('123.45')
					String v = ((StringValue) first).getValue();
					try { // integer value  
						Long.valueOf(v);
						return JdbcDataType.DT_BIGINT;
					} catch (NumberFormatException e) {
						try { // real value
							Double.parseDouble(v);
							return JdbcDataType.DT_DOUBLE; 
						} catch (NumberFormatException e1) {
							throw new SQLException(String.format("%s cannot is not a valid number.", first));
						}
					}
				} else {
					throw new SQLException(String.format("Invalid parameter data type %s for sum/total function.", jdt));
				}
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("TOTAL")) {
					f.setName("SUM");
				}
				Expression first = (Expression)f.getParameters().getExpressions().get(0);
				if (first instanceof StringValue) {
					String v = ((StringValue) first).getValue();
					try { // integer value  
						f.getParameters().getExpressions().set(0, new LongValue(Long.parseLong(v)));
					} catch (NumberFormatException e) {
						try { // real value
							f.getParameters().getExpressions().set(0, new DoubleValue(String.valueOf(Double.parseDouble(v))));
						} catch (NumberFormatException e1) {
							throw new SQLException(String.format("%s cannot is not a valid number.", first));
						}
					}
				}
				return f;
			}
		}, "SUM", "TOTAL");
		
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				JdbcDataType jdt = getJdbcDataType(params.get(0));
				if (jdt == null) { // should not happen
					throw new SQLException("Operand data type NULL is invalid for min/max function.");
				}
				return jdt;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return null;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("MINIMUM")) {
					f.setName("MIN");
				} else if (f.getName().equalsIgnoreCase("MAXIMUM")) {
					f.setName("MAX");
				}
				return f;
			}
		}, "MIN", "MINIMUM", "MAX", "MAXIMUM");

		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				Expression first = params.get(0);
				JdbcDataType jdt = getJdbcDataType(first);
				if (jdt == null) { // should not happen
					throw new SQLException("Operand data type NULL is invalid for avg function.");
				}
				if (jdt.isNumber()) {
					return JdbcDataType.createDataType(Types.DOUBLE);
				} else if (first instanceof StringValue) {  // avg ('123.45')
					String v = ((StringValue) first).getValue();
					try { // real value
						Double.parseDouble(v);
						return JdbcDataType.DT_DOUBLE;
					} catch (NumberFormatException e) {
						throw new SQLException(String.format("%s cannot is not a valid number.", first));
					}
				} else {
					throw new SQLException(String.format("Invalid parameter data type %s for avg function.", jdt));
				}
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("AVERAGE")) {
					f.setName("AVG");
				}
				Expression first = (Expression) f.getParameters().getExpressions().get(0);
				if (first instanceof StringValue) {
					String v = ((StringValue) first).getValue();
					try { // real value
						f.getParameters().getExpressions().set(0, new DoubleValue(String.valueOf(Double.parseDouble(v))));
					} catch (NumberFormatException e1) {
						throw new SQLException(String.format("%s cannot is not a valid number.", first));
					}
				}
				return f;
			}
		}, "AVG", "AVERAGE");

		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.BIGINT);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return null;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("COUNT_BIG")) {
					f.setName("COUNT");
				} else if (f.getName().equalsIgnoreCase("COUNTD")) {
					f.setName("COUNT");
					f.setDistinct(true);
				}
				if (f.isAllColumns()) {
					f.setAllColumns(false);
					f.setParameters(new ExpressionList(Arrays.<Expression>asList(new LongValue(1L))));
				}
				return f;
			}
		}, "COUNT", "COUNT_BIG", "COUNTD");
		
		// ===============   Mathematical Functions   ===============
		
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.BIGINT);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("CEIL")) {
					f.setName("CEILING");
				}
				return f;
			}
		}, "FLOOR", "CEILING", "CEIL", "SIGN");
	
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getCombinedDataType(getJdbcDataType(params.get(0)), getJdbcDataType(params.get(1)));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index < 0 || index > 1) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
		}, "MOD");
		
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.DOUBLE);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
		}, "LOG", "LOG10", "SQRT", "ACOS", "ASIN", "ATAN", "COS", "SIN", "TAN", "COT", "EXP");

		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.DOUBLE);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
		}, "DEGREES", "RADIANS");

		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				JdbcDataType jDt = getJdbcDataType(params.get(0));
				if ((jDt.getType() == Types.DECIMAL || jDt.getType() == Types.NUMERIC) && (params.size() > 1) && (params.get(1) instanceof LongValue)) {
					jDt.setScale((int)((LongValue) params.get(1)).getValue());
				}
				return jDt;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index < 0 || index > 1) {
					throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
				return index == 0 ? JdbcDataType.DT_DOUBLE : JdbcDataType.DT_INTEGER;
			}

			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("TRUNC")) {
					f.setName("TRUNCATE");
				}
				return f;
			}			
		}, "TRUNCATE", "TRUNC", "ROUND");		

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_DOUBLE;
			}
			
		}, "ABS");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index < 0 || index > 1) {
					throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
				return index == 0 ? JdbcDataType.DT_DOUBLE : JdbcDataType.DT_INTEGER;
			}
			
		}, "POWER");
		
		// ===============   Date/Time Functions   ===============
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_TIMESTAMP;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters() == null || f.getParameters().getExpressions().size() != 2) {
					throw new SQLException(String.format("%s function requires exactly 2 parameters: %s.", f.getName().toUpperCase(), f));
				}
				List<Expression> params = f.getParameters().getExpressions();
				Column column = (Column)params.get(0);
				String unit = removeDoubleQuotes(column.getColumnName()).toUpperCase();
				if (DATE_PART_UNIT_MAP.containsKey(unit)) {
					column.setColumnName(DATE_PART_UNIT_MAP.get(unit));
					return f;
				} else {
					throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), column));
				}
			}
			
		}, "DATEPART");
		
		putFunctionHelper(m, new AFunctionHelper() {
			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				Expression secondParam = params.get(2);
				if (secondParam instanceof Function) {
					Function f = (Function)secondParam;
					return getJdbcDataType(f);
				} else if (secondParam instanceof StringValue) {
					StringValue sv = (StringValue)secondParam;
					if (sv.getValue().equals("1900-01-01")) {
						return JdbcDataType.DT_DATE;
					}
				}
				return getJdbcDataType(secondParam) == JdbcDataType.DT_DATE ? JdbcDataType.DT_DATE : JdbcDataType.DT_TIMESTAMP;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_INTEGER;
					case 2:
						return JdbcDataType.DT_TIMESTAMP;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters() == null || f.getParameters().getExpressions().size() != 3) {
					throw new SQLException(String.format("%s function requires exactly 3 parameters: %s.", f.getName().toUpperCase(), f));
				}
				List<Expression> params = f.getParameters().getExpressions();
				Column column = (Column)params.get(0);
				String unit = removeDoubleQuotes(column.getColumnName()).toUpperCase();
				if ("TIMESTAMPADD".equalsIgnoreCase(f.getName())) {
					f.setName("DATEADD");
				}
				if (DATE_PART_UNIT_MAP.containsKey(unit)) {
					column.setColumnName(DATE_PART_UNIT_MAP.get(unit));
					return f;
				} else {
					throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), column));
				}
			}
			
		}, "DATEADD", "TIMESTAMPADD");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
					case 2:
						return JdbcDataType.DT_TIMESTAMP;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters() == null || f.getParameters().getExpressions().size() != 3) {
					throw new SQLException(String.format("%s function requires exactly 3 parameters: %s.", f.getName().toUpperCase(), f));
				}
				List<Expression> params = f.getParameters().getExpressions();
				Column column = (Column)params.get(0);
				String unit = removeDoubleQuotes(column.getColumnName()).toUpperCase();
				if (DATE_PART_UNIT_MAP.containsKey(unit)) {
					column.setColumnName(DATE_PART_UNIT_MAP.get(unit));
					if ("TIMESTAMPDIFF".equalsIgnoreCase(f.getName())) {
						f.setName("DATEDIFF");
					}
					return f;
				} else {
					throw new SQLException(String.format("Invalid unit for %s function: %s.", f.getName().toUpperCase(), column));
				}
			}
			
		}, "DATEDIFF", "TIMESTAMPDIFF");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_DATE;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				throw new SQLException("This function does not support parameters.");
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if ("GETDATE".equals(f.getName().toUpperCase())) {
					f.setName("CURRENT_DATE");
				}
				return f;
			}
			
		}, "CURRENT_DATE", "GETDATE");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_TIMESTAMP;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				throw new SQLException("This function does not support parameters.");
			}
			
		}, "CURRENT_TIMESTAMP");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_TIMESTAMP;
			}
					
		}, "YEAR", "QUARTER", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", 
			"DAYOFYEAR", "DAYOFMONTH", "DAYOFWEEK", "WEEK");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.VARCHAR, 50);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_TIMESTAMP;
			}
					
		}, "DAYNAME", "MONTHNAME");
		
	
		// ===============   String Functions   ===============
	
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_CHAR_MAX;
			}
					
		}, "ASCII");

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.CHAR, 1);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_INTEGER;
			}
					
		}, "CHAR");

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_VARCHAR_MAX;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
			}
			
		}, "SPACE");

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_VARCHAR_MAX;
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (!f.getName().equalsIgnoreCase("CHAR_LENGTH")) {
					f.setName("CHAR_LENGTH");
				}
				return f;
			}
			
		}, "CHAR_LENGTH", "CHARACTER_LENGTH", "LEN", "LENGTH");

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index == 0 || index == 1 ) {
					return JdbcDataType.DT_VARCHAR_MAX;
				}
				if (index == 2) {
					return JdbcDataType.DT_BIGINT;
				}
				throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (!"LOCATE".equals(f.getName().toUpperCase())) {
					f.setName("LOCATE");
				}
				return f;
			}
			
		}, "LOCATE", "CHARINDEX", "CHAR_INDEX");

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				f.setName("LOCATE");
				List<Expression> params = f.getParameters().getExpressions();
				f.setParameters(new ExpressionList(Arrays.asList(params.get(1), params.get(0))));
				return f;
			}
			
		}, "STRPOS");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				if (index != 0) {
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
				return JdbcDataType.DT_VARCHAR_MAX;
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("LOWER")) {
					f.setName("LCASE");
				} else if (f.getName().equalsIgnoreCase("UPPER")) {
					f.setName("UCASE");
				}
				return f;
			}
			
		}, "LCASE", "LOWER", "UCASE", "UPPER", "LTRIM", "RTRIM", "TRIM");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					case 1:
					case 2:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("SUBSTR")) {
					f.setName("SUBSTRING");
				}
				return f;
			}
			
		}, "SUBSTRING", "SUBSTR");

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("LTRUNC")) {
					f.setName("LEFT");
				} else if (f.getName().equalsIgnoreCase("RTRUNC")) {
					f.setName("RIGHT");
				}
				return f;
			}
			
		}, "LEFT", "LTRUNC", "RIGHT", "RTRUNC");
		
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
					case 2:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 2.", index));
				}
			}
					
		}, "REPLACE");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				JdbcDataType t0 = getJdbcDataType(params.get(0));
				JdbcDataType t1 = getJdbcDataType(params.get(1));
				if (t0.getType() == Types.NCHAR || t0.getType() == Types.NVARCHAR || t1.getType() == Types.NCHAR || t1.getType() == Types.NVARCHAR) {
					return JdbcDataType.createDataType(Types.NVARCHAR, Math.min(t0.getPrecision() + t1.getPrecision(), 4000));
				} else {
					return JdbcDataType.createDataType(Types.VARCHAR, Math.min(t0.getPrecision() + t1.getPrecision(), 8000));
				}
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getName().equalsIgnoreCase("TEXTCAT")) {
					f.setName("CONCAT");
				}
				return f;
			}
			
		}, "CONCAT", "TEXTCAT");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_BOOLEAN;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
					
		}, "CONTAINS", "STARTS_WITH", "ENDS_WITH");
				
		//=======================================================================
		//
		//  ===============   Conversion Functions   ===============
		//
		//=======================================================================
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				Expression second = params.get(1);
				String sqlTypeName = (second instanceof Function) ? ((Function)second).getName() : trimIdentifier(second.toString()); 
				return JdbcDataType.createDataType(JdbcDataType.sqlNameToType(sqlTypeName));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return null;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
					
		}, "CONVERT");
		
		// ===============   Null-related Functions   ===============
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
				case 0:
					return null;
				default:
					throw new SQLException(String.format("Parameter index $d != 0.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				f.setName("COALESCE");
				return f;
			}
			
		}, "IFNULL", "ISNULL");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {				
				return getJdbcDataType(params.get(0));
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				return null;
			}
					
		}, "COALESCE");
		
		// ===============   System Information Functions   ===============
	
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.VARCHAR, 50);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				throw new SQLException("This function does not support parameters.");
			}
					
		}, "APP_USER", "DB_USER", "CURRENT_USER", "SESSION_USER", "DB_NAME", "USER", "CURRENT_DATABASE", "CURRENT_SCHEMA");
			
		//
		// Some functions that may be present in Postgres query.
		//
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.VARCHAR);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				List<Expression> params = f.getParameters().getExpressions();
				String format = ((StringValue)params.get(1)).getValue().toUpperCase();
				if (format.startsWith("MON")) {
					f.setName("MONTHNAME");
					params.remove(1);
				} else if (format.startsWith("DAY") || format.equals("DY")) {
					f.setName("DAYNAME");
					params.remove(1);
				}
				return f;
			}
				
		}, "TO_CHAR");
		
		putFunctionHelper(m, new AFunctionHelper() {
			private final Pattern FORMAT_REG = Pattern.compile("YYYY-(?:MM|MONTH|Month|month|MON|Mon|mon)-DD");

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_DATE;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
			
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters().getExpressions().size() != 2) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				Expression second = f.getParameters().getExpressions().get(1); 
				if (!(second instanceof StringValue)) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				String format = ((StringValue)second).getNotExcapedValue();
				if (!FORMAT_REG.matcher(format).matches()) {
					throw new SQLException(String.format("Unsupported date format '%s'.", format));
				}
				return f;
			}
				
		}, "TO_DATE");
		
		putFunctionHelper(m, new AFunctionHelper() {
			private final Pattern FORMAT_REG = Pattern.compile("YYYY-(?:MM|MONTH|Month|month|MON|Mon|mon)-DD (?:HH|HH12|HH24):MI:SS(?:\\.NNNNNN)?(?: [aApP]\\.?[mM]\\.?)?");

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_TIMESTAMP;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
						
			@Override
			Function normalize(Function f) throws SQLException {
				if (f.getParameters().getExpressions().size() != 2) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				Expression second = f.getParameters().getExpressions().get(1); 
				if (!(second instanceof StringValue)) {
					throw new SQLException(String.format("Invalid expression '%s'.", f));
				}
				String format = ((StringValue)second).getNotExcapedValue();
				if (!FORMAT_REG.matcher(format).matches()) {
					throw new SQLException(String.format("Unsupported date format '%s'.", format));
				}
				return f;
			}
				
		}, "TO_TIMESTAMP");

		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_VARCHAR_MAX;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return null;
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
		
		}, "PG_GET_EXPR");
	
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
		
		}, "GENERATE_SERIES", "ARRAY_LOWER", "ARRAY_UPPER");
	
		//
		// SQL Server functions
		//
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				String pn = ((StringValue)params.get(0)).getNotExcapedValue().toUpperCase();
				if ("ENGINEEDITION".equals(pn)) {
					return JdbcDataType.DT_INTEGER;
				}
				return JdbcDataType.DT_NVARCHAR_MAX;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "SERVERPROPERTY");
		
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				String pn = ((StringValue)params.get(0)).getNotExcapedValue().toUpperCase();
				if ("SQLCHARSET".equals(pn)) {
					return JdbcDataType.DT_INTEGER;
				}
				return JdbcDataType.DT_NVARCHAR_MAX;
			}
			
			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.createDataType(Types.NVARCHAR, 128);
					case 1:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is out of range 0 to 1.", index));
				}
			}
		
		}, "DATABASEPROPERTYEX");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.createDataType(Types.NVARCHAR, 128);
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "HAS_DBACCESS");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.NVARCHAR, 128);
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "SCHEMA_NAME", "OBJECT_NAME");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			public JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			public JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_VARCHAR_MAX;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "ISNUMERIC");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.createDataType(Types.NVARCHAR, 128);
			}

			@Override
			JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
					case 1:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 1.", index));
				}
			}
		
		}, "COL_NAME");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					case 1:
						return JdbcDataType.createDataType(Types.NVARCHAR, 128);
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 1.", index));
				}
			}
		
		}, "OBJECTPROPERTY");
		
		putFunctionHelper(m, new AFunctionHelper() {

			@Override
			JdbcDataType getReturnType(List<Expression> params) throws SQLException {
				return JdbcDataType.DT_INTEGER;
			}

			@Override
			JdbcDataType getExpectParameterType(int index) throws SQLException {
				switch (index) {
					case 0:
						return JdbcDataType.DT_INTEGER;
					default:
						throw new SQLException(String.format("Parameter index $d is greater than 0.", index));
				}
			}
		
		}, "OP_SCHEMA_ID");
		return m;
	}

}
