/*
 * Pairs a child name with its priority so that children can be sorted by priority and then by
 * name; only the name is exposed.
 */
package com.firebase.client.utilities.tuple;

import com.firebase.client.snapshot.ChildName;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.snapshot.NodeUtilities;

/**
 * A child's sort key: by priority first, then by name.
 */
public class NameAndPriority implements Comparable<NameAndPriority> {
    private final ChildName name;
    private final NodePriority priority;

    public NameAndPriority(ChildName name, NodePriority priority) {
        this.name = name;
        this.priority = priority;
    }

    public ChildName getName() {
        return this.name;
    }

    public int compareTo(NameAndPriority other) {
        // Priority decides first and equal priorities fall back to the name, so two children that
        // both lack a priority sort by name alone.
        return NodeUtilities.nameAndPriorityCompare(this.name, this.priority, other.name, other.priority);
    }
}
