package com.norrirex.server.sql.lang;

/** SQL sort orders of a collation; a Windows collation has sort id 0. */
public enum SortId {
    SQL_Latin1_General_Cp1_CI_AS(52);

    private final int value;

    SortId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
