/*
 * Checks that a lock CrossProcessLock holds in a second JVM blocks this one. The child runs
 * CrossProcessLock's main with 3, and the test waits for the lock file. It then expects acquire to
 * fail while the child lives, and to acquire and release once the child has exited.
 */
package com.norrirex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class CrossProcessLockTest {

    @Test
    public void lockIsHeldAgainstASecondProcessForTheGivenSeconds() throws Exception {
        File dir = Files.createTempDirectory("lock").toFile();
        // run as the README says; on Linux the Windows path is a file of that name in the working directory
        File lockFile = new File(dir, "C:\\Temp\\CrossProcessLock.lock");
        // This is the class-path entry CrossProcessLock was loaded from, so the child JVM runs the
        // same classes.
        String classes = Paths.get(CrossProcessLock.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process other = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes, CrossProcessLock.class.getName(), "3").directory(dir).inheritIO().start();
        try {
            long deadline = System.currentTimeMillis() + 10000;
            while (!lockFile.exists() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            CrossProcessLock lock = new CrossProcessLock(lockFile, 1000L);
            try {
                lock.acquire();
                fail("the lock of the other process was taken");
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Failed acquiring lock"));
            }
            // The child is still alive, so the failed acquire met its lock rather than a finished
            // process.
            assertTrue(other.isAlive());
            other.waitFor();
            lock = new CrossProcessLock(lockFile, 1000L);
            lock.acquire();
            lock.release();
        } finally {
            // This runs even if an assertion fails, so the child JVM does not outlive the test.
            other.destroy();
        }
        assertFalse(other.isAlive());
    }
}
