/*
 * Helpers shared by the tests: a polling wait that also drains Robolectric's main looper, and
 * readers for kB figures in the /proc files of the machine running the tests.
 */
package jp.elvario;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** What the tests share: waiting on the app's own threads, and memory figures from /proc. */
public class TestHost {

    public interface Condition {
        /**
         * holds may throw, so conditions can call the /proc readers, and such an exception
         * propagates out of waitFor.
         */
        boolean holds() throws Exception;
    }

    /** Lets the app's timer and worker threads run, and the main looper deliver what they post. */
    public static void waitFor(Condition condition) throws Exception {
        // 200 rounds of 50 ms give about 10 s before the test fails.
        for (int i = 0; i < 200; i++) {
            // Runs tasks that background threads posted to the paused main looper, so their
            // results are visible before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** A field of a /proc file in kB, such as MemTotal of /proc/meminfo. */
    public static long procKb(String file, String field) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.startsWith(field + ":")) {
                // Every non-digit is removed, so "MemTotal:  16314120 kB" gives 16314120.
                return Long.parseLong(line.replaceAll("\\D+", ""));
            }
        }
        throw new IOException(field + " not in " + file);
    }

    /** This JVM's pid. */
    public static int ownPid() throws IOException {
        // /proc/self links to /proc/<pid>, so the canonical file's name is the pid.
        return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
    }

    /** A field of /proc/self/status, such as VmRSS, in kB. */
    public static long statusKb(String field) throws IOException {
        return procKb("/proc/self/status", field);
    }
}
