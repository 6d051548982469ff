/*
 * Maps special traffic uids to display names, with a fixed local table checked before UidNames.
 */
package com.tm.consent;

import java.util.HashMap;
import java.util.Map;

public class TrafficUids {


    public static Map<Integer, String> names = new HashMap<Integer, String>();


    static {
        names.put(-5, "Tethering Traffic");
        names.put(-4, "uninstalled");
        names.put(1, "Total Traffic");
        names.put(2, "Debug Mobile Traffic");
        names.put(3, "Debug AppSum Traffic");
        names.put(4, "Debug Diff Traffic");
        names.put(5, "Tethering WiFi");
        names.put(6, "System Traffic");
        names.put(7, "Tethering USB");
        names.put(10, "Tethering Bluetooth");
        names.put(11, "Tethering");
        names.put(1013, "system.android.media");
        names.put(1019, "system.android.drm");
    }

    /**
     * Checks whether the uid is a known special or system uid (never above 10000)
     */
    public static boolean isKnownUid(int uid) {
        // Uids above 10000 are rejected before any lookup, so they never count as known even if
        // UidNames has them.
        if (uid > 10000) {
            return false;
        }
        if (names.containsKey(uid)) {
            return true;
        }
        if (UidNames.getMap().get(uid) != null) {
            return true;
        }
        return false;
    }

    public static String getName(int uid) {
        // The local table wins over UidNames for the same uid.
        if (names.containsKey(uid))
            return names.get(uid);
        else {
            // For example, uid 1 gives "Total Traffic" from the local table; a uid in neither
            // table gives "Unknown".
            String name = UidNames.nameOf(uid);
            return (name == null ? "Unknown" : name);
        }
    }
}
