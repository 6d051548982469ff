/*
 * Plain mutable record of one traffic snapshot: current cell, operator, rx/tx byte counters,
 * timing, per-key UID samples, roaming and connection flags, and two JSON reports, with no
 * behavior of its own.
 */
package com.tm.background;

import java.util.HashMap;

import com.tm.cell.CellData;
import com.tm.json.JsonBuilder;

class TrafficSample {
    CellData currentCell = new CellData();
    boolean changed = false;
    int cellTypeCode = 0;
    String operator = "";
    HashMap<Integer, UidTrafficSample> cells = new HashMap<>();

    long timestamp;
    long lastChange;
    long rxBytes;
    long txBytes;
    int lastGeneration = -2;
    Boolean roaming;
    boolean connected;
    JsonBuilder environment;
    JsonBuilder signalReport;

}
