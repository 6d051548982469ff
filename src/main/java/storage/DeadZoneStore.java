package storage;

import android.content.Context;

import domain.DeadZone;

public class DeadZoneStore {
    private final JsonListStore<DeadZone> store;

    public DeadZoneStore(Context context) {
        this.store = new JsonListStore<>(context, "dead_zones", DeadZone[].class);
    }

    public void add(DeadZone deadZone) {
        store.addAll(new DeadZone[]{deadZone});
    }

    public void addAll(DeadZone[] deadZones) {
        store.addAll(deadZones);
    }

    public DeadZone[] takeAll() {
        return store.takeAll();
    }
}
