package com.tm.speedtest.util;

import com.tm.location.NetworkUtils;
import com.tm.network.NetworkTypes;
import com.tm.speedtest.SpeedTestConfig;

/**
 * Data volume limits of the download and upload tests for the current connection
 * (Wi-Fi, 2G/3G or 4G/5G), from the MB limits of the configuration.
 */
public class VolumeLimits
{
    private final SpeedTestConfig config;

    public VolumeLimits(SpeedTestConfig config)
    {
        this.config = config;
    }

    public long getDownloadMaxBytes()
    {
        int mb;
        if (NetworkUtils.isWifiConnected())
        {
            mb = config.getDlMbMaxWifi();
        }
        else if (isCell2g3g())
        {
            mb = config.getDlMbMaxCell2g3g();
        }
        else
        {
            mb = config.getDlMbMaxCell4g5g();
        }
        return ((long) mb) << 20;
    }

    public long getUploadMaxBytes()
    {
        int mb;
        if (NetworkUtils.isWifiConnected())
        {
            mb = config.getUlMbMaxWifi();
        }
        else if (isCell2g3g())
        {
            mb = config.getUlMbMaxCell2g3g();
        }
        else
        {
            mb = config.getUlMbMaxCell4g5g();
        }
        return ((long) mb) << 20;
    }

    private static boolean isCell2g3g()
    {
        NetworkTypes.NetworkClass networkClass = NetworkUtils.getCurrentNetworkType().getTypeClass();
        return networkClass == NetworkTypes.NetworkClass.CLASS_2G || networkClass == NetworkTypes.NetworkClass.CLASS_3G;
    }
}
