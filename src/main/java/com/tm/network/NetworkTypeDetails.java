/*
 * Holds an immutable description of one network type: its code, a raw code that can differ, a
 * display name, a generation class, a CDMA flag and the enum value resolved from the code. Records
 * come from the table in NetworkTypes. withTypeIntRaw returns a copy that differs only in the raw
 * code.
 */
package com.tm.network;

public class NetworkTypeDetails {
    private final int typeInt;
    private final int typeIntRaw;
    private final String typeName;
    private final NetworkTypes.NetworkClass typeClass;
    private final boolean cdma;
    private final NetworkTypes.NetworkType2 type;


    /**
     * The default record describes the unknown type, with code and raw code both set to the
     * UNKNOWN code.
     */
    NetworkTypeDetails() {
        this(NetworkTypes.NetworkType2.UNKNOWN.getCode(), "UNKNOWN", NetworkTypes.NetworkClass.UNKNOWN, false);
    }

    NetworkTypeDetails(int networkTypeInt, String networkTypeName, NetworkTypes.NetworkClass networkTypeClass, boolean isCDMANetwork) {
        this(networkTypeInt, networkTypeInt, networkTypeName, networkTypeClass, isCDMANetwork);
    }

    private NetworkTypeDetails(final int networkTypeInt, final int networkTypeIntRaw, String networkTypeName, NetworkTypes.NetworkClass networkTypeClass, boolean isCDMANetwork) {
        typeInt = networkTypeInt;
        typeIntRaw = networkTypeIntRaw;
        typeName = networkTypeName;
        typeClass = networkTypeClass;
        cdma = isCDMANetwork;
        // The enum is resolved from the normalized code, not the raw one, so a copy made by
        // withTypeIntRaw keeps the same enum value.
        type = NetworkTypes.NetworkType2.fromCode(networkTypeInt);
    }

    public int getTypeInt() {
        return typeInt;
    }

    public int getTypeIntRaw() {
        return typeIntRaw;
    }

    public String getTypeName() {
        return typeName;
    }

    public NetworkTypes.NetworkClass getTypeClass() {
        return typeClass;
    }

    public NetworkTypes.NetworkType2 getType() {
        return type;
    }

    public boolean isCdma() {
        return cdma;
    }

    public NetworkTypeDetails withTypeIntRaw(int networkTypeIntRaw) {
        return new NetworkTypeDetails(typeInt, networkTypeIntRaw, typeName, typeClass, cdma);
    }
}
