/*
 * A tagged text part of a report, with flags saying whether it is resent with each message and
 * whether it is saved to disk.
 */
package com.tm.consent;

import android.util.Base64;

public class MessagePart {

    public String tag = "";
    public String data = "";
    public SendMode sendMode = SendMode.ONLY_ONCE;
    public Persistence persistence = Persistence.NON_PERSISTENT;

    public int size() {
        // Counts characters, not encoded bytes.
        return tag.length() + data.length();
    }

    public String encode() {
        return tag + "{" + Base64.encodeToString(data.getBytes(), Base64.NO_WRAP) + "}";
    }

    public enum SendMode {ONLY_ONCE, TO_EACH_MESSAGE}

    public enum Persistence {NON_PERSISTENT, PERSISTENT}

}
