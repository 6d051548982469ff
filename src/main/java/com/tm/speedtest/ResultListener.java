package com.tm.speedtest;

import android.os.Bundle;

/**
 * Receives each speed test outcome as a type, a result code and extra data in args.
 */
public interface ResultListener
{
    /**
     * Results for a speed test
     * @param type Speed test type
     * @param result Associated result
     */
    public void onResult(int type, int result, final Bundle args);
}
