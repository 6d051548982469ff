/*
 * Shared CR LF byte sequences, single and doubled.
 */
package com.tm.consent;

/**
 * CR LF byte sequences.
 */
public class LineSeparators {
    public static final byte[] crlf = new byte[] { 13, 10 };
    public static final byte[] doubleCrlf = new byte[] { 13, 10, 13, 10 };
}
