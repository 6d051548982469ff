/*
 * Collects the DNS server addresses of the first connected network that reports link properties
 * and writes them into a report fragment. getDnsServers returns an empty list below API 21 or on
 * any error. appendDnsInfo writes dnsIP{...} only when at least one address was found.
 */
package com.tm.consent;

import android.annotation.SuppressLint;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.tm.message.ReportWriter;
import com.tm.monitoring.NetPerformMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.ConnectivityProvider;

public class DnsServers {

    /**
     * Fetch the DNS servers that are currently being used.
     * @return IP addresses for the DNS servers used.
     */
    public static List<InetAddress> getDnsServers() {
        if (RuntimeHub.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Collections.emptyList();
        }
        return fetchDnsServers();
    }

    @SuppressLint("NewApi")
    private static List<InetAddress> fetchDnsServers() {

        try {
            ConnectivityProvider cm = RuntimeHub.getConnectivityProvider();
            // Networks are checked in the order getAllNetworks gives. The first connected one with
            // non-null properties wins, even if its DNS list is empty.
            for (Network network : cm.getAllNetworks()) {
                // Verify that the network is connected
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo == null || !networkInfo.isConnected()) {
                    continue;
                }
                LinkProperties properties = cm.getLinkProperties(network);
                if (properties != null) {
                    return properties.getDnsServers();
                }
            }
        } catch (Exception e) {
            NetPerformMonitor.reportError(e);
        }
        return Collections.emptyList();
    }

    /**
     * Appends the current list of DNS servers to the provided {@link StringBuilder}.
     *
     * @param stringBuffer
     *      The buffer that receives the '#' separated list of IP addresses for local DNS servers.
     */
    public static void appendDnsInfo(StringBuilder stringBuffer) {
        List<InetAddress> dnsServers = getDnsServers();
        appendDnsIps(stringBuffer, dnsServers);
    }

    /**
     * Appends nothing for a null or empty collection, so an empty dnsIP{} tag never appears.
     * Otherwise the escaped addresses are joined with '#', as dnsIP{a#b}.
     */
    static void appendDnsIps(StringBuilder stringBuffer, Collection<InetAddress> dnsIPs) {
        if (dnsIPs == null || dnsIPs.isEmpty()) {
            return;
        }
        // 16 characters per address is only a capacity hint.
        StringBuilder hostAddresses = new StringBuilder(dnsIPs.size() * 16);
        Iterator<InetAddress> iterator = dnsIPs.iterator();
        if (iterator.hasNext()) {
            hostAddresses.append(ReportWriter.escape(iterator.next().getHostAddress()));
            while (iterator.hasNext()) {
                hostAddresses.append("#");
                hostAddresses.append(ReportWriter.escape(iterator.next().getHostAddress()));
            }
        }
        stringBuffer.append("dnsIP{");
        stringBuffer.append(hostAddresses.toString());
        stringBuffer.append("}");
    }
}
