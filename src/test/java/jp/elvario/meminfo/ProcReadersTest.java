/*
 * Checks the /proc readers against the host with no Android runtime. MemInfoReader is compared
 * with MemTotal read independently, and ProcessLister must list this JVM with its uid.
 */
package jp.elvario.meminfo;

import static jp.elvario.TestHost.ownPid;
import static jp.elvario.TestHost.procKb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.security.auth.module.UnixSystem;

import org.junit.Test;

public class ProcReadersTest {

    @Test
    public void readMemInfoReportsThisMachine() throws Exception {
        long memTotal = procKb("/proc/meminfo", "MemTotal");

        MemInfoReader.MemInfo info = new MemInfoReader().readMemInfo();

        assertEquals(memTotal, info.memTotal);
        // The free and active figures change, so only their bounds are checked.
        assertTrue(info.memFree > 0 && info.memFree < memTotal);
        assertTrue(info.active > 0 && info.inactive > 0);
    }

    @Test
    public void listProcessesHoldsThisProcessWithItsUid() throws Exception {
        int pid = ownPid();

        ProcessLister.ProcessEntry own = null;
        for (ProcessLister.ProcessEntry entry : ProcessLister.listProcesses()) {
            if (entry.pid == pid) own = entry;
        }

        assertNotNull(own);
        assertEquals(new UnixSystem().getUid(), own.uid);
        // The first argument of this JVM's cmdline is the launcher's path, such as ".../bin/java".
        assertTrue(own.packageName, own.packageName.endsWith("java"));
    }
}
