/*
 * Picks the preferred connection from a list: any Wi-Fi entry wins outright, otherwise the entry
 * whose radio technology has the highest rank in a fixed table running from 2G up to 5G.
 */
package com.tm.consent;

import android.net.ConnectivityManager;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.net.probe.NetworkInfo2;
import com.tm.network.NetworkTypes;
import com.tm.network.NetworkTypes.NetworkType2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkRanking {

    /**
     * Higher means preferred; several technologies share a rank, e.g. HSPA, HSDPA and HSUPA are
     * all 8.
     */
    private static final Map<NetworkType2, Integer> rankByType = new HashMap<NetworkType2, Integer>();

    static {
        rankByType.put(NetworkType2.UNKNOWN, -1);

		/* 2G */
        rankByType.put(NetworkType2.GSM, 0);
        rankByType.put(NetworkType2.GPRS, 1);
        rankByType.put(NetworkType2.IDEN, 2);
        rankByType.put(NetworkType2.EDGE, 2);

		/* 3G */
        rankByType.put(NetworkType2.TD_SCDMA, 3);
        rankByType.put(NetworkType2.UMTS, 3);
        rankByType.put(NetworkType2.CDMA, 3);
        rankByType.put(NetworkType2.RTT, 4);
        rankByType.put(NetworkType2.EVDO_0, 5);
        rankByType.put(NetworkType2.EVDO_A, 6);
        rankByType.put(NetworkType2.EVDO_B, 7);
        rankByType.put(NetworkType2.HSPA, 8);
        rankByType.put(NetworkType2.HSDPA, 8);
        rankByType.put(NetworkType2.HSUPA, 8);
        rankByType.put(NetworkType2.EHRPD, 10);
        rankByType.put(NetworkType2.HSPAP, 9);

		/* 4G */
        rankByType.put(NetworkType2.LTE, 11);
        rankByType.put(NetworkType2.IWLAN, 12);
        rankByType.put(NetworkType2.LTE_CA, 13);

		/* 5G */
        rankByType.put(NetworkType2.NR, 14);
    }

    public static NetworkInfo2 selectBest(List<NetworkInfo2> connectionInfos) {
        for (NetworkInfo2 connectionInfo : connectionInfos) {
            // The first Wi-Fi entry in list order is returned without looking at any other entry.
            if (connectionInfo.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                return connectionInfo;
            }
        }

        NetworkInfo2 best = null;
        // Starting at -1 with a strict greater-than means UNKNOWN or unmapped types never win and
        // ties keep the earlier entry; an empty list, or one holding only such types, yields null.
        int rank = -1;

        for (NetworkInfo2 connectionInfo : connectionInfos) {
            NetworkType2 networkType = NetworkTypes.NetworkType2.fromCode(connectionInfo.getNetworkSubtype());
            int networkRank = rankOf(networkType);
            // For example, GPRS (1) followed by LTE (11): LTE replaces GPRS because 11 > 1.
            if (networkRank > rank) {
                rank = networkRank;
                best = connectionInfo;
            }
        }
        return best;
    }

    private static int rankOf(NetworkType2 networkType) {
        if (rankByType.containsKey(networkType)) {
            return rankByType.get(networkType);
        } else {
            // A type absent from the table is reported as an error and ranked -1, the same as
            // UNKNOWN.
            NetPerformMonitor.reportError(new NullPointerException("NetworkTechnologyCalculator is missing the " +
                    "network type: " + networkType.name()));
            return -1;
        }
    }

}
