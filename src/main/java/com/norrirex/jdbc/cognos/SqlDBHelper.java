/*
 * Helper that takes all of its type lookup behaviour from DefaultDBHelper unchanged.
 */
package com.norrirex.jdbc.cognos;

class SqlDBHelper extends DefaultDBHelper {
}
