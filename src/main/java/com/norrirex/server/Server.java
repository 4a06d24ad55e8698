/*
 * Command-line entry point that starts or stops the two protocol listeners, PgServer and
 * SqlServer. A single Server instance is built at class load; its constructor tries to set up a
 * TLS socket factory from the standard javax.net.ssl keystore properties and falls back to plain
 * connections when a setting is missing or setup fails. main validates the arguments, with error()
 * ending the JVM on any problem, then calls start or stop.
 */
package com.norrirex.server;

import com.norrirex.server.postgresql.PgServer;
import com.norrirex.server.sql.SqlServer;
import com.norrirex.util.PerformanceLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class Server {
    private static final Logger LOG = Logger.getLogger(Server.class);
    /**
     * Created eagerly when the class loads, so the SSL setup in the constructor runs once, before
     * main does anything.
     */
    private static final Server singleton = new Server();

    /**
     * Stays null unless the keystore loaded and the TLS context initialised; callers must treat
     * null as plain-only.
     */
    private SSLSocketFactory sslSocketFactory = null;

    private Server() {
        // Initialize SSL if applicable
        String keyStore = System.getProperty("javax.net.ssl.keyStore");
        String keyStorePass = System.getProperty("javax.net.ssl.keyStorePassword");

        // Both properties are needed: the password unlocks the store and also each key inside it.
        if (keyStore != null && keyStorePass != null) {
            File ksFile = new File(keyStore);

            if (!ksFile.exists()) {
                LOG.info(String.format("Keystore file '%s' does not exist, only plain connections will be supported.", ksFile.getAbsolutePath()));
            } else {
                try {
                    KeyStore ks = KeyStore.getInstance("JKS");
                    ks.load(new FileInputStream(keyStore), keyStorePass.toCharArray());

                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    kmf.init(ks, keyStorePass.toCharArray());

                    SSLContext ctx = SSLContext.getInstance("TLS");
                    // Null trust managers and random source make the JSSE defaults apply; only the
                    // server key material is supplied.
                    ctx.init(kmf.getKeyManagers(), null, null);
                    sslSocketFactory = ctx.getSocketFactory();

                    LOG.info("Successfully initialized SSL. Both SSL and non-SSL connections will be supported.");
                } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException | IOException e) {
                    LOG.error(String.format("Failed initializing SSL from '%s', only plain connections will be supported.", ksFile.getAbsolutePath()), e);
                }
            }
        } else {
            LOG.info("SSL not configured or not configured correctly, only plain connections will be supported.");
        }
    }

    public static Server getInstance() {
        return singleton;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    private void start(int pgPort, int sqlPort) {
        logJavaInfo();
        
        String msg = "Acme Query Gateway server is starting up.";
        System.out.println(msg);
        LOG.info(msg);
        PgServer.getInstance().start(pgPort);
        SqlServer.getInstance().start(sqlPort);
    }

    private void stop() throws IOException {
        try {
            String msg = "Acme Query Gateway server is shutting down.";
            System.out.println(msg);
            LOG.info(msg);
            PgServer.getInstance().stop();
            SqlServer.getInstance().stop();
            PerformanceLogger.closeAll();
        } finally {
            System.exit(0);
        }
    }

    public static void main(String[] args) throws IOException, IllegalArgumentException {
        String cmd = args[0];
        int pgPort = -1;
        int sqlPort = -1;

        Server svr = getInstance();

        // Commands match case-insensitively; 'start' needs exactly a pgPort and an sqlPort, e.g.
        // 'start 5432 1433', while 'stop' takes no further arguments.
        if ("start".equalsIgnoreCase(cmd)) {
            if (args.length != 3) {
                // error() never returns because it exits the JVM, so the checks that follow only
                // run on valid input.
                error("Invalid arguments.");
            }

            try {
                pgPort = Integer.parseInt(args[1]);
                // Accepted range is 1024 to 65535: 1023 fails the first test, 65536 the second.
                if (pgPort <= 1023 || pgPort > 65535) {
                    error(String.format("Invalid pgPort: %d", pgPort));
                }
            } catch (NumberFormatException e) {
                error(String.format("Invalid pgPort %s.", args[1]));
            }

            try {
                sqlPort = Integer.parseInt(args[2]);
                if (sqlPort <= 1023 || sqlPort > 65535) {
                    error(String.format("Invalid sqlPort: %d", sqlPort));
                }
            } catch (NumberFormatException e) {
                error(String.format("Invalid sqlPort %s.", args[2]));
            }

            svr.start(pgPort, sqlPort);
        } else if ("stop".equalsIgnoreCase(cmd)) {
            if (args.length != 1) {
                error("Invalid arguments.");
            }

            svr.stop();
        } else {
            error(String.format("Invalid command: %s", cmd));
        }
    }

    /**
     * Prints the message and usage to stdout and the log, then exits with status -1, so callers
     * may treat it as not returning.
     */
    private static void error(String err) {
        System.out.println(err);
        LOG.error(err);
        String help = err + "\n\nUsage:\nStarts or stops Acme Query Gateway server.\n\n"
                + String.format("java -cp ... %s action pgPort sqlPort", Server.class.getName()) +
                "\n\n  command    start|stop\n  pgPort     port that Postgres server listens to\n  sqlPort    port that SQL listens to";
        System.out.println(help);
        LOG.error(help);
        System.exit(-1);
    }
    
    /**
     * Logs the Java version, runtime and VM details; any exception while reading them, such as a
     * SecurityException, is caught and only a short note is logged.
     */
    private void logJavaInfo() {
       try {
           String info = String.format("java version \"%s\" | %s (build %s) | %s (build %s, %s)",
                   System.getProperty("java.version"),
                   System.getProperty("java.runtime.name"),
                   System.getProperty("java.runtime.version"),
                   System.getProperty("java.vm.name"),
                   System.getProperty("java.vm.version"),
                   System.getProperty("java.vm.info"));
           LOG.info(info);
       } catch(Exception e) {
           LOG.info("Java installation information could not be retrieved");
       }
       
    }
}
