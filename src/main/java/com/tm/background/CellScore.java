/*
 * Ranks cells by summed signal plus bonus; ties never count as better.
 */
package com.tm.background;

public class CellScore {
    int signal;
    int bonus;

    boolean isBetterThan(CellScore OtherCell){
        return(  signal+bonus > OtherCell.signal+OtherCell.bonus );
    }
}
