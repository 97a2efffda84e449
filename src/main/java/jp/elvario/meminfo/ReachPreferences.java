/*
 * Tray-backed key-value store with module name "myModule" and version 1, used by the settings
 * screen.
 */
package jp.elvario.meminfo;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;

public class ReachPreferences extends TrayPreferences {

    public ReachPreferences(Context context) {
        super(context, "myModule", 1);
    }

    public static String reachThresholdKey = "ReachThreshold";

}
