package com.norrirex.server.postgresql;

/**
 * Message types the server sends (backend messages of the PostgreSQL wire protocol 3.0).
 */
enum PgBackEndMessage {
  AUTHENTICATION('R'),
  BACKEND_KEY_DATA('K'),
  BIND_COMPLETE('2'),
  CLOSE_COMPLETE('3'),
  COMMAND_COMPLETE('C'),
  DATA_ROW('D'),
  EMPTY_QUERY_RESPONSE('I'),
  ERROR('E'),
  NOTICE('N'),
  NO_DATA('n'),
  PARAMETER_DESCRIPTION('t'),
  PARAMETER_STATUS('S'),
  PARSE_COMPLETE('1'),
  READY_FOR_QUERY('Z'),
  ROW_DESCRIPTION('T');

  private final char type;

  PgBackEndMessage(char type) {
    this.type = type;
  }

  char getType() {
    return type;
  }

  /**
   * Authentication requests, the code sent in an {@link PgBackEndMessage#AUTHENTICATION} message.
   */
  enum Authentication {
    OK(0),
    CLEARTEXT(3);

    private final int code;

    Authentication(int code) {
      this.code = code;
    }

    int getCode() {
      return code;
    }
  }
}
