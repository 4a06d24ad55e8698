package com.norrirex.util;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcDriver.K;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

public class LicVer {
    public static void main(String[] args) throws Throwable {

        if (args.length == 0) {
            printUsage();
        }

        File file = new File(args[0]);
        if (!file.exists() || !file.canRead()) {
            System.err.println(String.format("File '%s' not exists or not accessible.", file));
            printUsage();
        }

        String content = new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), "UTF8");

        K license = K._d(content);

        K.P product = license.p();

        System.out.println(String.format("License information from '%s'", file));

        System.out.println(String.format("  Product: %s", product));

        System.out.println(String.format("  License Type: %s", license.t()));
        if (product == K.P.AnalyticsConnector) {
            System.out.println(String.format("  Sources: %s", license.s()));
            System.out.println(String.format("  Consumers: %s", license.c()));
            System.out.println(String.format("  Version: %d.%d", license.jv(), license.nv()));
        }
        if (license.t().equals(K.T.Permanent)) {
            (license.m1().before(JdbcDriver.RELEASE_DATE) ? System.err : System.out).println(String.format("  Maintenance expires on: %tD.", license.m1()));
        }
        else {
            (license.x1().before(new Date()) ? System.err : System.out).println(String.format("  %s expires on: %tD.", license.t().name(), license.x1()));
        }
        System.out.println(String.format("  Number of Allowed Installations: %d", license.n()));
        System.out.println(String.format("  Company: %s", license.l()));
        System.out.println(String.format("  Email: %s", license.e()));
    }

    private static void printUsage() {
        System.err.println("LicVer verify NorrirexODBC key license.");
        System.err.println("Usage:  java -cp <class path> LicVer < file>");
        System.exit(-1);
    }
}
