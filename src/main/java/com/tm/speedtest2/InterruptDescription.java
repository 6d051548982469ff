package com.tm.speedtest2;

import com.tm.json.JsonBuilder;
import com.tm.json.JsonWritable;
import com.tm.location.SystemInfo;

import java.util.Arrays;

/**
 * Value Object to manage information for an interrupt
 *
 */
public class InterruptDescription implements JsonWritable
{
    /**
     * Enumeration with Interrupt Reasons
     */
    public enum InterruptReason
    {
        /**
         * These numbers, not the ordinals, are written as "rsn", so reordering the constants does
         * not change the output.
         */
        UNKNOWN(-1), DATA_LIMIT_REACHED(0), DURATION_LIMIT_REACHED(1),
        INNER_EXCEPTION(2);

        private int value;

        InterruptReason(int value)
        {
            this.value = value;
        }

        int getValue()
        {
            return value;
        }
    }

    /**
     * Timestamp when the interrupt is created
     */
    private final long timestamp;

    /**
     * Reason for the interrupt
     */
    private InterruptReason reason;

    /**
     * Array of additional information objects
     */
    private Object[] args;

    /**
     * Constructor
     *
     * @param reason Set the reason
     */
    public InterruptDescription(final InterruptReason reason)
    {
        this.reason = reason;
        // Fixed at construction, not when the JSON is written.
        timestamp = SystemInfo.getCurrentTime();
    }

    /**
     * Add varArgs info to the InterruptDescription
     *
     * @param info varArgs with objects
     *
     * @return Self for method chaining
     */
    public InterruptDescription withArgs(final Object... info)
    {
        // Replaces any earlier args; the array is kept as given.
        args = info;

        return this;
    }


    public static InterruptDescription create(final int type, final Exception e)
    {
        // The args are the stage code as text, the exception's simple class name and its message,
        // which may be null.
        return new InterruptDescription(InterruptReason.INNER_EXCEPTION)
                .withArgs(String.valueOf(type), e.getClass().getSimpleName(), e.getMessage());
    }


    @Override
    public void writeJson(final JsonBuilder builder)
    {
        builder.putInt("rsn", reason.getValue()).putEncodedLong("ts", timestamp);
        // "ext" is left out when there are no args.
        if (args != null && args.length > 0)
        {
            builder.putJoined("ext", Arrays.asList(args));
        }

    }
}
