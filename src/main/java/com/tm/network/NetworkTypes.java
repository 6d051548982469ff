/*
 * Maps integer network type codes to NetworkTypeDetails records and defines the two enums behind
 * them: a per-technology type and a generation class. getInfo turns a code into a NetworkType2
 * through fromCode, builds the shared table on first use, and returns the stored record, so
 * repeated calls for one code return the same instance. Codes that fromCode does not know resolve
 * to UNKNOWN, which the table holds, so they get the UNKNOWN record rather than an error.
 */
package com.tm.network;

import java.util.HashMap;

/**
 * Provides access to network information and descriptions.
 */
public class NetworkTypes {

    /**
     * Lazily built table that all callers share. It stays null until the first getInfo call, and
     * only initMap assigns it, replacing it as a whole.
     */
    private static HashMap<NetworkType2, NetworkTypeDetails> networkInfoMap;

    /**
     * Example: 13 resolves to LTE and returns the LTE record with class CLASS_4G, while 99 falls
     * through the default branch of fromCode and returns the UNKNOWN record.
     */
    public static NetworkTypeDetails getInfo(int networkTypeInt) {
        HashMap<NetworkType2, NetworkTypeDetails> map = getInfoMap();
        NetworkType2 type = NetworkType2.fromCode(networkTypeInt);
        if (map.containsKey(type)) {
            return map.get(type);
        } else {
            return new NetworkTypeDetails();
        }
    }

    private static HashMap<NetworkType2, NetworkTypeDetails> getInfoMap() {
        if (networkInfoMap == null) {
            initMap();
        }
        return networkInfoMap;
    }

    private static synchronized void initMap() {
        // Capacity hint of 20; the table ends up with 22 entries, one for each NetworkType2
        // constant, and the HashMap grows as needed.
        HashMap<NetworkType2, NetworkTypeDetails> newNetworkInfoMap = new HashMap<>(20);
        newNetworkInfoMap.put(NetworkType2.UNKNOWN, new NetworkTypeDetails(NetworkType2.UNKNOWN.getCode(), "UNKNOWN", NetworkClass.UNKNOWN, false));
        newNetworkInfoMap.put(NetworkType2.GPRS, new NetworkTypeDetails(NetworkType2.GPRS.getCode(), "GPRS", NetworkClass.CLASS_2G, false));
        newNetworkInfoMap.put(NetworkType2.EDGE, new NetworkTypeDetails(NetworkType2.EDGE.getCode(), "EDGE", NetworkClass.CLASS_2G, false));
        newNetworkInfoMap.put(NetworkType2.UMTS, new NetworkTypeDetails(NetworkType2.UMTS.getCode(), "UMTS", NetworkClass.CLASS_3G, false));
        newNetworkInfoMap.put(NetworkType2.HSDPA, new NetworkTypeDetails(NetworkType2.HSDPA.getCode(), "HSDPA", NetworkClass.CLASS_3G, false));
        newNetworkInfoMap.put(NetworkType2.HSUPA, new NetworkTypeDetails(NetworkType2.HSUPA.getCode(), "HSUPA", NetworkClass.CLASS_3G, false));
        newNetworkInfoMap.put(NetworkType2.HSPA, new NetworkTypeDetails(NetworkType2.HSPA.getCode(), "HSPA", NetworkClass.CLASS_3G, false));
        // The display name differs from the constant name here: HSPAP is shown as HSPA+.
        newNetworkInfoMap.put(NetworkType2.HSPAP, new NetworkTypeDetails(NetworkType2.HSPAP.getCode(), "HSPA+", NetworkClass.CLASS_3G, false));
        newNetworkInfoMap.put(NetworkType2.IDEN, new NetworkTypeDetails(NetworkType2.IDEN.getCode(), "IDEN", NetworkClass.CLASS_2G, false));
        // The CDMA flag is true only for CDMA, the three EVDO revisions and 1xRTT; every other
        // entry, EHRPD included, passes false.
        newNetworkInfoMap.put(NetworkType2.CDMA, new NetworkTypeDetails(NetworkType2.CDMA.getCode(), "CDMA", NetworkClass.CLASS_2G, true));
        newNetworkInfoMap.put(NetworkType2.EVDO_0, new NetworkTypeDetails(NetworkType2.EVDO_0.getCode(), "CDMA - EvDo rev. 0", NetworkClass.CLASS_3G, true));
        newNetworkInfoMap.put(NetworkType2.EVDO_A, new NetworkTypeDetails(NetworkType2.EVDO_A.getCode(), "CDMA - EvDo rev. A", NetworkClass.CLASS_3G, true));
        newNetworkInfoMap.put(NetworkType2.EVDO_B, new NetworkTypeDetails(NetworkType2.EVDO_B.getCode(), "CDMA - EvDo rev. B", NetworkClass.CLASS_3G, true));
        newNetworkInfoMap.put(NetworkType2.RTT, new NetworkTypeDetails(NetworkType2.RTT.getCode(), "CDMA - 1xRTT", NetworkClass.CLASS_2G, true));
        newNetworkInfoMap.put(NetworkType2.EHRPD, new NetworkTypeDetails(NetworkType2.EHRPD.getCode(), "EHRPD", NetworkClass.CLASS_3G, false));
        newNetworkInfoMap.put(NetworkType2.LTE, new NetworkTypeDetails(NetworkType2.LTE.getCode(), "LTE", NetworkClass.CLASS_4G, false));
        newNetworkInfoMap.put(NetworkType2.GSM, new NetworkTypeDetails(NetworkType2.GSM.getCode(), "GSM", NetworkClass.CLASS_2G, false));
        newNetworkInfoMap.put(NetworkType2.TD_SCDMA, new NetworkTypeDetails(NetworkType2.TD_SCDMA.getCode(), "TD_SCDMA", NetworkClass.CLASS_3G, false));
        newNetworkInfoMap.put(NetworkType2.IWLAN, new NetworkTypeDetails(NetworkType2.IWLAN.getCode(), "IWLAN", NetworkClass.CLASS_4G, false));
        newNetworkInfoMap.put(NetworkType2.LTE_CA, new NetworkTypeDetails(NetworkType2.LTE_CA.getCode(), "LTE_CA", NetworkClass.CLASS_4G, false));
        newNetworkInfoMap.put(NetworkType2.NR, new NetworkTypeDetails(NetworkType2.NR.getCode(), "NR", NetworkClass.CLASS_5G, false));
        // WIFI uses code -1, outside the mobile range, and it is the only entry in CLASS_WIFI.
        newNetworkInfoMap.put(NetworkType2.WIFI, new NetworkTypeDetails(NetworkType2.WIFI.getCode(), "WIFI", NetworkClass.CLASS_WIFI, false));
        // The field is set only after every entry is in the local map, so readers of the field
        // never get a map that is still being filled by this method.
        networkInfoMap = newNetworkInfoMap;
    }

    /**
     * Network classes grouped by generation.
     */
    public enum NetworkClass {
        /**
         * Codes rise with the generation, from 2G (1) to 5G (4). Unknown is 0 and Wi-Fi is -1, so
         * Wi-Fi sorts below every mobile class when codes are compared.
         */
        CLASS_WIFI(-1),
        UNKNOWN(0),
        CLASS_2G(1),
        CLASS_3G(2),
        CLASS_4G(3),
        CLASS_5G(4);

        private int code;

        NetworkClass(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * This is the inverse of getCode: each of the six codes returns its constant, and any
         * other value, such as 7, falls to UNKNOWN.
         */
        public static NetworkClass fromCode(int code) {
            switch (code) {
                case -1:
                    return CLASS_WIFI;
                case 3:
                    return CLASS_4G;
                case 2:
                    return CLASS_3G;
                case 1:
                    return CLASS_2G;
                case 4:
                    return CLASS_5G;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Network types by their integer code.
     */
    public enum NetworkType2 {

        /**
         * Network type is unknown.
         */
        UNKNOWN(0),
        /**
         * Current network is GPRS.
         */
        GPRS(1),
        /**
         * Current network is EDGE.
         */
        EDGE(2),
        /**
         * Current network is UMTS.
         */
        UMTS(3),
        /**
         * Current network is CDMA: Either IS95A or IS95B.
         */
        CDMA(4),
        /**
         * Current network is EVDO revision 0.
         */
        EVDO_0(5),
        /**
         * Current network is EVDO revision A.
         */
        EVDO_A(6),
        /**
         * Current network is 1xRTT.
         */
        RTT(7),
        /**
         * Current network is HSDPA.
         */
        HSDPA(8),
        /**
         * Current network is HSUPA.
         */
        HSUPA(9),
        /**
         * Current network is HSPA.
         */
        HSPA(10),
        /**
         * Current network is iDen.
         */
        IDEN(11),
        /**
         * Current network is EVDO revision B.
         */
        EVDO_B(12),
        /**
         * Current network is LTE.
         */
        LTE(13),
        /**
         * Current network is eHRPD.
         */
        EHRPD(14),
        /**
         * Current network is HSPA+.
         */
        HSPAP(15),
        /**
         * Current network is GSM.
         */
        GSM(16),
        /**
         * Current network is TD_SCDMA.
         */
        TD_SCDMA(17),
        /**
         * Current network is IWLAN.
         */
        IWLAN(18),
        /**
         * Current network is LTE_CA.
         */
        LTE_CA(19),
        /**
         * Current network is NR.
         */
        NR(20),

        /**
         * Not defined by android.
         */
        WIFI(-1);

        /**
         * This is the code that getCode returns and that NetworkTypeDetails stores as typeInt.
         */
        private final int networkTypeInt;


        NetworkType2(int networkTypeInt) {
            this.networkTypeInt = networkTypeInt;
        }

        public int getCode() {
            return networkTypeInt;
        }

        /**
         * The cases mirror the constructor codes one to one. A code outside -1 to 20, for example
         * 21, returns UNKNOWN, so callers cannot tell it apart from code 0.
         */
        public static NetworkType2 fromCode(int code) {
            switch (code) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return GPRS;
                case 2:
                    return EDGE;
                case 3:
                    return UMTS;
                case 4:
                    return CDMA;
                case 5:
                    return EVDO_0;
                case 6:
                    return EVDO_A;
                case 7:
                    return RTT;
                case 8:
                    return HSDPA;
                case 9:
                    return HSUPA;
                case 10:
                    return HSPA;
                case 11:
                    return IDEN;
                case 12:
                    return EVDO_B;
                case 13:
                    return LTE;
                case 14:
                    return EHRPD;
                case 15:
                    return HSPAP;
                case 16:
                    return GSM;
                case 17:
                    return TD_SCDMA;
                case 18:
                    return IWLAN;
                case 19:
                    return LTE_CA;
                case 20:
                    return NR;
                case -1:
                    return WIFI;
                default:
                    return UNKNOWN;
            }
        }
    }
}
