package com.norrirex.server.sql.lang;

/** int (INT4TYPE, INTNTYPE of length 4). Mutable: the session counts statement handles with it. */
public class SqlInt extends SqlType {
    private int value;

    public SqlInt(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public Object objectValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SqlInt && ((SqlInt) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
