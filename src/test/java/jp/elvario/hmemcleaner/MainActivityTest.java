/*
 * Runs the main screen under Robolectric against the host's real /proc. It covers the process list
 * and memory figures, the per-row PSS option and its persistence, the refresh threads across pause
 * and resume, a free-memory run with its dialog, notification and toast, cancelling a run, and the
 * menus. Every test leaves its last activity in controller for the @After step to destroy, and
 * tests that relaunch destroy the earlier screen themselves. Checks go through waitFor because the
 * screen loads on background threads and posts to the main looper.
 */
package jp.elvario.hmemcleaner;

import static jp.elvario.TestHost.ownPid;
import static jp.elvario.TestHost.procKb;
import static jp.elvario.TestHost.statusKb;
import static jp.elvario.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.security.auth.module.UnixSystem;

import java.util.Set;

import jp.elvario.TestHost;
import jp.elvario.meminfo.ReachPreferences;
import jp.elvario.memproc.CExtSvrMemProc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set by every test, through launch or directly, because stopScreen uses it without a null
     * check.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void stopScreen() {
        // Ends the screen's timers.
        controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return (MainActivity) controller.get();
    }

    /** The row of this process, or -1 before the list's first load. */
    private static int ownRow(ListView list) throws Exception {
        // The JVM running the tests is itself one of the listed processes, so its pid identifies a
        // known row.
        int pid = ownPid();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MainActivity.ProcessInfo) list.getAdapter().getItem(i)).pid == pid) return i;
        }
        return -1;
    }

    private static String memText(ListView list, int row) {
        // A fresh row view is built from the adapter, so the text can be read whether or not the
        // row is on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtMemTotalPss)).getText().toString();
    }

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        // The launcher activity is resolved from the manifest rather than named, so the test also
        // covers the manifest entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        controller = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();

        long memTotal = procKb("/proc/meminfo", "MemTotal");
        // The expected text is built from the same MemTotal. For example, 16314120 kB / 1024 =
        // 15931.76, shown as "Total memory=15931.8MB".
        assertEquals(String.format("Total memory=%.1fMB", memTotal / 1024.0), ((TextView) activity.findViewById(R.id.txtMemAll)).getText().toString());
        // Free memory changes from moment to moment, so only the format is checked.
        assertTrue(((TextView) activity.findViewById(R.id.txtMemFreeOS)).getText().toString().matches("Free memory \\(meminfo\\)=\\d+\\.\\dMB"));
        assertTrue(((TextView) activity.findViewById(R.id.txtMemFree)).getText().toString().matches("Free memory=\\d+\\.\\dMB"));

        ListView list = activity.findViewById(R.id.lsvProcess);
        waitFor(() -> ownRow(list) >= 0);
        int row = ownRow(list);
        MainActivity.ProcessInfo own = (MainActivity.ProcessInfo) list.getAdapter().getItem(row);
        // UnixSystem gives this JVM's uid, which must match the uid read from the status file.
        assertEquals(new UnixSystem().getUid(), own.uid);
        assertEquals("Processes=" + list.getAdapter().getCount(), ((TextView) activity.findViewById(R.id.txtProcessCount)).getText().toString());
        TextView name = list.getAdapter().getView(row, null, list).findViewById(R.id.txtProcName);
        assertEquals(own.packageName, name.getText().toString());
        // "--MB" is shown while the show-memory box is unchecked.
        assertEquals("--MB", memText(list, row));
    }

    @Test
    public void pausingEndsTheRefreshThreads() throws Exception {
        // Threads that already exist are recorded so that only threads started by the screen
        // count.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        launch();
        // Several pause and resume cycles come first, so the wait below also shows that earlier
        // resumes left no threads behind.
        for (int i = 0; i < 3; i++) controller.pause().resume();
        controller.pause();
        // The refresh executor's threads have the default names, pool-N-thread-M.
        TestHost.Condition refreshThreadAlive = () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> !before.contains(t) && t.getName().startsWith("pool-"));
        waitFor(() -> !refreshThreadAlive.holds());
        controller.resume();
        // Resume must start a refresh thread again.
        waitFor(refreshThreadAlive);
    }

    @Test
    public void showMemoryShowsPssPerRowAndIsKept() throws Exception {
        MainActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.chkShowMemAtProc)).setChecked(true);
        ListView list = activity.findViewById(R.id.lsvProcess);
        waitFor(() -> ownRow(list) >= 0 && ((MainActivity.ProcessInfo) list.getAdapter().getItem(ownRow(list))).memSegments != null);
        String pss = memText(list, ownRow(list));
        // "0.0MB" is rejected because a process whose PSS could not be read would show 0.
        assertTrue(pss, pss.matches("\\d+\\.\\dMB") && !pss.equals("0.0MB"));

        // The screen is relaunched to show that the box's state outlives the activity.
        controller.pause().stop().destroy();
        activity = launch();
        CheckBox check = activity.findViewById(R.id.chkShowMemAtProc);
        assertTrue(check.isChecked());
        check.setChecked(false);
        ListView again = activity.findViewById(R.id.lsvProcess);
        waitFor(() -> ownRow(again) >= 0);
        assertEquals("--MB", memText(again, ownRow(again)));
    }

    /** Taps the button and does the host's part: it creates the service and hands its binder to bindService. */
    private ServiceController<CExtSvrMemProc> tapFreeMemory(MainActivity activity) {
        Intent intent = new Intent(activity, CExtSvrMemProc.class);
        ServiceController<CExtSvrMemProc> service = Robolectric.buildService(CExtSvrMemProc.class, intent);
        // The binder is read by reflection from the service's field named "binder".
        IBinder binder = ReflectionHelpers.getField(service.get(), "binder");
        // Robolectric's bindService hands over this binder only for a component registered here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(activity, CExtSvrMemProc.class), binder);

        activity.findViewById(R.id.btnFreeGo).performClick();
        // The button must start the service as well as bind it.
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        // create then bind runs onCreate and onBind in the order the system uses.
        service.create().bind();
        return service;
    }

    @Test
    public void freeMemoryRunsTheServiceAndShowsTheResult() throws Exception {
        ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
        // Available memory is fixed at 1536 MB, so the toast shows 1536.0MB both before and after.
        system.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(system);
        MainActivity activity = launch();

        // A second run checks that the button works again after a run has ended.
        for (int run = 0; run < 2; run++) {
            ShadowToast.reset();
            ServiceController<CExtSvrMemProc> service = tapFreeMemory(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            Notification notification = shadowOf(notifications).getNotification(10);
            assertEquals("HMC-1", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(10, shadowOf(service.get()).getLastForegroundNotificationId());

            // The toast appears when the run finishes, and by then the dialog has closed.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(
                    "Free memory=1536\\.0MB->1536\\.0MB\n Running apps=\\d+->\\d+\nSeconds elapsed=\\d+"));
            assertFalse(dialog.isShowing());
            assertTrue(new ReachPreferences(app).getBoolean(ReachPreferences.reachThresholdKey));
            // The service stops itself once it reports.
            assertEquals(CExtSvrMemProc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            // Destroying the service removes its notification 10.
            assertNull(shadowOf(notifications).getNotification(10));
        }
    }

    @Test
    public void cancelEndsTheRun() throws Exception {
        // 4 GB, which the cancel must cut short.
        ReachPreferences prefs = new ReachPreferences(app);
        // A request larger than the run is allowed to reach before the cancel.
        prefs.put("mme_size", 4096);
        MainActivity activity = launch();
        // VmHWM is the process's resident peak, and growth is measured against this value.
        long peak = statusKb("VmHWM");

        tapFreeMemory(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // The reached flag is stored even when a run is cancelled.
        waitFor(() -> prefs.getBoolean(ReachPreferences.reachThresholdKey, false));
        // 2L * 1024 * 1024 kB is 2 GB, half of the 4 GB requested.
        assertTrue("peak grew by " + (statusKb("VmHWM") - peak) + " kB", statusKb("VmHWM") - peak < 2L * 1024 * 1024);
    }

    @Test
    public void menusAndCloseButton() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(400);
        assertEquals(CActOptionMain.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // 500 opens help as an ACTION_VIEW of the URL_Help string.
        shadowOf(activity).clickMenuItem(500);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.URL_Help)), help.getData());

        // 600 closes the screen, just as the Close button does below.
        shadowOf(activity).clickMenuItem(600);
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        activity = launch();
        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
