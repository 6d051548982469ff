package com.tm.cell;

import android.telephony.CellInfo;

import com.tm.t.signal.SignalStrengthInfo;

/**
 * A snapshot of one cell: its signal strength and its location, together with the
 * event that produced it.
 */
public class CellInfoWrapper {

    /**
     * The services a cell offers to the device.
     */
    public enum DataType {
        UNKNOWN(0),
        NOT_IN_SERVICE(1),
        VOICE(2),
        DATA(3);

        private final int code;

        DataType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The event a snapshot was built for.
     */
    public enum CellInfoSource {
        SIGNAL_STRENGTH,
        CELL_LOCATION
    }

    private final long timestamp;
    private final SignalStrengthInfo signalStrength;
    private final CellData cellLocation;
    private final CellInfoSource source;

    public CellInfoWrapper(long timestamp, CellInfo cellInfo, CellInfoSource source) {
        this(timestamp, SignalStrengthInfo.fromCellInfo(cellInfo), CellData.fromCellInfo(cellInfo), source);
    }

    public CellInfoWrapper(long timestamp, SignalStrengthInfo signalStrength, CellData cellLocation,
                           CellInfoSource source) {
        this.timestamp = timestamp;
        this.signalStrength = signalStrength;
        this.cellLocation = cellLocation;
        this.source = source;
    }

    public boolean hasSource(CellInfoSource source) {
        return this.source == source;
    }

    public SignalStrengthInfo getRoSignalStrength() {
        return signalStrength;
    }

    public CellData getRoCellLocation() {
        return cellLocation;
    }
}
