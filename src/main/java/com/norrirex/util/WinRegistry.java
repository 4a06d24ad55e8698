package com.norrirex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads string values of the Windows registry with the system's <code>reg query</code> command.
 * On other systems there is no registry, and every value reads as <code>null</code>.
 */
public class WinRegistry {
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * @return the REG_SZ value <code>valueName</code> of <code>key</code> under the hive
     *         <code>hkey</code>, or <code>null</code> when there is none.
     */
    public static String readString(int hkey, String key, String valueName) {
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return null;
        }
        String hive = hkey == HKEY_LOCAL_MACHINE ? "HKLM" : (hkey == HKEY_CURRENT_USER ? "HKCU" : null);
        if (hive == null) {
            throw new IllegalArgumentException(String.format("Unsupported registry hive %d.", hkey));
        }
        try {
            Process process = new ProcessBuilder("reg", "query", hive + "\\" + key, "/v", valueName)
                .redirectErrorStream(true).start();
            String value = null;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // a value line reads "    <name>    REG_SZ    <data>"
                    String[] parts = line.trim().split("\\s{4,}", 3);
                    if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].equals("REG_SZ")) {
                        value = parts[2];
                    }
                }
            }
            return process.waitFor() == 0 ? value : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
