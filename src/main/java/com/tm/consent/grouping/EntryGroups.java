/*
 * Sorts entries into lists by the Key that a KeyMapper derives from each entry. Entries with equal
 * keys share one list in the order they arrive, and null entries are dropped. getGroups returns
 * the live map itself, so callers see every later addition.
 */
package com.tm.consent.grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EntryGroups<T> {

    public interface KeyMapper<T> {
        Key toKey(T entry);
        KeyType getKeyType();
    }

    private final HashMap<Key, List<T>> groups = new HashMap<>();
    private final KeyMapper<T> mapper;

    public EntryGroups(KeyMapper<T> mapper) {
        this.mapper = mapper;
    }

    public void addAll(List<T> entries) {
        for (T entry : entries) {
            add(entry);
        }
    }

    void add(T entry) {
        if (entry == null) {
            // skip null entries
            return;
        }
        Key key = this.mapper.toKey(entry);

        List<T> group;
        if (groups.containsKey(key)) {
            group = groups.get(key);
        } else {
            group = new ArrayList<>();
        }
        group.add(entry);
        // For an existing group this stores the same list again, which leaves the map unchanged.
        groups.put(key, group);
    }

    public HashMap<Key, List<T>> getGroups() {
        return groups;
    }

    public KeyMapper<T> getMapper() {
        return mapper;
    }
}
