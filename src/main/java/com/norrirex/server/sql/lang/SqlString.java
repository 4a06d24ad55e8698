package com.norrirex.server.sql.lang;

/** Character data: char, varchar, text, nchar, nvarchar, ntext and xml. */
public class SqlString extends SqlType {
    private final String value;

    public SqlString(String value) {
        this.value = value;
    }

    @Override
    public String stringValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
