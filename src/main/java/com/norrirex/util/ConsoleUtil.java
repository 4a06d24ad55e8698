package com.norrirex.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads from the java Console object when one is available; otherwise this 
 * utility class uses System.{out,in} streams instead.  
 */
public class ConsoleUtil {

    private static Console con = System.console();
    private static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    
    /**
     * Fake Console.readLine. Internally it may redirect to java Console object,
     * or use System.{out,in} if Console object is not available.
     * 
     */
    public static String readLine(String msg, Object... args) {
        if (con != null) {
            return con.readLine(msg, args);
        } else {
            System.out.print(String.format(msg, args));
            try {
                return br.readLine();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Fake Console.readPassword. Internally it may redirect to java Console object,
     * or use System.{out,in} if Console object is not available.
     */
    public static String readPassword(String msg, Object... args) {
        if (con != null) {
            return new String(con.readPassword(msg, args));
        } else {
            System.out.print(String.format(msg, args));
            try {
                return br.readLine();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
