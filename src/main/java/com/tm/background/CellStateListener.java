/*
 * Callback pair told when a cell is added or removed, with a start time.
 */
package com.tm.background;

public interface CellStateListener {

     void onCellAdded(long startTime);

     void onCellRemoved(long startTime);

}
