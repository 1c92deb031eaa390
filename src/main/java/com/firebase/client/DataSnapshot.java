package com.firebase.client;

import com.firebase.client.snapshot.Node;

/**
 * The data at a location at the time of an event.
 */
public class DataSnapshot {
    /**
     * The name comes from ref and the value from node, so both must describe the same location.
     */
    private final Firebase ref;
    private final Node node;

    public DataSnapshot(Firebase ref, Node node) {
        this.ref = ref;
        this.node = node;
    }

    /**
     * The last name of the location's path, or null at the root.
     */
    public String getName() {
        return this.ref.getName();
    }

    /**
     * The data as plain values: a Map of children, a String, Long, Double or Boolean, or null.
     */
    public Object getValue() {
        // Converted from the node on each call.
        return this.node.getValue();
    }
}
