package com.tm.speedtest.result;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Result of an ICMP ping run: the output of the ping command and the round trip statistics of its
 * summary line.
 */
public class PingResult
{
    // summary line, e.g. "rtt min/avg/max/mdev = 11.2/12.5/14.1/1.0 ms" or "round-trip min/avg/max = 11.2/12.5/14.1 ms"
    private static final Pattern summary = Pattern.compile(
            "min/avg/max(?:/[a-z]+)?\\s*=\\s*([0-9.]+)/([0-9.]+)/([0-9.]+)(?:/([0-9.]+))?");

    private final String host;

    private final String response;

    private final int errorCode;

    private final String errorMessage;

    private double pingMin = -1;

    private double pingMax = -1;

    private double pingAvg = -1;

    private double pingStddev = -1;

    /**
     * @param host         pinged host
     * @param response     output of the ping command
     * @param errorCode    0 on success
     * @param errorMessage description of the error
     */
    public PingResult(String host, String response, int errorCode, String errorMessage)
    {
        this.host = host;
        this.response = response == null ? "" : response;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage == null ? "" : errorMessage;

        Matcher matcher = summary.matcher(this.response);
        if (matcher.find())
        {
            this.pingMin = Double.parseDouble(matcher.group(1));
            this.pingAvg = Double.parseDouble(matcher.group(2));
            this.pingMax = Double.parseDouble(matcher.group(3));
            if (matcher.group(4) != null)
            {
                this.pingStddev = Double.parseDouble(matcher.group(4));
            }
        }
    }

    public String getHost()
    {
        return host;
    }

    public String getResponse()
    {
        return response;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public double getPingMin()
    {
        return pingMin;
    }

    public double getPingMax()
    {
        return pingMax;
    }

    public double getPingAvg()
    {
        return pingAvg;
    }

    public double getPingStddev()
    {
        return pingStddev;
    }
}
