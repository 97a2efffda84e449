/*
 * Tests the memory-filling service directly. With the reached flag already stored, it stops itself
 * on create without a notification or a native worker. Otherwise its binder gives the same answers
 * on the local and the marshalled path, and cancel frees the run's buffer.
 */
package jp.elvario.memproc;

import static jp.elvario.TestHost.statusKb;
import static jp.elvario.TestHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import jp.elvario.meminfo.ReachPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CExtSvrMemProcTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Intent intent = new Intent(context, CExtSvrMemProc.class);

    @Test
    public void reachedFlagEndsTheServiceAtOnce() throws Exception {
        // The flag is stored as an earlier run would have left it.
        new ReachPreferences(context).put(ReachPreferences.reachThresholdKey, true);

        ServiceController<CExtSvrMemProc> controller = Robolectric.buildService(CExtSvrMemProc.class, intent).create();
        // The binder is in this process, so asInterface returns the stub itself.
        IOutProc service = IOutProc.Stub.asInterface(controller.get().onBind(intent));

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(10));
        assertNull(controller.get().jniProc);
        // isReached is false although the stored flag is true, so it answers for this instance's
        // run and not for the store.
        assertFalse(service.isReached());
    }

    @Test
    public void remoteCallerGetsTheSameAnswersAsALocalOne() throws Exception {
        CExtSvrMemProc svc = Robolectric.buildService(CExtSvrMemProc.class, intent).create().get();
        final IBinder binder = svc.onBind(intent);
        // A binder of another process: no local interface, so calls are marshalled through Proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Each call is forwarded as a transaction, so its arguments and reply pass through
                // Parcel marshalling.
                return binder.transact(code, data, reply, flags);
            }
        };
        final IOutProc local = IOutProc.Stub.asInterface(binder);
        IOutProc proxy = IOutProc.Stub.asInterface(remote);
        assertSame(binder, local);
        assertNotSame(binder, proxy);

        // The test waits until the run has filled its buffer.
        waitFor(() -> local.isReached());
        assertTrue(proxy.isReached());
        // Both paths reach the same service in this process, so the pids match.
        assertEquals(local.getPid(), proxy.getPid());

        // The run's buffer (64 MB by default) is held until cancel releases it.
        long held = statusKb("VmRSS");
        proxy.cancel();
        // 60 * 1024 kB is 60 MB, which leaves some slack below the 64 MB buffer.
        assertTrue(held - statusKb("VmRSS") >= 60 * 1024);
    }
}
