/*
 * Holds a `BigDecimal`; `stringValue` uses `toPlainString`, so there is never exponent notation: a
 * value of 1E+3 prints as "1000".
 */
package com.norrirex.server.sql.lang;

/** decimal, numeric, money and smallmoney. */
public class SqlDecimal extends SqlType {
    private final java.math.BigDecimal value;

    public SqlDecimal(java.math.BigDecimal value) {
        this.value = value;
    }

    public java.math.BigDecimal bigDecimalValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }

    @Override
    public String stringValue() {
        return value.toPlainString();
    }
}
