package com.norrirex.server.postgresql;

/**
 * Format codes of parameter and column values.
 */
enum PgFormat {
  TEXT((short) 0),
  BINARY((short) 1);

  private final short value;

  PgFormat(short value) {
    this.value = value;
  }

  short getShortValue() {
    return value;
  }

  /**
   * @return the format of the code, or null if the code is unknown.
   */
  static PgFormat fromShortValue(short value) {
    for (PgFormat f : PgFormat.values()) {
      if (f.value == value) {
        return f;
      }
    }
    return null;
  }
}
