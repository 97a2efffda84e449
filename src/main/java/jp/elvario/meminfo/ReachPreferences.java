package jp.elvario.meminfo;

import android.content.Context;

import net.grandcentrix.tray.b;

public class ReachPreferences extends b {

    public ReachPreferences(Context context) {
        // Every instance uses the same module name and version 1.
        super(context, "myModule", 1);
    }

    public static String reachThresholdKey = "ReachThreshold";

}
