/*
 * Mutable heartbeat record shared by the monitor, each transmitter and the preference store. Its
 * brace-delimited log string becomes the upload header.
 */
package com.tm.heartbeat;

import android.util.Base64;

class HeartBeatContainer {
    long activationTs = 0;
    long deactivationTs = 0;
    long lastTransmissionTs = 0;
    String lastTransmissionResponse = "";
    HeartBeatMonitor.HeartBeatState state = HeartBeatMonitor.HeartBeatState.INACTIVE;
    
    /**
     * State is written as its enum ordinal, so reordering HeartBeatState changes the output. The
     * last response is Base64 without line wraps, so its own braces or newlines cannot break the
     * format.
     */
    String toLogString(){
        StringBuilder sb = new StringBuilder(1024);
        sb.append("hb{");
        sb.append("v{1}");
        sb.append("state{");
        sb.append(state.ordinal());
        sb.append("}");
        sb.append("aTs{");
        sb.append(activationTs);
        sb.append("}");
        sb.append("deATs{");
        sb.append(deactivationTs);
        sb.append("}");
        sb.append("lTransTs{");
        sb.append(lastTransmissionTs);
        sb.append("}");

        sb.append("lTransResp{");
        sb.append(Base64.encodeToString(lastTransmissionResponse.getBytes(), Base64.NO_WRAP));
        sb.append("}");
        sb.append("}");
        return sb.toString();
    }
}
