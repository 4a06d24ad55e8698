/*
 * Collection that keeps items in insertion order in a list and also indexes them by name in a
 * case-insensitive TreeMap, so both structures must change together. Adding under a name that
 * already exists, in any letter case, first removes the old item, so the new one goes to the end.
 */
package com.norrirex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class represents a list to keep names and objects.
 */
public class NamedObjectList<T> {

    protected List<T> items;
    protected Map<String, T> itemMap;

    public NamedObjectList() {
        items = new ArrayList<T>();
        itemMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Read-only view that still reflects later adds and removes.
     */
    public List<T> values() {
        return Collections.unmodifiableList(items);
    }

    public void add(String name, T item) {
        beforeAdd(name, item);
        items.add(item);
        itemMap.put(name, item);
    }

    private void beforeAdd(String name, T item) {
        if (name == null) {
            throw new NullPointerException("Name is null.");
        }
        if (item == null) {
            throw new NullPointerException("Item is null.");
        }
        // Example: add("Col", a) followed by add("COL", b) leaves items [b] and a single map key.
        T old = itemMap.get(name);
        if (old != null) {
            items.remove(old);
            itemMap.remove(name);
        }
    }

    public T get(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null.");
        }
        return itemMap.get(name);
    }

    public T remove(String name) {
        if (name == null) {
            throw new NullPointerException("Item name is null.");
        }
        // An unknown name returns null, and items.remove(null) then finds nothing because nulls
        // are never added.
        T removed = itemMap.remove(name);
        items.remove(removed);
        return removed;
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        this.items.clear();
        this.itemMap.clear();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
