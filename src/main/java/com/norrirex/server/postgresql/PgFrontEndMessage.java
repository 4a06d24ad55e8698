package com.norrirex.server.postgresql;

import java.util.HashMap;

/**
 * Message types a client sends (frontend messages of the PostgreSQL wire protocol 3.0).
 */
enum PgFrontEndMessage {
  BIND('B'),
  CLOSE('C'),
  DESCRIBE('D'),
  EXECUTE('E'),
  PARSE('P'),
  PASSWORD('p'),
  QUERY('Q'),
  SYNC('S'),
  TERMINATE('X');

  private final char type;

  PgFrontEndMessage(char type) {
    this.type = type;
  }

  char getType() {
    return type;
  }

  private static final HashMap<Character, PgFrontEndMessage> type2Msg = initType2Msg();
  private static HashMap<Character, PgFrontEndMessage> initType2Msg() {
    HashMap<Character, PgFrontEndMessage> m = new HashMap<Character, PgFrontEndMessage>();
    for (PgFrontEndMessage msg : PgFrontEndMessage.values()) {
      m.put(msg.type, msg);
    }
    return m;
  }

  /**
   * @return the message of the type byte, or null if the type is unknown.
   */
  static PgFrontEndMessage fromType(char type) {
    return type2Msg.get(type);
  }
}
