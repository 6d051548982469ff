package com.tm.consent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the Android system uids (the AIDs of android_filesystem_config.h), which have no
 * package of their own.
 */
public class UidNames {

    private static final Map<Integer, String> names;

    static {
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(0, "root");
        map.put(1000, "system");
        map.put(1001, "radio");
        map.put(1002, "bluetooth");
        map.put(1003, "graphics");
        map.put(1004, "input");
        map.put(1005, "audio");
        map.put(1006, "camera");
        map.put(1007, "log");
        map.put(1008, "compass");
        map.put(1009, "mount");
        map.put(1010, "wifi");
        map.put(1011, "adb");
        map.put(1012, "install");
        map.put(1013, "media");
        map.put(1014, "dhcp");
        map.put(1015, "sdcard_rw");
        map.put(1016, "vpn");
        map.put(1017, "keystore");
        map.put(1018, "usb");
        map.put(1019, "drm");
        map.put(1020, "mdnsr");
        map.put(1021, "gps");
        map.put(1023, "media_rw");
        map.put(1024, "mtp");
        map.put(1026, "drmrpc");
        map.put(1027, "nfc");
        map.put(1028, "sdcard_r");
        map.put(1029, "clat");
        map.put(1030, "loop_radio");
        map.put(1031, "mediadrm");
        map.put(1032, "package_info");
        map.put(1033, "sdcard_pics");
        map.put(1034, "sdcard_av");
        map.put(1035, "sdcard_all");
        map.put(1036, "logd");
        map.put(1037, "shared_relro");
        map.put(1038, "dbus");
        map.put(1039, "tlsdate");
        map.put(1040, "mediaex");
        map.put(1041, "audioserver");
        map.put(1042, "metrics_coll");
        map.put(1043, "metricsd");
        map.put(1044, "webserv");
        map.put(1045, "debuggerd");
        map.put(1046, "mediacodec");
        map.put(1047, "cameraserver");
        map.put(1048, "firewall");
        map.put(1049, "trunks");
        map.put(1050, "nvram");
        map.put(1051, "dns");
        map.put(1052, "dns_tether");
        map.put(1053, "webview_zygote");
        map.put(1054, "vehicle_network");
        map.put(1055, "media_audio");
        map.put(1056, "media_video");
        map.put(1057, "media_image");
        map.put(1058, "tombstoned");
        map.put(1059, "media_obb");
        map.put(1060, "ese");
        map.put(1061, "ota_update");
        map.put(1062, "automotive_evs");
        map.put(1063, "lowpan");
        map.put(1064, "hsm");
        map.put(1065, "reserved_disk");
        map.put(1066, "statsd");
        map.put(1067, "incidentd");
        map.put(1068, "secure_element");
        map.put(1069, "lmkd");
        map.put(1070, "llkd");
        map.put(1071, "iorapd");
        map.put(1072, "gpu_service");
        map.put(1073, "network_stack");
        map.put(2000, "shell");
        map.put(2001, "cache");
        map.put(2002, "diag");
        map.put(3001, "net_bt_admin");
        map.put(3002, "net_bt");
        map.put(3003, "inet");
        map.put(3004, "net_raw");
        map.put(3005, "net_admin");
        map.put(3006, "net_bw_stats");
        map.put(3007, "net_bw_acct");
        map.put(3009, "readproc");
        map.put(3010, "wakelock");
        map.put(9997, "everybody");
        map.put(9998, "misc");
        map.put(9999, "nobody");
        names = Collections.unmodifiableMap(map);
    }

    /**
     * @return the system uids and their names
     */
    public static Map<Integer, String> getMap() {
        return names;
    }

    /**
     * @param uid a uid
     * @return the name of the system uid, null if it is none
     */
    public static String nameOf(int uid) {
        return names.get(uid);
    }
}
