package com.norrirex.server.sql.lang;

/** date, time, datetime2 and datetimeoffset, as LocalDate, LocalTime, LocalDateTime and OffsetDateTime. */
public class SqlTemporal extends SqlType {
    private final java.time.temporal.Temporal value;

    public SqlTemporal(java.time.temporal.Temporal value) {
        this.value = value;
    }

    public java.time.temporal.Temporal temporalValue() {
        return value;
    }

    @Override
    public Object objectValue() {
        return value;
    }
}
