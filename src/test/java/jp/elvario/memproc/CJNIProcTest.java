/*
 * Tests CJNIProc's native buffer directly. One test checks that resident memory rises with
 * getBuffer and falls with releaseBuffer, and the other checks that a set cancel flag makes
 * getBuffer fail.
 */
package jp.elvario.memproc;

import static jp.elvario.TestHost.statusKb;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like every test that loads HMClean, so that one sandbox loads it once.
@RunWith(RobolectricTestRunner.class)
public class CJNIProcTest {

    /**
     * 64 * 256 * 1024 = 16,777,216 words, which at 4 bytes each is 64 MB.
     */
    private static final int MB_64_IN_WORDS = 64 * 256 * 1024;

    @Test
    public void getBufferHoldsTheMemoryUntilReleased() throws Exception {
        CJNIProc proc = new CJNIProc();
        // The flag is cleared before the call, so getBuffer is expected to run to the end.
        proc.setCancelFlag(false);
        proc.ndk_SetThreadCount(2);
        long before = statusKb("VmRSS");

        assertTrue(proc.getBuffer(MB_64_IN_WORDS));
        long held = statusKb("VmRSS");
        // The threshold of 60 MB leaves slack below the 64 MB requested.
        assertTrue("held " + (held - before) + " kB", held - before >= 60 * 1024);

        proc.releaseBuffer();
        assertTrue("released " + (held - statusKb("VmRSS")) + " kB", held - statusKb("VmRSS") >= 60 * 1024);
    }

    @Test
    public void cancelFlagStopsGetBuffer() {
        CJNIProc proc = new CJNIProc();
        proc.ndk_SetThreadCount(2);
        proc.setCancelFlag(true);
        try {
            assertFalse(proc.getBuffer(MB_64_IN_WORDS));
        } finally {
            // The flag is cleared and the buffer released even when the assertion fails.
            proc.setCancelFlag(false);
            proc.releaseBuffer();
        }
    }
}
