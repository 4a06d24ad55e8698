/*
 * Looks up the java.sql.Types code for a Cognos data type name through CognosDataType.
 */
package com.norrirex.jdbc.cognos;

public class CognosUtils {


    public static int fromCognosDataType(String cognosDataType) {
        return CognosDataType.fromCognosDataTypeName(cognosDataType).sqlType();
    }
}
