package com.norrirex.server.postgresql;

/**
 * Error codes (SQLSTATE) sent in error and notice responses, named by their PostgreSQL condition
 * names.
 */
enum PgCode {
  connection_exception("08000"),
  data_exception("22000"),
  feature_not_supported("0A000"),
  internal_error("XX000"),
  invalid_authorization_specification("28000"),
  invalid_cursor_name("34000"),
  invalid_cursor_state("24000"),
  invalid_parameter_value("22023"),
  invalid_sql_statement_name("26000"),
  invalid_transaction_state("25000"),
  io_error("58030"),
  protocol_violation("08P01");

  private final String code;

  PgCode(String code) {
    this.code = code;
  }

  String getCode() {
    return code;
  }
}
