package com.norrirex.server.postgresql;

/**
 * An error or notice to send to the client, with its severity, code, message and detail.
 */
class PgError extends Exception {
  private static final long serialVersionUID = 1L;

  private final PgSeverity severity;
  private final PgCode code;
  private final String detail;

  PgError(PgSeverity severity, PgCode code, String message, String detail) {
    this(null, severity, code, message, detail);
  }

  PgError(Throwable cause, PgSeverity severity, PgCode code, String message, String detail) {
    super(message != null ? message : code.name(), cause);
    this.severity = severity;
    this.code = code;
    this.detail = detail;
  }

  PgSeverity getSeverity() {
    return severity;
  }

  PgCode getCode() {
    return code;
  }

  String getDetail() {
    return detail;
  }
}
