/*
 * Turns Android signal and cell objects into SignalStrengthInfo subclasses chosen by network
 * technology. create takes a whole SignalStrength and, on Android 10 and later, first reads the
 * per-technology entry through createFromSignalApi29, falling back to the legacy getters in
 * createFromSignal when that yields null. createFromCellInfo maps a CellInfo by its concrete class
 * instead. When no technology fits or the input is null, an anonymous placeholder from
 * createGeneric stands in, always unavailable with level 99.
 */
package com.tm.t.signal;

import android.os.Build.VERSION_CODES;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;

import com.lanberio.runtime.RuntimeHub;
import com.tm.location.NetworkUtils;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.network.NetworkTypeDetails;
import com.tm.network.NetworkTypes.NetworkType2;

import java.util.List;

class SignalStrengthFactory {
    static SignalStrengthInfo create(SignalStrength sig) {
        // The network type is read once here and passed down, so both paths classify the same
        // snapshot.
        NetworkTypeDetails networkType = NetworkUtils.getCurrentNetworkType();
        // Prefer the per-technology values on Android 10+, fall back to the legacy getters
        if (RuntimeHub.getSdkVersion() >= VERSION_CODES.Q) {
            SignalStrengthInfo signalInfo = createFromSignalApi29(networkType, sig);
            // Null here covers an unmatched network class, an empty per-technology list, an entry
            // of no known type, and a caught exception; each of these goes to the legacy path.
            if (signalInfo == null) {
                return createFromSignal(networkType, sig);
            }
            return signalInfo;
        } else {
            return createFromSignal(networkType, sig);
        }
    }

    private static SignalStrengthInfo createFromSignal(NetworkTypeDetails networkTypeRO, SignalStrength sig) {
        // A null signal gives a placeholder rather than a subclass filled with default values.
        if (sig != null) {
            // The class comes from the current network type, not from the signal object; within 2G
            // and 3G, isCdma picks CDMA over GSM or WCDMA.
            switch (networkTypeRO.getTypeClass()) {
                case CLASS_2G:
                    if (networkTypeRO.isCdma()) {
                        return new CdmaSignalStrength(sig, networkTypeRO);
                    } else {
                        return new GsmSignalStrength(sig, networkTypeRO);
                    }
                case CLASS_3G:
                    if (networkTypeRO.isCdma()) {
                        return new CdmaSignalStrength(sig, networkTypeRO);
                    } else if (networkTypeRO.getTypeInt() == NetworkType2.TD_SCDMA.getCode()) {
                        return new TdscdmaSignalStrength(sig, networkTypeRO);
                    } else {
                        return new WcdmaSignalStrength(sig, networkTypeRO);
                    }
                case CLASS_4G:
                    // LTE and NR need no further split, so each class maps to one wrapper.
                    return new LteSignalStrength(sig, networkTypeRO);
                case CLASS_5G:
                    return new NrSignalStrength(sig, networkTypeRO);
                default:
                    // Unknown classes still keep the signal's text as the placeholder's
                    // description.
                    return createUnknownWithSignal(networkTypeRO, sig);
            }
        } else {
            return createUnknown(networkTypeRO);
        }
    }

    private static SignalStrengthInfo createFromSignalApi29(NetworkTypeDetails networkTypeRO,
            SignalStrength signalStrength) {
        // Below Android 10, with a null signal, or for an unmatched class this returns null, which
        // makes create fall back to the legacy getters.
        if (RuntimeHub.getSdkVersion() >= VERSION_CODES.Q && signalStrength != null) {
            switch (networkTypeRO.getTypeClass()) {
                case CLASS_2G:
                    if (networkTypeRO.isCdma()) {
                        return fromCellSignalStrengths(signalStrength, CellSignalStrengthCdma.class);
                    } else {
                        return fromCellSignalStrengths(signalStrength, CellSignalStrengthGsm.class);
                    }
                case CLASS_3G:
                    if (networkTypeRO.isCdma()) {
                        return fromCellSignalStrengths(signalStrength, CellSignalStrengthCdma.class);
                    } else if (networkTypeRO.getTypeInt() == NetworkType2.TD_SCDMA.getCode()) {
                        return fromCellSignalStrengths(signalStrength, CellSignalStrengthTdscdma.class);
                    } else {
                        return fromCellSignalStrengths(signalStrength, CellSignalStrengthWcdma.class);
                    }
                case CLASS_4G:
                    return fromCellSignalStrengths(signalStrength, CellSignalStrengthLte.class);
                case CLASS_5G:
                    return fromCellSignalStrengths(signalStrength, CellSignalStrengthNr.class);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    private static SignalStrengthInfo fromCellSignalStrengths(SignalStrength signalStrength,
            Class<? extends CellSignalStrength> clazz) {
        try {
            SignalStrengthInfo roSignalStrength = null;
            // Only the first entry of the requested type is used; if there are several cells of
            // that technology, the rest are ignored.
            List<? extends CellSignalStrength> strengths = signalStrength.getCellSignalStrengths(clazz);
            if (strengths != null && !strengths.isEmpty()) {
                CellSignalStrength cellSigStrength = strengths.get(0);
                // The instanceof chain rebuilds the concrete type from the list element; if no
                // branch matches, the result stays null.
                if (cellSigStrength instanceof CellSignalStrengthCdma) {
                    CellSignalStrengthCdma cdma = (CellSignalStrengthCdma) cellSigStrength;
                    roSignalStrength = new CdmaSignalStrength(cdma);
                } else if (cellSigStrength instanceof CellSignalStrengthGsm) {
                    CellSignalStrengthGsm GSM = (CellSignalStrengthGsm) cellSigStrength;
                    roSignalStrength = new GsmSignalStrength(GSM);
                } else if (cellSigStrength instanceof CellSignalStrengthWcdma) {
                    CellSignalStrengthWcdma WCDMA = (CellSignalStrengthWcdma) cellSigStrength;
                    roSignalStrength = new WcdmaSignalStrength(WCDMA);
                } else if (cellSigStrength instanceof CellSignalStrengthTdscdma) {
                    CellSignalStrengthTdscdma TDSCDMA = (CellSignalStrengthTdscdma) cellSigStrength;
                    roSignalStrength = new TdscdmaSignalStrength(TDSCDMA);
                } else if (cellSigStrength instanceof CellSignalStrengthLte) {
                    CellSignalStrengthLte LTE = (CellSignalStrengthLte) cellSigStrength;
                    roSignalStrength = new LteSignalStrength(LTE);
                } else if (cellSigStrength instanceof CellSignalStrengthNr) {
                    CellSignalStrengthNr NR = (CellSignalStrengthNr) cellSigStrength;
                    roSignalStrength = new NrSignalStrength(NR);
                }
            }
            // applyTimestamp ignores a null result, so an empty list still returns null here.
            applyTimestamp(roSignalStrength, signalStrength);
            return roSignalStrength;
        } catch (Exception e) {
            // Any failure while reading or wrapping is reported and turned into null, so create
            // falls back instead of throwing.
            NetPerformMonitor.reportError(e);
        }
        return null;
    }

    private static void applyTimestamp(SignalStrengthInfo roSignalStrength, SignalStrength signalStrength) {
        // getTimestampMillis needs Android 11; before that the report's tsOs stays at the -1
        // default.
        if (RuntimeHub.getSdkVersion() >= VERSION_CODES.R) {
            if (roSignalStrength != null && signalStrength != null) {
                roSignalStrength.setTimestamp(signalStrength.getTimestampMillis());
            }
        }
    }

    static SignalStrengthInfo createFromCellInfo(CellInfo cellInfo) {
        if (cellInfo != null) {
            // GSM, WCDMA, LTE and CDMA cell types are matched without a version check, unlike NR
            // and TD-SCDMA below.
            if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm gsm = (CellInfoGsm) cellInfo;
                return new GsmSignalStrength(gsm.getCellSignalStrength());
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
                return new WcdmaSignalStrength(wcdma.getCellSignalStrength());
            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) cellInfo;
                return new LteSignalStrength(lte.getCellSignalStrength());
            } else if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cdma = (CellInfoCdma) cellInfo;
                return new CdmaSignalStrength(cdma.getCellSignalStrength());
            } else if (isNrCell(cellInfo)) {
                return nrFromCellInfo(cellInfo);
            } else if (isTdscdmaCell(cellInfo)) {
                return tdscdmaFromCellInfo(cellInfo);
            } else {
                // Cell types that match no branch keep their own text but are tagged with the
                // current network type.
                return createUnknownWithCell(NetworkUtils.getCurrentNetworkType(), cellInfo);
            }
        } else {
            return createUnknown(NetworkUtils.getCurrentNetworkType());
        }
    }

    private static boolean isNrCell(CellInfo cellInfo) {
        // CellInfoNr exists only from Android 10, so the SDK check is evaluated before the
        // instanceof test.
        return RuntimeHub.getSdkVersion() >= VERSION_CODES.Q && cellInfo instanceof CellInfoNr;
    }

    private static NrSignalStrength nrFromCellInfo(CellInfo cellInfo) {
        CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
        // CellInfoNr declares its signal as the base CellSignalStrength type, so the cast is
        // guarded by instanceof.
        if (cellInfoNr.getCellSignalStrength() instanceof CellSignalStrengthNr) {
            return new NrSignalStrength((CellSignalStrengthNr) cellInfoNr.getCellSignalStrength());
        } else {
            return (NrSignalStrength) createCurrent();
        }
    }

    private static boolean isTdscdmaCell(CellInfo cellInfo) {
        return RuntimeHub.getSdkVersion() >= VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma;
    }

    private static TdscdmaSignalStrength tdscdmaFromCellInfo(CellInfo cellInfo) {
        CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cellInfo;
        if (cellInfoTdscdma.getCellSignalStrength() != null) {
            return new TdscdmaSignalStrength(cellInfoTdscdma.getCellSignalStrength());
        } else {
            return (TdscdmaSignalStrength) createCurrent();
        }
    }

    /**
     * Gives a placeholder for the current network type; SignalStrengthInfo.fromCurrent and the
     * holder's starting value both use it.
     */
    static SignalStrengthInfo createCurrent() {
        return createUnknown(NetworkUtils.getCurrentNetworkType());
    }

    private static SignalStrengthInfo createUnknown(NetworkTypeDetails networkType) {
        // createUnknown, createUnknownWithCell and createUnknownWithSignal differ only in which
        // source supplies the description.
        return createGeneric(networkType, null, null);
    }

    private static SignalStrengthInfo createUnknownWithCell(NetworkTypeDetails networkType, CellInfo cellInfo) {
        return createGeneric(networkType, cellInfo, null);
    }

    private static SignalStrengthInfo createUnknownWithSignal(NetworkTypeDetails networkType,
            SignalStrength signalStrength) {
        return createGeneric(networkType, null, signalStrength);
    }

    private static SignalStrengthInfo createGeneric(NetworkTypeDetails networkType, CellInfo cellInfo,
            SignalStrength signalStrength) {
        // The description prefers the cell's text, then the signal's text, then an empty string.
        String description =
                cellInfo != null ? cellInfo.toString() : signalStrength != null ? signalStrength.toString() : "";

        // The anonymous subclass keeps only the base report fields and always reports unavailable
        // with level 99, matching the 99 convention of the concrete classes.
        return new SignalStrengthInfo(networkType, description) {
            @Override
            public boolean isUnavailable() {
                return true;
            }

            @Override
            public int getSignalLevel() {
                return 99;
            }
        };
    }
}
