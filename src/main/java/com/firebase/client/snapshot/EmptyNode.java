package com.firebase.client.snapshot;

import com.firebase.client.collection.ImmutableSortedMap;

import java.util.Comparator;

/**
 * The node with no value and no children, shared by every empty place in the tree.
 */
public class EmptyNode extends ChildrenNode {
    /**
     * The only instance, since the constructor is private: every empty place shares it and its
     * empty priority.
     */
    private static final EmptyNode empty = new EmptyNode();

    private EmptyNode() {
        super(new NodePriority(null), new ImmutableSortedMap<ChildName, Node>(Comparator.<ChildName>naturalOrder()));
    }

    public static EmptyNode Empty() {
        return empty;
    }
}
