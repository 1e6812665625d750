package com.galveto.outputgenerator.utils;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set of keys without duplicates, iterated in the order they were first added.
 */
public class SET<K> implements Iterable<K> {
    private LinkedHashSet<K> set = new LinkedHashSet<>();

    public void add(K key) {
        set.add(key);
    }

    public boolean contains(K key) {
        return set.contains(key);
    }

    public int size() {
        return set.size();
    }

    @Override
    public Iterator<K> iterator() {
        return set.iterator();
    }
}
