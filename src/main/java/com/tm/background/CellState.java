package com.tm.background;

import java.util.HashMap;

import com.tm.cell.CellData;
import com.tm.json.JsonBuilder;

class CellState {
    CellData currentCell = new CellData();
    boolean changed = false;
    int count = 0;
    String name = "";
    HashMap<Integer, UidTrafficSample> cells = new HashMap<>();

    long lastUpdate;
    long lastChange;
    long lastSeen;
    long firstSeen;
    int lastGeneration = -2;
    Boolean roaming;
    boolean connected;
    JsonBuilder environment;
    JsonBuilder lastIdentity;

}
