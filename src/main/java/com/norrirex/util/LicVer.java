/*
 * Command-line check that reads a key file as UTF-8, decrypts it with License.decrypt and prints
 * its fields. Permanent licenses are judged by whether maintenance ends before
 * JdbcDriver.RELEASE_DATE, and other types by whether expiry has already passed. A failed date
 * check only sends that one line to standard error, and the remaining fields are still printed.
 */
package com.norrirex.util;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcDriver.License;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

public class LicVer {
    public static void main(String[] args) throws Throwable {

        // printUsage ends the JVM with status -1. The code below therefore runs only with at least
        // one argument and, after the next check, with a readable file.
        if (args.length == 0) {
            printUsage();
        }

        File file = new File(args[0]);
        if (!file.exists() || !file.canRead()) {
            System.err.println(String.format("File '%s' not exists or not accessible.", file));
            printUsage();
        }

        String content = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), "UTF8");

        License license = License.decrypt(content);

        License.Product product = license.getProduct();

        System.out.println(String.format("License information from '%s'", file));

        System.out.println(String.format("  Product: %s", product));

        System.out.println(String.format("  License Type: %s", license.getType()));
        if (product == License.Product.AnalyticsConnector) {
            System.out.println(String.format("  Sources: %s", license.getServers()));
            System.out.println(String.format("  Consumers: %s", license.getClients()));
            System.out.println(String.format("  Version: %d.%d", license.getMajorVersion(), license.getMinorVersion()));
        }
        // %tD prints the date as month/day/two-digit year.
        if (license.getType().equals(License.Type.Permanent)) {
            (license.getMaintenanceDate().before(JdbcDriver.RELEASE_DATE) ? System.err : System.out).println(String.format("  Maintenance expires on: %tD.", license.getMaintenanceDate()));
        }
        else {
            (license.getExpiryDate().before(new Date()) ? System.err : System.out).println(String.format("  %s expires on: %tD.", license.getType().name(), license.getExpiryDate()));
        }
        System.out.println(String.format("  Number of Allowed Installations: %d", license.getCount()));
        System.out.println(String.format("  Company: %s", license.getName()));
        System.out.println(String.format("  Email: %s", license.getEmail()));
    }

    private static void printUsage() {
        System.err.println("LicVer verify NorrirexODBC key license.");
        System.err.println("Usage:  java -cp <class path> LicVer < file>");
        System.exit(-1);
    }
}
