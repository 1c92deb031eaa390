/*
 * An immutable sorted map backed by a TreeMap that is copied whole on each insert or actual
 * remove, so each change costs time linear in the size while older maps stay usable. Lookups,
 * neighbour keys and ordered walks read the TreeMap directly. Walks report entries to the LLRBNode
 * visitor shapes, and the short-circuiting ones stop at the first false.
 */
package com.firebase.client.collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A sorted map that never changes: insert and remove return a new map and leave this one as it is.
 */
public class ImmutableSortedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    private final TreeMap<K, V> entries;

    public ImmutableSortedMap(Comparator<K> comparator) {
        this(new TreeMap<K, V>(comparator));
    }

    private ImmutableSortedMap(TreeMap<K, V> entries) {
        this.entries = entries;
    }

    public ImmutableSortedMap<K, V> insert(K key, V value) {
        // A new TreeMap made from a TreeMap keeps its comparator, so the copy sorts the same way.
        TreeMap<K, V> copy = new TreeMap<K, V>(this.entries);
        copy.put(key, value);
        return new ImmutableSortedMap<K, V>(copy);
    }

    public ImmutableSortedMap<K, V> remove(K key) {
        // Removing an absent key returns this same map, with no copy.
        if (!this.entries.containsKey(key)) {
            return this;
        }
        TreeMap<K, V> copy = new TreeMap<K, V>(this.entries);
        copy.remove(key);
        return new ImmutableSortedMap<K, V>(copy);
    }

    public V get(K key) {
        return this.entries.get(key);
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    /**
     * The key just before the given one, or null when none sorts before it.
     */
    public K getPredecessorKey(K key) {
        // lowerKey is strict and needs no such key in the map: with keys a and c, the predecessor
        // of b is a, and of a is null.
        return this.entries.lowerKey(key);
    }

    public K getMinKey() {
        return this.entries.isEmpty() ? null : this.entries.firstKey();
    }

    public K getMaxKey() {
        return this.entries.isEmpty() ? null : this.entries.lastKey();
    }

    public Iterator<Map.Entry<K, V>> iterator() {
        // Entries come through an unmodifiable view, so removing through the iterator throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(this.entries).entrySet().iterator();
    }

    public void inOrderTraversal(LLRBNode.NodeVisitor<K, V> visitor) {
        for (Map.Entry<K, V> entry : this.entries.entrySet()) {
            visitor.visitEntry(entry.getKey(), entry.getValue());
        }
    }

    public void shortCircuitingInOrderTraversal(LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        traverse(this.entries, visitor);
    }

    public void shortCircuitingReverseOrderTraversal(LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        // descendingMap is a view, so the reverse walk copies nothing.
        traverse(this.entries.descendingMap(), visitor);
    }

    private static <K, V> void traverse(NavigableMap<K, V> entries, LLRBNode.ShortCircuitingNodeVisitor<K, V> visitor) {
        for (Map.Entry<K, V> entry : entries.entrySet()) {
            if (!visitor.shouldContinue(entry.getKey(), entry.getValue())) {
                return;
            }
        }
    }
}
