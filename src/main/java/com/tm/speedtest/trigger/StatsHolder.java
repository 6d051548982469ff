/*
 * An empty package-private class; MeasurementResult creates one instance in a final field.
 */
package com.tm.speedtest.trigger;

class StatsHolder {
}
