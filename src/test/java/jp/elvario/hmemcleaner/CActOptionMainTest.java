/*
 * Drives the options screen end to end. The test opens it from the main screen's menu, changes
 * three list preferences through their dialogs, and checks the summaries and what the preference
 * store then holds for the service. It also checks that the chosen rotation is carried back to the
 * main screen through the activity result.
 */
package jp.elvario.hmemcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.ListView;

import jp.elvario.meminfo.ReachPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CActOptionMainTest {

    /** Taps the preference's row and then the entry at index in its list dialog, as a person does. */
    private static ListPreference choose(PreferenceFragment fragment, String key, int index) {
        // android.R.id.list is the ListView in which a PreferenceFragment shows its rows.
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The row whose adapter item is the preference itself is the one clicked, which opens
            // that preference's list dialog.
            if (rows.getAdapter().getItem(i) == fragment.findPreference(key)) rows.performItemClick(null, i, i);
        }
        // Lets the dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one just opened, and clicking an item selects that entry.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        // The preference is looked up again so the summary is read after the change has been
        // applied.
        return (ListPreference) fragment.findPreference(key);
    }

    @Test
    public void optionsReachTheMainScreenAndTheNextRun() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 400 is the menu item that starts CActOptionMain for a result.
        shadowOf(main.get()).clickMenuItem(400);
        // The same intent is used to build the options screen so that its result can later be
        // returned against this request.
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<CActOptionMain> options = Robolectric.buildActivity(CActOptionMain.class, request).setup();
        PreferenceFragment fragment = (PreferenceFragment) options.get().getFragmentManager().findFragmentById(android.R.id.content);
        // These are the summaries before any change: 64 MB and 2 threads.
        assertEquals("Memory size=64MB", fragment.findPreference("mem_size").getSummary().toString());
        assertEquals("Thread count=2", fragment.findPreference("thread_count").getSummary().toString());

        choose(fragment, "Screen_Rotate_Direction", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, options.get().getRequestedOrientation());
        // Entry 3 of the memory list is 128 MB, and entry 2 of the thread list is 3.
        assertEquals("128MB", choose(fragment, "mem_size", 3).getSummary().toString());
        assertEquals("3", choose(fragment, "thread_count", 2).getSummary().toString());

        // What the service's next run reads.
        ReachPreferences prefs = new ReachPreferences(options.get());
        // The store uses its own keys, "mme_size" and "th_count", not the preference keys. The
        // defaults differ from the expected values, so the test fails if nothing was written.
        assertEquals(128, prefs.getInt("mme_size", 64));
        assertEquals(3, prefs.getInt("th_count", 2));

        // Back makes the screen finish. The test then hands its result code to the main screen
        // itself through receiveResult.
        options.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(options.get().isFinishing());
        shadowOf(main.get()).receiveResult(request, shadowOf(options.get()).getResultCode(), null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());

        // Both screens are destroyed so that their timers end.
        options.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
