/*
 * Holds one traffic interval: start and stop times, summed and last-seen RX/TX byte counts, usage
 * time, a transfer count and three flags. Together the flags (mobile, display on, cleansed) form a
 * type code from 0 to 7. An entry can be copied, or compared by byte totals for EntryComparator.
 * It can be placed in a billing cycle, or scaled down by a cleansing ratio that keeps the original
 * sums. It can also be merged with a following entry.
 */
package com.tm.service.usage;

import com.tm.location.SystemInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrafficEntry {

  /**
   * Set only by the full constructor; the snapshot constructor leaves it false.
   */
  boolean     initialized = false;

  long        start;
  long        stop;

  long        sumRxBytes;
  long        sumTxBytes;

  long        stopRxBytes;
  long        stopTxBytes;

  long        cleansedRx;
  long        cleansedTx;

  boolean     valid;
  long        usageTime;
  int         transfers;
  boolean     lastTransfer;

  boolean			isMobile;
  boolean			cleansed;
  boolean			displayOn;

  private TrafficEntry() {
  }

  /**
   * typeId decodes as cleansed adds 4, mobile adds 2 and display off adds 1, the inverse of
   * getType. For example, 5 is a Wi-Fi, display-off, cleansed entry.
   */
  public TrafficEntry (
          long start, long stop, long sumRxBytes, long stopRxBytes, long sumTxBytes, long stopTxBytes, int typeId, long usageTime, int transferCounter, boolean lastTransfer) {
    this.start = start;
    this.stop = stop;
    this.sumRxBytes = sumRxBytes;
    this.stopRxBytes = stopRxBytes;
    this.sumTxBytes = sumTxBytes;
    this.stopTxBytes = stopTxBytes;
    this.cleansedRx = 0;
    this.cleansedTx = 0;
    this.valid = true;
    this.usageTime = usageTime;
    this.transfers = transferCounter;
    this.lastTransfer = lastTransfer;
    switch (typeId) {
      case 0:
        this.isMobile = false;
        this.displayOn = true;
        this.cleansed = false;
        break;

      case 1:
        this.isMobile = false;
        this.displayOn = false;
        this.cleansed = false;
        break;

      case 2:
        this.isMobile = true;
        this.displayOn = true;
        this.cleansed = false;
        break;

      case 3:
        this.isMobile = true;
        this.displayOn = false;
        this.cleansed = false;
        break;

      case 4:
        this.isMobile = false;
        this.displayOn = true;
        this.cleansed = true;
        break;

      case 5:
        this.isMobile = false;
        this.displayOn = false;
        this.cleansed = true;
        break;

      case 6:
        this.isMobile = true;
        this.displayOn = true;
        this.cleansed = true;
        break;

      case 7:
        this.isMobile = true;
        this.displayOn = false;
        this.cleansed = true;
        break;

      // Any other typeId gets the flags of 6, so getType later reports 6.
      default:
        this.isMobile = true;
        this.displayOn = true;
        this.cleansed = true;
        break;
    }
    this.initialized = true;
  }

  /**
   * A zero-length marker at one instant, holding only the stop counters, with zero sums and valid
   * set to false.
   */
  public TrafficEntry(long startStop, long stopRxBytes, long stopTxBytes, boolean isMobile,
                      boolean displayOn) {
    this.start = startStop;
    this.stop = startStop;

    this.sumTxBytes = 0;
    this.sumRxBytes = 0;

    this.stopRxBytes = stopRxBytes;
    this.stopTxBytes = stopTxBytes;

    this.isMobile = isMobile;
    this.cleansed = false;
    this.displayOn = displayOn;
    this.valid = false;
    this.usageTime = 0;
    this.transfers = 0;
    this.lastTransfer = false;
  }

  public TrafficEntry copy() {
    TrafficEntry copy = new TrafficEntry();
    copy.sumRxBytes = this.sumRxBytes;
    copy.sumTxBytes = this.sumTxBytes;

    copy.displayOn = this.displayOn;
    copy.cleansed = this.cleansed;

    copy.isMobile = this.isMobile;
    copy.valid = this.valid;

    copy.lastTransfer = this.lastTransfer;
    copy.cleansedRx = this.cleansedRx;

    copy.start = this.start;
    copy.stop = this.stop;

    copy.stopRxBytes = this.stopRxBytes;
    copy.stopTxBytes = this.stopTxBytes;

    copy.transfers = this.transfers;
    copy.cleansedTx = this.cleansedTx;
    copy.usageTime = this.usageTime;
    copy.initialized = this.initialized;
    return copy;
  }

  /**
   * For example, a mobile, display-off, uncleansed entry gives 2 + 1 = 3. The branches cover all
   * eight flag combinations.
   */
  public int getType() {
    int type = 0;
    if (this.isMobile && this.displayOn && !this.cleansed) {
      type = 2;
    } else if (this.isMobile && !this.displayOn && !this.cleansed) {
      type = 3;
    } else if (!this.isMobile && this.displayOn && !this.cleansed) {
      type = 0;
    } else if (!this.isMobile && !this.displayOn && !this.cleansed) {
      type = 1;
    } else if (this.isMobile && this.displayOn && this.cleansed) {
      type = 6;
    } else if (this.isMobile && !this.displayOn && this.cleansed) {
      type = 7;
    } else if (!this.isMobile && this.displayOn && this.cleansed) {
      type = 4;
    } else if (!this.isMobile && !this.displayOn && this.cleansed) {
      type = 5;
    }

    return type;
  }

  /**
   * Returns 1, 0 or -1 on the clamped RX+TX, so negative sums compare as zero.
   */
  int compareTotal(TrafficEntry otherEntry) {
    int result = 0;
    long valueThis = this.getRxBytes() + this.getTxBytes();
    long valueOther = otherEntry.getRxBytes() + otherEntry.getTxBytes();

    if (valueThis > valueOther) {
      result = 1;
    } else if (valueThis == valueOther) {
      result = 0;
    } else {
      result = -1;
    }
    return result;
  }

  int compareRx(TrafficEntry otherEntry) {
    int result = 0;
    long valueThis = this.getRxBytes();
    long valueOther = otherEntry.getRxBytes();
    if (valueThis > valueOther) {
      result = 1;
    } else if (valueThis == valueOther) {
      result = 0;
    } else {
      result = -1;
    }
    return result;
  }

  int compareTx(TrafficEntry otherEntry) {
    int result = 0;
    long valueThis = this.getTxBytes();
    long valueOther = otherEntry.getTxBytes();

    if (valueThis > valueOther) {
      result = 1;
    } else if (valueThis == valueOther) {
      result = 0;
    } else {
      result = -1;
    }
    return result;
  }

  /**
   * A negative sum reads as 0.
   */
  long getRxBytes() {
    return sumRxBytes <= 0 ? 0 : sumRxBytes;
  }

  long getTxBytes() {
    return sumTxBytes <= 0 ? 0 : sumTxBytes;
  }

  /**
   * Bytes removed by cleanseRx. For example, 1,000 bytes cleansed with ratio 4 leaves sumRxBytes
   * at 250 and reports 750 saved. The result is 0 unless the cleansed flag is set and cleansedRx
   * is positive.
   */
  long getSavedRx() {
    return (this.cleansed && this.cleansedRx > 0) ? this.cleansedRx - this.sumRxBytes
            : 0;
  }

  long getSavedTx() {
    return (this.cleansed && this.cleansedTx > 0) ? this.cleansedTx - this.sumTxBytes
            : 0;
  }

  /**
   * Unlike getRxBytes, this reads the raw sums.
   */
  boolean hasTraffic() {
    return (this.sumTxBytes > 0 || this.sumRxBytes > 0);
  }

  GregorianCalendar toCalendar(GregorianCalendar c) {
    c.setTimeInMillis(this.start);
    return c;
  }

  /**
   * Moves the start date into the month its billing cycle began, using Calendar field 5
   * (DAY_OF_MONTH) and field 2 (MONTH). With startDay 15, an entry on 10 March maps to February,
   * while one on 20 March stays in March.
   */
  GregorianCalendar toCalendarFromStartDay(int startDay, GregorianCalendar c) {
    c.setTimeInMillis(this.start);
    if (c.get(5) < startDay) {
      c.add(2, -1);
    }
    return c;
  }

  /**
   * Shifts the current time and the entry start the same way, then compares month and year (field
   * 1). Both calendars passed in are overwritten.
   */
  boolean isSameBillingCycle(int startDay, Calendar time, Calendar calendar) {

    time.setTimeInMillis(SystemInfo.getCurrentTime());
    calendar.setTimeInMillis(this.start);

    if (time.get(5) < startDay) {
      time.add(2, -1);
    }
    if (calendar.get(5) < startDay) {
      calendar.add(2, -1);
    }

    return ((calendar.get(2) == time.get(2)) && (calendar.get(1) == time.get(1)));
  }

  public long getCleansedRx() {
    return cleansedRx;
  }

  public long getCleansedTx() {
    return cleansedTx;
  }

  public boolean isCleansed() {
    return cleansed;
  }

  public void setCleansed(boolean cleansed) {
    this.cleansed = cleansed;
  }

  /**
   * A ratio of 1 or less leaves the entry unchanged. Otherwise the original sum moves to
   * cleansedRx, and sumRxBytes becomes that sum divided by the ratio, truncated.
   */
  public void cleanseRx(double cleansedRatioRx) {
    if (cleansedRatioRx > 1.0) {
      cleansedRx = sumRxBytes;
      sumRxBytes = (long) (cleansedRx / cleansedRatioRx);
    }
  }

  public void cleanseTx(double cleansedRatioTx) {
    // An infinite ratio zeroes the TX sum directly while keeping the original in cleansedTx.
    if (cleansedRatioTx == Double.POSITIVE_INFINITY) {
      cleansedTx = sumTxBytes;
      sumTxBytes = 0;
    } else if (cleansedRatioTx > 1.0) {
      cleansedTx = sumTxBytes;
      sumTxBytes = (long) (cleansedTx / cleansedRatioTx);
    }
  }

  public boolean isDisplayOn() {
    return displayOn;
  }

  /**
   * Ignores the cleansed flag and the times.
   */
  public boolean isSameKeyAs(TrafficEntry entryNext) {
    return this.displayOn == entryNext.displayOn && this.isMobile == entryNext.isMobile;
  }

  /**
   * Appends a later entry. Sums, cleansed amounts and usage time add up, while the stop time, stop
   * counters and lastTransfer come from entryNext.
   */
  public void merge(TrafficEntry entryNext) {
    long previousStop = this.stop;
    this.stop = entryNext.stop;
    this.sumRxBytes += entryNext.sumRxBytes;
    this.sumTxBytes += entryNext.sumTxBytes;
    this.cleansedRx += entryNext.cleansedRx;
    this.cleansedTx += entryNext.cleansedTx;

    this.stopRxBytes = entryNext.stopRxBytes;
    this.stopTxBytes = entryNext.stopTxBytes;
    this.usageTime += entryNext.usageTime;
    this.lastTransfer = entryNext.lastTransfer;
    // When entryNext starts exactly at the old stop, one of its transfers is taken as the
    // continuation of this one. So 3 then 2 contiguous gives 4, and not contiguous gives 5. A
    // contiguous entry with 0 transfers adds nothing.
    if (previousStop == entryNext.start && entryNext.transfers > 0) {
      this.transfers += (entryNext.transfers - 1);
    } else if (previousStop != entryNext.start) {
      this.transfers += entryNext.transfers;
    }
  }
}
