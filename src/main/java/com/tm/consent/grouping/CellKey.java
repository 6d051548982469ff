/*
 * Groups entries by cell identity. Two keys are equal exactly when their identities are equal or
 * both are null, and the key writes that identity to JSON under cellIdentity.
 */
package com.tm.consent.grouping;

import com.tm.cell.identity.CellIdentity2;
import com.tm.json.JsonBuilder;

public class CellKey implements Key {
    private final CellIdentity2 cellIdentity;
    private final int hash;

    public CellKey(CellIdentity2 cellIdentity) {
        this.cellIdentity = cellIdentity;
        // The hash is computed once here; it matches equals only as long as the identity's own
        // hashCode does not change afterwards.
        this.hash = computeHash();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison keeps subclass instances from ever matching.
        if (o == null || getClass() != o.getClass()) return false;

        CellKey that = (CellKey) o;
        return cellIdentity != null ? cellIdentity.equals(that.cellIdentity) : that.cellIdentity == null;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    private int computeHash() {
        return (cellIdentity != null ? cellIdentity.hashCode() : 0);
    }

    @Override
    public void writeJson(JsonBuilder builder) {
        builder.putObject("cellIdentity", cellIdentity);
    }
}
