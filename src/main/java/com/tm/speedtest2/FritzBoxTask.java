package com.tm.speedtest2;

import android.os.Handler;

/**
 * Task to query the link properties of a FRITZ!Box through its UPnP control
 * (WANCommonInterfaceConfig#GetCommonLinkProperties on port 49000)
 *
 */
public class FritzBoxTask extends SocketHttpTask
{
    private static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

    private static final String ACTION = "GetCommonLinkProperties";

    private static final String SOAP_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body><u:" + ACTION + " xmlns:u=\"" + SERVICE_TYPE + "\" /></s:Body></s:Envelope>";

    public FritzBoxTask(Handler statusHandler, final String address)
    {
        super(statusHandler, address);
    }

    @Override
    StringBuilder buildRequest()
    {
        return super.buildRequest().append("Content-Type: text/xml; charset=\"utf-8\"").append("\r\n")
                .append("SoapAction: ").append(SERVICE_TYPE).append("#").append(ACTION).append("\r\n")
                .append("Content-Length: ").append(SOAP_BODY.length()).append("\r\n")
                .append("\r\n")
                .append(SOAP_BODY);
    }

    @Override
    int getPort()
    {
        return 49000;
    }

    @Override
    String getPath()
    {
        return "/igdupnp/control/WANCommonIFC1";
    }

    @Override
    String getMethod()
    {
        return "POST";
    }

    @Override
    int getMessageWhat()
    {
        return 99;
    }

}
