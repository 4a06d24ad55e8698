package com.norrirex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import com.norrirex.jdbc.JdbcDriver.License;

public class LicenceToolsTest {

    private static Process run(Class<?> tool, String... args) throws Exception {
        String[] cmd = {Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), tool.getName()};
        cmd = Arrays.copyOf(cmd, cmd.length + args.length);
        System.arraycopy(args, 0, cmd, 4, args.length);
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

    /** The fields LicGen sets are the ones LicVer and the driver read back, each in its own bytes. */
    @Test
    public void theKeyBlockKeepsEachField() throws Exception {
        License l = new License();
        l.setVersion((byte) 2);
        l.setProduct(License.Product.AnalyticsConnector);
        l.setType(License.Type.Permanent);
        l.setServer(License.Server.MicroStrategy, true);
        l.setClient(License.Client.PowerBI, true);
        l.setMajorVersion((byte) 5);
        l.setMinorVersion((byte) 3);
        l.setMaintenanceDays((short) 3000);
        l.setCount((short) 7);
        l.setName("Acme");
        l.setEmail("it@acme.example");

        assertEquals(License.Product.AnalyticsConnector, l.getProduct());
        assertEquals(License.Type.Permanent, l.getType());
        assertEquals(Arrays.asList(License.Server.MicroStrategy), l.getServers());
        assertTrue(l.hasClient(License.Client.PowerBI));
        assertFalse(l.hasClient(License.Client.Tableau));
        assertEquals(5, l.getMajorVersion());
        assertEquals(3, l.getMinorVersion());
        assertEquals(3000L * 24 * 3600 * 1000, l.getMaintenanceDate().getTime() - License.DAY0.getTime(), 3600 * 1000);
        assertEquals(7, l.getCount());
        assertEquals("Acme", l.getName());
        assertEquals("it@acme.example", l.getEmail());
    }
}
