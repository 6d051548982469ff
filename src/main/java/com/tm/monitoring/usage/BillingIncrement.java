/*
 * Rounds a positive usage value up to billing blocks: one first block, then repeated next blocks,
 * with both sizes configurable and defaulting to 1.
 */
package com.tm.monitoring.usage;

public class BillingIncrement {
    private int firstBlock = 1;
    private int nextBlock = 1;

    public int getFirstBlock() {
        return firstBlock;
    }

    public void setFirstBlock(int firstBlock) {
        this.firstBlock = firstBlock;
    }

    public int getNextBlock() {
        return nextBlock;
    }

    public void setNextBlock(int nextBlock) {
        this.nextBlock = nextBlock;
    }

    /**
     * Example with blocks 60/60: 30 gives 60; 75 gives delta 15 and returns 120; 120 stays 120.
     * Sizes below 1 count as 1.
     */
    public long roundToBlock(long value) {
        if (value <= 0) {
            return 0;
        }
        final int firstBlockSize = Math.max(firstBlock, 1);
        final int nextBlockSize = Math.max(nextBlock, 1);
        if (value <= firstBlockSize) {
            return firstBlockSize;
        }
        final long delta = (value - firstBlockSize) % nextBlockSize;
        if (delta <= 0) {
            return value;
        }
        return value + (nextBlockSize - delta);
    }
}
