package com.firebase.client.collection;

/**
 * The visitor shapes used to walk the entries of an ImmutableSortedMap in key order.
 */
public interface LLRBNode<K, V> {

    /**
     * Visits every entry. Unlike ShortCircuitingNodeVisitor, it cannot end the walk.
     */
    interface NodeVisitor<K, V> {
        void visitEntry(K key, V value);
    }

    /**
     * Returning false from shouldContinue ends the walk.
     */
    interface ShortCircuitingNodeVisitor<K, V> {
        boolean shouldContinue(K key, V value);
    }
}
