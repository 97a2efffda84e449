/*
 * Shows the app's option screen: the activity applies the saved screen orientation, stores itself
 * in a static field and hosts a preference fragment loaded from an XML resource. The fragment
 * fills each list preference's summary from its current entry. When a value changes, the fragment
 * copies it into the Tray-backed ReachPreferences store and updates the summary; for rotation it
 * also changes the activity's orientation through the static field. Pressing back finishes the
 * screen with result code 100.
 */
package jp.elvario.hmemcleaner;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import jp.elvario.meminfo.ReachPreferences;

public class CActOptionMain extends Activity {

    /**
     * Holds the most recently created instance until it is destroyed. The settings fragment's
     * rotation listener relies on it, so it must be set before any preference change can fire.
     */
    static Activity activity = null;  // Activity


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activityバーの表示
        ActionBar aBar = getActionBar();
        // Hides the logo, home icon and custom view, so the bar shows only the title set at the
        // end of onCreate.
        aBar.setDisplayUseLogoEnabled(false);
        aBar.setDisplayShowHomeEnabled(false);
        aBar.setDisplayShowCustomEnabled(false);

        // 画面の向き
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the key that the fragment's rotation preference persists to. "1" forces landscape
        // and "2" forces portrait; "0" (the default) or any other value leaves the orientation
        // request untouched.
        String strRotate = pref.getString("Screen_Rotate_Direction", "0");
        if ( strRotate.equalsIgnoreCase("1") ) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if ( strRotate.equalsIgnoreCase("2") ) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        activity = this;

        // Uses replace rather than add, so when the activity is recreated the restored fragment is
        // swapped for a new one instead of being stacked on it.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        setTitle(R.string.act_title_Opt);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only while it still refers to this instance, so a newer instance that
        // has already registered itself keeps its reference.
        if ( activity == this ) activity = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // Back reports result code 100 to the caller before closing, and ret stays false;
            // every other key goes to the default handling.
            case KeyEvent.KEYCODE_BACK:
                setResult(100);
                finish();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Builds its screen from R.xml.pref_opt and gives each of its three list preferences an
     * initial summary and a change listener.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_opt);

            PreferenceScreen prefScr = getPreferenceScreen();

            // ●Rotate Direction
            final ListPreference rotatePreference = (ListPreference) prefScr.findPreference("Screen_Rotate_Direction");
            // getEntry is null when the stored value matches no entry, for example before anything
            // is saved, so the summary falls back to the string that the listener also uses for
            // "0".
            if ( rotatePreference.getEntry() != null ){
                rotatePreference.setSummary(rotatePreference.getEntry().toString());
            } else {
                rotatePreference.setSummary(R.string.title_list_type_SC_None);
            }
            rotatePreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning true lets the ListPreference also persist the value to the
                            // default SharedPreferences, which onCreate reads on the next launch;
                            // the Tray copy is written first.
                            String str = String.valueOf(newValue);
                            new ReachPreferences(getActivity()).put("Screen_Rotate_Direction", str);
                            if ( str.equalsIgnoreCase("0") ) {
                                rotatePreference.setSummary(R.string.title_list_type_SC_None);
                                // Unlike onCreate, "0" here explicitly requests sensor
                                // orientation, which undoes a landscape or portrait lock set
                                // earlier while the screen is open.
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            } else if ( str.equalsIgnoreCase("1") ) {
                                rotatePreference.setSummary(R.string.title_list_type_SC_Land);
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else if ( str.equalsIgnoreCase("2") ) {
                                rotatePreference.setSummary(R.string.title_list_type_SC_Port);
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            return true;
                        }
                    });

            // ●Mem Size
            final ListPreference memSizePreference = (ListPreference) prefScr.findPreference("mem_size");
            // The initial summary is "label=entry MB" built from the entry text, falling back to
            // "=8MB" when no entry matches.
            if ( memSizePreference.getEntry() != null ){
                String value = memSizePreference.getEntry().toString();
                memSizePreference.setSummary( getString(R.string.msg_mem_size) + "=" + value + "MB");
            } else {
                memSizePreference.setSummary( getString(R.string.msg_mem_size) + "=8MB");
            }
            memSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    String str = String.valueOf(o);
                    // parseInt throws on a non-integer string, so entry values must be integers.
                    // The int is stored under "mme_size", and the summary becomes just "value MB",
                    // without the label shown at startup.
                    new ReachPreferences(getActivity()).put("mme_size", Integer.parseInt(str));
                    memSizePreference.setSummary( str + "MB");
                    return true;
                }
            });

            // ●Thread Count
            final ListPreference threadCountPreference = (ListPreference) prefScr.findPreference("thread_count");
            if ( threadCountPreference.getEntry() != null ){
                String value = threadCountPreference.getEntry().toString();
                threadCountPreference.setSummary( getString(R.string.msg_thread_count) + "=" + value);
            } else {
                threadCountPreference.setSummary( getString(R.string.msg_thread_count) + "=2" );
            }
            threadCountPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    String str = String.valueOf(o);
                    // Follows the same pattern as memory size: the int is stored under "th_count"
                    // and the summary becomes the bare value, so choosing "4" shows "4" rather
                    // than "label=4".
                    new ReachPreferences(getActivity()).put("th_count", Integer.parseInt(str));
                    threadCountPreference.setSummary( str );
                    return true;
                }
            });
        }
    }
}
