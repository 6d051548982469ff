/*
 * Numeric codes for the grouping key kinds, as returned by getValue: 1, 2 and 3.
 */
package com.tm.consent.grouping;

public enum KeyType {
    PACKAGE_DAY_HOUR(1),
    DAY_HOUR(2),
    CELL_NETWORK_TYPE(3);

    private final int value;

    KeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
