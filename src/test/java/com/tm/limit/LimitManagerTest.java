package com.tm.limit;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The limit rules the hourly tick applies to the usage counted.
 */
public class LimitManagerTest {

    @Test
    public void aLimitWhoseAmountIsUnsetIsNeverReached() {
        LimitManager limits = new LimitManager();
        DataLimit data = new DataLimit();
        VoiceLimit voice = new VoiceLimit();

        assertFalse(limits.applyLimit(data, 0L, data.getRemainingBytes()));
        assertFalse(limits.applyLimit(voice, 0L, voice.getRemainingMinutes()));
    }
}
