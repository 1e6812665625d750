package com.galveto.outputgenerator.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Symbol table: maps each key to one value. Iterating it, or keys(), gives the keys in the order
 * they were first put.
 */
public class ST<K, V> implements Iterable<K> {
    private LinkedHashMap<K, V> map = new LinkedHashMap<>();

    public void put(K key, V value) {
        map.put(key, value);
    }

    /**
     * Null when key is not in the table.
     */
    public V get(K key) {
        return map.get(key);
    }

    public boolean contains(K key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    public Iterable<K> keys() {
        return map.keySet();
    }

    @Override
    public Iterator<K> iterator() {
        return map.keySet().iterator();
    }
}
