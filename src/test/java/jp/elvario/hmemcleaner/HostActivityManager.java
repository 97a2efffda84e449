/*
 * Answers each pid with a new MemoryInfo in the same order as the array. Only otherPss carries the
 * host's figure, and every other field stays zero.
 */
package jp.elvario.hmemcleaner;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;

import jp.elvario.TestHost;

/**
 * The host's part that Robolectric leaves out: ActivityManager.getProcessMemoryInfo, answered as
 * the system does, from the PSS (kB) in /proc/PID/smaps_rollup. Registered for every test in
 * robolectric.properties, so that all tests keep one sandbox.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            try {
                // A missing smaps_rollup throws an IOException, which leaves otherPss at 0. This
                // happens for an ended process or on a kernel without that file.
                infos[i].otherPss = (int) TestHost.procKb("/proc/" + pids[i] + "/smaps_rollup", "Pss");
            } catch (IOException e) {
                // The process has ended: no PSS, as the system reports for it.
            }
        }
        return infos;
    }
}
