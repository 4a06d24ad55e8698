/*
 * Runs the licence checkers in separate JVMs with the test's class path and checks what they
 * report. LicVerForInstaller, given a text file that is not a key, exits with 255 and prints a
 * refusal. LicVer with no arguments exits with 255 too.
 */
package com.norrirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class LicenceToolsTest {

    private static Process run(Class<?> tool, String... args) throws Exception {
        String[] cmd = {Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), tool.getName()};
        cmd = Arrays.copyOf(cmd, cmd.length + args.length);
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Error output is merged into standard output, so the message can be read from
        // getInputStream after waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.waitFor();
        return p;
    }

    @Test
    public void theInstallerCheckRefusesAFileThatIsNotAKey() throws Exception {
        File notAKey = File.createTempFile("Norrirex", ".key");
        Files.write(notAKey.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
        Process p = run(LicVerForInstaller.class, notAKey.getPath());
        assertEquals(255, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
            .startsWith("This is not a valid license."));
        assertEquals(255, run(LicVer.class).exitValue());
    }
}
