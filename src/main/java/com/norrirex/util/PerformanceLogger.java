/*
 * Writes CSV records for named event categories into per-category files under the driver home's
 * Log/Performance directory. When the class loads, a properties resource decides which categories
 * are enabled, and each enabled one gets its own logger backed by a RollingFileOutputStream, kept
 * in a case-insensitive map. Callers fetch a logger by name and get a shared disabled logger when
 * the name is not configured, so their log calls do nothing. Each logger writes a header row when
 * its stream starts empty and again whenever the stream reports a new file. closeAll flushes and
 * closes every configured stream.
 */
package com.norrirex.util;

import com.norrirex.jdbc.JdbcDriver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.log4j.Logger;

public class PerformanceLogger implements RollingFileOutputStream.Listener {
    private static final Logger LOG = Logger.getLogger(PerformanceLogger.class);
    private static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT;
    /**
     * SimpleDateFormat keeps mutable state and is shared by all loggers, so log locks on it; each
     * logger's own lock would not stop two different loggers from formatting at once.
     */
    private static final DateFormat TS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Keys are matched case-insensitively, so a property key such as "Request" finds the "request"
     * columns.
     */
    private static final TreeMap<String, String[]> HEADERS = initHeaders();

    private static TreeMap<String, String[]> initHeaders() {
        TreeMap<String, String[]> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        headers.put("session", new String[] {
                "session_name",
                "session_ceate_at",
                "session_close_at",
                "user_name",
                "remote_address",
                "error"});

        headers.put("request", new String[] {
                "session_name",
                "requst_seq",
                "request",
                "request_create_at",
                "request_close_at",
                "query",
                "response",
                "error"});

        headers.put("socket", new String[] {
                "session_name",
                "socket_name",
                "remote_address",
                "socket_create_at",
                "socket_close_at"});

        headers.put("connection", new String[] {
                "session_name",
                "connection_name",
                "connection_create_at",
                "connection_close_at"});

        headers.put("statement", new String[] {
                "connection_name",
                "statement_name",
                "statement_create_at",
                "statement_close_at"});

        headers.put("resultset", new String[] {
                "statement_name",
                "resultset_name",
                "resultset_create_at",
                "resultset_close_at"});

        headers.put("cognos", new String[]{
                "client_name",
                "client_created_at",
                "client_closed_at",
                "conn_settings",
                "dispatcher_url"});

        headers.put("cognos_pool", new String[]{
                "action",
                "action_start_at",
                "action_end_at",
                "client_name",
                "active",
                "idle"});

        headers.put("cognos_action", new String[]{
                "client_name",
                "action",
                "action_start_at",
                "action_end_at",
                "parameters"});

        return headers;
    }

    /**
     * Must stay below HEADERS: static fields initialize in textual order and initLoggers reads
     * HEADERS, which would still be null if this line came first.
     */
    private static final TreeMap<String, PerformanceLogger> LOGGERS = initLoggers();

    private static final PerformanceLogger NOOP_LOGGER = new PerformanceLogger();

    private static TreeMap<String, PerformanceLogger> initLoggers() {

        File dir = new File(JdbcDriver.DRIVER_HOME, "Log");
        dir = new File(dir, "Performance");
        // Failure here is only logged; loading continues and streams are still created for enabled
        // categories.
        if (!dir.exists() && !dir.mkdirs()) {
            LOG.info(String.format("Cannot create directory '%s', performance log is disabled.", dir));
        }

        TreeMap<String, PerformanceLogger> loggers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String propFile = "/performance-log.properties";
        try (InputStream stream = PerformanceLogger.class.getResourceAsStream(propFile)) {
            if (stream == null) {
                LOG.info(String.format("Cannot load configuration '%s', performance log is disabled.", propFile));
            }
            else {
                Properties props = new Properties();
                props.load(stream);

                // A key is enabled only when its value, trimmed, equals "true" in any case; for
                // example "socket = TRUE " creates Performance/socket.csv, while "socket=yes" or
                // an empty value is skipped.
                for (Object obj : props.keySet()) {
                    String name = (String)obj;
                    String value = props.getProperty(name);
                    if (value != null && value.trim().equalsIgnoreCase("TRUE")) {
                        RollingFileOutputStream rfos = new RollingFileOutputStream(new File(dir, name + ".csv"), 10362880, 10);
                        String[] headers = HEADERS.get(name);

                        // If this constructor throws, control jumps to the catch below, ending the
                        // loop; loggers already added stay in the returned map.
                        PerformanceLogger logger = new PerformanceLogger(name, true, headers, rfos);
                        loggers.put(name, logger);
                    }
                }
            }
        }
        catch (IOException ex) {
            LOG.info(String.format("Cannot load configuration '%s', performance log is disabled.", propFile));
        }

        return loggers;
    }

    public static void closeAll() {
        for (PerformanceLogger l : LOGGERS.values()) {
            try {
                l.close();
            }
            catch (IOException ex) {
                LOG.info(String.format("Failed to close performance log '%s'.", l.name));
            }
        }
    }

    /**
     * Lookup ignores case because LOGGERS uses CASE_INSENSITIVE_ORDER.
     */
    public static PerformanceLogger getLogger(String name) {
        if (LOGGERS.containsKey(name)) {
            return LOGGERS.get(name);
        }
        else {
            return NOOP_LOGGER;
        }
    }

    private final boolean enabled;
    private final String name;
    private final String[] headers;
    private final RollingFileOutputStream rfos;

    /**
     * The disabled logger has no stream, so every method checks enabled before touching rfos.
     */
    private PerformanceLogger() {
        this.name = "NOOP_LOGGER";
        this.enabled = false;
        this.headers = null;
        this.rfos = null;
    }

    private PerformanceLogger(String name, boolean enabled, String[] headers, RollingFileOutputStream rfos) throws IOException {
        this.name = name;
        this.enabled = enabled;
        this.headers = headers;
        this.rfos = rfos;

        // A stream reporting zero bytes gets the header first; otherwise records are appended
        // without repeating it.
        if (this.rfos.getByteCount() == 0) {
            writeHeader();
        }

        // Registering makes the stream call newFileCreated each time it starts a new file, so
        // every file opens with the header.
        this.rfos.setListener(this);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Synchronized so lines from concurrent threads never interleave within one file.
     */
    public synchronized void log(Object ... record) {
        if (this.enabled) {
            try {
                Object[] newRecord = new Object[record.length];
                for (int i = 0; i < record.length; i++) {

                    // Each value is converted to a string, or kept as null, before CSV formatting;
                    // for example an enum constant becomes its toString, an Integer 42 becomes
                    // "42", and a Timestamp becomes text in TS_FORMAT's pattern.
                    if (record[i] == null) {
                        newRecord[i] = null;
                    } else if (record[i].getClass().isEnum()) {
                        newRecord[i] = record[i].toString();
                    } else if (record[i] instanceof Timestamp) {
                        synchronized (TS_FORMAT) {
                            newRecord[i] = TS_FORMAT.format(record[i]);
                        }
                    } else if (record[i] instanceof String) {
                        newRecord[i] = record[i];
                    } else if (record[i] instanceof Number) {
                        newRecord[i] = record[i].toString();
                    } else {
                        // Any other object is written as its simple class name, "@", and its
                        // identity hash in hex, without calling its own toString.
                        newRecord[i] = record[i].getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(record[i]));
                    }
                }

                String line = CSV_FORMAT.format(newRecord);
                // getBytes uses the platform default charset.
                rfos.write((line + System.lineSeparator()).getBytes());
            } catch (IOException ex) {
                // Write failures are logged and swallowed, so callers of log never see an
                // exception; the message shows the unconverted record.
                LOG.error(String.format("Failed to write following record to performance log '%s': %s", this.name, CSV_FORMAT.format(record)), ex);
            }
        }
    }

    /**
     * Reached only through closeAll; the disabled logger is skipped because it has no stream.
     */
    private synchronized void close() throws IOException {
        if (this.enabled) {
            rfos.flush();
            rfos.close();
        }
    }

    private synchronized void writeHeader() {
        try {
            String line = CSV_FORMAT.format((Object[])this.headers);
            rfos.write((line + System.lineSeparator()).getBytes());
        }
        catch (IOException ex) {
            LOG.error(String.format("Failed to write header to performance log '%s': %s",
                    this.name, CSV_FORMAT.format((Object[])this.headers)), ex);
        }
    }

    @Override
    public synchronized void newFileCreated(RollingFileOutputStream rfos) throws IOException {
        if (this.enabled) {
            writeHeader();
        }
    }
}
